/*
 * Builds display fields for cards and grids. Custom-string fields take their HTML from a supplier.
 * CommonBlock fields compute their text from the current row through a function. The shared
 * helpers getDescSpec, getTBLink and getStatusText turn raw values into a product description, a
 * link to a bill's detail page, or a status badge. Values taken from rows are escaped before they
 * go into the HTML.
 */
package site.obvoro.common.ui.style;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.ssr.block.BlockStringField;
import cn.cerc.ui.ssr.core.SsrField;

import java.util.function.Function;
import java.util.function.Supplier;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;

/**
 * 卡片（VuiChunk）的常用格式：自定内容、品名规格、单号、人员
 */
public class SsrChunkStyleCommon {

    /**
     * 显示由 value 逐行给出的 HTML
     */
    public BlockStringField getCustomString(String title, String field, Supplier<String> value) {
        return new BlockStringField(title, field).value(value);
    }

    /**
     * 独占一行，显示由 value 逐行给出的 HTML
     */
    public BlockStringField getCustomRowString(String title, String field, Supplier<String> value) {
        return new BlockStringField(title, field).value(value).option("row", "true");
    }

    /**
     * 品名规格：取当前行的品名（Desc_）与规格（Spec_），都没有时显示商品编号
     */
    public CommonBlock getDescSpecField(DataSet dataSet, String field) {
        // The same field name serves as the block field and as the part-code fallback.
        return getDescSpecField(dataSet, "品名规格", field, field);
    }

    /**
     * 品名规格：取当前行的品名与规格（可由 descField、specField 另指栏位），都没有时显示 partCodeField 的商品编号
     */
    public CommonBlock getDescSpecField(DataSet dataSet, String title, String field, String partCodeField) {
        CommonBlock block = new CommonBlock(title, field);
        // The block's desc and spec fields are read when the cell is rendered, not when it is
        // built, so a later descField or specField call on the returned block still takes effect.
        block.text(row -> UIComponent.escape(getDescSpec(row, block.getDescField(), block.getSpecField(), partCodeField)));
        return block;
    }

    /**
     * 单号：链接由 url 逐行给出，并标示单据状态
     */
    public BlockStringField getTBNo(DataSet dataSet, String title, String field, String statusField,
            Supplier<String> url) {
        // The supplier is evaluated for every render, so each row can get its own link. When the
        // supplier returns null or "", only the escaped number is shown, followed by any status
        // badge.
        return new BlockStringField(title, field).value(() -> {
            DataRow row = dataSet.current();
            String text = UIComponent.escape(row.getString(field));
            String target = url.get();
            if (target != null && !"".equals(target))
                text = String.format("<a href=\"%s\">%s</a>", UIComponent.escape(target), text);
            return text + getStatusText(row.getInt(statusField));
        });
    }

    /**
     * 单号：链接到该类单据的明细页面
     */
    public CommonBlock getTBLinkField(String title, String field) {
        return new CommonBlock(title, field).text(row -> getTBLink(row.getString(field), ""));
    }

    /**
     * 单号：链接到该类单据的明细页面，带单序
     */
    public CommonBlock getTBLinkField(String title, String field, String itField) {
        return new CommonBlock(title, field).text(row -> getTBLink(row.getString(field), row.getString(itField)));
    }

    /**
     * 人员：显示记录中的姓名，没有时从用户表取得
     */
    public CommonBlock getUserField(String title, String codeField, String nameField) {
        return new CommonBlock(title, codeField).text(row -> {
            String name = row.getString(nameField);
            // An empty name in the row triggers a lookup by the user code in UserList. The result
            // is escaped either way.
            return UIComponent.escape("".equals(name) ? UserList.getName(row.getString(codeField)) : name);
        });
    }

    static String getDescSpec(DataRow row, String descField, String specField, String partCodeField) {
        if (row == null)
            return "";
        // When the exact field name is missing from the row, its lower-case form is tried. For
        // example, Desc_ falls back to desc_.
        String desc = row.exists(descField) ? row.getString(descField) : row.getString(descField.toLowerCase());
        String spec = row.exists(specField) ? row.getString(specField) : row.getString(specField.toLowerCase());
        // With both parts empty, the part code is shown. Otherwise the two parts are joined by a
        // full-width comma. For example, "Bolt" and "M8" give "Bolt，M8", and "Bolt" with "" gives
        // "Bolt".
        if ("".equals(desc) && "".equals(spec))
            return row.getString(partCodeField);
        return "".equals(spec) ? desc : desc + "，" + spec;
    }

    static String getTBLink(String tbNo, String it) {
        int i = 0;
        // The leading run of letters is the bill-type prefix. For example, "AB2301" gives "AB",
        // and a number that starts with a digit gives "".
        while (i < tbNo.length() && Character.isLetter(tbNo.charAt(i)))
            i++;
        String site = TBType.of(tbNo.substring(0, i)).detailUrl();
        // An empty number, or a type without a detail page, gives the escaped number with no link.
        if ("".equals(tbNo) || "".equals(site))
            return UIComponent.escape(tbNo);
        UrlRecord url = new UrlRecord();
        url.setSite(site);
        url.putParam("tbNo", tbNo);
        // The line number is added as the it parameter only when non-empty, so bill-level links
        // carry only tbNo.
        if (!"".equals(it))
            url.putParam("it", it);
        return String.format("<a href=\"%s\">%s</a>", UIComponent.escape(url.getUrl()), UIComponent.escape(tbNo));
    }

    private static String getStatusText(int status) {
        // Only -1, 0 and 2 get a badge; any other status adds nothing after the number.
        switch (status) {
        case -1:
            return "<span class=\"tbStatus status-1\">作废</span>";
        case 0:
            return "<span class=\"tbStatus status0\">草稿</span>";
        case 2:
            return "<span class=\"tbStatus status2\">签核中</span>";
        default:
            return "";
        }
    }

    /**
     * 按所在卡片或表格的当前行输出内容的栏位
     */
    public static class CommonBlock extends SsrField<CommonBlock> {
        /**
         * When null, getCellText falls back to the parent's text.
         */
        private Function<DataRow, String> text;
        private String descField = "Desc_";
        private String specField = "Spec_";

        public CommonBlock(String title, String field) {
            super(title, field);
        }

        public CommonBlock(String title, String field, int width) {
            super(title, field, width);
        }

        public CommonBlock text(Function<DataRow, String> text) {
            this.text = text;
            return this;
        }

        /**
         * 独占一行显示
         */
        public CommonBlock row() {
            option("row", "true");
            return this;
        }

        public String getDescField() {
            return descField;
        }

        public CommonBlock descField(String descField) {
            this.descField = descField;
            return this;
        }

        public CommonBlock setDescField(String descField) {
            return descField(descField);
        }

        public String getSpecField() {
            return specField;
        }

        public CommonBlock specField(String specField) {
            this.specField = specField;
            return this;
        }

        public CommonBlock setSpecField(String specField) {
            return specField(specField);
        }

        @Override
        public String getCellText() {
            // With no current row, the cell is "" and the text function is not called.
            if (text == null)
                return super.getCellText();
            DataRow row = current();
            return row == null ? "" : text.apply(row);
        }
    }

}
