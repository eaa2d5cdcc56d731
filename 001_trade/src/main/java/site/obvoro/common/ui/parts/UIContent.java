/*
 * Page content area: a div with the content class that wraps each child's output in order, and
 * prints nothing while hidden.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 页面的内容区
 */
public class UIContent extends UIComponent {

    public UIContent() {
        super();
        setCssClass("content");
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div");
        outputPropertys(html);
        html.println(">");
        for (UIComponent item : this)
            item.output(html);
        html.println("</div>");
    }

}
