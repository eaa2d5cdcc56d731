/*
 * Maps one assembly kind per company and code, the pair in EntityKey, together with its name.
 * Plain getters and setters only.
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
 * A kind of assembly (genre) of products, by code, with its name.
 */
@Entity
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
@Table(name = PartAssemblyHEntity.TABLE)
public class PartAssemblyHEntity extends CustomEntity {
    public static final String TABLE = "t_part_assembly_h";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String corp_no_;

    // Forms the key with corp_no_; it is lower case like corp_no_, while Name_ starts with a
    // capital, and getCode_ and getName_ follow each spelling.
    @Column(length = 20, nullable = false)
    private String code_;

    // Display name, up to 30 characters and not null.
    @Column(length = 30, nullable = false)
    private String Name_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        this.UID_ = uID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getCode_() {
        return code_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        this.Name_ = name_;
    }

}
