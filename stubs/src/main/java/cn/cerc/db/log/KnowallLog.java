package cn.cerc.db.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's KnowallLog (outside code): the context of an error (its cause and some data), passed
 * as the last argument of a logger call so the logger prints it with its stack trace.
 */
public class KnowallLog extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private KnowallLog(String message, Throwable cause) {
        super(message, cause);
    }

    /** The given cause (when the first argument is a Throwable) and data items. */
    public static KnowallLog of(Object... args) {
        Throwable cause = null;
        List<String> data = new ArrayList<>();
        for (Object arg : args) {
            if (arg instanceof Throwable && cause == null)
                cause = (Throwable) arg;
            else
                data.add(String.valueOf(arg));
        }
        return new KnowallLog(String.join(", ", data), cause);
    }

}
