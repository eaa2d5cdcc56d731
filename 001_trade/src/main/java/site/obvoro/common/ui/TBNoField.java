/*
 * Bill number link followed by a status badge taken from statusField.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

/**
 * 单据编号栏位：链接到单据明细，并标示其状态（-1 作废，0 草稿，1 生效，2 签核中）
 */
public class TBNoField extends TBLinkField {
    /**
     * Field holding the bill status; rows without it get no badge.
     */
    private final String statusField;

    public TBNoField(UIComponent owner, String name, String field, String statusField) {
        super(owner, name, field);
        this.statusField = statusField;
    }

    public TBNoField(UIComponent owner, String name, String field, String statusField, int width) {
        super(owner, name, field, width);
        this.statusField = statusField;
    }

    public String getStatusField() {
        return statusField;
    }

    /**
     * Status 1 returns an empty string, as does any other unlisted value, so only void, draft and
     * in-signing rows get a badge.
     */
    protected String getStatusText(int status) {
        switch (status) {
        case -1:
            return "作废";
        case 0:
            return "草稿";
        case 2:
            return "签核中";
        default:
            return "";
        }
    }

    @Override
    public String getCellText() {
        String text = super.getCellText();
        DataRow row = getRecord();
        if (row == null || !row.exists(statusField))
            return text;
        int status = row.getInt(statusField);
        String title = getStatusText(status);
        // An empty title means no badge; e.g. status 1 shows just the link.
        if ("".equals(title))
            return text;
        // The numeric status goes into the CSS class, e.g. status -1 gives tbStatus status-1.
        return text + String.format("<span class=\"tbStatus status%d\">%s</span>", status, escape(title));
    }

}
