/*
 * Maintains customer commission settings in t_commission_cus_set, where each row is keyed by
 * company, year, customer code and sales person code. search, download and modify only see rows of
 * the current calendar year, and append and appendFromExcel only accept a begin date in that year.
 * The two append paths take the sales person from the customer's master record, while download and
 * modify take it from the input. findBusinessRatio looks up the sales bonus ratio valid on today's
 * date. Each method reads from dataIn(), writes to dataOut() and returns true once it has finished
 * without throwing.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SvrCusCommissionSet extends CustomService {

    /**
     * Lists the current year's settings for the caller's company, with customer short name as
     * CusName_ and user name as SalesName_; optional SalesCode_ and SearchText_ filters narrow the
     * list.
     */
    public boolean search() {
        var headIn = this.dataIn().head();
        var f = new BuildQuery(this);
        f.byField("cs.CorpNo_", this.getCorpNo());

        // 显示当年的设置
        f.byField("cs.Year_", new Datetime().getYear());

        // 限定业务人员
        if (headIn.hasValue("SalesCode_")) {
            f.byField("cs.SalesCode_", headIn.getString("SalesCode_"));
        }

        // 关键字查询
        if (headIn.hasValue("SearchText_")) {
            // The keyword is matched against customer code, full name, short name and the PYCode_
            // column, so any one of them can find the customer.
            f.byLink(new String[]{"cs.CusCode_", "ci.Name_", "ci.ShortName_", "ci.PYCode_"},
                    headIn.getString("SearchText_"));
        }

        f.add("select cs.*,ci.ShortName_ as CusName_,ui.Name_ as SalesName_ from %s cs ",
                "t_commission_cus_set");
        // Both joins are inner joins, so a setting whose customer or sales user row is missing
        // does not appear in the result.
        f.add("inner join %s as ci on cs.CorpNo_=ci.CorpNo_ and cs.CusCode_=ci.Code_", "cusinfo");
        f.add("inner join %s as ui on cs.CorpNo_=ui.CorpNo_ and cs.SalesCode_=ui.Code_", systemTable.getUserInfo());
        var dataSet = f.open();
        this.dataOut().appendDataSet(dataSet);

        return true;
    }

    /**
     * Creates one setting for the current year; the sales person is not taken from the input but
     * from the customer's own SalesCode_, and the pair is returned in the output head.
     */
    public boolean append() throws DataValidateException, CusNotFindException, WorkingException {
        var headIn = this.dataIn().head();
        DataValidateException.stopRun("客户代码不允许为空", !headIn.hasValue("CusCode_"));
        DataValidateException.stopRun("生效日期不允许为空", !headIn.hasValue("BeginDate_"));
        DataValidateException.stopRun("失效日期不允许为空", !headIn.hasValue("EndDate_"));
        DataValidateException.stopRun("客户佣金比例不允许为空", !headIn.hasValue("CusScale_"));
        DataValidateException.stopRun("客户佣金额度不允许为空", !headIn.hasValue("CusAmount_"));
        DataValidateException.stopRun("业务奖金比例不允许为空", !headIn.hasValue("SalesScale_"));

        var cusCode = headIn.getString("CusCode_");
        // Loads the customer cache; an unknown code raises CusNotFindException, and a customer
        // with no sales person is rejected before any database work.
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);

        var salesCode = cusList.get(cusCode)
                .orElseThrow(() -> new CusNotFindException(cusCode))
                .getSalesCode_();
        if (Utils.isEmpty(salesCode)) {
            throw new WorkingException(String.format("客户 %s 还未维护主责业务，不允许增加！", cusCode));
        }

        var year = new Datetime().getYear();

        // 生效时间不允许其他年份
        var beginYear = headIn.getFastDate("BeginDate_").getYear();
        // Only the begin date's year is compared with the current year; EndDate_ is stored as
        // given.
        if (!beginYear.equals(year)) {
            throw new WorkingException("生效日期必须为当年！");
        }

        // Looks for an existing row with the same company, year, customer and sales person; any
        // hit stops the append, so the key stays unique per year.
        var ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_commission_cus_set");
        ds.add("where CorpNo_='%s' and Year_=%s", getCorpNo(), year);
        ds.add("and CusCode_='%s' and SalesCode_='%s'", escapeSql(cusCode), escapeSql(salesCode));
        ds.open();

        DataValidateException.stopRun(
                String.format("客户【%s】与业务人员【%s】已经存在佣金设置记录，请勿重复添加", cusCode, salesCode),
                !ds.eof());

        // Application and update audit fields both get the current user and time on creation.
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("Year_", year);
        ds.setValue("CusCode_", cusCode);
        ds.setValue("SalesCode_", salesCode);
        ds.setValue("BeginDate_", headIn.getFastDate("BeginDate_"));
        ds.setValue("EndDate_", headIn.getFastDate("EndDate_"));
        ds.setValue("CusScale_", headIn.getDouble("CusScale_"));
        ds.setValue("CusAmount_", headIn.getDouble("CusAmount_"));
        ds.setValue("SalesScale_", headIn.getDouble("SalesScale_"));
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        var headOut = dataOut().head();
        headOut.setValue("CusCode_", cusCode);
        headOut.setValue("SalesCode_", salesCode);

        return true;
    }

    /**
     * Returns one current-year setting, including the sales person's name, copied into the output
     * head; CusCode_ and SalesCode_ must both be given.
     */
    public boolean download() throws DataValidateException {
        var headIn = this.dataIn().head();
        DataValidateException.stopRun("客户代码不允许为空", !headIn.hasValue("CusCode_"));
        DataValidateException.stopRun("主责业务代码不允许为空", !headIn.hasValue("SalesCode_"));

        var cusCode = headIn.getString("CusCode_");
        var salesCode = headIn.getString("SalesCode_");

        var ds = new MysqlQuery(this);
        ds.add("select cs.*,ui.Name_ as SalesName_ from %s as cs",
                "t_commission_cus_set");
        ds.add("inner join %s as ui on cs.CorpNo_=ui.CorpNo_ and cs.SalesCode_=ui.Code_",
                this.systemTable.getUserInfo());
        ds.add("where cs.CorpNo_='%s' and cs.Year_=%s", getCorpNo(), new Datetime().getYear());
        ds.add("and cs.CusCode_='%s' and cs.SalesCode_='%s'", escapeSql(cusCode), escapeSql(salesCode));
        ds.open();

        // No matching row stops with an error; otherwise only the current (first) row is copied.
        DataValidateException.stopRun("记录不存在", ds.eof());
        this.dataOut().head().copyValues(ds.current());

        return true;
    }

    /**
     * Changes dates, ratios, amount and remark of an existing current-year row; the key columns
     * are never rewritten and the sales code is taken from the input as is.
     */
    public boolean modify() throws DataValidateException, WorkingException {
        var headIn = this.dataIn().head();
        DataValidateException.stopRun("客户代码不允许为空", !headIn.hasValue("CusCode_"));
        DataValidateException.stopRun("主责业务代码不允许为空", !headIn.hasValue("SalesCode_"));
        DataValidateException.stopRun("起始日期不允许为空", !headIn.hasValue("BeginDate_"));
        DataValidateException.stopRun("失效日期不允许为空", !headIn.hasValue("EndDate_"));
        DataValidateException.stopRun("客户佣金比例不允许为空", !headIn.hasValue("CusScale_"));
        DataValidateException.stopRun("客户佣金额度不允许为空", !headIn.hasValue("CusAmount_"));
        DataValidateException.stopRun("业务奖金比例不允许为空", !headIn.hasValue("SalesScale_"));

        var cusCode = headIn.getString("CusCode_");
        var salesCode = headIn.getString("SalesCode_");
        var year = new Datetime().getYear();

        // 生效时间不允许其他年份
        var beginYear = headIn.getFastDate("BeginDate_").getYear();
        if (!beginYear.equals(year)) {
            throw new WorkingException("生效日期必须为当年！");
        }

        var ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_commission_cus_set");
        ds.add("where CorpNo_='%s' and Year_=%s", getCorpNo(), year);
        ds.add("and CusCode_='%s' and SalesCode_='%s'", escapeSql(cusCode), escapeSql(salesCode));
        ds.open();

        // A missing row stops the call before edit(), so modify never creates a record.
        DataValidateException.stopRun(
                String.format("客户【%s】与业务人员【%s】佣金设置记录不存在，修改失败", cusCode, salesCode),
                ds.eof());

        ds.edit();
        ds.setValue("BeginDate_", headIn.getFastDate("BeginDate_"));
        ds.setValue("EndDate_", headIn.getFastDate("EndDate_"));
        ds.setValue("CusScale_", headIn.getDouble("CusScale_"));
        ds.setValue("CusAmount_", headIn.getDouble("CusAmount_"));
        ds.setValue("SalesScale_", headIn.getDouble("SalesScale_"));
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        return true;
    }

    /**
     * Imports many settings from the rows of dataIn() with the same checks as append; the first
     * row that fails a check throws and stops the loop there.
     */
    public boolean appendFromExcel() throws DataValidateException, CusNotFindException, WorkingException {
        var dataIn = this.dataIn();
        DataValidateException.stopRun("导入数据为空，无法导入", dataIn.eof());

        dataIn.first();
        while (dataIn.fetch()) {
            var headIn = dataIn.current();
            DataValidateException.stopRun("客户代码不允许为空", !headIn.hasValue("CusCode_"));
            DataValidateException.stopRun("生效日期不允许为空", !headIn.hasValue("BeginDate_"));
            DataValidateException.stopRun("失效日期不允许为空", !headIn.hasValue("EndDate_"));
            DataValidateException.stopRun("客户佣金比例不允许为空", !headIn.hasValue("CusScale_"));
            DataValidateException.stopRun("客户佣金额度不允许为空", !headIn.hasValue("CusAmount_"));
            DataValidateException.stopRun("业务奖金比例不允许为空", !headIn.hasValue("SalesScale_"));

            var cusCode = headIn.getString("CusCode_");
            // The customer cache is fetched again on each row; the sales person still comes from
            // the customer record.
            var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            var salesCode = cusList.get(cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode))
                    .getSalesCode_();
            if (Utils.isEmpty(salesCode)) {
                throw new WorkingException(String.format("客户 %s 还未维护主责业务，不允许增加！", cusCode));
            }

            var year = new Datetime().getYear();

            // 生效时间不允许其他年份
            var beginYear = headIn.getFastDate("BeginDate_").getYear();
            if (!beginYear.equals(year)) {
                throw new WorkingException("生效日期必须为当年！");
            }

            var ds = new MysqlQuery(this);
            ds.add("select * from %s", "t_commission_cus_set");
            ds.add("where CorpNo_='%s' and Year_=%s", getCorpNo(), year);
            ds.add("and CusCode_='%s' and SalesCode_='%s'", escapeSql(cusCode), escapeSql(salesCode));
            ds.open();

            // Unlike append, an existing setting for the same key is skipped silently, so a
            // re-imported sheet adds only the missing pairs.
            if (!ds.eof()) {
                continue;
            }

            // Field values and audit columns are set exactly as in append.
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("Year_", year);
            ds.setValue("CusCode_", cusCode);
            ds.setValue("SalesCode_", salesCode);
            ds.setValue("BeginDate_", headIn.getFastDate("BeginDate_"));
            ds.setValue("EndDate_", headIn.getFastDate("EndDate_"));
            ds.setValue("CusScale_", headIn.getDouble("CusScale_"));
            ds.setValue("CusAmount_", headIn.getDouble("CusAmount_"));
            ds.setValue("SalesScale_", headIn.getDouble("SalesScale_"));
            ds.setValue("Remark_", headIn.getString("Remark_"));
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

        }
        return true;
    }

    /**
     * 当前日期生效的业务奖金比例
     */
    public boolean findBusinessRatio() throws DataValidateException {
        // Does not filter by Year_, so a row of any year whose date range covers today can match.
        var headIn = this.dataIn().head();
        DataValidateException.stopRun("客户代码不允许为空", !headIn.hasValue("CusCode_"));

        var f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("CusCode_", headIn.getString("CusCode_"));
        // BETWEEN includes both ends, so a setting is active on its BeginDate_ and its EndDate_
        // days.
        f.byParam(String.format("'%s' between BeginDate_ and EndDate_", new FastDate()));
        f.add("select SalesScale_ from %s", "t_commission_cus_set");
        DataSet dataSet = f.open();
        // No matching row yields 0; with several matches only the first returned row's SalesScale_
        // is used.
        if (dataSet.eof()) {
            this.dataOut().head().setValue("SalesScale_", 0);
        } else {
            this.dataOut().head().setValue("SalesScale_", dataSet.getDouble("SalesScale_"));
        }
        return true;
    }

    /**
     * Doubles backslashes and single quotes so a value can be placed inside a single-quoted SQL
     * literal, e.g. a'b becomes a''b and a\b becomes a\\b; null is returned unchanged, and
     * String.format then writes it as the text null.
     */
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
