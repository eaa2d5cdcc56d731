package site.obvoro.common.oa.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.ServiceException;

/**
 * 单据签核流程
 */
public interface WorkflowImpl {

    /**
     * 以单头资料启动签核：不需签核时传回 true，已送签等待核准时传回 false
     */
    boolean check(DataRow bill) throws ServiceException, DataException;
}
