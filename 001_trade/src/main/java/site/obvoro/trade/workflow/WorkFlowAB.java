/*
 * Sets up approval for purchase receipt bills (AB). A pass calls TAppTranAB.update_status, and a
 * rejection resets Status_ in TranA2H, both using mixed-case field names.
 */
package site.obvoro.trade.workflow;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

@Component
@Scope("prototype")
@Description("进货单签核类")
public class WorkFlowAB extends WorkFlowBill {

    public WorkFlowAB() {
        super(TBType.AB, "TAppTranAB.update_status", false, "TranA2H", false);
    }
}
