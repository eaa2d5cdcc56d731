/*
 * Computes each month's cost for production order lines and carries the cost of completed
 * quantities out to the accounting summary. execute collects everything into a LinkedHashMap of
 * Total keyed "tbNo`it", and each Total holds a map of Material by material code. It loads the
 * opening balance, then adds this month's issues, adjustments and processing costs. It then
 * deletes and rebuilds this month's detail and total rows and refreshes t_stock_acc_total. The
 * previous month's unfinished rows feed the next run. reportNum is also called by
 * QueueStockPartInit.
 */
package site.obvoro.common.pdm.bo;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.obvoro.common.trade.entity.StockAccTotalEntity.AccNoEnum;

/**
 * 生产订单（MK）月成本：各订单序以期初（上月未完工的期末，或期初年月的期初明细 t_stock_part_init）、当月领料（TranC2H/TranC2B）与材料成本调整
 * （t_stock_part_adjust）、加工成本（t_stock_process_detail）合计，按当月报工完工数（ProDayH/ProDayB）占未完工数的比例转出完工成本：
 * 各材料写入材料明细 t_stock_part_detail，订单序写入 t_stock_part_total，当月完工的写入成本结转汇总 t_stock_acc_total（已结转的不再改写）
 */
public class QueueStockPartCost extends AbstractObjectQueue<StockPartCostData> {

    /**
     * Per-material figures for one order line. initNum and initAmount hold the opening balance;
     * num and amount hold this month's issues, and adjustments add to amount only.
     */
    private static class Material {
        double initNum;
        double initAmount;
        double num;
        double amount;
    }

    /**
     * One order line. initAmount, initWork and initMake are the opening material, labour and
     * overhead amounts; amount, work and make are this month's. materials keeps first-seen order,
     * so detail rows are written in that order.
     */
    private static class Total {
        String partCode = "";
        double makeNum;
        double initAmount;
        double initWork;
        double initMake;
        double amount;
        double work;
        double make;
        final Map<String, Material> materials = new LinkedHashMap<>();

        /**
         * Creates the Material on first use, so callers never need a null check.
         */
        Material material(String baCode) {
            return materials.computeIfAbsent(baCode, key -> new Material());
        }
    }

