package cn.cerc.ui.ssr.grid;

import java.text.DecimalFormat;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.ssr.core.SsrField;

/** Stand-in for the framework's number column of a VuiGrid (outside code): right-aligned, formatted by formatStyle. */
public class GridNumberField extends SsrField<GridNumberField> {

    public GridNumberField(String title, String field, int width) {
        super(title, field, width);
        option("align", "right");
    }

    @Override
    protected String getValueText(DataRow row) {
        if (row == null || getField() == null || !getMap().isEmpty() || !getList().isEmpty())
            return super.getValueText(row);
        if (!row.hasValue(getField()))
            return "";
        String format = getOption("formatStyle");
        return new DecimalFormat(format == null ? "0.####" : format).format(row.getDouble(getField()));
    }
}
