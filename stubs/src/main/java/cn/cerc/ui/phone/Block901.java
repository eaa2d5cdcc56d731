package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's Block901 (outside code): lines of notes. */
public class Block901 extends UIComponent {
    private final List<String> lines = new ArrayList<>();

    public Block901(UIComponent owner) {
        super(owner);
    }

    public Block901 addLine(String line) {
        lines.add(line);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"block901\"");
        outputPropertys(html);
        html.print(">");
        for (String line : lines)
            html.print("<p>%s</p>", escape(line));
        html.print("</div>");
    }
}
