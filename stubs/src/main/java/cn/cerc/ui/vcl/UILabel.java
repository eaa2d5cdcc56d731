package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UILabel (outside code): a label of an input. */
public class UILabel extends UIComponent {
    private String text;

    public UILabel() {
        this(null);
    }

    public UILabel(UIComponent owner) {
        super(owner);
        setRootLabel("label");
    }

    @Override
    public UILabel setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UILabel setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UILabel setCssProperty(String key, String value) {
        super.setCssProperty(key, value);
        return this;
    }

    public String getText() {
        return text;
    }

    /** The HTML text written before the children. */
    public UILabel setText(String text) {
        this.text = text;
        return this;
    }

    public UILabel setText(String format, Object... args) {
        this.text = String.format(format, args);
        return this;
    }

    public UILabel setFor(String id) {
        setCssProperty("for", id);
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
