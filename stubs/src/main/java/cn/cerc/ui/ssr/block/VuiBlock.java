package cn.cerc.ui.ssr.block;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/**
 * Stand-in for the framework's chunk line (outside code): one line of each row of a VuiChunk, with
 * its slots side by side in the widths of its ratio.
 */
public abstract class VuiBlock extends UIComponent {
    private final SsrBlock[] slots;
    private final int[] ratio;

    public VuiBlock(UIComponent owner, int slotCount) {
        super(owner);
        this.slots = new SsrBlock[slotCount];
        this.ratio = new int[slotCount];
        for (int i = 0; i < slotCount; i++)
            ratio[i] = 1;
    }

    protected void slot(int index, SsrBlock block) {
        slots[index] = block;
    }

    public SsrBlock getSlot(int index) {
        return slots[index];
    }

    /** The widths of the slots relative to each other; 0 leaves a slot out. */
    protected void setRatio(int... values) {
        for (int i = 0; i < ratio.length && i < values.length; i++)
            ratio[i] = values[i];
    }

    private DataSource findSource() {
        UIComponent item = getOwner();
        while (item != null) {
            if (item instanceof DataSource)
                return (DataSource) item;
            item = item.getOwner();
        }
        return null;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        DataSource source = findSource();
        html.print("<div class=\"vuiBlock%s\" style=\"display:flex\"", getCssClass() == null ? "" : " " + escape(getCssClass()));
        if (getId() != null)
            html.print(" id=\"%s\"", escape(getId()));
        html.print(">");
        for (int i = 0; i < slots.length; i++) {
            SsrBlock block = slots[i];
            if (block == null || ratio[i] == 0)
                continue;
            if (block.getSource() == null)
                block.setSource(source);
            html.print("<div style=\"flex:%d\">", ratio[i]);
            String title = block.getTitle();
            if (title != null && !title.isEmpty() && !"true".equals(block.getOption("hideTitle")))
                html.print("<span class=\"title\">%s：</span>", escape(title));
            html.print("<span class=\"value\">");
            block.outputCell(html);
            html.print("</span></div>");
        }
        html.print("</div>");
    }
}
