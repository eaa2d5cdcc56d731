/*
 * Builds a sales analysis grouped by product category from sales orders, outbound deliveries and
 * sales returns. download runs the order, outbound and return aggregate queries into one shared
 * DataSet keyed by ClassName, then adds a row for each known category that had no matching
 * documents, and sorts by Amount_. downloadDetail returns line-level outbound and return rows
 * under a similar filter set. Every query filters by company, final lines and optional customer,
 * brand, category, currency, customer type and area. Where the user options apply, queries are
 * also limited to the user's own sales, recent history and accredited customer and part types.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.PdmTools;

@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class SvrClassAnalysis implements IService {
    /**
     * Injected shared rate service, used in download for the fallback currency and for formatting
     * accumulated cost amounts when outbound and return rows merge.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Needs BeginDate_, EndDate_ and a Field_ of Class1_, Class2_ or Class3_, otherwise the first
     * helper throws WorkingException before any category list is fetched. enableViewCost decides
     * whether CostAmount_, Profit_ and ProfitRate_ are produced at all.
     */
    public DataSet download(IHandle handle, DataRow headIn)
            throws WorkingException, DataValidateException {
        // 允许查看成本
        boolean enableViewCost = AllowViewProfit.isOn(handle);

        // Shared accumulator: order rows are appended first, then outbound and return sums are
        // added into rows with the same ClassName, so the call order above fixes which columns a
        // row starts with.
        DataSet dataOut = new DataSet();

        // 销售订单
        downloadDetail_ByODClass(handle, headIn, dataOut, "OrdB", "OrdH");
        // 销售出库
        downloadDetail_ByClass(handle, headIn, dataOut, "TranB1B", "TranB1H",
                enableViewCost);
        // 销售退货
        downloadDetail_ByClass(handle, headIn, dataOut, "TranB2B", "TranB2H",
                enableViewCost);

        // Picks the category-name source for the chosen level: level 1 comes from the remote admin
        // service and names its column Name_, so classField is switched to read that column;
        // levels 2 and 3 are narrowed by the parent categories sent in headIn.
        String classField = headIn.getString("Field_");
        DataSet cdsClassName;
        if ("Class1_".equals(classField)) {
            cdsClassName = AdminServices.SvrPartClass.GetNameList
                    .callRemote(new CenterToken(handle), new DataRow())
                    .dataOut();
            classField = "Name_";
        } else if ("Class2_".equals(classField)) {
            cdsClassName = PdmServices.TAppPartClass.GetClass2List
                    .callLocal(handle,
                            DataRow.of("Class1_", headIn.getString("Class1_")))
                    .dataOut();
        } else {
            cdsClassName = PdmServices.TAppPartClass.GetClass3List
                    .callLocal(handle,
                            DataRow.of("Class1_", headIn.getString("Class1_"),
                                    "Class2_", headIn.getString("Class2_")))
                    .dataOut();
        }
        // Blank names become "(空)", matching the label the SQL gives uncategorised parts, so they
        // locate the same row; a name is appended only when no aggregate row already exists,
        // giving categories without documents an empty row.
        while (cdsClassName.fetch()) {
            // 所有没有分类的用（空）代替
            if (Utils.isEmpty(cdsClassName.getString(classField)))
                cdsClassName.setValue(classField, "(空)");
            if (!dataOut.locate("ClassName",
                    cdsClassName.getString(classField)))
                dataOut.append().setValue("ClassName",
                        cdsClassName.getString(classField));
        }
        // Rows are ordered by net sales amount, largest first.
        dataOut.setSort("Amount_ DESC");
        return dataOut.setState(1);
    }

    /**
     * Unlike download, this needs no dates or Field_: the detail query drops the date filter when
     * either date is empty and never calls getClassField.
     */
    public DataSet downloadDetail(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // 销售出库
        download_TBDetail(handle, headIn, dataOut, "TranB1B", "TranB1H");
        // 销售退货
        download_TBDetail(handle, headIn, dataOut, "TranB2B", "TranB2H");
        return dataOut.setState(1);
    }

    /**
     * Appends one output row per final document line of the given body/head table pair, with
     * quantity and amount split into outbound and returned columns.
     */
    private void download_TBDetail(IHandle handle, DataRow headIn,
                                   DataSet dataOut, String tableBName, String tableHName) {
        BuildQuery bq = new BuildQuery(handle);
        bq.byField("b.CorpNo_", handle.getCorpNo());
        // 获取开始日期结束日期
        String beginDate = headIn.getString("BeginDate_");
        String endDate = headIn.getString("EndDate_");
        // The date range is applied only when both dates are non-empty; if either is missing, no
        // date restriction is added.
        if (!("".equals(beginDate) || "".equals(endDate)))
            bq.byBetween("h.TBDate_", beginDate, endDate);
        // 客户代码
        if (headIn.hasValue("CusCode_"))
            bq.byField("h.CusCode_", headIn.getString("CusCode_"));
        // 展示本人客户单据
        if (!ShowAllCus.isOn(handle))
            bq.byField("h.SalesCode_", handle.getUserCode());
        // 商品编码分类
        if (headIn.hasValue("Class1_"))
            bq.byField("pi.Class1_", headIn.getString("Class1_"));
        // "(空)" is the label for uncategorised parts, so it is turned into a test that matches
        // both NULL and empty-string categories.
        if (headIn.hasValue("Class2_")) {
            if ("(空)".equals(headIn.getString("Class2_")))
                bq.byParam("ifnull(pi.Class2_,'')=''");
            else
                bq.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            if ("(空)".equals(headIn.getString("Class3_")))
                bq.byParam("ifnull(pi.Class3_,'')=''");
            else
                bq.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("Brand_"))
            bq.byField("pi.Brand_", headIn.getString("Brand_"));
        // 币别
        if (headIn.hasValue("Currency_"))
            bq.byField("h.Currency_", headIn.getString("Currency_"));
        // 客户分类
        if (headIn.hasValue("CusType_"))
            bq.byField("ci.CusType_", headIn.getString("CusType_"));
        //地区
        if (headIn.hasValue("Area1_"))
            bq.byField("ci.Area1_", headIn.getString("Area1_"));
        if (headIn.hasValue("Area2_"))
            bq.byField("ci.Area2_", headIn.getString("Area2_"));
        if (headIn.hasValue("Area3_"))
            bq.byField("ci.Area3_", headIn.getString("Area3_"));
        // isHideHistoryData fills days; when it returns true, documents older than today minus
        // that many days are excluded, e.g. days = 90 keeps only the last 90 days.
        Variant days = new Variant();
        if (HideHistory.isHideHistoryData(handle, days))
            bq.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -days.getInt())));
        // Accreditation check: the customer's and the part's ObjType_ must each start with one of
        // the user's ObjCode_ values, since left(ObjType_, length(ObjCode_)) = ObjCode_ is a
        // prefix test; ObjCode_ "01" admits ObjType_ "0102".
        if (PdmTools.enableUserAccredit(handle)) {
            bq.byParam(
                    String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                            "UserAccredit", handle.getCorpNo(),
                            handle.getUserCode()));
            bq.byParam(
                    String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                            "UserAccredit", handle.getCorpNo(),
                            handle.getUserCode()));
        }

        bq.byField("b.Final_", true);
        bq.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.GoodUP_,b.Discount_,b.OriUP_,");
        // A head TB_ starting with 'A' marks a return line: its quantity and amount go to
        // BackNum_/BackAmount_ with zeros in the outbound columns, and every other line fills the
        // outbound columns instead.
        bq.add("(case when left(h.TB_,1)='A' then 0 else b.Num_ end) as OutNum_,");
        bq.add("(case when left(h.TB_,1)='A' then b.Num_ else 0 end) as BackNum_,");
        bq.add("(case when left(h.TB_,1)='A' then 0 else b.OriAmount_ end) as OutAmount_,");
        bq.add("(case when left(h.TB_,1)='A' then b.OriAmount_ else 0 end) as BackAmount_");
        bq.add("from %s b inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", tableBName, tableHName);
        bq.add("inner join %s ci on ci.CorpNo_=h.CorpNo_ and ci.Code_=h.CusCode_", "cusinfo");
        bq.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        // Every result row is copied as-is, so output rows are the outbound table's rows followed
        // by the return table's rows.
        MysqlQuery cds = bq.openReadonly();
        cds.first();
        while (!cds.eof()) {
            dataOut.append().current().copyValues(cds.current());
            cds.next();
        }
    }

    // 按销售订单汇总各分类的数量与金额
    private void downloadDetail_ByODClass(IHandle handle, DataRow headIn,
                                          DataSet dataOut, String tableBName, String tableHName) throws WorkingException {
        // Sums order lines per category; dates are mandatory here and a missing one throws before
        // any query runs.
        BuildQuery bq = new BuildQuery(handle);
        bq.byField("H.CorpNo_", handle.getCorpNo());

        String beginDate = headIn.getString("BeginDate_");
        if (Utils.isEmpty(beginDate)) {
            throw new WorkingException("起始日期不允许为空！");
        }
        String endDate = headIn.getString("EndDate_");
        if (Utils.isEmpty(endDate)) {
            throw new WorkingException("截止日期不允许为空！");
        }
        bq.byBetween("H.TBDate_", beginDate, endDate);

        if (headIn.hasValue("CusCode_"))
            bq.byField("H.CusCode_", headIn.getString("CusCode_"));

        if (!ShowAllCus.isOn(handle))
            bq.byField("H.SalesCode_", handle.getUserCode());
        if (headIn.hasValue("Currency_"))
            bq.byField("H.Currency_", headIn.getString("Currency_"));
        // 品牌
        if (headIn.hasValue("Brand_"))
            bq.byField("pi.Brand_", headIn.getString("Brand_"));
        // 分类
        if (headIn.hasValue("Class1_"))
            bq.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_")) {
            if ("(空)".equals(headIn.getString("Class2_")))
                bq.byParam("ifnull(pi.Class2_,'')=''");
            else
                bq.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        // 客户地区
        if (headIn.hasValue("CusType_"))
            bq.byField("c.CusType_", headIn.getString("CusType_"));
        if (headIn.hasValue("Area1_"))
            bq.byField("c.Area1_", headIn.getString("Area1_"));
        if (headIn.hasValue("Area2_"))
            bq.byField("c.Area2_", headIn.getString("Area2_"));
        if (headIn.hasValue("Area3_"))
            bq.byField("c.Area3_", headIn.getString("Area3_"));

        Variant days = new Variant();
        if (HideHistory.isHideHistoryData(handle, days))
            bq.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -days.getInt())));
        if (PdmTools.enableUserAccredit(handle)) {
            bq.byParam(
                    String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_) ",
                            "UserAccredit", handle.getCorpNo(),
                            handle.getUserCode()));
            bq.byParam(
                    String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                            "UserAccredit", handle.getCorpNo(),
                            handle.getUserCode()));
        }
        bq.byField("B.Final_", true);
        // Field_ is validated before being formatted into the SQL, so only the three known column
        // names ever reach the select and group by.
        String classField = getClassField(headIn);
        // NULL or empty categories are labelled "(空)" so they match the blank-name rows added
        // later in download.
        bq.add("select (case when ifnull(pi.%s,'')='' then '(空)' else pi.%s end) as ClassName,",
                classField, classField);
        bq.add("sum(B.Num_) as ODNum_,sum(B.OriAmount_) as ODAmount_,");
        // For lines with Finish_ = 2 the remaining quantity Num_ - OutNum_ goes to FinishNum_,
        // valued at OriUP_, and Finish_ = 0 lines go to NotFNum_; e.g. Num_ 10, OutNum_ 4, OriUP_
        // 5 gives 6 and 30.
        bq.add("sum(case when B.Finish_=2 then B.Num_-B.OutNum_ else 0 end) as FinishNum_,");
        bq.add("sum(case when B.Finish_=2 then (B.Num_-B.OutNum_)*B.OriUP_ else 0 end) as FinishAmount_,");
        bq.add("sum(case when B.Finish_=0 then B.Num_-B.OutNum_ else 0 end) as NotFNum_,");
        bq.add("sum(case when B.Finish_=0 then (B.Num_-B.OutNum_)*B.OriUP_ else 0 end) as NotFAmount_");
        bq.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", tableBName, tableHName);
        bq.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        bq.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_ ", "cusinfo");

        // Grouping is passed through setOrderText; it groups on the raw column, so NULL and '' can
        // form separate groups that both carry the "(空)" label.
        bq.setOrderText(String.format("group by pi.%s", classField));
        MysqlQuery cds = bq.openReadonly();

        cds.first();
        while (cds.fetch()) {
            // Rows sharing a ClassName, such as those two "(空)" groups, are merged by adding each
            // order column into the existing row.
            if (!dataOut.locate("ClassName", cds.getString("ClassName"))) {
                dataOut.append().current().copyValues(cds.current());
            } else {
                dataOut.setValue("ODNum_", dataOut.getDouble("ODNum_") + cds.getDouble("ODNum_"));
                dataOut.setValue("ODAmount_", dataOut.getDouble("ODAmount_") + cds.getDouble("ODAmount_"));
                dataOut.setValue("FinishNum_", dataOut.getDouble("FinishNum_") + cds.getDouble("FinishNum_"));
                dataOut.setValue("FinishAmount_", dataOut.getDouble("FinishAmount_") + cds.getDouble("FinishAmount_"));
                dataOut.setValue("NotFNum_", dataOut.getDouble("NotFNum_") + cds.getDouble("NotFNum_"));
                dataOut.setValue("NotFAmount_", dataOut.getDouble("NotFAmount_") + cds.getDouble("NotFAmount_"));
            }
        }
    }

    // 按出库或退货获取时，增加成本总额
    private void downloadDetail_ByClass(IHandle handle, DataRow headIn,
                                        DataSet dataOut, String tableBName, String tableHName,
                                        boolean enableViewCost) throws WorkingException, DataValidateException {
        // Sums outbound or return lines per category with returns negated, so merging both tables
        // into the same rows yields net figures.
        BuildQuery bq = new BuildQuery(handle);
        bq.byField("H.CorpNo_", handle.getCorpNo());
        String beginDate = headIn.getString("BeginDate_");
        if (Utils.isEmpty(beginDate)) {
            throw new WorkingException("起始日期不允许为空！");
        }
        String endDate = headIn.getString("EndDate_");
        if (Utils.isEmpty(endDate)) {
            throw new WorkingException("截止日期不允许为空！");
        }
        bq.byBetween("H.TBDate_", beginDate, endDate);
        // 客户代码
        if (headIn.hasValue("CusCode_"))
            bq.byField("H.CusCode_", headIn.getString("CusCode_"));
        // 展示本人客户单据
        if (!ShowAllCus.isOn(handle))
            bq.byField("H.SalesCode_", handle.getUserCode());
        // 币别
        if (headIn.hasValue("Currency_"))
            bq.byField("H.Currency_", headIn.getString("Currency_"));
        // 品牌
        if (headIn.hasValue("Brand_"))
            bq.byField("pi.Brand_", headIn.getString("Brand_"));
        // 分类
        if (headIn.hasValue("Class1_"))
            bq.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_")) {
            if ("(空)".equals(headIn.getString("Class2_")))
                bq.byParam("ifnull(pi.Class2_,'')=''");
            else
                bq.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        // 客户地区
        if (headIn.hasValue("CusType_"))
            bq.byField("c.CusType_", headIn.getString("CusType_"));
        if (headIn.hasValue("Area1_"))
            bq.byField("c.Area1_", headIn.getString("Area1_"));
        if (headIn.hasValue("Area2_"))
            bq.byField("c.Area2_", headIn.getString("Area2_"));
        if (headIn.hasValue("Area3_"))
            bq.byField("c.Area3_", headIn.getString("Area3_"));

        Variant days = new Variant();
        if (HideHistory.isHideHistoryData(handle, days))
            bq.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -days.getInt())));
        if (PdmTools.enableUserAccredit(handle)) {
            bq.byParam(
                    String.format("exists(select ObjCode_ from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_) ",
                            "UserAccredit", handle.getCorpNo(),
                            handle.getUserCode()));
            bq.byParam(
                    String.format("exists(select ObjCode_ from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                            "UserAccredit", handle.getCorpNo(),
                            handle.getUserCode()));
        }
        bq.byField("B.Final_", true);
        String classField = getClassField(headIn);
        bq.add("select (case when ifnull(pi.%s,'')='' then '(空)' else pi.%s end) as ClassName,",
                classField, classField);
        // Cost is Num_ * CostUP_ / ExRate_, negated for returns; e.g. 3 units at cost 20 with rate
        // 2 give 30. The column is omitted entirely when cost viewing is off.
        if (enableViewCost) {
            bq.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_ ");
            bq.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        // Return lines (TB_ starting with 'A') are subtracted, so a category with 10 delivered and
        // 2 returned ends with Num_ 8 after both calls.
        bq.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        bq.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        bq.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        bq.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", tableBName, tableHName);
        bq.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        bq.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_ ", "cusinfo");
        bq.setOrderText(String.format("group by pi.%s", classField));

        MysqlQuery cds = bq.openReadonly();
        // Currency is only used to format CostAmount_ when rows merge; it falls back to the
        // company's default currency when none is requested.
        String Currency;
        if (headIn.hasValue("Currency_"))
            Currency = headIn.getString("Currency_");
        else
            Currency = currencyRate.getDefaultCurrency(handle);
        cds.first();
        // Each category row from this query either starts a new output row or is added into the
        // row already created by the order query or the outbound call.
        while (cds.fetch()) {
            // 查找合并列是否存在
            if (!dataOut.locate("ClassName", cds.getString("ClassName")))
                dataOut.append().current().copyValues(cds.current());
            else {
                dataOut.setValue("Num_", dataOut.getDouble("Num_") + cds.getDouble("Num_"));
                dataOut.setValue("SpareNum_", dataOut.getDouble("SpareNum_") + cds.getDouble("SpareNum_"));
                dataOut.setValue("Amount_", dataOut.getDouble("Amount_") + cds.getDouble("Amount_"));
                if (enableViewCost) {
                    // Only merged totals pass through formatAmount; a freshly appended row keeps
                    // the raw SQL sum.
                    dataOut.setValue("CostAmount_", currencyRate.formatAmount(handle, Currency,
                            dataOut.getDouble("CostAmount_") + cds.getDouble("CostAmount_")));
                }
            }
            // Profit is recomputed from the accumulated totals after every merge, e.g. Amount_ 200
            // and CostAmount_ 150 give Profit_ 50 and ProfitRate_ 25. ProfitRate_ is skipped when
            // Amount_ is 0 to avoid dividing by zero, leaving any earlier value in place.
            if (enableViewCost) {
                dataOut.setValue("Profit_", dataOut.getDouble("Amount_") - dataOut.getDouble("CostAmount_"));
                if (dataOut.getDouble("Amount_") != 0)
                    dataOut.setValue("ProfitRate_", Utils.roundTo(dataOut.getDouble("Profit_")
                            / dataOut.getDouble("Amount_") * 100, -1));
            }
            // Every row touched by the outbound or return pass is flagged with is_total = -1; rows
            // that come only from orders or only from the name list never get this flag.
            dataOut.setValue("is_total", -1);
        }
    }

    /**
     * Accepts only Class1_, Class2_ or Class3_ and throws WorkingException for anything else. This
     * is the sole guard on the column name that the aggregate queries format into their SQL.
     */
    private String getClassField(DataRow headIn) throws WorkingException {
        String field = headIn.getString("Field_");
        if (!"Class1_".equals(field) && !"Class2_".equals(field) && !"Class3_".equals(field))
            throw new WorkingException("分类字段不正确！");
        return field;
    }

    /**
     * Passes this class to ServiceSign.buildSourceCode when run on its own.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrClassAnalysis.class);
    }
}
