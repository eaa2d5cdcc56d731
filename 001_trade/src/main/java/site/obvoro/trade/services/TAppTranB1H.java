/*
 * Reads and updates headers (TranB1H) and lines (TranB1B) of trade documents for the caller's
 * corporation, plus two sales aggregates that also read TranB2H. Each public method takes its
 * parameters from dataIn().head(), except update_BCToAA_or_AB, which reads dataIn()'s current
 * record. It builds SQL either directly on a MysqlQuery or through a BuildQuery
 * (byField/byParam/byBetween conditions plus add() text), and appends the rows to dataOut().
 * update_BCToAA_or_AB, Updata_PayRemark and Update_ERPControl write rows; the rest only read.
 * search_CusHistory_Detail calls get_CusHistory_Detail twice on the same dataOut(), so the second
 * table's totals merge into the first's rows.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.services.TAppCusShareBrand;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.mis.other.HistoryLevel;

/**
 * TranB1H 单据相关业务
 */
@Component
@Scope("prototype")
public class TAppTranB1H extends CustomService {

    // 按料号查询已生效的单据明细
    public boolean Download() {
        // The part code is escaped with Utils.safeString before it is formatted into the SQL text
        // below.
        String PartCode = dataIn().head().getString("PartCode_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // The first two placeholders are table names and the rest are values. The corporation is
        // applied to both header and line, and only headers with Final_=1 contribute lines.
        cdsTmp.add(
                "select h.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.Num_,b.Remark_,h.UpdateUser_,h.UpdateDate_,h.AppUser_,h.AppDate_ from %s h inner join %s b on h.CorpNo_=N'%s' and b.CorpNo_=N'%s' and h.TBNo_=b.TBNo_ and h.Final_=1 and  b.PartCode_=N'%s'",
                "TranB1H", "TranB1B", getCorpNo(), getCorpNo(), Utils.safeString(PartCode));
        cdsTmp.open();
        // With no match, dataOut() stays empty but the method still reports success.
        if (!cdsTmp.eof()) {
            dataOut().appendDataSet(cdsTmp);
        }
        return true;
    }

    // 查询已生效单据的ERP控制字及管理单号
    public boolean Modify() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // Unlike Download, the result is appended even when it is empty.
        cdsTmp.add("select ERPControl_,ManageNo_ from %s where CorpNo_=N'%s' and TBNo_=N'%s' and Final_=1", "TranB1H", getCorpNo(),
                Utils.safeString(dataIn().head().getString("TBNo_")));
        cdsTmp.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 根据sbno检索其所有已确认单据
    public boolean Search() {
        boolean Result = false;
        BuildQuery f = new BuildQuery(this);
        // These conditions, together with the byParam filters below, restrict the select text that
        // is added afterwards.
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.SBNo_", dataIn().head().getString("SBNo_"));
        // 仅显示BC类单据
        f.byParam("h.TB_='BC'");
        // 仅显示扫描状态为2的单据
        f.byParam("h.ScanStatus_=2");
        // 仅显示已生效的单据
        f.byParam("h.Final_=1");
        // The inner join drops headers whose CusCode_ has no cusinfo row, and the customer short
        // name is returned as CusName_.
        f.add("select h.*,c.ShortName_ as CusName_ from %s h ", "TranB1H");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        f.setOrderText("order by h.TBNo_,h.TBDate_");
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        Result = true;
        return Result;
    }

    // 根据SBNo_找到客户信息
    public boolean Search2() {
        BuildQuery f = new BuildQuery(this);
        f.add("select H.TBNo_,H.CusCode_,C.ShortName_,C.Contact_,");
        f.add("C.Mobile_,C.Tel1_,H.Remark_ from %s H ", "TranB1H");
        f.add("inner join %s C on H.CorpNo_=C.CorpNo_ and H.CusCode_=C.Code_ ", "cusinfo");
        // The where clause is written by hand here rather than with byField, so SBNo_ goes through
        // safeString.
        f.add("where H.Final_=1 and H.CorpNo_=N'%s' and H.SBNo_=N'%s'", getCorpNo(),
                Utils.safeString(dataIn().head().getString("SBNo_")));
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * 按客户汇总 TranB1H 与 TranB2H 的单据金额
     */
    public boolean search_CusHistory_Detail() {
        // 是否允许查看成本、利润
        boolean allowViewProfit = AllowViewProfit.isOn(this);

        // Both calls write into the same dataOut(). If B1H gives a customer Amount_ 100 and B2H
        // gives 50 for that customer, one row with Amount_ 150 results.
        get_CusHistory_Detail("TranB1H", allowViewProfit);
        get_CusHistory_Detail("TranB2H", allowViewProfit);
        return true;
    }

    // 按客户分类获取客户的销售数据
    public void get_CusHistory_Detail(String TabelHName, boolean allowViewProfit) {
        // Totals one header table per customer and merges them into dataOut(), keyed by CusCode_,
        // so repeated calls accumulate.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.Final_", true);
        // Optional filters apply only when the key is present in the head; TBDate_To is expected
        // whenever TBDate_From is sent.
        if (dataIn().head().exists("SalesCode_")) {
            f.byField("h.SalesCode_", dataIn().head().getString("SalesCode_"));
        }

        if (dataIn().head().exists("TBDate_From")) {
            f.byBetween("h.TBDate_", dataIn().head().getFastDate("TBDate_From"), dataIn().head().getFastDate("TBDate_To"));
        }

        // 权限范围限制
        if (PdmTools.enableUserAccredit(this)) {
            // 加入用户权限限制
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and " + "left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode()));
        }

        f.add("select h.CusCode_,ci.SalesArea_,ci.ShortName_ as CusName,");
        f.add("ci.Contact_,ci.Tel1_,ci.Mobile_,h.SalesCode_,");
        // Profit and cost columns are selected only when the user may view profit. The trailing
        // comma is needed because Amount_ always follows.
        if (allowViewProfit) {
            // AG documents count negatively: a 100 sale and a 30 AG for one customer yield Amount_
            // 70.
            f.add("sum(case when h.TB_='AG' then -h.Profit_ else h.Profit_ end) as Profit_, ");
            f.add("sum(case when h.TB_='AG' then -(h.TOriAmount_-h.Profit_) else (h.TOriAmount_-h.profit_) end) as CostAmount_,");
        }
        f.add("sum(case when TB_='AG' then -TOriAmount_ else TOriAmount_ end) as Amount_ ");
        f.add("from %s h inner join %s ci on ci.CorpNo_=h.CorpNo_ and ci.Code_=h.CusCode_", TabelHName, "cusinfo");
        // The grouping clause is passed through setOrderText, giving one row per customer and its
        // descriptive columns.
        f.setOrderText("group by h.CusCode_,ci.SalesArea_,ci.ShortName_,ci.Contact_,ci.Tel1_,ci.Mobile_");
        MysqlQuery cdsTmp = f.open();
        // 按客户汇总
        cdsTmp.first();
        // Positions at the first record, then fetch walks every grouped row.
        while (cdsTmp.fetch()) {
            // 如果不存在
            if (!dataOut().locate("CusCode_", cdsTmp.getString("CusCode_"))) {
                // A new customer row copies all selected columns, including Profit_ and
                // CostAmount_ when they were selected.
                dataOut().append().current().copyValues(cdsTmp.current());
                // 获取业务员名称
                String salesCode = cdsTmp.getString("SalesCode_");
                // The sales name is set only when the row is first created; later merges keep it.
                dataOut().setValue("SalesName_", UserList.getName(salesCode));
            } else {
                // 销售金额
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsTmp.getDouble("Amount_"));
                if (allowViewProfit) {
                    // 成本金额
                    dataOut().setValue("CostAmount_", dataOut().getDouble("CostAmount_") + cdsTmp.getDouble("CostAmount_"));
                }
            }
            // After every row, profit and rate are rebuilt from the running totals. With Amount_
            // 200 and CostAmount_ 150, Profit_ is 50 and ProfitRate_ is 25, rounded to two
            // decimals.
            if (allowViewProfit) {
                // 利润
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                // 计算利润率
                if (dataOut().getDouble("Amount_") != 0) {
                    dataOut().setValue("ProfitRate_",
                            Utils.roundTo(dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_") * 100, -2));
                } else {
                    // 如果销售金额为0，那么毛利润率就为-100%
                    dataOut().setValue("ProfitRate_", -100);
                }
            }
        }
    }

    // 获取关联零件商品中还未扫码的包含的商品信息
    public boolean Search_TranWithoutScan() {
        // The escaped SBNo_ is reused both in the subquery and in the scan join.
        String sbNo = Utils.safeString(dataIn().head().getString("SBNo_"));
        BuildQuery f = new BuildQuery(this);
        f.add("select pi.Brand_,pi.Spec_,");
        f.add("pi.Desc_,pi.Unit_,pi.class1_,pi.class2_,");
        // WaitNum_ is the quantity still to scan. With 10 on the documents and 4 in ScanBCB, it is
        // 6; with no scan rows, ifnull makes it 10.
        f.add("pi.class3_,pi.IDCode_,t.PartCode_,t.Num_,sb.BoxNo_,t.Num_-ifnull(sum(sb.Num_),0) as WaitNum_ from ");
        // Subquery t totals Num_ per part over final headers with this SBNo_, limited to parts
        // listed in PartWithoutScan.
        f.add("(select B.PartCode_,sum(B.Num_) as Num_ from %s h inner join %s b ", "TranB1H", "TranB1B");
        f.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        f.add("inner join %s w ", "PartWithoutScan");
        f.add("on h.CorpNo_=w.CorpNo_ and b.PartCode_=w.PartCode_ ");
        f.add("where h.CorpNo_='%s' and h.SBNo_='%s' and h.Final_=1 group by b.PartCode_) t ", getCorpNo(),sbNo);
        f.add("inner join %s pi on pi.CorpNo_='%s' and t.PartCode_=pi.Code_ ", "PartInfo", getCorpNo());
        // The left join keeps parts that have no scan record yet.
        f.add("left join %s sb on sb.CorpNo_='%s' and sb.SBNo_='%s' and sb.PartCode_=t.PartCode_ ", "ScanBCB", getCorpNo(), sbNo );
        f.add("group by t.PartCode_ ");
        MysqlQuery cdsTmp = f.openReadonly();
        if (!cdsTmp.eof()) {
            dataOut().appendDataSet(cdsTmp);
        }
        return true;
    }

    // 查询供应商发给本企业的单据记录
    public boolean Search_SupBCToAA() {
        boolean Result = false;
        BuildQuery f = new BuildQuery(this);
        // The current corporation is matched as CusCode_ while CorpNo_ comes from the input, so
        // rows are documents issued by that corporation to this one.
        f.byField("CusCode_", getCorpNo());
        f.byField("CorpNo_", dataIn().head().getString("CorpNo_"));
        if (dataIn().head().exists("IsReturn_")) {
            // Each optional key adds a filter only when present in the head; Final_ is read as a
            // boolean.
            f.byField("IsReturn_", dataIn().head().getInt("IsReturn_"));
        }
        if (dataIn().head().exists("Final_")) {
            f.byField("Final_", dataIn().head().getBoolean("Final_"));
        }
        if (dataIn().head().exists("FastMail_")) {
            f.byField("FastMail_", dataIn().head().getString("FastMail_"));
        }
        if (dataIn().head().exists("TBDate_From")) {
            f.byBetween("TBDate_", dataIn().head().getFastDate("TBDate_From"), dataIn().head().getFastDate("TBDate_To"));
        }
        if (dataIn().head().exists("TBNo_")) {
            f.byField("TBNo_", dataIn().head().getString("TBNo_"));
        }
        // A single table is queried, so the condition columns need no alias.
        f.add("select * from %s", "TranB1H");
        f.setOrderText("order by TBNo_");
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        Result = true;
        return Result;
    }


    // 查询供应商单据明细及对应的本企业料号
    public boolean Search_BCToAADetail() throws DataValidateException {
        boolean Result = false;
        BuildQuery f = new BuildQuery(this);
        // Lines are read from the supplier's corporation, given as SupCode_.
        f.byField("b.CorpNo_", dataIn().head().getString("SupCode_"));
        f.byField("b.TBNo_", dataIn().head().getString("TBNo_"));
        // Only lines whose purchase order line carries a CusPurIt_ are returned.
        f.byParam("o.CusPurIt_ is not null");
        // The code returned for the supplier is matched against part_cus.CusCode_ in the join
        // below.
        String CusCode = TAppCusShareBrand.GetMyCusCode(this, dataIn().head().getString("SupCode_"));
        f.add("select b.TBNo_,b.It_,o.CusPurNo_,o.CusPurIt_,b.Desc_,");
        f.add("b.Spec_,b.Num_,b.Unit_,b.SpareNum_,b.OriUP_,b.OriAmount_,");
        // The supplier's part code is returned as SupPart_, and the mapped customer part as
        // PartCode_; because of the left join, PartCode_ is null when no mapping exists.
        f.add("b.PartCode_ as SupPart_,cp.CusPart_ as PartCode_,b.UPControl_ ");
        f.add("from %s b ", "TranB1B");
        f.add("inner join %s o on b.CorpNo_=o.CorpNo_ and b.OrdNo_=o.TBNo_ and b.OrdIt_=o.It_ ", "OrdB");
        // cp.CorpNo_ must equal both SupCode_ and the line's corporation.
        f.add("left join %s cp on cp.CorpNo_='%s' and cp.CorpNo_=b.CorpNo_ ", "part_cus",
                Utils.safeString(dataIn().head().getString("SupCode_")));
        f.add("and cp.CusCode_=N'%s' and cp.PartCode_=b.PartCode_ ", Utils.safeString(CusCode));
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        Result = true;
        return Result;
    }

    // 取采购进货的单据信息
    public boolean Get_BCInfo() {
        boolean Result = false;
        // 按单据日期范围查找
        String AFromDate = dataIn().head().getFastDate("TBDate_From").getDate();
        String AToDate = dataIn().head().getFastDate("TBDate_To").getDate();
        BuildQuery f = new BuildQuery(this);
        f.add("select h.TBDate_,h.TBNo_,h.CusCode_,h.TOriAmount_,");
        f.add("h.UpdateUser_,h.UpdateDate_,h.AppUser_,h.AppDate_,h.Remark_,");
        f.add("b.PartCode_,b.It_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUp_,b.SpareNum_,b.Remark_ as bRemark_,");
        f.add("ci.ERPCode_,ci.ERPSalesCode_,b.CWCode_,b.UPControl_ ");
        f.add("from %s h inner join %s b on ", "TranB1H", "TranB1B");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        f.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_ ", "cusinfo");
        // Only final BC headers of the current corporation in the range are included.
        f.add("where h.TB_='BC' and h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s' and h.Final_=1 ", getCorpNo(),
                AFromDate, AToDate);
        // Ordering by date, document and line keeps each document's lines together.
        f.setOrderText("order by h.TBDate_,h.TBNo_,B.It_");
        MysqlQuery cdsTmp = f.open();

        dataOut().appendDataSet(cdsTmp);
        Result = true;
        return Result;
    }

    // 查询单据明细及商品、客户信息
    public boolean Search_BCInfo() {
        boolean Result = false;
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("s.CorpNo_", getCorpNo());
        // An input Final_ of 0 filters on h.Final_ true; any other value filters on false.
        f.byField("h.Final_", dataIn().head().getInt("Final_") == 0);

        if (dataIn().head().exists("SearchText_")) {
            // SearchText_ is applied through byLink across the listed product columns.
            f.byLink(
                    new String[] { "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "pi.Desc_", "pi.Spec_", "pi.PYCode_",
                            "pi.Barcode_", "pi.OldBarcode_", },
                    dataIn().head().getString("SearchText_"));
        }
        if (dataIn().head().exists("TBDate_From")) {
            // 按单据日期查找
            f.byBetween("h.TBDate_", dataIn().head().getFastDate("TBDate_From"), dataIn().head().getFastDate("TBDate_To"));
        }
        if (dataIn().head().exists("Brand_")) {
            f.byField("pi.Brand_", dataIn().head().getString("Brand_"));
        }
        if (dataIn().head().exists("MaxRecord_")) {
            // MaxRecord_, when given, caps the number of rows returned.
            f.setMaximum(dataIn().head().getInt("MaxRecord_"));
        }
        // 隐藏超出期限的历史数据
        Variant ADay = new Variant();
        // HideHistory fills ADay with a day count; with 90, only headers dated on or after today
        // minus 90 days remain.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (dataIn().head().exists("SearchText2_")) {
            // SearchText2_ is applied the same way, across the customer columns.
            f.byLink(new String[] { "s.Code_", "s.PYCode_", "s.ERPCode_", "s.ShortName_", "s.Contact_", "s.Tel1_", "s.Mobile_", "s.Address_", },
                dataIn().head().getString("SearchText2_"));
        }
        f.add("select H.TB_, H.CusCode_,s.ShortName_, H.TBNo_, H.TBDate_, B.It_,");
        f.add("B.PartCode_, B.Desc_, B.Spec_, B.Unit_,B.Num_, B.SpareNum_ ,B.OriUP_, B.OriAmount_ ");
        f.add("from %s H ", "TranB1H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "TranB1B");
        f.add("inner join %s s on H.CorpNo_=s.CorpNo_ and s.Code_=H.CusCode_ ", "cusinfo");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        Result = true;
        return Result;
    }

    // 将供应商送货单强制标识为已收货
    public boolean update_BCToAA_or_AB() {
        // The try-with-resources closes the transaction even when a step throws; the update and
        // the history entry persist only if commit is reached.
        try (Transaction tx = new Transaction(this);) {
            // Values come from dataIn()'s current record, not from its head.
            String corpNo = Utils.safeString(this.dataIn().getString("CorpNo_"));
            String tbNo = Utils.safeString(this.dataIn().getString("TBNo_"));
            // 强制标识为已收货
            BatchScript bs = new BatchScript(this);
            // Requiring CusCode_ to be the current corporation limits the update to documents
            // addressed to this corporation.
            bs.add("update TranB1H set IsReturn_=1 where CorpNo_=N'%s' and TBNo_=N'%s' and CusCode_=N'%s'", corpNo, tbNo,
                    Utils.safeString(getCorpNo()));
            bs.exec();
            String tempStr = String.format("将供应商 %s 的送货单号 %s 强制标识为已收货", corpNo, tbNo);
            // The history entry is written inside the same transaction, before commit.
            HistoryLevel.Year1.append(this, tempStr);
            tx.commit();
            return true;
        }
    }

    // 根据ERPID获取进货信息
    public boolean Search_TranB1H_Value() throws WorkingException {
        boolean Result = false;

        String erpId = dataIn().head().getString("ID_");
        // An empty ID is rejected before any query runs.
        if ("".equals(erpId)) {
            throw new WorkingException("ERPID不允许为空，请确认！");
        }
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // Headers with a negative Status_ are excluded.
        cdsTmp.add("select TBNo_ from %s where CorpNo_=N'%s' and ERPID_=N'%s' and Status_>-1", "TranB1H", this.getCorpNo(),
                Utils.safeString(erpId));
        cdsTmp.open();
        // The method returns true or throws, never false.
        if (!cdsTmp.eof()) {
            dataOut().appendDataSet(cdsTmp);
            Result = true;
        } else
            throw new WorkingException("该ERP客户销售单未导入系统，请确认！");
        return Result;
    }

    /**
     * 财务 收付款方式备注
     */
    public boolean Updata_PayRemark() throws TBNoNotFindException, WorkingException {
        // Sets PayRemark_ on the header and, when a pending workflow row exists, copies it into
        // that row's Remark_.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String payRemark = headIn.getString("PayRemark_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB1H", this.getCorpNo(), Utils.safeString(tbNo));
        ds.open();
        if (ds.eof())
            throw new TBNoNotFindException(tbNo);
        // The effective-status check applies only when the current corporation code equals this
        // one literal.
        if (ds.getInt("Status_") == 1 && "131001".equals(this.getCorpNo()))
            throw new WorkingException(String.format("单据 %s 已生效，不允许修改企业内部备注", tbNo));
        // The header is updated whatever payRemark holds, including an empty value.
        ds.edit();
        ds.setValue("PayRemark_", payRemark);
        ds.post();

        // The same query object is cleared and reused for the workflow table.
        ds.clear();
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Status_=0", "wf_flowh", this.getCorpNo(),
                Utils.safeString(tbNo));
        ds.open();
        if (!ds.eof()) {
            // An empty remark leaves the workflow Remark_ unchanged, even though the header's
            // PayRemark_ was cleared.
            if(!"".equals(payRemark)) {
                ds.edit();
                ds.setValue("Remark_",payRemark);
                ds.post();
            }
        }
        return true;
    }

