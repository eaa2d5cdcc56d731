/*
 * Lists role records of the type given in RoleType_, read from UserRolesInfoEntity's table and
 * sorted by code.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.UserRolesInfoEntity;
import site.obvoro.common.core.entity.UserRolesInfoEntity.RoleTypeEnum;

/**
 * 企业可用的角色
 */
@Component
public class SvrUserRolesCorp implements IService {

    /**
     * 类别为 RoleType_ 的角色：系统角色不分帐套，其余为本帐套的角色
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // RoleType_ is read as a RoleTypeEnum constant before it is compared.
        RoleTypeEnum roleType = headIn.getEnum("RoleType_", RoleTypeEnum.class);
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", UserRolesInfoEntity.TABLE);
        SqlWhere where = ds.addWhere().eq("RoleType_", roleType);
        // System roles are not tied to a company, so they are listed for any caller; every other
        // type is limited to the caller's company.
        if (roleType != RoleTypeEnum.系统角色)
            where.eq("CorpNo_", handle.getCorpNo());
        where.build();
        ds.add("order by Code_");
        ds.openReadonly();
        return ds.setOk();
    }
}
