package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.grid.lines.AbstractGridLine;

/**
 * Stand-in for the framework's DataGrid (outside code): writes an HTML table of its DataSet's rows,
 * a column per field of the master line, the further lines of each row (getLine(n)) and the
 * expender's fields; on a phone it writes each row as the lines that addLine() laid out. Long data
 * sets are paged (request parameter "pageno").
 */
public class DataGrid extends UIComponent implements DataSource {
    private DataSet dataSet;
    private MutiPage pages = new MutiPage();
    private final List<AbstractGridLine> lines = new ArrayList<>();
    private final AbstractGridLine expender;
    private final List<PhoneLine> phoneLines = new ArrayList<>();
    private Consumer<AbstractGridLine> beforeOutput;

    public DataGrid(UIComponent owner) {
        super(owner);
        lines.add(new AbstractGridLine(this));
        expender = new AbstractGridLine(this);
    }

    @Override
    public UIComponent addComponent(UIComponent component) {
        if (component instanceof AbstractField && !lines.isEmpty()) {
            lines.get(0).addComponent(component);
            return this;
        }
        return super.addComponent(component);
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public DataGrid dataSet(DataSet dataSet) {
        return setDataSet(dataSet);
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
    public DataGrid setId(String id) {
        super.setId(id);
        return this;
    }

    public MutiPage getPages() {
        return pages;
    }

    public DataGrid setPage(MutiPage pages) {
        this.pages = pages;
        return this;
    }

    public AbstractGridLine getMasterLine() {
        return lines.get(0);
    }

    /** Line 0 is the master line; asking for the next index adds a line. */
    public AbstractGridLine getLine(int index) {
        while (lines.size() <= index)
            lines.add(new AbstractGridLine(this));
        return lines.get(index);
    }

    public List<AbstractGridLine> getLines() {
        return lines;
    }

    /** The line whose fields are written folded under each row ("caption: value"). */
    public AbstractGridLine getExpender() {
        return expender;
    }

    /** Adds a line of the phone layout. */
    public PhoneLine addLine() {
        PhoneLine line = new PhoneLine(this);
        phoneLines.add(line);
        return line;
    }

    /**
     * Called for each further line (not the master line) of each row before it is written; a line it hides is
     * written hidden, for the row's displaySwitchID link to show.
     */
    public DataGrid setBeforeOutput(Consumer<AbstractGridLine> beforeOutput) {
        this.beforeOutput = beforeOutput;
        return this;
    }

    protected boolean isPhone() {
        Object origin = getOrigin();
        if (origin instanceof IForm && ((IForm) origin).getClient() != null && ((IForm) origin).getRequest() != null)
            return ((IForm) origin).getClient().isPhone() && !phoneLines.isEmpty();
        return !phoneLines.isEmpty();
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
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
        int recNo = dataSet == null ? 0 : dataSet.recNo();
        if (isPhone())
            outputPhone(html);
        else
            outputTable(html);
        if (dataSet != null && recNo <= size)
            dataSet.setRecNo(recNo);
        outputPages(html, request);
    }

    protected void outputTable(HtmlWriter html) {
        AbstractGridLine master = getMasterLine();
        html.print("<table class=\"dbgrid\"");
        outputPropertys(html);
        html.println(">");
        master.outputHead(html);
        int colCount = 0;
        for (AbstractField field : master.getFields())
            if (!field.isHidden())
                colCount++;
        if (dataSet != null) {
            for (int i = pages.getBegin(); i <= pages.getEnd(); i++) {
                dataSet.setRecNo(i);
                master.setVisible(true);
                master.output(html);
                for (int j = 1; j < lines.size(); j++) {
                    AbstractGridLine line = lines.get(j);
                    line.setVisible(true);
                    if (beforeOutput != null)
                        beforeOutput.accept(line);
                    line.output(html, String.format("tr%d_%d", i, j), !line.isVisible());
                }
                if (!expender.getFields().isEmpty()) {
                    html.print("<tr class=\"expender\"><td colspan=\"%d\"><details><summary>更多</summary>",
                            Math.max(1, colCount));
                    for (AbstractField field : expender.getFields()) {
                        if (field.isHidden())
                            continue;
                        html.print("<span class=\"caption\">%s：</span><span>", field.getShortName());
                        field.outputCell(html);
                        html.print("</span> ");
                    }
                    html.print("</details></td></tr>");
                }
                html.println("");
            }
        }
        html.println("</table>");
        for (UIComponent item : getComponents())
            item.output(html);
    }

    protected void outputPhone(HtmlWriter html) {
        html.print("<div class=\"dbgrid phone\"");
        outputPropertys(html);
        html.println(">");
        if (dataSet != null) {
            for (int i = pages.getBegin(); i <= pages.getEnd(); i++) {
                dataSet.setRecNo(i);
                html.print("<div class=\"row\">");
                ExpendField folded = null;
                boolean open = false;
                for (PhoneLine line : phoneLines) {
                    if (line.getExpender() != folded) {
                        if (open)
                            html.print("</details>");
                        folded = line.getExpender();
                        open = folded != null;
                        if (open)
                            html.print("<details><summary>%s</summary>",
                                    escape(folded.getName() == null || folded.getName().isEmpty() ? "更多" : folded.getName()));
                    }
                    line.output(html);
                }
                if (open)
                    html.print("</details>");
                html.println("</div>");
            }
        }
        html.println("</div>");
        for (UIComponent item : getComponents())
            item.output(html);
    }

    protected void outputPages(HtmlWriter html, HttpServletRequest request) {
        if (pages.getCount() <= 1)
            return;
        String query = "";
        if (request != null && request.getQueryString() != null) {
            StringBuilder sb = new StringBuilder();
            for (String item : request.getQueryString().split("&")) {
                if (item.startsWith("pageno=") || item.isEmpty())
                    continue;
                sb.append(item).append("&");
            }
            query = sb.toString();
        }
        html.print("<div class=\"pages\">");
        if (pages.getCurrent() > 1)
            html.print("<a href=\"?%spageno=%d\">上一页</a> ", escape(query), pages.getCurrent() - 1);
        html.print("<span>%d / %d</span>", pages.getCurrent(), pages.getCount());
        if (pages.getCurrent() < pages.getCount())
            html.print(" <a href=\"?%spageno=%d\">下一页</a>", escape(query), pages.getCurrent() + 1);
        html.println("</div>");
    }
}
