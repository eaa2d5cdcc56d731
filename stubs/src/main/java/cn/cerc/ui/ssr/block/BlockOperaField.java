package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.ssr.core.SsrField;

/** Stand-in for the framework's action cell of a chunk line (outside code): a link captioned "内容" unless text(...) says otherwise. */
public class BlockOperaField extends SsrField<BlockOperaField> {

    public BlockOperaField(Supplier<String> url) {
        super("", "_opera_");
        url(url);
    }

    @Override
    protected String getValueText(DataRow row) {
        String text = getOption("text");
        return text == null ? "内容" : text;
    }
}
