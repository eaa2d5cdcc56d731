/*
 * Maps one user of a company in s_userinfo, keyed by company code plus user code; Index1_ keeps
 * that pair unique within a company, and UID_ is a generated surrogate key. Besides the name and
 * contact details, the row links the user to a department through DeptCode_ and to a role through
 * RoleCode_. The insert hook stamps the creation and update audit fields with the handle's user
 * code and the current time, and the update hook refreshes only the update pair.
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

/**
 * A user of a company: name, department, role and mobile. BelongCorpCode_ is the company the
 * user works for when seconded to another one.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = UserInfoEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "CorpNo_,Code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("用户信息")
public class UserInfoEntity extends CustomEntity {
    // Table name read by @Table; hand-written SQL can use it in place of the literal.
    public static final String TABLE = "s_userinfo";

    /** A user row as the user list keeps it, found by the user code. */
    public static class Index_UserCode extends UserInfoEntity {
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;

    // Unique only together with CorpNo_, so the same user code may appear under several companies.
    @Column(name = "用户代码", length = 20, nullable = false)
    private String Code_;

    @Column(name = "用户名称", length = 30, nullable = false)
    private String Name_;

    // Its label and 20-character length match DeptEntity.Code_, the department code within a
    // company.
    @Column(name = "部门代码", length = 20, nullable = false)
    private String DeptCode_;

    @Column(name = "角色代码", length = 20, nullable = false)
    private String RoleCode_;

    @Column(name = "手机号码", length = 20, nullable = false)
    private String Mobile_;

    @Column(name = "邮箱帐号", length = 50, nullable = false)
    private String EmailAccount_;

    // Ten characters, the same length as CorpNo_, so it holds a company code in the same form.
    @Column(name = "所属帐套代码", length = 10, nullable = false)
    private String BelongCorpCode_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;

    @Column(name = "更新时间", columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档时间", columnDefinition = "datetime")
    private Datetime AppDate_;

    // The base hook runs first, then all four audit fields are overwritten from the handle and
    // fresh Datetime values, so the recorded creator is whoever holds the handle at insert, not
    // any value set beforehand.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setAppDate_(new Datetime());
        this.setAppUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
    }

    // Leaves AppUser_ and AppDate_ untouched, so the creation data survives every later update.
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

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String deptCode_) {
        DeptCode_ = deptCode_;
    }

    public String getRoleCode_() {
        return RoleCode_;
    }

    public void setRoleCode_(String roleCode_) {
        RoleCode_ = roleCode_;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public void setMobile_(String mobile_) {
        Mobile_ = mobile_;
    }

    public String getEmailAccount_() {
        return EmailAccount_;
    }

    public void setEmailAccount_(String emailAccount_) {
        EmailAccount_ = emailAccount_;
    }

    public String getBelongCorpCode_() {
        return BelongCorpCode_;
    }

    public void setBelongCorpCode_(String belongCorpCode_) {
        BelongCorpCode_ = belongCorpCode_;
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

    // Null on a new instance until onInsertPost runs or a loaded row fills it.
    public Datetime getAppDate_() {
        return AppDate_;
    }

    // A value set here before an insert is replaced when onInsertPost runs.
    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

}
