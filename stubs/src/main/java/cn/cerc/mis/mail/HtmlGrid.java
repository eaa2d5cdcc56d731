package cn.cerc.mis.mail;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the framework's HtmlGrid (outside code): an HTML table built row by row, for mails and messages. */
public class HtmlGrid {
    private final String style;
    private final List<HtmlRow> rows = new ArrayList<>();

    /** @param style the style attribute of the table, or null for a plain bordered table */
    public HtmlGrid(String style) {
        this.style = style;
    }

    public HtmlRow addRow() {
        HtmlRow row = new HtmlRow();
        rows.add(row);
        return row;
    }

    /** Appends the table's HTML to the buffer. */
    public void getHtml(StringBuffer html) {
        html.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\"");
        if (style != null)
            html.append(" style=\"").append(HtmlRow.escape(style)).append("\"");
        html.append(">");
        for (HtmlRow row : rows)
            row.getHtml(html);
        html.append("</table>");
    }

    @Override
    public String toString() {
        StringBuffer html = new StringBuffer();
        getHtml(html);
        return html.toString();
    }
}
