package site.obvoro.trade.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.user.AllowChangeNumOriUPFree;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.trade.TBChangeLog;

@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2024-04-15", main = "张三")
public class TAppTranDA extends CustomService {
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Returns "" for null and doubles backslashes and single quotes, so the value can sit inside a
     * single-quoted SQL literal as built by the string-formatted queries below.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Applies the one head price OriUP_ to every input line whose It_ matches a line of the
     * document; input lines with no match are skipped and document lines not in the input keep
     * their price. Everything runs in one transaction, so a rejected line or a failed ERP upload
     * rolls back all earlier line edits and change logs.
     */
    public boolean changePurOriUP() throws TBNoNotFindException, DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();
            String tbNo = headIn.getString("TBNo_");
            String remark = headIn.getString("Remark_");
            double oriUP = headIn.getDouble("OriUP_");
            // Zero is rejected before anything is opened, so no line is touched.
            DataValidateException.stopRun("变更单价不允许为0！", oriUP == 0);

            // 是否允许变更价格
            boolean changeOriUPFree = "on".equals(Application.getBean(AllowChangeNumOriUPFree.class).getValue(this));

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
            dataIn.first();
            while (dataIn.fetch()) {
                if (cdsTranB.locate("It_", dataIn.getString("It_"))) {
                    double oldOriUP = cdsTranB.getDouble("OriUP_");
                    // Raising a price is allowed only when the AllowChangeNumOriUPFree option is
                    // "on"; lowering it or keeping it the same is always allowed. A number
                    // starting with DA counts as purchase, any other as outsourcing.
                    if (oriUP > oldOriUP && !changeOriUPFree)
                        throw new DataValidateException(String.format("单号 %s，序 %s，商品编号 %s，变更单价不允许大于%s单价", tbNo,
                                cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_"),
                                tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外"));
                    cdsTranB.edit();
                    cdsTranB.setValue("OriUP_", oriUP);
                    cdsTranB.setValue("OriAmount_", oriUP * cdsTranB.getDouble("Num_"));
                    // BoxOriUP_ must be set before the next line reads it. Example: price 2.5,
                    // Rate1_ 12, Num1_ 3 gives BoxOriUP_ 30 and BoxOriAmount_ 90; with Num_ 10,
                    // OriAmount_ is 25.
                    cdsTranB.setValue("BoxOriUP_", oriUP * cdsTranB.getDouble("Rate1_"));
                    cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("BoxOriUP_") * cdsTranB.getDouble("Num1_"));
                    // Lines with a non-zero SpareNum_ keep the new unit price but carry zero
                    // amounts, so they add nothing to the head totals.
                    if (cdsTranB.getDouble("SpareNum_") != 0) {
                        cdsTranB.setValue("OriAmount_", 0);
                        cdsTranB.setValue("BoxOriAmount_", 0);
                    }
                    cdsTranB.post();
                    // 保存变更记录
                    TBChangeLog objTB = new TBChangeLog();
                    // The change log type follows the same prefix rule: DA for numbers starting
                    // with DA, DB for all others.
                    objTB.setTb(tbNo.startsWith(TBType.DA.name()) ? TBType.DA.name() : TBType.DB.name());
                    objTB.setTbNo(tbNo);
                    objTB.setIt(cdsTranB.getInt("It_"));
                    objTB.setLog(remark);
                    objTB.setField("OriUP_");
                    objTB.setFieldName(String.format("%s单价", tbNo.startsWith(TBType.DA.name()) ? "采购" : "委外"));
                    objTB.setOldValue(String.valueOf(oldOriUP));
                    objTB.setNewValue(String.valueOf(oriUP));
                    objTB.save(this);
                }
            }
            // Totals are summed again over every line of the document, not only the edited ones,
            // so the head always matches the body after the change.
            double oriAmount = 0;
            double boxAmount = 0;
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                oriAmount = oriAmount + cdsTranB.getDouble("OriAmount_");
                boxAmount = boxAmount + cdsTranB.getDouble("BoxOriAmount_");
            }
            cdsTranH.edit();
            // 计算本币金额
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                //非分币种情况，本币=原币
                cdsTranH.setValue("Amount_", oriAmount);
                cdsTranH.setValue("TOriAmount_", oriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), oriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.setValue("BoxAmount_", boxAmount);
            // SyncStatus_ is reset before the upload so the head shows as not yet synced if later
            // steps are retried.
            cdsTranH.setValue("SyncStatus_", 0);
            cdsTranH.post();
            // 直接同步ERP变更收货日 和最新的金额
            SyncERP sync = new SyncERP(this);
            DataSet ds = new DataSet();
            ds.head().copyValues(cdsTranH.current());
            // The flag asks the sync to also push the receive date along with the new amounts.
            ds.head().setValue("ChangeReceiveDate", true);
            ds.appendDataSet(cdsTranB);
            sync.upload(ds, "TranDA", ds);

