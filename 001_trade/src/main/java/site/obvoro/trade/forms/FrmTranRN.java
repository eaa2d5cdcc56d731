/*
 * Serves the web pages and AJAX endpoints for one kind of stock-receipt document. The flow is: a
 * monthly list; creation either from a chosen supplier or from selected purchase-order lines; head
 * and line editing with status buttons; maintenance of per-box lot detail; inspection edits;
 * sending to QC; and workflow sign-off. Every data change goes through a StockServices.SvrTranRN
 * or TradeServices call made with callLocal. The public methods pass state through per-user
 * MemoryBuffer entries keyed by page name, chiefly "FrmTranRN.modify", which holds the current
 * tbNo and a one-shot msg. Action methods store a message and redirect. The page that renders next
 * shows the message and clears it, so a browser refresh does not resubmit the action.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.qcManage.form.FrmTranQC;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.BarcodeScan;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Spring prototype scope gives each lookup a fresh instance, so request-specific state stays in
 * locals and buffers. Each public IPage method is reached as a site such as "FrmTranRN.modify",
 * which is the form the redirects and links below use.
 */
@Webform(module = "TPur", name = "采购暂收单", group = MenuGroupEnum.定制菜单)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2024-01-19")
public class FrmTranRN extends CustomForm {
    /**
     * Extension point for modify(): every registered plugin is asked once per render, after the
     * core line columns exist. It receives the document status so it can make its columns
     * read-only. The fields it returns are collected and placed two per row on phones.
     */
    public interface FrmTranRN_modifyImpl extends PluginsImpl {
        // modify页面新增表格列
        Collection<? extends AbstractField> modify_attachGrid(DataGrid dataGrid, int status);
    }

