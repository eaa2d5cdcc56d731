/*
 * Base for forms that show and read one DataRow, which current() hands to the fields as their data
 * source. output writes the form tag, the title, hidden inputs, the children and then the button
 * area. readFields walks the child fields and the button area, finds the pressed button, and moves
 * each field's value between the request, the record and an optional MemoryBuffer. Subclasses
 * expose readFields through their own readAll.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 绑定于一笔记录的 HTML 表单：其中的栏位显示并接收该记录的值，查询条件可保存于缓存
 */
public abstract class UIAbstractForm extends UIComponent implements DataSource {
    /**
     * Starts as an empty row, so current() is not null unless setRecord is given null.
     */
    private DataRow record = new DataRow();
    private MemoryBuffer buffer;
    private String action;
    private String method = "post";
    private String enctype;
    private String searchTitle;
    /**
     * Null values become empty strings; adding a name again replaces its value in place.
     */
    private final Map<String, String> hiddens = new LinkedHashMap<>();
    /**
     * Created without an owner, so it is not one of the form's children. output and collectFields
     * reach it explicitly, after all the children.
     */
    private final UIButtons buttons;
    /**
     * Created lazily on first use.
     */
    private UIComponent expender;
    private ButtonField submit;

    public UIAbstractForm(UIComponent owner) {
        super(owner);
        this.buttons = new UIButtons();
    }

    @Override
    public DataRow current() {
        return record;
    }

    public UIAbstractForm setRecord(DataRow record) {
        this.record = record;
        return this;
    }

    public MemoryBuffer getBuffer() {
        return buffer;
    }

    public UIAbstractForm setBuffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    public String getAction() {
        return action;
    }

    public UIAbstractForm setAction(String action) {
        this.action = action;
        return this;
    }

    public UIAbstractForm setMethod(String method) {
        this.method = method;
        return this;
    }

    public UIAbstractForm setEnctype(String enctype) {
        this.enctype = enctype;
        return this;
    }

    public UIAbstractForm setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
        return this;
    }

    public UIAbstractForm addHidden(String name, String value) {
        hiddens.put(name, value == null ? "" : value);
        return this;
    }

    /**
     * 表单的按钮区
     */
    public UIButtons getButtons() {
        return buttons;
    }

    /**
     * 加入一个提交按钮，提交时以 name 传回其值
     */
    public ButtonField getButton(String caption, String name) {
        // Each call adds a new button to the button area, so two calls with the same name give two
        // buttons.
        return new ButtonField(buttons, caption, name);
    }

    /**
     * 收起的更多条件区
     */
    public UIComponent getExpender() {
        // Created on first call as a child of the form, so it prints at that point among the
        // children.
        if (expender == null)
            expender = new UIExpender(this);
        return expender;
    }

    /**
     * readAll 所认定的提交按钮，未提交时为 null
     */
    public ButtonField getSubmit() {
        return submit;
    }

    /**
     * 读取各栏位的值：请求中有提交值时取之并存入缓存，否则取缓存中保存的值；返回按下的提交按钮
     */
    protected ButtonField readFields() {
        HttpServletRequest request = getRequest();
        List<AbstractField> fields = new ArrayList<>();
        collectFields(this, fields);
        // Cleared first, so a previous read's button does not survive a request without a press.
        submit = null;
        for (AbstractField field : fields) {
            if (field instanceof ButtonField) {
                // The first pressed button in walk order wins: form children come before the
                // button area.
                if (submit == null && isPressed(request, (ButtonField) field))
                    submit = (ButtonField) field;
                continue;
            }
            String code = field.getField();
            // Fields with no bound column are skipped.
            if (code == null || "".equals(code))
                continue;
            // If readValue reports true, the request's value is copied to the buffer. Otherwise
            // any buffered value fills the record, so search terms persist: a request with q=abc
            // saves abc, and a later request without q restores it.
            if (request != null && field.readValue(request, record)) {
                if (buffer != null)
                    buffer.setValue(code, record.getValue(code));
            } else if (buffer != null && buffer.hasValue(code)) {
                record.setValue(code, buffer.getValue(code));
            }
        }
        return submit;
    }

    private boolean isPressed(HttpServletRequest request, ButtonField button) {
        // Without a request or a button name, the button counts as not pressed.
        if (request == null || button.getField() == null)
            return false;
        String value = request.getParameter(button.getField());
        if (value == null)
            return false;
        // The button matches on its data, else on its value; if both are null, any value under its
        // name counts. Example: buttons named opera with data save and delete, and a request with
        // opera=delete, picks the second.
        String data = button.getData() != null ? button.getData() : button.getValue();
        return data == null || data.equals(value);
    }

    private void collectFields(UIComponent owner, List<AbstractField> fields) {
        // Recurses into non-field components, such as groups and the expender, in child order;
        // fields are not searched inside.
        for (UIComponent item : owner) {
            if (item instanceof AbstractField)
                fields.add((AbstractField) item);
            else
                collectFields(item, fields);
        }
        // The button area is added only at the top level, so it is searched once.
        if (owner == this)
            collectFields(buttons, fields);
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<form method=\"%s\"", method);
        // Without an action, the browser submits to the current URL.
        if (action != null)
            html.print(" action=\"%s\"", escape(action));
        if (enctype != null)
            html.print(" enctype=\"%s\"", escape(enctype));
        outputPropertys(html);
        html.println(">");
        if (searchTitle != null)
            html.println("<div class=\"searchTitle\">%s</div>", escape(searchTitle));
        for (Map.Entry<String, String> item : hiddens.entrySet()) {
            html.println("<input type=\"hidden\" name=\"%s\" id=\"%s\" value=\"%s\"/>", escape(item.getKey()),
                    escape(item.getKey()), escape(item.getValue()));
        }
        // Children print first, then the button area if it has any buttons.
        for (UIComponent item : this)
            item.output(html);
        if (buttons.getComponentCount() > 0)
            buttons.output(html);
        html.println("</form>");
    }

    /**
     * 表单的按钮区
     */
    public static class UIButtons extends UIComponent {

        public UIButtons() {
            super();
            setRootLabel("div");
            setCssClass("buttons");
        }

        /**
         * Detaches only items this area owns; other items are ignored.
         */
        public void remove(UIComponent item) {
            if (item != null && item.getOwner() == this)
                item.setOwner(null);
        }
    }

    private static class UIExpender extends UIComponent {

        UIExpender(UIComponent owner) {
            super(owner);
        }

        @Override
        public void output(HtmlWriter html) {
            // An empty expender prints nothing, so calling getExpender leaves no empty details
            // box.
            if (!isVisible() || getComponentCount() == 0)
                return;
            html.println("<details class=\"expender\"><summary>更多</summary>");
            for (UIComponent item : this)
                item.output(html);
            html.println("</details>");
        }
    }

}
