/*
 * Maps the t_part_region_detail table, which holds the quantity of a part at one storage location
 * (Region_) inside a warehouse of a corporation. Rows are identified by corporation, part,
 * warehouse and region. That is one level finer than PartRegionSummaryEntity, whose key has no
 * region.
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
 * 商品储位明细
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "PartCode_", "CWCode_", "Region_"}, corpNo = true)
@Table(name = "t_part_region_detail")
@SqlServer(type = SqlServerType.Mysql)
public class PartRegionDetailEntity extends CustomEntity {

    // Generated on insert and outside the entity key, so it does not identify the location.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "CorpNo_", length = 20)
    private String CorpNo_;

    @Column(name = "PartCode_", length = 20)
    private String PartCode_;

    @Column(name = "CWCode_", length = 20)
    private String CWCode_;

    // The region code completes the key, so one part in one warehouse can have a row for each
    // region.
    @Column(name = "Region_", length = 20)
    private String Region_;

    // Quantity at this location, as a nullable Double with 18 digits and four decimals. Unboxing a
    // null value for arithmetic throws NullPointerException.
    @Column(name = "Num_", precision = 18, scale = 4)
    private Double Num_;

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

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public String getRegion_() {
        return Region_;
    }

    public void setRegion_(String Region_) {
        this.Region_ = Region_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }
}
