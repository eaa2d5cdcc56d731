/*
 * Maps one row of t_stock_cost_total, the stock cost summary, onto a Spring-managed entity whose
 * fields are plain get/set pairs. The entity key is corp_no_, ym_ and part_code_, so the key
 * admits one row per company, period and part, while UID_ is a separate generated primary key.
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
 * 库存成本汇总
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "ym_", "part_code_"}, corpNo = true)
@Table(name = "t_stock_cost_total")
@SqlServer(type = SqlServerType.Mysql)
public class StockCostTotalEntity extends CustomEntity {

    // Generated id stored in the column named 主键; it is separate from the three-field entity key
    // declared on the class.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    @Column(name = "ym_", length = 20)
    private String ym_;

    @Column(name = "part_code_", length = 20)
    private String part_code_;

    // Typed with the enum nested in StockAccTotalEntity, so the values this column can hold follow
    // that enum and change with it.
    @Column(name = "acc_no_")
    private StockAccTotalEntity.AccNoEnum acc_no_;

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

    public StockAccTotalEntity.AccNoEnum getAcc_no_() {
        return acc_no_;
    }

    public void setAcc_no_(StockAccTotalEntity.AccNoEnum acc_no_) {
        this.acc_no_ = acc_no_;
    }
}
