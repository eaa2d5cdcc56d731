package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * Stand-in for the framework's search-text field of a search form (outside code): a text input
 * (field), the most rows to return (maxRecord) and the search button.
 */
public class FormSearchTextButtonField extends FormSubmitButtonField {

    public FormSearchTextButtonField() {
        super("查询");
        setField("SearchText_");
    }

    @Override
    public List<String> fields() {
        List<String> result = super.fields();
        if (getOption("maxRecord") != null)
            result.add(getOption("maxRecord"));
        return result;
    }

    @Override
    public void outputForm(HtmlWriter html, DataRow row) {
        html.print("<div class=\"vuiField search\">");
        String placeholder = getOption("placeholder");
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\" placeholder=\"%s\"%s/>",
                UIComponent.escape(getField()), UIComponent.escape(getField()),
                UIComponent.escape(row == null ? "" : row.getString(getField())),
                UIComponent.escape(placeholder == null ? "搜索" : placeholder),
                "true".equals(getOption("autofocus")) ? " autofocus" : "");
        String maxRecord = getOption("maxRecord");
        if (maxRecord != null)
            html.print("<label>最大笔数<input type=\"number\" name=\"%s\" value=\"%s\"/></label>",
                    UIComponent.escape(maxRecord), UIComponent.escape(row == null ? "" : row.getString(maxRecord)));
        html.print("<button type=\"submit\" name=\"%s\" value=\"search\">%s</button>", UIComponent.escape(submitName()),
                UIComponent.escape(getTitle()));
        html.print("</div>");
    }
}
