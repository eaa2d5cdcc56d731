/*
 * Maps t_production_work_order, a work order identified by corp_no_ and tb_no_, with plain
 * customer and product columns plus six text columns that hold JSON. The JSON columns are kept as
 * raw strings in the fields and reach callers only as DataRow, through getters that parse on each
 * read and setters that serialize on write. A getter returns a fresh DataRow each time, so a
 * change made to it is stored only after it is passed back to the matching setter.
 */
package site.obvoro.common.trade.entity;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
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
 * 生产工作单
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "tb_no_"}, corpNo = true)
@Table(name = "t_production_work_order")
@SqlServer(type = SqlServerType.Mysql)
public class ProductionWorkOrderEntity extends CustomEntity {

    // The id is generated on insert, so a new entity leaves it null.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "corp_no_", length = 20)
    private String corp_no_;

    @Column(name = "tb_no_", length = 20)
    private String tb_no_;

    // status_ is a nullable Integer, and this class sets no range on it.
    @Column(name = "status_")
    private Integer status_;

    // Both dates map to datetime columns and are held as Datetime, so the time of day is kept.
    @Column(name = "tb_date_", columnDefinition = "datetime")
    private Datetime tb_date_;

    @Column(name = "receive_date_", columnDefinition = "datetime")
    private Datetime receive_date_;

    @Column(name = "method_", length = 30)
    private String method_;

    @Column(name = "cus_code_", length = 30)
    private String cus_code_;

    // size_ and num_ use precision 18 and scale 4, so four decimal places are kept.
    @Column(name = "size_", precision = 18, scale = 4)
    private Double size_;

    @Column(name = "cus_model_", length = 30)
    private String cus_model_;

    @Column(name = "model_", length = 30)
    private String model_;

    @Column(name = "num_", precision = 18, scale = 4)
    private Double num_;

    @Column(name = "cus_brand_", length = 30)
    private String cus_brand_;

    @Column(name = "spec_", length = 30)
    private String spec_;

    @Column(name = "country_", length = 30)
    private String country_;

    // remark_ allows 30 characters, the same cap as the other plain text columns, while the JSON
    // columns below are declared as text.
    @Column(name = "remark_", length = 30)
    private String remark_;

    @Column(name = "screen_", length = 30)
    private String screen_;

    /**
     * 规格要求（以 JSON 存于 spec_require_），其栏位即 规格要求 的各项
     */
    public static class SpecRequireEntity {
        private String sr_authentication_;
        private String sr_safety_;
        private String sr_li_yin_;
        private String sr_power_line_;
        private String sr_ccd_;
        private String sr_dolby_;
        private String sr_certificate_;
        private String sr_horn_;
        private String sr_image_text_;
        private String sr_language_;
    }

    /**
     * 功能接口（以 JSON 存于 function_interface_），其栏位即 功能接口 的各项
     */
    public static class FunctionInterfaceEntity {
        private String fi_tv_;
        private String fi_other_;
        private String fi_mainboard_solution_;
        private String fi_ohter_requirement_;
    }

    /**
     * 智能硬件（以 JSON 存于 smart_hardware_），其栏位即 智能硬件 的各项
     */
    public static class SmartHardwareEntity {
        private String sh_ddr_;
        private String sh_flash_;
        private String sh_android_version_;
    }

    /**
     * 外观（以 JSON 存于 exterior_），其栏位即 外观 的各项
     */
    public static class ExteriorEntity {
        private String e_color_require_;
        private String e_surface_shell_;
        private String e_rear_shell_;
        private String e_pedestal_;
        private String e_logo_;
        private String e_button_;
        private String e_cus_logo_style_;
    }

    /**
     * 美工附件（以 JSON 存于 art_attach_），其栏位即 美工附件 的各项
     */
    public static class ArtAttachEntity {
        private String aa_rear_nameplate_;
        private String aa_warranty_card_;
        private String aa_instruction_;
        private String aa_remote_control_;
        private String aa_function_sticker_;
        private String aa_surface_shell_logo_;
        private String aa_battery_;
        private String aa_serial_number_;
    }

    /**
     * 包装要求（以 JSON 存于 packaging_requirement_），其栏位即 包装要求 的各项
     */
    public static class PackagingRequirementEntity {
        private String pr_outer_box_;
        private String pr_inner_box_;
        private String pr_foam_;
        private String pr_packing_;
        private String pr_other_requirement_;
    }

    // Each JSON field maps to a column with a Chinese name rather than the field's own name, so
    // SQL written against this table must use those column names.
    @Column(name = "规格要求", columnDefinition = "text")
    private String spec_require_;

    @Column(name = "功能接口", columnDefinition = "text")
    private String function_interface_;

