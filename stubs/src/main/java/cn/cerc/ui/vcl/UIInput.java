package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UIInput (outside code): an input element. */
public class UIInput extends UIComponent {
    private String name;
    private String value;
    private String inputType = "text";
    private String placeholder;
    private boolean checked;

    public UIInput(UIComponent owner) {
        super(owner);
    }

    public UIInput setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public UIInput setValue(String value) {
        this.value = value;
        return this;
    }

    public String getValue() {
        return value;
    }

    public UIInput setInputType(String inputType) {
        this.inputType = inputType;
        return this;
    }

    public UIInput setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public UIInput setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    @Override
    public UIInput setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIInput setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIInput setCssProperty(String key, String value) {
        super.setCssProperty(key, value);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<input type=\"%s\"", escape(inputType));
        if (name != null)
            html.print(" name=\"%s\"", escape(name));
        if (value != null)
            html.print(" value=\"%s\"", escape(value));
        if (placeholder != null)
            html.print(" placeholder=\"%s\"", escape(placeholder));
        if (checked)
            html.print(" checked");
        outputPropertys(html);
        html.print("/>");
    }
}
