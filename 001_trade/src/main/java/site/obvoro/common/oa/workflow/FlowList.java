package site.obvoro.common.oa.workflow;

import java.util.function.BiConsumer;

import cn.cerc.db.core.DataSet;

/**
 * 单头上的签核记录：当前签核人 FlowUser_ 与签核历程 FlowList_
 */
public class FlowList {

    /**
     * 清除单据的签核记录：交给 action 的当前签核人与签核历程均为空字串
     */
    public static void clearLogs(DataSet cdsTranH, BiConsumer<String, String> action) {
        // Both values passed to the action are always empty strings, so it blanks both fields.
        action.accept("", "");
    }
}
