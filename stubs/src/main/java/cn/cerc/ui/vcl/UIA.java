package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UIA (outside code): a link. */
public class UIA extends UITextTag<UIA> {

    public UIA() {
        this(null);
    }

    public UIA(UIComponent owner) {
        super(owner, "a");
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
}
