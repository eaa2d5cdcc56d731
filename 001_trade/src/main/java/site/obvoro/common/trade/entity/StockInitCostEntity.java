/*
 * Maps t_stock_init_cost, the opening stock cost records, onto a Spring-managed entity with
 * get/set pairs and no other logic. The entity key is corp_no_, part_code_ and cw_code_; ym_ is
 * stored but not in the key, so the key admits one row per company, part and cw_code_ whatever the
 * ym_ value. Quantity, amount and inup_ share the same decimal shape.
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
 * 库存期初成本
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "part_code_", "cw_code_"}, corpNo = true)
@Table(name = "t_stock_init_cost")
@SqlServer(type = SqlServerType.Mysql)
public class StockInitCostEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    @Column(name = "part_code_", length = 20)
    private String part_code_;

    @Column(name = "cw_code_", length = 20)
    private String cw_code_;

    // Declared with precision 18 and scale 4, which leaves 14 digits before the decimal point and
    // 4 after, for example 12345678901234.5678; the field itself is a Double, so the value is held
    // in binary floating point before it reaches the column.
    @Column(name = "amount_", precision = 18, scale = 4)
    private Double amount_;

    @Column(name = "stock_", precision = 18, scale = 4)
    private Double stock_;

    // Unlike the summary entities, ym_ here is outside the entity key and is declared with length
    // 30 rather than 20.
    @Column(name = "ym_", length = 30)
    private String ym_;

    @Column(name = "inup_", precision = 18, scale = 4)
    private Double inup_;

    // desc_, spec_ and unit_ are text columns of length 30 each, held on this row alongside the
    // part code.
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

    public Double getStock_() {
        return stock_;
    }

    public void setStock_(Double stock_) {
        this.stock_ = stock_;
    }

    public String getYm_() {
        return ym_;
    }

    public void setYm_(String ym_) {
        this.ym_ = ym_;
    }

    public Double getInup_() {
        return inup_;
    }

    public void setInup_(Double inup_) {
        this.inup_ = inup_;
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
