/*
 * Maps the PartInfo table, one row per company and part code. The column names are the Chinese
 * labels of each field. getGoodUP picks one of the stored prices for a customer's price level;
 * everything else is plain getters and setters.
 */
package site.obvoro.common.pdm.entity;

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

import site.obvoro.common.crm.entity.CusInfoEntity.OutUPLevelEnum;

/**
 * 商品资料
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
@Table(name = "PartInfo")
@SqlServer(type = SqlServerType.Mysql)
public class PartinfoEntity extends CustomEntity {

    // The generated row id; EntityKey makes company and part code the business key.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    // The company column is 10 characters here, while part codes and the old code allow 20.
    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    @Column(name = "商品编号", length = 20)
    private String Code_;

    @Column(name = "旧商品编号", length = 20)
    private String OldCode_;

    // Name and specification allow 80 characters each, in the main language and in English.
    @Column(name = "品名", length = 80)
    private String Desc_;

    @Column(name = "规格", length = 80)
    private String Spec_;

    @Column(name = "英文品名", length = 80)
    private String EnDesc_;

    @Column(name = "英文规格", length = 80)
    private String EnSpec_;

    @Column(name = "单位", length = 10)
    private String Unit_;

    @Column(name = "品牌", length = 30)
    private String Brand_;

    // Three levels of classification: major, middle and minor category.
    @Column(name = "大类", length = 30)
    private String Class1_;

    @Column(name = "中类", length = 30)
    private String Class2_;

    @Column(name = "小类", length = 30)
    private String Class3_;

    // Part type is kept as an integer, unlike PartSource_ below which uses an enum.
    @Column(name = "商品类型")
    private Integer Classify_;

    @Column(name = "型号", length = 30)
    private String Marque_;

    @Column(name = "识别码", length = 30)
    private String IDCode_;

    // Barcode and old barcode; the box code and box unit describe the packing level.
    @Column(name = "条码", length = 30)
    private String Barcode_;

    @Column(name = "旧条码", length = 30)
    private String OldBarcode_;

    @Column(name = "包装条码", length = 30)
    private String BoxCode_;

    @Column(name = "包装单位", length = 10)
    private String BoxUnit_;

    // Quantity per box and volume, stored with 4 decimals like the prices.
    @Column(name = "包装量", precision = 18, scale = 4)
    private Double BoxNum_;

    @Column(name = "体积", precision = 18, scale = 4)
    private Double Volume_;

    // Purchase, factory, wholesale, retail, member and cost prices, all nullable. getGoodUP reads
    // only purchase, factory, wholesale and retail.
    @Column(name = "进货价", precision = 18, scale = 4)
    private Double InUP_;

    @Column(name = "出厂价", precision = 18, scale = 4)
    private Double OutUP_;

    @Column(name = "批发价", precision = 18, scale = 4)
    private Double OutUP2_;

    @Column(name = "零售价", precision = 18, scale = 4)
    private Double ListUP_;

    @Column(name = "会员价", precision = 18, scale = 4)
    private Double VipUP_;

    @Column(name = "成本价", precision = 18, scale = 4)
    private Double CostUP_;

    // Price control flag, stored as an integer.
    @Column(name = "价格管控")
    private Integer UPControl_;

    // Warehouse and default warehouse codes, up to 10 characters each.
    @Column(name = "仓别", length = 10)
    private String CWCode_;

    @Column(name = "默认仓别", length = 10)
    private String DefaultCW_;

    // Over-receipt ratio, safety stock and maximum stock, stored with 4 decimals.
    @Column(name = "超收比例", precision = 18, scale = 4)
    private Double OverScale_;

    @Column(name = "安全库存", precision = 18, scale = 4)
    private Double WarnNum_;

    @Column(name = "最高库存", precision = 18, scale = 4)
    private Double MaxStock_;

    // Source of the part as one of the PartSourceEnum values below.
    @Column(name = "商品来源")
    private PartSourceEnum PartSource_;

    @Column(name = "预测计入MRP")
    private Boolean ForecastCountMRP_;

    @Column(name = "启用批号")
    private Boolean UseLotNumber_;

    // Usage state and discount permission are integers rather than booleans.
    @Column(name = "使用状态")
    private Integer Used_;

    @Column(name = "允许打折")
    private Integer AllowDiscount_;

    @Column(name = "备注", length = 200)
    private String Remark_;

    // Part sources: purchased, self-made, outsourced and customer-supplied.
    public enum PartSourceEnum {
        采购件, 自制件, 委外件, 客供件
    }

    /**
     * 按客户的销售价格等级取得商品的标准单价
     */
    public double getGoodUP(OutUPLevelEnum level) {
        Double value;
        // level must not be null, since a switch on a null enum throws NullPointerException.
        switch (level) {
        case OutUP2_:
            value = OutUP2_;
            break;
        case ListUP_:
            value = ListUP_;
            break;
        case InUP_:
            value = InUP_;
            break;
        // Any level other than the three matched above falls back to the factory price OutUP_.
        default:
            value = OutUP_;
        }
        // A missing price yields 0 instead of null, so callers always get a number.
        return value == null ? 0 : value;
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

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public String getOldCode_() {
        return OldCode_;
    }

    public void setOldCode_(String OldCode_) {
        this.OldCode_ = OldCode_;
    }

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String Desc_) {
        this.Desc_ = Desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String Spec_) {
        this.Spec_ = Spec_;
    }

    public String getEnDesc_() {
        return EnDesc_;
    }

    public void setEnDesc_(String EnDesc_) {
        this.EnDesc_ = EnDesc_;
    }

    public String getEnSpec_() {
        return EnSpec_;
    }

    public void setEnSpec_(String EnSpec_) {
        this.EnSpec_ = EnSpec_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    public String getBrand_() {
        return Brand_;
    }

    public void setBrand_(String Brand_) {
        this.Brand_ = Brand_;
    }

    public String getClass1_() {
        return Class1_;
    }

    public void setClass1_(String Class1_) {
        this.Class1_ = Class1_;
    }

    public String getClass2_() {
        return Class2_;
    }

    public void setClass2_(String Class2_) {
        this.Class2_ = Class2_;
    }

    public String getClass3_() {
        return Class3_;
    }

    public void setClass3_(String Class3_) {
        this.Class3_ = Class3_;
    }

    public Integer getClassify_() {
        return Classify_;
    }

    public void setClassify_(Integer Classify_) {
        this.Classify_ = Classify_;
    }

    public String getMarque_() {
        return Marque_;
    }

    public void setMarque_(String Marque_) {
        this.Marque_ = Marque_;
    }

    public String getIDCode_() {
        return IDCode_;
    }

    public void setIDCode_(String IDCode_) {
        this.IDCode_ = IDCode_;
    }

    public String getBarcode_() {
        return Barcode_;
    }

    public void setBarcode_(String Barcode_) {
        this.Barcode_ = Barcode_;
    }

    public String getOldBarcode_() {
        return OldBarcode_;
    }

    public void setOldBarcode_(String OldBarcode_) {
        this.OldBarcode_ = OldBarcode_;
    }

    public String getBoxCode_() {
        return BoxCode_;
    }

    public void setBoxCode_(String BoxCode_) {
        this.BoxCode_ = BoxCode_;
    }

    public String getBoxUnit_() {
        return BoxUnit_;
    }

    public void setBoxUnit_(String BoxUnit_) {
        this.BoxUnit_ = BoxUnit_;
    }

    public Double getBoxNum_() {
        return BoxNum_;
    }

    public void setBoxNum_(Double BoxNum_) {
        this.BoxNum_ = BoxNum_;
    }

    public Double getVolume_() {
        return Volume_;
    }

    public void setVolume_(Double Volume_) {
        this.Volume_ = Volume_;
    }

    public Double getInUP_() {
        return InUP_;
    }

    public void setInUP_(Double InUP_) {
        this.InUP_ = InUP_;
    }

    public Double getOutUP_() {
        return OutUP_;
    }

    public void setOutUP_(Double OutUP_) {
        this.OutUP_ = OutUP_;
    }

    public Double getOutUP2_() {
        return OutUP2_;
    }

    public void setOutUP2_(Double OutUP2_) {
        this.OutUP2_ = OutUP2_;
    }

    public Double getListUP_() {
        return ListUP_;
    }

    public void setListUP_(Double ListUP_) {
        this.ListUP_ = ListUP_;
    }

    public Double getVipUP_() {
        return VipUP_;
    }

    public void setVipUP_(Double VipUP_) {
        this.VipUP_ = VipUP_;
    }

    public Double getCostUP_() {
        return CostUP_;
    }

    public void setCostUP_(Double CostUP_) {
        this.CostUP_ = CostUP_;
    }

    public Integer getUPControl_() {
        return UPControl_;
    }

    public void setUPControl_(Integer UPControl_) {
        this.UPControl_ = UPControl_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public String getDefaultCW_() {
        return DefaultCW_;
    }

    public void setDefaultCW_(String DefaultCW_) {
        this.DefaultCW_ = DefaultCW_;
    }

    public Double getOverScale_() {
        return OverScale_;
    }

    public void setOverScale_(Double OverScale_) {
        this.OverScale_ = OverScale_;
    }

    public Double getWarnNum_() {
        return WarnNum_;
    }

    public void setWarnNum_(Double WarnNum_) {
        this.WarnNum_ = WarnNum_;
    }

    public Double getMaxStock_() {
        return MaxStock_;
    }

    public void setMaxStock_(Double MaxStock_) {
        this.MaxStock_ = MaxStock_;
    }

    public PartSourceEnum getPartSource_() {
        return PartSource_;
    }

    public void setPartSource_(PartSourceEnum PartSource_) {
        this.PartSource_ = PartSource_;
    }

    public Boolean getForecastCountMRP_() {
        return ForecastCountMRP_;
    }

    public void setForecastCountMRP_(Boolean ForecastCountMRP_) {
        this.ForecastCountMRP_ = ForecastCountMRP_;
    }

    public Boolean getUseLotNumber_() {
        return UseLotNumber_;
    }

    public void setUseLotNumber_(Boolean UseLotNumber_) {
        this.UseLotNumber_ = UseLotNumber_;
    }

    public Integer getUsed_() {
        return Used_;
    }

    public void setUsed_(Integer Used_) {
        this.Used_ = Used_;
    }

    public Integer getAllowDiscount_() {
        return AllowDiscount_;
    }

    public void setAllowDiscount_(Integer AllowDiscount_) {
        this.AllowDiscount_ = AllowDiscount_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }
}
