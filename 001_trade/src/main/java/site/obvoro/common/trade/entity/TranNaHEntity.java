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
 * 组装单单头
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "tb_no_"}, corpNo = true)
@Table(name = "t_tranna_h")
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

    @Column(name = "tb_date_", columnDefinition = "date")
    private FastDate tb_date_;

    @Column(name = "status_")
    private TBStatusEnum status_;

    @Column(name = "final_")
    private Boolean final_;

    @Column(name = "mode_")
    private NaMode mode_;

    @Column(name = "finish_")
    private NaFinish finish_;

    public enum NaMode {
        按数量, 按金额
    }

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
}
