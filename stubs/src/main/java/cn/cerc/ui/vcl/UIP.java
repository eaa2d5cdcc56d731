package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UIP (outside code): a paragraph. */
public class UIP extends UITextTag<UIP> {

    public UIP() {
        this(null);
    }

    public UIP(UIComponent owner) {
        super(owner, "p");
    }
}
