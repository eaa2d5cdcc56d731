/*
 * Holds one purchase order for merging lines. init loads the PurH head and its PurB body into
 * editable queries, and addIt copies each chosen line into items after checking it exists and is
 * approved. save writes both queries back in one transaction. init must run before anything else,
 * since every other member uses the queries it builds.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import site.obvoro.common.core.other.TBNoNotFindException;

// 合并采购明细用：一张采购单（PurH/PurB）及其选中要合并的明细
public class MergeDADetail extends Handle {
    private MysqlQuery cdsTranH;
    private MysqlQuery cdsTranB;
    private final List<DataRow> items = new ArrayList<>();

    public void init(IHandle handle, String tbNo) throws TBNoNotFindException {
        // No constructor takes a handle, so the session is attached here before any query is
        // created.
        setSession(handle.getSession());
        cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s", "PurH");
        SqlWhere whereH = cdsTranH.addWhere();
        whereH.eq("CorpNo_", getCorpNo());
        whereH.eq("TBNo_", tbNo);
        whereH.build();
        // Opened for editing rather than read-only, so that save can later write changes made
        // through getTranH.
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);

        cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select * from %s", "PurB");
        SqlWhere whereB = cdsTranB.addWhere();
        whereB.eq("CorpNo_", getCorpNo());
        whereB.eq("TBNo_", tbNo);
        whereB.build();
        cdsTranB.open();
    }

    /**
     * 加入要合并的明细序号，未审核的明细不允许合并（除非略过审核检查）
     */
    public void addIt(int it, boolean skipValidateApproval) throws DataValidateException {
        // locate also moves the body cursor to that line, so current() below is the line just
        // found.
        if (!cdsTranB.locate("It_", it))
            throw new DataValidateException(String.format("采购单序%s-%s没有找到", cdsTranH.getString("TBNo_"), it));
        if (!skipValidateApproval && !cdsTranB.getBoolean("Approval_"))
            throw new DataValidateException(
                    String.format("采购单序%s-%s尚未审核，不允许合并采购", cdsTranH.getString("TBNo_"), it));
        DataRow row = new DataRow();
        // The copy is a snapshot: later edits to cdsTranB are not reflected in items. Adding the
        // same line number twice stores two copies.
        row.copyValues(cdsTranB.current());
        items.add(row);
    }

    public String getSupCode() {
        return cdsTranH.getString("SupCode_");
    }

    public MysqlQuery getTranH() {
        return cdsTranH;
    }

    public MysqlQuery getTranB() {
        return cdsTranB;
    }

    public List<DataRow> getItems() {
        return items;
    }

    public void save() {
        // Head and body are written together; commit runs only if both saves succeed.
        try (Transaction tx = new Transaction(this)) {
            cdsTranH.save();
            cdsTranB.save();
            tx.commit();
        }
    }
}
