package cn.cerc.db.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import cn.cerc.db.core.DataRow.DataRowState;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.mysql.MysqlServer.TableInfo;

/**
 * Stand-in for the framework's SqlQuery (outside code): a DataSet read from MariaDB by the SQL text that the caller
 * composes (add, addWhere, setMaximum), on the thread's connection. Rows appended, edited or deleted are written back
 * to the table named after the first top-level "from" of the SQL (only the fields that are columns of that table;
 * after openReadonly they stay in memory), found by UID_ when the table has it, else by its primary key, else by the
 * values that were read. An appended row gets its auto-increment key (UID_) from the table. With setBatchSave(true)
 * the writes wait for save().
 */
public class SqlQuery extends DataSet {
    private static final long serialVersionUID = 1L;
    private final transient IHandle handle;
    private SqlText sqlText = new SqlText();
    private boolean batchSave;
    private boolean readonly;
    private boolean openedReadonly;
    private final transient List<Object[]> pending = new ArrayList<>();

    public SqlQuery(IHandle handle) {
        this.handle = handle;
    }

    public IHandle getHandle() {
        return handle;
    }

    // ---- SQL text

    public SqlText sql() {
        return sqlText;
    }

    public SqlText sqlText() {
        return sqlText;
    }

    /** Adds a line to the SQL; with arguments the line is a String.format pattern. */
    public SqlQuery add(String format, Object... args) {
        sqlText.add(format, args);
        return this;
    }

    /** A where clause for the SQL text; its build() writes it there. */
    public SqlWhere addWhere() {
        return new SqlWhere(sqlText);
    }

    /** A where clause whose eq(field) calls take their values from the given row. */
    public SqlWhere addWhere(DataRow dataRow) {
        return new SqlWhere(sqlText).setDataRow(dataRow);
    }

    public SqlQuery setMaximum(int maximum) {
        sqlText.setMaximum(maximum);
        return this;
    }

    public SqlQuery setOffset(int offset) {
        sqlText.setOffset(offset);
        return this;
    }

    /** Takes the given SQL text and reads its rows. */
    public SqlQuery attach(SqlText sqlText) {
        this.sqlText = sqlText;
        return open();
    }

    public SqlQuery setSql(SqlText sqlText) {
        this.sqlText = sqlText;
        return this;
    }

    /** A readonly query refuses to write its rows back. */
    public SqlQuery setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    private void checkWritable() {
        if (readonly)
            throw new RuntimeException("数据集为只读，不能保存: " + table());
    }

    /** Empties the rows and the SQL text. */
    @Override
    public SqlQuery clear() {
        super.clear();
        sqlText = new SqlText();
        pending.clear();
        return this;
    }

    // ---- reading

