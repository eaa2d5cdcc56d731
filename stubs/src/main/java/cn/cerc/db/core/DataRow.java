package cn.cerc.db.core;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/** Stand-in for the framework's DataRow (outside code): one row of named fields. */
public class DataRow implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum DataRowState {
        None, Insert, Update
    }

    private final Map<String, Object> items = new LinkedHashMap<>();
    private DataSet dataSet;
    private FieldDefs fields;
    private DataRowState state = DataRowState.None;
    /** The values that the fields held before an edit, for writing the row back. */
    private Map<String, Object> delta;

    public DataRow() {
        this.fields = new FieldDefs();
    }

    public DataRow(DataSet dataSet) {
        this.dataSet = dataSet;
        this.fields = dataSet.fields();
    }

    public DataRow(FieldDefs fields) {
        this.fields = fields;
    }

    /** Makes a row from pairs of field code and value. */
    public static DataRow of(Object... args) {
        if (args.length % 2 != 0)
            throw new IllegalArgumentException("DataRow.of needs pairs of field and value");
        DataRow row = new DataRow();
        for (int i = 0; i < args.length; i += 2)
            row.setValue(String.valueOf(args[i]), args[i + 1]);
        return row;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public FieldDefs fields() {
        return fields;
    }

    public FieldDefs getFields() {
        return fields;
    }

    public Map<String, Object> items() {
        return items;
    }

    public DataRowState state() {
        return state;
    }

    public DataRow setState(DataRowState state) {
        if (state == DataRowState.Update && this.state != DataRowState.Update)
            this.delta = new LinkedHashMap<>();
        else if (state == DataRowState.None)
            this.delta = null;
        this.state = state;
        return this;
    }

    Map<String, Object> delta() {
        return delta == null ? new LinkedHashMap<>() : delta;
    }

    private String key(String field) {
        if (items.containsKey(field))
            return field;
        for (String code : items.keySet()) {
            if (code.equalsIgnoreCase(field))
                return code;
        }
        return field;
    }

    public DataRow setValue(String field, Object value) {
        if (field == null || field.isEmpty())
            throw new IllegalArgumentException("field is empty");
        String code = key(field);
        if (value instanceof Datetime && !(value instanceof FastDate))
            value = new Datetime((Datetime) value);
        else if (value instanceof FastDate)
            value = new FastDate((Datetime) value);
        else if (value instanceof Date && !(value instanceof java.sql.Date))
            value = new Datetime((Date) value);
        else if (value instanceof java.sql.Date)
            value = new FastDate((Date) value);
        else if (value instanceof LocalDateTime)
            value = new Datetime((LocalDateTime) value);
        else if (value instanceof LocalDate)
            value = new FastDate((LocalDate) value);
        if (state == DataRowState.Update && delta != null && !delta.containsKey(code))
            delta.put(code, items.get(code));
        if (!fields.exists(code))
            fields.add(code);
        items.put(code, value);
        return this;
    }

    public Object getValue(String field) {
        return items.get(key(field));
    }

    public boolean exists(String field) {
        return items.containsKey(key(field)) || fields.exists(field);
    }

    /** True when the field holds a value that is not null and not an empty text. */
    public boolean hasValue(String field) {
        Object value = getValue(field);
        if (value == null)
            return false;
        if (value instanceof Datetime)
            return !((Datetime) value).isEmpty();
        return !"".equals(asString(value));
    }

    public boolean isNull(String field) {
        return getValue(field) == null;
    }

    public String getString(String field) {
        return asString(getValue(field));
    }

    public int getInt(String field) {
        return asInt(getValue(field));
    }

    public long getLong(String field) {
        return asLong(getValue(field));
    }

    public double getDouble(String field) {
        return asDouble(getValue(field));
    }

    /** The number rounded half up; a negative scale keeps that many decimals (-2 keeps 2). */
    public double getDouble(String field, int scale) {
        return Utils.roundTo(getDouble(field), scale);
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = getValue(field);
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        return BigDecimal.valueOf(asDouble(value));
    }

    public boolean getBoolean(String field) {
        return asBoolean(getValue(field));
    }

    public Datetime getDatetime(String field) {
        return asDatetime(getValue(field));
    }

    public FastDate getFastDate(String field) {
        Datetime value = asDatetime(getValue(field));
        return value instanceof FastDate ? (FastDate) value : new FastDate(value);
    }

    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        return asEnum(getValue(field), clazz);
    }

    /** Copies every field of the source into this row. */
    public DataRow copyValues(DataRow source) {
        if (source == null)
            return this;
        for (Map.Entry<String, Object> entry : source.items.entrySet())
            setValue(entry.getKey(), entry.getValue());
        return this;
    }

    /** Copies the given fields that the source holds into this row. */
    public DataRow copyValues(DataRow source, FieldDefs defs) {
        if (source == null)
            return this;
        for (FieldMeta meta : defs) {
            if (source.items.containsKey(source.key(meta.code())))
                setValue(meta.code(), source.getValue(meta.code()));
        }
        return this;
    }

    /** Copies the given fields that the source holds into this row. */
    public DataRow copyValues(DataRow source, String... fields) {
        if (fields.length == 0)
            return copyValues(source);
        return copyValues(source, new FieldDefs().add(fields));
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public DataRow clear() {
        items.clear();
        return this;
    }

    public void delete(String field) {
        items.remove(key(field));
    }

    public DataRow remove(String field) {
        items.remove(key(field));
        return this;
    }

    /** Sets a field for every data field of the entity (see FieldDefs.entityFields). */
    public DataRow loadFromEntity(Object entity) {
        for (Field field : FieldDefs.entityFields(entity.getClass())) {
            try {
                field.setAccessible(true);
                setValue(field.getName(), field.get(entity));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return this;
    }

    /** A new entity whose data fields take the values this row holds (fields the row lacks keep their default). */
    public <T> T asEntity(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            saveToEntity(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Writes the values this row holds into the entity's data fields of the same name. */
    public <T> T saveToEntity(T entity) {
        for (Field field : FieldDefs.entityFields(entity.getClass())) {
            String code = key(field.getName());
            if (!items.containsKey(code))
                continue;
            Object value = convert(items.get(code), field.getType());
            if (value == null && field.getType().isPrimitive())
                continue;
            try {
                field.setAccessible(true);
                field.set(entity, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return entity;
    }

    /** Converts a held value to the given Java type (numbers, texts, booleans, dates, enums). */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object convert(Object value, Class<?> type) {
        if (value == null)
            return null;
        if (type.isInstance(value) && !(value instanceof Datetime))
            return value;
        if (type == String.class)
            return asString(value);
        if (type == Integer.class || type == int.class)
            return "".equals(value) ? (type == int.class ? 0 : null) : asInt(value);
        if (type == Long.class || type == long.class)
            return "".equals(value) ? (type == long.class ? 0L : null) : asLong(value);
        if (type == Double.class || type == double.class)
            return "".equals(value) ? (type == double.class ? 0d : null) : asDouble(value);
        if (type == Float.class || type == float.class)
            return "".equals(value) ? (type == float.class ? 0f : null) : (float) asDouble(value);
        if (type == Short.class || type == short.class)
            return (short) asInt(value);
        if (type == Boolean.class || type == boolean.class)
            return asBoolean(value);
        if (type == BigDecimal.class)
            return value instanceof BigDecimal ? value : new BigDecimal(asString(value).isEmpty() ? "0" : asString(value));
        if (type == FastDate.class) {
            Datetime d = asDatetime(value);
            return d instanceof FastDate ? d : new FastDate(d);
        }
        if (type == Datetime.class) {
            Datetime d = asDatetime(value);
            return d.isEmpty() ? d : new Datetime(d.asLocalDateTime());
        }
        if (type == LocalDateTime.class)
            return asDatetime(value).asLocalDateTime();
        if (type == LocalDate.class)
            return asDatetime(value).asLocalDate();
        if (type == Date.class)
            return asDatetime(value).asBaseDate();
        if (type.isEnum())
            return asEnum(value, (Class) type);
        return value;
    }

    /** Position of this row in its DataSet, from 1 (0 when it has none). */
    public int findRecNo() {
        return dataSet == null ? 0 : dataSet.records().indexOf(this) + 1;
    }

    void attach(DataSet dataSet) {
        this.dataSet = dataSet;
        this.fields = dataSet.fields();
    }

    public String json() {
        return toJsonObject().toString();
    }

    public String toJson() {
        return json();
    }

    public DataRow setJson(String json) {
        items.clear();
        if (json == null || json.trim().isEmpty())
            return this;
        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet())
            setValue(entry.getKey(), fromJson(entry.getValue()));
        return this;
    }

    JsonObject toJsonObject() {
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, Object> entry : items.entrySet())
            obj.add(entry.getKey(), toJsonElement(entry.getValue()));
        return obj;
    }

    private static final Gson gson = new GsonBuilder().serializeNulls().create();

    static JsonElement toJsonElement(Object value) {
        if (value == null)
            return com.google.gson.JsonNull.INSTANCE;
        if (value instanceof Datetime)
            return new JsonPrimitive(value.toString());
        if (value instanceof Enum<?>)
            return new JsonPrimitive(((Enum<?>) value).ordinal());
        if (value instanceof Boolean)
            return new JsonPrimitive((Boolean) value);
        if (value instanceof Number)
            return new JsonPrimitive((Number) value);
        if (value instanceof CharSequence || value instanceof Character)
            return new JsonPrimitive(value.toString());
        return gson.toJsonTree(value);
    }

    static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull())
            return null;
        if (element.isJsonPrimitive()) {
            JsonPrimitive p = element.getAsJsonPrimitive();
            if (p.isBoolean())
                return p.getAsBoolean();
            if (p.isNumber()) {
                BigDecimal d = p.getAsBigDecimal();
                if (d.scale() <= 0 && d.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0)
                    return d.intValue();
                if (d.scale() <= 0)
                    return d.longValue();
                return d.doubleValue();
            }
            return p.getAsString();
        }
        return element.toString();
    }

    // ---- conversions shared by DataSet, Variant and the queries

    public static String asString(Object value) {
        if (value == null)
            return "";
        if (value instanceof String)
            return (String) value;
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d))
                return String.valueOf(d);
            if (d == Math.rint(d) && Math.abs(d) < 1e15)
                return String.valueOf((long) d);
            return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        }
        if (value instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        }
        if (value instanceof Enum<?>)
            return String.valueOf(((Enum<?>) value).ordinal());
        return value.toString();
    }

    public static int asInt(Object value) {
        if (value == null)
            return 0;
        if (value instanceof Number)
            return ((Number) value).intValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        if (value instanceof Enum<?>)
            return ((Enum<?>) value).ordinal();
        String s = value.toString().trim();
        if (s.isEmpty())
            return 0;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            if ("true".equalsIgnoreCase(s))
                return 1;
            if ("false".equalsIgnoreCase(s))
                return 0;
            return (int) Double.parseDouble(s);
        }
    }

    public static long asLong(Object value) {
        if (value == null)
            return 0;
        if (value instanceof Number)
            return ((Number) value).longValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        if (value instanceof Enum<?>)
            return ((Enum<?>) value).ordinal();
        String s = value.toString().trim();
        if (s.isEmpty())
            return 0;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return (long) Double.parseDouble(s);
        }
    }

    public static double asDouble(Object value) {
        if (value == null)
            return 0;
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        if (value instanceof Enum<?>)
            return ((Enum<?>) value).ordinal();
        String s = value.toString().trim();
        if (s.isEmpty())
            return 0;
        return Double.parseDouble(s);
    }

    public static boolean asBoolean(Object value) {
        if (value == null)
            return false;
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        String s = value.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s) || "on".equalsIgnoreCase(s);
    }

    public static Datetime asDatetime(Object value) {
        if (value == null)
            return new Datetime((String) null);
        if (value instanceof FastDate)
            return new FastDate((Datetime) value);
        if (value instanceof Datetime)
            return new Datetime((Datetime) value);
        if (value instanceof java.sql.Date)
            return new FastDate((Date) value);
        if (value instanceof Date)
            return new Datetime((Date) value);
        if (value instanceof LocalDateTime)
            return new Datetime((LocalDateTime) value);
        if (value instanceof LocalDate)
            return new FastDate((LocalDate) value);
        if (value instanceof Long)
            return new Datetime((Long) value);
        try {
            return new Datetime(value.toString());
        } catch (IllegalArgumentException e) {
            // a text that is no date (a total row's caption) reads as an empty date
            return new Datetime((String) null);
        }
    }

    public static <T extends Enum<T>> T asEnum(Object value, Class<T> clazz) {
        if (value == null)
            return null;
        if (clazz.isInstance(value))
            return clazz.cast(value);
        T[] list = clazz.getEnumConstants();
        if (value instanceof Number)
            return list[((Number) value).intValue()];
        String s = value.toString().trim();
        if (s.isEmpty())
            return null;
        if (s.matches("-?\\d+"))
            return list[Integer.parseInt(s)];
        if (s.matches("-?\\d+\\.0*"))
            return list[(int) Double.parseDouble(s)];
        return Enum.valueOf(clazz, s);
    }

    @Override
    public String toString() {
        return json();
    }

}
