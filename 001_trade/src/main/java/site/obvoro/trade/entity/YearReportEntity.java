/*
 * Maps one row of the MySQL table t_year_report, which the class description labels as a yearly
 * statistics table. Each row holds twelve monthly quantities and a total for one object code
 * within one company, year and tb_ value. The four-column entity key matches the unique index
 * Index1_, so the database allows at most one row per company, year, tb_ and obj_code_. Setters
 * return the entity itself so values can be chained. The insert and update hooks stamp the company
 * and audit fields from the current IHandle after the parent hook runs.
 */
package site.obvoro.trade.entity;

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
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * Index1_ enforces the business key in the database, while the non-unique Index2_ on corp_no_ with
 * tb_ serves reads that span every year and object code for one tb_ value.
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "year_", "tb_", "obj_code_"}, corpNo = true)
@Table(name = YearReportEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "corp_no_,year_,tb_,obj_code_", unique = true),
        @Index(name = "Index2_", columnList = "corp_no_,tb_")
})
@SqlServer(type = SqlServerType.Mysql)
@Description("年统计表")
public class YearReportEntity extends CustomEntity {
    public static final String TABLE = "t_year_report";
    // Generated surrogate key; rows are matched by the four-column business key rather than by
    // this value.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;
    // Set from handle.getCorpNo() on insert only; the update hook leaves it unchanged.
    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;
    // Boxed Integer that belongs to the key and is declared not null, so it has to be set before
    // an insert.
    @Column(name = "年份", length = 4, nullable = false)
    private Integer year_;
    // Part of both indexes; this class places no limit on its values beyond a length of 4.
    @Column(name = "公司别", length = 4, nullable = false)
    private String tb_;
    // Last key column; with the other three it picks out a single yearly row.
    @Column(name = "对象代码", length = 18, nullable = false)
    private String obj_code_;
    // The monthly columns num1_ through num12_ and total_num_ omit nullable = false, so unlike the
    // key and audit columns they may be stored as null; each allows 14 integer digits and 4
    // decimals.
    @Column(name = "1月数量", precision = 18, scale = 4)
    private Double num1_;
    @Column(name = "2月数量", precision = 18, scale = 4)
    private Double num2_;
    @Column(name = "3月数量", precision = 18, scale = 4)
    private Double num3_;
    @Column(name = "4月数量", precision = 18, scale = 4)
    private Double num4_;
    @Column(name = "5月数量", precision = 18, scale = 4)
    private Double num5_;
    @Column(name = "6月数量", precision = 18, scale = 4)
    private Double num6_;
    @Column(name = "7月数量", precision = 18, scale = 4)
    private Double num7_;
    @Column(name = "8月数量", precision = 18, scale = 4)
    private Double num8_;
    @Column(name = "9月数量", precision = 18, scale = 4)
    private Double num9_;
    @Column(name = "10月数量", precision = 18, scale = 4)
    private Double num10_;
    @Column(name = "11月数量", precision = 18, scale = 4)
    private Double num11_;
    @Column(name = "12月数量", precision = 18, scale = 4)
    private Double num12_;
    // Nothing in this class derives this from the monthly fields: with num1_ at 3.5, num2_ at 2.0
    // and the rest null, it stays null unless a caller sets it to 5.5.
    @Column(name = "总数量", precision = 18, scale = 4)
    private Double total_num_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;
    @Column(name = "更新人", length = 10, nullable = false)
    private String update_user_;
    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;
    @Column(name = "创建人", length = 10, nullable = false)
    private String create_user_;
    // JPA @Version marks this as the optimistic-lock counter; the hooks never touch it.
    @Version
    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    // Calls the parent hook first, then sets the company and both audit pairs from the handle; the
    // two Datetime objects are built separately, so create_time_ and update_time_ may differ
    // slightly.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        
        setCorp_no_(handle.getCorpNo());
        setCreate_time_(new Datetime());
        setCreate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());
        setUpdate_user_(handle.getUserCode());
    }
    
    // Refreshes only the updater pair; corp_no_, create_time_ and create_user_ keep their inserted
    // values, unlike TranFOHEntity, whose update hook also rewrites the company.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        
        setUpdate_time_(new Datetime());
        setUpdate_user_(handle.getUserCode());
    }

    public Integer getUID_() {
        return UID_;
    }

    // Each setter returns this, so a row can be filled in one chain such as
    // setTb_(code).setObj_code_(obj).setNum1_(2.0).
    public YearReportEntity setUID_(Integer uid) {
        this.UID_ = uid;
        return this;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    // A value set here is replaced by the insert hook with the handle's company number.
    public YearReportEntity setCorp_no_(String corp_no) {
        this.corp_no_ = corp_no;
        return this;
    }

    public Integer getYear_() {
        return year_;
    }

    public YearReportEntity setYear_(Integer year) {
        this.year_ = year;
        return this;
    }

    public String getTb_() {
        return tb_;
    }

    public YearReportEntity setTb_(String tb) {
        this.tb_ = tb;
        return this;
    }

    public String getObj_code_() {
        return obj_code_;
    }

    public YearReportEntity setObj_code_(String obj_code) {
        this.obj_code_ = obj_code;
        return this;
    }

    public Double getNum1_() {
        return num1_;
    }

    public YearReportEntity setNum1_(Double num1) {
        this.num1_ = num1;
        return this;
    }

    public Double getNum2_() {
        return num2_;
    }

    public YearReportEntity setNum2_(Double num2) {
        this.num2_ = num2;
        return this;
    }

    public Double getNum3_() {
        return num3_;
    }

    public YearReportEntity setNum3_(Double num3) {
        this.num3_ = num3;
        return this;
    }

    public Double getNum4_() {
        return num4_;
    }

    public YearReportEntity setNum4_(Double num4) {
        this.num4_ = num4;
        return this;
    }

    public Double getNum5_() {
        return num5_;
    }

    public YearReportEntity setNum5_(Double num5) {
        this.num5_ = num5;
        return this;
    }

    public Double getNum6_() {
        return num6_;
    }

    public YearReportEntity setNum6_(Double num6) {
        this.num6_ = num6;
        return this;
    }

    public Double getNum7_() {
        return num7_;
    }

    public YearReportEntity setNum7_(Double num7) {
        this.num7_ = num7;
        return this;
    }

    public Double getNum8_() {
        return num8_;
    }

    public YearReportEntity setNum8_(Double num8) {
        this.num8_ = num8;
        return this;
    }

    public Double getNum9_() {
        return num9_;
    }

    public YearReportEntity setNum9_(Double num9) {
        this.num9_ = num9;
        return this;
    }

    public Double getNum10_() {
        return num10_;
    }

    public YearReportEntity setNum10_(Double num10) {
        this.num10_ = num10;
        return this;
    }

    public Double getNum11_() {
        return num11_;
    }

    public YearReportEntity setNum11_(Double num11) {
        this.num11_ = num11;
        return this;
    }

    public Double getNum12_() {
        return num12_;
    }

    public YearReportEntity setNum12_(Double num12) {
        this.num12_ = num12;
        return this;
    }

    public Double getTotal_num_() {
        return total_num_;
    }

    // Stored exactly as given; a change to a monthly field does not update it.
    public YearReportEntity setTotal_num_(Double total_num) {
        this.total_num_ = total_num;
        return this;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    // Overwritten by both hooks, so a value given here lasts only until the next insert or update
    // hook runs.
    public YearReportEntity setUpdate_time_(Datetime update_time) {
        this.update_time_ = update_time;
        return this;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public YearReportEntity setUpdate_user_(String update_user) {
        this.update_user_ = update_user;
        return this;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    // Overwritten on insert only; later updates keep the insertion value.
    public YearReportEntity setCreate_time_(Datetime create_time) {
        this.create_time_ = create_time;
        return this;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public YearReportEntity setCreate_user_(String create_user) {
        this.create_user_ = create_user;
        return this;
    }

    public Integer getVersion_() {
        return version_;
    }

    // Neither hook changes this field; the @Version annotation above is what marks it as the
    // version counter.
    public YearReportEntity setVersion_(Integer version) {
        this.version_ = version;
        return this;
    }
}
