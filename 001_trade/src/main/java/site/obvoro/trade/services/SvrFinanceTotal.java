/*
 * Builds a company's yearly cash summary and the bill lines behind one month of it.
 * download_ByYear first fills the shared output dataset with one row per month. Four helpers then
 * merge into it receipts (AR), payments (AP), expenses (FY) and bank opening and closing balances,
 * each matching rows by Year_. It then derives each month's balance change and appends a totals
 * row. detail looks up the finalised bills of one type, month and currency for the caller to
 * inspect.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;

import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.core.TBType;

@Component
@Scope("prototype")
public class SvrFinanceTotal extends CustomService {

    /**
     * The month rows must exist before the four merges run, so that months with no bills still
     * appear; each merge then adds onto the row it finds for its month.
     */
    public boolean download_ByYear() throws ParseException {
        // Running totals for the final summary row; they are filled by the loop below, not by the
        // merges.
        double arAmount = 0, apAmount = 0, fyAmount = 0, remainAmount = 0;
        String year = this.dataIn().head().getString("Year_");
        String currency = this.dataIn().head().getString("Currency_");

        // 先有各月的结构
        this.downloadDetailYear(year);

        // AR
        this.downloadDetail_ByARYear(year, currency);
        // AP
        this.downloadDetail_ByAPYear(year, currency);
        // FY
        this.downloadDetail_ByFYYear(year, currency);
        // BankAmount
        this.downloadDetail_ByBankAmountYear(year);
        // 求出结存
        DataSet dataSet = this.dataOut();
        // Rewinds the output, because the merges leave the cursor on whichever row they last
        // located or appended.
        dataSet.first();
        while (dataSet.fetch()) {
            arAmount = arAmount + dataSet.getDouble("ARAmount_");
            apAmount = apAmount + dataSet.getDouble("APAmount_");
            fyAmount = fyAmount + dataSet.getDouble("FYAmount_");
            // Change in bank balance over the month, e.g. EndAmount_ 500 and BeginAmount_ 300 give
            // RemainAmount 200.
            dataSet.setValue("RemainAmount", dataSet.getDouble("EndAmount_") - dataSet.getDouble("BeginAmount_"));
            remainAmount = remainAmount + dataSet.getDouble("RemainAmount");
        }

        // 合计数据
        dataSet.first();
        // Guards against an empty dataset, so the totals row is added only beneath at least one
        // month row.
        if (!dataSet.eof()) {
            dataSet.append();
            // The totals row carries a text label in Year_ and has no BeginAmount_ or EndAmount_
            // values.
            dataSet.setValue("Year_", "合计：");
            dataSet.setValue("ARAmount_", arAmount);
            dataSet.setValue("APAmount_", apAmount);
            dataSet.setValue("FYAmount_", fyAmount);
            dataSet.setValue("RemainAmount", remainAmount);
        }
        return true;
    }

    // 查看资金变动明细
    public boolean detail() {
        DataRow headIn = dataIn().head();
        String ym = headIn.getString("YM_");
        String tb = headIn.getString("TB_");
        String currency = headIn.getString("Currency_");
        // AP and AR bills read their cash tables; every other type, FY included, reads the
        // department expense tables.
        switch (TBType.of(tb)) {
            case AP:
                findBillDetail(ym, tb, currency, "APCashH", "APCashB");
                break;
            case AR:
                findBillDetail(ym, tb, currency, "ARCashH", "ARCashB");
                break;
            default:
                findBillDetail(ym, tb, currency, "APDeptH", "APDeptB");
                break;
        }
        return true;
    }

    /**
     * For year "2024" the start date is parsed from "202401", and i months are added for i = 0 to
     * 11, giving one Year_ row per month of that year.
     */
    private void downloadDetailYear(String year) throws ParseException {
        DataSet dataSet = this.dataOut();
        for (int i = 0; i < 12; i++) {
            dataSet.append();
            dataSet.setValue("Year_", new FastDate(year + "01").inc(Datetime.DateType.Month, i).getYearMonth());
        }
    }

    /**
     * Sums finalised AR amounts per month in ARCashH for the company, year and currency, and
     * merges the sums into the month rows.
     */
    private void downloadDetail_ByARYear(String year, String currency) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("extract(year from TBDate_)", year);
        f.byField("TB_", TBType.AR.name());
        Variant ADay = new Variant();
        // When the hide-history option is on, ADay holds a day count, and bills dated before today
        // minus that many days are left out.
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        f.byField("Currency_", currency);
        f.byField("Final_", true);
        // Grouping by extract(year_month ...) yields one sum per month, keyed the same way as the
        // rows it is merged into.
        f.add("select extract(year_month from TBDate_) as Year_,");
        f.add("sum(Amount_) as ARAmount_ from %s", "ARCashH");
        f.setGroup("group by extract(year_month from TBDate_)");
        f.setOrder("order by 1");
        MysqlQuery ds = f.openReadonly();
        DataSet dataSet = this.dataOut();
        ds.first();
        while (ds.fetch()) {
            // A month already in the output gets this sum added to its ARAmount_; a month not
            // found is appended as a new row with all the query's columns.
            if (!dataSet.locate("Year_", ds.getString("Year_")))
                dataSet.append().current().copyValues(ds.current());
            else
                dataSet.setValue("ARAmount_", dataSet.getDouble("ARAmount_") + ds.getDouble("ARAmount_"));
        }
    }

    /**
     * Same steps as the AR merge, but over AP bills in APCashH, filling APAmount_.
     */
    private void downloadDetail_ByAPYear(String year, String currency) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNO_", this.getCorpNo());
        f.byField("extract(year from TBDate_)", year);
        f.byField("TB_", TBType.AP.name());
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        f.byField("Currency_", currency);
        f.byField("Final_", true);
        f.add("select extract(year_month from TBDate_) as Year_,");
        f.add("sum(Amount_) as APAmount_ from %s", "APCashH");
        f.setGroup("group by extract(year_month from TBDate_)");
        f.setOrder("order by 1");
        MysqlQuery ds = f.openReadonly();
        DataSet dataSet = this.dataOut();
        ds.first();
        while (ds.fetch()) {
            if (!dataSet.locate("Year_", ds.getString("Year_")))
                dataSet.append().current().copyValues(ds.current());
            else
                dataSet.setValue("APAmount_", dataSet.getDouble("APAmount_") + ds.getDouble("APAmount_"));
        }
    }

    /**
     * Same steps again for FY bills in APDeptH, summing OriAmount_ rather than Amount_ into
     * FYAmount_.
     */
    private void downloadDetail_ByFYYear(String year, String currency) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("extract(year from TBDate_)", year);
        f.byField("TB_", TBType.FY.name());
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        f.byField("Currency_", currency);
        f.byField("Final_", true);
        f.add("select extract(year_month from TBDate_) as Year_,");
        f.add("sum(OriAmount_) as FYAmount_ from %s ", "APDeptH");
        f.setGroup("group by extract(year_month from TBDate_)");
        f.setOrder("order by 1");
        MysqlQuery ds = f.openReadonly();
        DataSet dataSet = this.dataOut();
        ds.first();
        while (ds.fetch()) {
            if (!dataSet.locate("Year_", ds.getString("Year_")))
                dataSet.append().current().copyValues(ds.current());
            else
                dataSet.setValue("FYAmount_", dataSet.getDouble("FYAmount_") + ds.getDouble("FYAmount_"));
        }
    }

    /**
     * Bank balances are filtered only by company and by the first four characters of YM_; neither
     * currency nor the hide-history option applies here.
     */
    private void downloadDetail_ByBankAmountYear(String year) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("left(YM_,4)", year);
        // Column aliases match the output's Year_, BeginAmount_ and EndAmount_, so copyValues and
        // the additions below line up.
        f.add("select YM_ as Year_,sum(InitAmount_) as BeginAmount_,sum(EndAmount_) as EndAmount_");
        f.add("from %s", "BankAmount");
        f.setGroup("group by YM_");
        f.setOrder("order by Year_");
        MysqlQuery ds = f.openReadonly();

        // 合并数据到各类单据明细中
        DataSet dataSet = this.dataOut();
        ds.first();
        while (ds.fetch()) {
            // A month found gets both balances added to it; a month not found is appended as a new
            // row.
            if (!dataSet.locate("Year_", ds.getString("Year_")))
                dataSet.append().current().copyValues(ds.current());
            else {
                dataSet.setValue("BeginAmount_", dataSet.getDouble("BeginAmount_") + ds.getDouble("BeginAmount_"));
                dataSet.setValue("EndAmount_", dataSet.getDouble("EndAmount_") + ds.getDouble("EndAmount_"));
            }
        }
    }

    /**
     * Returns one row per body line of each matching finalised bill. The header table is joined to
     * its body table on company and bill number, and rows are sorted by bill date.
     */
    private void findBillDetail(String ym, String tb, String currency, String tableH, String tableB) {
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("extract(year_month from h.TBDate_)", ym);
        f.byField("h.TB_", tb);
        f.byField("h.Currency_", currency);
        Variant ADay = new Variant();
        // Hides bills older than the configured number of days, as in the yearly merges.
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        f.byField("h.Final_", true);
        f.add("select h.TBNo_,h.TBDate_,h.BankName_,h.Remark_,b.Subject_");
        // FY lines expose OriAmount_ under the Amount_ name and carry DeptCode_, so all bill types
        // return the same amount column.
        if (TBType.FY.name().equals(tb)) {
            f.add(",b.OriAmount_ as Amount_,h.DeptCode_");
        } else {
            f.add(",b.Amount_,h.ObjName_");
        }
        f.add("from %s h", tableH);
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", tableB);
        f.setOrder("order by h.TBDate_");

        MysqlQuery ds = f.openReadonly();
        // For FY bills, ObjName_ is filled row by row with the department name looked up from
        // DeptCode_, falling back to a default when no department matches.
        if (TBType.FY.name().equals(tb)) {
            BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            while (ds.fetch()) {
                String deptName = findBatch.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
                ds.setValue("ObjName_", deptName);
            }
        }
        // Rows are appended to dataOut, so they add to whatever the output already holds.
        this.dataOut().appendDataSet(ds);
    }
}
