package site.obvoro.common.core.excel;

/** The outcome of importing one row of an Excel file: done or not, the key of the saved row, and a message. */
public class ImportResult {
    /**
     * True when the row was imported; uid is then the key of the saved row.
     */
    private final boolean result;
    private final int uid;
    private final String message;

    public ImportResult(boolean result, int uid, String message) {
        this.result = result;
        this.uid = uid;
        this.message = message;
    }

    public static ImportResult succeed(int uid, String message) {
        return new ImportResult(true, uid, message);
    }

    public static ImportResult fail(String message) {
        // A failed row always carries uid 0.
        return new ImportResult(false, 0, message);
    }

    public boolean isResult() {
        return result;
    }

    public int getUid() {
        return uid;
    }

    public String getMessage() {
        return message;
    }

}
