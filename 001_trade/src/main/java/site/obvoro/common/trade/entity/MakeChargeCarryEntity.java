/*
 * Maps t_make_charge_carry, which pairs a department with a credit account code and a debit
 * account code for each company. @EntityKey names all four string columns, corp_no_, dept_code_,
 * cr_acc_code_ and dr_acc_code_, so a row carries no data beyond its identity and the generated
 * UID_.
 */
package site.obvoro.common.trade.entity;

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
 * 制造费用结转设置
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "dept_code_", "cr_acc_code_", "dr_acc_code_"}, corpNo = true)
@Table(name = "t_make_charge_carry")
@SqlServer(type = SqlServerType.Mysql)
public class MakeChargeCarryEntity extends CustomEntity {

    // The id is generated on insert, so new rows leave it null.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    @Column(name = "dept_code_", length = 20)
    private String dept_code_;

    // cr_acc_code_ and dr_acc_code_ allow 20 characters here, while acc_code_ in the cost charge
    // table allows 30.
    @Column(name = "cr_acc_code_", length = 20)
    private String cr_acc_code_;

    @Column(name = "dr_acc_code_", length = 20)
    private String dr_acc_code_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public String getCr_acc_code_() {
        return cr_acc_code_;
    }

    public void setCr_acc_code_(String cr_acc_code_) {
        this.cr_acc_code_ = cr_acc_code_;
    }

    public String getDr_acc_code_() {
        return dr_acc_code_;
    }

    public void setDr_acc_code_(String dr_acc_code_) {
        this.dr_acc_code_ = dr_acc_code_;
    }
}
