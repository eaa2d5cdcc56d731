/*
 * Renders a div with the noData class and a fixed message that no matching data was found, and
 * writes nothing while hidden.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 查无数据时的提示
 */
public class UINoData extends UIComponent {

    public UINoData(UIComponent owner) {
        super(owner);
        setCssClass("noData");
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div");
        outputPropertys(html);
        html.println(">没有找到符合条件的数据</div>");
    }

}
