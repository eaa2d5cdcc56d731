package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrField;

/** Stand-in for the framework's boolean field of a search form (outside code): a checkbox; once posted, an unticked box is no condition. */
public class FormBooleanField extends SsrField<FormBooleanField> {

    public FormBooleanField(String title, String field) {
        super(title, field);
    }

    @Override
    public void outputForm(HtmlWriter html, DataRow row) {
        html.print("<div class=\"vuiField\">");
        outputLabel(html);
        html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"true\"%s%s/>", UIComponent.escape(getField()),
                UIComponent.escape(getField()), row != null && row.getBoolean(getField()) ? " checked" : "",
                "true".equals(getOption("readonly")) ? " disabled" : "");
        html.print("</div>");
    }
}
