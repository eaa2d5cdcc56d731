/*
 * Runs an approval chain for a document. check writes the flow header and one step per approver,
 * then notifies the first; approve records one approver's decision and moves the chain on.
 * Approvers come from the first matching rule in wf_rule. Header and steps share the Status_ codes
 * 0 open, 1 passed and 2 rejected. Subclasses supply the document data and the notify, pass and
 * fail actions.
 */
package site.obvoro.common.oa.workflow;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.workflow.WorkflowSchemeImpl;

/**
 * 签核流程的共同处理：依公司的签核规则（表 wf_rule：单别 TB_、方案 Scheme_、签核人 Users_ 依序以逗号分隔）决定签核人，
 * 送签时写入流程单头 wf_flowh 与各签核步骤 wf_flowb，逐一核准，全部核准后执行 onPass
 */
public abstract class CustomWorkflow extends Handle implements WorkflowImpl {

    /** 本流程可用的签核方案 */
    public abstract List<Class<? extends WorkflowSchemeImpl>> getSchemes();

    /** 由单头取得送签资料 */
    protected abstract void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException;

    /** 通知下一位签核人 */
    protected abstract void onNotifyNextUser(String flowUser, String tbNo, String subject)
            throws UserNotFindException;

    /** 全部核准后通知送签人 */
    public abstract void onAfterPass(String tbNo, String userCode) throws UserNotFindException;

    /** 全部核准后的单据处理 */
    protected abstract void onPass(String tbNo, int it, String checkRemark) throws ServiceException, DataException;

    /** 拒签后的单据处理 */
    protected abstract void onFail(String tbNo, int it, String checkRemark)
            throws ServiceException, UserNotFindException;

    /**
     * Returns true when the document may go ahead without waiting: nothing to approve, already
     * passed, or no approver found. Returns false once it has been sent for approval.
     */
    @Override
    public boolean check(DataRow bill) throws ServiceException, DataException {
        WorkflowData data = new WorkflowData();
        initData(data, bill);
        if (data.isFinish())
            return true;
        MysqlQuery head = new MysqlQuery(this);
        head.add("select * from %s", "wf_flowh");
        head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", data.getTbNo()).build();
        head.open();
        // 签核已全部核准（onPass 使单据生效时）不再送签
        if (!head.eof() && head.getInt("Status_") == 1)
            return true;
        List<String> users = getFlowUsers(data.getTb(), bill);
        if (users.isEmpty())
            return true;

        // A rejected or still-open flow reuses its header, which is reset to open, so resubmitting
        // starts the chain over.
        if (head.eof()) {
            head.append();
            head.setValue("CorpNo_", getCorpNo());
            head.setValue("TBNo_", data.getTbNo());
        } else {
            head.edit();
        }
        head.setValue("TB_", data.getTb());
        head.setValue("FlowClass_", getClass().getSimpleName());
        head.setValue("Subject_", data.getSubject());
        head.setValue("Remark_", data.getRemark());
        head.setValue("Options_", new Gson().toJson(data.getOptions()));
        head.setValue("Data_", bill.json());
        head.setValue("Status_", 0);
        head.setValue("AppUser_", getUserCode());
        head.setValue("AppDate_", new Datetime());
        head.post();

        MysqlQuery body = new MysqlQuery(this);
        body.add("select * from %s", "wf_flowb");
        body.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", data.getTbNo()).build();
        body.open();
        // Old steps are removed first, so a resubmission never mixes with earlier decisions.
        while (!body.eof())
            body.delete();
        int it = 0;
        for (String user : users) {
            body.append();
            body.setValue("CorpNo_", getCorpNo());
            body.setValue("TBNo_", data.getTbNo());
            // Steps are numbered from 1 in rule order; users a,b,c give It_ 1, 2 and 3.
            body.setValue("It_", ++it);
            body.setValue("WorkFlowType_", 0);
            body.setValue("UserCode_", user);
            body.setValue("Status_", 0);
            body.setValue("CheckRemark_", "");
            body.setValue("UpdateDate_", new Datetime());
            body.post();
        }
        // Only the first approver is told now; approveStep tells each next approver after the
        // previous step agrees.
        onNotifyNextUser(users.get(0), data.getTbNo(), data.getSubject());
        return false;
    }

