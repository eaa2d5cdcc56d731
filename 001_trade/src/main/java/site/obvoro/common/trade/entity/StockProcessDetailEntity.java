/*
 * Maps t_stock_process_detail, the processing cost detail records, onto a Spring-managed entity
 * with get/set pairs only. Rows are keyed by corp_no_, ym_, tb_no_ and it_, one per document line
 * per period, with no material code in the key. Each line carries a dept_code_, the field the
 * processing cost summary uses in its key, and work_amount_ and make_amount_ are stored as given
 * rather than computed here.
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
 * 加工成本明细
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "ym_", "tb_no_", "it_"}, corpNo = true)
@Table(name = "t_stock_process_detail")
@SqlServer(type = SqlServerType.Mysql)
public class StockProcessDetailEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    @Column(name = "ym_", length = 20)
    private String ym_;

    @Column(name = "tb_no_", length = 20)
    private String tb_no_;

    @Column(name = "it_")
    private Integer it_;

    // share_num_, work_amount_ and make_amount_ all use precision 18 and scale 4, that is 14
    // integer digits and 4 decimals.
    @Column(name = "share_num_", precision = 18, scale = 4)
    private Double share_num_;

    // dept_code_ is declared with length 30 here, while the processing cost summary declares its
    // dept_code_ with length 20, so a code of 21 to 30 characters fits this column but not that
    // one.
    @Column(name = "dept_code_", length = 30)
    private String dept_code_;

    @Column(name = "work_amount_", precision = 18, scale = 4)
    private Double work_amount_;

    @Column(name = "make_amount_", precision = 18, scale = 4)
    private Double make_amount_;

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

    public Double getShare_num_() {
        return share_num_;
    }

    public void setShare_num_(Double share_num_) {
        this.share_num_ = share_num_;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public Double getWork_amount_() {
        return work_amount_;
    }

    public void setWork_amount_(Double work_amount_) {
        this.work_amount_ = work_amount_;
    }

    public Double getMake_amount_() {
        return make_amount_;
    }

    public void setMake_amount_(Double make_amount_) {
        this.make_amount_ = make_amount_;
    }
}
