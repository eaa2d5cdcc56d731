/*
 * Configures the inherited sign-off for bill type UA with SvrTranUA.update_status and the table
 * t_trana2_change_h.
 */
package site.obvoro.trade.workflow;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

@Component
@Scope("prototype")
@Description("进货单变更单签核类")
public class WorkFlowUA extends WorkFlowBill {

    /**
     * The first flag is false and the second true, the same pairing that UB uses.
     */
    public WorkFlowUA() {
        super(TBType.UA, "SvrTranUA.update_status", false, "t_trana2_change_h", true);
    }
}
