package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * Stand-in for the framework's AbstractField (outside code): a field bound to one column of a row.
 * In a form (UIForm) it writes a label and an input; in a grid (DataGrid) it writes the cell text
 * of the current row.
 */
public abstract class AbstractField extends UIComponent {
    private String name;
    private String field;
    private String shortName;
    private int width;
    private String align;
    private String htmType = "text";
    private String placeholder;
    private String pattern;
    private String dialog;
    private String[] dialogParams = new String[0];
    private String onclick;
    private String oninput;
    private String value;
    private boolean readonly;
    private Boolean readonlySet;
    private boolean hidden;
    private boolean required;
    private boolean autofocus;
    private boolean showStar;
    private BuildText buildText;
    private BuildUrl buildUrl;
    private FieldEditor editor;
    private DataRow record;
    private UIComponent mark;

    public AbstractField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public AbstractField(UIComponent owner, String name, String field, int width) {
        super();
        this.name = name;
        this.field = field;
        this.width = width;
        if (owner != null)
            setOwner(owner);
    }

    public String getName() {
        return name;
    }

    public AbstractField setName(String name) {
        this.name = name;
        return this;
    }

    public String getField() {
        return field;
    }

    public AbstractField setField(String field) {
        this.field = field;
        return this;
    }

    public String getShortName() {
        return shortName != null ? shortName : name;
    }

