package cn.cerc.db.core;

/** Stand-in for the framework's ServiceException (outside code): a checked error raised by a service. */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

}
