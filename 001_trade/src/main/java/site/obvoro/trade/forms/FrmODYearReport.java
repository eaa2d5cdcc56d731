/*
 * Registers a year statistics report form under this module's menu and permission, reusing
 * `FrmYearReport` and only choosing the document type it reports on.
 */
package site.obvoro.trade.forms;

import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.FrmYearReport;
import site.obvoro.common.core.TBType;

/**
 * Prototype scope gives each bean lookup its own instance.
 */
@LastModified(name = "王五", date = "2023-11-01")
@Webform(module = "TOrd", name = "接单年报统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.process")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmODYearReport extends FrmYearReport {

    /**
     * `TBType.OD` is the only thing this form changes in the inherited report.
     */
    @Override
    protected TBType getTB() {
        return TBType.OD;
    }

    /**
     * Routes the requested function id through the inherited default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
