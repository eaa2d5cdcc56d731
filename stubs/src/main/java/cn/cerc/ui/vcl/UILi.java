package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UILi (outside code): a list item. */
public class UILi extends UIComponent {
    private String text;

    public UILi() {
        this(null);
    }

    public UILi(UIComponent owner) {
        super(owner);
        setRootLabel("li");
    }

    @Override
    public UILi setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UILi setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UILi setCssProperty(String key, String value) {
        super.setCssProperty(key, value);
        return this;
    }

    public String getText() {
        return text;
    }

    /** The HTML text written before the children. */
    public UILi setText(String text) {
        this.text = text;
        return this;
    }

    public UILi setText(String format, Object... args) {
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
