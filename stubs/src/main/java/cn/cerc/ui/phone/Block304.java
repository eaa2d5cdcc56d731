package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's Block304 (outside code): a log line: a title (time) and a description. */
public class Block304 extends UIComponent {
    private String title = "";
    private String describe = "";

    public Block304(UIComponent owner) {
        super(owner);
    }

    public Block304 setTitle(String title) {
        this.title = title;
        return this;
    }

    public Block304 setDescribe(String describe) {
        this.describe = describe;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"block304\"");
        outputPropertys(html);
        html.print(">");
        html.print("<div class=\"title\">%s</div><div class=\"describe\">%s</div>", escape(title), escape(describe));
        html.print("</div>");
    }
}
