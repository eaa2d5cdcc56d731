/*
 * Maps one row of table TranB1H on the MySQL server to a Spring-managed entity. Per @EntityKey,
 * rows are looked up by the pair CorpNo_ and TBNo_, while UID_ is a separate generated identifier.
 * The other fields hold amount figures, a currency code and an exchange rate. Each field has a
 * plain getter and setter with no checks, so any value, null included, is stored exactly as given.
 */
package site.obvoro.common.stock.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 进货退回单单头
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
@Table(name = "TranB1H")
@SqlServer(type = SqlServerType.Mysql)
public class Tranb1hEntity extends CustomEntity {

    // The database fills this on insert, so a new entity has null here until it is saved. It is
    // the JPA @Id but not part of the CorpNo_ and TBNo_ pair in @EntityKey.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "CorpNo_", length = 20)
    private String CorpNo_;

    @Column(name = "TBNo_", length = 20)
    private String TBNo_;

    // Every numeric field here is a Double declared with precision 18 and scale 4. That allows up
    // to 14 digits before the point and 4 after, so 12.34567 has one decimal more than the column
    // declares. Because these are wrapper types, an unset field is null, and unboxing it into
    // double arithmetic throws NullPointerException.
    @Column(name = "Amount_", precision = 18, scale = 4)
    private Double Amount_;

    @Column(name = "SumNum_", precision = 18, scale = 4)
    private Double SumNum_;

    @Column(name = "BoxAmount_", precision = 18, scale = 4)
    private Double BoxAmount_;

    @Column(name = "Currency_", length = 30)
    private String Currency_;

    @Column(name = "ExRate_", precision = 18, scale = 4)
    private Double ExRate_;

    @Column(name = "TOriAmount_", precision = 18, scale = 4)
    private Double TOriAmount_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public Double getSumNum_() {
        return SumNum_;
    }

    public void setSumNum_(Double SumNum_) {
        this.SumNum_ = SumNum_;
    }

    public Double getBoxAmount_() {
        return BoxAmount_;
    }

    public void setBoxAmount_(Double BoxAmount_) {
        this.BoxAmount_ = BoxAmount_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public Double getExRate_() {
        return ExRate_;
    }

    public void setExRate_(Double ExRate_) {
        this.ExRate_ = ExRate_;
    }

    public Double getTOriAmount_() {
        return TOriAmount_;
    }

    public void setTOriAmount_(Double TOriAmount_) {
        this.TOriAmount_ = TOriAmount_;
    }
}
