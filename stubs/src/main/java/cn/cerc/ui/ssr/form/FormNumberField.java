package cn.cerc.ui.ssr.form;

import cn.cerc.ui.ssr.core.SsrField;

/** Stand-in for the framework's number field of a search form (outside code). */
public class FormNumberField extends SsrField<FormNumberField> {

    public FormNumberField(String title, String field) {
        super(title, field);
        option("type", "number");
    }
}
