package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrField;

/** Stand-in for the framework's submit button of a search form (outside code): posts the form with its submit name. */
public class FormSubmitButtonField extends SsrField<FormSubmitButtonField> {

    public FormSubmitButtonField(String title) {
        super(title, null);
    }

    protected String submitName() {
        return getSource() instanceof VuiForm ? ((VuiForm) getSource()).getSubmitName() : "submit";
    }

    @Override
    public void outputForm(HtmlWriter html, DataRow row) {
        if ("false".equals(getOption("_isShowSearchButton")))
            return;
        html.print("<div class=\"vuiField\"><button type=\"submit\" name=\"%s\" value=\"search\">%s</button></div>",
                UIComponent.escape(submitName()), UIComponent.escape(getTitle()));
    }
}
