/*
 * Maps the MySQL table t_special_cus, which holds one attention level per customer code within a
 * company, as a Spring component on CustomEntity. The insert and update hooks stamp the creator
 * and updater columns from the handle. The unique index on CorpNo_ and CusCode_ keeps at most one
 * row per customer per company.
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

@Component
@Entity
@EntityKey(fields = { "CorpNo_", "CusCode_" }, corpNo = true)
@Table(name = "t_special_cus", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "CorpNo_,CusCode_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
public class SpecialCusEntity extends CustomEntity {

	// Declaration order gives 普通, 重要 and 极重要 the positions 0, 1 and 2 that the Level_ column name
	// lists, so inserting or reordering constants would break that correspondence.
	public enum CusLevelEnum {
		普通, 重要, 极重要
	}

	@Id
	@GeneratedValue
	@Column(name = "主键", length = 11, nullable = false)
	private Integer UID_;

	@Column(name = "公司别", length = 10, nullable = false)
	private String CorpNo_;

	@Column(name = "客户代码", length = 10, nullable = false)
	private String CusCode_;

	// The Describe default of 0 lines up with the first constant, 普通.
	@Column(name = "关注等级(0普通1重要2极重要)", length = 11, nullable = false)
	@Describe(def = "0")
	private CusLevelEnum Level_;

	@Column(name = "更新人员", length = 10, nullable = false)
	private String UpdateUser_;

	@Column(name = "更新时间", columnDefinition = "datetime", nullable = false)
	private Datetime UpdateDate_;

	@Column(name = "建档人员", length = 10, nullable = false)
	private String AppUser_;

	@Column(name = "建档时间", columnDefinition = "datetime", nullable = false)
	private Datetime AppDate_;

	// super runs first; after it, both the creator and updater fields are set from
	// handle.getUserCode() and separate new Datetime objects, overriding any values the caller
	// set.
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		this.setUpdateDate_(new Datetime());
		this.setUpdateUser_(handle.getUserCode());
		this.setAppDate_(new Datetime());
		this.setAppUser_(handle.getUserCode());
	}

	// Refreshes only the updater pair; AppUser_ and AppDate_ stay as written at insert.
	@Override
	public void onUpdatePost(IHandle handle) {
		super.onUpdatePost(handle);
		this.setUpdateDate_(new Datetime());
		this.setUpdateUser_(handle.getUserCode());
	}

	public Integer getUID_() {
		return UID_;
	}

	public void setUID_(Integer uID_) {
		UID_ = uID_;
	}

	public String getCorpNo_() {
		return CorpNo_;
	}

	public void setCorpNo_(String corpNo_) {
		CorpNo_ = corpNo_;
	}

	public String getCusCode_() {
		return CusCode_;
	}

	public void setCusCode_(String cusCode_) {
		CusCode_ = cusCode_;
	}

	public CusLevelEnum getLevel_() {
		return Level_;
	}

	public void setLevel_(CusLevelEnum level_) {
		Level_ = level_;
	}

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
