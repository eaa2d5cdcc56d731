/*
 * Fill the fields through the setters, then call save once per change. Each call inserts a new row
 * and never updates an existing one, so calling it twice logs the same change twice. The setters
 * return nothing, so they cannot be chained.
 */
package site.obvoro.common.trade;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 单据栏位变更记录（表 TBChangeLog）：哪张单据哪一序的哪个栏位，由什么值改为什么值
 */
public class TBChangeLog {
    private String tb = "";
    private String tbNo = "";
    /**
     * It_ is written as 0 when setIt is never called. Text fields left unset are written as empty
     * strings, not null.
     */
    private int it;
    private String field = "";
    private String fieldName = "";
    private String oldValue = "";
    private String newValue = "";
    private String log = "";

    public void setTb(String tb) {
        this.tb = tb;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public void setIt(int it) {
        this.it = it;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public void setLog(String log) {
        this.log = log;
    }

    /**
     * CorpNo_ and AppUser_ come from the handle rather than from the setters, and AppDate_ is the
     * moment save runs. The row therefore records who saved the change and when, regardless of
     * what the setters were given.
     */
    public void save(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "TBChangeLog");
        // Limits the rows read to zero, so open() supplies the table's fields for append() without
        // loading earlier log rows.
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("TB_", tb);
        query.setValue("TBNo_", tbNo);
        query.setValue("It_", it);
        query.setValue("Field_", field);
        query.setValue("FieldName_", fieldName);
        query.setValue("OldValue_", oldValue);
        query.setValue("NewValue_", newValue);
        query.setValue("Log_", log);
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.post();
    }
}
