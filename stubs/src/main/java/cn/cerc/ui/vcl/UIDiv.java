package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UIDiv (outside code): a div with its text and children. */
public class UIDiv extends UITextTag<UIDiv> {

    public UIDiv() {
        this(null);
    }

    public UIDiv(UIComponent owner) {
        super(owner, "div");
    }
}
