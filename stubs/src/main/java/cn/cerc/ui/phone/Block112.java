package cn.cerc.ui.phone;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's Block112 (outside code): a line with a text on the left and one on the right. */
public class Block112 extends UIComponent {
    private String leftText = "";
    private String rightText = "";

    public Block112(UIComponent owner) {
        super(owner);
    }

    public Block112 setLeftText(String leftText) {
        this.leftText = leftText;
        return this;
    }

    public Block112 setRightText(String rightText) {
        this.rightText = rightText;
        return this;
    }

    public Block112 setRightText(String format, Object... args) {
        this.rightText = String.format(format, args);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"block112\"");
        outputPropertys(html);
        html.print(">");
        html.print("<span class=\"left\">%s</span><span class=\"right\">%s</span>", leftText, rightText);
        html.print("</div>");
    }
}
