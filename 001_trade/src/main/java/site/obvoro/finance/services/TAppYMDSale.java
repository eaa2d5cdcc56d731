/*
 * Builds sales reports with one row per month of a year, per day of a month, or per document of a
 * day. Each public method checks its input, turns it into a time range and calls collect. collect
 * runs three grouped queries (sales and cost, receipts, then expenses and receivable adjustments)
 * and merges their sums into dataOut by the group key. It then rounds each row and derives profit,
 * the margins and ReceiveAmount. key builds the grouping columns that the queries select, and
 * merge adds each query's sums into existing rows or new ones.
 */
package site.obvoro.finance.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 销售年、月、日报：销售额 TOriAmount_ 与成本 CostAmount_（零售 TranB2H/TranB2B 与销售 TranB1H/TranB1B 已生效明细，退货为负，本位币）、收款 ARAmount_
 * （ARCashH）、费用 FYAmount_（APDeptH 之 FY）、应收增减 RARBAmount_（APDeptH 之 RA 减 RB），以及毛利、纯利与应收账款 ReceiveAmount
 */
@Component
@Scope("prototype")
public class TAppYMDSale extends CustomService {

    /**
     * 年份 Year_ 的各月（YM_）汇总
     */
    public boolean download_ByYear() throws DataValidateException {
        String year = dataIn().head().getString("Year_");
        // Year_ must be exactly four digits.
        DataValidateException.stopRun("年份不正确！", !year.matches("\\d{4}"));
        Datetime from = new Datetime(year + "-01-01");
        // The range starts at January 1 of the year and ends one second before January 1 of the
        // next. MySQL extract(year_month) groups the rows by months such as 202403.
        collect("extract(year_month from %s)", "YM_", from, from.inc(Datetime.DateType.Year, 1).inc(Datetime.DateType.Second, -1));
        return true;
    }

    /**
     * 月份 YM_（yyyyMM）的各日（TBDate_）汇总
     */
    public boolean download_ByMonth() throws DataValidateException {
        // Hyphens are stripped first, so both yyyy-MM and yyyyMM pass the six-digit check.
        String ym = dataIn().head().getString("YM_").replace("-", "");
        DataValidateException.stopRun("月份不正确！", !ym.matches("\\d{6}"));
        Datetime from = new Datetime(ym.substring(0, 4) + "-" + ym.substring(4) + "-01");
        // The range ends at the close of the month's last day, and date() groups by calendar day.
        collect("date(%s)", "TBDate_", from, from.toMonthEof().toDayEnd());
        return true;
    }

    /**
     * 日期 TBDate_ 的各单据（TBNo_，带单别 TB_ 与客户 CusCode_）汇总
     */
    public boolean download_ByDay() throws DataValidateException {
        DataValidateException.stopRun("日期不允许为空！", !dataIn().head().hasValue("TBDate_"));
        FastDate date = dataIn().head().getFastDate("TBDate_");
        // A null expression makes collect group by document instead of by period.
        collect(null, "TBNo_", date, date.toDayEnd());
        return true;
    }

