package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UIP (outside code): a paragraph. */
public class UIP extends UIComponent {
    private String text;

    public UIP() {
        this(null);
    }

    public UIP(UIComponent owner) {
        super(owner);
        setRootLabel("p");
    }

    @Override
    public UIP setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIP setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIP setCssProperty(String key, String value) {
        super.setCssProperty(key, value);
        return this;
    }

    public String getText() {
        return text;
    }

    /** The HTML text written before the children. */
    public UIP setText(String text) {
        this.text = text;
        return this;
    }

    public UIP setText(String format, Object... args) {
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
