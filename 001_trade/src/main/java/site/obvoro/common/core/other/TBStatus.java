package site.obvoro.common.core.other;

/**
 * The status of a bill as the pages show it: its name and icon. Written as text it is the status
 * number, as the page scripts take it.
 */
public class TBStatus {
    private static final String[] NAMES = { "草稿", "已生效", "已送签", "已作废" };
    private final int status;

    public TBStatus(int status) {
        this.status = status;
    }

    public String getName() {
        // 0 draft, 1 in force, 2 sent for signing, 3 void. Any other number shows as unknown and
        // does not throw.
        return status >= 0 && status < NAMES.length ? NAMES[status] : "未知";
    }

    /** Icon of the status: images/status<number>.png. */
    public String getImage() {
        // Gives a path for any number, known or not, e.g. 7 gives images/status7.png.
        return String.format("images/status%d.png", status);
    }

    @Override
    public String toString() {
        return String.valueOf(status);
    }

}
