/*
 * Builds stored-value card reports for the current account: per-card totals over a month range,
 * one card's dated ledger with a running balance, and a side-by-side comparison of card totals
 * against customer receivable totals. getVipAR and compareDiff each sum the monthly vipamount rows
 * per card, then take the opening amount from the start month's row and the closing amount from
 * the end month's row, using the openVipDetail and openARDetail lookups. getDetailByCard merges an
 * opening row with three document queries into dataOut, sorts it with ARDetailSort, and then rolls
 * the balance forward row by row.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.text.ParseException;
import java.util.HashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.ar.ARAmount;
import site.obvoro.common.finance.ar.ARDetailSort;

@Scope("prototype")
@Component
public class TAppCheckVipAR extends CustomService {

    /**
     * Returns one row per card with the summed add, back, actual and adjust amounts for
     * YMFrom_..YMTo_, plus InitAmount_, EndAmount_ and the customer's short name. Both month
     * bounds are required, and the other head fields only narrow the query when present.
     */
    public boolean getVipAR() throws DataValidateException {
        DataRow headIn = dataIn().head();

        // 参数定义
        String monthFrom = headIn.getString("YMFrom_");
        // stopRun throws when its condition is true, so an empty start or end month ends the call
        // before any query runs.
        DataValidateException.stopRun("调用错误，起始年月不允许为空！", "".equals(monthFrom));

        String monthTo = headIn.getString("YMTo_");
        DataValidateException.stopRun("调用错误，截止年月不允许为空！", "".equals(monthTo));

        BuildQuery query = new BuildQuery(this);
        query.byField("va.CorpNo_", this.getCorpNo());
        query.byBetween("va.YM_", monthFrom, monthTo);

        // Only the presence of Status_ matters; its value is never read, and any non-empty value
        // excludes cards whose Status_ is 2.
        if (headIn.hasValue("Status_"))
            query.byParam("vd.Status_<>2");

        if (headIn.hasValue("CusCode_"))
            query.byField("vd.CusCode_", headIn.getString("CusCode_"));

        if (headIn.hasValue("CardNo_"))
            query.byField("va.CardNo_", headIn.getString("CardNo_"));

        // A single search text is matched against all six columns at once, across both joined
        // tables.
        if (headIn.hasValue("SearchText_")) {
            String[] fields = {"va.Remark_", "vd.Name_", "vd.Phone_", "va.CardNo_", "vd.Remark_", "vd.PYCode_"};
            query.byLink(fields, headIn.getString("SearchText_"));
        }

        // EffectValues_ is the card's Values_ minus UseValues_, read from the card row; it is not
        // summed, so each grouped card gets that one value.
        query.add(
                "select vd.CusCode_,va.CardNo_,vd.Name_ as VipName_,(vd.Values_-vd.UseValues_) as EffectValues_,");
        query.add("sum(va.AddAmount_) as AddAmount_,");
        query.add("sum(va.BackAmount_) as BackAmount_,");
        query.add("sum(va.ActualAmount_) as ActualAmount_,");
        query.add("sum(va.AdjAmount_) as AdjAmount_ ");
        query.add("from %s va", "vipamount");
        query.add("inner join %s vd on vd.CorpNo_ = va.CorpNo_ and vd.Code_ = va.CardNo_ ",
                "vipcard");
        // The group clause goes in through the order text so that it follows the filter conditions
        // built above; without it the sums would collapse into a single row.
        query.setOrderText("group by va.CardNo_ ");
        query.open();

        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(query.dataSet());

        // Opening and closing amounts come from exactly two month rows, not from the sums. A card
        // with no vipamount row in the start month (or end month) is left without InitAmount_ (or
        // EndAmount_) in its output row.
        var ds1_init = openVipDetail(monthFrom);
        var ds1_end = openVipDetail(monthTo);

        dataOut.first();
        while (dataOut.fetch()) {
            if (ds1_init.locate("CardNo_", dataOut.getString("CardNo_"))) {
                dataOut.setValue("InitAmount_", ds1_init.getDouble("InitAmount_"));
            }
            if (ds1_end.locate("CardNo_", dataOut.getString("CardNo_"))) {
                dataOut.setValue("EndAmount_", ds1_end.getDouble("EndAmount_"));
            }
        }

        dataOut.first();
        // The customer entities are loaded once before the loop, and the loop then reads each
        // row's short name from that batch by CusCode_, falling back to the code itself.
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut.fetch()) {
            String cusCode = dataOut.getString("CusCode_");
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            dataOut.setValue("CusName_", cusName);
        }
        return true;
    }

    /**
     * Returns the raw monthly vipamount rows for one card in YMFrom_..YMTo_, unsorted and without
     * any balance calculation; the card number and both months are required.
     */
    public boolean getDetailByYM() throws DataValidateException {
        DataRow headIn = dataIn().head();

        // 参数定义
        String cardNo = headIn.getString("CardNo_");
        DataValidateException.stopRun("调用错误，会员卡号不允许为空！", "".equals(cardNo));

        String monthFrom = headIn.getString("YMFrom_");
        DataValidateException.stopRun("调用错误，起始年月不允许为空！", "".equals(monthFrom));

        String monthTo = headIn.getString("YMTo_");
        DataValidateException.stopRun("调用错误，截止年月不允许为空！", "".equals(monthTo));

        BuildQuery query = new BuildQuery(this);
        query.byField("CorpNo_", this.getCorpNo());
        query.byField("CardNo_", cardNo);
        query.byBetween("YM_", monthFrom, monthTo);
        query.add("select * from %s ", "vipamount");
        this.dataOut().appendDataSet(query.open());
        return true;
    }

    /**
     * Builds one card's ledger between the first day of the start month and the last day of the
     * end month. An opening row carries the stored start-month InitAmount_, and document rows are
     * then appended from three tables. After sorting, each row receives InitAmount_ and EndAmount_
     * from a running balance.
     */
    public boolean getDetailByCard() throws DataValidateException, ParseException {
        DataRow headIn = dataIn().head();

        String cardNo = headIn.getString("CardNo_");
        DataValidateException.stopRun("调用错误，会员卡号不允许为空！", "".equals(cardNo));

        String monthFrom = headIn.getString("YMFrom_");
        DataValidateException.stopRun("调用错误，起始年月不允许为空！", "".equals(monthFrom));
        // toMonthBof and toMonthEof widen the month codes to whole months, so the date filters
        // below include both boundary months completely.
        Datetime dateFrom = new Datetime(monthFrom).toMonthBof();

        String monthTo = headIn.getString("YMTo_");
        DataValidateException.stopRun("调用错误，截止年月不允许为空！", "".equals(monthTo));
        Datetime dateTo = new Datetime(monthTo).toMonthEof();

        // 组织返回的数据
        DataSet dataOut = this.dataOut();

        final double initAmount;

        /*****************************************
         * 以初始月份作为期初数据 ***************************************
         */
        initAmount = getInitAmount(cardNo, monthFrom);

        // This synthetic row is the only one that carries InitAmount_ before the final pass, and
        // it has an empty TB_ so it can be told apart from the document rows.
        dataOut.append();
        dataOut.setValue("TBDate_", dateFrom);
        dataOut.setValue("TB_", "");
        dataOut.setValue("TBName_", "(期初数据)");
        dataOut.setValue("TBNo_", "(期初数据)");
        dataOut.setValue("InitAmount_", initAmount);
        dataOut.post();

        /*****************************************
         * 充值与退值 ***************************************
         */
        BuildQuery query1 = new BuildQuery(this);
        query1.byField("h.CorpNo_", this.getCorpNo());
        query1.byField("h.CardNo_", cardNo);
        query1.byField("h.Final_", true);
        // Only final documents of the BE and AI types for this card are read from TranB2H.
        query1.byRange("h.TB_", new String[]{TBType.BE.name(), TBType.AI.name()});
        query1.byBetween("h.TBDate_", dateFrom, dateTo);
        query1.add("select * from %s h", "TranB2H");
        var ds1 = query1.open();
        ds1.first();
        while (ds1.fetch()) {
            // 实收
            double CashAmount = ds1.getDouble("CashAmount_") + ds1.getDouble("BankAmount_");
            // A row counts only when BillNo_ is non-empty and contains the row's CusCode_. For
            // example, BillNo_ "X-C001-9" with CusCode_ "C001" gives true, while an empty BillNo_
            // gives false.
            boolean isHistory = !Utils.isEmpty(ds1.getString("BillNo_")) && ds1.getString("BillNo_").contains(ds1.getString("CusCode_"));

            dataOut.append();
            dataOut.setValue("TBDate_", ds1.getFastDate("TBDate_"));
            dataOut.setValue("TB_", ds1.getString("TB_"));
            dataOut.setValue("TBName_", gettbName(ds1.getString("TB_")));

            // 单号与备注
            dataOut.setValue("TBNo_", ds1.getString("TBNo_"));
            dataOut.setValue("PayRemark_", ds1.getString("PayRemark_"));

            // 各种金额
            ARAmount ar = new ARAmount(ds1, headIn);
            dataOut.setValue("AddAmount_", ar.getOriAmount());
            dataOut.setValue("BackAmount_", ar.getBackAmount());
            // For a matching row of cash 30 plus bank 20, a BE row records ActualAmount_ 50 and an
            // AI row records -50, which adds 50 back during the balance pass. Rows that do not
            // match record 0.
            if (ds1.getString("TB_").equals(TBType.BE.name())) {
                dataOut.setValue("ActualAmount_", isHistory ? CashAmount : 0);
            } else {
                dataOut.setValue("ActualAmount_", isHistory ? -CashAmount : 0);
            }
            dataOut.post();
        }

        /*****************************************
         * 余额付款 ***************************************
         */
        BuildQuery query3 = new BuildQuery(this);
        query3.add("select TBDate_,TB_,TBNo_,Remark_,OriAmount_ ");
        query3.add("from %s", "ARCashH");
        query3.byField("CorpNo_", this.getCorpNo());
        query3.byField("TB_", TBType.AR.name());
        query3.byField("CardNo_", cardNo);
        query3.byField("Final_", true);
        query3.byBetween("TBDate_", dateFrom, dateTo);
        // Only AR receipts flagged IsBE_ are taken; their OriAmount_ becomes ActualAmount_, so
        // each one lowers the running balance.
        query3.byField("IsBE_", true);
        var ds3 = query3.open();
        while (ds3.fetch()) {
            dataOut.append();
            dataOut.setValue("TBDate_", ds3.getFastDate("TBDate_"));
            dataOut.setValue("TB_", ds3.getString("TB_"));
            dataOut.setValue("TBName_", gettbName(ds3.getString("TB_")));
            dataOut.setValue("TBNo_", ds3.getString("TBNo_"));
            dataOut.setValue("PayRemark_", ds3.getString("Remark_"));
            dataOut.setValue("ActualAmount_", ds3.getDouble("OriAmount_"));
            dataOut.post();
        }

        /*****************************************
         * 可用余额调整类 ***************************************
         */
        BuildQuery query4 = new BuildQuery(this);
        query4.add("select TBDate_,TB_,TBNo_,Remark_,OriAmount_ ");
        query4.add("from %s", "APDeptH");
        query4.byField("CorpNo_", this.getCorpNo());
        query4.byField("CardNo_", cardNo);
        query4.byField("Final_", true);
        query4.byRange("TB_", new String[]{TBType.RA.name(), TBType.RB.name()});
        query4.byField("IsBE_", true);
        query4.byBetween("TBDate_", dateFrom, dateTo);
        var ds4 = query4.open();

        while (ds4.fetch()) {
            dataOut.append();
            dataOut.setValue("TBDate_", ds4.getFastDate("TBDate_"));
            dataOut.setValue("TB_", ds4.getString("TB_"));
            dataOut.setValue("TBName_", gettbName(ds4.getString("TB_")));
            dataOut.setValue("TBNo_", ds4.getString("TBNo_"));
            dataOut.setValue("PayRemark_", ds4.getString("Remark_"));
            // TB_ was just copied into dataOut, so the check reads the same value as ds4. RA rows
            // raise the balance and RB rows lower it, both through the sign of AdjAmount_.
            if (TBType.RA.name().equals(dataOut.getString("TB_"))) {
                dataOut.setValue("AdjAmount_", ds4.getDouble("OriAmount_"));
            } else {
                dataOut.setValue("AdjAmount_", -ds4.getDouble("OriAmount_"));
            }
            dataOut.post();
        }

        /*****************************************
         * 计算各行数据
         ***************************************/
        dataOut.setSort(new ARDetailSort());
        dataOut.first();
        double initAmount2 = dataOut.getDouble("InitAmount_");
        while (dataOut.fetch()) {
            dataOut.setValue("InitAmount_", initAmount2);
            initAmount2 = initAmount2 + dataOut.getDouble("AddAmount_") - dataOut.getDouble("BackAmount_")
                    - dataOut.getDouble("ActualAmount_") + dataOut.getDouble("AdjAmount_");
            dataOut.setValue("EndAmount_", initAmount2);
        }

        return true;
    }

    /**
     * Returns the InitAmount_ stored on the card's vipamount row for the given month, or 0 when no
     * row exists for that month.
     */
    private double getInitAmount(String cardNo, String ym) {
        BuildQuery query1 = new BuildQuery(this);
        query1.byField("CorpNo_", this.getCorpNo());
        query1.byField("CardNo_", cardNo);
        query1.byField("YM_", ym);
        query1.add("select * from %s ", "vipamount");
        var cdsInit = query1.open();
        return cdsInit.eof() ? 0 : cdsInit.getDouble("InitAmount_");
    }

    /**
     * Maps a document type to its display name; any type outside the seven listed yields null,
     * which is then written as TBName_.
     */
    private String gettbName(String key) {
        HashMap<String, String> item = new HashMap<>();
        item.put(TBType.BC.name(), "销售单");
        item.put(TBType.AG.name(), "销售退货单");
        item.put(TBType.BE.name(), "零售单");
        item.put(TBType.AI.name(), "零售退货单");
        item.put(TBType.AR.name(), "收款单");
        item.put(TBType.RA.name(), "应收调整单（增加）");
        item.put(TBType.RB.name(), "应收调整单（减少）");
        return item.get(key);
    }

    /**
     * Compares card totals from vipamount with customer totals from ARAPamount over the same
     * months. Each card whose CusCode_ matches an aggregated customer produces one output row
     * holding both sides.
     */
    public boolean compareDiff() throws DataValidateException {
        DataRow headIn = dataIn().head();

        String monthFrom = headIn.getString("YMFrom_");
        DataValidateException.stopRun("调用错误，起始年月不允许为空！", "".equals(monthFrom));

        String monthTo = headIn.getString("YMTo_");
        DataValidateException.stopRun("调用错误，截止年月不允许为空！", "".equals(monthTo));

        BuildQuery query1 = new BuildQuery(this);
        query1.byField("va.CorpNo_", this.getCorpNo());
        // Only monthly rows with a non-zero EndAmount_ enter the sums, so months that closed at
        // zero add nothing to the totals.
        query1.byParam("va.EndAmount_ <> 0 ");
        query1.byBetween("YM_", monthFrom, monthTo);
        if (headIn.hasValue("CusCode_"))
            query1.byField("vd.CusCode_", headIn.getString("CusCode_"));

        query1.add("select vd.CusCode_,va.CardNo_,vd.Name_ as VipName_,");
        query1.add("sum(va.AddAmount_) as AddAmount_,");
        query1.add("sum(va.BackAmount_) as BackAmount_,");
        query1.add("sum(va.ActualAmount_) as ActualAmount_,");
        query1.add("sum(va.AdjAmount_) as AdjAmount_ ");
        query1.add("from %s va", "vipamount");
        query1.add("inner join %s vd on vd.CorpNo_ = va.CorpNo_ and vd.Code_ = va.CardNo_",
                "vipcard");
        query1.setOrderText("group by va.CardNo_ ");
        query1.open();
        DataSet dataSet1 = query1.dataSet();

        var ds1_init = openVipDetail(monthFrom);
        var ds1_end = openVipDetail(monthTo);

        dataSet1.first();
        while (dataSet1.fetch()) {
            if (ds1_init.locate("CardNo_", dataSet1.getString("CardNo_"))) {
                dataSet1.setValue("InitAmount_", ds1_init.getDouble("InitAmount_"));
            }
            if (ds1_end.locate("CardNo_", dataSet1.getString("CardNo_"))) {
                dataSet1.setValue("EndAmount_", ds1_end.getDouble("EndAmount_"));
            }
        }

        // The customer side reads only AS rows of ARAPamount for customers with SalesMode_ 1,
        // summed per customer and given Init and End amounts from openARDetail.
        BuildQuery query2 = new BuildQuery(this);
        query2.byField("ar.CorpNo_", this.getCorpNo());
        query2.byField("ar.TB_", "AS");
        query2.byParam("ar.EndAmount_ <> 0 ");
        query2.byBetween("ar.YM_", monthFrom, monthTo);
        query2.byField("ci.SalesMode_", 1);
        if (headIn.hasValue("CusCode_"))
            query2.byField("ar.ObjCode_", headIn.getString("CusCode_"));

        query2.add("select ar.ObjCode_ as CusCode_,ci.ShortName_ as CusName_,");
        query2.add("sum(ar.AddAmount_) as AddAmount_,");
        query2.add("sum(ar.BackAmount_) as BackAmount_,");
        query2.add("sum(ar.ActualAmount_) as ActualAmount_,");
        query2.add("sum(ar.AdjAmount_) as AdjAmount_ ");
        query2.add("from %s ar", "ARAPamount");
        query2.add("inner join %s ci on ar.CorpNo_=ci.CorpNo_ and ar.ObjCode_=ci.Code_",
                "cusinfo");
        query2.setOrderText("group by CusCode_");
        query2.open();
        DataSet dataSet2 = query2.dataSet();

        var ds2_init = openARDetail(monthFrom);
        var ds2_end = openARDetail(monthTo);

        dataSet2.first();
        while (dataSet2.fetch()) {
            if (ds2_init.locate("CusCode_", dataSet2.getString("CusCode_"))) {
                dataSet2.setValue("InitAmount_", ds2_init.getDouble("InitAmount_"));
            }
            if (ds2_end.locate("CusCode_", dataSet2.getString("CusCode_"))) {
                dataSet2.setValue("EndAmount_", ds2_end.getDouble("EndAmount_"));
            }
        }

        DataSet dataOut = this.dataOut();

        // Cards drive the loop, so a customer with two matching cards appears twice with the same
        // customer figures. Cards whose customer is absent from dataSet2 produce no row.
        dataSet1.first();
        while (dataSet1.fetch()) {
            if (dataSet2.locate("CusCode_", dataSet1.getString("CusCode_"))) {
                dataOut.append();
                dataOut.setValue("CardNo_", dataSet1.getString("CardNo_"));
                dataOut.setValue("VipName_", dataSet1.getString("VipName_"));
                dataOut.setValue("VipInitAmount_", dataSet1.getDouble("InitAmount_"));
                dataOut.setValue("VipAddAmount_", dataSet1.getDouble("AddAmount_"));
                dataOut.setValue("VipBackAmount_", dataSet1.getDouble("BackAmount_"));
                dataOut.setValue("VipActualAmount_", dataSet1.getDouble("ActualAmount_"));
                dataOut.setValue("VipAdjAmount_", dataSet1.getDouble("AdjAmount_"));
                dataOut.setValue("VipEndAmount_", dataSet1.getDouble("EndAmount_"));
                dataOut.setValue("CusCode_", dataSet2.getString("CusCode_"));
                dataOut.setValue("CusName_", dataSet2.getString("CusName_"));
                dataOut.setValue("CusInitAmount_", dataSet2.getDouble("InitAmount_"));
                dataOut.setValue("CusAddAmount_", dataSet2.getDouble("AddAmount_"));
                dataOut.setValue("CusBackAmount_", dataSet2.getDouble("BackAmount_"));
                dataOut.setValue("CusActualAmount_", dataSet2.getDouble("ActualAmount_"));
                dataOut.setValue("CusAdjAmount_", dataSet2.getDouble("AdjAmount_"));
                dataOut.setValue("CusEndAmount_", dataSet2.getDouble("EndAmount_"));
            }
        }
        return true;
    }

    /**
     * Loads every card's opening and closing amount for one month of this account; callers use
     * locate on CardNo_ against the result.
     */
    private MysqlQuery openVipDetail(String ym) {
        BuildQuery query = new BuildQuery(this);
        query.add("select CardNo_,InitAmount_,EndAmount_ from %s", "vipamount");
        query.byField("CorpNo_", this.getCorpNo());
        query.byField("YM_", ym);
        return query.open();
    }

    /**
     * Same as openVipDetail but for AS rows of ARAPamount, with ObjCode_ renamed CusCode_ so
     * callers can locate by customer code.
     */
    private MysqlQuery openARDetail(String ym) {
        BuildQuery query = new BuildQuery(this);
        query.add("select ObjCode_ as CusCode_,InitAmount_,EndAmount_ from %s",
                "ARAPamount");
        query.byField("CorpNo_", this.getCorpNo());
        query.byField("TB_", "AS");
        query.byField("YM_", ym);
        return query.open();
    }
}
