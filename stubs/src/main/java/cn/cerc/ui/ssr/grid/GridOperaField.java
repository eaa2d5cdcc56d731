package cn.cerc.ui.ssr.grid;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.ssr.core.SsrField;

/** Stand-in for the framework's action column of a VuiGrid (outside code): a link ("url" callback) captioned "内容" unless text(...) says otherwise. */
public class GridOperaField extends SsrField<GridOperaField> {

    public GridOperaField(int width) {
        super("操作", "_opera_", width);
        option("align", "center");
    }

    @Override
    protected String getValueText(DataRow row) {
        String text = getOption("text");
        return text == null ? "内容" : text;
    }
}
