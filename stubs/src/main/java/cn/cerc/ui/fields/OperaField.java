package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's OperaField (outside code): the action column of a grid, a link with a fixed caption. */
public class OperaField extends AbstractField {

    public OperaField(UIComponent owner) {
        this(owner, "操作", 3);
    }

    public OperaField(UIComponent owner, String name, int width) {
        super(owner, name, "_opera_", width);
        setValue("内容");
        setAlign("center");
        setReadonly(true);
    }

    @Override
    public String getText(DataRow record) {
        return getValue() == null ? "" : getValue();
    }

    @Override
    public boolean isEditable() {
        return false;
    }
}
