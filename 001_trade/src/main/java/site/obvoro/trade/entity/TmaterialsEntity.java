/*
 * Maps the MySQL table t_materials: material-analysis rows that hold a requested purchase quantity
 * and a purchase status for each part of a forecast document. Each row is identified by company,
 * forecast number and part code, and the unique index uk_corp_tbno_code enforces this. On insert
 * the hook sets the company code, creator and updater from the handle. On update it sets the
 * company and updater again, so in both hooks the company comes from the handle rather than from
 * the caller.
 */
package site.obvoro.trade.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@EntityKey(fields = { "corp_no_", "tb_no_", "part_code_" }, corpNo = true)
@Entity
@Table(name = "t_materials", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_tbno_code", columnList = "corp_no_,tb_no_,part_code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("物料分析表")
public class TmaterialsEntity extends CustomEntity {
    // Holds the same text as the Table annotation's name, so the two must be changed together.
    public static final String TABLE = "t_materials";

    // The 0 default on pur_status_ corresponds by position to 待转采购, the first constant, so that
    // constant has to stay first.
    public enum PurStatusEnum {
        待转采购, 已转采购, 无需采购
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "预测单号", length = 20, nullable = false)
    private String tb_no_;

    @Column(name = "转采购否", length = 11, nullable = false)
    @Describe(def = "0")
    private PurStatusEnum pur_status_;

    @Column(name = "料号", length = 18, nullable = false)
    private String part_code_;

    // Precision 18 with scale 4 keeps four decimal places, so 12.5 is stored as 12.5000. On the
    // Java side the value is a Double, so it is binary floating point until written.
    @Column(name = "请购数量", precision = 18, scale = 4, nullable = false)
    private Double req_num_;

    // The default of 0 leaves a new row unconfirmed.
    @Column(name = "确认否", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean final_;

    @Column(name = "更新人", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新时间", columnDefinition = "datetime", nullable = false)
    private Datetime update_time_;

    @Column(name = "创建人", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", columnDefinition = "datetime", nullable = false)
    private Datetime create_time_;

    // Marked with the javax.persistence @Version annotation as the row's version counter; neither
    // hook touches it.
    @Column(name = "版本号", length = 11, nullable = false)
    @Version
    private Integer version_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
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

    public PurStatusEnum getPur_status_() {
        return pur_status_;
    }

    public void setPur_status_(PurStatusEnum pur_status_) {
        this.pur_status_ = pur_status_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public Double getReq_num_() {
        return req_num_;
    }

    public void setReq_num_(Double req_num_) {
        this.req_num_ = req_num_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }

    // Overwrites corp_no_ with handle.getCorpNo(), so a row built with another company code is
    // written under the handle's company. Both the creator and updater fields are stamped here.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCorp_no_(handle.getCorpNo());
        setUpdate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());
        setCreate_user_(handle.getUserCode());
        setCreate_time_(new Datetime());
    }

    // corp_no_ is reset again on update, so the company part of the key follows the handle;
    // create_user_ and create_time_ are left unchanged.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        setCorp_no_(handle.getCorpNo());
        setUpdate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());
    }
}
