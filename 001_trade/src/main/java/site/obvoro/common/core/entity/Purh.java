/*
 * Maps the PurH table, the header of a purchase order, keyed by CorpNo_ and TBNo_. Its lines are
 * Purb rows that share those two values and add It_. The header stores order totals, currency and
 * exchange rate, supplier and sales codes, two dates, a status and the user in AppUser_. The
 * totals are stored columns rather than sums taken from the lines here, so code that changes Purb
 * rows has to write the header totals itself if they are to match.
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
 * The header of a purchase order.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = Purh.TABLE)
public class Purh extends CustomEntity {
    public static final String TABLE = "PurH";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    @Column(length = 20, nullable = false)
    private String TBNo_;

    // Amount_, BoxAmount_ and TOriAmount_ are three separate total columns with precision 18 and
    // scale 4, and none is calculated from another in this class.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double Amount_;

    // AppUser_ holds up to 10 characters, the same width as CorpNo_ and as ApprovalUser_ on Purb.
    @Column(length = 10, nullable = false)
    private String AppUser_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double BoxAmount_;

    // Currency_ is free text of up to 30 characters, and this class does not check it against a
    // list.
    @Column(length = 30, nullable = false)
    private String Currency_;

    // Scale 4 limits the exchange rate to four decimal places, so a rate such as 0.14285 cannot be
    // kept in full.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double ExRate_;

    @Column(columnDefinition = "datetime", nullable = false)
    private Datetime ReceiveDate_;

    @Column(length = 20, nullable = false)
    private String SalesCode_;

    // Status_ is a plain integer with no named constants, so its values are defined by the code
    // that uses it.
    @Column(length = 11, nullable = false)
    private Integer Status_;

    // SumNum_ is stored as given and is not summed from the Num_ values of the lines by this
    // class.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double SumNum_;

    @Column(length = 20, nullable = false)
    private String SupCode_;

    // TBDate_ and ReceiveDate_ both use the framework Datetime type on datetime columns, and both
    // are non-nullable.
    @Column(columnDefinition = "datetime", nullable = false)
    private Datetime TBDate_;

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

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double amount_) {
        this.Amount_ = amount_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        this.AppUser_ = appUser_;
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

    public Datetime getReceiveDate_() {
        return ReceiveDate_;
    }

    public void setReceiveDate_(Datetime receiveDate_) {
        this.ReceiveDate_ = receiveDate_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String salesCode_) {
        this.SalesCode_ = salesCode_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer status_) {
        this.Status_ = status_;
    }

    public Double getSumNum_() {
        return SumNum_;
    }

    public void setSumNum_(Double sumNum_) {
        this.SumNum_ = sumNum_;
    }

    public String getSupCode_() {
        return SupCode_;
    }

    public void setSupCode_(String supCode_) {
        this.SupCode_ = supCode_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime tBDate_) {
        this.TBDate_ = tBDate_;
    }

    public Double getTOriAmount_() {
        return TOriAmount_;
    }

    public void setTOriAmount_(Double tOriAmount_) {
        this.TOriAmount_ = tOriAmount_;
    }

}
