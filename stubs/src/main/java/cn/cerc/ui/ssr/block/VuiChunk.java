package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's VuiChunk (outside code): writes each row of its DataSet as a card of its lines (VuiBlock1101, VuiBlock2101...). */
public class VuiChunk extends UIComponent implements DataSource {
    private DataSet dataSet;
    private boolean strict = true;

    public VuiChunk(UIComponent owner) {
        super(owner);
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public VuiChunk strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public boolean strict() {
        return strict;
    }

    public SsrBlockStyleDefault defaultStyle() {
        return new SsrBlockStyleDefault();
    }

    @Override
    public DataRow current() {
        return dataSet == null ? null : dataSet.current();
    }

    @Override
    public boolean readonly() {
        return true;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"vuiChunk\"");
        outputPropertys(html);
        html.println(">");
        if (dataSet != null) {
            int recNo = dataSet.recNo();
            for (int i = 1; i <= dataSet.size(); i++) {
                dataSet.setRecNo(i);
                html.print("<div class=\"chunk\">");
                for (UIComponent item : getComponents())
                    item.output(html);
                html.println("</div>");
            }
            if (recNo <= dataSet.size())
                dataSet.setRecNo(recNo);
        }
        html.println("</div>");
    }
}
