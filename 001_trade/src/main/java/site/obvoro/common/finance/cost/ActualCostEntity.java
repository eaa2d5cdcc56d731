/*
 * Maps one row of the MySQL table t_actual_cost, a company's actual cost of a month in four parts,
 * with no logic beyond its fields and accessors.
 */
package site.obvoro.common.finance.cost;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * The actual production cost of a month, split into material, labour, overhead and other costs.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "ym_" }, corpNo = true)
@Table(name = ActualCostEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "corp_no_,ym_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("实际成本")
public class ActualCostEntity extends CustomEntity {
    // A compile-time constant, so the @Table annotation can use it.
    public static final String TABLE = "t_actual_cost";

    // Database-generated surrogate key. Rows are found by the EntityKey pair corp_no_ and ym_,
    // which Index1_ keeps unique, so a second row for the same company and month is rejected.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "帐套代码", length = 10, nullable = false)
    private String corp_no_;

    // Six characters, the yyyyMM month form the cost data classes of this package use.
    @Column(name = "年月", length = 6, nullable = false)
    private String ym_;

    // All four cost columns share precision 18 and scale 4: up to 14 digits before the point and 4
    // after. They are held as Double, so sums built in Java can carry binary rounding error.
    @Column(name = "材料成本", precision = 18, scale = 4, nullable = false)
    private Double part_cost_;

    @Column(name = "人工成本", precision = 18, scale = 4, nullable = false)
    private Double work_cost_;

    @Column(name = "制造费用", precision = 18, scale = 4, nullable = false)
    private Double charge_cost_;

    @Column(name = "其它成本", precision = 18, scale = 4, nullable = false)
    private Double other_cost_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getYm_() {
        return ym_;
    }

    public void setYm_(String ym_) {
        this.ym_ = ym_;
    }

    public Double getPart_cost_() {
        return part_cost_;
    }

    public void setPart_cost_(Double part_cost_) {
        this.part_cost_ = part_cost_;
    }

    public Double getWork_cost_() {
        return work_cost_;
    }

    public void setWork_cost_(Double work_cost_) {
        this.work_cost_ = work_cost_;
    }

    public Double getCharge_cost_() {
        return charge_cost_;
    }

    public void setCharge_cost_(Double charge_cost_) {
        this.charge_cost_ = charge_cost_;
    }

    public Double getOther_cost_() {
        return other_cost_;
    }

    public void setOther_cost_(Double other_cost_) {
        this.other_cost_ = other_cost_;
    }

}
