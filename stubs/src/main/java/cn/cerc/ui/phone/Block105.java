package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

/** Stand-in for the framework's Block105 (outside code): a totals line (getTitle). */
public class Block105 extends UIComponent {
    private final UISpan title = new UISpan();

    public Block105(UIComponent owner) {
        super(owner);
    }

    public UISpan getTitle() {
        return title;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"block105\"");
        outputPropertys(html);
        html.print(">");
        title.output(html);
        html.print("</div>");
    }
}
