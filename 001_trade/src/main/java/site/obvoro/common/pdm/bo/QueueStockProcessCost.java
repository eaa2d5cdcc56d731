/*
 * Allocates workshop labour and overhead for a month to production reports. importReports first
 * rebuilds t_stock_process_detail from the month's effective reports and ensures one
 * t_stock_process_total row per department. execute then totals, per department, the share
 * quantities and the labour (人工费用) and overhead (制造费用) amounts. It writes per-unit rates and gives
 * each detail share times rate. The work and make amounts written here are what QueueStockPartCost
 * sums as processing cost, so this queue must run before it for the same month. accAmount
 * separately sums voucher amounts for one account.
 */
package site.obvoro.common.pdm.bo;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.finance.core.AccBaseImpl;
import site.obvoro.common.trade.entity.CostChargeTypeEntity;
import site.obvoro.common.trade.entity.StockProcessDetailEntity;
import site.obvoro.common.trade.entity.StockProcessTotalEntity;

/**
 * 车间加工成本分摊：先以当月已生效的报工单（ProDayH/ProDayB）重建加工明细，部门取生产订单的部门，原有明细的分摊数量保留、新明细以报工数量
 * 为分摊数量，并为明细的部门建立汇总；再将各部门当月的人工费用与制造费用（成本费用分类），按加工明细的分摊数量分到各明细
 */
public class QueueStockProcessCost extends AbstractObjectQueue<StockPartCostData> {

    @Override
    public boolean execute(IHandle handle, StockPartCostData data) {
        String ym = data.getYm();
        // Details must be rebuilt before totalling, since the loop below reads them back by ym and
        // department.
        importReports(handle, ym);
        var totals = EntityMany.open(handle, StockProcessTotalEntity.class, where -> where.eq("ym_", ym));
        for (StockProcessTotalEntity total : totals) {
            String deptCode = total.getDept_code_();
            var details = EntityMany.open(handle, StockProcessDetailEntity.class,
                    where -> where.eq("ym_", ym).eq("dept_code_", deptCode));
            // A null share quantity counts as 0.
            double totalNum = 0;
            for (StockProcessDetailEntity item : details)
                totalNum += item.getShare_num_() == null ? 0 : item.getShare_num_();
            double labor = 0;
            double make = 0;
            // Collects this department's cost charge rows for the month. Only the two cost types
            // add to labor or make; any other type is ignored.
            for (CostChargeTypeEntity item : EntityMany.open(handle, CostChargeTypeEntity.class, ym, deptCode)) {
                double amount = item.getAmount_() == null ? 0 : item.getAmount_();
                if (item.getCost_type_() == CostChargeTypeEntity.CostTypeEnum.人工费用)
                    labor += amount;
                else if (item.getCost_type_() == CostChargeTypeEntity.CostTypeEnum.制造费用)
                    make += amount;
            }
            // Per-unit rates, 0 when nothing is shared. Example: labor 1000 over shares 30 and 70
            // gives rate 10, so the details get 300 and 700.
            double laborRate = totalNum == 0 ? 0 : labor / totalNum;
            double makeRate = totalNum == 0 ? 0 : make / totalNum;
            // Effectively final copies are needed because the lambda below captures them.
            final double num = totalNum;
            final double laborCost = labor;
            final double makeCost = make;
            EntityOne.open(handle, StockProcessTotalEntity.class, ym, deptCode).update(item -> {
                item.setTotal_num_(num);
                item.setLabor_cost_(laborCost);
                item.setMake_cost_(makeCost);
                item.setLabor_cost_rate_(laborRate);
                item.setMake_cost_rate_(makeRate);
            });
            details.updateAll(item -> {
                double share = item.getShare_num_() == null ? 0 : item.getShare_num_();
                item.setWork_amount_(Utils.roundTo(share * laborRate, -2));
                item.setMake_amount_(Utils.roundTo(share * makeRate, -2));
            });
        }
        return true;
    }

