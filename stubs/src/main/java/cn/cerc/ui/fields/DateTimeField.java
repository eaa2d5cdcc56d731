package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's DateTimeField (outside code): a date-and-time column (yyyy-MM-dd HH:mm:ss) or input. */
public class DateTimeField extends AbstractField {

    public DateTimeField(UIComponent owner, String name, String field) {
        this(owner, name, field, 7);
    }

    public DateTimeField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setAlign("center");
    }

    @Override
    public String getText(DataRow record) {
        if (record == null || getField() == null || !record.hasValue(getField()))
            return "";
        return record.getDatetime(getField()).toString();
    }
}
