/*
 * Analyses purchases from TranA2H/TranA2B with Status_ 1 and types AB or BG, where BG counts
 * negative through SIGN. download and download_PurchaseDetail share from() for joins and filters.
 * download also fills an average price and, through lastInUP, a latest price for each item.
 * getABAmount stands apart: it combines three single-row sums, from purchase heads, the AP monthly
 * ledger and AP payment heads, into an unpaid figure.
 */
package site.obvoro.finance.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 进货分析：已生效的进货单 AB 与进货退回单 BG（TranA2H/TranA2B，退回以负数计）
 */
@Component
@Scope("prototype")
public class TAppPurchaseAnalyse extends CustomService {
    /**
     * Only BG is negated. Every other type read here counts as positive.
     */
    private static final String SIGN = "(case when H.TB_='BG' then -1 else 1 end)";

    /**
     * 按商品汇总：数量 Num_、金额 Amount_、未税金额 NotTaxAmount_、平均进价 InUP_ 与最近进价 LastInUP_
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select B.PartCode_,max(pi.Desc_) as Desc_,max(pi.Spec_) as Spec_,max(pi.Unit_) as Unit_,max(pi.Brand_) as Brand_,");
        ds.add("sum(%s*B.Num_) as Num_,sum(%s*B.OriAmount_) as Amount_,", SIGN, SIGN);
        // The untaxed amount divides by one plus the tax rate, with a null rate counted as 0. So
        // 113 at 0.13 gives 100.
        ds.add("sum(%s*B.OriAmount_/(1+ifnull(H.TaxRate_,0))) as NotTaxAmount_", SIGN);
        from(ds, headIn);
        ds.add("group by B.PartCode_");
        // A Sort of Amount orders by amount, largest first. Any other value, or none, orders by
        // item code.
        ds.add("order by %s", "Amount".equals(headIn.getString("Sort")) ? "Amount_ desc" : "B.PartCode_");
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.openReadonly();
        while (ds.fetch()) {
            double num = ds.getDouble("Num_");
            ds.setValue("Amount_", Utils.roundTo(ds.getDouble("Amount_"), -2));
            ds.setValue("NotTaxAmount_", Utils.roundTo(ds.getDouble("NotTaxAmount_"), -2));
            // Amount_ is rounded first, so the average divides the rounded value. For example,
            // 1000 over Num_ 3 gives 333.3333. A net quantity of 0 gives 0.
            ds.setValue("InUP_", num == 0 ? 0 : Utils.roundTo(ds.getDouble("Amount_") / num, -4));
            // lastInUP runs one extra query for each result row.
            ds.setValue("LastInUP_", lastInUP(ds.getString("PartCode_")));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 商品 PartCode_ 的进货明细：每笔单身一行，带供应商简称 SupName_ 与未税金额 NotTaxOriAmount_
     */
    public boolean download_PurchaseDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // PartCode_ is required, and from() applies it as an equality condition.
        DataValidateException.stopRun("商品编号不允许为空！", !headIn.hasValue("PartCode_"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select H.TBDate_,H.TBNo_,H.TB_,B.It_,H.SupCode_,s.ShortName_ as SupName_,H.Currency_,B.PartCode_,B.Desc_,B.Spec_,");
        ds.add("%s*B.Num_ as Num_,%s*B.SpareNum_ as SpareNum_,B.GoodUP_,B.Discount_,B.OriUP_,%s*B.OriAmount_ as OriAmount_,",
                SIGN, SIGN, SIGN);
        ds.add("%s*B.OriAmount_/(1+ifnull(H.TaxRate_,0)) as NotTaxOriAmount_,B.Remark_", SIGN);
        from(ds, headIn);
        ds.add("order by H.TBDate_,H.TBNo_,B.It_");
        ds.openReadonly();
        while (ds.fetch())
            ds.setValue("NotTaxOriAmount_", Utils.roundTo(ds.getDouble("NotTaxOriAmount_"), -2));
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 期间 TBDate_From~TBDate_To 的进货汇总：进货 InAmount_、退回 ReturnAmount_、现金付款 CashAmount_、应付调整增加
     * RAAmount_ 与减少 RBAmount_（应付帐 AdjAmount_）、付款 APAmount_ 与未付 NotPayAmount_（本位币）
     */
    public boolean getABAmount() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("TBDate_To"));
        Datetime from = headIn.getFastDate("TBDate_From");
        // The end date runs to the end of that day.
        Datetime to = headIn.getFastDate("TBDate_To").toDayEnd();

        MysqlQuery ab = new MysqlQuery(this);
        // Head totals are converted to base currency by multiplying by ExRate_, with a zero or
        // null rate counted as 1. CashAmount_ is summed as stored.
        ab.add("select sum(case when TB_='AB' then TOriAmount_*ifnull(nullif(ExRate_,0),1) else 0 end) as InAmount_,");
        ab.add("sum(case when TB_='BG' then TOriAmount_*ifnull(nullif(ExRate_,0),1) else 0 end) as ReturnAmount_,");
        ab.add("sum(case when TB_='AB' then CashAmount_ else 0 end) as CashAmount_");
        ab.add("from %s", "TranA2H");
        ab.addWhere().eq("CorpNo_", getCorpNo()).in("TB_", new String[] { "AB", "BG" }).eq("Status_", 1)
                .between("TBDate_", from, to).build();
        ab.openReadonly();

        MysqlQuery adj = new MysqlQuery(this);
        adj.add("select sum(case when AdjAmount_>0 then AdjAmount_ else 0 end) as RAAmount_,");
        // Positive adjustments go to RAAmount_, and negative ones flip sign into RBAmount_. So
        // month rows of 50 and -20 give 50 and 20.
        adj.add("sum(case when AdjAmount_<0 then -AdjAmount_ else 0 end) as RBAmount_ from %s", "ARAPamount");
        adj.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", "AP")
                .between("YM_", Integer.parseInt(from.getYearMonth()), Integer.parseInt(to.getYearMonth())).build();
        adj.openReadonly();

        MysqlQuery ap = new MysqlQuery(this);
        ap.add("select sum(Amount_) as APAmount_ from %s", "APCashH");
        // Only AP payment heads with Final_ true inside the dates count.
        ap.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", "AP").eq("Final_", true).between("TBDate_", from, to).build();
        ap.openReadonly();

        double in = Utils.roundTo(ab.getDouble("InAmount_"), -2);
        double back = Utils.roundTo(ab.getDouble("ReturnAmount_"), -2);
        double cash = Utils.roundTo(ab.getDouble("CashAmount_"), -2);
        double ra = Utils.roundTo(adj.getDouble("RAAmount_"), -2);
        double rb = Utils.roundTo(adj.getDouble("RBAmount_"), -2);
        double paid = Utils.roundTo(ap.getDouble("APAmount_"), -2);
        dataOut().append();
        dataOut().setValue("InAmount_", in);
        dataOut().setValue("ReturnAmount_", back);
        dataOut().setValue("CashAmount_", cash);
        dataOut().setValue("RAAmount_", ra);
        dataOut().setValue("RBAmount_", rb);
        dataOut().setValue("APAmount_", paid);
        // The unpaid figure is purchases − returns − cash + increases − decreases − payments. For
        // example, 1000 − 100 − 50 + 20 − 10 − 600 gives 260.
        dataOut().setValue("NotPayAmount_", Utils.roundTo(in - back - cash + ra - rb - paid, -2));
        return true;
    }

