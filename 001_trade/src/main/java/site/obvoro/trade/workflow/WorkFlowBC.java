/*
 * Sets up approval for sales bills (BC). A pass calls TAppTranBC.update_status, and a rejection
 * resets Status_ in TranB1H, both using mixed-case field names.
 */
package site.obvoro.trade.workflow;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

@Component
@Scope("prototype")
@Description("销售单签核类")
public class WorkFlowBC extends WorkFlowBill {

    public WorkFlowBC() {
        super(TBType.BC, "TAppTranBC.update_status", false, "TranB1H", false);
    }
}
