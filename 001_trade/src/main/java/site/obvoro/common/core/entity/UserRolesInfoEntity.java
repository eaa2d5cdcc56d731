/*
 * Maps one row of table s_userroles, a role defined for a company's users, keyed by CorpNo_ and
 * Code_ so that each role code appears once per company. Name_ and RoleType_ are plain stored
 * fields whose accessors only read and write.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A role of the users of a company.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = UserRolesInfoEntity.TABLE)
public class UserRolesInfoEntity extends CustomEntity {
    // @Table reads this constant, so the mapping and any caller using TABLE name one table.
    public static final String TABLE = "s_userroles";

    /** Who defined the role, stored by ordinal. */
    public enum RoleTypeEnum {
        系统角色, 企业角色, 用户角色;
    }

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    // Code_ completes the key, so two roles of one company cannot share a code; it holds at most
    // 20 characters.
    @Column(length = 20, nullable = false)
    private String Code_;

    // Name_ is limited to 30 characters by its column and is not part of the key, so two roles may
    // have the same name.
    @Column(length = 30, nullable = false)
    private String Name_;

    @Column(nullable = false)
    private RoleTypeEnum RoleType_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        this.UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String code_) {
        this.Code_ = code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        this.Name_ = name_;
    }

    public RoleTypeEnum getRoleType_() {
        return RoleType_;
    }

    public void setRoleType_(RoleTypeEnum roleType_) {
        this.RoleType_ = roleType_;
    }

}
