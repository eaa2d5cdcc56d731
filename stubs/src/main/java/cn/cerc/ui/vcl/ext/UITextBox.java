package cn.cerc.ui.vcl.ext;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UITextBox (outside code): an input of a given type (text, hidden, file...). */
public class UITextBox extends UIComponent {
    private String type = "text";
    private String name;
    private String value;

    public UITextBox(UIComponent owner) {
        super(owner);
    }

    public UITextBox setType(String type) {
        this.type = type;
        return this;
    }

    public UITextBox setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public UITextBox setValue(String value) {
        this.value = value;
        return this;
    }

    public String getValue() {
        return value;
    }

    @Override
    public UITextBox setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<input type=\"%s\"", escape(type));
        if (name != null)
            html.print(" name=\"%s\"", escape(name));
        if (value != null)
            html.print(" value=\"%s\"", escape(value));
        outputPropertys(html);
        html.print("/>");
    }
}
