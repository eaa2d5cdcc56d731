/*
 * Moves a DE or OE bill held in an already opened TranDEStore between states. Each public method
 * checks the header's current Status_ with stopRun, which throws when its condition is true. It
 * then calls setStatus, which writes Final_ on every line and Status_, Final_, the update user and
 * the update date on the header. Query 0 of the store is taken as the header and query 1 as the
 * lines.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.core.other.TBStatusOperate;

/**
 * 在线采购单（DE）与在线订货单（OE）的状态：生效（1）、撤销为草稿（0）、作废（-1）；由调用方保存
 */
public class TranDEProcess implements TBStatusOperate {
    private final TranDEStore store;

    public TranDEProcess(TranDEStore store) {
        this.store = store;
    }

    @Override
    public void updateTo0() throws DataValidateException {
        MysqlQuery cdsTranH = store.getQuery(0);
        DataValidateException.stopRun("不可以重复撤销单据！", cdsTranH.getInt("Status_") == 0);
        DataValidateException.stopRun("不可以撤销已作废的单据！", cdsTranH.getInt("Status_") == -1);
        setStatus(0, false);
    }

    @Override
    public void updateTo1() throws DataValidateException {
        MysqlQuery cdsTranH = store.getQuery(0);
        DataValidateException.stopRun("不可以重复确认单据！", cdsTranH.getInt("Status_") == 1);
        DataValidateException.stopRun("不可以确认已作废的单据！", cdsTranH.getInt("Status_") == -1);
        // Confirming also needs at least one line, tested by the lines query's eof.
        DataValidateException.stopRun("单身记录为空，不允许确认单据！", store.getQuery(1).eof());
        setStatus(1, true);
    }

    @Override
    public void updateTo3() throws DataValidateException {
        // Voiding is allowed from both draft (0) and confirmed (1).
        DataValidateException.stopRun("不可以重复作废单据！", store.getQuery(0).getInt("Status_") == -1);
        setStatus(-1, false);
    }

    private void setStatus(int status, boolean isFinal) {
        MysqlQuery cdsTranB = store.getQuery(1);
        // first() rewinds the lines query so the fetch loop starts at the first line, whatever
        // earlier code did to the cursor.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            // Final_ is true only for confirmation. Undoing and voiding both clear it on lines and
            // header.
            cdsTranB.setValue("Final_", isFinal);
            cdsTranB.post();
        }
        MysqlQuery cdsTranH = store.getQuery(0);
        cdsTranH.edit();
        cdsTranH.setValue("Status_", status);
        cdsTranH.setValue("Final_", isFinal);
        cdsTranH.setValue("UpdateUser_", store.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
    }
}
