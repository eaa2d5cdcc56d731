/*
 * Maps one row of table TranA2B, a line of a purchase receipt or a return to supplier, onto fields
 * with accessors that only read and write. The entity key CorpNo_, TBNo_ and It_ puts the line
 * under the Trana2h header sharing CorpNo_ and TBNo_. PurNo_ and PurIt_ have the same lengths as
 * TBNo_ and It_. Amounts, prices and quantities are stored as given, and nothing in the class
 * computes one from another.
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
 * A line of a purchase receipt (AB) or return to supplier (BG).
 */
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = Trana2b.TABLE)
public class Trana2b extends CustomEntity {
    // @Table reads this constant, so the mapping and any caller that uses TABLE agree on the table
    // name.
    public static final String TABLE = "TranA2B";

    // UID_ is set by the generator on insert and is separate from the entity key.
    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    @Column(length = 20, nullable = false)
    private String TBNo_;

    // It_ completes the key, so within one TBNo_ of a company each It_ value names a single line.
    @Column(length = 11, nullable = false)
    private Integer It_;

    // Every Double column here keeps four decimals (scale 4), so 2.34567 is stored as a
    // four-decimal value.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double BoxOriAmount_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double BoxOriUP_;

    @Column(length = 80, nullable = false)
    private String Desc_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double GoodUP_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double Num1_;

    // Num_, OriUP_ and OriAmount_ are saved as set; there is no step here that keeps OriAmount_ in
    // line with the other two, so code that changes one sets the others as well.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double Num_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double OriAmount_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double OriUP_;

    @Column(length = 20, nullable = false)
    private String PartCode_;

    // PurIt_ and PurNo_ form a pair of the same shape as It_ and TBNo_, length 11 and 20.
    @Column(length = 11, nullable = false)
    private Integer PurIt_;

    @Column(length = 20, nullable = false)
    private String PurNo_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double Rate1_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double SpareNum_;

    @Column(length = 80, nullable = false)
    private String Spec_;

    @Column(length = 30, nullable = false)
    private String Unit_;

    // Discount_ is not checked for range here; any Double is accepted by the setter.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double Discount_;

    // JPA takes each column name from its field name by default, so the mixed-case field names are
    // the column names and the EntityKey list repeats them letter for letter; renaming a field
    // means changing that list too.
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

    public Double getBoxOriAmount_() {
        return BoxOriAmount_;
    }

    public void setBoxOriAmount_(Double boxOriAmount_) {
        this.BoxOriAmount_ = boxOriAmount_;
    }

    public Double getBoxOriUP_() {
        return BoxOriUP_;
    }

    public void setBoxOriUP_(Double boxOriUP_) {
        this.BoxOriUP_ = boxOriUP_;
    }

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String desc_) {
        this.Desc_ = desc_;
    }

    public Double getGoodUP_() {
        return GoodUP_;
    }

    public void setGoodUP_(Double goodUP_) {
        this.GoodUP_ = goodUP_;
    }

    public Double getNum1_() {
        return Num1_;
    }

    public void setNum1_(Double num1_) {
        this.Num1_ = num1_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double num_) {
        this.Num_ = num_;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double oriAmount_) {
        this.OriAmount_ = oriAmount_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double oriUP_) {
        this.OriUP_ = oriUP_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        this.PartCode_ = partCode_;
    }

    public Integer getPurIt_() {
        return PurIt_;
    }

    public void setPurIt_(Integer purIt_) {
        this.PurIt_ = purIt_;
    }

    public String getPurNo_() {
        return PurNo_;
    }

    public void setPurNo_(String purNo_) {
        this.PurNo_ = purNo_;
    }

    public Double getRate1_() {
        return Rate1_;
    }

    public void setRate1_(Double rate1_) {
        this.Rate1_ = rate1_;
    }

    public Double getSpareNum_() {
        return SpareNum_;
    }

    public void setSpareNum_(Double spareNum_) {
        this.SpareNum_ = spareNum_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String spec_) {
        this.Spec_ = spec_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String unit_) {
        this.Unit_ = unit_;
    }

    public Double getDiscount_() {
        return Discount_;
    }

    public void setDiscount_(Double discount_) {
        this.Discount_ = discount_;
    }

}
