/*
 * Provides the service calls for a production evaluation order: listing, creating, reading,
 * editing and moving an order between statuses. Each call reads its input fields from a DataRow
 * and reads or writes a ProductionWorkOrderEntity through EntityQuery or EntityOne. The six
 * requirement groups are split out of the flat input into their own DataRows on write, and merged
 * back into the flat output row on read. Status is shared by all the calls: 0 is draft, 1 is in
 * effect, -1 is voided and 2 is waiting for approval. The status-changing paths also call the
 * workflow and history services.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.util.Set;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.entity.ProductionWorkOrderEntity;
import site.obvoro.mis.other.HistoryLevel;

@Component
public class SvrProductionWorkOrder implements IService {

    /**
     * Standalone entry point that only hands this class to ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrProductionWorkOrder.class);
    }

    // 查询所有生产评估单
    @DataValidates({
            @DataValidate(value = "start_date_", name = "起始日期"),
            @DataValidate(value = "end_date_", name = "截止日期")
    })
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // Returns one output row per order whose tb_date_ falls in the requested date range,
        // optionally narrowed by status and by a free-text match. searchText is read once outside
        // the query lambda, so the lambda reuses the same value for every like clause.
        String searchText = headIn.getString("search_text_");

        Set<ProductionWorkOrderEntity> values = EntityQuery.findMany(handle, ProductionWorkOrderEntity.class, condition -> {
            // The range spans whole days: start_date_ is moved to its day start and end_date_ to
            // its day end, so an order dated late on the end day is still included.
            condition.between("tb_date_", headIn.getDatetime("start_date_").toDayStart(), headIn.getDatetime("end_date_").toDayEnd());
            if (headIn.hasValue("status_")) {
                int status = headIn.getInt("status_");
                // Status -2 is a filter code rather than a stored status: "greater than -1" keeps
                // drafts (0), effective orders (1) and pending orders (2) and drops only voided
                // ones (-1). Any other supplied value must match exactly.
                if (status == -2) {
                    condition.gt("status_", -1);
                } else {
                    condition.eq("status_", status);
                }
            }
            if (headIn.hasValue("search_text_")) {
                // The AND().or() chain adds one group that matches when any listed column is like
                // the text. The group covers the order number, the descriptive columns and the six
                // requirement-group columns.
                condition.AND().or().
                        like("tb_no_", searchText, SqlWhere.LinkOptionEnum.All).
                        like("method_", searchText, SqlWhere.LinkOptionEnum.All).
                        like("cus_code_", searchText, SqlWhere.LinkOptionEnum.All).
                        like("cus_model_", searchText, SqlWhere.LinkOptionEnum.All).
                        like("model_", searchText, SqlWhere.LinkOptionEnum.All).
                        like("cus_brand_", searchText, SqlWhere.LinkOptionEnum.All).
                        like("spec_", searchText, SqlWhere.LinkOptionEnum.All).
                        like("country_", searchText, SqlWhere.LinkOptionEnum.All).
                        like("remark_", searchText, SqlWhere.LinkOptionEnum.All).
                        like("screen_", searchText, SqlWhere.LinkOptionEnum.All).
                        like("master_", searchText, SqlWhere.LinkOptionEnum.All).
                        like("spec_require_", searchText, SqlWhere.LinkOptionEnum.All).
                        like("function_interface_", searchText, SqlWhere.LinkOptionEnum.All).
                        like("smart_hardware_", searchText, SqlWhere.LinkOptionEnum.All).
                        like("exterior_", searchText, SqlWhere.LinkOptionEnum.All).
                        like("art_attach_", searchText, SqlWhere.LinkOptionEnum.All).
                        like("packaging_requirement_", searchText, SqlWhere.LinkOptionEnum.All);
            }
        });

        DataSet dataOut = new DataSet();
        // Each entity becomes one row in the output. Its scalar fields are copied one by one, and
        // the requirement groups are flattened below.
        for (ProductionWorkOrderEntity value : values) {
            dataOut.append();
            dataOut.setValue("tb_no_", value.getTb_no_());
            dataOut.setValue("status_", value.getStatus_());
            dataOut.setValue("tb_date_", value.getTb_date_());
            dataOut.setValue("receive_date_", value.getReceive_date_());
            dataOut.setValue("method_", value.getMethod_());
            dataOut.setValue("cus_code_", value.getCus_code_());
            dataOut.setValue("size_", value.getSize_());
            dataOut.setValue("cus_model_", value.getCus_model_());
            dataOut.setValue("model_", value.getModel_());
            dataOut.setValue("num_", value.getNum_());
            dataOut.setValue("cus_brand_", value.getCus_brand_());
            dataOut.setValue("spec_", value.getSpec_());
            dataOut.setValue("country_", value.getCountry_());
            dataOut.setValue("remark_", value.getRemark_());
            dataOut.setValue("screen_", value.getScreen_());
            // Each stored requirement group is a DataRow, and copyValues spreads its fields into
            // the current output row as top-level columns. Callers therefore see the group fields
            // directly rather than nested.
            dataOut.current().copyValues(value.getSpec_require_());
            dataOut.current().copyValues(value.getFunction_interface_());
            dataOut.current().copyValues(value.getSmart_hardware_());
            dataOut.current().copyValues(value.getExterior_());
            dataOut.current().copyValues(value.getArt_attach_());
            dataOut.current().copyValues(value.getPackaging_requirement_());
            // Only orders waiting for approval (status 2) get a check_record column. It holds the
            // audit trail fetched from the workflow service, so rows in other statuses have no
            // such value.
            if (value.getStatus_() == 2) {
                ServiceSign workFlow = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle, DataRow.of("TBNo_", value.getTb_no_(), "data", ""));
                String result = workFlow.getHeadOutElseThrow().getString("result");
                // Line breaks in the audit result are replaced by non-breaking spaces, so the
                // record renders as a single line.
                dataOut.setValue("check_record", result.replace("<br>", "&nbsp;"));
            }
        }
        return dataOut.setOk();
    }

    /**
     * 新增生产评估单
     *
     * @param handle  IHandle
     * @param headIn  DataRow
     * @throws DataException
     */
    public DataSet append(IHandle handle, DataRow headIn) throws DataException {
        // 单据号
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.PWO);

        //验证单号是否存在
        var one = EntityOne.open(handle, ProductionWorkOrderEntity.class, new String[]{tbNo})
                .isPresentThrow(() -> new DataQueryException("单据编号 %s 已存在", tbNo));

        // Each requirement group is built by copying from the flat input only the fields that the
        // matching nested entity class declares. The same split is repeated in modify, so both
        // paths store identical group shapes.
        DataRow specRequire = new DataRow();
        specRequire.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.SpecRequireEntity.class));
        DataRow functionInterface = new DataRow();
        functionInterface.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.FunctionInterfaceEntity.class));
        DataRow smartHardware = new DataRow();
        smartHardware.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.SmartHardwareEntity.class));
        DataRow exterior = new DataRow();
        exterior.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.ExteriorEntity.class));
        DataRow artAttach = new DataRow();
        artAttach.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.ArtAttachEntity.class));
        DataRow packagingRequirement = new DataRow();
        packagingRequirement.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.PackagingRequirementEntity.class));

        // 向数据库新增一个生产评估单
        one.orElseInsert(entity -> {
                    // The number comes from BuildTBNo with type PWO and has just been checked as
                    // unused. If it already existed, isPresentThrow above would have aborted
                    // before any insert.
                    entity.setTb_no_(tbNo);
                    // The order date is always the creation day. Unlike modify, append ignores any
                    // tb_date_ in the input.
                    entity.setTb_date_(new FastDate());
                    entity.setReceive_date_(headIn.getDatetime("receive_date_"));
                    entity.setMethod_(headIn.getString("method_"));
                    entity.setCus_code_(headIn.getString("cus_code_"));
                    entity.setSize_(headIn.getDouble("size_"));
                    entity.setCus_model_(headIn.getString("cus_model_"));
                    entity.setModel_(headIn.getString("model_"));
                    entity.setNum_(headIn.getDouble("num_"));
                    entity.setCus_brand_(headIn.getString("cus_brand_"));
                    entity.setSpec_(headIn.getString("spec_"));
                    entity.setCountry_(headIn.getString("country_"));
                    entity.setRemark_(headIn.getString("remark_"));
                    entity.setScreen_(headIn.getString("screen_"));
                    entity.setSpec_require_(specRequire);
                    entity.setFunction_interface_(functionInterface);
                    entity.setSmart_hardware_(smartHardware);
                    entity.setExterior_(exterior);
                    entity.setArt_attach_(artAttach);
                    entity.setPackaging_requirement_(packagingRequirement);
                    // New orders always start as drafts (status 0). They must go through
                    // updateStatus to become effective or voided.
                    entity.setStatus_(0);
                });

        DataSet dataOut = new DataSet();
        // The generated order number is returned in the head, because the caller cannot know it in
        // advance.
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }

    /**
     * 下载生产评估单
     *
     * @param handle  IHandle
     * @param headIn  DataRow
     * @throws DataException
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet download(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");

        // A missing order number produces a DataQueryException with the number in the message,
        // rather than an empty result.
        ProductionWorkOrderEntity entity = EntityQuery.findOne(handle, ProductionWorkOrderEntity.class, tbNo)
                .orElseThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));

        DataSet dataOut = new DataSet();
        DataRow headOut = dataOut.head();
        headOut.setValue("tb_no_", entity.getTb_no_());
        // The status is written under both "Status_" and "status_", so readers using either key
        // get the same value.
        headOut.setValue("Status_", entity.getStatus_());
        headOut.setValue("status_", entity.getStatus_());
        headOut.setValue("tb_date_", entity.getTb_date_());
        headOut.setValue("receive_date_", entity.getReceive_date_());
        headOut.setValue("method_", entity.getMethod_());
        headOut.setValue("cus_code_", entity.getCus_code_());
        headOut.setValue("size_", entity.getSize_());
        headOut.setValue("cus_model_", entity.getCus_model_());
        headOut.setValue("model_", entity.getModel_());
        headOut.setValue("num_", entity.getNum_());
        headOut.setValue("cus_brand_", entity.getCus_brand_());
        headOut.setValue("spec_", entity.getSpec_());
        headOut.setValue("country_", entity.getCountry_());
        headOut.setValue("remark_", entity.getRemark_());
        headOut.setValue("screen_", entity.getScreen_());
        // The stored requirement groups are flattened into the head in the same way as in search,
        // so the output mirrors the flat input layout used by append and modify.
        headOut.copyValues(entity.getSpec_require_());
        headOut.copyValues(entity.getFunction_interface_());
        headOut.copyValues(entity.getSmart_hardware_());
        headOut.copyValues(entity.getExterior_());
        headOut.copyValues(entity.getArt_attach_());
        headOut.copyValues(entity.getPackaging_requirement_());

        return dataOut.setOk();
    }

    /**
     * 撤销生产评估单
     *
     * @param handle  IHandle
     * @param headIn  DataRow
     * @throws DataException
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowHB(IHandle handle, DataRow headIn) throws DataException {
        // Returns the order to draft unless it is already in effect. It returns true on success
        // and throws otherwise.
        String tbNo = headIn.getString("tb_no_");
        // WorkflowConfig.updateFlowH_B is called with the number before the order is loaded or its
        // status is checked. So it runs even when the checks below then throw.
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        var one = EntityOne.open(handle, ProductionWorkOrderEntity.class, tbNo).
                isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));

        ProductionWorkOrderEntity entity = one.get();
        // Only status 1 blocks this call. Every other status, including -1 and 2, is reset to 0.
        if (entity.getStatus_() == 1) {
            throw new DataQueryException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        } else {
            //将状态恢复成草稿
            one.update(dbEntity -> dbEntity.setStatus_(0));
        }
        return true;
    }

    /**
     * 更新生产评估单状态
     *
     * @param handle IHandle
     * @param headIn DataRow
     * @throws DataException DataException
     */
    @DataValidates(
            {
                    @DataValidate(value = "tb_no_", name = "单据编号"),
                    @DataValidate(value = "status_", name = "单据状态")
            }
    )
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException, ServiceException {
        // Dispatches on the requested target status. A request for 2 or any other value fails with
        // IllegalArgumentException, because status 2 is only ever set internally by updateStatus1.
        String tbNo = headIn.getString("tb_no_");
        int status = headIn.getInt("status_");

        DataSet statusDs;
        switch (status) {
            case -1:
                //作废单据状态
                statusDs = this.updateStatus3(handle, tbNo);
                break;
            case 0:
                //撤销单据
                statusDs = this.updateStatus0(handle, tbNo);
                break;
            case 1:
                statusDs = this.updateStatus1(handle, tbNo);
                break;
            default:
                throw new IllegalArgumentException("Unexpected value: " + status);
        }
        return statusDs;
    }

    /**
     * Voids an order. Orders already voided or in effect are refused, so only statuses 0 and 2 can
     * reach -1. Each successful void is written to the one-year history log with the user name and
     * order number.
     */
    private DataSet updateStatus3(IHandle handle, String tbNo) throws DataException {
        var one = EntityOne.open(handle, ProductionWorkOrderEntity.class, tbNo).
                isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));

        ProductionWorkOrderEntity entity = one.get();
        if (entity.getStatus_() == -1) {
            throw new DataValidateException("该单据已经作废，不允许重复作废");
        }

        // 单据已生效，禁止作废
        if (entity.getStatus_() == 1) {
            throw new DataValidateException("该单据已生效，不允许作废");
        }
        DataSet dataOut = new DataSet();

        //单据状态的赋值
        final int status = -1;
        // The lambda needs an effectively final value, hence the final local rather than a
        // reassigned variable.
        one.update(dbEntity -> dbEntity.setStatus_(status));
        var tempStr = String.format("%s 作废了草稿状态的生产评估单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return dataOut.setOk();
    }

    /**
     * Makes an order effective. It refuses orders that are already effective (1) or voided (-1),
     * so it starts from draft 0 or pending 2.
     */
    private DataSet updateStatus1(IHandle handle, String tbNo) throws DataException, ServiceException {
        var one = EntityOne.open(handle, ProductionWorkOrderEntity.class, tbNo).
                isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));

        ProductionWorkOrderEntity entity = one.get();
        if (entity.getStatus_() == 1) {
            throw new DataValidateException("该单据已经生效了，请勿重复生效");
        }
        // 单据已作废，禁止生效
        if (entity.getStatus_() == -1) {
            throw new DataValidateException("该单据已作废，不允许生效");
        }

        // The PWO type is used both to ask whether approval is enabled for this order type and to
        // find the workflow class to run.
        final TBType tb = TBType.PWO;
        DataSet dataOut = new DataSet();
        //判断该单据是否已设置审批流程，若有则执行
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle,
                        DataRow.of("tb", tb.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // When approval is enabled, the configured workflow bean checks the order's current data.
        // If the check fails, the order moves to status 2 and the head gets work_flow_ = true, and
        // nothing is logged. For example, a draft whose check returns false ends at 2 instead of 1
        // and later shows a check_record in search.
        if (workFlowEnabled) {
            String flowClass = WorkflowConfig.getFlowClass(handle, tb);
            WorkflowImpl obj = Application.getBean(handle, flowClass);
            // 未通过流程检查的单据进入审批中状态
            if (!obj.check(new DataRow().loadFromEntity(entity))) {
                one.update(dbEntity -> dbEntity.setStatus_(2));
                dataOut.head().setValue("work_flow_", true);
                return dataOut.setOk();
            }

        }

        //单据状态的赋值
        final int status = 1;
        // Reached when approval is disabled, or when the workflow check passes. The order becomes
        // effective and the change is logged.
        one.update(dbEntity -> dbEntity.setStatus_(status));
        var tempStr = String.format("%s 确认了草稿状态的生产评估单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        return dataOut.setOk();
    }

    /**
     * Reverts an order to draft. It refuses drafts (0) and voided orders (-1), so it starts from 1
     * or 2.
     */
    private DataSet updateStatus0(IHandle handle, String tbNo) throws DataException, ServiceException {
        var one = EntityOne.open(handle, ProductionWorkOrderEntity.class, tbNo).
                isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
        ProductionWorkOrderEntity entity = one.get();
        if (entity.getStatus_() == 0) {
            throw new DataValidateException("不允许重复撤销单据");
        }
        // 单据已作废，禁止撤销
        if (entity.getStatus_() == -1) {
            throw new DataValidateException("该单据已作废，不允许撤销");
        }
        //判断该单据是否已设置审批流程，若有则执行
        final TBType tb = TBType.PWO;
        // When approval is enabled for PWO, WorkflowConfig.updateFlowStatus is called before the
        // status is reset. It is skipped entirely when approval is disabled.
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle,
                        DataRow.of("tb", tb.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(handle, tbNo);
        }

        DataSet dataOut = new DataSet();
        final int status = 0;
        // The history text describes undoing an effective order. It is written the same way when
        // the order started at status 2.
        one.update(n -> n.setStatus_(status));
        var tempStr = String.format("%s 撤消了已生效的生产评估单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return dataOut.setOk();
    }

    /**
     * 修改生产评估单
     *
     * @param handle  IHandle
     * @param headIn  DataRow
     * @throws DataException
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean modify(IHandle handle, DataRow headIn) throws DataException {
        // Overwrites an order's editable fields from the input and returns true. Unlike append, it
        // takes tb_date_ from the input instead of using today.
        String tbNo = headIn.getString("tb_no_");

        var one = EntityOne.open(handle, ProductionWorkOrderEntity.class, tbNo).
                isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
        // Only drafts can be edited. Effective, voided or pending orders are rejected before any
        // field is copied.
        if (one.get().getStatus_() != 0) {
            throw new DataValidateException(String.format("单据 %s 不是草稿状态，不允许修改", tbNo));
        }

        DataRow specRequire = new DataRow();
        specRequire.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.SpecRequireEntity.class));
        DataRow functionInterface = new DataRow();
        functionInterface.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.FunctionInterfaceEntity.class));
        DataRow smartHardware = new DataRow();
        smartHardware.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.SmartHardwareEntity.class));
        DataRow exterior = new DataRow();
        exterior.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.ExteriorEntity.class));
        DataRow artAttach = new DataRow();
        artAttach.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.ArtAttachEntity.class));
        DataRow packagingRequirement = new DataRow();
        packagingRequirement.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.PackagingRequirementEntity.class));

        one.update(entity -> {
            // Every field, including each whole requirement group, is replaced by the value read
            // from the input. A field the caller leaves out is overwritten too, so callers should
            // send the full order as returned by download.
            entity.setTb_date_(headIn.getDatetime("tb_date_"));
            entity.setReceive_date_(headIn.getDatetime("receive_date_"));
            entity.setMethod_(headIn.getString("method_"));
            entity.setCus_code_(headIn.getString("cus_code_"));
            entity.setSize_(headIn.getDouble("size_"));
            entity.setCus_model_(headIn.getString("cus_model_"));
            entity.setModel_(headIn.getString("model_"));
            entity.setNum_(headIn.getDouble("num_"));
            entity.setCus_brand_(headIn.getString("cus_brand_"));
            entity.setSpec_(headIn.getString("spec_"));
            entity.setCountry_(headIn.getString("country_"));
            entity.setRemark_(headIn.getString("remark_"));
            entity.setScreen_(headIn.getString("screen_"));
            entity.setSpec_require_(specRequire);
            entity.setFunction_interface_(functionInterface);
            entity.setSmart_hardware_(smartHardware);
            entity.setExterior_(exterior);
            entity.setArt_attach_(artAttach);
            entity.setPackaging_requirement_(packagingRequirement);
        });
        return true;
    }
}
