package cn.cerc.ui.fields;

import java.text.DecimalFormat;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's DoubleField (outside code): a number column or number input, right-aligned. */
public class DoubleField extends AbstractField {
    private String format = "0.####";

    public DoubleField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public DoubleField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setAlign("right");
    }

    public String getFormat() {
        return format;
    }

    /** A java.text.DecimalFormat pattern such as "0.00". */
    public DoubleField setFormat(String format) {
        this.format = format;
        return this;
    }

    @Override
    public String getText(DataRow record) {
        if (record == null || getField() == null || !record.exists(getField()))
            return "";
        return new DecimalFormat(format).format(record.getDouble(getField()));
    }

    @Override
    protected String getInputValue(DataRow record) {
        if (record == null || getField() == null || !record.exists(getField()))
            return super.getInputValue(record);
        return new DecimalFormat(format).format(record.getDouble(getField()));
    }
}
