/*
 * Renders a block with an optional title and a list of "name：value" lines in the order added.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * 信息区块：标题与若干“名称：内容”行
 */
public class UIMuiInfo extends UIComponent {
    private String title;
    /**
     * Each entry is a name and value pair; the list grows only through addLine.
     */
    private final List<String[]> lines = new ArrayList<>();

    public UIMuiInfo(UIComponent owner) {
        super(owner);
        setCssClass("muiInfo");
    }

    public UIMuiInfo addTitle(String title) {
        this.title = title;
        return this;
    }

    public UIMuiInfo addLine(String name, String value) {
        lines.add(new String[] { name, value });
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div");
        outputPropertys(html);
        html.println(">");
        // No title element is written when addTitle was never called.
        if (title != null)
            html.println("<div class=\"title\">%s</div>", escape(title));
        html.println("<ul>");
        // Both name and value are escaped; the full-width colon is added after the name.
        for (String[] line : lines)
            html.println("<li><span class=\"name\">%s：</span><span class=\"value\">%s</span></li>", escape(line[0]),
                    escape(line[1]));
        html.println("</ul>");
        html.println("</div>");
    }

}
