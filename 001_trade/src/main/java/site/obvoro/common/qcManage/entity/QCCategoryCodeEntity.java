/*
 * A MySQL entity of table t_qc_category_code. Each row gives a company's category code an
 * inspection standard, either 全检 or AQL. The key is declared on CorpNo_ and Code_ with the corpNo
 * flag set, while UID_ is the generated id.
 */
package site.obvoro.common.qcManage.entity;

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
 * 检验类别
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
@Table(name = "t_qc_category_code")
@SqlServer(type = SqlServerType.Mysql)
public class QCCategoryCodeEntity extends CustomEntity {

    // Generated id whose column is named 主键 rather than after the field.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "CorpNo_", length = 20)
    private String CorpNo_;

    @Column(name = "Code_", length = 20)
    private String Code_;

    // Standard_ holds one of the enum's two constants, or null when unset.
    @Column(name = "Standard_")
    private QCCategoryCodeStandard Standard_;

    // The two standards a category can take.
    public enum QCCategoryCodeStandard {
        全检, AQL
    }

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

    public QCCategoryCodeStandard getStandard_() {
        return Standard_;
    }

    public void setStandard_(QCCategoryCodeStandard Standard_) {
        this.Standard_ = Standard_;
    }
}
