/*
 * Sets up approval for sales return bills (AG). A pass calls TAppTranAG.update_status, and a
 * rejection resets Status_ in TranB2H, both using mixed-case field names.
 */
package site.obvoro.trade.workflow;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

@Component
@Scope("prototype")
@Description("销售退货单签核类")
public class WorkFlowAG extends WorkFlowBill {

    public WorkFlowAG() {
        super(TBType.AG, "TAppTranAG.update_status", false, "TranB2H", false);
    }
}
