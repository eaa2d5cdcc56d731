package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/** Stand-in for the framework's VuiBlock1101 (outside code): a chunk line of 1 slot. */
public class VuiBlock1101 extends VuiBlock {

    public VuiBlock1101(UIComponent owner) {
        super(owner, 1);
    }

    public VuiBlock1101 slot0(SsrBlock block) {
        slot(0, block);
        return this;
    }
}
