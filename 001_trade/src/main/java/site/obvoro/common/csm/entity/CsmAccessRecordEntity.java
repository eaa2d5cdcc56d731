/*
 * Entity for t_csm_access_record, the history of status changes of a cloud-warehouse access
 * application, keyed by corp_no_ and access_uid_. Rows are inserted by AccessStatus.append, and
 * onInsertPost stamps the creator and time when the insert is posted.
 */
package site.obvoro.common.csm.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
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
 * 云仓接入申请状态变更记录
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "access_uid_"}, corpNo = true)
@Table(name = "t_csm_access_record")
@SqlServer(type = SqlServerType.Mysql)
public class CsmAccessRecordEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "企业编号", length = 10)
    private String corp_no_;

    // Holds the UID_ of the t_csm_access row this change belongs to.
    @Column(name = "申请编号")
    private Integer access_uid_;

    // Ordinal of CsmAccessEntity.AccessStatus at the time of the change.
    @Column(name = "状态")
    private Integer status_;

    @Column(name = "变更说明", length = 500)
    private String subject_;

    @Column(name = "建档人员", length = 10)
    private String create_user_;

    @Column(name = "建档时间", columnDefinition = "datetime")
    private Datetime create_time_;

    @Column(name = "建档日期", columnDefinition = "datetime")
    private Datetime create_date_;

    // Runs when an insert is posted: the creator is taken from the handle's user and the time is
    // the current moment.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.create_user_ = handle.getUserCode();
        this.create_time_ = new Datetime();
        // create_date_ reuses the same Datetime instance, so both columns hold the same moment.
        this.create_date_ = this.create_time_;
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

    public Integer getAccess_uid_() {
        return access_uid_;
    }

    public void setAccess_uid_(Integer access_uid_) {
        this.access_uid_ = access_uid_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public String getSubject_() {
        return subject_;
    }

    public void setSubject_(String subject_) {
        this.subject_ = subject_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public Datetime getCreate_date_() {
        return create_date_;
    }

    public void setCreate_date_(Datetime create_date_) {
        this.create_date_ = create_date_;
    }
}
