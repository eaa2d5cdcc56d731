package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's UIText (outside code): HTML text written as it is. */
public class UIText extends UIComponent {
    private String text;

    public UIText() {
        super();
    }

    public UIText(UIComponent owner) {
        super(owner);
    }

    public String getText() {
        return text;
    }

    public UIText setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (isVisible() && text != null)
            html.print(text);
    }
}
