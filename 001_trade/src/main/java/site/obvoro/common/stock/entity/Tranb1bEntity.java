/*
 * Maps the TranB1B table, the detail lines of a purchase return document. There is one row per
 * line number It_ within a document TBNo_ of a corporation. Each line holds the part code,
 * quantity, spare quantity, a second quantity with a rate, and original, box and good unit prices
 * with amounts and a discount. All of these are decimals with four places.
 */
package site.obvoro.common.stock.entity;

import cn.cerc.db.core.EntityKey;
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
 * 进货退回单单身
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "TBNo_", "It_"}, corpNo = true)
@Table(name = "TranB1B")
@SqlServer(type = SqlServerType.Mysql)
public class Tranb1bEntity extends CustomEntity {

    // Generated id, separate from the CorpNo_, TBNo_ and It_ entity key.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "CorpNo_", length = 20)
    private String CorpNo_;

    @Column(name = "TBNo_", length = 20)
    private String TBNo_;

    // Line number inside the document. Together with CorpNo_ and TBNo_ it forms the entity key, so
    // two lines of one document should carry different numbers.
    @Column(name = "It_")
    private Integer It_;

    // Amounts are stored as their own columns beside quantity and unit price. Nothing in this
    // class derives one from the others, so code that changes a quantity or price also sets the
    // amounts.
    @Column(name = "OriAmount_", precision = 18, scale = 4)
    private Double OriAmount_;

    @Column(name = "BoxOriAmount_", precision = 18, scale = 4)
    private Double BoxOriAmount_;

    @Column(name = "Num_", precision = 18, scale = 4)
    private Double Num_;

    @Column(name = "OriUP_", precision = 18, scale = 4)
    private Double OriUP_;

    // Spare quantity, kept in its own column next to Num_ with the same 18,4 precision.
    @Column(name = "SpareNum_", precision = 18, scale = 4)
    private Double SpareNum_;

    @Column(name = "GoodUP_", precision = 18, scale = 4)
    private Double GoodUP_;

    // Rate1_ and Num1_ are stored independently of Num_, and no conversion between them happens in
    // this entity.
    @Column(name = "Rate1_", precision = 18, scale = 4)
    private Double Rate1_;

    @Column(name = "Num1_", precision = 18, scale = 4)
    private Double Num1_;

    @Column(name = "BoxOriUP_", precision = 18, scale = 4)
    private Double BoxOriUP_;

    // The part code allows 30 characters, wider than the 20-character CorpNo_ and TBNo_ key
    // columns.
    @Column(name = "PartCode_", length = 30)
    private String PartCode_;

    // Nullable like every numeric field here. A line loaded with no discount returns null from the
    // getter, not 0, so unboxing it needs a null check.
    @Column(name = "Discount_", precision = 18, scale = 4)
    private Double Discount_;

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

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double OriAmount_) {
        this.OriAmount_ = OriAmount_;
    }

    public Double getBoxOriAmount_() {
        return BoxOriAmount_;
    }

    public void setBoxOriAmount_(Double BoxOriAmount_) {
        this.BoxOriAmount_ = BoxOriAmount_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double OriUP_) {
        this.OriUP_ = OriUP_;
    }

    public Double getSpareNum_() {
        return SpareNum_;
    }

    public void setSpareNum_(Double SpareNum_) {
        this.SpareNum_ = SpareNum_;
    }

    public Double getGoodUP_() {
        return GoodUP_;
    }

    public void setGoodUP_(Double GoodUP_) {
        this.GoodUP_ = GoodUP_;
    }

    public Double getRate1_() {
        return Rate1_;
    }

    public void setRate1_(Double Rate1_) {
        this.Rate1_ = Rate1_;
    }

    public Double getNum1_() {
        return Num1_;
    }

    public void setNum1_(Double Num1_) {
        this.Num1_ = Num1_;
    }

    public Double getBoxOriUP_() {
        return BoxOriUP_;
    }

    public void setBoxOriUP_(Double BoxOriUP_) {
        this.BoxOriUP_ = BoxOriUP_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public Double getDiscount_() {
        return Discount_;
    }

    public void setDiscount_(Double Discount_) {
        this.Discount_ = Discount_;
    }
}
