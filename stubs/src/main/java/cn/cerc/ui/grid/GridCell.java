package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.fields.AbstractField;

/** Stand-in for the framework's grid cell (outside code): one td of a grid line, holding one or more fields. */
public class GridCell {
    private int colSpan = 1;
    private final List<AbstractField> fields = new ArrayList<>();

    public int getColSpan() {
        return colSpan;
    }

    public GridCell setColSpan(int colSpan) {
        this.colSpan = colSpan;
        return this;
    }

    public List<AbstractField> getFields() {
        return fields;
    }
}
