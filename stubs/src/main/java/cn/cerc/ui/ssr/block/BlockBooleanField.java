package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.ssr.core.SsrField;

/** Stand-in for the framework's boolean cell of a chunk line (outside code): its captions (trueText, falseText). */
public class BlockBooleanField extends SsrField<BlockBooleanField> {

    public BlockBooleanField(String title, String field) {
        super(title, field);
    }

    @Override
    protected String getValueText(DataRow row) {
        if (row == null || getField() == null)
            return "";
        String trueText = getOption("trueText");
        String falseText = getOption("falseText");
        return row.getBoolean(getField()) ? (trueText == null ? "是" : trueText) : (falseText == null ? "否" : falseText);
    }
}
