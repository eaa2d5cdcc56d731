/*
 * Returns each distinct first-level class found in the caller's PartInfo rows, renamed Name_ and
 * sorted. The company comes only from the handle, never from the request.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 商品大类
 */
@Component
public class SvrPartClass implements IService {

    /**
     * 本帐套商品资料所用的大类名称，每个一行（Name_）
     */
    public DataSet GetNameList(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select distinct Class1_ as Name_ from %s", "PartInfo");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        ds.add("order by Class1_");
        ds.openReadonly();
        return ds.setOk();
    }
}
