package cn.cerc.ui.mvc;

import cn.cerc.mis.core.IForm;

/** Stand-in for the framework's IMenuBar (outside code): the bean that builds a page's menu bar and the shop name of a bill type. */
public interface IMenuBar {

    /** The HTML of the menu bar of the form's page. */
    String buildMenusBar(IForm form);

    /** The caption of the shop (module) that handles the bill type. */
    String buildShopName(IForm form, String tb, boolean isPhone);
}
