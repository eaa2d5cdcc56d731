/*
 * Serves the production evaluation sheet: a filtered list, a create form, a detail page for
 * editing, status changes and workflow sign-off, a JSON save endpoint and a sign-off record view.
 * Data flows from request fields into TradeServices calls, and the service results drive what each
 * page renders. User-scoped MemoryBuffers carry one-shot messages across redirects. The list page
 * reads key "FrmProductionWorkOrder", while create, detail and sign-off share key
 * "FrmProductionWorkOrder.modify"; a message is shown once and then cleared. The detail page
 * builds its sign-off form with hidden fields named exactly as check() reads them, and its record
 * link opens showFlowRecord in a dialog.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes Spring create a fresh instance each time the bean is requested, so
 * per-request state such as the request and page objects is not shared between users.
 */
@Webform(module = "Pdm", name = "生产评估单", group = MenuGroupEnum.定制菜单)
@Permission("make.base.data")
@Component
@Scope("prototype")
@LastModified(name = "张伟", date = "2024-04-16")
public class FrmProductionWorkOrder extends CustomForm {
    /**
     * Builds the list page: a search form with defaults, then a call to the search service with
     * the form's row, then a grid laid out differently for phone and PC.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmProductionWorkOrder.append");
        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        // The list buffer both stores the search form's state and receives messages that other
        // methods, such as check(), leave for this page.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProductionWorkOrder")) {
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            var formStyle = search.defaultStyle();
            // 查询
            search.addBlock(formStyle.getSearchTextButton().field("search_text_"));
            // 查询日期
            search.addBlock(formStyle.getDate("起始日期", "start_date_"));
            // The default range runs from today to the last day of the current month; for example,
            // opened on the 10th it covers the 10th through the month's end.
            search.dataRow().setValue("start_date_", new FastDate());
            search.addBlock(formStyle.getDate("截止日期", "end_date_"));
            // Both defaults are set before loadConfig and readAll run, so a saved config or
            // submitted values can replace them.
            search.dataRow().setValue("end_date_", new FastDate().toMonthEof().getDate());
            // 单据状态
            var statusField = formStyle.getString("单据状态", "status_")
                    .toMap("", "所有单据").toMap("-2", "有效单据")
                    .toMap("0", "草稿状态").toMap("1", "生效状态")
                    .toMap("-1", "作废状态");
            // Asks the admin service whether workflow is enabled for the PWO sheet type;
            // getHeadOutElseThrow throws rather than defaulting to false when the call fails.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                            DataRow.of("tb", TBType.PWO.name()))
                    .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // The sign-off status option (code 2) is offered only when workflow is on; otherwise
            // only all, valid (-2), draft (0), effective (1) and voided (-1) can be chosen.
            if (workFlowEnabled) {
                statusField.toMap("2", "签核状态");
            }
            search.addBlock(statusField);
            // Defaults the filter to -2, the valid-documents option, so the first view lists valid
            // sheets rather than every sheet.
            search.dataRow().setValue("status_", -2);
            // 读取配置档
            search.loadConfig(this);
            // 是否可以查询
            search.readAll(this.getRequest(), "submit");
            // The search service receives the whole search row, including text, dates and status;
            // a failure replaces the page with the service message and no grid.
            ServiceSign svr = TradeServices.SvrProductionWorkOrder.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 序号
            ItField itField = new ItField(grid);
            // The number column links each row to the detail page and passes the row's tb_no_ as
            // tbNo; status_ is also handed to the field.
            var col1 = new TBNoField(grid, "单据编号", "tb_no_", "status_")
                    .createUrl((ds, url) -> url
                            .setSite("FrmProductionWorkOrder.modify")
                            .putParam("tbNo", ds.getString("tb_no_")));
            var col2 = new StringField(grid, "下单日期", "tb_date_", 4);
            var col3 = new StringField(grid, "交货日期", "receive_date_", 4);
            var col4 = new StringField(grid, "出货方式", "method_", 4);
            var col5 = new StringField(grid, "客户名称编码", "cus_code_", 4);
            var col6 = new StringField(grid, "尺寸", "size_", 4);
            var col7 = new StringField(grid, "客户型号", "cus_model_", 4);
            // Line index 1 is a second line under each record, holding a blank cell and the
            // sign-off progress text.
            var line = grid.getLine(1);
            new StringField(line, "", "blank");
            new StringField(line, "签核进度", "check_record");
            // 提示信息显示
            String msg = buff.getString("msg");
            // Shows a message left by another action, for example a sign-off redirect, and clears
            // it so it appears only once.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 订制手机显示内容/PC不显示内容
            if (this.isPhone()) {
                grid.addLine().addItem(itField, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            } else {
                // 当签核进度为空时，隐藏签核进度行
                grid.setBeforeOutput(line0 -> {
                    if(line0.getFields().toString().contains("check_record")) {
                        line0.setVisible(!"".equals(line0.dataSet().getString("check_record")));
                    }
                });

                // 让签核进度独占一行
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            }
            return jspPage;
        }
    }

    /**
     * Shows the empty create form; on submit it calls the append service and redirects to the
     * detail page of the new sheet.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题设置
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("增加生产评估单");
        // 路径设置
        header.addLeftMenu("FrmProductionWorkOrder", "生产评估单");
        // 底部工具条
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:submitForm('form1')");
        // 页面内容
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProductionWorkOrder.modify")) {
            var form = jspPage.createForm();
            form.setId("form1");
            form.addGroup("基本信息");
            pageShow(form);
            // readAll returns the submit marker; an empty value means first display or no
            // submission, so the blank form is returned without calling the service.
            String submit = form.readAll();
            if (Utils.isEmpty(submit)) {
                return jspPage;
            }
            // form.current() holds the values of every field that pageShow added, keyed by the
            // field codes the service reads.
            var svr = TradeServices.SvrProductionWorkOrder.append.callLocal(this, form.current());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            buff.setValue("msg", "添加成功");
            // The new number comes from the head of the append service's output; it is passed as
            // tbNo, which modify() reads.
            return new RedirectPage(this, "FrmProductionWorkOrder.modify")
                    .put("tbNo", svr.dataOut().head().getString("tb_no_"));
        }
    }

    /**
     * Adds the business fields in grouped sections; create and detail pages both call it, so the
     * two forms submit the same field codes.
     */
    private void pageShow(UIFormVertical form) {
        // 交货日期
        new DateField(form, "交货日期", "receive_date_");
        // 出货方式
        new StringField(form, "出货方式", "method_");
        // 客户名称
        new StringField(form, "客户名称编码", "cus_code_");
        // 尺寸
        new DoubleField(form, "尺寸", "size_");
        // 客户型号
        new StringField(form, "客户型号", "cus_model_");
        // 本公司型号
        new StringField(form, "本公司型号", "model_");
        // 数量PCS
        new DoubleField(form, "数量（PCS）", "num_");
        // 客户品牌
        new StringField(form, "客户品牌", "cus_brand_");
        // 屏/规格
        new StringField(form, "屏/规格", "spec_");
        // 销售国家
        new StringField(form, "销售国家", "country_");
        // 备注
        new StringField(form, "备注", "remark_");
        // 屏
        new StringField(form, "屏", "screen_");
        // 规格要求
        form.addGroup("规格要求");
        // 认证
        new StringField(form, "认证", "sr_authentication_");
        // 安全标准
        new StringField(form, "安全标准", "sr_safety_");
        // 丽音
        new StringField(form, "丽音", "sr_li_yin_");
        // 电源线标准
        new StringField(form, "电源线标准", "sr_power_line_");
        // ccd/v-chip
        new StringField(form, "CCD/V-CHIP", "sr_ccd_");
        // 杜比
        new StringField(form, "杜比", "sr_dolby_");
        // 杜比证书
        new StringField(form, "杜比证书", "sr_certificate_");
        // 喇叭
        new StringField(form, "喇叭", "sr_horn_");
        // 图文
        new StringField(form, "图文", "sr_image_text_");
        // 默认语言
        new StringField(form, "默认语言", "sr_language_");
        // 功能接口
        form.addGroup("功能接口");
        // TV
        new StringField(form, "TV", "fi_tv_");
        // 其它接口
        new StringField(form, "其它接口", "fi_other_");
        // 主板方案
        new StringField(form, "主板方案", "fi_mainboard_solution_");
        // 其它接口要求
        new StringField(form, "其它接口要求", "fi_ohter_requirement_");
        // Smart硬件
        form.addGroup("Smart硬件");
        // DDR
        new StringField(form, "DDR", "sh_ddr_");
        // FLASH
        new StringField(form, "FLASH", "sh_flash_");
        // 安卓版本
        new StringField(form, "安卓版本", "sh_android_version_");
        // 外观
        form.addGroup("外观");
        // 配色要求
        new StringField(form, "配色要求", "e_color_require_");
        // 面壳
        new StringField(form, "面壳", "e_surface_shell_");
        // 后壳
        new StringField(form, "后壳", "e_rear_shell_");
        // 底座
        new StringField(form, "底座", "e_pedestal_");
        // LOGO
        new StringField(form, "LOGO", "e_logo_");
        // 按钮
        new StringField(form, "按钮", "e_button_");
        // 客户LOGO样式
        new StringField(form, "客户LOGO样式", "e_cus_logo_style_");
        // 美工资料及附件资料
        form.addGroup("美工资料及附件资料");
        // 后名牌
        new StringField(form, "后名牌", "aa_rear_nameplate_");
        // 保修卡
        new StringField(form, "保修卡", "aa_warranty_card_");
        // 说明书
        new StringField(form, "说明书", "aa_instruction_");
        // 遥控器
        new StringField(form, "遥控器", "aa_remote_control_");
        // 功能贴
        new StringField(form, "功能贴", "aa_function_sticker_");
        // 面壳LOGO
        new StringField(form, "面壳LOGO", "aa_surface_shell_logo_");
        // 电池
        new StringField(form, "电池", "aa_battery_");
        // 流水号
        new StringField(form, "流水号", "aa_serial_number_");
        // 包装要求
        form.addGroup("包装要求");
        // 外箱
        new StringField(form, "外箱", "pr_outer_box_");
        // 内箱
        new StringField(form, "内箱", "pr_inner_box_");
        // 泡沫
        new StringField(form, "泡沫", "pr_foam_");
        // 包装
        new StringField(form, "包装", "pr_packing_");
        // 其它要求
        new StringField(form, "其它要求", "pr_other_requirement_");
    }

