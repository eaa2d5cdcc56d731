/*
 * Lists the users of the signed-in company, each with its role name and department name from left
 * joins. Each filter is added only when the input head has a value for it, and the result is
 * sorted by user code.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.core.entity.UserRolesInfoEntity;

/**
 * 用户资料
 */
@Component
@Scope("prototype")
public class TAppUserInfo extends CustomService {

    /**
     * 本帐套的用户，可按 Enabled_（启用）、Salesman_（业务员）、AccountType_（帐号类别）与 SearchText_（代码、姓名、手机）筛选；
     * 带角色名称 RoleName 与部门名称 DeptName_
     */
    public boolean userList() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select u.*,r.Name_ as RoleName,d.Name_ as DeptName_ from %s u", UserInfoEntity.TABLE);
        // The role may belong to the user's own company, or it may have RoleType_ 0, which matches
        // across companies; a user with no role or department is still listed.
        ds.add("left join %s r on r.Code_=u.RoleCode_ and (r.CorpNo_=u.CorpNo_ or r.RoleType_=0)", UserRolesInfoEntity.TABLE);
        ds.add("left join %s d on d.CorpNo_=u.CorpNo_ and d.Code_=u.DeptCode_", DeptEntity.TABLE);
        SqlWhere where = ds.addWhere().eq("u.CorpNo_", getCorpNo());
        // hasValue gates each filter, so an absent field leaves that column unfiltered instead of
        // matching false or 0.
        if (headIn.hasValue("Enabled_"))
            where.eq("u.Enabled_", headIn.getBoolean("Enabled_"));
        if (headIn.hasValue("Salesman_"))
            where.eq("u.Salesman_", headIn.getBoolean("Salesman_"));
        if (headIn.hasValue("AccountType_"))
            where.eq("u.AccountType_", headIn.getInt("AccountType_"));
        // The search text becomes one AND block of ORs: a match on code, name or mobile is enough,
        // while the other filters still apply.
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("u.Code_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("u.Name_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("u.Mobile_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // Added after build so the order clause follows the where clause.
        ds.add("order by u.Code_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }
}
