/*
 * Keeps its rows in an in-memory list with a head row and a 1-based cursor, where 0 means before
 * the first row. Moves such as first, next, fetch, append, insert and setSort first post any
 * pending Insert or Update on the current row. Posting calls the storage hooks only when a
 * subclass's isStorage returns true and disableStorage has not been called. Values are read
 * through the current row, or through an empty row when there is none. json and setJson write and
 * read state, message, head and a body whose first array holds the field codes.
 */
package cn.cerc.db.core;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.cerc.db.core.DataRow.DataRowState;

/**
 * Stand-in for the framework's DataSet (outside code): a set of rows with a head row, a cursor (recNo from 1; 0 is
 * before the first row), and the state and message that a service returns. Subclasses that keep their rows in a
 * store (SqlQuery) write them back through insertStorage/updateStorage/deleteStorage.
 */
public class DataSet implements Iterable<DataRow>, Serializable {
    private static final long serialVersionUID = 1L;
    private final List<DataRow> records = new ArrayList<>();
    private final FieldDefs fields = new FieldDefs();
    private DataRow head;
    private int recNo = 0;
    private int fetchNo = -1;
    private int state = 0;
    private String message;
    private boolean meta;
    private boolean storage = true;

    public DataSet() {
    }

    // ---- rows and cursor

    public DataRow head() {
        if (head == null)
            head = new DataRow();
        return head;
    }

    public FieldDefs fields() {
        return fields;
    }

    public List<DataRow> records() {
        return records;
    }

    public int size() {
        return records.size();
    }

    public int recNo() {
        return recNo;
    }

    public DataSet setRecNo(int recNo) {
        if (recNo > records.size())
            throw new IndexOutOfBoundsException(String.format("recNo %d > size %d", recNo, records.size()));
        this.recNo = recNo;
        return this;
    }

    public boolean eof() {
        return records.isEmpty() || recNo > records.size();
    }

    public DataRow current() {
        if (recNo < 1 || recNo > records.size())
            return null;
        return records.get(recNo - 1);
    }

    public boolean first() {
        postPending();
        fetchNo = -1;
        recNo = records.isEmpty() ? 0 : 1;
        return !records.isEmpty();
    }

    public boolean last() {
        postPending();
        recNo = records.size();
        return !records.isEmpty();
    }

    public boolean next() {
        postPending();
        if (recNo <= records.size())
            recNo++;
        return recNo <= records.size();
    }

    /** Moves to the next row of a walk over all rows (first() starts a new walk); false at the end. */
    public boolean fetch() {
        postPending();
        if (fetchNo < records.size() - 1) {
            fetchNo++;
            recNo = fetchNo + 1;
            return true;
        }
        fetchNo = -1;
        return false;
    }

    // ---- changes

    public DataSet append() {
        postPending();
        DataRow row = new DataRow(this);
        row.setState(DataRowState.Insert);
        records.add(row);
        recNo = records.size();
        return this;
    }

    /** Inserts a new row at the 0-based index (before the row there) and moves to it; a walk by fetch() is not moved. */
    public DataSet insert(int index) {
        postPending();
        DataRow row = new DataRow(this);
        row.setState(DataRowState.Insert);
        records.add(index, row);
        recNo = index + 1;
        return this;
    }

    /** Appends a new row and returns it. */
    public DataRow createDataRow() {
        append();
        return current();
    }

    /** Appends a copy of the given row's values. */
    public DataSet append(DataRow source) {
        append();
        current().copyValues(source);
        return this;
    }

    public DataSet edit() {
        DataRow row = current();
        if (row == null)
            throw new RuntimeException("没有可以修改的记录");
        if (row.state() == DataRowState.None)
            row.setState(DataRowState.Update);
        return this;
    }

