/*
 * Serves the screens for sales-order change documents, which change the quantity and unit price of
 * lines on existing sales orders. The screens list and search the documents, create a head for a
 * chosen customer, edit the head and lines, add lines picked from that customer's sales orders,
 * save, change status, delete lines and approve or reject through a workflow. Each step calls a
 * TradeServices.SvrTranUB or SvrMyWorkFlow service and then renders a page or redirects. The steps
 * share per-user MemoryBuffers: "FrmTranUB" for the list and "FrmTranUB.modify" for the open
 * document. modify puts cusCode there and the later steps read tbNo from the same buffer, so
 * modify has to run before selectSales, saveData, deleteBody and appendBody. Messages cross
 * redirects under the "msg" key, and the page that receives one shows it once and then clears it.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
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
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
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
 * Registered as a web form in module TOrd and guarded by the sell.stock.out.wholesale permission;
 * prototype scope gives each lookup its own instance.
 */
@Webform(module = "TOrd", name = "销售单变更单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmTranUB extends CustomForm {

    /**
     * Builds the list page: a search form whose values persist in the user's "FrmTranUB" buffer,
     * the search service call, and a three-line grid per record. It returns early with only the
     * message if the service fails.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UISheetHelp section = new UISheetHelp(jspPage.getToolBar(this));
        section.addLine("针对销售单的数量、单价进行变更");
        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        //工具栏
        UIFooter footer = jspPage.getFooter();
        // Starts creation at appendStep1, which picks a customer and leads on to appendHead and
        // then modify.
        footer.addButton("增加单据", "FrmTranUB.appendStep1");
        // The buffer is keyed by user code and form name, and try-with-resources closes it when
        // the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranUB")) {
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form posts back to this same form name (execute) and keeps its values in the
            // list buffer.
            search.buffer(buff).action(this.getClass().getSimpleName()).dataRow(new DataRow())
                    .strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // The change-number block uses this display mode, which stays at 默认隐藏 on phones and
            // becomes 选择显示 on PC along with the PC template.
            int display = ViewDisplay.默认隐藏.ordinal();
            if (this.isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getDate("单号起始", "TBDate_From")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Both dates default to today. They are set before readAll so that submitted values
            // can replace them.
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.addBlock(style.getDate("单号截止", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(style.getString("变更单号", "tb_no_")).display(display);
            search.addBlock(style.getString("销售单号", "src_no_"));
            search.addBlock(style.getString("单据状态", "status_").toMap(TBStatusEnum.statusMap));
            // Default status filter key "-2" from TBStatusEnum.statusMap, set before readAll like
            // the dates.
            search.dataRow().setValue("status_", "-2");
            search.addBlock(style.getCodeName("客户简称", "cus_code_",
                    new String[]{DialogConfig.showCusDialog()})
                    .placeholder("请点击获取客户"));
            search.loadConfig(this);
            // readAll fills the DataRow from the request, and that whole DataRow then goes to the
            // search service as its input.
            search.readAll(this.getRequest(), "submit");

            // 取得数据
            ServiceSign svr = TradeServices.SvrTranUB.search.callLocal(this, search.dataRow());
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 拼接表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            //---- 手机端与PC统一放在第一行
            AbstractField col1 = new TBNoFieldNew(grid, "变更单号", "tb_no_", "status_")
                    .setShortName("");
            col1.setAlign("center");
            col1.createUrl((dataRow, url) -> {
                url.setSite("FrmTranUB.modify");
                url.putParam("tbNo", dataRow.getString("tb_no_"));
            });
            StringField col2 = new StringField(grid, "单据日期", "tb_date_", 6);
            col2.setAlign("center");

            AbstractField col3 = new CusField(grid, "客户简称", "cus_code_", "Name_");
            col3.setAlign("center");

            AbstractField col4 = new UserField(grid, "建档人员", "create_user_", "User_");
            col4.setAlign("center");

            StringField col5 = new StringField(grid, "更新时间", "update_time_", 6);

            // 备注
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3).setField("opera2").setValue("备注").setName("备注");
            opera2.setShortName("");
            // Toggles the element with id tr{recNo}_1, which is the extra line for this record.
            // For the third record that is tr3_1 (if recNo counts from 1), so the remark line
            // opens and closes in place.
            opera2.createUrl((dataRow, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", dataRow.dataSet().recNo()));
            });
            //-- 第二行
            AbstractGridLine line1 = grid.getLine(1);
            // The blank first cell lines the remark up under the master line; see the colspan
            // below.
            new StringField(line1, "", "blank");
            StringField col6 = new StringField(line1, "备注", "remark_", 2);
            col6.createText((dataRow, html) -> {
                html.print(escapeHtml(dataRow.getString("remark_")));
            });

            //-- 第三行
            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line2, "", "blank");
            new StringField(line2, "签核进度", "check_record");
            // Phones regroup the fields into three compact lines. PC keeps the master line and
            // hides each extra line whose remark_ or check_record is an empty string.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    // A line is recognised by whether the text of its field list contains the
                    // field code, because the same callback runs for every line.
                    if(line.getFields().toString().contains("remark_")){
                        line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                    }
                    if(line.getFields().toString().contains("check_record")){
                        line.setVisible(!"".equals(line.dataSet().getString("check_record")));
                    }
                });
                // The second cell spans the master line's field count minus one, since the blank
                // field takes the first column. With 8 master fields the remark cell spans 7
                // columns.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);//备注
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);//签核进度
            }
        }
        return jspPage;
    }

    @Description("选择客户")
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            buff.setValue("selectTarget", "FrmTranUB.appendHead");
            buff.setValue("proirPage", "FrmTranUB");
            buff.setValue("selectTitle", "选择客户");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    @Description("创建销售单变更单单头")
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranUB")) {
            String cusCode = this.getRequest().getParameter("code");
            DataRow head = new DataRow();
            head.setValue("CusCode_", cusCode);
            ServiceSign svr = TradeServices.SvrTranUB.append.callLocal(this, head);
            if (svr.isFail(msg -> buff.setValue("msg", msg))) {
                return new RedirectPage(this, "FrmTranUB");
            }
            DataSet dataOut = svr.dataOut();
            String tbNo = dataOut.getString("tb_no_");
            return new RedirectPage(this, "FrmTranUB.modify").put("tbNo", tbNo);
        }
    }

    @Description("修改")
    public IPage modify() throws WorkingException, DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改销售单变更单");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranUB.modify")) {
            // Reads tbNo through jspPage.getValue with the modify buffer. An empty value stops the
            // page with a message and nothing downloaded.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售单变更单号！");
                return jspPage;
            }

            ServiceSign svrDownload = TradeServices.SvrTranUB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svrDownload.dataOut();

            // The customer's outgoing price level decides the price control that hides or locks
            // the price columns below. A customer code with no record throws DataQueryException.
            String cusCode = dataOut.head().getString("cus_code_");
            ReportOptions report = new ReportOptions(this);
            CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                    .orElseThrow(() -> new DataQueryException("找不到客户：%s", cusCode));
            CusInfoEntity.OutUPLevelEnum outUPLevel = cusInfo.getOutUPLevel_();
            TUserUPControl upControl = report.getUpControl(outUPLevel);


            UIFormHorizontal search = jspPage.createSearch(buff);

            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // All four buttons share the name "status" and carry a status ordinal as data.
            // search.readAll reports which one was pressed. Save is a plain button whose script
            // sends the data to saveData instead of posting the form.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranUB.saveData',this)");
            //生效
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status",
                    String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            //作废
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status",
                    String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            // 撤销：已送签的单据撤回送签，其余撤回为未生效
            ButtonField bt3 = null;
            // Revoke carries 已送签 when the document has been sent for approval, which routes it to
            // updateFlowHB below. Otherwise it carries 未生效, which goes through update_status.
            if (dataOut.head().getInt("status_") == TBStatusEnum.已送签.ordinal()) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status",
                        String.valueOf(TBStatusEnum.已送签.ordinal()));
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status",
                        String.valueOf(TBStatusEnum.未生效.ordinal()));
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The submitted data is the clicked button's status ordinal.
                int updateStatus = Integer.parseInt(submit.getData());
                if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                    // Withdraws the approval submission. On success the downloaded head's Status_
                    // is set to 0 so the rest of this request renders from that status without
                    // downloading again.
                    ServiceSign svr = TradeServices.SvrTranUB.updateFlowHB.callLocal(this, DataRow.of("tb_no_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因%s", submit.getName(), svr.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功", submit.getName()));
                        dataOut.head().setValue("Status_", 0);
                    }
                } else {
                    // Every other button goes to update_status with the target ordinal.
                    ServiceSign svr = TradeServices.SvrTranUB.update_status.callLocal(this,
                            DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr.message()));
                    } else {
                        // A work_flow_ value in the service output means the change sent the
                        // document into approval. The page then stores a message and redirects to
                        // modify so the document is loaded again, rather than patching the local
                        // head.
                        if (svr.dataOut().head().hasValue("work_flow_")) {
                            buff.setValue("msg", "单据送签成功！");
                            return new RedirectPage(this, "FrmTranUB.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                            // Otherwise the new status is written into the local head so the
                            // button and field rules below follow it.
                            dataOut.head().setValue("Status_", updateStatus);
                        }
                    }
                }
            }

            StringField fdTB = new StringField(search, "单别", "TB_");
            // Hidden document type UB, posted with the head fields.
            fdTB.setValue(TBType.UB.name()).setHidden(true);
            StringField fdStatus = new StringField(search, "单据状态", "Status_");
            fdStatus.setHidden(true);
            StringField fdNo = new StringField(search, "单据号", "tb_no_");
            fdNo.setReadonly(true);
            DateField fdDateTo = new DateField(search, "单据日期", "tb_date_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            CodeNameField fdCus = new CodeNameField(search, "客户简称", "cus_code_")
                    .setNameField("CusName");
            fdCus.setReadonly(true);
            UserField fdUpdateName = new UserField(search, "更新人员", "UpdateUser_", "UpdateName");
            fdUpdateName.setReadonly(true);
            StringField fdUpdateTime = new StringField(search, "更新时间", "update_time_");
            fdUpdateTime.setReadonly(true);
            UserField fdPartUser = new UserField(search, "建档人员", "CreateUser_", "CreateName");
            fdPartUser.setReadonly(true);
            StringField fdRemark = new StringField(search, "备注", "remark_");

            // Read after any status update above, so the button set matches the current state.
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
            // Only 未生效 documents stay editable: they keep save, activate and void and lose revoke.
            // All other statuses lose those three, and 已作废 also loses revoke.
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle("修改");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("内容");
                //remove自定义按钮
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(bt3);
                }
            }

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                // 初始化自动保存
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                if (status != TBStatusEnum.未生效) {
                    html.println("$('form input').attr('readonly', true);");
                    html.println("$('form select').attr('disabled', true);");
                    html.println("$(\"[type='checkbox']\").attr('disabled', true);");
                    html.println("$('form span img').remove();");
                }
            });
            jspPage.appendContent(html -> {
                // A hidden block for the approval remark; its confirm button runs submitCheck with
                // FrmTranUB.check as the target.
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranUB.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });
            jspPage.addScriptFunction(html -> {
                // Recomputes the amount from the edited row as quantity times price, to four
                // decimals. num_ 3 and price_ 2.5 give "7.5000", and a non-numeric input gives 0.
                html.print("function onGridEdit(self) {");//金额=单价x数量
                html.print("    var row = new GridRow($(self).closest('tr'));");
                html.print("    var oriAmount = Number(row.get('num_')) * Number(row.get('price_'));");
                html.print("    row.set('OriAmount_', isNaN(oriAmount) ? 0 : oriAmount.toFixed(4));");
                html.print("}");
            });

            // A non-null result from the workflow alert replaces the whole page. This runs before
            // the head record is bound to the form.
            UICustomPage workflowPage = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (workflowPage != null) {
                return workflowPage;
            }
            search.setRecord(dataOut.head());

            // Kept in the modify buffer because selectSales reads the customer from there.
            buff.setValue("cusCode", dataOut.head().getString("cus_code_"));

            // Posts to deleteBody. Its hidden flow fields are the ones check reads, and
            // WorkflowConfig.addWorkflowButton receives this form below.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmTranUB.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);

            StringField it = new StringField(grid, "序", "it_", 2);
            it.setAlign("center");
            it.setShortName("");

            TBLinkField col = new TBLinkField(grid, "销售单号", "src_no_",
                    "src_it_");
            col.setAlign("center");
            StringField col7 = new StringField(grid, "商品编号", "part_code_", 5);
            DescSpecField col1 = new DescSpecField(grid, "品名规格",
                    "part_code_");
            col1.setAlign("center");
            DoubleField col2 = new DoubleField(grid, "原单价", "src_price_", 4);
            col2.setAlign("center");
            DoubleField col3 = new DoubleField(grid, "单价", "price_", 4);
            col3.setAlign("center");
            // Price is editable only while the document is 未生效 and the price control is
            // upReadWrite. upHide goes further and sets both price columns to width 0.
            col3.setReadonly(status != TBStatusEnum.未生效 || upControl != TUserUPControl.upReadWrite);
            col3.getEditor().setOnUpdate("onGridEdit(this)");
            if (upControl == TUserUPControl.upHide) {
                col2.setWidth(0);
                col3.setWidth(0);
            }
            DoubleField col4 = new DoubleField(grid, "原数量", "src_num_", 0);
            col4.setAlign("center");
            DoubleField col5 = new DoubleField(grid, "数量", "num_", 4);
            col5.setAlign("center");
            DoubleField col8 = new DoubleField(grid, "金额", "OriAmount_", 4);

            // 备注
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3).setField("opera2").setValue("备注").setName("备注");
            opera2.setShortName("");
            opera2.createUrl((dataRow, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", dataRow.dataSet().recNo()));
            });
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");

            StringField col6 = new StringField(line1, "备注", "remark_", 2);
            col6.createText((dataRow, html) -> {
                // While editable, each remark cell gets the id remark_{recNo}.
                if (status == TBStatusEnum.未生效) {
                    col6.setId(String.format("remark_%s", dataRow.dataSet().recNo()));
                    col6.setName("备注");
                }
                html.print(escapeHtml(dataRow.getString("remark_")));
            });
            col6.setReadonly(status != TBStatusEnum.未生效);

            // Same colspan rule as the list: master field count minus the blank column.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            OperaField fdDelete = null;
            // Deletion exists only for 未生效 documents. The link passes the line's it_ to the
            // deleteAlter script, which targets deleteBody.
            if (status == TBStatusEnum.未生效) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue("删除");
                fdDelete.setShortName("");
                fdDelete.createUrl((dataRow, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmTranUB.deleteBody',%s)",
                            dataRow.getInt("it_")));
                });
            }
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1, fdDelete});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6, col7}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col8}).setTable(true);
            } else {
                // On PC a record's extra line is hidden when its remark_ is an empty string.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                });
            }

            UIFooter footer = jspPage.getFooter();
            if (status == TBStatusEnum.未生效) {
                // Adding lines through selectSales is offered only while the document is 未生效.
                footer.addButton("增加", "FrmTranUB.selectSales");
            }

            UISheetUrl section1 = new UISheetUrl(toolbar);
            String flowIt = this.getRequest().getParameter("flowIt");
            // For documents sent for approval this adds a link to the approval history
            // (showFlowRecord in a dialog frame) and lets WorkflowConfig add the approve and
            // reject controls. flowIt comes from the request, as check's redirects supply it.
            if (dataOut.head().getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                section1.addUrl().setName("查看签核记录")
                        .setSite(String.format("javascript:showIFrameDialog('销售单变更单签核记录','FrmTranUB.showFlowRecord?TBNo=%s')", tbNo));
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");

                WorkflowConfig.addWorkflowButton(this,tbNo,flowIt,footer,acform,"FrmTranUB.check");
            }

            // Shows a message left by an earlier redirect once, then clears it so a reload does
            // not repeat it.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    @Description("选择客户的销售单")
    public IPage selectSales() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranUB.modify", "修改");
        jspPage.addScriptCode(html -> html.println("trCheck();"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranUB.modify")) {
            // Depends on modify having stored cusCode in the same buffer.
            String cusCode = jspPage.getValue(buff, "cusCode");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_selectSales_search");
            // 查询条件
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("销售单号", "TBNo_")));
            search.addBlock(style.getDate("单号起始", "TBDate_From")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.addBlock(style.getDate("单号截止", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(style.getString("品名搜索", "Desc_"));
            search.addBlock(style.getString("规格搜索", "Spec_"));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // Customer and document number are set after readAll, so request values cannot replace
            // them.
            search.dataRow().setValue("CusCode_", cusCode);
            search.dataRow().setValue("tb_no_", jspPage.getValue(buff, "tbNo"));
            // 取得数据
            ServiceSign svr = TradeServices.SvrTranUB.selectSales.callLocal(this, search.dataRow());
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            ReportOptions report = new ReportOptions(this);
            // The same price control as modify decides whether the unit price column is hidden.
            CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                    .orElseThrow(() -> new DataQueryException("找不到客户：%s", cusCode));
            CusInfoEntity.OutUPLevelEnum outUPLevel = cusInfo.getOutUPLevel_();
            TUserUPControl upControl = report.getUpControl(outUPLevel);

            // 拼接表格
            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            form1.setAction("FrmTranUB.appendBody");

            DataGrid grid = jspPage.createGrid(form1, dataOut);

            // 多选框
            AbstractField select = new StringField(grid, "选择", "checkbox", 2)
                    .setAlign("center").setShortName("");
            select.createText((dataRow, html) -> {
                // Each checkbox value is the sales-order number and line number joined by a
                // backtick. appendBody splits the value on that character.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />",
                        dataRow.getString("TBNo_"), dataRow.getString("It_"));
            });
            ItField it = new ItField(grid);
            TBLinkField col = new TBLinkField(grid, "销售单号", "TBNo_", "It_");
            StringField col6 = new StringField(grid, "商品编号", "PartCode_", 5);
            DescSpecField col1 = new DescSpecField(grid, "品名规格",
                    "PartCode_");
            col1.setAlign("center");
            StringField col2 = new StringField(grid, "销售单日期", "TBDate_", 6);
            col2.setAlign("center");

            StringField col3 = new StringField(grid, "单价", "OriUP_", 6);
            col3.setAlign("center");
            if (upControl == TUserUPControl.upHide) {
                col3.setWidth(0);
            }
            StringField col4 = new StringField(grid, "数量", "Num_", 6);

            col4.setAlign("center");

            // 备注
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3).setField("opera2").setValue("备注").setName("备注");
            opera2.setShortName("");
            opera2.createUrl((dataRow, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", dataRow.dataSet().recNo()));
            });
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col5 = new StringField(line1, "备注", "Remark_", 2);
            col5.createText((dataRow, html) -> {
                html.print(escapeHtml(dataRow.getString("Remark_")));
            });
            // The remark cell spans all master columns except the blank first one.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{select, it, col});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            // 工具栏按钮
            UIFooter footer = jspPage.getFooter();
            // The footer's check-all targets the checkboxes by name, and save submits form2 to
            // appendBody.
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton("保存", "javascript:submitForm('form2')");

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    @Description("保存单据")
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranUB.modify")) {
            // Reads tbNo straight from the modify buffer, so an earlier modify request has to have
            // put it there.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr = TradeServices.SvrTranUB.save.callLocal(this, dataSet);
            if (svr.isFail(rm::setMessage)) {
                this.getResponse().getWriter().print(rm);
                return null;
            }
            rm.setResult(true);
            rm.setMessage("保存成功！");
        }
        return new JsonPage(this).setData(rm);
    }

    @Description("删除销售单变更单单身")
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranUB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = this.getRequest().getParameter("it");
            DataValidateException.stopRun("缓存出错，找不到销售变更单号！", "".equals(tbNo));

            ServiceSign svr = TradeServices.SvrTranUB.deleteBody.callLocal(this,
                    DataRow.of("tbNo", tbNo, "it", it));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setMessage("删除成功！");
            }
        }
        // The result flag is true in both branches, so the message text is what tells success from
        // failure.
        rm.setResult(true);
        this.getResponse().getWriter().print(rm);
        return null;
    }

    @Description("创建销售单变更单单身")
    public IPage appendBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranUB.modify")) {
            // 获取选择的数据
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            if (items == null) {
                buff.setValue("msg", "请选择销售单！");
                return new RedirectPage(this, "FrmTranUB.selectSales");
            }
            DataSet dataIn = new DataSet();
            for (String item : items) {
                // Each value is expected to be in selectSales' "number`line" form. A value without
                // a backtick leaves no second part.
                String[] split = item.split("`");
                dataIn.append().setValue("src_no_", split[0]).setValue("src_it_", split[1]);
            }
            dataIn.setValue("tbNo", buff.getString("tbNo"));
            // service 逻辑处理
            ServiceSign svr = TradeServices.SvrTranUB.appendBody.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranUB.selectSales");
            } else {
                return new RedirectPage(this, "FrmTranUB.modify").put("tbNo", buff.getString("tbNo"));
            }
        }
    }

    public IPage check() {
        // Posts an approve or reject decision for a document line. Messages for modify go to the
        // modify buffer, and the list buffer is used only when no number was supplied.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmTranUB.modify");
             MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm,
                     this.getUserCode(), "FrmTranUB")) {
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree"); // 是否同意
            String tbNo = this.getRequest().getParameter("flowTBNo");// 单据号
            String it = this.getRequest().getParameter("flowIt");// it序号

            // Rejecting ("0") requires a remark. The redirect keeps tbNo and flowIt so the
            // approval controls come back.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("FrmTranUB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            if (Utils.isEmpty(tbNo)) {
                buffS.setValue("msg", "单据编号为空，无法执行此操作，请重新点击单号进入");
                return new RedirectPage(this, "FrmTranUB");
            }
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo).setValue("It_", it);
            //备注 + IsAgree
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));

            // 添加了签名数据
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = this.getRequest().getParameter("expirationTime");//有效时间
                String isReuse = this.getRequest().getParameter("isReuse"); // 是否重复使用
                String sign = this.getRequest().getParameter("Signature_");//签名
                String choose = this.getRequest().getParameter("choose");
                // Reuse needs a number of days, and approving ("1") needs a signature. Both checks
                // redirect back with a message before the service is called.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("FrmTranUB.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("FrmTranUB.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // 向服务层提交要签核的单据
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranUB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            } else {
                // On success work_flow_ is set in the modify buffer and modify reopens without
                // flowIt.
                buff.setValue("work_flow_", true);
                return new RedirectPage(this, "FrmTranUB.modify?tbNo=" + tbNo);
            }
        }
    }

    /**
     * Page for the approval-history dialog. It hides the page header and needs a TBNo parameter.
     * An empty head in the download result means no records exist yet.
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

        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (svr.exec()) {
            DataRow cdsTranH = svr.dataOut().head();
            if (cdsTranH.size() == 0) {
                jspPage.setMessage("暂无签核记录");
                return jspPage;
            }

            UISheetLine section = new UISheetLine(jspPage.getContent());
            section.setCaption("签核信息");
            {
                UIComponent line = new UIComponent(section);
                // Head values are passed through escapeHtml before being placed in the text.
                new UIText(line).setText(String.format("单据编号：%s", escapeHtml(tbNo)));
            }
            {
                UIComponent line = new UIComponent(section);
                new UIText(line).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));
            }
            {
                UIComponent line = new UIComponent(section);
                new UIText(line).setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));
            }
            {
                UIComponent line = new UIComponent(section);
                new UIText(line).setText("<hr>签核记录：");
                new UIText(line).setText(cdsTranH.getString("Remark"));
                new UIText(line).setText("<hr>");
            }

        } else {
            jspPage.setMessage(svr.message());
        }
        return jspPage;
    }

    /**
     * Delegates the named function to callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Turns null into an empty string and replaces the five characters & < > " ' with entities.
     * For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
