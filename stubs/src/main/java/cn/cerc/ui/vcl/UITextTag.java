package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * Stand-in part of the framework's simple tags (outside code): an element of the given tag with
 * its text and children; the setters hand back the tag itself.
 */
public abstract class UITextTag<T extends UITextTag<T>> extends UIComponent {
    private String text;

    protected UITextTag(UIComponent owner, String tag) {
        super(owner);
        setRootLabel(tag);
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    @Override
    public T setId(String id) {
        super.setId(id);
        return self();
    }

    @Override
    public T setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return self();
    }

    @Override
    public T setCssProperty(String key, String value) {
        super.setCssProperty(key, value);
        return self();
    }

    public String getText() {
        return text;
    }

    /** The HTML text written before the children. */
    public T setText(String text) {
        this.text = text;
        return self();
    }

    public T setText(String format, Object... args) {
        this.text = String.format(format, args);
        return self();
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
