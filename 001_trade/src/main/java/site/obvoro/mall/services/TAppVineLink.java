/*
 * Purchase order completion figures. orders writes a subquery with one row per effective purchase
 * order in the date range, holding its line count, completed line count and amount. The summary
 * groups these rows by supplier. The detail view lists them for one supplier. Each service then
 * walks its result to add percentage fields and round them with Utils.roundTo at scale -2.
 */
package site.obvoro.mall.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 我的采购完成率：已生效采购单（PurH/PurB）中收货数 InNum_ 达到采购数 Num_ 的单身为已完成
 */
@Component
@Scope("prototype")
public class TAppVineLink extends CustomService {

    /**
     * Date_From~Date_To 的采购单按供应商汇总：单数 Num_、总项数 AllNum_、金额 Amount_、完成率 Achieve_（已完成项数 / 总项数，%）
     * 与各单完成率的平均 Aiveriage_（%）
     */
    public boolean Search_MyDAComplete() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        // Aiveriage_ averages each order's ratio, while Achieve_ is later computed from totals.
        // For orders with 1 of 1 and 1 of 3 lines done, Aiveriage_ is 66.67 (the mean of 100 and
        // 33.33) but Achieve_ is 2 of 4, which is 50.
        ds.add("select SupCode_,max(SupName_) as SupName_,count(*) as Num_,sum(AllNum_) as AllNum_,sum(DoneNum_) as DoneNum_,");
        ds.add("sum(Amount_) as Amount_,avg(DoneNum_/AllNum_)*100 as Aiveriage_ from (");
        orders(ds, headIn, null);
        ds.add(") t group by SupCode_ order by SupCode_");
        ds.openReadonly();
        while (ds.fetch()) {
            double all = ds.getDouble("AllNum_");
            // A zero line total gives 0 instead of dividing by zero. Amount_ and Aiveriage_ are
            // rounded the same way.
            ds.setValue("Achieve_", all == 0 ? 0 : Utils.roundTo(ds.getDouble("DoneNum_") / all * 100, -2));
            ds.setValue("Aiveriage_", Utils.roundTo(ds.getDouble("Aiveriage_"), -2));
            ds.setValue("Amount_", Utils.roundTo(ds.getDouble("Amount_"), -2));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 供应商 SupCode_ 在 Date_From~Date_To 的各采购单：TBNo_、TBDate_、ReceiveDate_、金额 Amount_、总项数 AllNum_、已完成项数
     * Num_ 与完成率 Achieve_（%）
     */
    public boolean Search_MyDACompleteDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // The supplier is checked first. The date checks follow inside orders.
        DataValidateException.stopRun("供应商代码不允许为空！", !headIn.hasValue("SupCode_"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from (");
        orders(ds, headIn, headIn.getString("SupCode_"));
        ds.add(") t order by TBDate_,TBNo_");
        ds.openReadonly();
        while (ds.fetch()) {
            double all = ds.getDouble("AllNum_");
            // Num_ here is the number of completed lines. In the summary the same name holds the
            // number of orders.
            ds.setValue("Num_", ds.getDouble("DoneNum_"));
            ds.setValue("Achieve_", all == 0 ? 0 : Utils.roundTo(ds.getDouble("DoneNum_") / all * 100, -2));
            ds.setValue("Amount_", Utils.roundTo(ds.getDouble("Amount_"), -2));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 期间内每张采购单一行：项数 AllNum_、已完成项数 DoneNum_、金额 Amount_ */
    private void orders(MysqlQuery ds, DataRow headIn, String supCode) throws DataValidateException {
        // The date checks sit here so that both services apply them before any SQL is built.
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("Date_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("Date_To"));
        ds.add("select h.TBNo_,h.TBDate_,h.ReceiveDate_,h.SupCode_,max(s.ShortName_) as SupName_,count(*) as AllNum_,");
        // A line counts as done once received quantity reaches ordered quantity. A line ordered at
        // 0 therefore counts as done even with nothing received.
        ds.add("sum(case when b.InNum_>=b.Num_ then 1 else 0 end) as DoneNum_,sum(b.OriAmount_) as Amount_");
        ds.add("from %s h", "PurH");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "PurB");
        ds.add("left join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_", "supinfo");
        // Only orders with Status_ 1 are counted. Date_To is pushed to the end of its day, so
        // orders dated on the last day are included.
        SqlWhere where = ds.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.Status_", 1)
                .between("h.TBDate_", headIn.getFastDate("Date_From"), headIn.getFastDate("Date_To").toDayEnd());
        // A null supplier code means all suppliers, which is what the summary passes.
        if (supCode != null)
            where.eq("h.SupCode_", supCode);
        where.build();
        // The supplier name is taken with max because the left join may find no supplier row,
        // which gives null.
        ds.add("group by h.TBNo_,h.TBDate_,h.ReceiveDate_,h.SupCode_");
    }
}
