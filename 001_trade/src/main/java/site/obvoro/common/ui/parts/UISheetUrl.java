/*
 * A toolbar block of related links with CSS class sheeturl and default caption 相关操作.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * 工具栏区块：相关链接
 */
public class UISheetUrl extends UISheet {

    public UISheetUrl(UIComponent owner) {
        super(owner);
        setCssClass("sheeturl");
    }

    @Override
    protected String getDefaultCaption() {
        return "相关操作";
    }

}
