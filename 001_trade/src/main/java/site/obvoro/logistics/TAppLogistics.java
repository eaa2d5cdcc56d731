/*
 * Checks that a carrier name appears in the company's LogisticsUsed table and returns the matching
 * rows. A missing name stops the service with DataValidateException.
 */
package site.obvoro.logistics;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/**
 * 物流公司资料服务
 */
@Component
public class TAppLogistics implements IService {

    /**
     * 检查物流公司名称 Name_ 是本公司使用中的物流公司（表 LogisticsUsed）
     */
    public DataSet searchLogisticsForCheck(IHandle handle, DataRow headIn) throws DataValidateException {
        String name = headIn.getString("Name_");
        // Only an exact empty string is rejected here. Any other name goes on to the lookup.
        DataValidateException.stopRun("物流公司不允许为空", "".equals(name));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select FastCode_,Name_ from %s", "LogisticsUsed");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Name_", name).build();
        query.openReadonly();
        // Stops the service when nothing matches. Otherwise every matching FastCode_ and Name_ row
        // is copied into the output, which gets state 1.
        DataValidateException.stopRun(String.format("物流公司 %s 不存在", name), query.eof());
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(query);
        return dataOut.setState(1);
    }
}