    public AbstractField setShortName(String shortName) {
        this.shortName = shortName;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public AbstractField setWidth(int width) {
        this.width = width;
        return this;
    }

    public String getAlign() {
        return align;
    }

    public AbstractField setAlign(String align) {
        this.align = align;
        return this;
    }

    public String getHtmType() {
        return htmType;
    }

    public AbstractField setHtmType(String htmType) {
        this.htmType = htmType;
        return this;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public AbstractField setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public String getPattern() {
        return pattern;
    }

    public AbstractField setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    /** The field's dialog; its name is null when the field has none. */
    public Dialog getDialog() {
        return new Dialog();
    }

    /** The dialog of a field: the script function that opens it and its parameters. */
    public class Dialog {
        public String getName() {
            return dialog;
        }

        /** Removes the dialog from the field. */
        public void close() {
            dialog = null;
            dialogParams = new String[0];
        }
    }

    public AbstractField setDialog(String dialog) {
        this.dialog = dialog;
        this.dialogParams = new String[0];
        return this;
    }

    public AbstractField setDialog(String dialog, String... params) {
        this.dialog = dialog;
        this.dialogParams = params == null ? new String[0] : params;
        return this;
    }

    public String getOnclick() {
        return onclick;
    }

    public AbstractField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    public String getOninput() {
        return oninput;
    }

    public AbstractField setOninput(String oninput) {
        this.oninput = oninput;
        return this;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public boolean readonly() {
        return readonly;
    }

    public AbstractField setReadonly(boolean readonly) {
        this.readonly = readonly;
        this.readonlySet = readonly;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public AbstractField setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public boolean isRequired() {
        return required;
    }

    public AbstractField setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public boolean isAutofocus() {
        return autofocus;
    }

    public AbstractField setAutofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public boolean isShowStar() {
        return showStar;
    }

    public AbstractField setShowStar(boolean showStar) {
        this.showStar = showStar;
        return this;
    }

    /** A fixed value: shown instead of the row's value (the caption for links such as OperaField). */
    public String getValue() {
        return value;
    }

    public AbstractField setValue(String value) {
        this.value = value;
        return this;
    }

    public AbstractField setMark(UIComponent mark) {
        if (mark != null && mark.getOwner() != null)
            mark.setOwner(null);
        this.mark = mark;
        return this;
    }

    public AbstractField createText(BuildText buildText) {
        this.buildText = buildText;
        return this;
    }

    public BuildText getBuildText() {
        return buildText;
    }

    public AbstractField createUrl(BuildUrl buildUrl) {
        this.buildUrl = buildUrl;
        return this;
    }

    public BuildUrl getBuildUrl() {
        return buildUrl;
    }

    /** Makes the grid column editable: the cell writes an input that calls the editor's script on change. */
    public FieldEditor getEditor() {
        if (editor == null)
            editor = new FieldEditor();
        return editor;
    }

    /** The row this field shows: the one set on it, else its form's or grid's current row. */
    public DataRow getRecord() {
        if (record != null)
            return record;
        DataSource source = getDataSource();
        return source == null ? null : source.current();
    }

    public AbstractField setRecord(DataRow record) {
        this.record = record;
        return this;
    }

    public DataSource getDataSource() {
        UIComponent item = getOwner();
        while (item != null) {
            if (item instanceof DataSource)
                return (DataSource) item;
            item = item.getOwner();
        }
        return null;
    }

    public String getString() {
        DataRow row = getRecord();
        if (row == null || field == null)
            return value == null ? "" : value;
        if (!row.exists(field) && value != null)
            return value;
        return row.getString(field);
    }

    public double getDouble() {
        DataRow row = getRecord();
        return row == null ? 0 : row.getDouble(field);
    }

    public int getInt() {
        DataRow row = getRecord();
        return row == null ? 0 : row.getInt(field);
    }

    public boolean getBoolean() {
        DataRow row = getRecord();
        return row != null && row.getBoolean(field);
    }

    /** The plain text of the value for one row; subclasses format numbers, dates and codes. */
    public String getText(DataRow record) {
        if (record == null || field == null || field.isEmpty())
            return "";
        return record.getString(field);
    }

    /** The formatted value of a row as HTML: its text, escaped. */
    protected String getHtmlText(DataRow record) {
        return escape(getText(record));
    }

    /** The value written into an input of a form. */
    protected String getInputValue(DataRow record) {
        if (value != null && (record == null || !record.exists(field)))
            return value;
        return record == null || field == null ? "" : record.getString(field);
    }

    /** The cell text of the current row: createText's output, else the formatted value, as a link when createUrl is set. */
    public String getCellText() {
        DataRow row = getRecord();
        String text;
        if (buildText != null) {
            HtmlWriter html = new HtmlWriter();
            buildText.outputText(row, html);
            text = html.toString();
        } else if (value != null && !(row != null && field != null && row.exists(field))) {
            text = escape(value);
        } else {
            text = getHtmlText(row);
        }
        if (buildUrl != null) {
            UrlRecord url = new UrlRecord();
            buildUrl.buildUrl(row, url);
            if (url.getSite() != null && !url.getSite().isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("<a href=\"%s\"", escape(url.getUrl())));
                if (url.getTarget() != null && !url.getTarget().isEmpty())
                    sb.append(String.format(" target=\"%s\"", escape(url.getTarget())));
                if (url.getCssStyle() != null && !url.getCssStyle().isEmpty())
                    sb.append(String.format(" style=\"%s\"", escape(url.getCssStyle())));
                if (url.getTitle() != null && !url.getTitle().isEmpty())
                    sb.append(String.format(" title=\"%s\"", escape(url.getTitle())));
                sb.append(">");
                sb.append(url.getName() != null && !url.getName().isEmpty() ? escape(url.getName()) : text);
                sb.append("</a>");
                text = sb.toString();
            }
        }
        return text;
    }

    /** Whether a grid writes an input for this column (getEditor called, or setReadonly(false)). */
    public boolean isEditable() {
        return editor != null || Boolean.FALSE.equals(readonlySet);
    }

    /**
     * Writes the content of a grid cell for the current row. An editable column writes an input; its value is
     * createText's plain text when that is given, while a createText that writes its own markup is written as it is.
     */
    public void outputCell(HtmlWriter html) {
        String text = isEditable() && buildText != null ? getCellText() : null;
        if (isEditable() && (text == null || !text.contains("<"))) {
            DataRow row = getRecord();
            String value = text == null ? escape(getInputValue(row)) : text.strip().replace("\"", "&quot;");
            html.print("<input type=\"%s\" name=\"%s\" value=\"%s\"", htmType, escape(field), value);
            if (row != null && row.dataSet() != null)
                html.print(" data-rec=\"%d\"", row.dataSet().recNo());
            if (editor != null) {
                if (editor.getOnUpdate() != null)
                    html.print(" onchange=\"%s\"", escape(editor.getOnUpdate()));
                for (String item : editor.getDataField())
                    html.print(" data-%s=\"%s\"", escape(item), escape(row == null ? "" : row.getString(item)));
            }
            if (onclick != null)
                html.print(" onclick=\"%s\"", escape(onclick));
            html.print("/>");
        } else {
            html.print(text != null ? text : getCellText());
        }
    }

    /** Writes the label of a form field. */
    protected void outputLabel(HtmlWriter html) {
        html.print("<label for=\"%s\">%s", escape(getInputId()), name);
        if (required || showStar)
            html.print("<font color=\"red\">*</font>");
        html.print("</label>");
    }

    protected String getInputId() {
        return getId() != null ? getId() : field;
    }

    /** Writes the common attributes of an input: readonly, placeholder, pattern, events. */
    protected void outputInputPropertys(HtmlWriter html) {
        if (readonly)
            html.print(" readonly");
        if (required)
            html.print(" required");
        if (autofocus)
            html.print(" autofocus");
        if (placeholder != null)
            html.print(" placeholder=\"%s\"", escape(placeholder));
        if (pattern != null)
            html.print(" pattern=\"%s\"", escape(pattern));
        if (onclick != null)
            html.print(" onclick=\"%s\"", escape(onclick));
        if (oninput != null)
            html.print(" oninput=\"%s\"", escape(oninput));
    }

    /** Writes the link that opens the field's dialog (a function of the page's script). */
    protected void outputDialog(HtmlWriter html) {
        outputDialog(html, field);
    }

    /** Writes the link that opens the field's dialog for the inputs fields ("code,name"), then its parameters. */
    protected void outputDialog(HtmlWriter html, String fields) {
        if (dialog == null || dialog.isEmpty())
            return;
        StringBuilder args = new StringBuilder("'").append(fields).append("'");
        for (String item : dialogParams)
            args.append(", '").append(item).append("'");
        html.print("<span class=\"dialog\"><a href=\"javascript:%s(%s)\">…</a></span>", escape(dialog), escape(args.toString()));
    }

    /** Writes the editor of the field in a form. */
    protected void outputInput(HtmlWriter html, DataRow record) {
        html.print("<input type=\"%s\" id=\"%s\" name=\"%s\" value=\"%s\"", htmType, escape(getInputId()), escape(field),
                escape(getInputValue(record)));
        outputInputPropertys(html);
        html.print("/>");
        outputDialog(html);
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        DataSource source = getDataSource();
        if (source != null && source.readonly()) {
            outputCell(html);
            return;
        }
        DataRow row = getRecord();
        if (hidden) {
            html.print("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\"/>", escape(getInputId()), escape(field),
                    escape(getInputValue(row)));
            return;
        }
        html.print("<div class=\"field\"");
        if (getCssClass() != null)
            html.print(" data-class=\"%s\"", escape(getCssClass()));
        html.print(">");
        outputLabel(html);
        if (buildText != null)
            html.print("<span>%s</span>", getCellText());
        else
            outputInput(html, row);
        if (mark != null) {
            html.print("<span class=\"mark\">");
            mark.output(html);
            html.print("</span>");
        }
        html.print("</div>");
    }

    /** Reads the submitted value of this field into the row; false when the request does not carry it. */
    public boolean readValue(javax.servlet.http.HttpServletRequest request, DataRow record) {
        if (field == null || field.isEmpty() || record == null)
            return false;
        String text = request.getParameter(field);
        if (text == null)
            return false;
        record.setValue(field, text);
        return true;
    }
}
