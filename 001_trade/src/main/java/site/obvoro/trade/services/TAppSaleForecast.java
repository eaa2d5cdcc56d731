/*
 * Runs the sales-forecast functions of one company. Each salesperson keeps one saleforecast row
 * per part and year with twelve monthly quantities. Reviewers approve those rows month by month,
 * and approved quantities feed PartStock's ForecastNum_ and, in team mode, the group rows of each
 * cost type. Personal rows carry Group_ 0 and the salesperson's code in SalesCode_; group rows
 * carry Group_ 1 and the cost type in SalesCode_. Finish_ holds the month number in which a row
 * was last approved, so a row counts as approved only when Finish_ equals the current month.
 * Transfer requests (saletransfer) and adjustments (saleadjust) are first registered, then applied
 * on approval through the two updateSaleForecast overloads.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.corp.EnableForecastTeamMode;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.ForecastNumLog;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.trade.forecast.CaclForecast;

/*
* 销售预测服务
*/
@Component
@Scope("prototype")
public class TAppSaleForecast extends CustomService {

    //下载全部销售信息
    public boolean download() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String year = headIn.getString("Year_");
        // Year_ is the only required field; every other head field narrows the query only when
        // present. The two fixed filters keep parts with Used_ below 2 that are flagged to count
        // in MRP forecasting.
        DataValidateException.stopRun("查询年份不能为空！", "".equals(year));
        BuildQuery f = new BuildQuery(this);
        f.byField("sf.CorpNo_", this.getCorpNo());
        f.byField("sf.Year_", year);
        f.byParam("pi.Used_<2");
        f.byField("pi.ForecastCountMRP_", true);
        // MaxRecord_ limits the number of rows only when the client sends it.
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            f.byField("sf.SalesCode_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("Status_")) {
            f.byField("sf.Status_", headIn.getInt("Status_"));
        }
        // Finish_ stores the approval month, so "1" selects rows approved in the current month and
        // any other value selects every other row; in month 5 the filter becomes sf.Finish_=5 or
        // sf.Finish_<>5.
        if (headIn.hasValue("Finish_")) {
            if ("1".equals(headIn.getString("Finish_"))) {
                f.byField("sf.Finish_", new Datetime().get(Datetime.DateType.Month));
            } else {
                f.byParam(String.format("sf.Finish_<>%s", new Datetime().get(Datetime.DateType.Month)));
            }
        }
        // SearchText_ is first split by ObvoroCommon.stringAsList. When that yields items, they
        // are matched exactly against the part code; otherwise the raw text is link-matched over
        // code, description and spec.
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f.byRange("pi.Code_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        // Only the presence of CurrentTotalNum_ and NotCurrentTotalNum_ matters: they select rows
        // whose yearly total is zero or nonzero, so sending both yields no rows.
        if (headIn.hasValue("CurrentTotalNum_")) {
            f.byParam("sf.CurrentTotalNum_=0");
        }
        if (headIn.hasValue("NotCurrentTotalNum_")) {
            f.byParam("sf.CurrentTotalNum_<>0");
        }
        if (headIn.hasValue("Group_")) {
            f.byField("sf.Group_", headIn.getInt("Group_"));
        }
        if (headIn.hasValue("CostType_")) {
            f.byField("sf.CostType_", headIn.getString("CostType_"));
        }
        f.add("select sf.*,pi.PushMonth_,pi.Desc_,pi.Spec_,pi.SalesStatus_ from %s sf ", "saleforecast");
        // The inner join to the user table keeps only rows whose salesperson is an enabled user of
        // the same company, so forecasts of disabled users never appear in this list.
        f.add("inner join %s a on a.CorpNo_=sf.CorpNo_ and a.Code_=sf.SalesCode_ and a.Enabled_=1", systemTable.getUserInfo());
        f.add("inner join %s pi on pi.CorpNo_=sf.CorpNo_ and pi.Code_=sf.PartCode_ ", "PartInfo");
        // A negative Status_ filter also sorts by salesperson first; otherwise rows are ordered by
        // class, then by the largest yearly total first, then by status.
        if (headIn.hasValue("Status_") && headIn.getInt("Status_") < 0) {
            f.setOrderText("order by sf.SalesCode_,pi.Class1_,sf.CurrentTotalNum_ desc,sf.Status_");
        } else {
            f.setOrderText("order by pi.Class1_,sf.CurrentTotalNum_ desc,sf.Status_");
        }
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        int month = new Datetime().get(Datetime.DateType.Month);
        dataOut().first();
        // Each row gets display fields: the salesperson's name, the approval label 已审核 only when
        // Finish_ equals the current month, and a status label where 0 is 正常销售, 1 is 新品 and any
        // other value, including the 2 written by updateStatus, is 呆滞.
        while (dataOut().fetch()) {
            String salesCode = dataOut().getString("SalesCode_");
            dataOut().setValue("SalesName_", UserList.getName(salesCode));
            dataOut().setValue("FinishName_", dataOut().getInt("Finish_") == month ? "已审核" : "未审核");
            if (dataOut().getInt("Status_") == 0) {
                dataOut().setValue("StatusName_", "正常销售");
            } else if (dataOut().getInt("Status_") == 1) {
                dataOut().setValue("StatusName_", "新品");
            } else {
                dataOut().setValue("StatusName_", "呆滞");
            }
        }
        return true;
    }

    /**
     * Lists one part's sales lines for one salesperson in two months, YM_ and the month twelve
     * months later, with each period's net quantity and amount in the head; an empty SalesCode_
     * means the caller.
     */
    public boolean downloadDetail() throws DataValidateException, ParseException {
        DataRow headIn = dataIn().head();
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品料号为空，无法获取销售明细！", "".equals(partCode));
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun("统计年月不允许为空！", "".equals(ym));
        String salesCode = headIn.getString("SalesCode_");
        if ("".equals(salesCode)) {
            salesCode = getUserCode();
        }
        // Each period covers the whole month, from its first to its last day. The second period is
        // YM_ moved forward twelve months, so a YM_ in month 3 is compared with month 3 of the
        // following year.
        String lastBeginDate = new Datetime(ym).toMonthBof().getDate();
        String lastEndDate = new Datetime(ym).toMonthEof().getDate();
        String nowYM = new Datetime(ym).inc(Datetime.DateType.Month, 12).getYearMonth();
        String nowBeginDate = new Datetime(nowYM).toMonthBof().getDate();
        String nowEndDate = new Datetime(nowYM).toMonthEof().getDate();
        // Order matters: the first call must store LastTotalNum and LastTotalAmount before the
        // second call. getMonthDetail totals every row already in dataOut and subtracts those
        // stored values to isolate the later month.
        getMonthDetail(partCode, salesCode, lastBeginDate, lastEndDate, "LastTotalNum", "LastTotalAmount");
        getMonthDetail(partCode, salesCode, nowBeginDate, nowEndDate, "NowTotalNum", "NowTotalAmount");
        // Rows from both months, orders and returns alike, are merged, so the final sort by
        // TBDate_ interleaves them by date.
        dataOut().setSort(new String[]{"TBDate_"});
        return true;
    }

