/*
 * A MySQL entity mapped to t_ord_change_b, holding line rows of a sales order change document.
 * Each row names a part and a sales order line through order_no_ and order_it_. It keeps the new
 * quantity and price beside the original quantity and price, plus a confirmation flag. Its fields
 * use snake_case names. The EntityKey is corp_no_, tb_no_ and it_, and the IX_OrdCB_ index covers
 * the same columns without being declared unique.
 */
package site.obvoro.trade.entity;

import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * @Description 销售订单变更单据实体
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_","tb_no_","it_"}, corpNo = true)
@Table(name = "t_ord_change_b", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_OrdCB_", columnList = "corp_no_,tb_no_,it_")
})
@SqlServer(type = SqlServerType.Mysql)
@Description("销售订单变更单据-单身")
public class OrderChangeB extends CustomEntity {
    /**
     * 主键，自动生成
     */
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;

    /**
     * 企业编号
     */
    @Column(name = "企业编号", length = 10, nullable = false)
    private String corp_no_;

    /**
     * 变更单号
     */
    @Column(name = "变更单据号", length = 20, nullable = false)
    private String tb_no_;

    /**
     * 变更单单序
     */
    @Column(name = "变更单单序", length = 11, nullable = false)
    private Integer it_;

    /**
     * 料号
     */
    @Column(name = "料号", length = 18, nullable = false)
    private String part_code_;

    /**
     * 销售订单号
     */
    @Column(name = "销售订单号", length = 20, nullable = false)
    private String order_no_;

    /**
     * 销售单单序
     */
    @Column(name = "销售订单单序", length = 11, nullable = false)
    private Integer order_it_;

    /**
     * 确认否
     */
    @Column(name = "确认否", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean final_;

    /**
     * 数量
     */
    @Column(name = "数量", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double num_;

    /**
     * 单价
     */
    @Column(name = "单价", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double price_;

    /**
     * 原数量
     */
    @Column(name = "原数量", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double ori_num_;

    /**
     * 原单价
     */
    @Column(name = "原单价", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double ori_price_;

    /**
     * 备注
     */
    @Column(name = "备注", length = 200)
    private String remark_;

    // UID_ is marked @GeneratedValue and is the PRIMARY index. Its column length is 10 here, where
    // the logistics entities use 11.
    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    // corp_no_ is part of the EntityKey, which is declared with corpNo = true.
    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    // tb_no_ is the change document number, which is not nullable and holds at most 20 characters.
    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    // it_ is not nullable and has no default, so every insert has to supply it.
    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    // part_code_ is not nullable and holds at most 18 characters.
    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    // order_no_ and order_it_ together identify the sales order line, and neither is nullable.
    public String getOrder_no_() {
        return order_no_;
    }

    public void setOrder_no_(String order_no_) {
        this.order_no_ = order_no_;
    }

    public Integer getOrder_it_() {
        return order_it_;
    }

    public void setOrder_it_(Integer order_it_) {
        this.order_it_ = order_it_;
    }

    // final_ defaults to "0", while the logistics entities use b'0' for their bit flags.
    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    // num_ is the new quantity. For example, changing a line from 100 to 120 keeps ori_num_ at 100
    // and sets num_ to 120.
    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    // price_ is the new price and ori_price_ keeps the old one. Both are stored with four decimals
    // and default to 0.0000.
    public Double getPrice_() {
        return price_;
    }

    public void setPrice_(Double price_) {
        this.price_ = price_;
    }

    // ori_num_ has the same precision and default as num_: 18 digits, 4 decimals, 0.0000.
    public Double getOri_num_() {
        return ori_num_;
    }

    public void setOri_num_(Double ori_num_) {
        this.ori_num_ = ori_num_;
    }

    public Double getOri_price_() {
        return ori_price_;
    }

    public void setOri_price_(Double ori_price_) {
        this.ori_price_ = ori_price_;
    }

    // remark_ is nullable and holds at most 200 characters, twice the remark length of the
    // logistics entities.
    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}
