/*
 * Maps one collecting job of a scanner in t_collector_project, keyed by company, bill number and
 * collecting type, so a bill has at most one job per type in a company. Both enum fields are saved
 * by their ordinals, and callers look a job up by the type's ordinal as text. Creator and creation
 * time are not stamped here: columns app_user_ and app_date_ are non-null, so whoever inserts the
 * row must set both.
 */
package site.obvoro.common.collector.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A collecting job of a scanner (data collector): what the scanned codes are for (type) and the
 * bill they are collected into (obj_type_, tb_no_).
 */
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "type_" }, corpNo = true)
@Table(name = CollectorProjectEntity.TABLE)
public class CollectorProjectEntity extends CustomEntity {
    // Table name referenced by @Table.
    public static final String TABLE = "t_collector_project";

    /** What the scanned codes do, stored by ordinal. */
    public enum CollectorTypeEnum {
        /**
         * Ordinals 0 to 3 are what the rows hold and what lookups pass, so new constants go only
         * at the end; reordering would change the meaning of stored rows.
         */
        登记, 盘点, 出库, 入库;
    }

    /** The kind of bill the codes are collected into, stored by ordinal. */
    public enum CollectorObjTypeEnum {
        /**
         * Stored as ordinals 0 to 4; as with the collecting type, adding constants anywhere but
         * the end would remap rows already saved.
         */
        零售单, 销售单, 进货单, 调拨单, 盘点单;
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "单据编号", length = 20, nullable = false)
    private String tb_no_;

    // Holds the enum's ordinal in an integer column; with corp_no_ and tb_no_ it forms the entity
    // key.
    @Column(name = "采集类型", length = 11, nullable = false)
    private CollectorTypeEnum type_;

    @Column(name = "单据类型", length = 11, nullable = false)
    private CollectorObjTypeEnum obj_type_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String app_user_;

    // Non-null with no default set by the entity, so an insert without it fails.
    @Column(name = "建档时间", columnDefinition = "datetime", nullable = false)
    private Datetime app_date_;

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

    public CollectorTypeEnum getType_() {
        return type_;
    }

    public void setType_(CollectorTypeEnum type_) {
        this.type_ = type_;
    }

    public CollectorObjTypeEnum getObj_type_() {
        return obj_type_;
    }

    public void setObj_type_(CollectorObjTypeEnum obj_type_) {
        this.obj_type_ = obj_type_;
    }

    public String getApp_user_() {
        return app_user_;
    }

    public void setApp_user_(String app_user_) {
        this.app_user_ = app_user_;
    }

    public Datetime getApp_date_() {
        return app_date_;
    }

    public void setApp_date_(Datetime app_date_) {
        this.app_date_ = app_date_;
    }

}
