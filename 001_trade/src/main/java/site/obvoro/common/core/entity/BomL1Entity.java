/*
 * Maps one process-step row of a bill of materials, found by company, bill number TBNo_ and line
 * It_. Each row ties a part code to a genre and a process code, and carries four decimal numbers,
 * the Select_ flag and a remark. Ordh.getBOML1 reads these rows by joining from the BOMH header
 * through the BOMB lines, sorted by It_.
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
 * A step (process) of a bill of materials.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = BomL1Entity.TABLE)
public class BomL1Entity extends CustomEntity {
    public static final String TABLE = "BOML1";

    // Database-generated row id, separate from the key in EntityKey.
    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    @Column(length = 20, nullable = false)
    private String TBNo_;

    // Line number within the bill; with CorpNo_ and TBNo_ it identifies the row, and Ordh.getBOML1
    // orders the steps by it.
    @Column(length = 11, nullable = false)
    private Integer It_;

    @Column(length = 20, nullable = false)
    private String PartCode_;

    @Column(length = 30, nullable = false)
    private String Genre_;

    @Column(length = 20, nullable = false)
    private String ProcCode_;

    // AssNum_, BaseNum_, LoseRate_ and FixedLoss_ are held as Double, but the columns have
    // precision 18 and scale 4, so a value such as 0.12346 comes back from the database as 0.1235,
    // and more than 14 integer digits does not fit.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double AssNum_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double BaseNum_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double LoseRate_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double FixedLoss_;

    @Column(nullable = false)
    private Boolean Select_;

    // Every column here is not null, so an empty remark must be an empty string rather than null;
    // at most 255 characters.
    @Column(length = 255, nullable = false)
    private String Remark_;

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

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        this.It_ = it_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        this.PartCode_ = partCode_;
    }

    public String getGenre_() {
        return Genre_;
    }

    public void setGenre_(String genre_) {
        this.Genre_ = genre_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String procCode_) {
        this.ProcCode_ = procCode_;
    }

    public Double getAssNum_() {
        return AssNum_;
    }

    public void setAssNum_(Double assNum_) {
        this.AssNum_ = assNum_;
    }

    public Double getBaseNum_() {
        return BaseNum_;
    }

    public void setBaseNum_(Double baseNum_) {
        this.BaseNum_ = baseNum_;
    }

    public Double getLoseRate_() {
        return LoseRate_;
    }

    public void setLoseRate_(Double loseRate_) {
        this.LoseRate_ = loseRate_;
    }

    public Double getFixedLoss_() {
        return FixedLoss_;
    }

    public void setFixedLoss_(Double fixedLoss_) {
        this.FixedLoss_ = fixedLoss_;
    }

    public Boolean getSelect_() {
        return Select_;
    }

    public void setSelect_(Boolean select_) {
        this.Select_ = select_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        this.Remark_ = remark_;
    }

}