    private static void importReports(IHandle handle, String ym) {
        String corpNo = handle.getCorpNo();
        Datetime bof = new Datetime(ym).toMonthBof();
        MysqlQuery report = new MysqlQuery(handle);
        report.add("select h.TBNo_,b.OrdNo_,b.OrdIt_,b.Num_,oh.DeptCode_,ob.PartCode_,ob.Desc_,ob.Spec_,ob.Unit_");
        report.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ProDayH", "ProDayB");
        report.add("inner join %s ob on ob.CorpNo_=b.CorpNo_ and ob.TBNo_=b.OrdNo_ and ob.It_=b.OrdIt_", "OrdB");
        report.add("inner join %s oh on oh.CorpNo_=b.CorpNo_ and oh.TBNo_=b.OrdNo_", "OrdH");
        report.addWhere().eq("h.CorpNo_", corpNo).eq("h.Status_", 1).between("h.TBDate_", bof, bof.toMonthEof())
                .build();
        report.add("order by h.TBNo_,b.UID_");
        report.openReadonly();

        MysqlQuery detail = new MysqlQuery(handle);
        detail.add("select * from %s", "t_stock_process_detail");
        detail.addWhere().eq("corp_no_", corpNo).eq("ym_", ym).build();
        detail.open();
        Map<String, Double> shares = new HashMap<>();
        // Existing share quantities are saved under report number and line position before
        // deletion, so edited shares survive a rerun. A line at a new position gets its report
        // quantity instead.
        while (!detail.eof()) {
            shares.put(detail.getString("tb_no_") + "`" + detail.getInt("it_"), detail.getDouble("share_num_"));
            detail.delete();
        }
        MysqlQuery total = new MysqlQuery(handle);
        total.add("select * from %s", "t_stock_process_total");
        total.addWhere().eq("corp_no_", corpNo).eq("ym_", ym).build();
        // Totals are not cleared, so a department row from an earlier run is kept and only missing
        // departments are appended.
        total.open();
        var depts = EntityQuery.findBatch(handle, DeptEntity.class);
        String tbNo = "";
        int it = 0;
        while (report.fetch()) {
            // it numbers lines within each report from 1, restarting when TBNo_. changes. The
            // order by makes this numbering repeatable between runs.
            it = report.getString("TBNo_").equals(tbNo) ? it + 1 : 1;
            tbNo = report.getString("TBNo_");
            String deptCode = report.getString("DeptCode_");
            // The department name comes from the batched DeptEntity lookup for deptCode.
            String deptName = depts.getOrDefault(DeptEntity::getName_, deptCode);
            detail.append();
            detail.setValue("corp_no_", corpNo);
            detail.setValue("ym_", ym);
            detail.setValue("dept_code_", deptCode);
            detail.setValue("dept_name_", deptName);
            detail.setValue("tb_no_", tbNo);
            detail.setValue("it_", it);
            detail.setValue("ord_no_", report.getString("OrdNo_"));
            detail.setValue("ord_it_", report.getInt("OrdIt_"));
            detail.setValue("part_code_", report.getString("PartCode_"));
            detail.setValue("desc_", report.getString("Desc_"));
            detail.setValue("spec_", report.getString("Spec_"));
            detail.setValue("unit_", report.getString("Unit_"));
            detail.setValue("num_", report.getDouble("Num_"));
            // Example: report R1's second line keeps the share saved under "R1`2"; without a saved
            // value it shares its reported Num_.
            detail.setValue("share_num_", shares.getOrDefault(tbNo + "`" + it, report.getDouble("Num_")));
            detail.post();
            // One total row per department; locate avoids duplicates when many reports share a
            // department.
            if (!total.locate("dept_code_", deptCode)) {
                total.append();
                total.setValue("corp_no_", corpNo);
                total.setValue("ym_", ym);
                total.setValue("dept_code_", deptCode);
                total.setValue("dept_name_", deptName);
                total.post();
            }
        }
    }

    /**
     * 会计凭证（acctranh/acctranb）中，年月 ym 科目 accCode 的借方减贷方金额，限部门 deptCode 或核算对象 objCode
     */
    public static double accAmount(IHandle handle, String objCode, String ym, String accCode, String deptCode) {
        // Covers voucher lines dated within month ym for account accCode.
        Datetime month = new Datetime(ym).toMonthBof();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.DrCr_,b.Amount_,b.DeptCode_,b.ObjCode_ from %s h", "acctranh");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "acctranb");
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", month, month.toMonthEof())
                .eq("b.AccCode_", accCode).build();
        query.openReadonly();
        double amount = 0;
        while (query.fetch()) {
            // A line counts when its department equals deptCode, or when objCode is non-empty and
            // equals the line's object code. deptCode must not be null.
            if (!deptCode.equals(query.getString("DeptCode_"))
                    && (Utils.isEmpty(objCode) || !objCode.equals(query.getString("ObjCode_"))))
                continue;
            // A debit line (AccBaseImpl.accDr) adds its amount; every other line subtracts it.
            if (query.getInt("DrCr_") == AccBaseImpl.accDr)
                amount += query.getDouble("Amount_");
            else
                amount -= query.getDouble("Amount_");
        }
        return amount;
    }
}
