package cn.cerc.ui.ssr.block;

import java.text.DecimalFormat;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.ssr.core.SsrField;

/** Stand-in for the framework's number cell of a chunk line (outside code). */
public class BlockNumberField extends SsrField<BlockNumberField> {

    public BlockNumberField(String title, String field) {
        super(title, field);
    }

    @Override
    protected String getValueText(DataRow row) {
        if (row == null || getField() == null || !getMap().isEmpty() || !getList().isEmpty())
            return super.getValueText(row);
        if (!row.hasValue(getField()))
            return "";
        String format = getOption("formatStyle");
        return new DecimalFormat(format == null ? "0.####" : format).format(row.getDouble(getField()));
    }
}
