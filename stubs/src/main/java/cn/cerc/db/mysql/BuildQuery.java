package cn.cerc.db.mysql;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;

/**
 * Stand-in for the framework's BuildQuery (outside code): collects filter conditions (byField, byParam, byBetween,
 * byLink, byRange), the select text (add), group and order, and opens them as one MysqlQuery:
 * {select text} where {conditions joined by and} {group} {order}.
 */
public class BuildQuery {
    private final IHandle handle;
    private final List<String> params = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();
    private String groupText;
    private String orderText;
    private int maximum = -1;
    private int offset = 0;
    private MysqlQuery dataSet;

    public BuildQuery(IHandle handle) {
        this.handle = handle;
    }

    /**
     * field = value; a text ending in * ("DA*", as the search pages give) matches the text before it as a prefix;
     * an empty value (a search field left blank) adds nothing.
     */
    public BuildQuery byField(String field, Object value) {
        if ("".equals(value))
            return this;
        if (value instanceof String text && text.endsWith("*"))
            params.add(field + " like " + SqlWhere.quote(text.substring(0, text.length() - 1) + "%"));
        else
            params.add(field + "=" + SqlWhere.quote(value));
        return this;
    }

    /** A condition written in SQL. */
    public BuildQuery byParam(String param) {
        if (param != null && !param.trim().isEmpty())
            params.add("(" + param + ")");
        return this;
    }

    /** field between from and to */
    public BuildQuery byBetween(String field, Object from, Object to) {
        params.add(field + " between " + SqlWhere.quote(from) + " and " + SqlWhere.quote(to));
        return this;
    }

    /** Every word of the text (split by spaces) is found in at least one of the fields; an empty text adds nothing. */
    public BuildQuery byLink(String[] fields, String text) {
        if (text == null || text.trim().isEmpty())
            return this;
        List<String> words = new ArrayList<>();
        for (String word : text.trim().split("\\s+")) {
            String like = SqlWhere.quote("%" + word.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
            List<String> ors = new ArrayList<>();
            for (String field : fields)
                ors.add(field + " like " + like);
            words.add("(" + String.join(" or ", ors) + ")");
        }
        params.add(String.join(" and ", words));
        return this;
    }

    /** field in (values); no values matches nothing. */
    public BuildQuery byRange(String field, Object... values) {
        if (values == null || values.length == 0) {
            params.add("1=0");
            return this;
        }
        List<String> list = new ArrayList<>();
        for (Object value : values)
            list.add(SqlWhere.quote(value));
        params.add(field + " in (" + String.join(",", list) + ")");
        return this;
    }

    /** Adds a line of the select text; with arguments the line is a String.format pattern. */
    public BuildQuery add(String format, Object... args) {
        String line = args.length == 0 ? format : String.format(format, args);
        if (text.length() > 0)
            text.append(" ");
        text.append(line);
        return this;
    }

    public BuildQuery setGroup(String groupText) {
        this.groupText = groupText;
        return this;
    }

    public BuildQuery setOrder(String orderText) {
        this.orderText = orderText;
        return this;
    }

    public BuildQuery setOrderText(String orderText) {
        this.orderText = orderText;
        return this;
    }

    public BuildQuery setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    public BuildQuery setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    /** The SQL that open() runs. */
    private String getCommandText() {
        StringBuilder sql = new StringBuilder(text);
        if (!params.isEmpty())
            sql.append(" where ").append(String.join(" and ", params));
        if (groupText != null && !groupText.isEmpty())
            sql.append(" ").append(groupText);
        if (orderText != null && !orderText.isEmpty())
            sql.append(" ").append(orderText);
        return sql.toString();
    }

    /** The query that open() fills (empty until then). */
    public MysqlQuery dataSet() {
        if (dataSet == null)
            dataSet = new MysqlQuery(handle);
        return dataSet;
    }

    public MysqlQuery open() {
        MysqlQuery query = dataSet();
        query.clear();
        query.add(getCommandText());
        query.setMaximum(maximum);
        query.setOffset(offset);
        return query.open();
    }

    public MysqlQuery openReadonly() {
        MysqlQuery query = dataSet();
        query.clear();
        query.add(getCommandText());
        query.setMaximum(maximum);
        query.setOffset(offset);
        return query.openReadonly();
    }

    /** Forgets the conditions, text, group and order. */
    public BuildQuery clear() {
        params.clear();
        text.setLength(0);
        groupText = null;
        orderText = null;
        return this;
    }

}
