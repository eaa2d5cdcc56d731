package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

/** Stand-in for the framework's Block102 (outside code): a heading line (getTitle). */
public class Block102 extends UIComponent {
    private final UISpan title = new UISpan();

    public Block102(UIComponent owner) {
        super(owner);
    }

    public UISpan getTitle() {
        return title;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"block102\"");
        outputPropertys(html);
        html.print(">");
        title.output(html);
        html.print("</div>");
    }
}
