/*
 * Maps one row of table TranB2H, the header of a retail, retail return or sales return bill, keyed
 * by CorpNo_ and TBNo_, the pair its Tranb2b lines share. PayType_ and CashType_ are plain Integer
 * columns while the two nested enums list their meanings. A caller therefore converts with
 * ordinal() when writing and values()[n] when reading. The other fields have accessors that only
 * read and write.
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
 * The header of a retail (BE), retail return (AI) or sales return (AG) bill.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = Tranb2h.TABLE)
public class Tranb2h extends CustomEntity {
    // @Table reads this constant, so the mapping and any caller that uses TABLE name one table.
    public static final String TABLE = "TranB2H";

    /** How the bill is paid, stored by ordinal in PayType_. */
    public enum PayTypeEnum {
        /**
         * The order of constants is the stored number: 现金 is 0 and 挂账 is 1, so reordering them
         * changes the meaning of saved bills.
         */
        现金, 挂账;
    }

    /** How the cash of the bill is taken, stored by ordinal in CashType_. */
    public enum CashTypeEnum {
        /**
         * 现钞支付 is 0 and 扫码支付 is 1 in CashType_; a new constant is only safe at the end.
         */
        现钞支付, 扫码支付;
    }

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    @Column(length = 20, nullable = false)
    private String TBNo_;

    // QRCode_ holds at most 20 characters in its column.
    @Column(length = 20, nullable = false)
    private String QRCode_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double TOriAmount_;

    @Column(length = 20, nullable = false)
    private String BillNo_;

    // The getter returns the Boolean wrapper, so unboxing an unset value throws a
    // NullPointerException.
    @Column(nullable = false)
    private Boolean Lock_;

    // As a plain Integer, PayType_ takes any int; a stored 2 has no PayTypeEnum constant and
    // values()[2] would throw ArrayIndexOutOfBoundsException.
    @Column(length = 11, nullable = false)
    private Integer PayType_;

    // CashType_ is also a plain Integer, so the setter does not stop values outside 0 and 1.
    @Column(length = 11, nullable = false)
    private Integer CashType_;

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

    public String getQRCode_() {
        return QRCode_;
    }

    public void setQRCode_(String qRCode_) {
        this.QRCode_ = qRCode_;
    }

    public Double getTOriAmount_() {
        return TOriAmount_;
    }

    public void setTOriAmount_(Double tOriAmount_) {
        this.TOriAmount_ = tOriAmount_;
    }

    public String getBillNo_() {
        return BillNo_;
    }

    public void setBillNo_(String billNo_) {
        this.BillNo_ = billNo_;
    }

    public Boolean getLock_() {
        return Lock_;
    }

    public void setLock_(Boolean lock_) {
        this.Lock_ = lock_;
    }

    public Integer getPayType_() {
        return PayType_;
    }

    public void setPayType_(Integer payType_) {
        this.PayType_ = payType_;
    }

    public Integer getCashType_() {
        return CashType_;
    }

    public void setCashType_(Integer cashType_) {
        this.CashType_ = cashType_;
    }

}
