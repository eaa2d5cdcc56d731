package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/** Stand-in for the framework's VuiBlock310101 (outside code): a chunk line of 3 slots. */
public class VuiBlock310101 extends VuiBlock {

    public VuiBlock310101(UIComponent owner) {
        super(owner, 3);
    }

    public VuiBlock310101 slot0(SsrBlock block) {
        slot(0, block);
        return this;
    }

    public VuiBlock310101 slot1(SsrBlock block) {
        slot(1, block);
        return this;
    }

    public VuiBlock310101 slot2(SsrBlock block) {
        slot(2, block);
        return this;
    }
}
