/*
 * Maps one order line, found by company, order number TBNo_ and line It_. A line carries the part
 * code, the quantities Num_, InNum_ and CurStock_ and the price OriUP_, all decimals with four
 * places. It also holds CWCode_, the integer MKFinish_, a remark and the datetime OutDate_. Ordh
 * holds a header under the same company and TBNo_.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A line of a sales or production order.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = Ordb.TABLE)
public class Ordb extends CustomEntity {
    public static final String TABLE = "OrdB";

    // Database-generated id; the business key is the one in EntityKey.
    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    @Column(length = 20, nullable = false)
    private String TBNo_;

    // Position of the line within its order.
    @Column(length = 11, nullable = false)
    private Integer It_;

    @Column(length = 20, nullable = false)
    private String PartCode_;

    @Column(length = 20, nullable = false)
    private String CWCode_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double InNum_;

    // An integer, not a Boolean, so it can hold more states than a yes-or-no flag.
    @Column(length = 11, nullable = false)
    private Integer MKFinish_;

    // Num_, InNum_, OriUP_ and CurStock_ are Doubles, but their columns keep four decimal places,
    // so a price of 3.14159 is read back as 3.1416.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double Num_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double OriUP_;

    // Not null, so a line with no remark needs an empty string; at most 255 characters.
    @Column(length = 255, nullable = false)
    private String Remark_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double CurStock_;

    // A not-null datetime column, so every line needs a value set before it is saved.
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

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String cWCode_) {
        this.CWCode_ = cWCode_;
    }

    public Double getInNum_() {
        return InNum_;
    }

    public void setInNum_(Double inNum_) {
        this.InNum_ = inNum_;
    }

    public Integer getMKFinish_() {
        return MKFinish_;
    }

    public void setMKFinish_(Integer mKFinish_) {
        this.MKFinish_ = mKFinish_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double num_) {
        this.Num_ = num_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double oriUP_) {
        this.OriUP_ = oriUP_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        this.Remark_ = remark_;
    }

    public Double getCurStock_() {
        return CurStock_;
    }

    public void setCurStock_(Double curStock_) {
        this.CurStock_ = curStock_;
    }

    public Datetime getOutDate_() {
        return OutDate_;
    }

    public void setOutDate_(Datetime outDate_) {
        this.OutDate_ = outDate_;
    }

}
