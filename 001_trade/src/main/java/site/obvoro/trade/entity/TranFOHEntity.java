/*
 * Maps one row of the MySQL table tranfoh, which the class description labels as a forecast order
 * header, onto a Spring component that extends CustomEntity. Within a company a row is identified
 * by corp_no_ plus tb_no_, through both the entity key and a unique index, while UID_ is only the
 * generated primary key. Plain getters and setters carry the column values. The two hook overrides
 * stamp the company and audit fields from the current IHandle, so when they run they replace
 * whatever a caller put there.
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

/**
 * The entity key and the unique index uk_corp_tbno cover the same pair, so the database rejects a
 * second row with the same tb_no_ in one company; ix_corp_date indexes company plus tb_date_ for
 * reads by document date within a company.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = TranFOHEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_tbno", columnList = "corp_no_,tb_no_", unique = true),
        @Index(name = "ix_corp_date", columnList = "corp_no_,tb_date_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("预测订单-单头")
public class TranFOHEntity extends CustomEntity {
    public static final String TABLE = "tranfoh";
    // Generated surrogate key; the business identity of a row is corp_no_ with tb_no_, not this
    // value.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;
    // Filled from handle.getCorpNo() by both hooks, so a value given through setCorp_no_ does not
    // outlast a save that runs them.
    @Column(name = "企业编号", length = 10, nullable = false)
    private String corp_no_;
    @Column(name = "订单单号", length = 20, nullable = false)
    private String tb_no_;
    @Column(name = "单据日期", nullable = false, columnDefinition = "datetime")
    private Datetime tb_date_;
    @Column(name = "自定义编号", length = 30, nullable = false)
    private String manage_no_;
    @Column(name = "存储仓别", length = 10, nullable = false)
    private String wh_code_;
    @Column(name = "单据状态", length = 11, nullable = false)
    private Integer status_;
    // Boxed Boolean, so a row built in Java holds null here until it is set, even though the
    // column is declared not null.
    @Column(name = "确认否", length = 1, nullable = false)
    private Boolean final_;
    // Precision 18 with scale 4 allows 14 integer digits and 4 decimals, for example
    // 12345678901234.5678; @Describe gives zero written with four decimals as the default.
    @Column(name = "合计数量", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double sum_num_;
    // @Describe gives 0 as the default; no other values of this status are defined in this class.
    @Column(name = "采购状态", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer to_da_;
    @Column(name = "备注", length = 100, nullable = false)
    private String remark_;
    @Column(name = "更新人", length = 10, nullable = false)
    private String update_user_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;
    @Column(name = "创建人", length = 10, nullable = false)
    private String create_user_;
    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;
    // JPA @Version marks this as the optimistic-lock counter; neither hook sets it.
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

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public String getManage_no_() {
        return manage_no_;
    }

    public void setManage_no_(String manage_no_) {
        this.manage_no_ = manage_no_;
    }

    public String getWh_code_() {
        return wh_code_;
    }

    public void setWh_code_(String wh_code_) {
        this.wh_code_ = wh_code_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public Double getSum_num_() {
        return sum_num_;
    }

    public void setSum_num_(Double sum_num_) {
        this.sum_num_ = sum_num_;
    }

    public Integer getTo_da_() {
        return to_da_;
    }

    public void setTo_da_(Integer to_da_) {
        this.to_da_ = to_da_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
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

    // Written by the insert hook only, so after updates it still holds the value from insertion.
    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }

    // Calls the parent hook first, then sets the company and both creator and updater from the
    // handle; each timestamp is its own new Datetime, so create_time_ and update_time_ can differ
    // by the moment between the two constructions.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);

        setCorp_no_(handle.getCorpNo());
        setUpdate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());
        setCreate_user_(handle.getUserCode());
        setCreate_time_(new Datetime());
    }

    // Runs the parent hook, then refreshes the updater pair and also rewrites corp_no_ from the
    // handle on every update, while create_user_ and create_time_ keep their inserted values.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);

        setCorp_no_(handle.getCorpNo());
        setUpdate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());
    }
}
