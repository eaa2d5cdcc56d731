/*
 * Maps the t_pur_receipth table, one row per receipt, identified by corp_no_ and tb_no_.
 * PurReceiptBEntity extends that same pair with it_ for the receipt's lines. The header holds a
 * supplier code, a document date, a status number, a manage number, a final flag and a remark, and
 * exposes them only through accessors. Field names follow the same lower snake case as the line
 * entity.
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
 * The header of a purchase receipt (RN).
 */
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = PurReceiptHEntity.TABLE)
public class PurReceiptHEntity extends CustomEntity {
    public static final String TABLE = "t_pur_receipth";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String corp_no_;

    @Column(length = 20, nullable = false)
    private String tb_no_;

    // manage_no_ is a second 20-character document number that is not part of the key, so it need
    // not be unique.
    @Column(length = 20, nullable = false)
    private String manage_no_;

    // status_ is a plain integer with no named constants here, so the meaning of each value comes
    // from the code that sets and reads it.
    @Column(length = 11, nullable = false)
    private Integer status_;

    @Column(length = 20, nullable = false)
    private String sup_code_;

    // The date uses the framework's Datetime type, mapped to a datetime column, so callers pass
    // cn.cerc.db.core.Datetime values rather than java.time types.
    @Column(columnDefinition = "datetime", nullable = false)
    private Datetime tb_date_;

    // Both the header and each line have a final_ column, and this class does not keep them in
    // step.
    @Column(nullable = false)
    private Boolean final_;

    @Column(length = 255, nullable = false)
    private String remark_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        this.UID_ = uID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public String getManage_no_() {
        return manage_no_;
    }

    public void setManage_no_(String manage_no_) {
        this.manage_no_ = manage_no_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public String getSup_code_() {
        return sup_code_;
    }

    public void setSup_code_(String sup_code_) {
        this.sup_code_ = sup_code_;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

}
