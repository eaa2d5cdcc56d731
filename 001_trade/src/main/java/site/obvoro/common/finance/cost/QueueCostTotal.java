package site.obvoro.common.finance.cost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.queue.AbstractObjectQueue;

import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;

/**
 * Month-end weighted-average costing of a month (t_stock_cost_total, one row a part). A part opens
 * with the closing stock and amount of its previous month, or with its opening record (t_init_cost)
 * when it has none; the month's unit cost is (opening amount + purchases - purchase returns + cost
 * adjustments of t_stock_cost_adjust) / (opening stock + purchased - returned quantity). Sales (BC)
 * and retail sales (BE) go out at that cost, sales returns (AG) and retail returns (AI) come back at
 * it, and the part closes with its stock at that cost. The effective bills of the month are read
 * from the bill tables; each of their lines is written as a cost movement (t_shift_cost) with the
 * stock, amount and unit cost of its part after it (the adjustments count with the opening).
 */
public class QueueCostTotal extends AbstractObjectQueue<CostTotalData> {
    public static final String TABLE = "t_stock_cost_total";
    public static final String INIT_TABLE = "t_init_cost";
    public static final String SHIFT_TABLE = "t_shift_cost";
    public static final String ADJUST_TABLE = "t_stock_cost_adjust";

    @Override
    public boolean execute(IHandle handle, CostTotalData data) {
        String ym = data.getYm();
        Datetime dateFrom = new Datetime(ym).toMonthBof();
        Datetime dateTo = new Datetime(ym).toMonthEof();
        // The previous month, counted back from the first day, so January gives December of the
        // year before.
        String lastYm = new Datetime(ym).toMonthBof().inc(Datetime.DateType.Month, -1).getYearMonth();
        int pointUP = CostCalMethod.getPoint(handle);

        // This queue always uses the empty warehouse, so each part has one item with all its
        // warehouses together.
        Map<String, Map<String, Double>> parts = new LinkedHashMap<>();
        // opening: last month's closing, else the opening record
        MysqlQuery last = new MysqlQuery(handle);
        last.add("select part_code_,stock_,amount_ from %s", TABLE);
        last.addWhere().eq("corp_no_", handle.getCorpNo()).eq("ym_", lastYm).build();
        last.openReadonly();
        while (last.fetch()) {
            Map<String, Double> item = item(parts, last.getString("part_code_"), "");
            // The figures are summed, so last month's rows of one part in several warehouses open
            // as one.
            item.merge("init_stock_", last.getDouble("stock_"), Double::sum);
            item.merge("init_amount_", last.getDouble("amount_"), Double::sum);
        }
        // The opening records are read only when the previous month has no rows at all. A part
        // left out of a month that has rows then opens at zero.
        if (last.size() == 0) {
            MysqlQuery init = new MysqlQuery(handle);
            init.add("select part_code_,stock_,amount_ from %s", INIT_TABLE);
            init.addWhere().eq("corp_no_", handle.getCorpNo()).build();
            init.openReadonly();
            while (init.fetch()) {
                Map<String, Double> item = item(parts, init.getString("part_code_"), "");
                // Put, not merge: a part with several opening records keeps the last one read. The
                // records are read whatever their date.
                item.put("init_stock_", init.getDouble("stock_"));
                item.put("init_amount_", init.getDouble("amount_"));
            }
        }

        // the month's cost adjustments, of all warehouses
        MysqlQuery adjust = new MysqlQuery(handle);
        // Adjustments add to the amount only, not the stock, so they raise or lower the month's
        // unit cost.
        adjust.add("select part_code_,amount_ from %s", ADJUST_TABLE);
        adjust.addWhere().eq("corp_no_", handle.getCorpNo()).eq("ym_", ym).build();
        adjust.openReadonly();
        while (adjust.fetch()) {
            item(parts, adjust.getString("part_code_"), "").merge("adjust_amount_", adjust.getDouble("amount_"),
                    Double::sum);
        }

        // the month's effective bills
        List<DataRow> lines = billLines(handle, dateFrom, dateTo, TBType.AB, TBType.BG, TBType.BC, TBType.BE,
                TBType.AG, TBType.AI);
        for (DataRow line : lines)
            addLine(item(parts, line.getString("PartCode_"), ""), line);

        // Must run before writeShiftCost. It puts inup_ on every item, and writeShiftCost unboxes
        // that value and overwrites the opening figures it reads here. The empty part code
        // replaces all of the month's rows.
        writeTotals(handle, ym, "", parts, pointUP);
        writeShiftCost(handle, parts, lines, dateFrom, dateTo, pointUP);
        return true;
    }

