/*
 * Produces sales and order analyses by item, area, salesperson, item class and customer for the
 * calling company. Sales queries combine three helpers: saleTables unions two head tables and two
 * line tables; saleFrom joins item and customer masters, keeps only final lines and applies
 * filter; saleSums adds the summed columns. profit then writes rounded profit and margin into each
 * row. Order queries use orderFrom on OrdH/OrdB heads with Status_ 1. filter demands both dates,
 * so every query except downloadBCDetailByOrdNo needs TBDate_From and TBDate_To.
 */
package site.obvoro.finance.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;

/**
 * 单品分析：销售（销售单 TranB1H/TranB1B 与零售、退货 TranB2H/TranB2B 已生效的明细，退货类单别 A* 以负数计）与订单（OrdH/OrdB）
 * 按商品、区域、业务员、类别、客户汇总
 */
@Component
@Scope("prototype")
public class TAppProductAnalyse extends CustomService {
    /** 销售明细的正负号：退货类单别（A 开头）为负 */
    private static final String SIGN = "(case when left(H.TB_,1)='A' then -1 else 1 end)";
    /** 成本金额（换算为单据币别） */
    private static final String COST = "B.Num_*B.CostUP_/ifnull(nullif(H.ExRate_,0),1)";
    /** 销售明细单头、单身所取的栏位 */
    private static final String HEAD_FIELDS = "CorpNo_,TB_,TBNo_,TBDate_,CusCode_,SalesCode_,Currency_,ExRate_";
    /**
     * Each union reads the same column list from both tables, so the columns line up by position.
     * HEAD_FIELDS must hold every head column used through H, and BODY_FIELDS every line column
     * used through B.
     */
    private static final String BODY_FIELDS = "CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,SpareNum_,GoodUP_,"
            + "Discount_,OriUP_,OriAmount_,CostUP_,Remark_,Final_,OrdNo_,OrdIt_";

    /**
     * 商品的销售明细：每笔单身一行
     */
    public boolean download_SaleDetail() throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select H.TBDate_,H.TBNo_,H.TB_,B.It_,H.CusCode_,c.ShortName_ as CusName_,H.SalesCode_,B.PartCode_,B.Desc_,B.Spec_,");
        // Quantities and amounts are multiplied by SIGN, so a return line of 3 units shows -3.
        // Unit prices and discounts keep their stored sign.
        ds.add("B.Unit_,%s*B.Num_ as Num_,%s*B.SpareNum_ as SpareNum_,B.GoodUP_,B.Discount_,B.OriUP_,", SIGN, SIGN);
        ds.add("%s*B.OriAmount_ as OriAmount_,B.Remark_", SIGN);
        saleFrom(ds);
        ds.add("order by H.TBDate_,H.TBNo_,B.It_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 按客户的销售区域 SalesArea_ 汇总
     */
    public boolean download_AreaList() throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        // Customers with no area, or lines with no customer row at all, fall into one group keyed
        // by an empty string.
        ds.add("select ifnull(c.SalesArea_,'') as SalesArea_,");
        saleSums(ds);
        saleFrom(ds);
        // Ordering uses the signed amount, so returns lower an area's rank.
        ds.add("group by ifnull(c.SalesArea_,'') order by Amount_ desc");
        ds.openReadonly();
        dataOut().appendDataSet(profit(ds));
        return true;
    }

    /**
     * 按业务员 SalesCode_ 汇总，批发金额 OutAmount_（BC/AG）与零售金额 ListAmount_（BE/AI）分列
     */
    public boolean download_SalesList() throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select H.SalesCode_,");
        // Only types BC and AG count toward OutAmount_, and AG starts with A, so SIGN turns it
        // negative. For example, a BC line of 100 and an AG line of 30 give 70. Types outside both
        // lists count only in Amount_.
        ds.add("sum(case when H.TB_ in ('BC','AG') then %s*B.OriAmount_ else 0 end) as OutAmount_,", SIGN);
        ds.add("sum(case when H.TB_ in ('BE','AI') then %s*B.OriAmount_ else 0 end) as ListAmount_,", SIGN);
        saleSums(ds);
        saleFrom(ds);
        ds.add("group by H.SalesCode_ order by Amount_ desc");
        ds.openReadonly();
        // profit changes ds in place, so its return value is not needed here.
        profit(ds);
        ds.first();
        while (ds.fetch())
            ds.setValue("SalesName", UserList.getName(ds.getString("SalesCode_")));
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 按商品大类 PartType_ 汇总：TNum_、TAmount_、TCostAmount_、TProfit_ 与毛利率 ProfitRate_
     */
    public boolean download_PartType() throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        // Lines whose item has no Class1_, or no PartInfo row, form one group keyed by an empty
        // string.
        ds.add("select ifnull(pi.Class1_,'') as PartType_,");
        saleSums(ds);
        saleFrom(ds);
        ds.add("group by ifnull(pi.Class1_,'') order by Amount_ desc");
        ds.openReadonly();
        profit(ds);
        ds.first();
        while (ds.fetch()) {
            // The T-prefixed columns copy the rounded cost and profit written by profit, but Num_
            // and Amount_ as summed.
            ds.setValue("TNum_", ds.getDouble("Num_"));
            ds.setValue("TAmount_", ds.getDouble("Amount_"));
            ds.setValue("TCostAmount_", ds.getDouble("CostAmount_"));
            ds.setValue("TProfit_", ds.getDouble("Profit_"));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 按客户 CusCode_ 汇总
     */
    public boolean download_cus() throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        // Rows are grouped by code only, so max picks a single short name for each group.
        ds.add("select H.CusCode_,max(c.ShortName_) as CusName_,");
        saleSums(ds);
        saleFrom(ds);
        ds.add("group by H.CusCode_ order by Amount_ desc");
        ds.openReadonly();
        dataOut().appendDataSet(profit(ds));
        return true;
    }

