package cn.cerc.mis.core;

import java.lang.reflect.Method;
import java.util.Objects;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;

/** Stand-in for the framework's DataValidateException (outside code): a rejected input value. */
public class DataValidateException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataValidateException(String message) {
        super(message);
    }

    /** Stops the call with the message when the condition holds. */
    public static void stopRun(String message, boolean condition) throws DataValidateException {
        if (condition)
            throw new DataValidateException(message);
    }

    /** Stops the call with the message when the value equals the rejected one (e.g. null or ""). */
    public static void stopRun(String message, Object rejected, Object value) throws DataValidateException {
        if (Objects.equals(rejected, value))
            throw new DataValidateException(message);
    }

    /**
     * Checks the head fields that the method names in its @DataValidate / @DataValidates: each must have a
     * value. The message is the annotation's message, formatted with its name (or field) when it holds %s.
     */
    public static void validate(Method method, DataRow headIn) throws DataValidateException {
        DataValidate[] items = method.getAnnotationsByType(DataValidate.class);
        for (DataValidate item : items) {
            if (headIn != null && headIn.hasValue(item.value()))
                continue;
            String name = Utils.isEmpty(item.name()) ? item.value() : item.name();
            String message = item.message();
            if (Utils.isEmpty(message))
                message = "%s 不允许为空！";
            throw new DataValidateException(message.contains("%s") ? String.format(message, name) : message);
        }
    }
}
