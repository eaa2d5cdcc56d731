/*
 * Builds and writes one entry in tranoclogs. The supplier company, customer company, document
 * number and stage are fixed at construction, and the log text and user are set before save().
 * Each save() appends a new row, so calling it twice writes two entries.
 */
package site.obvoro.common.trade.sales;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 网单处理日志（表 tranoclogs）
 */
public class TranOCLogTool {
    /**
     * Written to CorpNo_, so the entry belongs to the supplier company and not to the company of
     * the handle passed to save().
     */
    private final String supCorpNo;
    private final String cusCorpNo;
    private final String tbNo;
    private final TranOCLevels level;
    /**
     * log and appUser default to empty strings, so saving without setting them stores empty text
     * rather than null.
     */
    private String log = "";
    private String appUser = "";

    public TranOCLogTool(String supCorpNo, String cusCorpNo, String tbNo, TranOCLevels level) {
        this.supCorpNo = supCorpNo;
        this.cusCorpNo = cusCorpNo;
        this.tbNo = tbNo;
        this.level = level;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setLog(String format, Object... args) {
        // Applies String.format at once, replacing any earlier text.
        this.log = String.format(format, args);
    }

    public void setAppUser(String appUser) {
        this.appUser = appUser;
    }

    public void save(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "tranoclogs");
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("CorpNo_", supCorpNo);
        query.setValue("CusCorpNo_", cusCorpNo);
        query.setValue("TBNo_", tbNo);
        query.setValue("Level_", level.ordinal());
        query.setValue("Log_", log);
        query.setValue("AppUser_", appUser);
        query.setValue("AppDate_", new Datetime());
        query.post();
    }
}
