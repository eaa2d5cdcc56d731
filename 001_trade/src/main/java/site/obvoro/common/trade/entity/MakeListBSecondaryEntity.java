/*
 * Maps t_make_list_b_secondary, which holds only a company and an order number per row. Its column
 * names, CorpNo_ and OrdNo_, are the exact names listed in @EntityKey, so renaming a column means
 * changing the key list to match.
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
 * 生产订单副料
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "OrdNo_"}, corpNo = true)
@Table(name = "t_make_list_b_secondary")
@SqlServer(type = SqlServerType.Mysql)
public class MakeListBSecondaryEntity extends CustomEntity {

    // The id is generated on insert and is the only column outside the key.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "CorpNo_", length = 20)
    private String CorpNo_;

    @Column(name = "OrdNo_", length = 20)
    private String OrdNo_;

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

    public String getOrdNo_() {
        return OrdNo_;
    }

    public void setOrdNo_(String OrdNo_) {
        this.OrdNo_ = OrdNo_;
    }
}
