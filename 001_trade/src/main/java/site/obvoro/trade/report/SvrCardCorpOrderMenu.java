/*
 * Counts the company's ordered menus per top-level module for a pie card. If demo data exists,
 * that data is returned instead. Otherwise it fetches the company's menu order details from the
 * admin service, groups the rows by Module_ and counts them. Each module is then looked up in the
 * cached menu configuration, and its name is emitted with the count.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.MenuInfoEntity;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.cache.MenuList;
import site.obvoro.common.core.IVuiReportPie;

@Component
@Description(value = "企业订购菜单统计")
@LastModified(main = "李四", name = "李四", date = "2024-03-13")
public class SvrCardCorpOrderMenu extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity>
        implements IVuiReportPie {

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        SysMenuList menuList = new SysMenuList();
        Optional<DataSet> optSample = menuList.getSampleData(handle, "CardCorpOrderMenu");

        if (optSample.isPresent()) {
            return optSample.get().setOk();
        }

        // The remote call goes through a CenterToken built from the handle, and CorpNo_ limits the
        // details to the current company.
        DataSet orderList = AdminServices.SvrMenuOrder.detail.callRemote(new CenterToken(handle), DataRow.of("CorpNo_", handle.getCorpNo())).dataOut();

        // 定义输出
        DataSet dataOut = new DataSet();
        dataOut.setMeta(true);

        dataOut.fields().add("key_").setName("模组");
        dataOut.fields().add("value_").setName("数量");

        // Counting is per order row, so modules A, A, B give A = 2 and B = 1. groupingBy promises
        // no key order, so the order of the output rows is not fixed.
        Map<String, Long> countMap = orderList.records().stream()
                .collect(Collectors.groupingBy(item -> item.getString("Module_"), Collectors.counting()));

        MenuList menuConfig = MenuList.create();

        for (String moduleId : countMap.keySet()) {
            Optional<MenuInfoEntity> optModule = menuConfig.get(moduleId);

            // Modules unknown to the menu configuration, or not at level 一级, are dropped, so their
            // orders appear in no row.
            if (optModule.isEmpty()) {
                continue;
            }

            MenuInfoEntity module = optModule.get();
            if (module.getLevel_() != MenuInfoEntity.MenuLevelEnum.一级) {
                continue;
            }

            dataOut.append().setValue("key_", module.getName_()).setValue("value_", countMap.get(moduleId));
        }

        return dataOut.setOk();
    }

}
