/*
 * Renders the page footer: an optional check-all box, an operation area for other components, then
 * the buttons added as children. Each UIFooterButton turns its URL into a click action. The
 * check-all box calls the page's checkAll script with the target name.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * 页脚：全选框、操作区与按钮
 */
public class UIFooter extends UIComponent {
    private final UIComponent operation;
    private String checkAllTargetId;

    public UIFooter() {
        super();
        // Has no owner, so it is not a child; output writes it explicitly before the buttons.
        operation = new UIComponent();
    }

    /**
     * 加入按钮：url 为页面功能（FormId.func）或 javascript: 脚本
     */
    public UIFooterButton addButton(String caption, String url) {
        // The button becomes a child of the footer through its constructor alone.
        return new UIFooterButton(this, caption, url);
    }

    /**
     * 按钮左侧的操作区，可放置其它组件
     */
    public UIComponent getOperation() {
        return operation;
    }

    public String getCheckAllTargetId() {
        return checkAllTargetId;
    }

    /**
     * 显示全选框，勾选时选中所有名为 targetId 的复选框
     */
    public UIFooter setCheckAllTargetId(String checkAllTargetId) {
        this.checkAllTargetId = checkAllTargetId;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<footer");
        outputPropertys(html);
        html.println(">");
        // A blank target means no box. Example: target ids prints a box that ticks every element
        // named ids.
        if (checkAllTargetId != null && !"".equals(checkAllTargetId)) {
            html.println("<label><input type=\"checkbox\" onclick=\"checkAll(this.checked, '%s')\"/>全选</label>",
                    escape(checkAllTargetId));
        }
        operation.output(html);
        for (UIComponent item : this)
            item.output(html);
        html.println("</footer>");
    }

    /**
     * 页脚的按钮
     */
    public static class UIFooterButton extends UIComponent {
        private String caption;
        private String url;
        private boolean readonly;

        public UIFooterButton(UIComponent owner, String caption, String url) {
            super(owner);
            this.caption = caption;
            this.url = url;
        }

        public String getCaption() {
            return caption;
        }

        public UIFooterButton setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public String getUrl() {
            return url;
        }

        public UIFooterButton setUrl(String url) {
            this.url = url;
            return this;
        }

        public boolean isReadonly() {
            return readonly;
        }

        /**
         * 只读的按钮显示为不可用
         */
        public UIFooterButton setReadonly(boolean readonly) {
            this.readonly = readonly;
            return this;
        }

        @Override
        public void output(HtmlWriter html) {
            if (!isVisible())
                return;
            // A null URL is treated as empty.
            String target = url == null ? "" : url;
            html.print("<button type=\"button\"");
            outputPropertys(html);
            // Readonly wins over any URL: the button is disabled and has no onclick. A javascript:
            // prefix is stripped and the rest becomes the handler, so javascript:save() gives
            // onclick save(). Any other URL navigates, with single quotes backslash-escaped so
            // they do not close the script string.
            if (readonly)
                html.print(" disabled");
            else if (target.startsWith("javascript:"))
                html.print(" onclick=\"%s\"", escape(target.substring("javascript:".length())));
            else
                html.print(" onclick=\"location.href='%s'\"", escape(target.replace("'", "\\'")));
            html.println(">%s</button>", caption);
        }
    }

}
