/*
 * Lists outsourced purchase detail lines for approval and handles the actions taken on the
 * selected lines. execute reads the search criteria, calls Search_ApprovalDA with TB_ set to DB,
 * and renders a grid whose checkboxes post items as "TBNo=PartCode=It=SupCode" strings inside
 * form2. approvalStatus, changeSupCode and mergeDetail split those strings, call their own
 * service, and store a result message in a per-user MemoryBuffer keyed "FrmApprovalDB". Each then
 * redirects back to execute, which reads that buffer, shows the message once and clears it.
 * exportApprovalDetail queues an Excel export for the toolbar link that execute builds from the
 * search service's id and export key.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes Spring create a new instance for each lookup of this bean, and the page
 * requires the purchase.order permission.
 */
@LastModified(name = "陈华", date = "2023-09-13")
@Webform(module = "TPur", name = "委外采购审核", group = MenuGroupEnum.日常操作)
@Permission("purchase.order")
@Component
@Scope("prototype")
public class FrmApprovalDB extends CustomForm {

    /**
     * Builds the whole page in one pass: search form, service call, grid, footer buttons, toolbar
     * and buffered message. On a service failure it returns early with only the error message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("委外采购审核");
        UIFooter footer = jspPage.getFooter();
        // The handlers below open a buffer with the same type, user code and key, so a message
        // they store is read near the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmApprovalDB")) {
            jspPage.addScriptFile("js/pur/TFrmApprovalDA-1.js");
            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // Hidden supplier picker opened by the footer's change-supplier button. showSupDialog
            // receives the ids newSupCode and newSupName, which are form2's hidden input and the
            // read-only box here. Confirm submits form2 to changeSupCode.
            jspPage.appendContent((html) -> {
                html.println("<div id='updateSup' style='display: none;'>");
                html.println("<div style=\"margin-top:2em\">");
                html.println("供应商名称：<input id='newSupName' name='newSupName' readonly='readonly'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showSupDialog('newSupCode,newSupName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<button onclick=\"submitForm('form2','update','FrmApprovalDB.changeSupCode')\">确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmApprovalDB").buffer(buff).dataRow(new DataRow()).strict(false);

            // 搜索条件
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            // The default record limit of 500 matches the grid page size set further down.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Both dates default to today. They are set before loadConfig and readAll, so those
            // calls can replace them.
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString("委外单号", "TBNo_")).display(display);

            if (ShowAllCus.isOn(this)) {
                search.addBlock(formStyle.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog()).placeholder("请点击获取制单人员")).display(display);
            }

            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
            search.addBlock(formStyle.getString("商品类别", "PartClass_").dialog(DialogConfig.showProductClassDialog()).placeholder("请点击选择大类").readonly(true));
            search.addBlock(formStyle.getString("审核状态", "Approval_").toMap("false", "未审核").toMap("true", "已审核"));

            // Defaults the filter to unapproved lines. The footer later chooses its buttons from
            // this value.
            search.dataRow().setValue("Approval_", "false");

            search.loadConfig(this);

            // The result of readAll is used only to decide whether an empty result shows the
            // not-found message.
            boolean button = search.readAll(getRequest(), "submit");
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // PartClass_ holds up to three levels joined by "->". For example, "Tools->Hand" sets
            // Class1_ to Tools and Class2_ to Hand and leaves Class3_ unset. An empty PartClass_
            // splits into one empty string, so Class1_ is then set to "".
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);
            // Restricts the search to DB-type documents.
            headIn.setValue("TB_", TBType.DB.name());
            ServiceSign svr = TradeServices.TAppTranDA.Search_ApprovalDA.callLocal(this, headIn);
            // Returning here skips the grid, toolbar and buffered message, so a stored message
            // stays in the buffer until a later successful render.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The grid and its action buttons exist only when the search returned rows.
            if (!dataOut.eof()) {
                UIForm aform = new UIForm(jspPage.getContent());
                aform.setId("form2");
                aform.setAction("FrmApprovalDB.approvalStatus");
                aform.addHidden("tbNo", jspPage.getValue(buff, "tbNo"));
                // Starts empty and is filled by the supplier dialog before changeSupCode reads it.
                aform.addHidden("newSupCode", "");
                DataGrid grid = jspPage.createGrid(aform, dataOut);
                grid.getPages().setPageSize(500);
                AbstractField fdSelect = new StringField(grid, "选择", "select", 2).setAlign("center").setShortName("");
                // The checkbox value packs four row fields separated by "=", for example
                // "DB001=P01=3=S09". The handlers read index 0 as TBNo_, index 1 as PartCode_ and
                // index 2 as It_.
                fdSelect.createText(((datas, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s=%s=%s=%s\"/>", datas.getString("TBNo_"), datas.getString("PartCode_"), datas.getString("It_"), datas.getString("SupCode_"))));
                AbstractField it = new ItField(grid);
                TBLinkField tbNoField = new TBLinkField(grid, "委外单号", "TBNo_");
                AbstractField itNoField = new StringField(grid, "单序", "It_", 3).setAlign("center");
                StringField manageNoField = new StringField(grid, "管理编号", "ManageNo_", 6);

                // 订单数显示
                DoubleField odNumField = null;
                // The order-quantity and demand-quantity columns exist only for this company code.
                // The phone layout checks the same code before using these fields, which stay null
                // otherwise, so both checks must change together.
                if ("214007".equals(getCorpNo()))
                    odNumField = new DoubleField(grid, "订单数", "ODNum");

                AbstractField supField = new SupField(grid, "供应商", "SupCode_", "ShortName_");
                AbstractField receiveDateField = new DateField(grid, "交期", "ReceiveDate_");
                AbstractField partDescField = new DescSpecField(grid, "品名规格", "PartCode_");
                partDescField.setShortName("");

                // 需求数显示
                DoubleField needNumField = null;
                if ("214007".equals(getCorpNo()))
                    needNumField = new DoubleField(grid, "需求数", "NeedNum_");

                AbstractField stockField = new DoubleField(grid, "当前库存", "Stock_", 4);
                AbstractField balanceField = new DoubleField(grid, "平衡量", "BalanceNum", 4);
                // Links the balance value to PartInfoMRP for the row's part code.
                balanceField.createUrl((record, linkUrl) -> {
                    linkUrl.setSite("PartInfoMRP");
                    linkUrl.putParam("code", record.getString("PartCode_"));
                });

                AbstractField numField = new DoubleField(grid, "委外数量", "Num_", 4);

                // 材料用量与订单数量显示
                AbstractField useNumField = null;
                AbstractField makeNumField = null;
                // The material-usage and order-quantity columns follow the same rule: they are
                // created only for these two codes, and the phone layout repeats the check.
                if ("222019".equals(getCorpNo()) || "194005".equals(getCorpNo())) {
                    useNumField = new StringField(grid, "材料用量", "UseNum", 3);
                    makeNumField = new StringField(grid, "订单数量", "MakeNum", 3);
                }

                AbstractField upField = null;
                AbstractField amountField = null;
                ReportOptions report = new ReportOptions(this);
                // Price and amount columns are skipped when the user's price display setting is
                // upHide. The phone layout repeats this check so it never adds these null fields.
                if (report.getShowInUP() != TUserUPControl.upHide) {
                    upField = new DoubleField(grid, "单价", "OriUP_", 3);
                    amountField = new DoubleField(grid, "金额", "OriAmount_", 3);
                }

                BooleanField approvalField = new BooleanField(grid, "审核状态", "Approval_", 4);
                approvalField.setBooleanText("已审核", "未审核");

                AbstractGridLine line1 = grid.getLine(1);
                StringField fdRemark1 = new StringField(line1, "", "_blank");
                StringField fdRemark = new StringField(line1, "备注", "MKRemark", 10);
                // Cell 0 is the blank field and cell 1 the remark. Spanning the remark over the
                // master line's field count minus one lines it up under the remaining columns.
                // With 15 master fields, for example, the remark spans 14.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // On phones the same field objects are regrouped into stacked lines, which mostly
                // use table layout.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(new AbstractField[]{fdSelect, it, partDescField});
                    grid.addLine().addItem(new AbstractField[]{tbNoField, itNoField}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{supField, manageNoField}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{stockField, receiveDateField}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{balanceField}).setTable(true);
                    if (report.getShowInUP() != TUserUPControl.upHide)
                        grid.addLine().addItem(new AbstractField[]{upField, amountField}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{numField, approvalField}).setTable(true);

                    if ("214007".equals(getCorpNo()))
                        grid.addLine().addItem(new AbstractField[]{odNumField, needNumField}).setTable(true);
                    if ("222019".equals(getCorpNo()) || "194005".equals(getCorpNo())) {
                        grid.addLine().addItem(new AbstractField[]{useNumField, makeNumField}).setTable(true);
                    }
                } else {
                    // On other clients, each output line is visible only when the current row's
                    // MKRemark is non-empty.
                    grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("MKRemark"))));
                }

                // The check-all control targets the checkboxes named items that the handlers read.
                footer.setCheckAllTargetId("items");
                // The buttons depend on the approval filter currently shown. approvalStatus treats
                // opera "1" as approve and any other value as unapprove, matching the "1" and "0"
                // passed here.
                if (search.dataRow().getBoolean("Approval_")) {
                    footer.addButton("设为未审核", "javascript:submitForm('form2','0')");
                } else {
                    footer.addButton("设为已审核", "javascript:submitForm('form2','1')");
                    footer.addButton("变更供应商", "javascript:updateSup()");
                    //合并委外采购
                    if ("222019".equals(getCorpNo()))
                        footer.addButton("合并委外采购", "javascript:submitForm('form2','0','FrmApprovalDB.mergeDetail')");
                }
            } else if (button) {
                // An empty result shows this message only when the form was actually submitted,
                // not on the first visit.
                jspPage.setMessage("没有找到符合条件的数据，请重新查询！");
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("在此对委外采购订单进行审核及变更供应商");

            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            UrlRecord url = section1.addUrl();
            // The export link carries the search service's id and export key. These are set from
            // svr even when the result is empty.
            url.setName("导出到Excel").setSite("FrmApprovalDB.exportApprovalDetail");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            UISheetUrl section2 = new UISheetUrl(toolbar);
            Plugins.attachMenu(this, section2, "execute");

            // Shows a message left by a handler and then clears it, so reloading the page does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //审核 or 未审核
    public IPage approvalStatus() throws WorkingException {
        // Applies the approve or unapprove status to every checked line and reports the outcome
        // through the buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmApprovalDB")) {
            String[] tbNos = getRequest().getParameterValues("items");
            String newStatus = getRequest().getParameter("opera");
            // With nothing selected, no service is called. The message is stored and the user is
            // sent back to the list.
            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", "请您先选择至少一条单据再执行此操作！");
                return new RedirectPage(this, "FrmApprovalDB");
            }
            DataSet dataIn = new DataSet();
            // The target status goes in the head and each selected line becomes one row. The
            // supplier code packed in the checkbox value is not sent.
            dataIn.head().setValue("NewStatus_", newStatus);
            for (String tbNo : tbNos) {
                String[] arr = tbNo.split("=");
                dataIn.append()
                        .setValue("TBNo_", arr[0])
                        .setValue("PartCode_", arr[1])
                        .setValue("It_", arr[2]);
            }

            ServiceSign svr = TradeServices.TAppTranDA.ApprovalDA.callLocal(this, dataIn);
            if (svr.isFail()) {
                // Unlike the other handlers, a failure here throws instead of storing the message
                // and redirecting.
                throw new WorkingException(svr.message());
            } else {
                if ("1".equals(newStatus)) {
                    buff.setValue("msg", "审核单据成功！");
                } else {
                    buff.setValue("msg", "取消审核单据成功！");
                }
            }
            return new RedirectPage(this, "FrmApprovalDB");
        }
    }

    /**
     * Queues the export under the form name and this action name instead of building the file in
     * this request.
     */
    public IPage exportApprovalDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmApprovalDB", "FrmApprovalDB.exportApprovalDetail");
    }

    /**
     * Moves the checked lines to the supplier chosen in the picker dialog. The supplier code is
     * passed to updateSup exactly as received, including when it is empty.
     */
    public IPage changeSupCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmApprovalDB")) {
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要变更供应商的记录！");
                return new RedirectPage(this, "FrmApprovalDB");
            }
            String newSupCode = getRequest().getParameter("newSupCode");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("NewSupCode_", newSupCode);
            // Only TBNo_ and It_ identify a line here; the part code at index 1 is not used.
            for (String item : items) {
                String[] args = item.split("=");
                dataIn.append();
                dataIn.setValue("TBNo_", args[0]);
                dataIn.setValue("It_", args[2]);
            }
            ServiceSign svr = TradeServices.TAppTranDA.updateSup.callLocal(this, dataIn);
            // Success and failure both end in a buffered message and a redirect.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "变更供应商完成！");
            }
            return new RedirectPage(this, "FrmApprovalDB");
        }
    }

    //委外采购合并
    public IPage mergeDetail() {
        // Merges the checked lines through the mergeDetail service and lists the resulting
        // document numbers.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmApprovalDB")) {
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要合并的委外记录！");
                return new RedirectPage(this, "FrmApprovalDB");
            }
            //组合委外单号及序号
            DataSet dataIn = new DataSet();
            // Each selected line is identified by TBNo_ and It_ only. No head values are sent.
            for (String item : items) {
                String[] args = item.split("=");
                dataIn.append();
                dataIn.setValue("TBNo_", args[0]);
                dataIn.setValue("It_", args[2]);
            }
            ServiceSign svr = TradeServices.TAppTranDA.mergeDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                StringBuilder msg = new StringBuilder("合并明细成功，合并后单号：");
                DataSet dataOut = svr.dataOut();
                // Each row returned by the service adds an HTML link to FrmTranDB.modify for its
                // TBNo_, so the success message lists every resulting document.
                for (DataRow rs : dataOut) {
                    String tbNo = rs.getString("TBNo_");
                    msg.append(String.format("<a href='FrmTranDB.modify?tbNo=%s'>%s</a> ", tbNo, tbNo));
                }
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "FrmApprovalDB");
        }
    }

    /**
     * Dispatch by function id is left to the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
