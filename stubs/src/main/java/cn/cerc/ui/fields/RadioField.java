package cn.cerc.ui.fields;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's RadioField (outside code): an integer value shown by its caption (0 is the first caption), or radio buttons. */
public class RadioField extends AbstractField {
    private final List<String> items = new ArrayList<>();

    public RadioField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public RadioField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public RadioField add(String... items) {
        for (String item : items)
            this.items.add(item);
        return this;
    }

    /** Enum constants in ordinal order: their names are the captions. */
    public RadioField add(Enum<?>[] items) {
        for (Enum<?> item : items)
            this.items.add(item.name());
        return this;
    }

    public List<String> getItems() {
        return items;
    }

    @Override
    public RadioField setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        return this;
    }

    @Override
    public String getText(DataRow record) {
        if (record == null || getField() == null || !record.hasValue(getField()))
            return "";
        String value = record.getString(getField());
        try {
            int index = Integer.parseInt(value.trim());
            if (index >= 0 && index < items.size())
                return items.get(index);
        } catch (NumberFormatException e) {
            // a value that is not an index shows as it is
        }
        return value;
    }

    /** A caption that the code gives is written as HTML; a value that is no index stays text. */
    @Override
    protected String getHtmlText(DataRow record) {
        String text = getText(record);
        return items.contains(text) ? text : escape(text);
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record) {
        String current = getInputValue(record);
        for (int i = 0; i < items.size(); i++) {
            html.print("<label><input type=\"radio\" name=\"%s\" value=\"%d\"%s%s/>%s</label>", escape(getField()), i,
                    String.valueOf(i).equals(current) ? " checked" : "", isReadonly() ? " disabled" : "",
                    items.get(i));
        }
    }
}
