package site.obvoro.trade.entity;

import cn.cerc.db.core.Describe;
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

import org.springframework.stereotype.Component;

/**
 * @Description 物流报价明细实体
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "TBNo_", "It_"}, corpNo = true)
@Table(name = "t_logistics_quote_b", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_", columnList = "CorpNo_,TBNo_,It_", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
public class LogisticsQuoteBEntity extends CustomEntity {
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
     * 单号
     */
    @Column(name = "单号", length = 20, nullable = false)
    private String TBNo_;

    /**
     * 单序
     */
    @Column(name = "单序", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer It_;

    /**
     * 省份
     */
    @Column(name = "省份", length = 30)

    private String Area1_;

    /**
     * 城市
     */
    @Column(name = "城市", length = 30)

    private String Area2_;

    /**
     * 县/区
     */
    @Column(name = "县/区", length = 30)

    private String Area3_;

    /**
     * 单价
     */
    @Column(name = "单价", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")

    private Double OriUP_;

    /**
     * 备注
     */
    @Column(name = "备注", length = 100)

    private String Remark_;

    /**
     * 生效否
     */
    @Column(name = "生效否", length = 1, nullable = false)
    @Describe(def = "b'0'")
    private Boolean Final_;

    // UID_ is marked @GeneratedValue, so callers normally leave it unset when inserting.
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

    // TBNo_ is not nullable and holds at most 20 characters.
    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    // It_ defaults to 0. Two lines with the same CorpNo_ and TBNo_ must differ in It_, or the
    // unique index rejects them.
    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    // Area1_, Area2_ and Area3_ are each nullable and hold at most 30 characters.
    public String getArea1_() {
        return Area1_;
    }

    public void setArea1_(String area1_) {
        Area1_ = area1_;
    }

    public String getArea2_() {
        return Area2_;
    }

    public void setArea2_(String area2_) {
        Area2_ = area2_;
    }

    public String getArea3_() {
        return Area3_;
    }

    public void setArea3_(String area3_) {
        Area3_ = area3_;
    }

    // OriUP_ is not nullable, defaults to 0.0000 and is stored with four decimals, so 12.5 is kept
    // as 12.5000. It is held in a Double, so its value is binary rather than exact decimal.
    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double oriUP_) {
        OriUP_ = oriUP_;
    }

    // Remark_ is nullable and holds at most 100 characters.
    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    // Final_ maps to a one-bit column that is not nullable and defaults to b'0', which is false.
    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }
}
