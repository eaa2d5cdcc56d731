package cn.cerc.mis.excel.output;

/** Stand-in for the framework's StringColumn (outside code): a column showing a field as text. */
public class StringColumn extends Column {

    public StringColumn() {
        super();
    }

    public StringColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public Object getValue() {
        return getRecord().getString(getCode());
    }
}
