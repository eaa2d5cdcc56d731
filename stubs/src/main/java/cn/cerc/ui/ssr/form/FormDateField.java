package cn.cerc.ui.ssr.form;

import cn.cerc.ui.ssr.core.SsrField;

/**
 * Stand-in for the framework's date field of a search form (outside code): a date (yyyy-MM-dd), a
 * date and time, or a year-month (yyyyMM) as setKind says; the pattern option checks the input.
 */
public class FormDateField extends SsrField<FormDateField> {

    public FormDateField(String title, String field, DatetimeKindEnum kind) {
        super(title, field);
        setKind(kind);
    }
}
