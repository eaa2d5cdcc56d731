/*
 * Reads one user option, Code_ and Value_, from CustomOption's user table for the caller's
 * company. The user is UserCode_ of the request head or else the caller, and no row comes back
 * when that option was never set for the user.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CustomOption;

/**
 * 用户参数
 */
@Component
public class SvrUserOption implements IService {

    /**
     * 本帐套用户 UserCode_ 的参数 Code_（Value_），未设置时无资料
     */
    public DataSet DownloadOptions(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Code_,Value_ from %s", CustomOption.USER_TABLE);
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("UserCode_", headIn.hasValue("UserCode_") ? headIn.getString("UserCode_") : handle.getUserCode())
                .eq("Code_", headIn.getString("Code_"))
                .build();
        ds.openReadonly();
        return ds.setOk();
    }
}
