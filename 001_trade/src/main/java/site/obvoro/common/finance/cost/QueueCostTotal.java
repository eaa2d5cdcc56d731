package site.obvoro.common.finance.cost;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.queue.AbstractObjectQueue;

import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.core.TBType;

/**
 * Month-end weighted-average costing of a month (t_stock_cost_total, one row a part). A part opens
 * with the closing stock and amount of its previous month, or with its opening record (t_init_cost)
 * when it has none; the month's unit cost is (opening amount + purchases - purchase returns) /
 * (opening stock + purchased - returned quantity). Sales (BC) and retail sales (BE) go out at that
 * cost, sales returns (AG) and retail returns (AI) come back at it, and the part closes with its
 * stock at that cost. The effective bills of the month are read from the bill tables.
 */
public class QueueCostTotal extends AbstractObjectQueue<CostTotalData> {
    public static final String TABLE = "t_stock_cost_total";
    public static final String INIT_TABLE = "t_init_cost";

    @Override
    public boolean execute(IHandle handle, CostTotalData data) {
        String ym = data.getYm();
        Datetime dateFrom = new Datetime(ym).toMonthBof();
        Datetime dateTo = new Datetime(ym).toMonthEof();
        String lastYm = new Datetime(ym).toMonthBof().inc(Datetime.DateType.Month, -1).getYearMonth();
        int pointUP = CostCalMethod.getPoint(handle);

        Map<String, Map<String, Double>> parts = new LinkedHashMap<>();
        // opening: last month's closing, else the opening record
        MysqlQuery last = new MysqlQuery(handle);
        last.add("select part_code_,stock_,amount_ from %s", TABLE);
        last.addWhere().eq("corp_no_", handle.getCorpNo()).eq("ym_", lastYm).build();
        last.openReadonly();
        while (last.fetch()) {
            Map<String, Double> item = part(parts, last.getString("part_code_"));
            item.merge("init_stock_", last.getDouble("stock_"), Double::sum);
            item.merge("init_amount_", last.getDouble("amount_"), Double::sum);
        }
        if (last.size() == 0) {
            MysqlQuery init = new MysqlQuery(handle);
            init.add("select part_code_,stock_,amount_ from %s", INIT_TABLE);
            init.addWhere().eq("corp_no_", handle.getCorpNo()).build();
            init.openReadonly();
            while (init.fetch()) {
                Map<String, Double> item = part(parts, init.getString("part_code_"));
                item.put("init_stock_", init.getDouble("stock_"));
                item.put("init_amount_", init.getDouble("amount_"));
            }
        }

        // the month's effective bills
        addBills(handle, parts, TBType.AB, "TranA2H", "TranA2B", dateFrom, dateTo);
        addBills(handle, parts, TBType.BG, "TranA2H", "TranA2B", dateFrom, dateTo);
        addBills(handle, parts, TBType.BC, "TranB1H", "TranB1B", dateFrom, dateTo);
        addBills(handle, parts, TBType.BE, "TranB2H", "TranB2B", dateFrom, dateTo);
        addBills(handle, parts, TBType.AG, "TranB2H", "TranB2B", dateFrom, dateTo);
        addBills(handle, parts, TBType.AI, "TranB2H", "TranB2B", dateFrom, dateTo);

        MysqlQuery total = new MysqlQuery(handle);
        total.add("select * from %s", TABLE);
        total.addWhere().eq("corp_no_", handle.getCorpNo()).eq("ym_", ym).build();
        total.open();
        total.first();
        while (!total.eof())
            total.delete();
        for (Map.Entry<String, Map<String, Double>> entry : parts.entrySet()) {
            Map<String, Double> item = entry.getValue();
            double initStock = item.getOrDefault("init_stock_", 0.0);
            double initAmount = item.getOrDefault("init_amount_", 0.0);
            double inStock = initStock + item.getOrDefault("num_AB_", 0.0) - item.getOrDefault("num_BG_", 0.0);
            double inAmount = initAmount + item.getOrDefault("amount_AB_", 0.0) - item.getOrDefault("amount_BG_", 0.0);
            double inup = inStock == 0 ? 0 : Utils.roundTo(inAmount / inStock, pointUP);

            total.append();
            total.setValue("corp_no_", handle.getCorpNo());
            total.setValue("ym_", ym);
            total.setValue("part_code_", entry.getKey());
            total.setValue("cw_code_", "");
            total.setValue("init_stock_", initStock);
            total.setValue("init_inup_", initStock == 0 ? 0 : Utils.roundTo(initAmount / initStock, pointUP));
            total.setValue("init_amount_", initAmount);
            for (String tb : new String[] { "AB", "BG", "BC", "BE", "AG", "AI" })
                total.setValue("num_" + tb + "_", item.getOrDefault("num_" + tb + "_", 0.0));
            total.setValue("amount_AB_", item.getOrDefault("amount_AB_", 0.0));
            total.setValue("amount_BG_", item.getOrDefault("amount_BG_", 0.0));
            total.setValue("cost_amount_BG_", Utils.roundTo(item.getOrDefault("num_BG_", 0.0) * inup, -2));
            total.setValue("amount_BC_", Utils.roundTo(item.getOrDefault("num_BC_", 0.0) * inup, -2));
            total.setValue("amount_BE_", Utils.roundTo(item.getOrDefault("num_BE_", 0.0) * inup, -2));
            total.setValue("amount_AG_", item.getOrDefault("amount_AG_", 0.0));
            total.setValue("cost_amount_AG_", Utils.roundTo(item.getOrDefault("num_AG_", 0.0) * inup, -2));
            total.setValue("amount_AI_", item.getOrDefault("amount_AI_", 0.0));
            total.setValue("cost_amount_AI_", Utils.roundTo(item.getOrDefault("num_AI_", 0.0) * inup, -2));
            double stock = inStock - item.getOrDefault("num_BC_", 0.0) - item.getOrDefault("num_BE_", 0.0)
                    + item.getOrDefault("num_AG_", 0.0) + item.getOrDefault("num_AI_", 0.0);
            total.setValue("stock_", stock);
            total.setValue("inup_", inup);
            total.setValue("amount_", Utils.roundTo(stock * inup, -2));
            total.post();
        }
        return true;
    }

    private static Map<String, Double> part(Map<String, Map<String, Double>> parts, String partCode) {
        return parts.computeIfAbsent(partCode, key -> new LinkedHashMap<>());
    }

    /** Adds up quantity and amount (in the company's currency) of the effective bills of the type in the period. */
    private static void addBills(IHandle handle, Map<String, Map<String, Double>> parts, TBType tb, String head,
            String body, Datetime dateFrom, Datetime dateTo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.PartCode_,sum(b.Num_) as Num_,sum(b.OriAmount_*h.ExRate_) as Amount_");
        query.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", body, head);
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", tb.name()).eq("h.Final_", true)
                .between("h.TBDate_", dateFrom.toFastDate(), dateTo.toFastDate()).build();
        query.add("group by b.PartCode_");
        query.openReadonly();
        while (query.fetch()) {
            Map<String, Double> item = part(parts, query.getString("PartCode_"));
            item.merge("num_" + tb.name() + "_", query.getDouble("Num_"), Double::sum);
            item.merge("amount_" + tb.name() + "_", Utils.roundTo(query.getDouble("Amount_"), -2), Double::sum);
        }
    }

}
