/*
 * Checks warehouse codes against StockCWList for the caller's company, querying the table on every
 * call.
 */
package site.obvoro.stock.forms;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 仓别资料（表 StockCWList）的查询
 */
@Component
public class StockCWListCache {

    /**
     * 仓别存在且未停用
     */
    public boolean hasCWCode(IHandle handle, String cwCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Disable_ from %s", "StockCWList");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cwCode).build();
        query.openReadonly();
        // Returns false both when the code is unknown and when it is disabled.
        return !query.eof() && !query.getBoolean("Disable_");
    }
}
