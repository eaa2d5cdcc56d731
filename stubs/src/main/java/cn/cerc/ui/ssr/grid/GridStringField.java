package cn.cerc.ui.ssr.grid;

import cn.cerc.ui.ssr.core.SsrField;

/** Stand-in for the framework's text column of a VuiGrid (outside code). */
public class GridStringField extends SsrField<GridStringField> {

    public GridStringField(String title, String field, int width) {
        super(title, field, width);
    }
}
