/*
 * Base approval flow for one bill type. Each subclass fixes the type, the status service, the
 * header table and whether the service and table use lower-case field names. initData fills
 * workflow data from the header row and accepts either naming style. Notifications send messages
 * that end with an optional link to the bill page. onPass calls the status service with status 1
 * and turns a failed result into an exception. onFail writes Status_ 0 straight into the header
 * table without going through the status service. Only the amount-based scheme is offered.
 */
package site.obvoro.trade.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.message.sender.MVDefaultSender;
import site.obvoro.common.oa.workflow.CustomWorkflow;
import site.obvoro.common.oa.workflow.WorkflowData;
import site.obvoro.common.workflow.WorkflowSchemeByAmount;
import site.obvoro.common.workflow.WorkflowSchemeImpl;

/**
 * 单据的签核流程（bean workFlow 加单别）：送签的主旨为单别与单号；全部核准后呼叫单据的生效服务（此时流程已核准，不再送签），
 * 拒签时单据回到草稿
 */
public abstract class WorkFlowBill extends CustomWorkflow {
    private final TBType tb;
    private final String statusService;
    private final boolean serviceLowerCase;
    private final String table;
    private final boolean tableLowerCase;

    /**
     * @param statusService    单据的生效服务，输入单号与状态（serviceLowerCase 时为 tb_no_、status_，否则为 TBNo_、Status_）
     * @param table            单据的单头表（tableLowerCase 时栏位为 corp_no_、tb_no_、status_，否则为 CorpNo_、TBNo_、Status_）
     */
    protected WorkFlowBill(TBType tb, String statusService, boolean serviceLowerCase, String table,
            boolean tableLowerCase) {
        this.tb = tb;
        this.statusService = statusService;
        this.serviceLowerCase = serviceLowerCase;
        this.table = table;
        this.tableLowerCase = tableLowerCase;
    }

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // Returns a one-element immutable list, so the amount-based scheme is the only one for
        // every bill type.
        return List.of(WorkflowSchemeByAmount.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) {
        // The mixed-case TBNo_ is used when non-empty, otherwise the lower-case tb_no_. This
        // choice ignores tableLowerCase, and Remark_ below follows the same rule.
        String tbNo = cdsTranH.hasValue("TBNo_") ? cdsTranH.getString("TBNo_") : cdsTranH.getString("tb_no_");
        data.setTb(tb.name());
        data.setTbNo(tbNo);
        // The subject is the type title, a space, and the number.
        data.setSubject(String.format("%s %s", tb.title(), tbNo));
        data.setRemark(cdsTranH.hasValue("Remark_") ? cdsTranH.getString("Remark_") : cdsTranH.getString("remark_"));
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        String title = String.format("您有一张%s等待审核", tb.title());
        // The message is the title, a line break and the link. When the type has no detail URL,
        // the link adds nothing.
        new MVDefaultSender(flowUser, title, title).append("<br/>").append(link(tbNo)).send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode, String.format("%s审核结果通知", tb.title()),
                String.format("%s%s已经审核通过", tb.title(), tbNo)).append("<br/>").append(link(tbNo)).send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws ServiceException, DataException {
        // Only the number and status 1 are sent, with key case chosen by serviceLowerCase.
        ServiceSign svr = new ServiceSign(statusService).callLocal(this, serviceLowerCase
                ? DataRow.of("tb_no_", tbNo, "status_", 1) : DataRow.of("TBNo_", tbNo, "Status_", 1));
        // A failed status call is raised as a DataValidateException with the service's message
        // rather than being ignored.
        if (svr.isFail())
            throw new DataValidateException(svr.message());
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) {
        // The rejection updates the header row directly, so only Status_ changes. Lines, Final_
        // and the update fields are left as they were.
        MysqlQuery head = new MysqlQuery(this);
        head.add("select * from %s", table);
        head.addWhere().eq(tableLowerCase ? "corp_no_" : "CorpNo_", getCorpNo())
                .eq(tableLowerCase ? "tb_no_" : "TBNo_", tbNo).build();
        head.open();
        // A bill number with no header row in this company is skipped without error.
        if (head.eof())
            return;
        head.edit();
        head.setValue(tableLowerCase ? "status_" : "Status_", 0);
        head.post();
    }

    private String link(String tbNo) {
        // When the type has no detail URL, an empty string is returned.
        if (Utils.isEmpty(tb.detailUrl()))
            return "";
        // The number appears both as the tbNo query value and as the link text, e.g. URL u and
        // number N give <a href="u?tbNo=N">N</a>.
        return String.format("点击单号可进入单据明细页面：<a href=\"%s?tbNo=%s\">%s</a>", tb.detailUrl(), tbNo, tbNo);
    }
}