    public DataSet post() {
        DataRow row = current();
        if (row == null)
            return this;
        if (row.state() == DataRowState.Insert) {
            if (storage && isStorage())
                insertStorage(row);
            row.setState(DataRowState.None);
        } else if (row.state() == DataRowState.Update) {
            if (storage && isStorage())
                updateStorage(row);
            row.setState(DataRowState.None);
        }
        return this;
    }

    private void postPending() {
        DataRow row = current();
        if (row != null && row.state() != DataRowState.None)
            post();
    }

    public DataSet delete() {
        DataRow row = current();
        if (row == null)
            return this;
        if (storage && isStorage() && row.state() != DataRowState.Insert)
            deleteStorage(row);
        int index = recNo - 1;
        records.remove(index);
        if (fetchNo >= index)
            fetchNo--;
        if (recNo > records.size())
            recNo = records.size();
        return this;
    }

    public DataSet clear() {
        records.clear();
        fields.clear();
        head = null;
        recNo = 0;
        fetchNo = -1;
        return this;
    }

    /** Appends a copy of every row of the source (its head is not copied). */
    public DataSet appendDataSet(DataSet source) {
        if (source == null)
            return this;
        for (DataRow row : source.records) {
            append();
            current().copyValues(row);
        }
        return this;
    }

    public DataSet appendDataSet(DataSet source, boolean withHead) {
        if (withHead && source != null)
            head().copyValues(source.head());
        return appendDataSet(source);
    }

    /** Copies the source's values into the current row: all of them, or the given fields only. */
    public DataSet copyRecord(DataRow source, FieldDefs defs) {
        current().copyValues(source, defs);
        return this;
    }

    public DataSet copyRecord(DataRow source, String... fields) {
        current().copyValues(source, fields);
        return this;
    }

    /** Copies each source field into the target field at the same position, in the current row. */
    public DataSet copyRecord(DataRow source, String[] sourceFields, String[] targetFields) {
        if (sourceFields.length != targetFields.length)
            throw new IllegalArgumentException("copyRecord: source and target fields differ in count");
        for (int i = 0; i < sourceFields.length; i++)
            current().setValue(targetFields[i], source.getValue(sourceFields[i]));
        return this;
    }

    /** A map from the values of keyField to the values (as text) of valueField, over all rows. */
    public Map<String, String> toMap(String keyField, String valueField) {
        Map<String, String> result = new java.util.LinkedHashMap<>();
        for (DataRow row : records)
            result.put(row.getString(keyField), row.getString(valueField));
        return result;
    }

    // ---- storage hooks

    protected boolean isStorage() {
        return false;
    }

    protected void insertStorage(DataRow row) {
    }

    protected void updateStorage(DataRow row) {
    }

    protected void deleteStorage(DataRow row) {
    }

    /** Keeps later changes in memory only. */
    public DataSet disableStorage() {
        this.storage = false;
        return this;
    }

    // ---- search and sort

    /** Moves to the first row whose fields (codes joined by ";") hold the values; false when there is none. */
    public boolean locate(String fieldCodes, Object... values) {
        int index = find(fieldCodes, values);
        if (index < 0)
            return false;
        postPending();
        recNo = index + 1;
        return true;
    }

