/*
 * A toolbar block of totals or bill details with CSS class sheetline and default caption 数据合计.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * 工具栏区块：数据合计或单据信息
 */
public class UISheetLine extends UISheet {

    public UISheetLine(UIComponent owner) {
        super(owner);
        setCssClass("sheetline");
    }

    @Override
    protected String getDefaultCaption() {
        return "数据合计";
    }

}
