/*
 * A UIPage that adds the dialog CSS class to the body, whichever constructor is used.
 */
package site.obvoro.common.ui.page;

import cn.cerc.mis.core.IForm;

/**
 * 对话框式页面：用于选择与录入明细，布局与一般页面相同
 */
public class JspPageDialog extends UIPage {

    public JspPageDialog() {
        super();
        setCssClass("dialog");
    }

    public JspPageDialog(IForm form) {
        super(form);
        setCssClass("dialog");
    }

}
