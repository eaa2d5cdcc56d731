/*
 * Opens one document's header and body by document type and number. A TBType first maps to its
 * pair of header and body tables through tables(). open() then queries both for the current
 * company, returning the body ordered by It_, and fails when no header row exists. head() and
 * getBody() return null until open() has been called, and each call to open() replaces both
 * queries.
 */
package site.obvoro.common.trade.purchase;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.TBType;

/**
 * 单据凭证：按单别打开一张单据的单头与单身
 */
public class CustomCredential {
    private final IHandle handle;
    private final TBType tb;
    /**
     * Set by open(); null before the first open.
     */
    private String tbNo;
    private MysqlQuery head;
    private MysqlQuery body;

    public CustomCredential(IHandle handle, TBType tb) {
        this.handle = handle;
        this.tb = tb;
    }

    /**
     * 打开单据；单据不存在时抛出异常
     *
     * @param editable 是否打开为可修改
     */
    public void open(String tbNo, boolean editable) throws DataValidateException {
        this.tbNo = tbNo;
        String[] tables = tables(tb);
        head = new MysqlQuery(handle);
        head.add("select * from %s", tables[0]);
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        body = new MysqlQuery(handle);
        body.add("select * from %s", tables[1]);
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        // Body lines come back ordered by It_, so iteration follows line order.
        body.add("order by It_");
        // Editable queries open with open() so they can be changed and posted; otherwise both are
        // opened read-only.
        if (editable) {
            head.open();
            body.open();
        } else {
            head.openReadonly();
            body.openReadonly();
        }
        // Only the header is checked, so a header with no body lines opens without error and gives
        // an empty body.
        DataValidateException.stopRun(String.format("单据编号 %s 不存在！", tbNo), head.eof());
    }

    public String getTbNo() {
        return tbNo;
    }

    public MysqlQuery head() {
        return head;
    }

    public MysqlQuery getBody() {
        return body;
    }

    /**
     * 单别的单头与单身表
     */
    private static String[] tables(TBType tb) throws DataValidateException {
        // Several types share a table pair. For example AG, AI and BE all read TranB2H and
        // TranB2B. Any type not listed throws, so a new type needs a case here before open() can
        // serve it.
        switch (tb) {
        case AB:
        case BG:
            return new String[] { "TranA2H", "TranA2B" };
        case BC:
            return new String[] { "TranB1H", "TranB1B" };
        case AG:
        case AI:
        case BE:
            return new String[] { "TranB2H", "TranB2B" };
        case BA:
            return new String[] { "TranC2H", "TranC2B" };
        case DE:
            return new String[] { "TranDEH", "TranDEB" };
        case OD:
            return new String[] { "OrdH", "OrdB" };
        case DA:
        case DB:
            return new String[] { "PurH", "PurB" };
        default:
            throw new DataValidateException(String.format("不支持的单别 %s", tb.name()));
        }
    }
}
