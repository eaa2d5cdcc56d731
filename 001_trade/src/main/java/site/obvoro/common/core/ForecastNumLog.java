package site.obvoro.common.core;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * A change of the quantity of a pre-sold product that a cost team (CostType_) may still sell, kept
 * in the table forecastnumlog (CorpNo_, TBNo_, TBDate_, CostType_, PartCode_, Status_, CurNum_,
 * InNum_, OutNum_, NewNum_, AppUser_, AppDate_): TBNo_ is the bill number or the reason of the
 * change, CurNum_ the quantity before it (the NewNum_ of the team's last change of the product),
 * InNum_ or OutNum_ the change and NewNum_ the quantity after it.
 */
public class ForecastNumLog {
    public static final String TABLE = "forecastnumlog";
    private String corpNo;
    private String partCode;
    private String costType;
    private Datetime tbDate;
    private double num;

    public ForecastNumLog setCorpNo(String corpNo) {
        this.corpNo = corpNo;
        return this;
    }

    public ForecastNumLog setPartCode(String partCode) {
        this.partCode = partCode;
        return this;
    }

    public ForecastNumLog setCostType(String costType) {
        this.costType = costType;
        return this;
    }

    public ForecastNumLog setTBDate(Datetime tbDate) {
        this.tbDate = tbDate;
        return this;
    }

    public ForecastNumLog setNum(double num) {
        this.num = num;
        return this;
    }

    /** Writes the change; status tells the state of the bill (as the callers number it). */
    public void saveLog(IHandle handle, String tbNo, int status) {
        // An empty company means the signed-in company.
        String corp = Utils.isEmpty(corpNo) ? handle.getCorpNo() : corpNo;
        MysqlQuery last = new MysqlQuery(handle);
        last.add("select NewNum_ from %s", TABLE);
        last.add("where CorpNo_=%s and PartCode_=%s and CostType_=%s", SqlWhere.quote(corp), SqlWhere.quote(partCode),
                SqlWhere.quote(costType));
        // The latest change comes first. UID_ orders changes written at the same AppDate_. With no
        // earlier change, the quantity starts at 0.
        last.add("order by AppDate_ desc, UID_ desc");
        last.setMaximum(1);
        last.openReadonly();
        double curNum = last.eof() ? 0 : last.getDouble("NewNum_");

        MysqlQuery query = new MysqlQuery(handle);
        // Opens an empty set only to append one row with the table's columns.
        query.add("select * from %s where 1=0", TABLE);
        query.open();
        query.append();
        query.setValue("CorpNo_", corp);
        query.setValue("TBNo_", tbNo);
        // A bill without a date is logged under the current time.
        query.setValue("TBDate_", tbDate == null ? new Datetime() : tbDate);
        query.setValue("CostType_", costType);
        query.setValue("PartCode_", partCode);
        query.setValue("Status_", status);
        query.setValue("CurNum_", curNum);
        // The sign of num picks the column. E.g. curNum 10 and num -3 give InNum_ 0, OutNum_ 3,
        // NewNum_ 7. A num of 0 writes a row with both columns at 0.
        query.setValue("InNum_", num > 0 ? num : 0);
        query.setValue("OutNum_", num < 0 ? -num : 0);
        query.setValue("NewNum_", curNum + num);
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.post();
    }

}
