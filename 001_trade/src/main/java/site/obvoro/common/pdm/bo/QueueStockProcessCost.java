package site.obvoro.common.pdm.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.obvoro.common.finance.core.AccBaseImpl;
import site.obvoro.common.trade.entity.CostChargeTypeEntity;
import site.obvoro.common.trade.entity.StockProcessDetailEntity;
import site.obvoro.common.trade.entity.StockProcessTotalEntity;

/**
 * 车间加工成本分摊：各部门当月的人工费用与制造费用（成本费用分类），按加工明细的分摊数量分到各明细
 */
public class QueueStockProcessCost extends AbstractObjectQueue<StockPartCostData> {

    @Override
    public boolean execute(IHandle handle, StockPartCostData data) {
        String ym = data.getYm();
        var totals = EntityMany.open(handle, StockProcessTotalEntity.class, where -> where.eq("ym_", ym));
        for (StockProcessTotalEntity total : totals) {
            String deptCode = total.getDept_code_();
            var details = EntityMany.open(handle, StockProcessDetailEntity.class,
                    where -> where.eq("ym_", ym).eq("dept_code_", deptCode));
            double totalNum = 0;
            for (StockProcessDetailEntity item : details)
                totalNum += item.getShare_num_() == null ? 0 : item.getShare_num_();
            double labor = 0;
            double make = 0;
            for (CostChargeTypeEntity item : EntityMany.open(handle, CostChargeTypeEntity.class, ym, deptCode)) {
                double amount = item.getAmount_() == null ? 0 : item.getAmount_();
                if (item.getCost_type_() == CostChargeTypeEntity.CostTypeEnum.人工费用)
                    labor += amount;
                else if (item.getCost_type_() == CostChargeTypeEntity.CostTypeEnum.制造费用)
                    make += amount;
            }
            double laborRate = totalNum == 0 ? 0 : labor / totalNum;
            double makeRate = totalNum == 0 ? 0 : make / totalNum;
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

    /**
     * 会计凭证（acctranh/acctranb）中，年月 ym 科目 accCode 的借方减贷方金额，限部门 deptCode 或核算对象 objCode
     */
    public static double accAmount(IHandle handle, String objCode, String ym, String accCode, String deptCode) {
        Datetime month = new Datetime(ym).toMonthBof();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.DrCr_,b.Amount_,b.DeptCode_,b.ObjCode_ from %s h", "acctranh");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "acctranb");
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", month, month.toMonthEof())
                .eq("b.AccCode_", accCode).build();
        query.openReadonly();
        double amount = 0;
        while (query.fetch()) {
            if (!deptCode.equals(query.getString("DeptCode_"))
                    && (Utils.isEmpty(objCode) || !objCode.equals(query.getString("ObjCode_"))))
                continue;
            if (query.getInt("DrCr_") == AccBaseImpl.accDr)
                amount += query.getDouble("Amount_");
            else
                amount -= query.getDouble("Amount_");
        }
        return amount;
    }
}
