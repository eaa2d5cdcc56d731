/*
 * Prices a supplier's products. The constructor reads the supplier's discount. prepare() and of()
 * queue product codes, so getPart() loads every queued code from PartInfo in one query and caches
 * the rows. Contract prices come from the latest in-force PartSupplyH contract, with Depute_
 * choosing outsourced contracts, and become box prices when the asked unit is the box unit.
 */
package site.obvoro.common.scm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 厂商商品取价：厂商合约价（PartSupplyH/PartSupplyB，委外加工价为 Depute_ 合约）、商品进货价乘厂商折扣
 */
public class GetSupProductPrice {
    private final IHandle handle;
    private final String supCode;
    /**
     * Stays 1 when the supplier has no row or a zero discount.
     */
    private double discount = 1;
    /**
     * Codes waiting to be read, in insertion order.
     */
    private final Set<String> prepared = new LinkedHashSet<>();
    /**
     * Cache of PartInfo rows, including empty rows for unknown codes.
     */
    private final Map<String, DataRow> parts = new HashMap<>();

    public GetSupProductPrice(IHandle handle, String supCode) {
        this.handle = handle;
        this.supCode = supCode;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Discount_ from %s", "supinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", supCode).build();
        query.openReadonly();
        if (!query.eof() && query.getDouble("Discount_") != 0)
            this.discount = query.getDouble("Discount_");
    }

    /**
     * 登记将要取价的商品，以便一次读取
     */
    public GetSupProductPrice prepare(String partCode) {
        // Codes already cached are not queued again.
        if (!parts.containsKey(partCode))
            prepared.add(partCode);
        return this;
    }

    public SupProductPrice of(String partCode) {
        prepare(partCode);
        return new SupProductPrice(this, partCode);
    }

    double getDiscount() {
        return discount;
    }

    DataRow getPart(String partCode) {
        if (!prepared.isEmpty()) {
            // The queue is copied and emptied before the query, so the next getPart reads only
            // newly queued codes.
            List<String> codes = new ArrayList<>(prepared);
            prepared.clear();
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select Code_,BoxUnit_,BoxNum_,InUP_ from %s", "PartInfo");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Code_", codes).build();
            query.openReadonly();
            while (query.fetch())
                parts.put(query.getString("Code_"), query.current());
            // Codes missing from PartInfo are cached as empty rows so they are not queried again.
            for (String code : codes)
                parts.putIfAbsent(code, new DataRow());
        }
        // A code that was never prepared gets a fresh, uncached empty row.
        return parts.getOrDefault(partCode, new DataRow());
    }

    /**
     * 厂商生效合约中该商品的单价，有包装单位时换算为包装单价
     */
    double getContractPrice(String partCode, String currency, String unit1, boolean depute) {
        double price = getContractPrice(handle, supCode, partCode, currency, depute);
        // A zero price or an empty unit is returned unchanged.
        if (price == 0 || Utils.isEmpty(unit1))
            return price;
        DataRow part = getPart(partCode);
        // For example, a unit price of 2.5 with unit1 equal to BoxUnit_ and BoxNum_ 12 gives 30.
        if (unit1.equals(part.getString("BoxUnit_")) && part.getDouble("BoxNum_") > 0)
            return price * part.getDouble("BoxNum_");
        return price;
    }

    /**
     * 读取厂商生效合约（最近日期）中该商品的单价，无合约时为 0
     */
    public static double getContractPrice(IHandle handle, String supCode, String partCode, String currency,
            boolean depute) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.OriUP_ from %s h", "PartSupplyH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PartSupplyB");
        var where = query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.Status_", 1).eq("h.Depute_", depute)
                .eq("b.PartCode_", partCode);
        // An empty supCode or currency drops that filter, so any supplier or currency matches.
        if (!Utils.isEmpty(supCode))
            where.eq("h.SupCode_", supCode);
        if (!Utils.isEmpty(currency))
            where.eq("h.Currency_", currency);
        where.build();
        // Newest TBDate_ first, and one row at most, so the price comes from the latest contract.
        query.add("order by h.TBDate_ desc");
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble("OriUP_");
    }
}
