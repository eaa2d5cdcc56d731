package cn.cerc.ui.ssr.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/**
 * Stand-in for the framework's VuiForm (outside code): a search form of blocks bound to a DataRow.
 * readAll reads the request's values into the row and keeps them in the buffer, so that a later
 * visit without them shows the last search; the blocks of display 默认隐藏 are folded under "更多".
 */
public class VuiForm extends UIComponent implements DataSource {
    private final List<SsrBlock> blocks = new ArrayList<>();
    private final FormSubmitButtonField end = new FormSubmitButtonField("查询");
    private DataRow dataRow = new DataRow();
    private MemoryBuffer buffer;
    private String action;
    private String templateId;
    private String submitName = "submit";
    private boolean strict = true;

    public VuiForm(UIComponent owner) {
        super(owner);
        end.setSource(this);
    }

    public VuiForm action(String action) {
        this.action = action;
        return this;
    }

    public String action() {
        return action;
    }

    public VuiForm buffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    public MemoryBuffer buffer() {
        return buffer;
    }

    public VuiForm dataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    @Override
    public DataRow current() {
        return dataRow;
    }

    /** In strict mode only the blocks' fields are read; otherwise every field of the row that the request carries too. */
    public VuiForm strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    /** Names the form's layout (the id of the form element). */
    public VuiForm templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public String templateId() {
        return templateId;
    }

    public SsrFormStyleDefault defaultStyle() {
        return new SsrFormStyleDefault();
    }

    public SsrBlock addBlock(SsrBlock block) {
        block.setSource(this);
        blocks.add(block);
        return block;
    }

    /** The block of the field, or "form.end" for the form's search button. */
    public Optional<SsrBlock> getBlock(String field) {
        if ("form.end".equals(field))
            return Optional.of(end);
        return blocks.stream().filter(item -> field.equals(item.getField())).findFirst();
    }

    /** Loads the user's saved layout of the form; none is kept in this program, so the blocks show as their display says. */
    public VuiForm loadConfig(IHandle handle) {
        return this;
    }

    public String getSubmitName() {
        return submitName;
    }

    /**
     * Reads the request into the row: a field the request carries is taken (and kept in the
     * buffer); one it lacks is taken from the buffer unless the form was submitted. A field left
     * empty and a box left unticked are no condition: they leave the row. Returns true
     * when the request was sent by the form's submit button (submitName, or one of the others).
     */
    public boolean readAll(HttpServletRequest request, String submitName, String... otherSubmitNames) {
        this.submitName = submitName;
        boolean submitted = request != null && request.getParameter(submitName) != null;
        for (String item : otherSubmitNames)
            if (request != null && request.getParameter(item) != null)
                submitted = true;
        List<String> codes = new ArrayList<>();
        for (SsrBlock block : blocks)
            for (String code : block.fields())
                if (!codes.contains(code))
                    codes.add(code);
        for (SsrBlock block : blocks) {
            for (String code : block.fields()) {
                String value = request == null ? null : request.getParameter(code);
                if (value == null && submitted && block instanceof FormBooleanField)
                    value = "";
                if ("".equals(value)) {
                    dataRow.remove(code);
                    if (buffer != null)
                        buffer.setValue(code, "");
                } else if (value != null) {
                    dataRow.setValue(code, value);
                    if (buffer != null)
                        buffer.setValue(code, value);
                } else if (!submitted && buffer != null && buffer.hasValue(code)) {
                    dataRow.setValue(code, buffer.getString(code));
                }
            }
        }
        if (!strict && request != null) {
            for (String code : dataRow.fields().names()) {
                if (codes.contains(code))
                    continue;
                String value = request.getParameter(code);
                if ("".equals(value))
                    dataRow.remove(code);
                else if (value != null)
                    dataRow.setValue(code, value);
            }
        }
        return submitted;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<form method=\"post\" class=\"vuiForm\"");
        if (action != null)
            html.print(" action=\"%s\"", escape(action));
        if (getId() == null && templateId != null)
            html.print(" id=\"%s\"", escape(templateId));
        outputPropertys(html);
        html.println(">");
        boolean hasButton = false;
        List<SsrBlock> folded = new ArrayList<>();
        for (SsrBlock block : blocks) {
            if (block instanceof FormSubmitButtonField)
                hasButton = true;
            if (!block.isVisible() && !(block instanceof FormSubmitButtonField)) {
                folded.add(block);
                continue;
            }
            block.outputForm(html, dataRow);
        }
        if (!folded.isEmpty()) {
            html.print("<details class=\"vuiMore\"><summary>更多</summary>");
            for (SsrBlock block : folded)
                block.outputForm(html, dataRow);
            html.print("</details>");
        }
        if (!hasButton)
            end.outputForm(html, dataRow);
        for (UIComponent item : getComponents())
            item.output(html);
        html.println("</form>");
    }
}