    /**
     * Renders one sheet by number, handles a submitted status change or revoke, then sets buttons,
     * title and read-only scripts from the resulting status.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题设置
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmProductionWorkOrder", "生产评估单");
        // 工具条
        UIToolbar toolBar = jspPage.getToolBar();
        // 底部工具条
        UIFooter footer = jspPage.getFooter();

        // 操作栏
        UISheetHelp section2 = new UISheetHelp(toolBar);
        section2.addLine("生产评估单，用于登记客户对产品的生产及工艺要求");
        // 页面内容
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProductionWorkOrder.modify")) {
            // 获取用户选择项
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage("缓存出错，找不到单据编号");
            }
            // 调用服务
            ServiceSign svr = TradeServices.SvrProductionWorkOrder.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            //-----------------构建页面内容----------------------------
            var form = jspPage.createForm();
            // The form is bound to the downloaded head, so every field added later, including
            // those from pageShow, shows that record's values.
            form.setRecord(dataOut.head());

            // 基本信息组
            form.addGroup("基本信息");
            // 单据状态
            new StringField(form, "单据状态", "Status_").setHidden(true);
            // 单据编号
            new StringField(form, "单据编号", "tb_no_").setReadonly(true);
            // 下单日期
            new DateField(form, "下单日期", "tb_date_");

            // 页面详细展示
            pageShow(form);

            // 保存按钮
            var bt0 = form.getButton("保存", "status").setValue("save");
            // Save is a plain button whose click calls the saveTran script with the saveData
            // route, instead of a normal form post.
            bt0.setType("button").setOnclick("saveTran('FrmProductionWorkOrder.saveData',this)");

            // 生效按钮
            var bt1 = form.getButton("生效", "status").setValue("1");
            bt1.setOnclick("updateStatus()");

            // 作废按钮
            var bt2 = form.getButton("作废", "status").setValue("-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            // 撤销按钮
            var bt3 = form.getButton("撤销", "status");
            // Revoke submits 2 when the sheet is in sign-off, which takes the workflow-withdraw
            // branch below; in any other state it submits 0, which goes through updateStatus back
            // to draft.
            if(dataOut.head().getInt("Status_") == 2) {
                bt3.setValue("2");
            } else {
                bt3.setValue("0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCssClass("revoke");


            // 读取参数
            form.readAll();
            // 取状态码
            String submit = getRequest().getParameter("status");
            // A status parameter exists only when a status button was posted; a non-numeric value
            // makes parseInt throw, and any code outside 0, 1, 2, -1 makes getOpera throw.
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit);
                // 根据状态设置文本
                String operaName = getOpera(updateStatus);
                // 签核中撤销
                if(updateStatus == 2) {
                    // Withdraws from sign-off through updateFlowHB; on success the local head is
                    // set to draft (0) so the rest of the page renders as editable without
                    // reloading.
                    var svr2 = TradeServices.SvrProductionWorkOrder.updateFlowHB.callLocal(this, DataRow.of("tb_no_", tbNo));
                    if (svr2.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", operaName, svr2.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", operaName));
                        dataOut.head().setValue("Status_", 0);
                    }
                } else {
                    // 调用服务
                    var svr2 = TradeServices.SvrProductionWorkOrder.updateStatus.callLocal(this,
                            DataRow.of("tb_no_", tbNo, "status_", updateStatus));
                    // The updateStatus call can fail, for example on a rule the service enforces;
                    // its message is shown together with the operation name.
                    if (svr2.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", operaName, svr2.message()));
                    } else {
                        // 判断单据状态(是走签核流程还是已审核状态)
                        if(svr2.dataOut().head().hasValue("work_flow_")) {
                            buff.setValue("msg", "单据送签成功！");
                            return new RedirectPage(this, "FrmProductionWorkOrder.modify")
                                    .put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format("单据%s成功！", operaName));
                            // Without workflow the new status is written into the local head, so
                            // the status read below, the buttons and the scripts follow it.
                            dataOut.head().setValue("Status_", updateStatus);
                        }
                    }

                }

            }
            // 获取最新状态
            int status = dataOut.head().getInt("Status_");
            // 按单据状态进行不同展示
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                // Starts the client-side auto-save with the interval in seconds from the user's
                // option.
                html.print("initTran('%s');", TranAutoSave.getSecond(this));
                // Any status other than draft locks the form in the browser: inputs become
                // read-only, selects disabled, and attachment icons in the first form are removed.
                if (status != 0) {
                    // 对表单项进行置为只读
                    html.print("$('form input').attr('readonly', true);");
                    html.print("$('form select').attr('disabled', true);");
                    // 不展示附件按钮
                    html.print("$('content form:first-of-type span img').remove();");
                }
            });
            // Adds a hidden block holding the sign-off remark input and a confirm button that
            // calls submitCheck with the check route.
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"" + "FrmProductionWorkOrder.check" + "\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });
            // 工作流配置
            UICustomPage workFlowPage = ObvoroCommon.workFlowAltert(jspPage, buff);
            // When the workflow helper returns its own page, that page is returned at once, before
            // buttons are trimmed or sign-off controls added.
            if (workFlowPage != null)
                return workFlowPage;
            // Draft keeps save, effective and void but drops revoke; any other status drops those
            // three, and voided (-1) also drops revoke, so only effective or in-sign-off sheets
            // can be revoked.
            if (status == 0) {
                // 标题设置
                header.setPageTitle("修改生产评估单");
                // 撤销 按钮不需要显示
                form.getButtons().remove(bt3);
            } else {
                // 标题设置
                header.setPageTitle("查看生产评估单");
                // 按转状态，给于不同展示界面
                form.getButtons().remove(bt0);
                form.getButtons().remove(bt1);
                form.getButtons().remove(bt2);
                if(status== -1 ) {
                    form.getButtons().remove(bt3);
                }

            }

            // 签核时使用
            var acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmProductionWorkOrder.deleteBody");
            // 签核时用于勾选同意或拒签
            acform.addHidden("isAgree", "");
            // 签核时用于输入备注
            acform.addHidden("flowRemark", "");
            // 签核时用于记录item号
            acform.addHidden("flowIt","");
            // 签核时用于记录TBNo
            acform.addHidden("flowTBNo", "");

            // flowIt identifies the sign-off item being worked on; it arrives from check()'s
            // redirects and is passed to the workflow button helper.
            String flowIt = getRequest().getParameter("flowIt");


            // 判断是否展示签核打印/记录
            UISheetUrl section = new UISheetUrl(toolBar);
            // 如果是签核中状态，可以进行签核打印和签核记录展示
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                // 使用签名
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                // 添加拒签、同意签核以及打印按钮
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "FrmProductionWorkOrder.check");
                // 查看签核记录
                section.addUrl()
                        .setName("查看签核记录")
                        .setSite(String.format("javascript:showIFrameDialog('生产评估单签核记录','FrmProductionWorkOrder.showFlowRecord?TBNo=%s')", tbNo));

            }
            // 提示信息显示
            String msg = buff.getString("msg");
            // Placed last so that a buffered message, such as one left by check() or append(),
            // overrides any message set earlier on this page.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * 返回编码对应的操作名称
     * @param opera 操作状态码
     * @return 返回操作名称
     */
    private String getOpera(int opera) {
        // Both 0 and 2 map to the revoke label, since the revoke button submits either code
        // depending on the current status.
        String s;
        switch (opera) {
            case 0:
                s = "撤销";
                break;
            case 1:
                s = "生效";
                break;
            case 2:
                s = "撤销";
                break;
            case -1:
                s = "作废";
                break;
            default:
                throw new IllegalArgumentException("Unexpected value: " + opera);
        }
        return s;
    }

