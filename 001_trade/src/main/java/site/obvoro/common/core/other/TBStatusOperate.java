package site.obvoro.common.core.other;

import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.core.WorkingException;

/** Changes the status of the opened bill of a store: back to draft (0), in force (1) or void (3). */
public interface TBStatusOperate {

    /**
     * Back to draft, status 0.
     */
    void updateTo0() throws DataValidateException, WorkingException, ServiceExecuteException;

    /**
     * Puts the bill in force, status 1.
     */
    void updateTo1() throws DataValidateException, WorkingException, ServiceExecuteException;

    /**
     * Voids the bill, status 3.
     */
    void updateTo3() throws DataValidateException, WorkingException, ServiceExecuteException;

}
