/*
 * Maps one department row of the s_dept table, keyed by company code plus department code. Index1_
 * makes that pair unique, so two companies may both use a code such as D01, but one company cannot
 * hold it twice; UID_ is a separate generated key. The two overridden hooks fill the audit columns
 * from the handle. An insert stamps both the creation pair and the update pair with the current
 * user and time, while an update refreshes only the update pair and leaves the creation pair
 * untouched.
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
 * A department of the company; ObjCode_ is the accounting object its costs are booked to.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = DeptEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "CorpNo_,Code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("部门")
public class DeptEntity extends CustomEntity {
    // Table name read by the @Table annotation; hand-written SQL can refer to it in place of the
    // literal.
    public static final String TABLE = "s_dept";

    // Generated surrogate key; @EntityKey names CorpNo_ with Code_ as the business key, not this
    // number.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "部门代码", length = 20, nullable = false)
    private String Code_;

    @Column(name = "部门名称", length = 50, nullable = false)
    private String Name_;

    @Column(name = "核算对象代码", length = 30, nullable = false)
    private String ObjCode_;

    @Column(name = "部门负责人", length = 20, nullable = false)
    private String Assignee_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;

    // Unlike the text columns, this one is not declared non-null, and on a new instance it holds
    // null until a hook or setter fills it.
    @Column(name = "更新时间", columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档时间", columnDefinition = "datetime")
    private Datetime AppDate_;

    // The base hook runs first, then the four audit fields are set; each Datetime is created
    // separately, so AppDate_ and UpdateDate_ can differ by a few milliseconds.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setAppDate_(new Datetime());
        this.setAppUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
    }

    // Refreshes only the update pair; AppUser_ and AppDate_ keep the values they were loaded with.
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

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String objCode_) {
        ObjCode_ = objCode_;
    }

    public String getAssignee_() {
        return Assignee_;
    }

    public void setAssignee_(String assignee_) {
        Assignee_ = assignee_;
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
