/*
 * Serves the web pages for change documents that revise the quantity and unit price of lines taken
 * from earlier purchase receipts. The flow runs from the list (execute) to supplier selection
 * (appendStep1, then appendHead), into the editor (modify), and from there to picking source lines
 * (selectSales, then appendBody), saving, deleting lines, changing status and workflow sign-off
 * (check, showFlowRecord). Each handler builds its request for a TradeServices service, calls it
 * locally and either renders the result or redirects. The steps share state through a per-user
 * MemoryBuffer named "FrmTranUA.modify", which holds tbNo, cusCode and a one-shot msg. The
 * handlers after modify read tbNo or cusCode from that buffer, so they expect modify to have been
 * opened first for the same document.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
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
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.io.IOException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoFieldNew;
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
 * Registers the form with its module, menu group and permission, and prototype scope makes Spring
 * create a new instance on each lookup, so each request gets its own form object.
 */
@Webform(module = "TPur", name = "进货单变更单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class FrmTranUA extends CustomForm {

    /**
     * Builds the list page: a search form bound to the "FrmTranUA" buffer, a call to
     * SvrTranUA.search with the form's row, and a grid with a link on each number that opens
     * modify.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UISheetHelp section = new UISheetHelp(jspPage.getToolBar(this));
        section.addLine("针对进货单的数量、单价进行变更");

        jspPage.addCssFile("css/FrmMyWorkFlow.css");

        //增加底部按钮
        UIFooter footer = jspPage.getFooter();
        // The footer button starts the creation chain: appendStep1, then the supplier picker, then
        // appendHead, then modify.
        footer.addButton("增加单据", "FrmTranUA.appendStep1");

        // The buffer is keyed by user and "FrmTranUA", so search values stay per user. appendHead
        // and check also write msg into it, and the finally block closes it on every return path.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUA");
        try {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);

            // Phones start the collapsible second-row fields hidden and use the plain template.
            // Other clients switch to the "_pc" template and the 选择显示 mode.
            int display = ViewDisplay.默认隐藏.ordinal();

            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }

            // 呈现方式
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 第一行搜索框
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));

            // The date range is required and uses the yyyy-MM-dd pattern that the placeholder
            // shows.
            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")//
                    .placeholder("yyyy-MM-dd") //
                    .patten("\\d{4}-\\d{2}-\\d{2}") //
                    .required(true));
            // Both ends default to today. These defaults are written before loadConfig and readAll
            // run.
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle.getString("变更单号", "tb_no_"));

            // 第二行搜索框设置为折叠
            search.addBlock(formStyle.getString("进货单号", "src_no_")) //
                    .display(display);
            search.addBlock(formStyle.getString("单据状态", "status_") //
                    .toMap(TBStatusEnum.statusMap));
            // The status filter starts at the "-2" key of TBStatusEnum.statusMap.
            search.dataRow().setValue("status_", "-2");

            search.addBlock(
                    formStyle.getCodeName("厂商简称", "sup_code_", new String[] {DialogConfig.showSupDialog()}) //
                            .placeholder("请点击获取厂商")) //
                    .display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The whole search row, dates and filters included, goes to the service. On failure
            // the service message is put on the page and the page is returned without a grid.
            ServiceSign svr = TradeServices.SvrTranUA.search.callLocal(this, search.dataRow());
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);

            // The number column's link passes the row's tb_no_ as tbNo to FrmTranUA.modify.
            AbstractField col1 = new TBNoFieldNew(grid, "变更单号", "tb_no_", "status_")//
                    .setShortName("");
            col1.setAlign("center");
            col1.createUrl((record, url) -> {
                url.setSite("FrmTranUA.modify");
                url.putParam("tbNo", record.getString("tb_no_"));
            });

            StringField col2 = new StringField(grid, "单据日期", "tb_date_", 6);
            col2.setAlign("center");
            SupField col3 = new SupField(grid, "厂商简称", "sup_code_", "Name_");
            col3.setAlign("center");
            UserField col4 = new UserField(grid, "建档人员", "create_user_", "User_");
            col4.setAlign("center");
            StringField col5 = new StringField(grid, "更新时间", "update_time_", 6);

            // Toggles the row's extra remark line by element ID. For record number 3 the link
            // becomes javascript:displaySwitchID('tr3_1').
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3).setField("opera2").setValue("备注").setName("备注");
            opera2.setShortName("");
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col6 = new StringField(line1, "备注", "remark_", 2);
            col6.createText((record, html) -> {
                // Remark text goes through escapeHtml before it is printed into the cell.
                html.print(escapeHtml(record.getString("remark_")));
            });

            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line2, "", "blank");

            StringField col9 = new StringField(line2, "签核进度", "check_record");
            // Phones stack the fields in small tables. The PC branch keeps the columns and instead
            // hides empty extra lines and widens their text cells.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            } else {
                // A line is matched by whether its field list's text contains the field name. The
                // remark line shows only when remark_ is non-empty, and the progress line only
                // when check_record is non-empty.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                    }

                    if (line.getFields().toString().contains("check_record")) {
                        line.setVisible(!"".equals(line.dataSet().getString("check_record")));
                    }
                });
                // The text cell spans every master column except the blank first one. With 7
                // master fields, the span is 6.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Stores what the supplier picker needs in that page's own buffer and redirects to it. The try
     * block closes the buffer before the redirect is returned.
     */
    @Description("选择厂商")
    public IPage appendStep1() {
        try (MemoryBuffer buff =
                new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            // selectTarget names appendHead as the page to return to, and appendHead reads the
            // chosen supplier from the "code" parameter.
            buff.setValue("selectTarget", "FrmTranUA.appendHead");
            buff.setValue("proirPage", "FrmTranUA");
            buff.setValue("selectTitle", "选择厂商");
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    /**
     * Creates the document head for the chosen supplier and opens it in modify. Errors go back to
     * the list page with the message stored under msg.
     */
    @Description("创建进货单变更单单头")
    public IPage appendHead() {
        try (MemoryBuffer buff =
                new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUA")) {
            String supCode = getRequest().getParameter("code");
            DataRow headIn = new DataRow();
            headIn.setValue("SupCode_", supCode);
            // The service receives only SupCode_. A missing "code" parameter is passed through
            // as-is.
            ServiceSign svr = TradeServices.SvrTranUA.append.callLocal(this, headIn);
            if (svr.isFail(msg -> buff.setValue("msg", msg))) {
                return new RedirectPage(this, "FrmTranUA");
            }

            DataSet dataOut = svr.dataOut();
            String tbNo = dataOut.getString("tb_no_");
            // The new number comes from the service output's tb_no_ and is passed to modify as
            // tbNo.
            return new RedirectPage(this, "FrmTranUA.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Renders one document for viewing or editing, and also handles the status buttons that post
     * back to it. The order is: load the document, apply any pressed status button, bind the head
     * fields, decide the mode from the status, then build the line grid, footer and workflow
     * controls.
     */
    @Description("修改")
    public IPage modify() throws WorkingException, DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改进货单变更单");

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUA.modify");
        try {
            // jspPage.getValue resolves tbNo together with the modify buffer. An empty result
            // stops the page with a message and loads nothing.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的进货单变更单号！");
                return jspPage;
            }

            // download returns the head record and the lines in one DataSet. head() is used for
            // the head fields, and the rows feed the grid.
            ServiceSign svr = TradeServices.SvrTranUA.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            ReportOptions report = new ReportOptions(this);
            // The user's unit-price option decides both visibility and editing. upHide collapses
            // the price columns, and only upReadWrite allows the price to be edited.
            TUserUPControl showInUP = report.getShowInUP(); // 是否显示单价

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // Every button posts the field "status" with its own value. Save is a plain button
            // that runs the saveTran script against saveData, so it never takes the status path
            // below.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranUA.saveData',this)");

            ButtonField bt1 =
                    new ButtonField(search.getButtons(), "生效", "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 =
                    new ButtonField(search.getButtons(), "作废", "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");

            // The revoke button's value depends on the current status. When the document is 已送签 it
            // posts that ordinal and takes the updateFlowHB branch. Otherwise it posts the 未生效
            // ordinal and takes the update_status branch.
            ButtonField bt3 = null;
            if (dataOut.head().getInt("status_") == TBStatusEnum.已送签.ordinal()) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.已送签.ordinal()));
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the pressed button, or null when nothing was posted. Its data is the
            // status ordinal as a string, so parseInt turns "3" into 3.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                // Revoking from 已送签 calls updateFlowHB. On success, 0 is written into the loaded
                // head's Status_, so the page renders from that value rather than reloading.
                if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                    ServiceSign svr2 = TradeServices.SvrTranUA.updateFlowHB.callLocal(this,
                            DataRow.of("tb_no_", tbNo));
                    if (svr2.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因%s", submit.getName(), svr2.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功", submit.getName()));
                        dataOut.head().setValue("Status_", 0);
                    }
                } else {
                    // Any other status value is sent to update_status together with the number. On
                    // success the new status is written into the loaded head, so the mode chosen
                    // below matches it.
                    ServiceSign svr2 = TradeServices.SvrTranUA.update_status.callLocal(this,
                            DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                    if (svr2.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                    } else {
                        // When the result head carries work_flow_, the message is parked in the
                        // buffer and the page redirects to itself. The next request then reloads
                        // the document and shows the message once.
                        if (svr2.dataOut().head().hasValue("work_flow_")) {
                            buff.setValue("msg", "单据送签成功！");

                            return new RedirectPage(this, "FrmTranUA.modify").put("tbNo", tbNo);
                        }

                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                        dataOut.head().setValue("Status_", updateStatus);
                    }
                }
            }

            // Hidden fields carry the document type (TBType.UA's name) and the status inside the
            // head form.
            new StringField(search, "单别", "TB_").setValue(TBType.UA.name()).setHidden(true);
            new StringField(search, "单据状态", "Status_").setHidden(true);

            new StringField(search, "单据号", "tb_no_").setReadonly(true);
            DateField fdDateTo = new DateField(search, "单据日期", "tb_date_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            CodeNameField fdCus = new CodeNameField(search, "厂商简称", "sup_code_").setNameField("CusName");
            fdCus.setReadonly(true);

            new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
            new StringField(search, "更新时间", "update_time_").setReadonly(true);
            new UserField(search, "建档人员", "CreateUser_", "CreateName").setReadonly(true);
            StringField fdRemark = new StringField(search, "备注", "remark_");

            // The status read here, after any change above, picks the mode. 未生效 is editable and
            // drops only revoke. Every other status drops save, 生效 and 作废, and 已作废 also drops
            // revoke, so a voided document shows no buttons.
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle("修改");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("内容");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(bt3);
                }
            }

            // initTran gets the user's autosave interval in seconds. For any status other than
            // 未生效, the script also makes inputs read-only and selects and checkboxes disabled, and
            // removes the picker images.
            jspPage.addScriptFile("js/modifyDocument-7.js");

            jspPage.addScriptCode(html -> {
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                if (status != TBStatusEnum.未生效) {
                    html.println("$('form input').attr('readonly', true);");
                    html.println("$('form select').attr('disabled', true);");
                    html.println("$(\"[type='checkbox']\").attr('disabled', true);");
                    html.println("$('form span img').remove();");
                }
            });

            // A hidden dialog collects a sign-off remark and submits it to FrmTranUA.check through
            // the submitCheck script.
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");// 弹出窗口
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranUA.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // Recomputes a line's amount as quantity × price, rounded to 4 decimals. For example,
            // 3 × 2.5 gives "7.5000", and a non-numeric cell gives 0.
            jspPage.addScriptFunction(html -> {
                html.print("function onGridEdit(self) {");
                html.print("    var row = new GridRow($(self).closest('tr'));");
                html.print("    var oriAmount = Number(row.get('num_')) * Number(row.get('price_'));");
                html.print("    row.set('OriAmount_', isNaN(oriAmount) ? 0 : oriAmount.toFixed(4));");
                html.print("}");
            });

            // When the workflow helper returns a page, that page replaces this one before the
            // record is bound or the grid is built.
            IPage workFlowPage = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (workFlowPage != null) {
                return workFlowPage;
            }

            search.setRecord(dataOut.head());
            // The supplier code is saved under cusCode so selectSales can limit its search to this
            // supplier.
            buff.setValue("cusCode", dataOut.head().getString("sup_code_"));

            // 表体
            UIForm acform = new UIForm(jspPage.getContent());
            // The line grid sits in a form that posts to deleteBody. Its hidden isAgree,
            // flowRemark, flowIt and flowTBNo fields are the parameters that check reads.
            acform.setId("deleteBody");
            acform.setAction("FrmTranUA.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);

            StringField it = new StringField(grid, "序", "it_", 2);
            it.setAlign("center");
            it.setShortName("");

            TBLinkField col = new TBLinkField(grid, "进货单号", "src_no_", "src_it_");
            col.setAlign("center");
            StringField col7 = new StringField(grid, "商品编号", "part_code_", 5);

            DescSpecField col1 = new DescSpecField(grid, "品名规格", "part_code_");
            col1.setAlign("center");

            DoubleField col2 = new DoubleField(grid, "原单价", "src_price_", 4);
            col2.setAlign("center");
            DoubleField col3 = new DoubleField(grid, "单价", "price_", 4);
            col3.setAlign("center");
            // The price is editable only when the document is 未生效 and the user has upReadWrite.
            // Any other combination makes it read-only.
            col3.setReadonly(status != TBStatusEnum.未生效 || showInUP != TUserUPControl.upReadWrite);
            col3.getEditor().setOnUpdate("onGridEdit()");

            // With upHide, both the source-price and price columns collapse to width 0.
            if (showInUP == TUserUPControl.upHide) { // 不显示单价
                col2.setWidth(0);
                col3.setWidth(0);
            }

            DoubleField col4 = new DoubleField(grid, "原数量", "src_num_", 0);
            col4.setAlign("center");
            DoubleField col5 = new DoubleField(grid, "数量", "num_", 4);
            col5.setAlign("center");
            DoubleField col8 = new DoubleField(grid, "金额", "OriAmount_", 4);

            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3).setField("opera2").setValue("备注").setName("备注");
            opera2.setShortName("");
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col6 = new StringField(line1, "备注", "remark_", 2);
            // In 未生效 mode the field's ID is set per record just before printing, so record 2 gets
            // remark_2. The text itself is escaped.
            col6.createText((record, html) -> {
                if (status == TBStatusEnum.未生效) {
                    col6.setId(String.format("remark_%s", record.dataSet().recNo()));
                    col6.setName("备注");
                }
                html.print(escapeHtml(record.getString("remark_")));
            });
            col6.setReadonly(status != TBStatusEnum.未生效);
            // As in the list, the remark text cell spans all master columns after the blank one.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            OperaField fdDelete = null;
            // The delete link exists only in 未生效 mode. It passes the line's it_ to the deleteAlter
            // script together with the deleteBody route.
            if (status == TBStatusEnum.未生效) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue("删除");
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmTranUA.deleteBody',%s)", record.getInt("it_")));
                });
            }

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, fdDelete);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            } else {
                // On PC, the decision to show each output line depends on whether that record's
                // remark_ is empty.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                });
            }

            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            // New lines can be added only while the document is 未生效. The button opens selectSales.
            if (status == TBStatusEnum.未生效) {
                // 增加
                footer.addButton("增加", "FrmTranUA.selectSales");
            }

            // 单身更多操作
            UISheetUrl section1 = new UISheetUrl(toolbar);
            // 用于获取流程按钮是否需要处理
            String flowIt = getRequest().getParameter("flowIt");
            // For a document in 已送签, adds the sign-off history link, the signature scripts and the
            // workflow buttons. The flowIt request parameter is passed in to
            // WorkflowConfig.addWorkflowButton.
            if (dataOut.head().getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                section1.addUrl().setName("查看签核记录").setSite(String.format(//
                        "javascript:showIFrameDialog('进货单变更单签核记录','FrmTranUA.showFlowRecord?TBNo=%s')", //
                        tbNo));
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");

                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "FrmTranUA.check");
            }

            // msg is one-shot: it is shown once and then cleared, so it does not reappear on the
            // next load.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Lists the supplier's receipt lines so some can be ticked and added to the current document.
     * The supplier and document number come from the modify buffer.
     */
    @Description("选择厂商的进货单")
    public IPage selectSales() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();

        header.addLeftMenu("FrmTranUA.modify", "修改");
        jspPage.addScriptCode(html -> html.println("trCheck();"));

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUA.modify");
        try {
            // cusCode is whatever modify last stored, so this page follows the document that was
            // opened last.
            String supCode = jspPage.getValue(buff, "cusCode");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.setCssClass("modify").setId("search");
            search.buffer(buff).dataRow(new DataRow()).strict(false);

            search.templateId(getClass().getSimpleName() + "_execute_search");

            // 呈现方式
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 第一行搜索框
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("进货单号", "TBNo_")));
            // Same required date range as the list, again defaulting to today.
            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")//
                    .placeholder("yyyy-MM-dd") //
                    .patten("\\d{4}-\\d{2}-\\d{2}") //
                    .required(true));
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle.getString("品名搜索", "Desc_"));
            search.addBlock(formStyle.getString("规格搜索", "Spec_"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Both values are set after readAll, so they come from the buffer whatever the request
            // sent for them.
            search.dataRow().setValue("SupCode_", supCode);
            search.dataRow().setValue("tb_no_", jspPage.getValue(buff, "tbNo"));

            // selectSales gets the search row together with the supplier and the document number.
            ServiceSign svr = TradeServices.SvrTranUA.selectSales.callLocal(this, search.dataRow());
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            ReportOptions report = new ReportOptions(this);
            TUserUPControl showInUP = report.getShowInUP(); // 是否显示单价

            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            form1.setAction("FrmTranUA.appendBody");

            DataGrid grid = jspPage.createGrid(form1, dataOut);

            StringField cb = new StringField(grid, "选择", "checkbox", 2);
            cb.setAlign("center");
            cb.setShortName("");
            // Each checkbox's value joins number and item with a backtick, for example "X1`3".
            // appendBody splits on that backtick.
            cb.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />",
                        record.getString("TBNo_"), record.getString("It_"));
            });

            ItField it = new ItField(grid);

            TBLinkField col = new TBLinkField(grid, "进货单号", "TBNo_", "It_");
            StringField col6 = new StringField(grid, "商品编号", "PartCode_", 5);

            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setAlign("center");

            StringField col2 = new StringField(grid, "进货单日期", "TBDate_", 6);
            col2.setAlign("center");

            StringField col3 = new StringField(grid, "单价", "OriUP_", 6);
            col3.setAlign("center");
            // upHide collapses the unit-price column the same way modify does.
            if (showInUP == TUserUPControl.upHide) { // 不显示单价
                col3.setWidth(0);
            }

            StringField col4 = new StringField(grid, "数量", "Num_", 6);
            col4.setAlign("center");

            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3).setField("opera2").setValue("备注").setName("备注");
            opera2.setShortName("");
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col5 = new StringField(line1, "备注", "Remark_", 2);
            col5.createText((record, html) -> html.print(escapeHtml(record.getString("Remark_"))));
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (getClient().isPhone()) {
                grid.addLine().addItem(cb, it, col);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                });
            }

            // 底部
            UIFooter footer = jspPage.getFooter();
            // The footer's check-all targets the checkBoxName boxes. Save submits form2 to
            // appendBody.
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton("保存", "javascript:submitForm('form2')");

            // Shows and clears a message left by a failed appendBody, such as the one for an empty
            // selection.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Saves the edited document posted as JSON in "data" through SvrTranUA.save. Errors are
     * written straight to the response and null is returned. Success returns a JsonPage with the
     * result flag set.
     */
    @Description("保存单据")
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        // The posted JSON is loaded into the DataSet before the buffer is opened, so the service
        // receives the rows exactly as the page's script built them.
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUA.modify")) {
            String tbNo = buff.getString("tbNo");
            // An empty tbNo in the buffer means no document was opened in modify, so nothing is
            // sent to the service.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                // The message is written directly to the response writer, and null is returned in
                // place of a page.
                getResponse().getWriter().print(rm);
                return null;
            }

            ServiceSign svr = TradeServices.SvrTranUA.save.callLocal(this, dataSet);
            if (svr.isFail(rm::setMessage)) {
                getResponse().getWriter().print(rm);
                return null;
            }
            rm.setResult(true);
            rm.setMessage("保存成功！");
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * Removes one line, whose item number comes from the "it" parameter, from the document in the
     * modify buffer. It answers with a ResultMessage written to the response.
     */
    @Description("删除进货单变更单单身")
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUA.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");

            // stopRun receives the empty-tbNo test as its condition, so the delete stops with that
            // message when no document number is buffered.
            DataValidateException.stopRun("缓存出错，找不到销售变更单号！", "".equals(tbNo));

            ServiceSign svr = TradeServices.SvrTranUA.deleteBody.callLocal(this,
                    DataRow.of("tbNo", tbNo, "it", it));
            if (svr.isFail()) {
                // On failure the message is taken from the service's output data. The result flag
                // below is set to true in both branches, so the message text is what tells the
                // outcome apart.
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setMessage("删除成功！");
            }
        }

        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Turns the ticked checkboxes from selectSales into rows for SvrTranUA.appendBody. It returns
     * to modify on success and to selectSales with a message on failure.
     */
    @Description("创建进货单变更单单身")
    public IPage appendBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUA.modify")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            // When no box is ticked, the parameter array is null. This case is caught before any
            // splitting and sends the user back with a message.
            if (items == null) {
                buff.setValue("msg", "请先勾选要添加的进货单！");
                return new RedirectPage(this, "FrmTranUA.selectSales");
            }

            DataSet dataIn = new DataSet();
            for (String item : items) {
                // Each value is split on the backtick. "X1`3" becomes src_no_ "X1" and src_it_
                // "3", and each item gets its own appended row.
                String[] split = item.split("`");
                dataIn.append().setValue("src_no_", split[0]).setValue("src_it_", split[1]);
            }
            // The buffered document number is also written into dataIn, so the service knows which
            // document receives the rows.
            dataIn.setValue("tbNo", buff.getString("tbNo"));

            ServiceSign svr = TradeServices.SvrTranUA.appendBody.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranUA.selectSales");
            } else {
                return new RedirectPage(this, "FrmTranUA.modify").put("tbNo", buff.getString("tbNo"));
            }
        }
    }

    /**
     * Handles a sign-off decision posted from modify's hidden fields. It checks the inputs, builds
     * a head for SvrMyWorkFlow.check and redirects back to modify. Problems are reported through
     * msg in a buffer.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUA.modify");
                MemoryBuffer buffS =
                        new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUA")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // A refusal ("0") needs a remark, whether it is null or empty. This check runs before
            // the tbNo check, so it redirects with the posted number and flowIt.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this,
                        String.format("FrmTranUA.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // An empty number cannot reach modify, so the message goes into the list page's buffer
            // and the user returns to the list.
            if (Utils.isEmpty(tbNo)) {
                buffS.setValue("msg", "单据编号为空，无法执行此操作，请重新点击单号进入");
                return new RedirectPage(this, "FrmTranUA");
            }

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo).setValue("It_", it);
            // Anything except "0" counts as agree, including a missing parameter. TB_ is the
            // number's first two characters, so "UA0001" gives "UA". A one-character number makes
            // substring throw.
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));

            // With signing enabled for the company, reuse needs an expiry value and agreeing needs
            // a signature. The four signature values are then copied into the head.
            if (EnableWorkFlowSign.isOn(this)) {
                // 是否开启签名 isOn==true
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");

                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this,
                            String.format("FrmTranUA.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this,
                            String.format("FrmTranUA.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // On failure, the service message is kept for modify, and flowIt is passed again so
            // the workflow buttons reappear.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this,
                        String.format("FrmTranUA.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // Success flags work_flow_ in the modify buffer and reloads modify without flowIt.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmTranUA.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Builds the page shown inside the sign-off history dialog. The page header is hidden by
     * script, and the page needs the TBNo parameter.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });
        String tbNo = getRequest().getParameter("TBNo");
        if ((tbNo == null) || ("".equals(tbNo))) {
            jspPage.setMessage("调用错误，必须传入单据编号！");
            return jspPage;
        }

        // Runs the workflow download service by id through LocalService, with only TBNo_ set in
        // the input head.
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);

        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        // A head with no fields means there is no sign-off record, so a message is shown in place
        // of the section.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("签核信息");

        UIComponent line1 = new UIComponent(section);
        // The number, subject and remark are HTML-escaped before they are placed in the text.
        new UIText(line1).setText(String.format("单据编号：%s", escapeHtml(tbNo)));

        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));

        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>签核记录：");
        // The "Remark" field is placed between the two rules as it comes from the service, without
        // escapeHtml.
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    /**
     * Escapes the five HTML-special characters, and null becomes "". "&" must be replaced first,
     * otherwise the "&lt;" produced later would turn into "&amp;lt;". For example, "<a&b>" becomes
     * "&lt;a&amp;b&gt;".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Hands every function id to the base class's default dispatch, adding no routing of its own.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
