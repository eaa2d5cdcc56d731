package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/** Stand-in for the framework's VuiBlock3101 (outside code): a chunk line of 3 slots. */
public class VuiBlock3101 extends VuiBlock {

    public VuiBlock3101(UIComponent owner) {
        super(owner, 3);
    }

    public VuiBlock3101 slot0(SsrBlock block) {
        slot(0, block);
        return this;
    }

    public VuiBlock3101 slot1(SsrBlock block) {
        slot(1, block);
        return this;
    }

    public VuiBlock3101 slot2(SsrBlock block) {
        slot(2, block);
        return this;
    }

    /** The widths of the slots relative to each other. */
    public VuiBlock3101 ratio(int r0, int r1, int r2) {
        setRatio(r0, r1, r2);
        return this;
    }
}
