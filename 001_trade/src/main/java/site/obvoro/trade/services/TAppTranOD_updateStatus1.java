/*
 * Activates an order document under a Redis lock on corp and document number, inside one database
 * transaction. It loads the header and detail, then checks permission, status and that detail
 * lines exist. When workflow applies and its check fails, only the header moves to Status_ 2 and a
 * WorkFlow_ flag is returned. Otherwise it marks each line final and collects MRP order quantities
 * into an UpdateManager, optionally adding them to the sales forecast. It then executes those
 * stock updates, marks the header effective, uploads to ERP, logs, commits, and finally enqueues a
 * change-order message for OD documents.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableForecastMode;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Ordh;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.queue.QueueChangeOrd;
import site.obvoro.common.queue.data.ChangeOrdEntity;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.mis.other.HistoryLevel;

/**
 * 销售订单（生产订单）生效：与 TAppTranOD_updateStatus0（撤销）相反，将单头单身置为已生效，
 * 加回订单数量与预测的订单数，启用工作流时先经流程检查
 */
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-10-24")
public class TAppTranOD_updateStatus1 implements IService, IHandle {
    /**
     * Filled from the caller's handle in execute when not set beforehand; every IHandle call here,
     * such as getCorpNo and getUserCode, depends on it.
     */
    private ISession session;

    @Override
    public ISession getSession() {
        return session;
    }

    public void setSession(ISession session) {
        this.session = session;
    }

