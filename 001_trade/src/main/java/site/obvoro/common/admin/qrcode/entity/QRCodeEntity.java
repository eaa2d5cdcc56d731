/*
 * Maps one row of the MySQL table s_qrcode, found by its code alone: the entity key is Code_ with
 * corpNo false, so lookups are not limited to the signed-in company even though each row records
 * CorpNo_. Both UID_ and Code_ carry unique indexes, so two rows can never share a code. Callers
 * fill the code, company, name, decoding page, data and validity; the insert hook stamps the
 * creator and creation time, so those two need not be set by hand.
 */
package site.obvoro.common.admin.qrcode.entity;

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

/**
 * A QR code issued by the site: its code points to the page Class_, which decodes Data_.
 */
@Component
@Entity
@EntityKey(fields = { "Code_" }, corpNo = false)
@Table(name = QRCodeEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "Code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("二维码")
public class QRCodeEntity extends CustomEntity {
    // Table name used by the @Table annotation and available to queries that read this table
    // directly.
    public static final String TABLE = "s_qrcode";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    // Unique across the whole table, not per company, and at most 30 characters; an insert reusing
    // a code fails on Index1_.
    @Column(name = "二维码代码", length = 30, nullable = false)
    private String Code_;

    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "二维码名称", length = 50, nullable = false)
    private String Name_;

    @Column(name = "解码页面", length = 50, nullable = false)
    private String Class_;

    // Free JSON text of any length; the column may be null, unlike most columns here.
    @Column(name = "二维码数据(json)", columnDefinition = "text")
    private String Data_;

    // When true the code does not expire; ExpirationTime_ may be null, so it is the limit only
    // when this is false.
    @Column(name = "长期有效", length = 1, nullable = false)
    private Boolean IsLong_;

    @Column(name = "失效时间", columnDefinition = "datetime")
    private Datetime ExpirationTime_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档时间", columnDefinition = "datetime")
    private Datetime AppDate_;

    // Runs on insert: after the parent hook, sets AppDate_ to the current time and AppUser_ to the
    // handle's user code, overwriting any value the caller set, which fills the non-null AppUser_
    // column.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setAppDate_(new Datetime());
        this.setAppUser_(handle.getUserCode());
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public String getClass_() {
        return Class_;
    }

    public void setClass_(String class_) {
        Class_ = class_;
    }

    public String getData_() {
        return Data_;
    }

    public void setData_(String data_) {
        Data_ = data_;
    }

    public Boolean getIsLong_() {
        return IsLong_;
    }

    public void setIsLong_(Boolean isLong_) {
        IsLong_ = isLong_;
    }

    public Datetime getExpirationTime_() {
        return ExpirationTime_;
    }

    public void setExpirationTime_(Datetime expirationTime_) {
        ExpirationTime_ = expirationTime_;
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

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

}
