/*
 * A toolbar block of export links: a related-links block with CSS class sheetexporturl and default
 * caption 数据导出.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * 工具栏区块：导出链接
 */
public class UISheetExportUrl extends UISheetUrl {

    public UISheetExportUrl(UIComponent owner) {
        super(owner);
        setCssClass("sheetexporturl");
    }

    @Override
    protected String getDefaultCaption() {
        return "数据导出";
    }

}
