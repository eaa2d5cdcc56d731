package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/** Stand-in for the framework's Block118 (outside code): a line with a text on the left and links on the right. */
public class Block118 extends UIComponent {
    private String leftText = "";
    private final List<UrlRecord> urls = new ArrayList<>();

    public Block118(UIComponent owner) {
        super(owner);
    }

    public Block118 setLeftText(String leftText) {
        this.leftText = leftText;
        return this;
    }

    public UrlRecord addUrl() {
        UrlRecord url = new UrlRecord();
        urls.add(url);
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"block118\"");
        outputPropertys(html);
        html.print(">");
        html.print("<span class=\"left\">%s</span>", leftText);
        for (UrlRecord url : urls)
            html.print(" <a href=\"%s\">%s</a>", escape(url.getUrl()), escape(url.getName() == null ? "" : url.getName()));
        html.print("</div>");
    }
}
