/*
 * Returns pie-chart data of menu usage counts. If SysMenuList supplies sample data under the key
 * CardUseMenu, that set is returned as it is. Otherwise the remote searchUseMenuTop5 service is
 * called and each of its rows is copied into a meta-mode DataSet with a menu column and a count
 * column.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.IVuiReportPie;

@Component
@Description("菜单使用次数前五")
@LastModified(main = "李明", name = "李明", date = "2024-03-13")
public class SvrCardUseMenu
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity>
        implements IVuiReportPie {

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        SysMenuList menuList = new SysMenuList();
        // When sample data is present, the remote call below is skipped entirely and the sample
        // set is marked OK and returned.
        Optional<DataSet> optItData = menuList.getSampleData(handle, "CardUseMenu");
        if (optItData.isPresent()) {
            return optItData.get().setOk();
        }
        DataSet dataOut = new DataSet();
        dataOut.setMeta(true);
        // key_ and value_ are the field codes the chart reads, with 菜单 and 次数 as their titles.
        dataOut.fields().add("key_").setName("菜单");
        dataOut.fields().add("value_").setName("次数");
        DataSet dataSet = AdminServices.TAppUserMenu.searchUseMenuTop5.callRemote(new CenterToken(handle)).dataOut();
        while (dataSet.fetch()) {
            // sum_ is read with getString, so value_ holds the count as text; menu_name_ becomes
            // the slice label.
            dataOut.append().setValue("key_", dataSet.getString("menu_name_")).setValue("value_", dataSet.getString("sum_"));
        }
        return dataOut.setOk();
    }
}
