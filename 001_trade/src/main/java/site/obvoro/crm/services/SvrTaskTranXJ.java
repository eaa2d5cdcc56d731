/*
 * Keeps the supplier-quote rows of an inquiry bill in table supxjinfo. append checks that the bill
 * head exists, then reads its lines by It_ and the quote rows already stored. It adds one pending
 * row for each supplier code in the head's comma-separated SupCode_ and each line, skipping pairs
 * already present, so running it again adds only what is missing. delete removes all quote rows of
 * the bill for the current company.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/**
 * 供应商询价附表（supxjinfo）：询价单生效时为每个询价供应商建立其报价明细，撤销时删除
 */
@Component
public class SvrTaskTranXJ implements IService {

    /**
     * 询价单 TBNo_ 的每个询价供应商（单头 SupCode_，以逗号分隔）与每笔单身，建立一笔待报价记录（已有者略过）
     */
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        // An empty bill number stops the call before any query runs.
        DataValidateException.stopRun("询价单号不允许为空！", "".equals(tbNo));
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        cdsTranH.add("select * from %s", "tranxjh");
        cdsTranH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.openReadonly();
        // A bill number with no head row in this company stops the call with an error.
        DataValidateException.stopRun(String.format("没有找到询价单 %s", tbNo), cdsTranH.eof());

        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select * from %s", "tranxjb");
        cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.add("order by It_");
        cdsTranB.openReadonly();

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "supxjinfo");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        // Opened for writing, unlike the read-only head and line queries, because new rows are
        // appended to it.
        ds.open();
        // Pieces are trimmed and empty pieces are skipped. For example, "S01, S02," with three
        // lines gives six rows.
        for (String item : cdsTranH.getString("SupCode_").split(",")) {
            String supCode = item.trim();
            if (supCode.isEmpty())
                continue;
            // The line cursor is rewound for each supplier so that every supplier gets every line.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                // A supplier-and-line pair that already has a row is left untouched, which keeps
                // existing quotes.
                if (ds.locate("SupCode_;It_", supCode, cdsTranB.getInt("It_")))
                    continue;
                ds.append();
                ds.setValue("CorpNo_", handle.getCorpNo());
                ds.setValue("TBNo_", tbNo);
                ds.setValue("It_", cdsTranB.getInt("It_"));
                ds.setValue("SupCode_", supCode);
                ds.setValue("PartCode_", cdsTranB.getString("PartCode_"));
                ds.setValue("Desc_", cdsTranB.getString("Desc_"));
                ds.setValue("Spec_", cdsTranB.getString("Spec_"));
                ds.setValue("Unit_", cdsTranB.getString("Unit_"));
                ds.setValue("Num_", cdsTranB.getDouble("Num_"));
                // A new row starts unpriced, not chosen as final and at status 0, stamped with the
                // current user and time.
                ds.setValue("OriUP_", 0);
                ds.setValue("SupFinal_", false);
                ds.setValue("Status_", 0);
                ds.setValue("AppUser_", handle.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
            }
        }
        return new DataSet().setOk();
    }

    /**
     * 删除询价单 TBNo_ 的全部供应商报价记录
     */
    public DataSet delete(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("询价单号不允许为空！", "".equals(tbNo));
        // The bill head is not checked here; with no matching rows, the loop does nothing and the
        // call still succeeds.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "supxjinfo");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        while (!ds.eof())
            ds.delete();
        return new DataSet().setOk();
    }
}
