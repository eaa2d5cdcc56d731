/*
 * Holds the material needs of a plan: one row per company, order number OrdNo_ and part code. Each
 * row carries the needed quantity NeedNum_, the quantity TakeNum_, the purchase status as
 * PurStatusEnum, a Final_ flag, an integer Finish_ and the user code AppUser_.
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
 * A material need of a production plan (per order and part), with its purchase status.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "OrdNo_", "PartCode_" }, corpNo = true)
@Table(name = Makelistb.TABLE)
public class Makelistb extends CustomEntity {
    public static final String TABLE = "MakeListB";

    /** Whether the need was turned into a purchase order, stored by ordinal. */
    public enum PurStatusEnum {
        /**
         * The position of each constant is what is stored: 待转采购 is 0 and 已转采购 is 1, so inserting
         * or reordering a constant changes the meaning of rows already saved.
         */
        待转采购, 已转采购;
    }

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    // With CorpNo_ and PartCode_ this makes up the key, so rows are told apart by order and part.
    @Column(length = 20, nullable = false)
    private String OrdNo_;

    @Column(length = 20, nullable = false)
    private String PartCode_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double NeedNum_;

    // Mapped straight to the enum; the stored value is its ordinal, as the enum's comment says.
    @Column(nullable = false)
    private PurStatusEnum PurStatus_;

    // Stored with four decimal places, like NeedNum_.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double TakeNum_;

    @Column(nullable = false)
    private Boolean Final_;

    // An integer rather than a flag like Final_, so it can hold more than two states.
    @Column(length = 11, nullable = false)
    private Integer Finish_;

    @Column(length = 10, nullable = false)
    private String AppUser_;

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

    public String getOrdNo_() {
        return OrdNo_;
    }

    public void setOrdNo_(String ordNo_) {
        this.OrdNo_ = ordNo_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        this.PartCode_ = partCode_;
    }

    public Double getNeedNum_() {
        return NeedNum_;
    }

    public void setNeedNum_(Double needNum_) {
        this.NeedNum_ = needNum_;
    }

    public PurStatusEnum getPurStatus_() {
        return PurStatus_;
    }

    public void setPurStatus_(PurStatusEnum purStatus_) {
        this.PurStatus_ = purStatus_;
    }

    public Double getTakeNum_() {
        return TakeNum_;
    }

    public void setTakeNum_(Double takeNum_) {
        this.TakeNum_ = takeNum_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        this.Final_ = final_;
    }

    public Integer getFinish_() {
        return Finish_;
    }

    public void setFinish_(Integer finish_) {
        this.Finish_ = finish_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        this.AppUser_ = appUser_;
    }

}
