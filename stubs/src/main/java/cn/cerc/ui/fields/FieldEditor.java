package cn.cerc.ui.fields;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the framework's grid cell editor (outside code): makes a grid column editable, with the page script called on change. */
public class FieldEditor {
    private String onUpdate;
    private final List<String> dataField = new ArrayList<>();

    public String getOnUpdate() {
        return onUpdate;
    }

    public FieldEditor setOnUpdate(String onUpdate) {
        this.onUpdate = onUpdate;
        return this;
    }

    /** Fields of the row written as data- attributes of the editor. */
    public List<String> getDataField() {
        return dataField;
    }
}