    /**
     * 签核人核准（agree）或拒签单据 tbNo 的第 it 步；最后一步核准后执行 onPass 并通知送签人。签核与单据处理同在一个事务中：
     * onPass 失败时此步签核亦不生效
     */
    public void approve(String tbNo, int it, boolean agree, String checkRemark)
            throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            approveStep(tbNo, it, agree, checkRemark);
            tx.commit();
        }
    }

    private void approveStep(String tbNo, int it, boolean agree, String checkRemark)
            throws ServiceException, DataException {
        MysqlQuery body = new MysqlQuery(this);
        body.add("select * from %s", "wf_flowb");
        body.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        body.add("order by It_");
        body.open();
        // For step 3, step 2 must exist and be approved; step 1 has no predecessor check.
        DataValidateException.stopRun("前一步骤尚未核准",
                it > 1 && (!body.locate("It_", it - 1) || body.getInt("Status_") != 1));
        // This locate also moves the cursor back to the step being signed, which the edit below
        // relies on.
        DataValidateException.stopRun(String.format("单据 %s 第 %d 步签核不存在", tbNo, it), !body.locate("It_", it));
        DataValidateException.stopRun("此步骤已签核", body.getInt("Status_") != 0);
        body.edit();
        body.setValue("Status_", agree ? 1 : 2);
        body.setValue("CheckRemark_", checkRemark);
        body.setValue("UpdateDate_", new Datetime());
        body.post();

        MysqlQuery head = new MysqlQuery(this);
        head.add("select * from %s", "wf_flowh");
        head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        head.open();
        // The header guards come after the step is written; if one fails it throws, and approve
        // then never commits.
        DataValidateException.stopRun(String.format("单据 %s 未送签", tbNo), head.eof());
        DataValidateException.stopRun("此单据签核已结束", head.getInt("Status_") != 0);
        // A rejection closes the whole flow, and later steps stay unsigned.
        if (!agree) {
            head.edit();
            head.setValue("Status_", 2);
            head.post();
            onFail(tbNo, it, checkRemark);
            return;
        }
        // If a further step exists, the header stays open and only that step's approver is
        // notified.
        if (body.locate("It_", it + 1)) {
            onNotifyNextUser(body.getString("UserCode_"), tbNo, head.getString("Subject_"));
            return;
        }
        // There is no step after this one: approving step 3 of 3, for example, passes the flow,
        // runs onPass and tells the submitter stored in AppUser_.
        head.edit();
        head.setValue("Status_", 1);
        head.post();
        onPass(tbNo, it, checkRemark);
        onAfterPass(tbNo, head.getString("AppUser_"));
    }

    /**
     * 依签核规则取得单据的签核人：第一条符合本流程签核方案的规则
     */
    private List<String> getFlowUsers(String tb, DataRow bill) {
        List<String> users = new ArrayList<>();
        MysqlQuery rules = new MysqlQuery(this);
        rules.add("select * from %s", "wf_rule");
        rules.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", tb).build();
        rules.add("order by It_");
        rules.openReadonly();
        // The first rule whose Scheme_ names one of getSchemes and whose scheme accepts the bill
        // wins; later rules are not read.
        while (rules.fetch()) {
            for (Class<? extends WorkflowSchemeImpl> clazz : getSchemes()) {
                if (!clazz.getSimpleName().equals(rules.getString("Scheme_")))
                    continue;
                WorkflowSchemeImpl scheme = Application.getBean(clazz);
                if (scheme.isMatch(rules.current(), bill)) {
                    // Names are split on commas, trimmed, and blanks dropped: " a, ,b" gives a and
                    // b; duplicates are kept.
                    for (String user : rules.getString("Users_").split(","))
                        if (!Utils.isEmpty(user.trim()))
                            users.add(user.trim());
                    return users;
                }
            }
        }
        // No matching rule gives an empty list, which check treats as no approval needed.
        return users;
    }
}
