/*
 * Background statistics over saleforecast rows for one year. countLastYearSale and countYearOutNum
 * walk one salesperson's rows (Group_=0) and fill monthly figures from the net sales that openSale
 * returns. countSaleSummary rebuilds salesummary by adding up all salesperson rows per part.
 * updateAvailableNum spreads a purchase document's quantities over the group rows (Group_=1) in
 * proportion to each group's forecast for the document's month. The shared helpers year and
 * openForecast validate the input and open the editable rows.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.finance.services.TAppProductAnalyse;

/**
 * 销售预测的后台统计：saleforecast 每年每个业务员（Group_=0）或小组（Group_=1，SalesCode_ 为小组）每个商品一行
 */
@Component
@Scope("prototype")
public class TAppTaskSaleForecast extends CustomService {

    /**
     * 业务员 SalesCode_ 在 Year_ 的预售商品，统计其上一年各月的销售量 LastYearMonth1_~12_、合计 LastYearTotalNum_ 与金额
     * LastYearTotalAmount_
     */
    public boolean countLastYearSale() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // year() stops the run unless Year_ is exactly four digits.
        int year = year(headIn);
        String salesCode = headIn.getString("SalesCode_");
        MysqlQuery ds = openForecast(year, salesCode);
        while (ds.fetch()) {
            // Runs one sales query per forecast row. It uses the previous year, so a Year_ of 2025
            // reads sales dated in 2024.
            MysqlQuery sale = openSale(year - 1, salesCode, ds.getString("PartCode_"));
            double totalNum = 0, totalAmount = 0;
            ds.edit();
            for (int month = 1; month <= 12; month++) {
                double num = 0;
                // A month with no sales row counts as 0. For example, if sales exist only for
                // month 3 (Num_ 5) and month 7 (Num_ 2), LastYearMonth3_=5, LastYearMonth7_=2, the
                // other months are 0 and LastYearTotalNum_=7.
                if (sale.locate("Month_", month)) {
                    num = sale.getDouble("Num_");
                    totalAmount += sale.getDouble("Amount_");
                }
                ds.setValue(String.format("LastYearMonth%s_", month), num);
                totalNum += num;
            }
            ds.setValue("LastYearTotalNum_", totalNum);
            // Only the amount total is rounded; the monthly quantities and their total are stored
            // as summed.
            ds.setValue("LastYearTotalAmount_", Utils.roundTo(totalAmount, -2));
            ds.post();
        }
        return true;
    }

    /**
     * 业务员 SalesCode_ 在 Year_ 的预售商品，回算当年各月的出货量 OutNum1_~12_ 与合计 OutNum_
     */
    public boolean countYearOutNum() throws DataValidateException {
        DataRow headIn = dataIn().head();
        int year = year(headIn);
        String salesCode = headIn.getString("SalesCode_");
        MysqlQuery ds = openForecast(year, salesCode);
        while (ds.fetch()) {
            // Same flow as countLastYearSale, but it reads the current year and stores only
            // quantities.
            MysqlQuery sale = openSale(year, salesCode, ds.getString("PartCode_"));
            double total = 0;
            ds.edit();
            for (int month = 1; month <= 12; month++) {
                double num = sale.locate("Month_", month) ? sale.getDouble("Num_") : 0;
                ds.setValue(String.format("OutNum%s_", month), num);
                total += num;
            }
            ds.setValue("OutNum_", total);
            ds.post();
        }
        return true;
    }

    /**
     * 重建 Year_ 的销售预测汇总 salesummary：按商品合计全部业务员（Group_=0）的各月预测量、预测合计、金额与各月出货量
     */
    public boolean countSaleSummary() throws DataValidateException {
        int year = year(dataIn().head());
        MysqlQuery sum = new MysqlQuery(this);
        sum.add("select PartCode_,sum(CurrentTotalNum_) as CurrentTotalNum_,sum(CurrentTotalAmount_) as CurrentTotalAmount_,");
        sum.add("sum(OutNum_) as OutNum_");
        // Adds one pair of sums per month, so the select list ends with CurrentMonth12_ and
        // OutNum12_ before the from clause.
        for (int month = 1; month <= 12; month++)
            sum.add(",sum(CurrentMonth%s_) as CurrentMonth%s_,sum(OutNum%s_) as OutNum%s_", month, month, month, month);
        sum.add("from %s", "saleforecast");
        // Only salesperson rows (Group_=0) are summed; group rows are left out of the summary.
        sum.addWhere().eq("CorpNo_", getCorpNo()).eq("Year_", year).eq("Group_", 0).build();
        sum.add("group by PartCode_");
        sum.openReadonly();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "salesummary");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Year_", year).build();
        ds.open();
        // Clears all of the year's summary rows first, so parts that no longer have forecast rows
        // disappear. The loop relies on each delete removing the current row until the set is
        // empty.
        while (!ds.eof())
            ds.delete();
        while (sum.fetch()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("Year_", year);
            ds.setValue("PartCode_", sum.getString("PartCode_"));
            for (int month = 1; month <= 12; month++) {
                ds.setValue(String.format("CurrentMonth%s_", month), sum.getDouble(String.format("CurrentMonth%s_", month)));
                ds.setValue(String.format("OutNum%s_", month), sum.getDouble(String.format("OutNum%s_", month)));
            }
            ds.setValue("CurrentTotalNum_", sum.getDouble("CurrentTotalNum_"));
            ds.setValue("CurrentTotalAmount_", sum.getDouble("CurrentTotalAmount_"));
            ds.setValue("OutNum_", sum.getDouble("OutNum_"));
            // Every rebuilt row records the calling user and the current time.
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();
        }
        return true;
    }

    /**
     * 进货单或进货退回单 TBNo_ 生效（Status_=1）或撤销（Status_=0）后，按各小组当月的预测量比例，增减小组（Group_=1）
     * 当月的可用量 AvaiNum{月}_：进货增加，退回减少，撤销时反向
     */
    public boolean updateAvailableNum() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        MysqlQuery tranH = new MysqlQuery(this);
        tranH.add("select TB_,TBDate_ from %s", "TranA2H");
        tranH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        tranH.openReadonly();
        DataValidateException.stopRun(String.format("单据 %s 不存在！", tbNo), tranH.eof());
        Datetime tbDate = tranH.getDatetime("TBDate_");
        // The month of the document date picks which AvaiNum and CurrentMonth columns are touched.
        int month = tbDate.getMonthValue();
        // A TB_ of BG subtracts and any other type adds. Any Status_ other than 1 reverses the
        // sign, so a BG document with Status_ 0 ends with sign +1.
        int sign = "BG".equals(tranH.getString("TB_")) ? -1 : 1;
        if (headIn.getInt("Status_") != 1)
            sign = -sign;
        String avaiField = String.format("AvaiNum%s_", month);
        String currentField = String.format("CurrentMonth%s_", month);

        MysqlQuery tranB = new MysqlQuery(this);
        // Quantities are summed per part, so several lines for one part are spread as a single
        // amount.
        tranB.add("select PartCode_,sum(Num_) as Num_ from %s", "TranA2B");
        tranB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        tranB.add("group by PartCode_");
        tranB.openReadonly();
        while (tranB.fetch()) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "saleforecast");
            // The group rows are taken from the year of the document date.
            ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Year_", tbDate.getYear())
                    .eq("PartCode_", tranB.getString("PartCode_")).eq("Group_", 1).build();
            ds.open();
            double total = 0;
            while (ds.fetch())
                total += ds.getDouble(currentField);
            // When the groups forecast nothing for that month, the part is skipped; this also
            // avoids dividing by zero.
            if (total == 0)
                continue;
            double num = sign * tranB.getDouble("Num_");
            // Second pass over the same rows, now that the total is known.
            ds.first();
            while (ds.fetch()) {
                ds.edit();
                // Each group gets its share, rounded to four decimals. For example, forecasts of
                // 30 and 10 (total 40) and a received quantity of 8 give +6 and +2.
                ds.setValue(avaiField, Utils.roundTo(ds.getDouble(avaiField) + num * ds.getDouble(currentField) / total, -4));
                ds.post();
            }
        }
        return true;
    }

    /**
     * Parses Year_ after checking it is exactly four digits; an empty or shorter value stops the
     * run.
     */
    private int year(DataRow headIn) throws DataValidateException {
        String year = headIn.getString("Year_");
        DataValidateException.stopRun("年份不允许为空！", !year.matches("\\d{4}"));
        return Integer.parseInt(year);
    }

    /**
     * Opened for editing (open rather than openReadonly) because both callers edit and post each
     * returned row. Only salesperson rows (Group_=0) are returned.
     */
    private MysqlQuery openForecast(int year, String salesCode) throws DataValidateException {
        DataValidateException.stopRun("业务员不允许为空！", "".equals(salesCode));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "saleforecast");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Year_", year).eq("SalesCode_", salesCode).eq("Group_", 0).build();
        ds.open();
        return ds;
    }

    /** 业务员某商品某年各月已审核（销售单与零售单）的净销售量 Num_ 与金额 Amount_（退货为负），每月一行（Month_） */
    private MysqlQuery openSale(int year, String salesCode, String partCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select month(H.TBDate_) as Month_,");
        // Lines of documents whose TB_ starts with A are negated, so returns reduce both quantity
        // and amount.
        ds.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        ds.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        TAppProductAnalyse.saleTables(ds);
        ds.addWhere().eq("H.CorpNo_", getCorpNo()).eq("H.SalesCode_", salesCode).eq("B.PartCode_", partCode)
                .between("H.TBDate_", year + "-01-01", year + "-12-31 23:59:59").eq("B.Final_", true).build();
        // Grouping by month gives at most one row per month, so locate on Month_ finds that
        // month's single net total.
        ds.add("group by month(H.TBDate_)");
        ds.openReadonly();
        return ds;
    }
}
