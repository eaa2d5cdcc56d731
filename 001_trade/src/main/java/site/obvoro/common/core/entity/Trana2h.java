/*
 * Maps one row of table TranA2H, the header of a purchase receipt or return to supplier, keyed by
 * CorpNo_ and TBNo_, the same pair that its Trana2b lines carry. It holds the supplier code, the
 * currency and its rate, and totals of quantity and amounts as plain stored values. Nothing in the
 * class sums the lines; these totals change only through their setters.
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
 * The header of a purchase receipt (AB) or return to supplier (BG).
 */
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = Trana2h.TABLE)
public class Trana2h extends CustomEntity {
    // @Table reads this constant, so the mapping and any caller that uses TABLE name one table.
    public static final String TABLE = "TranA2H";

    // UID_ is filled by the generator on insert and plays no part in the entity key.
    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    @Column(length = 20, nullable = false)
    private String TBNo_;

    @Column(length = 20, nullable = false)
    private String SupCode_;

    // Amount_, BoxAmount_, SumNum_ and TOriAmount_ are stored with four decimals and are not
    // recalculated here, so code that edits lines updates them itself.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double Amount_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double BoxAmount_;

    @Column(length = 30, nullable = false)
    private String Currency_;

    // ExRate_ keeps four decimals in its column, so a value with more decimals loses them once
    // stored.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double ExRate_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double SumNum_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double TOriAmount_;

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

    public String getSupCode_() {
        return SupCode_;
    }

    public void setSupCode_(String supCode_) {
        this.SupCode_ = supCode_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double amount_) {
        this.Amount_ = amount_;
    }

    public Double getBoxAmount_() {
        return BoxAmount_;
    }

    public void setBoxAmount_(Double boxAmount_) {
        this.BoxAmount_ = boxAmount_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String currency_) {
        this.Currency_ = currency_;
    }

    public Double getExRate_() {
        return ExRate_;
    }

    public void setExRate_(Double exRate_) {
        this.ExRate_ = exRate_;
    }

    public Double getSumNum_() {
        return SumNum_;
    }

    public void setSumNum_(Double sumNum_) {
        this.SumNum_ = sumNum_;
    }

    public Double getTOriAmount_() {
        return TOriAmount_;
    }

    public void setTOriAmount_(Double tOriAmount_) {
        this.TOriAmount_ = tOriAmount_;
    }

}
