/*
 * Reverts a confirmed sales (OD) or production (MK) order to draft. execute locks the order in
 * Redis under the corp and order number, then opens a transaction and loads the OrdH header and
 * OrdB lines through OpenTranDetail. It then runs a chain of guard checks, each backed by a
 * private helper that queries one related table and throws DataValidateException to stop the
 * revert. After the checks it queues reversing stock-summary entries in an UpdateManager, restores
 * coupons and forecast quantities, resets the header, voids linked finance documents and restores
 * the customer's purchase order. Finally it uploads to ERP, logs, commits, and only after the
 * commit appends a change entry to the order queue.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableForecastMode;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Ordh;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.services.TAppCusShareBrand;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.mall.TSupAcceptValue;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.queue.QueueChangeOrd;
import site.obvoro.common.queue.data.ChangeOrdEntity;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.trade.coupon.ICoupon;
import site.obvoro.mis.other.HistoryLevel;

@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-10-24")
public class TAppTranOD_updateStatus0 implements IService, IHandle {
    /**
     * Session supplied through setSession and returned by getSession; every query and helper here
     * uses this object as its handle, so corp and user codes come from it.
     */
    private ISession session;

    /**
     * Injected currency helper, used only by updateSupPur0 to format the restored purchase amounts
     * when the currency-rate menu is enabled.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public ISession getSession() {
        return session;
    }

    public void setSession(ISession session) {
        this.session = session;
    }

    /**
     * Returns a DataSet with state 1 on success; every failed check throws instead. All writes
     * happen inside tx, which is committed only near the end, so a throw anywhere before that
     * leaves nothing committed.
     */
    public DataSet execute(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String tbNo = headIn.getString("TBNo_");
        // The first two characters of the order number select the document type, e.g. "OD001"
        // gives OD; ofElseThrow throws when the prefix is not a known type.
        String tbName = TBType.ofElseThrow(tbNo.substring(0, 2)).title();

        // The lock key joins corp and order number with a dot, e.g. "C1.OD001", so two concurrent
        // reverts of the same order are serialized.
        String key = String.join(".", this.getCorpNo(), tbNo);
        try (Locker lock = new Locker(Ordh.class.getSimpleName(), key);
             Transaction tx = new Transaction(this)) {
            // Waits up to 3000 ms for the lock; if it is not obtained, the user is asked to retry
            // rather than risk a concurrent change.
            if (!lock.requestLock("advanceRollback", 3000)) {
                throw new WorkingException("网络异常，请重新操作");
            }

            // Throws TBNoNotFindException when the header is missing; otherwise cdsTranH is left
            // on the header row and cdsTranB holds every line of the order.
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

            // 判断单据是否自动生成
            if (cdsTranH.getString("ManageNo_").startsWith("OW") && !headIn.getBoolean("isAsync"))
                throw new DataValidateException(String.format("该销售订单不是手动创建，无法撤销，请先撤销原始单据【%s】！", cdsTranH.getString("ManageNo_")));

            // The workflow setting is always read for the OD type, even when the order is an MK
            // production order.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.OD.name())).getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            // 判断工作流是否启用
            if (workFlowEnabled) {
                //解除对工作流的占用
                WorkflowConfig.updateFlowStatus(this, tbNo);
            }


            // 权限限制
            String tb = Utils.copy(tbNo, 1, 2);
            // The permission key depends on the type: OD checks the wholesale sales-order right,
            // any other type checks the production-plan right; stopRun throws when the user lacks
            // the cancel right.
            PassportRecord ps = new PassportRecord(this,
                    TBType.OD.name().equals(tb) ? "sell.order.wholesale" : "make.plan.manage");
            DataValidateException.stopRun(
                    String.format("您没有%s撤销权限，不允许撤销单据！", TBType.OD.name().equals(tb) ? "销售订单" : "生产订单"),
                    !ps.isCancel());

            // Status 0 is the value this method writes at the end, so a second revert is rejected;
            // -1 marks a voided order and reports who voided it and when.
            if (cdsTranH.getInt("Status_") == 0)
                throw new DataValidateException("不可以重复撤消单据！");
            if (cdsTranH.getInt("Status_") == -1)
                throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                        cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
            // Blocks the revert while a draft sales document still references this order.
            this.checkFinalBC(tbNo);
            // Rejects the revert if work has been dispatched (a WorkPlan row exists) or if a
            // confirmed purchase order references this order.
            if (this.checkProPlan(cdsTranB.getString("TBNo_")))
                throw new DataValidateException("该订单已进行派工，不允许撤销");
            if (this.checkDA(cdsTranB.getString("TBNo_")))
                throw new DataValidateException("该订单已转采购，不允许撤销");
            // Only production orders are checked for production reports and completion receipts.
            if (tb.equals(TBType.MK.name()))
                checkExistsOPAD(cdsTranH.getString("TBNo_"));

            // Orders flagged InVine_ can be reverted only when the input head carries
            // SyncERPToVine; only the key's presence is tested.
            if (!headIn.hasValue("SyncERPToVine") && cdsTranH.getBoolean("InVine_")) {
                throw new DataValidateException("此单据由ERP集团抛单同步至系统，不允许撤销！");
            }

            // 如果已转过销售单,则不允许撤消
            BuildQuery f = new BuildQuery(this);
            // Looks for any confirmed TranB1B line with a non-zero quantity that refers to this
            // order; one row is enough to refuse.
            f.byField("CorpNo_", this.getCorpNo());
            f.byField("OrdNo_", tbNo);
            f.byParam("Final_=1 and Num_<>0");
            f.setMaximum(1);
            f.add("select TBNo_ ");
            f.add("from %s ", "TranB1B");
            f.open();
            if (!f.dataSet().eof())
                throw new DataValidateException(String.format("该订购单%s: 已存在销售单[%s],不允许撤消！", tbNo, f.dataSet().getString("TBNo_")));

            // The UpdateManager collects stock-summary changes for the order's month;
            // StockTotalBook applies the MrpNumStockData entries added below when um.execute runs.
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            // Runs before the line loop: for MK orders it may throw because of downstream
            // documents, and it queues negative plan quantities for open shortage rows.
            this.deleteMakeListB(um, cdsTranH.getString("TBNo_"), cdsTranH.getString("TB_"));

            // first() followed by fetch() visits every line. Each line's Final_ is cleared before
            // its checks, so a later throw must roll back the transaction.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("Final_", false);
                cdsTranB.post();
                // For OD orders, the isSplit input flag skips the checks for generated production
                // plans and MKNos_ links.
                if (cdsTranH.getString("TB_").equals(TBType.OD.name())) {
                    if (!headIn.getBoolean("isSplit")) {
                        if (cdsTranB.getDouble("MakeNum_") > 0) {
                            throw new DataValidateException("该订单已生成生产计划不允许撤销");
                        } else if (!"".equals(cdsTranB.getString("MKNos_"))) {
                            throw new DataValidateException(
                                    String.format("序 %s 已转生产单，不允许撤销！", cdsTranB.getString("It_")));
                        }
                    }
                }
                // A Finish_ value above 1 is treated as closed, and a closed line blocks the whole
                // revert.
                if (cdsTranB.getInt("Finish_") > 1)
                    throw new DataValidateException("该订单已经结案不允许撤销");

                // 更新订单数量
                if (TBType.OD.name().equals(cdsTranH.getString("TB_"))) {
                    // Lines with MRP disabled are skipped. Otherwise the ordered quantity is
                    // reversed, e.g. Num_ 10 queues OrdNum -10 for that part, warehouse and order
                    // date.
                    if (!cdsTranB.getBoolean("MRPDisable_")) {
                        // 参与MRP时才需要更新
                        // 加入库存汇总表
                        MrpNumStockData data = um.add(new MrpNumStockData());
                        data.setDate(cdsTranH.getFastDate("TBDate_"));
                        data.setCwCode(cdsTranB.getString("CWCode_"));
                        data.setPartCode(cdsTranB.getString("PartCode_"));
                        data.setOrdNum(cdsTranB.getDouble("Num_") * -1);
                    }
                }
                // The forecast is adjusted only when the sales-forecast menu exists and forecast
                // mode is on; the positive Num_ is passed and subtracted from the month's ordered
                // figure.
                if (TBType.OD.name().equals(tb)) {
                    // 更新预测表预测数量
                    if (CusMenus.isOrderMenu(this, "FrmSaleForecast")) {
                        if (EnableForecastMode.isOn(this))
                            updateForecastNum(cdsTranH.getString("SalesCode_"), cdsTranH.getFastDate("TBDate_"),
                                    cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                    }
                }
                // 若使用了优惠卷，则重新更新优惠卷的支付状态并恢复优惠券的内容
                if ("{09}".equals(cdsTranB.getString("PartCode_")) && !Utils.isEmpty(cdsTranB.getString("CouponCode_"))) {
                    String[] items = cdsTranB.getString("CouponCode_").split(",");
                    for (String item : items) {
                        String couponCode = item.split("`")[0];
                        String couponIt = item.split("`")[1];
                        // 查询该优惠券属性（根据t_coupon_h里code找）
                        String couponClass = this.getCouponClass(couponCode);
                        // An empty class means no coupon header row exists; such items are
                        // skipped. Otherwise the named bean sets the coupon line's status to 0 and
                        // merges the item back.
                        if (!Utils.isEmpty(couponClass)) {
                            ICoupon obj = (ICoupon) Application.getBean(this, couponClass);
                            obj.updateStatus(couponCode, Integer.parseInt(couponIt), 0);
                            obj.mergeCoupon(item);
                        }
                    }
                }
            }

            // 提交库存异动（优先于订单头）
            um.execute();

            // 更新单据头
            cdsTranH.edit();
            // Runs after um.execute, so stock reversal is submitted before the header returns to
            // draft: Status_ 0, unconfirmed, sync status 0, stamped with the current user and
            // time.
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("SyncStatus_", 0);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // 判断是否需撤消财务单
            if ("181013".equals(this.getCorpNo()) || "201002".equals(this.getCorpNo())) {
                // Linked AR and RA finance documents are voided only for these two fixed corp
                // numbers.
                this.cancelARRA(tbNo);
            }

            // 还原客户采购单的信息
            this.updateSupPur0(cdsTranH, cdsTranB);

            // 同步ERP
            SyncERP sync = new SyncERP(this);
            // The ERP payload carries the header values in its head and every order line as its
            // rows, uploaded together with the original input.
            DataSet ds = new DataSet();
            ds.head().copyValues(cdsTranH.current());
            ds.appendDataSet(cdsTranB);
            sync.upload(dataIn, "TranOD", ds);

            // Log
            String tempStr = String.format("%s 撤消了已生效的%s %s", this.getSession().getUserName(), tbName, tbNo);
            // Records the user, the document type title and the order number in the one-year
            // history log.
            HistoryLevel.Year1.append(this, tempStr);

            // The queue entry below is appended only after the commit, so it is never added for a
            // revert that was rolled back.
            tx.commit();

            // 生成需排产数量
            if (tb.equals(TBType.OD.name())) {
                // Appends a change entry with num -1 for sales orders, used to generate scheduling
                // demand.
                new QueueChangeOrd().appendToLocal(this, new ChangeOrdEntity().setNum(-1));
            }
            return new DataSet().setState(1);
        }
    }

    /**
     * Returns the implementing bean name stored in the coupon header for this corp and code, or ""
     * when no row matches.
     */
    private String getCouponClass(String couponCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Class_ from %s", "t_coupon_h");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        where.eq("Code_", couponCode);
        where.build();
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("Class_");
    }

    /**
     * Each confirmed AR document linked through ODNo_ is first set to unconfirmed and then to
     * voided, in two separate service calls; a failure in either throws its message and stops the
     * revert.
     */
    private void cancelARRA(String tbNo) throws DataValidateException {
        // 作废已生效的应收单
        MysqlQuery dsAR = new MysqlQuery(this);
        dsAR.add("select TBNo_ from %s", "ARCashH");
        SqlWhere whereAR = dsAR.addWhere();
        whereAR.eq("CorpNo_", this.getCorpNo());
        whereAR.eq("TB_", "AR");
        whereAR.eq("ODNo_", tbNo);
        whereAR.eq("Final_", 1);
        whereAR.build();
        dsAR.open();
        while (dsAR.fetch()) {
            String arNo = dsAR.getString("TBNo_");
            ServiceSign svr1 = FinanceServices.TAppTranAR.update_status.callLocal(this,
                    DataRow.of("TBNo_", arNo, "Status_", TBStatusEnum.未生效));
            if (svr1.isFail()) {
                throw new DataValidateException(svr1.dataOut().message());
            }
            ServiceSign svr2 = FinanceServices.TAppTranAR.update_status.callLocal(this,
                    DataRow.of("TBNo_", arNo, "Status_", TBStatusEnum.已作废));
            if (svr2.isFail()) {
                throw new DataValidateException(svr2.dataOut().message());
            }
        }

        // 作废已生效的RA财务单
        MysqlQuery dsRA = new MysqlQuery(this);
        // RA documents are kept in APDeptH and voided through the TAppTranFY service, in the same
        // two steps as the AR documents.
        dsRA.add("select TBNo_ from %s", "APDeptH");
        SqlWhere whereRA = dsRA.addWhere();
        whereRA.eq("CorpNo_", this.getCorpNo());
        whereRA.eq("TB_", "RA");
        whereRA.eq("ODNo_", tbNo);
        whereRA.eq("Final_", 1);
        whereRA.build();
        dsRA.open();
        while (dsRA.fetch()) {
            String raNo = dsRA.getString("TBNo_");
            ServiceSign svr1 = FinanceServices.TAppTranFY.update_status.callLocal(this,
                    DataRow.of("TBNo_", raNo, "Status_", TBStatusEnum.未生效));
            if (svr1.isFail()) {
                throw new DataValidateException(svr1.dataOut().message());
            }
            ServiceSign svr2 = FinanceServices.TAppTranFY.update_status.callLocal(this,
                    DataRow.of("TBNo_", raNo, "Status_", TBStatusEnum.已作废));
            if (svr2.isFail()) {
                throw new DataValidateException(svr2.dataOut().message());
            }
        }
    }

    /**
     * Chooses the monthly column from the order date's month, e.g. month 3 uses OrdNum3_, and
     * subtracts the reverted quantity: 8 - 5 leaves 3. Only the first matching forecast row with
     * Status_ other than 2 is changed, and nothing is changed unless the part counts forecasts in
     * MRP.
     */
    private void updateForecastNum(String salesCode, Datetime tbDate, String partCode, double forecastNum) throws PartNotFindException {
        int month = tbDate.get(Datetime.DateType.Month);
        String year = tbDate.format("yyyy");
        boolean forecastCountMRP = getPartForecastCountMRP(partCode);
        if (forecastCountMRP) {
            MysqlQuery dsSale = new MysqlQuery(this);
            dsSale.add("select * from %s ", "saleforecast");
            dsSale.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), year);
            dsSale.add("and SalesCode_='%s' and PartCode_='%s' and Status_<>2 ", salesCode, partCode);
            dsSale.open();

            if (!dsSale.eof()) {
                double ordNum = dsSale.getDouble(String.format("OrdNum%s_", month));
                dsSale.edit();
                dsSale.setValue(String.format("OrdNum%s_", month), ordNum - forecastNum);
                dsSale.post();
            }
        }
    }

    /**
     * Reads the part's ForecastCountMRP_ flag; a missing part throws PartNotFindException instead
     * of returning false.
     */
    private boolean getPartForecastCountMRP(String partCode) throws PartNotFindException {
        PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode));
        return item.getForecastCountMRP_();
    }

    /**
     * Refuses the revert if a production report (ProDay) or an AD completion receipt (TranC2)
     * references the order and its header is not voided (Status_ above -1).
     */
    private void checkExistsOPAD(String ordNo) throws DataValidateException {
        MysqlQuery dsOP = new MysqlQuery(this);
        dsOP.setMaximum(1);
        dsOP.add("select b.* from %s b", "ProDayB");
        dsOP.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        dsOP.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and h.Status_>-1 ", this.getCorpNo(), ordNo);
        dsOP.open();
        if (!dsOP.eof())
            throw new DataValidateException(String.format("该订单 %s 已存在生产报工单 %s，不允许撤销！", ordNo, dsOP.getString("TBNo_")));

        MysqlQuery dsAD = new MysqlQuery(this);
        dsAD.setMaximum(1);
        dsAD.add("select b.* from %s b", "TranC2B");
        dsAD.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranC2H");
        dsAD.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and h.Status_>-1 and h.TB_='AD' ", this.getCorpNo(), ordNo);
        dsAD.open();
        if (!dsAD.eof())
            throw new DataValidateException(String.format("该订单 %s 已存在完工入库单 %s，不允许撤销！", ordNo, dsAD.getString("TBNo_")));
    }

    /**
     * Clears both queries before reuse. The lines are filtered by the CorpNo_ read from the loaded
     * header row, so they are loaded only after the header exists.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s", "OrdH");
        SqlWhere whereH = cdsTranH.addWhere();
        whereH.eq("CorpNo_", this.getCorpNo());
        whereH.eq("TBNo_", ATBNo);
        whereH.build();
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(ATBNo);
        cdsTranB.clear();
        cdsTranB.add("select * from %s", "OrdB");
        SqlWhere whereB = cdsTranB.addWhere();
        whereB.eq("CorpNo_", cdsTranH.getString("CorpNo_"));
        whereB.eq("TBNo_", ATBNo);
        whereB.build();
        cdsTranB.open();
    }

    /**
     * Finds a sales line tied to the order whose line and header are both unconfirmed and whose
     * header status is 0, and names it in the error.
     */
    private void checkFinalBC(String ordNo) throws DataValidateException {
        BuildQuery f = new BuildQuery(this);
        f.setMaximum(1);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.OrdNo_", ordNo);
        f.byParam("b.Final_=0 and h.Status_=0 and h.Final_=0");
        f.add("select b.TBNo_ from %s b", "TranB1B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        MysqlQuery ds = f.open();
        if (!ds.eof())
            throw new DataValidateException(
                    String.format("如要撤销销售订单,请先将已生成的草稿销售单 %s 作废！", ds.getString("TBNo_")));
    }

    /**
     * True when any WorkPlan row exists for this corp and order number.
     */
    private boolean checkProPlan(String tbNo) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("OrdNo_", tbNo);
        f.add("select * from %s ", "WorkPlan");
        f.open();
        f.setMaximum(1);
        return !f.dataSet().eof();
    }

    /**
     * True when a purchase line references the order through ODNo_ and its header status is 1; one
     * row is enough.
     */
    private boolean checkDA(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.ODNo_ from %s b", "PurB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", this.getCorpNo());
        where.eq("b.ODNo_", tbNo);
        where.eq("h.Status_", 1);
        where.build();
        // 加速
        ds.setMaximum(1);
        ds.openReadonly();
        return !ds.eof();
    }

    /**
     * 更新已派单的采购单下的单据内容信息
     *
     * @param cdsTranH 单据头
     * @param cdsTranB 子单
     * @throws CusNotFindException
     * @throws WorkingException
     * @throws DataValidateException
     */
    private void updateSupPur0(MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws CusNotFindException, WorkingException, DataValidateException {
        // Only orders dispatched from a customer's DA purchase order are restored, e.g. "DA001"
        // proceeds, while "", "DA-7" and "PO1" return at once.
        String CusCode = cdsTranH.getString("CusCode_");
        String CusPurNo = cdsTranH.getString("CusOrdNo_");
        if ("".equals(CusPurNo) || CusPurNo.startsWith("DA-") || !TBType.DA.name().equals(CusPurNo.substring(0, 2)))
            return;
        // 如果是从供应链派发的订单,则需要向供应链更新进度与数量
        String CusVineCorp = TAppCusShareBrand.GetCusVineCorp(this, CusCode);
        MysqlQuery cdsPurH = new MysqlQuery(this);
        MysqlQuery cdsPurB = new MysqlQuery(this);
        cdsPurH.add("select * from %s", "PurH");
        SqlWhere wherePurH = cdsPurH.addWhere();
        wherePurH.eq("CorpNo_", CusVineCorp);
        wherePurH.eq("TBNo_", CusPurNo);
        wherePurH.eq("Final_", 1);
        wherePurH.build();
        cdsPurH.open();
        if (cdsPurH.eof()) {
            throw new DataValidateException(String.format("客户已将其订单号为 %s 的单据取消，请及时与客户联系！", CusPurNo));
        }

        cdsPurB.add("select * from %s", "PurB");
        SqlWhere wherePurB = cdsPurB.addWhere();
        wherePurB.eq("CorpNo_", CusVineCorp);
        wherePurB.eq("TBNo_", CusPurNo);
        wherePurB.eq("Final_", 1);
        wherePurB.build();
        cdsPurB.open();

        // 还原数据
        double total = 0;
        // Supplier-appended lines (savAppend) are deleted, and the matching order line's CusPurIt_
        // is cleared. The delete branch does not call next, relying on delete to move the cursor
        // to the following row. Every other line has SupAccept_ and Finish_ reset and its
        // OriAmount_ added, e.g. 100 + 50 gives total 150.
        cdsPurB.first();
        while (!cdsPurB.eof()) {
            if (cdsPurB.getInt("SupAccept_") == TSupAcceptValue.savAppend.ordinal()) {
                if (cdsTranB.locate("CusPurNo_;CusPurIt_", cdsPurB.getString("TBNo_"), cdsPurB.getInt("It_"))) {
                    cdsTranB.edit();
                    cdsTranB.setValue("CusPurIt_", 0);
                    cdsTranB.post();
                }
                cdsPurB.delete();
            } else {
                cdsPurB.edit();
                cdsPurB.setValue("SupAccept_", 0);
                cdsPurB.setValue("Finish_", 0);
                cdsPurB.post();
                total += cdsPurB.getDouble("OriAmount_");
                cdsPurB.next();
            }
        }

        // 更新单头
        cdsPurH.edit();
        cdsPurH.setValue("IsReturn_", false);
        // Without the currency-rate menu both amounts become the raw total. With it, Amount_ is
        // formatted in the document currency, and TOriAmount_ is total × ExRate_ in the default
        // currency, e.g. 150 × 7 = 1050.
        if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            cdsPurH.setValue("Amount_", total);
            cdsPurH.setValue("TOriAmount_", total);
        } else {
            cdsPurH.setValue("Amount_", currencyRate.formatAmount(this, cdsPurH.getString("Currency_"), total));
            cdsPurH.setValue("TOriAmount_",
                    currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                            total * cdsPurH.getDouble("ExRate_")));
        }
        cdsPurH.post();
    }

    /**
     * 删除OrdB对应的在制单生成的欠料清单，如果是生产订单，则有不能撤销的单据就无法撤销
     *
     * @param um     库存汇总表类
     * @param ordNo  订单编号
     * @param tb     单据类型
     * @throws DataValidateException
     */
    private void deleteMakeListB(UpdateManager um, String ordNo, String tb) throws DataValidateException {
        // For MK orders, it collects purchase orders and MK orders whose MakeNo_ contains this
        // order number as a substring and are not voided, builds an HTML link per document (the DA
        // prefix picks the purchase page), and throws if any exist.
        if (tb.equals(TBType.MK.name())) {
            StringBuilder msg = new StringBuilder("该生产订单已生成如下单据，请先将其作废再撤销该订单：");
            DataSet dataSet = new DataSet();
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select TBNo_ from %s", "PurH");
            ds.add("where CorpNo_='%s' and MakeNo_ like '%%%s%%' and Status_>-1", this.getCorpNo(), ordNo);
            ds.open();
            dataSet.appendDataSet(ds);
            ds.clear();
            ds.add("select TBNo_ from %s", "OrdH");
            ds.add("where CorpNo_='%s' and MakeNo_ like '%%%s%%' and TB_='%s' and Status_>-1", this.getCorpNo(), ordNo, TBType.MK.name());
            ds.open();
            dataSet.appendDataSet(ds);
            while (dataSet.fetch()) {
                String tbNo = dataSet.getString("TBNo_");
                if (tbNo.startsWith(TBType.DA.name()))
                    msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                else
                    msg.append(String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
            }
            // fetch() has moved past the end, so first() repositions the cursor to test whether
            // any document was found.
            dataSet.first();
            if (!dataSet.eof())
                throw new DataValidateException(msg.toString());
        }
        // Plan reversals are booked to the corp's default warehouse, not to the order lines'
        // warehouses.
        String cwCode = DefaultCWCode.getString(this);

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("OrdNo_", ordNo);
        f.add("select * from %s ", "MakeListB");
        MysqlQuery ds = f.open();
        // Every shortage row for the order is deleted. Unfinished rows first queue their
        // outstanding plan quantity negated and dated today, e.g. NeedNum_ 10 and TakeNum_ 4 give
        // -6.
        while (ds.fetch()) {
            if (ds.getInt("Finish_") == 0) {
                // 取消计划数量
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(ds.getString("PartCode_"));
                data.setCwCode(cwCode);
                data.setPlanNum((ds.getDouble("NeedNum_") - ds.getDouble("TakeNum_")) * -1);
            }
            ds.delete();
        }
    }
}
