package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.SsrField;

/** Stand-in for the framework's BlockStringField (outside code): a text cell of a chunk line. */
public class BlockStringField extends SsrField<BlockStringField> {

    public BlockStringField(String title, String field) {
        super(title, field);
    }
}
