/*
 * Configures the inherited sign-off for bill type UB with SvrTranUB.update_status and the table
 * t_tranb1_change_h.
 */
package site.obvoro.trade.workflow;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

@Component
@Scope("prototype")
@Description("销售单变更单签核类")
public class WorkFlowUB extends WorkFlowBill {

    /**
     * The first flag is false and the second true, the same pairing that UA uses.
     */
    public WorkFlowUB() {
        super(TBType.UB, "SvrTranUB.update_status", false, "t_tranb1_change_h", true);
    }
}
