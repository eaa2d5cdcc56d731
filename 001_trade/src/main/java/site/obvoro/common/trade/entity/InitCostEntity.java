/*
 * Maps t_init_cost, which holds a part's opening cost for a company: a stock quantity, an amount,
 * four separate unit-price columns and a date. Rows are identified by corp_no_ and part_code_
 * alone, so the key has no month, and tb_date_ is the only time field. Every numeric field is a
 * nullable Double, read and written through plain accessors.
 */
package site.obvoro.common.trade.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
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
 * 商品期初成本
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "part_code_"}, corpNo = true)
@Table(name = "t_init_cost")
@SqlServer(type = SqlServerType.Mysql)
public class InitCostEntity extends CustomEntity {

    // The id is generated on insert, so leave it null for a new row.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    // Together with corp_no_, part_code_ identifies the row, and it allows 20 characters.
    @Column(name = "part_code_", length = 20)
    private String part_code_;

    // stock_ and amount_ both use precision 18 and scale 4, which gives up to 14 integer digits
    // and 4 decimals.
    @Column(name = "stock_", precision = 18, scale = 4)
    private Double stock_;

    @Column(name = "amount_", precision = 18, scale = 4)
    private Double amount_;

    // The four *_oriup_ columns, named for part, work, charge and other, are separate nullable
    // Doubles. Any of them can be missing on its own, so code that adds them must check each one
    // for null.
    @Column(name = "part_oriup_", precision = 18, scale = 4)
    private Double part_oriup_;

    @Column(name = "work_oriup_", precision = 18, scale = 4)
    private Double work_oriup_;

    @Column(name = "charge_oriup_", precision = 18, scale = 4)
    private Double charge_oriup_;

    @Column(name = "other_oriup_", precision = 18, scale = 4)
    private Double other_oriup_;

    // columnDefinition date keeps only the day, which is why the field is a FastDate rather than a
    // Datetime.
    @Column(name = "tb_date_", columnDefinition = "date")
    private FastDate tb_date_;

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

    public Double getStock_() {
        return stock_;
    }

    public void setStock_(Double stock_) {
        this.stock_ = stock_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public Double getPart_oriup_() {
        return part_oriup_;
    }

    public void setPart_oriup_(Double part_oriup_) {
        this.part_oriup_ = part_oriup_;
    }

    public Double getWork_oriup_() {
        return work_oriup_;
    }

    public void setWork_oriup_(Double work_oriup_) {
        this.work_oriup_ = work_oriup_;
    }

    public Double getCharge_oriup_() {
        return charge_oriup_;
    }

    public void setCharge_oriup_(Double charge_oriup_) {
        this.charge_oriup_ = charge_oriup_;
    }

    public Double getOther_oriup_() {
        return other_oriup_;
    }

    public void setOther_oriup_(Double other_oriup_) {
        this.other_oriup_ = other_oriup_;
    }

    public FastDate getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(FastDate tb_date_) {
        this.tb_date_ = tb_date_;
    }
}
