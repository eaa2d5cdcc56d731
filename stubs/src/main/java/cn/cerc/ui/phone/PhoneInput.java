package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's input of a phone block (outside code): an input, or a textarea when given rows or a text. */
public class PhoneInput extends UIComponent {
    private String name;
    private String value;
    private String placeholder;
    private String oninput;
    private boolean autofocus;
    private boolean readonly;
    private boolean required;
    private int rows;

    public PhoneInput() {
        super();
    }

    @Override
    public PhoneInput setId(String id) {
        super.setId(id);
        return this;
    }

    public String getName() {
        return name;
    }

    public PhoneInput setName(String name) {
        this.name = name;
        return this;
    }

    public String getValue() {
        return value;
    }

    public PhoneInput setValue(String value) {
        this.value = value;
        return this;
    }

    /** The text of a textarea. */
    public PhoneInput setText(String text) {
        this.value = text;
        if (rows == 0)
            rows = 2;
        return this;
    }

    public PhoneInput setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public PhoneInput setOninput(String oninput) {
        this.oninput = oninput;
        return this;
    }

    public PhoneInput setAutofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public PhoneInput setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public PhoneInput setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public PhoneInput setRows(int rows) {
        this.rows = rows;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print(rows > 0 ? "<textarea rows=\"%d\"" : "<input type=\"text\"", rows);
        if (name != null)
            html.print(" name=\"%s\"", escape(name));
        if (rows == 0 && value != null)
            html.print(" value=\"%s\"", escape(value));
        if (placeholder != null)
            html.print(" placeholder=\"%s\"", escape(placeholder));
        if (oninput != null)
            html.print(" oninput=\"%s\"", escape(oninput));
        if (autofocus)
            html.print(" autofocus");
        if (readonly)
            html.print(" readonly");
        if (required)
            html.print(" required");
        outputPropertys(html);
        if (rows > 0)
            html.print(">%s</textarea>", escape(value));
        else
            html.print("/>");
    }
}
