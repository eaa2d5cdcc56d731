/*
 * Builds sales analysis reports for the current company from final document lines, writing grouped
 * or line-level rows into dataOut(). Each public download method calls a private query helper
 * twice: first with the TranB1 tables (outbound, per the code's comments), then with TranB2
 * (returns). The second call merges into rows the first one left, so call order and the shared
 * dataOut() state matter. Most helpers add the same filters: company, own-salesperson restriction,
 * optional date range, history cutoff and user accreditation prefixes. They also negate lines
 * whose document type starts with 'A'. Monthly reports then pad months that have no rows with zero
 * rows and sort.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.stock.bo.GetStockTotal;

/**
 * Prototype scope gives each Spring lookup its own instance. Every report method reads its request
 * head from dataIn() and accumulates into this instance's dataOut(), and the helpers depend on
 * that output persisting between the two passes of one call.
 */
@Component
@Scope("prototype")
public class TAppHistorySaleAnalyse extends CustomService {
    /**
     * Injected rate service. It picks the default currency when the request has no Currency_, and
     * it formats merged cost sums in that currency. Profit math then reads those formatted values
     * back as doubles, so profit is computed on the formatted cost.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Monthly brand totals from one line table (B) and its header table (H). download_ByBrand
     * calls this for both table pairs, so a month already present is added to rather than
     * duplicated. Both table names are formatted straight into the FROM clause.
     */
    private void downloadDetail_ByBrand(String tableBName, String tableHName, boolean allowViewProfit)
            throws WorkingException, DataValidateException {
        BuildQuery f = new BuildQuery(this);
        DataRow headIn = dataIn().head();
        // Every query is fenced to the caller's company first. The joins below also match CorpNo_,
        // so PartInfo and cusinfo rows of other companies cannot join in.
        f.byField("H.CorpNo_", getCorpNo());
        // The range filter is added only when YearMonthBegin is present, and it then reads
        // YearMonthEnd as well, so callers send the two together.
        if (headIn.hasValue("YearMonthBegin"))
            f.byBetween("H.TBDate_", headIn.getFastDate("YearMonthBegin"), headIn.getFastDate("YearMonthEnd"));
        // Without the ShowAllCus option, the user sees only documents on which they are the
        // salesperson.
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Area1_"))
            f.byField("c.Area1_", headIn.getString("Area1_"));
        if (headIn.hasValue("Area2_"))
            f.byField("c.Area2_", headIn.getString("Area2_"));
        if (headIn.hasValue("Area3_"))
            f.byField("c.Area3_", headIn.getString("Area3_"));
        if (headIn.hasValue("Area4_"))
            f.byField("c.Area4_", headIn.getString("Area4_"));
        // When hiding is on, isHideHistoryData fills ADay with a day count. The condition keeps
        // documents dated on or after today minus that count, so 30 keeps the last 30 days. It
        // stacks with any requested range, so the later bound wins.
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // With user accreditation on, both the customer and the part must fall under an accredited
        // code. That means a UserAccredit row exists for this company and user whose ObjCode_ is a
        // prefix of the object's ObjType_, so ObjCode_ '01' admits ObjType_ '0105' but not '0201'.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_) "
                    , "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)"
                    , "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("B.Final_", true);//已审核
        // Parts with a negative UPControl_ are dropped from this report entirely.
        // downloadDetail_ByCus instead keeps them, in separate virtual columns.
        f.byParam("pi.UPControl_>=0");//放开ABC类商品历史查询
        f.add("select extract(year_month from H.TBDate_) as YearMonth,pi.Brand_,");
        if (allowViewProfit) {
            // Cost is quantity times CostUP_ divided by the header's ExRate_. The column exists
            // only when profit viewing is allowed, which is why every later CostAmount_ read sits
            // behind the same flag.
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        // Each sum negates lines whose document type starts with 'A'. A 10-unit line of such a
        // type counts as -10 and offsets outbound quantity in the same month and brand.
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", tableBName, tableHName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        f.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_ ", "cusinfo");
        // The group by goes through setOrderText so it follows the conditions BuildQuery
        // generates. Grouping is per month and brand, giving one query row per brand in each
        // month.
        f.setOrderText("group by extract(year_month from H.TBDate_),pi.Brand_");
        MysqlQuery cdsAmount = f.openReadonly();
        // The currency is the requested Currency_, or the default from CurrencyRate. Here it is
        // used only to format merged cost sums.
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        cdsAmount.first();
        // locate matches on YearMonth alone, so every brand in a month folds into one output row,
        // which keeps the Brand_ of the first row copied. A successful locate leaves the cursor on
        // that row for the setValue calls in the else branch.
        while (cdsAmount.fetch()) {
            if (!dataOut().locate("YearMonth", cdsAmount.getString("YearMonth"))) {
                // A month seen for the first time copies every query column, including CostAmount_
                // when it was selected, as the raw SQL sum.
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                // Only a merged cost passes through formatAmount. A month that appears once keeps
                // the unformatted SQL value.
                if (allowViewProfit)
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency, dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
            }
            if (allowViewProfit) {
                // Profit and rate are recomputed after every fetch from the row's running totals,
                // so they stay current once return rows are added. For example, Amount_ 200 and
                // CostAmount_ 150 give Profit_ 50 and ProfitRate_ 50/200*100 = 25.
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                // A zero amount, such as returns exactly cancelling sales, skips the rate and
                // leaves ProfitRate_ as it was instead of dividing by zero.
                if (dataOut().getDouble("Amount_") != 0)
                    dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_") * 100, -1));
            }
            // -1 marks a detail row. download_ByCountBrand writes 0 on its summary row.
            dataOut().setValue("is_total", -1);
        }
    }

