/*
 * Holds the key of a monthly receivable or payable balance: company, YM_, TB_, ObjCode_ and
 * Currency_, the five fields in EntityKey. The same counterpart therefore has a separate row for
 * each month and each currency. Apart from that key, the only mapped column is the generated row
 * id, and there are only getters and setters.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Monthly balance of receivables (TB_ AR) and payables (TB_ AP) of a customer or supplier in a currency.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "YM_", "TB_", "ObjCode_", "Currency_" }, corpNo = true)
@Table(name = Arapamount.TABLE)
public class Arapamount extends CustomEntity {
    public static final String TABLE = "ARAPamount";

    // Generated by the database and not part of the business key.
    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    @Column(length = 11, nullable = false)
    private Integer YM_;

    // Separates receivable rows from payable rows of the same counterpart, as the class comment
    // tells; at most 20 characters.
    @Column(length = 20, nullable = false)
    private String TB_;

    @Column(length = 20, nullable = false)
    private String ObjCode_;

    // Part of the key, so balances of one counterpart and month in two currencies never share a
    // row.
    @Column(length = 30, nullable = false)
    private String Currency_;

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

    public Integer getYM_() {
        return YM_;
    }

    public void setYM_(Integer yM_) {
        this.YM_ = yM_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String tB_) {
        this.TB_ = tB_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String objCode_) {
        this.ObjCode_ = objCode_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String currency_) {
        this.Currency_ = currency_;
    }

}
