package cn.cerc.ui.fields;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;

/**
 * Stand-in for the framework's ButtonField (outside code): a submit button that posts its field
 * name with its data as value; the form's readAll returns the button that was pressed.
 */
public class ButtonField extends AbstractField {
    private String data;
    private String type = "submit";
    private String cssClassPhone;

    public ButtonField(UIComponent owner, String name, String field) {
        this(owner, name, field, null);
    }

    public ButtonField(UIComponent owner, String name, String field, String data) {
        super(owner, name, field);
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public ButtonField setData(String data) {
        this.data = data;
        return this;
    }

    /** A button's value is its data. */
    @Override
    public ButtonField setValue(String value) {
        this.data = value;
        return this;
    }

    @Override
    public ButtonField setName(String name) {
        super.setName(name);
        return this;
    }

    public String getType() {
        return type;
    }

    /** "submit" (the default) or "button" for one that only runs its onclick script. */
    public ButtonField setType(String type) {
        this.type = type;
        return this;
    }

    public ButtonField setCSSClass_phone(String cssClassPhone) {
        this.cssClassPhone = cssClassPhone;
        return this;
    }

    @Override
    public ButtonField setOnclick(String onclick) {
        super.setOnclick(onclick);
        return this;
    }

    /** True when the request was sent by this button. */
    public boolean isSubmitted(HttpServletRequest request) {
        if (getField() == null || request == null)
            return false;
        String value = request.getParameter(getField());
        return value != null && value.equals(data == null ? "" : data);
    }

    @Override
    public boolean readValue(HttpServletRequest request, DataRow record) {
        return false;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible() || isHidden())
            return;
        DataSource source = getDataSource();
        if (getBuildText() != null && source != null && source.readonly()) {
            outputCell(html);
            return;
        }
        html.print("<button type=\"%s\"", escape(type));
        if (getId() != null)
            html.print(" id=\"%s\"", escape(getId()));
        if (getField() != null)
            html.print(" name=\"%s\"", escape(getField()));
        if (data != null)
            html.print(" value=\"%s\"", escape(data));
        String css = getCssClass() != null ? getCssClass() : cssClassPhone;
        if (css != null)
            html.print(" class=\"%s\"", escape(css));
        if (getOnclick() != null)
            html.print(" onclick=\"%s\"", escape(getOnclick()));
        html.print(">%s</button>", escape(getName()));
    }
}
