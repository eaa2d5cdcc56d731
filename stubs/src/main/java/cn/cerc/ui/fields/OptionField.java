package cn.cerc.ui.fields;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's OptionField (outside code): a drop-down list of keys and captions. */
public class OptionField extends AbstractField {
    private final Map<String, String> items = new LinkedHashMap<>();

    public OptionField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public OptionField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public OptionField put(String key, String text) {
        items.put(key, text);
        return this;
    }

    public Map<String, String> getItems() {
        return items;
    }

    public OptionField copyValues(Map<String, String> values) {
        items.putAll(values);
        return this;
    }

    /** Enum constants: the ordinal is the key and the name the caption. */
    public OptionField copyValues(Enum<?>[] values) {
        for (Enum<?> item : values)
            items.put(String.valueOf(item.ordinal()), item.name());
        return this;
    }

    @Override
    public OptionField setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        return this;
    }

    @Override
    public String getText(DataRow record) {
        String key = super.getText(record);
        return items.getOrDefault(key, key);
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record) {
        String current = getInputValue(record);
        html.print("<select id=\"%s\" name=\"%s\"", escape(getInputId()), escape(getField()));
        if (isReadonly())
            html.print(" disabled");
        if (getOnclick() != null)
            html.print(" onclick=\"%s\"", escape(getOnclick()));
        html.print(">");
        for (Map.Entry<String, String> item : items.entrySet()) {
            html.print("<option value=\"%s\"%s>%s</option>", escape(item.getKey()),
                    item.getKey().equals(current) ? " selected" : "", escape(item.getValue()));
        }
        html.print("</select>");
        if (isReadonly())
            html.print("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>", escape(getField()), escape(current));
    }
}
