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
 * 商品的 MRP 数量（表 PartStock）：库存、订单未交、采购在途、生产在制、计划数
 */
public class GetMrpNum {
    private final IHandle handle;
    private final Set<String> prepared = new LinkedHashSet<>();
    private final Map<String, DataRow> items = new HashMap<>();

    public GetMrpNum(IHandle handle) {
        this.handle = handle;
    }

    /**
     * 登记要查询的商品，以便一次读取
     */
    public GetMrpNum prepare(String partCode) {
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
            prepared.clear();
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select Code_,Stock_,OrdNum_,PurNum_,MakeNum_,PlanNum_ from %s", "PartStock");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Code_", codes).build();
            query.openReadonly();
            while (query.fetch())
                items.put(query.getString("Code_"), query.current());
            for (String code : codes)
                items.putIfAbsent(code, new DataRow());
        }
        return items.get(partCode);
    }

    /**
     * 净需求数：订单未交减去库存、采购在途与生产在制，负数表示有余
     */
    public double getReqNum(String partCode) {
        DataRow row = lookup(partCode);
        return row.getDouble("OrdNum_") - row.getDouble("Stock_") - row.getDouble("PurNum_")
                - row.getDouble("MakeNum_");
    }

    /**
     * 剩余需求数：净需求数，不足零时为零
     */
    public double getBalanceNum(String partCode) {
        return Math.max(0, getReqNum(partCode));
    }
}
