/*
 * Configures the inherited sign-off for bill type FA with SvrTranFA.updateStatus and the table
 * t_tranfa_h.
 */
package site.obvoro.trade.workflow;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

@Component
@Scope("prototype")
@Description("采购申请单签核类")
public class WorkFlowFA extends WorkFlowBill {

    /**
     * Unlike DA, both boolean flags passed to WorkFlowBill are true here.
     */
    public WorkFlowFA() {
        super(TBType.FA, "SvrTranFA.updateStatus", true, "t_tranfa_h", true);
    }
}
