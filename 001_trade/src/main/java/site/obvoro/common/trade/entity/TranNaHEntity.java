/*
 * Maps tran_na_h, the assembly document header, onto a Spring-managed entity keyed by corp_no_ and
 * tb_no_. Besides get/set pairs it overrides the insert and update hooks from CustomEntity to
 * stamp audit fields from the IHandle passed in: insert fills both creator and updater with the
 * handle's user code and a new Datetime, while update refreshes only the updater pair. The two
 * nested enums fix the allowed values of mode_ and finish_.
 */
package site.obvoro.common.trade.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;

/**
 * 组装单单头
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "tb_no_"}, corpNo = true)
@Table(name = "tran_na_h")
@SqlServer(type = SqlServerType.Mysql)
public class TranNaHEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    @Column(name = "tb_no_", length = 20)
    private String tb_no_;

    // Declared with column definition date, while the audit times below are Datetime fields with
    // no such definition.
    @Column(name = "tb_date_", columnDefinition = "date")
    private FastDate tb_date_;

    @Column(name = "status_")
    private TBStatusEnum status_;

    // final_ is a Boolean object and may be null; check it before unboxing.
    @Column(name = "final_")
    private Boolean final_;

    @Column(name = "mode_")
    private NaMode mode_;

    @Column(name = "finish_")
    private NaFinish finish_;

    @Column(name = "manage_no_", length = 30)
    private String manage_no_;

    @Column(name = "remark_", length = 255)
    private String remark_;

    @Column(name = "create_user_", length = 30)
    private String create_user_;

    @Column(name = "create_date_")
    private Datetime create_date_;

    @Column(name = "update_user_", length = 30)
    private String update_user_;

    @Column(name = "update_date_")
    private Datetime update_date_;

    // Allowed values for mode_: 按数量 (by quantity) and 按金额 (by amount).
    public enum NaMode {
        按数量, 按金额
    }

    // Allowed values for finish_: 未结案 (not closed) and 已结案 (closed).
    public enum NaFinish {
        未结案, 已结案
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

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public FastDate getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(FastDate tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public TBStatusEnum getStatus_() {
        return status_;
    }

    public void setStatus_(TBStatusEnum status_) {
        this.status_ = status_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public NaMode getMode_() {
        return mode_;
    }

    public void setMode_(NaMode mode_) {
        this.mode_ = mode_;
    }

    public NaFinish getFinish_() {
        return finish_;
    }

    public void setFinish_(NaFinish finish_) {
        this.finish_ = finish_;
    }

    public String getManage_no_() {
        return manage_no_;
    }

    public void setManage_no_(String manage_no_) {
        this.manage_no_ = manage_no_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_date_() {
        return create_date_;
    }

    public void setCreate_date_(Datetime create_date_) {
        this.create_date_ = create_date_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_date_() {
        return update_date_;
    }

    public void setUpdate_date_(Datetime update_date_) {
        this.update_date_ = update_date_;
    }

    // Runs the parent hook first, then overwrites the four audit fields, so any creator, updater
    // or time a caller set before the insert is replaced.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCreate_user_(handle.getUserCode());
        setCreate_date_(new Datetime());
        // Creator and updater get the same user code on insert, so a new row starts with identical
        // create and update users.
        setUpdate_user_(handle.getUserCode());
        setUpdate_date_(new Datetime());
    }

    // Leaves create_user_ and create_date_ untouched and refreshes only the updater pair after the
    // parent hook, so the creator recorded at insert survives later updates that go through this
    // hook.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        setUpdate_user_(handle.getUserCode());
        setUpdate_date_(new Datetime());
    }
}
