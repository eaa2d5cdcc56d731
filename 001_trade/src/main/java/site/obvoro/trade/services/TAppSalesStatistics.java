/*
 * Builds sales statistics from two pairs of document tables, TranB1H/TranB1B and TranB2H/TranB2B.
 * The header table is aliased H and the line table B, and both pairs feed one output dataset. Each
 * public entry point runs a download helper once per table pair. The helper builds an aggregate
 * SQL query with BuildQuery and folds each result row into dataOut by a display key, so matching
 * keys from either pair are summed into one row. A totals step then appends a 合计 row and stores
 * grand totals in the dataOut head, and the entry point turns every row into percentage shares of
 * those head totals. The order download, download, total, shares is required because the shares
 * read head values that only the total step writes.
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
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.PdmTools;

/**
 * Prototype scope makes Spring build a fresh instance for each lookup; the methods below build up
 * rows in this instance's dataOut across several helper calls before returning.
 */
@Component
@Scope("prototype")
public class TAppSalesStatistics extends CustomService {
    /**
     * Supplies the default currency when the request has no Currency_, and formats merged cost
     * sums for that currency in the append helpers.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Groups sales by a product column named in GroupField_, which is read from PartInfo except
     * PayType_, which comes from the header. It returns true. Missing dates or a group field that
     * is not a plain word surface as WorkingException from the helper.
     */
    public boolean GetTotal_Product() throws WorkingException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String vGroupField = headIn.getString("GroupField_");
        boolean vAllowViewProfit = AllowViewProfit.isOn(this);
        // Both calls write to the same dataOut, and the second call's rows merge into rows of the
        // first whose Name_ matches. A group present in both table pairs therefore ends up as one
        // summed row.
        this.downloadDetail_ByProduct("TranB1B", "TranB1H", vGroupField, vAllowViewProfit);
        this.downloadDetail_ByProduct("TranB2B", "TranB2H", vGroupField, vAllowViewProfit);
        // Must run before the loop below, which divides by the head values TAGAmount, TBCAmount,
        // SumProfit and TVirtualAmount that appendTotal writes.
        this.appendTotal(vAllowViewProfit);