    /**
     * Builds the list page: a search form, the search service result as a grid, and a one-shot
     * message left by appendHead when creation fails.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolBar = jspPage.getToolBar();

        UIFooter footer = jspPage.getFooter();
        // Starts the creation wizard. appendStep1 sends the user to supplier selection, and that
        // selection leads on to appendHead.
        footer.addButton("新增单据", "FrmTranRN.appendStep1");

        jspPage.addCssFile("css/FrmMyWorkFlow.css");

        // The "FrmTranRN" buffer backs the search form's values and receives the failure message
        // written by appendHead.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRN")) {
            DataRow idata = new DataRow();
            // First-visit defaults run from the first day to the last day of the current month,
            // with status -2. The form is bound to idata, so readAll can overwrite these before
            // idata goes to the search service.
            idata.setValue("start_date_", new FastDate().toMonthBof());
            idata.setValue("end_date_", new FastDate().toMonthEof().toFastDate());
            idata.setValue("status_", -2);

            VuiForm form = new VuiForm(jspPage.getContent());
            form.dataRow(idata);
            form.buffer(buff);
            // Concatenated with no separator, giving "FrmTranRNexecute_search".
            form.templateId(FrmTranRN.class.getSimpleName() + "execute_search");
            form.strict(false);
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getDateRange("日期范围", "start_date_", "end_date_"));
            SsrBlock statusField = form.addBlock(StatusField.get("status_"));
            // Asks whether workflow is on for document type RN. getHeadOutElseThrow throws when
            // the call fails, so the exception leaves execute instead of becoming a page message.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.RN.name())).getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                // The status filter gains option "2" only when workflow is enabled for this
                // document type.
                statusField.toMap("2", "签核状态");
            }
            form.addBlock(style.getSearchTextButton().field("search_text_"));

            form.loadConfig(this);
            // Must come after every addBlock and loadConfig, so the request values have blocks to
            // land in before idata is sent to search.
            form.readAll(getRequest(), "submit");

            // 获取信息
            ServiceSign svr = StockServices.SvrTranRN.search.callLocal(this, idata);
            // A failed search returns the page with only the message, with no grid built.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // 生成表格
            var dataGrid = jspPage.createGrid(jspPage.getContent(), dataOut);

            var ItField = new ItField(dataGrid);

            // Each document number links to modify with its tb_no_ as tbNo. The status_ column is
            // also handed to the field.
            AbstractField fdTB_NO = new TBNoField(dataGrid, "单据编号", "tb_no_", "status_")
                    .createUrl((ds, url) -> url.setSite("FrmTranRN.modify").putParam("tbNo", ds.getString("tb_no_"))).setShortName("");

            StringField fdDate = new StringField(dataGrid, "日期", "tb_date_", 6);

            SupField fdSupName = new SupField(dataGrid, "厂商名称", "sup_code_", "sup_name_");

            UserField fdSales = new UserField(dataGrid, "经手人", "sales_code_", "sales_name_");

            var toolBar1 = new UISheetUrl(toolBar);
            // appendBody=false makes importDA, and then appendFromDA, create a new document
            // instead of adding lines to the one being edited.
            toolBar1.addUrl().setSite("FrmTranRN.importDA?appendBody=false").setName("导入采购订单");

            var dataLine = dataGrid.getLine(1);
            var fdBlank1 = new StringField(dataLine, "", "blank");
            var fdRemark = new StringField(dataLine, "备注", "remark_");

            var dataLine2 = dataGrid.getLine(2);
            var fdBlank2 = new StringField(dataLine2, "", "blank");
            var fdCheckRecord = new StringField(dataLine2, "签核进度", "CheckRecord");

            // The phone layout stacks three explicit lines per record. The desktop layout keeps
            // the master columns and controls the two sub-rows below.
            if (this.getClient().isPhone()) {
                dataGrid.addLine().addItem(ItField, fdTB_NO);
                dataGrid.addLine().addItem(fdSupName).setTable(true);
                dataGrid.addLine().addItem(fdDate, fdSales).setTable(true);
            } else {
                dataGrid.setBeforeOutput(ds -> {
                    // Evaluated per record: a sub-row is hidden when its value equals the empty
                    // string, so records without a remark or sign record show a single line.
                    dataLine.setVisible(!"".equals(ds.dataSet().getString("remark_")));
                    dataLine2.setVisible(!"".equals(ds.dataSet().getString("CheckRecord")));
                });
                // Minus one because cell 0 is the blank field. With 6 master fields, the remark
                // cell spans 5 columns and the blank cell 1, which fills the row.
                dataLine.getCell(1).setColSpan(dataGrid.getMasterLine().getFields().size() - 1);
                dataLine2.getCell(1).setColSpan(dataGrid.getMasterLine().getFields().size() - 1);
            }

            // Shows the message once and then blanks it, so it is not shown again on the next
            // visit.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 新建第1步选择供应商
    public IPage appendStep1() {
        // Configures the shared supplier picker: where to send the chosen supplier, which page to
        // return to, and the title. appendHead later reads the choice from the "code" request
        // parameter.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "FrmTranRN.appendHead");
            buff.setValue("proirPage", "FrmTranRN");
            buff.setValue("selectTitle", "选择供应商");
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    // 新建单据
    public IPage appendHead() {
        // The chosen supplier code arrives as "code" and is passed unchanged as sup_code_ to
        // appendHead.
        String code = this.getRequest().getParameter("code");
        // Two buffers are opened because the message must go to whichever page the redirect lands
        // on: modify on success, the list on failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranRN.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranRN")) {
            ServiceSign svr = StockServices.SvrTranRN.appendHead.callLocal(this, DataRow.of("sup_code_", code));
            if (svr.isFail()) {
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranRN");
            } else {
                buff.setValue("msg", "新增成功");
                // Opens the new document, using the tb_no_ that the service returns in its head.
                return new RedirectPage(this, String.format("FrmTranRN.modify?tbNo=%s", svr.dataOut().head().getString("tb_no_")));
            }
        }
    }

    // 导入采购订单
    public IPage importDA() {
        // Shows purchase-order lines to import. In appendBody mode the import adds lines to the
        // document being edited; otherwise it creates a new document.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("导入采购订单");
        header.addLeftMenu("FrmTranRN", "采购暂收单");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("导入", "javascript:submitForm('form2')");

        jspPage.addScriptCode(str -> str.print("trCheck();"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranRN.importDA")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranRN.modify")) {
                // Boolean.parseBoolean yields true only for "true" in any letter case, so a
                // missing value means create mode. appendFromDA reads appendBody back from this
                // same importDA buffer.
                boolean appendBody = Boolean.parseBoolean(jspPage.getValue(buff, "appendBody"));
                if (appendBody) {
                    // The breadcrumb back to the edited document appears only when adding lines to
                    // it.
                    header.addLeftMenu("FrmTranRN.modify", "修改采购暂收单");
                }
                // 准备查询条件
                VuiForm form = new VuiForm(jspPage.getContent());
                DataRow idata = new DataRow();
                idata.setValue("StartDate_", new FastDate().toMonthBof());
                idata.setValue("EndDate_", new FastDate().toMonthEof().toFastDate());
                // The order search defaults to Status_ 1, with the current month as the date
                // range.
                idata.setValue("Status_", 1);
                form.dataRow(idata);
                form.buffer(buff);
                form.templateId(FrmTranRN.class.getSimpleName() + "importDA_search");
                form.strict(false);
                SsrFormStyleDefault style = form.defaultStyle();
                form.addBlock(style.getDate("起始时间", "StartDate_").required(true));
                form.addBlock(style.getDate("截止时间", "EndDate_").required(true));
                // modify's "新增" link presets SupCode_ and SupCode__name, so the supplier filter
                // starts on the document's supplier.
                form.addBlock(style.getCodeName("厂商简称", "SupCode_", new String[]{DialogConfig.showSupDialog()}));
                form.addBlock(style.getString("查询条件", "SearchText_"));
                form.addBlock(style.getSubmitButton());

                form.loadConfig(this);
                form.readAll(getRequest(), "submit");

                // 读取数据
                ServiceSign svr1 = StockServices.SvrTranRN.searchDA.callLocal(this, idata);
                if (svr1.isFail()) {
                    return jspPage.setMessage(svr1.message());
                }
                DataSet dataSet = svr1.dataOut();
                // A separate form, form2, posts the ticked boxes to appendFromDA. The footer's
                // "导入" button submits it by id, and the check-all control targets the boxes by id.
                UIForm uiForm = new UIForm(jspPage.getContent());
                uiForm.setId("form2");
                uiForm.setAction("FrmTranRN.appendFromDA");

                // 准备表格
                DataGrid dataGrid = jspPage.createGrid(uiForm, dataSet);

                StringField fdSelect = new StringField(dataGrid, "选择", "checkbox", 3);
                // Each checkbox value packs order number and line as "TBNo_,It_", for example
                // "AB123,3", which appendFromDA splits on the comma.
                fdSelect.setAlign("center").createText((ds, html) ->
                        html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s,%s'/>", ds.getString("TBNo_"), ds.getInt("It_")));
                ItField ItField = new ItField(dataGrid);
                TBLinkField fdTBNo = new TBLinkField(dataGrid, "单据编号", "TBNo_");

                DoubleField fdIt = new DoubleField(dataGrid, "单序", "It_", 3);
                fdIt.setAlign("center");
                DescSpecField fdPartCode = new DescSpecField(dataGrid, "商品名称", "PartCode_");
                DoubleField fdNum = new DoubleField(dataGrid, "数量", "Num_");
                SupField fdSupName = new SupField(dataGrid, "厂商名称", "SupCode_", "SupName_");

                String msg = buff.getString("msg");

                // Only phones get explicit lines. The desktop keeps the grid's default column
                // layout.
                if (this.getClient().isPhone()) {
                    dataGrid.addLine().addItem(fdSelect, ItField);
                    dataGrid.addLine().addItem(fdTBNo, fdPartCode).setTable(true);
                    dataGrid.addLine().addItem(fdNum, fdSupName).setTable(true);
                }

                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }

        return jspPage;
    }

    // 选择订单单身后，点击导入
    public IPage appendFromDA() {
        // getParameterValues returns null when no box was ticked, hence the null test as well as
        // the empty test.
        String[] items = this.getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranRN.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranRN.importDA")) {
            if (items == null || items.length == 0) {
                buff2.setValue("msg", "请先勾选需要导入的记录");
                return new RedirectPage(this, "FrmTranRN.importDA");
            }

            DataSet idata = new DataSet();
            // Each "TBNo_,It_" value becomes one body row. "AB123,3" gives TBNo_ "AB123" and It_
            // "3", the line number kept as text.
            for (String item : items) {
                String[] str = item.split(",");
                idata.append();
                idata.setValue("TBNo_", str[0]);
                idata.setValue("It_", str[1]);
            }

            // First holds the chosen service sign, then is replaced by the result of calling it.
            ServiceSign svr = null;

            boolean appendBody = buff2.getBoolean("appendBody");
            // In add mode the target document is the tbNo left in the modify buffer. In create
            // mode the service makes a new document and returns its number.
            if (appendBody) {
                idata.head().setValue("tb_no_", buff.getString("tbNo"));
                svr = StockServices.SvrTranRN.appendBody;
            } else {
                svr = StockServices.SvrTranRN.appendFromDA;
            }

            svr = svr.callLocal(this, idata);
            if (svr.isFail()) {
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranRN.importDA");
            } else {
                buff.setValue("msg", "新增成功");
                // In add mode the redirect carries no tbNo, so modify picks up the document from
                // its buffer. In create mode it passes the new tb_no_.
                String redirectPage = appendBody ? "FrmTranRN.modify" : String.format("FrmTranRN.modify?tbNo=%s", svr.dataOut().head().getString("tb_no_"));
                return new RedirectPage(this, redirectPage);
            }
        }
    }

    // 修改
    public IPage modify() {
        // Renders one document for editing or viewing and also handles the status buttons posted
        // back to it. Editable state, buttons, toolbar links and workflow controls all depend on
        // the head's status_.
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();

        UIToolbar toolBar = jspPage.getToolBar();

        // Plugins are looked up once here and asked for their columns later, after the core grid
        // fields exist.
        List<FrmTranRN_modifyImpl> pluginsList = PluginsFactory.getPluginsList(this, FrmTranRN_modifyImpl.class);

        // Buffer
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranRN.modify")) {
            // 判断缓存是否存在
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Reached when neither the request nor the modify buffer supplies a document number.
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage("缓存出错，找不到要修改的单号！");
            }

            // 获取信息
            ServiceSign svr1 = StockServices.SvrTranRN.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr1.isFail()) {
                return jspPage.setMessage(svr1.message());
            }
            DataSet dataSet = svr1.dataOut();

            // status_ drives the rest of the page. 0 is editable. 2 adds workflow controls and a
            // revoke with value 2. -1 removes revoke as well. Any other value is view-only.
            int status = dataSet.head().getInt("status_");
            String supCode = dataSet.head().getString("sup_code_");
            String supName = dataSet.head().getString("sup_name_");

            UIFormHorizontal form = jspPage.createSearch();
            form.setRecord(dataSet.head());

            StringField fdStatus = new StringField(form, "单据状态", "Status_");
            fdStatus.setHidden(true);
            // The head stores status_, so the value is copied under the Status_ key that the
            // hidden field renders.
            form.current().setValue("Status_", status);

            StringField fdTBNo = new StringField(form, "单据编号", "tb_no_");
            fdTBNo.setReadonly(true);
            new DateField(form, "单据日期", "tb_date_");
            CodeNameField fdSupName = new CodeNameField(form, "厂商简称", "sup_code_");
            fdSupName.setNameField("sup_name_");
            fdSupName.setDialog(DialogConfig.showSupDialog());
            StringField fdManageNo = new StringField(form, "管理编号", "manage_no_");
            StringField fdRemark = new StringField(form, "备注", "remark_");

            // Save runs through page script that posts to saveData, with a separate phone variant.
            // The other buttons submit the form with a numeric status value.
            ButtonField btSave = new ButtonField(form.getButtons(), "保存", "status", "save");
            if (this.getClient().isPhone()) {
                btSave.setType("button").setOnclick("saveTran_phone('FrmTranRN.saveData',this)");
            } else {
                btSave.setType("button").setOnclick("saveTran('FrmTranRN.saveData',this)");
            }
            ButtonField btSave1 = new ButtonField(form.getButtons(), "生效", "status", "1");
            btSave1.setOnclick("updateStatus()");
            ButtonField btDead = new ButtonField(form.getButtons(), "作废", "status", "-1");
            btDead.setType("button").setOnclick("cancelAlter(this)");
            ButtonField btRevoke = null;
            // Revoke carries 2 while the document is in sign-off, which routes it to updateFlowH_B
            // below. Otherwise it carries 0, which goes through updateStatus.
            if (dataSet.head().getInt("status_") == 2) {
                btRevoke = new ButtonField(form.getButtons(), "撤销", "status", "2");
            } else {
                btRevoke = new ButtonField(form.getButtons(), "撤销", "status", "0");
            }
            btRevoke.setOnclick("updateStatus()");
            btRevoke.setCSSClass_phone("revoke");

            // Null on a plain render. When a numeric status button was posted, the action runs and
            // the page redirects.
            ButtonField fdSubmit = form.readAll();
            if (fdSubmit != null) {
                int updateStatus = Integer.parseInt(fdSubmit.getData());
                // Revoke from status 2 uses its own service instead of a plain status change.
                if (updateStatus == 2) {
                    ServiceSign svr2 = StockServices.SvrTranRN.updateFlowH_B.callLocal(this, DataRow.of("tb_no_", tbNo));
                    if (svr2.isFail()) {
                        buff.setValue("msg", String.format("单据%s失败，原因：%s", fdSubmit.getName(), svr2.message()));
                    } else {
                        buff.setValue("msg", String.format("单据%s成功！", fdSubmit.getName()));
                    }
                } else {
                    ServiceSign svr2 = StockServices.SvrTranRN.updateStatus.callLocal(this, DataRow.of("tb_no_", tbNo, "status_", updateStatus));
                    if (svr2.isFail()) {
                        buff.setValue("msg", String.format("单据%s失败，原因：%s", fdSubmit.getName(), svr2.message()));
                    } else {
                        // A WorkFlow_ value in the result means the change started a sign-off
                        // instead of taking effect, so the user sees "sent for signing".
                        if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", "单据送签成功！");
                        } else {
                            buff.setValue("msg", String.format("单据%s成功", fdSubmit.getName()));
                        }

                    }
                }
                // Redirect after the action, so a refresh re-renders instead of reposting. The
                // stored message is shown on that render.
                return new RedirectPage(this, "FrmTranRN.modify");
            }
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/pur/FrmTranRN.js");
            // page_main receives the status, and initTran receives the user's auto-save setting
            // from TranAutoSave.
            jspPage.addScriptCode(str -> {
                str.println("page_main(%s);", status);
                str.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // A hidden dialog for entering a sign-off remark. Its confirm button submits to the
            // check action.
            jspPage.appendContent(str -> {
                str.println("<div id='checkRemarkHtml' style='display: none;'>");
                str.println("<div style='margin-top: 2em;'>");
                str.println("签核备注：<input id='checkRemark' name='checkRemark'");
                str.println("placeholder='在此输入签核备注' />");
                str.println("</div>");
                str.println("<div style='margin: 1.5em;'>");
                str.println("<p style='color:red;' id='checkMsg'></p>");
                str.println("<button onclick='submitCheck(\"FrmTranRN.check\")'>确认</button>");
                str.println("</div>");
                str.println("</div>");
            });
            // When this helper returns a page, that page replaces the whole modify view. It is
            // given the modify buffer, the same one check writes work_flow_ into.
            UICustomPage workFlowPage = ObvoroCommon.workFlowAltert(jspPage, buff);
            if(workFlowPage != null) {
                return workFlowPage;
            }

            UIHeader header = jspPage.getHeader();
            // Only status 0 keeps save, effective and void, and offers adding more order lines
            // preset to this supplier. Any other status becomes a read-only view with revoke kept
            // unless the document is voided (-1).
            if (status == 0) {
                header.setPageTitle("修改采购暂收单");
                form.getButtons().remove(btRevoke);
                footer.addButton("新增", String.format("FrmTranRN.importDA?appendBody=true&SupCode_=%s&SupCode__name=%s", supCode, supName));
            } else {
                header.setPageTitle("查看采购暂收单");
                form.getButtons().remove(btSave);
                form.getButtons().remove(btSave1);
                form.getButtons().remove(btDead);
                if (status == -1) {
                    form.getButtons().remove(btRevoke);
                }
            }

            // 新建表格
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("deleteBody");
            form2.addHidden("isAgree", "");
            form2.addHidden("flowRemark", "");
            form2.addHidden("flowIt", "");
            form2.addHidden("flowTBNo", "");
            DataGrid dataGrid = jspPage.createGrid(form2, dataSet);

            AbstractField fdIt = new StringField(dataGrid, "序", "it_", 2).setAlign("center");
            DescSpecField fdPartCode = new DescSpecField(dataGrid, "商品名称", "part_code_");
            fdPartCode.setDescField("desc_");
            fdPartCode.setSpecField("spec_");
            // Quantity and the free-gift flag can be edited only in status 0.
            DoubleField fdNum = (DoubleField) new DoubleField(dataGrid, "数量", "num_").setReadonly(!(status == 0));
            BooleanField fdIsGiveAway = (BooleanField) new BooleanField(dataGrid, "赠品", "is_free_", 3).setReadonly(!(status == 0));

            List<AbstractField> list = new ArrayList<>();
            // Each plugin may add columns to the grid itself. The returned fields are also kept so
            // the phone layout can place them.
            pluginsList.stream().forEach(e -> {
                list.addAll(e.modify_attachGrid(dataGrid, status));
            });

            AbstractField fdSrcItem = new StringField(dataGrid, "来源单号", "src_it_", 6).createUrl((ds, url) -> {
                url.setSite("FrmTranRN.modify").putParam("tbNo", ds.getString("TBNo_"));
            });
            fdSrcItem.setAlign("center");
            TBLinkField fdSrcTBNo = new TBLinkField(dataGrid, "处理单号", "do_no_");
            OperaField fdRemarkOpera = new OperaField(dataGrid);
            fdRemarkOpera.setField("opera2").setValue("备注");
            fdRemarkOpera.setName("备注").setShortName("");
            fdRemarkOpera.createUrl((ds, url) -> {
                // The remark link toggles the element for the current record. For record 3 it
                // becomes javascript:displaySwitchID('tr3_1').
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo()));
            });

            AbstractGridLine line1 = dataGrid.getLine(1);
            StringField fdRemark2 = new StringField(line1, "", "_blank");
            StringField fdRemark3 = new StringField(line1, "备注", "remark_", 2);
            fdRemark3.setReadonly(!(status == 0));
            // Spans one more than the master field count. With 8 master fields, the remark cell
            // spans 9 columns.
            line1.getCell(1).setColSpan(dataGrid.getMasterLine().getFields().size() + 1);

            OperaField fdDelete = null;
            // Line deletion is offered only while editable. For it_ 5 the link is
            // deleteAlter('FrmTranRN.deleteBody',5), and deleteBody takes the document from the
            // modify buffer.
            if (status == 0) {
                fdDelete = new OperaField(dataGrid);
                fdDelete.setField("fdDelete").setValue("删除");
                fdDelete.setShortName("").createUrl((ds, url) -> {
                    String ss = "javascript:deleteAlter('FrmTranRN.deleteBody',%s)";
                    url.setSite(String.format(ss, ds.getInt("it_")));
                });
            }

            // 工具条
            UISheetUrl toolBar1 = new UISheetUrl(toolBar);
            // Passes tbNo and status explicitly, because prodayDetail refuses to render when
            // either is empty.
            toolBar1.addUrl().setName("分箱数据维护").setSite("FrmTranRN.prodayDetail").putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
            if (status == 0) {
                toolBar1.addUrl().setSite("FrmTranRN.submission").setName("送检").putParam("tbNo", tbNo);
            }

            String flowIt = this.getRequest().getParameter("flowIt");
            // Workflow buttons appear only in status 2. flowIt comes from the request, for example
            // from check's redirect after a failed or rejected signing.
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, form2, "FrmTranRN.check");
            }
            if (this.getClient().isPhone()) {
                dataGrid.addLine().addItem(fdIt, fdDelete);
                dataGrid.addLine().addItem(fdPartCode, fdNum).setTable(true);
                dataGrid.addLine().addItem(fdIsGiveAway, fdSrcItem).setTable(true);
                dataGrid.addLine().addItem(fdSrcTBNo, fdRemarkOpera).setTable(true);
                // Plugin fields are paired two per line, with an odd last one alone. Five fields
                // give lines (0,1), (2,3) and (4).
                for (int i = 0; i < list.size(); i += 2) {
                    if (i == list.size() - 1) {
                        dataGrid.addLine().addItem(list.get(i));
                    } else {
                        dataGrid.addLine().addItem(list.get(i), list.get(i + 1)).setTable(true);
                    }
                }
            } else {
                // On desktop a record's extra remark line is hidden when remark_ equals the empty
                // string.
                dataGrid.setBeforeOutput(ds -> {
                    ds.setVisible(!"".equals(ds.dataSet().getString("remark_")));
                });
                // 添加表格自定义
                List<AbstractField> items = new ArrayList<AbstractField>();
                GridColumnsManager gcm = new GridColumnsManager(this, dataGrid);
                // Applies the column layout saved under "FrmTranRN.modify", the key that
                // setModifyCustomGrid edits. The last argument is true only when the document has
                // lines.
                gcm.loadFromMongo("FrmTranRN.modify", items, dataGrid.dataSet().size() > 0);

                UISheetUrl toolBar2 = new UISheetUrl(toolBar);
                toolBar2.addUrl().setName("表格自定义").setSite("FrmTranRN.setModifyCustomGrid");
            }

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    // 表格自定义
    public IPage setModifyCustomGrid() {
        // The editor for modify's grid columns. Its owner page must match the key modify loads
        // columns with, or edits here would not show there.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "采购管理");
        page.addMenuPath("FrmTranRN.modify", "修改采购暂收单");
        page.setOwnerPage("FrmTranRN.modify");
        page.setAction("FrmTranRN.setModifyCustomGrid");
        page.call();
        return page;
    }

    // 保存单据
    public IPage saveData() throws IOException {
        // An AJAX endpoint: it writes a ResultMessage to the response and returns null, so no page
        // is rendered.
        ResultMessage rm = new ResultMessage();

        // 页面接收数据
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The posted JSON holds a head, which must carry tb_no_, and the edited lines.
        dataSet.setJson(val);
        String tbNo = dataSet.head().getString("tb_no_");
        if ("".equals(tbNo)) {
            rm.setMessage("单号不能为空");
            this.getResponse().getWriter().print(rm);
            return null;
        }

        // 获取单据信息
        ServiceSign svr1 = StockServices.SvrTranRN.download.callLocal(this, DataRow.of("tb_no_", tbNo));
        if (svr1.isFail()) {
            rm.setMessage(svr1.message());
            this.getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr1.dataOut();
        // Posted head values are copied onto the stored head, so fields the browser did not send
        // keep their server values.
        dataOut.head().copyValues(dataSet.head());

        while (dataSet.fetch()) {
            // locate moves dataOut onto the matching line, so the copy and spare_num_ below change
            // that line. One unknown line aborts the whole save before modify is called.
            if (!dataOut.locate("it_", dataSet.getString("it_"))) {
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                this.getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current());
            // Free-gift lines carry their full quantity as spare_num_: is_free_ true with num_ 10
            // gives 10, and any paid line gets 0.
            if (dataSet.getBoolean("is_free_")) {
                dataOut.setValue("spare_num_", dataSet.getDouble("num_"));
            } else {
                dataOut.setValue("spare_num_", 0);
            }
        }

        ServiceSign svr = StockServices.SvrTranRN.modify.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr.message());
        }

        this.getResponse().getWriter().print(rm);
        return null;
    }

    // 删除单身
    public IPage deleteBody() throws IOException {
        ResultMessage rm = new ResultMessage();

        // The line number comes from the request, and the document from the modify buffer, so
        // deletion applies to the document last opened in modify.
        String it = this.getRequest().getParameter("it");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranRN.modify")) {
            String tbNo = buff.getString("tbNo");
            ServiceSign svr = StockServices.SvrTranRN.deleteBody.callLocal(this, DataRow.of("tb_no_", tbNo, "it_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setResult(true);
                rm.setMessage("删除成功！");
            }

            this.getResponse().getWriter().print(rm);
        }

        return null;
    }

    // 分箱数据维护
    public IPage prodayDetail() {
        // Maintains the per-box lot rows of the document held in the modify buffer. It also
        // handles the "生效" link via submit1=true.
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        var toolBar1 = new UISheetHelp(toolbar);
        toolBar1.addLine("维护批号产品分箱数据信息");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranRN.modify")) {
            // 读取缓存
            String tbNo = page.getValue(buff, "tbNo");
            String value = page.getValue(buff, "status");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage("缓存异常，单号为空，请重新进入此页面！");
                return page;
            }
            if (Utils.isEmpty(value)) {
                page.setMessage("缓存异常，单据状态为空，请重新进入此页面！");
                return page;
            }
            // Only status 0 allows editing, copying, deleting, scanning and auto-save here.
            int status = Integer.parseInt(value);

            UIFooter footer = page.getFooter();
            if (status == 0) {
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton("保存", "javascript:updateData('FrmTranRN.saveProdayDetail')");
                footer.addButton("生效", "FrmTranRN.prodayDetail?submit1=true");

                BarcodeScan bs = new BarcodeScan();
                bs.setOwner(footer);
                page.addScriptCode(str -> {
                    // Focuses and selects the barcode input on load and on each click, so the next
                    // scan replaces the previous code.
                    str.print("$('#%s').select();", bs.getId());
                    str.print("$('#%s').click(function(){$(this).select();});", bs.getId());
                    str.println("initAutoSave('FrmTranRN.saveProdayDetail');");
                });
            }

            UIHeader header = page.getHeader();
            header.addLeftMenu("FrmTranRN.modify?tbNo=" + tbNo, "修改采购暂收单");
            String title = page.getValue(buff, "title");
            header.setPageTitle(Utils.isEmpty(title) ? "分箱数据维护" : title);

            // 工具条
            UISheetUrl toolBar2 = new UISheetUrl(toolbar);
            toolBar2.addUrl().setSite("FrmTranRN.submission").setName("送检").putParam("tbNo", tbNo);

            page.addScriptFile("js/base/product/FrmPartDayTarget.js");
            page.addScriptCode(str -> {
                str.print("trCheck();");
            });

            UIFormHorizontal form = page.createSearch(buff);
            StringField fdTBNo = new StringField(form, "单据编号", "tb_no_");
            fdTBNo.setReadonly(true);
            form.current().setValue("tb_no_", tbNo);

            String submit = this.getRequest().getParameter("submit1");
            // Makes the document effective with status 1. Success returns to modify with the
            // message; failure reloads this page with the service message.
            if (submit != null && "true".equals(submit)) {
                DataRow idata = new DataRow();
                idata.setValue("tb_no_", tbNo).setValue("status_", 1);
                ServiceSign svr = StockServices.SvrTranRN.updateStatus.callLocal(this, idata);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmTranRN.prodayDetail");
                } else {
                    buff.setValue("msg", "单据生效成功！");
                }
                return new RedirectPage(this, "FrmTranRN.modify").put("tbNo", tbNo);
            }
            // The search record holds tb_no_, so the detail search is limited to this document.
            DataRow idata2 = form.current();
            ServiceSign svr = StockServices.SvrTranRN.searchProdayDetail.callLocal(this, idata2);
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(page.getContent());
            form2.setId("form2");
            // These hidden values are submitted with form2 when it posts to its print action.
            form2.addHidden("tbNo", tbNo);
            form2.setAction("FrmTranRN.sendPrint");
            form2.addHidden("status", "0");
            form2.addHidden("class", "TExportTranOP");
            form2.addHidden("printClassName", "TRptTranOPDetail");

            DataGrid dataGrid = page.createGrid(form2, dataOut);
            AbstractField fdCheckbox = new CustomField(dataGrid, "选择", 2).setAlign("center").setShortName("");
            // Each checkbox carries the row's UID_, the same key the copy and delete links send.
            fdCheckbox.createText((ds, html) ->
                    html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", ds.getString("UID_")));
            StringField fdPartCode = new StringField(dataGrid, "商品编号", "PartCode_", 0);
            StringField fdUID_ = new StringField(dataGrid, "UID_", "UID_", 0);
            ItField ItField = new ItField(dataGrid);
            DescSpecField fdName = new DescSpecField(dataGrid, "品名规格", "PartCode_");
            fdName.setShortName("").setWidth(10);
            StringField fdEnDesc = new StringField(dataGrid, "描述", "EnDesc_", 8);
            fdEnDesc.setReadonly(!(status == 0));
            StringField fdLotnO = new StringField(dataGrid, "批号", "LotNo_", 5);
            fdLotnO.setReadonly(!(status == 0));
            DoubleField fdNum = new DoubleField(dataGrid, "数量", "Num_", 3);
            fdNum.setReadonly(!(status == 0));
            TBLinkField fdLinkNo = new TBLinkField(dataGrid, "采购单号", "OrdNo_", "OrdIt_");
            StringField fdRemark = new StringField(dataGrid, "备注", "Remark_", 9);
            fdRemark.setReadonly(!(status == 0));

            OperaField fdCopy = null;
            OperaField fdDelete = null;
            // Copy and delete are offered only while editable. Both redirect back here, with the
            // result message in the modify buffer that this page reads.
            if (status == 0) {
                fdCopy = new OperaField(dataGrid);
                fdCopy.setValue("复制").setShortName("");
                fdCopy.createUrl((ds, url) -> {
                    url.setSite("FrmTranRN.copyDetailItem");
                    url.putParam("uid", ds.getString("UID_"));
                });
                fdDelete = new OperaField(dataGrid);
                fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                fdDelete.createUrl((ds, url) -> {
                    url.setSite("FrmTranRN.deleteDetailItem");
                    url.putParam("uid", ds.getString("UID_"));
                });
            }

            if (this.getClient().isPhone()) {
                dataGrid.addLine().addItem(fdCheckbox, ItField, fdName, fdCopy, fdDelete);
                dataGrid.addLine().addItem(fdEnDesc, fdLotnO).setTable(true);
                dataGrid.addLine().addItem(fdNum, fdLinkNo).setTable(true);
                dataGrid.addLine().addItem(fdRemark).setTable(true);
            } else {
                // 添加表格自定义
                GridColumnsManager gcm = new GridColumnsManager(this, dataGrid);
                // Uses the "FrmTranRN.prodayDetail" column layout, the key that
                // setExecuteProdayDetail edits.
                gcm.loadFromMongo("FrmTranRN.prodayDetail", null, true);
            }

            // 工具条
            UISheetUrl toolBar3 = new UISheetUrl(toolbar);
            toolBar3.addUrl().setName("表格自定义").setSite("FrmTranRN.setExecuteProdayDetail");

            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return page;
    }

    // 保存页面数据
    public void saveProdayDetail() throws IOException {
        // An AJAX save for the box detail grid. It prints a ResultMessage and renders no page.
        ResultMessage result = new ResultMessage();

        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty posted data set is refused before any service call.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            this.getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranRN.modify")) {
            String tbNo = buff.getString("tbNo");
            DataSet idata = new DataSet();
            // The target document comes from the modify buffer, not the request. The posted rows
            // are copied under that head.
            idata.head().setValue("TBNo_", tbNo);
            dataSet.first();
            while (dataSet.fetch()) {
                idata.append();
                idata.copyRecord(dataSet.current());
            }
            ServiceSign svr = StockServices.SvrTranRN.saveProdayDetail.callLocal(this, idata);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }

        this.getResponse().getWriter().print(result);
    }

    // 删除分箱数据
    public IPage deleteDetailItem() {
        // The message goes to the modify buffer because prodayDetail reads its one-shot message
        // from that buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranRN.modify")) {
            String uid = this.getRequest().getParameter("uid");
            DataRow idata = new DataRow();
            idata.setValue("UID_", uid);
            ServiceSign svr = StockServices.SvrTranRN.deleteProdayDetail.callLocal(this, idata);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "FrmTranRN.prodayDetail");
        }
    }

    // 复制分箱数据
    public IPage copyDetailItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranRN.modify")) {
            String uid = this.getRequest().getParameter("uid");
            DataRow idata = new DataRow();
            idata.setValue("UID_", uid);
            ServiceSign svr = StockServices.SvrTranRN.copyProdayDetail.callLocal(this, idata);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "复制成功！");
            }
            return new RedirectPage(this, "FrmTranRN.prodayDetail");
        }
    }

    // 修改检验信息(页面)
    public IPage modifyCheck() {
        // Edits the pass and fail quantities and the defect reason of one document line. Document
        // and line come from the request or the "FrmTranRN.modifyCheck" buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改检验信息");
        header.addLeftMenu("FrmTranRN.modify", "修改采购暂收单");

        jspPage.addScriptFile("js/pur/FrmTranRN.js");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranRN.modifyCheck")) {
            // 判断缓存是否存在
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage("缓存出错，找不到单据编号");
            }
            String it = jspPage.getValue(buff, "it");
            if (Utils.isEmpty(it)) {
                return jspPage.setMessage("缓存出错，找不到单序");
            }

            // 获取信息
            ServiceSign svr = StockServices.SvrTranRN.downloadBody.callLocal(this, DataRow.of("tb_no_", tbNo, "it_", it));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            UIFormHorizontal form = jspPage.createSearch();
            form.setRecord(svr.dataOut().head());

            StringField fdTBNo = new StringField(form, "单据编号", "tb_no_");
            fdTBNo.setHidden(true);
            // The hidden key fields are set explicitly, so the save sends tb_no_ and it_ even if
            // the downloaded head lacks them.
            form.current().setValue("tb_no_", tbNo);
            StringField fdIt = new StringField(form, "单序", "it_");
            fdIt.setHidden(true);
            form.current().setValue("it_", it);

            DoubleField fdNum = new DoubleField(form, "数量", "num_");
            fdNum.setHidden(true);
            DoubleField fdPassNum = new DoubleField(form, "合格数量", "pass_num_");
            // Both quantity inputs call autoCalculateNum against the hidden total num_ while the
            // user types.
            fdPassNum.setOninput("autoCalculateNum(this);");
            DoubleField fdFailNum = new DoubleField(form, "不合格数量", "fail_num_");
            fdFailNum.setOninput("autoCalculateNum(this);");
            TextAreaField fdReason = new TextAreaField(form, "不良原因", "reason_");

            new ButtonField(form.getButtons(), "保存", "submit", "save");

            ButtonField submit = form.readAll();
            // Without a submit the form is just shown. After a save the same page is returned with
            // the result, with no redirect.
            if (submit == null) {
                return jspPage;
            }

            ServiceSign svr1 = StockServices.SvrTranRN.modifyCheck.callLocal(this, form.current());

            return jspPage.setMessage(svr1.isFail() ? svr1.message() : "修改成功");
        }
    }

    // 分箱数据表格自定义
    public IPage setExecuteProdayDetail() {
        // The editor for the box detail grid's columns, tied to prodayDetail by the same
        // owner-page key.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmTranRN.prodayDetail", "分箱数据维护");
        page.setOwnerPage("FrmTranRN.prodayDetail");
        page.setAction("FrmTranRN.setExecuteProdayDetail");
        page.call();
        return page;
    }

    // 送检
    public IPage submission() throws DataException {
        String tbNo = getRequest().getParameter("tbNo");
        // Sending to inspection is delegated to the QC form, which is given this form's simple
        // name and the document number from the request.
        return FrmTranQC.submission(this, FrmTranRN.class.getSimpleName(), tbNo);
    }

    // 签核
    public IPage check() {
        // Receives a sign-off decision posted from modify's workflow form. Every early exit and
        // failure returns to modify with the same document and flow line.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranRN.modify")) {
            // 参数判断
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");
            // Rejection ("0") requires a remark. Other isAgree values do not.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("FrmTranRN.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // 准备数据
            DataSet dataIn = new DataSet();
            // One body row names the document and flow line, and the head carries the decision.
            // isAgree "0" gives IsAgree_ false, while any other value, even a missing one, gives
            // true.
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            DataRow idata = dataIn.head();
            idata.setValue("IsAgree_", !("0".equals(isAgree)));
            idata.setValue("CheckRemark_", remark);
            // The document type is the first two characters of the number: "AB0001" gives "AB".
            // tbNo must therefore be present and at least two characters long.
            idata.setValue("TB_", tbNo.substring(0, 2));

            // With signatures enabled, reusing a signature needs an expiry period, and agreeing
            // with "1" needs a signature. Both are checked before the service call.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("FrmTranRN.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("FrmTranRN.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                idata.setValue("expiration_time_", expirationTime);
                idata.setValue("isReuse", isReuse);
                idata.setValue("sign_", sign);
                idata.setValue("choose", choose);
            }

            // 调用签核服务
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranRN.modify?tbNo=%s&flowIt=%s", tbNo, it));
            } else {
                // On success modify gets a work_flow_ flag in its buffer, and the redirect drops
                // flowIt.
                buff.setValue("work_flow_", true);
                return new RedirectPage(this, "FrmTranRN.modify?tbNo=" + tbNo);
            }
        }
    }

    /**
     * Hands the requested function id to the base form's default dispatcher.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
