/*
 * Maps the StockNum table, keyed by CorpNo_, YM_, PartCode_ and CWCode_, so it holds one Stock_
 * value for each product, CWCode_ and YM_ within a company. Partstock, by contrast, keys its stock
 * on Code_ alone. This class neither sums its rows nor links them to that table. UID_ is the
 * generated id, and every column is non-nullable.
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
 * The stock of a product in a warehouse in a month.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "YM_", "PartCode_", "CWCode_" }, corpNo = true)
@Table(name = Stocknum.TABLE)
public class Stocknum extends CustomEntity {
    public static final String TABLE = "StockNum";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    // YM_ is an integer key field, so rows for the same product and CWCode_ differ only by this
    // value.
    @Column(length = 11, nullable = false)
    private Integer YM_;

    @Column(length = 20, nullable = false)
    private String PartCode_;

    // CWCode_ is the fourth key field and has the same 20-character width as PartCode_.
    @Column(length = 20, nullable = false)
    private String CWCode_;

    // Stock_ has precision 18 and scale 4, which allows up to 14 whole digits and four decimal
    // places.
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

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String cWCode_) {
        this.CWCode_ = cWCode_;
    }

    public Double getStock_() {
        return Stock_;
    }

    public void setStock_(Double stock_) {
        this.Stock_ = stock_;
    }

}
