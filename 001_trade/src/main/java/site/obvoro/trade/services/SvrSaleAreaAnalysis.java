/*
 * Builds sales-analysis result sets in dataOut from two header/body table pairs, TranB1H/TranB1B
 * and TranB2H/TranB2B, grouped by area level, by customer within an area, by part, or as raw
 * customer lines. Each public method calls one private query builder per table pair, in that
 * order. Most builders merge the second pair into rows the first created, by locating a key and
 * adding the numeric columns; the raw-line builder appends every row from both pairs instead.
 * Header rows whose TB_ starts with 'A' count as returns: their quantity and amount go to the
 * Back* columns and SpareNum_ is negated. Every query is limited to the current corp, final body
 * rows and pi.UPControl_>=0, with optional salesperson, history-cutoff and UserAccredit filters.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.stock.bo.GetStockTotal;

@Component
@Scope("prototype")
public class SvrSaleAreaAnalysis extends CustomService {

    /**
     * Needs BeginDate_, EndDate_ and Field in the input head. It fills one row per area value with
     * sales totals, then adds PerContribute_ for corp 131001, then adds empty rows for areas that
     * have no sales, and finally sorts the rows.
     */
    public boolean download() throws WorkingException {
        DataRow head = this.dataIn().head();
        String field = head.getString("Field");
        // Field is spliced into SQL as a column name, both in downloadDetail and in the queries
        // below, so any value other than these four column names is rejected before any query
        // runs.
        if (!"Area1_".equals(field) && !"Area2_".equals(field) && !"Area3_".equals(field)
                && !"Area4_".equals(field))
            throw new WorkingException("统计字段不正确！");

        boolean allowViewProfit = AllowViewProfit.isOn(this);
        // The first call creates the area rows. The second call adds its totals onto rows that
        // already have the same Area_ and recomputes profit from the combined totals.
        downloadDetail("TranB1B", "TranB1H", allowViewProfit);
        downloadDetail("TranB2B", "TranB2H", allowViewProfit);

        // 帐套 131001：按区域的 FishPopulation_ 计算 PerContribute_
        if ("131001".equals(this.getCorpNo()) && !"Area4_".equals(field)) {
            // Sums population per area one level below the chosen parent. The filters on the
            // parent areas must match the ones downloadDetail applied, or the population would
            // cover a wider scope than the sales it divides.
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select sum(FishPopulation_) as FishPopulation_,%s as Area_",
                    field);
            ds.add("from %s", "t_area_population");

            // where.build() is called only inside the three branches below. Area4_ never reaches
            // this point because the outer condition excludes it.
            SqlWhere where = ds.addWhere().eq("CorpNo_", this.getCorpNo());
            if ("Area1_".equals(field)) {
                where.build();
                ds.add("group by Area1_");
            }
            if ("Area2_".equals(field)) {
                where.eq("Area1_", head.getString("Area1_"));
                where.build();
                ds.add("group by Area1_,Area2_");
            }
            if ("Area3_".equals(field)) {
                where.eq("Area1_", head.getString("Area1_"))
                        .eq("Area2_", head.getString("Area2_"));
                where.build();
                ds.add("group by Area1_,Area2_,Area3_");
            }

            ds.openReadonly();
            while (ds.fetch()) {
                // Only areas that already have a sales row get a value; population for areas
                // without sales is ignored.
                if (dataOut().locate("Area_", ds.getString("Area_"))) {
                    // A zero population skips the division and leaves PerContribute_ unset for
                    // that row. Example: Amount_ 12000, BackAmount_ 2000 and population 4000 give
                    // 10000 / 4000 = 2.5 before rounding.
                    if (ds.getDouble("FishPopulation_") != 0) {
                        dataOut().setValue("PerContribute_", Utils.roundTo(
                                (dataOut().getDouble("Amount_")
                                        - dataOut().getDouble("BackAmount_"))
                                        / ds.getDouble("FishPopulation_"),
                                -2));
                    }
                }
            }
        }

        // 补全没有销售数据的区域，只可以显示数据，不可参与计算
        MysqlQuery ds = new MysqlQuery(this);
        // Lists every known area value at the chosen level from SalesArea, taking rows owned by
        // the current corp or by the shared brand corp "000000", under the same parent areas as
        // the sales query.
        ds.add("select distinct %s as Area_ from %s", field, "SalesArea");
        SqlWhere where = ds.addWhere();
        where.eq("BrandCorpNo_", this.getCorpNo()).or().eq("BrandCorpNo_",
                "000000");
        // Area1_ gets no parent filter, so all first-level areas are listed.
        if ("Area2_".equals(field)) {
            where.AND().eq("Area1_", head.getString("Area1_"));
        } else if ("Area3_".equals(field)) {
            where.AND().eq("Area1_", head.getString("Area1_"))
                    .eq("Area2_", head.getString("Area2_"));
        } else if ("Area4_".equals(field)) {
            where.AND().eq("Area1_", head.getString("Area1_"))
                    .eq("Area2_", head.getString("Area2_"))
                    .eq("Area3_", head.getString("Area3_"));
        }
        where.build();
        ds.openReadonly();
        dataOut().first();
        while (ds.fetch()) {
            // Empty area values are skipped, because sales for customers without an area are
            // already grouped under the placeholder label by downloadDetail.
            if (Utils.isEmpty(ds.getString("Area_"))) {
                continue;
            }

            // A padded row carries only Area_. Its numeric columns stay unset, so it shows in the
            // list but holds no totals.
            if (!dataOut().locate("Area_", ds.getString("Area_"))) {
                dataOut().append();
                dataOut().setValue("Area_", ds.getString("Area_"));
            }
        }

        // Padded rows have no Amount_, so they sort after the rows with sales.
        dataOut().setSort("Amount_ DESC");

        return true;
    }

    /**
     * 按区域统计明细
     */
    public boolean downloadAreaDetail() {
        // Gives per-customer totals for the area selected by the Area1_–Area4_ head fields,
        // merging both table pairs by CusCode_.
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        downloadDetail_ByArea("TranB1B", "TranB1H", allowViewProfit);
        downloadDetail_ByArea("TranB2B", "TranB2H", allowViewProfit);
        dataOut().setSort("Amount_ DESC");
        return true;
    }

    /**
     * 明细—按客户
     */
    public boolean downloadCusDetail() {
        // Returns one row per document line, not grouped. Lines from the second table pair are
        // appended after those of the first, with no merging.
        downloadDetail_ByCus("TranB1B", "TranB1H");
        downloadDetail_ByCus("TranB2B", "TranB2H");
        return true;
    }

    /**
     * 零件按区域统计
     */
    public boolean downloadPartByArea() {
        // Gives per-part totals merged across both table pairs by PartCode_, with the stock on
        // hand for each part.
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        downloadPartDetail_ByArea("TranB1B", "TranB1H", allowViewProfit);
        downloadPartDetail_ByArea("TranB2B", "TranB2H", allowViewProfit);

        // Only "Amount" and "Num" change the order. Any other value, or no Sort at all, keeps the
        // query order: first-pair parts by class, description and spec, then parts found only in
        // the second pair.
        if (this.dataIn().head().hasValue("Sort")) {
            if ("Amount".equals(this.dataIn().head().getString("Sort")))
                dataOut().setSort("Amount_ DESC");
            else if ("Num".equals(this.dataIn().head().getString("Sort")))
                dataOut().setSort("Num_ DESC");
        }
        return true;
    }

    /**
     * Groups body lines by part code, with optional filters on period, currency, part class,
     * customer area and a free-text search, then merges the result into dataOut by PartCode_.
     */
    private void downloadPartDetail_ByArea(String tabelBName, String tabelHName, boolean allowViewProfit) {
        DataRow head = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        // TBDate_To is read only when TBDate_From has a value. The range end comes from the input
        // as it is, even if it is empty.
        if (head.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
        if (head.hasValue("Currency_"))
            f.byField("H.Currency_", head.getString("Currency_"));
        if (head.hasValue("Brand_"))
            f.byField("pi.Brand_", head.getString("Brand_"));
        if (head.hasValue("Class1_"))
            f.byField("pi.Class1_", head.getString("Class1_"));
        if (head.hasValue("Class2_"))
            f.byField("pi.Class2_", head.getString("Class2_"));
        if (head.hasValue("Class3_"))
            f.byField("pi.Class3_", head.getString("Class3_"));
        // Without the ShowAllCus option, only customers whose assigned salesperson is the current
        // user are counted.
        if (!ShowAllCus.isOn(this))
            f.byField("ci.SalesCode_", getUserCode());
        if (head.hasValue("Area1_"))
            f.byField("ci.Area1_", head.getString("Area1_"));
        if (head.hasValue("Area2_"))
            f.byField("ci.Area2_", head.getString("Area2_"));
        if (head.hasValue("Area3_"))
            f.byField("ci.Area3_", head.getString("Area3_"));
        if (head.hasValue("Area4_"))
            f.byField("ci.Area4_", head.getString("Area4_"));
        // byLink matches SearchText_ against any of these part columns.
        if (head.hasValue("SearchText_"))
            f.byLink(new String[] { "pi.Code_", "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Desc_", "pi.Spec_" },
                    head.getString("SearchText_"));
        // The limit applies to each query separately, so up to twice MaxRecord_ rows can reach the
        // merge.
        if (head.hasValue("MaxRecord_"))
            f.setMaximum(head.getInt("MaxRecord_"));
        // When history hiding is on, ADay receives a day count and only documents on or after
        // today minus that many days are kept. Example: ADay 90 keeps the last 90 days.
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // With user accreditation on, both the customer's and the part's ObjType_ must begin with
        // some ObjCode_ granted to the current user in UserAccredit.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_=ci.CorpNo_ and UserCode_='%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getUserCode()));
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.byField("B.Final_", true);
        f.byParam("pi.UPControl_>=0");

        f.add("select b.PartCode_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,");
        // Return documents put B.Num_ into BackNum_ and zero into Num_; other documents do the
        // reverse. The amount columns below follow the same rule.
        f.add("sum(case when left(H.TB_,1)='A' then 0 else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then B.Num_ else 0 end) as BackNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then 0 else B.OriAmount_ end) as Amount_,");
        f.add("sum(case when left(H.TB_,1)='A' then B.OriAmount_ else 0 end) as BackAmount_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_");
        f.add("from %s H inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", tabelHName, tabelBName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_ ", "cusinfo");
        // The GROUP BY is passed as order text so that it is placed after the WHERE clause built
        // from the by* calls.
        f.setOrderText("group by b.PartCode_ order by pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
        MysqlQuery cdsAmount = f.openReadonly();
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // A part seen for the first time is copied whole and gets a single stock lookup. When
            // the part repeats from the second table pair, only the five quantity and amount
            // columns are added.
            if (!dataOut().locate("PartCode_", cdsAmount.getString("PartCode_"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
                dataOut().setValue("Stock_", GetStockTotal.getStockNum(this, this.getCorpNo(),
                        cdsAmount.getString("PartCode_")));

            } else {
                dataOut().setValue("Num_",
                        dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("BackNum_",
                        dataOut().getDouble("BackNum_") + cdsAmount.getDouble("BackNum_"));
                dataOut().setValue("SpareNum_",
                        dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("Amount_",
                        dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                dataOut().setValue("BackAmount_",
                        dataOut().getDouble("BackAmount_") + cdsAmount.getDouble("BackAmount_"));
            }

        }
    }

    /**
     * 按客户统计
     */
    private void downloadDetail_ByCus(String tabelBName, String tabelHName) {
        // Unlike downloadDetail, a missing BeginDate_ or EndDate_ is not an error here. The date
        // range is applied only when both are non-empty.
        DataRow head = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());

        String dateFrom = head.getString("BeginDate_");
        String dateTo = head.getString("EndDate_");

        if (!"".equals(dateFrom) && !"".equals(dateTo)) {
            f.byBetween("h.TBDate_", dateFrom, dateTo);
        }

        if (!ShowAllCus.isOn(this)) {
            f.byField("h.SalesCode_", this.getUserCode());
        }

        // CusCode_ narrows the lines to one customer.
        if (head.hasValue("CusCode_")) {
            f.byField("h.CusCode_", head.getString("CusCode_"));
        }
        if (head.hasValue("Currency_")) {
            f.byField("h.Currency_", head.getString("Currency_"));
        }
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        // Same accreditation rule as in the part query, but the user and corp codes are written as
        // N'...' literals.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=ci.CorpNo_ and UserCode_=N'%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getUserCode()));
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("b.Final_", true);
        f.byParam("pi.UPControl_>=0");

        // Each row is one body line (TBNo_, It_) with its out and return values split by document
        // type. There is no SUM and no GROUP BY.
        f.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,");
        f.add("(case when left(h.TB_,1)='A' then 0 else b.Num_ end) as OutNum_,");
        f.add("(case when left(h.TB_,1)='A' then b.Num_ else 0 end) as BackNum_,");
        f.add("(case when left(h.TB_,1)='A' then -b.SpareNum_ else b.SpareNum_ end) as SpareNum_,");
        f.add("(case when left(h.TB_,1)='A' then 0 else b.OriAmount_ end) as OutAmount_,");
        f.add("(case when left(h.TB_,1)='A' then b.OriAmount_ else 0 end) as BackAmount_");
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", tabelHName, tabelBName);
        f.add("inner join %s ci on ci.CorpNo_=h.CorpNo_ and ci.Code_=h.CusCode_", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        MysqlQuery cdsAmount = f.openReadonly();
        cdsAmount.first();
        // Every query row is appended as a new output row, so a line key found in both table pairs
        // would appear twice.
        while (!cdsAmount.eof()) {
            dataOut().append().current().copyValues(cdsAmount.current());
            cdsAmount.next();
        }
    }

    /**
     * Sums body lines per customer, filtered to the areas given in the head, merges both table
     * pairs by CusCode_, and derives Profit_ and ProfitRate_.
     */
    private void downloadDetail_ByArea(String tabelBName, String tabelHName, boolean allowViewProfit) {
        DataRow head = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());

        String dateFrom = head.getString("BeginDate_");
        String dateTo = head.getString("EndDate_");

        // The date range is optional here, as in downloadDetail_ByCus.
        if (!"".equals(dateFrom) && !"".equals(dateTo)) {
            f.byBetween("h.TBDate_", dateFrom, dateTo);
        }

        if (!ShowAllCus.isOn(this)) {
            f.byField("h.SalesCode_", this.getUserCode());
        }

        if (head.hasValue("Currency_")) {
            f.byField("h.Currency_", head.getString("Currency_"));
        }

        // The sentinel value selects customers whose Area1_ is null or empty instead of doing an
        // exact match. The same rule is repeated below for Area2_ to Area4_.
        if (head.hasValue("Area1_")) {
            if ("\u65e0".equals(head.getString("Area1_")))
                f.byParam("ifnull(ci.Area1_,'')=''");
            else
                f.byField("ci.Area1_", head.getString("Area1_"));
        }
        if (head.hasValue("Area2_")) {
            if ("\u65e0".equals(head.getString("Area2_")))
                f.byParam("ifnull(ci.Area2_,'')=''");
            else
                f.byField("ci.Area2_", head.getString("Area2_"));
        }
        if (head.hasValue("Area3_")) {
            if ("\u65e0".equals(head.getString("Area3_")))
                f.byParam("ifnull(ci.Area3_,'')=''");
            else
                f.byField("ci.Area3_", head.getString("Area3_"));
        }
        if (head.hasValue("Area4_")) {
            if ("\u65e0".equals(head.getString("Area4_")))
                f.byParam("ifnull(ci.Area4_,'')=''");
            else
                f.byField("ci.Area4_", head.getString("Area4_"));
        }
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=ci.CorpNo_ and UserCode_='%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getUserCode()));
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("b.Final_", true);
        f.byParam("pi.UPControl_>=0");

        f.add("select h.CusCode_,ci.ShortName_,ci.LastBCDate_,");
        // The cost column is added to the query only when profit viewing is allowed. Without it,
        // CostAmount_ never exists in the output.
        if (allowViewProfit) {
            // Cost is Num_ times CostUP_, negated for return documents, so returns reduce the
            // cost.
            f.add("sum(case when left(h.TB_,1)='A' then -b.Num_*b.CostUP_ ");
            f.add("else b.Num_*b.CostUP_ end) as CostAmount_,");
        }
        f.add("sum(case when left(h.TB_,1)='A' then 0 else b.Num_ end) as Num_,");
        f.add("sum(case when left(h.TB_,1)='A' then b.Num_ else 0 end) as BackNum_,");
        f.add("sum(case when left(h.TB_,1)='A' then -b.SpareNum_ else b.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(h.TB_,1)='A' then 0 else b.OriAmount_ end) as Amount_,");
        f.add("sum(case when left(h.TB_,1)='A' then b.OriAmount_ else 0 end) as BackAmount_");
        f.add("from %s b inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", tabelBName, tabelHName);
        f.add("inner join %s ci on ci.CorpNo_=h.CorpNo_ and ci.Code_=h.CusCode_", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        // One row per customer per table pair. The merge below then combines the two pairs.
        f.setOrderText("group by h.CusCode_");
        MysqlQuery cdsAmount = f.openReadonly();
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // ShortName_ and LastBCDate_ come from the first table pair that has the customer.
            // Later rows only add the numeric columns.
            if (!dataOut().locate("CusCode_", cdsAmount.getString("CusCode_"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("BackNum_",
                        dataOut().getDouble("BackNum_") + cdsAmount.getDouble("BackNum_"));
                dataOut().setValue("SpareNum_",
                        dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                dataOut().setValue("BackAmount_",
                        dataOut().getDouble("BackAmount_") + cdsAmount.getDouble("BackAmount_"));
                if (allowViewProfit) {
                    dataOut().setValue("CostAmount_",
                            dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_"));
                }
            }

            // Profit is recomputed after every merge from the running totals, so the row ends up
            // reflecting both table pairs. Example: Amount_ 1000, BackAmount_ 200 and CostAmount_
            // 500 give Profit_ 300 and a rate of 300 / 800 * 100 = 37.5.
            if (allowViewProfit) {
                double amount = dataOut().getDouble("Amount_") - dataOut().getDouble("BackAmount_");
                dataOut().setValue("Profit_", amount - dataOut().getDouble("CostAmount_"));
                // A zero net amount leaves ProfitRate_ as it was, which is unset for a new row, so
                // there is no division by zero.
                if (amount != 0) {
                    dataOut().setValue("ProfitRate_",
                            Utils.roundTo(dataOut().getDouble("Profit_") / amount * 100, -1));
                }
            } else {
                // Without profit permission, both profit columns are forced to zero on every row.
                dataOut().setValue("Profit_", 0);
                dataOut().setValue("ProfitRate_", 0);

            }

        }
    }

    /**
     * Sums body lines per value of the chosen area column under the parent areas in the head. It
     * requires both dates and throws before building the query if either is empty.
     */
    private void downloadDetail(String tableBName, String tabelHName, boolean allowViewProfit) throws WorkingException {
        DataRow head = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());

        String dateFrom = head.getString("BeginDate_");
        if (Utils.isEmpty(dateFrom))
            throw new WorkingException("起始日期不允许为空！");
        String dateTo = head.getString("EndDate_");
        if (Utils.isEmpty(dateTo))
            throw new WorkingException("截止日期不允许为空！");

        f.byBetween("h.TBDate_", dateFrom, dateTo);
        if (!ShowAllCus.isOn(this)) {
            f.byField("h.SalesCode_", this.getUserCode());
        }

        if (head.hasValue("Currency_"))
            f.byField("h.Currency_", head.getString("Currency_"));
        // Only parent levels are filtered. Area4_ is never used as a filter because it can only be
        // the grouping field.
        if (head.hasValue("Area1_"))
            f.byField("ci.Area1_", head.getString("Area1_"));
        if (head.hasValue("Area2_"))
            f.byField("ci.Area2_", head.getString("Area2_"));
        if (head.hasValue("Area3_"))
            f.byField("ci.Area3_", head.getString("Area3_"));
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=ci.CorpNo_ and UserCode_=N'%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getUserCode()));
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("b.Final_", true);
        f.byParam("pi.UPControl_>=0");

        // Null and empty area values are both shown under the placeholder label, so customers
        // without an area still get counted.
        f.add("select (case when ifnull(ci.%s,'')='' then '无' else ci.%s end) as Area_,",
                head.getString("Field"), head.getString("Field"));
        if (allowViewProfit) {
            f.add("sum(case when left(h.TB_,1)='A' then -b.Num_*b.CostUP_ ");
            f.add("else b.Num_*b.CostUP_ end) as CostAmount_,");
        }
        f.add("sum(case when left(h.TB_,1)='A' then 0 else b.Num_ end) as Num_,");
        f.add("sum(case when left(h.TB_,1)='A' then b.Num_ else 0 end) as BackNum_,");
        f.add("sum(case when left(h.TB_,1)='A' then -b.SpareNum_ else b.SpareNum_ end) as SpareNum_,");
        // SpareAmount_ values the spare quantity at OriUP_, negated for return documents like
        // SpareNum_.
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_*B.OriUP_ else B.SpareNum_*B.OriUP_ end) as SpareAmount_,");
        f.add("sum(case when left(h.TB_,1)='A' then 0 else b.OriAmount_ end) as Amount_,");
        f.add("sum(case when left(h.TB_,1)='A' then b.OriAmount_ else 0 end) as BackAmount_");
        f.add("from %s b inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", tableBName, tabelHName);
        f.add("inner join %s ci on ci.CorpNo_=h.CorpNo_ and ci.Code_=h.CusCode_", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        // ifnull maps only null to the label, so empty-string areas form a separate group that
        // also shows as the label. The locate below merges the two groups into one output row.
        f.setOrderText(String.format("group by ifnull(ci.%s,'无')", head.getString("Field")));
        MysqlQuery cdsAmount = f.openReadonly();

        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // Besides merging the second table pair, this also joins rows whose Area_ is the same
            // label.
            if (!dataOut().locate("Area_", cdsAmount.getString("Area_")))
                dataOut().append().current().copyValues(cdsAmount.current());
            else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("BackNum_",
                        dataOut().getDouble("BackNum_") + cdsAmount.getDouble("BackNum_"));
                dataOut().setValue("SpareNum_",
                        dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("SpareAmount_",
                        dataOut().getDouble("SpareAmount_") + cdsAmount.getDouble("SpareAmount_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                dataOut().setValue("BackAmount_",
                        dataOut().getDouble("BackAmount_") + cdsAmount.getDouble("BackAmount_"));
                if (allowViewProfit) {
                    dataOut().setValue("CostAmount_",
                            dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_"));
                }
            }

            // Profit and rate follow the same arithmetic and zero-amount rule as in
            // downloadDetail_ByArea, applied to the per-area totals.
            if (allowViewProfit) {
                double amount = dataOut().getDouble("Amount_") - dataOut().getDouble("BackAmount_");
                dataOut().setValue("Profit_", amount - dataOut().getDouble("CostAmount_"));
                if (amount != 0) {
                    dataOut().setValue("ProfitRate_",
                            Utils.roundTo(dataOut().getDouble("Profit_") / amount * 100, -1));
                }
            } else {
                dataOut().setValue("Profit_", 0);
                dataOut().setValue("ProfitRate_", 0);
            }
        }
    }
}
