/*
 * Maps an order header, found by company and order number TBNo_, with its customer code, dates and
 * integer status fields. Besides getters and setters, getBOML1 finds the process steps of a
 * product's bill of materials. It first tries a bill for the given customer and falls back to a
 * bill with no customer. Both lookups go through the private openBOML1, which joins the BOMH
 * header to its BOMB lines and their BOML1 steps in one read-only query.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The header of a sales or production order.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = Ordh.TABLE)
public class Ordh extends CustomEntity {
    public static final String TABLE = "OrdH";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    @Column(length = 20, nullable = false)
    private String TBNo_;

    @Column(length = 20, nullable = false)
    private String CusCode_;

    @Column(length = 30, nullable = false)
    private String ManageNo_;

    @Column(columnDefinition = "datetime", nullable = false)
    private Datetime TBDate_;

    @Column(length = 11, nullable = false)
    private Integer SyncStatus_;

    @Column(columnDefinition = "datetime", nullable = false)
    private Datetime MakeDate_;

    // Status_ and SyncStatus_ are plain integers; no enum here limits their values.
    @Column(length = 11, nullable = false)
    private Integer Status_;

    @Column(columnDefinition = "datetime", nullable = false)
    private Datetime OutDate_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        this.UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String tBNo_) {
        this.TBNo_ = tBNo_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String cusCode_) {
        this.CusCode_ = cusCode_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String manageNo_) {
        this.ManageNo_ = manageNo_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime tBDate_) {
        this.TBDate_ = tBDate_;
    }

    public Integer getSyncStatus_() {
        return SyncStatus_;
    }

    public void setSyncStatus_(Integer syncStatus_) {
        this.SyncStatus_ = syncStatus_;
    }

    public Datetime getMakeDate_() {
        return MakeDate_;
    }

    public void setMakeDate_(Datetime makeDate_) {
        this.MakeDate_ = makeDate_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer status_) {
        this.Status_ = status_;
    }

    public Datetime getOutDate_() {
        return OutDate_;
    }

    public void setOutDate_(Datetime outDate_) {
        this.OutDate_ = outDate_;
    }

    /**
     * The first-level materials (BOML1 rows) of the effective bill of materials of the product: the
     * customer's own one when there is one, else the general one; empty when the product has none.
     */
    public static DataSet getBOML1(IHandle handle, String cusCode, String partCode) {
        // An empty customer code skips the customer query and goes straight to the general bill.
        if (!Utils.isEmpty(cusCode)) {
            DataSet dataSet = openBOML1(handle, partCode, "and h.CusCode_=" + SqlWhere.quote(cusCode));
            // Any row at all means a customer bill was found, so its steps win; with none, the
            // general bill is tried instead, e.g. cusCode C01 with no bill of its own gets the
            // rows whose header CusCode_ is empty or null.
            if (!dataSet.eof())
                return dataSet;
        }
        // A general bill has no customer, stored either as empty text or as null, so the filter
        // matches both forms.
        return openBOML1(handle, partCode, "and (h.CusCode_='' or h.CusCode_ is null)");
    }

    // cusFilter goes into the SQL text as it stands, so any value in it must already be quoted, as
    // getBOML1 does with SqlWhere.quote.
    private static DataSet openBOML1(IHandle handle, String partCode, String cusFilter) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select l1.* from %s h", "BOMH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        query.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        // The company comes from the handle, not from an Ordh field; only headers with Final_
        // equal to 1 count, and partCode is matched against the BOMB line's part code.
        query.add("where h.CorpNo_=%s and h.Final_=1 and b.PartCode_=%s", SqlWhere.quote(handle.getCorpNo()),
                SqlWhere.quote(partCode));
        query.add("%s", cusFilter);
        // Steps come back in order of their line number It_.
        query.add("order by l1.It_");
        query.openReadonly();
        // The query itself is returned as the DataSet, already opened read-only.
        return query;
    }

}
