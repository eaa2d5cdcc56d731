/*
 * A UIPage whose only difference is the upload CSS class, which UIPage prints on the body tag.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.IForm;

import site.obvoro.common.ui.page.UIPage;

/**
 * 图片附件的维护页面，布局与一般页面相同
 */
public class Vine012Upload extends UIPage {

    public Vine012Upload(IForm form) {
        super(form);
        setCssClass("upload");
    }

}
