/*
 * Maps one row of table wf_flowb, one step of a bill's approval, keyed by CorpNo_, TBNo_ and It_
 * so that the steps of one bill share CorpNo_ and TBNo_ and differ by It_. WorkFlowType_ is an
 * enum stored by ordinal, while Status_ is a plain Integer. All fields are set only through their
 * setters; nothing here moves a step from one status to another or stamps UpdateDate_.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A step of the approval of a bill (wf_flowb, under its wf_flowh): the user who signs it and
 * what he did (Status_ 0 waiting, 1 passed, 2 rejected) with his remark.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = WorkflowBodyEntity.TABLE)
public class WorkflowBodyEntity extends CustomEntity {
    // @Table reads this constant, so the mapping and callers using TABLE name the same table.
    public static final String TABLE = "wf_flowb";

    /** What the step asks of its user, stored by ordinal. */
    public enum WorkFlowTypeEnum {
        /**
         * 审批型 is stored as 0 and 通知型 as 1; reordering the constants would change the type of steps
         * already saved.
         */
        审批型, 通知型;
    }

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    @Column(length = 20, nullable = false)
    private String TBNo_;

    // It_ completes the key, so within one TBNo_ of a company each It_ value names one step.
    @Column(length = 11, nullable = false)
    private Integer It_;

    @Column(nullable = false)
    private WorkFlowTypeEnum WorkFlowType_;

    @Column(length = 20, nullable = false)
    private String UserCode_;

    // Status_ is an Integer with no enum, so the setter accepts any int; holding it to the three
    // values in the class comment is left to callers.
    @Column(length = 11, nullable = false)
    private Integer Status_;

    // CheckRemark_ holds at most 255 characters and cannot be null, so a step with no remark needs
    // a value set before it is saved.
    @Column(length = 255, nullable = false)
    private String CheckRemark_;

    // UpdateDate_ is not filled in automatically here; code that records a decision sets it
    // together with Status_.
    @Column(columnDefinition = "datetime", nullable = false)
    private Datetime UpdateDate_;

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

    public WorkFlowTypeEnum getWorkFlowType_() {
        return WorkFlowType_;
    }

    public void setWorkFlowType_(WorkFlowTypeEnum workFlowType_) {
        this.WorkFlowType_ = workFlowType_;
    }

    public String getUserCode_() {
        return UserCode_;
    }

    public void setUserCode_(String userCode_) {
        this.UserCode_ = userCode_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer status_) {
        this.Status_ = status_;
    }

    public String getCheckRemark_() {
        return CheckRemark_;
    }

    public void setCheckRemark_(String checkRemark_) {
        this.CheckRemark_ = checkRemark_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        this.UpdateDate_ = updateDate_;
    }

}