            // Commit comes last so the price change, the logs and the upload stand or fall
            // together.
            tx.commit();
        }
        return true;
    }

    /**
     * 读取采购单单头及单身（含商品分类）
     */
    public boolean getSortData() throws TBNoNotFindException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery cdsPurH = new MysqlQuery(this);
        cdsPurH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "PurH", getCorpNo(), escapeSql(tbNo));
        cdsPurH.open();
        // A missing head stops the call before the body is read; body lines whose PartCode_ has no
        // PartInfo row are left out by the inner join.
        if (cdsPurH.eof())
            throw new TBNoNotFindException(tbNo);

        MysqlQuery cdsPurB = new MysqlQuery(this);
        cdsPurB.add("select b.*,pi.Class1_,pi.Class2_,pi.Class3_ from %s b", "PurB");
        cdsPurB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsPurB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), escapeSql(tbNo));
        cdsPurB.open();

        dataOut().head().copyValues(cdsPurH.current());
        dataOut().appendDataSet(cdsPurB);
        return true;
    }

    /**
     * 依据商品编号将描述、规格、单位取出来覆盖掉单据上显示的那些值
     */
    public boolean updateDescSpec() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // Only an exact empty string is rejected here. Lines whose part code has no PartInfo row
        // are not overwritten.
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.*,p.Desc_ as PDesc,p.Spec_ as PSpec,p.Unit_ as PUnit from %s b", "PurB");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("Desc_", ds.getString("PDesc"));
            ds.setValue("Spec_", ds.getString("PSpec"));
            ds.setValue("Unit_", ds.getString("PUnit"));
            ds.post();
        }
        return true;
    }

    private String getNewTBNo(String tbNo) throws DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s ", "PurH");
        // Looks for the newest number sharing the part before the first hyphen, ordered by UID_.
        // Example: latest "DA001-2" gives "DA001-3"; a latest number without a hyphen gives tbNo
        // plus "-1".
        ds.add("where CorpNo_='%s' and TBNo_ like '%s%%' ", getCorpNo(), escapeSql(tbNo.split("-")[0]));
        ds.add("order by UID_ desc ");
        ds.open();
        if (ds.eof())
            throw new DataQueryException("找不到单据编号：" + tbNo);

        String[] arr = ds.getString("TBNo_").split("-");
        if (arr.length > 1)
            return arr[0] + "-" + (Integer.parseInt(arr[1]) + 1);
        else
            return tbNo + "-1";
    }

    /**
     * 用于更新采购单的备注
     */
    public boolean updateRemark() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("更新数据不允许为空", dataIn.eof());
        while (dataIn.fetch()) {
            // TBNo_ is expected as "number-item"; a value without a hyphen has no arr[1]. Keys
            // that match no body line are skipped silently.
            String[] arr = dataIn.getString("TBNo_").split("-");
            String tbNo = arr[0];
            String it = arr[1];
            String remark = dataIn.getString("Remark_");
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s", "PurB");
            cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), escapeSql(tbNo), escapeSql(it));
            cdsTmp.open();
            if (cdsTmp.eof())
                continue;

            cdsTmp.edit();
            cdsTmp.setValue("Remark_", remark);
            cdsTmp.post();
        }
        return true;
    }

    /**
     * 更新采购单与采购单身单状态
     */
    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException("单号不允许为空");

        // The workflow update runs before the head is read, so it has already run when the
        // not-found or already-active checks below throw.
        WorkflowConfig.updateFlowH_B(this, tbNo);

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "PurH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        } else {
            // Status_ 1 means effective; only other states are set back to 0, with the user and
            // time stamped.
            if (dsH.getInt("Status_") == 1)
                throw new DataQueryException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
            dsH.edit();
            dsH.setValue("Status_", 0);
            dsH.setValue("UpdateUser_", this.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            dsH.post();
        }
        return true;
    }

    /**
     * 用料分析：按商品汇总未完工的用料需求及库存
     */
    public boolean analysisMaterial() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("ml.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("ml.TBDate_", headIn.getDatetime("TBDate_From"), headIn.getDatetime("TBDate_To"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", escapeSql(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", escapeSql(headIn.getString("Spec_"))));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.byField("ml.Finish_", 0); // 未完工
        f.add("select ml.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,ps1.Stock_,sum(ml.NeedNum_) as DateNeedNum_,");
        f.add("l.PartCode_ as mPartCode_,s.Num_ as SumNeedNum_,ps1.PurNum_,ps2.Stock_ as MaterialStock_,");
        f.add("ps2.PurNum_ as MaterialPurNum_,pi2.Desc_ as mDesc,pi2.Spec_ as mSpec");
        f.add("from %s ml", "MakeListB");
        f.add("inner join %s pi on ml.CorpNo_=pi.CorpNo_ and ml.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s ps1 on ml.CorpNo_=ps1.CorpNo_ and ml.PartCode_=ps1.Code_", "PartStock");
        // Left joins keep materials with no final BOM, leaving the BOM-side columns null. Only BOM
        // line It_ 1 is joined.
        f.add("left join %s b on b.CorpNo_=ml.CorpNo_ and b.PartCode_=ml.PartCode_ and b.Final_=1", "BOMB");
        f.add("left join %s l on b.CorpNo_=l.CorpNo_ and b.TBNo_=l.TBNo_ and l.Final_=1 and l.It_=1", "BOML1");
        f.add("left join %s ps2 on l.CorpNo_=ps2.CorpNo_ and l.PartCode_=ps2.Code_", "PartStock");
        f.add("left join %s pi2 on l.CorpNo_=pi2.CorpNo_ and l.PartCode_=pi2.Code_", "PartInfo");
        // This subquery totals all unfinished needs of the company with no date or class filter,
        // so SumNeedNum_ can exceed DateNeedNum_, which honours the filters.
        f.add("left join(select CorpNo_,PartCode_,Sum(NeedNum_) as Num_ from %s", "MakeListB");
        f.add("where CorpNo_='%s' and Finish_=0 group by PartCode_) s", getCorpNo());
        f.add("on s.CorpNo_= ml.CorpNo_ and ml.PartCode_=s.PartCode_");
        // 按商品分组
        f.setOrderText("group by ml.PartCode_");

        // 打开查询
        MysqlQuery ds = f.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 查询未完工的用料明细
     */
    public boolean searchMaterialDetail() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("ml.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("ml.TBDate_", headIn.getDatetime("TBDate_From"), headIn.getDatetime("TBDate_To"));
        if (headIn.hasValue("PartCode_"))
            f.byField("ml.PartCode_", headIn.getString("PartCode_"));

        f.byField("ml.Finish_", 0); // 未完工
        f.add("select ml.PartCode_,ml.OrdNo_,pi.Desc_,pi.Spec_,ml.TBDate_,ml.NeedNum_ from %s ml", "MakeListB");
        f.add("inner join %s pi on ml.CorpNo_=pi.CorpNo_ and ml.PartCode_=pi.Code_", "PartInfo");
        // 打开查询
        MysqlQuery ds = f.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 查询采购单对应的进货明细及数量
     */
    public boolean getDetailIn() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String purNo = headIn.getString("PurNo_");
        int purIt = headIn.getInt("PurIt_");
        DataValidateException.stopRun(String.format("%s单号不允许为空！", purNo.startsWith(TBType.DA.name()) ? "采购" : "委外"), Utils.isEmpty(purNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.PurNo_", purNo);
        // The item filter applies only when PurIt_ was sent; otherwise every item of the order is
        // returned.
        if (headIn.hasValue("PurIt_"))
            f.byField("b.PurIt_", purIt);
        f.byField("b.Final_", true);
        f.add("select b.TBNo_,b.It_,b.Desc_,b.Spec_,b.PartCode_,b.Unit_,b.Remark_,h.TBDate_,h.ManageNo_,");
        // Numbers starting with A count as received quantity; all others count as returns and are
        // negated.
        f.add("(case when left(b.TBNo_,1)='A' then b.Num_ else -b.Num_ end) as InNum_");
        f.add("from %s b", "TranA2B");
        f.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H");
        f.add("inner join %s o", "PurB");
        f.add("on b.CorpNo_=o.CorpNo_ and b.PurNo_=o.TBNo_ and b.PurIt_=o.It_");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * 更新采购单的付款备注
     */
    public boolean Updata_PayRemark() throws TBNoNotFindException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String payRemark = headIn.getString("PayRemark_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "PurH", this.getCorpNo(), escapeSql(tbNo));
        ds.open();
        // The payment remark is written as given, so an empty value clears it.
        if (ds.eof())
            throw new TBNoNotFindException(tbNo);
        ds.edit();
        ds.setValue("PayRemark_", payRemark);
        ds.post();
        return true;
    }
}
