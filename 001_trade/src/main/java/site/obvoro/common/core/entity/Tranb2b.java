/*
 * Maps table TranB2B, the lines of retail, retail return and sales return bills, but only its
 * generated UID_ and the key columns CorpNo_, TBNo_ and It_. With the key pair shared with
 * Tranb2h, it lets code find or count the lines of a bill.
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
 * A line of a retail (BE), retail return (AI) or sales return (AG) bill.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = Tranb2b.TABLE)
public class Tranb2b extends CustomEntity {
    // @Table reads this constant, so the mapping and callers that use TABLE name the same table.
    public static final String TABLE = "TranB2B";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    @Column(length = 20, nullable = false)
    private String TBNo_;

    // It_ completes the key, so within one TBNo_ of a company each It_ value names one line.
    @Column(length = 11, nullable = false)
    private Integer It_;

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

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        this.It_ = it_;
    }

}
