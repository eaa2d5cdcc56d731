/*
 * A MySQL entity mapped to t_logistics_quote_h, holding one header row per corp and TBNo_. A
 * unique index covers CorpNo_ and TBNo_, and a non-unique index covers CorpNo_ and TBDate_.
 * Besides accessors, it overrides two persistence hooks. onInsertPost stamps both the creator pair
 * (AppUser_, AppDate_) and the updater pair (UpdateUser_, UpdateDate_) from the handle and the
 * clock. onUpdatePost refreshes only the updater pair, so this class never changes AppUser_ or
 * AppDate_ after insert.
 */
package site.obvoro.trade.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * @Description 物流报价主档实体
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
@Table(name = "t_logistics_quote_h", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_", columnList = "CorpNo_,TBNo_", unique = true),
        @Index(name = "CorpNo_TBDate_", columnList = "CorpNo_,TBDate_")
})
@SqlServer(type = SqlServerType.Mysql)
public class LogisticsQuoteHEntity extends CustomEntity {
    /**
     * 主键，自动生成
     */
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    /**
     * 企业编号
     */
    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;

    /**
     * 单据日期
     */
    @Column(name = "单据日期", nullable = false, columnDefinition = "datetime")
    private Datetime TBDate_;

    /**
     * 异动单号
     */
    @Column(name = "异动单号", length = 20, nullable = false)
    private String TBNo_;

    /**
     * 物流公司
     */
    @Column(name = "物流公司", length = 30, nullable = false)
    private String Logistics_;

    /**
     * 管理编号
     */
    @Column(name = "管理编号", length = 30)
    private String ManageNo_;

    /**
     * 备注
     */
    @Column(name = "备注", length = 100)
    private String Remark_;

    /**
     * 单据状态
     */
    @Column(name = "单据状态", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer Status_;

    /**
     * 生效否
     */
    @Column(name = "生效否", length = 1, nullable = false)
    @Describe(def = "b'0'")
    private Boolean Final_;

    /**
     * 更新人员
     */
    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;

    /**
     * 更新时间
     */
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;

    /**
     * 建档人员
     */
    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    /**
     * 建档时间
     */
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    // Calls super first, then overwrites all four audit fields with handle.getUserCode() and the
    // current time. Any values a caller set on them beforehand are replaced. The two timestamps
    // come from separate new Datetime() calls, so they can differ slightly.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        // 插入对当前表的时间和人员进行更新
        this.setUpdateDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
        this.setAppDate_(new Datetime());
        this.setAppUser_(handle.getUserCode());
    }

    // Stamps only UpdateDate_ and UpdateUser_, which leaves the creator fields as they were.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdateDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
    }

    // UID_ is marked @GeneratedValue and is the table's PRIMARY index.
    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    // CorpNo_ is part of the EntityKey, which is declared with corpNo = true.
    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    // TBDate_ is a datetime that is not nullable. Together with CorpNo_, it forms the
    // CorpNo_TBDate_ index.
    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    // TBNo_ is unique within a corp through the CorpNo_ index and holds at most 20 characters.
    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    // Logistics_ is not nullable and holds at most 30 characters.
    public String getLogistics_() {
        return Logistics_;
    }

    public void setLogistics_(String logistics_) {
        Logistics_ = logistics_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String manageNo_) {
        ManageNo_ = manageNo_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    // Status_ is not nullable and defaults to 0.
    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer status_) {
        Status_ = status_;
    }

    // Final_ maps to a one-bit column that is not nullable and defaults to b'0'.
    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

    // UpdateUser_ and AppUser_ hold at most 10 characters and are not nullable, so the hooks'
    // getUserCode() value must fit that length.
    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }
}
