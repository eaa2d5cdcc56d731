package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's TextAreaField (outside code): a multi-line text input. */
public class TextAreaField extends AbstractField {
    private int rows = 3;
    private int cols;
    private int maxlength;

    public TextAreaField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public TextAreaField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public int getRows() {
        return rows;
    }

    public TextAreaField setRows(int rows) {
        this.rows = rows;
        return this;
    }

    public TextAreaField setCols(int cols) {
        this.cols = cols;
        return this;
    }

    public TextAreaField setMaxlength(int maxlength) {
        this.maxlength = maxlength;
        return this;
    }

    @Override
    public TextAreaField setPlaceholder(String placeholder) {
        super.setPlaceholder(placeholder);
        return this;
    }

    @Override
    public TextAreaField setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        return this;
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record) {
        html.print("<textarea id=\"%s\" name=\"%s\" rows=\"%d\"", escape(getInputId()), escape(getField()), rows);
        if (cols > 0)
            html.print(" cols=\"%d\"", cols);
        if (maxlength > 0)
            html.print(" maxlength=\"%d\"", maxlength);
        outputInputPropertys(html);
        html.print(">%s</textarea>", escape(getInputValue(record)));
    }
}
