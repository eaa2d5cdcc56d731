/*
 * Maps one row of table tranbarcode, which ties a product barcode to the sales bill it went out
 * with. The entity key is CorpNo_ and Barcode_, so a company has at most one row per barcode, and
 * BCNo_ is stored with no check against any bill.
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
 * A barcode of a product as it went out with a sales bill (BCNo_).
 */
@Entity
@EntityKey(fields = { "CorpNo_", "Barcode_" }, corpNo = true)
@Table(name = Tranbarcode.TABLE)
public class Tranbarcode extends CustomEntity {
    // @Table reads this constant, so the mapping and callers using TABLE agree on the table name.
    public static final String TABLE = "tranbarcode";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    // Barcode_ is part of the key, so a second row with the same barcode in one company clashes
    // with the first; it holds at most 20 characters.
    @Column(length = 20, nullable = false)
    private String Barcode_;

    // BCNo_ has the same length, 20, as the bill number fields of the bill entities.
    @Column(length = 20, nullable = false)
    private String BCNo_;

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

    public String getBarcode_() {
        return Barcode_;
    }

    public void setBarcode_(String barcode_) {
        this.Barcode_ = barcode_;
    }

    public String getBCNo_() {
        return BCNo_;
    }

    public void setBCNo_(String bCNo_) {
        this.BCNo_ = bCNo_;
    }

}