    /**
     * 订单单品分析：按商品汇总已生效订单（OrdH/OrdB）的订货量 Num_、已出 OutNum_、未出 NotFNum_、结案未出 FinishNoNum_、
     * 金额 Amount_、已出金额 OutAmount_、结案金额 FinishAmount_、成本与毛利
     */
    public boolean ODdownload() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select B.PartCode_,max(pi.Desc_) as Desc_,max(pi.Spec_) as Spec_,max(pi.Brand_) as Brand_,");
        ds.add("sum(B.Num_) as Num_,sum(B.OutNum_) as OutNum_,");
        // Finish_ decides which column gets the remaining quantity Num_ minus OutNum_. With Num_
        // 10 and OutNum_ 4, an open line adds 6 to NotFNum_, while a finished line adds 6 to
        // FinishNoNum_. Order lines carry no SIGN.
        ds.add("sum(case when B.Finish_>0 then 0 else B.Num_-B.OutNum_ end) as NotFNum_,");
        ds.add("sum(case when B.Finish_>0 then B.Num_-B.OutNum_ else 0 end) as FinishNoNum_,");
        // OutAmount_ values the shipped quantity at the order unit price, for example 4 × 25 =
        // 100.
        ds.add("sum(B.OriAmount_) as Amount_,sum(B.OutNum_*B.OriUP_) as OutAmount_,");
        ds.add("sum(case when B.Finish_>0 then B.OriAmount_ else 0 end) as FinishAmount_,");
        // Costs are divided by the exchange rate, and a zero or null rate counts as 1. So Num_ 2
        // with CostUP_ 50 gives 100.
        ds.add("sum(%s) as CostAmount_,sum(B.OutNum_*B.CostUP_/ifnull(nullif(H.ExRate_,0),1)) as OutCostAmount_", COST);
        orderFrom(ds, headIn);
        ds.add("group by B.PartCode_ order by B.PartCode_");
        ds.openReadonly();
        // profit works on the ordered Amount_ and CostAmount_. Shipped profit is worked out
        // separately below.
        profit(ds);
        ds.first();
        while (ds.fetch()) {
            ds.setValue("OutSumAmount_", ds.getDouble("OutAmount_"));
            // OutSumProfit_ is rounded to two decimals, while OutSumAmount_ copies OutAmount_
            // unrounded.
            ds.setValue("OutSumProfit_", Utils.roundTo(ds.getDouble("OutAmount_") - ds.getDouble("OutCostAmount_"), -2));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 商品 PartCode_ 的订单明细：每笔订单单身一行（OutNum_ 已出，FinishNoNum_ 结案未出）
     */
    public boolean ODdownload_SaleDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // PartCode_ is required, and orderFrom's filter turns it into an equality condition. Both
        // dates are also required through that filter.
        DataValidateException.stopRun("商品编号不允许为空！", !headIn.hasValue("PartCode_"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select H.TBDate_,H.TBNo_,B.It_,H.ManageNo_,H.CusCode_,c.ShortName_ as CusName_,B.PartCode_,B.Desc_,B.Spec_,");
        ds.add("B.Num_,B.SpareNum_,B.GoodUP_,B.Discount_,B.OriUP_,B.OriAmount_,B.OutNum_,B.Finish_,B.Remark_,");
        // FinishNoNum_ is the quantity never shipped on finished lines and 0 on open ones.
        ds.add("case when B.Finish_>0 then B.Num_-B.OutNum_ else 0 end as FinishNoNum_");
        orderFrom(ds, headIn);
        ds.add("order by H.TBDate_,H.TBNo_,B.It_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 订单 OrdNo_ 第 OrdIt_ 笔的出货明细
     */
    public boolean downloadBCDetailByOrdNo() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("订单号不允许为空！", !headIn.hasValue("OrdNo_"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select H.TBDate_,H.TBNo_,B.It_,H.CusCode_,c.ShortName_ as CusName_,B.OrdNo_,B.OrdIt_,B.PartCode_,B.Desc_,B.Spec_,");
        ds.add("%s*B.Num_ as Num_,%s*B.SpareNum_ as SpareNum_,B.GoodUP_,B.Discount_,B.OriUP_,%s*B.OriAmount_ as OriAmount_,B.Remark_",
                SIGN, SIGN, SIGN);
        // Only saleTables and the customer join are used, so no date range, item join or other
        // filter applies. Matching is by company, final lines and the order reference alone.
        saleTables(ds);
        ds.add("left join %s c on c.CorpNo_=H.CorpNo_ and c.Code_=H.CusCode_", "cusinfo");
        ds.addWhere().eq("H.CorpNo_", getCorpNo()).eq("B.Final_", true).eq("B.OrdNo_", headIn.getString("OrdNo_"))
                .eq("B.OrdIt_", headIn.getInt("OrdIt_")).build();
        ds.add("order by H.TBDate_,H.TBNo_,B.It_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 汇总栏位：数量、金额、成本 */
    private void saleSums(MysqlQuery ds) {
        // Each sum is signed. A return line with Num_ 2, CostUP_ 50 and ExRate_ 0 adds -100 to
        // CostAmount_.
        ds.add("sum(%s*B.Num_) as Num_,sum(%s*B.OriAmount_) as Amount_,sum(%s*%s) as CostAmount_", SIGN, SIGN, SIGN, COST);
    }

    /** 销售明细的单头 H、单身 B：销售单（TranB1H/TranB1B）与零售、退货（TranB2H/TranB2B） */
    public static void saleTables(MysqlQuery ds) {
        // Callers, SIGN and COST all refer to the aliases H and B, so they must stay as named.
        ds.add("from (select %s from %s union all select %s from %s) H", HEAD_FIELDS, "TranB1H", HEAD_FIELDS, "TranB2H");
        ds.add("inner join (select %s from %s union all select %s from %s) B", BODY_FIELDS, "TranB1B", BODY_FIELDS,
                "TranB2B");
        ds.add("on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_");
    }

    /** 销售明细的来源与条件：日期 TBDate_From~TBDate_To，商品、品牌、类别、客户、业务员、币别 */
    private void saleFrom(MysqlQuery ds) throws DataValidateException {
        DataRow headIn = dataIn().head();
        saleTables(ds);
        // Left joins keep lines with no item or customer master row. The aliases pi and c are used
        // by filter and by the select lists.
        ds.add("left join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        ds.add("left join %s c on c.CorpNo_=H.CorpNo_ and c.Code_=H.CusCode_", "cusinfo");
        // Only lines with Final_ true are counted.
        SqlWhere where = ds.addWhere().eq("H.CorpNo_", getCorpNo()).eq("B.Final_", true);
        filter(where, headIn);
        where.build();
    }

    /** 订单明细的来源与条件（已生效的订单） */
    private void orderFrom(MysqlQuery ds, DataRow headIn) throws DataValidateException {
        ds.add("from %s H", "OrdH");
        ds.add("inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", "OrdB");
        ds.add("left join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        ds.add("left join %s c on c.CorpNo_=H.CorpNo_ and c.Code_=H.CusCode_", "cusinfo");
        // Only order heads with Status_ 1 are read.
        SqlWhere where = ds.addWhere().eq("H.CorpNo_", getCorpNo()).eq("H.Status_", 1);
        filter(where, headIn);
        if (headIn.hasValue("Desc_"))
            where.like("pi.Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("Spec_"))
            where.like("pi.Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        // SearchText_ matches when the item code, the description or the spec matches it, any one
        // being enough.
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("B.PartCode_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("pi.Desc_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("pi.Spec_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
    }

    /**
     * Adds the shared conditions. Both dates are required, and the end date is extended to the end
     * of that day so all of it is included. Brand and class fields filter on the item master pi;
     * customer, salesperson and currency filter on the head H. Each optional field adds a
     * condition only when it has a value.
     */
    private void filter(SqlWhere where, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("TBDate_To"));
        where.between("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd());
        if (headIn.hasValue("PartCode_"))
            where.eq("B.PartCode_", headIn.getString("PartCode_"));
        for (String field : new String[] { "Brand_", "Class1_", "Class2_", "Class3_" }) {
            if (headIn.hasValue(field))
                where.eq("pi." + field, headIn.getString(field));
        }
        for (String field : new String[] { "CusCode_", "SalesCode_", "Currency_" }) {
            if (headIn.hasValue(field))
                where.eq("H." + field, headIn.getString(field));
        }
    }

    /** 计算毛利 Profit_ 与毛利率 ProfitRate_（%） */
    private DataSet profit(DataSet ds) {
        // Profit is taken from the unrounded amount and cost, and rounded afterwards. For example,
        // Amount_ 200 with cost 150.456 gives Profit_ 49.54, CostAmount_ 150.46 and ProfitRate_
        // 24.77.
        ds.first();
        while (ds.fetch()) {
            double amount = ds.getDouble("Amount_");
            double profit = Utils.roundTo(amount - ds.getDouble("CostAmount_"), -2);
            ds.setValue("CostAmount_", Utils.roundTo(ds.getDouble("CostAmount_"), -2));
            ds.setValue("Profit_", profit);
            // A zero amount gives a margin of 0 rather than a division by zero. Amount_ itself is
            // left unrounded.
            ds.setValue("ProfitRate_", amount == 0 ? 0 : Utils.roundTo(profit / amount * 100, -2));
        }
        return ds;
    }
}