    /** Runs the SQL and holds its rows (the cursor on the first one). */
    public SqlQuery open() {
        String sql = sqlText.getCommand();
        if (sql.isEmpty())
            throw new RuntimeException("SQL 语句为空");
        super.clear();
        pending.clear();
        openedReadonly = false;
        Connection conn = MysqlServer.getConnection();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            String[] names = new String[count];
            for (int i = 1; i <= count; i++) {
                names[i - 1] = meta.getColumnLabel(i);
                fields().add(names[i - 1]);
            }
            while (rs.next()) {
                DataRow row = new DataRow(this);
                for (int i = 1; i <= count; i++)
                    row.items().put(names[i - 1], readValue(rs.getObject(i)));
                records().add(row);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + " [SQL] " + sql, e);
        }
        if (size() > 0)
            setRecNo(1);
        return this;
    }

    /** Opens the rows to be read: rows appended, edited or deleted afterwards stay in memory. */
    public SqlQuery openReadonly() {
        open();
        openedReadonly = true;
        return this;
    }

    static Object readValue(Object value) {
        if (value == null)
            return null;
        if (value instanceof Timestamp)
            return new Datetime(((Timestamp) value).getTime());
        if (value instanceof java.sql.Date)
            return new FastDate(((java.sql.Date) value).toLocalDate());
        if (value instanceof LocalDateTime)
            return new Datetime((LocalDateTime) value);
        if (value instanceof LocalDate)
            return new FastDate((LocalDate) value);
        if (value instanceof Time)
            return value.toString();
        if (value instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) value;
            if (d.scale() <= 0 && d.abs().compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) < 0)
                return d.longValue() == (int) d.longValue() ? (Object) d.intValue() : (Object) d.longValue();
            return d.doubleValue();
        }
        if (value instanceof BigInteger)
            return ((BigInteger) value).longValue();
        if (value instanceof Float)
            return Double.valueOf(value.toString());
        if (value instanceof byte[])
            return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
        return value;
    }

    static Object writeValue(Object value) {
        if (value instanceof FastDate)
            return ((FastDate) value).isEmpty() ? null : java.sql.Date.valueOf(((FastDate) value).asLocalDate());
        if (value instanceof Datetime)
            return ((Datetime) value).isEmpty() ? null : ((Datetime) value).asTimestamp();
        if (value instanceof Enum<?>)
            return ((Enum<?>) value).ordinal();
        return value;
    }

    // ---- writing

    public boolean isBatchSave() {
        return batchSave;
    }

    public SqlQuery setBatchSave(boolean batchSave) {
        this.batchSave = batchSave;
        return this;
    }

    /** Writes the changes that batch save kept back. */
    public void save() {
        DataRow row = current();
        if (row != null && row.state() != DataRowState.None)
            post();
        List<Object[]> list = new ArrayList<>(pending);
        pending.clear();
        for (Object[] item : list) {
            String op = (String) item[0];
            DataRow target = (DataRow) item[1];
            @SuppressWarnings("unchecked")
            Map<String, Object> old = (Map<String, Object>) item[2];
            if ("insert".equals(op))
                doInsert(target);
            else if ("update".equals(op))
                doUpdate(target, old);
            else
                doDelete(target, old);
        }
    }

    @Override
    protected boolean isStorage() {
        return !openedReadonly;
    }

    @Override
    protected void insertStorage(DataRow row) {
        checkWritable();
        if (batchSave)
            pending.add(new Object[] { "insert", row, null });
        else
            doInsert(row);
    }

    @Override
    protected void updateStorage(DataRow row) {
        checkWritable();
        if (batchSave)
            pending.add(new Object[] { "update", row, oldValues(row) });
        else
            doUpdate(row, oldValues(row));
    }

    @Override
    protected void deleteStorage(DataRow row) {
        checkWritable();
        if (batchSave)
            pending.add(new Object[] { "delete", row, oldValues(row) });
        else
            doDelete(row, oldValues(row));
    }

    private static Map<String, Object> oldValues(DataRow row) {
        Map<String, Object> old = new LinkedHashMap<>(row.items());
        old.putAll(row.delta());
        old.put("\u0000changed", new ArrayList<>(row.delta().keySet()));
        return old;
    }

    /** The table that rows are written to: the first table after a top-level "from" in the SQL. */
    public String table() {
        String sql = sqlText.text();
        String lower = sql.toLowerCase();
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (c == '\'')
                quoted = !quoted;
            if (quoted)
                continue;
            if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            else if (depth == 0 && lower.startsWith("from", i) && (i == 0 || !isWord(lower.charAt(i - 1)))
                    && i + 4 < lower.length() && !isWord(lower.charAt(i + 4))) {
                int j = i + 4;
                while (j < sql.length() && Character.isWhitespace(sql.charAt(j)))
                    j++;
                int k = j;
                while (k < sql.length() && (isWord(sql.charAt(k)) || sql.charAt(k) == '`' || sql.charAt(k) == '.'))
                    k++;
                String name = sql.substring(j, k).replace("`", "");
                int dot = name.lastIndexOf('.');
                return dot >= 0 ? name.substring(dot + 1) : name;
            }
        }
        return null;
    }

    private static boolean isWord(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private TableInfo tableInfo() {
        String table = table();
        if (table == null || table.isEmpty())
            throw new RuntimeException("无法从 SQL 中确定要保存的数据表: " + sqlText.text());
        TableInfo info = MysqlServer.getTable(table);
        if (info == null)
            throw new RuntimeException("数据表不存在: " + table);
        return info;
    }

    private void doInsert(DataRow row) {
        TableInfo info = tableInfo();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> entry : row.items().entrySet()) {
            String column = info.column(entry.getKey());
            if (column == null || entry.getValue() == null || columns.contains(column))
                continue;
            if (column.equals(info.autoIncrement)) // the table gives an appended row its own, even to a copied row
                continue;
            columns.add(column);
            values.add(writeValue(entry.getValue()));
        }
        StringBuilder sql = new StringBuilder("insert into `").append(info.name).append("` (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(",");
                marks.append(",");
            }
            sql.append("`").append(columns.get(i)).append("`");
            marks.append("?");
        }
        sql.append(") values (").append(marks).append(")");
        Connection conn = MysqlServer.getConnection();
        try (PreparedStatement ps = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.size(); i++)
                ps.setObject(i + 1, values.get(i));
            ps.executeUpdate();
            if (info.autoIncrement != null) {
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) {
                        Map<String, Object> items = row.items();
                        String field = info.autoIncrement;
                        for (String code : items.keySet()) {
                            if (code.equalsIgnoreCase(field))
                                field = code;
                        }
                        items.put(field, rs.getLong(1) <= Integer.MAX_VALUE ? (Object) rs.getInt(1)
                                : (Object) rs.getLong(1));
                        row.fields().add(field);
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + " [SQL] " + sql, e);
        }
    }

    private void doUpdate(DataRow row, Map<String, Object> old) {
        TableInfo info = tableInfo();
        @SuppressWarnings("unchecked")
        List<String> changed = (List<String>) old.get("\u0000changed");
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String field : changed) {
            String column = info.column(field);
            if (column == null || sets.contains("`" + column + "`=?"))
                continue;
            sets.add("`" + column + "`=?");
            values.add(writeValue(row.getValue(field)));
        }
        if (sets.isEmpty())
            return;
        StringBuilder sql = new StringBuilder("update `").append(info.name).append("` set ")
                .append(String.join(",", sets));
        appendKey(sql, values, info, old);
        execute(sql.toString(), values, 1);
    }

    private void doDelete(DataRow row, Map<String, Object> old) {
        TableInfo info = tableInfo();
        StringBuilder sql = new StringBuilder("delete from `").append(info.name).append("`");
        List<Object> values = new ArrayList<>();
        appendKey(sql, values, info, old);
        execute(sql.toString(), values, 1);
    }

    /** where UID_=? / the primary key / every column read, with the values from before the change. */
    private void appendKey(StringBuilder sql, List<Object> values, TableInfo info, Map<String, Object> old) {
        List<String> keys = new ArrayList<>();
        String uid = info.column("UID_");
        if (uid != null && find(old, uid) != null)
            keys.add(uid);
        else if (!info.primaryKeys.isEmpty() && info.primaryKeys.stream().allMatch(k -> find(old, k) != null))
            keys.addAll(info.primaryKeys);
        else {
            for (String field : old.keySet()) {
                String column = info.column(field);
                if (column != null && !keys.contains(column))
                    keys.add(column);
            }
        }
        if (keys.isEmpty())
            throw new RuntimeException("无法确定要保存的记录: " + info.name);
        sql.append(" where ");
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0)
                sql.append(" and ");
            Object value = find(old, keys.get(i));
            if (value == null)
                sql.append("`").append(keys.get(i)).append("` is null");
            else {
                sql.append("`").append(keys.get(i)).append("`=?");
                values.add(writeValue(value));
            }
        }
    }

    private static Object find(Map<String, Object> old, String column) {
        if (old.containsKey(column))
            return old.get(column);
        for (Map.Entry<String, Object> entry : old.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(column))
                return entry.getValue();
        }
        return null;
    }

    private void execute(String sql, List<Object> values, int limitHint) {
        Connection conn = MysqlServer.getConnection();
        try (PreparedStatement ps = conn.prepareStatement(sql + (limitHint > 0 ? " limit " + limitHint : ""))) {
            for (int i = 0; i < values.size(); i++)
                ps.setObject(i + 1, values.get(i));
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + " [SQL] " + sql, e);
        }
    }

    // ---- moving rows

    /** Appends a copy of each row to the target and lets the action work on the target's new row. */
    public void moveTo(DataSet target, Consumer<DataRow> action) {
        for (DataRow row : records()) {
            target.append();
            target.current().copyValues(row);
            if (action != null)
                action.accept(target.current());
        }
    }

}