    /**
     * Daily version of the brand breakdown, filtered by TBDate_From/TBDate_To and merged on
     * TBDate_. downloadDay_ByBrand calls it for both table pairs and does no month padding.
     */
    private void downloadDayDetail_ByBrand(String tableBName, String tableHName, boolean allowViewProfit)
            throws WorkingException, DataValidateException {
        BuildQuery f = new BuildQuery(this);
        DataRow headIn = dataIn().head();
        f.byField("H.CorpNo_", getCorpNo());
        // TBDate_To is read only when TBDate_From is present, so the two must be sent together.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Area1_"))
            f.byField("c.Area1_", headIn.getString("Area1_"));
        if (headIn.hasValue("Area2_"))
            f.byField("c.Area2_", headIn.getString("Area2_"));
        if (headIn.hasValue("Area3_"))
            f.byField("c.Area3_", headIn.getString("Area3_"));
        if (headIn.hasValue("Area4_"))
            f.byField("c.Area4_", headIn.getString("Area4_"));
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_) "
                    , "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)"
                    , "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("B.Final_", true);//已审核
        f.byParam("pi.UPControl_>=0");//放开ABC类商品历史查询
        // date() strips any time part from the key, so the FastDate locate below compares whole
        // days.
        f.add("select date(H.TBDate_) as TBDate_,pi.Brand_,");
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", tableBName, tableHName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        f.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_ ", "cusinfo");
        // Groups are keyed on the raw H.TBDate_. The locate below still merges any groups that
        // share a day, and it merges brands on that day as well.
        f.setOrderText("group by H.TBDate_,pi.Brand_");
        MysqlQuery cdsAmount = f.openReadonly();
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // Rows merge on the day alone, so all brands on one day add into a single row that
            // keeps the first brand copied.
            if (!dataOut().locate("TBDate_", cdsAmount.getFastDate("TBDate_"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                if (allowViewProfit)
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency, dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
            }
            if (allowViewProfit) {
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0) {
                    // For example, Profit_ 30 on Amount_ 120 gives 30/120*100 = 25 before
                    // Utils.roundTo is applied at scale -1.
                    double profit = Utils.roundTo(dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_") * 100, -1);
                    dataOut().setValue("ProfitRate_", profit);
                }
            }
            dataOut().setValue("is_total", -1);
        }
    }

    /**
     * Monthly totals by top-level part class, with Class1_ returned as Name_, optionally narrowed
     * to one customer or customer type. download_ByClass calls it for both table pairs and then
     * pads missing months.
     */
    private void downloadDetail_ByClass(String tableBName, String tableHName, boolean allowViewProfit)
            throws WorkingException, DataValidateException {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("YearMonthBegin"))
            f.byBetween("H.TBDate_", headIn.getFastDate("YearMonthBegin"), headIn.getFastDate("YearMonthEnd"));
        // CusCode_ narrows the report to one customer's documents when supplied.
        if (headIn.hasValue("CusCode_"))
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        // Area filters ignore the selector placeholders '请选择' (please select) and '(无)' (none), so
        // either value means no area filter here rather than a literal area name.
        if (headIn.hasValue("Area1_") && !"请选择".equals(headIn.getString("Area1_")) && !"(无)".equals(headIn.getString("Area1_")))
            f.byField("c.Area1_", headIn.getString("Area1_"));
        if (headIn.hasValue("Area2_") && !"请选择".equals(headIn.getString("Area2_")) && !"(无)".equals(headIn.getString("Area2_")))
            f.byField("c.Area2_", headIn.getString("Area2_"));
        if (headIn.hasValue("Area3_") && !"请选择".equals(headIn.getString("Area3_")) && !"(无)".equals(headIn.getString("Area3_")))
            f.byField("c.Area3_", headIn.getString("Area3_"));
        // CusType_ filters on the customer record, not on the document header.
        if (headIn.hasValue("CusType_"))
            f.byField("c.CusType_", headIn.getString("CusType_"));
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_) "
                    , "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)"
                    , "UserAccredit", getCorpNo(), getUserCode()));
        }
        // There is no UPControl_ restriction here, so parts with a negative UPControl_ count
        // toward class totals, unlike the brand report.
        f.byField("B.Final_", true);//已审核
        // Class1_ is aliased to Name_, which download_ByClass reads back to label the months it
        // pads.
        f.add("select extract(year_month from H.TBDate_) as YearMonth,pi.Class1_ as Name_,");
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        // The ON clause continues in the next add call, so these two lines must stay together and
        // in this order.
        f.add("from %s B inner join %s H", tableBName, tableHName);
        f.add("on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        f.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_ ", "cusinfo");
        f.setOrderText("group by extract(year_month from H.TBDate_),pi.Class1_");
        MysqlQuery cdsAmount = f.openReadonly();
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // Month-only key: all classes in one month fold into one row that holds the first
            // Name_ copied.
            if (!dataOut().locate("YearMonth", cdsAmount.getString("YearMonth"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                if (allowViewProfit)
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency, dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
            }
            if (allowViewProfit) {
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0)
                    dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_") * 100, -1));
            }
            dataOut().setValue("is_total", -1);
        }
    }

    /**
     * Daily class totals with the same customer, class, area and customer-type filters as the
     * monthly version. Rows merge on TBDate_, so classes on the same day share a row.
     */
    private void downloadDayDetail_ByClass(String tableBName, String tableHName, boolean allowViewProfit)
            throws WorkingException, DataValidateException {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // The customer filter is optional here. Without it, all permitted customers are summed.
        if (headIn.hasValue("CusCode_"))
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        // The placeholder values are skipped just as in the monthly class report, so both reports
        // treat the selector the same way.
        if (headIn.hasValue("Area1_") && !"请选择".equals(headIn.getString("Area1_")) && !"(无)".equals(headIn.getString("Area1_")))
            f.byField("c.Area1_", headIn.getString("Area1_"));
        if (headIn.hasValue("Area2_") && !"请选择".equals(headIn.getString("Area2_")) && !"(无)".equals(headIn.getString("Area2_")))
            f.byField("c.Area2_", headIn.getString("Area2_"));
        if (headIn.hasValue("Area3_") && !"请选择".equals(headIn.getString("Area3_")) && !"(无)".equals(headIn.getString("Area3_")))
            f.byField("c.Area3_", headIn.getString("Area3_"));
        if (headIn.hasValue("CusType_"))
            f.byField("c.CusType_", headIn.getString("CusType_"));
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_) "
                    , "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)"
                    , "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("B.Final_", true);//已审核
        f.add("select date(H.TBDate_) as TBDate_,pi.Class1_ as Name_,");
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        // The FROM and the first join are split across two add calls; the pieces are emitted in
        // this order.
        f.add("from %s B", tableBName);
        f.add("inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tableHName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        f.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_ ", "cusinfo");
        f.setOrderText("group by H.TBDate_,pi.Class1_");
        MysqlQuery cdsAmount = f.openReadonly();
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // The FastDate key from date(H.TBDate_) is what locate compares, so return rows on the
            // same day add into the outbound row.
            if (!dataOut().locate("TBDate_", cdsAmount.getFastDate("TBDate_"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                if (allowViewProfit)
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency, dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
            }
            if (allowViewProfit) {
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0)
                    dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_") * 100, -1));
            }
            dataOut().setValue("is_total", -1);
        }
    }

    /**
     * Monthly totals for one customer. Outbound lines are separated from 'A' type lines, and parts
     * with a negative UPControl_ go into virtual columns. download_ByCus validates cusCode and
     * calls this for both table pairs.
     */
    private void downloadDetail_ByCus(String cusCode, String tableBName, String tableHName, boolean allowViewProfit)
            throws WorkingException, DataValidateException {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        // The customer filter is unconditional; download_ByCus rejects an empty code before
        // getting here.
        f.byField("H.CusCode_", cusCode);
        if (headIn.hasValue("YearMonthBegin"))
            f.byBetween("H.TBDate_", headIn.getFastDate("YearMonthBegin"), headIn.getFastDate("YearMonthEnd"));
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }
        // Brand_ and the three class levels are optional part filters. A Brand_ filter also turns
        // off the receipt adjustment pass in download_ByCus.
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        // A requested SalesCode_ adds a second equality on H.SalesCode_. Combined with the
        // own-user filter above, asking for another salesperson yields no rows.
        if (headIn.hasValue("SalesCode_"))
            f.byField("H.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (PdmTools.enableUserAccredit(this)) {
            // Accreditation checks the customer through alias ci, the alias the cusinfo join uses
            // in this query.
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_) "
                    , "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)"
                    , "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("B.Final_", true);//已审核
        // ShortName_ comes from the customer join, and download_ByCus reuses it to label padded
        // months.
        f.add("select extract(year_month from H.TBDate_) as YearMonth,H.CusCode_,ci.ShortName_,");
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        //VisualEmp或Subject都不统计数量和金额
        f.add("sum(case when (pi.UPControl_<0 or left(H.TB_,1)='A') then 0 else B.Num_ end) as Num_,");
        // BackNum_ and BackAmount_ hold 'A' type lines of ordinary parts as positive values
        // instead of netting them. A 3-unit 'A' line adds 3 to BackNum_ and nothing to Num_.
        f.add("sum(case when (pi.UPControl_>=0 and left(H.TB_,1)='A') then B.Num_ else 0 end) as BackNum_,");
        // SpareNum_ and SpareAmount_ still net 'A' lines negative, with spare value priced at
        // OriUP_ per unit. Negative-UPControl_ parts contribute 0.
        f.add("sum(case when pi.UPControl_<0 then 0 when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when pi.UPControl_<0 then 0 when left(H.TB_,1)='A' then -B.SpareNum_*B.OriUP_ else B.SpareNum_*B.OriUP_ end) as SpareAmount_,");
        f.add("sum(case when (pi.UPControl_<0 or left(H.TB_,1)='A') then 0 else B.OriAmount_ end) as Amount_,");
        f.add("sum(case when (pi.UPControl_>=0 and left(H.TB_,1)='A') then B.OriAmount_ else 0 end) as BackAmount_,");
        // VirtualNum and VirtualAmount collect only negative-UPControl_ parts, netted with the 'A'
        // sign, so those lines stay visible without entering Num_ or Amount_.
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) else 0 end) as VirtualNum,");
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) else 0 end) as VirtualAmount");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tableBName, tableHName);
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_ ", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        // Grouping includes ShortName_ next to CusCode_. With cusCode fixed, this amounts to one
        // query row per month.
        f.setOrderText("group by extract(year_month from H.TBDate_),H.CusCode_,ci.ShortName_");
        MysqlQuery cdsAmount = f.openReadonly();
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // The merge branch adds each of the eight count and amount columns. A column added to
            // the select also needs a line there, or the second pass's share of it is dropped for
            // months already present.
            if (!dataOut().locate("YearMonth", cdsAmount.getString("YearMonth"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("BackNum_", dataOut().getDouble("BackNum_") + cdsAmount.getDouble("BackNum_"));
                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("SpareAmount_", dataOut().getDouble("SpareAmount_") + cdsAmount.getDouble("SpareAmount_"));
                dataOut().setValue("VirtualNum", dataOut().getDouble("VirtualNum") + cdsAmount.getDouble("VirtualNum"));
                dataOut().setValue("VirtualAmount", dataOut().getDouble("VirtualAmount") + cdsAmount.getDouble("VirtualAmount"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                dataOut().setValue("BackAmount_", dataOut().getDouble("BackAmount_") + cdsAmount.getDouble("BackAmount_"));
                if (allowViewProfit)
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency, dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
            }
            if (allowViewProfit) {
                // Profit is taken on net sales. Amount_ 1000 with BackAmount_ 200 and CostAmount_
                // 600 gives amount 800, Profit_ 200 and ProfitRate_ 25. CostAmount_ already nets
                // 'A' lines by sign, while Amount_ excludes them.
                double amount = dataOut().getDouble("Amount_") - dataOut().getDouble("BackAmount_");
                dataOut().setValue("Profit_", amount - dataOut().getDouble("CostAmount_"));
                // amount is zero when returns equal sales; the rate is then skipped.
                if (amount != 0)
                    dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / amount * 100, -1));
            }
            dataOut().setValue("is_total", -1);
        }
    }

    /**
     * 按客户地区分析查询
     *
     * @param tableBName      从表名
     * @param tableHName      主表名
     * @param allowViewProfit 允许查看利润
     * @throws WorkingException
     * @throws DataValidateException
     */
    private void downloadDetail_ByCusArea(String tableBName, String tableHName, boolean allowViewProfit)
            throws WorkingException, DataValidateException {
        //输入与输出
        DataRow headIn = dataIn().head();

        // Filters mirror the other monthly helpers, except that area selection goes through
        // SalesArea_ on the customer rather than the Area1_..Area4_ fields.
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("YearMonthBegin"))
            f.byBetween("H.TBDate_", headIn.getFastDate("YearMonthBegin"), headIn.getFastDate("YearMonthEnd"));
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }
        // '(无)' selects customers with a null or empty SalesArea_. This matches the label the
        // select gives those customers, so a value taken from an output row can be sent back as a
        // filter.
        if (headIn.hasValue("SalesArea_")) {
            if ("(无)".equals(headIn.getString("SalesArea_")))
                f.byParam("ifnull(ci.SalesArea_,'')=''");
            else
                f.byField("ci.SalesArea_", headIn.getString("SalesArea_"));//客户区域
        }
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));

        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_) "
                    , "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)"
                    , "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("B.Final_", true);//已审核
        // As in the brand report, parts with a negative UPControl_ are left out of area totals.
        f.byParam("pi.UPControl_>=0");//放开ABC类商品历史查询
        // Customers without an area are reported as '(无)'. Grouping below uses the raw column, so
        // null and empty areas form separate query groups that the month merge then adds together.
        f.add("select extract(year_month from H.TBDate_) as YearMonth,(case when ifnull(ci.SalesArea_,'')='' then '(无)' else ci.SalesArea_ end) as SalesArea_,");
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", tableBName, tableHName);
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_ ", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ", "PartInfo");
        // Grouping is per month and area, but the output key below is the month only.
        f.setOrderText("group by extract(year_month from H.TBDate_),ci.SalesArea_");
        MysqlQuery cdsAmount = f.openReadonly();

        //金额由原币种转为系统本位币
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);

        //将查询到的数据存到输出
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // The month-only locate folds every area in a month into one row carrying the first
            // area copied.
            if (!dataOut().locate("YearMonth", cdsAmount.getString("YearMonth"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                //对数量与金额的统计
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                if (allowViewProfit)
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this,
                            currency,
                            dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
            }
            //若有查看利润权限
            if (allowViewProfit) {
                //设置利润与利润率
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0.0)
                    dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_") * 100, -1));
            }
            dataOut().setValue("is_total", -1);
        }

    }

    /**
     * Daily area totals. Unlike the monthly version, this selects ci.SalesArea_ unchanged, so
     * customers without an area come back with a null or empty SalesArea_ rather than '(无)'.
     */
    private void downloadDayDetail_ByCusArea(String tableBName, String tableHName, boolean allowViewProfit)
            throws WorkingException, DataValidateException {
        //输入与输出
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }
        // The same '(无)' handling as the monthly version selects customers with no area.
        if (headIn.hasValue("SalesArea_")) {
            if ("(无)".equals(headIn.getString("SalesArea_")))
                f.byParam("ifnull(ci.SalesArea_,'')=''");
            else
                f.byField("ci.SalesArea_", headIn.getString("SalesArea_"));//客户区域
        }
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));

        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (PdmTools.enableUserAccredit(this)) {
            // Accreditation here uses select * inside exists; it is the same prefix test as the
            // other helpers.
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)"
                    , "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)"
                    , "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("B.Final_", true);//已审核
        f.byParam("pi.UPControl_>=0");//放开ABC类商品历史查询
        f.add("select date(H.TBDate_) as TBDate_,ci.SalesArea_,");
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", tableBName, tableHName);
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_ ", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ", "PartInfo");
        // Grouping uses date(H.TBDate_), the same expression as the select, so each query row is
        // one day and one area.
        f.setOrderText("group by date(H.TBDate_),ci.SalesArea_");
        MysqlQuery cdsAmount = f.openReadonly();

        //原币种换成系统本位币
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);

        //将查询到的数据存到输出
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // Days merge across areas and across the two passes.
            if (!dataOut().locate("TBDate_", cdsAmount.getFastDate("TBDate_"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                //对数量与金额的统计
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                if (allowViewProfit)
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this,
                            currency,
                            dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
            }
            if (allowViewProfit) {
                //设置利润与利润率
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0.0)
                    dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_") * 100, -1));
            }
            dataOut().setValue("is_total", -1);
        }

    }

    //热销货品
    private void downloadDetail(String tableBName, String tableHName) {
        // Per-part totals for downloadPro_ByCusAre, merged by PartCode_ across both table pairs.
        // Each part is stamped with its current stock when it first appears. No cost or profit
        // columns are produced.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // This helper restricts by the customer record's SalesCode_ (ci) rather than by the
        // document's salesperson, as most other helpers do.
        if (!ShowAllCus.isOn(this))
            f.byField("ci.SalesCode_", this.getUserCode());
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        // Area handling matches the area reports: '(无)' means customers with no SalesArea_.
        if (headIn.hasValue("SalesArea_")) {
            if ("(无)".equals(headIn.getString("SalesArea_"))) {
                f.byParam("ifnull(ci.SalesArea_,'')=''");
            } else {
                f.byField("ci.SalesArea_", headIn.getString("SalesArea_"));//客户区域
            }
        }
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        // SearchText_ is matched by byLink across code, brand, the three class levels, description
        // and spec.
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"pi.Code_", "pi.Brand_", "pi.Class1_", "pi.Class2_",
                    "pi.Class3_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        // MaxRecord_ goes to setMaximum on each of the two queries separately, one per table pair.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_) "
                    , "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)"
                    , "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("B.Final_", true);//已审核
        // Parts with a negative UPControl_ are excluded from this product list.
        f.byParam("pi.UPControl_>=0");//放开ABC类商品历史查询
        f.add("select b.PartCode_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,ci.Code_,ci.ShortName_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", tableBName, tableHName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_ ", "cusinfo");
        // The text after group by also carries an order by, so query rows arrive sorted by class
        // levels, then description and spec.
        f.setOrderText("group by pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_ order by pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
        MysqlQuery cdsAmount = f.openReadonly();

        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // Stock is fetched through GetStockTotal only when a part first appears. The returns
            // pass only adds quantities and amounts to a part already present.
            if (!dataOut().locate("PartCode_", cdsAmount.getString("PartCode_"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
                //取库存
                dataOut().setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), cdsAmount.getString("PartCode_")));
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                double TAmount = dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_");
                dataOut().setValue("Amount_", TAmount);
            }
            // Every row touched in either pass is marked as a detail row.
            dataOut().setValue("is_total", -1);
        }
    }

    /**
     * 按客户等级分析
     *
     * @param tableBName      从表名
     * @param tableHName      主表名
     * @param allowViewProfit 允许查看利润
     * @throws WorkingException
     * @throws DataValidateException
     */
    private void downloadDetail_ByCusLevel(String tableBName, String tableHName, boolean allowViewProfit)
            throws WorkingException, DataValidateException {
        //输入
        DataRow headIn = dataIn().head();

        // Monthly totals by customer price level OutUPLevel_, merged by month. download_ByCusLevel
        // calls it for both table pairs and pads months.
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("YearMonthBegin"))
            f.byBetween("H.TBDate_", headIn.getFastDate("YearMonthBegin"), headIn.getFastDate("YearMonthEnd"));
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }
        // An explicit OutUPLevel_ selects exactly that level, including 3. With none given, level
        // 3 customers are left out.
        if (headIn.hasValue("OutUPLevel_")) {
            f.byField("ci.OutUPLevel_", headIn.getInt("OutUPLevel_"));//客户销售价格等级
        } else {
            f.byParam("ci.OutUPLevel_<>3");//排除黑名单客户
        }
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));

        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)"
                    , "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)"
                    , "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("B.Final_", true);//已审核
        f.byParam("pi.UPControl_>=0");//放开ABC类商品历史查询
        // OutUPLevel_ is grouped with the month, but output rows are keyed by month only, so
        // levels in one month share a row.
        f.add("select extract(year_month from H.TBDate_) as YearMonth,ci.OutUPLevel_,");
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", tableBName, tableHName);
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_ ", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ", "PartInfo");
        f.setOrderText("group by extract(year_month from H.TBDate_),ci.OutUPLevel_");
        MysqlQuery cdsAmount = f.openReadonly();

        //原币种换成系统本位币
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);

        //将查询到的数据存到输出
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // Month-only key: several levels in one month add into the row created for the first.
            if (!dataOut().locate("YearMonth", cdsAmount.getString("YearMonth"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                //对数量与金额的统计
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                if (allowViewProfit)
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this,
                            currency,
                            dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
            }
            //若有查看利润权限
            if (allowViewProfit) {
                //设置利润与利润率
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0.0)
                    dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_") * 100, -1));
            }
            dataOut().setValue("is_total", -1);
        }
    }

    /**
     * Daily version of the price-level report, with the same level handling. Rows merge on the
     * day.
     */
    private void downloadDayDetail_ByCusLevel(String tableBName, String tableHName, boolean allowViewProfit)
            throws WorkingException, DataValidateException {
        //输入
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }
        // Same rule as the monthly version: a given level is matched exactly, otherwise level 3 is
        // excluded.
        if (headIn.hasValue("OutUPLevel_")) {
            f.byField("ci.OutUPLevel_", headIn.getInt("OutUPLevel_"));//客户销售价格等级
        } else {
            f.byParam("ci.OutUPLevel_<>3");//排除黑名单客户
        }
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));

        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)"
                    , "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)"
                    , "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("B.Final_", true);//已审核
        f.byParam("pi.UPControl_>=0");//放开ABC类商品历史查询
        f.add("select date(H.TBDate_) as TBDate_,ci.OutUPLevel_,");
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", tableBName, tableHName);
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_ ", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ", "PartInfo");
        // Grouping by date() and level gives one query row per day and level before the day merge.
        f.setOrderText("group by date(H.TBDate_),ci.OutUPLevel_");
        MysqlQuery cdsAmount = f.openReadonly();

        //原币种换成系统本位币
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        //将查询到的数据存到输出
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            if (!dataOut().locate("TBDate_", cdsAmount.getFastDate("TBDate_"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                //对数量与金额的统计
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                if (allowViewProfit)
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency, dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
            }
            //若有查看利润权限
            if (allowViewProfit) {
                //设置利润与利润率
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0.0)
                    dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_") * 100, -1));
            }
            dataOut().setValue("is_total", -1);
        }
    }

    /**
     * Monthly totals for one part when PartCode_ is given. The descriptive columns DescSpec,
     * Brand_ and PartClass are not queried; they are copied from the request head onto each new
     * month row.
     */
    private void downloadDetail_ByPart(String tableBName, String tableHName, boolean allowViewProfit)
            throws WorkingException, DataValidateException {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("YearMonthBegin"))
            f.byBetween("H.TBDate_", headIn.getFastDate("YearMonthBegin"), headIn.getFastDate("YearMonthEnd"));
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        // Without PartCode_, all parts are summed into the month rows.
        if (headIn.hasValue("PartCode_")) {
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        }

        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // Only the customer side is checked for accreditation here; no part-side exists clause is
        // added.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_) "
                    , "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("B.Final_", true);//已审核
        f.byParam("pi.UPControl_>=0");//放开ABC类商品历史查询
        f.add("select extract(year_month from H.TBDate_) as YearMonth,B.PartCode_,");
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", tableBName, tableHName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        f.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_ ", "cusinfo");
        // Grouping per month and part, with the month-only key below, means a missing PartCode_
        // filter sums all parts per month.
        f.setOrderText("group by extract(year_month from H.TBDate_),B.PartCode_");
        MysqlQuery cdsAmount = f.openReadonly();
        //金额由原币种转为系统本位币
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);

        cdsAmount.first();
        while (cdsAmount.fetch()) {
            if (!dataOut().locate("YearMonth", cdsAmount.getString("YearMonth"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
                // These labels are echoed from the request so the client shows the part's
                // description without another lookup.
                dataOut().setValue("DescSpec", headIn.getString("DescSpec"));
                dataOut().setValue("Brand_", headIn.getString("Brand_"));
                dataOut().setValue("PartClass", headIn.getString("PartClass"));
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                if (allowViewProfit)
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency, dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
            }
            if (allowViewProfit) {
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0.0)
                    dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_") * 100, -1));
            }
            dataOut().setValue("is_total", -1);
        }
    }

    /**
     * Monthly totals per salesperson, with outbound and listing amount splits, a commission amount
     * and virtual columns, merged by month. download_BySales calls it for both table pairs.
     */
    private void downloadDetail_BySales(String tableBName, String tableHName, boolean allowViewProfit)
            throws WorkingException, DataValidateException {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("YearMonthBegin"))
            f.byBetween("H.TBDate_", headIn.getFastDate("YearMonthBegin"), headIn.getFastDate("YearMonthEnd"));
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }
        // As in other helpers, a requested SalesCode_ and the own-user restriction are both
        // equality conditions, so they must agree for rows to return.
        if (headIn.hasValue("SalesCode_"))
            f.byField("H.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("CusCode_"))
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));

        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_) "
                    , "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)"
                    , "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("B.Final_", true);//已审核
        f.add("select extract(year_month from H.TBDate_) as YearMonth,H.SalesCode_,pi.UPControl_,H.TB_,");
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        // OutAmount_ adds 'BC' lines and subtracts 'AG' lines. Other types fall through to NULL,
        // which sum ignores, so a group with neither type gets NULL.
        f.add("sum(case when H.TB_='BC' then B.OriAmount_ ");
        f.add("else (case when H.TB_='AG' then -B.OriAmount_ end) end) as OutAmount_,");
        // ListAmount_ follows the same pattern for 'BE' minus 'AI'.
        f.add("sum(case when H.TB_='BE' then B.OriAmount_ ");
        f.add("else (case when H.TB_='AI' then -B.OriAmount_ end) end) as ListAmount_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_,");
        // CommissionAmount_ weights each signed amount by the line's SalesScale_, so 500 at scale
        // 0.02 adds 10.
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_*B.SalesScale_ else B.OriAmount_*B.SalesScale_ end) as CommissionAmount_,");
        //增加VisualEmp或Subject显示的统计
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) else 0 end) as VirtualNum,");
        // Unlike downloadDetail_ByCus, Num_ and Amount_ here still include negative-UPControl_
        // parts. The virtual columns show that share separately.
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) else 0 end) as VirtualAmount");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tableBName, tableHName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_ ", "cusinfo");
        f.setOrderText("group by extract(year_month from H.TBDate_),H.SalesCode_");
        MysqlQuery cdsAmount = f.openReadonly();

        //获取本位币
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);

        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // Month-only key, so every salesperson in a month folds into one row.
            if (!dataOut().locate("YearMonth", cdsAmount.getString("YearMonth"))) {
                String salesCode = cdsAmount.getString("SalesCode_");
                dataOut().append().current().copyValues(cdsAmount.current());
                // SalesName is resolved through UserList only when a month row is created; later
                // salespeople merged into that month do not change it.
                dataOut().setValue("SalesName", UserList.getName(salesCode));
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("SpareNum_", dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("OutAmount_", dataOut().getDouble("OutAmount_") + cdsAmount.getDouble("OutAmount_"));
                dataOut().setValue("ListAmount_", dataOut().getDouble("ListAmount_") + cdsAmount.getDouble("ListAmount_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                dataOut().setValue("CommissionAmount_", dataOut().getDouble("CommissionAmount_") + cdsAmount.getDouble("CommissionAmount_"));
                dataOut().setValue("VirtualNum", dataOut().getDouble("VirtualNum") + cdsAmount.getDouble("VirtualNum"));
                dataOut().setValue("VirtualAmount", dataOut().getDouble("VirtualAmount") + cdsAmount.getDouble("VirtualAmount"));
                if (allowViewProfit)
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency, dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
            }
            if (allowViewProfit) {
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0.0)
                    dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_") * 100, -1));
            }
            dataOut().setValue("is_total", -1);
        }

    }

    //按月统计
    public boolean download_ByBrand() throws WorkingException, DataValidateException {
        // Permission is read once and passed to both passes, so both queries select the same
        // columns and the merge can read CostAmount_ consistently.
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        //出货
        downloadDetail_ByBrand("TranB1B", "TranB1H", allowViewProfit);
        //退货
        downloadDetail_ByBrand("TranB2B", "TranB2H", allowViewProfit);

        //没有出货记录也显示各月数据
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();
        // The loop runs the month difference plus one times. A range spanning three calendar
        // months gives a difference of 2, so i runs 0, 1, 2. Both bounds are read here
        // unconditionally, so this report needs YearMonthBegin and YearMonthEnd.
        for (int i = 0; i <= headIn.getFastDate("YearMonthEnd").subtract(Datetime.DateType.Month, headIn.getFastDate("YearMonthBegin")); i++) {
            String YearMonth = headIn.getFastDate("YearMonthBegin").inc(Datetime.DateType.Month, i).getYearMonth();
            // A month is padded only when no row has that YearMonth. Existing months are found
            // only if getYearMonth produces the same text as the extract(year_month) values from
            // the query.
            if (!dataOut.locate("YearMonth", YearMonth)) {
                dataOut.append();
                dataOut.setValue("YearMonth", YearMonth);
                // The padded row's brand is the requested Brand_, which may be empty.
                dataOut.setValue("Brand_", headIn.getString("Brand_"));
                dataOut.setValue("Num_", 0);
                dataOut.setValue("SpareNum_", 0);
                dataOut.setValue("Amount_", 0);
                dataOut.setValue("is_total", -1);
                // Zero profit fields are written only with permission, so padded rows match the
                // column set of queried rows.
                if (allowViewProfit) {
                    dataOut.setValue("CostAmount_", 0);
                    dataOut.setValue("Profit_", 0);
                    dataOut.setValue("ProfitRate_", 0);
                }
                // post() stores the appended row before the next locate runs.
                dataOut.post();
            }
        }
        // Padded months were appended at the end, so sorting puts them back in calendar order.
        dataOut.setSort("YearMonth");
        return true;
    }

    /**
     * The daily report only merges both passes and sorts by day; days without sales are not
     * padded.
     */
    public boolean downloadDay_ByBrand() throws WorkingException, DataValidateException {
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        //出货
        downloadDayDetail_ByBrand("TranB1B", "TranB1H", allowViewProfit);
        //退货
        downloadDayDetail_ByBrand("TranB2B", "TranB2H", allowViewProfit);
        dataOut().setSort("TBDate_");
        return true;
    }

    /**
     * 按客户分析查询
     *
     * @throws WorkingException
     * @throws DataValidateException
     */
    public boolean download_ByCus() throws WorkingException, DataValidateException {
        // ShortName starts empty and is filled from the first output row, so padded months carry
        // the customer's short name when any month had data.
        String ShortName = "";
        //输入
        String cusCode = dataIn().head().getString("CusCode_");
        // An empty CusCode_ ends the call through fail() before any query runs.
        if ("".equals(cusCode)) {
            return this.fail("客户代码不允许为空！");
        }

        boolean allowViewProfit = AllowViewProfit.isOn(this);

        //出货
        downloadDetail_ByCus(cusCode, "TranB1B", "TranB1H", allowViewProfit);
        //退货
        downloadDetail_ByCus(cusCode, "TranB2B", "TranB2H", allowViewProfit);
        // Adjustments from APDeptH are merged in only without a Brand_ filter; that query has no
        // part join a brand could apply to.
        if (!dataIn().head().hasValue("Brand_"))
            downloadRARBDetail_ByCus(cusCode);

        // first() moves to the first row so the name is read from real data; eof() covers the case
        // where no month returned rows.
        dataOut().first();
        if (!dataOut().eof())
            ShortName = dataOut().getString("ShortName_");
        //没有出货记录也显示各月数据
        for (int i = 0; i <= dataIn().head().getFastDate("YearMonthEnd").subtract(Datetime.DateType.Month,
                dataIn().head().getFastDate("YearMonthBegin")); i++) {
            String YearMonth = dataIn().head().getFastDate("YearMonthBegin").inc(Datetime.DateType.Month, i).getYearMonth();
            // Months with neither sales nor adjustments get zero rows; months holding only an
            // adjustment already exist and are not padded.
            if (!dataOut().locate("YearMonth", YearMonth)) {
                dataOut().append();
                dataOut().setValue("YearMonth", YearMonth);
                dataOut().setValue("CusCode_", dataIn().head().getString("CusCode_"));
                dataOut().setValue("Brand_", dataIn().head().getString("Brand_"));
                dataOut().setValue("ShortName_", ShortName);
                dataOut().setValue("Num_", 0);
                dataOut().setValue("SpareNum_", 0);
                dataOut().setValue("Amount_", 0);
                dataOut().setValue("is_total", -1);
                if (allowViewProfit) {
                    dataOut().setValue("CostAmount_", 0);
                    dataOut().setValue("Profit_", 0);
                    dataOut().setValue("ProfitRate_", 0);
                }
                dataOut().post();
            }
        }
        dataOut().setSort("YearMonth");
        return true;
    }

    //按货品类别分析查询
    public boolean download_ByClass() throws WorkingException, DataValidateException {
        // Name labels padded months with the Name_ of whatever row the cursor rests on after the
        // two passes.
        String Name = "";
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        //出货
        downloadDetail_ByClass("TranB1B", "TranB1H", allowViewProfit);
        //退货
        downloadDetail_ByClass("TranB2B", "TranB2H", allowViewProfit);

        // eof() guards the read when the cursor is past the last row or the output is empty.
        if (!dataOut().eof())
            Name = dataOut().getString("Name_");
        //没有出货记录也显示各月数据
        for (int i = 0; i <= dataIn().head().getFastDate("YearMonthEnd").subtract(Datetime.DateType.Month,
                dataIn().head().getFastDate("YearMonthBegin")); i++) {
            String YearMonth = dataIn().head().getFastDate("YearMonthBegin").inc(Datetime.DateType.Month, i).getYearMonth();
            if (!dataOut().locate("YearMonth", YearMonth)) {
                dataOut().append();
                dataOut().setValue("YearMonth", YearMonth);
                // Code_ is copied from the request head; the query rows carry no Code_ column.
                dataOut().setValue("Code_", dataIn().head().getString("Code_"));
                dataOut().setValue("Name_", Name);
                dataOut().setValue("Num_", 0);
                dataOut().setValue("SpareNum_", 0);
                dataOut().setValue("Amount_", 0);
                dataOut().setValue("is_total", -1);
                if (allowViewProfit) {
                    dataOut().setValue("CostAmount_", 0);
                    dataOut().setValue("Profit_", 0);
                    dataOut().setValue("ProfitRate_", 0);
                }
                dataOut().post();
            }
        }
        dataOut().setSort("YearMonth");
        return true;
    }

    /**
     * Daily class report: the two passes are merged by day and sorted, with no padding.
     */
    public boolean downloadDay_ByClass() throws WorkingException, DataValidateException {
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        //出货
        downloadDayDetail_ByClass("TranB1B", "TranB1H", allowViewProfit);
        //退货
        downloadDayDetail_ByClass("TranB2B", "TranB2H", allowViewProfit);
        dataOut().setSort("TBDate_");
        return true;
    }

    //按业务员分析查询
    public boolean download_BySales() throws WorkingException, DataValidateException {
        // The two passes merge into month rows; no padding is done for this report.
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        //出货
        downloadDetail_BySales("TranB1B", "TranB1H", allowViewProfit);
        //退货
        downloadDetail_BySales("TranB2B", "TranB2H", allowViewProfit);
        // Sorted by month, then by Amount_ descending within each month.
        dataOut().setSort("YearMonth", "Amount_ DESC");
        return true;
    }

    /**
     * 按客户地区分析查询
     */
    public boolean download_ByCusArea() throws WorkingException, DataValidateException {
        // Remark starts empty and takes Remark_ from the row under the cursor, if any, to label
        // padded months.
        String Remark = "";

        boolean allowViewProfit = AllowViewProfit.isOn(this);
        downloadDetail_ByCusArea("TranB1B", "TranB1H", allowViewProfit);
        downloadDetail_ByCusArea("TranB2B", "TranB2H", allowViewProfit);

        //没有出货记录也显示各月数据
        if (!dataOut().eof())
            Remark = dataOut().getString("Remark_");
        // Same month count as the other padding loops: difference plus one, with both bounds
        // required.
        for (int i = 0; i <= dataIn().head().getFastDate("YearMonthEnd").subtract(Datetime.DateType.Month,
                dataIn().head().getFastDate("YearMonthBegin")); i++) {
            String YearMonth = dataIn().head().getFastDate("YearMonthBegin").inc(Datetime.DateType.Month, i).getYearMonth();
            if (!dataOut().locate("YearMonth", YearMonth)) {
                //若没有找到数据则用空记录以供GUI显示
                dataOut().append();
                dataOut().setValue("YearMonth", YearMonth);//月份
                // The padded row's area is the requested SalesArea_, which may be '(无)' or empty.
                dataOut().setValue("SalesArea_", dataIn().head().getString("SalesArea_"));//客户区域
                dataOut().setValue("Remark_", Remark);//客户区域命
                dataOut().setValue("Num_", 0);
                dataOut().setValue("SpareNum_", 0);
                dataOut().setValue("Amount_", 0);
                dataOut().setValue("is_total", -1);
                if (allowViewProfit) {
                    dataOut().setValue("CostAmount_", 0);
                    dataOut().setValue("Profit_", 0);
                    dataOut().setValue("ProfitRate_", 0);
                }
                dataOut().post();
            }
        }
        // This method does not sort, so padded months follow the queried ones in output order.
        return true;
    }

    /**
     * Daily area report: both passes merge by day, then the result is sorted by TBDate_.
     */
    public boolean downloadDay_ByCusArea() throws WorkingException, DataValidateException {
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        //出货
        downloadDayDetail_ByCusArea("TranB1B", "TranB1H", allowViewProfit);
        //退货
        downloadDayDetail_ByCusArea("TranB2B", "TranB2H", allowViewProfit);
        dataOut().setSort("TBDate_");
        return true;
    }

    //按客户地区表货品统计分析
    public boolean downloadPro_ByCusAre() {

        //出货
        downloadDetail("TranB1B", "TranB1H");
        //退货
        downloadDetail("TranB2B", "TranB2H");

        // There is no padding or final sort, so return-only parts follow the outbound parts in
        // output order.
        return true;
    }

    //按客户等级分析查询
    public boolean download_ByCusLevel() throws WorkingException, DataValidateException {
        // Both passes run with the same permission so merged rows share one column set.
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        downloadDetail_ByCusLevel("TranB1B", "TranB1H", allowViewProfit);
        downloadDetail_ByCusLevel("TranB2B", "TranB2H", allowViewProfit);

        //没有出货记录也显示各月数据
        for (int i = 0; i <= dataIn().head().getFastDate("YearMonthEnd").subtract(Datetime.DateType.Month,
                dataIn().head().getFastDate("YearMonthBegin")); i++) {
            String YearMonth = dataIn().head().getFastDate("YearMonthBegin").inc(Datetime.DateType.Month, i).getYearMonth();
            if (!dataOut().locate("YearMonth", YearMonth)) {

                dataOut().append();
                dataOut().setValue("YearMonth", YearMonth);
                // The padded level is the requested OutUPLevel_, written as a string and possibly
                // empty.
                dataOut().setValue("OutUPLevel_", dataIn().head().getString("OutUPLevel_"));
                dataOut().setValue("Num_", 0);
                dataOut().setValue("SpareNum_", 0);
                dataOut().setValue("Amount_", 0);
                dataOut().setValue("is_total", -1);
                if (allowViewProfit) {
                    dataOut().setValue("CostAmount_", 0);
                    dataOut().setValue("Profit_", 0);
                    dataOut().setValue("ProfitRate_", 0);
                }
                dataOut().post();
            }
        }
        dataOut().setSort("YearMonth");
        return true;
    }

    /**
     * Daily price-level report: merged by day and sorted, without padding.
     */
    public boolean downloadDay_ByCusLevel() throws WorkingException, DataValidateException {

        boolean allowViewProfit = AllowViewProfit.isOn(this);
        //出货
        downloadDayDetail_ByCusLevel("TranB1B", "TranB1H", allowViewProfit);
        //退货
        downloadDayDetail_ByCusLevel("TranB2B", "TranB2H", allowViewProfit);
        dataOut().setSort("TBDate_");
        return true;
    }

    public boolean download_ByPart() throws WorkingException, DataValidateException {
        // Outbound then returns merge into month rows before padding.
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        //出货
        downloadDetail_ByPart("TranB1B", "TranB1H", allowViewProfit);
        //退货
        downloadDetail_ByPart("TranB2B", "TranB2H", allowViewProfit);

        //没有出货记录也显示各月数据
        for (int i = 0; i <= dataIn().head().getFastDate("YearMonthEnd").subtract(Datetime.DateType.Month,
                dataIn().head().getFastDate("YearMonthBegin")); i++) {
            String YearMonth = dataIn().head().getFastDate("YearMonthBegin").inc(Datetime.DateType.Month, i).getYearMonth();
            if (!dataOut().locate("YearMonth", YearMonth)) {

                dataOut().append();
                dataOut().setValue("YearMonth", YearMonth);
                // Padded months repeat the request's part code and descriptive labels, the same
                // values downloadDetail_ByPart stamps on queried months.
                dataOut().setValue("PartCode_", dataIn().head().getString("PartCode_"));
                dataOut().setValue("DescSpec", dataIn().head().getString("DescSpec"));
                dataOut().setValue("Brand_", dataIn().head().getString("Brand_"));
                dataOut().setValue("PartClass", dataIn().head().getString("PartClass"));
                dataOut().setValue("Num_", 0);
                dataOut().setValue("SpareNum_", 0);
                dataOut().setValue("Amount_", 0);
                dataOut().setValue("is_total", -1);
                if (allowViewProfit) {
                    dataOut().setValue("CostAmount_", 0);
                    dataOut().setValue("Profit_", 0);
                    dataOut().setValue("ProfitRate_", 0);
                }
                dataOut().post();
            }

        }
        dataOut().setSort("YearMonth");
        return true;
    }

    //按货品获取相应的货品明细出货，无查看利润权限时不计算成本、毛利
    public boolean download_ByPartDetail() throws WorkingException, DataValidateException {
        // Lines from both table pairs are appended unformatted. A single pass over all rows then
        // finishes cost, profit, the free flag and the salesperson name, so each row is processed
        // exactly once.
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        //出货
        downloadByPartDetail("TranB1B", "TranB1H", allowViewProfit);
        //退货
        downloadByPartDetail("TranB2B", "TranB2H", allowViewProfit);

        // The currency is chosen once for all rows, either the requested one or the default.
        DataRow headIn = dataIn().head();
        //原币种换成系统本位币
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);

        dataOut().first();
        while (dataOut().fetch()) {
            if (allowViewProfit) {
                // CostAmount_ is formatted in the chosen currency before profit is taken from it,
                // so Profit_ uses the formatted cost.
                dataOut().setValue("CostAmount_", currencyRate.formatAmount(this,
                        currency,
                        dataOut().getDouble("CostAmount_")));
                // Line-level profit: Amount_ 80 and CostAmount_ 60 give Profit_ 20 and ProfitRate_
                // 25.
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0.0)
                    dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_") * 100, -1));
            }
            // IsFree_ is true only for a positive SpareNum_. 'A' type lines carry a negated
            // SpareNum_ and so read as false.
            dataOut().setValue("IsFree_", dataOut().getDouble("SpareNum_") > 0.0);
            String salesCode = dataOut().getString("SalesCode_");
            // The salesperson name comes from the customer's SalesCode_ as selected in the query.
            dataOut().setValue("SalesName_", UserList.getName(salesCode));
        }
        return true;
    }

    //按货品获取相应的货品明细出货
    private void downloadByPartDetail(String tableBName, String tableHName, boolean allowViewProfit) {
        // Line-level rows, optionally for one part, appended unchanged to dataOut() in date order.
        // download_ByPartDetail derives profit and names afterwards.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        if (headIn.hasValue("PartCode_")) {
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        }
        // The keyword search covers document number, quantity, prices, the customer short name and
        // the customer's salesperson code.
        if (headIn.hasValue("SearchText_")) {
            //按左边查询的关键字
            f.byLink(new String[]{"H.TBNo_", "B.Num_", "B.OriUP_", "B.CostUP_", "ci.ShortName_", "ci.SalesCode_"},
                    headIn.getString("SearchText_"));
        }
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // Only the customer side is checked for accreditation in this line-level query.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_) "
                    , "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("B.Final_", true);//已审核
        f.byParam("pi.UPControl_>=0");//放开ABC类商品历史查询
        // Customer code and name are aliased to CusCode_ and CusName_, and ci.SalesCode_ feeds
        // SalesName_ later.
        f.add("select H.TBDate_,H.TB_,H.TBNo_,ci.Code_ as CusCode_,ci.ShortName_ as CusName_,ci.SalesCode_,");
        f.add("B.GoodUP_,B.Discount_,B.OriUP_,B.Remark_,B.CostUP_,");
        // Without permission there is no CostAmount_ column, and download_ByPartDetail skips every
        // read of it under the same flag.
        if (allowViewProfit) {
            f.add("(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        f.add("(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        // H is the driving table here; the line table joins to it, the reverse of the grouped
        // helpers.
        f.add("from %s H", tableHName);
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", tableBName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_ ", "cusinfo");
        f.setOrderText("order by H.TBDate_");
        MysqlQuery ds = f.openReadonly();
        // appendDataSet adds rows after those already present, so return lines follow outbound
        // lines, each block in date order.
        dataOut().appendDataSet(ds);
    }

    //按客户分析查询中的收款调整
    private void downloadRARBDetail_ByCus(String CusCode) {
        // Monthly receipt adjustments for one customer from APDeptH, whose DeptCode_ holds the
        // customer code. Results merge into the month rows of download_ByCus.
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (dataIn().head().hasValue("YearMonthBegin"))
            f.byBetween("H.TBDate_", dataIn().head().getFastDate("YearMonthBegin"), dataIn().head().getFastDate("YearMonthEnd"));
        // Only 'RA' and 'RB' headers are read, matched on DeptCode_ rather than on a customer
        // field.
        f.byParam("H.TB_ in ('RA','RB')");
        //CusCode
        f.byField("H.DeptCode_", CusCode);
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }

        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // The final flag is taken from the header since this query has no line table.
        f.byField("H.Final_", true);//已审核
        f.add("select extract(year_month from H.TBDate_) as YearMonth,H.DeptCode_ as CusCode_,ci.ShortName_,");
        // 'RA' amounts add and every other type, here only 'RB', subtracts, so RA 500 and RB 120
        // in one month give AdjustAmount_ 380.
        f.add("sum(case H.TB_ when 'RA' then OriAmount_ else -OriAmount_ end) as AdjustAmount_");
        f.add("from %s H", "APDeptH");
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.DeptCode_", "cusinfo");
        f.setOrderText("group by extract(year_month from H.TBDate_), H.DeptCode_,ci.ShortName_");
        MysqlQuery cdsAmount = f.openReadonly();
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // A month with adjustments but no sales gets a new row with only YearMonth, CusCode_,
            // ShortName_ and AdjustAmount_. The padding loop in download_ByCus then treats that
            // month as present.
            if (!dataOut().locate("YearMonth", cdsAmount.getString("YearMonth"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                dataOut().setValue("AdjustAmount_", dataOut().getDouble("AdjustAmount_") + cdsAmount.getDouble("AdjustAmount_"));
            }
            dataOut().setValue("is_total", -1);
        }
    }

    //按出货单号查询
    private void downloadBySaleDetail(String tableBName, String tableHName) {
        // Report options are read once to decide whether unit prices may be shown.
        ReportOptions app = new ReportOptions(this);
        BuildQuery f = new BuildQuery(this);
        // Prices and amounts are copied only when the price display option is not upHide;
        // otherwise those output columns stay unset for every row.
        boolean ShowOutUP = app.getShowOutUP() != TUserUPControl.upHide;//获取是否允许查看单价

        f.byField("H.CorpNo_", getCorpNo());
        if (dataIn().head().hasValue("YearMonthBegin"))
            f.byBetween("H.TBDate_", dataIn().head().getFastDate("YearMonthBegin"), dataIn().head().getFastDate("YearMonthEnd"));
        // A requested SalesCode_ and the own-user restriction are both equality conditions on
        // H.SalesCode_.
        if (dataIn().head().hasValue("SalesCode_"))
            f.byField("H.SalesCode_", dataIn().head().getString("SalesCode_"));
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }
        if (PdmTools.enableUserAccredit(this)) {
            // Only the part side is checked for accreditation in this line listing.
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)"
                    , "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("H.Final_", 1);//已审核
        f.add("select H.TBDate_,H.TBNo_,B.It_,B.PartCode_,B.Desc_,B.Spec_,B.Num_,");
        f.add("B.GoodUP_,B.Discount_,B.OriUP_,B.OriAmount_,B.SpareNum_,B.Remark_ from %s H", tableHName);
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", tableBName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_ ", "cusinfo");
        f.setOrderText("order by H.TBDate_ desc");
        // After openReadonly, rows are read from f.dataSet() and copied field by field so the
        // price columns can be left out.
        f.openReadonly();
        while (f.dataSet().fetch()) {
            dataOut().append();
            dataOut().setValue("TBDate_", f.dataSet().getFastDate("TBDate_"));
            dataOut().setValue("TBNo_", f.dataSet().getString("TBNo_"));
            dataOut().setValue("It_", f.dataSet().getInt("It_"));
            dataOut().setValue("PartCode_", f.dataSet().getString("PartCode_"));
            dataOut().setValue("Desc_", f.dataSet().getString("Desc_"));
            dataOut().setValue("Spec_", f.dataSet().getString("Spec_"));
            dataOut().setValue("Num_", f.dataSet().getDouble("Num_"));
            // The same ShowOutUP decision applies to every row of both table pairs.
            if (ShowOutUP) {
                dataOut().setValue("GoodUP_", f.dataSet().getDouble("GoodUP_"));
                dataOut().setValue("Discount_", f.dataSet().getDouble("Discount_"));
                dataOut().setValue("OriUP_", f.dataSet().getDouble("OriUP_"));
                dataOut().setValue("OriAmount_", f.dataSet().getDouble("OriAmount_"));
            }
            dataOut().setValue("SpareNum_", f.dataSet().getDouble("SpareNum_"));
            dataOut().setValue("Remark_", f.dataSet().getString("Remark_"));
        }
    }

    private void downloadBySalesRARBDetail() {
        // Adjustment lines from APDeptH/APDeptB in the month range, shaped like sale lines so the
        // three passes of download_BySaleDetail share columns.
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (dataIn().head().hasValue("YearMonthBegin"))
            f.byBetween("H.TBDate_", dataIn().head().getFastDate("YearMonthBegin"), dataIn().head().getFastDate("YearMonthEnd"));
        // Only 'RA' and 'RB' documents are listed; no customer filter is applied here.
        f.byParam("H.TB_ in ('RA','RB')");
        if (dataIn().head().hasValue("SalesCode_"))
            f.byField("H.SalesCode_", dataIn().head().getString("SalesCode_"));
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }

        f.byField("H.Final_", true);//已审核
        f.add("select H.TBDate_,H.TBNo_,B.It_,B.OriAmount_,B.Subject_,B.Remark_");
        f.add("from %s H", "APDeptH");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "APDeptB");
        f.setOrderText("order by H.TBDate_ desc");
        f.openReadonly();
        while (f.dataSet().fetch()) {
            dataOut().append();
            dataOut().setValue("TBDate_", f.dataSet().getFastDate("TBDate_"));
            dataOut().setValue("TBNo_", f.dataSet().getString("TBNo_"));
            dataOut().setValue("It_", f.dataSet().getInt("It_"));
            // Subject_ is written into Desc_ so adjustment lines fill the description column used
            // by sale lines.
            dataOut().setValue("Desc_", f.dataSet().getString("Subject_"));
            dataOut().setValue("OriAmount_", f.dataSet().getDouble("OriAmount_"));
            dataOut().setValue("Remark_", f.dataSet().getString("Remark_"));
        }
    }

    /**
     * Appends outbound lines, then return lines, then adjustment lines, each block newest first.
     * Nothing is merged or re-sorted across blocks.
     */
    public boolean download_BySaleDetail() {

        //出货
        downloadBySaleDetail("TranB1B", "TranB1H");
        //退货
        downloadBySaleDetail("TranB2B", "TranB2H");
        //销售收款调整
        downloadBySalesRARBDetail();
        return true;
    }

    //分析报表2，本期出货统计退货(按货品类别)
    public boolean download_ByBCAGClass() {
        // Running totals over all merged class rows, used both for the shares and for the total
        // row.
        double TNum = 0, TAmount = 0;

        // Both passes merge by class label, so a class present in both shows net quantity and
        // amount.
        downloadDetail_ByBCAGClass("TranB1B", "TranB1H");
        downloadDetail_ByBCAGClass("TranB2B", "TranB2H");

        // The first walk only sums. Shares need the grand totals, so they are written in a second
        // walk.
        dataOut().first();
        while (dataOut().fetch()) {
            TNum += dataOut().getDouble("Num_");
            TAmount += dataOut().getDouble("OriAmount_");
        }

        dataOut().first();
        while (dataOut().fetch()) {
            // Shares are percentage text in '0.##' format, so Num_ 30 out of TNum 120 gives '25'.
            // A zero total leaves the share unset instead of dividing by zero.
            if (TNum != 0) {
                String numRate = Utils.formatFloat("0.##", dataOut().getDouble("Num_") / TNum * 100);
                dataOut().setValue("NumRate", numRate);
            }
            if (TAmount != 0) {
                String amountRate = Utils.formatFloat("0.##", dataOut().getDouble("OriAmount_") / TAmount * 100);
                dataOut().setValue("AmountRate", amountRate);
            }
        }

        // The total row is added only when at least one class row exists. It carries no shares and
        // no is_total value.
        dataOut().first();
        if (!dataOut().eof()) {
            dataOut().append();
            // The total row's label goes into Class_, the column that holds class names.
            dataOut().setValue("Class_", "合计：");
            dataOut().setValue("Num_", TNum);
            dataOut().setValue("OriAmount_", TAmount);
        }
        return true;
    }

    //按类别查询
    private void downloadDetail_ByBCAGClass(String tableBName, String tableHName) {
        // Class totals limited to 'BC' and 'AG' documents. The label depth and grouping follow
        // which class levels the request fills.
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (dataIn().head().hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", dataIn().head().getFastDate("TBDate_From"), dataIn().head().getFastDate("TBDate_To"));
        // The type filter applies to both table pairs, so each pass keeps only those two types.
        f.byParam("h.TB_ in ('BC', 'AG')");

        if (dataIn().head().hasValue("Class1_"))
            f.byField("pi.Class1_", dataIn().head().getString("Class1_"));
        if (dataIn().head().hasValue("Class2_"))
            f.byField("pi.Class2_", dataIn().head().getString("Class2_"));
        if (dataIn().head().hasValue("Class3_"))
            f.byField("pi.Class3_", dataIn().head().getString("Class3_"));

        if (dataIn().head().hasValue("Currency_"))
            f.byField("H.Currency_", dataIn().head().getString("Currency_"));
        //CusType 客户类别
        if (dataIn().head().hasValue("CusType_"))
            f.byField("c.CusType_", dataIn().head().getString("CusType_"));
        // CusCode_ matches the customer record's code, joined through alias c.
        if (dataIn().head().hasValue("CusCode_"))
            f.byField("c.Code_", dataIn().head().getString("CusCode_"));

        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_) "
                    , "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_) "
                    , "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("B.Final_", true);//已审核
        // Label depth follows the request. Class2_ or Class3_ joins all three levels with '-', so
        // Class1_ 'A', Class2_ 'B' and an empty Class3_ give 'A-B'. Class1_ alone gives two
        // levels, and none gives Class1_ only.
        if (dataIn().head().hasValue("Class3_") || dataIn().head().hasValue("Class2_")) {
            f.add("select concat(pi.Class1_,case when pi.Class2_<>'' then '-' else '' end,pi.Class2_,case when pi.Class3_ <>'' then '-' else '' end,pi.Class3_) as Class_,");
        } else if (dataIn().head().hasValue("Class1_")) {
            f.add("select concat(pi.Class1_,case when pi.Class2_<>'' then '-' else '' end,pi.Class2_) as Class_,");
        } else {
            f.add("select pi.Class1_ as Class_,");
        }
        //扣除退货
        f.add("sum(case when left(H.TB_,1)='A' then -(B.Num_)");
        f.add("else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -b.OriAmount_");
        f.add("else b.OriAmount_ end) as OriAmount_ ");
        f.add("from %s B inner join %s H", tableBName, tableHName);
        f.add("on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        f.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_ ", "cusinfo");
        // The grouping is picked to match the label depth. The checks run from shallow to deep, so
        // the deepest matching grouping is the one set last.
        if (dataIn().head().hasValue("Class1_"))
            f.setOrderText("group by pi.Class1_,pi.Class2_");
        if (dataIn().head().hasValue("Class2_") || dataIn().head().hasValue("Class3_"))
            f.setOrderText("group by pi.Class1_,pi.Class2_,pi.Class3_");
        if (!dataIn().head().hasValue("Class1_") && !dataIn().head().hasValue("Class2_") && !dataIn().head().hasValue("Class3_"))
            f.setOrderText("group by pi.Class1_");
        MysqlQuery cdsAmount = f.openReadonly();
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // Rows merge on the label text, so identical labels from the two passes add together.
            if (!dataOut().locate("Class_", cdsAmount.getString("Class_"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("OriAmount_", dataOut().getDouble("OriAmount_") + cdsAmount.getDouble("OriAmount_"));
            }
        }
    }

    // 转义字符串中的引号与反斜杠，避免拼入SQL时被注入
    private static String escapeSql(String value) {
        // null is returned as null. Otherwise backslashes are doubled, then single quotes are
        // doubled, so it's becomes it''s and a\b becomes a\\b, keeping the value inside a quoted
        // SQL literal.
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns the distinct Class2_ values under the requested Class1_ for this company, appended
     * to dataOut().
     */
    public boolean GetClass2() {
        String AClass1 = dataIn().head().getString("Class1_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // Only the class value passes through escapeSql; the company number is formatted in
        // directly.
        cdsTmp.add("select distinct Class2_ from %s where Class1_=N'%s' and CorpNo_=%s",
                "PartInfo", escapeSql(AClass1), this.getCorpNo());
        cdsTmp.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Returns the distinct Class3_ values under the requested Class1_ and Class2_ for this
     * company.
     */
    public boolean GetClass3() {
        String class1 = dataIn().head().getString("Class1_");
        String class2 = dataIn().head().getString("Class2_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select distinct pi.Class3_ from %s pi", "PartInfo");
        // Both class values pass through escapeSql before being placed inside N'' literals.
        cdsTmp.add("where pi.CorpNo_=N'%s' and pi.Class1_=N'%s' and pi.Class2_=N'%s'",
                this.getCorpNo(), escapeSql(class1), escapeSql(class2));
        cdsTmp.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * 按品牌查询
     */
    public boolean download_ByCountBrand() throws WorkingException, DataValidateException {
        // Grand totals over the merged brand rows, computed before any sorting.
        double TNum = 0, TAmount = 0, TCostAmount = 0;
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        // Outbound tables are queried only when TB_ is BC. The returns pair is queried for any
        // TB_, so BE or another value yields return rows only.
        if (dataIn().head().getString("TB_").equals(TBType.BC.name()))
            downloadDetail_ByCountBrand("TranB1B", "TranB1H", allowViewProfit); //出货
        downloadDetail_ByCountBrand("TranB2B", "TranB2H", allowViewProfit); //退货
        dataOut().first();
        // Cost totals are summed whether or not profit is allowed, but they are written out only
        // with permission.
        while (dataOut().fetch()) {
            TNum += dataOut().getDouble("Num_");
            TAmount += dataOut().getDouble("Amount_");
            TCostAmount += dataOut().getDouble("CostAmount_");
        }
        // Sort is optional. 'Amount', 'Profit' and 'ProfitRate' each sort that column descending;
        // any other value keeps query order.
        if (dataIn().head().hasValue("Sort")) {
            if ("Amount".equals(dataIn().head().getString("Sort")))
                dataOut().setSort("Amount_ DESC");
            else if ("Profit".equals(dataIn().head().getString("Sort")))
                dataOut().setSort("Profit_ DESC");
            else if ("ProfitRate".equals(dataIn().head().getString("Sort")))
                dataOut().setSort("ProfitRate_ DESC");
        }
        dataOut().first();
        // The total row is appended after sorting, so it ends up after the sorted brand rows.
        if (!dataOut().eof()) {
            dataOut().append();
            dataOut().setValue("Brand_", "合计：");
            dataOut().setValue("Num_", TNum);
            dataOut().setValue("Amount_", TAmount);
            if (allowViewProfit) {
                dataOut().setValue("CostAmount_", TCostAmount);
                dataOut().setValue("Profit_", TAmount - TCostAmount);
                // Total rate uses the grand totals: TAmount 1000 and TCostAmount 700 give Profit_
                // 300 and ProfitRate_ 30.
                if (TAmount != 0)
                    dataOut().setValue("ProfitRate_", Utils.roundTo((dataOut().getDouble("Profit_") / TAmount * 100), -1));
            }
            // 0 marks the summary row, setting it apart from the -1 detail rows.
            dataOut().setValue("is_total", 0);
        }
        return true;
    }

    //按品牌查询
    private void downloadDetail_ByCountBrand(String tableBName, String tableHName, boolean allowViewProfit)
            throws WorkingException, DataValidateException {
        // Brand totals for the selected document family, merged by brand across both table pairs
        // for download_ByCountBrand.
        DataRow headIn = dataIn().head();
        String TB = headIn.getString("TB_");
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("YearMonthBegin"))
            f.byBetween("H.TBDate_", headIn.getFastDate("YearMonthBegin"), headIn.getFastDate("YearMonthEnd"));
        // BC keeps 'BC' and 'AG' documents, and BE keeps 'BE' and 'AI'. Any other TB_ adds no type
        // filter.
        if (TB.equals(TBType.BC.name()))
            f.byParam("h.TB_ in ('BC','AG')");
        if (TB.equals(TBType.BE.name()))
            f.byParam("h.TB_ in ('BE','AI')");
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        // An optional salesperson filter, stacked on the own-user restriction like in other
        // helpers.
        if (headIn.hasValue("SalesCode_"))
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("Currency_"))
            f.byField("h.Currency_", headIn.getString("Currency_"));

        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_) "
                    , "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)"
                    , "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("B.Final_", true);//已审核
        f.add("select pi.Brand_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_,");
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_ from %s B", tableBName);
        f.add("inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tableHName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_=h.CusCode_ ", "cusinfo");
        // order by 2 sorts by the second select column, Amount_, descending. Grouping is per
        // brand.
        f.setOrderText("group by pi.Brand_ order by 2 desc");
        MysqlQuery ds = f.openReadonly();

        //金额由原币种转为系统本位币
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);

        ds.first();
        while (ds.fetch()) {
            // Brand is the merge key, so a brand present in both passes gets returns added into
            // its outbound totals.
            if (!dataOut().locate("Brand_", ds.getString("Brand_"))) {
                dataOut().append().current().copyValues(ds.current());
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + ds.getDouble("Num_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + ds.getDouble("Amount_"));
                if (allowViewProfit)
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this,
                            currency,
                            dataOut().getDouble("CostAmount_") + ds.getDouble("CostAmount_")));
            }
            // Profit and rate are refreshed on every fetch so they reflect the merged totals.
            if (allowViewProfit) {
                dataOut().setValue("Profit_", (dataOut().getDouble("Amount_")) - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0.0)
                    dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_") * 100, -1));
            }
            dataOut().setValue("is_total", -1);
        }
    }

    //按品牌查询
    public boolean download_ByCountBrandDetail() throws WorkingException, DataValidateException {
        // As in download_ByCountBrand, outbound lines are read only for BC, while return lines are
        // always read.
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        if (dataIn().head().getString("TB_").equals(TBType.BC.name()))
            downloadDetail_ByCountBrandDetail("TranB1B", "TranB1H", allowViewProfit);//出货
        downloadDetail_ByCountBrandDetail("TranB2B", "TranB2H", allowViewProfit);//退货

        // Sorted by date, then by Amount_ descending within a date.
        dataOut().setSort("TBDate_", "Amount_ DESC");
        return true;
    }

    //按品牌明细查询
    private void downloadDetail_ByCountBrandDetail(String tableBName, String tableHName, boolean allowViewProfit)
            throws WorkingException, DataValidateException {
        // Line-level rows for one brand and document family, appended to dataOut() and then given
        // formatted cost and a profit rate.
        DataRow headIn = dataIn().head();
        String TB = headIn.getString("TB_");

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        // The date range is applied unconditionally, so YearMonthBegin and YearMonthEnd are
        // required here.
        f.byBetween("H.TBDate_", headIn.getFastDate("YearMonthBegin"), headIn.getFastDate("YearMonthEnd"));
        if (TB.equals(TBType.BC.name()))
            f.byParam("h.TB_ in ('BC','AG')");
        if (TB.equals(TBType.BE.name()))
            f.byParam("h.TB_ in ('BE','AI')");
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }
        // The brand filter is also unconditional; this detail view always targets one Brand_.
        f.byField("pi.Brand_", headIn.getString("Brand_"));
        // CheckTest_ is a keyword matched by byLink across line fields and the part's ModelCode_.
        if (headIn.hasValue("CheckTest_"))
            f.byLink(new String[]{"b.TBNo_", "b.PartCode_", "b.Desc_", "b.Spec_",
                    "b.OriAmount_", "b.Unit_", "b.Num_", "b.Discount_", "b.OriUP_",
                    "b.CostUP_", "pi.ModelCode_"}, headIn.getString("CheckTest_"));
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));

        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_) "
                    , "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)"
                    , "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("B.Final_", true);//已审核
        f.add("select h.TBDate_,ci.ShortName_ as CusName_,b.TBNo_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        // Profit_ comes straight from the line table, unlike other reports that compute it from
        // amount and cost.
        f.add("b.Profit_,b.Discount_,b.OriUP_,b.CostUP_,pi.Brand_,pi.ModelCode_,");
        // For BE, the card holder's name is added as VipName_.
        if (TB.equals(TBType.BE.name()))
            f.add("v.Name_ as VipName_,");
        // Amount_ excludes spare units: Num_ 10, SpareNum_ 2 and OriUP_ 5 give 40, negated for 'A'
        // types.
        f.add("(case when left(H.TB_,1)='A' then -(B.Num_-B.SpareNum_)*B.OriUP_");
        f.add("else (B.Num_-B.SpareNum_)*B.OriUP_ end) as Amount_,");
        if (allowViewProfit) {
            f.add("(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        f.add("(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tableBName, tableHName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        f.add("inner join %s ci on ci.CorpNo_=h.CorpNo_ and ci.Code_=h.CusCode_ ", "cusinfo");
        // The vipcard join is an inner join, so for BE only documents whose CardNo_ matches a card
        // appear.
        if (TB.equals(TBType.BE.name()))
            f.add("inner join %s v on h.CorpNo_=v.CorpNo_ and h.CardNo_=v.Code_ ", "vipcard");

        f.setOrderText("order by h.TBDate_");
        MysqlQuery ds = f.openReadonly();
        // Rows are appended after any rows an earlier pass left.
        dataOut().appendDataSet(ds);

        //原币种换成系统本位币
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);

        // The loop walks all of dataOut(), including rows from an earlier pass. When this helper
        // runs twice, the first pass's rows go through formatAmount and the rate again.
        dataOut().first();
        while (dataOut().fetch()) {
            if (allowViewProfit) {
                dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency, dataOut().getDouble("CostAmount_")));
                // The rate uses the line's stored Profit_ against the computed Amount_, so Profit_
                // 8 on Amount_ 40 gives 20. A zero amount, such as an all-spare line, is skipped.
                if (dataOut().getDouble("Amount_") != 0.0)
                    dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_") * 100, -1));
            }
        }
    }
}
