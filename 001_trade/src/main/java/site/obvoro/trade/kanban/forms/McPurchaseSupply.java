/*
 * Puts a prototype-scoped, permission-checked web form in the TPur module's management-report menu
 * group; all behaviour comes from the inherited kanban form except one flag.
 */
package site.obvoro.trade.kanban.forms;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.KanbanForm;

@Webform(module = "TPur", name = "采购数据汇总", group = MenuGroupEnum.管理报表)
@Permission
@Component
@Scope("prototype")
public class McPurchaseSupply extends KanbanForm {

    @Override
    protected boolean isManufacturing() {
        return true;
    }

}
