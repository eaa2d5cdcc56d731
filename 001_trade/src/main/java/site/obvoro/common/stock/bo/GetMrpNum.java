/*
 * Reads MRP figures for many parts with few queries. prepare queues the codes that are not yet
 * cached. The next lookup loads all queued codes in one query that left-joins PartStock onto
 * PartInfo for the handle's account set, and caches a row for each code. getReqNum and
 * getBalanceNum compute their results from those cached rows.
 */
package site.obvoro.common.stock.bo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 商品的 MRP 数量（表 PartStock）：库存、订单未交、采购在途、生产在制、计划数，及商品的安全库存、最高库存与包装量
 */
public class GetMrpNum {
    private final IHandle handle;
    /**
     * Codes waiting to be loaded. Being a set, it holds a code only once even when prepare is
     * called repeatedly.
     */
    private final Set<String> prepared = new LinkedHashSet<>();
    /**
     * Rows loaded so far, keyed by part code. They are kept for the life of the instance, so later
     * changes in the database are not seen.
     */
    private final Map<String, DataRow> items = new HashMap<>();

    public GetMrpNum(IHandle handle) {
        this.handle = handle;
    }

    /**
     * 登记要查询的商品，以便一次读取
     */
    public GetMrpNum prepare(String partCode) {
        // A code that has already been loaded is not queued again.
        if (!items.containsKey(partCode))
            prepared.add(partCode);
        return this;
    }

    /**
     * 商品的 PartStock 记录，没有时为空记录
     */
    public DataRow lookup(String partCode) {
        prepare(partCode);
        if (!prepared.isEmpty()) {
            List<String> codes = new ArrayList<>(prepared);
            // The queue is emptied before the query, so each queued code is read by a single
            // batch.
            prepared.clear();
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select pi.Code_,ps.Stock_,ps.OrdNum_,ps.PurNum_,ps.MakeNum_,ps.PlanNum_,");
            query.add("pi.WarnNum_,pi.MaxStock_,pi.BoxNum_ from %s pi", "PartInfo");
            query.add("left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
            query.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).in("pi.Code_", codes).build();
            query.openReadonly();
            while (query.fetch())
                items.put(query.getString("Code_"), query.current());
            // Codes that have no PartInfo row for this account set get an empty DataRow. Lookup
            // still returns a row for them, and they are not queried again.
            for (String code : codes)
                items.putIfAbsent(code, new DataRow());
        }
        return items.get(partCode);
    }

    /**
     * 净需求数（备货数）：订单未交加安全库存，减去库存、采购在途与生产在制，负数表示有余
     */
    public double getReqNum(String partCode) {
        return getReqNum(lookup(partCode));
    }

    /**
     * 以 lookup 取得的记录计算净需求数
     */
    public double getReqNum(DataRow row) {
        // For example, OrdNum_ 50 plus WarnNum_ 20, minus Stock_ 30, PurNum_ 10 and MakeNum_ 5,
        // gives 25.
        return row.getDouble("OrdNum_") + row.getDouble("WarnNum_") - row.getDouble("Stock_")
                - row.getDouble("PurNum_") - row.getDouble("MakeNum_");
    }

    /**
     * 剩余需求数：订单未交减去库存、采购在途与生产在制，不足零时为零
     */
    public double getBalanceNum(String partCode) {
        DataRow row = lookup(partCode);
        // With OrdNum_ 50, Stock_ 30, PurNum_ 10 and MakeNum_ 5 the result is 5. With Stock_ 80
        // the result would be -45, which is raised to 0.
        return Math.max(0, row.getDouble("OrdNum_") - row.getDouble("Stock_") - row.getDouble("PurNum_")
                - row.getDouble("MakeNum_"));
    }
}
