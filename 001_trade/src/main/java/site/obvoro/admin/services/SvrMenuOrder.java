/*
 * Lists the menus a company has ordered, as menu code and module, from the CusMenus table,
 * read-only and sorted by module then code. The company is CorpNo_ of the request head, or the
 * caller's own when that is absent.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.CusMenus;

/**
 * 企业订购的菜单
 */
@Component
public class SvrMenuOrder implements IService {

    /**
     * 帐套 CorpNo_ 订购的菜单，每个一行：菜单代码 Code_ 及其所属模组 Module_
     */
    public DataSet detail(IHandle handle, DataRow headIn) {
        String corpNo = headIn.hasValue("CorpNo_") ? headIn.getString("CorpNo_") : handle.getCorpNo();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Code_,Module_ from %s", CusMenus.TABLE);
        ds.addWhere().eq("CorpNo_", corpNo).build();
        ds.add("order by Module_,Code_");
        ds.openReadonly();
        return ds.setOk();
    }
}
