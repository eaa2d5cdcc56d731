package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ExpendField;

/**
 * Stand-in for the framework's PhoneLine (outside code): one line of a grid row on a phone, the
 * given fields (or those created on it) side by side ("caption: value"), as a small table when
 * setTable(true); lines that name an expender are folded under it.
 */
public class PhoneLine extends UIComponent implements DataSource {
    private final DataSource source;
    private final List<AbstractField> items = new ArrayList<>();
    private boolean table;
    private ExpendField expender;

    public PhoneLine(DataSource source) {
        super();
        this.source = source;
    }

    @Override
    public UIComponent addComponent(UIComponent component) {
        super.addComponent(component);
        if (component instanceof AbstractField && !items.contains(component))
            items.add((AbstractField) component);
        return this;
    }

    public PhoneLine addItem(AbstractField... fields) {
        for (AbstractField field : fields)
            if (field != null)
                items.add(field);
        return this;
    }

    public List<AbstractField> getItems() {
        return items;
    }

    @Override
    public DataRow current() {
        return source == null ? null : source.current();
    }

    @Override
    public boolean readonly() {
        return true;
    }

    public boolean isTable() {
        return table;
    }

    public PhoneLine setTable(boolean table) {
        this.table = table;
        return this;
    }

    public ExpendField getExpender() {
        return expender;
    }

    public PhoneLine setExpender(ExpendField expender) {
        this.expender = expender;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        if (table) {
            html.print("<table class=\"phone-line\"><tr>");
            for (AbstractField field : items) {
                html.print("<td>");
                outputItem(html, field);
                html.print("</td>");
            }
            html.print("</tr></table>");
        } else {
            html.print("<div class=\"phone-line\">");
            boolean first = true;
            for (AbstractField field : items) {
                if (!first)
                    html.print(" ");
                first = false;
                outputItem(html, field);
            }
            html.print("</div>");
        }
    }

    private void outputItem(HtmlWriter html, AbstractField field) {
        if (field.isHidden())
            return;
        String caption = field.getShortName();
        if (caption != null && !caption.isEmpty())
            html.print("<span class=\"caption\">%s：</span>", caption);
        html.print("<span>");
        field.outputCell(html);
        html.print("</span>");
    }
}
