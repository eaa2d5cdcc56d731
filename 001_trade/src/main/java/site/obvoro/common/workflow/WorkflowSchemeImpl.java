package site.obvoro.common.workflow;

import cn.cerc.db.core.DataRow;

/**
 * A way of routing the approval of a bill: a flow rule of the company (its conditions in a row)
 * applies to a bill when the scheme says so.
 */
public interface WorkflowSchemeImpl {

    /** Name of the scheme, as the flow settings show it. */
    String getName();

    /** True when the flow rule applies to the bill (its header row). */
    boolean isMatch(DataRow rule, DataRow bill);

}
