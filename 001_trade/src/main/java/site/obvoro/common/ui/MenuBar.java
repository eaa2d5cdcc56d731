package site.obvoro.common.ui;

import org.springframework.stereotype.Component;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.mvc.IMenuBar;

import site.obvoro.common.core.TBType;

/**
 * The menu bar of the pages: the menu group and the title of the page, from its @Webform; and the
 * caption of the shop (cart) of a bill type.
 */
@Component
public class MenuBar implements IMenuBar {

    @Override
    public String buildMenusBar(IForm form) {
        Webform info = form.getClass().getAnnotation(Webform.class);
        // Pages without @Webform still get the empty menus container.
        if (info == null)
            return "<div class=\"menus\"></div>";
        return String.format("<div class=\"menus\"><span>%s</span> &gt; <span>%s</span></div>", info.group(),
                info.name());
    }

    @Override
    public String buildShopName(IForm form, String tb, boolean isPhone) {
        // Unknown bill types fall back to TBType.Other. Phones show the bare title; other clients
        // get the "返回" prefix.
        String title = TBType.ofElse(tb, TBType.Other).title();
        return isPhone ? title : String.format("返回%s", title);
    }
}
