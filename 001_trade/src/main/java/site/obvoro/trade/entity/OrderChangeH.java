/*
 * Maps one row of the MySQL table t_ord_change_h, a change-document header identified by company
 * code and change number, as a Spring component built on CustomEntity. The insert and update hooks
 * fill the creator and updater columns from the handle's user code and new Datetime objects, so
 * callers only set the business fields. The getters and setters are plain field access with no
 * checks or conversions.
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
 * The unique index IX_OrdCH_ on corp_no_ and tb_no_ mirrors the EntityKey fields, so two rows with
 * the same company and change number cannot both be stored. UID_ is a separate generated surrogate
 * key.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = "t_ord_change_h", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_OrdCH_", columnList = "corp_no_,tb_no_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
public class OrderChangeH extends CustomEntity {

	@Id
	@GeneratedValue
	@Column(name = "主键", length = 11, nullable = false)
	private Integer UID_;

	@Column(name = "企业编号", length = 10, nullable = false)
	private String corp_no_;

	@Column(name = "单别", length = 4, nullable = false)
	private String tb_;

	@Column(name = "变更单据号", length = 20, nullable = false)
	private String tb_no_;

	@Column(name = "变更单据日期", columnDefinition = "datetime", nullable = false)
	private Datetime tb_date_;

	@Column(name = "客户代码", length = 10, nullable = false)
	private String cus_code_;

	// The Describe default of 0 supplies the starting status, and the column is declared non-null.
	@Column(name = "单据状态", length = 11, nullable = false)
	@Describe(def = "0")
	private Integer status_;

	// The default b'0' is a MySQL bit literal, so a new header starts with the confirmed flag off.
	@Column(name = "确认否", length = 1, nullable = false)
	@Describe(def = "b'0'")
	private Boolean final_;

	@Column(name = "备注", length = 200)
	private String remark_;

	@Column(name = "更新人员", length = 10, nullable = false)
	private String update_user_;

	@Column(name = "更新时间", columnDefinition = "datetime", nullable = false)
	private Datetime update_date_;

	@Column(name = "建档人员", length = 10, nullable = false)
	private String app_user_;

	@Column(name = "建档时间", columnDefinition = "datetime", nullable = false)
	private Datetime app_date_;

	// Calls super first and then overwrites both audit pairs, so any creator or updater values a
	// caller set before insert are replaced by the handle's user. Each timestamp comes from its
	// own new Datetime, so app_date_ and update_date_ can differ by the moment between the two
	// calls.
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		this.setUpdate_date_(new Datetime());
		this.setUpdate_user_(handle.getUserCode());
		this.setApp_date_(new Datetime());
		this.setApp_user_(handle.getUserCode());
	}

	// Refreshes only the updater pair; app_user_ and app_date_ keep the values stamped at insert.
	@Override
	public void onUpdatePost(IHandle handle) {
		super.onUpdatePost(handle);
		this.setUpdate_date_(new Datetime());
		this.setUpdate_user_(handle.getUserCode());
	}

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

	public String getTb_() {
		return tb_;
	}

	public void setTb_(String tb_) {
		this.tb_ = tb_;
	}

	public String getTb_no_() {
		return tb_no_;
	}

	public void setTb_no_(String tb_no_) {
		this.tb_no_ = tb_no_;
	}

	public Datetime getTb_date_() {
		return tb_date_;
	}

	public void setTb_date_(Datetime tb_date_) {
		this.tb_date_ = tb_date_;
	}

	public String getCus_code_() {
		return cus_code_;
	}

	public void setCus_code_(String cus_code_) {
		this.cus_code_ = cus_code_;
	}

	public Integer getStatus_() {
		return status_;
	}

	public void setStatus_(Integer status_) {
		this.status_ = status_;
	}

	public Boolean getFinal_() {
		return final_;
	}

	public void setFinal_(Boolean final_) {
		this.final_ = final_;
	}

	public String getRemark_() {
		return remark_;
	}

	public void setRemark_(String remark_) {
		this.remark_ = remark_;
	}

	public String getUpdate_user_() {
		return update_user_;
	}

	public void setUpdate_user_(String update_user_) {
		this.update_user_ = update_user_;
	}

	public Datetime getUpdate_date_() {
		return update_date_;
	}

	public void setUpdate_date_(Datetime update_date_) {
		this.update_date_ = update_date_;
	}

	public String getApp_user_() {
		return app_user_;
	}

	public void setApp_user_(String app_user_) {
		this.app_user_ = app_user_;
	}

	public Datetime getApp_date_() {
		return app_date_;
	}

	public void setApp_date_(Datetime app_date_) {
		this.app_date_ = app_date_;
	}

}
