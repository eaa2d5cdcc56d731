/*
 * Entry form with the modify class. Its readAll returns the submitted operation, and its groups
 * print a heading among the fields.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;

/**
 * 纵向排列的录入表单
 */
public class UIFormVertical extends UIAbstractForm {

    public UIFormVertical(UIComponent owner) {
        super(owner);
        setCssClass("modify");
    }

    /**
     * 读取录入的值，返回提交按钮的值；未按按钮而以脚本提交时为 opera 参数，未提交时为 null
     */
    public String readAll() {
        ButtonField button = readFields();
        // A found button implies a request, because isPressed rejects a null request. That
        // button's own parameter value is returned; otherwise the opera parameter that submitForm
        // sets is returned.
        if (button != null)
            return getRequest().getParameter(button.getField());
        return getRequest() == null ? null : getRequest().getParameter("opera");
    }

    /**
     * 其后的栏位归于此分组
     */
    public UIComponent addGroup(String caption) {
        // The group is a child of the form, and its output prints only the heading, not any
        // children of the group itself.
        return new UIGroup(this, caption);
    }

    private static class UIGroup extends UIComponent {
        private final String caption;

        UIGroup(UIComponent owner, String caption) {
            super(owner);
            this.caption = caption;
        }

        @Override
        public void output(HtmlWriter html) {
            html.println("<h3 class=\"group\">%s</h3>", escape(caption));
        }
    }

}
