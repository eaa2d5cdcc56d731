/*
 * Maps the StockCWList table of warehouses per corporation, identified by corporation and code.
 * Each row has a disable flag, a cost flag and a short remark.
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
 * 仓别资料
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
@Table(name = "StockCWList")
@SqlServer(type = SqlServerType.Mysql)
public class StockCWListEntity extends CustomEntity {

    // Generated id, not part of the entity key.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "CorpNo_", length = 20)
    private String CorpNo_;

    @Column(name = "Code_", length = 20)
    private String Code_;

    // A boxed Boolean, so a row that never set it returns null. Writing if (getDisable_()) then
    // throws NullPointerException, while Boolean.TRUE.equals treats null as false.
    @Column(name = "Disable_")
    private Boolean Disable_;

    // Nullable like Disable_, so the same null handling applies when the flag is read.
    @Column(name = "UseCost_")
    private Boolean UseCost_;

    // Free text, limited to 30 characters by the column length.
    @Column(name = "Remark_", length = 30)
    private String Remark_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }

    public Boolean getUseCost_() {
        return UseCost_;
    }

    public void setUseCost_(Boolean UseCost_) {
        this.UseCost_ = UseCost_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }
}
