/*
 * Maps the list entry table: each row marks a driver or a vehicle, given by value_, as enabled or
 * disabled for a company. The entity key of company, type and value allows one entry per value of
 * each type within a company. UID_ is a generated id kept apart from that key. Status is stored on
 * the row, so an entry can be switched off without being deleted.
 */
package site.obvoro.admin.whiteList.entity;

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
 * 名单管理
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "type_", "value_"}, corpNo = true)
@Table(name = "t_white_list")
@SqlServer(type = SqlServerType.Mysql)
public class WhiteListEntity extends CustomEntity {

    // Generated id, separate from the business key of company, type and value.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    // The company part of the key, up to 20 characters.
    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    @Column(name = "type_")
    private WhiteListTypeEnum type_;

    // The entry itself for its type, up to 20 characters; together with company and type it must
    // be unique.
    @Column(name = "value_", length = 20)
    private String value_;

    @Column(name = "status_")
    private WhiteListStatusEnum status_;

    // The two kinds of entry that type_ can take.
    public enum WhiteListTypeEnum {
        司机, 车辆
    }

    // Whether an entry is in force; 停用 keeps the row but marks it off.
    public enum WhiteListStatusEnum {
        启用, 停用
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

    public WhiteListTypeEnum getType_() {
        return type_;
    }

    public void setType_(WhiteListTypeEnum type_) {
        this.type_ = type_;
    }

    public String getValue_() {
        return value_;
    }

    public void setValue_(String value_) {
        this.value_ = value_;
    }

    public WhiteListStatusEnum getStatus_() {
        return status_;
    }

    public void setStatus_(WhiteListStatusEnum status_) {
        this.status_ = status_;
    }
}
