/*
 * Maps one account of a company's chart of accounts to the MySQL table acctype2, holding only
 * fields and their accessors.
 */
package site.obvoro.common.finance.entity;

import cn.cerc.db.core.EntityKey;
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
 * An account of the company's chart of accounts.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = Acctype2Entity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "CorpNo_,Code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("会计科目")
public class Acctype2Entity extends CustomEntity {
    // A constant, so that the @Table annotation can name the table.
    public static final String TABLE = "acctype2";

    // Database-generated key. Lookups go by CorpNo_ plus Code_, the EntityKey pair that Index1_
    // keeps unique per company.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "帐套代码", length = 10, nullable = false)
    private String CorpNo_;

    // Up to 30 characters, unique within one company, so the same code may appear under different
    // companies.
    @Column(name = "科目代码", length = 30, nullable = false)
    private String Code_;

    // Up to 80 characters and declared not null, so an account needs a name before it is saved.
    @Column(name = "科目名称", length = 80, nullable = false)
    private String Name_;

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

}
