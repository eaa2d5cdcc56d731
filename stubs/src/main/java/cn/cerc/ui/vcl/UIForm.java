package cn.cerc.ui.vcl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;

/**
 * Stand-in for the framework's UIForm (outside code): a form posting to its action, with hidden
 * values, its fields bound to a DataRow (setRecord / current), fields folded under "更多"
 * (getExpender) and buttons (getButtons). readAll reads the submitted values back into the row.
 */
public class UIForm extends UIComponent implements DataSource {
    private String action;
    private String method = "post";
    private String enctype;
    private DataRow record = new DataRow();
    private final Map<String, String> hiddens = new LinkedHashMap<>();
    private final UIComponent expender;
    private final UIComponent buttons;

    public UIForm(UIComponent owner) {
        super(owner);
        expender = new UIComponent();
        expender.setOwner(this);
        buttons = new UIComponent();
        buttons.setOwner(this);
    }

    @Override
    public UIForm setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIForm setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    public String getAction() {
        return action;
    }

    public UIForm setAction(String action) {
        this.action = action;
        return this;
    }

    public UIForm setMethod(String method) {
        this.method = method;
        return this;
    }

    public String getEnctype() {
        return enctype;
    }

    public UIForm setEnctype(String enctype) {
        this.enctype = enctype;
        return this;
    }

    public UIForm addHidden(String name, String value) {
        hiddens.put(name, value == null ? "" : value);
        return this;
    }

    public DataRow getRecord() {
        return record;
    }

    public UIForm setRecord(DataRow record) {
        this.record = record;
        return this;
    }

    @Override
    public DataRow current() {
        return record;
    }

    /** Fields created on it are written folded under "更多". */
    public UIComponent getExpender() {
        return expender;
    }

    /** Buttons created on it are written at the end of the form. */
    public UIComponent getButtons() {
        return buttons;
    }

    /** Every field of the form, those of its expender and buttons included. */
    public List<AbstractField> getFields() {
        List<AbstractField> items = new ArrayList<>();
        collect(this, items);
        return items;
    }

    private static void collect(UIComponent owner, List<AbstractField> items) {
        for (UIComponent item : owner.getComponents()) {
            if (item instanceof AbstractField)
                items.add((AbstractField) item);
            else if (!(item instanceof DataSource))
                collect(item, items);
        }
    }

    /**
     * Reads the submitted value of each field into the row and returns the button that sent the
     * request, or null when none did.
     */
    public ButtonField readAll() {
        HttpServletRequest request = getRequest();
        if (request == null)
            return null;
        ButtonField submit = null;
        for (AbstractField field : getFields()) {
            if (field instanceof ButtonField) {
                if (submit == null && ((ButtonField) field).isSubmitted(request))
                    submit = (ButtonField) field;
            } else {
                field.readValue(request, record);
            }
        }
        return submit;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<form method=\"%s\"", method);
        if (action != null)
            html.print(" action=\"%s\"", escape(action));
        if (enctype != null)
            html.print(" enctype=\"%s\"", escape(enctype));
        outputPropertys(html);
        html.println(">");
        for (Map.Entry<String, String> item : hiddens.entrySet())
            html.println("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\"/>", escape(item.getKey()),
                    escape(item.getKey()), escape(item.getValue()));
        for (UIComponent item : getComponents()) {
            if (item == expender || item == buttons)
                continue;
            item.output(html);
        }
        if (!expender.getComponents().isEmpty()) {
            html.print("<details class=\"expender\"><summary>更多</summary>");
            expender.output(html);
            html.print("</details>");
        }
        if (!buttons.getComponents().isEmpty()) {
            html.print("<div class=\"buttons\">");
            buttons.output(html);
            html.print("</div>");
        }
        html.println("</form>");
    }
}
