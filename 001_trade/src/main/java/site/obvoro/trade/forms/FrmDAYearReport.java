/*
 * Purchase yearly statistics report: every query and display step comes from FrmYearReport, and
 * this subclass only selects TBType.DA as the document type and forwards each call to callDefault.
 */
package site.obvoro.trade.forms;

import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.FrmYearReport;
import site.obvoro.common.core.TBType;

@LastModified(name = "王明", date = "2023-11-01")
@Webform(module = "TPur", name = "采购年报统计", group = MenuGroupEnum.管理报表)
@Permission("purchase.report.process")
@Component
@Scope("prototype")
public class FrmDAYearReport extends FrmYearReport {

    @Override
    protected TBType getTB() {
        return TBType.DA;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
