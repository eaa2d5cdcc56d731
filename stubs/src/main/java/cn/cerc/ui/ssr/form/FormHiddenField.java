package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrField;

/** Stand-in for the framework's hidden field of a search form (outside code): carries a value of the row through the post. */
public class FormHiddenField extends SsrField<FormHiddenField> {

    public FormHiddenField(String title, String field) {
        super(title, field);
    }

    @Override
    public void outputForm(HtmlWriter html, DataRow row) {
        html.print("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\"/>", UIComponent.escape(getField()),
                UIComponent.escape(getField()), UIComponent.escape(row == null ? "" : row.getString(getField())));
    }
}
