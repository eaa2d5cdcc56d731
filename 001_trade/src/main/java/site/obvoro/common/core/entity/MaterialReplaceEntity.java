/*
 * Pairs a part code with a replacing code, repart_code_, within a bill number tb_no_. Its columns
 * use lower-case names with underscores, and the accessors follow them.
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
 * A replacement material of a bill of materials.
 */
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = MaterialReplaceEntity.TABLE)
public class MaterialReplaceEntity extends CustomEntity {
    public static final String TABLE = "t_material_replace";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Integer UID_;

    @Column(length = 10, nullable = false)
    private String corp_no_;

    // The key in EntityKey is corp_no_ with tb_no_ only; neither part code is part of it.
    @Column(length = 20, nullable = false)
    private String tb_no_;

    @Column(length = 20, nullable = false)
    private String part_code_;

    // Code of the part that stands in for part_code_; both codes are at most 20 characters and not
    // null.
    @Column(length = 20, nullable = false)
    private String repart_code_;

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

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getRepart_code_() {
        return repart_code_;
    }

    public void setRepart_code_(String repart_code_) {
        this.repart_code_ = repart_code_;
    }

}
