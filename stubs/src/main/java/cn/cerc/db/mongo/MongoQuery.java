/*
 * Keeps each collection as a MariaDB table of JSON documents, and open() runs only the query shape
 * that SELECT and CONDITION accept: conditions joined by "and", each one field equal to a quoted
 * text, a number or true/false. Each condition is matched against the document's field as unquoted
 * text. A limit is added only when the maximum is above zero, so 0 reads every document. The ids
 * map, keyed by row identity, links each row read or inserted to its UID_. updateStorage merges
 * the row's fields into the stored document and inserts a row that has no UID_. deleteStorage does
 * nothing for a row without one.
 */
package cn.cerc.db.mongo;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.mysql.MysqlServer;

/**
 * Stand-in for the framework's MongoQuery (outside code). No MongoDB server is used: each collection is a MariaDB
 * table mongo_{collection} holding one JSON document per row, so what is written can be read back. The query text
 * is the one the callers write: select * (or a field list) from {collection} [where f1='v1' and f2=v2 ...]; the
 * conditions compare the documents' top-level fields for equality. Nested lists of records are read with
 * getChildDataSet / assignList and written with setChildDataSet.
 */
public class MongoQuery extends DataSet {
    private static final long serialVersionUID = 1L;
    private static final Set<String> created = ConcurrentHashMap.newKeySet();
    private static final Gson gson = new Gson();
    private static final Pattern SELECT = Pattern.compile(
            "^\\s*select\\s+(.+?)\\s+from\\s+`?([\\w.\\-]+)`?(?:\\s+where\\s+(.+?))?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CONDITION = Pattern.compile(
            "^\\s*`?(\\w+)`?\\s*=\\s*(?:N?'((?:[^']|'')*)'|(-?[\\d.]+)|(true|false))\\s*$", Pattern.CASE_INSENSITIVE);

    private final transient IHandle handle;
    private final SqlText sqlText = new SqlText();
    private String collection;
    private final transient Map<DataRow, Long> ids = new IdentityHashMap<>();

    public MongoQuery(IHandle handle) {
        this.handle = handle;
    }

    /** Adds a line to the query text; with arguments the line is a String.format pattern. */
    public MongoQuery add(String format, Object... args) {
        sqlText.add(format, args);
        return this;
    }

    public MongoQuery setMaximum(int maximum) {
        sqlText.setMaximum(maximum);
        return this;
    }

    @Override
    public MongoQuery clear() {
        super.clear();
        sqlText.clear();
        ids.clear();
        return this;
    }

