/*
 * Renders a single text input whose name falls back to the component id, with setters that return
 * this input for chaining.
 */
package site.obvoro.common.ui.other;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 文字输入框
 */
public class UIInputText extends UIComponent {
    private String name;
    /**
     * Starts empty, so an input whose value was never set still prints value="".
     */
    private String value = "";

    public UIInputText() {
        super();
    }

    public UIInputText(UIComponent owner) {
        super(owner);
    }

    public UIInputText setName(String name) {
        this.name = name;
        return this;
    }

    public UIInputText setValue(String value) {
        this.value = value;
        return this;
    }

    public UIInputText setStyle(String style) {
        setCssStyle(style);
        return this;
    }

    /**
     * Overridden only to return UIInputText, so setId can sit in the middle of a setter chain.
     */
    @Override
    public UIInputText setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<input type=\"text\"");
        // An explicit name wins over the id. With neither one the name attribute is left out, and
        // the browser will not submit the field.
        String inputName = name != null ? name : getId();
        if (inputName != null)
            html.print(" name=\"%s\"", escape(inputName));
        html.print(" value=\"%s\"", escape(value));
        outputPropertys(html);
        html.print("/>");
    }

}
