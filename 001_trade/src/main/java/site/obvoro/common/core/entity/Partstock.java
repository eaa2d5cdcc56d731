/*
 * Maps the PartStock table, which holds one stock quantity per Code_ within a CorpNo_, as the
 * EntityKey annotation names. UID_ is the generated surrogate id. The class only holds values;
 * loading and saving go through the CustomEntity base.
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
 * The stock of a product.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = Partstock.TABLE)
public class Partstock extends CustomEntity {
    public static final String TABLE = "PartStock";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    // Code_ alone, with no warehouse or period field, completes the key, so this table keeps a
    // single figure per product and company.
    @Column(length = 20, nullable = false)
    private String Code_;

    // The column has precision 18 and scale 4, so it keeps at most four decimal places even though
    // the Java type is Double.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double Stock_;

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

    public Double getStock_() {
        return Stock_;
    }

    public void setStock_(Double stock_) {
        this.Stock_ = stock_;
    }

}