    /** The figures of a part in a warehouse, under the key part`warehouse. */
    public static Map<String, Double> item(Map<String, Map<String, Double>> items, String partCode, String cwCode) {
        // Part P01 with no warehouse gives the key "P01`".
        return items.computeIfAbsent(partCode + "`" + cwCode, key -> new LinkedHashMap<>());
    }

    /** Adds the quantity and amount of a bill line to the figures of its type. */
    public static void addLine(Map<String, Double> item, DataRow line) {
        String tb = line.getString("TB_");
        // Figures are named by bill type, such as num_AB_ and amount_AB_, the names writeTotals
        // reads back.
        item.merge("num_" + tb + "_", line.getDouble("Num_"), Double::sum);
        item.merge("amount_" + tb + "_", line.getDouble("Amount_"), Double::sum);
    }

    /**
     * Writes the totals of the items (key part`warehouse) in place of the month's rows (of the one part, when given)
     * and keeps each item's unit cost under inup_. Sales, retail sales, material issues and other issues (BC, BE, BA,
     * BO) go out at the unit cost, sales and retail returns (AG, AI) come back at it.
     */
    public static void writeTotals(IHandle handle, String ym, String partCode, Map<String, Map<String, Double>> items,
            int pointUP) {
        MysqlQuery total = new MysqlQuery(handle);
        total.add("select * from %s", TABLE);
        var where = total.addWhere().eq("corp_no_", handle.getCorpNo()).eq("ym_", ym);
        if (!Utils.isEmpty(partCode))
            where.eq("part_code_", partCode);
        where.build();
        total.open();
        total.first();
        // The month's old rows go first, so a rerun replaces the totals rather than adding to
        // them.
        while (!total.eof())
            total.delete();
        for (Map.Entry<String, Map<String, Double>> entry : items.entrySet()) {
            String[] keys = entry.getKey().split("`", 2);
            Map<String, Double> item = entry.getValue();
            double initStock = item.getOrDefault("init_stock_", 0.0);
            double initAmount = item.getOrDefault("init_amount_", 0.0);
            double adjustAmount = item.getOrDefault("adjust_amount_", 0.0);
            // Only purchases and purchase returns enter the unit cost; every other type moves
            // stock at it.
            double inStock = initStock + item.getOrDefault("num_AB_", 0.0) - item.getOrDefault("num_BG_", 0.0);
            double inAmount = initAmount + item.getOrDefault("amount_AB_", 0.0) - item.getOrDefault("amount_BG_", 0.0)
                    + adjustAmount;
            // A zero stock gives unit cost 0. Example: opening 100 for 500, 50 bought for 300, 10
            // returned for 60, adjustments +20. That makes 760 / 140, about 5.4286.
            double inup = inStock == 0 ? 0 : Utils.roundTo(inAmount / inStock, pointUP);
            item.put("inup_", inup);

            total.append();
            total.setValue("corp_no_", handle.getCorpNo());
            total.setValue("ym_", ym);
            total.setValue("part_code_", keys[0]);
            total.setValue("cw_code_", keys[1]);
            total.setValue("init_stock_", initStock);
            total.setValue("init_inup_", initStock == 0 ? 0 : Utils.roundTo(initAmount / initStock, pointUP));
            total.setValue("init_amount_", initAmount);
            total.setValue("adjust_amount_", adjustAmount);
            double stock = inStock;
            for (String tb : new String[] { "AB", "BG", "BC", "BE", "AG", "AI", "BA", "BO" }) {
                double num = item.getOrDefault("num_" + tb + "_", 0.0);
                total.setValue("num_" + tb + "_", num);
                double cost = Utils.roundTo(num * inup, -2);
                switch (tb) {
                // Outgoing types lower the closing stock and carry their cost as their amount.
                // Returns keep their own sales amount and put their cost in cost_amount_.
                // Purchases and purchase returns keep their own amounts, their quantities being
                // already in inStock.
                case "BC", "BE", "BA", "BO" -> {
                    total.setValue("amount_" + tb + "_", cost);
                    stock -= num;
                }
                case "AG", "AI" -> {
                    total.setValue("amount_" + tb + "_", item.getOrDefault("amount_" + tb + "_", 0.0));
                    total.setValue("cost_amount_" + tb + "_", cost);
                    stock += num;
                }
                default -> total.setValue("amount_" + tb + "_", item.getOrDefault("amount_" + tb + "_", 0.0));
                }
            }
            // A purchase return keeps its own amount above, and its value at the unit cost is
            // written separately here.
            total.setValue("cost_amount_BG_", Utils.roundTo(item.getOrDefault("num_BG_", 0.0) * inup, -2));
            total.setValue("stock_", stock);
            total.setValue("inup_", inup);
            total.setValue("WAP_", inup);
            // The closing amount is closing stock times unit cost, not the amounts carried
            // through. In the example, 60 sold leaves 80, giving 80 x 5.4286 = 434.29.
            total.setValue("amount_", Utils.roundTo(stock * inup, -2));
            total.post();
        }
    }

