/*
 * Maps the t_contrast_stockcw table, which pairs a corporation's local warehouse code with a
 * corporation number and warehouse code on the cloud side. Rows are identified by corp_no_ and
 * cw_code_, with corpNo set on the key. The generated UID_ is a separate surrogate id.
 */
package site.obvoro.common.stock.entity;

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
 * 云仓仓别对照
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "cw_code_"}, corpNo = true)
@Table(name = "t_contrast_stockcw")
@SqlServer(type = SqlServerType.Mysql)
public class ContrastStockcwEntity extends CustomEntity {

    // Generated by the database on insert and not part of the entity key, so it does not identify
    // the local warehouse.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    @Column(name = "cw_code_", length = 20)
    private String cw_code_;

    // The counterpart corporation and warehouse codes allow up to 30 characters. That is wider
    // than the 20-character local codes, so a value that fits here may not fit the local columns.
    @Column(name = "net_corp_no_", length = 30)
    private String net_corp_no_;

    @Column(name = "net_cw_code_", length = 30)
    private String net_cw_code_;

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

    public String getCw_code_() {
        return cw_code_;
    }

    public void setCw_code_(String cw_code_) {
        this.cw_code_ = cw_code_;
    }

    public String getNet_corp_no_() {
        return net_corp_no_;
    }

    public void setNet_corp_no_(String net_corp_no_) {
        this.net_corp_no_ = net_corp_no_;
    }

    public String getNet_cw_code_() {
        return net_cw_code_;
    }

    public void setNet_cw_code_(String net_cw_code_) {
        this.net_cw_code_ = net_cw_code_;
    }
}
