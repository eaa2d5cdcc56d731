/*
 * Maps one customer row of MySQL table cusinfo to fields, one per column, read and written through
 * plain getters and setters. Its key is the company number plus the customer code, with corpNo set
 * so the key is scoped to a company. Every field is a wrapper type, so each can hold null as well
 * as a value.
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
 * 客户资料
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
@Table(name = "cusinfo")
@SqlServer(type = SqlServerType.Mysql)
public class CusInfoEntity extends CustomEntity {

    // Generated row number, separate from the entity key of CorpNo_ plus Code_.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    // The key pairs it with CorpNo_, so the same code can appear under another company.
    @Column(name = "客户代码", length = 10)
    private String Code_;

    @Column(name = "客户全称", length = 80)
    private String Name_;

    @Column(name = "客户简称", length = 30)
    private String ShortName_;

    @Column(name = "共用客户代码", length = 10)
    private String CommonCusCode_;

    @Column(name = "币别", length = 10)
    private String Currency_;

    // Discount and tax rate keep up to 18 digits with 4 after the point, e.g. 0.1250.
    @Column(name = "折扣", precision = 18, scale = 4)
    private Double Discount_;

    @Column(name = "税率", precision = 18, scale = 4)
    private Double TaxRate_;

    @Column(name = "启用报价控制")
    private Boolean EnableQuoteControl_;

    @Column(name = "运费方式", length = 20)
    private String FreightWay_;

    // Customer class; CusType_ below is a separate column for the customer category.
    @Column(name = "客户分类", length = 20)
    private String ObjType_;

    // One of the four OutUPLevelEnum values below, chosen per customer as its sales price level.
    @Column(name = "销售价格等级")
    private OutUPLevelEnum OutUPLevel_;

    @Column(name = "付款方式")
    private Integer PayType_;

    // Code of the sales person, up to 10 characters like the other codes of this table.
    @Column(name = "业务人员", length = 10)
    private String SalesCode_;

    // 0 for wholesale and 1 for retail, as its column text states.
    @Column(name = "销售模式(0:批发1:零售)")
    private Integer SalesMode_;

    @Column(name = "取最新单价")
    private Boolean GetLastUP_;

    // Boolean wrapper: besides true and false, a customer may have no stop flag at all (null).
    @Column(name = "停用")
    private Boolean Disable_;

    // Another company linked to this customer; MySupCorpInfo.open matches this column against the
    // signed-in company, inside the supplier's company, to find the customer code the company has
    // there.
    @Column(name = "关联帐套", length = 10)
    private String VineCorp_;

    @Column(name = "客户类别", length = 20)
    private String CusType_;

    @Column(name = "销售区域", length = 30)
    private String SalesArea_;

    // The four price levels a customer can be given in OutUPLevel_.
    public enum OutUPLevelEnum {
        OutUP_, OutUP2_, ListUP_, InUP_
    }

    // Plain accessors follow, one getter and setter per column, doing no checks or conversions.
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

    public String getShortName_() {
        return ShortName_;
    }

    public void setShortName_(String ShortName_) {
        this.ShortName_ = ShortName_;
    }

    public String getCommonCusCode_() {
        return CommonCusCode_;
    }

    public void setCommonCusCode_(String CommonCusCode_) {
        this.CommonCusCode_ = CommonCusCode_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public Double getDiscount_() {
        return Discount_;
    }

    public void setDiscount_(Double Discount_) {
        this.Discount_ = Discount_;
    }

    public Double getTaxRate_() {
        return TaxRate_;
    }

    public void setTaxRate_(Double TaxRate_) {
        this.TaxRate_ = TaxRate_;
    }

    public Boolean getEnableQuoteControl_() {
        return EnableQuoteControl_;
    }

    public void setEnableQuoteControl_(Boolean EnableQuoteControl_) {
        this.EnableQuoteControl_ = EnableQuoteControl_;
    }

    public String getFreightWay_() {
        return FreightWay_;
    }

    public void setFreightWay_(String FreightWay_) {
        this.FreightWay_ = FreightWay_;
    }

    public String getObjType_() {
        return ObjType_;
    }

    public void setObjType_(String ObjType_) {
        this.ObjType_ = ObjType_;
    }

    public OutUPLevelEnum getOutUPLevel_() {
        return OutUPLevel_;
    }

    public void setOutUPLevel_(OutUPLevelEnum OutUPLevel_) {
        this.OutUPLevel_ = OutUPLevel_;
    }

    public Integer getPayType_() {
        return PayType_;
    }

    public void setPayType_(Integer PayType_) {
        this.PayType_ = PayType_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String SalesCode_) {
        this.SalesCode_ = SalesCode_;
    }

    public Integer getSalesMode_() {
        return SalesMode_;
    }

    public void setSalesMode_(Integer SalesMode_) {
        this.SalesMode_ = SalesMode_;
    }

    public Boolean getGetLastUP_() {
        return GetLastUP_;
    }

    public void setGetLastUP_(Boolean GetLastUP_) {
        this.GetLastUP_ = GetLastUP_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }

    public String getVineCorp_() {
        return VineCorp_;
    }

    public void setVineCorp_(String VineCorp_) {
        this.VineCorp_ = VineCorp_;
    }

    public String getCusType_() {
        return CusType_;
    }

    public void setCusType_(String CusType_) {
        this.CusType_ = CusType_;
    }

    public String getSalesArea_() {
        return SalesArea_;
    }

    public void setSalesArea_(String SalesArea_) {
        this.SalesArea_ = SalesArea_;
    }
}
