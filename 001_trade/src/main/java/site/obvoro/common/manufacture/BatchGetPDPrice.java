/*
 * Looks up contract prices for one supplier and caches each part code's price, so repeated calls
 * query only once. getPDPrice uses the cached price unless it is zero, in which case it returns
 * the original price it was given.
 */
package site.obvoro.common.manufacture;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.scm.GetSupProductPrice;

/**
 * 委外加工单价：厂商委外合约中的单价，无合约时沿用原单价
 */
public class BatchGetPDPrice {
    private final IHandle handle;
    private final String supCode;
    private final Map<String, Double> items = new HashMap<>();

    public BatchGetPDPrice(IHandle handle, String supCode) {
        this.handle = handle;
        this.supCode = supCode;
    }

    public BatchGetPDPrice prepare(String partCode) {
        items.computeIfAbsent(partCode,
                code -> GetSupProductPrice.getContractPrice(handle, supCode, code, null, true));
        return this;
    }

    public Optional<Double> getPDPrice(String partCode, double num, double oriUP) {
        prepare(partCode);
        double price = items.get(partCode);
        // For example, a cached 0 with oriUP 12.5 gives 12.5, and a cached 9 gives 9.
        return Optional.of(price != 0 ? price : oriUP);
    }
}
