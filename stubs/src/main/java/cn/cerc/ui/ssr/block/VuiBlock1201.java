package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/** Stand-in for the framework's VuiBlock1201 (outside code): a chunk line of 1 slot. */
public class VuiBlock1201 extends VuiBlock {

    public VuiBlock1201(UIComponent owner) {
        super(owner, 1);
    }

    public VuiBlock1201 slot0(SsrBlock block) {
        slot(0, block);
        return this;
    }
}
