package cn.cerc.mis.core;

/** Stand-in for the framework's DataValidateException (outside code): a rejected input value. */
public class DataValidateException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataValidateException(String message) {
        super(message);
    }
}
