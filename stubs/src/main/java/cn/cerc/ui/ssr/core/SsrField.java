package cn.cerc.ui.ssr.core;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import cn.cerc.ui.ssr.form.DatetimeKindEnum;

/**
 * Stand-in for the framework's typed SsrBlock builders (outside code): the fluent setters of a form
 * field, grid column or chunk cell, each returning the field itself.
 */
public abstract class SsrField<T extends SsrField<T>> extends SsrBlock {

    public SsrField() {
        super();
    }

    public SsrField(String title, String field) {
        super(title, field);
    }

    public SsrField(String title, String field, int width) {
        super(title, field, width);
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    public T title(String title) {
        setTitle(title);
        return self();
    }

    public T field(String field) {
        setField(field);
        return self();
    }

    public T width(int width) {
        setWidth(width);
        return self();
    }

    public T placeholder(String placeholder) {
        option("placeholder", placeholder);
        return self();
    }

    /** The regular expression the input must match. */
    public T patten(String pattern) {
        option("pattern", pattern);
        return self();
    }

    public T pattern(String pattern) {
        option("pattern", pattern);
        return self();
    }

    public T required(boolean required) {
        option("required", String.valueOf(required));
        return self();
    }

    public T readonly(boolean readonly) {
        option("readonly", String.valueOf(readonly));
        return self();
    }

    public T autofocus(boolean autofocus) {
        option("autofocus", String.valueOf(autofocus));
        return self();
    }

    /** The page-script function that opens the chooser, followed by its parameters. */
    public T dialog(String... dialog) {
        if (dialog != null && dialog.length > 0) {
            option("dialog", dialog[0]);
            option("dialogParams", String.join(",", List.of(dialog).subList(1, dialog.length)));
        }
        return self();
    }

    @Override
    public T toMap(String key, String caption) {
        super.toMap(key, caption);
        return self();
    }

    @Override
    public T toMap(Map<String, String> values) {
        super.toMap(values);
        return self();
    }

    @Override
    public T option(String key, String value) {
        super.option(key, value);
        return self();
    }

    @Override
    public T onCallback(String key, Supplier<String> callback) {
        super.onCallback(key, callback);
        return self();
    }

    /** Captions by index: the value 0 shows the first. */
    public T toList(String... captions) {
        getList().addAll(List.of(captions));
        return self();
    }

    public T toList(List<String> captions) {
        getList().addAll(captions);
        return self();
    }

    /** Enum constants in ordinal order: their names are the captions. */
    public T toList(Enum<?>[] values) {
        for (Enum<?> item : values)
            getList().add(item.name());
        return self();
    }

    public T align(AlginEnum align) {
        option("align", align.name());
        return self();
    }

    /** Adds the column's total to the grid's sum line. */
    public T sum() {
        setSum(true);
        return self();
    }

    /** The address of the cell's link, asked for each row. */
    public T url(Supplier<String> url) {
        onCallback("url", url);
        return self();
    }

    /** The address of the cell's link and the window it opens in. */
    public T url(String target, Supplier<String> url) {
        option("target", target);
        onCallback("url", url);
        return self();
    }

    /** Adds the column to the grid's sum line with the given total instead of the rows' sum. */
    public T sum(double total) {
        setSum(true);
        setSumValue(total);
        return self();
    }

    /** The cell's HTML, asked for each row. */
    public T value(Supplier<String> value) {
        onCallback("text", value);
        return self();
    }

    /** The fixed caption of the cell (a link's text). */
    public T text(String text) {
        option("text", text);
        return self();
    }

    public T hideTitle() {
        return hideTitle(true);
    }

    public T hideTitle(boolean hideTitle) {
        option("hideTitle", String.valueOf(hideTitle));
        return self();
    }

    /** A java.text.DecimalFormat pattern for a number. */
    public T formatStyle(String format) {
        option("formatStyle", format);
        return self();
    }

    public T trueText(String text) {
        option("trueText", text);
        return self();
    }

    public T falseText(String text) {
        option("falseText", text);
        return self();
    }

    public T allowCheckedAll(boolean allow) {
        option("allowCheckedAll", String.valueOf(allow));
        return self();
    }

    public T setKind(DatetimeKindEnum kind) {
        option("kind", kind.name());
        return self();
    }

    /** The field of the row that holds the most rows the search may return. */
    public T maxRecord(String field) {
        option("maxRecord", field);
        return self();
    }
}
