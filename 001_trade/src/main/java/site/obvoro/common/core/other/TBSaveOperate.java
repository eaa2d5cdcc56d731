package site.obvoro.common.core.other;

import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.core.WorkingException;

/** Saves a bill of a store from its service's input: a new bill, or the changes of an existing one. */
public interface TBSaveOperate {

    /**
     * Saves a new bill from the owner's input.
     */
    boolean append() throws DataValidateException, WorkingException;

    /**
     * Saves the changes of an existing bill from the owner's input.
     */
    boolean modify() throws DataValidateException, WorkingException;

}
