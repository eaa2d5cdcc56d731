/*
 * Builds extended query-form fields. SearchButtonField renders a wrapped block of conditions, an
 * optional maximum-rows input and a submit button in one column. TabsField renders a field's
 * options as radio tabs that submit the form when changed, with an optional search box. Each field
 * lists every form field it renders through fields(), so the form can read their values.
 */
package site.obvoro.common.ui.style;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.core.SsrField;
import cn.cerc.ui.ssr.form.FormSubmitButtonField;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 查询表单（VuiForm）的扩展格式：条件与查询按钮同列、页签
 */
public class SsrFormStyleExtends {

    /**
     * 将所给条件与查询按钮放在同一列
     */
    public SearchButtonField getCustomSearchButton(SsrBlock block) {
        return new SearchButtonField(block, null);
    }

    /**
     * 将所给条件、最大笔数与查询按钮放在同一列
     */
    public SearchButtonField getCustomSearchButton(SsrBlock block, String maxRecordField) {
        return new SearchButtonField(block, maxRecordField);
    }

    /**
     * 页签：以栏位的各选项（toMap）为页签，点选即查询
     */
    public TabsField getTabs(String field) {
        return new TabsField(field, null);
    }

    /**
     * 页签与查询框：以 tabField 的各选项为页签，另有 searchField 的查询框与查询按钮
     */
    public TabsField getSearchTabs(String tabField, String searchField) {
        return new TabsField(tabField, searchField);
    }

    /**
     * Uses the owning VuiForm's submit name when the block's source is a VuiForm that sets one;
     * otherwise the name is "submit".
     */
    private static String submitName(SsrBlock block) {
        if (block.getSource() instanceof VuiForm && ((VuiForm) block.getSource()).getSubmitName() != null)
            return ((VuiForm) block.getSource()).getSubmitName();
        return "submit";
    }

    /**
     * 条件与查询按钮同列的栏位
     */
    public static class SearchButtonField extends FormSubmitButtonField {
        private final SsrBlock block;
        private final String maxRecordField;

        public SearchButtonField(SsrBlock block, String maxRecordField) {
            super("查询");
            this.block = block;
            this.maxRecordField = maxRecordField;
            // Takes the wrapped block's field as its own field.
            setField(block.getField());
        }

        @Override
        public List<String> fields() {
            List<String> result = new ArrayList<>(block.fields());
            // The maximum-rows field is added once, even if the block already lists it.
            if (maxRecordField != null && !result.contains(maxRecordField))
                result.add(maxRecordField);
            return result;
        }

        @Override
        public void outputForm(HtmlWriter html, DataRow row) {
            // A block with no source is given this field's source before rendering, so its
            // conditions read from the same form.
            if (block.getSource() == null)
                block.setSource(getSource());
            html.print("<div class=\"vuiField searchButton\">");
            block.outputForm(html, row);
            if (maxRecordField != null) {
                html.print("<label>最大笔数<input type=\"number\" name=\"%s\" value=\"%s\"/></label>",
                        UIComponent.escape(maxRecordField),
                        UIComponent.escape(row == null ? "" : row.getString(maxRecordField)));
            }
            // Only the option value "false" hides the button; a missing option or any other value
            // shows it.
            if (!"false".equals(getOption("_isShowSearchButton"))) {
                html.print("<button type=\"submit\" name=\"%s\" value=\"search\">%s</button>",
                        UIComponent.escape(submitName()), UIComponent.escape(getTitle()));
            }
            html.print("</div>");
        }
    }

    /**
     * 页签栏位：每个选项为一个页签，点选后提交查询
     */
    public static class TabsField extends SsrField<TabsField> {
        private final String searchField;

        public TabsField(String field, String searchField) {
            super(null, field);
            this.searchField = searchField;
        }

        @Override
        public List<String> fields() {
            List<String> result = new ArrayList<>(super.fields());
            if (searchField != null)
                result.add(searchField);
            return result;
        }

        @Override
        public void outputForm(HtmlWriter html, DataRow row) {
            // With no row, the current value is "", so no tab is marked unless an option key is
            // "".
            String value = row == null ? "" : row.getString(getField());
            html.print("<div class=\"vuiField tabs\">");
            for (Map.Entry<String, String> item : getMap().entrySet()) {
                // The matching option gets both the active class and the checked state. For
                // example, with options {"0":"All","1":"Open"} and the value "1", only the second
                // label reads "tab active".
                html.print("<label class=\"tab%s\"><input type=\"radio\" name=\"%s\" value=\"%s\"%s",
                        item.getKey().equals(value) ? " active" : "", UIComponent.escape(getField()),
                        UIComponent.escape(item.getKey()), item.getKey().equals(value) ? " checked" : "");
                html.print(" onchange=\"this.form.submit()\"/>%s</label>", UIComponent.escape(item.getValue()));
            }
            // The search box posts under searchField, which fields() also lists.
            if (searchField != null) {
                html.print("<input type=\"text\" name=\"%s\" value=\"%s\" placeholder=\"搜索\"/>",
                        UIComponent.escape(searchField), UIComponent.escape(row == null ? "" : row.getString(searchField)));
                html.print("<button type=\"submit\" name=\"%s\" value=\"search\">查询</button>",
                        UIComponent.escape(submitName(this)));
            }
            html.print("</div>");
        }
    }

}
