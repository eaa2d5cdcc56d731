package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrField;

/** Stand-in for the framework's row-number cell of a chunk line (outside code), with a checkbox when it names one. */
public class BlockItField extends SsrField<BlockItField> {
    private final String checkboxName;
    private final Supplier<String> checkboxValue;

    public BlockItField() {
        this(null, null);
    }

    public BlockItField(String checkboxName, Supplier<String> checkboxValue) {
        super("", "_it_");
        this.checkboxName = checkboxName;
        this.checkboxValue = checkboxValue;
    }

    @Override
    protected String getValueText(DataRow row) {
        if (row == null || row.dataSet() == null)
            return "";
        return String.valueOf(row.dataSet().recNo());
    }

    @Override
    public void outputCell(HtmlWriter html) {
        if (checkboxName != null) {
            String value = checkboxValue == null ? "" : checkboxValue.get();
            html.print("<input type=\"checkbox\" name=\"%s\" value=\"%s\"/>", UIComponent.escape(checkboxName),
                    UIComponent.escape(value));
        }
        super.outputCell(html);
    }
}
