/*
 * Maps the t_proday_detail table. Each row ties a quantity Num_ from an order line, named by
 * OrdNo_ plus OrdIt_, to a box number BoxNo_ under the document number TBNo_. The EntityKey
 * annotation names CorpNo_ and TBNo_ as key fields, and UID_ is the generated id. Next to the
 * quantity the row carries product codes, weights, lot and quality numbers and free text. The
 * class has no behaviour beyond getters and setters. Because every column is non-nullable, each
 * field needs a value before a row is saved.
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
 * A box of a purchase receipt: the quantity of an order line put in it.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = ProdayDetailEntity.TABLE)
public class ProdayDetailEntity extends CustomEntity {
    public static final String TABLE = "t_proday_detail";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    // TBNo_ is the only key field besides CorpNo_, so key-based access works on the document
    // number alone, not on the box or the order line.
    @Column(length = 20, nullable = false)
    private String TBNo_;

    // OrdNo_ and OrdIt_ together name the order line that the boxed quantity comes from. They are
    // stored as plain values, and nothing in this class checks that the line exists.
    @Column(length = 20, nullable = false)
    private String OrdNo_;

    @Column(length = 11, nullable = false)
    private Integer OrdIt_;

    // This is the quantity placed in the box. Like every decimal column here it has precision 18
    // and scale 4, which allows up to 14 digits before the point.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double Num_;

    // BoxNo_ is a 20-character text column, not a number, so box ordering follows text comparison
    // wherever it is sorted.
    @Column(length = 20, nullable = false)
    private String BoxNo_;

    @Column(length = 80, nullable = false)
    private String EnDesc_;

    // PartCode_ and RealityPartCode_ are separate columns, so a single row can hold two different
    // product codes. The class does not compare or copy one into the other.
    @Column(length = 20, nullable = false)
    private String PartCode_;

    @Column(length = 20, nullable = false)
    private String RealityPartCode_;

    @Column(length = 255, nullable = false)
    private String Remark_;

    // Balance_ and CompensateNum_ are further decimal quantities with the same 18,4 scale as Num_.
    // No method here derives them from Num_ or from each other.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double Balance_;

    // Cause_ and Remark_ are free text of up to 255 characters, and each setter stores its value
    // as given, without trimming or a length check.
    @Column(length = 255, nullable = false)
    private String Cause_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double CompensateNum_;

    // FAW_, FK_, JTS_ and RC_ are text columns of up to 30 characters that this class stores
    // without interpreting them.
    @Column(length = 30, nullable = false)
    private String FAW_;

    @Column(length = 30, nullable = false)
    private String FK_;

    // GrossWeight_ and NetWeight_ are independent decimal columns. The class does not relate them,
    // and each setter stores its value as passed.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double GrossWeight_;

    @Column(length = 30, nullable = false)
    private String JTS_;

    // LotNo_ and QCNo_ are 20-character text columns, the same width as TBNo_ and OrdNo_.
    @Column(length = 20, nullable = false)
    private String LotNo_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double NetWeight_;

    @Column(length = 20, nullable = false)
    private String QCNo_;

    @Column(length = 30, nullable = false)
    private String RC_;

    @Column(length = 30, nullable = false)
    private String Worker_;

    // None of the accessors below validates, trims or converts anything, so the length and
    // non-null limits declared above apply only when the row is stored.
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

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String tBNo_) {
        this.TBNo_ = tBNo_;
    }

    public String getOrdNo_() {
        return OrdNo_;
    }

    public void setOrdNo_(String ordNo_) {
        this.OrdNo_ = ordNo_;
    }

    public Integer getOrdIt_() {
        return OrdIt_;
    }

    public void setOrdIt_(Integer ordIt_) {
        this.OrdIt_ = ordIt_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double num_) {
        this.Num_ = num_;
    }

    public String getBoxNo_() {
        return BoxNo_;
    }

    public void setBoxNo_(String boxNo_) {
        this.BoxNo_ = boxNo_;
    }

    public String getEnDesc_() {
        return EnDesc_;
    }

    public void setEnDesc_(String enDesc_) {
        this.EnDesc_ = enDesc_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        this.PartCode_ = partCode_;
    }

    public String getRealityPartCode_() {
        return RealityPartCode_;
    }

    public void setRealityPartCode_(String realityPartCode_) {
        this.RealityPartCode_ = realityPartCode_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        this.Remark_ = remark_;
    }

    public Double getBalance_() {
        return Balance_;
    }

    public void setBalance_(Double balance_) {
        this.Balance_ = balance_;
    }

    public String getCause_() {
        return Cause_;
    }

    public void setCause_(String cause_) {
        this.Cause_ = cause_;
    }

    public Double getCompensateNum_() {
        return CompensateNum_;
    }

    public void setCompensateNum_(Double compensateNum_) {
        this.CompensateNum_ = compensateNum_;
    }

    public String getFAW_() {
        return FAW_;
    }

    public void setFAW_(String fAW_) {
        this.FAW_ = fAW_;
    }

    public String getFK_() {
        return FK_;
    }

    public void setFK_(String fK_) {
        this.FK_ = fK_;
    }

    public Double getGrossWeight_() {
        return GrossWeight_;
    }

    public void setGrossWeight_(Double grossWeight_) {
        this.GrossWeight_ = grossWeight_;
    }

    public String getJTS_() {
        return JTS_;
    }

    public void setJTS_(String jTS_) {
        this.JTS_ = jTS_;
    }

    public String getLotNo_() {
        return LotNo_;
    }

    public void setLotNo_(String lotNo_) {
        this.LotNo_ = lotNo_;
    }

    public Double getNetWeight_() {
        return NetWeight_;
    }

    public void setNetWeight_(Double netWeight_) {
        this.NetWeight_ = netWeight_;
    }

    public String getQCNo_() {
        return QCNo_;
    }

    public void setQCNo_(String qCNo_) {
        this.QCNo_ = qCNo_;
    }

    public String getRC_() {
        return RC_;
    }

    public void setRC_(String rC_) {
        this.RC_ = rC_;
    }

    public String getWorker_() {
        return Worker_;
    }

    public void setWorker_(String worker_) {
        this.Worker_ = worker_;
    }

}
