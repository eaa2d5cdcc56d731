package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.Table;

/**
 * Stand-in for the framework's SqlWhere (outside code): builds the where clause of a SqlText from conditions joined
 * by AND (or OR from or() until and()); AND() opens a group in brackets. A text ending in * ("BC*", as the search
 * pages give) given to eq or like matches the text before it as a prefix. Values are written as SQL literals with quoting.
 * eq(field) alone takes the value from the row given by setDataRow (the field name after any "alias.") and adds
 * nothing when that row holds no value for it.
 */
public class SqlWhere {

    public enum LinkOptionEnum {
        /** %value% */
        All,
        /** %value */
        Left,
        /** value% */
        Right
    }

    private final SqlText sqlText;
    private final List<String> links = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();
    private String nextLink = "and";
    private DataRow dataRow;

    public SqlWhere() {
        this(new SqlText());
    }

    public SqlWhere(SqlText sqlText) {
        this.sqlText = sqlText;
    }

    /** A where on "select * from" the entity's table, with the company number filled in when the entity is keyed by it. */
    public static SqlWhere create(IHandle handle, Class<?> entityClass) {
        SqlWhere where = new SqlWhere(new SqlText("select * from %s", tableOf(entityClass)));
        EntityKey key = entityClass.getAnnotation(EntityKey.class);
        if (key != null && key.corpNo() && key.fields().length > 0)
            where.eq(key.fields()[0], handle.getCorpNo());
        return where;
    }

    /** The table of an entity class: its @Table name, else its simple name. */
    public static String tableOf(Class<?> entityClass) {
        Table table = entityClass.getAnnotation(Table.class);
        if (table != null && !table.name().isEmpty())
            return table.name();
        return entityClass.getSimpleName();
    }

    public SqlText sqlText() {
        return sqlText;
    }

    public SqlWhere setDataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    private SqlWhere addItem(Object item) {
        links.add(nextLink);
        items.add(item);
        return this;
    }

    /** The next conditions are joined by OR, until and(). */
    public SqlWhere or() {
        this.nextLink = "or";
        return this;
    }

    /** The next conditions are joined by AND (the default). */
    public SqlWhere and() {
        this.nextLink = "and";
        return this;
    }

    /** Opens a group in brackets joined to this where by AND; an empty group adds nothing. */
    public SqlWhere AND() {
        SqlWhere child = new SqlWhere(sqlText);
        child.dataRow = this.dataRow;
        links.add("and");
        items.add(child);
        return child;
    }

    /** Opens a group in brackets joined to this where by OR; an empty group adds nothing. */
    public SqlWhere OR() {
        SqlWhere child = new SqlWhere(sqlText);
        child.dataRow = this.dataRow;
        links.add("or");
        items.add(child);
        return child;
    }

    private static String shortName(String field) {
        int i = field.lastIndexOf('.');
        return i >= 0 ? field.substring(i + 1) : field;
    }

    private SqlWhere fromRow(String field, String op) {
        String code = shortName(field);
        if (dataRow == null || !dataRow.hasValue(code))
            return this;
        return compare(field, op, dataRow.getValue(code));
    }

    private SqlWhere compare(String field, String op, Object value) {
        if (value == null) {
            if ("=".equals(op))
                return addItem(field + " is null");
            if ("<>".equals(op))
                return addItem(field + " is not null");
        }
        if ("=".equals(op) && value instanceof String text && text.endsWith("*"))
            return like(field, text);
        return addItem(field + op + quote(value));
    }

    public SqlWhere eq(String field) {
        return fromRow(field, "=");
    }

    public SqlWhere eq(String field, Object value) {
        return compare(field, "=", value);
    }

    public SqlWhere neq(String field) {
        return fromRow(field, "<>");
    }

    public SqlWhere neq(String field, Object value) {
        return compare(field, "<>", value);
    }

    public SqlWhere gt(String field, Object value) {
        return compare(field, ">", value);
    }

