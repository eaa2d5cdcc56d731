package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UISpan (outside code): a span with its text and children. */
public class UISpan extends UIComponent {
    private String text;

    public UISpan() {
        this(null);
    }

    public UISpan(UIComponent owner) {
        super(owner);
        setRootLabel("span");
    }

    @Override
    public UISpan setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UISpan setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UISpan setCssProperty(String key, String value) {
        super.setCssProperty(key, value);
        return this;
    }

    public String getText() {
        return text;
    }

    /** The HTML text written before the children. */
    public UISpan setText(String text) {
        this.text = text;
        return this;
    }

    public UISpan setText(String format, Object... args) {
        this.text = String.format(format, args);
        return this;
    }

    public UISpan setRole(String role) {
        setCssProperty("role", role);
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
