package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's DateField (outside code): a date column (yyyy-MM-dd) or date input. */
public class DateField extends AbstractField {

    public DateField(UIComponent owner, String name, String field) {
        this(owner, name, field, 5);
    }

    public DateField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setAlign("center");
    }

    /** The date of the current row, null when it is empty. */
    public FastDate getDate() {
        DataRow row = getRecord();
        if (row == null || !row.hasValue(getField()))
            return null;
        return row.getFastDate(getField());
    }

    @Override
    public String getText(DataRow record) {
        if (record == null || getField() == null || !record.hasValue(getField()))
            return "";
        return record.getFastDate(getField()).toString();
    }

    @Override
    protected String getInputValue(DataRow record) {
        if (record == null || getField() == null || !record.hasValue(getField()))
            return super.getInputValue(record);
        return record.getFastDate(getField()).toString();
    }
}
