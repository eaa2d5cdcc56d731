/*
 * Lists the cloud printers bound to one user, as machine code and last-print flag, read-only and
 * ordered by UID_. Company and user come from CorpNo_ and UserCode_ of the request head, each
 * falling back to the caller's own when absent.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 用户绑定的云打印机
 */
@Component
public class SvrSendPrint implements IService {
    public static final String TABLE = "s_send_print";

    /**
     * 帐套 CorpNo_ 用户 UserCode_ 的打印机，每台一行：机身码 MachineCode_、是否最后打印 IsLastPrint_
     */
    public DataSet downloadPrint(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select MachineCode_,IsLastPrint_ from %s", TABLE);
        ds.addWhere()
                .eq("CorpNo_", headIn.hasValue("CorpNo_") ? headIn.getString("CorpNo_") : handle.getCorpNo())
                .eq("UserCode_", headIn.hasValue("UserCode_") ? headIn.getString("UserCode_") : handle.getUserCode())
                .build();
        ds.add("order by UID_");
        ds.openReadonly();
        return ds.setOk();
    }
}
