package site.obvoro.common.workflow;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;

/**
 * Routes the approval by the amount of the bill: a rule applies when the bill's amount (Amount_)
 * is at least its MinAmount_ and, when its MaxAmount_ is not 0, below its MaxAmount_.
 */
@Component
public class WorkflowSchemeByAmount implements WorkflowSchemeImpl {

    @Override
    public String getName() {
        return "按金额签核";
    }

    @Override
    public boolean isMatch(DataRow rule, DataRow bill) {
        double amount = bill.getDouble("Amount_");
        double min = rule.getDouble("MinAmount_");
        double max = rule.getDouble("MaxAmount_");
        // The lower bound is inclusive and the upper exclusive. With min 1000 and max 5000, 1000
        // matches and 5000 does not. A max of 0 means no upper limit.
        return amount >= min && (max == 0 || amount < max);
    }

}
