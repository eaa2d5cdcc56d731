/*
 * Maps t_trana2_change_h, the header of a purchase receipt change document, onto a Spring-managed
 * entity keyed by corp_no_ and tb_no_, the same pair the change lines extend with it_. Unlike the
 * assembly header it overrides no insert or update hook, so nothing in this class fills
 * create_user_ or update_user_, and the table keeps no create or update time.
 */
package site.obvoro.common.trade.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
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
 * 进货单变更单单头
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "tb_no_"}, corpNo = true)
@Table(name = "t_trana2_change_h")
@SqlServer(type = SqlServerType.Mysql)
public class Trana2ChangeHEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    @Column(name = "tb_no_", length = 20)
    private String tb_no_;

    // Creator and updater codes, each up to 30 characters, with no matching date columns on this
    // table.
    @Column(name = "create_user_", length = 30)
    private String create_user_;

    @Column(name = "update_user_", length = 30)
    private String update_user_;

    @Column(name = "sup_code_", length = 30)
    private String sup_code_;

    @Column(name = "status_")
    private TBStatusEnum status_;

    // tb_ is a text column of length 30 separate from tb_no_; nothing here ties its value to the
    // document number.
    @Column(name = "tb_", length = 30)
    private String tb_;

    // Declared with column definition date and held as FastDate, as in the assembly header.
    @Column(name = "tb_date_", columnDefinition = "date")
    private FastDate tb_date_;

    // Boolean object, so it can be null; unbox through getFinal_ only after a null check.
    @Column(name = "final_")
    private Boolean final_;

    // remark_ allows only 30 characters here, against 255 on the assembly header.
    @Column(name = "remark_", length = 30)
    private String remark_;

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

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public String getSup_code_() {
        return sup_code_;
    }

    public void setSup_code_(String sup_code_) {
        this.sup_code_ = sup_code_;
    }

    public TBStatusEnum getStatus_() {
        return status_;
    }

    public void setStatus_(TBStatusEnum status_) {
        this.status_ = status_;
    }

    public String getTb_() {
        return tb_;
    }

    public void setTb_(String tb_) {
        this.tb_ = tb_;
    }

    public FastDate getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(FastDate tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}
