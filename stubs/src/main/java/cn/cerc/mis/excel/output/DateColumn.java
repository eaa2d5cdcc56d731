package cn.cerc.mis.excel.output;

import cn.cerc.db.core.Datetime;

/** Stand-in for the framework's DateColumn (outside code): a column showing a field as a date, yyyy-MM-dd. */
public class DateColumn extends Column {

    public DateColumn() {
        super();
    }

    public DateColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public Object getValue() {
        if (!getRecord().hasValue(getCode()))
            return "";
        Datetime value = getRecord().getDatetime(getCode());
        return value == null || value.isEmpty() ? "" : value.getDate();
    }
}
