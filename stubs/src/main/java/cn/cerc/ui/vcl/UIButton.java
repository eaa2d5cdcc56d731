package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UIButton (outside code): a button that submits its name and value, or runs its onclick script. */
public class UIButton extends UIComponent {
    private String text;

    public UIButton() {
        this(null);
    }

    public UIButton(UIComponent owner) {
        super(owner);
        setRootLabel("button");
    }

    @Override
    public UIButton setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIButton setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIButton setCssProperty(String key, String value) {
        super.setCssProperty(key, value);
        return this;
    }

    public String getText() {
        return text;
    }

    /** The HTML text written before the children. */
    public UIButton setText(String text) {
        this.text = text;
        return this;
    }

    public UIButton setText(String format, Object... args) {
        this.text = String.format(format, args);
        return this;
    }

    public UIButton setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    public UIButton setValue(String value) {
        setCssProperty("value", value);
        return this;
    }

    /** "submit", "button" or "reset". */
    public UIButton setType(String type) {
        setCssProperty("type", type);
        return this;
    }

    public UIButton setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        beginOutput(html);
        if (text != null)
            html.print(text);
        for (UIComponent item : getComponents())
            item.output(html);
        endOutput(html);
    }
}
