/*
 * Maps one member card row of MySQL table vipcard to fields with plain getters and setters. Its
 * key is the company number plus the card number, scoped to the company by corpNo. A card is tied
 * to a customer through CusCode_ and carries its own discount and points settings, next to the
 * totals of points earned and used.
 */
package site.obvoro.common.crm.entity;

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
 * 会员卡资料
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
@Table(name = "vipcard")
@SqlServer(type = SqlServerType.Mysql)
public class VipCardEntity extends CustomEntity {

    // Generated row number, separate from the entity key of CorpNo_ plus Code_.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    // Card number up to 20 characters, unique only together with CorpNo_.
    @Column(name = "会员卡号", length = 20)
    private String Code_;

    @Column(name = "会员姓名", length = 30)
    private String Name_;

    @Column(name = "手机号码", length = 20)
    private String Phone_;

    @Column(name = "地址", length = 100)
    private String Address_;

    // Code of the card's customer, 10 characters like Code_ of cusinfo.
    @Column(name = "客户代码", length = 10)
    private String CusCode_;

    // Picks how the card gives its benefit, by points or by a discount, from DisAcountTypeEnum
    // below.
    @Column(name = "优惠方式")
    private DisAcountTypeEnum DisAcountType_;

    // Rates and point totals keep 4 decimal places within 18 digits, e.g. 0.0500.
    @Column(name = "折扣", precision = 18, scale = 4)
    private Double Discount_;

    @Column(name = "积分比例", precision = 18, scale = 4)
    private Double IntegralRate_;

    @Column(name = "积分兑换比例", precision = 18, scale = 4)
    private Double Exchange_;

    // Points earned in total; points used are kept apart in UseValues_ and are not subtracted
    // here.
    @Column(name = "累计积分", precision = 18, scale = 4)
    private Double Values_;

    @Column(name = "已用积分", precision = 18, scale = 4)
    private Double UseValues_;

    // Per its column text, the value 2 marks a stopped card.
    @Column(name = "状态(2:停用)")
    private Integer Status_;

    // Company the card is bound to, 10 characters like CorpNo_.
    @Column(name = "绑定帐套", length = 10)
    private String VineCorp_;

    // Two benefit kinds, points and discount, chosen per card in DisAcountType_.
    public enum DisAcountTypeEnum {
        积分优惠, 打折优惠
    }

    // Plain accessors, one getter and setter per column, with no checks or conversions.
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

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public String getPhone_() {
        return Phone_;
    }

    public void setPhone_(String Phone_) {
        this.Phone_ = Phone_;
    }

    public String getAddress_() {
        return Address_;
    }

    public void setAddress_(String Address_) {
        this.Address_ = Address_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public DisAcountTypeEnum getDisAcountType_() {
        return DisAcountType_;
    }

    public void setDisAcountType_(DisAcountTypeEnum DisAcountType_) {
        this.DisAcountType_ = DisAcountType_;
    }

    public Double getDiscount_() {
        return Discount_;
    }

    public void setDiscount_(Double Discount_) {
        this.Discount_ = Discount_;
    }

    public Double getIntegralRate_() {
        return IntegralRate_;
    }

    public void setIntegralRate_(Double IntegralRate_) {
        this.IntegralRate_ = IntegralRate_;
    }

    public Double getExchange_() {
        return Exchange_;
    }

    public void setExchange_(Double Exchange_) {
        this.Exchange_ = Exchange_;
    }

    public Double getValues_() {
        return Values_;
    }

    public void setValues_(Double Values_) {
        this.Values_ = Values_;
    }

    public Double getUseValues_() {
        return UseValues_;
    }

    public void setUseValues_(Double UseValues_) {
        this.UseValues_ = UseValues_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public String getVineCorp_() {
        return VineCorp_;
    }

    public void setVineCorp_(String VineCorp_) {
        this.VineCorp_ = VineCorp_;
    }
}
