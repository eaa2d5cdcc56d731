package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UIDiv (outside code): a div with its text and children. */
public class UIDiv extends UIComponent {
    private String text;

    public UIDiv() {
        this(null);
    }

    public UIDiv(UIComponent owner) {
        super(owner);
        setRootLabel("div");
    }

    @Override
    public UIDiv setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIDiv setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIDiv setCssProperty(String key, String value) {
        super.setCssProperty(key, value);
        return this;
    }

    public String getText() {
        return text;
    }

    /** The HTML text written before the children. */
    public UIDiv setText(String text) {
        this.text = text;
        return this;
    }

    public UIDiv setText(String format, Object... args) {
        this.text = String.format(format, args);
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
