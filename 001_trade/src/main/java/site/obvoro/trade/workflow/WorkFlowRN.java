/*
 * Configures the inherited sign-off for bill type RN with SvrTranRN.updateStatus and the table
 * t_pur_receipth.
 */
package site.obvoro.trade.workflow;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

@Component
@Scope("prototype")
@Description("采购收货单签核类")
public class WorkFlowRN extends WorkFlowBill {

    /**
     * Both boolean flags are true, as they are for FA and PWO.
     */
    public WorkFlowRN() {
        super(TBType.RN, "SvrTranRN.updateStatus", true, "t_pur_receipth", true);
    }
}
