package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UILabel (outside code): a label of an input. */
public class UILabel extends UITextTag<UILabel> {

    public UILabel() {
        this(null);
    }

    public UILabel(UIComponent owner) {
        super(owner, "label");
    }

    public UILabel setFor(String id) {
        setCssProperty("for", id);
        return this;
    }
}
