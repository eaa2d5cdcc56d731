/*
 * Maps the supinfo MySQL table as an entity and a Spring component. Rows are identified by CorpNo_
 * together with Code_, and the corpNo flag on EntityKey ties them to an account set. Every field
 * is a wrapper type, so any value that has not been set reads as null. The accessors simply store
 * and return their field, except getCWCode_, which wraps its value in an Optional.
 */
package site.obvoro.common.scm.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 厂商资料
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
@Table(name = "supinfo")
@SqlServer(type = SqlServerType.Mysql)
public class SupInfoEntity extends CustomEntity {

    // Generated surrogate key. Lookups by business key go through CorpNo_ plus Code_ instead.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    // Account set that owns the row, at most 10 characters.
    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    // Supplier code, unique within one account set, at most 10 characters. Codes from
    // ScmTools.createCustomerNo are the prefix plus at least five digits, so they fit only when
    // the prefix is five characters or fewer.
    @Column(name = "厂商代码", length = 10)
    private String Code_;

    // Short name, up to 30 characters. The full name below allows 80.
    @Column(name = "厂商简称", length = 30)
    private String ShortName_;

    @Column(name = "厂商全称", length = 80)
    private String Name_;

    // Pinyin code, up to 30 characters.
    @Column(name = "拼音码", length = 30)
    private String PYCode_;

    // Currency of the supplier, at most 10 characters.
    @Column(name = "币别", length = 10)
    private String Currency_;

    // Opening amount. Precision 18 with scale 4 leaves 14 digits before the decimal point.
    @Column(name = "期初金额", precision = 18, scale = 4)
    private Double InitAmount_;

    @Column(name = "联系人", length = 30)
    private String Contact_;

    @Column(name = "地址", length = 100)
    private String Address_;

    @Column(name = "电话", length = 30)
    private String Tel1_;

    // Purchasing staff code, at most 10 characters.
    @Column(name = "采购人员", length = 10)
    private String SalesCode_;

    // Flag for an internally linked supplier. The linked account set is held in VineCorp_ below.
    @Column(name = "内部关联")
    private Boolean InVine_;

    // Flag for an outsourcing supplier. Its outsourcing warehouse is CWCode_.
    @Column(name = "委外厂商")
    private Boolean Depute_;

    @Column(name = "厂商分类", length = 20)
    private String ObjType_;

    // Payment method, stored as an integer code.
    @Column(name = "付款方式")
    private Integer PayType_;

    // Whether creating parts is allowed for this supplier.
    @Column(name = "允许建立商品")
    private Boolean AllowCreatePart_;

    @Column(name = "关联帐套", length = 10)
    private String VineCorp_;

    // Disabled flag; null when it has not been set.
    @Column(name = "停用")
    private Boolean Disable_;

    // Flag to take the latest unit price.
    @Column(name = "取最新单价")
    private Boolean GetLastUP_;

    // Effective flag.
    @Column(name = "生效")
    private Boolean Final_;

    // Authorisation, stored as an integer.
    @Column(name = "授权")
    private Integer Accredit_;

    @Column(name = "备注", length = 200)
    private String Remark_;

    // Outsourcing warehouse code, at most 10 characters. It is read through getCWCode_ as an
    // Optional.
    @Column(name = "委外仓别", length = 10)
    private String CWCode_;

    // Discount, precision 18 with scale 4.
    @Column(name = "折扣", precision = 18, scale = 4)
    private Double Discount_;

    // Tax rate, precision 18 with scale 4. The tax kind is held separately as an integer in
    // TaxType_.
    @Column(name = "税率", precision = 18, scale = 4)
    private Double TaxRate_;

    @Column(name = "税别")
    private Integer TaxType_;

    // Supplier kind, limited to the two constants of SupType.
    @Column(name = "厂商类型")
    private SupType SupType_;

    // The two kinds of supplier; they are stored in SupType_.
    public enum SupType {
        普通供应商, 云仓供应商
    }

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

    public String getShortName_() {
        return ShortName_;
    }

    public void setShortName_(String ShortName_) {
        this.ShortName_ = ShortName_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public String getPYCode_() {
        return PYCode_;
    }

    public void setPYCode_(String PYCode_) {
        this.PYCode_ = PYCode_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public Double getInitAmount_() {
        return InitAmount_;
    }

    public void setInitAmount_(Double InitAmount_) {
        this.InitAmount_ = InitAmount_;
    }

    public String getContact_() {
        return Contact_;
    }

    public void setContact_(String Contact_) {
        this.Contact_ = Contact_;
    }

    public String getAddress_() {
        return Address_;
    }

    public void setAddress_(String Address_) {
        this.Address_ = Address_;
    }

    public String getTel1_() {
        return Tel1_;
    }

    public void setTel1_(String Tel1_) {
        this.Tel1_ = Tel1_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String SalesCode_) {
        this.SalesCode_ = SalesCode_;
    }

    public Boolean getInVine_() {
        return InVine_;
    }

    public void setInVine_(Boolean InVine_) {
        this.InVine_ = InVine_;
    }

    public Boolean getDepute_() {
        return Depute_;
    }

    public void setDepute_(Boolean Depute_) {
        this.Depute_ = Depute_;
    }

    public String getObjType_() {
        return ObjType_;
    }

    public void setObjType_(String ObjType_) {
        this.ObjType_ = ObjType_;
    }

    public Integer getPayType_() {
        return PayType_;
    }

    public void setPayType_(Integer PayType_) {
        this.PayType_ = PayType_;
    }

    public Boolean getAllowCreatePart_() {
        return AllowCreatePart_;
    }

    public void setAllowCreatePart_(Boolean AllowCreatePart_) {
        this.AllowCreatePart_ = AllowCreatePart_;
    }

    public String getVineCorp_() {
        return VineCorp_;
    }

    public void setVineCorp_(String VineCorp_) {
        this.VineCorp_ = VineCorp_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }

    public Boolean getGetLastUP_() {
        return GetLastUP_;
    }

    public void setGetLastUP_(Boolean GetLastUP_) {
        this.GetLastUP_ = GetLastUP_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public Integer getAccredit_() {
        return Accredit_;
    }

    public void setAccredit_(Integer Accredit_) {
        this.Accredit_ = Accredit_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    /** 委外仓别，未设置时为空 */
    public Optional<String> getCWCode_() {
        return Optional.ofNullable(CWCode_).filter(code -> !code.isBlank());
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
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

    public Integer getTaxType_() {
        return TaxType_;
    }

    public void setTaxType_(Integer TaxType_) {
        this.TaxType_ = TaxType_;
    }

    public SupType getSupType_() {
        return SupType_;
    }

    public void setSupType_(SupType SupType_) {
        this.SupType_ = SupType_;
    }
}