    /**
     * Writes the month's cost movements anew, one a bill line in date order: purchases come in and
     * purchase returns go out at their own price, the other lines at the month's unit cost.
     */
    private static void writeShiftCost(IHandle handle, Map<String, Map<String, Double>> parts, List<DataRow> lines,
            Datetime dateFrom, Datetime dateTo, int pointUP) {
        MysqlQuery shift = new MysqlQuery(handle);
        shift.add("select * from %s", SHIFT_TABLE);
        // Every movement of the company in the month goes, whatever its type, so the movements are
        // written anew.
        shift.addWhere().eq("corp_no_", handle.getCorpNo()).between("tb_date_", dateFrom, dateTo).build();
        shift.open();
        shift.first();
        while (!shift.eof())
            shift.delete();

        // Each salesman's name is looked up once a run.
        Map<String, String> salesNames = new HashMap<>();
        for (DataRow line : lines) {
            Map<String, Double> item = item(parts, line.getString("PartCode_"), "");
            TBType tb = TBType.valueOf(line.getString("TB_"));
            double num = line.getDouble("Num_");
            // The line's own unit price to four decimals; a zero quantity gives 0.
            double price = num == 0 ? 0 : Utils.roundTo(line.getDouble("Amount_") / num, -4);
            boolean byPrice = tb == TBType.AB || tb == TBType.BG;
            // Purchases and purchase returns move at their own price, every other line at the
            // month's unit cost.
            double lastup = byPrice ? price : item.get("inup_");
            double amount = byPrice ? line.getDouble("Amount_") : Utils.roundTo(num * lastup, -2);
            boolean in = tb == TBType.AB || tb == TBType.AG || tb == TBType.AI;
            // init_stock_ and init_amount_ serve as the running balance of the part. After this
            // loop they no longer hold the opening figures.
            double stock = item.getOrDefault("init_stock_", 0.0) + (in ? num : -num);
            // Adjustments count once, with the first line of each part, and are then removed
            // below.
            double balance = item.getOrDefault("init_amount_", 0.0) + item.getOrDefault("adjust_amount_", 0.0)
                    + (in ? amount : -amount);
            item.put("init_stock_", stock);
            item.put("init_amount_", balance);
            String salesCode = line.getString("SalesCode_");

            shift.append();
            shift.setValue("corp_no_", handle.getCorpNo());
            shift.setValue("tb_", tb.name());
            shift.setValue("tb_no_", line.getString("TBNo_"));
            shift.setValue("it_", line.getInt("It_"));
            shift.setValue("tb_date_", line.getDatetime("TBDate_"));
            shift.setValue("confirm_time_", line.getDatetime("UpdateDate_"));
            shift.setValue("part_code_", line.getString("PartCode_"));
            shift.setValue("num_", num);
            shift.setValue("inup_", price);
            shift.setValue("lastup_", lastup);
            shift.setValue("amount_", amount);
            shift.setValue("cost_stock_", stock);
            shift.setValue("cost_amount_", Utils.roundTo(balance, -2));
            // With no stock left, the month's unit cost is shown in place of a division by zero.
            shift.setValue("costup_", stock == 0 ? item.get("inup_") : Utils.roundTo(balance / stock, pointUP));
            // 1 for incoming lines (AB, AG, AI), 0 for the rest.
            shift.setValue("type_", in ? 1 : 0);
            shift.setValue("obj_code_", line.getString("ObjCode_"));
            shift.setValue("sales_code_", salesCode);
            shift.setValue("sales_name_", salesNames.computeIfAbsent(salesCode, UserList::getName));
            shift.post();
            item.remove("adjust_amount_");
        }
    }

