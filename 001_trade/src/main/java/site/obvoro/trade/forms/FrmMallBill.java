/*
 * Registers a purchase menu entry under the purchase.order permission that has no page of its own:
 * execute only redirects, and _call passes function ids to the default dispatch.
 */
package site.obvoro.trade.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.CustomForm;

@Webform(module = "TPur", name = "应付供应商对账单 ", group = MenuGroupEnum.日常操作)
@Permission("purchase.order")
@Component
@Scope("prototype")
public class FrmMallBill extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // The redirect target is built from FrmCheckSupAP's simple class name, so renaming that
        // class changes where this entry leads.
        return new RedirectPage(this, FrmCheckSupAP.class.getSimpleName());
    }

    @Override
    public String _call(String funcId) throws Exception {
        return callDefault(funcId);
    }

}
