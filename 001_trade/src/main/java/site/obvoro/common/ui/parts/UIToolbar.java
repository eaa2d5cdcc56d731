/*
 * Renders the toolbar as an aside element that wraps its child blocks in the order they are held.
 * Nothing is written when the toolbar is hidden. getSheetHelp reuses the first help block found
 * among the children, so repeated calls need not add duplicates.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 工具栏：放置操作说明、相关链接、数据合计与导出等区块
 */
public class UIToolbar extends UIComponent {

    public UIToolbar() {
        super();
        setCssClass("toolbar");
    }

    public UIToolbar(UIComponent owner) {
        super(owner);
        setCssClass("toolbar");
    }

    /**
     * 取工具栏的操作说明区块，没有时新建
     */
    public UISheetHelp getSheetHelp() {
        // Returns the first help block among the children; when there is none, it builds a new one
        // with the toolbar passed as its owner.
        for (UIComponent item : this) {
            if (item instanceof UISheetHelp)
                return (UISheetHelp) item;
        }
        return new UISheetHelp(this);
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<aside");
        outputPropertys(html);
        html.println(">");
        for (UIComponent item : this)
            item.output(html);
        html.println("</aside>");
    }

}
