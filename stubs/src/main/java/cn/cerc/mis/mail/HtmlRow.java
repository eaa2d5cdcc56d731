package cn.cerc.mis.mail;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the framework's HtmlRow (outside code): one row of an HtmlGrid; a header row writes th cells. */
public class HtmlRow {
    private boolean header;
    private final List<HtmlCol> cols = new ArrayList<>();

    public boolean isHeader() {
        return header;
    }

    public HtmlRow setHeader(boolean header) {
        this.header = header;
        return this;
    }

    public HtmlCol addCol() {
        HtmlCol col = new HtmlCol();
        cols.add(col);
        return col;
    }

    public HtmlCol addCol(String text) {
        return addCol().append(text);
    }

    void getHtml(StringBuffer html) {
        String tag = header ? "th" : "td";
        html.append("<tr>");
        for (HtmlCol col : cols)
            col.getHtml(html, tag);
        html.append("</tr>");
    }

    static String escape(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One cell of the row. */
    public static class HtmlCol {
        private final StringBuilder text = new StringBuilder();
        private int width;
        private String align;
        private String style;

        public HtmlCol append(Object value) {
            text.append(escape(value == null ? "" : value.toString()));
            return this;
        }

        public HtmlCol setWidth(int width) {
            this.width = width;
            return this;
        }

        public HtmlCol setAlign(String align) {
            this.align = align;
            return this;
        }

        public HtmlCol setStyle(String style) {
            this.style = style;
            return this;
        }

        void getHtml(StringBuffer html, String tag) {
            html.append("<").append(tag);
            if (width > 0)
                html.append(" width=\"").append(width).append("\"");
            if (align != null)
                html.append(" align=\"").append(escape(align)).append("\"");
            if (style != null)
                html.append(" style=\"").append(escape(style)).append("\"");
            html.append(">").append(text).append("</").append(tag).append(">");
        }
    }
}
