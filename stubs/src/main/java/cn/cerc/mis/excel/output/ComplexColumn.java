package cn.cerc.mis.excel.output;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's ComplexColumn (outside code): one column showing several fields joined by a
 * space, such as Desc_ and Spec_; its code is the field codes run together (Desc_Spec_).
 */
public class ComplexColumn extends Column {
    private final String[] fields;

    public ComplexColumn(String[] fields, String name, int width) {
        super(String.join("", fields), name, width);
        this.fields = fields;
    }

    public String[] getFields() {
        return fields;
    }

    @Override
    public Object getValue() {
        List<String> items = new ArrayList<>();
        for (String field : fields) {
            String value = getRecord().getString(field);
            if (value != null && !value.isEmpty())
                items.add(value);
        }
        return String.join(" ", items);
    }
}
