package cn.cerc.db.core;

/**
 * Stand-in for the framework's SqlText (outside code): the text of a SQL command built line by line, with the most
 * rows to read (maximum; -1 reads all, 0 none) and the rows to skip (offset).
 */
public class SqlText {
    private final StringBuilder text = new StringBuilder();
    private int maximum = -1;
    private int offset = 0;

    public SqlText() {
    }

    public SqlText(String text) {
        add(text);
    }

    public SqlText(String format, Object... args) {
        add(format, args);
    }

    /** Adds a line; with arguments the line is a String.format pattern. */
    public SqlText add(String format, Object... args) {
        String line = args.length == 0 ? format : String.format(format, args);
        if (text.length() > 0)
            text.append(" ");
        text.append(line);
        return this;
    }

    public String text() {
        return text.toString();
    }

    public String getText() {
        return text();
    }

    public SqlText clear() {
        text.setLength(0);
        return this;
    }

    public boolean isEmpty() {
        return text.toString().trim().isEmpty();
    }

    public int maximum() {
        return maximum;
    }

    public SqlText setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    public int offset() {
        return offset;
    }

    public SqlText setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    /** The command to run: the text with a limit clause when a maximum or offset is set. */
    public String getCommand() {
        String sql = text.toString().trim();
        if (sql.endsWith(";"))
            sql = sql.substring(0, sql.length() - 1);
        if (maximum >= 0 && offset > 0)
            sql = sql + " limit " + offset + "," + maximum;
        else if (maximum >= 0)
            sql = sql + " limit " + maximum;
        else if (offset > 0)
            sql = sql + " limit " + offset + ",18446744073709551615";
        return sql;
    }

    @Override
    public String toString() {
        return text();
    }

}
