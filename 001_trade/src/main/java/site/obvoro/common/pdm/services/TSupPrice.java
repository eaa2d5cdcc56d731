package site.obvoro.common.pdm.services;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.scm.GetSupProductPrice;

/**
 * 自供应链取采购单价：任一厂商最近生效合约中的单价
 */
public class TSupPrice {
    private final IHandle handle;

    public TSupPrice(IHandle handle) {
        this.handle = handle;
    }

    public double getPrice(String partCode) {
        return GetSupProductPrice.getContractPrice(handle, null, partCode, null, false);
    }
}
