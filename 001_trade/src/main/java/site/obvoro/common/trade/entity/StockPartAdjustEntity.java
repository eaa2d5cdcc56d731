/*
 * Maps t_stock_part_adjust, the material cost adjustment records, onto a Spring-managed entity
 * with get/set pairs only. Its five-field entity key corp_no_, ym_, tb_no_, it_ and ba_code_ is
 * the same set of fields the material cost detail entity uses, so an adjustment row and a detail
 * row can carry identical key values.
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
 * 材料成本调整
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "ym_", "tb_no_", "it_", "ba_code_"}, corpNo = true)
@Table(name = "t_stock_part_adjust")
@SqlServer(type = SqlServerType.Mysql)
public class StockPartAdjustEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    // ym_ is an Integer here, whereas the other cost entities in this package hold ym_ as a
    // String, so copying the value between them needs a conversion.
    @Column(name = "ym_")
    private Integer ym_;

    @Column(name = "tb_no_", length = 20)
    private String tb_no_;

    @Column(name = "it_")
    private Integer it_;

    @Column(name = "ba_code_", length = 20)
    private String ba_code_;

    // part_code_ is outside the key and declared with length 30, longer than the 20 used for the
    // key codes.
    @Column(name = "part_code_", length = 30)
    private String part_code_;

    // Precision 18 and scale 4: up to 14 integer digits and 4 decimals.
    @Column(name = "amount_", precision = 18, scale = 4)
    private Double amount_;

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

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public String getBa_code_() {
        return ba_code_;
    }

    public void setBa_code_(String ba_code_) {
        this.ba_code_ = ba_code_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }
}
