/*
 * Maps t_project_cost, which holds for each company and year-month a ratio and a cost for each of
 * four categories, part, work, charge and other, plus cost_amount_. Rows are identified by
 * corp_no_ and ym_, and here ym_ is a String of up to 20 characters. The class only stores these
 * values; it computes nothing between the ratios and the costs.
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
 * 成本项目比例
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "ym_"}, corpNo = true)
@Table(name = "t_project_cost")
@SqlServer(type = SqlServerType.Mysql)
public class ProjectCostEntity extends CustomEntity {

    // The id is generated on insert, so leave it null for a new row.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    // ym_ is a String here, unlike the Integer ym_ of the cost charge entity, so values passed
    // between the two must be converted.
    @Column(name = "ym_", length = 20)
    private String ym_;

    // Every ratio and cost column uses precision 18 and scale 4, which keeps four decimals. Each
    // is a nullable Double, and unboxing null into double throws NullPointerException.
    @Column(name = "work_ratio_", precision = 18, scale = 4)
    private Double work_ratio_;

    @Column(name = "charge_ratio_", precision = 18, scale = 4)
    private Double charge_ratio_;

    @Column(name = "other_ratio_", precision = 18, scale = 4)
    private Double other_ratio_;

    // The cost columns follow the same category order as the ratios: part, work, charge, other.
    @Column(name = "part_cost_", precision = 18, scale = 4)
    private Double part_cost_;

    @Column(name = "work_cost_", precision = 18, scale = 4)
    private Double work_cost_;

    @Column(name = "charge_cost_", precision = 18, scale = 4)
    private Double charge_cost_;

    @Column(name = "other_cost_", precision = 18, scale = 4)
    private Double other_cost_;

    @Column(name = "cost_amount_", precision = 18, scale = 4)
    private Double cost_amount_;

    // part_ratio_ is declared last, yet it completes the set of four ratio columns with
    // work_ratio_, charge_ratio_ and other_ratio_.
    @Column(name = "part_ratio_", precision = 18, scale = 4)
    private Double part_ratio_;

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

    public String getYm_() {
        return ym_;
    }

    public void setYm_(String ym_) {
        this.ym_ = ym_;
    }

    public Double getWork_ratio_() {
        return work_ratio_;
    }

    public void setWork_ratio_(Double work_ratio_) {
        this.work_ratio_ = work_ratio_;
    }

    public Double getCharge_ratio_() {
        return charge_ratio_;
    }

    public void setCharge_ratio_(Double charge_ratio_) {
        this.charge_ratio_ = charge_ratio_;
    }

    public Double getOther_ratio_() {
        return other_ratio_;
    }

    public void setOther_ratio_(Double other_ratio_) {
        this.other_ratio_ = other_ratio_;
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

    public Double getCost_amount_() {
        return cost_amount_;
    }

    public void setCost_amount_(Double cost_amount_) {
        this.cost_amount_ = cost_amount_;
    }

    public Double getPart_ratio_() {
        return part_ratio_;
    }

    public void setPart_ratio_(Double part_ratio_) {
        this.part_ratio_ = part_ratio_;
    }
}
