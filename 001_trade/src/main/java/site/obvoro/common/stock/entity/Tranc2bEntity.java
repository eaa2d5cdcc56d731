/*
 * Maps one line of table TranC2B. The @EntityKey triple CorpNo_, TBNo_ and It_ lets many rows
 * share a CorpNo_ and TBNo_ and tells them apart by It_; that same pair keys a TranC2H header row
 * in Tranc2hEntity. Besides the generated UID_, the line carries code and text fields declared at
 * 30 characters and numeric fields declared at precision 18, scale 4. No accessor derives or
 * checks anything, so the fields stay independent of one another.
 */
package site.obvoro.common.stock.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 领料单单身
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "TBNo_", "It_"}, corpNo = true)
@Table(name = "TranC2B")
@SqlServer(type = SqlServerType.Mysql)
public class Tranc2bEntity extends CustomEntity {

    // Generated on insert and not part of the key. Two rows with equal CorpNo_, TBNo_ and It_
    // share one key value even though their UID_ values differ.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "CorpNo_", length = 20)
    private String CorpNo_;

    @Column(name = "TBNo_", length = 20)
    private String TBNo_;

    @Column(name = "It_")
    private Integer It_;

    @Column(name = "PartCode_", length = 30)
    private String PartCode_;

    // OrdNo_ is a 30-character string and OrdIt_ further down is an Integer. They are stored
    // independently, and nothing in this class keeps them in step.
    @Column(name = "OrdNo_", length = 30)
    private String OrdNo_;

    // Decimal fields such as Num_, Rate1_ and OriUP_ share precision 18, scale 4, which gives a
    // largest value of 99999999999999.9999. They are wrapper Doubles, so unset values read as null
    // rather than 0.
    @Column(name = "Num_", precision = 18, scale = 4)
    private Double Num_;

    @Column(name = "Rate1_", precision = 18, scale = 4)
    private Double Rate1_;

    @Column(name = "OriUP_", precision = 18, scale = 4)
    private Double OriUP_;

    @Column(name = "AxleNum_", precision = 18, scale = 4)
    private Double AxleNum_;

    @Column(name = "SingleWeight_", precision = 18, scale = 4)
    private Double SingleWeight_;

    @Column(name = "SingleLength_", precision = 18, scale = 4)
    private Double SingleLength_;

    @Column(name = "CWCode_", length = 30)
    private String CWCode_;

    // Desc_, Spec_, Unit_ and Remark_ are declared at 30 characters, while CorpNo_ and TBNo_ are
    // declared at 20. The setters neither trim nor check length.
    @Column(name = "Desc_", length = 30)
    private String Desc_;

    @Column(name = "Spec_", length = 30)
    private String Spec_;

    @Column(name = "Unit_", length = 30)
    private String Unit_;

    @Column(name = "CostUP_", precision = 18, scale = 4)
    private Double CostUP_;

    // CurStock_ is a column of its own on the line. Setting it does not touch any other field, and
    // reading it returns whatever was last stored.
    @Column(name = "CurStock_", precision = 18, scale = 4)
    private Double CurStock_;

    @Column(name = "OrdIt_")
    private Integer OrdIt_;

    @Column(name = "ProcCode_", length = 30)
    private String ProcCode_;

    @Column(name = "Remark_", length = 30)
    private String Remark_;

    // No setter recomputes another field. Setting Num_ or OriUP_ leaves OriAmount_ and Num1_
    // unchanged.
    @Column(name = "Num1_", precision = 18, scale = 4)
    private Double Num1_;

    @Column(name = "OriAmount_", precision = 18, scale = 4)
    private Double OriAmount_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public String getOrdNo_() {
        return OrdNo_;
    }

    public void setOrdNo_(String OrdNo_) {
        this.OrdNo_ = OrdNo_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Double getRate1_() {
        return Rate1_;
    }

    public void setRate1_(Double Rate1_) {
        this.Rate1_ = Rate1_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double OriUP_) {
        this.OriUP_ = OriUP_;
    }

    public Double getAxleNum_() {
        return AxleNum_;
    }

    public void setAxleNum_(Double AxleNum_) {
        this.AxleNum_ = AxleNum_;
    }

    public Double getSingleWeight_() {
        return SingleWeight_;
    }

    public void setSingleWeight_(Double SingleWeight_) {
        this.SingleWeight_ = SingleWeight_;
    }

    public Double getSingleLength_() {
        return SingleLength_;
    }

    public void setSingleLength_(Double SingleLength_) {
        this.SingleLength_ = SingleLength_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String Desc_) {
        this.Desc_ = Desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String Spec_) {
        this.Spec_ = Spec_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    public Double getCostUP_() {
        return CostUP_;
    }

    public void setCostUP_(Double CostUP_) {
        this.CostUP_ = CostUP_;
    }

    public Double getCurStock_() {
        return CurStock_;
    }

    public void setCurStock_(Double CurStock_) {
        this.CurStock_ = CurStock_;
    }

    public Integer getOrdIt_() {
        return OrdIt_;
    }

    public void setOrdIt_(Integer OrdIt_) {
        this.OrdIt_ = OrdIt_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String ProcCode_) {
        this.ProcCode_ = ProcCode_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Double getNum1_() {
        return Num1_;
    }

    public void setNum1_(Double Num1_) {
        this.Num1_ = Num1_;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double OriAmount_) {
        this.OriAmount_ = OriAmount_;
    }
}
