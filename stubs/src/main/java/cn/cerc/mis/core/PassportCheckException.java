package cn.cerc.mis.core;

import cn.cerc.db.core.ServiceException;

/** Stand-in for the framework's PassportCheckException (outside code): the user lacks the right for an action. */
public class PassportCheckException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public PassportCheckException(String message) {
        super(message);
    }
}