        DataSet dataOut = this.dataOut();
        DataRow record = dataOut.head();
        dataOut.first();
        while (dataOut.fetch()) {
            // Each share is a percentage of the matching head total, and a zero total gives 0
            // instead of a division. Example: AGAmount_ 250 against TAGAmount 1000 gives AGScale_
            // 25. The 合计 row carries the totals themselves, so its share is 100 whenever the total
            // is nonzero.
            if (record.getDouble("TAGAmount") != 0) {
                dataOut.setValue("AGScale_", dataOut.getDouble("AGAmount_") / record.getDouble("TAGAmount") * 100);
            } else {
                dataOut.setValue("AGScale_", 0.0);
            }
            if (record.getDouble("TBCAmount") != 0) {
                dataOut.setValue("BCScale_", dataOut.getDouble("BCAmount_") / record.getDouble("TBCAmount") * 100);
            } else {
                dataOut.setValue("BCScale_", 0.0);
            }
            // Profit_ on rows and SumProfit on the head are written only when AllowViewProfit is
            // on.
            if (record.getDouble("SumProfit") != 0) {
                dataOut.setValue("ProfitScale_", dataOut.getDouble("Profit_") / record.getDouble("SumProfit") * 100);
            } else {
                dataOut.setValue("ProfitScale_", 0.0);
            }
            if (record.getDouble("TVirtualAmount") != 0) {
                dataOut.setValue("VirtualScale", dataOut.getDouble("VirtualAmount") / record.getDouble("TVirtualAmount") * 100);
            } else {
                dataOut.setValue("VirtualScale", 0.0);
            }
        }
        return true;
    }


    /**
     * Same flow as GetTotal_Product, but it groups by a header column. Only OrdType_, TB_,
     * SalesCode_ and PayType_ get display names; a TB_ code without a name raises
     * TBNotSupportException.
     */
    public boolean GetTotal_TB() throws TBNotSupportException, WorkingException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String vGroupField = headIn.getString("GroupField_");
        boolean vAllowViewProfit = AllowViewProfit.isOn(this);
        this.downloadDetail_ByTB("TranB1B", "TranB1H", vGroupField, vAllowViewProfit);
        this.downloadDetail_ByTB("TranB2B", "TranB2H", vGroupField, vAllowViewProfit);
        this.appendTotal(vAllowViewProfit);

        DataSet dataOut = this.dataOut();
        DataRow record = dataOut.head();
        dataOut.first();
        while (dataOut.fetch()) {
            // Shares are computed exactly as in GetTotal_Product, against the head totals from
            // appendTotal.
            if (record.getDouble("TAGAmount") != 0) {
                dataOut.setValue("AGScale_", dataOut.getDouble("AGAmount_") / record.getDouble("TAGAmount") * 100);
            } else {
                dataOut.setValue("AGScale_", 0.0);
            }
            if (record.getDouble("TBCAmount") != 0) {
                dataOut.setValue("BCScale_", dataOut.getDouble("BCAmount_") / record.getDouble("TBCAmount") * 100);
            } else {
                dataOut.setValue("BCScale_", 0.0);
            }
            if (record.getDouble("SumProfit") != 0) {
                dataOut.setValue("ProfitScale_", dataOut.getDouble("Profit_") / record.getDouble("SumProfit") * 100);
            } else {
                dataOut.setValue("ProfitScale_", 0.0);
            }
            if (record.getDouble("TVirtualAmount") != 0) {
                dataOut.setValue("VirtualScale", dataOut.getDouble("VirtualAmount") / record.getDouble("TVirtualAmount") * 100);
            } else {
                dataOut.setValue("VirtualScale", 0.0);
            }
        }
        return true;
    }

    /**
     * Same flow as GetTotal_Product, but it groups by a cusinfo column. Only OutUPLevel_, CusType_
     * and SalesArea_ are accepted when result rows are mapped to names.
     */
    public boolean GetTotal_Cus() throws WorkingException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String vGroupField = headIn.getString("GroupField_");
        boolean vAllowViewProfit = AllowViewProfit.isOn(this);
        this.downloadDetail_ByCus("TranB1B", "TranB1H", vGroupField, vAllowViewProfit);
        this.downloadDetail_ByCus("TranB2B", "TranB2H", vGroupField, vAllowViewProfit);
        this.appendTotal(vAllowViewProfit);

        DataSet dataOut = this.dataOut();
        DataRow record = dataOut.head();
        dataOut.first();
        while (dataOut.fetch()) {
            // Shares are computed exactly as in GetTotal_Product.
            if (record.getDouble("TAGAmount") != 0) {
                dataOut.setValue("AGScale_", dataOut.getDouble("AGAmount_") / record.getDouble("TAGAmount") * 100);
            } else {
                dataOut.setValue("AGScale_", 0.0);
            }
            if (record.getDouble("TBCAmount") != 0) {
                dataOut.setValue("BCScale_", dataOut.getDouble("BCAmount_") / record.getDouble("TBCAmount") * 100);
            } else {
                dataOut.setValue("BCScale_", 0.0);
            }
            if (record.getDouble("SumProfit") != 0) {
                dataOut.setValue("ProfitScale_", dataOut.getDouble("Profit_") / record.getDouble("SumProfit") * 100);
            } else {
                dataOut.setValue("ProfitScale_", 0.0);
            }
            if (record.getDouble("TVirtualAmount") != 0) {
                dataOut.setValue("VirtualScale", dataOut.getDouble("VirtualAmount") / record.getDouble("TVirtualAmount") * 100);
            } else {
                dataOut.setValue("VirtualScale", 0.0);
            }
        }
        return true;
    }

    /**
     * Lists per-customer sums for one category value, chosen by GroupField_ and Value_, and ends
     * with a 合计 row labelled in CusCode_. It adds amount and profit shares. It totals inline
     * rather than through appendTotal, so the head gets only SumAmount and SumProfit.
     */
    public boolean Search_Cus_Detail() throws TBNotSupportException, WorkingException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String vGroupField = headIn.getString("GroupField_");
        boolean vAllowViewProfit = AllowViewProfit.isOn(this);
        this.download_Cus_Detail("TranB1B", "TranB1H", vGroupField, vAllowViewProfit);
        this.download_Cus_Detail("TranB2B", "TranB2H", vGroupField, vAllowViewProfit);
        // Running sums cover every customer row from both table pairs. The 合计 row is appended
        // after this loop, so it is not counted in itself.
        double sumNum = 0, sumAmount = 0, sumCostAmount = 0;
        double agNum = 0, agAmount = 0, bcNum = 0, bcAmount = 0;
        double virtualNum = 0, virtualAmount = 0;
        this.dataOut().first();
        while (!this.dataOut().eof()) {
            sumNum += this.dataOut().getDouble("Num_");
            sumAmount += this.dataOut().getDouble("Amount_");
            sumCostAmount += this.dataOut().getDouble("CostAmount_");
            agNum += this.dataOut().getDouble("AGNum_");
            agAmount += this.dataOut().getDouble("AGAmount_");
            bcNum += this.dataOut().getDouble("BCNum_");
            bcAmount += this.dataOut().getDouble("BCAmount_");
            virtualNum += this.dataOut().getDouble("VirtualNum");
            virtualAmount += this.dataOut().getDouble("VirtualAmount");
            this.dataOut().next();
        }
        this.dataOut().first();
        // Rewinding and testing eof means the 合计 row is added only when at least one customer row
        // exists.
        if (!this.dataOut().eof()) {
            this.dataOut().append();
            this.dataOut().setValue("CusCode_", "合计：");
            this.dataOut().setValue("Num_", sumNum);
            this.dataOut().setValue("Amount_", sumAmount);
            this.dataOut().setValue("AGNum_", agNum);
            this.dataOut().setValue("AGAmount_", agAmount);
            this.dataOut().setValue("BCNum_", bcNum);
            this.dataOut().setValue("BCAmount_", bcAmount);
            this.dataOut().setValue("VirtualNum", virtualNum);
            this.dataOut().setValue("VirtualAmount", virtualAmount);
            if (vAllowViewProfit) {
                this.dataOut().setValue("CostAmount_", sumCostAmount);
                this.dataOut().setValue("Profit_", sumAmount - sumCostAmount);
                // Example: sumAmount 300 and sumCostAmount 240 give Profit_ 60 and ProfitRate_ 20.
                // A zero sumAmount leaves ProfitRate_ unset instead of dividing by zero.
                if (sumAmount != 0) {
                    this.dataOut().setValue("ProfitRate_", Utils.roundTo((this.dataOut().getDouble("Profit_") / sumAmount) * 100, -1));
                }
            }
        }
        // 统计各个类别的比率
        this.dataOut().head().setValue("SumAmount", sumAmount);
        // SumAmount is written even when dataOut is empty, whereas appendSalesClassTotal writes
        // head totals only when rows exist.
        if (vAllowViewProfit)
            this.dataOut().head().setValue("SumProfit", sumAmount - sumCostAmount);

        DataSet dataOut = this.dataOut();
        DataRow record = dataOut.head();
        dataOut.first();
        while (dataOut.fetch()) {
            // Example: a customer with Amount_ 150 out of SumAmount 600 gets AmountScale_ 25. The
            // 合计 row holds SumAmount itself and gets 100.
            if (record.getDouble("SumAmount") != 0)
                dataOut.setValue("AmountScale_", (dataOut.getDouble("Amount_") / record.getDouble("SumAmount")) * 100);
            else
                dataOut.setValue("AmountScale_", 0.0);
            if (record.getDouble("SumProfit") != 0)
                dataOut.setValue("ProfitScale_", (dataOut.getDouble("Profit_") / record.getDouble("SumProfit")) * 100);
            else
                dataOut.setValue("ProfitScale_", 0.0);
        }
        return true;
    }

    /**
     * Totals sales per product class, Class1_. The sales can be limited to one salesperson whose
     * name arrives in Name_. Only amount and profit shares are produced, against SumAmount and
     * SumProfit.
     */
    public boolean Search_SalesClass() throws WorkingException, ServiceExecuteException, DataValidateException {
        boolean vAllowViewProfit = AllowViewProfit.isOn(this);
        // Both calls fold into dataOut by Class1_ through appendSalesClassToItem, so a class
        // present in both table pairs becomes one row.
        this.downloadSalesClass_ByTB("TranB1B", "TranB1H", vAllowViewProfit);
        this.downloadSalesClass_ByTB("TranB2B", "TranB2H", vAllowViewProfit);
        // appendSalesClassTotal writes SumAmount and SumProfit only when dataOut has rows. With no
        // rows, the loop below has nothing to visit.
        this.appendSalesClassTotal(vAllowViewProfit);

        DataSet dataOut = this.dataOut();
        DataRow record = dataOut.head();
        dataOut.first();
        while (dataOut.fetch()) {
            if (record.getDouble("SumAmount") != 0)
                dataOut.setValue("AmountScale_", (dataOut.getDouble("Amount_") / record.getDouble("SumAmount")) * 100);
            else
                dataOut.setValue("AmountScale_", 0.0);
            if (record.getDouble("SumProfit") != 0)
                dataOut.setValue("ProfitScale_", (dataOut.getDouble("Profit_") / record.getDouble("SumProfit")) * 100);
            else
                dataOut.setValue("ProfitScale_", 0.0);
        }
        return true;
    }

    /**
     * Same flow as Search_SalesClass, but Name_ is a brand that PartInfo rows are filtered by. No
     * salesperson column is selected.
     */
    public boolean Search_BrandClass() throws WorkingException, ServiceExecuteException, DataValidateException {
        boolean vAllowViewProfit = AllowViewProfit.isOn(this);
        this.downloadBrandClass_ByTB("TranB1B", "TranB1H", vAllowViewProfit);
        this.downloadBrandClass_ByTB("TranB2B", "TranB2H", vAllowViewProfit);
        this.appendSalesClassTotal(vAllowViewProfit);

        DataSet dataOut = this.dataOut();
        DataRow record = dataOut.head();
        dataOut.first();
        while (dataOut.fetch()) {
            if (record.getDouble("SumAmount") != 0)
                dataOut.setValue("AmountScale_", dataOut.getDouble("Amount_") / record.getDouble("SumAmount") * 100);
            else
                dataOut.setValue("AmountScale_", 0.0);
            if (record.getDouble("SumProfit") != 0)
                dataOut.setValue("ProfitScale_", dataOut.getDouble("Profit_") / record.getDouble("SumProfit") * 100);
            else
                dataOut.setValue("ProfitScale_", 0.0);
        }
        return true;
    }


    /**
     * Runs one aggregate query over a table pair, grouped by a product column, or by the header's
     * PayType_. It merges each result row into dataOut through appendToItem under a display name.
     * Requires both date bounds and a word-only group field.
     */
    private void downloadDetail_ByProduct(String tabelBName, String tabelHName, String vGroupField, boolean vAllowViewProfit) throws WorkingException, DataValidateException {
        DataSet dataSet;
        DataRow headIn = dataIn().head();
        // 分组字段会拼入SQL，只允许字段名
        if (vGroupField == null || !vGroupField.matches("\\w+"))
            throw new WorkingException("不支持的分类方式！");

        BuildQuery ada = new BuildQuery(this);
        // Every query is scoped to the caller's corporation.
        ada.byField("H.CorpNo_", this.getCorpNo());

        // Both ends of the range are required here, while download_Cus_Detail,
        // downloadSalesClass_ByTB and downloadBrandClass_ByTB apply dates only when TBDate_From is
        // present.
        if (!headIn.hasValue("TBDate_From"))
            throw new WorkingException("起始日期不允许为空！");
        if (!headIn.hasValue("TBDate_To"))
            throw new WorkingException("截止日期不允许为空！");
        ada.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // Only AG and BC documents are read. getTBName names AG 销售退货单 and BC 销售单. Every sum below
        // splits them by the first letter of TB_.
        ada.byParam("H.TB_ in ('AG', 'BC')");

        if (headIn.hasValue("Currency_"))
            ada.byField("H.Currency_", headIn.getString("Currency_"));

        // Only lines whose Final_ is true are counted.
        ada.byField("B.Final_", true);

        // Without the ShowAllCus option, the caller sees only documents where their own user code
        // is the salesperson.
        if (!ShowAllCus.isOn(this))
            ada.byField("H.SalesCode_", this.getUserCode());

        // HideHistory fills v_longversion with a day count. The extra condition keeps documents
        // dated no earlier than today minus that many days, on top of the requested range.
        // Example: 90 sets a lower bound 90 days before today.
        Variant v_longversion = new Variant();
        if (HideHistory.isHideHistoryData(this, v_longversion))
            ada.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, (-v_longversion.getInt())).toString()));

        //如果开启了客户权限就要进行权限过滤
        if (PdmTools.enableUserAccredit(this)) {
            // Each exists clause requires a UserAccredit entry for this user whose ObjCode_ is a
            // prefix of ObjType_. One clause checks the customer (alias c) and the other the part
            // (alias pi). Example: an ObjCode_ of 01 admits ObjType_ 0103.
            ada.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
            ada.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }

        // PayType_ is a header column, and every other group field is taken from PartInfo.
        if (vGroupField != null && "PayType_".equals(vGroupField))
            ada.add("select H.%s,", vGroupField);
        else
            ada.add("select pi.%s,", vGroupField);
        if (vAllowViewProfit) {
            // Cost is quantity times unit cost divided by the header's ExRate_, negated on A-type
            // documents. Example: Num_ 10, CostUP_ 6 and ExRate_ 2 give 30, or -30 on an AG line.
            ada.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_ else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        // Num_, Amount_, VirtualNum and VirtualAmount are net figures, BC minus AG, while the AG
        // and BC columns are gross and positive. Example: an AG line of 5 for 100 and a BC line of
        // 20 for 400 give Num_ 15, Amount_ 300, AGNum_ 5, AGAmount_ 100, BCNum_ 20 and BCAmount_
        // 400.
        ada.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        ada.add("sum(case when left(H.TB_,1)='A' then B.Num_ else 0 end) as AGNum_,");
        ada.add("sum(case when left(H.TB_,1)='A' then B.OriAmount_ else 0 end) as AGAmount_,");
        ada.add("sum(case when left(H.TB_,1)<>'A' then B.Num_ else 0 end) as BCNum_,");
        ada.add("sum(case when left(H.TB_,1)<>'A' then B.OriAmount_ else 0 end) as BCAmount_,");
        ada.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_,");
        // Virtual figures count only parts whose UPControl_ is negative, with the same AG sign
        // flip as the net columns.
        ada.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) else 0 end) as VirtualNum,");
        ada.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) else 0 end) as VirtualAmount");
        ada.add("from %s H inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tabelHName, tabelBName);
        // Inner joins drop lines whose part or customer has no PartInfo or cusinfo row in the same
        // corporation. The cusinfo join supplies c.ObjType_ for the accredit clause.
        ada.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        ada.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        // order by 3 is the third select column: Num_ when the cost column is present and AGNum_
        // when it is not. The order only decides the sequence in which new Name_ rows are appended
        // to dataOut.
        if (vGroupField != null && "PayType_".equals(vGroupField))
            ada.setOrderText(String.format("group by H.%s order by 3 desc", vGroupField));
        else
            ada.setOrderText(String.format("group by pi.%s order by 3 desc", vGroupField));
        dataSet = ada.openReadonly();

        // vCurrency matters only when appendToItem merges a result row into an existing row's
        // cost.
        String vCurrency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        dataSet.first();
        while (!dataSet.eof()) {
            String strName;
            // SalesStatus_ codes become display names, and any other group field is used as its
            // raw string. The name is also the key rows merge on.
            if ("SalesStatus_".equals(vGroupField))
                strName = getSalesStatusName(dataSet.getInt(vGroupField));
            else
                strName = dataSet.getString(vGroupField);
            this.appendToItem(vAllowViewProfit, dataSet, strName, vCurrency);
            dataSet.next();
        }
    }


    /**
     * Runs one aggregate query over a table pair, grouped by a header column, and merges each
     * result row into dataOut under a display name. The name depends on which of OrdType_, TB_,
     * SalesCode_ or PayType_ is the group field.
     */
    private void downloadDetail_ByTB(String tabelBName, String tabelHName, String vGroupField, boolean vAllowViewProfit) throws TBNotSupportException, WorkingException, DataValidateException {
        DataSet dataSet;
        DataRow headIn = dataIn().head();
        // 分组字段会拼入SQL，只允许字段名
        if (vGroupField == null || !vGroupField.matches("\\w+"))
            throw new WorkingException("不支持的分类方式！");

        BuildQuery ada = new BuildQuery(this);
        ada.byField("H.CorpNo_", this.getCorpNo());

        if (!headIn.hasValue("TBDate_From"))
            throw new WorkingException("起始日期不允许为空！");
        if (!headIn.hasValue("TBDate_To"))
            throw new WorkingException("截止日期不允许为空！");
        ada.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        ada.byParam("h.TB_ in ('AG', 'BC')");

        if (headIn.hasValue("Currency_"))
            ada.byField("H.Currency_", headIn.getString("Currency_"));

        if (!ShowAllCus.isOn(this))
            ada.byField("H.SalesCode_", this.getUserCode());

        Variant v_longversion = new Variant();
        if (HideHistory.isHideHistoryData(this, v_longversion))
            ada.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, (-v_longversion.getInt())).toString()));

        //如果开启了客户权限就要进行权限过滤
        if (PdmTools.enableUserAccredit(this)) {
            ada.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
            ada.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }

        ada.byField("B.Final_", true);

        // The group column is always taken from the header here, unlike the product and customer
        // variants.
        ada.add(String.format("select H.%s,", vGroupField));

        if (vAllowViewProfit) {
            ada.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_ else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        ada.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        ada.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_,");
        ada.add("sum(case when left(H.TB_,1)='A' then B.Num_ else 0 end) as AGNum_,");
        ada.add("sum(case when left(H.TB_,1)='A' then B.OriAmount_ else 0 end) as AGAmount_,");
        ada.add("sum(case when left(H.TB_,1)<>'A' then B.Num_ else 0 end) as BCNum_,");
        ada.add("sum(case when left(H.TB_,1)<>'A' then B.OriAmount_ else 0 end) as BCAmount_,");
        ada.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) else 0 end) as VirtualNum,");
        ada.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) else 0 end) as VirtualAmount");
        ada.add("from %s H inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tabelHName, tabelBName);
        ada.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        ada.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        if (vAllowViewProfit) {
            // Position 4 with the cost column and 3 without both point at Amount_, so groups
            // arrive by descending net amount.
            ada.setOrderText(String.format("group by H.%s order by 4 desc", vGroupField));
        } else {
            ada.setOrderText(String.format("group by H.%s order by 3 desc", vGroupField));
        }
        dataSet = ada.openReadonly();

        String vCurrency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        dataSet.first();
        while (!dataSet.eof()) {
            // vKey is the raw group value. It is looked up through UserList for SalesCode_ and
            // used as it is for PayType_.
            String vKey = dataSet.getString(vGroupField);
            String strName;
            // An unsupported group field is rejected here, row by row, after the query has run. If
            // the query returns no rows, no exception is raised.
            if ("OrdType_".equals(vGroupField))
                strName = getOrdTypeName(dataSet.getInt(vGroupField));
            else if ("TB_".equals(vGroupField))
                strName = this.getTBName(dataSet.getString(vGroupField));
            else if ("SalesCode_".equals(vGroupField))
                strName = UserList.getName(vKey);
            else if ("PayType_".equals(vGroupField))
                strName = vKey;
            else
                throw new WorkingException("不支持的分类方式！");
            this.appendToItem(vAllowViewProfit, dataSet, strName, vCurrency);
            dataSet.next();
        }
    }

    /**
     * Aggregates a table pair by pi.Class1_, optionally for one brand given in Name_, and merges
     * the results into dataOut through appendSalesClassToItem.
     */
    private void downloadBrandClass_ByTB(String tabelBName, String tabelHName, boolean vAllowViewProfit) throws WorkingException, ServiceExecuteException, DataValidateException {
        DataSet dataSet;
        DataRow headIn = dataIn().head();
        String vKey = headIn.getString("Name_");

        BuildQuery ada = new BuildQuery(this);
        ada.byField("H.CorpNo_", this.getCorpNo());

        // The range is applied only when TBDate_From is given, and TBDate_To is then read
        // alongside it.
        if (headIn.hasValue("TBDate_From"))
            ada.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        ada.byParam("H.TB_ in ('AG', 'BC')");

        if (headIn.hasValue("Currency_"))
            ada.byField("H.Currency_", headIn.getString("Currency_"));

        // vKey is used unchanged as the brand value, with no name lookup.
        if (headIn.hasValue("Name_"))
            ada.byField("pi.Brand_", vKey);

        Variant v_longversion = new Variant();
        if (HideHistory.isHideHistoryData(this, v_longversion))
            ada.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, (-v_longversion.getInt())).toString()));

        ada.byField("B.Final_", true);

        ada.add("select pi.Class1_,");
        if (vAllowViewProfit) {
            // Each sum expression is split across two add calls. The pieces form one expression in
            // the built query, as in the single-line versions elsewhere.
            ada.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            ada.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        ada.add("sum(case when left(H.TB_,1)='A' then -B.Num_");
        ada.add("else B.Num_ end) as Num_,");
        ada.add("sum(case when left(H.TB_,1)='A' then B.Num_ else 0 end) as AGNum_,");
        ada.add("sum(case when left(H.TB_,1)='A' then B.OriAmount_ else 0 end) as AGAmount_,");
        // BC columns are written as the else branch of the A test. With only AG and BC selected,
        // this matches the <> 'A' form used in the other helpers.
        ada.add("sum(case when left(H.TB_,1)='A' then 0 else B.Num_ end) as BCNum_,");
        ada.add("sum(case when left(H.TB_,1)='A' then 0 else B.OriAmount_ end) as BCAmount_,");
        ada.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_,");
        ada.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) else 0 end) as VirtualNum,");
        ada.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) else 0 end) as VirtualAmount");
        ada.add("from %s H inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tabelHName, tabelBName);
        ada.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        // No order by is set, so new Class1_ rows reach dataOut in whatever order the database
        // returns them.
        ada.setOrderText("group by pi.Class1_");
        dataSet = ada.openReadonly();

        String vCurrency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        dataSet.first();
        while (!dataSet.eof()) {
            this.appendSalesClassToItem(vAllowViewProfit, dataSet, dataSet.getString("Class1_"), vCurrency);
            dataSet.next();
        }
    }

    /**
     * Aggregates a table pair by product class and salesperson, optionally for one salesperson
     * named in Name_, and merges the results into dataOut by Class1_.
     */
    private void downloadSalesClass_ByTB(String tabelBName, String tabelHName, boolean vAllowViewProfit) throws WorkingException, ServiceExecuteException, DataValidateException {
        DataSet dataSet;
        DataRow headIn = dataIn().head();
        String vKey = headIn.getString("Name_");
        // getSalesCode makes a remote call even when Name_ is empty, and its result is used only
        // when Name_ has a value. A name with no matching user comes back unchanged and is
        // compared against SalesCode_ directly.
        vKey = this.getSalesCode(vKey);

        BuildQuery ada = new BuildQuery(this);
        ada.byField("H.CorpNo_", this.getCorpNo());

        if (headIn.hasValue("TBDate_From"))
            ada.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        ada.byParam("H.TB_ in ('AG', 'BC')");

        if (headIn.hasValue("Currency_"))
            ada.byField("H.Currency_", headIn.getString("Currency_"));

        if (headIn.hasValue("Name_"))
            ada.byField("H.SalesCode_", vKey);

        Variant v_longversion = new Variant();
        if (HideHistory.isHideHistoryData(this, v_longversion))
            ada.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, (-v_longversion.getInt())).toString()));

        ada.byField("B.Final_", true);

        // SalesCode_ is selected so that appendSalesClassToItem can fill Name_ from it.
        ada.add("select pi.Class1_,h.SalesCode_,");
        if (vAllowViewProfit) {
            ada.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            ada.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        ada.add("sum(case when left(H.TB_,1)='A' then -B.Num_");
        ada.add("else B.Num_ end) as Num_,");
        ada.add("sum(case when left(H.TB_,1)='A' then B.Num_ else 0 end) as AGNum_,");
        ada.add("sum(case when left(H.TB_,1)='A' then B.OriAmount_ else 0 end) as AGAmount_,");
        ada.add("sum(case when left(H.TB_,1)='A' then 0 else B.Num_ end) as BCNum_,");
        ada.add("sum(case when left(H.TB_,1)='A' then 0 else B.OriAmount_ end) as BCAmount_,");
        ada.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_,");
        ada.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) else 0 end) as VirtualNum,");
        ada.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) else 0 end) as VirtualAmount");
        ada.add("from %s H inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tabelHName, tabelBName);
        ada.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        // Result rows are per class and salesperson, but appendSalesClassToItem merges by Class1_
        // alone. The output therefore has one row per class, and its Name_ comes from the
        // salesperson on the first row copied for that class.
        ada.setOrderText("group by pi.Class1_,h.SalesCode_");
        dataSet = ada.openReadonly();

        String vCurrency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        dataSet.first();
        while (!dataSet.eof()) {
            this.appendSalesClassToItem(vAllowViewProfit, dataSet, dataSet.getString("Class1_"), vCurrency);
            dataSet.next();
        }
    }

    /**
     * Runs one aggregate query over a table pair, grouped by a cusinfo column, and merges each
     * result row into dataOut through appendToItem. The name is mapped from OutUPLevel_, CusType_
     * or SalesArea_.
     */
    private void downloadDetail_ByCus(String tabelBName, String tabelHName, String vGroupField, boolean vAllowViewProfit) throws WorkingException, DataValidateException {
        DataRow headIn = dataIn().head();
        // 分组字段会拼入SQL，只允许字段名
        if (vGroupField == null || !vGroupField.matches("\\w+"))
            throw new WorkingException("不支持的分类方式！");

        BuildQuery ada = new BuildQuery(this);
        ada.byField("H.CorpNo_", this.getCorpNo());

        if (!headIn.hasValue("TBDate_From"))
            throw new WorkingException("起始日期不允许为空！");
        if (!headIn.hasValue("TBDate_To"))
            throw new WorkingException("截止日期不允许为空！");
        ada.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        ada.byParam("H.TB_ in ('AG', 'BC')");

        if (headIn.hasValue("Currency_"))
            ada.byField("H.Currency_", headIn.getString("Currency_"));

        if (!ShowAllCus.isOn(this))
            ada.byField("H.SalesCode_", this.getUserCode());

        Variant v_longversion = new Variant();
        if (HideHistory.isHideHistoryData(this, v_longversion))
            ada.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, (-v_longversion.getInt())).toString()));

        //如果开启了客户权限就要进行权限过滤
        if (PdmTools.enableUserAccredit(this)) {
            // Same prefix rule as in downloadDetail_ByProduct, checked against the customer alias
            // ci and the part alias pi.
            ada.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
            ada.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }

        ada.byField("B.Final_", true);

        // The group value is always taken from cusinfo.
        ada.add("select ci.%s,", vGroupField);
        if (vAllowViewProfit)
            ada.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_ else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        ada.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        ada.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_,");
        ada.add("sum(case when left(H.TB_,1)='A' then B.Num_ else 0 end) as AGNum_,");
        ada.add("sum(case when left(H.TB_,1)='A' then B.OriAmount_ else 0 end) as AGAmount_,");
        ada.add("sum(case when left(H.TB_,1)<>'A' then B.Num_ else 0 end) as BCNum_,");
        ada.add("sum(case when left(H.TB_,1)<>'A' then B.OriAmount_ else 0 end) as BCAmount_,");
        ada.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) else 0 end) as VirtualNum,");
        ada.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) else 0 end) as VirtualAmount");
        ada.add("from %s H inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tabelHName, tabelBName);
        ada.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_", "cusinfo");
        ada.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        // Position 3 is Num_ when the cost column is present and Amount_ when it is not.
        ada.setOrderText(String.format("group by ci.%s order by 3 desc", vGroupField));

        // The MysqlQuery result is handed to appendToItem as a plain DataSet.
        MysqlQuery cdsAmount = ada.openReadonly();

        String vCurrency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        cdsAmount.first();
        while (!cdsAmount.eof()) {
            String strName;
            // OutUPLevel_ numbers become price-level names. getUPLevelName maps every level above
            // 1 to 零售价, so those levels merge into one row.
            if ("OutUPLevel_".equals(vGroupField))
                strName = this.getUPLevelName(cdsAmount.getInt(vGroupField));
            else if ("CusType_".equals(vGroupField))
                strName = cdsAmount.getString(vGroupField);
            else if ("SalesArea_".equals(vGroupField)) // 销售区域
                strName = cdsAmount.getString(vGroupField);
            else
                throw new WorkingException("不支持的分类方式！");
            this.appendToItem(vAllowViewProfit, cdsAmount, strName, vCurrency);
            cdsAmount.next();
        }
    }

    /**
     * Aggregates a table pair per customer. Rows are filtered to the category value in Value_,
     * read according to GroupField_. Results are merged into dataOut by CusCode_, with profit
     * columns when allowed.
     */
    private void download_Cus_Detail(String tabelBName, String tabelHName, String vGroupField, boolean vAllowViewProfit) throws TBNotSupportException, WorkingException, DataValidateException {
        DataRow headIn = dataIn().head();
        BuildQuery ada = new BuildQuery(this);
        ada.byField("H.CorpNo_", this.getCorpNo());

        if (headIn.hasValue("TBDate_From"))
            ada.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        ada.byParam("H.TB_ in ('AG', 'BC')");

        String Value = headIn.getString("Value_");
        // An empty Value_ is replaced by the marker string "`is null" before it reaches byField or
        // a converter.
        if ("".equals(Value))
            Value = "`is null";
        // Fields shown as display names are turned back into stored codes before filtering:
        // SalesStatus_, TB_, OrdType_, SalesCode_ and OutUPLevel_. Their converters throw on
        // unknown names, including the empty-value marker. getSalesCode is the exception and
        // returns the marker unchanged when no user matches. A GroupField_ outside this list adds
        // no value filter.
        if ("Class1_".equals(vGroupField))
            ada.byField("pi.Class1_", Value);
        else if ("Brand_".equals(vGroupField))
            ada.byField("pi.Brand_", Value);
        else if ("PartType_".equals(vGroupField))
            ada.byField("pi.PartType_", Value);
        else if ("SalesStatus_".equals(vGroupField))
            ada.byField("pi.SalesStatus_", this.getSalesStatus(Value));
        else if ("TB_".equals(vGroupField))
            ada.byField("H.TB_", this.getTB(Value));
        else if ("OrdType_".equals(vGroupField))
            ada.byField("H.OrdType_", this.getOrdTypeIt(Value));
        else if ("SalesCode_".equals(vGroupField))
            ada.byField("H.SalesCode_", this.getSalesCode(Value));
        else if ("SalesArea_".equals(vGroupField))
            ada.byField("ci.SalesArea_", Value);
        else if ("CusType_".equals(vGroupField))
            ada.byField("ci.CusType_", Value);
        else if ("OutUPLevel_".equals(vGroupField))
            ada.byField("ci.OutUPLevel_", this.getUPLevelIt(Value));

        if (headIn.hasValue("Currency_"))
            ada.byField("H.Currency_", headIn.getString("Currency_"));

        if (!ShowAllCus.isOn(this))
            ada.byField("H.SalesCode_", this.getUserCode());

        Variant v_longversion = new Variant();
        if (HideHistory.isHideHistoryData(this, v_longversion))
            ada.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, (-v_longversion.getInt())).toString()));

        ada.byField("B.Final_", true);
        // The customer's short name is returned as CusShortName_ and copied into the new output
        // row.
        ada.add("select H.CusCode_,ci.ShortName_ as CusShortName_,");
        if (vAllowViewProfit) {
            ada.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            ada.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        ada.add("sum(case when left(H.TB_,1)='A' then -B.Num_");
        ada.add("else B.Num_ end) as Num_,");
        ada.add("sum(case when left(H.TB_,1)='A' then B.Num_ else 0 end) as AGNum_,");
        ada.add("sum(case when left(H.TB_,1)='A' then B.OriAmount_ else 0 end) as AGAmount_,");
        ada.add("sum(case when left(H.TB_,1)='A' then 0 else B.Num_ end) as BCNum_,");
        ada.add("sum(case when left(H.TB_,1)='A' then 0 else B.OriAmount_ end) as BCAmount_,");
        ada.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_,");
        ada.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) else 0 end) as VirtualNum,");
        ada.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) else 0 end) as VirtualAmount");
        ada.add("from %s H inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tabelHName, tabelBName);
        ada.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_", "cusinfo");
        ada.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        // Both orderings point at Num_, fourth with the cost column and third without.
        if (vAllowViewProfit)
            ada.setOrderText("group by H.CusCode_,ci.ShortName_ order by 4 desc");
        else
            ada.setOrderText("group by H.CusCode_,ci.ShortName_ order by 3 desc");
        MysqlQuery cdsAmount = ada.openReadonly();

        String vCurrency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        cdsAmount.first();
        while (!cdsAmount.eof()) {
            // locate also moves the cursor to the matching row, so the setValue calls below update
            // that customer.
            if (!this.dataOut().locate("CusCode_", cdsAmount.getString("CusCode_"))) {
                // A new row copies every column of the query row, and its CostAmount_ stays as the
                // query returned it. Only merged cost sums pass through formatAmount.
                this.dataOut().append().current().copyValues(cdsAmount.current()); // 加新行
            } else { // 更新汇总栏
                this.dataOut().setValue("Num_", this.dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                this.dataOut().setValue("AGNum_", this.dataOut().getDouble("AGNum_") + cdsAmount.getDouble("AGNum_"));
                this.dataOut().setValue("BCNum_", this.dataOut().getDouble("BCNum_") + cdsAmount.getDouble("BCNum_"));
                this.dataOut().setValue("Amount_", this.dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                this.dataOut().setValue("AGAmount_", this.dataOut().getDouble("AGAmount_") + cdsAmount.getDouble("AGAmount_"));
                this.dataOut().setValue("BCAmount_", this.dataOut().getDouble("BCAmount_") + cdsAmount.getDouble("BCAmount_"));
                this.dataOut().setValue("VirtualNum", this.dataOut().getDouble("VirtualNum") + cdsAmount.getDouble("VirtualNum"));
                this.dataOut().setValue("VirtualAmount", this.dataOut().getDouble("VirtualAmount") + cdsAmount.getDouble("VirtualAmount"));
                if (vAllowViewProfit) {
                    this.dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, vCurrency, this.dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
                }
            }
            // Profit is recomputed after every merge from the running Amount_ and CostAmount_.
            // Example: 300 and 240 give Profit_ 60 and ProfitRate_ 20. A zero Amount_ leaves the
            // rate as it was.
            if (vAllowViewProfit) {
                this.dataOut().setValue("Profit_", this.dataOut().getDouble("Amount_") - this.dataOut().getDouble("CostAmount_"));
                if (this.dataOut().getDouble("Amount_") != 0)  // 计算盈利率
                    this.dataOut().setValue("ProfitRate_", Utils.roundTo((this.dataOut().getDouble("Profit_") / this.dataOut().getDouble("Amount_")) * 100, -1));
                if (!vAllowViewProfit) {
                    this.dataOut().setValue("Profit_", null);
                    this.dataOut().setValue("ProfitRate_", null);
                }
            }
            // is_total -1 marks each customer row, while the 合计 row appended by Search_Cus_Detail
            // does not set it.
            this.dataOut().setValue("is_total", -1);
            cdsAmount.next();
        }
    }

    /**
     * Maps a stored price level to its name. 0 gives 出厂价, 1 gives 批发价, and every other value,
     * including negatives, gives 零售价.
     */
    private String getUPLevelName(int level) {
        String Result;
        switch (level) {
            case 0:
                Result = "出厂价";
                break;
            case 1:
                Result = "批发价";
                break;
            default:
                Result = "零售价";
                break;
        }
        return Result;
    }

    /**
     * Inverse of getUPLevelName, and throws for unknown names. Example: level 5 is shown as 零售价,
     * and filtering by that name selects level 2, not 5.
     */
    private int getUPLevelIt(String level) throws WorkingException {
        int Result = 0;
        if ("出厂价".equals(level))
            Result = 0;
        else if ("批发价".equals(level))
            Result = 1;
        else if ("零售价".equals(level))
            Result = 2;
        else
            throw new WorkingException("不清楚的售价类别" + level);
        return Result;
    }

    /**
     * Maps a sales-status name to codes 0 to 4, and throws WorkingException for any other name,
     * including an empty one. Example: a stored status 7 is shown as 普通 by getSalesStatusName, but
     * filtering by 普通 selects 0.
     */
    private int getSalesStatus(String statusName) throws WorkingException {
        int Result = 0;
        if ("普通".equals(statusName))
            Result = 0;
        else if ("新品".equals(statusName))
            Result = 1;
        else if ("热销".equals(statusName))
            Result = 2;
        else if ("特价".equals(statusName))
            Result = 3;
        else if ("经典".equals(statusName))
            Result = 4;
        else
            throw new WorkingException("不清楚的销售类别" + statusName);
        return Result;
    }

    /**
     * Maps codes 0 to 4 to status names, and falls back to 普通 for any other code. Unknown codes
     * therefore merge with status 0 in GetTotal_Product.
     */
    private String getSalesStatusName(int salesStatus) {
        String Result;
        switch (salesStatus) {
            case 0:
                Result = "普通";
                break;
            case 1:
                Result = "新品";
                break;
            case 2:
                Result = "热销";
                break;
            case 3:
                Result = "特价";
                break;
            case 4:
                Result = "经典";
                break;
            default:
                Result = "普通";
                break;
        }
        return Result;
    }

    /**
     * Maps order-type codes 0 to 4 to names, and shows every other code as 其他.
     */
    private String getOrdTypeName(int value) {
        String Result;
        switch (value) {
            case 0:
                Result = "线下";
                break;
            case 1:
                Result = "天猫";
                break;
            case 2:
                Result = "淘宝";
                break;
            case 3:
                Result = "京东";
                break;
            case 4:
                Result = "微信";
                break;
            default:
                Result = "其他";
                break;
        }
        return Result;
    }

    /**
     * Inverse of getOrdTypeName, with 其他 mapped to 5. Example: an order type 9 is shown as 其他, but
     * filtering by that name selects 5.
     */
    private int getOrdTypeIt(String ordType) throws WorkingException {
        int Result = 0;
        if ("线下".equals(ordType))
            Result = 0;
        else if ("天猫".equals(ordType))
            Result = 1;
        else if ("淘宝".equals(ordType))
            Result = 2;
        else if ("京东".equals(ordType))
            Result = 3;
        else if ("微信".equals(ordType))
            Result = 4;
        else if ("其他".equals(ordType))
            Result = 5;
        else
            throw new WorkingException("不清楚的订单类别：" + ordType);
        return Result;
    }

    /**
     * Maps the TBType codes BC, BE, AG and AI to document names, and throws TBNotSupportException
     * for any other code.
     */
    private String getTBName(String tb) throws TBNotSupportException {
        String Result = "";
        if (tb.equals(TBType.BC.name()))
            Result = "销售单";
        else if (tb.equals(TBType.BE.name()))
            Result = "零售单";
        else if (tb.equals(TBType.AG.name()))
            Result = "销售退货单";
        else if (tb.equals(TBType.AI.name()))
            Result = "零售退货单";
        else
            throw new TBNotSupportException(tb);
        return Result;
    }

    /**
     * Inverse of getTBName, and throws TBNotSupportException for a name outside the four it knows.
     */
    private String getTB(String tb) throws TBNotSupportException {
        String Result = "";
        if ("销售单".equals(tb))
            Result = TBType.BC.name();
        else if ("零售单".equals(tb))
            Result = TBType.BE.name();
        else if ("销售退货单".equals(tb))
            Result = TBType.AG.name();
        else if ("零售退货单".equals(tb))
            Result = TBType.AI.name();
        else
            throw new TBNotSupportException(tb);
        return Result;
    }

    /**
     * Folds one class result row into dataOut keyed by Class1_. It either appends a copy or adds
     * each sum column into the existing row, then refreshes profit. The cursor stays on that row
     * for the following setValue calls.
     */
    private void appendSalesClassToItem(boolean vAllowViewProfit, DataSet cdsAmount, String strName, String vCurrency) throws ServiceExecuteException {
        if (!this.dataOut().locate("Class1_", strName)) {
            this.dataOut().append().current().copyValues(cdsAmount.current()); // 加新行
            // The salesperson's name comes from UserList for the SalesCode_ just copied in.
            // Class1_ is then overwritten with strName, which is the same Class1_ value the
            // callers pass.
            this.dataOut().setValue("Name_", UserList.getName(this.dataOut().getString("SalesCode_")));
            this.dataOut().setValue("Class1_", strName);
        } else {
            // 更新汇总栏
            this.dataOut().setValue("Num_", this.dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
            this.dataOut().setValue("AGNum_", this.dataOut().getDouble("AGNum_") + cdsAmount.getDouble("AGNum_"));
            this.dataOut().setValue("BCNum_", this.dataOut().getDouble("BCNum_") + cdsAmount.getDouble("BCNum_"));
            this.dataOut().setValue("Amount_", this.dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
            this.dataOut().setValue("AGAmount_", this.dataOut().getDouble("AGAmount_") + cdsAmount.getDouble("AGAmount_"));
            this.dataOut().setValue("BCAmount_", this.dataOut().getDouble("BCAmount_") + cdsAmount.getDouble("BCAmount_"));
            this.dataOut().setValue("VirtualNum", this.dataOut().getDouble("VirtualNum") + cdsAmount.getDouble("VirtualNum"));
            this.dataOut().setValue("VirtualAmount", this.dataOut().getDouble("VirtualAmount") + cdsAmount.getDouble("VirtualAmount"));
            if (vAllowViewProfit) {
                // Merged cost is passed through currencyRate.formatAmount for vCurrency, while a
                // freshly appended row keeps the query's raw CostAmount_.
                this.dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, vCurrency, this.dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
            }
        }
        // Profit_ is Amount_ minus CostAmount_ on the current row. Example: 300 and 240 give 60
        // and a ProfitRate_ of 20.
        if (vAllowViewProfit) {
            this.dataOut().setValue("Profit_", this.dataOut().getDouble("Amount_") - this.dataOut().getDouble("CostAmount_"));
            if (this.dataOut().getDouble("Amount_") != 0)  // 计算盈利率
                this.dataOut().setValue("ProfitRate_", Utils.roundTo((this.dataOut().getDouble("Profit_") / this.dataOut().getDouble("Amount_")) * 100, -1));
        }
        this.dataOut().setValue("is_total", -1);
    }

    /**
     * Sums every class row into local totals, appends a 合计 row labelled in Class1_ when rows
     * exist, and writes SumAmount and, when allowed, SumProfit to the head for the share loops.
     */
    private void appendSalesClassTotal(boolean vAllowViewProfit) {
        double sumNum = 0, sumAmount = 0, sumCostAmount = 0;
        double agNum = 0, agAmount = 0, bcNum = 0, bcAmount = 0;
        double virtualNum = 0, virtualAmount = 0;
        this.dataOut().first();
        while (!this.dataOut().eof()) {
            sumNum += this.dataOut().getDouble("Num_");
            sumAmount += this.dataOut().getDouble("Amount_");
            // CostAmount_ is summed whatever the permission, but it is written out only when
            // vAllowViewProfit is true.
            sumCostAmount += this.dataOut().getDouble("CostAmount_");
            agNum += this.dataOut().getDouble("AGNum_");
            agAmount += this.dataOut().getDouble("AGAmount_");
            bcNum += this.dataOut().getDouble("BCNum_");
            bcAmount += this.dataOut().getDouble("BCAmount_");
            virtualNum += this.dataOut().getDouble("VirtualNum");
            virtualAmount += this.dataOut().getDouble("VirtualAmount");
            this.dataOut().next();
        }
        this.dataOut().first();
        // First-then-eof is an emptiness check. No 合计 row is added to an empty result.
        if (!this.dataOut().eof()) {
            this.dataOut().append();
            this.dataOut().setValue("Class1_", "合计：");
            this.dataOut().setValue("Num_", sumNum);
            this.dataOut().setValue("Amount_", sumAmount);
            this.dataOut().setValue("AGNum_", agNum);
            this.dataOut().setValue("AGAmount_", agAmount);
            this.dataOut().setValue("BCNum_", bcNum);
            this.dataOut().setValue("BCAmount_", bcAmount);
            this.dataOut().setValue("VirtualNum", virtualNum);
            this.dataOut().setValue("VirtualAmount", virtualAmount);
            if (vAllowViewProfit) {
                this.dataOut().setValue("CostAmount_", sumCostAmount);
                this.dataOut().setValue("Profit_", sumAmount - sumCostAmount);
                if (sumAmount != 0) {
                    this.dataOut().setValue("ProfitRate_", Utils.roundTo((this.dataOut().getDouble("Profit_") / sumAmount) * 100, -1));
                }
            }
        }
        // After the append above, size() is greater than zero exactly when detail rows existed, so
        // an empty result leaves the head without totals.
        if (this.dataOut().size() > 0) {
            // 统计各个类别的比率
            this.dataOut().head().setValue("SumAmount", sumAmount);
            if (vAllowViewProfit)
                this.dataOut().head().setValue("SumProfit", sumAmount - sumCostAmount);
        }
    }

    /**
     * Folds one result row into dataOut keyed by Name_. It appends a copy under strName when the
     * name is new, or adds every sum column into the existing row. Several group values that map
     * to the same name therefore become one row.
     */
    private void appendToItem(boolean vAllowViewProfit, DataSet cdsAmount, String strName, String vCurrency) {
        DataSet dataSheet = this.dataOut();
        // locate leaves the cursor on the found row, which is the row the setValue calls below
        // change.
        if (!dataSheet.locate("Name_", strName)) {
            dataSheet.append().current().copyValues(cdsAmount.current()); // 加新行
            dataSheet.setValue("Name_", strName);
        } else {
            // 更新汇总栏
            dataSheet.setValue("Num_", dataSheet.getDouble("Num_") + cdsAmount.getDouble("Num_"));
            dataSheet.setValue("Amount_", dataSheet.getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
            dataSheet.setValue("BCNum_", dataSheet.getDouble("BCNum_") + cdsAmount.getDouble("BCNum_"));
            dataSheet.setValue("BCAmount_", dataSheet.getDouble("BCAmount_") + cdsAmount.getDouble("BCAmount_"));
            dataSheet.setValue("AGNum_", dataSheet.getDouble("AGNum_") + cdsAmount.getDouble("AGNum_"));
            dataSheet.setValue("AGAmount_", dataSheet.getDouble("AGAmount_") + cdsAmount.getDouble("AGAmount_"));
            dataSheet.setValue("VirtualNum", dataSheet.getDouble("VirtualNum") + cdsAmount.getDouble("VirtualNum"));
            dataSheet.setValue("VirtualAmount", dataSheet.getDouble("VirtualAmount") + cdsAmount.getDouble("VirtualAmount"));
            if (vAllowViewProfit) {
                // Only merged cost sums go through formatAmount for vCurrency; the value on a
                // newly appended row is copied unchanged.
                dataSheet.setValue("CostAmount_", currencyRate.formatAmount(this, vCurrency, dataSheet.getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
            }
        }
        // Profit and rate are recomputed from the running totals after each merge. Example:
        // Amount_ 300 and CostAmount_ 240 give Profit_ 60 and ProfitRate_ 20. A zero Amount_
        // leaves ProfitRate_ unchanged.
        if (vAllowViewProfit) {
            dataSheet.setValue("Profit_", dataSheet.getDouble("Amount_") - dataSheet.getDouble("CostAmount_"));
            if (dataSheet.getDouble("Amount_") != 0)  // 计算盈利率
                dataSheet.setValue("ProfitRate_", Utils.roundTo((dataSheet.getDouble("Profit_") / dataSheet.getDouble("Amount_")) * 100, -1));
        }
        // Each detail row gets is_total -1, while appendTotal's 合计 row does not set it.
        dataSheet.setValue("is_total", -1);
    }

    /**
     * Sums every detail row, appends a 合计 row labelled in Name_, and copies the grand totals to
     * the head. The GetTotal_ methods read those head totals when computing shares.
     */
    private void appendTotal(boolean mAllowViewProfit) {
        double TNum = 0, TAmount = 0, TCostAmount = 0;
        double TBCAmount = 0, TAGAmount = 0;
        double TBCNum = 0, TAGNum = 0;
        double TVirtualNum = 0, TVirtualAmount = 0;
        DataSet dataSheet = this.dataOut();
        dataSheet.first();
        while (!dataSheet.eof()) {
            TNum += dataSheet.getDouble("Num_");
            TBCNum += dataSheet.getDouble("BCNum_");
            TAGNum += dataSheet.getDouble("AGNum_");
            TAmount += dataSheet.getDouble("Amount_");
            TBCAmount += dataSheet.getDouble("BCAmount_");
            TAGAmount += dataSheet.getDouble("AGAmount_");
            // CostAmount_ is summed regardless of permission, but it is written only when
            // mAllowViewProfit is true.
            TCostAmount += dataSheet.getDouble("CostAmount_");
            TVirtualNum += dataSheet.getDouble("VirtualNum");
            TVirtualAmount += dataSheet.getDouble("VirtualAmount");
            dataSheet.next();
        }
        dataSheet.first();
        // With no detail rows, no 合计 row is added, but the head totals below are still written as
        // zero.
        if (!dataSheet.eof()) {
            dataSheet.append();
            dataSheet.setValue("Name_", "合计：");
            dataSheet.setValue("Num_", TNum);
            dataSheet.setValue("BCNum_", TBCNum);
            dataSheet.setValue("AGNum_", TAGNum);
            dataSheet.setValue("Amount_", TAmount);
            dataSheet.setValue("BCAmount_", TBCAmount);
            dataSheet.setValue("AGAmount_", TAGAmount);
            dataSheet.setValue("VirtualNum", TVirtualNum);
            dataSheet.setValue("VirtualAmount", TVirtualAmount);
            if (mAllowViewProfit) {
                dataSheet.setValue("CostAmount_", TCostAmount);
                dataSheet.setValue("Profit_", TAmount - TCostAmount);
                if (TAmount != 0) {
                    dataSheet.setValue("ProfitRate_", Utils.roundTo((dataSheet.getDouble("Profit_") / TAmount) * 100, -1));
                }
            }
        }
        // The head keys TBCAmount, TAGAmount and TVirtualAmount are the names the share loops
        // divide by. Renaming one here would turn that share into 0 for every row.
        dataSheet.head().setValue("SumAmount", TAmount);
        dataSheet.head().setValue("TBCAmount", TBCAmount);
        dataSheet.head().setValue("TAGAmount", TAGAmount);
        dataSheet.head().setValue("TVirtualAmount", TVirtualAmount);
        if (mAllowViewProfit) dataSheet.head().setValue("SumProfit", TAmount - TCostAmount);
    }

    /**
     * Resolves a salesperson name to a user code through the remote getCodeByName call for this
     * corporation. When nothing matches, the name itself is returned so callers can still filter
     * on it.
     */
    private String getSalesCode(String defName) throws WorkingException {
        DataSet ds;
        ServiceSign svr = AdminServices.ApiUserInfo.getCodeByName.callRemote(new CenterToken(this), DataRow.of(
                "CorpNo_", this.getCorpNo(),
                "Name_", defName));
        // A failed remote call is rethrown as WorkingException carrying the service's message.
        if (svr.isFail())
            throw new WorkingException(svr.dataOut().message());
        ds = svr.dataOut();
        // An empty result returns defName unchanged. Otherwise Code_ is read from the result's
        // current row.
        return ds.eof() ? defName : ds.getString("Code_");
    }
}
