package cn.cerc.ui.ssr.grid;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.ssr.core.SsrField;

/** Stand-in for the framework's row-number column of a VuiGrid (outside code); with sum() its sum line cell reads "合计". */
public class GridItField extends SsrField<GridItField> {

    public GridItField() {
        super("序", "_it_", 2);
        option("align", "center");
    }

    @Override
    protected String getValueText(DataRow row) {
        if (row == null || row.dataSet() == null)
            return "";
        return String.valueOf(row.dataSet().recNo());
    }
}
