package cn.cerc.ui.ssr.form;

import cn.cerc.ui.ssr.core.SsrField;

/** Stand-in for the framework's FormStringField (outside code): a text condition of a search form (a drop-down list when given a map). */
public class FormStringField extends SsrField<FormStringField> {

    public FormStringField(String title, String field) {
        super(title, field);
    }
}
