/*
 * Status badge labels taken from the TBStatusEnum constant names, by ordinal.
 */
package site.obvoro.common.ui;

import cn.cerc.ui.core.UIComponent;

import site.obvoro.common.TBStatusEnum;

/**
 * 新式单据（状态取 TBStatusEnum 的序号）的单据编号栏位
 */
public class TBNoFieldNew extends TBNoField {

    public TBNoFieldNew(UIComponent owner, String name, String field, String statusField) {
        super(owner, name, field, statusField);
    }

    @Override
    protected String getStatusText(int status) {
        // The 已生效 status shows no badge.
        if (status == TBStatusEnum.已生效.ordinal())
            return "";
        TBStatusEnum[] items = TBStatusEnum.values();
        // A negative value, or one past the last constant, gives an empty title and so no badge.
        return status >= 0 && status < items.length ? items[status].name() : "";
    }

}
