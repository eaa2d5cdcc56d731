/*
 * Gives the receivable customer statement its menu entry but renders nothing itself. execute
 * redirects to FrmCheckCusAR, and _call uses the base form's default dispatch.
 */
package site.obvoro.trade.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.CustomForm;

@Webform(module = "TPur", name = "应收客户对账单", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-11-21")
public class FrmSearchBill extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // The target is built from the class's simple name, so the redirect follows the class if
        // it is renamed.
        return new RedirectPage(this, FrmCheckCusAR.class.getSimpleName());
    }

    @Override
    public String _call(String funcId) throws Exception {
        return callDefault(funcId);
    }
}
