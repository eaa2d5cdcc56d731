/*
 * Reads and updates the workflow tables for one company: which flow bean a document type uses,
 * removing or cancelling a document's flow rows, collecting a user's proxies, and adding approve
 * and reject buttons to a page footer. Every query is filtered by the handle's company code.
 * addWorkflowButton calls getProxyUser so that a proxy can act for the pending signer. The other
 * methods stand alone, and none needs a particular call order.
 */
package site.obvoro.common.oa.workflow;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.vcl.UIForm;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.ui.parts.UIFooter;

/**
 * 签核流程设定与工具：单别所用的流程（表 wf_config，未设定时为 bean workFlow 加单别），流程单头 wf_flowh、步骤 wf_flowb，
 * 职务代理 wf_proxy
 */
public class WorkflowConfig {

    /**
     * 单别 tb 的签核流程 bean 名称
     */
    public static String getFlowClass(IHandle handle, String tb) {
        // Looks up the configured flow class for this document type. A missing row or a blank
        // FlowClass_ falls back to the default name, so type AB gives workFlowAB.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select FlowClass_ from %s", "wf_config");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb).build();
        query.openReadonly();
        if (!query.eof() && !Utils.isEmpty(query.getString("FlowClass_")))
            return query.getString("FlowClass_");
        return "workFlow" + tb;
    }

    /**
     * Same lookup, keyed by the enum constant's name.
     */
    public static String getFlowClass(IHandle handle, TBType tb) {
        return getFlowClass(handle, tb.name());
    }

    /**
     * 单据退回草稿时，删除其签核流程单头与步骤
     */
    public static void updateFlowH_B(IHandle handle, String tbNo) {
        // Step rows are removed before header rows for the same document number, and each table
        // gets its own editable query.
        for (String table : new String[] { "wf_flowb", "wf_flowh" }) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", table);
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            query.open();
            // Deletes the current row repeatedly until the result set is empty.
            while (!query.eof())
                query.delete();
        }
    }

    /**
     * 解除单据对签核流程的占用：签核中的流程改为已撤销（-1）
     */
    public static void updateFlowStatus(IHandle handle, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "wf_flowh");
        // Only headers still in progress (Status_ 0) change; finished or already cancelled headers
        // keep their status.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("Status_", 0).build();
        query.open();
        while (query.fetch()) {
            query.edit();
            query.setValue("Status_", -1);
            query.post();
        }
    }

    /**
     * 单据生效后通知送签人；未经签核（obj 为 null）时不通知
     */
    public static void notifyUsers(WorkflowImpl obj, String tbNo, String userCode) throws UserNotFindException {
        // instanceof is false for null, so a null workflow, or any workflow that is not a
        // CustomWorkflow, sends no notice.
        if (obj instanceof CustomWorkflow workflow)
            workflow.onAfterPass(tbNo, userCode);
    }

    /**
     * 用户 userCode 的职务代理人，以逗号分隔
     */
    public static String getProxyUser(IHandle handle, String userCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ProxyUser_ from %s", "wf_proxy");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", userCode).build();
        query.openReadonly();
        StringBuilder users = new StringBuilder();
        // Rows are joined in fetch order: proxies B and C give "B,C", and no rows give an empty
        // string.
        while (query.fetch()) {
            if (users.length() > 0)
                users.append(",");
            users.append(query.getString("ProxyUser_"));
        }
        return users.toString();
    }

    /**
     * 当前用户是单据 tbNo 第 flowIt 步待签核人时，在页脚加入核准与拒签按钮：填入表单 form 的 isAgree、flowRemark、flowIt 后提交到
     * url
     */
    public static void addWorkflowButton(IForm owner, String tbNo, String flowIt, UIFooter footer, UIForm form,
            String url) {
        // Without a step number there is nothing to sign, so no buttons are added.
        if (Utils.isEmpty(flowIt))
            return;
        MysqlQuery query = new MysqlQuery(owner);
        query.add("select UserCode_,Status_ from %s", "wf_flowb");
        query.addWhere().eq("CorpNo_", owner.getCorpNo()).eq("TBNo_", tbNo).eq("It_", flowIt).build();
        query.openReadonly();
        // Buttons appear only while the step exists and is still pending (Status_ 0).
        if (query.eof() || query.getInt("Status_") != 0)
            return;
        String user = query.getString("UserCode_");
        // The current user may act as the step's own signer, or when their code is found in the
        // comma-joined proxy string from getProxyUser.
        if (!user.equals(owner.getUserCode()) && !getProxyUser(owner, user).contains(owner.getUserCode()))
            return;
        // The client script finds the form by id, sets its action, writes the decision and a
        // prompted remark (empty if the prompt is cancelled), sets flowIt only if the form has
        // that field, then submits.
        String script = "javascript:(function(){var f=document.getElementById('%s');f.action='%s';"
                + "f.elements['isAgree'].value='%s';f.elements['flowRemark'].value=prompt('签核意见')||'';"
                + "if(f.elements['flowIt'])f.elements['flowIt'].value='%s';f.submit();})()";
        // The two buttons differ only in the isAgree value they pass.
        footer.addButton("核准", String.format(script, form.getId(), url, "true", flowIt));
        footer.addButton("拒签", String.format(script, form.getId(), url, "false", flowIt));
    }
}
