package cn.cerc.ui.fields;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's BooleanField (outside code): a yes/no column with its two captions, or a checkbox. */
public class BooleanField extends AbstractField {
    private String trueText = "是";
    private String falseText = "否";

    public BooleanField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setAlign("center");
        setHtmType("checkbox");
    }

    public BooleanField setBooleanText(String trueText, String falseText) {
        this.trueText = trueText;
        this.falseText = falseText;
        return this;
    }

    public BooleanField setTrueText(String trueText) {
        this.trueText = trueText;
        return this;
    }

    public BooleanField setFalseText(String falseText) {
        this.falseText = falseText;
        return this;
    }

    @Override
    public String getText(DataRow record) {
        if (record == null || getField() == null)
            return "";
        return record.getBoolean(getField()) ? trueText : falseText;
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record) {
        html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"true\"", escape(getInputId()), escape(getField()));
        if (record != null && record.getBoolean(getField()))
            html.print(" checked");
        if (isReadonly())
            html.print(" disabled");
        if (getOnclick() != null)
            html.print(" onclick=\"%s\"", escape(getOnclick()));
        html.print("/>");
    }

    /** An editable grid column writes a checkbox of the row's value. */
    @Override
    public void outputCell(HtmlWriter html) {
        if (!isEditable() || getBuildText() != null) {
            super.outputCell(html);
            return;
        }
        DataRow row = getRecord();
        html.print("<input type=\"checkbox\" name=\"%s\" value=\"true\"", escape(getField()));
        if (row != null && row.dataSet() != null)
            html.print(" data-rec=\"%d\"", row.dataSet().recNo());
        if (row != null && row.getBoolean(getField()))
            html.print(" checked");
        if (getEditor().getOnUpdate() != null)
            html.print(" onchange=\"%s\"", escape(getEditor().getOnUpdate()));
        if (getOnclick() != null)
            html.print(" onclick=\"%s\"", escape(getOnclick()));
        html.print("/>");
    }

    /** A checkbox sends nothing when off: once the form was posted, a missing value reads as false. */
    @Override
    public boolean readValue(HttpServletRequest request, DataRow record) {
        if (getField() == null || record == null || isReadonly())
            return false;
        String text = request.getParameter(getField());
        if (text == null && !"post".equalsIgnoreCase(request.getMethod()))
            return false;
        record.setValue(getField(), text != null && !"false".equals(text) && !"0".equals(text));
        return true;
    }
}