    public SqlWhere gte(String field, Object value) {
        return compare(field, ">=", value);
    }

    public SqlWhere lt(String field, Object value) {
        return compare(field, "<", value);
    }

    public SqlWhere lte(String field, Object value) {
        return compare(field, "<=", value);
    }

    public SqlWhere between(String field, Object from, Object to) {
        return addItem(field + " between " + quote(from) + " and " + quote(to));
    }

    /** field like value, the value used as given (with its own % signs; a trailing * as %). */
    public SqlWhere like(String field, String value) {
        if (value != null && value.endsWith("*"))
            value = value.substring(0, value.length() - 1) + "%";
        return addItem(field + " like " + quote(value));
    }

    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        String text = value == null ? "" : value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        switch (option) {
        case Left:
            text = "%" + text;
            break;
        case Right:
            text = text + "%";
            break;
        default:
            text = "%" + text + "%";
        }
        return addItem(field + " like " + quote(text));
    }

    /** field in (values); an empty list matches nothing. */
    public SqlWhere in(String field, Collection<?> values) {
        if (values == null || values.isEmpty())
            return addItem("1=0");
        List<String> list = new ArrayList<>();
        for (Object value : values)
            list.add(quote(value));
        return addItem(field + " in (" + String.join(",", list) + ")");
    }

    /** field in (values), the values already written as a SQL list ('a','b'); an empty list matches nothing. */
    public SqlWhere in(String field, String values) {
        if (values == null || values.trim().isEmpty())
            return addItem("1=0");
        return addItem(field + " in (" + values + ")");
    }

    public SqlWhere in(String field, Object[] values) {
        return in(field, java.util.Arrays.asList(values));
    }

    /** (f1,f2,..) in ((v1,v2,..),..): each value is an Object[] or a List holding one value per field. */
    public SqlWhere inGroup(List<String> fields, Collection<?> values) {
        if (values == null || values.isEmpty())
            return addItem("1=0");
        List<String> groups = new ArrayList<>();
        for (Object value : values) {
            Object[] parts = value instanceof Object[] ? (Object[]) value : ((Collection<?>) value).toArray();
            List<String> list = new ArrayList<>();
            for (Object part : parts)
                list.add(quote(part));
            groups.add("(" + String.join(",", list) + ")");
        }
        return addItem("(" + String.join(",", fields) + ") in (" + String.join(",", groups) + ")");
    }

    public SqlWhere isNull(String field, boolean value) {
        return addItem(field + (value ? " is null" : " is not null"));
    }

    /** Adds a condition written in SQL. */
    public SqlWhere add(String text) {
        return addItem(text);
    }

    public boolean isEmpty() {
        return toString().isEmpty();
    }

    /** Writes "where ..." (when there is any condition) into the SqlText and returns it. */
    public SqlText build() {
        String text = toString();
        if (!text.isEmpty())
            sqlText.add("where " + text);
        return sqlText;
    }

    /** The conditions, without the word where. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            String text;
            if (item instanceof SqlWhere) {
                String inner = item.toString();
                if (inner.isEmpty())
                    continue;
                text = "(" + inner + ")";
            } else
                text = (String) item;
            if (sb.length() > 0)
                sb.append(" ").append(links.get(i)).append(" ");
            sb.append(text);
        }
        return sb.toString();
    }

    /** A value as a SQL literal: texts and dates quoted, booleans as 1/0, enums as their ordinal. */
    public static String quote(Object value) {
        if (value == null)
            return "null";
        if (value instanceof Boolean)
            return (Boolean) value ? "1" : "0";
        if (value instanceof Enum<?>)
            return String.valueOf(((Enum<?>) value).ordinal());
        if (value instanceof Number)
            return DataRow.asString(value);
        String text = value.toString().replace("\\", "\\\\");
        return "'" + text.replace("'", "''") + "'";
    }

}
