/*
 * Registers a sales statistics report form under the management-reports menu group, guarded by the
 * "users" permission. Its execute returns null, and _call passes every function id to callDefault.
 */
package site.obvoro.trade.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.CustomForm;

@Webform(module = "TOrd", name = "销售统计报表", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class FrmSaleManageReport extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        return null;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
