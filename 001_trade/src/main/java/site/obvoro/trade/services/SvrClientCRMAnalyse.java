/*
 * Builds a customer's purchase breakdown by product class. It totals quantity, spare quantity and
 * amount, plus cost, profit and margin when the user may view profit, from two header/line table
 * pairs into one output dataset. Each class's share of the combined amount is computed next, then
 * the customer's orders in the same date range are counted. search calls BCorAGPartClassDetail
 * twice, and both calls merge rows into the shared dataOut() by class key, so the second call adds
 * onto rows the first one created. Ratio_ is computed only after both calls, because its
 * denominator is the total over every merged row.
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
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.PdmTools;

@Description("客户CRM分析")
@Component
@Scope("prototype")
public class SvrClientCRMAnalyse extends CustomService {
    /**
     * 汇率服务
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * 购买总金额占比分析：按商品分类汇总客户的销售及退货数据，计算各分类的金额占比，并统计订单数
     *
     * @param handle handle
     * @param headIn 查询条件
     * @return dataSet
     * @throws DataValidateException 异常
     * @throws WorkingException      异常
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        boolean viewProfit = AllowViewProfit.isOn(this);

        // The TranB2H/TranB2B pass reuses the rows appended by the TranB1H/TranB1B pass whenever
        // class keys match. The input validation inside each call therefore runs twice.
        BCorAGPartClassDetail("TranB1H", "TranB1B", viewProfit);
        BCorAGPartClassDetail("TranB2H", "TranB2B", viewProfit);

        // SumRecord totals Amount_ over all output rows, and that total is the denominator for
        // every Ratio_.
        SumRecord sum = new SumRecord(dataOut());
        sum.addField("Amount_");
        sum.run();

        dataOut().first();
        while (dataOut().fetch()) {
            // Example: a row with Amount_ 250 and a total of 1000 gets 250 / 1000 * 100 = 25,
            // passed through roundTo(..., -2). A zero total, from no rows or from negated lines
            // cancelling the rest, sets 0 instead of dividing by zero.
            if (sum.getDouble("Amount_") != 0) {
                dataOut().setValue("Ratio_", Utils
                        .roundTo(dataOut().getDouble("Amount_") / sum.getDouble("Amount_") * 100, -2));
            } else {
                dataOut().setValue("Ratio_", 0);
            }
        }

        // 累计订单数
        BuildQuery query = new BuildQuery(handle);
        // Only date range, customer and Status_ 1 filter the order count; the salesperson,
        // currency, class and permission filters used for the class detail do not apply here.
        query.byField("CorpNo_", getCorpNo());
        query.byField("TB_", TBType.OD.name());
        query.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        query.byField("CusCode_", headIn.getString("CusCode_"));
        query.byField("Status_", 1);
        query.add("select count(TB_) as Count_ from %s", "OrdH");
        MysqlQuery dsSendOr = query.openReadonly();
        // The count query returns one row, and its Count_ is stored on the output head rather than
        // on any class row.
        dataOut().head().setValue("OrdCount_", dsSendOr.getDouble("Count_"));

        return dataOut().setState(1);
    }

    /**
     * 按商品分类汇总指定单据表中客户的数量、金额（及成本、毛利）
     *
     * @param masterTbl  主表
     * @param sonTbl     子表
     * @param viewProfit 显示毛利
     * @throws DataValidateException 异常
     * @throws WorkingException      异常
     */
    public void BCorAGPartClassDetail(String masterTbl, String sonTbl, boolean viewProfit)
            throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        // These checks stop the run before any query is built, so a missing customer or date never
        // reaches SQL.
        DataValidateException.stopRun("客户不允许为空！", !headIn.hasValue("CusCode_"));
        DataValidateException.stopRun("起始时间不允许为空！", !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止时间不允许为空！", !headIn.hasValue("TBDate_To"));

        // 只允许查询1年内的记录
        FastDate dateTo = headIn.getFastDate("TBDate_To");
        FastDate dateFrom = headIn.getFastDate("TBDate_From");
        // The span is measured in days and only values above 365 are rejected: a 365-day span
        // passes and a 366-day span fails.
        DataValidateException.stopRun("只允许查询近一年的记录！", dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);

        BuildQuery query = new BuildQuery(this);
        query.byField("h.CorpNo_", getCorpNo());
        query.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        query.byField("h.CusCode_", headIn.getString("CusCode_"));
        query.byField("h.Status_", 1);

        // When ShowAllCus is off, only documents whose SalesCode_ is the current user are
        // included.
        if (!ShowAllCus.isOn(this))
            query.byField("h.SalesCode_", getUserCode());
        if (headIn.hasValue("Currency_"))
            query.byField("h.Currency_", headIn.getString("Currency_"));
        // Each class filter also deepens the select list, grouping and merge key further down, so
        // these three conditions must stay in step with those blocks.
        if (headIn.hasValue("Class1_"))
            query.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            query.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            query.byField("pi.Class3_", headIn.getString("Class3_"));

        // 隐藏指定天数之前的历史数据
        Variant tbDate = new Variant();
        // HideHistory puts a day count into tbDate. The cutoff of today minus that many days is
        // added next to the requested range, so the effective start is the later of the two.
        if (HideHistory.isHideHistoryData(this, tbDate)) {
            query.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -tbDate.getInt()).toString()));
        }

        // 用户权限控制
        if (PdmTools.enableUserAccredit(this)) {
            // Both exists conditions must hold: the user needs an UserAccredit ObjCode_ that is a
            // prefix of the customer's ObjType_ and another that is a prefix of the part's
            // ObjType_.
            query.byParam(String.format(
                    "exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_) ",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
            query.byParam(String.format(
                    "exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        // Only lines flagged Final_ are summed.
        query.byField("b.Final_", true);

        // Class2_ is selected only when a Class1_ filter is given, and Class3_ only when a Class2_
        // filter is given, which drills one level below the chosen class.
        query.add("select pi.Class1_,");
        if (headIn.hasValue("Class1_"))
            query.add("pi.Class2_,");
        if (headIn.hasValue("Class2_"))
            query.add("pi.Class3_,");

        if (viewProfit) {
            // Lines whose document TB_ starts with 'A' are negated, so they subtract from the
            // totals. Cost is divided by the header ExRate_, while Amount_ sums OriAmount_ with no
            // conversion.
            query.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_ ");
            query.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }

        query.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        query.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        query.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        query.add("from %s h", masterTbl);
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_ ", sonTbl);
        query.add("inner join %s pi on h.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        query.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        // Each later setGroup call widens the grouping to match the extra class columns added to
        // the select list above.
        query.setGroup("group by pi.Class1_");
        if (headIn.hasValue("Class1_"))
            query.setGroup("group by pi.Class1_,pi.Class2_");
        if (headIn.hasValue("Class2_"))
            query.setGroup("group by pi.Class1_,pi.Class2_,pi.Class3_");
        MysqlQuery cdsAmount = query.openReadonly();

        // This currency is used only to format the merged CostAmount_.
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_")
                : currencyRate.getDefaultCurrency(this);

        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // The locate key uses as many class levels as the grouping. A successful locate leaves
            // the cursor on the matched row, so the setValue calls below update it.
            boolean result = dataOut().locate("Class1_", cdsAmount.getString("Class1_"));
            if (headIn.hasValue("Class1_")) {
                result = dataOut().locate("Class1_;Class2_", cdsAmount.getString("Class1_"),
                        cdsAmount.getString("Class2_"));
            }
            if (headIn.hasValue("Class2_")) {
                result = dataOut().locate("Class1_;Class2_;Class3_", cdsAmount.getString("Class1_"),
                        cdsAmount.getString("Class2_"), cdsAmount.getString("Class3_"));
            }

            // A class not seen yet is appended as a copy of the query row, with raw CostAmount_.
            // Only merged rows pass cost through formatAmount.
            if (!result) {
                DataRow current = dataOut().append().current();
                current.copyValues(cdsAmount.current());
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("SpareNum_",
                        dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                if (viewProfit) {
                    double costAmount = dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_");
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency, costAmount));
                }
            }
            // Profit is recomputed after every append or merge, so it reflects the combined
            // totals. Example: Amount_ 200 and CostAmount_ 150 give Profit_ 50 and ProfitRate_ 50
            // / 200 * 100 = 25. When Amount_ is 0, ProfitRate_ is left as it was.
            if (viewProfit) {
                dataOut().setValue("Profit_",
                        dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0) {
                    dataOut().setValue("ProfitRate_",
                            Utils.roundTo(dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_") * 100, -1));
                }
            }
        }
    }
}
