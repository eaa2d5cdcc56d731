/*
 * Maps one row of table currencyh per company and currency code, holding its name, the number of
 * decimal places for amounts and the latest rate. The table has two unique indexes: the generated
 * UID_, and the pair CorpNo_ plus Code_, which is also the entity key with corpNo = true. The
 * persistence hooks stamp audit fields from the handle. Inserting sets both the creation and the
 * update user and time, while updating refreshes only the update pair, so creation stamps keep
 * their first values.
 */
package site.obvoro.common.finance.entity;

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
 * A currency of the company: its decimal places and its latest rate against the company's own
 * currency.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = CurrencyHeadEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "CorpNo_,Code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("币别")
public class CurrencyHeadEntity extends CustomEntity {
    // The @Table annotation above refers to this constant, so renaming the table needs only this
    // value changed.
    public static final String TABLE = "currencyh";

    // The database generates this on insert; the entity key is CorpNo_ plus Code_, not this
    // column.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "币别代码", length = 10, nullable = false)
    private String Code_;

    @Column(name = "币别名称", length = 30, nullable = false)
    private String Name_;

    @Column(name = "金额小数位数", length = 11, nullable = false)
    private Integer Point_;

    // With precision 18 and scale 6 the column holds up to 12 digits before the point and 6 after,
    // for example 7.123456.
    @Column(name = "最新汇率", precision = 18, scale = 6, nullable = false)
    private Double NewRate_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;

    // Unlike the user columns this one is nullable; the insert and update hooks fill it.
    @Column(name = "更新时间", columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档时间", columnDefinition = "datetime")
    private Datetime AppDate_;

    @Override
    public void onInsertPost(IHandle handle) {
        // The base hook runs before the audit fields are set.
        super.onInsertPost(handle);
        // Each stamp takes its own new Datetime, so the creation and update times of a fresh row
        // may differ by the moment between the two calls.
        this.setAppDate_(new Datetime());
        this.setAppUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
    }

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

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public Integer getPoint_() {
        return Point_;
    }

    public void setPoint_(Integer point_) {
        Point_ = point_;
    }

    public Double getNewRate_() {
        return NewRate_;
    }

    public void setNewRate_(Double newRate_) {
        NewRate_ = newRate_;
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

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

}
