package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/** Stand-in for the framework's Block302 (outside code): a line with a title, a description and a link (getUrl). */
public class Block302 extends UIComponent {
    private String title = "";
    private String describe = "";
    private final UrlRecord url = new UrlRecord();

    public Block302(UIComponent owner) {
        super(owner);
    }

    public Block302 setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDescribe() {
        return describe;
    }

    /** HTML text. */
    public Block302 setDescribe(String describe) {
        this.describe = describe;
        return this;
    }

    public UrlRecord getUrl() {
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"block302\"");
        outputPropertys(html);
        html.print(">");
        if (url.getSite() != null)
            html.print("<a href=\"%s\">%s</a>", escape(url.getUrl()), escape(title));
        else
            html.print("<div class=\"title\">%s</div>", escape(title));
        html.print("<div class=\"describe\">%s</div>", describe);
        html.print("</div>");
    }
}
