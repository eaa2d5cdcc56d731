/*
 * Maps the single row each company has in the ourinfo table: its names, product line, base
 * currency, contacts, address, logo and verification flag. Index1_ makes CorpNo_ unique, so the
 * company code alone identifies the row. AdminTools and ReportOptions read the row through
 * EntityQuery.findOne with a company code. AdminTools takes Logo_ for the shop image, and
 * ReportOptions takes Name_ for the company name on reports. The insert and update hooks stamp the
 * audit columns with the handle's user code and the current time.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.Original;

/**
 * A company (book) of the site: its name, product line, currency and address. Found by its
 * company code alone, so any company may read another one's row.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_" }, corpNo = false)
@Table(name = OurInfoEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "CorpNo_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("帐套信息")
public class OurInfoEntity extends CustomEntity {
    // Table name read by @Table; hand-written SQL can use it as well.
    public static final String TABLE = "ourinfo";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    // This is the sole field of @EntityKey and is unique under Index1_, so a lookup by company
    // code returns at most one row.
    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "公司名称", length = 80, nullable = false)
    private String Name_;

    @Column(name = "公司简称", length = 30, nullable = false)
    private String ShortName_;

    // The column label numbers the types 0, 1 and 2 in the same order as the constants STD, CSM
    // and FPL, so reordering or inserting constants in Original would change what stored rows
    // mean.
    @Column(name = "产品类别(0标准1云仓2物流)", length = 11, nullable = false)
    private Original Original_;

    @Column(name = "本位币", length = 10, nullable = false)
    private String Currency_;

    @Column(name = "联系人", length = 30, nullable = false)
    private String Contact_;

    @Column(name = "联系电话", length = 30, nullable = false)
    private String Tel_;

    @Column(name = "快捷电话", length = 30, nullable = false)
    private String FastTel_;

    @Column(name = "负责人手机", length = 30, nullable = false)
    private String ManagerPhone_;

    // Area1_ to Area4_ hold the address from province down to street, as their labels give it;
    // Address_ carries the detailed address below them.
    @Column(name = "省份", length = 30, nullable = false)
    private String Area1_;

    @Column(name = "城市", length = 30, nullable = false)
    private String Area2_;

    @Column(name = "县区", length = 30, nullable = false)
    private String Area3_;

    @Column(name = "街道", length = 30, nullable = false)
    private String Area4_;

    @Column(name = "详细地址", length = 120, nullable = false)
    private String Address_;

    // AdminTools.getBookImage treats an empty value here as no logo and returns the default image
    // its caller passed instead.
    @Column(name = "店标图片地址", length = 255, nullable = false)
    private String Logo_;

    // Stored in a one-character column and mapped here to a Boolean.
    @Column(name = "已认证", length = 1, nullable = false)
    private Boolean Authentication_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;

    @Column(name = "更新时间", columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档时间", columnDefinition = "datetime")
    private Datetime AppDate_;

    // The base hook runs first; then the creation and update audit fields all get the handle's
    // user code and a fresh time, so any value set on them before the hook runs is replaced.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setAppDate_(new Datetime());
        this.setAppUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
    }

    // Touches only the update pair, so the creator and creation time stay as first stored.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdateDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    // ReportOptions.getCorpName reads this through a method reference and returns "" when the
    // company has no row.
    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public String getShortName_() {
        return ShortName_;
    }

    public void setShortName_(String shortName_) {
        ShortName_ = shortName_;
    }

    public Original getOriginal_() {
        return Original_;
    }

    public void setOriginal_(Original original_) {
        Original_ = original_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String currency_) {
        Currency_ = currency_;
    }

    public String getContact_() {
        return Contact_;
    }

    public void setContact_(String contact_) {
        Contact_ = contact_;
    }

    public String getTel_() {
        return Tel_;
    }

    public void setTel_(String tel_) {
        Tel_ = tel_;
    }

    public String getFastTel_() {
        return FastTel_;
    }

    public void setFastTel_(String fastTel_) {
        FastTel_ = fastTel_;
    }

    public String getManagerPhone_() {
        return ManagerPhone_;
    }

    public void setManagerPhone_(String managerPhone_) {
        ManagerPhone_ = managerPhone_;
    }

    public String getArea1_() {
        return Area1_;
    }

    public void setArea1_(String area1_) {
        Area1_ = area1_;
    }

    public String getArea2_() {
        return Area2_;
    }

    public void setArea2_(String area2_) {
        Area2_ = area2_;
    }

    public String getArea3_() {
        return Area3_;
    }

    public void setArea3_(String area3_) {
        Area3_ = area3_;
    }

    public String getArea4_() {
        return Area4_;
    }

    public void setArea4_(String area4_) {
        Area4_ = area4_;
    }

    public String getAddress_() {
        return Address_;
    }

    public void setAddress_(String address_) {
        Address_ = address_;
    }

    // If this returns null, Optional.map in AdminTools yields an empty Optional, orElse gives "",
    // and the default image is returned, the same result as for an empty logo.
    public String getLogo_() {
        return Logo_;
    }

    public void setLogo_(String logo_) {
        Logo_ = logo_;
    }

    public Boolean getAuthentication_() {
        return Authentication_;
    }

    public void setAuthentication_(Boolean authentication_) {
        Authentication_ = authentication_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    // A value set here before an insert is overwritten once onInsertPost runs.
    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

}
