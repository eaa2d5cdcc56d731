package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UIUl (outside code): an unordered list. */
public class UIUl extends UIComponent {

    public UIUl() {
        this(null);
    }

    public UIUl(UIComponent owner) {
        super(owner);
        setRootLabel("ul");
    }

    @Override
    public UIUl setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIUl setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIUl setCssProperty(String key, String value) {
        super.setCssProperty(key, value);
        return this;
    }
}
