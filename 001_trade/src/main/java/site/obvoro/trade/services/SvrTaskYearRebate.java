/*
 * Totals each customer's sales amount and rebate amount over a span of months into t_year_rebate,
 * one row per customer for the given YMFrom_ and YMTo_. Sales come from effective sales bill
 * lines, and each line's RebateAmount_ is taken from cus_rebate_detail, the output of
 * SvrTaskCusRebate, or 0 when absent. Existing rows are updated rather than deleted, so
 * LastYearAmount_ and AmountTarget_ set earlier survive. Rows of customers with no sales in the
 * span are left as they were.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 按年月范围（YM_ 为“起始年月-截止年月”）统计客户销售金额于 t_year_rebate，保留已设的上年销售与本年目标
 */
@Component
@Scope("prototype")
public class SvrTaskYearRebate extends CustomService {

    public boolean execute() throws DataValidateException {
        // YM_ is split on the dash, so each side must itself be a dash-free year-month; any other
        // number of parts stops the run.
        String[] range = dataIn().head().getString("YM_").split("-");
        DataValidateException.stopRun("计算年月范围不正确", range.length != 2);
        String ymFrom = range[0].trim();
        String ymTo = range[1].trim();

        MysqlQuery sum = new MysqlQuery(this);
        sum.add("select h.CusCode_,sum(b.OriAmount_) as Amount_,sum(ifnull(r.RebateAmount_,0)) as RebateAmount_ from %s h", "TranB1H");
        sum.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        // Left join on bill number and line number; a line with no rebate detail adds 0 through
        // ifnull.
        sum.add("left join %s r on r.CorpNo_=b.CorpNo_ and r.TBNo_=b.TBNo_ and r.It_=b.It_", "cus_rebate_detail");
        sum.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.TB_", "BC").eq("h.Status_", 1)
                .between("h.TBDate_", new Datetime(ymFrom).toMonthBof().toFastDate(), new Datetime(ymTo).toMonthEof().toDayEnd())
                .build();
        sum.add("group by h.CusCode_");
        sum.openReadonly();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_year_rebate");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("YMFrom_", ymFrom).eq("YMTo_", ymTo).build();
        ds.open();
        while (sum.fetch()) {
            if (ds.locate("CusCode_", sum.getString("CusCode_")))
                ds.edit();
            else {
                ds.append();
                ds.setValue("CorpNo_", getCorpNo());
                ds.setValue("CusCode_", sum.getString("CusCode_"));
                ds.setValue("YMFrom_", ymFrom);
                ds.setValue("YMTo_", ymTo);
                ds.setValue("LastYearAmount_", 0);
                ds.setValue("AmountTarget_", 0);
            }
            double amount = sum.getDouble("Amount_");
            ds.setValue("Amount_", amount);
            ds.setValue("RebateAmount_", sum.getDouble("RebateAmount_"));
            double target = ds.getDouble("AmountTarget_");
            // Only a positive target counts; for example target 100000 and amount 120000 give
            // 20000, and target 0 gives 0.
            ds.setValue("OverAmount_", target > 0 && amount > target ? amount - target : 0);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        return true;
    }
}
