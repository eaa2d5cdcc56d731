/*
 * Voids an order document that has not taken effect. It holds the same lock key as activation and
 * runs inside one transaction. After the recycle permission and status checks, it releases the
 * workflow hold if the OD workflow option is on. It then clears Final_ on every detail line, sets
 * the header to Status_ -1, logs and commits. No stock, MRP or forecast quantities are touched.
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
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Ordh;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.mis.other.HistoryLevel;

/**
 * 销售订单（生产订单）作废：只有草稿（或送审中）的单据可以作废，单头置为作废，单身置为未生效
 */
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-10-24")
public class TAppTranOD_updateStatus3 implements IService, IHandle {
    /**
     * Set from the caller's handle in execute when not injected; getCorpNo, getUserCode and the
     * log line depend on it.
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
        String tbNo = headIn.getString("TBNo_");
        String tbName = TBType.ofElseThrow(tbNo.substring(0, 2)).title();

        // Same key format as activation, for example "C1.OD001", so voiding and activating one
        // document exclude each other.
        String key = String.join(".", this.getCorpNo(), tbNo);
        try (Locker lock = new Locker(Ordh.class.getSimpleName(), key);
             Transaction tx = new Transaction(this)) {
            if (!lock.requestLock("updateStatus3", 3000)) {
                throw new WorkingException("网络异常，请重新操作");
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s", "OrdH");
            SqlWhere whereH = cdsTranH.addWhere();
            whereH.eq("CorpNo_", this.getCorpNo());
            whereH.eq("TBNo_", tbNo);
            whereH.build();
            cdsTranH.open();
            if (cdsTranH.eof())
                throw new TBNoNotFindException(tbNo);

            // 权限限制
            String tb = Utils.copy(tbNo, 1, 2);
            // OD documents use the sales-order permission and other types the production-plan
            // permission; isRecycle is the void right.
            PassportRecord ps = new PassportRecord(this,
                    TBType.OD.name().equals(tb) ? "sell.order.wholesale" : "make.plan.manage");
            DataValidateException.stopRun(
                    String.format("您没有%s作废权限，不允许作废单据！", TBType.OD.name().equals(tb) ? "销售订单" : "生产订单"),
                    !ps.isRecycle());

            // Status_ 0 and 2 pass; a voided header is rejected, and an effective one must first
            // be cancelled.
            if (cdsTranH.getInt("Status_") == -1)
                throw new DataValidateException("不可以重复作废单据！");
            if (cdsTranH.getInt("Status_") == 1)
                throw new DataValidateException("此单据已生效，请先撤销再作废！");

            // 解除对工作流的占用
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                    DataRow.of("tb", TBType.OD.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // Called for any document type whenever the OD workflow option is on.
            if (workFlowEnabled)
                WorkflowConfig.updateFlowStatus(this, tbNo);

            // Detail is loaded only after all checks pass; a document with no lines is still
            // voided, since the loop just does nothing.
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s", "OrdB");
            SqlWhere whereB = cdsTranB.addWhere();
            whereB.eq("CorpNo_", this.getCorpNo());
            whereB.eq("TBNo_", tbNo);
            whereB.build();
            cdsTranB.open();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("Final_", false);
                cdsTranB.post();
            }

            cdsTranH.edit();
            cdsTranH.setValue("Status_", -1);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            String tempStr = String.format("%s 作废了草稿状态的%s %s", this.getSession().getUserName(), tbName, tbNo);
            HistoryLevel.Year1.append(this, tempStr);

            // Nothing above is saved until this commit; an exception at any earlier step exits the
            // block first.
            tx.commit();
            return new DataSet().setState(1);
        }
    }
}
