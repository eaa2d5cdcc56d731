package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrField;

/** Stand-in for the framework's date-range field of a search form (outside code): two inputs, from and to. */
public class FormDateRangeField extends SsrField<FormDateRangeField> {
    private final String field2;

    public FormDateRangeField(String title, String field, String field2) {
        super(title, field);
        this.field2 = field2;
    }

    public String getField2() {
        return field2;
    }

    @Override
    public List<String> fields() {
        List<String> result = super.fields();
        result.add(field2);
        return result;
    }

    @Override
    public void outputForm(HtmlWriter html, DataRow row) {
        html.print("<div class=\"vuiField\">");
        outputLabel(html);
        outputInput(html, row, getField());
        html.print("<span>～</span>");
        outputInput(html, row, field2);
        html.print("</div>");
    }
}
