package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/** Stand-in for the framework's VuiBlock2101 (outside code): a chunk line of 2 slots. */
public class VuiBlock2101 extends VuiBlock {

    public VuiBlock2101(UIComponent owner) {
        super(owner, 2);
    }

    public VuiBlock2101 slot0(SsrBlock block) {
        slot(0, block);
        return this;
    }

    public VuiBlock2101 slot1(SsrBlock block) {
        slot(1, block);
        return this;
    }
}
