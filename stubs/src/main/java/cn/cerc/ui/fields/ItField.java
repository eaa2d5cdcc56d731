package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's ItField (outside code): the row-number column of a grid. */
public class ItField extends AbstractField {

    public ItField(UIComponent owner) {
        super(owner, "序", "_it_", 2);
        setAlign("center");
        setReadonly(true);
    }

    @Override
    public String getText(DataRow record) {
        if (record == null || record.dataSet() == null)
            return "";
        if (record.dataSet().current() == record)
            return String.valueOf(record.dataSet().recNo());
        return String.valueOf(record.dataSet().records().indexOf(record) + 1);
    }

    @Override
    public boolean isEditable() {
        return false;
    }
}
