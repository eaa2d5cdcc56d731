package cn.cerc.db.core;

/** Stand-in for the framework's DataException (outside code): a checked error about data. */
public class DataException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }

}