    @Override
    public boolean execute(IHandle handle, StockPartCostData data) {
        // bof and eof bound the month as start and end dates; lastYm is the previous month, where
        // the opening balance is read.
        String ym = data.getYm();
        Datetime bof = new Datetime(ym).toMonthBof();
        Datetime eof = bof.toMonthEof();
        String lastYm = bof.inc(Datetime.DateType.Month, -1).getYearMonth();
        String corpNo = handle.getCorpNo();
        // Each key is tbNo + "`" + it. Insertion order is kept, so order lines are written in the
        // order the sources first mention them: opening, issues, adjustments, then processing.
        Map<String, Total> totals = new LinkedHashMap<>();

        // 期初：上月未完工的期末，或期初年月的期初明细
        MysqlQuery last = new MysqlQuery(handle);
        // Only unfinished rows of last month carry forward, so an order finished last month starts
        // from zero unless new costs arrive.
        last.add("select * from %s", "t_stock_part_total");
        last.addWhere().eq("corp_no_", corpNo).eq("ym_", lastYm).eq("finish_", false).build();
        last.openReadonly();
        while (last.fetch()) {
            Total total = total(totals, last.getString("tb_no_"), last.getInt("it_"));
            total.partCode = last.getString("part_code_");
            total.makeNum = last.getDouble("make_num_");
            // Last month's closing material, labour and overhead amounts become this month's three
            // opening amounts.
            total.initAmount = last.getDouble("end_amount_");
            total.initWork = last.getDouble("end_work_amount_");
            total.initMake = last.getDouble("end_make_amount_");
        }
        // Falls back to t_stock_part_init only when last month has no unfinished total rows at
        // all, whether it was never computed or every line finished.
        if (last.size() > 0) {
            MysqlQuery lastDetail = new MysqlQuery(handle);
            lastDetail.add("select tb_no_,it_,ba_code_,end_ba_num_,end_ba_amount_ from %s", "t_stock_part_detail");
            lastDetail.addWhere().eq("corp_no_", corpNo).eq("ym_", lastYm).build();
            lastDetail.openReadonly();
            while (lastDetail.fetch()) {
                // Detail rows of order lines not loaded above, such as finished ones, are skipped.
                Total total = totals.get(lastDetail.getString("tb_no_") + "`" + lastDetail.getInt("it_"));
                if (total == null)
                    continue;
                Material material = total.material(lastDetail.getString("ba_code_"));
                material.initNum = lastDetail.getDouble("end_ba_num_");
                material.initAmount = lastDetail.getDouble("end_ba_amount_");
            }
        } else {
            MysqlQuery init = new MysqlQuery(handle);
            init.add("select tb_no_,it_,part_code_,make_num_,ba_code_,init_num_,init_amount_ from %s",
                    "t_stock_part_init");
            init.addWhere().eq("corp_no_", corpNo).eq("ym_", lastYm).build();
            init.openReadonly();
            while (init.fetch()) {
                // The initial table has one row per material, so order-level initAmount is summed
                // from the material rows. initWork and initMake stay 0 because this source has no
                // processing amounts.
                Total total = total(totals, init.getString("tb_no_"), init.getInt("it_"));
                total.partCode = init.getString("part_code_");
                total.makeNum = init.getDouble("make_num_");
                total.initAmount += init.getDouble("init_amount_");
                Material material = total.material(init.getString("ba_code_"));
                material.initNum += init.getDouble("init_num_");
                material.initAmount += init.getDouble("init_amount_");
            }
        }

        // 当月领料
        MysqlQuery issue = new MysqlQuery(handle);
        // Groups final issue slips dated within the month by order line and material. The amount
        // is the sum of quantity times issue cost price, and the order line's part and planned
        // quantity come through the OrdB join.
        issue.add("select b.OrdNo_,b.OrdIt_,b.PartCode_,sum(b.Num_) as Num_,sum(b.Num_*b.CostUP_) as Amount_,");
        issue.add("max(ob.PartCode_) as MakePart_,max(ob.Num_) as MakeNum_ from %s h", "TranC2H");
        issue.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
        issue.add("inner join %s ob on ob.CorpNo_=b.CorpNo_ and ob.TBNo_=b.OrdNo_ and ob.It_=b.OrdIt_", "OrdB");
        issue.addWhere().eq("h.CorpNo_", corpNo).eq("h.Final_", true).between("h.TBDate_", bof, eof).build();
        issue.add("group by b.OrdNo_,b.OrdIt_,b.PartCode_");
        issue.openReadonly();
        while (issue.fetch()) {
            // The amount is rounded once and added to both the order total and the material, so
            // the total stays the sum of its materials' issue amounts.
            double amount = Utils.roundTo(issue.getDouble("Amount_"), -2);
            Total total = total(totals, issue.getString("OrdNo_"), issue.getInt("OrdIt_"));
            // An issue overrides partCode and makeNum from the order line, replacing any values
            // set by the opening balance.
            total.partCode = issue.getString("MakePart_");
            total.makeNum = issue.getDouble("MakeNum_");
            total.amount += amount;
            Material material = total.material(issue.getString("PartCode_"));
            material.num += issue.getDouble("Num_");
            material.amount += amount;
        }

        // 当月材料成本调整
        MysqlQuery adjust = new MysqlQuery(handle);
        adjust.add("select tb_no_,it_,part_code_,ba_code_,amount_ from %s", "t_stock_part_adjust");
        adjust.addWhere().eq("corp_no_", corpNo).eq("ym_", ym).build();
        adjust.openReadonly();
        while (adjust.fetch()) {
            Total total = total(totals, adjust.getString("tb_no_"), adjust.getInt("it_"));
            // An adjustment sets the part only if no earlier source did. An adjustment-only line
            // keeps makeNum 0, so rest below is at most 0 and rate becomes 1: the whole amount is
            // transferred.
            if (Utils.isEmpty(total.partCode))
                total.partCode = adjust.getString("part_code_");
            total.amount += adjust.getDouble("amount_");
            // Adjustments change amounts but never quantities.
            total.material(adjust.getString("ba_code_")).amount += adjust.getDouble("amount_");
        }

        // 当月加工成本
        MysqlQuery process = new MysqlQuery(handle);
        process.add("select ord_no_,ord_it_,sum(work_amount_) as work_amount_,sum(make_amount_) as make_amount_");
        process.add("from %s", "t_stock_process_detail");
        process.addWhere().eq("corp_no_", corpNo).eq("ym_", ym).build();
        process.add("group by ord_no_,ord_it_");
        process.openReadonly();
        while (process.fetch()) {
            // Processing costs reach only the order-level work and make amounts, never a material.
            // A line with only processing writes a total row and no detail rows.
            Total total = total(totals, process.getString("ord_no_"), process.getInt("ord_it_"));
            total.work += process.getDouble("work_amount_");
            total.make += process.getDouble("make_amount_");
        }

        // 转出完工成本
        MysqlQuery detail = open(handle, "t_stock_part_detail", ym);
        MysqlQuery result = open(handle, "t_stock_part_total", ym);
        MysqlQuery acc = new MysqlQuery(handle);
        acc.add("select * from %s", "t_stock_acc_total");
        acc.addWhere().eq("corp_no_", corpNo).eq("ym_", ym).build();
        acc.open();
        // Summary rows already carried over (已结转) are kept and their keys recorded in done. All
        // other rows of the month are deleted and regenerated below.
        Set<String> done = new HashSet<>();
        while (!acc.eof()) {
            if (acc.getInt("to_acc_") == AccNoEnum.已结转.ordinal()) {
                done.add(acc.getString("tb_no_") + "`" + acc.getInt("it_"));
                acc.next();
            } else
                acc.delete();
        }
        for (Map.Entry<String, Total> entry : totals.entrySet()) {
            // The limit of 2 splits at the first backtick only, so keys[0] is the order number and
            // keys[1] the line number as text.
            String[] keys = entry.getKey().split("`", 2);
            Total total = entry.getValue();
            // before is the quantity reported before this month and inNum the quantity reported
            // within it. rest is what was still to be made at the start of the month.
            double before = reportNum(handle, keys[0], keys[1], null, bof);
            double inNum = reportNum(handle, keys[0], keys[1], bof, eof);
            double rest = total.makeNum - before;
            // The share of cost moved out is inNum/rest, capped at 1. Example: makeNum 100, before
            // 40, inNum 30 gives rest 60 and rate 0.5; with inNum 80 the ratio 1.33 is capped to
            // 1. If rest is 0 or negative, everything is transferred.
            double rate = rest <= 0 ? 1 : Math.min(1, inNum / rest);
            // Completed material, labour and overhead amounts are each (opening + current) times
            // rate. Example: 200 + 400 material at rate 0.5 gives 300.
            double inMaterial = Utils.roundTo((total.initAmount + total.amount) * rate, -2);
            double inWork = Utils.roundTo((total.initWork + total.work) * rate, -2);
            double inMake = Utils.roundTo((total.initMake + total.make) * rate, -2);
            for (Map.Entry<String, Material> item : total.materials.entrySet()) {
                Material material = item.getValue();
                double inAmount = Utils.roundTo((material.initAmount + material.amount) * rate, -2);
                detail.append();
                detail.setValue("corp_no_", corpNo);
                detail.setValue("ym_", ym);
                detail.setValue("tb_no_", keys[0]);
                detail.setValue("it_", Integer.parseInt(keys[1]));
                detail.setValue("part_code_", total.partCode);
                detail.setValue("make_num_", total.makeNum);
                detail.setValue("ba_code_", item.getKey());
                detail.setValue("init_ba_num_", material.initNum);
                detail.setValue("init_ba_amount_", material.initAmount);
                detail.setValue("ba_num_", material.num);
                detail.setValue("amount_", material.amount);
                detail.setValue("in_num_", inNum);
                // total_num_ is the cumulative reported quantity up to the end of this month.
                detail.setValue("total_num_", before + inNum);
                detail.setValue("in_amount_", inAmount);
                // The remaining material quantity is the untransferred share; at rate 1 it becomes
                // 0.
                detail.setValue("end_ba_num_", Utils.roundTo((material.initNum + material.num) * (1 - rate), -4));
                // The closing amount is not rounded again, so opening plus current always equals
                // in_amount_ plus end_ba_amount_ for the material.
                detail.setValue("end_ba_amount_", material.initAmount + material.amount - inAmount);
                // Rate 1 marks the line finished. The next month's run loads only unfinished
                // totals, so a finished line drops out.
                detail.setValue("finish_", rate >= 1 ? 1 : 0);
                detail.post();
            }
            result.append();
            result.setValue("corp_no_", corpNo);
            result.setValue("ym_", ym);
            result.setValue("tb_no_", keys[0]);
            result.setValue("it_", Integer.parseInt(keys[1]));
            result.setValue("part_code_", total.partCode);
            result.setValue("make_num_", total.makeNum);
            result.setValue("total_num_", before + inNum);
            result.setValue("init_amount_", total.initAmount);
            result.setValue("init_work_amount_", total.initWork);
            result.setValue("init_make_amount_", total.initMake);
            result.setValue("amount_", total.amount);
            result.setValue("work_amount_", total.work);
            result.setValue("make_amount_", total.make);
            result.setValue("in_num_", inNum);
            // in_amount_ on the total is material, labour and overhead together, while the closing
            // amounts below stay split into the three opening amounts the next month reads.
            result.setValue("in_amount_", inMaterial + inWork + inMake);
            result.setValue("end_amount_", total.initAmount + total.amount - inMaterial);
            result.setValue("end_work_amount_", total.initWork + total.work - inWork);
            result.setValue("end_make_amount_", total.initMake + total.make - inMake);
            result.setValue("finish_", rate >= 1);
            result.post();
            // No summary row is written when nothing was reported this month, or when the line's
            // row is already carried over and must stay unchanged.
            if (inNum == 0 || done.contains(entry.getKey()))
                continue;
            acc.append();
            acc.setValue("corp_no_", corpNo);
            acc.setValue("ym_", ym);
            acc.setValue("tb_no_", keys[0]);
            acc.setValue("it_", Integer.parseInt(keys[1]));
            acc.setValue("part_code_", total.partCode);
            acc.setValue("num_", inNum);
            acc.setValue("amount_", inMaterial);
            acc.setValue("work_amount_", inWork);
            acc.setValue("make_amount_", inMake);
            // New summary rows start as not carried over (未结转) with an empty ac_no_, so the next
            // run deletes and rebuilds them.
            acc.setValue("to_acc_", AccNoEnum.未结转.ordinal());
            acc.setValue("ac_no_", "");
            acc.post();
        }
        return true;
    }

