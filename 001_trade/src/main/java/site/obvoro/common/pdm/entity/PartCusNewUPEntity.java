/*
 * Maps table PartCusNewUP, one row per company, customer and part, holding that pair's last deal
 * price with its document number and date.
 */
package site.obvoro.common.pdm.entity;

import cn.cerc.db.core.Datetime;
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
 * 客户商品最新成交价
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "CusCode_", "PartCode_"}, corpNo = true)
@Table(name = "PartCusNewUP")
@SqlServer(type = SqlServerType.Mysql)
public class PartCusNewUPEntity extends CustomEntity {

    // The generated row id; the business key is the company, customer and part triple in
    // EntityKey.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    // With corpNo = true in EntityKey, the company number is part of the key.
    @Column(name = "CorpNo_", length = 20)
    private String CorpNo_;

    @Column(name = "CusCode_", length = 20)
    private String CusCode_;

    @Column(name = "PartCode_", length = 20)
    private String PartCode_;

    // The price is stored with up to 18 digits, 4 after the point.
    @Column(name = "OriUP_", precision = 18, scale = 4)
    private Double OriUP_;

    // Up to 30 characters, longer than the 20-character codes above.
    @Column(name = "BCNo_", length = 30)
    private String BCNo_;

    // Stored as a datetime column and mapped to the library's Datetime type.
    @Column(name = "TBDate_", columnDefinition = "datetime")
    private Datetime TBDate_;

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

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double OriUP_) {
        this.OriUP_ = OriUP_;
    }

    public String getBCNo_() {
        return BCNo_;
    }

    public void setBCNo_(String BCNo_) {
        this.BCNo_ = BCNo_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }
}
