/*
 * Maps the MySQL table tranfob, the detail lines of a forecast order (described as 预测订单-单身), with
 * one row per line number it_ within an order. Each line carries a part code with its name,
 * specification, unit and warehouse, forecast quantities for three periods, and the stock on hand.
 * Unlike the other entities here it has no audit columns; both hooks only force corp_no_ to the
 * handle's company.
 */
package site.obvoro.trade.entity;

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

@Component
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Entity
@Table(name = "tranfob", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
    @Index(name = "corp_tbno_it", columnList = "corp_no_,tb_no_,it_", unique = true),
    @Index(name = "corp_tbno_part", columnList = "corp_no_,tb_no_,part_code_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("预测订单-单身")
public class TranFOBEntity extends CustomEntity {
    // Same text as the Table annotation's name; keep the two in step.
    public static final String TABLE = "tranfob";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "订单单号", length = 20, nullable = false)
    private String tb_no_;

    // Together with company and order number, this line number identifies the row.
    @Column(name = "单序", length = 11, nullable = false)
    private Integer it_;

    @Column(name = "料号", length = 18, nullable = false)
    private String part_code_;

    @Column(name = "品名", length = 100, nullable = false)
    private String desc_;

    @Column(name = "规格", length = 200, nullable = false)
    private String spec_;

    @Column(name = "单位", length = 4, nullable = false)
    private String unit_;

    @Column(name = "仓别", length = 10, nullable = false)
    private String cw_code_;

    // By their column names, num_, next_num_ and nnext_num_ are the forecast for the order's
    // period, the next month and the month after. All three use scale 4 and are declared non-null,
    // so each line needs a value for each one, zero included.
    @Column(name = "预测数量", precision = 18, scale = 4, nullable = false)
    private Double num_;

    @Column(name = "下月预测数量", precision = 18, scale = 4, nullable = false)
    private Double next_num_;

    @Column(name = "下下月预测数量", precision = 18, scale = 4, nullable = false)
    private Double nnext_num_;

    @Column(name = "仓存量", precision = 18, scale = 4, nullable = false)
    private Double cur_stock_;

    // Unlike final_ in TmaterialsEntity, this column has no Describe default while still being
    // declared non-null, so nothing in this class supplies a value.
    @Column(name = "确认否", length = 1, nullable = false)
    private Boolean final_;

    // Declared non-null, unlike the nullable remark_ in OrderChangeH.
    @Column(name = "备注", length = 100, nullable = false)
    private String remark_;

    // Marked with javax.persistence @Version as the row's version counter; the hooks below leave
    // it alone.
    @Column(name = "版本号", length = 11, nullable = false)
    @Version
    private Integer version_;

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

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getDesc_() {
        return desc_;
    }

    public void setDesc_(String desc_) {
        this.desc_ = desc_;
    }

    public String getSpec_() {
        return spec_;
    }

    public void setSpec_(String spec_) {
        this.spec_ = spec_;
    }

    public String getUnit_() {
        return unit_;
    }

    public void setUnit_(String unit_) {
        this.unit_ = unit_;
    }

    public String getCw_code_() {
        return cw_code_;
    }

    public void setCw_code_(String cw_code_) {
        this.cw_code_ = cw_code_;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public Double getNext_num_() {
        return next_num_;
    }

    public void setNext_num_(Double next_num_) {
        this.next_num_ = next_num_;
    }

    public Double getNnext_num_() {
        return nnext_num_;
    }

    public void setNnext_num_(Double nnext_num_) {
        this.nnext_num_ = nnext_num_;
    }

    public Double getCur_stock_() {
        return cur_stock_;
    }

    public void setCur_stock_(Double cur_stock_) {
        this.cur_stock_ = cur_stock_;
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

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }

    // Only the company code is forced from the handle, because this table has no creator or
    // updater columns to stamp.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCorp_no_(handle.getCorpNo());
    }

    // Resets corp_no_ on update as well, so a line cannot be saved under a company other than the
    // handle's.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        setCorp_no_(handle.getCorpNo());
    }

}
