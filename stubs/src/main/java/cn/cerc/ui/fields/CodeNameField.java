package cn.cerc.ui.fields;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * Stand-in for the framework's CodeNameField (outside code): a code with its name. A grid shows the
 * name; a form keeps the code in a hidden input and shows the name, chosen through the dialog.
 */
public class CodeNameField extends AbstractField {
    private String nameField;

    public CodeNameField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public CodeNameField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public String getNameField() {
        return nameField != null ? nameField : getField() + "_name";
    }

    public CodeNameField setNameField(String nameField) {
        this.nameField = nameField;
        return this;
    }

    @Override
    public CodeNameField setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        return this;
    }

    @Override
    public CodeNameField setDialog(String dialog) {
        super.setDialog(dialog);
        return this;
    }

    @Override
    public CodeNameField setDialog(String dialog, String... params) {
        super.setDialog(dialog, params);
        return this;
    }

    @Override
    public CodeNameField setPlaceholder(String placeholder) {
        super.setPlaceholder(placeholder);
        return this;
    }

    @Override
    public String getText(DataRow record) {
        if (record == null)
            return "";
        String text = record.getString(getNameField());
        return text.isEmpty() ? record.getString(getField()) : text;
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record) {
        html.print("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\"/>", escape(getInputId()), escape(getField()),
                escape(getInputValue(record)));
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"", escape(getNameField()),
                escape(getNameField()), escape(record == null ? "" : record.getString(getNameField())));
        outputInputPropertys(html);
        html.print("/>");
        outputDialog(html, getField() + "," + getNameField());
    }

    @Override
    public boolean readValue(HttpServletRequest request, DataRow record) {
        boolean result = super.readValue(request, record);
        String name = request.getParameter(getNameField());
        if (name != null && record != null)
            record.setValue(getNameField(), name);
        return result;
    }
}
