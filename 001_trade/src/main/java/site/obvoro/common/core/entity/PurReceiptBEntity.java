/*
 * Maps the t_pur_receiptb table, one row per receipt line. The EntityKey annotation names
 * corp_no_, tb_no_ and it_, and the header row with the same corp_no_ and tb_no_ is mapped by
 * PurReceiptHEntity. Unlike the CamelCase entities beside it, field and key names here are lower
 * snake case, so the strings in the key annotation must keep these exact spellings. A line records
 * a product, a quantity with separate pass, fail and spare amounts, a source reference, a final
 * flag and text.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A line of a purchase receipt (RN).
 */
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Table(name = PurReceiptBEntity.TABLE)
public class PurReceiptBEntity extends CustomEntity {
    public static final String TABLE = "t_pur_receiptb";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    // corp_no_ is written in lower snake case. The key annotation refers to it by that exact name,
    // so renaming the field means changing the key list as well.
    @Column(length = 10, nullable = false)
    private String corp_no_;

    @Column(length = 20, nullable = false)
    private String tb_no_;

    // it_ is the third key field, which makes a line unique within its tb_no_.
    @Column(length = 11, nullable = false)
    private Integer it_;

    // num_, pass_num_, spare_num_ and fail_num_ are separate decimal columns, each with precision
    // 18 and scale 4. The class does not compute any of them from the others.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double num_;

    @Column(length = 20, nullable = false)
    private String part_code_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double pass_num_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double spare_num_;

    // src_no_ and src_it_ are a document number and line number pair, shaped like tb_no_ and it_.
    // They are stored as given, and nothing here checks the row they name.
    @Column(length = 11, nullable = false)
    private Integer src_it_;

    @Column(length = 20, nullable = false)
    private String src_no_;

    // do_no_ is another 20-character document number, kept outside the key.
    @Column(length = 20, nullable = false)
    private String do_no_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double fail_num_;

    // final_ uses the Boolean wrapper but maps to a non-nullable column, so it must be set to true
    // or false before a line is saved.
    @Column(nullable = false)
    private Boolean final_;

    // reason_ and remark_ take up to 255 characters, and desc_ and spec_ up to 80.
    @Column(length = 255, nullable = false)
    private String reason_;

    @Column(length = 255, nullable = false)
    private String remark_;

    @Column(length = 80, nullable = false)
    private String desc_;

    @Column(length = 80, nullable = false)
    private String spec_;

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

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public Double getPass_num_() {
        return pass_num_;
    }

    public void setPass_num_(Double pass_num_) {
        this.pass_num_ = pass_num_;
    }

    public Double getSpare_num_() {
        return spare_num_;
    }

    public void setSpare_num_(Double spare_num_) {
        this.spare_num_ = spare_num_;
    }

    public Integer getSrc_it_() {
        return src_it_;
    }

    public void setSrc_it_(Integer src_it_) {
        this.src_it_ = src_it_;
    }

    public String getSrc_no_() {
        return src_no_;
    }

    public void setSrc_no_(String src_no_) {
        this.src_no_ = src_no_;
    }

    public String getDo_no_() {
        return do_no_;
    }

    public void setDo_no_(String do_no_) {
        this.do_no_ = do_no_;
    }

    public Double getFail_num_() {
        return fail_num_;
    }

    public void setFail_num_(Double fail_num_) {
        this.fail_num_ = fail_num_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public String getReason_() {
        return reason_;
    }

    public void setReason_(String reason_) {
        this.reason_ = reason_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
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

}
