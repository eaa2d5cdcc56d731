package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

/** Stand-in for the framework's DataQueryException (outside code): a record that was looked for is not there. */
public class DataQueryException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataQueryException(String message) {
        super(message);
    }

    public DataQueryException(String format, Object... args) {
        super(String.format(format, args));
    }
}
