package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.entity.PartreplaceLogEntity;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.trade.TBChangeLog;
import site.obvoro.common.trade.entity.MakeListBSecondaryEntity;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-09")
public class TAppTranOD extends CustomService {
    @Autowired
    public CurrencyRate currencyRate;

    // 删除订单的物料需求，并回冲计划数量
    public static void deleteMakelistb(IHandle handle, UpdateManager um,
                                       String ordNo) throws ServiceException, DataException {
        EntityMany<Makelistb> orderB_mm =
                EntityMany.open(handle, Makelistb.class, ordNo);
        // 回冲计划数量
        for (var orderB : orderB_mm) {
            // The whole method stops on the first line already turned into a purchase. Because the
            // planned-quantity entries are only queued until um.execute(), an early stop writes
            // nothing.
            if (orderB.getPurStatus_() == Makelistb.PurStatusEnum.已转采购) {
                throw new DataValidateException(String.format("订单 %s 存在已转采购明细，不允许转委外订单！", ordNo));
            }
            MrpNumStockData opsTem = (MrpNumStockData) um.add(new MrpNumStockData());
            opsTem.setDate(new FastDate());
            opsTem.setPartCode(orderB.getPartCode_());
            opsTem.setCwCode(DefaultCWCode.getString(handle));
            // The plan is reversed by a negative entry equal to NeedNum_, always booked into the
            // default warehouse with today's date.
            opsTem.setPlanNum(-1 * orderB.getNeedNum_());
        }
        // The reversal must be run before the requirement rows are deleted, because the loop reads
        // NeedNum_ from them.
        um.execute();
        // 删物料需求
        orderB_mm.deleteAll();
        // 删产品替换单
        EntityMany<PartreplaceLogEntity> log_mm = EntityMany.open(handle, PartreplaceLogEntity.class,
                String.valueOf(PartreplaceLogEntity.ReplaceType.采购.ordinal()), ordNo);
        log_mm.deleteAll();
        // 删除分装制造令
        EntityMany<MakeListBSecondaryEntity> log_mm_sec = EntityMany.open(handle, MakeListBSecondaryEntity.class, ordNo);
        log_mm_sec.deleteAll();
    }

    // 查找订单明细对应的未审核生产单，返回其单号
    private String existDraftOP(MysqlQuery ds, String tbNo, int it) {
        ds.clear();
        ds.add("select b.TBNo_ from %s h", "ProDayH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "ProDayB");
        ds.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_='%s'",
                this.getCorpNo(), Utils.safeString(tbNo), it);
        // Only draft production rows count as a match: not final on the line, status 0 and not
        // final on the header, with WorkType_ 2.
        ds.add("and b.Final_=0 and h.Status_=0 and h.Final_=0 and h.WorkType_=2");
        ds.openReadonly();
        // An empty string means no draft exists. When there are several, the first row read is
        // returned.
        return ds.eof() ? "" : ds.getString("TBNo_");
    }

    // 变更单价
    public boolean changeOrdOriUP() throws TBNoNotFindException,
            DataValidateException, WorkingException {
        // All orders in the request are updated in one transaction, and nothing is saved unless
        // the whole loop finishes and commit runs. A missing order number aborts every change.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();
            String remark = headIn.getString("Remark_");
            double oriUP = headIn.getDouble("OriUP_");
            // A zero price is refused. Negative prices pass this check.
            DataValidateException.stopRun("变更单价不允许为0！", oriUP == 0);

            // 主表
            MysqlQuery cdsTranH = new MysqlQuery(this);
            // 从表
            MysqlQuery cdsTranB = new MysqlQuery(this);

            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            for (dataIn.first(); dataIn.fetch(); ) {
                String tbNo = dataIn.getString("TBNo_");
                String it = dataIn.getString("It_");

                cdsTranH.clear();
                cdsTranH.add("select * from %s ", "OrdH");
                cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), Utils.safeString(tbNo));
                cdsTranH.open();
                if (cdsTranH.eof()) {
                    throw new TBNoNotFindException(tbNo);
                }
                String currency = cdsTranH.getString("Currency_");

