package cn.cerc.mis.excel.output;

/** Stand-in for the framework's NumberColumn (outside code): a column showing a field as a number (a Double). */
public class NumberColumn extends Column {

    public NumberColumn() {
        super();
    }

    public NumberColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public Object getValue() {
        return getRecord().getDouble(getCode());
    }
}
