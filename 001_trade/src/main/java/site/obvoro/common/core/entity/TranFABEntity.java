/*
 * Maps one row of table t_tranfa_b, a line of a purchase request, onto fields whose getters and
 * setters only read and write, with no checks or derived values. The entity key corp_no_, tb_no_
 * and it_ puts each line under the header in TranFAHEntity that has the same corp_no_ and tb_no_.
 * UID_ is a separate generated primary key. Every column is declared nullable = false, so a row
 * saved with a field left null does not match its column definition.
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
 * A line of a purchase request (FA).
 */
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Table(name = TranFABEntity.TABLE)
public class TranFABEntity extends CustomEntity {
    // The @Table annotation reads this constant, so the class mapping and any code that uses TABLE
    // name the same table.
    public static final String TABLE = "t_tranfa_b";

    /** Whether the line is still open, stored by ordinal. */
    public enum FABFinishEnum {
        未完成, 已结案;
    }

    /** What the request line turns into, stored by ordinal. */
    public enum FABObjTypeEnum {
        /**
         * 采购 is stored as 0 and 委外 as 1; adding a constant is only safe at the end.
         */
        采购, 委外;
    }

    // UID_ is filled by the generator on insert and is not part of the entity key, so code that
    // finds a line goes by corp_no_, tb_no_ and it_.
    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String corp_no_;

    @Column(length = 20, nullable = false)
    private String tb_no_;

    // it_ completes the entity key, so within one tb_no_ of a company each it_ value names a
    // single line.
    @Column(length = 11, nullable = false)
    private Integer it_;

    // The getter returns the Boolean wrapper, so a caller that unboxes an unset value into a
    // boolean gets a NullPointerException.
    @Column(nullable = false)
    private Boolean final_;

    // The column keeps four decimals (scale 4), so a quantity such as 1.23456 held in the Double
    // does not keep its fifth decimal once stored.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double num_;

    // obj_it_ and obj_no_ have the same lengths as it_ and tb_no_ (11 and 20).
    @Column(length = 11, nullable = false)
    private Integer obj_it_;

    @Column(length = 20, nullable = false)
    private String obj_no_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double ori_up_;

    @Column(length = 20, nullable = false)
    private String part_code_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double receive_num_;

    @Column(length = 20, nullable = false)
    private String cw_code_;

    @Column(length = 80, nullable = false)
    private String desc_;

    @Column(nullable = false)
    private FABFinishEnum finish_;

    // num1_, ori_amount_ and rate1_ are stored as set; nothing here derives one of them from num_
    // or ori_up_.
    @Column(precision = 18, scale = 4, nullable = false)
    private Double num1_;

    @Column(nullable = false)
    private FABObjTypeEnum obj_type_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double ori_amount_;

    @Column(precision = 18, scale = 4, nullable = false)
    private Double rate1_;

    // The framework's Datetime type is mapped to a datetime column that cannot be null, so a line
    // needs a date set before it is written.
    @Column(columnDefinition = "datetime", nullable = false)
    private Datetime receive_date_;

    @Column(length = 255, nullable = false)
    private String remark_;

    @Column(length = 80, nullable = false)
    private String spec_;

    @Column(length = 30, nullable = false)
    private String unit1_;

    @Column(length = 30, nullable = false)
    private String unit_;

    // JPA takes a column name from its field name by default, so these underscore names are the
    // column names, and renaming a field also renames its column and must be matched in the
    // EntityKey list.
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

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public Integer getObj_it_() {
        return obj_it_;
    }

    public void setObj_it_(Integer obj_it_) {
        this.obj_it_ = obj_it_;
    }

    public String getObj_no_() {
        return obj_no_;
    }

    public void setObj_no_(String obj_no_) {
        this.obj_no_ = obj_no_;
    }

    public Double getOri_up_() {
        return ori_up_;
    }

    public void setOri_up_(Double ori_up_) {
        this.ori_up_ = ori_up_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public Double getReceive_num_() {
        return receive_num_;
    }

    public void setReceive_num_(Double receive_num_) {
        this.receive_num_ = receive_num_;
    }

    public String getCw_code_() {
        return cw_code_;
    }

    public void setCw_code_(String cw_code_) {
        this.cw_code_ = cw_code_;
    }

    public String getDesc_() {
        return desc_;
    }

    public void setDesc_(String desc_) {
        this.desc_ = desc_;
    }

    public FABFinishEnum getFinish_() {
        return finish_;
    }

    public void setFinish_(FABFinishEnum finish_) {
        this.finish_ = finish_;
    }

    public Double getNum1_() {
        return num1_;
    }

    public void setNum1_(Double num1_) {
        this.num1_ = num1_;
    }

    public FABObjTypeEnum getObj_type_() {
        return obj_type_;
    }

    public void setObj_type_(FABObjTypeEnum obj_type_) {
        this.obj_type_ = obj_type_;
    }

    public Double getOri_amount_() {
        return ori_amount_;
    }

    public void setOri_amount_(Double ori_amount_) {
        this.ori_amount_ = ori_amount_;
    }

    public Double getRate1_() {
        return rate1_;
    }

    public void setRate1_(Double rate1_) {
        this.rate1_ = rate1_;
    }

    public Datetime getReceive_date_() {
        return receive_date_;
    }

    public void setReceive_date_(Datetime receive_date_) {
        this.receive_date_ = receive_date_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getSpec_() {
        return spec_;
    }

    public void setSpec_(String spec_) {
        this.spec_ = spec_;
    }

    public String getUnit1_() {
        return unit1_;
    }

    public void setUnit1_(String unit1_) {
        this.unit1_ = unit1_;
    }

    public String getUnit_() {
        return unit_;
    }

    public void setUnit_(String unit_) {
        this.unit_ = unit_;
    }

}
