package cn.cerc.ui.ssr.grid;

import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrField;

/**
 * Stand-in for the framework's boolean column of a VuiGrid (outside code): its captions (trueText,
 * falseText), or, when not read-only, a checkbox named by the field whose value is the "text"
 * callback (value(...)).
 */
public class GridBooleanField extends SsrField<GridBooleanField> {

    public GridBooleanField(String title, String field, int width) {
        super(title, field, width);
        option("align", "center");
    }

    @Override
    protected String getValueText(DataRow row) {
        if (row == null || getField() == null)
            return "";
        String trueText = getOption("trueText");
        String falseText = getOption("falseText");
        return row.getBoolean(getField()) ? (trueText == null ? "是" : trueText) : (falseText == null ? "否" : falseText);
    }

    @Override
    public void outputCell(HtmlWriter html) {
        if (!"false".equals(getOption("readonly"))) {
            super.outputCell(html);
            return;
        }
        Supplier<String> value = getCallback("text");
        DataRow row = current();
        html.print("<input type=\"checkbox\" name=\"%s\" value=\"%s\"%s/>", UIComponent.escape(getField()),
                UIComponent.escape(value == null ? "true" : value.get()),
                row != null && getField() != null && row.getBoolean(getField()) ? " checked" : "");
    }

    @Override
    public void outputHead(HtmlWriter html) {
        if ("true".equals(getOption("allowCheckedAll")) && "false".equals(getOption("readonly")))
            html.print("<input type=\"checkbox\" onclick=\"for (var item of document.getElementsByName('%s')) item.checked = this.checked\"/>",
                    UIComponent.escape(getField()));
        super.outputHead(html);
    }
}
