package site.obvoro.common.admin.reports;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Base of a remote print job that counts its prints: each print of a bill adds one to
 * PrintTimes_ of the bill's head row in the table that getTable names.
 */
public abstract class UpdateReportPrintTimes {

    /** Table holding the head rows of the printed bills. */
    public abstract String getTable();

    /** Adds one print to the given bill of the signed-in company. */
    public void updatePrintTimes(IHandle handle, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", getTable());
        // The company filter keeps the same bill number of another company from being counted.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        query.open();
        // An unknown bill is skipped silently, so nothing is counted and no error is raised.
        if (query.eof())
            return;
        query.edit();
        query.setValue("PrintTimes_", query.getInt("PrintTimes_") + 1);
        query.post();
    }

}
