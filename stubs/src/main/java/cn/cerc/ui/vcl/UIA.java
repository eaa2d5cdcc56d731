package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UIA (outside code): a link. */
public class UIA extends UIComponent {
    private String text;

    public UIA() {
        this(null);
    }

    public UIA(UIComponent owner) {
        super(owner);
        setRootLabel("a");
    }

    @Override
    public UIA setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIA setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIA setCssProperty(String key, String value) {
        super.setCssProperty(key, value);
        return this;
    }

    public String getText() {
        return text;
    }

    /** The HTML text written before the children. */
    public UIA setText(String text) {
        this.text = text;
        return this;
    }

    public UIA setText(String format, Object... args) {
        this.text = String.format(format, args);
        return this;
    }

    public String getHref() {
        return getCssProperty("href");
    }

    public UIA setHref(String href) {
        setCssProperty("href", href);
        return this;
    }

    public UIA setTarget(String target) {
        setCssProperty("target", target);
        return this;
    }

    public UIA setOnclick(String onclick) {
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
