/*
 * Maps one header row of table TranC2H. It is found by the pair CorpNo_ and TBNo_, the same pair
 * that TranC2B lines carry, and it also has a generated UID_. The fields hold codes, a status, a
 * Final_ flag, rate, tax and amount figures, and a date of type FastDate. The accessors store what
 * they are given without checks, so the fields are only as consistent as the code that fills them.
 */
package site.obvoro.common.stock.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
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
 * 领料单单头
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
@Table(name = "TranC2H")
@SqlServer(type = SqlServerType.Mysql)
public class Tranc2hEntity extends CustomEntity {

    // Filled by the database on insert. It is distinct from the CorpNo_ and TBNo_ pair that
    // @EntityKey uses to find the row.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "CorpNo_", length = 20)
    private String CorpNo_;

    @Column(name = "TBNo_", length = 20)
    private String TBNo_;

    @Column(name = "TB_", length = 30)
    private String TB_;

    @Column(name = "ID_", length = 30)
    private String ID_;

    @Column(name = "DeptCode_", length = 30)
    private String DeptCode_;

    // An Integer wrapper, so null is distinct from 0. No allowed values are listed or enforced in
    // this class.
    @Column(name = "Status_")
    private Integer Status_;

    @Column(name = "ExRate_", precision = 18, scale = 4)
    private Double ExRate_;

    @Column(name = "TOriAmount_", precision = 18, scale = 4)
    private Double TOriAmount_;

    // A Boolean wrapper with three states: true, false and null. Writing if (getFinal_()) unboxes
    // the value and throws NullPointerException when it is null, whereas
    // Boolean.TRUE.equals(getFinal_()) treats null as false.
    @Column(name = "Final_")
    private Boolean Final_;

    // Tax_, ExRate_ and TOriAmount_ share precision 18, scale 4, which allows 14 digits before the
    // point and 4 after.
    @Column(name = "Tax_", precision = 18, scale = 4)
    private Double Tax_;

    // An Integer wrapper like Status_, so it reads as null until set. No range is checked here.
    @Column(name = "PayType_")
    private Integer PayType_;

    // The column definition is date, so the stored column keeps no time of day.
    @Column(name = "TBDate_", columnDefinition = "date")
    private FastDate TBDate_;

    @Column(name = "Currency_", length = 30)
    private String Currency_;

    // Declared at 30 characters, while CorpNo_ is declared at 20. A CorpNo_ value always fits
    // here, but a value longer than 20 could not be copied the other way.
    @Column(name = "CostCorpNo_", length = 30)
    private String CostCorpNo_;

    @Column(name = "WHCode_", length = 30)
    private String WHCode_;

    @Column(name = "ManageNo_", length = 30)
    private String ManageNo_;

    @Column(name = "RDCode_", length = 30)
    private String RDCode_;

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

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public String getID_() {
        return ID_;
    }

    public void setID_(String ID_) {
        this.ID_ = ID_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public Double getExRate_() {
        return ExRate_;
    }

    public void setExRate_(Double ExRate_) {
        this.ExRate_ = ExRate_;
    }

    public Double getTOriAmount_() {
        return TOriAmount_;
    }

    public void setTOriAmount_(Double TOriAmount_) {
        this.TOriAmount_ = TOriAmount_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public Double getTax_() {
        return Tax_;
    }

    public void setTax_(Double Tax_) {
        this.Tax_ = Tax_;
    }

    public Integer getPayType_() {
        return PayType_;
    }

    public void setPayType_(Integer PayType_) {
        this.PayType_ = PayType_;
    }

    public FastDate getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(FastDate TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public String getCostCorpNo_() {
        return CostCorpNo_;
    }

    public void setCostCorpNo_(String CostCorpNo_) {
        this.CostCorpNo_ = CostCorpNo_;
    }

    public String getWHCode_() {
        return WHCode_;
    }

    public void setWHCode_(String WHCode_) {
        this.WHCode_ = WHCode_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public String getRDCode_() {
        return RDCode_;
    }

    public void setRDCode_(String RDCode_) {
        this.RDCode_ = RDCode_;
    }
}
