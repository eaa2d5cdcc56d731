/*
 * Runs the approval workflow for a sales order change document, using the amount-based scheme.
 * initData builds the workflow record from the document header row and its detail lines. The
 * remaining hooks react to workflow events: approval sets the document's status through the trade
 * service, rejection resets the header status to 0, and the next approver and the final user get
 * messages with a link to the document.
 */
package site.obvoro.trade.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.message.sender.MVDefaultSender;
import site.obvoro.common.oa.workflow.CustomWorkflow;
import site.obvoro.common.oa.workflow.WorkflowData;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.workflow.WorkflowSchemeByAmount;
import site.obvoro.common.workflow.WorkflowSchemeImpl;
import site.obvoro.trade.entity.OrderChangeB;
import site.obvoro.trade.entity.OrderChangeH;

@Component
@Scope("prototype")
@Description("销售订单签核类")
public class WorkFlowUO extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // Only the amount-based scheme is offered, so the approval route depends on the document
        // amount.
        return List.of(WorkflowSchemeByAmount.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {

        String tbNo = cdsTranH.getString("tb_no_");
        // Detail lines are matched on the header's tb_no_; no lines leaves the subject empty.
        Set<OrderChangeB> orderChangeB = EntityQuery.findMany(this, OrderChangeB.class, where -> where
                .eq("tb_no_", tbNo));

        StringBuilder subject = new StringBuilder();

        // Each line adds one formatted entry ending with the platform line separator, in the set's
        // iteration order; quantities print with no decimals and prices with two, e.g. num 12.0
        // and price 3.456 give "数量 12， 价格 3.46".
        orderChangeB.forEach(item -> {
            String brief = "销售订单单号 %s， 销售单序 %d， 数量 %.0f， 价格 %.2f， 原数量 %.0f， 原价格 %.2f";

            subject.append(String.format(brief,
                    item.getOrder_no_(),
                    item.getOrder_it_(),
                    item.getNum_(),
                    item.getPrice_(),
                    item.getOri_num_(),
                    item.getOri_price_()
                    )).append(System.lineSeparator());
        });

        data.setTb(TBType.UO.name());
        data.setTbNo(tbNo);
        data.setSubject(subject.toString());
        data.setOption("price_change_type_", tbNo);
        // The workflow is treated as already finished only when the header status_ is exactly 1.
        data.setFinish(cdsTranH.getInt("status_") == 1);
        data.setRemark(cdsTranH.getString("remark_"));
    }


    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The link carries tbNo both as the query value and as the visible text.
        new MVDefaultSender(flowUser,
                "您有一张销售订单变更单等待审核",
                "您有一张销售订单变更单等待审核")
                .append("<br/>")
                .append("<br/>")
                .append(String.format("点击单号可进入单据明细页面：<a href=\"FrmTranUO.modify?tbNo=%s\">%s</a>", tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode,
                "销售订单变更单审核结果通知",
                String.format("销售订单变更单%s已经审核通过", tbNo))
                .append("<br/>")
                .append(String.format("点击单号可进入单据明细页面：<a href=\"FrmTranUO.modify?tbNo=%s\">%s</a>", tbNo, tbNo))
                .send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws ServiceException, DataException {
        // WorkFlow_ true marks the status update as coming from the workflow when status 1 is set.
        ServiceSign svr = TradeServices.SvrTranUO.update_status.callLocal(this, DataRow.of(
                "Status_", 1,
                "TBNo_", tbNo,
                "WorkFlow_", true
        ));
        // A failed update throws with the service's own message, so the pass does not complete
        // silently.
        if (svr.isFail())
            throw new DataValidateException(svr.dataOut().message());
    }

    protected void onFail(String tbNo, int it, String checkRemark) throws ServiceException, UserNotFindException {
        // The header is opened by its tbNo key and its status_ is reset to 0.
        EntityOne.open(this, OrderChangeH.class, new String[]{tbNo}).update(item -> {
            item.setStatus_(0);
        });
    }
}