    public boolean append() throws WorkingException {
        DataSet dataIn = dataIn();
        String year = dataIn.head().getString("Year_");
        //获取A~D BU
        String costType = ObvoroCommon.getBelongCorpCode(this, this.getUserCode());
        MysqlQuery ds;
        dataIn.first();
        // Each input part becomes a personal row (Group_ 0) owned by the caller, with Status_ 1
        // and Finish_ -1. Finish_ -1 never equals a month number, so the row counts as unapproved
        // in every month. The caller's belonging cost type goes into CostType_.
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            double outUP2 = dataIn.getDouble("OutUP2_");
            ds = new MysqlQuery(this);
            ds.add("select * from %s ", "saleforecast");
            ds.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), escapeValue(year));
            ds.add("and SalesCode_='%s' and PartCode_='%s' ", this.getUserCode(), escapeValue(partCode));
            ds.open();
            // An existing row for the same company, year, caller and part stops the batch with an
            // error. Rows appended for earlier inputs have already been posted by then.
            if (!ds.eof()) {
                throw new WorkingException("该商品已属于正常销售状态，不需要新增！");
            }
            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("Year_", year);
            ds.setValue("SalesCode_", this.getUserCode());
            ds.setValue("CostType_", costType);
            ds.setValue("Group_", 0);
            ds.setValue("PartCode_", partCode);
            ds.setValue("OutUP2_", outUP2);
            ds.setValue("Finish_", -1);
            ds.setValue("Status_", 1);
            ds.post();
        }
        return true;
    }

    //销售状态改成已处理状态
    public boolean updateStatus() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        // Each UID_ must match a row of the caller's company, or the loop stops with an error.
        // Matching rows get Status_ 2, which download labels 呆滞 like any status other than 0 and
        // 1.
        DataValidateException.stopRun("变更记录为空，无法执行！", dataIn.eof());
        MysqlQuery ds;
        dataIn.first();
        while (dataIn.fetch()) {
            ds = new MysqlQuery(this);
            ds.add("select * from %s ", "saleforecast");
            ds.add("where CorpNo_='%s' and UID_='%s'", this.getCorpNo(), escapeValue(dataIn.getString("UID_")));
            ds.open();
            if (ds.eof()) {
                throw new DataValidateException("未找到销售记录，无法更新状态！");
            }
            ds.edit();
            ds.setValue("Status_", 2);
            ds.post();
        }
        return true;
    }

    //保存销售预测
    public boolean save() throws DataValidateException, PartNotFindException {
        DataRow head = this.dataIn().head();
        DataSet dataIn = this.dataIn();
        String year = head.getString("Year_");
        DataValidateException.stopRun("保存年份不允许为空！", "".equals(year));
        // Loads all of the caller's rows for the year once, then locates each input part in
        // memory. Parts without an existing row are skipped silently rather than created; append
        // is the way to create them.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "saleforecast");
        ds.add("where CorpNo_='%s' and Year_='%s' and SalesCode_='%s' ", this.getCorpNo(), escapeValue(year), this.getUserCode());
        ds.open();
        ds.first();
        dataIn.first();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            if (ds.locate("PartCode_", new Object[]{partCode})) {
                ds.edit();
                // All twelve monthly fields are replaced by the submitted values. The submitted
                // CurrentTotalNum_ is stored as sent, not summed from the months.
                for (int i = 1; i <= 12; i++) {
                    ds.setValue(String.format("CurrentMonth%s_", i), dataIn.getDouble(String.format("CurrentMonth%s_", i)));
                }
                ds.setValue("CurrentTotalNum_", dataIn.getDouble("CurrentTotalNum_"));
                // The yearly amount is the submitted total times the submitted OutUP2_, not the
                // stored price; for example, 120 units at 2.5 give 300.
                ds.setValue("CurrentTotalAmount_", dataIn.getDouble("CurrentTotalNum_") * dataIn.getDouble("OutUP2_"));
                ds.post();
                //本月有预测数时，商品档标记为参与MRP预测计算
                if (ds.getDouble(String.format("CurrentMonth%s_", new Datetime().get(Datetime.DateType.Month))) != 0) {
                    // The flag is only ever set here: a zero forecast in the current month does
                    // not clear ForecastCountMRP_. A part missing from PartInfo raises
                    // PartNotFindException after its forecast row was already posted.
                    EntityOne.open(this, PartinfoEntity.class, new String[]{partCode})
                            .isEmptyThrow(() -> new PartNotFindException(partCode))
                            .update(item -> item.setForecastCountMRP_(true));
                }
            }
        }
        return true;
    }

    /*
    * 审核或反审核个人销售预测
    * 年份不能为空，且只能审核当年
    * */
    public boolean updateFinish() throws DataValidateException, PartNotFindException {
        DataRow head = this.dataIn().head();
        DataSet dataIn = this.dataIn();
        // The head Finish_ is the action itself: the current month number means approve, and any
        // other value means unapprove. Both branches require the Finish and Append rights of
        // sell.report.total.
        int finish = head.getInt("Finish_");
        PassportRecord ps = new PassportRecord(this, "sell.report.total");
        if (finish != new Datetime().get(Datetime.DateType.Month)) {
            DataValidateException.stopRun("您没有销售预测审核菜单的反审核权限，不允许反审核！", !ps.isFinish() || !ps.isAppend());
        } else {
            DataValidateException.stopRun("您没有销售预测审核菜单的审核权限，不允许审核！", !ps.isFinish() || !ps.isAppend());
        }
        String year = head.getString("Year_");
        DataValidateException.stopRun("审核年份不能为空！", "".equals(year));
        // Only rows of the current calendar year can be approved or unapproved; the year is
        // compared as text with the current four-digit year.
        if (!year.equals(new Datetime().format("yyyy"))) {
            throw new DataValidateException("下一年的预售商品当年不需要审核！");
        }
        //如果启用了预售管理小组
        boolean forecastTeam = EnableForecastTeamMode.isOn(this);
        //确认个人，更新本月预测数量
        MysqlQuery ds = new MysqlQuery(this);
        // One query object serves every input row; clear() resets its SQL before each lookup.
        dataIn.first();
        while (dataIn.fetch()) {
            String salesCode = dataIn.getString("SalesCode_");
            String partCode = dataIn.getString("PartCode_");
            ds.clear();
            ds.add("select * from %s ", "saleforecast");
            ds.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), escapeValue(year));
            ds.add("and SalesCode_='%s' and PartCode_='%s'", escapeValue(salesCode), escapeValue(partCode));
            ds.open();
            // Input rows with no matching forecast row are skipped for the update, but they still
            // get a history entry below.
            if (!ds.eof()) {
                // State guard: approving needs Finish_ not yet equal to the current month, and
                // unapproving needs it equal. In month 7, a row with Finish_ 7 can only be
                // unapproved, while one with Finish_ 6 or -1 can only be approved.
                if (finish == new Datetime().get(Datetime.DateType.Month)) {
                    if (ds.getInt("Finish_") == new Datetime().get(Datetime.DateType.Month)) {
                        throw new DataValidateException(String.format("%s 的预售商品 %s 已审核，不允许重复审核！", UserList.getName(salesCode), partCode));
                    }
                } else {
                    if (ds.getInt("Finish_") != new Datetime().get(Datetime.DateType.Month)) {
                        throw new DataValidateException(String.format("%s 的预售商品 %s 还未审核，不允许反审核！", UserList.getName(salesCode), partCode));
                    }
                }
                // The part's ForecastNum_ changes before Finish_ does, using the same
                // approve/unapprove rule. Together with the state guard, each approval adds the
                // row's near-term quantity once and each unapproval removes it once.
                updatePartForecastNum(dataIn.getString("PartCode_"), dataIn.getString("SalesCode_"), year, finish);
                ds.edit();
                ds.setValue("Finish_", finish);
                ds.post();
            }
            String userCode = this.getUserCode();
            String tempStr = String.format("%s(%s) %s 了 %s(%s) 的预售商品 %s",
                    UserList.getName(userCode), userCode,
                    (finish != new Datetime().get(Datetime.DateType.Month)) ? "反审核" : "审核",
                    UserList.getName(salesCode), salesCode, partCode);
            HistoryLevel.General.append(this, tempStr);
        }
        // Team rows are rebuilt only on approval; an unapproval leaves the group rows untouched.
        if (forecastTeam && finish == new Datetime().get(Datetime.DateType.Month)) {
            //预售小组确认，根据审核通过的个人记录更新对应小组的预测数量
            updateTeamForecast(year, finish);
        }
        return true;
    }

    private void updateTeamForecast(String year, int finish) {
        //按本月已审核的个人预测汇总，更新或新增对应A~D小组的预测记录
        int nowMonth = new Datetime().get(Datetime.DateType.Month);
        // Personal rows approved this month are summed per part and cost type. Each sum replaces
        // all twelve months of the matching group row (SalesCode_ equal to the cost type, Group_
        // 1), which is created when absent. Because values are overwritten rather than added,
        // repeated runs give the same result.
        MysqlQuery dsNew = new MysqlQuery(this);
        MysqlQuery ds = new MysqlQuery(this);
        // OutUP2_ is neither grouped nor aggregated, so each group's price is taken from one of
        // its rows; a new group row's price and amount use that value.
        ds.add("select PartCode_,CostType_,OutUP2_,");
        ds.add("sum(CurrentMonth1_) as Month1_,sum(CurrentMonth2_) as Month2_,sum(CurrentMonth3_) as Month3_,");
        ds.add("sum(CurrentMonth4_) as Month4_,sum(CurrentMonth5_) as Month5_,sum(CurrentMonth6_) as Month6_,");
        ds.add("sum(CurrentMonth7_) as Month7_,sum(CurrentMonth8_) as Month8_,sum(CurrentMonth9_) as Month9_,");
        ds.add("sum(CurrentMonth10_) as Month10_,sum(CurrentMonth11_) as Month11_,sum(CurrentMonth12_) as Month12_");
        ds.add("from %s", "saleforecast");
        ds.add("where CorpNo_='%s' and Year_=%s and Finish_=%s and Group_=0", this.getCorpNo(), year, nowMonth);
        ds.add("group by PartCode_,CostType_ order by PartCode_,CostType_");
        ds.openReadonly();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            String costType = ds.getString("CostType_");
            dsNew.clear();
            dsNew.add("select * from %s", "saleforecast");
            dsNew.add("where CorpNo_='%s' and Year_=%s and PartCode_='%s' and SalesCode_='%s'", this.getCorpNo(), year, escapeValue(partCode), escapeValue(costType));
            dsNew.open();
            if (dsNew.eof()) {
                dsNew.append();
                dsNew.setValue("CorpNo_", this.getCorpNo());
                dsNew.setValue("Year_", year);
                dsNew.setValue("SalesCode_", costType);
                dsNew.setValue("PartCode_", partCode);
                dsNew.setValue("OutUP2_", ds.getDouble("OutUP2_"));
                dsNew.setValue("CostType_", costType);
                dsNew.setValue("Group_", 1);
            } else {
                dsNew.edit();
            }
            // The group row gets the same Finish_ as the approval, so team rows read as approved
            // in the same month as the personal rows they sum.
            dsNew.setValue("Finish_", finish);
            // If the summed months hold 10 and 20 and zero elsewhere, CurrentTotalNum_ becomes 30;
            // at OutUP2_ 4, CurrentTotalAmount_ becomes 120.
            double total = 0;
            for (int i = 1; i <= 12; i++) {
                dsNew.setValue(String.format("CurrentMonth%s_", i), ds.getDouble(String.format("Month%s_", i)));
                total += ds.getDouble(String.format("Month%s_", i));
            }
            dsNew.setValue("CurrentTotalNum_", total);
            dsNew.setValue("CurrentTotalAmount_", dsNew.getDouble("CurrentTotalNum_") * ds.getDouble("OutUP2_"));
            dsNew.post();
        }
    }

    //算销售小组
    public boolean countByCostType() throws DataValidateException, WorkingException {
        // Lists the group rows of the cost type given in CostType_; group rows carry the cost type
        // in SalesCode_. The extra CostType_ filter repeats that constraint on the CostType_
        // column when the field is present.
        DataRow headIn = this.dataIn().head();
        String year = headIn.getString("Year_");
        DataValidateException.stopRun("查询年份不能为空！", "".equals(year));
        BuildQuery f = new BuildQuery(this);
        f.byField("sf.CorpNo_", this.getCorpNo());
        f.byField("sf.Year_", year);
        f.byField("sf.SalesCode_", headIn.getString("CostType_"));
        f.byField("sf.Group_", 1);
        f.byParam("pi.Used_<2");
        f.byField("pi.ForecastCountMRP_", true);
        if (headIn.hasValue("CostType_")) {
            f.byField("sf.CostType_", headIn.getString("CostType_"));
        }
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f.byRange("pi.Code_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        f.add("select sf.*,pi.Desc_,pi.Spec_ from %s sf", "saleforecast");
        f.add("inner join %s pi on sf.CorpNo_=pi.CorpNo_ and sf.PartCode_=pi.Code_ ", "PartInfo");
        f.setOrderText("order by sf.PartCode_");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        //计算实际出货
        while (dataOut().fetch()) {
            // TotalOutNum_ is the sum of the twelve OutNum fields. CompleteRate_ is that sum as a
            // percentage of CurrentTotalNum_, passed through Utils.roundTo with -1: 45 shipped
            // against 60 forecast gives 75, and a zero forecast gives 0 instead of dividing by
            // zero.
            double totalOutNum = 0;
            for (int i = 1; i <= 12; i++) {
                totalOutNum += dataOut().getDouble(String.format("OutNum%s_", i));
            }
            dataOut().setValue("TotalOutNum_", totalOutNum);
            if (dataOut().getDouble("CurrentTotalNum_") != 0) {
                dataOut().setValue("CompleteRate_", Utils.roundTo(totalOutNum / dataOut().getDouble("CurrentTotalNum_") * 100, -1));
            } else {
                dataOut().setValue("CompleteRate_", 0);
            }
        }
        return true;
    }

    //下载销售预测汇总
    public boolean downloadSummary() throws DataValidateException, WorkingException {
        // Reads the salesummary table instead of saleforecast, with the same year, MRP-part and
        // part filters as download but no salesperson, status or approval filters, ordered by part
        // code.
        DataRow headIn = this.dataIn().head();
        String year = headIn.getString("Year_");
        DataValidateException.stopRun("查询年份不能为空！", "".equals(year));
        BuildQuery f = new BuildQuery(this);
        f.byField("ss.CorpNo_", this.getCorpNo());
        f.byField("ss.Year_", year);
        f.byParam("pi.Used_<2");
        f.byField("pi.ForecastCountMRP_", true);
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f.byRange("pi.Code_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        f.add("select ss.*,pi.PushMonth_,pi.Desc_,pi.Spec_ from %s ss", "salesummary");
        f.add("inner join %s pi on ss.CorpNo_=pi.CorpNo_ and ss.PartCode_=pi.Code_ ", "PartInfo");
        f.setOrderText("order by ss.PartCode_");
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    //销售预测明细
    public boolean downloadSummaryDetail() throws DataValidateException, WorkingException {
        // Lists every salesperson's personal row (Group_ 0) for one part and year, then appends
        // one totals row below them.
        DataRow headIn = this.dataIn().head();
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品料号为空，无法查询明细！", "".equals(partCode));
        String year = headIn.getString("Year_");
        DataValidateException.stopRun("查询年份不允许为空！", "".equals(year));
        MysqlQuery dsSale = new MysqlQuery(this);
        dsSale.add("select * from %s ", "saleforecast");
        dsSale.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), escapeValue(year));
        dsSale.add("and PartCode_='%s' and Group_=0", escapeValue(partCode));
        // With CostType_ present, only that cost type's rows approved in the current month are
        // listed; without it, personal rows are listed regardless of approval.
        if (headIn.hasValue("CostType_")) {
            dsSale.add("and CostType_='%s' and Finish_='%s'", escapeValue(headIn.getString("CostType_")), new Datetime().get(Datetime.DateType.Month));
        }
        dsSale.open();
        // These running sums feed the totals row: twelve monthly forecasts, the yearly quantity
        // and amount, and the shipped quantity.
        double total1 = 0, total2 = 0, total3 = 0, total4 = 0, total5 = 0, total6 = 0,
                total7 = 0, total8 = 0, total9 = 0, total10 = 0, total11 = 0, total12 = 0,
                totalNum = 0, totalAmount = 0, totalOutNum = 0;
        dataOut().appendDataSet(dsSale);
        dataOut().first();
        while (dataOut().fetch()) {
            String salesCode = dataOut().getString("SalesCode_");
            dataOut().setValue("SalesName_", UserList.getName(salesCode));
            total1 += dataOut().getDouble("CurrentMonth1_");
            total2 += dataOut().getDouble("CurrentMonth2_");
            total3 += dataOut().getDouble("CurrentMonth3_");
            total4 += dataOut().getDouble("CurrentMonth4_");
            total5 += dataOut().getDouble("CurrentMonth5_");
            total6 += dataOut().getDouble("CurrentMonth6_");
            total7 += dataOut().getDouble("CurrentMonth7_");
            total8 += dataOut().getDouble("CurrentMonth8_");
            total9 += dataOut().getDouble("CurrentMonth9_");
            total10 += dataOut().getDouble("CurrentMonth10_");
            total11 += dataOut().getDouble("CurrentMonth11_");
            total12 += dataOut().getDouble("CurrentMonth12_");
            totalNum += dataOut().getDouble("CurrentTotalNum_");
            totalAmount += dataOut().getDouble("CurrentTotalAmount_");
            double outNum = 0, completeRate = 0;
            for (int i = 1; i <= 12; i++) {
                outNum += dataOut().getDouble(String.format("OutNum%s_", i));
            }
            totalOutNum += outNum;
            if (dataOut().getDouble("CurrentTotalNum_") != 0) {
                completeRate = Utils.roundTo(outNum / dataOut().getDouble("CurrentTotalNum_") * 100, -1);
            } else {
                completeRate = 0;
            }
            dataOut().setValue("TotalOutNum_", outNum);
            dataOut().setValue("TotalCompleteRate_", completeRate);
        }
        // The totals row is appended after the last data row and labeled 汇总：. Its completion rate
        // comes from the summed quantities, not from an average: rows of 10 of 20 and 30 of 40
        // give 40 of 60, 66.67 percent before rounding, not the 62.5 average.
        dataOut().last();
        dataOut().append();
        dataOut().setValue("SalesName_", "汇总：");
        dataOut().setValue("CostName", "");
        dataOut().setValue("CurrentMonth1_", total1);
        dataOut().setValue("CurrentMonth2_", total2);
        dataOut().setValue("CurrentMonth3_", total3);
        dataOut().setValue("CurrentMonth4_", total4);
        dataOut().setValue("CurrentMonth5_", total5);
        dataOut().setValue("CurrentMonth6_", total6);
        dataOut().setValue("CurrentMonth7_", total7);
        dataOut().setValue("CurrentMonth8_", total8);
        dataOut().setValue("CurrentMonth9_", total9);
        dataOut().setValue("CurrentMonth10_", total10);
        dataOut().setValue("CurrentMonth11_", total11);
        dataOut().setValue("CurrentMonth12_", total12);
        dataOut().setValue("CurrentTotalNum_", totalNum);
        dataOut().setValue("CurrentTotalAmount_", totalAmount);
        dataOut().setValue("TotalOutNum_", totalOutNum);
        if (totalNum != 0) {
            dataOut().setValue("TotalCompleteRate_", Utils.roundTo(totalOutNum / totalNum * 100, -1));
        } else {
            dataOut().setValue("TotalCompleteRate_", 0);
        }
        return true;
    }

    //查询借调申请
    public boolean downloadTransfer() throws DataValidateException {
        // Type_ defaults to 0, the value appendTransfer writes. The row limit defaults to 100 when
        // MaxRecord_ is absent.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("st.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Type_")) {
            f.byField("st.Type_", headIn.getInt("Type_"));
        } else {
            f.byField("st.Type_", 0);
        }
        if (headIn.hasValue("UID_")) {
            f.byField("st.UID_", headIn.getString("UID_"));
        }
        if (headIn.hasValue("YM_")) {
            f.byField("st.YM_", headIn.getString("YM_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("st.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("Final_")) {
            f.byField("st.Final_", headIn.getBoolean("Final_"));
        }
        if (headIn.hasValue("ApplyCode_")) {
            f.byField("st.ApplyCode_", headIn.getString("ApplyCode_"));
        }
        if (headIn.hasValue("SecondedCode_")) {
            f.byField("st.SecondedCode_", headIn.getString("SecondedCode_"));
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("st.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f.byRange("pi.Code_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            f.setMaximum(100);
        }
        f.add("select st.*,pi.Desc_,pi.Spec_ from %s st ", "saletransfer");
        f.add("inner join %s pi on pi.CorpNo_=st.CorpNo_ and pi.Code_=st.PartCode_ ", "PartInfo");
        MysqlQuery ds = f.open();
        dataOut().appendDataSet(ds);
        //如果开启个人预测与小组预测分开，个人与小组预测分开
        boolean forecastTeam = EnableForecastTeamMode.isOn(this);
        UserList userList = UserList.build();
        List<String> secondedAvaiNumList = new ArrayList<>();
        Map<String, Double> mapOfSecondedAvaiNum = null;
        // In team mode, the available quantities of all lenders are fetched in one query. Each
        // distinct key is "part;cost type", built from the part and the lender's belonging corp
        // code, or an empty string when the user is not found.
        if (forecastTeam) {
            secondedAvaiNumList = dataOut().records().stream().filter(item -> !Utils.isEmpty(item.getString("SecondedCode_")))
                    .map(item -> String.format("%s;%s", item.getString("PartCode_"),
                            userList.get(item.getString("SecondedCode_")).map(UserInfoEntity::getBelongCorpCode_).orElse("")))
                    .distinct().collect(Collectors.toList());
            // The map stays null when no row has a lender. It is read below only for rows with a
            // lender, and such rows always put a key into the list, so it is non-null where it is
            // used.
            if (secondedAvaiNumList.size() != 0) {
                mapOfSecondedAvaiNum = getSecondedAvaiNum(secondedAvaiNumList);
            }
        }
        dataOut().first();
        while (dataOut().fetch()) {
            String applyCode = dataOut().getString("ApplyCode_");
            String applyName = "";
            // Applicant and lender names fall back to the raw code when no name is found, so
            // unknown users still show something.
            if (userList.get(applyCode) != null) {
                applyName = UserList.getName(applyCode);
            }
            dataOut().setValue("ApplyName_", Utils.isEmpty(applyName) ? applyCode : applyName);
            String secondedCode = dataOut().getString("SecondedCode_");
            String secondedName = "";
            if (!Utils.isEmpty(secondedCode)) {
                if (userList.get(secondedCode) != null) {
                    secondedName = UserList.getName(secondedCode);
                }
            }
            dataOut().setValue("SecondedName_", Utils.isEmpty(secondedName) ? secondedCode : secondedName);
            if (forecastTeam && !Utils.isEmpty(secondedCode)) {
                String belongCorpCode = userList.get(secondedCode).map(UserInfoEntity::getBelongCorpCode_).orElse("");
                String key = dataOut().getString("PartCode_") + ";" + belongCorpCode;
                // A key missing from the map, for example a part whose team has no group row,
                // reads as 0.
                dataOut().setValue("SecondedAvaiNum", mapOfSecondedAvaiNum.getOrDefault(key, (double) 0));
            }
        }
        return true;
    }

    /**
     * Builds one OR-joined condition per key, for example (PartCode_='x' and SalesCode_='A') or
     * (PartCode_='y' and SalesCode_='B'). It returns each matching group row's AvaiNum for the
     * current month and year, keyed exactly as the caller builds its keys. The list must not be
     * empty, or the clause would be an empty pair of parentheses.
     */
    private Map<String, Double> getSecondedAvaiNum(List<String> condition) {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        int month = new Datetime().get(Datetime.DateType.Month);
        cdsTmp.add("select concat(PartCode_,';',SalesCode_) as mapKey,AvaiNum%s_ from %s ", month, "saleforecast");
        cdsTmp.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), new Datetime().getYear());
        cdsTmp.add("and (");
        int len = condition.size();
        for (int i = 0; i < len; i++) {
            // split with limit -1 keeps a trailing empty cost type, so a key such as "P1;" still
            // yields two elements and temp[1] exists.
            String[] temp = condition.get(i).split(";", -1);
            if (i == 0) {
                cdsTmp.add("(PartCode_='%s' and SalesCode_='%s')", escapeValue(temp[0]), escapeValue(temp[1]));
            } else {
                cdsTmp.add("or (PartCode_='%s' and SalesCode_='%s')", escapeValue(temp[0]), escapeValue(temp[1]));
            }
        }
        cdsTmp.add(")");
        cdsTmp.add("and Group_=1");
        cdsTmp.open();
        if (cdsTmp.eof()) {
            return new HashMap<>();
        }
        // Collectors.toMap throws IllegalStateException on a repeated key, so each part and cost
        // type may have at most one group row for the year.
        return cdsTmp.records().stream().collect(Collectors.toMap(data -> data.getString("mapKey"), data -> data.getDouble(String.format("AvaiNum%s_", month))));
    }

    //查询调整记录
    public boolean downloadAdjust() throws ParseException {
        // Here SearchText_ is always a link match; the exact-code list form used by the other
        // searches is not applied.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("sa.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("UID_")) {
            f.byField("sa.UID_", headIn.getString("UID_"));
        }
        if (headIn.hasValue("YM_")) {
            f.byField("sa.YM_", headIn.getString("YM_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            f.byField("sa.SalesCode_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("sa.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("Final_")) {
            f.byField("sa.Final_", headIn.getBoolean("Final_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        f.add("select sa.*,pi.Desc_,pi.Spec_ from %s sa ", "saleadjust");
        f.add("inner join %s pi on pi.CorpNo_=sa.CorpNo_ and pi.Code_=sa.PartCode_ ", "PartInfo");
        MysqlQuery ds = f.open();
        dataOut().appendDataSet(ds);
        dataOut().first();
        // Each adjustment also gets ForeCastNum, the salesperson's forecast for the adjustment's
        // month, at the cost of one extra query per row.
        while (dataOut().fetch()) {
            String salesCode = dataOut().getString("SalesCode_");
            dataOut().setValue("SalesName_", UserList.getName(salesCode));
            dataOut().setValue("ForeCastNum", getForeCastNum(dataOut()));
        }
        return true;
    }

    private double getForeCastNum(DataSet dataOut) throws ParseException {
        // Year and month both come from the row's YM_. When the salesperson has no forecast row
        // for the part that year, the result is 0.
        String ym = dataOut.getString("YM_");
        String year = new Datetime(ym).format("YYYY");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "saleforecast");
        ds.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), year);
        ds.add("and SalesCode_='%s' and PartCode_='%s' ", escapeValue(dataOut.getString("SalesCode_")), escapeValue(dataOut.getString("PartCode_")));
        ds.open();
        return ds.eof() ? 0 : ds.getDouble(String.format("CurrentMonth%s_", new Datetime(ym).get(Datetime.DateType.Month)));
    }

    //申请借调
    public boolean appendTransfer() throws ParseException, WorkingException {
        // Creates one pending transfer request per input row. The lender (SecondedCode_) is not
        // set here; modifyTransfer chooses it later.
        DataSet dataIn = this.dataIn();
        dataIn.first();
        MysqlQuery ds, dsSale;
        while (dataIn.fetch()) {
            // SalesCode_ names the applicant; an empty value means the caller. The applicant must
            // already have a forecast row for the part in YM_'s year.
            String applyCode = "".equals(dataIn.getString("SalesCode_")) ? this.getUserCode() : dataIn.getString("SalesCode_");
            String partCode = dataIn.getString("PartCode_");
            String ym = dataIn.getString("YM_");
            double adjustNum = dataIn.getDouble("AdjustNum_");
            double avaiNum = dataIn.getDouble("AvaiNum_");
            //先查这个商品是否是属于该申请对象的产品线要是不是就不允许申请
            dsSale = new MysqlQuery(this);
            dsSale.add("select * from %s ", "saleforecast");
            dsSale.add("where CorpNo_='%s' and PartCode_='%s' ", this.getCorpNo(), escapeValue(partCode));
            dsSale.add("and SalesCode_='%s' and Year_='%s' ", escapeValue(applyCode), new Datetime(ym).format("yyyy"));
            dsSale.open();
            if (dsSale.eof()) {
                throw new WorkingException(String.format("您还未在销售预测管理中对该商品 %s 进行维护，无法进行预测数量调拨！", partCode));
            }
            // The query with a maximum of 1 only opens the table so that a record can be appended;
            // the fetched row itself is not used.
            ds = new MysqlQuery(this);
            ds.setMaximum(1);
            ds.add("select * from %s ", "saletransfer");
            ds.add("where CorpNo_='%s' ", this.getCorpNo());
            ds.open();
            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("YM_", ym);
            // New requests start with Type_ 0, ReturnNum_ 0, IsNeedReturn_ true and Final_ false.
            // updateFinal later sets Final_ and moves the quantities.
            ds.setValue("Type_", 0);
            ds.setValue("PartCode_", partCode);
            ds.setValue("TBNo_", dataIn.getString("TBNo_"));
            ds.setValue("ApplyCode_", applyCode);
            ds.setValue("AdjustNum_", adjustNum);
            ds.setValue("AvaiNum_", avaiNum);
            ds.setValue("ReturnNum_", 0);
            ds.setValue("IsNeedReturn_", true);
            ds.setValue("Final_", false);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.setValue("AppUser_", this.getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();
        }
        return true;
    }

    //登记预售数量调整申请，待审核后才更新业务员的预测量
    public boolean appendAdjust() throws DataValidateException, ParseException, WorkingException {
        // Only registers the change; the salesperson's forecast moves when updateAdjustFinal
        // approves it.
        DataRow headIn = this.dataIn().head();
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun("调整年月不允许为空！", "".equals(ym));
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品料号不允许为空！", "".equals(partCode));
        String salesCode = headIn.getString("SalesCode_");
        DataValidateException.stopRun("业务人员不允许为空！", "".equals(salesCode));
        MysqlQuery dsSale = new MysqlQuery(this);
        dsSale.add("select * from %s ", "saleforecast");
        dsSale.add("where CorpNo_='%s' and PartCode_='%s' ", this.getCorpNo(), escapeValue(partCode));
        dsSale.add("and SalesCode_='%s' and Year_='%s' ", escapeValue(salesCode), new Datetime(ym).format("yyyy"));
        dsSale.open();
        if (dsSale.eof()) {
            throw new WorkingException(String.format("您还未在销售预测管理中对该商品 %s 进行维护，无法进行预售数量调整！", partCode));
        }
        // Adjustments are accepted only for forecast rows approved in the current month, that is,
        // with Finish_ equal to today's month number.
        if (dsSale.getInt("Finish_") != new Datetime().get(Datetime.DateType.Month)) {
            throw new WorkingException(String.format("您登记的该商品 %s 还未审核，无法进行预示数量调整！", partCode));
        }
        MysqlQuery dsAdjust = new MysqlQuery(this);
        dsAdjust.add("select * from %s ", "saleadjust");
        dsAdjust.add("where CorpNo_='%s' and YM_='%s' ", this.getCorpNo(), escapeValue(ym));
        dsAdjust.add("and SalesCode_='%s' and PartCode_='%s' and Final_=0 ", escapeValue(salesCode), escapeValue(partCode));
        dsAdjust.open();
        // At most one open (Final_ 0) adjustment per month, salesperson and part is allowed;
        // further changes go through modifyAdjust.
        if (!dsAdjust.eof()) {
            throw new WorkingException(String.format("该商品 %s 已登记调整数量，无需重复调整！", partCode));
        }
        dsAdjust.append();
        dsAdjust.setValue("CorpNo_", this.getCorpNo());
        dsAdjust.setValue("YM_", ym);
        dsAdjust.setValue("PartCode_", partCode);
        dsAdjust.setValue("SalesCode_", salesCode);
        dsAdjust.setValue("Num_", headIn.getDouble("Num_"));
        dsAdjust.setValue("Final_", false);
        dsAdjust.setValue("UpdateUser_", this.getUserCode());
        dsAdjust.setValue("UpdateDate_", new Datetime());
        dsAdjust.setValue("AppUser_", this.getUserCode());
        dsAdjust.setValue("AppDate_", new Datetime());
        dsAdjust.post();
        return true;
    }

    //修改借调申请的借调对象及借调数量
    public boolean modifyTransfer() throws DataValidateException, ParseException, WorkingException {
        // Sets the lender and the quantities of an existing request after checking what the lender
        // can spare and ruling out a duplicate open request.
        DataRow headIn = this.dataIn().head();
        String secondedCode = headIn.getString("SecondedCode_");
        DataValidateException.stopRun("请选择一个借调对象！", "".equals(secondedCode));
        MysqlQuery cdsCurrent = new MysqlQuery(this);
        cdsCurrent.add("select * from %s ", "saletransfer");
        cdsCurrent.add("where CorpNo_='%s' and UID_='%s' ", this.getCorpNo(), escapeValue(headIn.getString("UID_")));
        cdsCurrent.open();
        if (cdsCurrent.eof()) {
            throw new WorkingException("当前记录不存在，无法修改！");
        }
        //校验借调对象的可借调数量
        boolean forecastTeam = EnableForecastTeamMode.isOn(this);
        String partCode = cdsCurrent.getString("PartCode_");
        // The lender's figures come from getSalesCurrentNum. In team mode that is the group row of
        // the lender's cost type; otherwise it is every personal row of the part processed by
        // CaclForecast.
        DataSet dataSet = getSalesCurrentNum(cdsCurrent, partCode, secondedCode, forecastTeam);
        if (forecastTeam) {
            double avaiNum = dataSet.getDouble("AvaiNum_");
            // Only a positive requested AvaiNum_ is checked. With a group AvaiNum of 40, a request
            // of 50 is refused and 30 accepted; 0 or less always passes.
            if (headIn.getDouble("AvaiNum_") > 0 && headIn.getDouble("AvaiNum_") > avaiNum) {
                throw new WorkingException(String.format("借调可用量 %s 大于借调对象 %s 对应部门当月可用量 %s，无法借调！", headIn.getDouble("AvaiNum_"), secondedCode, avaiNum));
            }
        } else {
            if (!dataSet.locate("SalesCode_", new Object[]{secondedCode})) {
                throw new WorkingException(String.format("借调对象 %s 料号 %s，未找到其预售记录，无法借调！", secondedCode, partCode));
            }
            double currentNum = dataSet.getDouble("CurForecastNum");
            double outNum = dataSet.getDouble("OutNum_");
            // The lender's remaining forecast is CurForecastNum minus OutNum_. With 50 and 35 the
            // lender can spare 15, so AdjustNum_ 20 is refused and 10 accepted.
            if (headIn.getDouble("AdjustNum_") > 0 && headIn.getDouble("AdjustNum_") > currentNum - outNum) {
                throw new WorkingException(String.format("借调预售量 %s 大于借调对象 %s 当月剩余预售量 %s，无法借调！", headIn.getDouble("AdjustNum_"), secondedCode, currentNum - outNum));
            }
        }
        String applyCode = cdsCurrent.getString("ApplyCode_");
        String tbNo = cdsCurrent.getString("TBNo_");
        String ym = cdsCurrent.getString("YM_");
        //检查同一单据、料号下是否已存在对该借调对象未审核的申请
        MysqlQuery cdsOld = new MysqlQuery(this);
        cdsOld.add("select * from %s ", "saletransfer");
        // The duplicate check excludes the record being edited (UID_<>) and counts only open
        // requests, so re-saving the same request with the same lender is allowed.
        cdsOld.add("where CorpNo_='%s' and YM_='%s' and UID_<>'%s' ", this.getCorpNo(), escapeValue(ym), escapeValue(headIn.getString("UID_")));
        cdsOld.add("and PartCode_='%s' and TBNo_='%s' ", escapeValue(partCode), escapeValue(tbNo));
        cdsOld.add("and ApplyCode_='%s' and SecondedCode_='%s' and Final_=0 ", escapeValue(applyCode), escapeValue(secondedCode));
        cdsOld.open();
        if (!cdsOld.eof()) {
            throw new WorkingException(String.format("销售单 %s，料号 %s，已存在申请对象 %s，借调对象 %s，请选择其它借调对象！", tbNo, partCode, applyCode, secondedCode));
        }
        cdsCurrent.edit();
        cdsCurrent.setValue("SecondedCode_", secondedCode);
        cdsCurrent.setValue("AdjustNum_", headIn.getDouble("AdjustNum_"));
        cdsCurrent.setValue("AvaiNum_", headIn.getDouble("AvaiNum_"));
        cdsCurrent.setValue("IsNeedReturn_", headIn.getBoolean("IsNeedReturn_"));
        cdsCurrent.setValue("UpdateUser_", this.getUserCode());
        cdsCurrent.setValue("UpdateDate_", new Datetime());
        cdsCurrent.post();
        return true;
    }

    /**
     * Year and month come from the transfer's YM_, not from today's date.
     */
    private DataSet getSalesCurrentNum(MysqlQuery ds, String partCode, String salesCode, boolean forecastTeam) throws ParseException, DataValidateException {
        String year = new Datetime(ds.getString("YM_")).format("yyyy");
        int month = new Datetime(ds.getString("YM_")).get(Datetime.DateType.Month);
        DataSet dataSet = new DataSet();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s ", "saleforecast");
        cdsTmp.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), year);
        // Team mode returns a one-row set holding AvaiNum_ of the month, taken from the group row
        // of the lender's cost type. It fails when that cost type has no group row for the part.
        if (forecastTeam) {
            String costType = ObvoroCommon.getBelongCorpCode(this, salesCode);
            cdsTmp.add("and PartCode_='%s' and SalesCode_='%s' and Group_=1", escapeValue(partCode), escapeValue(costType));
            cdsTmp.open();
            if (cdsTmp.eof()) {
                throw new DataValidateException(String.format("借调对象 %s 料号 %s，未找到对应部门汇总记录，无法借调", salesCode, partCode));
            }
            dataSet.append();
            dataSet.setValue("AvaiNum_", cdsTmp.getDouble(String.format("AvaiNum%s_", month)));
        } else {
            // Otherwise it returns every row of the part with forecast, adjustment or shipment in
            // the month, ordered by that month's forecast and processed by CaclForecast. Callers
            // then locate the wanted salesperson and read CurForecastNum and OutNum_.
            cdsTmp.add("and PartCode_='%s' ", escapeValue(partCode));
            cdsTmp.add("and (CurrentMonth%s_<>0 or AdjustNum%s_<>0 or OutNum%s_<>0)", month, month, month);
            cdsTmp.add("order by CurrentMonth%s_ ", month);
            cdsTmp.open();
            dataSet.appendDataSet(cdsTmp);
            CaclForecast obj = new CaclForecast(dataSet, month);
            obj.process();
        }
        return dataSet;
    }

    //修改调整登记
    public boolean modifyAdjust() throws WorkingException {
        // Only Num_ and the update stamp change. The record is found by UID_ alone, whatever its
        // Final_ state.
        DataRow headIn = this.dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "saleadjust");
        ds.add("where CorpNo_='%s' and UID_='%s' ", this.getCorpNo(), escapeValue(headIn.getString("UID_")));
        ds.open();
        if (ds.eof()) {
            throw new WorkingException("当前记录不存在，无法修改！");
        }
        ds.edit();
        ds.setValue("Num_", headIn.getDouble("Num_"));
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * An unknown UID_ is not an error; the call still returns true.
     */
    public boolean deleteTransfer() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "saletransfer");
        ds.add("where CorpNo_='%s' and UID_='%s' ", this.getCorpNo(), escapeValue(headIn.getString("UID_")));
        ds.open();
        if (!ds.eof()) {
            ds.delete();
        }
        return true;
    }

    /**
     * Same pattern on saleadjust: the record is removed when found by UID_, and an unknown UID_ is
     * ignored.
     */
    public boolean deleteAdjust() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "saleadjust");
        ds.add("where CorpNo_='%s' and UID_='%s' ", this.getCorpNo(), escapeValue(headIn.getString("UID_")));
        ds.open();
        if (!ds.eof()) {
            ds.delete();
        }
        return true;
    }

    //审核借调
    public boolean updateFinal() throws DataValidateException, ParseException {
        // The permission check runs inside the loop, so it repeats for each row although its
        // result does not depend on the row.
        DataSet dataIn = this.dataIn();
        while (dataIn.fetch()) {
            String ym = dataIn.getString("YM_");
            String partCode = dataIn.getString("PartCode_");
            String applyCode = dataIn.getString("ApplyCode_");
            String secondedCode = dataIn.getString("SecondedCode_");
            PassportRecord ps = new PassportRecord(this, "sell.report.total");
            DataValidateException.stopRun("您没有销售预测调拨审核权限，不允许审核！", !ps.isFinish());
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s ", "saletransfer");
            ds.add("where CorpNo_='%s' and YM_='%s' ", this.getCorpNo(), escapeValue(ym));
            ds.add("and UID_='%s' ", escapeValue(dataIn.getString("UID_")));
            ds.open();
            if (ds.eof()) {
                throw new DataValidateException(String.format("未找到相应借调申请记录，申请对象 %s， 借调对象 %s，商品料号 %s ", UserList.getName(applyCode), UserList.getName(secondedCode), partCode));
            }
            // A request already final stops the whole batch; requests approved earlier in the same
            // call stay approved.
            if (ds.getBoolean("Final_")) {
                throw new DataValidateException(String.format("该记录已审核，无需重复审核，申请对象 %s， 借调对象 %s，商品料号 %s ", UserList.getName(applyCode), UserList.getName(secondedCode), partCode));
            }
            //借调对象本人或其职务代理才可审核
            if (!this.getUserCode().equals(secondedCode)) {
                // Anyone other than the lender must appear in the lender's proxy list. contains()
                // tests the returned string, so the check is a substring match on the caller's
                // code.
                String proxyUsers = WorkflowConfig.getProxyUser(this, secondedCode);
                if (!proxyUsers.contains(this.getUserCode())) {
                    throw new DataValidateException(String.format("该借调申请需由借调对象 %s(%s) 或其职务代理 (%s) 进行审核，他人无法进行审核！", UserList.getName(secondedCode), secondedCode, proxyUsers));
                }
            }

            // In team mode, availability is checked again at approval time because it may have
            // changed since modifyTransfer; the same positive-only rule applies.
            boolean forecastTeam = EnableForecastTeamMode.isOn(this);
            if (forecastTeam) {
                DataSet dataSet = getSalesCurrentNum(ds, partCode, secondedCode, forecastTeam);
                double avaiNum = dataSet.getDouble("AvaiNum_");
                if (ds.getDouble("AvaiNum_") > 0 && ds.getDouble("AvaiNum_") > avaiNum) {
                    throw new DataValidateException(String.format("借调可用量 %s 大于借调对象 %s 对应部门当月可用量 %s，无法借调！", ds.getDouble("AvaiNum_"), secondedCode, avaiNum));
                }
            }

            //1、借调对象可用量库存转到申请人销售预测
            updateSaleForecast(applyCode, secondedCode, partCode, ds.getDouble("AdjustNum_"), ds.getDouble("AvaiNum_"), ym);
            // Final_ is set only after the quantities have moved, so the request stays open if
            // moving fails.
            ds.edit();
            ds.setValue("Final_", true);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        return true;
    }

    //销售预测调整审核
    public boolean updateAdjustFinal() throws DataValidateException, PartNotFindException, ParseException {
        // Team mode is read once for the whole batch.
        boolean forecastTeam = EnableForecastTeamMode.isOn(this);
        DataSet dataIn = this.dataIn();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            String salesCode = dataIn.getString("SalesCode_");
            String ym = dataIn.getString("YM_");
            PassportRecord ps = new PassportRecord(this, "sell.report.total");
            // Approving an adjustment needs both the Finish and Cancel rights of
            // sell.report.total.
            DataValidateException.stopRun("您没有销售预测调整审核权限，不允许审核！", !ps.isFinish() || !ps.isCancel());
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s ", "saleadjust");
            ds.add("where CorpNo_='%s' and YM_='%s' ", this.getCorpNo(), escapeValue(ym));
            // Only an open adjustment (Final_ 0) matches, so approving the same record twice finds
            // nothing and stops with an error.
            ds.add("and SalesCode_='%s' and PartCode_='%s' and Final_=0 ", escapeValue(salesCode), escapeValue(partCode));
            ds.open();
            if (ds.eof()) {
                throw new DataValidateException(String.format("未找到相应调整记录或该记录已审核，业务人员 %s，商品料号 %s ", UserList.getName(salesCode), partCode));
            }
            //2、申请人申请记录转到业务人员预示量上
            updateSaleForecast(salesCode, partCode, ds.getDouble("Num_"), ym, forecastTeam);
            //3、标注审核完成
            ds.edit();
            ds.setValue("Final_", true);
            ds.post();
        }
        return true;
    }

    //审核调整时更新预售记录及商品预测数
    private void updateSaleForecast(String salesCode, String partCode, double num, String ym, boolean forecastTeam) throws PartNotFindException, ParseException {
        // Applies an approved adjustment to the salesperson's month of YM_, to their yearly
        // totals, to their team row in team mode, and to the part's ForecastNum_.
        int month = new Datetime(ym).get(Datetime.DateType.Month);
        String year = new Datetime(ym).format("yyyy");
        //1、更新个人预售信息表
        MysqlQuery ds1 = new MysqlQuery(this);
        ds1.add("select * from %s ", "saleforecast");
        ds1.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), year);
        ds1.add("and SalesCode_='%s' and PartCode_='%s' ", escapeValue(salesCode), escapeValue(partCode));
        ds1.open();
        // If the salesperson has no forecast row that year, neither the personal row nor the team
        // row changes, but the part's ForecastNum_ below still does.
        if (!ds1.eof()) {
            double currentMonth = ds1.getDouble(String.format("CurrentMonth%s_", month));
            ds1.edit();
            // The month and the total both grow by num. The amount is computed after the new total
            // is set: a total of 100 at OutUP2_ 3 receiving 10 ends at 110 and 330.
            ds1.setValue(String.format("CurrentMonth%s_", month), currentMonth + num);
            ds1.setValue("CurrentTotalNum_", ds1.getDouble("CurrentTotalNum_") + num);
            ds1.setValue("CurrentTotalAmount_", ds1.getDouble("CurrentTotalNum_") * ds1.getDouble("OutUP2_"));
            ds1.post();
            if (forecastTeam) {
                // The team row is the group row whose SalesCode_ is the salesperson's belonging
                // cost type; if it exists, its month, total and amount move the same way.
                String costType = ObvoroCommon.getBelongCorpCode(this, salesCode);
                ds1.clear();
                ds1.add("select * from %s", "saleforecast");
                ds1.add("where CorpNo_='%s' and Year_=%s and SalesCode_='%s' and PartCode_='%s'", this.getCorpNo(), year, escapeValue(costType), escapeValue(partCode));
                ds1.open();
                if (!ds1.eof()) {
                    ds1.edit();
                    ds1.setValue(String.format("CurrentMonth%s_", month), ds1.getDouble(String.format("CurrentMonth%s_", month)) + num);
                    ds1.setValue("CurrentTotalNum_", ds1.getDouble("CurrentTotalNum_") + num);
                    ds1.setValue("CurrentTotalAmount_", ds1.getDouble("CurrentTotalNum_") * ds1.getDouble("OutUP2_"));
                    ds1.post();
                }
            }
        }
        //2、更新商品档预测信息表
        MysqlQuery dsPart = new MysqlQuery(this);
        // The part must have a PartStock row; otherwise PartNotFindException is raised after the
        // forecast rows were already posted.
        dsPart.add("select * from %s ", "PartStock");
        dsPart.add("where CorpNo_='%s' and Code_='%s' ", this.getCorpNo(), escapeValue(partCode));
        dsPart.open();
        if (dsPart.eof()) {
            throw new PartNotFindException(partCode);
        }
        dsPart.edit();
        dsPart.setValue("ForecastNum_", dsPart.getDouble("ForecastNum_") + num);
        dsPart.post();
    }

    /*
    * 搜索销售订单中当月预测量或可用量不足的商品
    * */
    public boolean searchBC() throws DataValidateException {
        // Lists open sales orders (Status_ 0) of MRP-flagged parts whose customers belong to the
        // given salesperson, or to the caller by default, and keeps only the lines the forecast
        // does not cover.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byParam("h.Status_=0 and pi.ForecastCountMRP_=1");
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getString("TBDate_From"), headIn.getString("TBDate_To"));
        }
        if (headIn.hasValue("SalesCode_")) {
            f.byField("c.SalesCode_", headIn.getString("SalesCode_"));
        } else {
            f.byField("c.SalesCode_", this.getUserCode());
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f.byRange("pi.Code_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
            }
        }
        f.add("select b.PartCode_,b.Desc_,b.Spec_,b.TBNo_,sum(b.Num_) as Num_,b.Unit_,b.OriUP_,h.TBDate_,c.SalesCode_ from %s b ",
                "TranB1B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_ ", "TranB1H");
        f.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_ ", "cusinfo");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and pi.Code_=b.PartCode_ ", "PartInfo");
        // setOrderText carries the GROUP BY together with the ORDER BY, so quantities of one part
        // within one order are summed into one line.
        f.setOrderText("group by b.TBNo_,b.PartCode_ order by b.TBNo_,h.TBDate_");
        MysqlQuery ds = f.open();
        this.dataOut().appendDataSet(ds);
        // The same salesperson as in the query filter is used for every forecast lookup.
        String salesCode = headIn.getString("SalesCode_");
        if ("".equals(salesCode)) {
            salesCode = this.getUserCode();
        }
        boolean forecastTeam = EnableForecastTeamMode.isOn(this);
        // Two passes: the first attaches forecast figures to every line, and the second deletes
        // the lines that are covered.
        dataOut().first();
        while (dataOut().fetch()) {
            setCurrentNum(dataOut(), salesCode, forecastTeam);
        }
        dataOut().first();
        while (dataOut().fetch()) {
            //进行筛选
            double num = dataOut().getDouble("Num_");
            // A line is covered when AvaiNum_ is at least the ordered quantity in team mode, or
            // when CurForecastNum is at least the ordered plus the already shipped quantity
            // otherwise. With 100 forecast and 60 shipped, an order of 30 is dropped and one of 50
            // is kept.
            if (forecastTeam) {
                double avaiNum = dataOut().getDouble("AvaiNum_");
                if (avaiNum >= num) {
                    dataOut().delete();
                }
            } else {
                double outNum = dataOut().getDouble("OutNum_");
                double currentNum = dataOut().getDouble("CurForecastNum");
                if (currentNum >= num + outNum) {
                    dataOut().delete();
                }
            }
        }
        return true;
    }

    public boolean searchSale() throws DataValidateException, ParseException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品料号不允许为空！", "".equals(partCode));
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun("查询年月不允许为空！", "".equals(ym));
        String applyCode = headIn.getString("ApplyCode_");
        String costType = "";
        // The applicant's cost type is needed only to exclude their own team in the showOther
        // view.
        if (!Utils.isEmpty(applyCode)) {
            costType = ObvoroCommon.getBelongCorpCode(this, applyCode);
        }
        boolean forecastTeam = EnableForecastTeamMode.isOn(this);
        String year = new Datetime(ym).format("yyyy");
        int month = new Datetime(ym).get(Datetime.DateType.Month);
        // Stock is read once for the part and copied to every output row.
        double stock = GetStockTotal.getStockNum(this, this.getCorpNo(), partCode);
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sf.*,pi.Desc_,pi.Spec_ from %s sf ", "saleforecast");
        ds.add("inner join %s pi on sf.CorpNo_=pi.CorpNo_ and sf.PartCode_=pi.Code_ ", "PartInfo");
        ds.add("where sf.CorpNo_='%s' and sf.Year_='%s' ", this.getCorpNo(), year);
        ds.add("and sf.PartCode_='%s' ", escapeValue(partCode));
        // In team mode with showOther, only group rows of other teams with available quantity in
        // the month are shown. Otherwise any row with forecast, adjustment or shipment in the
        // month is shown.
        if (forecastTeam && headIn.hasValue("showOther")) {
            if (!"".equals(costType)) {
                ds.add("and sf.CostType_<>'%s' and sf.Group_=1 and sf.AvaiNum%s_<>0", escapeValue(costType), month);
            } else {
                ds.add("and sf.Group_=1 and sf.AvaiNum%s_<>0", month);
            }
        } else {
            ds.add("and (sf.CurrentMonth%s_<>0 or sf.AdjustNum%s_<>0 or sf.OutNum%s_<>0)", month, month, month);
        }
        ds.add("order by sf.CurrentMonth%s_ ", month);
        ds.open();
        dataOut().appendDataSet(ds);
        CaclForecast obj = new CaclForecast(dataOut(), month);
        obj.process();
        dataOut().first();
        while (dataOut().fetch()) {
            String salesCode = dataOut().getString("SalesCode_");
            dataOut().setValue("SalesName_", UserList.getName(salesCode));
            dataOut().setValue("Stock_", stock);
            // AvaiNum_ copies the month's AvaiNum column under a fixed field name for the client.
            dataOut().setValue("AvaiNum_", dataOut().getDouble(String.format("AvaiNum%s_", month)));
            //按小组预测时，销售代码改为小组对应的人员
            if (forecastTeam) {
                dataOut().setValue("SalesCode_", getSalesCode(dataOut().getString("CostType_")));
                dataOut().setValue("SalesName_", UserList.getName(salesCode));
            }
        }
        // The result is sorted with the largest current forecast first, so the best candidate
        // lender heads the list.
        dataOut().setSort(new String[]{"CurForecastNum DESC"});
        return true;
    }

    /**
     * Cost types A, B and C each map to their own fixed user code, and any other value, including
     * an empty one, takes the default branch. A null cost type throws NullPointerException from
     * the switch.
     */
    private String getSalesCode(String costType) {
        String salesCode;
        switch (costType) {
            case "A":
                salesCode = "1310010012";
                break;
            case "B":
                salesCode = "1310010010";
                break;
            case "C":
                salesCode = "1310010015";
                break;
            default:
                salesCode = "1310010040";
                break;
        }
        return salesCode;
    }

    /**
     * Prepares a value for embedding between single quotes in SQL text by doubling backslashes and
     * single quotes: O'Neil becomes O''Neil and a\b becomes a\\b. Null is returned as null.
     */
    private static String escapeValue(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    //查找新商品
    public boolean searchNewPart() throws DataValidateException {
        // Lists MRP-flagged parts the caller has not yet put into their forecast for Year_, as
        // candidates for append.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        //查询条件不可以为空,否则默认：前100笔
        int total = 0;
        // total counts how many optional criteria were given; it decides below whether the result
        // is capped.
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam("pi.Used_<2");
        f.byParam("pi.UPControl_>-1");
        f.byField("pi.ForecastCountMRP_", true);
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
            total++;
        }
        if (headIn.hasValue("YMFrom")) {
            f.byBetween("PushMonth_", headIn.getInt("YMFrom"), headIn.getInt("YMTo"));
            total++;
        }
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f.byRange("pi.Code_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.PYCode_"},
                        headIn.getString("SearchText_"));
            }
            total++;
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
            total++;
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
            total++;
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
            total++;
        }
        // With no optional criteria, the result is capped at 100 rows and a head message tells the
        // user why.
        if (total == 0) {
            f.setMaximum(100);
            this.dataOut().head().setValue("message", "您没有输入任何查询条件，为保障系统性能，只显示前100笔");
        }
        // The not-exists filter drops parts that already have a saleforecast row of the caller for
        // Year_.
        f.byParam(String.format("not exists(select * from %s where CorpNo_='%s' and Year_='%s' and SalesCode_='%s' and PartCode_=pi.Code_)", "saleforecast", this.getCorpNo(), escapeValue(headIn.getString("Year_")), this.getUserCode()));
        f.add("select pi.* from %s pi ", "PartInfo");
        f.setOrderText("order by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,pi.PushMonth_");
        MysqlQuery ds = f.open();
        this.dataOut().appendDataSet(ds);
        return true;
    }

    //锁定本年所有未审核的预售信息
    public boolean lockForecast() throws PartNotFindException, ServiceExecuteException {
        // Approves every row of the current year whose Finish_ is not the current month. The query
        // has no salesperson or Group_ filter, so it covers all rows of the company.
        String year = new Datetime().format("yyyy");
        int month = new Datetime().get(Datetime.DateType.Month);
        boolean forecastTeam = EnableForecastTeamMode.isOn(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s ", "saleforecast");
        cdsTmp.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), year);
        cdsTmp.add("and Finish_<>'%s' ", month);
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            // As in updateFinish, each row first adds its near-term quantity to the part's
            // ForecastNum_ and then gets Finish_ set to the current month. A missing part stops
            // the loop with PartNotFindException.
            updatePartForecastNum(cdsTmp.getString("PartCode_"), cdsTmp.getString("SalesCode_"), year, month);
            //修改信息
            cdsTmp.edit();
            cdsTmp.setValue("Finish_", month);
            cdsTmp.post();
        }
        if (forecastTeam) {
            updateTeamForecast(year, month);
        }
        // size() counts the rows the query returned, which are the rows just locked, so the
        // history entry is written only when something was locked.
        if (cdsTmp.size() > 0) {
            String tempStr = String.format("%s(%s) 锁定了 %s 所有未审核的预售商品", UserList.getName(this.getUserCode()), this.getUserCode(), new Datetime().getYearMonth());
            HistoryLevel.General.append(this, tempStr);
        }
        return true;
    }

    /**
     * PartCode_ is always applied as a filter, even when the head leaves it empty.
     */
    public boolean searchForecastNumLog() throws WorkingException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("CostType_")) {
            f.byField("CostType_", headIn.getString("CostType_"));
        }
        f.add("select TBNo_,TBDate_,CostType_,PartCode_,Status_,CurNum_,InNum_,OutNum_,NewNum_,AppUser_,AppDate_");
        f.add("from %s", "forecastnumlog");
        f.setOrderText("order by TBDate_,AppDate_");
        MysqlQuery ds = f.open();
        // Rows are copied one by one so that AppUser_ can be replaced by the user's name in the
        // output.
        while (ds.fetch()) {
            dataOut().append();
            dataOut().copyRecord(ds.current());
            String appUser = ds.getString("AppUser_");
            dataOut().setValue("AppUser_", UserList.getName(appUser));
        }
        return true;
    }

    //搜索所有部门
    public boolean searchCostType() throws DataValidateException {
        // Lists the current year's group rows with the current month's forecast, shipped and
        // available quantities renamed CurrentNum, OutNum_ and AvaiNum_, plus stock from
        // PartStock. The row limit defaults to 100.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        int month = new Datetime().get(Datetime.DateType.Month);
        f.byField("sf.CorpNo_", this.getCorpNo());
        f.byField("sf.Year_", new Datetime().getYear());
        if (headIn.hasValue("CostType_")) {
            f.byField("CostType_", headIn.getString("CostType_"));
        }
        f.byField("sf.Group_", 1);
        f.byField("pi.ForecastCountMRP_", true);
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f.byRange("pi.Code_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            f.setMaximum(100);
        }
        f.add("select sf.PartCode_,pi.Desc_,pi.Spec_,sf.CurrentMonth%s_ as CurrentNum,sf.OutNum%s_ as OutNum_,", month, month);
        f.add("sf.AvaiNum%s_ as AvaiNum_,ps.Stock_,sf.CostType_", month);
        f.add("from %s sf", "saleforecast");
        f.add("inner join %s pi on sf.CorpNo_=pi.CorpNo_ and sf.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s ps on sf.CorpNo_=ps.CorpNo_ and sf.PartCode_=ps.Code_", "PartStock");
        // Within a part, teams with a larger current-month forecast come first.
        f.setOrderText(String.format("order by sf.PartCode_,sf.CurrentMonth%s_ desc", month));
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Attaches forecast figures to one order line, using the year and month of the line's TBDate_
     * rather than today's date.
     */
    private void setCurrentNum(DataSet dataOut, String salesCode, boolean forecastTeam) {
        String partCode = dataOut.getString("PartCode_");
        Datetime tbDate = dataOut.getFastDate("TBDate_");
        String year = tbDate.format("yyyy");
        int month = tbDate.get(Datetime.DateType.Month);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s ", "saleforecast");
        cdsTmp.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), year);
        // Team mode stores the month's AvaiNum of the salesperson's team group row, or 0 when
        // there is none.
        if (forecastTeam) {
            String costType = ObvoroCommon.getBelongCorpCode(this, salesCode);
            cdsTmp.add("and PartCode_='%s' and SalesCode_='%s' and Group_=1", escapeValue(partCode), escapeValue(costType));
            cdsTmp.open();
            dataOut.setValue("AvaiNum_", cdsTmp.eof() ? 0 : cdsTmp.getDouble(String.format("AvaiNum%s_", month)));
        } else {
            // Otherwise, all personal rows of the part active in the month go through CaclForecast
            // together, and the salesperson's row supplies the four figures. A salesperson without
            // such a row gets zeros, so any positive order quantity of theirs counts as uncovered.
            cdsTmp.add("and PartCode_='%s' and Group_=0", escapeValue(partCode));
            cdsTmp.add("and (CurrentMonth%s_<>0 or AdjustNum%s_<>0 or OutNum%s_<>0)", month, month, month);
            cdsTmp.add("order by CurrentMonth%s_ ", month);
            cdsTmp.open();
            DataSet dataSet = new DataSet();
            dataSet.appendDataSet(cdsTmp);
            CaclForecast obj = new CaclForecast(dataSet, month);
            obj.process();
            dataSet.first();
            if (dataSet.locate("SalesCode_", new Object[]{salesCode})) {
                dataOut.setValue("CurrentNum", dataSet.getDouble("CurrentNum"));
                dataOut.setValue("AdjustNum_", dataSet.getDouble("AdjustNum_"));
                dataOut.setValue("OutNum_", dataSet.getDouble("OutNum_"));
                dataOut.setValue("CurForecastNum", dataSet.getDouble("CurForecastNum"));
            } else {
                dataOut.setValue("CurrentNum", 0);
                dataOut.setValue("AdjustNum_", 0);
                dataOut.setValue("OutNum_", 0);
                dataOut.setValue("CurForecastNum", 0);
            }
        }
    }

    /**
     * Moves an approved transfer: the month's AdjustNum rises on the applicant's row and falls on
     * the lender's row by AdjustNum_. In team mode, the two teams' group rows also shift AdjustNum
     * and AvaiNum, with each change logged. With 10 and 6 in month 4, the applicant gets
     * AdjustNum4_ +10 and their team AvaiNum4_ +6, and the lender side gets -10 and -6.
     */
    private void updateSaleForecast(String applyCode, String secondedCode, String partCode, double adjustNum, double avaiNum, String ym) throws ParseException {
        String year = new Datetime(ym).format("YYYY");
        int month = new Datetime(ym).get(Datetime.DateType.Month);
        MysqlQuery ds1 = new MysqlQuery(this);
        //1、申请人销售预测登记增加
        //修改本地申请人对应申请月份申请量数据
        ds1.add("select * from %s ", "saleforecast");
        ds1.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), year);
        ds1.add("and SalesCode_='%s' and PartCode_='%s' ", escapeValue(applyCode), escapeValue(partCode));
        ds1.open();
        if (!ds1.eof()) {
            ds1.edit();
            ds1.setValue(String.format("AdjustNum%s_", month), ds1.getDouble(String.format("AdjustNum%s_", month)) + adjustNum);
            ds1.post();
        }
        //检查是否开启预售小组模式，如果是，则修改对应小组汇总信息
        boolean forecastTeam = EnableForecastTeamMode.isOn(this);
        // When applicant and lender belong to the same cost type, both team steps hit the same
        // group row, so AdjustNum and AvaiNum net to zero while two log entries are still written.
        if (forecastTeam) {
            String applyCostType = ObvoroCommon.getBelongCorpCode(this, applyCode);
            ds1.clear();
            ds1.add("select * from %s ", "saleforecast");
            ds1.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), year);
            ds1.add("and SalesCode_='%s' and PartCode_='%s' and Group_=1", escapeValue(applyCostType), escapeValue(partCode));
            ds1.open();
            if (!ds1.eof()) {
                // The log entry is saved before the row edit and records the amount added, marked
                // 预售借调增加.
                new ForecastNumLog().setPartCode(partCode).setCostType(applyCostType).setNum(avaiNum).setTBDate(new FastDate()).saveLog(this, "预售借调增加", 1);
                ds1.edit();
                ds1.setValue(String.format("AdjustNum%s_", month), ds1.getDouble(String.format("AdjustNum%s_", month)) + adjustNum);
                ds1.setValue(String.format("AvaiNum%s_", month), ds1.getDouble(String.format("AvaiNum%s_", month)) + avaiNum);
                ds1.post();
            }
        }
        //2、借调对象销售预测登记减少
        MysqlQuery ds2 = new MysqlQuery(this);
        ds2.add("select * from %s ", "saleforecast");
        ds2.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), year);
        ds2.add("and SalesCode_='%s' and PartCode_='%s' ", escapeValue(secondedCode), escapeValue(partCode));
        ds2.open();
        if (!ds2.eof()) {
            ds2.edit();
            ds2.setValue(String.format("AdjustNum%s_", month), ds2.getDouble(String.format("AdjustNum%s_", month)) - adjustNum);
            ds2.post();
        }
        if (forecastTeam) {
            String secondedCostType = ObvoroCommon.getBelongCorpCode(this, secondedCode);
            ds2.clear();
            ds2.add("select * from %s ", "saleforecast");
            ds2.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), year);
            ds2.add("and SalesCode_='%s' and PartCode_='%s' and Group_=1", escapeValue(secondedCostType), escapeValue(partCode));
            ds2.open();
            if (!ds2.eof()) {
                new ForecastNumLog().setPartCode(partCode).setCostType(secondedCostType).setNum(-avaiNum).setTBDate(new FastDate()).saveLog(this, "预售借调减少", 1);
                ds2.edit();
                ds2.setValue(String.format("AdjustNum%s_", month), ds2.getDouble(String.format("AdjustNum%s_", month)) - adjustNum);
                ds2.setValue(String.format("AvaiNum%s_", month), ds2.getDouble(String.format("AvaiNum%s_", month)) - avaiNum);
                ds2.post();
            }
        }
    }

    /**
     * Adds the near-term quantity to ForecastNum_ on approval and subtracts it on unapproval; 30
     * units on a ForecastNum_ of 100 give 130 or 70.
     */
    private void updatePartForecastNum(String partCode, String salesCode, String year, int finish) throws PartNotFindException {
        //取下本料号的预测月数
        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select ps.*,pi.ForecastCountMonth_ from %s ps ", "PartStock");
        dsPart.add("inner join %s pi on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_ ", "PartInfo");
        dsPart.add("where ps.CorpNo_='%s' and ps.Code_='%s' ", this.getCorpNo(), escapeValue(partCode));
        dsPart.open();
        if (dsPart.eof()) {
            throw new PartNotFindException(partCode);
        }
        // ForecastCountMonth_ is how many months after the current one are included in the
        // quantity.
        int forecastCountMonth = dsPart.getInt("ForecastCountMonth_");
        //取下当月及后续预测月数的预测量
        double num = getFutureThreeMonthNum(year, partCode, salesCode, forecastCountMonth);
        dsPart.edit();
        if (finish != new Datetime().get(Datetime.DateType.Month)) {
            dsPart.setValue("ForecastNum_", dsPart.getDouble("ForecastNum_") - num);
        } else {
            dsPart.setValue("ForecastNum_", dsPart.getDouble("ForecastNum_") + num);
        }
        dsPart.post();
    }

    //取当月以及之后 forecastCountMonth 个月的预测数量
    private double getFutureThreeMonthNum(String year, String partCode, String salesCode, int forecastCountMonth) {
        //获取当前的预测量
        int nowMonth = new Datetime().get(Datetime.DateType.Month);
        // Starts with the current month's forecast and adds the next forecastCountMonth months,
        // switching to the next year's row when month 12 is passed. With a count of 0, only the
        // current month counts.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "saleforecast");
        ds.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), escapeValue(year));
        ds.add("and SalesCode_='%s' and PartCode_='%s' ", escapeValue(salesCode), escapeValue(partCode));
        ds.open();
        double num = ds.getDouble(String.format("CurrentMonth%s_", nowMonth));
        if (forecastCountMonth == 0) {
            return num;
        }
        for (int i = 0; i < forecastCountMonth; i++) {
            // Trace for month 11 with a count of 3: it takes month 11, adds month 12, then reloads
            // the next year's row and adds its month 1. That is four months in all; a missing
            // next-year row adds nothing.
            if (nowMonth == 12) {
                year = String.valueOf(Integer.parseInt(year) + 1);
                // nowMonth is set to 0 so the increment below makes it 1, the first month of the
                // next year.
                nowMonth = 0;
                ds.clear();
                ds.add("select * from %s ", "saleforecast");
                ds.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), escapeValue(year));
                ds.add("and SalesCode_='%s' and PartCode_='%s' ", escapeValue(salesCode), escapeValue(partCode));
                ds.open();
            }
            nowMonth++;
            if (!ds.eof()) {
                num += ds.getDouble(String.format("CurrentMonth%s_", nowMonth));
            }
        }
        return num;
    }

    /**
     * Appends the salesperson's final sales-order lines (BC) for the part and dates, then their
     * final return lines (AG) with quantity and amount negated. It stores the net total in the
     * head fields named by NumField and AmountField.
     */
    private void getMonthDetail(String partCode, String salesCode, String beginDate, String endDate, String NumField, String AmountField) {
        MysqlQuery dsBC = new MysqlQuery(this);
        // The quantity excludes spare quantity (Num_ minus SpareNum_), and lines with UPControl_
        // -1 or below are left out.
        dsBC.add("select h.TBDate_,h.TB_,b.TBNo_,b.It_,b.Desc_,b.Spec_,b.Unit_,(b.Num_-b.SpareNum_) as Num_,");
        dsBC.add("b.GoodUP_,b.OriUP_,b.OriAmount_ from %s b ", "TranB1B");
        dsBC.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB1H");
        dsBC.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        dsBC.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1 and b.UPControl_>-1 ", this.getCorpNo(), escapeValue(partCode));
        dsBC.add("and c.SalesCode_='%s' and h.TBDate_ between '%s' and '%s' and h.TB_='BC' ", escapeValue(salesCode), beginDate, endDate);
        dsBC.open();
        while (dsBC.fetch()) {
            //订单数据
            dataOut().append().copyRecord(dsBC.current());
        }
        MysqlQuery dsAG = new MysqlQuery(this);
        dsAG.add("select h.TBDate_,h.TB_,b.TBNo_,b.It_,b.Desc_,b.Spec_,b.Unit_,-(b.Num_-b.SpareNum_) as Num_,");
        dsAG.add("b.GoodUP_,b.OriUP_,-b.OriAmount_ as OriAmount_ from %s b ", "TranB2B");
        dsAG.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB2H");
        dsAG.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        dsAG.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1 and b.UPControl_>-1 ", this.getCorpNo(), escapeValue(partCode));
        dsAG.add("and c.SalesCode_='%s' and h.TBDate_ between '%s' and '%s' and h.TB_='AG' ", escapeValue(salesCode), beginDate, endDate);
        dsAG.open();
        while (dsAG.fetch()) {
            //退货数据
            dataOut().append().copyRecord(dsAG.current());
        }
        //计算累计数量与金额
        double totalNum = 0, totalAmount = 0;
        // The totals run over all of dataOut, including rows from an earlier call, so the stored
        // LastTotalNum and LastTotalAmount are subtracted. With 30 units in the first period and
        // 20 in the second, LastTotalNum is 30 and NowTotalNum is 50 minus 30, which is 20.
        dataOut().first();
        while (dataOut().fetch()) {
            totalNum += dataOut().getDouble("Num_");
            totalAmount += dataOut().getDouble("OriAmount_");
        }
        // The pattern "0.####" keeps at most four decimals and stores the result as text in the
        // head.
        dataOut().head().setValue(NumField, Utils.formatFloat("0.####", totalNum - dataOut().head().getDouble("LastTotalNum")));
        dataOut().head().setValue(AmountField, Utils.formatFloat("0.####", totalAmount - dataOut().head().getDouble("LastTotalAmount")));
    }

    /**
     * Moves forecast from another salesperson (A) to the caller (B). Months after the current one
     * move immediately; the current month is only registered as a pair of pending adjustments.
     */
    public boolean saveSaleAdjustBatch() throws DataValidateException, PartNotFindException, WorkingException, ParseException {
        DataSet dataIn = this.dataIn();
        // All writes share one transaction that is committed after the last row, so an exception
        // in any row leaves the loop before tx.commit().
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery ds = new MysqlQuery(this);
            boolean forecastTeam = EnableForecastTeamMode.isOn(this);
            dataIn.first();
            while (dataIn.fetch()) {
                String year = dataIn.getString("Year_");
                String salesCode = dataIn.getString("SalesCode_");
                String partCode = dataIn.getString("PartCode_");
                // The source salesperson must differ from the caller; moving forecast to oneself
                // is refused.
                if (salesCode.equals(this.getUserCode())) {
                    throw new WorkingException("转移的业务员不能是自己");
                }
                DataValidateException.stopRun("年份不允许为空！", "".equals(year));
                //A信息维护
                ds.clear();
                ds.add("select * from %s", "saleforecast");
                ds.add("where CorpNo_='%s' and Year_='%s'", this.getCorpNo(), escapeValue(year));
                ds.add("and SalesCode_='%s' and PartCode_='%s'", escapeValue(salesCode), escapeValue(partCode));
                ds.open();
                ds.edit();
                int month = new Datetime().get(Datetime.DateType.Month);
                double currentTotalNumReduce = 0;
                // Only months after the current one move here. In month 5, with CurrentMonth6_ 10,
                // CurrentMonth7_ 5 and OutUP2_ 2, the source loses 10 and 5, which is 15 from its
                // total and 30 from its amount.
                for (int i = month + 1; i <= 12; i++) {
                    double currentMonthModify = dataIn.getDouble(String.format("CurrentMonth%s_", i));
                    // The negative check runs only in this first loop; the later loops reuse the
                    // same input values, so they are covered by it.
                    if (currentMonthModify < 0) {
                        throw new WorkingException("转移数量不允许小于0");
                    }
                    ds.setValue(String.format("CurrentMonth%s_", i), ds.getDouble(String.format("CurrentMonth%s_", i)) - currentMonthModify);
                    currentTotalNumReduce += currentMonthModify;
                }
                double currentTotalAmountReduce = currentTotalNumReduce * dataIn.getDouble("OutUP2_");
                ds.setValue("CurrentTotalNum_", ds.getDouble("CurrentTotalNum_") - currentTotalNumReduce);
                ds.setValue("CurrentTotalAmount_", ds.getDouble("CurrentTotalAmount_") - currentTotalAmountReduce);
                ds.post();
                // A 部门汇总信息
                if (forecastTeam) {
                    // The source's team group row, when it exists, drops by the same monthly
                    // quantities, total and amount.
                    String costTypeA = ObvoroCommon.getBelongCorpCode(this, salesCode);
                    ds.clear();
                    ds.add("select * from %s", "saleforecast");
                    ds.add("where CorpNo_='%s' and Year_='%s' and SalesCode_='%s' and PartCode_='%s'", this.getCorpNo(), escapeValue(year), escapeValue(costTypeA), escapeValue(partCode));
                    ds.open();
                    if (!ds.eof()) {
                        ds.edit();
                        for (int i = month + 1; i <= 12; i++) {
                            double currentMonthModify = dataIn.getDouble(String.format("CurrentMonth%s_", i));
                            ds.setValue(String.format("CurrentMonth%s_", i), ds.getDouble(String.format("CurrentMonth%s_", i)) - currentMonthModify);
                        }
                        ds.setValue("CurrentTotalNum_", ds.getDouble("CurrentTotalNum_") - currentTotalNumReduce);
                        ds.setValue("CurrentTotalAmount_", ds.getDouble("CurrentTotalAmount_") - currentTotalAmountReduce);
                        ds.post();
                    }
                }
                ds.clear();
                ds.add("select * from %s", "saleforecast");
                ds.add("where CorpNo_='%s' and Year_='%s'", this.getCorpNo(), escapeValue(year));
                // The caller must already own a forecast row for the part; otherwise the batch
                // stops before commit.
                ds.add("and SalesCode_='%s' and PartCode_='%s'", this.getUserCode(), escapeValue(partCode));
                ds.open();
                if (ds.eof()) {
                    throw new WorkingException(String.format("您还没有将商品 %s 加入预售表，无法转移！", partCode));
                }
                ds.edit();
                double currentTotalNumAddB = 0;
                // The caller gains exactly the months the source lost, from the month after the
                // current one to 12.
                for (int i = 1; i <= 12; i++) {
                    if (i > month) {
                        double currentMonthModify = dataIn.getDouble(String.format("CurrentMonth%s_", i));
                        ds.setValue(String.format("CurrentMonth%s_", i), ds.getDouble(String.format("CurrentMonth%s_", i)) + currentMonthModify);
                        currentTotalNumAddB += currentMonthModify;
                    }
                }
                double currentTotalAmountAddB = currentTotalNumAddB * dataIn.getDouble("OutUP2_");
                ds.setValue("CurrentTotalNum_", ds.getDouble("CurrentTotalNum_") + currentTotalNumAddB);
                ds.setValue("CurrentTotalAmount_", ds.getDouble("CurrentTotalAmount_") + currentTotalAmountAddB);
                ds.post();
                // The caller's team row grows by the same quantities. Its total uses
                // currentTotalNumReduce, which equals currentTotalNumAddB because both sum the
                // same months.
                if (forecastTeam) {
                    String costTypeB = ObvoroCommon.getBelongCorpCode(this, this.getUserCode());
                    ds.clear();
                    ds.add("select * from %s", "saleforecast");
                    ds.add("where CorpNo_='%s' and Year_='%s' and SalesCode_='%s' and PartCode_='%s'", this.getCorpNo(), escapeValue(year), escapeValue(costTypeB), escapeValue(partCode));
                    ds.open();
                    if (!ds.eof()) {
                        ds.edit();
                        for (int i = month + 1; i <= 12; i++) {
                            double currentMonthModify = dataIn.getDouble(String.format("CurrentMonth%s_", i));
                            ds.setValue(String.format("CurrentMonth%s_", i), ds.getDouble(String.format("CurrentMonth%s_", i)) + currentMonthModify);
                        }
                        ds.setValue("CurrentTotalNum_", ds.getDouble("CurrentTotalNum_") + currentTotalNumReduce);
                        ds.setValue("CurrentTotalAmount_", ds.getDouble("CurrentTotalAmount_") + currentTotalAmountAddB);
                        ds.post();
                    }
                }
                //增加或修改商品量调整表信息A
                ds.clear();
                ds.add("select * from %s", "saleadjust");
                ds.add("where CorpNo_='%s' and YM_='%s'", this.getCorpNo(), new Datetime().getYearMonth());
                ds.add("and SalesCode_='%s' and PartCode_='%s' and Final_=0", escapeValue(salesCode), escapeValue(partCode));
                ds.open();
                // The current month's quantity becomes pending adjustments: minus x for the source
                // and plus x for the caller, each merged into any open record for this month. With
                // CurrentMonth5_ 4 in month 5, the source's Num_ falls by 4 and the caller's rises
                // by 4 until updateAdjustFinal applies them.
                double adjustMonth = -dataIn.getDouble(String.format("CurrentMonth%s_", month));
                if (!ds.eof()) {
                    ds.edit();
                } else {
                    ds.append();
                    ds.setValue("CorpNo_", this.getCorpNo());
                    ds.setValue("YM_", new Datetime().getYearMonth());
                    ds.setValue("PartCode_", partCode);
                    ds.setValue("SalesCode_", salesCode);
                    ds.setValue("Final_", false);
                    ds.setValue("AppUser_", this.getUserCode());
                    ds.setValue("AppDate_", new Datetime());
                }
                // Num_ is added to rather than replaced, so several transfers in one month build
                // up in a single open record per salesperson and part.
                ds.setValue("Num_", ds.getDouble("Num_") + adjustMonth);
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
                //增加或修改商品量调整表信息B
                adjustMonth *= -1;
                ds.clear();
                ds.add("select * from %s ", "saleadjust");
                ds.add("where CorpNo_='%s' and YM_='%s'", this.getCorpNo(), new Datetime().getYearMonth());
                ds.add("and SalesCode_='%s' and PartCode_='%s' and Final_=0", this.getUserCode(), escapeValue(partCode));
                ds.open();
                if (!ds.eof()) {
                    ds.edit();
                } else {
                    ds.append();
                    ds.setValue("CorpNo_", this.getCorpNo());
                    ds.setValue("YM_", new Datetime().getYearMonth());
                    ds.setValue("PartCode_", partCode);
                    ds.setValue("SalesCode_", this.getUserCode());
                    ds.setValue("Final_", false);
                    ds.setValue("AppUser_", this.getUserCode());
                    ds.setValue("AppDate_", new Datetime());
                }
                ds.setValue("Num_", ds.getDouble("Num_") + adjustMonth);
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
            }
            tx.commit();
        }
        return true;
    }

    //每个月初重新分配可用量
    public boolean refresh(IHandle handle, DataRow headIn) throws DataValidateException {
        // Runs only on the first day of a month; the headIn parameter is not read.
        DataValidateException.stopRun("重新分配可用量只能在每月1号", new Datetime().get(Datetime.DateType.Day) != 1);
        String corpNo = handle.getCorpNo();
        //获取有可用量的商品
        MysqlQuery dsPart = new MysqlQuery(this);
        // Only MRP-flagged parts with nonzero stock have their availability redistributed, one
        // part at a time.
        dsPart.add("select pi.Code_,ps.Stock_ from %s pi", "PartInfo");
        dsPart.add("inner join %s ps on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_", "PartStock");
        dsPart.add("where pi.CorpNo_='%s' and pi.ForecastCountMRP_=1 and ps.Stock_<>0", corpNo);
        dsPart.open();
        while (dsPart.fetch()) {
            String code = dsPart.getString("Code_");
            double stock = dsPart.getDouble("Stock_");
            checkAndUpdateForecast(code, stock, corpNo);
        }
        return true;
    }

    private void checkAndUpdateForecast(String code, double stock, String corpNo) {
        // First rebuilds this part's group rows from the personal rows approved this month, as
        // updateTeamForecast does, and sums the current month across all cost types into total.
        int month = new Datetime().get(Datetime.DateType.Month);
        String year = new Datetime().getYear();
        //月初统计已经有的小组预售数据
        MysqlQuery dsNew = new MysqlQuery(this);
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select CostType_,OutUP2_,");
        ds.add("sum(CurrentMonth1_) as Month1_,sum(CurrentMonth2_) as Month2_,sum(CurrentMonth3_) as Month3_,");
        ds.add("sum(CurrentMonth4_) as Month4_,sum(CurrentMonth5_) as Month5_,sum(CurrentMonth6_) as Month6_,");
        ds.add("sum(CurrentMonth7_) as Month7_,sum(CurrentMonth8_) as Month8_,sum(CurrentMonth9_) as Month9_,");
        ds.add("sum(CurrentMonth10_) as Month10_,sum(CurrentMonth11_) as Month11_,sum(CurrentMonth12_) as Month12_");
        ds.add("from %s", "saleforecast");
        ds.add("where CorpNo_='%s' and Year_=%s and PartCode_='%s'", corpNo, year, escapeValue(code));
        ds.add("and Finish_=%s and Group_=0 group by CostType_", month);
        ds.open();
        // total is the denominator of every team's share in the allocation below.
        double total = 0;
        while (ds.fetch()) {
            total += ds.getDouble(String.format("Month%s_", month));
            //更新或插入对应小组汇总信息
            String costType = ds.getString("CostType_");
            dsNew.clear();
            dsNew.add("select * from %s", "saleforecast");
            dsNew.add("where CorpNo_='%s' and Year_=%s and PartCode_='%s' and SalesCode_='%s'", corpNo, year, escapeValue(code), escapeValue(costType));
            dsNew.open();
            if (dsNew.eof()) {
                dsNew.append();
                dsNew.setValue("CorpNo_", this.getCorpNo());
                dsNew.setValue("Year_", year);
                dsNew.setValue("SalesCode_", costType);
                dsNew.setValue("PartCode_", code);
                dsNew.setValue("OutUP2_", ds.getDouble("OutUP2_"));
                dsNew.setValue("CostType_", costType);
                dsNew.setValue("Group_", 1);
            } else {
                dsNew.edit();
            }
            dsNew.setValue("Finish_", month);
            double totalMonth = 0;
            for (int i = 1; i <= 12; i++) {
                dsNew.setValue(String.format("CurrentMonth%s_", i), ds.getDouble(String.format("Month%s_", i)));
                totalMonth += ds.getDouble(String.format("Month%s_", i));
            }
            dsNew.setValue("CurrentTotalNum_", totalMonth);
            dsNew.setValue("CurrentTotalAmount_", dsNew.getDouble("CurrentTotalNum_") * ds.getDouble("OutUP2_"));
            dsNew.post();
        }
        //按各小组本月预测量占比分配可用量
        ds.clear();
        // Group rows are read in ascending order of the current month's forecast, so the largest
        // team comes last and absorbs the rounding remainder.
        ds.add("select * from %s", "saleforecast");
        ds.add("where CorpNo_='%s' and Year_=%s and PartCode_='%s' and Group_=1", corpNo, year, escapeValue(code));
        ds.add("order by CurrentMonth%s_", month);
        ds.open();
        double totalAvai = 0;
        while (ds.fetch()) {
            double current = ds.getDouble(String.format("CurrentMonth%s_", month));
            //首先尝试按比例分配
            double avaiNum = total == 0 ? 0 : Double.parseDouble(Utils.formatFloat("0", current / total * stock));
            //如果是最后一笔，就总量-已经分配总量，否则，就按比例分出来的量
            double num = ds.recNo() == ds.size() && ds.size() > 1 ?
                    Double.parseDouble(Utils.formatFloat("0", stock - totalAvai)) : avaiNum;
            // Trace with stock 10, total 30 and teams at 5, 10 and 15: the shares round to 2 and
            // 3, and the last team gets 10 minus 5, which is 5. A single team gets its plain
            // proportional share. With a total of 0, every share is 0 except the last of several
            // rows, which gets the whole stock. Each value is logged before AvaiNum is
            // overwritten.
            new ForecastNumLog().setPartCode(code).setCostType(ds.getString("CostType_")).setCorpNo(corpNo).setNum(num).setTBDate(new FastDate()).saveLog(this, "每月月初可用量重新分配", 1);
            ds.edit();
            ds.setValue(String.format("AvaiNum%s_", month), num);
            ds.post();
            // totalAvai sums only the rows before the last, which keeps the remainder formula
            // exact.
            if (ds.recNo() != ds.size()) {
                totalAvai += avaiNum;
            }
        }
    }

}
