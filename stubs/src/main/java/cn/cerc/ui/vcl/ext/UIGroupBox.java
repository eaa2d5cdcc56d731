package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UIGroupBox (outside code): a div that groups other components. */
public class UIGroupBox extends UIComponent {

    public UIGroupBox(UIComponent owner) {
        super(owner);
        setRootLabel("div");
    }

    @Override
    public UIGroupBox setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIGroupBox setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }
}
