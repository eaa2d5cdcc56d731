/*
 * Configures the inherited sign-off for bill type DB, reusing the DA update service and the PurH
 * table.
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
@Description("委外采购单签核类")
public class WorkFlowDB extends WorkFlowBill {

    public WorkFlowDB() {
        super(TBType.DB, "TAppTranDA.update_status", false, "PurH", false);
    }
}