    @Column(name = "智能硬件", columnDefinition = "text")
    private String smart_hardware_;

    @Column(name = "外观", columnDefinition = "text")
    private String exterior_;

    @Column(name = "美工附件", columnDefinition = "text")
    private String art_attach_;

    @Column(name = "包装要求", columnDefinition = "text")
    private String packaging_requirement_;

    // Null or empty text becomes "{}", so a new work order yields an empty DataRow instead of a
    // parse failure; stored JSON is parsed into a new DataRow on every call.
    public DataRow getSpec_require_() {
        return new DataRow().setJson(spec_require_ == null || spec_require_.isEmpty() ? "{}" : spec_require_);
    }

    // Stores the row's json() text; passing null throws NullPointerException, because json() is
    // called on it.
    public void setSpec_require_(DataRow spec_require_) {
        this.spec_require_ = spec_require_.json();
    }

    // Follows the same rule as the spec getter: missing text reads as an empty row, and each call
    // parses again, so two calls return separate objects.
    public DataRow getFunction_interface_() {
        return new DataRow().setJson(function_interface_ == null || function_interface_.isEmpty() ? "{}" : function_interface_);
    }

    // Replaces the whole stored JSON, so keys missing from the passed row are lost; to change one
    // key, start from the row the getter returns.
    public void setFunction_interface_(DataRow function_interface_) {
        this.function_interface_ = function_interface_.json();
    }

    // Reads smart_hardware_ the same way: an empty string and null both give an empty DataRow.
    public DataRow getSmart_hardware_() {
        return new DataRow().setJson(smart_hardware_ == null || smart_hardware_.isEmpty() ? "{}" : smart_hardware_);
    }

    // Overwrites smart_hardware_ with the row's JSON in a single step.
    public void setSmart_hardware_(DataRow smart_hardware_) {
        this.smart_hardware_ = smart_hardware_.json();
    }

    // To change one exterior item, get this row, set the key, then pass the row to setExterior_;
    // skipping the setter leaves the stored text as it was.
    public DataRow getExterior_() {
        return new DataRow().setJson(exterior_ == null || exterior_.isEmpty() ? "{}" : exterior_);
    }

    // Only the serialized text is kept, not the DataRow itself, so later edits to the passed row
    // have no effect on the stored value.
    public void setExterior_(DataRow exterior_) {
        this.exterior_ = exterior_.json();
    }

    // Parses art_attach_, and falls back to an empty row when the column is null or empty.
    public DataRow getArt_attach_() {
        return new DataRow().setJson(art_attach_ == null || art_attach_.isEmpty() ? "{}" : art_attach_);
    }

    // Stores the full JSON for art_attach_, replacing whatever was there.
    public void setArt_attach_(DataRow art_attach_) {
        this.art_attach_ = art_attach_.json();
    }

    // Parses packaging_requirement_ on each call, with "{}" standing in for missing text.
    public DataRow getPackaging_requirement_() {
        return new DataRow().setJson(packaging_requirement_ == null || packaging_requirement_.isEmpty() ? "{}" : packaging_requirement_);
    }

    // Writes the row's JSON to packaging_requirement_; a null argument throws
    // NullPointerException.
    public void setPackaging_requirement_(DataRow packaging_requirement_) {
        this.packaging_requirement_ = packaging_requirement_.json();
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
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

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public Datetime getReceive_date_() {
        return receive_date_;
    }

    public void setReceive_date_(Datetime receive_date_) {
        this.receive_date_ = receive_date_;
    }

    public String getMethod_() {
        return method_;
    }

    public void setMethod_(String method_) {
        this.method_ = method_;
    }

    public String getCus_code_() {
        return cus_code_;
    }

    public void setCus_code_(String cus_code_) {
        this.cus_code_ = cus_code_;
    }

    public Double getSize_() {
        return size_;
    }

    public void setSize_(Double size_) {
        this.size_ = size_;
    }

    public String getCus_model_() {
        return cus_model_;
    }

    public void setCus_model_(String cus_model_) {
        this.cus_model_ = cus_model_;
    }

    public String getModel_() {
        return model_;
    }

    public void setModel_(String model_) {
        this.model_ = model_;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public String getCus_brand_() {
        return cus_brand_;
    }

    public void setCus_brand_(String cus_brand_) {
        this.cus_brand_ = cus_brand_;
    }

    public String getSpec_() {
        return spec_;
    }

    public void setSpec_(String spec_) {
        this.spec_ = spec_;
    }

    public String getCountry_() {
        return country_;
    }

    public void setCountry_(String country_) {
        this.country_ = country_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getScreen_() {
        return screen_;
    }

    public void setScreen_(String screen_) {
        this.screen_ = screen_;
    }
}
