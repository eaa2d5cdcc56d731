/*
 * Entity for t_csm_access, one row for each pair of corp_no_ and csm_corp_no_, as set by EntityKey
 * with corpNo enabled. status_ stores the ordinal of the nested AccessStatus enum.
 * AccessStatus.append writes a history row to CsmAccessRecordEntity, linked to this row's UID_
 * through access_uid_.
 */
package site.obvoro.common.csm.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityMany;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 云仓接入申请
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "csm_corp_no_"}, corpNo = true)
@Table(name = "t_csm_access")
@SqlServer(type = SqlServerType.Mysql)
public class CsmAccessEntity extends CustomEntity {

    // Generated key, which history rows reference through access_uid_.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "企业编号", length = 10)
    private String corp_no_;

    @Column(name = "云仓帐套", length = 10)
    private String csm_corp_no_;

    @Column(name = "云仓仓别", length = 20)
    private String wh_code_;

    @Column(name = "业务人员", length = 10)
    private String sales_code_;

    @Column(name = "部门代码", length = 10)
    private String dept_code_;

    @Column(name = "备注", length = 200)
    private String remark_;

    // Ordinal of AccessStatus: 待申请=0, 审核中=1, 通过=2, 拒绝=3, 停用=4.
    @Column(name = "状态")
    private Integer status_;

    /**
     * 接入申请状态，以序号存于 status_
     */
    public enum AccessStatus {
        /**
         * Stored values are ordinals, so reordering or inserting constants would change the
         * meaning of existing rows.
         */
        待申请, 审核中, 通过, 拒绝, 停用;

        /**
         * 登记申请 uid 变更为本状态的记录
         */
        public void append(IHandle handle, Integer uid, String subject) {
            // Opens the history rows of this application and inserts one carrying this constant's
            // ordinal; the creator and time are filled in by CsmAccessRecordEntity.onInsertPost.
            EntityMany.open(handle, CsmAccessRecordEntity.class, where -> where.eq("access_uid_", uid))
                    .insert(item -> {
                        item.setAccess_uid_(uid);
                        item.setStatus_(this.ordinal());
                        item.setSubject_(subject);
                    });
        }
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

    public String getCsm_corp_no_() {
        return csm_corp_no_;
    }

    public void setCsm_corp_no_(String csm_corp_no_) {
        this.csm_corp_no_ = csm_corp_no_;
    }

    public String getWh_code_() {
        return wh_code_;
    }

    public void setWh_code_(String wh_code_) {
        this.wh_code_ = wh_code_;
    }

    public String getSales_code_() {
        return sales_code_;
    }

    public void setSales_code_(String sales_code_) {
        this.sales_code_ = sales_code_;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }
}
