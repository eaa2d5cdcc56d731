/*
 * Declares the TOrd module's sales-summary web form in the management-report group,
 * prototype-scoped and permission-checked, inheriting the kanban form and only switching its
 * manufacturing flag on.
 */
package site.obvoro.trade.kanban.forms;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.KanbanForm;

@Webform(module = "TOrd", name = "销售数据汇总", group = MenuGroupEnum.管理报表)
@Permission
@Component
@Scope("prototype")
public class McSalesStatistics extends KanbanForm {

    @Override
    protected boolean isManufacturing() {
        return true;
    }

}
