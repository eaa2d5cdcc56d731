package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import cn.cerc.db.core.ServerConfig;

/**
 * Stand-in for the framework's MySQL connection handling (outside code): one JDBC connection to MariaDB per thread
 * (settings db.url, db.user, db.password), so that a Transaction spans every query of that thread; plus the column
 * list and keys of each table, read once from the database.
 */
public class MysqlServer {
    private static final ThreadLocal<Connection> connections = new ThreadLocal<>();
    private static final ThreadLocal<Long> lastUsed = new ThreadLocal<>();
    private static final Map<String, TableInfo> tables = new ConcurrentHashMap<>();

    /** The columns of a table (in the case the database gives), its primary key, and its auto-increment column. */
    public static class TableInfo {
        public final String name;
        public final Map<String, String> columns = new LinkedHashMap<>();
        public final List<String> primaryKeys = new ArrayList<>();
        public String autoIncrement;

        TableInfo(String name) {
            this.name = name;
        }

        /** The column of that name in the table's own case, or null when the table has none. */
        public String column(String field) {
            return columns.get(field.toLowerCase());
        }
    }

    /** The connection of the current thread, opened (or reopened) when needed. */
    public static Connection getConnection() {
        try {
            Connection conn = connections.get();
            Long last = lastUsed.get();
            long now = System.currentTimeMillis();
            if (conn != null && (conn.isClosed() || (last != null && now - last > 30000 && !conn.isValid(5)))) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    // the old connection is gone already
                }
                conn = null;
            }
            if (conn == null) {
                Properties props = new Properties();
                props.setProperty("user", ServerConfig.getDbUser());
                props.setProperty("password", ServerConfig.getDbPassword());
                // tinyint(1) columns hold numbers (status codes) here, not booleans; bit(1) stays boolean
                props.setProperty("tinyInt1isBit", "false");
                conn = DriverManager.getConnection(ServerConfig.getDbUrl(), props);
                try (Statement st = conn.createStatement()) {
                    // the program's SQL was written for a non-strict server
                    st.execute("set session sql_mode='NO_ENGINE_SUBSTITUTION'");
                }
                connections.set(conn);
            }
            lastUsed.set(now);
            return conn;
        } catch (SQLException e) {
            throw new RuntimeException("连接数据库失败: " + e.getMessage(), e);
        }
    }

    /** Column list and keys of a table; null when the database has no such table. */
    public static TableInfo getTable(String table) {
        String key = table.toLowerCase();
        TableInfo info = tables.get(key);
        if (info != null)
            return info;
        Connection conn = getConnection();
        try {
            DatabaseMetaData meta = conn.getMetaData();
            String catalog = conn.getCatalog();
            String name = null;
            try (ResultSet rs = meta.getTables(catalog, null, table, new String[] { "TABLE" })) {
                if (rs.next())
                    name = rs.getString("TABLE_NAME");
            }
            if (name == null) {
                try (ResultSet rs = meta.getTables(catalog, null, "%", new String[] { "TABLE" })) {
                    while (rs.next() && name == null) {
                        if (rs.getString("TABLE_NAME").equalsIgnoreCase(table))
                            name = rs.getString("TABLE_NAME");
                    }
                }
            }
            if (name == null)
                return null;
            info = new TableInfo(name);
            try (ResultSet rs = meta.getColumns(catalog, null, name, "%")) {
                while (rs.next()) {
                    String column = rs.getString("COLUMN_NAME");
                    info.columns.put(column.toLowerCase(), column);
                    if ("YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT")))
                        info.autoIncrement = column;
                }
            }
            try (ResultSet rs = meta.getPrimaryKeys(catalog, null, name)) {
                while (rs.next())
                    info.primaryKeys.add(rs.getString("COLUMN_NAME"));
            }
            tables.put(key, info);
            return info;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
