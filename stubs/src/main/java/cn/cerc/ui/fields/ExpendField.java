package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's ExpendField (outside code): a column that marks the row's further details (the grid's expender line). */
public class ExpendField extends AbstractField {

    public ExpendField(UIComponent owner) {
        this(owner, "", "_expend_", 2);
    }

    public ExpendField(UIComponent owner, String name, String field) {
        this(owner, name, field, 2);
    }

    public ExpendField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setReadonly(true);
    }

    @Override
    public String getText(DataRow record) {
        if (getValue() != null)
            return getValue();
        return super.getText(record);
    }
}
