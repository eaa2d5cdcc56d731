/*
 * Maps one row of table t_tranfa_h, the header of a purchase request, with fields whose accessors
 * only read and write. The entity key is corp_no_ and tb_no_, the same pair that the lines in
 * TranFABEntity carry, so one header stands above all lines sharing that pair. Totals, currency
 * and status are kept as plain stored values that nothing in the class works out or checks. Every
 * column is declared nullable = false.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The header of a purchase request (FA).
 */
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = TranFAHEntity.TABLE)
public class TranFAHEntity extends CustomEntity {
    // @Table uses this constant, so the mapping and any caller that uses TABLE name one table.
    public static final String TABLE = "t_tranfa_h";

    // UID_ is set by the generator on insert and is not part of the entity key.
    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String corp_no_;

    // tb_no_ with corp_no_ makes the key; the lines of the request hold the same value in their
    // own tb_no_.
    @Column(length = 20, nullable = false)
    private String tb_no_;

    @Column(length = 20, nullable = false)
    private String dept_code_;

    @Column(columnDefinition = "datetime", nullable = false)
    private Datetime receive_date_;

    @Column(length = 20, nullable = false)
    private String sales_code_;

    // status_ is a plain Integer, not an enum, so any int can be stored and nothing here limits
    // its range.
    @Column(length = 11, nullable = false)
    private Integer status_;

    // sum_num_ and tori_amount_ are not computed here from the lines; whatever value is set is
    // what gets saved, so code that changes lines keeps them in step itself.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double sum_num_;

    @Column(length = 20, nullable = false)
    private String sup_code_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double tori_amount_;

    @Column(length = 20, nullable = false)
    private String wh_code_;

    @Column(length = 30, nullable = false)
    private String currency_;

    // The column keeps four decimals, so a rate such as 6.12345 is stored with only four of them.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double exrate_;

    // The getter returns the Boolean wrapper; unboxing an unset value throws a
    // NullPointerException.
    @Column(nullable = false)
    private Boolean final_;

    @Column(length = 20, nullable = false)
    private String manage_no_;

    // Nothing in this class increases print_times_; it changes only through its setter.
    @Column(length = 11, nullable = false)
    private Integer print_times_;

    @Column(length = 255, nullable = false)
    private String remark_;

    @Column(length = 20, nullable = false)
    private String tb_;

    // tb_date_ and receive_date_ use the framework's Datetime type, mapped to datetime columns
    // that cannot be null.
    @Column(columnDefinition = "datetime", nullable = false)
    private Datetime tb_date_;

    // JPA takes each column name from the field name by default, so renaming a field renames its
    // column and must also be matched in the EntityKey list.
    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        this.UID_ = uID_;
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

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public Datetime getReceive_date_() {
        return receive_date_;
    }

    public void setReceive_date_(Datetime receive_date_) {
        this.receive_date_ = receive_date_;
    }

    public String getSales_code_() {
        return sales_code_;
    }

    public void setSales_code_(String sales_code_) {
        this.sales_code_ = sales_code_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public Double getSum_num_() {
        return sum_num_;
    }

    public void setSum_num_(Double sum_num_) {
        this.sum_num_ = sum_num_;
    }

    public String getSup_code_() {
        return sup_code_;
    }

    public void setSup_code_(String sup_code_) {
        this.sup_code_ = sup_code_;
    }

    public Double getTori_amount_() {
        return tori_amount_;
    }

    public void setTori_amount_(Double tori_amount_) {
        this.tori_amount_ = tori_amount_;
    }

    public String getWh_code_() {
        return wh_code_;
    }

    public void setWh_code_(String wh_code_) {
        this.wh_code_ = wh_code_;
    }

    public String getCurrency_() {
        return currency_;
    }

    public void setCurrency_(String currency_) {
        this.currency_ = currency_;
    }

    public Double getExrate_() {
        return exrate_;
    }

    public void setExrate_(Double exrate_) {
        this.exrate_ = exrate_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public String getManage_no_() {
        return manage_no_;
    }

    public void setManage_no_(String manage_no_) {
        this.manage_no_ = manage_no_;
    }

    public Integer getPrint_times_() {
        return print_times_;
    }

    public void setPrint_times_(Integer print_times_) {
        this.print_times_ = print_times_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getTb_() {
        return tb_;
    }

    public void setTb_(String tb_) {
        this.tb_ = tb_;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

}
