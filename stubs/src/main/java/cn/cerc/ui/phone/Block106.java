package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

/** Stand-in for the framework's Block106 (outside code): a line of text (getContent). */
public class Block106 extends UIComponent {
    private final UISpan content = new UISpan();

    public Block106(UIComponent owner) {
        super(owner);
    }

    public UISpan getContent() {
        return content;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"block106\"");
        outputPropertys(html);
        html.print(">");
        content.output(html);
        html.print("</div>");
    }
}
