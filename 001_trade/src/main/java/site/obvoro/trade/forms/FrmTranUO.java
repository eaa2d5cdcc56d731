/*
 * Serves the pages and actions for creating, listing, editing, approving and viewing the sign-off
 * history of a change document raised against sales-order lines, each one backed by a
 * TradeServices.SvrTranUO or SvrMyWorkFlow service call. A new document starts at appendStep1,
 * which sets up the shared customer picker; appendHead creates the head and redirects to modify.
 * From modify, selectSales lists candidate order lines, appendBody adds the checked ones, saveData
 * stores grid edits, deleteBody removes a line and check posts a sign-off decision. These actions
 * share one per-user MemoryBuffer keyed "FrmTranUO.modify", holding tbNo, cusCode and a one-shot
 * msg. saveData and appendBody read tbNo straight from that buffer, so they depend on a value
 * already stored there.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;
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
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.io.IOException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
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
 * Prototype scope makes Spring hand out a new instance on each lookup, so per-request state on the
 * form is not shared between requests.
 */
@Scope("prototype")
@Webform(module = "TOrd", name = "销售订单变更单", group = MenuGroupEnum.选购菜单)
@Permission("sell.order.wholesale")
@Component
public class FrmTranUO extends CustomForm {

    /**
     * Builds the list page: a search form whose values are kept in the per-user buffer named after
     * this class, a call to the search service, and a grid linking each row to modify.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // 工具栏
        {
            UISheetHelp section = new UISheetHelp(jspPage.getToolBar(this));
            section.addLine("针对销售订单的数量、单价进行变更");
        }

        // 底部工具栏设置
        {
            UIFooter footer = jspPage.getFooter();
            // Starts the creation chain; appendStep1 hands over to the customer picker, which
            // returns to appendHead.
            footer.addButton("增加单据", "FrmTranUO.appendStep1");
        }

        // Same buffer key that appendHead writes its failure message into.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTranUO.class.getSimpleName())) {
            // 查询区
            {
                var search = new VuiForm(jspPage.getContent());
                search.buffer(buff).dataRow(new DataRow()).strict(false);
                // Phone layouts keep the extra filters in the default-hidden mode. PC layouts
                // switch to the selectable mode and use their own template id, so the saved
                // layouts for phone and PC stay apart.
                var display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                // PC端显示模板设置
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
                search.addBlock(
                        formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                                .placeholder("yyyy-MM-dd")
                                .patten("\\d{4}-\\d{2}-\\d{2}")
                                .required(true));
                // Both ends of the date range default to today; readAll runs later on the same
                // row.
                search.dataRow().setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate());
                search.addBlock(formStyle.getString("变更单号", "tb_no_")).display(display);
                search.addBlock(formStyle.getString("销售订单号", "order_no_")).display(display);
                search.addBlock(StatusField.get("status_"));
                // The status filter starts as an empty string rather than a particular status
                // value.
                search.dataRow().setValue("status_", "");
                search.addBlock(formStyle.getCodeName("客户简称", "cus_code_", DialogConfig.showCusDialog())
                        .placeholder("请点击获取客户")).display(display);
                search.loadConfig(this);
                // Reads the submitted request into the search row; "submit" is the name of the
                // trigger field.
                search.readAll(this.getRequest(), "submit");

                // The whole search row, dates, status, numbers and customer, is passed as the
                // service input; on failure the service message is shown above an otherwise empty
                // page.
                ServiceSign svr = TradeServices.SvrTranUO.search.callLocal(this, search.dataRow());
                if (svr.isFail(jspPage::setMessage)) {
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 表格
                {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    {
                        var it = new ItField(grid);
                        var col = new TBNoField(grid, "变更单号", "tb_no_", "status_").setShortName("");
                        col.setAlign("center");
                        // Each document number links to modify with its tbNo as a parameter, which
                        // modify then reads through jspPage.getValue.
                        col.createUrl((record, url) -> {
                            url.setSite("FrmTranUO.modify");
                            url.putParam("tbNo", record.getString("tb_no_"));
                        });
                        var col1 = new StringField(grid, "单据日期", "tb_date_", 6);
                        col1.setAlign("center");
                        var col2 = new UserField(grid, "客户简称", "cus_code_", "Name_");
                        col2.setAlign("center");
                        var col3 = new UserField(grid, "建档人员", "app_user_", "User_");
                        col3.setAlign("center");
                        var col4 = new StringField(grid, "更新时间", "update_date_", 6);

                        var opera2 = new OperaField(grid);
                        opera2.setWidth(3).setField("opera2").setValue("备注").setName("备注");
                        opera2.setShortName("");
                        opera2.createUrl((record, url) -> {
                            // Toggles the remark row of the same record by element id; for the
                            // third record (recNo 3) the link runs displaySwitchID('tr3_1').
                            url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                        });

                        AbstractGridLine line1 = grid.getLine(1);
                        new StringField(line1, "", "blank");
                        var col5 = new StringField(line1, "备注", "remark_", 2);
                        col5.createText((record, html) -> {
                            // Remarks are stored text and are HTML-escaped before printing.
                            html.print(escapeHtml(record.getString("remark_")));
                        });

                        // On phones the grid is regrouped into stacked lines instead of one wide
                        // row.
                        if (this.getClient().isPhone()) {
                            grid.addLine().addItem(it, col);
                            grid.addLine().addItem(col1).setTable(true);
                            grid.addLine().addItem(col2, col3).setTable(true);
                            grid.addLine().addItem(col4).setTable(true);
                        } else {
                            // On PC the remark line is hidden for records whose remark_ is empty.
                            grid.setBeforeOutput(gridLine ->
                                    gridLine.setVisible(!"".equals(gridLine.dataSet().getString("remark_"))));
                            // 备注显示一整行
                            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                        }
                    }
                }
            }
        }

        return jspPage;
    }

    /**
     * Writes the picker settings into the buffer named "SelectCusInfo": selectTarget sends the
     * chosen customer to appendHead, and proirPage names this form. The try block closes the
     * buffer before the redirect is returned.
     */
    @Description("选择客户")
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            buff.setValue("selectTarget", "FrmTranUO.appendHead");
            buff.setValue("proirPage", "FrmTranUO");
            buff.setValue("selectTitle", "选择客户");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    @Description("创建销售订单变更单单头")
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTranUO.class.getSimpleName())) {
            String cusCode = getRequest().getParameter("code"); //客户代码
            DataRow head = new DataRow();
            head.setValue("CusCode_", cusCode);
            ServiceSign svr = TradeServices.SvrTranUO.append.callLocal(this, head);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, FrmTranUO.class.getSimpleName());
            }
            DataSet dataOut = svr.dataOut();
            String tbNo = dataOut.getString("tb_no_");
            return new RedirectPage(this, "FrmTranUO.modify").put("tbNo", tbNo);
        }
    }

    @Description("修改")
    public IPage modify() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        // 抬头
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 工具栏
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改订单变更单");

        UISheetUrl section1 = new UISheetUrl(toolbar);

        // Shared buffer for this document; selectSales, saveData, deleteBody, appendBody and check
        // all open the same key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo"); //获取当前客户变更单号
            // Without a document number there is nothing to load, so the page only shows the
            // error.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售订单变更单号！");
                return jspPage;
            }
            // 表头
            {
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setCssClass("modify");
                search.setId("search");
                // Lets the page's waiting indicator attach to the head form by its id.
                jspPage.setSearchWaitingId(search.getId());

                // The four buttons share field name "status" and differ only by value (save, 1,
                // -1, 0). bt0 and bt2 are plain type-button controls that run their scripts
                // (saveTran posts to saveData, cancelAlter) instead of submitting the form
                // directly.
                ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
                bt0.setType("button").setOnclick("saveTran('FrmTranUO.saveData',this)");
                ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
                bt1.setOnclick("updateStatus()");
                ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
                bt2.setType("button").setOnclick("cancelAlter(this)");
                ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
                bt3.setOnclick("updateStatus()");
                bt3.setCSSClass_phone("revoke");

                // readAll returns the button the request was submitted with, or null on a plain
                // page load.
                ButtonField submit = search.readAll();

                // Loads the document head and lines; dataOut.head() carries the head fields plus
                // the workFlowMessage flag read below.
                ServiceSign svr = TradeServices.SvrTranUO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail(jspPage::setMessage)) {
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 是否弹出消息提示
                boolean workFlowMessage = dataOut.head().getBoolean("workFlowMessage");

                // 判断是否为提交签核
                if (submit != null) {
                    // The button value is parsed as an integer status: the 生效 button posts "1" and
                    // 撤销 posts "0", and each is sent with the tbNo to update_status.
                    int status = Integer.parseInt(submit.getData());
                    ServiceSign statusSvr = TradeServices.SvrTranUO.update_status.callLocal(this, DataRow.of("Status_", status, "TBNo_", tbNo));
                    if (statusSvr.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), statusSvr.message()));
                    } else if (!workFlowMessage) {
                        buff.setValue("msg", "单据送签成功！");
                        return new RedirectPage(this, "FrmTranUO.modify").put("tbNo", tbNo);
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    }
                }

                // 表头数据展示
                {
                    new StringField(search, "单据号", "tb_no_").setReadonly(true);
                    var fdDateTo = new DateField(search, "单据日期", "tb_date_");
                    fdDateTo.setPlaceholder("yyyy-MM-dd");
                    fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                    fdDateTo.setRequired(true);

                    // Status is read from the head as loaded after any update above; it is copied
                    // into the hidden Status_ field so the client script can read it.
                    int status = dataOut.head().getInt("status_");
                    search.current().setValue("Status_", status);

                    var fdCus = new CodeNameField(search, "客户简称", "cus_code_").setNameField("CusName");
                    fdCus.setReadonly(true);
                    new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
                    new StringField(search, "更新时间", "update_date_").setReadonly(true);
                    new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);

                    new StringField(search, "备注", "remark_");
                    new StringField(search, "单据状态", "Status_").setHidden(true);

                    // Button visibility follows status: 0 keeps save, 生效 and 作废 and drops revoke;
                    // -1 keeps none; any other value, for example 1 or 2, keeps only revoke.
                    if (status == 0) {
                        header.setPageTitle("修改");
                        search.getButtons().remove(bt3);
                    } else {
                        header.setPageTitle("内容");
                        search.getButtons().remove(bt0);
                        search.getButtons().remove(bt1);
                        search.getButtons().remove(bt2);
                        if (status == -1) {
                            search.getButtons().remove(bt3);
                        }
                    }

                    jspPage.addScriptFile("js/modifyDocument-7.js");
                    jspPage.addScriptFile("js/arap/ap/FrmTranUO_modify.js");
                    jspPage.addScriptCode(html -> {
                        html.println("trPosition();");
                        // initTran gets the user's auto-save interval in seconds; for non-draft
                        // documents every input, select, checkbox and lookup icon is also locked
                        // on the client.
                        html.println("initTran('%s');", TranAutoSave.getSecond(this));
                        if (status != 0) {
                            html.println("$('form input').attr('readonly', true);");
                            html.println("$('form select').attr('disabled', true);");
                            html.println("$(\"[type='checkbox']\").attr('disabled', true);");
                            html.println("$('form span img').remove();");
                        }
                    });

                    // 工作流html代码段
                    jspPage.appendContent(html -> {
                        html.println("<div id='checkRemarkHtml' style='display: none;'>");
                        {
                            html.println("<div style='margin-top: 2em;'>");
                            {
                                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                                html.println("placeholder='在此输入签核备注' />");
                            }
                            html.println("</div>");

                            html.println("<div style='margin: 1.5em;'>");
                            {
                                html.println("<p style='color:red;' id='checkMsg'></p>");
                                html.println("<button onclick='submitCheck(\"FrmTranUO.check\")'>确认</button>");
                            }
                            html.println("</div>");
                        }
                        html.println("</div>");
                    });

                    search.setRecord(dataOut.head());
                    // cusCode is saved so selectSales can restrict the order search to this
                    // document's customer.
                    buff.setValue("cusCode", dataOut.head().getString("cus_code_"));

                    // workFlowAltert works with the same buffer and may return a different page;
                    // if it does, that page replaces the rest of this one, so it has to run before
                    // the line grid is built.
                    UICustomPage flowResult = ObvoroCommon.workFlowAltert(jspPage, buff);
                    if (flowResult != null) {
                        return flowResult;
                    }

                    // 表体
                    {
                        // This form wraps the line grid. The hidden fields isAgree, flowRemark,
                        // flowIt and flowTBNo carry the same names that check reads from the
                        // request, and the form is also handed to the workflow buttons.
                        UIForm acform = new UIForm(jspPage.getContent());
                        acform.setId("deleteBody");
                        acform.setAction("FrmTranUO.deleteBody");
                        acform.addHidden("isAgree", "");
                        acform.addHidden("flowRemark", "");
                        acform.addHidden("flowIt", "");
                        acform.addHidden("flowTBNo", "");

                        var grid = new DataGrid(acform);
                        grid.setDataSet(dataOut);
                        {
                            // 序、销售订单号、品名规格、原单价、单价、原数量、数量、出库数量、备注、删除
                            var it = new StringField(grid, "序", "it_", 2);
                            it.setAlign("center");
                            it.setShortName("");

                            var col = new TBLinkField(grid, "销售订单号", "order_no_", "order_it_");
                            col.setAlign("center");

                            var col1 = new DescSpecField(grid, "品名规格", "part_code_");
                            col1.setAlign("center");

                            var col2 = new DoubleField(grid, "原单价", "ori_price_", 4);
                            col2.setAlign("center");

                            var col3 = new DoubleField(grid, "单价", "price_", 4);
                            col3.setAlign("center");
                            // Price and quantity stay editable only while the document is a draft
                            // (status 0).
                            col3.setReadonly(status != 0);

                            var col4 = new DoubleField(grid, "原数量", "ori_num_", 4);
                            col4.setAlign("center");

                            var col5 = new DoubleField(grid, "数量", "num_", 4);
                            col5.setAlign("center");
                            col5.setReadonly(status != 0);

                            var col7 = new DoubleField(grid, "出库数量", "OutNum_", 4);
                            col7.setAlign("center");

                            var opera2 = new OperaField(grid);
                            opera2.setWidth(3).setField("opera2").setValue("备注").setName("备注");
                            opera2.setShortName("");
                            opera2.createUrl((record, url) -> {
                                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                            });

                            AbstractGridLine line1 = grid.getLine(1);
                            new StringField(line1, "", "blank");
                            var col6 = new StringField(line1, "备注", "remark_", 2);
                            col6.createText((record, html) -> {
                                // In a draft each remark cell gets a per-record id, for example
                                // remark_2 for record 2, so scripts can find the editable remark;
                                // the id is set inside createText so it changes per rendered row.
                                if (status == 0) {
                                    col6.setId(String.format("remark_%s", record.dataSet().recNo()));
                                    String remarkTitle = "备注";
                                    col6.setName(remarkTitle);
                                }
                                html.print(escapeHtml(record.getString("remark_")));
                            });
                            col6.setReadonly(status != 0);

                            // 备注显示一整行
                            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                            // 删除
                            OperaField fdDelete = null;
                            // The delete column exists only for drafts; its link passes the line's
                            // it_ number to deleteAlter together with the deleteBody action.
                            if (status == 0) {
                                fdDelete = new OperaField(grid);
                                fdDelete.setWidth(3);
                                fdDelete.setField("fdDelete");
                                fdDelete.setValue("删除");
                                fdDelete.setShortName("");

                                fdDelete.createUrl((record, url) -> {
                                    url.setSite(String.format("javascript:deleteAlter('FrmTranUO.deleteBody',%s)", record.getInt("it_")));
                                });
                            }

                            if (getClient().isPhone()) {
                                grid.addLine().addItem(it, col1, fdDelete);
                                grid.addLine().addItem(col2, col3).setTable(true);
                                grid.addLine().addItem(col4, col5).setTable(true);
                                grid.addLine().addItem(col6).setTable(true);
                            } else {
                                // As on the list page, PC rows whose remark_ is empty have their
                                // remark line hidden.
                                grid.setBeforeOutput(gridLine ->
                                        gridLine.setVisible(!"".equals(gridLine.dataSet().getString("remark_"))));
                            }
                        }

                        // 底部工具栏
                        {
                            UIFooter footer = jspPage.getFooter();

                            if (status == 0) {
                                // Adding lines is offered only for drafts and leads to
                                // selectSales.
                                footer.addButton("增加", "FrmTranUO.selectSales");
                            }

                            String msg = buff.getString("msg");
                            // A message left in the buffer by a redirecting action is shown once,
                            // then cleared so a reload does not repeat it.
                            if (!Utils.isEmpty(msg)) {
                                jspPage.setMessage(msg);
                                buff.setValue("msg", "");
                            }

                            // 签核处理
                            String flowIt = this.getRequest().getParameter("flowIt");
                            // Status 2 adds a link to the sign-off history and the workflow
                            // approve/reject buttons, which take the posted flowIt and submit to
                            // check.
                            if (status == 2) {
                                section1.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "FrmTranUO.check");
                            }
                        }
                    }
                }
            }
        }

        return jspPage;
    }

    @Description("选择客户的销售订单")
    public IPage selectSales() {
        UICustomPage jspPage = new UICustomPage(this);

        // 抬头
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("FrmTranUO.modify", "修改");
        }

        // 添加确认脚本代码
        jspPage.addScriptCode(html -> html.println("trCheck();"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.modify")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            // 表头
            {
                var search = new VuiForm(jspPage.getContent());
                search.buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectSales_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("销售订单号", "TBNo_")));
                search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd")
                        .patten("\\d{4}-\\d{2}-\\d{2}")
                        .required(true));
                search.dataRow().setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate());
                search.addBlock(formStyle.getString("品名搜索", "Desc_"));
                search.addBlock(formStyle.getString("规格搜索", "Spec_"));
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // These two values are set after readAll, so whatever the request sent for them is
                // replaced by the buffered customer and document.
                search.dataRow().setValue("CusCode_", cusCode);
                search.dataRow().setValue("tb_no_", jspPage.getValue(buff, "tbNo"));

                ServiceSign svr = TradeServices.SvrTranUO.selectSales.callLocal(this, search.dataRow());
                if (svr.isFail(jspPage::setMessage)) {
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 表格
                {
                    UIForm form1 = new UIForm(jspPage.getContent());
                    form1.setId("form2");
                    form1.setAction("FrmTranUO.appendBody");

                    DataGrid grid = jspPage.createGrid(form1, dataOut);
                    // 选择、序号、销售订单号、品名规格、销售订单日期、单价、数量、备注
                    var select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                    select.createText((record, html) -> {
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />",
                                record.getString("TBNo_"), record.getString("It_"));
                    });
                    var it = new ItField(grid);

                    var col = new TBLinkField(grid, "销售订单号", "TBNo_", "It_");

                    var col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                    col1.setAlign("center");

                    var col2 = new StringField(grid, "销售订单日期", "TBDate_", 6);
                    col2.setAlign("center");

                    var col3 = new StringField(grid, "单价", "OriUP_", 6);
                    col3.setAlign("center");

                    var col4 = new StringField(grid, "数量", "Num_", 6);
                    col4.setAlign("center");

                    var opera2 = new OperaField(grid);
                    opera2.setWidth(3).setField("opera2").setValue("备注").setName("备注");
                    opera2.setShortName("");
                    opera2.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    });

                    AbstractGridLine line1 = grid.getLine(1);
                    new StringField(line1, "", "blank");
                    var col5 = new StringField(line1, "备注", "Remark_", 2);
                    col5.createText((record, html) -> {
                        html.print(escapeHtml(record.getString("Remark_")));
                    });

                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                    if (this.getClient().isPhone()) {
                        grid.addLine().addItem(select, it, col);
                        grid.addLine().addItem(col2, col3).setTable(true);
                        grid.addLine().addItem(col4, col5).setTable(true);
                    } else {
                        grid.setBeforeOutput(gridLine ->
                                gridLine.setVisible(!"".equals(gridLine.dataSet().getString("remark_"))));
                    }

                    // 底部工具栏设置
                    {
                        UIFooter footer = jspPage.getFooter();
                        // The footer's check-all control toggles every checkbox named
                        // checkBoxName.
                        footer.setCheckAllTargetId("checkBoxName");
                        // Saving submits form2, whose action is appendBody.
                        footer.addButton("保存", "javascript:submitForm('form2')");
                    }

                    String msg = buff.getString("msg");
                    if (!Utils.isEmpty(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                }
            }
        }

        return jspPage;
    }

    @Description("保存单据")
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.modify")) {
            // The document number is only checked for presence here; the save service receives the
            // parsed rows alone.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr = TradeServices.SvrTranUO.save.callLocal(this, dataSet);
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            rm.setResult(true);
            rm.setMessage("保存成功！");
        }
        return new JsonPage(this).setData(rm);
    }

    @Description("删除销售订单变更单单身")
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            DataValidateException.stopRun("缓存出错，找不到销售变更单号！", "".equals(tbNo));
            ServiceSign svr = TradeServices.SvrTranUO.deleteBody.callLocal(this, DataRow.of("tbNo", tbNo, "it", it));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setMessage("删除成功！");
            }
        }
        // Result is set true on both branches, so a caller has to read the message to tell success
        // from failure.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    @Description("创建销售订单变更单单身")
    public IPage appendBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.modify")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null) {
                buff.setValue("msg", "请选择要变更的销售订单！");
                return new RedirectPage(this, "FrmTranUO.selectSales");
            }
            DataSet dataIn = new DataSet();
            for (String item : items) {
                // Each value "orderNo`orderIt" splits into two parts; "SO1`3" gives orderNo SO1
                // and orderIt 3.
                String[] split = item.split("`");
                dataIn.append().setValue("orderNo", split[0]).setValue("orderIt", split[1]);
            }
            dataIn.setValue("tbNo", buff.getString("tbNo"));
            ServiceSign svr = TradeServices.SvrTranUO.appendBody.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranUO.selectSales");
            } else {
                return new RedirectPage(this, "FrmTranUO.modify").put("tbNo", buff.getString("tbNo"));
            }

        }
    }

    /**
     * Handles a sign-off decision posted from the workflow form. A refusal ("0") needs a remark.
     * When signing is enabled, reuse needs a day count and approval ("1") needs a signature. Every
     * rejection stores a message and returns to modify with tbNo and flowIt, so the same step can
     * be retried.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.modify")) {

            String remark = this.getRequest().getParameter("flowRemark");// 批复
            String isAgree = this.getRequest().getParameter("isAgree");// 是否同意
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");

            String url = "FrmTranUO.modify";
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);

            // TBNo_,It_,IsAgree_,CheckRemark_,TB_,sign_,expiration_time_,choose,isReuse
            DataRow headIn = dataIn.head()
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));

            // 签名配置-参数
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");

                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // The decision is sent to the shared workflow check service, not to SvrTranUO.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }
            // On success work_flow_ is set in the buffer and modify is reloaded without flowIt.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, url).put("tbNo", tbNo);
        }
    }

    /**
     * Shows the sign-off history for the document passed as TBNo, using the workflow download
     * service. An empty head is reported as having no records.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");

        // Hides the page header through a client script.
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));
        String tbNo = this.getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入销售订单变更单单号！");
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

        // 签核信息
        {
            UISheetLine section = new UISheetLine(jspPage.getContent());
            section.setCaption("签核信息");
            // 单号
            {
                UIComponent line1 = new UIComponent(section);
                new UIText(line1).setText(String.format("销售订单变更单号：%s", escapeHtml(tbNo)));
            }
            // 主旨
            {
                UIComponent line2 = new UIComponent(section);
                new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));
            }
            // 备注
            {
                UIComponent line3 = new UIComponent(section);
                new UIText(line3).setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));
            }
            // 签核记录
            {
                UIComponent line4 = new UIComponent(section);
                new UIText(line4).setText("<hr>签核记录：");
                new UIText(line4).setText(cdsTranH.getString("Remark"));
                new UIText(line4).setText("<hr>");
            }
        }

        return jspPage;
    }

    /**
     * Routes a function id through the parent form's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes the five HTML-special characters one character at a time and returns "" for null;
     * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }
}