    /**
     * The key joins order number and line with a backtick. An order number containing a backtick
     * would split wrongly at keys[0].
     */
    private static Total total(Map<String, Total> totals, String tbNo, int it) {
        return totals.computeIfAbsent(tbNo + "`" + it, key -> new Total());
    }

    /** 年月 ym 的计算结果表，先清空其原有记录 */
    private static MysqlQuery open(IHandle handle, String table, String ym) {
        // Deletes every row of the company for ym and returns the same query, now empty, ready for
        // append.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("ym_", ym).build();
        query.open();
        while (!query.eof())
            query.delete();
        return query;
    }

    /**
     * 生产订单序的已生效报工数量，dateFrom 为 null 时取 dateTo 之前的全部
     */
    static double reportNum(IHandle handle, String ordNo, String ordIt, Datetime dateFrom, Datetime dateTo) {
        // Sums the quantity of effective reports (Status_ 1) for one order line. With dateFrom
        // null the range is strictly before dateTo; otherwise it is between the two dates. With no
        // result row it returns 0.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(b.Num_) as Num_ from %s h", "ProDayH");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ProDayB");
        var where = query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.Status_", 1).eq("b.OrdNo_", ordNo)
                .eq("b.OrdIt_", ordIt);
        if (dateFrom == null)
            where.lt("h.TBDate_", dateTo);
        else
            where.between("h.TBDate_", dateFrom, dateTo);
        where.build();
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble("Num_");
    }
}
