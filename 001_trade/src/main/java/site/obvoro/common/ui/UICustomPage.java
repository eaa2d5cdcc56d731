/*
 * Plain page type; it only passes through the form to UIPage.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.IForm;

import site.obvoro.common.ui.page.UIPage;

/**
 * 一般页面：页头、工具栏、内容区与页脚
 */
public class UICustomPage extends UIPage {

    public UICustomPage() {
        super();
    }

    public UICustomPage(IForm form) {
        super(form);
    }

}
