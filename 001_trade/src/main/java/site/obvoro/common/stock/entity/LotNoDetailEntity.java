/*
 * Maps the t_lotno_detail table of lot-number movements. Each row records a quantity of one part's
 * lot moving in or out through a document, with the document date, warehouse, a second quantity, a
 * final flag and a production date. The entity key combines corporation, part, lot, document
 * number and source number, so one lot can have a row for each document and source pair.
 */
package site.obvoro.common.stock.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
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
 * 批号异动明细
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "PartCode_", "LotNo_", "TBNo_", "SrcNo_"}, corpNo = true)
@Table(name = "t_lotno_detail")
@SqlServer(type = SqlServerType.Mysql)
public class LotNoDetailEntity extends CustomEntity {

    // Generated id, separate from the five-column entity key.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "CorpNo_", length = 20)
    private String CorpNo_;

    @Column(name = "PartCode_", length = 20)
    private String PartCode_;

    @Column(name = "LotNo_", length = 20)
    private String LotNo_;

    @Column(name = "TBNo_", length = 20)
    private String TBNo_;

    @Column(name = "SrcNo_", length = 20)
    private String SrcNo_;

    // Decimal column with 18 digits, four of them after the point, so a value such as 12.34567
    // cannot be stored exactly.
    @Column(name = "Num_", precision = 18, scale = 4)
    private Double Num_;

    // Declared as a SQL date, so only the day is stored, with no time of day.
    @Column(name = "TBDate_", columnDefinition = "date")
    private FastDate TBDate_;

    // Direction of the movement, given as one of the two LotNoTypeEnum constants.
    @Column(name = "Type_")
    private LotNoTypeEnum Type_;

    // Quantity with the same 18,4 precision as Num_. Nothing in this class links the two values.
    @Column(name = "UsedNum_", precision = 18, scale = 4)
    private Double UsedNum_;

    @Column(name = "CWCode_", length = 30)
    private String CWCode_;

    // A boxed Boolean, so an unset flag stays null rather than false. Unboxing it in a condition
    // throws NullPointerException.
    @Column(name = "Final_")
    private Boolean Final_;

    // The column carries the Chinese label for production date while the Java field is MakeDate_.
    // Mapping code must use the column name.
    @Column(name = "生产日期", columnDefinition = "date")
    private FastDate MakeDate_;

    // Two constants, 入库 for stock in and 出库 for stock out. Any code that compares or builds them
    // must use these exact names.
    public enum LotNoTypeEnum {
        入库, 出库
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

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public String getLotNo_() {
        return LotNo_;
    }

    public void setLotNo_(String LotNo_) {
        this.LotNo_ = LotNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public String getSrcNo_() {
        return SrcNo_;
    }

    public void setSrcNo_(String SrcNo_) {
        this.SrcNo_ = SrcNo_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public FastDate getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(FastDate TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public LotNoTypeEnum getType_() {
        return Type_;
    }

    public void setType_(LotNoTypeEnum Type_) {
        this.Type_ = Type_;
    }

    public Double getUsedNum_() {
        return UsedNum_;
    }

    public void setUsedNum_(Double UsedNum_) {
        this.UsedNum_ = UsedNum_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public FastDate getMakeDate_() {
        return MakeDate_;
    }

    public void setMakeDate_(FastDate MakeDate_) {
        this.MakeDate_ = MakeDate_;
    }
}
