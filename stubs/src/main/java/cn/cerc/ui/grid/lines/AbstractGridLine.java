package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.GridCell;

/**
 * Stand-in for the framework's AbstractGridLine (outside code): one tr of a DataGrid row. Line 0
 * (the master line) holds the columns; further lines hold extra cells such as a remark spanning
 * several columns.
 */
public class AbstractGridLine extends UIComponent implements DataSource {
    private final DataSource source;
    private final List<AbstractField> fields = new ArrayList<>() {
        private static final long serialVersionUID = 1L;

        /** Lists the field codes, so that callers can ask whether a line holds a field. */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("[");
            for (AbstractField item : this) {
                if (sb.length() > 1)
                    sb.append(", ");
                sb.append(item.getField());
            }
            return sb.append("]").toString();
        }
    };
    private final List<GridCell> cells = new ArrayList<>();

    public AbstractGridLine(DataSource source) {
        super();
        this.source = source;
    }

    @Override
    public UIComponent addComponent(UIComponent component) {
        super.addComponent(component);
        if (component instanceof AbstractField && !fields.contains(component)) {
            AbstractField field = (AbstractField) component;
            fields.add(field);
            GridCell cell = new GridCell();
            cell.getFields().add(field);
            cells.add(cell);
        }
        return this;
    }

    public List<AbstractField> getFields() {
        return fields;
    }

    public GridCell getCell(int index) {
        return cells.get(index);
    }

    public List<GridCell> getCells() {
        return cells;
    }

    @Override
    public DataRow current() {
        return source == null ? null : source.current();
    }

    @Override
    public boolean readonly() {
        return true;
    }

    /** The grid's data set, positioned on the row being written. */
    public DataSet dataSet() {
        DataRow row = current();
        return row == null ? null : row.dataSet();
    }

    @Override
    public AbstractGridLine setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    /** Writes the th cells of this line. */
    public void outputHead(HtmlWriter html) {
        html.print("<tr>");
        for (GridCell cell : cells) {
            AbstractField field = cell.getFields().get(0);
            if (field.isHidden())
                continue;
            html.print("<th");
            if (cell.getColSpan() > 1)
                html.print(" colspan=\"%d\"", cell.getColSpan());
            if (field.getWidth() > 0)
                html.print(" style=\"width:%dem\"", field.getWidth());
            html.print(">%s</th>", field.getShortName());
        }
        html.print("</tr>");
    }

    /** Writes the tr of the current row. */
    @Override
    public void output(HtmlWriter html) {
        if (isVisible())
            output(html, null, false);
    }

    /**
     * Writes the tr of the current row under the id (a grid gives its further lines "tr<recNo>_<line>", the id
     * that the pages' displaySwitchID links name), hidden when the line is to stay folded until such a link shows it.
     */
    public void output(HtmlWriter html, String rowId, boolean hidden) {
        html.print("<tr");
        if (rowId != null)
            html.print(" id=\"%s\"", rowId);
        if (hidden)
            html.print(" style=\"display:none\"");
        outputPropertys(html);
        if (current() != null && fields.stream().anyMatch(AbstractField::isEditable))
            html.print(" data-row=\"%s\"", escape(current().json()));
        html.print(">");
        for (GridCell cell : cells) {
            AbstractField first = cell.getFields().get(0);
            if (first.isHidden())
                continue;
            html.print("<td data-field=\"%s\"", escape(first.getField()));
            if (cell.getColSpan() > 1)
                html.print(" colspan=\"%d\"", cell.getColSpan());
            if (first.getAlign() != null)
                html.print(" align=\"%s\"", escape(first.getAlign()));
            html.print(">");
            for (AbstractField field : cell.getFields())
                field.outputCell(html);
            html.print("</td>");
        }
        html.print("</tr>");
    }
}
