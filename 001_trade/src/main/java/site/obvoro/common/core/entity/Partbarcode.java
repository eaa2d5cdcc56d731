/*
 * Maps one row of the partbarcode table to a CustomEntity subclass that has only getters and
 * setters and no logic of its own. A row has two identities. UID_ is the generated numeric id, and
 * the EntityKey annotation names CorpNo_ plus Barcode_ as the key fields, so a barcode value is
 * expected once per CorpNo_. Every mapped column is declared nullable = false, so all nine values
 * must be set before a row can be written.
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
 * A barcode (security code) printed for a product.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "Barcode_" }, corpNo = true)
@Table(name = Partbarcode.TABLE)
public class Partbarcode extends CustomEntity {
    // The table name is a public constant so that the Table annotation and any code building
    // queries use the same spelling.
    public static final String TABLE = "partbarcode";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    // Together with CorpNo_ this forms the entity key, and length 20 caps a stored code at 20
    // characters.
    @Column(length = 20, nullable = false)
    private String Barcode_;

    // PartCode_, It_ and TBNo_ are stored beside the barcode and are not part of its key, so
    // several barcodes can carry the same values in them.
    @Column(length = 20, nullable = false)
    private String PartCode_;

    @Column(length = 11, nullable = false)
    private Integer It_;

    @Column(length = 20, nullable = false)
    private String TBNo_;

    // Desc_, Spec_ and Unit_ hold product text on the barcode row itself, capped at 80, 80 and 30
    // characters.
    @Column(length = 80, nullable = false)
    private String Desc_;

    @Column(length = 80, nullable = false)
    private String Spec_;

    @Column(length = 30, nullable = false)
    private String Unit_;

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

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        this.PartCode_ = partCode_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        this.It_ = it_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String tBNo_) {
        this.TBNo_ = tBNo_;
    }

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String desc_) {
        this.Desc_ = desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String spec_) {
        this.Spec_ = spec_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String unit_) {
        this.Unit_ = unit_;
    }

}
