/*
 * Searches the driver and vehicle list of the caller's company, taking the table name from
 * WhiteListEntity. Each of type_, value_ and status_ present in the request head narrows the
 * result, and an absent one leaves that column unfiltered.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.admin.whiteList.entity.WhiteListEntity;

/**
 * 司机、车辆名单
 */
@Component
public class SvrWhiteList implements IService {

    /**
     * 本帐套名单中类别 type_、值 value_、状态 status_ 的记录
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", SqlWhere.tableOf(WhiteListEntity.class));
        SqlWhere where = ds.addWhere().eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("type_"))
            where.eq("type_", headIn.getInt("type_"));
        if (headIn.hasValue("value_"))
            where.eq("value_", headIn.getString("value_"));
        // status_ is read as a WhiteListStatusEnum constant before it is compared.
        if (headIn.hasValue("status_"))
            where.eq("status_", headIn.getEnum("status_", WhiteListEntity.WhiteListStatusEnum.class));
        where.build();
        ds.openReadonly();
        return ds.setOk();
    }
}
