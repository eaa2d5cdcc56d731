package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UIButton (outside code): a button that submits its name and value, or runs its onclick script. */
public class UIButton extends UITextTag<UIButton> {

    public UIButton() {
        this(null);
    }

    public UIButton(UIComponent owner) {
        super(owner, "button");
    }

    public UIButton setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    public UIButton setValue(String value) {
        setCssProperty("value", value);
        return this;
    }

    /** "submit", "button" or "reset". */
    public UIButton setType(String type) {
        setCssProperty("type", type);
        return this;
    }

    public UIButton setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }
}