    private static String tableOf(String collection) {
        String table = "mongo_" + collection.replaceAll("[^\\w]", "_");
        if (!created.contains(table)) {
            try (Statement st = MysqlServer.getConnection().createStatement()) {
                st.execute("create table if not exists `" + table + "` (UID_ bigint not null auto_increment primary key,"
                        + " data_ longtext not null) default charset=utf8mb4");
            } catch (SQLException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            created.add(table);
        }
        return table;
    }

    /** Reads the documents that the query text asks for. */
    public MongoQuery open() {
        Matcher m = SELECT.matcher(sqlText.text());
        if (!m.matches())
            throw new RuntimeException("不支持的查询语句: " + sqlText.text());
        String select = m.group(1).trim();
        this.collection = m.group(2);
        String where = m.group(3);
        List<String> sqlWhere = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        if (where != null && !where.trim().isEmpty()) {
            for (String item : where.trim().split("(?i)\\s+and\\s+")) {
                Matcher c = CONDITION.matcher(item);
                if (!c.matches())
                    throw new RuntimeException("不支持的查询条件: " + item);
                String value = c.group(2) != null ? c.group(2).replace("''", "'")
                        : c.group(3) != null ? c.group(3) : c.group(4);
                sqlWhere.add("json_unquote(json_extract(data_, ?))=?");
                params.add("$.\"" + c.group(1) + "\"");
                params.add(value);
            }
        }
        List<String> fields = new ArrayList<>();
        if (!"*".equals(select)) {
            for (String f : select.split(","))
                fields.add(f.trim());
        }
        super.clear();
        ids.clear();
        for (String f : fields)
            fields().add(f);
        String sql = "select UID_,data_ from `" + tableOf(collection) + "`"
                + (sqlWhere.isEmpty() ? "" : " where " + String.join(" and ", sqlWhere)) + " order by UID_"
                + (sqlText.maximum() > 0 ? " limit " + sqlText.maximum() : "");
        Connection conn = MysqlServer.getConnection();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++)
                ps.setObject(i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JsonObject doc = JsonParser.parseString(rs.getString(2)).getAsJsonObject();
                    append();
                    DataRow row = current();
                    for (Map.Entry<String, JsonElement> entry : doc.entrySet()) {
                        if (fields.isEmpty() || fields.contains(entry.getKey()))
                            row.items().put(entry.getKey(), fromJson(entry.getValue()));
                        fields().add(entry.getKey());
                    }
                    row.setState(DataRow.DataRowState.None);
                    ids.put(row, rs.getLong(1));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + " [SQL] " + sql, e);
        }
        if (size() > 0)
            first();
        return this;
    }

    public MongoQuery openReadonly() {
        return open();
    }

    private static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull())
            return null;
        if (element.isJsonArray()) {
            Type type = new TypeToken<List<Object>>() {
            }.getType();
            return gson.fromJson(element, type);
        }
        if (element.isJsonObject()) {
            Type type = new TypeToken<Map<String, Object>>() {
            }.getType();
            return gson.fromJson(element, type);
        }
        if (element.getAsJsonPrimitive().isBoolean())
            return element.getAsBoolean();
        if (element.getAsJsonPrimitive().isNumber()) {
            double d = element.getAsDouble();
            if (d == Math.rint(d) && Math.abs(d) < Integer.MAX_VALUE)
                return (int) d;
            return d;
        }
        return element.getAsString();
    }

    private static Object toPlain(Object value) {
        if (value instanceof Datetime)
            return value.toString();
        if (value instanceof Enum<?>)
            return ((Enum<?>) value).ordinal();
        if (value instanceof DataSet)
            return toList((DataSet) value);
        if (value instanceof DataRow)
            return toMap((DataRow) value);
        return value;
    }

    private static Map<String, Object> toMap(DataRow row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : row.items().entrySet())
            map.put(entry.getKey(), toPlain(entry.getValue()));
        return map;
    }

    private static List<Map<String, Object>> toList(DataSet dataSet) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DataRow row : dataSet.records())
            list.add(toMap(row));
        return list;
    }

    /** The list of records kept in a field of the current document (empty when there is none). */
    public DataSet getChildDataSet(String field) {
        DataSet result = new DataSet();
        Object value = current() == null ? null : current().getValue(field);
        if (value instanceof List<?>) {
            for (Object item : (List<?>) value) {
                if (!(item instanceof Map<?, ?>))
                    continue;
                result.append();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) item).entrySet()) {
                    Object v = entry.getValue();
                    if (v instanceof Double && (Double) v == Math.rint((Double) v)
                            && Math.abs((Double) v) < Integer.MAX_VALUE)
                        v = ((Double) v).intValue();
                    result.setValue(String.valueOf(entry.getKey()), v);
                }
            }
            result.first();
        }
        return result;
    }

    /** Keeps the rows of the data set as a list of records in a field of the current document. */
    public MongoQuery setChildDataSet(String field, DataSet dataSet) {
        setValue(field, toList(dataSet));
        return this;
    }

    /** The list kept in a field of the current document (empty when there is none). */
    public List<Object> assignList(String field) {
        Object value = current() == null ? null : current().getValue(field);
        List<Object> result = new ArrayList<>();
        if (value instanceof List<?>)
            result.addAll((List<?>) value);
        return result;
    }

    // ---- writing the documents back

    @Override
    protected boolean isStorage() {
        return true;
    }

    private String table() {
        if (collection == null) {
            Matcher m = SELECT.matcher(sqlText.text());
            if (!m.matches())
                throw new RuntimeException("无法确定集合: " + sqlText.text());
            collection = m.group(2);
        }
        return tableOf(collection);
    }

    @Override
    protected void insertStorage(DataRow row) {
        String sql = "insert into `" + table() + "` (data_) values (?)";
        try (PreparedStatement ps = MysqlServer.getConnection().prepareStatement(sql,
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, gson.toJson(toMap(row)));
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next())
                    ids.put(row, rs.getLong(1));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    protected void updateStorage(DataRow row) {
        Long id = ids.get(row);
        if (id == null) {
            insertStorage(row);
            return;
        }
        String table = table();
        Connection conn = MysqlServer.getConnection();
        try {
            JsonObject doc;
            try (PreparedStatement ps = conn.prepareStatement("select data_ from `" + table + "` where UID_=?")) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    doc = rs.next() ? JsonParser.parseString(rs.getString(1)).getAsJsonObject() : new JsonObject();
                }
            }
            JsonObject changed = gson.toJsonTree(toMap(row)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : changed.entrySet())
                doc.add(entry.getKey(), entry.getValue());
            try (PreparedStatement ps = conn.prepareStatement("update `" + table + "` set data_=? where UID_=?")) {
                ps.setString(1, doc.toString());
                ps.setLong(2, id);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    protected void deleteStorage(DataRow row) {
        Long id = ids.remove(row);
        if (id == null)
            return;
        try (PreparedStatement ps = MysqlServer.getConnection()
                .prepareStatement("delete from `" + table() + "` where UID_=?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
