/*
 * Reads and maintains the t_year_rebate rows that SvrTaskYearRebate fills. search lists them with
 * customer name and type, save writes the hand-kept figures back, and detail shows the per-line
 * rebate records behind one customer's figures.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 客户年度返点统计（表 t_year_rebate，由 SvrTaskYearRebate 按年月范围计算）
 */
@Component
@Scope("prototype")
public class SvrYearRebate extends CustomService {

    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select y.*,c.ShortName_ as CusName_,c.CusType_ from %s y", "t_year_rebate");
        ds.add("inner join %s c on y.CorpNo_=c.CorpNo_ and y.CusCode_=c.Code_", "cusinfo");
        // Customer and customer-type filters given by field name alone rely on the head passed to
        // addWhere; the inner join drops rows whose customer has no cusinfo row.
        SqlWhere where = ds.addWhere(headIn);
        where.eq("y.CorpNo_", getCorpNo()).eq("y.CusCode_").eq("c.CusType_");
        if (headIn.hasValue("YMFrom"))
            where.eq("y.YMFrom_", headIn.getString("YMFrom"));
        if (headIn.hasValue("YMTo"))
            where.eq("y.YMTo_", headIn.getString("YMTo"));
        where.build();
        ds.add("order by y.CusCode_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 保存上年销售、本年目标与超出金额 */
    public boolean save() throws DataValidateException {
        DataSet dataIn = dataIn();
        // Empty input stops the run; each input row is then matched on company, CusCode_, YMFrom_
        // and YMTo_.
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());
        dataIn.first();
        while (dataIn.fetch()) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "t_year_rebate");
            ds.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCode_", dataIn.getString("CusCode_"))
                    .eq("YMFrom_", dataIn.getString("YMFrom_")).eq("YMTo_", dataIn.getString("YMTo_")).build();
            ds.open();
            // Rows with no stored match are skipped, so save never creates rows; only the task
            // does.
            if (ds.eof())
                continue;
            ds.edit();
            // OverAmount_ is stored as sent, not recomputed from the target here; the task sets it
            // again on its next run.
            ds.copyRecord(dataIn.current(), "LastYearAmount_", "AmountTarget_", "OverAmount_");
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        return true;
    }

    /** 客户在年月范围内的销售明细及扣点金额 */
    public boolean detail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // CusCode_ is required; the span runs from the first day of YMFrom_ to the final instant
        // of YMTo_.
        DataValidateException.stopRun("客户代码不允许为空！", !headIn.hasValue("CusCode_"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cus_rebate_detail");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCode_", headIn.getString("CusCode_"))
                .between("TBDate_", new Datetime(headIn.getString("YMFrom_")).toMonthBof().toFastDate(),
                        new Datetime(headIn.getString("YMTo_")).toMonthEof().toDayEnd())
                .build();
        // Ordered by date, then bill, then line.
        ds.add("order by TBDate_,TBNo_,It_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }
}
