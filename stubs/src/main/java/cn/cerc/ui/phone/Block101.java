package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UISpan;

/** Stand-in for the framework's Block101 (outside code): a line with a caption (getTitle) and a link (getUrl, captioned by its name). */
public class Block101 extends UIComponent {
    private final UISpan title = new UISpan();
    private final UrlRecord url = new UrlRecord();

    public Block101(UIComponent owner) {
        super(owner);
    }

    public UISpan getTitle() {
        return title;
    }

    public UrlRecord getUrl() {
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"block101\"");
        outputPropertys(html);
        html.print(">");
        title.output(html);
        if (url.getSite() != null)
            html.print(" <a href=\"%s\">%s</a>", escape(url.getUrl()), escape(url.getName() == null ? "" : url.getName()));
        html.print("</div>");
    }
}
