/*
 * Maps one body line of the MySQL table t_tranb1_change_b as a CustomEntity, with a getter and
 * setter per column and no logic of its own. @EntityKey names corp_no_, tb_no_ and it_ as the
 * business key, and corpNo = true marks corp_no_ as the company part of that key. UID_ is the
 * generated @Id column, separate from that business key.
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
 * 进货退回变更单单身
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "tb_no_", "it_"}, corpNo = true)
@Table(name = "t_tranb1_change_b")
@SqlServer(type = SqlServerType.Mysql)
public class Tranb1ChangeBEntity extends CustomEntity {

    // Generated surrogate id; it is not one of the @EntityKey fields, so two lines with different
    // UID_ values can still share corp_no_, tb_no_ and it_ unless the table prevents it.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    // Number of the document this line belongs to, matching tb_no_ in Tranb1ChangeHEntity, which
    // keys on the same corp_no_ and tb_no_ pair.
    @Column(name = "tb_no_", length = 20)
    private String tb_no_;

    // Line sequence within tb_no_ and the last field of the entity key.
    @Column(name = "it_")
    private Integer it_;

    // precision 18 and scale 4 allow up to 14 integer digits and 4 decimals in the column, but the
    // Java side holds a Double, so values are not exact decimals in memory.
    @Column(name = "num_", precision = 18, scale = 4)
    private Double num_;

    @Column(name = "price_", precision = 18, scale = 4)
    private Double price_;

    @Column(name = "remark_", length = 30)
    private String remark_;

    // Source document number and line; src_no_ is 30 characters long while tb_no_ is limited to
    // 20.
    @Column(name = "src_no_", length = 30)
    private String src_no_;

    @Column(name = "src_it_")
    private Integer src_it_;

    @Column(name = "final_")
    private Boolean final_;

    // src_num_ and src_price_ sit beside num_ and price_ with the same 18,4 column size, so a line
    // keeps both value pairs.
    @Column(name = "src_num_", precision = 18, scale = 4)
    private Double src_num_;

    @Column(name = "src_price_", precision = 18, scale = 4)
    private Double src_price_;

    @Column(name = "part_code_", length = 30)
    private String part_code_;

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

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public Double getPrice_() {
        return price_;
    }

    public void setPrice_(Double price_) {
        this.price_ = price_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getSrc_no_() {
        return src_no_;
    }

    public void setSrc_no_(String src_no_) {
        this.src_no_ = src_no_;
    }

    public Integer getSrc_it_() {
        return src_it_;
    }

    public void setSrc_it_(Integer src_it_) {
        this.src_it_ = src_it_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public Double getSrc_num_() {
        return src_num_;
    }

    public void setSrc_num_(Double src_num_) {
        this.src_num_ = src_num_;
    }

    public Double getSrc_price_() {
        return src_price_;
    }

    public void setSrc_price_(Double src_price_) {
        this.src_price_ = src_price_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }
}
