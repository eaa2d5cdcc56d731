/*
 * Maps tran_na_b, the assembly document body lines, onto a Spring-managed entity with get/set
 * pairs only. Its key corp_no_, tb_no_ and it_ extends the header entity's key of corp_no_ and
 * tb_no_ with a line number, so the lines of one document share its corp_no_ and tb_no_.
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
 * 组装单单身
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "tb_no_", "it_"}, corpNo = true)
@Table(name = "tran_na_b")
@SqlServer(type = SqlServerType.Mysql)
public class TranNaBEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    @Column(name = "tb_no_", length = 20)
    private String tb_no_;

    @Column(name = "it_")
    private Integer it_;

    // final_ is a Boolean object, so it can be null as well as true or false; code reading it
    // through getFinal_ must handle null before unboxing.
    @Column(name = "final_")
    private Boolean final_;

    // mk_no_ and mk_it_ form a number and line pair stored on each line, with mk_no_ allowed 30
    // characters against 20 for tb_no_.
    @Column(name = "mk_no_", length = 30)
    private String mk_no_;

    @Column(name = "mk_it_")
    private Integer mk_it_;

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

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public String getMk_no_() {
        return mk_no_;
    }

    public void setMk_no_(String mk_no_) {
        this.mk_no_ = mk_no_;
    }

    public Integer getMk_it_() {
        return mk_it_;
    }

    public void setMk_it_(Integer mk_it_) {
        this.mk_it_ = mk_it_;
    }
}
