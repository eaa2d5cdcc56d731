package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's CustomField (outside code): a column whose text comes only from createText. */
public class CustomField extends AbstractField {

    public CustomField(UIComponent owner, String name, int width) {
        super(owner, name, "_custom_", width);
        setReadonly(true);
    }

    @Override
    public boolean isEditable() {
        return false;
    }
}
