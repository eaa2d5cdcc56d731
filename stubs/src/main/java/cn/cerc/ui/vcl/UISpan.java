package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UISpan (outside code): a span with its text and children. */
public class UISpan extends UITextTag<UISpan> {

    public UISpan() {
        this(null);
    }

    public UISpan(UIComponent owner) {
        super(owner, "span");
    }

    public UISpan setRole(String role) {
        setCssProperty("role", role);
        return this;
    }
}
