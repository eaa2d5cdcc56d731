/*
 * Shows a bill number as a link to the detail page of its bill type. The type is taken from the
 * letter prefix of the number, and the link carries tbNo and, when set, the line number. A custom
 * url or text builder falls back to the base rendering.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;

import site.obvoro.common.core.ITBConfig;
import site.obvoro.common.core.TBType;

/**
 * 单据编号栏位：链接到该类单据的明细页面（按单号的字母前缀确定单别），可带单序
 */
public class TBLinkField extends AbstractField {
    /**
     * Field holding the line number; null when not given.
     */
    private String itField;

    public TBLinkField(UIComponent owner, String name, String field) {
        super(owner, name, field, 5);
    }

    public TBLinkField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public TBLinkField(UIComponent owner, String name, String field, String itField) {
        super(owner, name, field, 5);
        this.itField = itField;
    }

    /**
     * 单号的字母前缀，即单别，如 OD2401010001 为 OD
     */
    private static String getTB(String tbNo) {
        // Counts leading letters; e.g. OD2401010001 gives OD, and a number starting with a digit
        // gives an empty prefix.
        int i = 0;
        while (i < tbNo.length() && Character.isLetter(tbNo.charAt(i)))
            i++;
        return tbNo.substring(0, i);
    }

    /**
     * 将链接指向所给单别的明细页面
     */
    public static UrlRecord buildUrl(UrlRecord url, ITBConfig tb) {
        // The site is the type's detail url; the caller adds parameters.
        url.setSite(tb.detailUrl());
        return url;
    }

    /**
     * 栏位的角色，供页面脚本识别
     */
    public TBLinkField setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    @Override
    public String getCellText() {
        DataRow row = getRecord();
        // A custom builder or a missing record hands rendering to the base field.
        if (getBuildUrl() != null || getBuildText() != null || row == null)
            return super.getCellText();
        String tbNo = row.getString(getField());
        String text = escape(tbNo);
        if ("".equals(tbNo))
            return text;
        UrlRecord url = buildUrl(new UrlRecord(), TBType.of(getTB(tbNo)));
        // An empty detail url shows the number as plain text.
        if ("".equals(url.getSite()))
            return text;
        url.putParam("tbNo", tbNo);
        // The line is added only when itField is set and present in the row.
        if (itField != null && row.exists(itField))
            url.putParam("it", row.getString(itField));
        // The built url and the number are both escaped before going into the link.
        return String.format("<a href=\"%s\">%s</a>", escape(url.getUrl()), text);
    }

}