    /** 进货明细的来源与条件：日期、供应商、币别、商品、品牌与类别 */
    private void from(MysqlQuery ds, DataRow headIn) throws DataValidateException {
        // Both dates are required before any join is added, so a missing date stops the run before
        // SQL is built.
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("TBDate_To"));
        ds.add("from %s H", "TranA2H");
        ds.add("inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", "TranA2B");
        ds.add("left join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        // The supplier master join exists only to give the detail query its short name, SupName_.
        ds.add("left join %s s on s.CorpNo_=H.CorpNo_ and s.Code_=H.SupCode_", "supinfo");
        SqlWhere where = ds.addWhere().eq("H.CorpNo_", getCorpNo()).in("H.TB_", new String[] { "AB", "BG" })
                .eq("H.Status_", 1)
                .between("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd());
        if (headIn.hasValue("PartCode_"))
            where.eq("B.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SupCode_"))
            where.eq("H.SupCode_", headIn.getString("SupCode_"));
        if (headIn.hasValue("Currency_"))
            where.eq("H.Currency_", headIn.getString("Currency_"));
        for (String field : new String[] { "Brand_", "Class1_", "Class2_", "Class3_" }) {
            if (headIn.hasValue(field))
                where.eq("pi." + field, headIn.getString(field));
        }
        where.build();
    }

    /** 商品最近一次进货的单价 */
    private double lastInUP(String partCode) {
        // Takes the unit price of the newest AB line for the item, ordered by date then document
        // number and limited to one row. BG lines, the requested dates and the currency are not
        // considered. An item with no purchase returns 0.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select B.OriUP_ from %s H", "TranA2H");
        ds.add("inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", "TranA2B");
        ds.addWhere().eq("H.CorpNo_", getCorpNo()).eq("H.TB_", "AB").eq("H.Status_", 1).eq("B.PartCode_", partCode).build();
        ds.add("order by H.TBDate_ desc,H.TBNo_ desc");
        ds.setMaximum(1);
        ds.openReadonly();
        return ds.eof() ? 0 : ds.getDouble("OriUP_");
    }
}
