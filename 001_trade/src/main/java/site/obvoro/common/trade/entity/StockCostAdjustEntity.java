/*
 * Maps t_stock_cost_adjust, which holds one cost adjustment amount per company, year-month, part
 * and cw_code_, with remark_, desc_, spec_ and unit_ text. Rows are identified by all four of
 * corp_no_, ym_, part_code_ and cw_code_. The class only holds values and checks nothing.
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
 * 库存成本调整
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "ym_", "part_code_", "cw_code_"}, corpNo = true)
@Table(name = "t_stock_cost_adjust")
@SqlServer(type = SqlServerType.Mysql)
public class StockCostAdjustEntity extends CustomEntity {

    // The id is generated on insert, so a new entity leaves it null.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    // ym_ is a String of up to 20 characters, like the ym_ of the project cost and stock total
    // entities.
    @Column(name = "ym_", length = 20)
    private String ym_;

    @Column(name = "part_code_", length = 20)
    private String part_code_;

    @Column(name = "cw_code_", length = 20)
    private String cw_code_;

    // Scale 4 keeps four decimals; a null amount_ unboxed into double throws NullPointerException.
    @Column(name = "amount_", precision = 18, scale = 4)
    private Double amount_;

    // remark_, desc_, spec_ and unit_ each allow 30 characters and sit outside the key, so
    // changing them does not change which row is meant.
    @Column(name = "remark_", length = 30)
    private String remark_;

    @Column(name = "desc_", length = 30)
    private String desc_;

    @Column(name = "spec_", length = 30)
    private String spec_;

    @Column(name = "unit_", length = 30)
    private String unit_;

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

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getCw_code_() {
        return cw_code_;
    }

    public void setCw_code_(String cw_code_) {
        this.cw_code_ = cw_code_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getDesc_() {
        return desc_;
    }

    public void setDesc_(String desc_) {
        this.desc_ = desc_;
    }

    public String getSpec_() {
        return spec_;
    }

    public void setSpec_(String spec_) {
        this.spec_ = spec_;
    }

    public String getUnit_() {
        return unit_;
    }

    public void setUnit_(String unit_) {
        this.unit_ = unit_;
    }
}