    /**
     * 保存单据操作
     */
    public IPage saveData() throws IOException {

        // Endpoint used by the saveTran script; it returns a ResultMessage whose result flag is
        // set only on success.
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The data parameter is JSON for a whole DataSet; only its head is used, as the record
        // sent to the modify service.
        dataSet.setJson(val);
        String tbNo = dataSet.head().getString("tb_no_");

        // With no number the message is written straight to the response and null is returned, so
        // no page object renders afterward.
        if (Utils.isEmpty(tbNo)) {
            rm.setMessage("单号不能为空");
            this.getResponse().getWriter().print(rm);
            return null;
        }

        // 调用修改服务
        ServiceSign svr = TradeServices.SvrProductionWorkOrder.modify.callLocal(this, dataSet.head());
        if (svr.isFail())
            rm.setMessage(svr.message());
        else {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        }

        return new JsonPage(this).setData(rm);

    }

    /**
     * Handles the sign-off post from the detail page: it validates the inputs, calls the workflow
     * check service, and redirects back with any message left in the matching buffer.
     */
    public IPage check() {
        // Two buffers are opened because errors go back to the detail page, while a missing number
        // sends the user to the list page, which reads the other key.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProductionWorkOrder.modify");
             var buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProductionWorkOrder")) {
            // 获取签核备注
            String remark = getRequest().getParameter("flowRemark");
            // 是否同意
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            // item
            String it = getRequest().getParameter("flowIt");

            // A rejection ("0") needs a non-empty remark; agreement and any other value may leave
            // it blank.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("FrmProductionWorkOrder.modify?tbNo=%s&flowIt=%s", tbNo, it));
            } else {
                // 单据编号为空重定向查询
                if(Utils.isEmpty(tbNo)) {
                    buffS.setValue("msg", "单据编号为空，无法执行此操作，请重新点击单号进入");
                    return new RedirectPage(this, "FrmProductionWorkOrder");
                }
                DataSet dataIn = new DataSet();
                dataIn.append();
                // The document number and item go on the appended body row, while the agree flag,
                // remark and type prefix go on the head.
                dataIn.setValue("TBNo_", tbNo).setValue("It_", it);
                DataRow headIn = dataIn.head()
                        .setValue("IsAgree_", !"0".equals(isAgree))
                        .setValue("CheckRemark_", remark)
                        .setValue("TB_", tbNo.substring(0,3));
                // 电子签名支持
                if(EnableWorkFlowSign.isOn(this)) {
                    // 是否启用电子签名
                    String expirationTime = getRequest().getParameter("expirationTime");
                    String isReuse =  getRequest().getParameter("isReuse");
                    String sign = getRequest().getParameter("Signature_");
                    // 选择方案
                    String choose = getRequest().getParameter("choose");
                    // When signatures are on, reusing a signature requires an expiration period,
                    // and an agreement of exactly "1" requires signature data; both checks come
                    // before any service call.
                    if("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                        buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                        return new RedirectPage(this, String.format("FrmProductionWorkOrder.modify?tbNo=%s&flowIt=%s", tbNo, it));
                    } else {
                        if("1".equals(isAgree) && Utils.isEmpty(sign)) {
                            buff.setValue("msg", "签名不允许为空！");
                            return new RedirectPage(this, String.format("FrmProductionWorkOrder.modify?tbNo=%s&flowIt=%s", tbNo, it));
                        }
                        headIn.setValue("expiration_time_", expirationTime);
                        headIn.setValue("isReuse", isReuse);
                        headIn.setValue("sign_", sign);
                        headIn.setValue("choose", choose);
                    }
                }
                // 调用服务
                ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, String.format("FrmProductionWorkOrder.modify?tbNo=%s&flowIt=%s", tbNo, it));
                } else {
                    // On success the detail buffer gets work_flow_ set, and the redirect omits
                    // flowIt, so the reloaded page is not tied to the item just signed.
                    buff.setValue("work_flow_", true);
                    return new RedirectPage(this,"FrmProductionWorkOrder.modify?tbNo="+tbNo);
                }
            }
        }
    }

    /**
     * 签核记录查看
     */
    public IPage showFlowRecord() {
        // Renders inside the dialog opened from the detail page, so the page header is hidden by
        // script.
        final UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });

        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入单据编号！");
            return jspPage;
        } else {
            // 调用服务
            var svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);

            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataRow cdsTranH = svr.dataOut().head();
            // An empty head means the service found no sign-off data, so only a notice is shown.
            if (cdsTranH.size() == 0) {
                jspPage.setMessage("暂无签核记录");
                return jspPage;
            }

            var section = new UISheetLine(jspPage.getContent());
            section.setCaption("签核信息");
            // 单据编号
            var line1 = new UIComponent(section);
            // Values from the request and the service are escaped before being placed into the
            // page text.
            new UIText(line1).setText(String.format("单据编号：%s", escapeHtml(tbNo)));
            // 标题
            var line2 = new UIComponent(section);
            new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));
            // 备注
            var line3 = new UIComponent(section);
            new UIText(line3).setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));
            // 签核记录
            // 横线
            var line4 = new UIComponent(section);
            new UIText(line4).setText("<hr>签核记录：");
            new UIText(line4).setText(cdsTranH.getString("Remark"));
            new UIText(line4).setText("<hr>");
        }
        return jspPage;
    }

    /**
     * Replaces & first so the ampersands in the entities added later are not escaped again; for
     * example "<a&b>" becomes "&lt;a&amp;b&gt;", whereas replacing & last would turn "&lt;" into
     * "&amp;lt;".
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Routes a function id through the base form's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
