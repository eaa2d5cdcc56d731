package site.obvoro.common.core;

import cn.cerc.db.core.ServiceException;

/**
 * A job could not go on: the message tells the user why (a bill not found, a status that does not
 * allow the step, a service that failed).
 */
public class WorkingException extends ServiceException {
    /**
     * An explicit value keeps the serialized form stable when the class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    public WorkingException(String message) {
        super(message);
    }

}
