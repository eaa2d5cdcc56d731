package cn.cerc.ui.ssr.core;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;

/**
 * Stand-in for the framework's SsrBlock (outside code): one element of a VuiForm (a search
 * condition), a VuiGrid (a column) or a VuiChunk (a cell): a caption and a field of the row, with
 * options (placeholder, readonly, align...), a key-to-caption map, callbacks giving its text or
 * link, and how it shows (display, the ordinal of ViewDisplay).
 */
public class SsrBlock {
    private String title;
    private String field;
    private int width;
    private int display = ViewDisplay.选择显示.ordinal();
    private boolean sum;
    private Double sumValue;
    private final Map<String, String> options = new LinkedHashMap<>();
    private final Map<String, String> items = new LinkedHashMap<>();
    private final List<String> list = new ArrayList<>();
    private final Map<String, Supplier<String>> callbacks = new HashMap<>();
    private DataSource source;

    public SsrBlock() {
    }

    public SsrBlock(String title, String field) {
        this.title = title;
        this.field = field;
    }

    public SsrBlock(String title, String field, int width) {
        this(title, field);
        this.width = width;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean isSum() {
        return sum;
    }

    public void setSum(boolean sum) {
        this.sum = sum;
    }

    /** The total given for the sum line; null when the rows are summed. */
    public Double getSumValue() {
        return sumValue;
    }

    public void setSumValue(Double sumValue) {
        this.sumValue = sumValue;
    }

    /** The ordinal of ViewDisplay: 默认隐藏 (0) folds it away, 选择显示 (1) and 强制显示 (2) show it. */
    public SsrBlock display(int display) {
        this.display = display;
        return this;
    }

    public int getDisplay() {
        return display;
    }

    public boolean isVisible() {
        return display != ViewDisplay.默认隐藏.ordinal();
    }

    /** Always shown on the given form, whatever its display. */
    public SsrBlock fixed(UIComponent form) {
        this.display = ViewDisplay.强制显示.ordinal();
        return this;
    }

    public SsrBlock option(String key, String value) {
        options.put(key, value);
        return this;
    }

    public String getOption(String key) {
        return options.get(key);
    }

    public Map<String, String> getOptions() {
        return options;
    }

    /** A key of the value and its caption; a form shows the map as a drop-down list. */
    public SsrBlock toMap(String key, String caption) {
        items.put(key, caption);
        return this;
    }

    public SsrBlock toMap(Map<String, String> values) {
        items.putAll(values);
        return this;
    }

    public Map<String, String> getMap() {
        return items;
    }

    /** Captions by index: the value 0 shows the first. */
    public List<String> getList() {
        return list;
    }

    /** "text" (or "_value") gives the cell's HTML, "url" the address of its link; both are asked for each row. */
    public SsrBlock onCallback(String key, Supplier<String> callback) {
        callbacks.put(key, callback);
        return this;
    }

    public Supplier<String> getCallback(String key) {
        return callbacks.get(key);
    }

    public DataSource getSource() {
        return source;
    }

    public void setSource(DataSource source) {
        this.source = source;
    }

    /** The row being written. */
    public DataRow current() {
        return source == null ? null : source.current();
    }

    /** The codes of the row's fields that this block reads and writes. */
    public List<String> fields() {
        List<String> result = new ArrayList<>();
        if (field != null && !field.isEmpty())
            result.add(field);
        return result;
    }

    /** The raw value of the row shown as text: mapped, listed or formatted. */
    protected String getValueText(DataRow row) {
        if (row == null || field == null || field.isEmpty())
            return "";
        String value = row.getString(field);
        if (!items.isEmpty())
            return items.getOrDefault(value, value);
        if (!list.isEmpty()) {
            try {
                int index = Integer.parseInt(value.trim());
                if (index >= 0 && index < list.size())
                    return list.get(index);
            } catch (NumberFormatException e) {
                // a value that is not an index shows as it is
            }
            return value;
        }
        String format = options.get("formatStyle");
        if (format != null && row.hasValue(field))
            return new DecimalFormat(format).format(row.getDouble(field));
        return value;
    }

    /** The HTML of the cell for the current row: the "text" callback, else the value, as a link when a "url" callback is set. */
    public String getCellText() {
        String text;
        Supplier<String> textCallback = callbacks.containsKey("text") ? callbacks.get("text") : callbacks.get("_value");
        if (textCallback != null) {
            String value = textCallback.get();
            text = value == null ? "" : value;
        } else {
            text = UIComponent.escape(getValueText(current()));
        }
        Supplier<String> urlCallback = callbacks.get("url");
        if (urlCallback != null) {
            String url = urlCallback.get();
            if (url != null && !url.isEmpty()) {
                String target = options.get("target");
                text = String.format("<a href=\"%s\"%s>%s</a>", UIComponent.escape(url),
                        target == null ? "" : String.format(" target=\"%s\"", UIComponent.escape(target)), text);
            }
        }
        return text;
    }

    /** Writes the cell of a grid or chunk for the current row. */
    public void outputCell(HtmlWriter html) {
        html.print(getCellText());
    }

    /** Writes the editor of a search form, bound to the given row. */
    public void outputForm(HtmlWriter html, DataRow row) {
        html.print("<div class=\"vuiField\">");
        outputLabel(html);
        outputInput(html, row, field);
        html.print("</div>");
    }

    protected void outputLabel(HtmlWriter html) {
        if (title == null)
            return;
        html.print("<label for=\"%s\">%s", UIComponent.escape(field), UIComponent.escape(title));
        if ("true".equals(options.get("required")))
            html.print("<font color=\"red\">*</font>");
        html.print("</label>");
    }

    /** Writes an input (a select when the block has a map) of one field of the row. */
    protected void outputInput(HtmlWriter html, DataRow row, String code) {
        String value = row == null || code == null ? "" : row.getString(code);
        if (!items.isEmpty()) {
            html.print("<select id=\"%s\" name=\"%s\"", UIComponent.escape(code), UIComponent.escape(code));
            if ("true".equals(options.get("readonly")))
                html.print(" disabled");
            html.print(">");
            for (Map.Entry<String, String> item : items.entrySet())
                html.print("<option value=\"%s\"%s>%s</option>", UIComponent.escape(item.getKey()),
                        item.getKey().equals(value) ? " selected" : "", UIComponent.escape(item.getValue()));
            html.print("</select>");
            if ("true".equals(options.get("readonly")))
                html.print("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>", UIComponent.escape(code),
                        UIComponent.escape(value));
            return;
        }
        html.print("<input type=\"%s\" id=\"%s\" name=\"%s\" value=\"%s\"",
                UIComponent.escape(options.getOrDefault("type", "text")), UIComponent.escape(code),
                UIComponent.escape(code), UIComponent.escape(value));
        outputInputOptions(html);
        html.print("/>");
        outputDialog(html, code);
    }

    protected void outputInputOptions(HtmlWriter html) {
        if ("true".equals(options.get("readonly")))
            html.print(" readonly");
        if ("true".equals(options.get("required")))
            html.print(" required");
        if ("true".equals(options.get("autofocus")))
            html.print(" autofocus");
        if (options.get("placeholder") != null)
            html.print(" placeholder=\"%s\"", UIComponent.escape(options.get("placeholder")));
        if (options.get("pattern") != null)
            html.print(" pattern=\"%s\"", UIComponent.escape(options.get("pattern")));
    }

    /** The link that opens the block's dialog, a function of the page's script named by the "dialog" option. */
    protected void outputDialog(HtmlWriter html, String fields) {
        String dialog = options.get("dialog");
        if (dialog == null || dialog.isEmpty())
            return;
        StringBuilder args = new StringBuilder("'").append(fields).append("'");
        String params = options.get("dialogParams");
        if (params != null && !params.isEmpty())
            for (String item : params.split(","))
                args.append(", '").append(item).append("'");
        html.print("<span class=\"dialog\"><a href=\"javascript:%s(%s)\">…</a></span>", UIComponent.escape(dialog),
                UIComponent.escape(args.toString()));
    }

    /** Writes the caption of a grid column. */
    public void outputHead(HtmlWriter html) {
        html.print(UIComponent.escape(title == null ? "" : title));
    }
}
