/*
 * Updates the logistics company and tracking number on one retail order header in TranB1H for the
 * caller's corporation, and records who changed it and when. The order number and both values come
 * from the input head. The call stops with a validation error when no matching header exists.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 商城零售单（BE，单头 TranB1H）
 */
@Component
@Scope("prototype")
public class SvrMallBE extends CustomService {

    /** 保存零售单（TBNo_）的物流公司与物流单号 */
    public boolean setLogistics() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranB1H");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        // stopRun throws when its condition is true, so an unknown TBNo_ ends the call before any
        // edit.
        DataValidateException.stopRun(String.format("零售单 %s 不存在！", tbNo), ds.eof());
        ds.edit();
        ds.setValue("Logistics_", headIn.getString("Logistics_"));
        ds.setValue("FastMail_", headIn.getString("FastMail_"));
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }
}