    /**
     * 汇总各来源到 dataOut，keyExpr 为分组运算式（%s 代入日期栏位），为空时按单据分组
     */
    private void collect(String keyExpr, String keyField, Datetime from, Datetime to) {
        DataSet dataOut = dataOut();
        // 销售与成本：零售单（TranB2H/TranB2B）与销售单（TranB1H/TranB1B）
        MysqlQuery sale = new MysqlQuery(this);
        sale.add("select %s,", key(keyExpr, keyField, "H.CusCode_"));
        // Lines on documents whose TB_ starts with 'A' count negative. Amounts are multiplied by
        // ExRate_, treating a zero or null rate as 1. For example, OriAmount_ 100 at rate 7 gives
        // 700, or -700 on an 'A' document.
        sale.add("sum((case when left(H.TB_,1)='A' then -1 else 1 end)*B.OriAmount_*ifnull(nullif(H.ExRate_,0),1)) as TOriAmount_,");
        // Cost is quantity times CostUP_ with the same sign rule, and no exchange rate is applied.
        sale.add("sum((case when left(H.TB_,1)='A' then -1 else 1 end)*B.Num_*B.CostUP_) as CostAmount_");
        // The select and where refer to aliases H and B, which this call must supply.
        TAppProductAnalyse.saleTables(sale);
        sale.addWhere().eq("H.CorpNo_", getCorpNo()).eq("B.Final_", true).between("H.TBDate_", from, to).build();
        // Period reports group by the key alias. Document reports group by number, type, customer
        // and day so those columns can be selected.
        sale.add("group by %s", keyExpr == null ? "H.TBNo_,H.TB_,H.CusCode_,date(H.TBDate_)" : keyField);
        sale.openReadonly();
        merge(dataOut, sale, keyField, "TOriAmount_", "CostAmount_");
        // 收款
        MysqlQuery ar = new MysqlQuery(this);
        // Receipts use the header's Amount_, and the customer column here is ObjCode_.
        ar.add("select %s,sum(H.Amount_) as ARAmount_ from %s H", key(keyExpr, keyField, "H.ObjCode_"), "ARCashH");
        ar.addWhere().eq("H.CorpNo_", getCorpNo()).eq("H.TB_", "AR").eq("H.Final_", true).between("H.TBDate_", from, to).build();
        ar.add("group by %s", keyExpr == null ? "H.TBNo_,H.TB_,H.ObjCode_,date(H.TBDate_)" : keyField);
        ar.openReadonly();
        merge(dataOut, ar, keyField, "ARAmount_");
        // 费用与应收增减
        MysqlQuery fy = new MysqlQuery(this);
        fy.add("select %s,sum(case when H.TB_='FY' then H.OriAmount_ else 0 end) as FYAmount_,",
                key(keyExpr, keyField, "''"));
        // RA adds and RB subtracts; for example, RA 300 and RB 100 in one group give 200.
        fy.add("sum(case when H.TB_='RA' then H.OriAmount_ when H.TB_='RB' then -H.OriAmount_ else 0 end) as RARBAmount_");
        fy.add("from %s H", "APDeptH");
        fy.addWhere().eq("H.CorpNo_", getCorpNo()).in("H.TB_", new String[] { "FY", "RA", "RB" }).eq("H.Final_", true)
                .between("H.TBDate_", from, to).build();
        fy.add("group by %s", keyExpr == null ? "H.TBNo_,H.TB_,date(H.TBDate_)" : keyField);
        fy.openReadonly();
        merge(dataOut, fy, keyField, "FYAmount_", "RARBAmount_");

        // The sort restores key order after three sources appended rows in their own order.
        dataOut.setSort(keyField);
        dataOut.first();
        while (dataOut.fetch()) {
            double amount = Utils.roundTo(dataOut.getDouble("TOriAmount_"), -2);
            double cost = Utils.roundTo(dataOut.getDouble("CostAmount_"), -2);
            // Profit is taken from the already rounded amount and cost. For example, amount 1000
            // and cost 600 give profit 400, expenses of 50 give a net of 350, and the rates are 40
            // and 35.
            double profit = Utils.roundTo(amount - cost, -2);
            double netProfit = Utils.roundTo(profit - dataOut.getDouble("FYAmount_"), -2);
            dataOut.setValue("TOriAmount_", amount);
            dataOut.setValue("CostAmount_", cost);
            dataOut.setValue("ARAmount_", Utils.roundTo(dataOut.getDouble("ARAmount_"), -2));
            dataOut.setValue("FYAmount_", Utils.roundTo(dataOut.getDouble("FYAmount_"), -2));
            dataOut.setValue("RARBAmount_", Utils.roundTo(dataOut.getDouble("RARBAmount_"), -2));
            dataOut.setValue("Profit_", profit);
            // A zero sales amount yields 0 rates instead of dividing by zero.
            dataOut.setValue("ProfitRate_", amount == 0 ? 0 : Utils.roundTo(profit / amount * 100, -2));
            dataOut.setValue("NetProfit_", netProfit);
            dataOut.setValue("NetProfitRate_", amount == 0 ? 0 : Utils.roundTo(netProfit / amount * 100, -2));
            // ReceiveAmount is sales plus net adjustments minus receipts; for example, 1000 + 200
            // - 700 = 500.
            dataOut.setValue("ReceiveAmount", Utils.roundTo(amount + dataOut.getDouble("RARBAmount_") - dataOut.getDouble("ARAmount_"), -2));
        }
    }

    /** 分组栏位：按期间时为 keyExpr（代入单据日期）as keyField，按单据时为单号、单别、对象（objExpr）与日期 */
    private String key(String keyExpr, String keyField, String objExpr) {
        // In period mode the expression gets the date column, e.g. "date(H.TBDate_) as TBDate_".
        if (keyExpr != null)
            return String.format(keyExpr, "H.TBDate_") + " as " + keyField;
        return String.format("H.TBNo_,H.TB_,%s as CusCode_,date(H.TBDate_) as TBDate_", objExpr);
    }

    /**
     * Rows are matched on the key value as a string. The first source that yields a key creates
     * the row and copies TB_, CusCode_ and TBDate_ when present and not the key. Later sources
     * only add their sums to the named fields.
     */
    private void merge(DataSet dataOut, DataSet source, String keyField, String... fields) {
        source.first();
        while (source.fetch()) {
            String key = source.getString(keyField);
            if (!dataOut.locate(keyField, key)) {
                dataOut.append();
                dataOut.setValue(keyField, key);
                for (String field : new String[] { "TB_", "CusCode_", "TBDate_" }) {
                    if (source.fields().exists(field) && !keyField.equals(field))
                        dataOut.setValue(field, source.getValue(field));
                }
            }
            for (String field : fields)
                dataOut.setValue(field, dataOut.getDouble(field) + source.getDouble(field));
        }
    }
}
