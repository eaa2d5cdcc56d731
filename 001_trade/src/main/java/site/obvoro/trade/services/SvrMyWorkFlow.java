/*
 * Handles the signing workflow of bills. check passes each signed step to the workflow bean
 * configured for the bill's type. It can also save the signer's signature to wf_sign. download,
 * detailERP, getAuditRecord, getLastFlowRecord and updateSubject read a bill's flow head in
 * wf_flowh and its steps in wf_flowb. search lists bills by the current user's part in them. Every
 * query is limited to the session's company. openHead and auditRecord are shared by the readers,
 * and each service reads only its own input, so no call order is needed.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.oa.workflow.CustomWorkflow;
import site.obvoro.common.oa.workflow.WorkflowConfig;

/**
 * 我的签核：单据的签核流程（流程单头 wf_flowh，步骤 wf_flowb；步骤 Status_ 0 待签核、1 核准、2 拒签）
 */
@Component
@Scope("prototype")
public class SvrMyWorkFlow extends CustomService {
    /**
     * Step labels indexed by the stored Status_ code, so their order must stay 0, 1, 2.
     */
    private static final String[] STEP_STATUS = {"待签核", "核准", "拒签"};

    /** 签核：每笔为单据 TBNo_ 的步骤 It_，依 head 的 IsAgree_、CheckRemark_ 核准或拒签，单别取 TB_ 或单号前两码 */
    public boolean check() throws ServiceException, DataException {
        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        // An input with no rows stops the call with this message before anything is signed.
        DataValidateException.stopRun("没有要签核的单据！", dataIn.eof());
        dataIn.first();
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            // The bill type comes from the row's TB_, then the head's TB_, and otherwise the bill
            // number's first two characters; for example TBNo_ "BC0001" with no TB_ anywhere gives
            // "BC".
            String tb = dataIn.hasValue("TB_") ? dataIn.getString("TB_")
                    : headIn.hasValue("TB_") ? headIn.getString("TB_") : tbNo.substring(0, 2);
            Object bean = Application.getBean(this, WorkflowConfig.getFlowClass(this, tb));
            // instanceof is also false when no bean comes back, so an unconfigured type stops
            // here. Rows before this one have already been passed to approve by then.
            DataValidateException.stopRun(String.format("单别 %s 没有签核流程", tb), !(bean instanceof CustomWorkflow));
            ((CustomWorkflow) bean).approve(tbNo, dataIn.getInt("It_"), headIn.getBoolean("IsAgree_"), headIn.getString("CheckRemark_"));
        }
        // 选择重复使用时，保存此次签名供下次签核带出
        if (headIn.getBoolean("isReuse") && headIn.hasValue("sign_")) {
            // There is one wf_sign row per company and user. It is opened for writing: the row is
            // appended with its keys when missing and edited otherwise, so saving again overwrites
            // the old signature.
            MysqlQuery sign = new MysqlQuery(this);
            sign.add("select * from %s", "wf_sign");
            sign.addWhere().eq("CorpNo_", getCorpNo()).eq("UserCode_", getUserCode()).build();
            sign.open();
            if (sign.eof()) {
                sign.append();
                sign.setValue("CorpNo_", getCorpNo());
                sign.setValue("UserCode_", getUserCode());
            } else
                sign.edit();
            sign.setValue("sign_", headIn.getString("sign_"));
            sign.post();
        }
        return true;
    }

    /** 单据的签核流程单头与签核记录（head 的 Remark），并以一笔明细回传同样内容 */
    public boolean download() {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = openHead(tbNo);
        // When the bill has no flow the call still succeeds and returns nothing, unlike detailERP,
        // which stops.
        if (!head.eof()) {
            dataOut().head().copyValues(head.current());
            dataOut().head().setValue("Remark", auditRecord(tbNo));
            // The appended row copies the head after Remark has been set, so it carries the record
            // too.
            dataOut().append().current().copyValues(dataOut().head());
        }
        return true;
    }

    /** ERP 单据（tbNo）的签核内容 Data_ 与签核记录 Remark */
    public boolean detailERP() throws DataValidateException {
        // This service reads the lower-case key tbNo, not TBNo_.
        String tbNo = dataIn().head().getString("tbNo");
        MysqlQuery head = openHead(tbNo);
        DataValidateException.stopRun(String.format("单据 %s 没有签核流程", tbNo), head.eof());
        dataOut().head().copyValues(head.current());
        dataOut().head().setValue("Remark", auditRecord(tbNo));
        return true;
    }

    /** 签核记录文字，各步一行以 <br> 分隔，回传于 head 的 result */
    public boolean getAuditRecord() {
        dataOut().head().setValue("result", auditRecord(dataIn().head().getString("TBNo_")));
        return true;
    }

    /** 最近一笔已签核步骤的结果，回传于 head 的 Result_ */
    public boolean getLastFlowRecord() {
        MysqlQuery body = new MysqlQuery(this);
        body.add("select * from %s", "wf_flowb");
        // Status_ 0 (pending) is excluded. The newest UpdateDate_ wins, and It_ breaks a tie. When
        // no step has been decided, Result_ is left unset.
        body.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", dataIn().head().getString("TBNo_")).neq("Status_", 0).build();
        body.add("order by UpdateDate_ desc,It_ desc");
        body.setMaximum(1);
        body.openReadonly();
        if (!body.eof())
            dataOut().head().setValue("Result_", String.format("%s %s %s", UserList.getName(body.getString("UserCode_")),
                    STEP_STATUS[body.getInt("Status_")], body.getString("CheckRemark_")).trim());
        return true;
    }

    /** 重新以单据目前的单头与单身作为签核内容 Data_ */
    public boolean updateSubject() throws DataValidateException {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = new MysqlQuery(this);
        head.add("select * from %s", "wf_flowh");
        head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        // Opened for writing, since Data_ is written back below.
        head.open();
        DataValidateException.stopRun(String.format("单据 %s 没有签核流程", tbNo), head.eof());
        DataSet data = new DataSet().setJson(head.getString("Data_"));
        // Only TBNo_ in the stored content's head is set; everything else parsed from Data_ is
        // serialised back unchanged.
        data.head().setValue("TBNo_", tbNo);
        head.edit();
        head.setValue("Data_", data.json());
        head.post();
        return true;
    }

    /**
     * 我的签核清单：WorkFlowStatus 0 待我签核、1 我已核准、2 我已拒签，其他为我送签的单据
     */
    public boolean search() {
        DataRow headIn = dataIn().head();
        String wfStatus = headIn.getString("WorkFlowStatus");
        MysqlQuery ds = new MysqlQuery(this);
        // The head's Status_ is aliased FlowStatus_ because the step's own Status_ is selected
        // too.
        ds.add("select h.TB_,h.TBNo_,h.Subject_,h.Remark_,h.Status_ as FlowStatus_,h.AppUser_,b.It_,b.UserCode_,b.Status_,");
        ds.add("b.CheckRemark_,b.UpdateDate_ from %s h", "wf_flowh");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "wf_flowb");
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", getCorpNo());
        // WorkFlowStatus "0", "1" or "2" lists the current user's own steps in that state. Any
        // other value, including none, lists the bills the user applied for.
        if ("0".equals(wfStatus) || "1".equals(wfStatus) || "2".equals(wfStatus)) {
            where.eq("b.UserCode_", getUserCode()).eq("b.Status_", Integer.parseInt(wfStatus));
            // A pending step is listed only while its flow is still open (head Status_ 0) and no
            // earlier step of the bill is unapproved. For example, step 2 is hidden while step 1
            // is still 0.
            if ("0".equals(wfStatus))
                where.eq("h.Status_", 0).add(String.format("not exists(select * from %s p where p.CorpNo_=b.CorpNo_ "
                        + "and p.TBNo_=b.TBNo_ and p.It_<b.It_ and p.Status_<>1)", "wf_flowb"));
            if (headIn.hasValue("FromCheckTime_"))
                where.between("b.UpdateDate_", headIn.getFastDate("FromCheckTime_"), headIn.getFastDate("ToCheckTime_").toDayEnd());
        } else
            where.eq("h.AppUser_", getUserCode()).add(String.format("b.It_=(select max(It_) from %s m where m.CorpNo_=b.CorpNo_ "
                    + "and m.TBNo_=b.TBNo_)", "wf_flowb"));
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("h.TBNo_", text, SqlWhere.LinkOptionEnum.All).or().like("h.Subject_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by h.AppDate_ desc");
        ds.openReadonly();
        while (ds.fetch()) {
            ds.setValue("FlowName_", UserList.getName(ds.getString("UserCode_")));
            // FlowName_ and CheckName_ both hold the name of the step's user.
            ds.setValue("CheckName_", UserList.getName(ds.getString("UserCode_")));
            ds.setValue("IsERP_", true);
            String proxy = WorkflowConfig.getProxyUser(this, ds.getString("UserCode_"));
            // The proxy setting may hold several codes separated by commas, and only the first is
            // named; for example "U02,U03" shows U02's name. An empty setting leaves ProxyName_
            // empty.
            ds.setValue("ProxyName_", proxy.isEmpty() ? "" : UserList.getName(proxy.split(",")[0]));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 当前用户最近一次签核所用的签名 */
    public boolean searchWorkFlowSign() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sign_ from %s", "wf_sign");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("UserCode_", getUserCode()).build();
        // No row comes back when the user has never saved a signature through check.
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Read-only; callers test eof themselves before using current().
     */
    private MysqlQuery openHead(String tbNo) {
        MysqlQuery head = new MysqlQuery(this);
        head.add("select * from %s", "wf_flowh");
        head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        head.openReadonly();
        return head;
    }

    /**
     * Steps come in It_ order and are joined by <br>. Each reads "It_. name label". A decided step
     * adds its date and its remark, and the remark is HTML-escaped because the result is HTML. For
     * example: "1. A 核准 <date> ok<br>2. B 待签核".
     */
    private String auditRecord(String tbNo) {
        MysqlQuery body = new MysqlQuery(this);
        body.add("select * from %s", "wf_flowb");
        body.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        body.add("order by It_");
        body.openReadonly();
        StringBuilder sb = new StringBuilder();
        while (body.fetch()) {
            if (sb.length() > 0)
                sb.append("<br>");
            int status = body.getInt("Status_");
            sb.append(String.format("%d. %s %s", body.getInt("It_"), UserList.getName(body.getString("UserCode_")),
                    status >= 0 && status < STEP_STATUS.length ? STEP_STATUS[status] : ""));
            if (status != 0)
                sb.append(" ").append(body.getString("UpdateDate_")).append(" ").append(StringEscapeUtils.escapeHtml4(body.getString("CheckRemark_")));
        }
        return sb.toString();
    }
}
