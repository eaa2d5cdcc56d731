/*
 * Maps one row of the table workplan, identified by company and TBNo_, holding the order number,
 * order line and status it belongs to. The nested subclass maps the same table and columns but is
 * looked up by company, order number, order line and status instead of by TBNo_. Both keys begin
 * with CorpNo_, so each lookup names a company.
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
 * A work plan.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = Workplan.TABLE)
public class Workplan extends CustomEntity {
    // Both entity classes use this name in their @Table annotation, so they map the same table.
    public static final String TABLE = "workplan";

    /** A work plan found by its order line and status. */
    @Entity
    @EntityKey(fields = { "CorpNo_", "OrdNo_", "OrdIt_", "Status_" }, corpNo = true)
    @Table(name = Workplan.TABLE)
    public static class Ix_Workplan extends Workplan {
    }

    // Surrogate key generated on insert; it is in neither EntityKey, which find rows by company
    // and TBNo_ or by order line and status.
    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String CorpNo_;

    @Column(length = 20, nullable = false)
    private String TBNo_;

    @Column(length = 20, nullable = false)
    private String OrdNo_;

    // Line number within the order OrdNo_; together with OrdNo_ and Status_ it forms the lookup
    // key of Ix_Workplan.
    @Column(length = 11, nullable = false)
    private Integer OrdIt_;

    // Part of the Ix_Workplan key, so a lookup by order line must also give a status.
    @Column(length = 11, nullable = false)
    private Integer Status_;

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

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer status_) {
        this.Status_ = status_;
    }

}