    private int find(String fieldCodes, Object... values) {
        String[] codes = fieldCodes.split(";");
        if (codes.length != values.length)
            throw new IllegalArgumentException("locate: fields and values differ in count");
        for (int i = 0; i < records.size(); i++) {
            DataRow row = records.get(i);
            boolean match = true;
            for (int j = 0; j < codes.length && match; j++)
                match = same(row.getValue(codes[j].trim()), values[j]);
            if (match)
                return i;
        }
        return -1;
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null)
            return a == null && b == null || DataRow.asString(a).equals(DataRow.asString(b));
        if (a instanceof Boolean || b instanceof Boolean)
            return DataRow.asBoolean(a) == DataRow.asBoolean(b);
        if ((a instanceof Number || a instanceof Enum<?>) && (b instanceof Number || b instanceof Enum<?>))
            return DataRow.asDouble(a) == DataRow.asDouble(b);
        if (a instanceof Datetime && b instanceof String || b instanceof Datetime && a instanceof String)
            return DataRow.asString(a).equals(DataRow.asString(b))
                    || !DataRow.asDatetime(a).isEmpty() && DataRow.asDatetime(a).equals(DataRow.asDatetime(b));
        if (a instanceof Number && b instanceof String || b instanceof Number && a instanceof String) {
            try {
                return DataRow.asDouble(a) == DataRow.asDouble(b);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return Objects.equals(DataRow.asString(a), DataRow.asString(b));
    }

    /** Sorts the rows by the given fields, each optionally followed by " DESC" or " ASC". */
    public DataSet setSort(String... fieldCodes) {
        postPending();
        Comparator<DataRow> comparator = null;
        for (String item : fieldCodes) {
            for (String part : item.split(",")) {
                String[] words = part.trim().split("\\s+");
                String code = words[0];
                boolean desc = words.length > 1 && "DESC".equalsIgnoreCase(words[1]);
                Comparator<DataRow> c = (r1, r2) -> compareValues(r1.getValue(code), r2.getValue(code));
                if (desc)
                    c = c.reversed();
                comparator = comparator == null ? c : comparator.thenComparing(c);
            }
        }
        if (comparator != null)
            records.sort(comparator);
        if (!records.isEmpty())
            recNo = 1;
        fetchNo = -1;
        return this;
    }

    /** Sorts the rows by the comparator. */
    public DataSet setSort(Comparator<DataRow> comparator) {
        postPending();
        records.sort(comparator);
        if (!records.isEmpty())
            recNo = 1;
        fetchNo = -1;
        return this;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compareValues(Object a, Object b) {
        if (a == null && b == null)
            return 0;
        if (a == null)
            return -1;
        if (b == null)
            return 1;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Boolean && b instanceof Boolean)
            return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Datetime && b instanceof Datetime)
            return ((Datetime) a).compareTo((Datetime) b);
        if (a instanceof Comparable && a.getClass() == b.getClass())
            return ((Comparable) a).compareTo(b);
        return DataRow.asString(a).compareTo(DataRow.asString(b));
    }

    public Stream<DataRow> stream() {
        return records.stream();
    }

    @Override
    public Iterator<DataRow> iterator() {
        return records.iterator();
    }

    // ---- values of the current row

    private DataRow row() {
        DataRow row = current();
        return row == null ? new DataRow() : row;
    }

    public DataSet setValue(String field, Object value) {
        DataRow row = current();
        if (row == null)
            throw new RuntimeException("当前没有记录，不能设置字段 " + field);
        row.setValue(field, value);
        return this;
    }

    public Object getValue(String field) {
        return row().getValue(field);
    }

    public String getString(String field) {
        return row().getString(field);
    }

    public int getInt(String field) {
        return row().getInt(field);
    }

    public long getLong(String field) {
        return row().getLong(field);
    }

    public double getDouble(String field) {
        return row().getDouble(field);
    }

    /** The number rounded half up; a negative scale keeps that many decimals (-2 keeps 2). */
    public double getDouble(String field, int scale) {
        return row().getDouble(field, scale);
    }

    public BigDecimal getBigDecimal(String field) {
        return row().getBigDecimal(field);
    }

    public boolean getBoolean(String field) {
        return row().getBoolean(field);
    }

    public Datetime getDatetime(String field) {
        return row().getDatetime(field);
    }

