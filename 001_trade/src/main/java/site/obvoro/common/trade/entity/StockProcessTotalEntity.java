/*
 * Maps t_stock_process_total, the processing cost summary, onto a Spring-managed entity with
 * get/set pairs only. The key corp_no_, ym_ and dept_code_ admits one row per company, period and
 * department code. The row holds a total quantity, the labor and make costs, and a rate for each;
 * this class stores the rates as given and does not compute them from the other fields.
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
 * 加工成本汇总
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "ym_", "dept_code_"}, corpNo = true)
@Table(name = "t_stock_process_total")
@SqlServer(type = SqlServerType.Mysql)
public class StockProcessTotalEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    @Column(name = "ym_", length = 20)
    private String ym_;

    // Part of the key and declared with length 20, shorter than the 30 the detail entity allows
    // for its dept_code_.
    @Column(name = "dept_code_", length = 20)
    private String dept_code_;

    // total_num_, labor_cost_ and make_cost_ use precision 18 and scale 4, leaving 14 digits
    // before the decimal point.
    @Column(name = "total_num_", precision = 18, scale = 4)
    private Double total_num_;

    @Column(name = "labor_cost_", precision = 18, scale = 4)
    private Double labor_cost_;

    @Column(name = "make_cost_", precision = 18, scale = 4)
    private Double make_cost_;

    // The rates share the amounts' precision 18 and scale 4, so only four decimal places fit the
    // declared scale and a rate such as 0.123456 cannot be kept in full.
    @Column(name = "labor_cost_rate_", precision = 18, scale = 4)
    private Double labor_cost_rate_;

    @Column(name = "make_cost_rate_", precision = 18, scale = 4)
    private Double make_cost_rate_;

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

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public Double getTotal_num_() {
        return total_num_;
    }

    public void setTotal_num_(Double total_num_) {
        this.total_num_ = total_num_;
    }

    public Double getLabor_cost_() {
        return labor_cost_;
    }

    public void setLabor_cost_(Double labor_cost_) {
        this.labor_cost_ = labor_cost_;
    }

    public Double getMake_cost_() {
        return make_cost_;
    }

    public void setMake_cost_(Double make_cost_) {
        this.make_cost_ = make_cost_;
    }

    public Double getLabor_cost_rate_() {
        return labor_cost_rate_;
    }

    public void setLabor_cost_rate_(Double labor_cost_rate_) {
        this.labor_cost_rate_ = labor_cost_rate_;
    }

    public Double getMake_cost_rate_() {
        return make_cost_rate_;
    }

    public void setMake_cost_rate_(Double make_cost_rate_) {
        this.make_cost_rate_ = make_cost_rate_;
    }
}
