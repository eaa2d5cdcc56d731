/*
 * Looks up users in UserInfoEntity's table with two read-only queries. Both take the company from
 * CorpNo_ of the request head when present, and otherwise from the caller's handle, through
 * corpNo.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.UserInfoEntity;

/**
 * 用户资料查询
 */
@Component
public class ApiUserInfo implements IService {

    /**
     * 帐套 CorpNo_ 中代码为 UserCode_ 的用户（Name_、Mobile_、Remark_ 等）
     */
    public DataSet loadList(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", UserInfoEntity.TABLE);
        // Code_ is matched exactly, so the result holds that one user code of the company, or no
        // row.
        ds.addWhere().eq("CorpNo_", corpNo(handle, headIn)).eq("Code_", headIn.getString("UserCode_")).build();
        ds.openReadonly();
        return ds.setOk();
    }

    /**
     * 帐套 CorpNo_ 中姓名为 Name_ 的用户代码 Code_
     */
    public DataSet getCodeByName(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Code_,Name_ from %s", UserInfoEntity.TABLE);
        ds.addWhere().eq("CorpNo_", corpNo(handle, headIn)).eq("Name_", headIn.getString("Name_")).build();
        // Several users may share a name, so every matching code is returned, sorted by code.
        ds.add("order by Code_");
        ds.openReadonly();
        return ds.setOk();
    }

    private String corpNo(IHandle handle, DataRow headIn) {
        return headIn.hasValue("CorpNo_") ? headIn.getString("CorpNo_") : handle.getCorpNo();
    }
}
