/*
 * Maps t_stock_acc_total, which records for each company and year-month how far the stock cost
 * carry-over has got, as one of three states in to_acc_. Rows are identified by corp_no_ and ym_,
 * a String of up to 20 characters.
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
 * 库存成本结转汇总
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "ym_"}, corpNo = true)
@Table(name = "t_stock_acc_total")
@SqlServer(type = SqlServerType.Mysql)
public class StockAccTotalEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    @Column(name = "ym_", length = 20)
    private String ym_;

    @Column(name = "to_acc_")
    private AccNoEnum to_acc_;

    // The three states are not carried over, in progress and carried over. Renaming or reordering
    // them can change how stored values read back.
    public enum AccNoEnum {
        未结转, 结转中, 已结转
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

    public String getYm_() {
        return ym_;
    }

    public void setYm_(String ym_) {
        this.ym_ = ym_;
    }

    public AccNoEnum getTo_acc_() {
        return to_acc_;
    }

    public void setTo_acc_(AccNoEnum to_acc_) {
        this.to_acc_ = to_acc_;
    }
}
