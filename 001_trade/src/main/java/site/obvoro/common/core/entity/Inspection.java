/*
 * Maps one inspection row per company, bill number, line It_ and part code, the four fields of
 * EntityKey. It holds two quantities, Num_ and CheckNum_, each stored with four decimal places,
 * and has only getters and setters.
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
 * The quality inspection of a part of a bill line, by bill number, head line and part code.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_", "PartCode_" }, corpNo = true)
@Table(name = Inspection.TABLE)
public class Inspection extends CustomEntity {
    public static final String TABLE = "inspection";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    @Column(length = 20, nullable = false)
    private String TBNo_;

    @Column(length = 11, nullable = false)
    private Integer It_;

    // Part of the key, so one bill line can hold several rows, one per part code.
    @Column(length = 20, nullable = false)
    private String PartCode_;

    // Stored with scale 4: a quantity such as 2.12346 is kept as 2.1235, so compare stored values
    // with that rounding in mind.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double Num_;

    // Also not null, so a new row needs both quantities set, zero included.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double CheckNum_;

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

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        this.PartCode_ = partCode_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double num_) {
        this.Num_ = num_;
    }

    public Double getCheckNum_() {
        return CheckNum_;
    }

    public void setCheckNum_(Double checkNum_) {
        this.CheckNum_ = checkNum_;
    }

}