    // 根据单号获取单头及明细
    public boolean Search_TranB1H_TranB1B() throws TBNoNotFindException, WorkingException {
        // The method either returns true or throws.
        boolean Result = false;
        MysqlQuery cdsTmp1 = new MysqlQuery(this);
        MysqlQuery cdsTmp2 = new MysqlQuery(this);
        String ATBNo = dataIn().head().getString("TBNo_");
        if ("".equals(ATBNo)) {
            throw new WorkingException("错误的调用，订单单号不允许为空！");
        }
        cdsTmp1.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s'", "TranB1H", this.getCorpNo(),
                Utils.safeString(ATBNo));
        cdsTmp1.open();
        if (!cdsTmp1.eof()) {
            // Header fields go into dataOut()'s head, while lines go in as records below.
            dataOut().head().copyValues(cdsTmp1.current());

            Result = true;

            // Only lines whose source order in OrdH is final are returned, each with that order's
            // CusOrdNo_.
            cdsTmp2.add(
                    "select b.*,h.CusOrdNo_ from %s b inner join %s h on b.CorpNo_=h.CorpNo_ and b.OrdNo_=h.TBNo_ where b.CorpNo_=N'%s' and b.TBNo_=N'%s' and h.Final_=1",
                    "TranB1B", "OrdH", this.getCorpNo(), Utils.safeString(ATBNo));
            cdsTmp2.open();
            if (!cdsTmp2.eof()) {
                dataOut().appendDataSet(cdsTmp2);
                Result = true;
            } else {
                // The header values have already been copied into dataOut() when this exception is
                // raised.
                throw new WorkingException("系统中此业务订单未找到，请检查是否订单被撤销或作废！！");
            }
            return Result;
        } else
            throw new TBNoNotFindException(dataIn().head().getString("TBNo_"));
    }

    /**
     * 更新 ERP单号、系统ERP控制字
     *
     */
    public boolean Update_ERPControl() throws WorkingException {
        boolean Result = false;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        String TBNo = dataIn().head().getString("TBNo_");
        Integer Status = dataIn().head().getInt("ERPControl_");
        String ERPNO = dataIn().head().getString("ERPTBNo_");
        cdsTmp.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s'", "TranB1H", this.getCorpNo(),
                Utils.safeString(TBNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTmp.edit();
            // ManageNo_ changes only when ERPTBNo_ is sent.
            if (dataIn().head().exists("ERPTBNo_")) {
                cdsTmp.setValue("ManageNo_", ERPNO);
            }
            // Status为0时重新生成ERPID_
            if (Status != 0) {
                cdsTmp.setValue("ERPControl_", Status);
            } else {
                cdsTmp.setValue("ERPControl_", Status);
                cdsTmp.setValue("ERPID_", Utils.newGuid());
            }
            cdsTmp.post();
            Result = true;
            return Result;
        } else {
            // A missing document raises an exception rather than returning false.
            throw new WorkingException(String.format("销售单%s未找到，请确认！", TBNo));
        }
    }

    /**
     * 统计用户的销售/零售业绩
     *
     */
    @Description("统计用户的销售/零售业绩")
    public boolean getSalesInfo() throws DataValidateException {
        DataRow dataIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();
        //  检索条件
        String userCode = dataIn.getString("Code_");
        // The user code is checked before either query runs.
        DataValidateException.stopRun("用户代码不允许为空！", "", userCode);
        String corpNo = this.getCorpNo();
        MysqlQuery ds;
        //  批发单统计
        BuildQuery f1 = new BuildQuery(this);
        f1.add("select sum(TBENum_) as TBENum_, ");
        f1.add("sum(TBEOriAmount_) as TBEOriAmount_, ");
        f1.add("sum(TAINum_) as TAINum_, ");
        f1.add("sum(TAIOriAmount_) as TAIOriAmount_, ");
        f1.add("sum(TAGNum_) as TAGNum_, ");
        f1.add("sum(TAGOriAmount_) as TAGOriAmount_ ");
        f1.add("from( ");
        // Each 1 is summed per joined line, so the inner value is a document's line count: two BE
        // documents with 3 and 2 lines give TBENum_ 5.
        f1.add("select sum(case when h.TB_ = 'BE' then 1 else 0 end) as TBENum_, ");
        f1.add("sum(case when h.TB_ = 'BE' then b.OriAmount_ else 0 end) as TBEOriAmount_, ");
        f1.add("sum(case when h.TB_ ='AI' then 1 else 0 end) as TAINum_, ");
        f1.add("sum(case when h.TB_ = 'AI' then b.OriAmount_ else 0 end) as TAIOriAmount_, ");
        f1.add("sum(case when h.TB_ = 'AG' then 1 else 0 end) as TAGNum_, ");
        f1.add("sum(case when h.TB_ = 'AG' then b.OriAmount_ else 0 end) as TAGOriAmount_ ");
        f1.add("from %s h ", "TranB2H");
        f1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB2B");
        f1.add("where h.CorpNo_ = '%s' ", corpNo);
        f1.add("and h.SalesCode_ = '%s' ", Utils.safeString(userCode));
        f1.add("and h.TB_ in ('BE', 'AI', 'AG')");
        // Only headers with Status_ 1 are counted.
        f1.add("and h.Status_ = %s ", 1);
        // The dates are taken as raw strings and only escaped, unlike the other methods, which
        // read them with getFastDate.
        f1.add("and h.TBDate_ between '%s' and '%s'", Utils.safeString(dataIn.getString("TBDate_From")),
                Utils.safeString(dataIn.getString("TBDate_To")));
        f1.add("group by h.TBNo_");
        f1.add(")t");
        f1.open();
        ds = f1.dataSet();
        // The outer query has no group by, so it yields a single totals row.
        dataOut.appendDataSet(ds);
        //  零售单统计
        BuildQuery f2 = new BuildQuery(this);
        f2.add("select sum(TBCNum_) as TBCNum_, ");
        f2.add("sum(TBCOriAmount_) as TBCOriAmount_ ");
        f2.add("from( ");
        f2.add("select sum(case when h.TB_ = ('BC') then 1 else 0 end) as TBCNum_, ");
        f2.add("sum(case when h.TB_ = ('BC') then b.OriAmount_ else 0 end) as TBCOriAmount_");
        f2.add("from %s h ", "TranB1H");
        f2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB1B");
        f2.add("where h.CorpNo_ = '%s' ", corpNo);
        f2.add("and h.SalesCode_ = '%s' ", Utils.safeString(userCode));
        f2.add("and h.Status_ = %s ", 1);
        f2.add("and h.TB_ = 'BC'");
        f2.add("and h.TBDate_ between '%s' and '%s'", Utils.safeString(dataIn.getString("TBDate_From")),
                Utils.safeString(dataIn.getString("TBDate_To")));
        f2.add("group by h.TBNo_");
        f2.add(")t");
        f2.open();
        // This single retail row is merged into the wholesale row rather than appended.
        ds = f2.dataSet();
        // 合并两条结果数据到内存表中
        while (dataOut.fetch()) {
            dataOut.setValue("TBCNum_", ds.getDouble("TBCNum_"));
            dataOut.setValue("TBCOriAmount_", ds.getDouble("TBCOriAmount_"));
        }
        return true;
    }
}