                cdsTranB.clear();
                cdsTranB.add("select * from %s ", "OrdB");
                cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), Utils.safeString(tbNo));
                cdsTranB.open();
                // If the line number isn't found on the order, nothing is edited and nothing is
                // logged. The header totals are still rewritten.
                if (cdsTranB.locate("It_", it)) {
                    double oldOriUP = cdsTranB.getDouble("OriUP_");
                    cdsTranB.edit();
                    cdsTranB.setValue("OriUP_", oriUP);
                    // Discount_ is the new price over the list price, rounded to two decimals. For
                    // example, 8.5 / 10 gives 0.85. A zero GoodUP_ would divide by zero, so the
                    // discount falls back to 1.
                    if (cdsTranB.getDouble("GoodUP_") != 0) {
                        cdsTranB.setValue("Discount_", Utils.roundTo(oriUP
                                / cdsTranB.getDouble("GoodUP_"), -2));
                    } else {
                        cdsTranB.setValue("Discount_", 1);
                    }
                    cdsTranB.setValue("BoxOriUP_", oriUP * cdsTranB.getDouble("Rate1_"));
                    // Amounts are recalculated only when SpareNum_ is zero. Rows with a spare
                    // quantity keep their stored OriAmount_ and BoxOriAmount_, while their unit
                    // prices still change.
                    if (cdsTranB.getDouble("SpareNum_") == 0) {
                        if (isOrderMenu) {
                            // When the currency-rate menu is on, amounts are rounded by the
                            // order's currency rules. Otherwise they are fixed at two decimals.
                            cdsTranB.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                    oriUP * cdsTranB.getDouble("Num_")));
                            cdsTranB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                    cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_")));
                        } else {
                            cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("Num_") * oriUP,
                                    -2));
                            cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("Num1_")
                                    * cdsTranB.getDouble("BoxOriUP_"), -2));
                        }
                    }
                    cdsTranB.post();
                    TBChangeLog objTB = new TBChangeLog();
                    objTB.setTb(TBType.OD.name());
                    objTB.setTbNo(tbNo);
                    // It_ must be a numeric string here, or parseInt throws.
                    objTB.setIt(Integer.parseInt(it));
                    objTB.setLog(remark);
                    objTB.setField("OriUP_");
                    objTB.setFieldName("销售订单单价");
                    objTB.setOldValue(String.valueOf(oldOriUP));
                    objTB.setNewValue(String.valueOf(oriUP));
                    objTB.save(this);
                }
                double oriAmount = 0, boxOriAmount = 0;
                // The header totals are rebuilt from every detail row of the order, not just the
                // changed one. They therefore stay consistent even when several rows of the same
                // order come in one request.
                for (cdsTranB.first(); cdsTranB.fetch(); ) {
                    oriAmount += cdsTranB.getDouble("OriAmount_");
                    boxOriAmount += cdsTranB.getDouble("BoxOriAmount_");
                }
                cdsTranH.edit();
                if (!isOrderMenu) {
                    cdsTranH.setValue("Amount_", oriAmount);
                    cdsTranH.setValue("TOriAmount_", oriAmount);
                } else {
                    // TOriAmount_ is converted into the default currency with the header's
                    // ExRate_. Without the menu, both fields take the raw sum with no rate
                    // applied.
                    cdsTranH.setValue("Amount_", currencyRate.formatAmount(this,
                            cdsTranH.getString("Currency_"), oriAmount));
                    cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this,
                            currencyRate.getDefaultCurrency(this), oriAmount * cdsTranH.getDouble("ExRate_")));
                }
                cdsTranH.setValue("BoxAmount_", boxOriAmount);
                // SyncStatus_ is reset to 0 on every header touched here, so the changed order is
                // picked up for sync again.
                cdsTranH.setValue("SyncStatus_", 0);
                cdsTranH.post();
            }
            // 提交事务
            tx.commit();
        }
        return true;
    }

    /**
     * 将商品表中 品名及规格 更新至订单明细中
     */
    public boolean updateDescSpec() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // Only an empty string is refused. The order number is not checked for existence, so an
        // unknown number updates no rows.
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));

        // 从表
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.*,p.Desc_ as PDesc,p.Spec_ as PSpec");
        ds.add("from %s b", "OrdB");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_",
                "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), Utils.safeString(tbNo));
        ds.open();

        // Each row's name and spec are overwritten with the current values from the part file.
        // Lines whose part is missing there are skipped by the inner join.
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("Desc_", ds.getString("PDesc"));
            ds.setValue("Spec_", ds.getString("PSpec"));
            ds.post();
        }

        return true;

    }

    /**
     * 获取订单明细报表数据，并按规格1插入汇总行
     */
    public boolean getPTListData() throws DataValidateException, TBNoNotFindException {
        // 主表
        MysqlQuery dsH;
        // 从表
        MysqlQuery dsB;

        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));

        dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", this.getCorpNo(),
                Utils.safeString(tbNo));
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // 填充主表数据
        this.dataOut().head().copyValues(dsH.current());
        this.dataOut().head().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, dsH.getString("CusCode_")));

        // 填充从表数据
        dsB = new MysqlQuery(this);
        dsB.add("select b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.MakeNum_,b.Remark_,b.Rate1_,");
        // Box_ is MakeNum_ divided by Rate1_, rounded to one decimal. For example, 25 / 12 gives
        // 2.1. A zero Rate1_ leaves the division to the database.
        dsB.add("round(b.MakeNum_/b.Rate1_,1) as Box_,pi.Barcode_,pi.OldBarcode_,pi.Option_");
        dsB.add("from %s b", "OrdB");
        dsB.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), Utils.safeString(tbNo));
        dsB.open();

        double totalNum = 0;
        DataSet dataSet = null;
        while (dsB.fetch()) {
            totalNum += dsB.getDouble("MakeNum_");
            this.dataOut().append().copyRecord(dsB.current());
            // Falls back to the old barcode when the current one is empty.
            this.dataOut().setValue("Barcode", !"".equals(dsB.getString("Barcode_")) ? dsB.getString("Barcode_")
                    : dsB.getString("OldBarcode_"));
            // 规格参数
            dataSet = new DataSet();
            dataSet.setJson(dsB.getString("Option_"));
            this.dataOut().head().setValue("SpecLen", dataSet.size());
            while (dataSet.fetch()) {
                // Names go on the head and values go on the row, keyed by recNo starting at 1. A
                // later part with different options overwrites the Name columns and SpecLen on the
                // head.
                this.dataOut().head().setValue(String.format("Name%s_", dataSet.recNo()), dataSet.getString("Name_"));
                this.dataOut().setValue(String.format("Spec%s_", dataSet.recNo()), dataSet.getString("Value_"));
            }
        }

        this.dataOut().head().setValue("TotalNum_", totalNum);
        // Sorting by Spec1_ first groups equal specs together, which the subtotal pass below
        // depends on.
        this.dataOut().setSort("Spec1_", "Spec2_");
        // 插入汇总行
        String spec1 = "";
        double makeNum = 0, box = 0;
        for (this.dataOut().first(); this.dataOut().fetch(); ) {
            if (!"".equals(spec1) && !spec1.equals(this.dataOut().getString("Spec1_"))) {
                int recNo = this.dataOut().recNo();
                // Splits the list when Spec1_ changes from a non-empty previous value. The
                // subtotal row is inserted just before the current row, which comes after the sort
                // on Spec1_, Spec2_. The fetch at the end of this block steps past the current row
                // again, so that row is counted into the new group.
                this.dataOut().insert(recNo - 1);
                this.dataOut().setValue("It_", "");
                this.dataOut().setValue("Barcode_", "");
                this.dataOut().setValue("Desc_", "汇总：");
                // dataSet is left holding the options of the last detail row read. So the number
                // of Spec columns cleared here follows that part, not the part in this group.
                for (dataSet.first(); dataSet.fetch(); ) {
                    this.dataOut().setValue(String.format("Spec%s_", dataSet.recNo()), "");
                }
                this.dataOut().setValue("Unit_", "");
                this.dataOut().setValue("MakeNum_", makeNum);
                this.dataOut().setValue("Rate1_", "");
                this.dataOut().setValue("Box_", box);
                this.dataOut().setValue("Remark_", "");
                makeNum = 0;
                box = 0;
                // Without this fetch the loop would revisit the inserted subtotal row and add its
                // MakeNum_ and Box_ into the next group's totals.
                this.dataOut().fetch();
            }
            spec1 = this.dataOut().getString("Spec1_");
            makeNum += this.dataOut().getDouble("MakeNum_");
            box += this.dataOut().getDouble("Box_");
        }
        // 最后一组数据合计，要另判
        if (makeNum != 0) {
            this.dataOut().append();
            this.dataOut().setValue("It_", "");
            this.dataOut().setValue("Barcode_", "");
            this.dataOut().setValue("Desc_", "汇总：");
            for (dataSet.first(); dataSet.fetch(); ) {
                this.dataOut().setValue(String.format("Spec%s_", dataSet.recNo()), "");
            }
            this.dataOut().setValue("Unit_", "");
            this.dataOut().setValue("MakeNum_", makeNum);
            this.dataOut().setValue("Rate1_", "");
            this.dataOut().setValue("Box_", box);
            this.dataOut().setValue("Remark_", "");
        }
        return true;
    }

    // 工程查询
    public boolean searchWorkDetail() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("WKNo_")) {
            f.byField("p.TBNo_", headIn.getString("WKNo_"));
        }
        f.byField("h.Final_", true); // 只显示已审核的记录
        // 计划开工日期
        if (headIn.hasValue("WKDate_From")) {
            f.byBetween("p.TBDate_", headIn.getFastDate("WKDate_From"),
                    headIn.getFastDate("WKDate_To"));
        }
        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            // A comma-separated list becomes one regexp alternation. For example, "A,B" turns into
            // 'A|B'. The regexp matches these as substrings and treats any regex characters
            // literally typed by the user as patterns.
            if (headIn.getString("ManageNo_").contains(",")) {
                StringBuilder build = new StringBuilder();
                for (String str : headIn.getString("ManageNo_")
                        .split(",")) {
                    build.append(str).append("|");
                }
                f.byParam(String.format("h.ManageNo_ regexp '%s'",
                        Utils.safeString(build.substring(0, build.toString().length() - 1))));
            } else {
                f.byLink(new String[]{"h.ManageNo_"},
                        headIn.getString("ManageNo_"));
            }
        }
        if (headIn.hasValue("DeptCode_")) {
            f.byField("p.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("b.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("b.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("MKFinish_")) {
            // -1 is a filter meaning every state except 2.
            if (headIn.getInt("MKFinish_") == -1) {
                f.byParam("b.MKFinish_<>2");
            } else {
                f.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
            }
        }

        if (headIn.hasValue("ToMK_")) {
            f.byField("h.ToMK_", headIn.getInt("ToMK_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("PartType_")) {
            f.byLink(new String[]{"pi.PartType_"},
                    headIn.getString("PartType_"));
        }
        if (headIn.hasValue("ToBA_")) {
            f.byField("p.ToBA_", headIn.getInt("ToBA_"));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("p.AppUser_", headIn.getString("AppUser_"));
        }
        f.add("select h.TBDate_,h.ManageNo_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.MakeNum_,b.PlanNum_,p.OriUP_,pi.PartType_,");
        f.add("p.TBNo_ as WKNo_,p.TBDate_ as WKDate_,p.ToBA_,p.Num_,p.DeptCode_,b.InNum_,pi.Remark_,p.PrintTimes_,p.Remark_ as WPRemark,p.PlanWorker_");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "OrdB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_",
                "PartInfo");
        f.add(
                "inner join %s p on b.CorpNo_=p.CorpNo_ and b.TBNo_=p.OrdNo_ and b.It_=p.OrdIt_",
                "WorkPlan");
        // This company is sorted by management number. All others are sorted by order, line and
        // date.
        if ("214021".equals(this.getCorpNo())) {
            f.setOrderText("order by h.ManageNo_");
        } else {
            f.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        }
        f.openReadonly();
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());

        String tbNos = "";
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        MysqlQuery ds = new MysqlQuery(this);
        for (DataRow rs : dataOut) {
            // 先查内存
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, rs.getString("DeptCode_"));
            rs.setValue("DeptName", deptName);
            // Only this company gets the main-material name, looked up one BOM query per row.
            if ("194005".equals(this.getCorpNo())) {
                rs.setValue("MainDescSpec", this.getMainMaterialDesc(ds, rs.getString("PartCode_")));
            }

            // Collects the work-plan numbers as a comma list for the outsourcing lookup below.
            if (!"".equals(tbNos)) {
                tbNos += "," + rs.getString("WKNo_");
            } else {
                tbNos = rs.getString("WKNo_");
            }
        }
        // 查工程相关的外包单
        if (!"".equals(tbNos)) {
            BuildQuery f3 = new BuildQuery(this);
            f3.byField("b.CorpNo_", this.getCorpNo());
            f3.byRange("b.WKNo_", tbNos.split(",")); // 工程单号
            // Outsourcing headers with status -1 are left out, and only BA headers are joined.
            f3.byParam("h.Status_<>-1");
            f3.add(
                    "select distinct b.TBNo_,b.WKNo_ from %s b",
                    "TranC2B");
            f3.add(
                    "inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='BA'",
                    "TranC2H");
            DataSet ds3 = f3.openReadonly();
            for (DataRow rs : dataOut) {
                // When a work plan has several outsourcing orders, locate fills in the first one
                // found.
                if (ds3.locate("WKNo_", rs.getString("WKNo_"))) {
                    rs.setValue("BANo_", ds3.getString("TBNo_"));
                }
            }
        }
        return true;
    }

    private String getMainMaterialDesc(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.add(
                "select l1.PartCode_,p.Desc_ from %s l1",
                "BOML1");
        ds.add("inner join %s b on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_",
                "BOMB");
        ds.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_",
                "PartInfo");
        // Only approved BOMs are used, and only their main-material lines. If nothing matches, an
        // empty string is returned.
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1 and l1.MainMaterial_=1", this.getCorpNo(),
                Utils.safeString(partCode));
        ds.openReadonly();
        if (!ds.eof()) {
            return ds.getString("Desc_");
        }
        return "";
    }
}
