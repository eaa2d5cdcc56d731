/*
 * Shows the linked partner's name; when the row's vineField is not empty, appends a [互联] tag whose
 * tooltip is that value.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * 往来对象栏位：显示名称（可链接），对方已开通互联帐套时另加互联标记
 */
public class LinkBothField extends AbstractField {
    private final String vineField;

    public LinkBothField(UIComponent owner, String name, String field, String vineField) {
        super(owner, name, field, 6);
        this.vineField = vineField;
    }

    public String getVineField() {
        return vineField;
    }

    @Override
    public String getCellText() {
        String text = super.getCellText();
        DataRow row = getRecord();
        // A null record or an empty vineField leaves the base text unchanged.
        if (row != null && !"".equals(row.getString(vineField))) {
            text = text + String.format("<span class=\"vine\" title=\"互联帐套：%s\">[互联]</span>",
                    escape(row.getString(vineField)));
        }
        return text;
    }

}
