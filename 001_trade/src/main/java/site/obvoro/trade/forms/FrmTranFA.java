/*
 * Web pages for one document type, called FA in the service calls, that move it from listing
 * through creation, editing, sign-off and conversion into a DA purchase order. execute lists
 * documents. appendStep1 sends the user to a department picker, which leads to appendHead, which
 * creates the document and opens modify. modify edits the head and lines; appendBody, saveData and
 * deleteBody change lines; check and showFlowRecord handle workflow sign-off. selectFAtoDA and
 * createDA merge final lines into a new DA order. Pages pass the document number ("tbNo") and
 * one-shot messages ("msg") to each other through per-user MemoryBuffer entries keyed by page
 * name.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.DADefaultSupCode;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.corp.StockToPurFinal;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.TranFABEntity;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * A prototype-scoped Spring bean, so each lookup gets its own instance with its own injected
 * currencyRate. Implementing ShoppingForm lets the shared product-picking flow hand picked items
 * back through appendBody.
 */
@Webform(module = "TPur", name = "料品请购单", group = MenuGroupEnum.日常操作)
@Permission("purchase.tran.fa")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-03-28")
public class FrmTranFA extends CustomForm implements ShoppingForm {

    /**
     * Supplies the default currency for new documents and rounds amounts to a currency's precision
     * in appendBody and createDA.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the search form around headIn and lets readAll fill it from the request or the saved
     * buffer. The same row is then sent to the search service, and the returned rows are drawn in
     * a grid with a hidden remark line and a hidden sign-progress line under each row.
     */
    @Override
    public IPage execute() throws Exception {

        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getFooter().addButton("增加单据", "FrmTranFA.appendStep1");
        jspPage.addCssFile("css/FrmMyWorkFlow.css");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetUrl section = new UISheetUrl(toolBar);
        section.addUrl()
               .setName("请购转采购单据维护")
               .setSite("FrmTranFA.selectFAtoDA");

        // 生成查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA")) {
            DataRow headIn = new DataRow();
            // Starting filter values, kept only when neither the request nor the buffer supplies
            // them: status -2 and a date range of today to today.
            headIn.setValue("status_", -2);
            headIn.setValue("start_date_", new FastDate());
            headIn.setValue("end_date_", new FastDate());

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(headIn).action("FrmTranFA").strict(false);

            // On a phone the department filter uses the "hidden by default" display mode and the
            // plain template id. On a PC it uses the "select to show" mode and a "_pc" template
            // id, so each device keeps its own saved layout.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("请购单号", "tb_no_")));
            search.addBlock(style.getCodeName("部门名称", "dept_code_", //
                    new String[] { DialogConfig.showDepartmentDialog() })).display(display);
            // The creator filter is offered only when the ShowAllCus user option is on.
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName("制单人员", "create_user_", //
                        new String[] { DialogConfig.showUserDialog() }));
            }
            SsrBlock block = search.addBlock(StatusField.get("status_"));
            // Reads whether workflow is enabled for FA documents; getHeadOutElseThrow throws if
            // the option service fails, which aborts the whole page. When the flag is set, the
            // status dropdown gains the value "2" for sign-off status.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.FA.name())).getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                block.toMap("2", "签核状态");
            }
            search.addBlock(style.getDateRange("日期范围", "start_date_", "end_date_"));
            search.addBlock(style.getString("管理编号", "manage_no_"));
            search.loadConfig(this);
            // Copies submitted or buffered filter values into headIn, so the search call below
            // uses what the user chose rather than the defaults.
            search.readAll(getRequest(), "submit", "search");
            
            // A failed search replaces the whole page with an error page, so no grid is built.
            ServiceSign svr = TradeServices.SvrTranFA.search.callLocal(this, headIn);
            if (svr.isFail())
                return jspPage.showError(svr.message());
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField itField = new ItField(grid);
            // The document number links to modify with tbNo as a request parameter, which is how
            // modify learns which document to open.
            AbstractField col1 = new TBNoField(grid, "请购单号", "tb_no_", "status_").createUrl((ds, url) -> {
                url.setSite("FrmTranFA.modify").putParam("tbNo", ds.getString("tb_no_"));
            });
            DateField col2 = new DateField(grid, "请购日期", "tb_date_");
            DateField col3 = new DateField(grid, "请购交期", "receive_date_");

            AbstractField col4 = new StringField(grid, "部门名称", "dept_name_", 4).createUrl((ds, url) -> {
                url.setSite("TFrmDeptInfo.modify").putParam("code", ds.getString("dept_code_"));
            });
            UserField col5 = new UserField(grid, "主责业务", "sales_code_", "sales_name_");
            DoubleField col6 = new DoubleField(grid, "金额", "tori_amount_");

            // The remark toggle targets an element id built from the record number; for example,
            // record 3 gives 'tr3_1'.
            new OperaField(grid).setValue("备注").createUrl((ds, url) -> {
                url.setSite("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo());
            });
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            StringField col8 = new StringField(line1, "备注", "remark_");

            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line2, "", "blank");
            new StringField(line2, "签核进度", "check_record");

            // Shows and then clears a message left in this page's buffer, for example by
            // appendHead when creation fails or by check when the document number is missing.
            // Clearing it stops the same text from showing on the next visit.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // The phone layout stacks the columns into small tables, and the remark row is always
            // included.
            if (this.isPhone()) {
                grid.addLine().addItem(itField, col1);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            } else {
                // On a PC the extra lines are matched by checking whether the text of their field
                // list contains the field code. Each one is hidden when its value is an empty
                // string, so documents without remarks or sign records show no blank rows.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                    }
                    if (line.getFields().toString().contains("check_record")) {
                        line.setVisible(!"".equals(line.dataSet().getString("check_record")));
                    }
                });
                // Widens the content cells to line up with the master row; for example, with 8
                // master columns the remark spans 7 cells next to its spacer, while the
                // sign-progress cell spans 8.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }
            return jspPage;
        }
    }

    /**
     * The first step of creating a document: it saves the user's local default inbound warehouse
     * where appendHead will read it, then sets up the shared department picker and redirects to
     * it.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA.appendHead")) {
            String localWHCode = Application.getBean(LocalDefaultWHIn.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            // The picker buffer is shared with other forms, so it is cleared before writing the
            // title, the return page and the target action, which the picker uses to continue to
            // appendHead.
            buff.clear();
            buff.setValue("selectTitle", "选择部门");
            buff.setValue("proirPage", "FrmTranFA");
            buff.setValue("selectTarget", "FrmTranFA.appendHead");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Builds a new head from the chosen department, warehouse, default currency and default
     * supplier, and asks the service to create it. On success it redirects to modify with the new
     * number; on failure it leaves the message for execute.
     */
    public IPage appendHead() throws DataException {

        JspPageDialog jspPage = new JspPageDialog(this);
        // All three buffers are opened in one try-with-resources, so each is closed on every
        // return path. buffModify is opened but not read in this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA");
                MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA.modify");
                MemoryBuffer buffAppend = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "FrmTranFA.appendHead")) {

            String deptCode = jspPage.getValue(buffAppend, "deptCode");
            String localWH = jspPage.getValue(buffAppend, "localWH");
            // An empty local warehouse falls back to the company default; for example, "" becomes
            // DefaultCWCode, while "A01" is kept as is.
            String whCode = "".equals(localWH) ? DefaultCWCode.getString(this) : localWH;
            DataRow head = new DataRow();
            head.setValue("wh_code_", whCode);
            head.setValue("dept_code_", deptCode);
            head.setValue("currency_", currencyRate.getDefaultCurrency(this));
            head.setValue("sup_code_", Application.getBean(DADefaultSupCode.class).getValue(this));

            // The returned head carries the number the service assigned, which goes straight into
            // the modify URL.
            ServiceSign svr = TradeServices.SvrTranFA.appendHead.callLocal(this, head);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranFA");
            }
            DataSet dataOut = svr.dataOut();
            String tbNo = dataOut.head().getString("tb_no_");
            return new RedirectPage(this, String.format("FrmTranFA.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * The edit or view page for one document. It downloads the document, builds the head form and
     * the status buttons, and applies any submitted status change to the downloaded copy. It then
     * renders scripts, the workflow prompt, the line grid and the footer, and keeps the shopping
     * record in step with whether the document is still editable.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranFA", "料品请购单");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("料品请购单用于给各个部门请购料品的");

        UISheetUrl section2 = new UISheetUrl(toolBar);
        UrlRecord url3 = section2.addUrl();
        url3.setName("安全库存预警");
        url3.setSite("TSchSafeStock");
        url3.putParam("tb", TBType.FA.name());
        url3.putParam("resultUrl", "FrmTranFA.modify");
        url3.putParam("resultName", "修改料品请购单");

        // This buffer is closed in the finally block rather than by try-with-resources, and it
        // must stay open for the whole method because many branches read or write "msg" in it
        // before returning.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranFA.modify");
        try {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a document number nothing can be downloaded, so the page shows only an
            // error.
            if (Utils.isEmpty(tbNo)) {
                return jspPage.showError("缓存出错，找不到请购单号！");
            }

            ServiceSign svr = TradeServices.SvrTranFA.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                return jspPage.showError(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // 第1行开始，查询单据内容
            UIFormHorizontal search = jspPage.createSearch();
            search.setSearchTitle("单据内容");
            // Status_ is a hidden field, so the form keeps the value that the page script receives
            // through page_main.
            new StringField(search, "单据状态", "Status_").setHidden(true);
            new StringField(search, "请购单号", "tb_no_").setReadonly(true);
            new DateField(search, "单据日期", "tb_date_");

            CodeNameField fdDept = new CodeNameField(search, "请购部门", "dept_code_");
            fdDept.setReadonly(true);
            fdDept.setNameField("dept_name_");
            fdDept.setDialog("showDepartmentDialog");

            CodeNameField fdSupCode = new CodeNameField(search, "供应商简称", "sup_code_");
            fdSupCode.setReadonly(true);
            fdSupCode.setNameField("sup_name_");
            fdSupCode.setDialog(DialogConfig.showSupDialog());

            CodeNameField fdSalesCode = new CodeNameField(search, "经办人员", "sales_code_");
            fdSalesCode.setReadonly(true);
            fdSalesCode.setNameField("sales_name_");
            fdSalesCode.setDialog(DialogConfig.showUserDialog());

            new DoubleField(search, "合计笔数", "sum_num_").setReadonly(true);
            // The total amount field appears only when the ShowInUP option is non-zero, matching
            // the line columns that are hidden when it is 0.
            if (ShowInUP.val(this) != 0) {
                new DoubleField(search, "原币金额", "tori_amount_").setReadonly(true);
            }
            new StringField(search, "币别", "currency_").setReadonly(true);
            new DoubleField(search, "汇率", "exrate_").setReadonly(true);

            new StringField(search, "存储仓别", "wh_code_").setReadonly(true)
                    .setDialog(DialogConfig.showPartStockDialog());
            new DateField(search, "完成交期", "receive_date_");
            new StringField(search, "备注", "remark_");
            new StringField(search, "管理编号", "manage_no_");

            // The save button posts through the saveTran script to saveData. The other three
            // buttons submit a target status: 1 to make the document take effect, -1 to cancel it,
            // and the revoke value chosen below.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranFA.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            // When the document is in status 2, revoke submits "2", which below routes to
            // updateFlowHB instead of updateStatus. In any other status it submits "0".
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the button the user pressed, or null when the page was simply
            // opened, in which case no status change is made.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The button's data is the target status as text, for example "-1" for cancel,
                // parsed to an int.
                int updateStatus = Integer.parseInt(submit.getData());
                // Revoking a document in status 2 calls updateFlowHB. On success the local head is
                // set to status 0, so the page reopens as editable without downloading again.
                if (updateStatus == 2) {
                    ServiceSign svr2 = TradeServices.SvrTranFA.updateFlowHB.callLocal(this,
                            DataRow.of("tb_no_", tbNo));
                    if (svr2.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                        dataOut.head().setValue("Status_", 0);
                    }
                } else {
                    // Any other status goes through updateStatus. If the reply head has a
                    // work_flow_ value, the document was sent for sign-off, so the page redirects
                    // to itself to reload fresh state and shows the "sent for signing" message
                    // from the buffer.
                    ServiceSign svr2 = TradeServices.SvrTranFA.updateStatus.callLocal(this,
                            DataRow.of("tb_no_", tbNo, "status_", updateStatus));
                    if (svr2.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                    } else {
                        if (svr2.dataOut().head().hasValue("work_flow_")) {
                            buff.setValue("msg", "单据送签成功！");
                            return new RedirectPage(this, "FrmTranFA.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                            // Updates the downloaded head in place, so the status checks and
                            // buttons below match the new state.
                            dataOut.head().setValue("Status_", updateStatus);
                        }
                    }
                }
            }
            // The record is set only after the status step, so the form shows the updated Status_.
            // status and font are read once here for the scripts and the layout.
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("Status_");
            boolean font = dataOut.head().getBoolean("font_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/pur/FrmTranFA.js");
            // page_main receives the status and the font flag; initTran receives the auto-save
            // interval in seconds from the TranAutoSave user option.
            jspPage.addScriptCode(html -> {
                html.print("page_main(%s,%s);", status, font);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // 送签核弹窗
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranFA.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 需要签核提醒时，改为返回提醒页面
            UICustomPage workflowPage = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (workflowPage != null) {
                return workflowPage;
            }

            // In status 0 the document is editable and revoke is removed. In any other status it
            // is read-only, and save, take-effect and cancel are removed. A cancelled document
            // (-1) also loses revoke, so it has no status buttons at all.
            if (status == 0) {
                header.setPageTitle("修改料品请购单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看料品请购单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1/* 已作废 */) {
                    search.getButtons().remove(bt3);
                }
            }

            // The hidden form carries isAgree, flowRemark, flowIt and flowTBNo, the same parameter
            // names check reads. It is also passed to WorkflowConfig.addWorkflowButton when the
            // document is in status 2.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("TFrmTranDA.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");

            DataGrid grid = jspPage.createGrid(acform, dataOut);
            StringField it = new StringField(grid, "序", "it_", 2);
            it.setAlign("center");

            DescSpecField col1 = new DescSpecField(grid, "品名规格", "part_code_");
            col1.setDescField("desc_");
            col1.setSpecField("spec_");

            StringField col2 = new StringField(grid, "单位", "unit_", 3);
            col2.setAlign("center");

            StringField col3 = new StringField(grid, "仓别", "cw_code_", 3);
            col3.setOnclick("selectCWCode(this)");
            // Besides cw_code_, the warehouse editor carries PartCode_ as a data field for the
            // selectCWCode click handler.
            col3.getEditor().getDataField().add("PartCode_");
            col3.setReadonly(status != 0/* 已录入 */);

            DoubleField col4 = new DoubleField(grid, "包装量", "rate1_", 3);

            // The package count is editable only when the document is in status 0 and the
            // EnablePackageNumInput company option is on.
            boolean showNum1 = EnablePackageNumInput.isOn(this);
            DoubleField col5 = new DoubleField(grid, "件数", "num1_", 3);
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(status != 0/* 已录入 */ || !showNum1);

            DoubleField col6 = new DoubleField(grid, "数量", "num_", 3);
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(status != 0/* 已录入 */);

            DoubleField col7 = new DoubleField(grid, "单价", "ori_up_", 4);
            col7.getEditor().setOnUpdate("onGridEdit()");
            col7.setReadonly(status != 0/* 已录入 */);

            DoubleField col8 = new DoubleField(grid, "金额", "ori_amount_", 3);
            StringField col10 = new StringField(grid, "包装单位", "unit1_", 3);
            col10.setAlign("center");

            new OperaField(grid).setValue("备注").createUrl((ds, url) -> {
                url.setSite("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo());
            });

            AbstractField col12 = null;
            if (status == 0/* 已录入 */) {
                col12 = new OperaField(grid).setValue("删除").setShortName("").createUrl((ds, url) -> {
                    url.setSite("javascript:deleteAlter('FrmTranFA.deleteBody',%s,'',refreshPage)", //
                            ds.getInt("it_"));
                });
            }
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            AbstractField col11 = new StringField(line1, "备注", "remark_").setReadonly(status != 0);
            // The remark line spans every master column, because its cell 1 follows the blank
            // spacer.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // 根据单价显示设置，隐藏单价金额或设为只读
            switch (ShowInUP.val(this)) {
            case 0:
                col7.setWidth(0);
                col8.setWidth(0);
                break;
            case 1:
                col7.setReadonly(true);
                col8.setReadonly(true);
                break;
            default:
                break;
            }

            UIFooter footer = jspPage.getFooter();

            // While the document is editable, the footer offers adding and quick entry, and the
            // shopping record is written with this number and line count so picked products come
            // back to it. Otherwise the record for this document is deleted when one exists.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                footer.addButton("增加", "FrmTranFA.selectProduct");
                if (!this.getClient().isPhone()) {
                    // Quick entry is offered only outside phones and receives the head's supplier
                    // code.
                    footer.addButton("<font color='#8C0044'>快录</font>", //
                            String.format("javascript:showRapidInput('%s', 'FA')", //
                                    dataOut.head().getString("sup_code_")));
                }
                shop.write(TBType.FA, tbNo, dataOut.size());
            } else {
                if (shop.read(TBType.FA) != null) {
                    shop.delete(TBType.FA, tbNo);
                }
            }

            UISheetUrl section1 = new UISheetUrl(toolBar);
            // flowIt comes from the request, such as the redirects from check. In status 2 the
            // sign-off buttons post to FrmTranFA.check, and the toolbar gains a link to the sign
            // records.
            String flowIt = this.getRequest().getParameter("flowIt");
            if (status == 2/* 已签核 */) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "FrmTranFA.check");
                section1.addUrl()
                        .setName("查看签核记录")
                        .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }
            // Shows once and then clears messages left in the modify buffer by check or by the
            // sent-for-signing redirect above.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // On a phone col12 is null in any status other than 0 and is still passed to addItem.
            // On a PC only the remark line is hidden when empty.
            if (this.isPhone()) {
                grid.addLine().addItem(it, col1, col12);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col10).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                    }
                });
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Opens the product picker set up for this action. It reads the picker's owner-page buffer
     * directly through its Redis key and passes its cwCode value as CWCode_.
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "FrmTranFA.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, //
                getUserCode(), gather.getOwnerPage()));

        return gather.exec("CWCode_", buff.getString("cwCode"));
    }

    /**
     * Called by the shopping flow with the picked products. It downloads the current document and
     * looks each item up at the head's warehouse. A part already on the document has its quantity
     * added to the existing line; a new part becomes a new line. Then one modify call saves
     * everything, and the shopping count is updated.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items)
            throws IOException, WorkingException {
        if (items.size() == 0)
            return;

        // The document number comes from the modify buffer through getValue, so this works only
        // after modify has been opened for the document.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = TradeServices.SvrTranFA.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                sh.addMessage(svr.message());
                return;
            }

            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            DataSet dataOut = svr.dataOut();
            DataRow headOut = dataOut.head();
            String currency = headOut.getString("currency_");
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();
                // A part code can carry a quantity after a comma; for example, "P001,5" gives part
                // P001 with quantity 5. If the second piece is not numeric, the item's own
                // quantity is kept.
                if (partCode.contains(",")) {
                    String[] parts = partCode.split(",");
                    partCode = parts[0];
                    if (Utils.isNumeric(parts[1])) {
                        num = Double.parseDouble(parts[1]);
                    }
                }
                // 查询品号信息
                ServiceSign svr1 = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                        DataRow.of("CWCode_", headOut.getString("wh_code_"), "PartCode_", partCode));
                // A failed or empty lookup for any item returns before the modify call, so none of
                // the picked items are saved, including earlier ones in the loop.
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }
                DataSet dataSource = svr1.dataOut();
                if (dataSource.eof()) {
                    sh.addMessage("没有查到任何数据");
                    return;
                }
                // 判断是否存在于单据中，若存在则数量合并，不添加至单据
                if (dataOut.locate("part_code_", partCode)) {
                    dataOut.setValue("num_", dataOut.getDouble("num_") + num);
                    dataOut.setValue("ori_amount_",
                            currencyRate.formatAmount(this, currency, dataOut.getDouble("num_") * item.getOriup()));
                    continue;

                }
                dataOut.append();
                dataOut.setValue("tb_no_", tbNo);
                // The line number is the record position right after append.
                dataOut.setValue("it_", dataOut.recNo());
                dataOut.setValue("part_code_", partCode);
                dataOut.setValue("desc_", dataSource.getString("Desc_"));
                dataOut.setValue("spec_", dataSource.getString("Spec_"));
                dataOut.setValue("unit_", dataSource.getString("Unit_"));
                dataOut.setValue("num_", num);
                dataOut.setValue("receive_num_", 0);

                // With per-line warehouses enabled, the line takes the warehouse returned by the
                // product lookup; otherwise it inherits the head's warehouse.
                if (cwCtrl) {
                    dataOut.setValue("cw_code_", dataSource.getString("CWCode_"));
                } else {
                    dataOut.setValue("cw_code_", headOut.getString("wh_code_"));
                }
                dataOut.setValue("ori_up_", item.getOriup());
                dataOut.setValue("ori_amount_", currencyRate.formatAmount(this, currency, num * item.getOriup()));
                dataOut.setValue("final_", false);
                dataOut.setValue("finish_", TranFABEntity.FABFinishEnum.未完成);
                // 交期预设为主档的完成交期
                dataOut.setValue("receive_date_", headOut.getString("receive_date_"));

                // 包装量计算件数
                dataOut.setValue("unit1_", dataSource.getString("Unit1_"));
                dataOut.setValue("rate1_", dataSource.getDouble("Rate1_"));
                // The package count is quantity divided by package size; for example, 24 with a
                // rate of 12 gives 2. A rate of 0 falls back to the quantity itself to avoid
                // dividing by zero.
                dataOut.setValue("num1_", dataOut.getDouble("rate1_") != 0 ? (num / dataOut.getDouble("rate1_")) : num);
            }

            // One modify call sends the whole document, including lines that were only merged, so
            // all items are saved together.
            ServiceSign svr3 = TradeServices.SvrTranFA.modify.callLocal(this, dataOut);
            if (svr3.isFail()) {
                sh.addMessage(svr3.message());
                return;
            }

            sh.addMessage("添加成功");
            sh.setResult(true);
            sh.setNum(dataOut.size());

            Application.getBean(this, ShoppingImpl.class).write(TBType.FA, tbNo, dataOut.size());
        }
    }

    /**
     * Saves the grid's edits sent as JSON in the "data" parameter. It downloads the stored
     * document, overlays the posted head, copies the editable fields of each posted line onto the
     * matching line, and saves through modify. Early failures print the message straight to the
     * response writer and return null; the final result comes back as a JsonPage.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        // 获取表格data数据
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // 获取单号
        String tbNo = dataSet.head().getString("tb_no_");
        if ("".equals(tbNo)) {
            rm.setMessage("单号不能为空");
            this.getResponse().getWriter().print(rm);
            return null;
        }

        // 下载单据
        ServiceSign svr = TradeServices.SvrTranFA.download.callLocal(this, DataRow.of("tb_no_", tbNo));
        if (svr.isFail()) {
            rm.setMessage(svr.message());
            this.getResponse().getWriter().print(rm);
            return null;
        }

        // 将非表格主档值合并到下载的DataSet
        DataSet dataOut = svr.dataOut();
        // Overlays the posted head values onto the downloaded head, so head edits made on the page
        // are saved along with the lines.
        dataOut.head().copyValues(dataSet.head());

        // 解析DataSet，并给下载单据付值
        while (dataSet.fetch()) {
            String it = dataSet.getString("it_");
            // Lines are matched by it_. One unknown line number stops the save before modify is
            // called, so no edits are stored.
            if (!dataOut.locate("it_", it)) {
                rm.setMessage(String.format("找不到序号为 %s 的记录", it));
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 修改下载单的值
            dataOut.setValue("cw_code_", dataSet.getString("cw_code_"));
            dataOut.setValue("num1_", dataSet.getDouble("num1_"));
            dataOut.setValue("num_", dataSet.getDouble("num_"));
            dataOut.setValue("ori_up_", dataSet.getDouble("ori_up_"));
            dataOut.setValue("remark_", dataSet.getString("remark_"));
            // The amount is taken as the page sent it and is not recalculated from quantity and
            // price here.
            dataOut.setValue("ori_amount_", dataSet.getDouble("ori_amount_"));
        }

        // 调用修改逻辑
        ServiceSign svr2 = TradeServices.SvrTranFA.modify.callLocal(this, dataOut);
        if (svr2.isFail()) {
            rm.setMessage(svr2.message());
        } else {
            rm.setMessage("修改成功");
            rm.setData("reload");
            rm.setResult(true);
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * Deletes one line. The document number comes from the modify buffer and the line number from
     * the "it" parameter. The result flag is set on both paths, and only the message tells success
     * from failure.
     */
    public IPage deleteBody() {
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA.modify")) {
            String tbNo = buff.getString("tbNo");
            String it = this.getRequest().getParameter("it");
            ServiceSign svr = TradeServices.SvrTranFA.deleteBody.callLocal(this, //
                    DataRow.of("tb_no_", tbNo, "it_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setMessage("删除成功");
            }
            rm.setResult(true);
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * 签核方法
     */
    public IPage check() {
        // Processes a sign-off decision posted by the workflow form. Most input errors redirect
        // back to modify with flowIt, so the sign-off controls stay available. A missing document
        // number goes to the list page instead, since modify cannot open without it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA.modify");
                MemoryBuffer buffFrm = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA")) {
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");
            // isAgree "0" means a rejection, and a rejection needs a remark. An approval may have
            // an empty remark.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("FrmTranFA.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            if (Utils.isEmpty(tbNo)) {
                buffFrm.setValue("msg", "请购单号为空，无法执行此操作，请重新点击单号进入");
                return new RedirectPage(this, "FrmTranFA");
            }
            // The service gets one body row with the number and line, and a head with the
            // decision, remark and document type. Any isAgree other than "0", including null,
            // counts as agree. TB_ is the first two characters of the number; for example, a
            // number beginning "FA" gives "FA".
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo).setValue("It_", it);
            DataRow headIn = dataIn.head()
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            // With the signature option on, reusing a signature needs a number of days to use it,
            // and approval ("1") needs a signature. A rejection may be sent without one.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("FrmTranFA.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("FrmTranFA.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            // On success, work_flow_ is set in the modify buffer, the same buffer modify passes to
            // workFlowAltert. The redirect drops flowIt.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranFA.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // 调用成功去刷新页面
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmTranFA.modify?tbNo=" + tbNo);
        }
    }

    /**
     * A popup page showing a document's workflow record. The page header is hidden by script. The
     * page needs a TBNo parameter, and an empty workflow head shows a "no records" message
     * instead.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));
        String tbNo = this.getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入单据编号！");
            return jspPage;
        }
        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("签核信息");

        UIComponent line1 = new UIComponent(section);
        // The number, the subject and the remark go through escapeHtml before being placed in the
        // page.
        new UIText(line1).setText(String.format("单据编号：%s", escapeHtml(tbNo)));

        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));

        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));

        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>签核记录：");
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    /**
     * Lists final requisition lines for conversion. The fixed filters final_ and IsObjNoNull are
     * set on the search row, and the user's text is added by readAll. Checked rows post to
     * createDA, and a hidden dialog lets the user pick a supplier first.
     */
    public IPage selectFAtoDA() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("请购转采购单据维护");
        header.addLeftMenu("FrmTranFA", "料品请购单");

        jspPage.addScriptFile("js/pur/FrmTranFA.js");
        jspPage.addScriptCode(html -> html.print("trCheck();"));
        jspPage.appendContent(html -> {
            html.println("<div id='createDA' style='display: none;'>");
            html.println("<div>");
            html.println("<input type='hidden' id='supCode'>");
            html.println("供应商：<input type='text' id='supName' placeholder='请选择供应商' readonly>");
            html.println("<span>");
            html.println("<a href=\"javascript:showSupDialog('supCode,supName')\">");
            html.println("<img src='%s'></a>", ImageConfig.SEARCH_ICON());
            html.println("</span>");
            html.println("</div>");
            html.println("<div style='margin: 0.5em;'>");
            html.println("<button onclick='submitDA(\"form2\")'>确认</button>");
            html.println("</div>");
            html.println("</div>");
        });

        UIFooter footer = jspPage.getFooter();
        // The footer's check-all box toggles every checkbox named checkBoxName, the same name the
        // select column writes.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("生成采购订单", "javascript:appendDA();");

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA.selectFAtoDA");
        try {
            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, "查询条件", "search_text_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            //指定最终条件
            search.current().setValue("final_", true);
            search.current().setValue("IsObjNoNull", true);
            search.readAll();
            ServiceSign svr = TradeServices.SvrTranFA.searchBody.callLocal(this, search.current());
            if (svr.isFail())
                return jspPage.showError(svr.message());

            DataSet dataOut = svr.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmTranFA.createDA");

            //创建DataGrid
            DataGrid grid = jspPage.createGrid(form, dataOut);
            //创建DataGrid列
            StringField fdSelect = new StringField(grid, "选择", "checkbox", 3);
            fdSelect.setAlign("center").setShortName("")
                    .createText((record1, html) -> {
                        html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s`%s'/>",
                                record1.getString("tb_no_"), record1.getInt("it_"));
                    });
            TBLinkField col1 = new TBLinkField(grid, "请购单号", "tb_no_");

            DoubleField col2 = new DoubleField(grid, "单序", "it_", 2);

            DescSpecField col3 = new DescSpecField(grid, "品名规格", "part_code_");
            col3.setDescField("desc_");
            col3.setSpecField("spec_");

            StringField col6 = new StringField(grid, "单位", "unit_", 2);

            StringField col7 = new StringField(grid, "仓别", "cw_code_", 3);

            DoubleField col4 = new DoubleField(grid, "数量", "num_");

            DoubleField col8 = new DoubleField(grid, "单价", "ori_up_");
            DoubleField col9 = new DoubleField(grid, "金额", "ori_amount_");

            StringField col5 = new StringField(grid, "备注", "remark_", 6);

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            if (this.isPhone()) {
                grid.addLine().addItem(fdSelect, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Builds one DA order from the checked lines. It sets the order head, fetches each line again
     * and merges lines for the same part into one order line with prices, then appends the order.
     * Each source line is then linked to its order line through batchUpdateObj. The supplier comes
     * from the "opera" parameter.
     */
    public IPage createDA() throws DataException, WorkingException, SupNotFindException, PartNotFindException,
            ServiceExecuteException {
        String supCode = getRequest().getParameter("opera");
        String[] items = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA.selectFAtoDA")) {
            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            // Same warehouse fallback as appendHead: an empty local warehouse becomes the company
            // default.
            String whCode = Application.getBean(LocalDefaultWHIn.class).getValue(this);
            whCode = "".equals(whCode) ? DefaultCWCode.getString(this) : whCode;
            headIn.setValue("WHCode_", whCode);
            headIn.setValue("RecCode_", supCode);
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("PayType_", 1);
            // With the FrmCurrencyRate menu, the order uses the supplier's currency, and an
            // unknown supplier throws. Otherwise it uses the default currency. The exchange rate
            // is the currency's newest rate, or 1.0 when that currency has no record.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                SupInfoEntity supInfo = EntityQuery
                        .findOne(this, SupInfoEntity.class, supCode)
                        .orElseThrow(() -> new DataQueryException("找不到供应商代码：%s", supCode));
                headIn.setValue("Currency_", supInfo.getCurrency_());
            } else {
                headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            headIn.setValue("ExRate_", EntityQuery
                    .findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_)
                    .orElse(1.0));
            headIn.setValue("Tax_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("SalesCode_", getUserCode());
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("Final_", false);
            headIn.setValue("IsReturn_", false);
            headIn.setValue("MakeToDA_", false);

            // These values are computed once so the line loop below does not repeat the option and
            // currency lookups.
            String currency = headIn.getString("Currency_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            StringBuilder msg = new StringBuilder();

            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            // 判断是否预设为 签收审核
            boolean stockToPurFinal = !StockToPurFinal.isOn(this);
            // 启用包装单位报价
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            DataSet dataOut = new DataSet();
            for (String item : items) {
                // A value with fewer than two parts throws before the order is appended, so
                // nothing is saved.
                String[] keys = item.split("`");
                if (keys.length < 2)
                    throw new DataValidateException("传入的数组格式有误！");
                // Each line is fetched again by number and line rather than trusted from the page.
                // A missing line or a line that is not final throws, which cancels the whole
                // conversion.
                ServiceSign svr = TradeServices.SvrTranFA.searchBody.callLocal(this, DataRow.of("tb_no_", keys[0], "it_", keys[1]));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmTranFA.selectFAtoDA");
                }
                DataSet dataSet = svr.dataOut();
                if (dataSet.eof())
                    throw new DataQueryException("找不到单据编号：%s-%s", keys[0], keys[1]);

                if (!dataSet.getBoolean("final_")) {
                    throw new DataQueryException("单据 %s 未生效，不允许生成采购订单", keys[0]);
                }

                //合并采购 明细信息
                String partCode = dataSet.getString("part_code_");
                Double num = dataSet.getDouble("num_");
                // Called for every selected line, merged or not, before price.of reads prices for
                // that part below.
                price.prepare(partCode);
                //查询品号信息
                if (dataIn.locate("PartCode_", partCode)) {
                    dataIn.setValue("Num_", dataIn.getDouble("Num_") + num);
                } else {
                    dataIn.append();
                    dataIn.setValue("PartCode_", partCode);
                    ServiceSign svr1 = TradeServices.TAppTranDA.SelectProduct.callLocal(this,
                            DataRow.of("SupCode_", supCode,
                                    "CWCode_", headIn.getString("WHCode_"),
                                    "PartCode_", partCode));
                    if (svr1.isFail()) {
                        buff.setValue("msg", svr1.message());
                        return new RedirectPage(this, "FrmTranFA.selectFAtoDA");
                    }
                    DataSet dataSource = svr1.dataOut();
                    if (dataSource.eof()) {
                        buff.setValue("msg", "没有查到任何数据");
                        return new RedirectPage(this, "FrmTranFA.selectFAtoDA");
                    }
                    dataIn.setValue("Desc_", dataSource.getString("Desc_"));
                    dataIn.setValue("Spec_", dataSource.getString("Spec_"));
                    dataIn.setValue("Unit_", dataSource.getString("Unit_"));
                    dataIn.setValue("Unit1_", dataSource.getString("Unit1_"));
                    dataIn.setValue("Rate1_", dataSource.getString("Rate1_"));
                    String goodUP = dataSource.getString("GoodUP_");
                    dataIn.setValue("GoodUP_", goodUP);
                    dataIn.setValue("OriUP_", dataSource.getDouble("OriUP_"));
                    dataIn.setValue("UPControl_", dataSource.getString("UPControl_"));
                    dataIn.setValue("Num_", num);

                    // 非本币时按供应商对应币别的报价取价
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        double oriUP = price.of(partCode).orGetCDPrice(currency, num.doubleValue()).get();
                        if (oriUP == 0) {
                            msg.append(String.format("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！<br/>",
                                    dataIn.getString("Desc_") + "," + dataIn.getString("Spec_"), partCode, currency));
                            continue;
                        }
                        dataIn.setValue("GoodUP_", oriUP);
                        dataIn.setValue("OriUP_", oriUP);
                        dataIn.setValue("Discount_", 1);
                        // The box price is the quote for the package unit, or else unit price
                        // times package size; for example, 2.5 times 12 gives 30.
                        double boxOriup = price.of(partCode).orGetCDPrice(currency, num.doubleValue(), dataIn.getString("Unit1_")).orElse(oriUP * dataIn.getDouble("Rate1_"));
                        dataIn.setValue("BoxOriUP_", boxOriup);
                    } else {
                        // In the default currency the price falls back in order: quantity quote,
                        // then base price, then the product lookup's OriUP_.
                        dataIn.setValue("OriUP_", price.of(partCode).orGetCDPrice(num.doubleValue()).orGetBasePrice().orElse(dataIn.getDouble("OriUP_")));
                        double boxOriUP = price.of(partCode).orGetCDPrice(num.doubleValue(), dataIn.getString("Unit1_")).orElse(dataIn.getDouble("OriUP_") * dataIn.getDouble("Rate1_"));
                        dataIn.setValue("BoxOriUP_", boxOriUP);
                    }
                    // Discount_ is price over list price, formatted "0.##"; for example, 9 over 10
                    // gives "0.9". If either is zero, the discount is 1. The foreign-currency
                    // branch sets both to the same quote, so its discount is 1.
                    if (dataIn.getDouble("OriUP_") != 0 && dataIn.getDouble("GoodUP_") != 0)
                        dataIn.setValue("Discount_", Utils.formatFloat("0.##", dataIn.getDouble("OriUP_") / dataIn.getDouble("GoodUP_")));
                    else
                        dataIn.setValue("Discount_", 1);
                    // The order line number is its position in dataIn, and the same number is
                    // written to each merged source line's obj_it_. The delivery date defaults to
                    // three days from today.
                    dataIn.setValue("It_", dataIn.recNo());
                    if (cwCtrl)
                        dataIn.setValue("CWCode_", dataSource.getString("CWCode_"));
                    else
                        dataIn.setValue("CWCode_", headIn.getString("WHCode_"));
                    dataIn.setValue("Num_", num);
                    dataIn.setValue("SpareNum_", 0);
                    dataIn.setValue("Approval_", stockToPurFinal);
                    dataIn.setValue("Remark_", dataSet.getString("remark_"));
                    dataIn.setValue("ReceiveDate_", new FastDate().inc(Datetime.DateType.Day, 3));// 交期预设为系统日期的下3天
                    dataIn.setValue("IsFree_", false);
                    dataIn.setValue("Final_", false);
                }
                //查询结束
                dataIn.setValue("Num1_", dataIn.getDouble("Rate1_") != 0 ? (dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_")) : dataIn.getDouble("Num_"));
                //计算OriAmount_
                if (dataIn.getBoolean("IsFree_")) {
                    dataIn.setValue("OriAmount_", 0);
                } else if (isOrderMenu) {
                    dataIn.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataIn.getDouble("OriUP_") * dataIn.getDouble("Num_")));
                    // 启用包装单位报价
                    if (multiQuote)
                        dataIn.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataIn.getDouble("BoxOriUP_") * dataIn.getDouble("Num1_")));

                } else {
                    dataIn.setValue("OriAmount_", Utils.roundTo(dataIn.getDouble("OriUP_") * dataIn.getDouble("Num_"), -2));
                    // 启用包装单位报价
                    if (multiQuote)
                        dataIn.setValue("BoxOriAmount_", Utils.roundTo(dataIn.getDouble("BoxOriUP_") * dataIn.getDouble("Num1_"), -2));
                }

                // One link row per selected line records the order line it went into, so two
                // merged lines both point at the same obj_it_.
                dataOut.append();
                dataOut.setValue("tb_no_", keys[0]);
                dataOut.setValue("it_", keys[1]);
                dataOut.setValue("obj_type_", TranFABEntity.FABObjTypeEnum.采购);
                dataOut.setValue("obj_it_", dataIn.getInt("It_"));
            }

            // Any missing-quote message stops the process before the order is created and sends
            // the user back with all messages.
            if (!"".equals(msg.toString())) {
                buff.setValue("msg", msg.toString());
                return new RedirectPage(this, "FrmTranFA.selectFAtoDA");
            }

            // The order is appended first because its assigned number is needed for obj_no_.
            // isOkElseThrow then throws if linking the source lines fails.
            ServiceSign svr3 = TradeServices.TAppTranDA.append.callLocal(this, dataIn);
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
                return new RedirectPage(this, "FrmTranFA.selectFAtoDA");
            }
            String daNo = svr3.dataOut().head().getString("TBNo_");
            dataOut.forEach(item -> item.setValue("obj_no_", daNo));
            TradeServices.SvrTranFA.batchUpdateObj.callLocal(this, dataOut).isOkElseThrow();
            // The success message includes a link that opens the new order in TFrmTranDA.modify.
            buff.setValue("msg", String.format("已生成采购订单<a href='TFrmTranDA.modify?tbNo=%s'>%s</a>，并已重新取价", daNo, daNo));
            return new RedirectPage(this, "FrmTranFA.selectFAtoDA");
        }
    }

    /**
     * Replaces "&" first, so the ampersands in entities produced later are not escaped again; for
     * example, "<a&b>" becomes "&lt;a&amp;b&gt;".
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Every function id is handed to the parent form's callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
