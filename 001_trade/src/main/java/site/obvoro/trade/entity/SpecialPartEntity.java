/*
 * Maps the MySQL table t_special_part, which records one attention level per part code within a
 * company, as a Spring component on CustomEntity. It has the same layout and hook behaviour as
 * SpecialCusEntity, with a part code in place of the customer code. The unique index on CorpNo_
 * and PartCode_ allows at most one level row per part per company.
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
@EntityKey(fields = { "CorpNo_", "PartCode_" }, corpNo = true)
@Table(name = "t_special_part", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "CorpNo_,PartCode_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
public class SpecialPartEntity extends CustomEntity {

	// The positions 0, 1 and 2 of these constants match the codes listed in the Level_ column
	// name, so their order has to stay as declared.
	public enum SpecialLevelEnum {
		普通, 重要, 极重要
	}

	@Id
	@GeneratedValue
	@Column(name = "主键", length = 11, nullable = false)
	private Integer UID_;

	@Column(name = "公司别", length = 10, nullable = false)
	private String CorpNo_;

	// The 18-character limit matches the part code columns in TmaterialsEntity and TranFOBEntity.
	@Column(name = "商品编号", length = 18, nullable = false)
	private String PartCode_;

	// The default of 0 corresponds to 普通, the first constant.
	@Column(name = "关注等级(0普通1重要2极重要)", length = 11, nullable = false)
	@Describe(def = "0")
	private SpecialLevelEnum Level_;

	@Column(name = "更新人员", length = 10, nullable = false)
	private String UpdateUser_;

	@Column(name = "更新时间", columnDefinition = "datetime", nullable = false)
	private Datetime UpdateDate_;

	@Column(name = "建档人员", length = 10, nullable = false)
	private String AppUser_;

	@Column(name = "建档时间", columnDefinition = "datetime", nullable = false)
	private Datetime AppDate_;

	// After super, the creator and updater are stamped from the handle's user code and new
	// Datetime objects, replacing any values set by the caller.
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		this.setUpdateDate_(new Datetime());
		this.setUpdateUser_(handle.getUserCode());
		this.setAppDate_(new Datetime());
		this.setAppUser_(handle.getUserCode());
	}

	// Only UpdateUser_ and UpdateDate_ change on update; the creator fields keep their insert
	// values.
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

	public String getPartCode_() {
		return PartCode_;
	}

	public void setPartCode_(String partCode_) {
		PartCode_ = partCode_;
	}

	public SpecialLevelEnum getLevel_() {
		return Level_;
	}

	public void setLevel_(SpecialLevelEnum level_) {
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
