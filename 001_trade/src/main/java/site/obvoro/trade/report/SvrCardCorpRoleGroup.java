/*
 * Summarises how many roles of each kind the company uses, for a group card. If demo data exists,
 * that data is returned instead. Otherwise it runs the admin role search three times, once per
 * role type, and takes the row count of each result. The three counts are always output in a fixed
 * order under labelled key_ and value_ fields.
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
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.IVuiReportGroup;
import site.obvoro.common.core.entity.UserRolesInfoEntity;

@Component
@Description(value = "企业使用角色摘要")
@LastModified(main = "李四", name = "李四", date = "2024-03-13")
public class SvrCardCorpRoleGroup extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity>
        implements IVuiReportGroup {

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        SysMenuList menuList = new SysMenuList();
        Optional<DataSet> optSample = menuList.getSampleData(handle, "CardCorpRoleGroup");

        if (optSample.isPresent()) {
            return optSample.get().setOk();
        }

        // 查询统计
        int systemRoleCount = AdminServices.SvrUserRolesCorp.search.callRemote(new CenterToken(handle),
                DataRow.of("RoleType_", UserRolesInfoEntity.RoleTypeEnum.系统角色)).dataOut().size();

        // Each count is the size of a full search result, so a role type with no roles yields 0.
        // Each of the three calls builds its own CenterToken.
        int corpRoleCount = AdminServices.SvrUserRolesCorp.search.callRemote(new CenterToken(handle),
                DataRow.of("RoleType_", UserRolesInfoEntity.RoleTypeEnum.企业角色)).dataOut().size();

        int diyRoleCount = AdminServices.SvrUserRolesCorp.search.callRemote(new CenterToken(handle),
                DataRow.of("RoleType_", UserRolesInfoEntity.RoleTypeEnum.用户角色)).dataOut().size();

        // 定义输出
        DataSet dataOut = new DataSet();
        // Rows are appended even when a count is 0, so the card always shows 系统角色, 企业角色 and 自定义角色.
        // The last of these is filled from the 用户角色 search.
        dataOut.setMeta(true);
        dataOut.fields().add("key_").setName("角色");
        dataOut.fields().add("value_").setName("数量");

        dataOut.append().setValue("key_", "系统角色").setValue("value_", systemRoleCount);
        dataOut.append().setValue("key_", "企业角色").setValue("value_", corpRoleCount);
        dataOut.append().setValue("key_", "自定义角色").setValue("value_", diyRoleCount);

        return dataOut.setOk();
    }

}