    /**
     * The lines of the effective bills of the given types in the period, in date order: type (TB_),
     * bill (TBNo_, It_, TBDate_, UpdateDate_), part, warehouse (CWCode_), quantity, amount in the
     * company's currency, supplier, customer or department (ObjCode_) and salesman (SalesCode_).
     */
    public static List<DataRow> billLines(IHandle handle, Datetime dateFrom, Datetime dateTo, TBType... tbs) {
        // Only types both asked for and kept in a table are read; a table with none of them is not
        // queried.
        List<TBType> items = Arrays.asList(tbs);
        List<DataRow> lines = new ArrayList<>();
        addLines(handle, lines, items, "TranA2H", "TranA2B", "h.SupCode_", "h.SalesCode_", dateFrom, dateTo,
                TBType.AB, TBType.BG);
        addLines(handle, lines, items, "TranB1H", "TranB1B", "h.CusCode_", "h.SalesCode_", dateFrom, dateTo,
                TBType.BC);
        addLines(handle, lines, items, "TranB2H", "TranB2B", "h.CusCode_", "h.SalesCode_", dateFrom, dateTo,
                TBType.BE, TBType.AG, TBType.AI);
        // Department bills carry no salesman, so their SalesCode_ is an empty literal.
        addLines(handle, lines, items, "TranC2H", "TranC2B", "h.DeptCode_", "''", dateFrom, dateTo, TBType.BA,
                TBType.BO);
        // Sorted by date, then bill number, then line. Lines of different tables on one day
        // interleave by bill number, which sets the order of the running balances.
        lines.sort(Comparator.comparing((DataRow line) -> line.getDatetime("TBDate_"))
                .thenComparing(line -> line.getString("TBNo_")).thenComparingInt(line -> line.getInt("It_")));
        return lines;
    }

    private static void addLines(IHandle handle, List<DataRow> lines, List<TBType> wanted, String head, String body,
            String objCode, String salesCode, Datetime dateFrom, Datetime dateTo, TBType... tbs) {
        List<String> items = new ArrayList<>();
        for (TBType tb : tbs) {
            if (wanted.contains(tb))
                items.add(tb.name());
        }
        if (items.isEmpty())
            return;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TB_,h.TBNo_,h.TBDate_,h.UpdateDate_,%s as ObjCode_,%s as SalesCode_,", objCode, salesCode);
        // The amount in the company's currency, a rate of 0 taken as 1.
        query.add("b.It_,b.PartCode_,b.CWCode_,b.Num_,b.OriAmount_*if(h.ExRate_=0,1,h.ExRate_) as Amount_");
        query.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", body, head);
        // Only effective bills (Final_) dated within the period count.
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).in("h.TB_", items).eq("h.Final_", true)
                .between("h.TBDate_", dateFrom, dateTo).build();
        query.openReadonly();
        for (DataRow row : query.records()) {
            DataRow line = new DataRow().copyValues(row);
            // Each line's amount is rounded before it is summed, so totals equal the sum of the
            // rounded lines.
            line.setValue("Amount_", Utils.roundTo(row.getDouble("Amount_"), -2));
            lines.add(line);
        }
    }

}
