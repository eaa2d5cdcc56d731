/*
 * Configures the inherited sign-off for bill type PWO with SvrProductionWorkOrder.updateStatus and
 * the table t_production_work_order.
 */
package site.obvoro.trade.workflow;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

@Component
@Scope("prototype")
@Description("生产工单签核类")
public class WorkFlowPWO extends WorkFlowBill {

    /**
     * Both boolean flags are true, as they are for FA and RN.
     */
    public WorkFlowPWO() {
        super(TBType.PWO, "SvrProductionWorkOrder.updateStatus", true, "t_production_work_order", true);
    }
}
