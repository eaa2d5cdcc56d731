/*
 * Maps the productcost table. The EntityKey annotation makes CorpNo_, YM_ and PartCode_ the key,
 * so one row is expected for each PartCode_ and YM_ value within a company. UID_ is the generated
 * id, and the class holds no logic besides accessors.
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
 * The unit cost of a product in a month.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "YM_", "PartCode_" }, corpNo = true)
@Table(name = Productcost.TABLE)
public class Productcost extends CustomEntity {
    public static final String TABLE = "productcost";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    // YM_ is an integer column and part of the three-field key, so any value set here must be a
    // whole number that is unique per product within a company.
    @Column(length = 11, nullable = false)
    private Integer YM_;

    // PartCode_ completes the key and shares the 20-character width used for product codes in the
    // other entities.
    @Column(length = 20, nullable = false)
    private String PartCode_;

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

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        this.PartCode_ = partCode_;
    }

}
