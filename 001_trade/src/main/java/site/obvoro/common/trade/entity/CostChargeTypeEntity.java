/*
 * Maps rows of t_cost_charge_type, each holding an amount for one company, year-month and
 * department, along with an account code, an auto-fill flag and one of three cost types.
 * @EntityKey names corp_no_, ym_ and dept_code_ and sets corpNo = true. The class only carries
 * values through plain getters and setters.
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
 * 成本费用分摊
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "ym_", "dept_code_"}, corpNo = true)
@Table(name = "t_cost_charge_type")
@SqlServer(type = SqlServerType.Mysql)
public class CostChargeTypeEntity extends CustomEntity {

    // The id is generated on insert, so a new entity leaves it null.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    // ym_ is an Integer in this table, while several other entities in this package hold ym_ as a
    // String, so values passed between them need converting.
    @Column(name = "ym_")
    private Integer ym_;

    @Column(name = "dept_code_", length = 20)
    private String dept_code_;

    // acc_code_ is not in the key and allows 30 characters.
    @Column(name = "acc_code_", length = 30)
    private String acc_code_;

    // Scale 4 keeps four decimal places. The Double wrapper can be null, and unboxing null into
    // double throws NullPointerException.
    @Column(name = "amount_", precision = 18, scale = 4)
    private Double amount_;

    // As a Boolean wrapper it has three states: true, false, and null when unset.
    @Column(name = "auto_value_")
    private Boolean auto_value_;

    @Column(name = "cost_type_")
    private CostTypeEnum cost_type_;

    // Stored rows depend on these constant names and their order, so renaming or reordering them
    // can change how saved values read back.
    public enum CostTypeEnum {
        人工费用, 制造费用, 其他费用
    }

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

    public Integer getYm_() {
        return ym_;
    }

    public void setYm_(Integer ym_) {
        this.ym_ = ym_;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public String getAcc_code_() {
        return acc_code_;
    }

    public void setAcc_code_(String acc_code_) {
        this.acc_code_ = acc_code_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public Boolean getAuto_value_() {
        return auto_value_;
    }

    public void setAuto_value_(Boolean auto_value_) {
        this.auto_value_ = auto_value_;
    }

    public CostTypeEnum getCost_type_() {
        return cost_type_;
    }

    public void setCost_type_(CostTypeEnum cost_type_) {
        this.cost_type_ = cost_type_;
    }
}
