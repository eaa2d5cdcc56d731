/*
 * Rebuilds one month's sales commission for the current company. It first deletes that month's
 * rows in sales_commission_detail and sales_level_total. It then walks every line of effective
 * sales bills (TB_ BC, Status_ 1) dated in the month, writing one detail row per line and adding
 * the line's amount into a total for its salesperson. The total query stays open through the loop,
 * so a total appended earlier in the same run is found again by locate. Because of the delete
 * step, running it twice for one month gives the same result.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 重新计算一个月（YM_）的业务提成：已生效销售单每个单身的提成（金额×单身提成比例 SalesScale_）记于
 * sales_commission_detail，按业务人员汇总于 sales_level_total（业务等级取自 sales_level_detail）
 */
@Component
@Scope("prototype")
public class SvrTaskComputeCommission extends CustomService {

    public boolean execute() throws DataValidateException {
        String ym = dataIn().head().getString("YM_");
        // An empty YM_ stops the run before anything is deleted.
        DataValidateException.stopRun("计算年月不允许为空", ym.isEmpty());
        // Dashes are removed so YM_ is stored, and matched against sales_level_total and
        // sales_level_detail, in one compact form however it was typed.
        ym = ym.replace("-", "");
        FastDate beginDate = new FastDate(new Datetime(ym).toMonthBof());
        // The end is pushed to the last instant of the month's last day so bills dated that day
        // still fall inside the between.
        Datetime endDate = new Datetime(ym).toMonthEof().toDayEnd();

        MysqlQuery detail = new MysqlQuery(this);
        detail.add("select * from %s", "sales_commission_detail");
        detail.addWhere().eq("CorpNo_", getCorpNo()).between("TBDate_", beginDate, endDate).build();
        detail.open();
        while (detail.fetch())
            detail.delete();
        MysqlQuery total = new MysqlQuery(this);
        total.add("select * from %s", "sales_level_total");
        total.addWhere().eq("CorpNo_", getCorpNo()).eq("YM_", ym).build();
        total.open();
        while (total.fetch())
            total.delete();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBNo_,h.TBDate_,h.CusCode_,h.SalesCode_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUP_,");
        ds.add("b.OriAmount_,b.SalesScale_,l.Level_ from %s h", "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        // Left join: a salesperson with no level row for the month still earns commission, with
        // Level_ null.
        ds.add("left join %s l on l.CorpNo_=h.CorpNo_ and l.SalesCode_=h.SalesCode_ and l.YM_=%s", "sales_level_detail", SqlWhere.quote(ym));
        ds.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.TB_", "BC").eq("h.Status_", 1).between("h.TBDate_", beginDate, endDate).build();
        ds.add("order by h.TBNo_,b.It_");
        ds.openReadonly();
        while (ds.fetch()) {
            // Commission per line; for example OriAmount_ 1000 with SalesScale_ 0.05 gives 50.
            double amount = ds.getDouble("OriAmount_") * ds.getDouble("SalesScale_");
            detail.append();
            detail.setValue("CorpNo_", getCorpNo());
            detail.setValue("YM_", ym);
            detail.copyRecord(ds.current(), "TBNo_", "It_", "TBDate_", "CusCode_", "SalesCode_", "PartCode_", "Desc_", "Spec_", "Unit_",
                    "Num_", "OriUP_", "OriAmount_");
            detail.setValue("UserCode_", ds.getString("SalesCode_"));
            detail.setValue("Scale_", ds.getDouble("SalesScale_"));
            detail.setValue("Amount_", amount);
            detail.post();

            // One total row per SalesCode_. Level_ is set only when the row is first created, from
            // that salesperson's first line.
            if (total.locate("SalesCode_", ds.getString("SalesCode_")))
                total.edit();
            else {
                total.append();
                total.setValue("CorpNo_", getCorpNo());
                total.setValue("YM_", ym);
                total.setValue("SalesCode_", ds.getString("SalesCode_"));
                total.setValue("Level_", ds.getInt("Level_"));
                total.setValue("Amount_", 0);
            }
            // Accumulates across lines; for example lines of 50 and 30 give 80.
            total.setValue("Amount_", total.getDouble("Amount_") + amount);
            total.setValue("UpdateDate_", new Datetime());
            total.post();
        }
        return true;
    }
}
