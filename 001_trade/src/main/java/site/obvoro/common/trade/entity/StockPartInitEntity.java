/*
 * Maps t_stock_part_init, the opening material cost records, onto a Spring-managed entity with
 * get/set pairs only. The entity key is corp_no_, tb_no_, it_ and ba_code_ without ym_, so the key
 * allows one row per document line and ba_code_ whatever the period. The quantities make_num_,
 * init_num_ and total_num_ are stored as separate columns, and nothing in this class derives one
 * from another.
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
 * 材料期初成本
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "tb_no_", "it_", "ba_code_"}, corpNo = true)
@Table(name = "t_stock_part_init")
@SqlServer(type = SqlServerType.Mysql)
public class StockPartInitEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    @Column(name = "tb_no_", length = 20)
    private String tb_no_;

    @Column(name = "it_")
    private Integer it_;

    @Column(name = "ba_code_", length = 20)
    private String ba_code_;

    // ym_ is stored with length 30 but is not part of the entity key, unlike the detail and
    // adjustment entities where it is.
    @Column(name = "ym_", length = 30)
    private String ym_;

    @Column(name = "init_amount_", precision = 18, scale = 4)
    private Double init_amount_;

    // From here on the columns carry Chinese names (产品编号, 生产数量, 期初领料数量, 材料需求数量) that differ from
    // the field names, while init_amount_ above uses its own name as the column.
    @Column(name = "产品编号", length = 20)
    private String part_code_;

    // Each quantity column has precision 18 and scale 4, leaving 14 integer digits, so
    // 99999999999999.9999 is the largest value that fits.
    @Column(name = "生产数量", precision = 18, scale = 4)
    private Double make_num_;

    @Column(name = "期初领料数量", precision = 18, scale = 4)
    private Double init_num_;

    @Column(name = "材料需求数量", precision = 18, scale = 4)
    private Double total_num_;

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

    public String getYm_() {
        return ym_;
    }

    public void setYm_(String ym_) {
        this.ym_ = ym_;
    }

    public Double getInit_amount_() {
        return init_amount_;
    }

    public void setInit_amount_(Double init_amount_) {
        this.init_amount_ = init_amount_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public Double getMake_num_() {
        return make_num_;
    }

    public void setMake_num_(Double make_num_) {
        this.make_num_ = make_num_;
    }

    public Double getInit_num_() {
        return init_num_;
    }

    public void setInit_num_(Double init_num_) {
        this.init_num_ = init_num_;
    }

    public Double getTotal_num_() {
        return total_num_;
    }

    public void setTotal_num_(Double total_num_) {
        this.total_num_ = total_num_;
    }
}