    public FastDate getFastDate(String field) {
        return row().getFastDate(field);
    }

    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        return row().getEnum(field, clazz);
    }

    public boolean hasValue(String field) {
        return row().hasValue(field);
    }

    public boolean isNull(String field) {
        return row().isNull(field);
    }

    public boolean exists(String field) {
        return fields.exists(field);
    }

    // ---- state and message of a service answer

    public int state() {
        return state;
    }

    public DataSet setState(int state) {
        this.state = state;
        return this;
    }

    public String message() {
        return message;
    }

    public DataSet setMessage(String message) {
        this.message = message;
        return this;
    }

    public DataSet setError() {
        this.state = ServiceState.ERROR;
        return this;
    }

    public DataSet setOk() {
        this.state = 1;
        return this;
    }

    public boolean isOk() {
        return state > 0;
    }

    public boolean isFail() {
        return state <= 0;
    }

    /** The head row when the set holds a successful answer; otherwise stops with its message. */
    public DataRow getHeadOutElseThrow() {
        if (isFail())
            throw new RuntimeException(message == null || message.isEmpty() ? "服务执行失败" : message);
        return head();
    }

    public DataSet setMeta(boolean meta) {
        this.meta = meta;
        return this;
    }

    // ---- json

    /** {"state":..,"message":..,"head":{..},"body":[[field codes],[values],..]} */
    public String json() {
        JsonObject obj = new JsonObject();
        obj.addProperty("state", state);
        if (message != null)
            obj.addProperty("message", message);
        if (head != null && !head.isEmpty())
            obj.add("head", head.toJsonObject());
        if (!records.isEmpty() || !fields.isEmpty()) {
            JsonArray body = new JsonArray();
            JsonArray codes = new JsonArray();
            List<String> names = fields.names();
            names.forEach(codes::add);
            body.add(codes);
            for (DataRow row : records) {
                JsonArray line = new JsonArray();
                for (String code : names)
                    line.add(DataRow.toJsonElement(row.items().get(code)));
                body.add(line);
            }
            obj.add("body", body);
        }
        return obj.toString();
    }

    public String toJson() {
        return json();
    }

    /**
     * Reads what json() wrote; an empty text gives an empty set. Rows may also come as objects (field: value), and a
     * plain array of such objects is read as the rows.
     */
    public DataSet setJson(String json) {
        clear();
        state = 0;
        message = null;
        if (json == null || json.trim().isEmpty())
            return this;
        JsonElement root = JsonParser.parseString(json);
        if (root.isJsonArray()) {
            for (JsonElement item : root.getAsJsonArray())
                appendJsonObject(item.getAsJsonObject());
            recNo = records.isEmpty() ? 0 : 1;
            return this;
        }
        JsonObject obj = root.getAsJsonObject();
        if (obj.has("state") && !obj.get("state").isJsonNull())
            state = obj.get("state").getAsInt();
        if (obj.has("message") && !obj.get("message").isJsonNull())
            message = obj.get("message").getAsString();
        if (obj.has("head") && obj.get("head").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : obj.getAsJsonObject("head").entrySet())
                head().setValue(entry.getKey(), DataRow.fromJson(entry.getValue()));
        }
        if (obj.has("body") && obj.get("body").isJsonArray()) {
            JsonArray body = obj.getAsJsonArray("body");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < body.size(); i++) {
                if (body.get(i).isJsonObject()) {
                    appendJsonObject(body.get(i).getAsJsonObject());
                    continue;
                }
                JsonArray line = body.get(i).getAsJsonArray();
                if (i == 0) {
                    for (JsonElement e : line) {
                        names.add(e.getAsString());
                        fields.add(e.getAsString());
                    }
                    continue;
                }
                DataRow row = new DataRow(this);
                for (int j = 0; j < names.size() && j < line.size(); j++)
                    row.items().put(names.get(j), DataRow.fromJson(line.get(j)));
                records.add(row);
            }
        }
        recNo = records.isEmpty() ? 0 : 1;
        return this;
    }

    private void appendJsonObject(JsonObject obj) {
        DataRow row = new DataRow(this);
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            fields.add(entry.getKey());
            row.items().put(entry.getKey(), DataRow.fromJson(entry.getValue()));
        }
        records.add(row);
    }

    @Override
    public String toString() {
        return json();
    }

}
