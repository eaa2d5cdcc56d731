package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UILi (outside code): a list item. */
public class UILi extends UITextTag<UILi> {

    public UILi() {
        this(null);
    }

    public UILi(UIComponent owner) {
        super(owner, "li");
    }
}