    public DataSet execute(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        if (this.session == null)
            this.session = handle.getSession();
        DataRow headIn = dataIn.head();

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String tbNo = headIn.getString("TBNo_");
        // The two-letter prefix must map to a TBType, otherwise this throws before any lock is
        // taken.
        String tbName = TBType.ofElseThrow(tbNo.substring(0, 2)).title();

        // Example: corp "C1" and number "OD001" give the lock key "C1.OD001", shared with the void
        // service so both cannot run on one document at once.
        String key = String.join(".", this.getCorpNo(), tbNo);
        // Both resources close when the block exits; any exception thrown before tx.commit()
        // leaves the transaction uncommitted.
        try (Locker lock = new Locker(Ordh.class.getSimpleName(), key);
             Transaction tx = new Transaction(this)) {
            // A lock not obtained within the 3000 timeout aborts with a retry message.
            if (!lock.requestLock("updateStatus1", 3000)) {
                throw new WorkingException("网络异常，请重新操作");
            }

            this.openTranDetail(cdsTranH, cdsTranB, tbNo);

            // 权限限制
            String tb = Utils.copy(tbNo, 1, 2);
            // OD documents are checked against the sales-order permission and all other types
            // against the production-plan permission; isFinish is the activation right.
            PassportRecord ps = new PassportRecord(this,
                    TBType.OD.name().equals(tb) ? "sell.order.wholesale" : "make.plan.manage");
            DataValidateException.stopRun(
                    String.format("您没有%s生效权限，不允许生效单据！", TBType.OD.name().equals(tb) ? "销售订单" : "生产订单"),
                    !ps.isFinish());

            // Only headers at Status_ 0 or 2 get past these checks; 1 (already effective) and -1
            // (voided) are rejected.
            if (cdsTranH.getInt("Status_") == 1)
                throw new DataValidateException("不可以重复生效单据！");
            if (cdsTranH.getInt("Status_") == -1)
                throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许生效！",
                        cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
            if (cdsTranB.eof())
                throw new DataValidateException("单身没有资料，不允许生效！");

            // 流程控制：流程检查不通过时，单据改为已提交审核（Status_=2）
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                    DataRow.of("tb", TBType.OD.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // A header already at Status_ 2 skips the workflow check and is activated directly.
            if (workFlowEnabled && cdsTranH.getInt("Status_") != 2 && TBType.OD.name().equals(tb)) {
                String flowClass = WorkflowConfig.getFlowClass(this, TBType.OD);
                WorkflowImpl obj = (WorkflowImpl) Application.getBean(this, flowClass);
                DataRow head = new DataRow();
                head.copyValues(cdsTranH.current());
                // On a failed check only the header changes; the transaction is committed and the
                // method returns early, leaving detail, stock and forecast untouched.
                if (!obj.check(head)) {
                    cdsTranH.edit();
                    cdsTranH.setValue("Status_", 2);
                    cdsTranH.setValue("UpdateUser_", this.getUserCode());
                    cdsTranH.setValue("UpdateDate_", new Datetime());
                    cdsTranH.post();
                    tx.commit();
                    DataSet dataOut = new DataSet();
                    dataOut.head().setValue("WorkFlow_", true);
                    return dataOut.setState(1);
                }
            }

            // Stock changes are booked to the year-month of TBDate_ and are only applied by
            // um.execute after the loop.
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            cdsTranB.first();
            // An empty PartCode_ on any line throws, so the Final_ flags already posted for
            // earlier lines are never committed.
            while (cdsTranB.fetch()) {
                if (Utils.isEmpty(cdsTranB.getString("PartCode_")))
                    throw new DataValidateException(String.format("序 %s 商品编号不允许为空！", cdsTranB.getString("It_")));
                cdsTranB.edit();
                cdsTranB.setValue("Final_", true);
                cdsTranB.post();

                // 更新订单数量
                if (TBType.OD.name().equals(cdsTranH.getString("TB_"))) {
                    // Lines flagged MRPDisable_ add nothing to the MRP order quantity.
                    if (!cdsTranB.getBoolean("MRPDisable_")) {
                        // 参与MRP时才需要更新
                        MrpNumStockData data = um.add(new MrpNumStockData());
                        data.setDate(cdsTranH.getFastDate("TBDate_"));
                        data.setCwCode(cdsTranB.getString("CWCode_"));
                        data.setPartCode(cdsTranB.getString("PartCode_"));
                        data.setOrdNum(cdsTranB.getDouble("Num_"));
                    }
                }
                if (TBType.OD.name().equals(tb)) {
                    // 更新预测表的订单数量
                    if (CusMenus.isOrderMenu(this, "FrmSaleForecast")) {
                        if (EnableForecastMode.isOn(this))
                            updateForecastNum(cdsTranH.getString("SalesCode_"), cdsTranH.getDatetime("TBDate_"),
                                    cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                    }
                }
            }

            // 提交库存异动（优先于订单头）
            um.execute();

            // 更新单据头
            cdsTranH.edit();
            cdsTranH.setValue("Status_", 1);
            cdsTranH.setValue("Final_", true);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // 同步ERP
            SyncERP sync = new SyncERP(this);
            DataSet ds = new DataSet();
            // The upload payload carries header values in its head and the detail lines as rows.
            ds.head().copyValues(cdsTranH.current());
            ds.appendDataSet(cdsTranB);
            sync.upload(dataIn, "TranOD", ds);

            // Log
            String tempStr = String.format("%s 生效了%s %s", this.getSession().getUserName(), tbName, tbNo);
            HistoryLevel.Year1.append(this, tempStr);

            // The queue message is appended only after this commit, so a failure earlier in the
            // block never sends it.
            tx.commit();

            // 生成需排产数量
            if (tb.equals(TBType.OD.name())) {
                new QueueChangeOrd().appendToLocal(this, new ChangeOrdEntity().setNum(1));
            }
            return new DataSet().setState(1);
        }
    }

    /**
     * Adds forecastNum to the OrdN_ column of the month of tbDate in the forecast row for that
     * year, sales code and part, skipping rows at Status_ 2. Example: a March date and 5 give
     * OrdNum3_ += 5. An unknown part throws, a part with ForecastCountMRP_ off changes nothing,
     * and no matching row means nothing is written. When several rows match, only the current one
     * is edited.
     */
    private void updateForecastNum(String salesCode, Datetime tbDate, String partCode, double forecastNum)
            throws DataValidateException {
        int month = tbDate.get(Datetime.DateType.Month);
        String year = tbDate.format("yyyy");
        PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode).orElse(null);
        if (item == null)
            throw new DataValidateException(new PartNotFindException(partCode).getMessage());
        if (!item.getForecastCountMRP_())
            return;
        MysqlQuery dsSale = new MysqlQuery(this);
        dsSale.add("select * from %s", "saleforecast");
        SqlWhere where = dsSale.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        where.eq("Year_", year);
        where.eq("SalesCode_", salesCode);
        where.eq("PartCode_", partCode);
        where.neq("Status_", 2);
        where.build();
        dsSale.open();
        if (!dsSale.eof()) {
            String field = String.format("OrdNum%s_", month);
            dsSale.edit();
            dsSale.setValue(field, dsSale.getDouble(field) + forecastNum);
            dsSale.post();
        }
    }

    /**
     * Opens header and detail for the document; a missing header throws TBNoNotFindException,
     * while an empty detail is left for the caller to reject.
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        cdsTranH.add("select * from %s", "OrdH");
        SqlWhere whereH = cdsTranH.addWhere();
        whereH.eq("CorpNo_", this.getCorpNo());
        whereH.eq("TBNo_", tbNo);
        whereH.build();
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        cdsTranB.add("select * from %s", "OrdB");
        SqlWhere whereB = cdsTranB.addWhere();
        whereB.eq("CorpNo_", this.getCorpNo());
        whereB.eq("TBNo_", tbNo);
        whereB.build();
        cdsTranB.open();
    }
}
