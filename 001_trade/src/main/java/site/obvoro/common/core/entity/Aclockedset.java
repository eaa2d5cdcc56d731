/*
 * Maps the month-lock table: one row per company and YM_ value, whose Locked_ flag tells whether
 * that month is closed. Getters and setters only; UID_ is just the row id, while the key named in
 * EntityKey is CorpNo_ with YM_.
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
 * Closing of the books of a month: a month whose Locked_ is on takes no more changes.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "YM_" }, corpNo = true)
@Table(name = Aclockedset.TABLE)
public class Aclockedset extends CustomEntity {
    public static final String TABLE = "aclockedset";

    // Filled by the database on insert, so a new row leaves it null.
    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    @Column(length = 11, nullable = false)
    private Integer YM_;

    @Column(nullable = false)
    private Boolean Locked_;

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

    public Integer getYM_() {
        return YM_;
    }

    public void setYM_(Integer yM_) {
        this.YM_ = yM_;
    }

    // Returns the Boolean object, so using it as a primitive boolean before it is set throws
    // NullPointerException.
    public Boolean getLocked_() {
        return Locked_;
    }

    public void setLocked_(Boolean locked_) {
        this.Locked_ = locked_;
    }

}
