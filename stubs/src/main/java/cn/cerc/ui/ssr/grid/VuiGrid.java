package cn.cerc.ui.ssr.grid;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.MutiPage;
import cn.cerc.ui.ssr.core.SsrBlock;

/**
 * Stand-in for the framework's VuiGrid (outside code): an HTML table of its DataSet's rows, a column
 * per block (blocks of display 默认隐藏 are left out), and a sum line for the columns marked sum(). Where a
 * column takes input, each row carries its data (data-row), as a DataGrid's rows do.
 * Long data sets are paged (request parameter "pageno").
 */
public class VuiGrid extends UIComponent implements DataSource {
    private final List<SsrBlock> blocks = new ArrayList<>();
    private final List<SsrTemplate> templates = new ArrayList<>();
    private DataSet dataSet;
    private MutiPage pages = new MutiPage();
    private String templateId;
    private boolean strict = true;

    public VuiGrid(UIComponent owner) {
        super(owner);
    }

    public VuiGrid dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    @Override
    public DataRow current() {
        return dataSet == null ? null : dataSet.current();
    }

    @Override
    public boolean readonly() {
        return true;
    }

    public VuiGrid templateId(String templateId) {
        this.templateId = templateId;
        templates.clear();
        templates.add(new SsrTemplate(templateId));
        return this;
    }

    public String templateId() {
        return templateId;
    }

    public VuiGrid strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public boolean strict() {
        return strict;
    }

    public VuiGrid setPage(MutiPage pages) {
        this.pages = pages;
        return this;
    }

    public MutiPage getPages() {
        return pages;
    }

    public SsrGridStyleDefault defaultStyle() {
        return new SsrGridStyleDefault();
    }

    public SsrBlock addBlock(SsrBlock block) {
        block.setSource(this);
        blocks.add(block);
        return block;
    }

    /** The grid's template (one, named by templateId). */
    public List<SsrTemplate> template() {
        if (templates.isEmpty())
            templates.add(new SsrTemplate(templateId));
        return templates;
    }

    /** Loads the user's saved layout of the grid; none is kept in this program, so the columns show as their display says. */
    public VuiGrid loadConfig(IHandle handle) {
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        List<SsrBlock> columns = new ArrayList<>();
        for (SsrBlock block : blocks)
            if (block.isVisible())
                columns.add(block);
        html.print("<table class=\"vuiGrid\"");
        if (getId() == null && templateId != null)
            html.print(" id=\"%s\"", escape(templateId));
        outputPropertys(html);
        html.println(">");
        html.print("<tr>");
        for (SsrBlock block : columns) {
            html.print("<th");
            if (block.getWidth() > 0)
                html.print(" style=\"width:%dem\"", block.getWidth());
            html.print(">");
            block.outputHead(html);
            html.print("</th>");
        }
        html.println("</tr>");
        int size = dataSet == null ? 0 : dataSet.size();
        pages.setRecordCount(size);
        HttpServletRequest request = getRequest();
        if (request != null && request.getParameter("pageno") != null) {
            try {
                pages.setCurrent(Integer.parseInt(request.getParameter("pageno")));
                pages.setRecordCount(size);
            } catch (NumberFormatException e) {
                pages.setCurrent(1);
            }
        }
        if (dataSet != null) {
            boolean editable = columns.stream().anyMatch(block -> "false".equals(block.getOption("readonly")));
            int recNo = dataSet.recNo();
            for (int i = pages.getBegin(); i <= pages.getEnd(); i++) {
                dataSet.setRecNo(i);
                html.print("<tr");
                if (editable)
                    html.print(" data-row=\"%s\"", escape(dataSet.current().json()));
                html.print(">");
                for (SsrBlock block : columns) {
                    html.print("<td");
                    if (block.getOption("align") != null)
                        html.print(" align=\"%s\"", escape(block.getOption("align")));
                    html.print(">");
                    block.outputCell(html);
                    html.print("</td>");
                }
                html.println("</tr>");
            }
            if (recNo <= size)
                dataSet.setRecNo(recNo);
            outputSum(html, columns);
        }
        html.println("</table>");
        if (pages.getCount() > 1) {
            html.print("<div class=\"pages\">");
            if (pages.getCurrent() > 1)
                html.print("<a href=\"?pageno=%d\">上一页</a> ", pages.getCurrent() - 1);
            html.print("<span>%d / %d</span>", pages.getCurrent(), pages.getCount());
            if (pages.getCurrent() < pages.getCount())
                html.print(" <a href=\"?pageno=%d\">下一页</a>", pages.getCurrent() + 1);
            html.println("</div>");
        }
    }

    /** The line of totals over every row of the data set, when a column asks for it. */
    protected void outputSum(HtmlWriter html, List<SsrBlock> columns) {
        boolean any = false;
        for (SsrBlock block : columns)
            if (block.isSum())
                any = true;
        if (!any)
            return;
        html.print("<tr class=\"sum\">");
        for (SsrBlock block : columns) {
            html.print("<td");
            if (block.getOption("align") != null)
                html.print(" align=\"%s\"", escape(block.getOption("align")));
            html.print(">");
            if (block.isSum()) {
                if (block instanceof GridItField) {
                    html.print("合计");
                } else {
                    double total = 0;
                    if (block.getSumValue() != null)
                        total = block.getSumValue();
                    else
                        for (DataRow row : dataSet.records())
                            total += row.getDouble(block.getField());
                    String format = block.getOption("formatStyle");
                    html.print(new DecimalFormat(format == null ? "0.####" : format).format(total));
                }
            }
            html.print("</td>");
        }
        html.println("</tr>");
    }
}
