package site.obvoro.common.pdm.bo;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.queue.AbstractObjectQueue;

/**
 * 生产订单（MK）月成本：当月领料（TranC2H/TranC2B）写入材料明细 t_stock_part_detail；各订单序以期初（上月期末或期初明细）、当月材料、
 * 加工成本（t_stock_process_detail）合计，按当月报工完工数（ProDayH/ProDayB）占未完工数的比例转出完工成本，写入 t_stock_part_total
 */
public class QueueStockPartCost extends AbstractObjectQueue<StockPartCostData> {

    private static class Total {
        String partCode = "";
        double makeNum;
        double initAmount;
        double initWork;
        double initMake;
        double amount;
        double work;
        double make;
    }

    @Override
    public boolean execute(IHandle handle, StockPartCostData data) {
        String ym = data.getYm();
        Datetime bof = new Datetime(ym).toMonthBof();
        Datetime eof = bof.toMonthEof();
        String lastYm = bof.inc(Datetime.DateType.Month, -1).getYearMonth();
        String corpNo = handle.getCorpNo();
        Map<String, Total> totals = new LinkedHashMap<>();

        // 期初：上月未完工的期末，或期初明细
        MysqlQuery last = new MysqlQuery(handle);
        last.add("select * from %s", "t_stock_part_total");
        last.addWhere().eq("corp_no_", corpNo).eq("ym_", lastYm).eq("finish_", false).build();
        last.openReadonly();
        while (last.fetch()) {
            Total total = total(totals, last.getString("tb_no_"), last.getInt("it_"));
            total.partCode = last.getString("part_code_");
            total.makeNum = last.getDouble("make_num_");
            total.initAmount = last.getDouble("end_amount_");
            total.initWork = last.getDouble("end_work_amount_");
            total.initMake = last.getDouble("end_make_amount_");
        }
        if (last.size() == 0) {
            MysqlQuery init = new MysqlQuery(handle);
            init.add("select tb_no_,it_,part_code_,make_num_,sum(init_amount_) as init_amount_ from %s",
                    "t_stock_part_init");
            init.addWhere().eq("corp_no_", corpNo).eq("ym_", ym).build();
            init.add("group by tb_no_,it_,part_code_,make_num_");
            init.openReadonly();
            while (init.fetch()) {
                Total total = total(totals, init.getString("tb_no_"), init.getInt("it_"));
                total.partCode = init.getString("part_code_");
                total.makeNum = init.getDouble("make_num_");
                total.initAmount = init.getDouble("init_amount_");
            }
        }

        // 当月领料明细
        MysqlQuery detail = new MysqlQuery(handle);
        detail.add("select * from %s", "t_stock_part_detail");
        detail.addWhere().eq("corp_no_", corpNo).eq("ym_", ym).build();
        detail.open();
        while (!detail.eof())
            detail.delete();
        MysqlQuery issue = new MysqlQuery(handle);
        issue.add("select b.OrdNo_,b.OrdIt_,b.PartCode_,sum(b.Num_) as Num_,sum(b.Num_*b.CostUP_) as Amount_,");
        issue.add("max(ob.PartCode_) as MakePart_,max(ob.Num_) as MakeNum_ from %s h", "TranC2H");
        issue.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
        issue.add("inner join %s ob on ob.CorpNo_=b.CorpNo_ and ob.TBNo_=b.OrdNo_ and ob.It_=b.OrdIt_", "OrdB");
        issue.addWhere().eq("h.CorpNo_", corpNo).eq("h.Final_", true).between("h.TBDate_", bof, eof).build();
        issue.add("group by b.OrdNo_,b.OrdIt_,b.PartCode_");
        issue.openReadonly();
        while (issue.fetch()) {
            double amount = Utils.roundTo(issue.getDouble("Amount_"), -2);
            detail.append();
            detail.setValue("corp_no_", corpNo);
            detail.setValue("ym_", ym);
            detail.setValue("tb_no_", issue.getString("OrdNo_"));
            detail.setValue("it_", issue.getInt("OrdIt_"));
            detail.setValue("part_code_", issue.getString("MakePart_"));
            detail.setValue("ba_code_", issue.getString("PartCode_"));
            detail.setValue("num_", issue.getDouble("Num_"));
            detail.setValue("amount_", amount);
            detail.post();
            Total total = total(totals, issue.getString("OrdNo_"), issue.getInt("OrdIt_"));
            total.partCode = issue.getString("MakePart_");
            total.makeNum = issue.getDouble("MakeNum_");
            total.amount += amount;
        }

        // 当月加工成本
        MysqlQuery process = new MysqlQuery(handle);
        process.add("select tb_no_,it_,sum(work_amount_) as work_amount_,sum(make_amount_) as make_amount_ from %s",
                "t_stock_process_detail");
        process.addWhere().eq("corp_no_", corpNo).eq("ym_", ym).build();
        process.add("group by tb_no_,it_");
        process.openReadonly();
        while (process.fetch()) {
            Total total = total(totals, process.getString("tb_no_"), process.getInt("it_"));
            total.work += process.getDouble("work_amount_");
            total.make += process.getDouble("make_amount_");
        }

        // 转出完工成本
        MysqlQuery result = new MysqlQuery(handle);
        result.add("select * from %s", "t_stock_part_total");
        result.addWhere().eq("corp_no_", corpNo).eq("ym_", ym).build();
        result.open();
        while (!result.eof())
            result.delete();
        for (Map.Entry<String, Total> entry : totals.entrySet()) {
            String[] keys = entry.getKey().split("`", 2);
            Total total = entry.getValue();
            double before = reportNum(handle, keys[0], keys[1], null, bof);
            double inNum = reportNum(handle, keys[0], keys[1], bof, eof);
            double rest = total.makeNum - before;
            double rate = rest <= 0 ? 1 : Math.min(1, inNum / rest);
            double inMaterial = Utils.roundTo((total.initAmount + total.amount) * rate, -2);
            double inWork = Utils.roundTo((total.initWork + total.work) * rate, -2);
            double inMake = Utils.roundTo((total.initMake + total.make) * rate, -2);
            result.append();
            result.setValue("corp_no_", corpNo);
            result.setValue("ym_", ym);
            result.setValue("tb_no_", keys[0]);
            result.setValue("it_", Integer.parseInt(keys[1]));
            result.setValue("part_code_", total.partCode);
            result.setValue("make_num_", total.makeNum);
            result.setValue("total_num_", total.makeNum);
            result.setValue("init_amount_", total.initAmount);
            result.setValue("init_work_amount_", total.initWork);
            result.setValue("init_make_amount_", total.initMake);
            result.setValue("amount_", total.amount);
            result.setValue("work_amount_", total.work);
            result.setValue("make_amount_", total.make);
            result.setValue("in_num_", inNum);
            result.setValue("in_amount_", inMaterial + inWork + inMake);
            result.setValue("end_amount_", total.initAmount + total.amount - inMaterial);
            result.setValue("end_work_amount_", total.initWork + total.work - inWork);
            result.setValue("end_make_amount_", total.initMake + total.make - inMake);
            result.setValue("finish_", rate >= 1);
            result.post();
        }
        return true;
    }

    private static Total total(Map<String, Total> totals, String tbNo, int it) {
        return totals.computeIfAbsent(tbNo + "`" + it, key -> new Total());
    }

    /**
     * 生产订单序的已生效报工数量，dateFrom 为 null 时取 dateTo 之前的全部
     */
    private static double reportNum(IHandle handle, String ordNo, String ordIt, Datetime dateFrom, Datetime dateTo) {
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
