/*
 * Maps the MySQL table PartReplace, where each row pairs a part code with a replacement part code
 * inside one corporation. The class declares CorpNo_, PartCode_ and RePartCode_ together as its
 * entity key, with corpNo = true. UID_ is a separate generated id. It is also registered as a
 * Spring component and holds only getters and setters.
 */
package site.obvoro.common.pdm.entity;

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
 * 商品替代料
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "PartCode_", "RePartCode_"}, corpNo = true)
@Table(name = "PartReplace")
@SqlServer(type = SqlServerType.Mysql)
public class PartreplaceEntity extends CustomEntity {

    // Generated id, distinct from the three-field entity key declared on the class.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "CorpNo_", length = 20)
    private String CorpNo_;

    @Column(name = "PartCode_", length = 20)
    private String PartCode_;

    // Code of the part that may stand in for PartCode_ within the same corporation.
    @Column(name = "RePartCode_", length = 20)
    private String RePartCode_;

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

    public String getRePartCode_() {
        return RePartCode_;
    }

    public void setRePartCode_(String RePartCode_) {
        this.RePartCode_ = RePartCode_;
    }
}
