/*
 * A toolbar block of operating hints with CSS class sheethelp and default caption 操作提示.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * 工具栏区块：操作说明
 */
public class UISheetHelp extends UISheet {

    public UISheetHelp(UIComponent owner) {
        super(owner);
        setCssClass("sheethelp");
    }

    @Override
    protected String getDefaultCaption() {
        return "操作提示";
    }

}
