/*
 * Configures the inherited sign-off for bill type OD with TAppTranOD.update_status and the table
 * OrdH.
 */
package site.obvoro.trade.workflow;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

@Component
@Scope("prototype")
@Description("销售订单签核类")
public class WorkFlowOD extends WorkFlowBill {

    /**
     * Both boolean flags are false, as they are for DA and DB.
     */
    public WorkFlowOD() {
        super(TBType.OD, "TAppTranOD.update_status", false, "OrdH", false);
    }
}
