package cn.cerc.mis.client;

import cn.cerc.db.core.ServiceException;

/** Stand-in for the framework's ServiceExecuteException (outside code): a called service answered with a failure. */
public class ServiceExecuteException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public ServiceExecuteException(String message) {
        super(message);
    }
}
