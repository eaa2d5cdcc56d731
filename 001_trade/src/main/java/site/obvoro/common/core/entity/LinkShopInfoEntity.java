/*
 * Maps one linked shop per company and shop code, the pair named in EntityKey. Unlike most
 * entities here, its columns use lower-case names with underscores, and the accessors follow them,
 * as getCorp_no_ for corp_no_. Besides the code it holds the owner id, a shop name and an integer
 * status.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An online shop linked to the company: its code and the owner account on the platform.
 */
@Entity
@EntityKey(fields = { "corp_no_", "shop_code_" }, corpNo = true)
@Table(name = LinkShopInfoEntity.TABLE)
public class LinkShopInfoEntity extends CustomEntity {
    public static final String TABLE = "s_link_shop_info";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String corp_no_;

    // Forms the key together with corp_no_; at most 20 characters.
    @Column(length = 20, nullable = false)
    private String shop_code_;

    // Kept as text of up to 30 characters, not as a number, so an id keeps any leading zeros.
    @Column(length = 30, nullable = false)
    private String owner_id_;

    @Column(length = 30, nullable = false)
    private String shop_name_;

    // A plain integer; no enum here limits the values it can take.
    @Column(length = 11, nullable = false)
    private Integer status_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        this.UID_ = uID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getShop_code_() {
        return shop_code_;
    }

    public void setShop_code_(String shop_code_) {
        this.shop_code_ = shop_code_;
    }

    public String getOwner_id_() {
        return owner_id_;
    }

    public void setOwner_id_(String owner_id_) {
        this.owner_id_ = owner_id_;
    }

    public String getShop_name_() {
        return shop_name_;
    }

    public void setShop_name_(String shop_name_) {
        this.shop_name_ = shop_name_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

}
