/*
 * Maps the ac_source_data table. It holds one row per company, transfer class and bill number,
 * kept unique by EntityKey and by the Index1_ index, with the bill's type, date and state and who
 * filed it. TransferAccCost.sendToAccQueue writes these rows, updating a row that exists and
 * inserting one otherwise.
 */
package site.obvoro.common.finance.accounting.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * A bill waiting to be transferred to accounting: the transfer (source_class_) that will turn it
 * into a voucher, and whether it became effective or was cancelled.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "source_class_", "tb_no_" }, corpNo = true)
@Table(name = AcSourceDataEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "corp_no_,source_class_,tb_no_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("待抛转凭证来源单据")
public class AcSourceDataEntity extends CustomEntity {
    public static final String TABLE = "ac_source_data";

    /** What happened to the bill: it became effective, or it was cancelled. */
    public enum TbStateEnum {
        /**
         * Stored by position, 0 for 生效 and 1 for 撤销 as the column's name says, so the order of the
         * constants must not change.
         */
        生效, 撤销
    }

    // Surrogate key generated by the database; the business key is the three EntityKey fields.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "帐套代码", length = 10, nullable = false)
    private String corp_no_;

    // TransferAccCost stores its own simple class name here, so one bill can have a separate row
    // for each transfer class.
    @Column(name = "抛转类别", length = 50, nullable = false)
    private String source_class_;

    // Filing the same bill again under the same class finds this row instead of adding a new one.
    @Column(name = "单据编号", length = 20, nullable = false)
    private String tb_no_;

    // The TBType name, such as FT for a cost transfer.
    @Column(name = "单据类别", length = 10, nullable = false)
    private String tb_;

    // TransferAccCost sets this again on each filing, while create_time_ keeps the time of the
    // first.
    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime tb_date_;

    @Column(name = "单据状态(0生效1撤销)", length = 11, nullable = false)
    private TbStateEnum tb_state_;

    // User code of whoever first filed the bill; an update leaves it unchanged.
    @Column(name = "建档人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "建档时间", columnDefinition = "datetime")
    private Datetime create_time_;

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

    public String getSource_class_() {
        return source_class_;
    }

    public void setSource_class_(String source_class_) {
        this.source_class_ = source_class_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public String getTb_() {
        return tb_;
    }

    public void setTb_(String tb_) {
        this.tb_ = tb_;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public TbStateEnum getTb_state_() {
        return tb_state_;
    }

    public void setTb_state_(TbStateEnum tb_state_) {
        this.tb_state_ = tb_state_;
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

}
