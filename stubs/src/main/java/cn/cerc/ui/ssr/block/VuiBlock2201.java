package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/** Stand-in for the framework's VuiBlock2201 (outside code): a chunk line of 2 slots. */
public class VuiBlock2201 extends VuiBlock {

    public VuiBlock2201(UIComponent owner) {
        super(owner, 2);
    }

    public VuiBlock2201 slot0(SsrBlock block) {
        slot(0, block);
        return this;
    }

    public VuiBlock2201 slot1(SsrBlock block) {
        slot(1, block);
        return this;
    }

    /** The widths of the slots relative to each other. */
    public VuiBlock2201 ratio(int r0, int r1) {
        setRatio(r0, r1);
        return this;
    }
}
