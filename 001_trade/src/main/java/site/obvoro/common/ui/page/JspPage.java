/*
 * A UIPage with no changes of its own; the template file and data items are kept by UIPage itself.
 */
package site.obvoro.common.ui.page;

import cn.cerc.mis.core.IForm;

/**
 * 模板页面：与一般页面同样布局，另可登记模板文件及其数据项
 */
public class JspPage extends UIPage {

    public JspPage() {
        super();
    }

    public JspPage(IForm form) {
        super(form);
    }

}
