package cn.cerc.ui.ssr.grid;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.ssr.core.SsrField;

/** Stand-in for the framework's date column of a VuiGrid (outside code): yyyy-MM-dd. */
public class GridDateField extends SsrField<GridDateField> {

    public GridDateField(String title, String field, int width) {
        super(title, field, width);
        option("align", "center");
    }

    @Override
    protected String getValueText(DataRow row) {
        if (row == null || getField() == null || !row.hasValue(getField()))
            return "";
        return row.getFastDate(getField()).getDate();
    }
}
