/*
 * Holds one production order for merging lines. init loads the OrdH head and OrdB body read-only,
 * and addIt snapshots the chosen lines into items. Unlike the purchase version there is no
 * approval check and no save, so changes go nowhere from here.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import site.obvoro.common.core.other.TBNoNotFindException;

// 合并生产订单明细用：一张生产订单（OrdH/OrdB）及其选中要合并的明细
public class MergeMKDetail extends Handle {
    private MysqlQuery cdsTranH;
    private MysqlQuery cdsTranB;
    private final List<DataRow> items = new ArrayList<>();

    public void init(IHandle handle, String tbNo) throws TBNoNotFindException {
        // The session must be attached before the queries below are built on this handle.
        setSession(handle.getSession());
        cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s", "OrdH");
        SqlWhere whereH = cdsTranH.addWhere();
        whereH.eq("CorpNo_", getCorpNo());
        whereH.eq("TBNo_", tbNo);
        whereH.build();
        cdsTranH.openReadonly();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);

        cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select * from %s", "OrdB");
        SqlWhere whereB = cdsTranB.addWhere();
        whereB.eq("CorpNo_", getCorpNo());
        whereB.eq("TBNo_", tbNo);
        whereB.build();
        cdsTranB.openReadonly();
    }

    /**
     * 加入要合并的明细序号
     */
    public void addIt(int it) throws DataValidateException {
        // A line number that is not found raises an error, and repeated numbers add repeated
        // snapshots.
        if (!cdsTranB.locate("It_", it))
            throw new DataValidateException(String.format("生产订单序%s-%s没有找到", cdsTranH.getString("TBNo_"), it));
        DataRow row = new DataRow();
        row.copyValues(cdsTranB.current());
        items.add(row);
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
}
