/*
 * Gives purchase unit prices, either from the supplier contract lookup in GetSupProductPrice or
 * from an existing purchase order line in PurB.
 */
package site.obvoro.common.pdm.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.scm.GetSupProductPrice;

/**
 * 自供应链取采购单价：采购单中的单价，或任一厂商最近生效合约中的单价
 */
public class TSupPrice {
    private final IHandle handle;

    public TSupPrice(IHandle handle) {
        this.handle = handle;
    }

    public double getPrice(String partCode) {
        return GetSupProductPrice.getContractPrice(handle, null, partCode, null, false);
    }

    /**
     * 采购单 purNo 中该商品的单价，无此明细时为 0
     */
    public double getPrice(String purNo, String partCode) {
        // If the part appears on several lines of the order, one unordered row is read, so which
        // line's price comes back is not fixed.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select OriUP_ from %s", "PurB");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", purNo).eq("PartCode_", partCode).build();
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble("OriUP_");
    }
}
