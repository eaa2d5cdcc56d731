package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrField;

/**
 * Stand-in for the framework's FormCodeNameField (outside code): a code chosen through a dialog;
 * the form posts the code (codeField) in a hidden input and shows its name (nameField, the code
 * field followed by "_name").
 */
public class FormCodeNameField extends SsrField<FormCodeNameField> {

    public FormCodeNameField(String title, String field, String... dialog) {
        super(title, field);
        dialog(dialog);
    }

    public String codeField() {
        return getField();
    }

    public String nameField() {
        return getField() + "_name";
    }

    @Override
    public List<String> fields() {
        List<String> result = super.fields();
        result.add(nameField());
        return result;
    }

    @Override
    public void outputForm(HtmlWriter html, DataRow row) {
        String code = row == null ? "" : row.getString(codeField());
        String name = row == null ? "" : row.getString(nameField());
        html.print("<div class=\"vuiField\">");
        outputLabel(html);
        html.print("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\"/>", UIComponent.escape(codeField()),
                UIComponent.escape(codeField()), UIComponent.escape(code));
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"", UIComponent.escape(nameField()),
                UIComponent.escape(nameField()), UIComponent.escape(name.isEmpty() ? code : name));
        outputInputOptions(html);
        html.print("/>");
        outputDialog(html, codeField() + "," + nameField());
        html.print("</div>");
    }
}
