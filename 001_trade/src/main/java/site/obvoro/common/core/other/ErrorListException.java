package site.obvoro.common.core.other;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.ServiceException;

/** Collects the errors of a job and raises them together, one per line. */
public class ErrorListException extends ServiceException {
    private static final long serialVersionUID = 1L;
    private final List<String> errors = new ArrayList<>();

    public ErrorListException() {
        // The text given to super is not used for the message, because getMessage joins the
        // errors.
        super("");
    }

    public ErrorListException add(String format, Object... args) {
        // With no args the text is kept as given, so a % in it is not read as a format code, e.g.
        // add("100% done").
        errors.add(args.length == 0 ? format : String.format(format, args));
        return this;
    }

    /** Raises this exception when any error was added. */
    public void checkErrors() throws ErrorListException {
        if (!errors.isEmpty())
            throw this;
    }

    @Override
    public String getMessage() {
        return String.join("\n", errors);
    }

}
