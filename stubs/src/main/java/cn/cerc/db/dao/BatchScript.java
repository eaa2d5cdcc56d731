package cn.cerc.db.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

/**
 * Stand-in for the framework's BatchScript (outside code): SQL commands written line by line (add), separated by
 * addSemicolon(), and run one after another on the thread's connection by exec().
 */
public class BatchScript {
    private final IHandle handle;
    private final StringBuilder items = new StringBuilder();

    public BatchScript(IHandle handle) {
        this.handle = handle;
    }

    /** Adds a line; with arguments the line is a String.format pattern. */
    public BatchScript add(String format, Object... args) {
        String line = args.length == 0 ? format : String.format(format, args);
        items.append(line).append("\n");
        return this;
    }

    /** Ends the current command. */
    public BatchScript addSemicolon() {
        items.append(";\n");
        return this;
    }

    public BatchScript clean() {
        items.setLength(0);
        return this;
    }

    /** The commands, split at the semicolons outside quotes. */
    private List<String> commands() {
        List<String> result = new ArrayList<>();
        String text = items.toString();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && quoted && i + 1 < text.length()) {
                sb.append(c).append(text.charAt(++i));
                continue;
            }
            if (c == '\'')
                quoted = !quoted;
            if (c == ';' && !quoted) {
                if (!sb.toString().trim().isEmpty())
                    result.add(sb.toString().trim());
                sb.setLength(0);
            } else
                sb.append(c);
        }
        if (!sb.toString().trim().isEmpty())
            result.add(sb.toString().trim());
        return result;
    }

    public BatchScript exec() {
        Connection conn = MysqlServer.getConnection();
        for (String sql : commands()) {
            try (Statement st = conn.createStatement()) {
                st.execute(sql);
            } catch (SQLException e) {
                throw new RuntimeException(e.getMessage() + " [SQL] " + sql, e);
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return items.toString();
    }

}
