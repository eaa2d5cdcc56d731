/*
 * Configures the inherited bill sign-off for bill type DA with the service id
 * TAppTranDA.update_status and the table PurH.
 */
package site.obvoro.trade.workflow;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

/**
 * Prototype scope gives each container lookup a new instance.
 */
@Component
@Scope("prototype")
@Description("采购订单签核类")
public class WorkFlowDA extends WorkFlowBill {

    public WorkFlowDA() {
        super(TBType.DA, "TAppTranDA.update_status", false, "PurH", false);
    }
}
