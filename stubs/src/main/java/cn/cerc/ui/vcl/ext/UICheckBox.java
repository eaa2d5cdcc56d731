package cn.cerc.ui.vcl.ext;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UICheckBox (outside code): a checkbox named by its id. */
public class UICheckBox extends UIComponent {
    private String value;
    private boolean checked;

    public UICheckBox(UIComponent owner) {
        super(owner);
    }

    public UICheckBox setValue(String value) {
        this.value = value;
        return this;
    }

    public String getValue() {
        return value;
    }

    public UICheckBox setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    @Override
    public UICheckBox setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<input type=\"checkbox\"");
        if (getId() != null)
            html.print(" name=\"%s\"", escape(getId()));
        if (value != null)
            html.print(" value=\"%s\"", escape(value));
        if (checked)
            html.print(" checked");
        outputPropertys(html);
        html.print("/>");
    }
}
