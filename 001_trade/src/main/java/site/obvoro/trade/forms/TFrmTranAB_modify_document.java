/*
 * Builds the edit or view page for one purchase receipt document, whose number comes through the
 * page's getValue with a per-user memory buffer. execute loads the document through the download
 * service and applies any status change sent by a header button. It then reloads the document and
 * fills the shared jspPage: header fields, a line grid inside a delete form, footer buttons,
 * toolbar link sections and print links. Status decides what is editable: 0 is editable, 1 is
 * effective, 2 is in workflow and -1 is voided. The page, owner and service ids must be set
 * through the setters before execute runs, because every helper reads owner and writes into
 * jspPage.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIForm;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableABQualityManage;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableStockCWReport;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.NumBadgeItem;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope gives each lookup a fresh instance, so the per-request owner, page and service
 * ids held in fields are not shared between requests.
 */
@Component
@Scope("prototype")
@LastModified(name = "张明", date = "2024-01-23")
public class TFrmTranAB_modify_document {
    /**
     * Page that every helper renders into; execute returns it unless it redirects or a workflow
     * alert page replaces it.
     */
    protected UICustomPage jspPage;
    /**
     * Form context the page reads the user code, corp number, client device and request parameters
     * from.
     */
    private AbstractForm owner;
    /**
     * Service id called with TBNo_ to return the document head and its lines; execute calls it
     * once before and once after applying a status change.
     */
    private String serviceDownload;
    private String serviceModify;
    /**
     * Service id called with Status_ and TBNo_ for every button-driven status change except the
     * one whose target is 2.
     */
    private String serviceUpdateStatus;
    /**
     * Supplies the default (parent) currency stored in DefCurrency_ and used to look up its
     * decimal places.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Order matters here. The first download feeds the header fields, then a pressed status button
     * is applied, then the document is downloaded again so the buttons, grid and links reflect the
     * new status. Any failed download returns the page with the service message and nothing else
     * built.
     */
    public IPage execute() throws WorkingException, DataValidateException {
        // The buffer is keyed by user code and the modify page name, and it carries tbNo, a
        // one-shot msg, supCode and cwCode between requests; the finally block closes it on every
        // return path.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, owner.getUserCode(), "TFrmTranAB.modify");
        try {
            String tbNo = this.jspPage.getValue(buff, "tbNo");
            // An empty number means neither the request nor the buffer gave a document to edit, so
            // the page stops with an error message.
            if ("".equals(tbNo)) {
                this.jspPage.setMessage("缓存出错，找不到要修改的进货单单号！");
                return this.jspPage;
            }

            // The search form is bound to the same buffer; its id is registered as the waiting
            // element for page submits.
            UIFormHorizontal search = this.jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            this.jspPage.setSearchWaitingId(search.getId());

            // 是否有修改单头折扣、单价及金额的权限
            ReportOptions report = new ReportOptions(owner);
            // showInUP is the user's price permission: upHide removes prices and amounts from the
            // page, and upReadWrite is the only level that leaves discount and price cells
            // editable.
            TUserUPControl showInUP = report.getShowInUP();

            {// 读取进货单单据信息
                // This first service object is kept to the end, because its service name and
                // export key feed the print links.
                LocalService svr = new LocalService(owner, serviceDownload);
                svr.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr.exec()) {
                    this.jspPage.setMessage(svr.message());
                    return this.jspPage;
                }
                DataSet dataOut = svr.dataOut();
                String supCode = dataOut.head().getString("SupCode_");

                // Header fields must exist before readAll and before the reloaded head is bound,
                // since both work on the fields added here.
                this.initHeadFields(search, showInUP, dataOut);

                // 创建工具按钮组（单头按钮）
                ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
                bt0.setType("button").setOnclick("saveTran('TFrmTranAB.saveData',this)");
                ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
                bt1.setOnclick("updateStatus()");
                ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
                bt2.setType("button").setOnclick("cancelAlter(this)");

                // The revoke button carries target status 2 when the document is already in
                // workflow, which routes it through the workflow reset service below. Otherwise it
                // carries 0, which sends an effective document back to editing.
                ButtonField bt3;
                if (dataOut.head().getInt("Status_") == 2) {
                    bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
                } else {
                    bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
                }
                bt3.setOnclick("updateStatus()");
                bt3.setCSSClass_phone("revoke");

                // 提交状态改变的记录
                {
                    // A non-null result is treated as the status button submitted with this
                    // request; its data string is parsed as the target status.
                    ButtonField submit = search.readAll();
                    if (submit != null) {
                        int updateStatus = Integer.parseInt(submit.getData());
                        // Target 2 comes only from revoking a document in workflow; that path
                        // calls the workflow service with just the document number.
                        if (updateStatus == 2) {
                            LocalService svr2 = new LocalService(owner, StockServices.TAppTranAB.updateFlowH_B.id());
                            svr2.dataIn().head().setValue("TBNo_", tbNo);
                            if (!svr2.exec()) {
                                this.jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                            } else {
                                this.jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                            }
                        } else {
                            // Every other target, such as 1 for effective, -1 for void or 0 for
                            // revoke, goes to the configured status service.
                            LocalService svr2 = new LocalService(owner, serviceUpdateStatus);
                            svr2.dataIn().head().setValue("Status_", updateStatus);
                            svr2.dataIn().head().setValue("TBNo_", tbNo);
                            if (!svr2.exec()) {
                                this.jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                            } else {
                                // A WorkFlow_ value in the result means the document went into
                                // approval instead of changing status directly. The success text
                                // is parked in the buffer and the page redirects to itself, so the
                                // message shows after the reload further down.
                                if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                                    buff.setValue("msg", "单据送签成功！");
                                    return new RedirectPage(owner, "TFrmTranAB.modify").put("tbNo", tbNo);
                                }
                                this.jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                                dataOut.head().setValue("Status_", updateStatus);
                            }
                        }
                    }
                }

                // 重新读取单据信息
                {
                    // The second download replaces dataOut, so the grid, totals and buttons see
                    // the status and amounts the service now holds.
                    LocalService svr2 = new LocalService(owner, serviceDownload);
                    svr2.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr2.exec()) {
                        this.jspPage.setMessage(svr2.message());
                        return this.jspPage;
                    }
                    dataOut = svr2.dataOut();
                }
                // The currency default and decimal places were computed in initHeadFields and
                // stored in the form's current row. They are copied into the new head, guarded by
                // hasValue, so setRecord does not drop them. Point1_ and Point2_ exist only when
                // the currency menu is present and prices are visible.
                DataRow headValues = search.current();
                for (String field : new String[] { "DefCurrency_", "Point1_", "Point2_" }) {
                    if (headValues.hasValue(field)) {
                        dataOut.head().setValue(field, headValues.getValue(field));
                    }
                }
                search.setRecord(dataOut.head());
                // Status is captured as a final local because the script lambda and the scan link
                // lambda below both read it.
                final int status = dataOut.head().getInt("Status_");

                this.jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
                this.jspPage.addScriptFile("js/modifyDocument-7.js");
                this.jspPage.addScriptFile("js/pur/TFrmTranAB_modify-2.js");
                // The script runs page_main with the document status, so the client-side behaviour
                // follows the same status the server used to choose buttons.
                this.jspPage.addScriptCode((html) -> {
                    boolean supply = SupplyQuotationGrade.isOn(owner);
                    html.println("Application.SupplyQuotationGrade=%s;", supply);
                    html.println("Application.oriUPPoint=%s;", AdminTools.getTBOriUPPoint(owner, TBType.AB));
                    html.println("page_main(%s);", status);
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(owner));
                });
                // Hidden dialog for creating a material requisition from this document; the
                // createBA link added in setOperaInfo shows it, and submitBA posts the chosen
                // department.
                this.jspPage.appendContent((html) -> {
                    html.println("<div id='createBA' style='display: none;'>");
                    html.println("<br/>");
                    html.println("<div>");
                    html.println("<input type='hidden' id='newDeptCode' name='newDeptCode'/>");
                    html.println("领料部门：<input id='newDeptName' name='newDeptName'");
                    html.println("readonly='readonly' placeholder='请点击选择领料部门' />");
                    html.println("<span>");
                    html.println("<a href=\"javascript:showDepartmentDialog('newDeptCode,newDeptName')\">");
                    html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                    html.println("</a>");
                    html.println("</span>");
                    html.println("</div>");

                    // 指定帐套：增加领用单收发类别的选择
                    if ("224023".equals(owner.getCorpNo())) {
                        html.println("<div>");
                        html.println("<input type='hidden' id='newRDCode' name='newRDCode'/>");
                        html.println("收发类别：<input id='newRDName' name='newRDName'");
                        html.println("readonly='readonly' placeholder='请点击选择收发类别' />");
                        html.println("<span>");
                        html.println(
                                "<a href=\"javascript:showReceiveDispatchDialog('newRDCode,newRDName','1')\">");
                        html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                        html.println("</a>");
                        html.println("</span>");
                        html.println("</div>");
                    }

                    html.println("<div style='margin: 0.5em;'>");
                    html.println("<button onclick='submitBA()'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });
                // Hidden dialog that collects a sign-off remark and posts it to the check action
                // during workflow approval.
                this.jspPage.appendContent((html) -> {
                    html.println("<div id='checkRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                    html.println("placeholder='在此输入签核备注' />");
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    html.println("<button onclick='submitCheck(\"TFrmTranAB.check\")'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });

                {
                    // When workflowAltert returns a page, that page replaces this one before the
                    // title, grid and toolbar are built.
                    UICustomPage page = ObvoroCommon.workFlowAltert(this.jspPage, buff);
                    if (page != null) {
                        return page;
                    }
                }

                UIHeader header = this.jspPage.getHeader();
                // Button pruning by status. At 0, save, effective and void stay and revoke goes.
                // At 1 and 2, only revoke stays. At -1, no status button is left.
                if (status == 0) {
                    header.setPageTitle("修改进货单");
                    // 状态是未过账时，不显示撤销按钮
                    search.getButtons().remove(bt3);
                } else {
                    header.setPageTitle("查看进货单");
                    // 显示单据内容时，不显示保存、生效、作废
                    search.getButtons().remove(bt0);
                    // 显示单据内容时，除了作废单据，不显示生效和作废单据
                    search.getButtons().remove(bt1);
                    search.getButtons().remove(bt2);
                    if (status == -1) {
                        search.getButtons().remove(bt3);
                    }
                }

                boolean multiQuote = EnableMultiUnitQuotePrice.isOn(owner);
                // The grid is built inside this form, which posts line deletions to the deleteBody
                // action; the empty hidden fields carry workflow approval values the scripts fill
                // in.
                UIForm acform = new UIForm(this.jspPage.getContent());
                acform.setId("deleteBody");
                // 创建删除单身表单
                acform.setAction("TFrmTranAB.deleteBody");
                acform.addHidden("isAgree", "");
                acform.addHidden("flowRemark", "");
                acform.addHidden("flowIt", "");
                acform.addHidden("flowTBNo", "");

                this.setDataGrid(acform, showInUP, dataOut, status, multiQuote);

                this.setBottomInfo(acform, status, supCode, tbNo);

                UIToolbar toolbar = this.jspPage.getToolBar();
                PageHelp.get(toolbar, "TFrmTranAB.modify");

                // Totals appear only when the document has at least one line.
                if (dataOut.size() > 0) {
                    this.setDataInfo(toolbar, dataOut, showInUP, multiQuote);
                }

                // 是否显示入库申请单
                boolean isCwCodeRepair = ObvoroCommon.checkCwCodeRepair(owner, dataOut.head().getString("WHCode_"));

                setOperaInfo(status, toolbar, tbNo, dataOut, isCwCodeRepair);

                // Print and export links are built on desktop clients only, and only for documents
                // with lines.
                if (dataOut.size() > 0) {
                    if (!owner.getClient().isPhone()) {
                        UISheetUrl section2 = new UISheetUrl(toolbar);
                        section2.setCaption("打印导出");
                        this.initPrintReport(section2, dataOut.head(), tbNo,
                                new ExportFile(svr.service(), svr.getExportKey()));
                    }
                }
                // Shopping-cart state and the buffer values are refreshed from the final head,
                // after all rendering.
                this.updateBuffer(buff, dataOut);
                // 送签成功后重新打开修改页面时，弹窗提示
                String msg = this.jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    this.jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return this.jspPage;
            }
        } finally {
            buff.close();
        }
    }

    // 设置底部组件
    private void setBottomInfo(UIForm acform, int status, String supCode, String tbNo) {
        UIFooter footer = this.jspPage.getFooter();
        if (status == 0 && !"17100522".equals(owner.getUserCode()) && !"20100611".equals(owner.getUserCode())) {
            // 在编缉状态下才允许新增单身
            footer.addButton("增加", "TFrmTranAB.selectProduct");
            AppClient client = owner.getClient();
            if (client.isPhone()) {
                footer.addButton("扫描", "TWebScanBarcode");
            }

            if (!owner.getClient().isPhone())
                footer.addButton("<font color='#8C0044'>快录</font>",
                        String.format("javascript:showRapidInput('%s', 'AB')", supCode));
        }

        // 显示工作流程
        String flowIt = owner.getRequest().getParameter("flowIt");
        if (status == 2) {
            WorkflowConfig.addWorkflowButton(owner, tbNo, flowIt, footer, acform, "TFrmTranAB.check");
        }
    }

    // 设置单身表格组件
    private void setDataGrid(UIForm acform, TUserUPControl showInUP, DataSet dataOut, int status, boolean multiQuote) {
        DataGrid grid = new DataGrid(acform);
        grid.setDataSet(dataOut);
        grid.setId("grid");
        // With a page size of 10000, a document with fewer lines than that shows all of them on
        // one page.
        grid.getPages().setPageSize(10000);
        AbstractField it = new StringField(grid, "序", "It_", 2).setReadonly(true);
        it.setShortName("");
        AbstractField col14 = new StringField(grid, "商品编号", "PartCode_", 6);
        DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
        col1.setShortName("");
        StringField col13 = new StringField(grid, "单位", "Unit_", 3);
        StringField col2 = new StringField(grid, "仓别", "CWCode_", 5);
        col2.setOnclick("selectCWCode(this)");
        // The warehouse picker also receives the line's PartCode_, so the selection can depend on
        // the product.
        col2.getEditor().getDataField().add("PartCode_");
        col2.setReadonly(status != 0);
        StringField col18 = new StringField(grid, "储位", "DefaultCW_", 6);
        col18.setReadonly(status != 0);
        DoubleField col10 = new DoubleField(grid, "包装量", "Rate1_", 3);
        // 是否允许输入件数
        boolean showNum1 = EnablePackageNumInput.isOn(owner);
        DoubleField col3 = new DoubleField(grid, "件数", "Num1_", 3);
        col3.getEditor().setOnUpdate("onGridEdit()");
        // Package count is editable only while editing and only when package-number input is
        // enabled for the corp.
        col3.setReadonly(status != 0 || !showNum1);
        DoubleField col4 = new DoubleField(grid, "数量", "Num_", 3);
        col4.getEditor().setOnUpdate("onGridEdit()");
        col4.setReadonly(status != 0);
        // The quality option value is a comma-separated list of quality names; any non-empty value
        // turns on the return-quantity and quality columns.
        String value = Application.getBean(EnableABQualityManage.class).getValue(owner);
        boolean isQualityManage = (!"".equals(value));
        if (isQualityManage) {
            DoubleField col11 = new DoubleField(grid, "验退数量", "QCRetNum_", 4);
            col11.setReadonly(status != 0);
        }
        DoubleField col5 = new DoubleField(grid, "标准价", "GoodUP_", 4);
        DoubleField col7 = new DoubleField(grid, "折数", "Discount_", 3);
        col7.getEditor().setOnUpdate("onGridEdit()");
        // Discount and unit price are editable only while the document is at status 0 and the user
        // has upReadWrite.
        col7.setReadonly((status != 0) || (showInUP != TUserUPControl.upReadWrite));
        col7.setFormat("0.##");
        DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
        col6.getEditor().setOnUpdate("onGridEdit()");
        col6.setReadonly((status != 0) || (showInUP != TUserUPControl.upReadWrite));
        DoubleField col8 = new DoubleField(grid, "金额", "OriAmount_", 3);
        // Line amount is editable only for two specific account sets; for the rest it keeps its
        // default editor setup.
        if ("224005".equals(owner.getCorpNo()) || "224023".equals(owner.getCorpNo())) {
            col8.getEditor().setOnUpdate("onGridEdit()");
            col8.setReadonly((status != 0 || (showInUP != TUserUPControl.upReadWrite)));
        }

        // 包装采购价
        StringField col20 = new StringField(grid, "包装单位", "Unit1_", 3);
        col20.setAlign("center");
        DoubleField col21 = new DoubleField(grid, "包装单价", "BoxOriUP_", 5);
        col21.getEditor().setOnUpdate("onGridEdit()");
        col21.setReadonly((status != 0) || (showInUP != TUserUPControl.upReadWrite));
        DoubleField col22 = new DoubleField(grid, "包装金额", "BoxOriAmount_", 5);
        // Without multi-unit quoting, the package unit, price and amount columns stay in the grid
        // but are hidden by zero width.
        if (!multiQuote) {
            col20.setWidth(0);
            col21.setWidth(0);
            col22.setWidth(0);
        }

        BooleanField col9 = new BooleanField(grid, "赠品", "IsFree_", 3);
        col9.getEditor().setOnUpdate("onGridEdit()");
        col9.setReadonly(status != 0);
        // 生产日期
        StringField col30 = new StringField(grid, "生产日期", "ProductionDate_", 5);
        col30.setReadonly(status != 0);
        // upHide hides every price and amount column the same way, including the package price
        // columns.
        if (showInUP == TUserUPControl.upHide) {
            col5.setWidth(0);
            col6.setWidth(0);
            col7.setWidth(0);
            col8.setWidth(0);
            col21.setWidth(0);
            col22.setWidth(0);
        }

        if (isQualityManage) {
            StringField col17 = new StringField(grid, "品质状况", "Quality_", 5);
            col17.setOnclick(String.format("selectQualities('%s', this)", value));
            col17.setReadonly(status != 0);
            // A line with no quality shows the first listed name; for example an option value of
            // "A,B" shows "A" until a quality is picked.
            col17.createText((record, html) -> {
                String quality = record.getString("Quality_");
                if ("".equals(quality)) {
                    String[] arr = value.split(",");
                    html.print(arr[0]);
                } else {
                    html.print(quality);
                }
            });
        }
        StringField col15 = new StringField(grid, "采购单号", "PurNo_", 6);
        StringField col16 = new StringField(grid, "单序", "PurIt_", 3);
        StringField col19 = new StringField(grid, "订单管理编号", "BManageNo", 4);
        OperaField opera2 = new OperaField(grid);
        opera2.setField("opera2").setValue("备注");
        opera2.setName("备注").setShortName("");
        // The remark link toggles the element with id tr plus the record number plus _1, which is
        // the second grid line of that record.
        opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));
        // A placeholder field fills the first cell of the second line, so cell 1 is the remark;
        // its colspan is the master line's field count plus one, so the remark spans the row.
        StringField col12 = new StringField(grid.getLine(1), "", "_blank");
        col12 = new StringField(grid.getLine(1), "备注", "Remark_", 2);
        col12.setReadonly(status != 0);
        grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size() + 1);

        // The view link that opens a single line is withheld from the same two user codes as the
        // footer buttons.
        OperaField opera = null;
        if (!"17100522".equals(owner.getUserCode()) && !"20100611".equals(owner.getUserCode())) {
            opera = new OperaField(grid);
            opera.setName("查看").setField("opera");
            opera.setShortName("").createUrl((record, url) -> {
                url.setSite("TFrmTranAB.modifyBody");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("it", record.getString("It_"));
            });
        }
        // 创建复制、删除操作
        OperaField fdDelete = null;
        OperaField copy = null;
        // Copy and delete links exist only while editing. Delete goes through a script
        // confirmation with the line number instead of a direct link.
        if (status == 0 && !"17100522".equals(owner.getUserCode()) && !"20100611".equals(owner.getUserCode())) {
            copy = new OperaField(grid);
            copy.setField("copy").setValue("复制")
                    .createUrl((ds, url) -> url.setSite("TFrmTranAB.copy").putParam("it", ds.getString("It_")));
            fdDelete = new OperaField(grid);
            fdDelete.setField("fdDelete").setValue("删除");
            fdDelete.setShortName("")
                    .createUrl((record, url) ->
                            url.setSite(String.format("javascript:deleteAlter('TFrmTranAB.deleteBody',%s)",
                                    record.getInt("It_"))));
        }
        // The per-line warehouse column is hidden unless the corp enables warehouse-per-line
        // detail.
        boolean cwctrl = EnableTranDetailCW.isOn(owner);
        if (!cwctrl) {
            col2.setWidth(0);
        }

        // 菜单是否有产品安全码扫码菜单
        boolean isPartSecurityMenu = CusMenus.isOrderMenu(owner, "FrmPartSecurity");
        OperaField fdScan = null;
        if (isPartSecurityMenu) {
            fdScan = new OperaField(grid);
            fdScan.setValue("扫描").setField("fdScan");
            fdScan.setShortName("");
            // The security-code scan link passes the document number, line, status and part code
            // to the script, which uses status to decide how the scan is handled.
            fdScan.createUrl((record, url) ->
                    url.setSite("javascript:scanSecurityCode('TFrmTranAB.securityCode','%s','%s','%s','','%s','')",
                            record.getString("TBNo_"), record.getString("It_"), status, record.getString("PartCode_")));
        }

        // 创建电脑版或手机端 Grid 上对应组件, 根据登录设备来显示不同格式界面
        if (owner.getClient().isPhone()) {
            if (status == 0) {
                grid.addLine().addItem(it, col1, opera, fdDelete, fdScan);
            } else {
                grid.addLine().addItem(it, col1, opera);
            }
            // On phones the quantity is an inline input; the line's fields are serialized to JSON
            // in data-num_, so onGridEdit_phone can recompute the line on the client.
            col4.createText((record, html) -> {
                String input = "<input type='text' role='Num_' value='%s' data-num_='%s'  "
                        + "style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";

                Map<String, String> map = new HashMap<>();
                map.put("It_", record.getString("It_"));
                map.put("PartCode_", record.getString("PartCode_"));
                map.put("Unit_", record.getString("Unit_"));
                map.put("CWCode_", record.getString("CWCode_"));
                map.put("DefaultCW_", record.getString("DefaultCW_"));
                map.put("Rate1_", record.getString("Rate1_"));
                map.put("Num1_", record.getString("Num1_"));
                map.put("Num_", record.getString("Num_"));
                map.put("QCRetNum_", record.getString("QCRetNum_"));
                map.put("GoodUP_", record.getString("GoodUP_"));
                map.put("OriUP_", record.getString("OriUP_"));
                map.put("Discount_", record.getString("Discount_"));
                map.put("OriAmount_", record.getString("OriAmount_"));
                map.put("IsFree_", record.getString("IsFree_"));
                map.put("Quality_", record.getString("Quality_"));
                map.put("PurNo_", record.getString("PurNo_"));
                map.put("PurIt_", record.getString("PurIt_"));
                map.put("Remark_", record.getString("Remark_"));
                map.put("BoxOriUP_", record.getString("BoxOriUP_"));

                html.println(input, record.getString("Num_"), new Gson().toJson(map));
            });

            grid.addLine().addItem(col3, col4).setTable(true);
            grid.addLine().addItem(col10, col13).setTable(true);
            col3.createText((record, html) -> {
                html.println("<span role='Num1_'>%s</span>", record.getString("Num1_"));
            });
            if (showInUP != TUserUPControl.upHide) {
                col8.createText((record, html) -> {
                    html.println("<span role='OriAmount_'>%s</span>", record.getString("OriAmount_"));
                });
                grid.addLine().addItem(col8, col5).setTable(true);
                grid.addLine().addItem(col7, col6).setTable(true);
            }
            grid.addLine().addItem(col9, col2).setTable(true);
            // 如果多单位时才显示包装行信息。
            if (multiQuote) {
                col22.createText((record, html) -> {
                    html.println("<span role='BoxOriAmount_'>%s</span>", record.getString("BoxOriAmount_"));
                });
                grid.addLine().addItem(col20, col21).setTable(true);
                grid.addLine().addItem(col22).setTable(true);
            }
            grid.addLine().addItem(copy).setTable(true);
        } else {
            // Desktop columns listed here are the optional ones handed to GridColumnsManager. It
            // applies the user's saved layout under this page name; the third argument marks the
            // grid as editable at status 0.
            List<AbstractField> items = new ArrayList<>();
            items.add(col2);
            items.add(col14);
            items.add(col15);
            items.add(col16);
            items.add(col30);
            items.add(copy);
            items.add(col19);
            // The storage-location column is optional only when the corp does not show the part's
            // default location.
            if (!CorpConfig.showPartDefaultCW(owner)) {
                items.add(col18);
            }
            // The second line of each record, the remark line, is rendered only when that record
            // has a remark.
            grid.setBeforeOutput(line -> {
                line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
            });

            GridColumnsManager gcm = new GridColumnsManager(owner, grid);
            // 表格自定义设置
            gcm.loadFromMongo("TFrmTranAB.modify", items, status == 0);
        }
    }

    // 串行操作（网页右侧）
    private void setOperaInfo(int status, UIToolbar toolbar, String tbNo, DataSet dataOut, Boolean isCwCodeRepair) {
        UISheetUrl section1 = new UISheetUrl(toolbar);
        UISheetUrl section2 = new UISheetUrl(toolbar);

        section2.addUrl().setName("开下一张单").setSite("TFrmTranAB.appendHead")
                .putParam("code", dataOut.head().getString("SupCode_"));

        if (status == 0) {
            section1.setCaption("导入商品");
            if (!"17100522".equals(owner.getUserCode()) && !"20100611".equals(owner.getUserCode())) {
                // 采购订单
                section1.addUrl().setName("采购订单").setSite("TFrmTranAB.selectDA");
                // 委外订单
                section1.addUrl().setName("委外采购订单").setSite("TFrmTranAB.selectDB");
                // 指定帐套：采购暂收单
                if ("224023".equals(owner.getCorpNo()) || "231185".equals(owner.getCorpNo())) {
                    section1.addUrl().setSite("TFrmTranAB.selectRN").setName("采购暂收单");
                }
                // 协力商出货申请导入
                if (CusMenus.isOrderMenu(owner, "FrmImpSupSA")) {
                    section1.addUrl().setName("协力商出货申请").setSite("FrmImpSupSA.impSupSA");
                }
                // 上游销售单
                section1.addUrl().setName("上游销售单").setSite("TFrmTranAB.searchBCToAB");
                // 历史进货单
                section1.addUrl().setName("历史进货单").setSite("TFrmTranAB.selectHistoryAB");
                // 负库存商品
                section1.addUrl().setName("负库存商品").setSite("TFrmTranAB.incNegative");
            } else {
                // 条码扫描导入商品
                section1.addUrl().setName("条码扫描").setSite("TFrmTranAB.scanBarcode");
            }
            // 临时优惠
            section2.addUrl().setName("临时优惠").setSite("javascript:callForm('TFrmTranAB.tempPreferential');");
            // 查看指定单号的进货单单价
            section2.addUrl().setName("查询售价").setSite("TFrmTranAB.searchABOutUP?tbNo=" + tbNo);

            // 更新商品单价
            section2.addUrl().setName("更新商品单价").setSite("TFrmTranAB.updateOriUP");
            // 指在电脑版才能自定义表格
            if (!owner.getClient().isPhone()) {
                section2.addUrl().setName("表格自定义").setSite("TFrmTranAB.setCustomGrid");
            }
            // 送检
            section1.addUrl().setSite("TFrmTranAB.submission").setName("送检").putParam("tbNo", tbNo);
        }

        // Attachments can be opened for every status except voided, and the status is passed so
        // the upload page can decide what is allowed.
        if (status != -1) {
            section1.addUrl(NumBadgeItem.get(this.jspPage, "夹带附档", "TFrmTranAB.uploadFile", tbNo)).putParam("status",
                    String.valueOf(status));
        }

        // 是否有打开批次管理
        if (CusMenus.isOrderMenu(owner, "FrmPartLotNo")) {
            UrlRecord url = section2.addUrl();
            // One specific account set sees this lot link as box-data maintenance and gets no
            // title parameter.
            url.setName("224023".equals(owner.getCorpNo()) ? "分箱数据维护" : "批号管理");
            url.setSite("TFrmTranAB.prodayDetail");
            url.putParam("tbNo", tbNo);
            url.putParam("status", String.valueOf(status));
            // 指定帐套不显示标题
            if (!"224023".equals(owner.getCorpNo())) {
                url.putParam("title", "批号管理");
            }
        }

        // acc.data.input permission gates the finance links below.
        PassportRecord ps = new PassportRecord(owner, "acc.data.input");
        // 审核后, 可以返回领料单号
        if (status == 1) {
            if (dataOut.head().getBoolean("Depute_")) {
                String baNo = dataOut.head().getString("BANo_");
                if (Utils.isEmpty(baNo)) {
                    section2.addUrl().setName("生成领料单").setSite("javascript: createBA()");
                } else {
                    section2.addUrl().setName(String.format("领料单号:%s", baNo)).setSite("TFrmTranBA.modify")
                            .putParam("tbNo", baNo);
                }
            }
            // 审核后, 可以与财务相关联
            if (ps.isExecute()) {
                // With no voucher yet, a source-records link over the document's date is offered.
                // Otherwise the voucher opens with "-1" appended; ToAccNo_ AC001 opens AC001-1.
                if (Utils.isEmpty(dataOut.head().getString("ToAccNo_"))) {
                    FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                    UrlRecord url3 = FinanceTools.FrmSourceRecordsUrl(TBType.AB.name(), tbNo, tbDate, tbDate);
                    section1.addUrl(url3);
                } else {
                    UrlRecord url = section1.addUrl();
                    url.setName("查看会计凭证");
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", String.format("%s-1", dataOut.head().getString("ToAccNo_")));
                    url.setTarget("TFrmAccBook.modify");
                }
            }
        }

        if (isCwCodeRepair) {
            UrlRecord url = section1.addUrl();
            url.setName("入库申请单");
            url.setSite("TFrmTranAB.searchIW");
            url.putParam("tbNo", tbNo);
        }
        if (status == 2) {
            section1.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
        }

        // 插件附加菜单
        PluginsFactory.getPluginsList(owner, TFrmTranAB_modify_documentImpl.class)
                .forEach(item -> item.modify_attachMenu(section2, dataOut));
    }

    // 单头字段设置
    private void initHeadFields(UIFormHorizontal search, TUserUPControl showInUP, DataSet dataOut)
            throws WorkingException, DataValidateException {
        new StringField(search, "单别", "TB_").setHidden(true);
        new StringField(search, "单据状态", "Status_").setHidden(true);
        new StringField(search, "进货单号", "TBNo_").setReadonly(true);
        DateField itemTBDate = new DateField(search, "单据日期", "TBDate_");
        // The date must match four-two-two digits such as 2024-05-01, and the date dialog helps
        // fill it.
        itemTBDate.setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}")
                .setDialog(DialogConfig.showDateDialog());
        new CodeNameField(search, "收款供应商", "SupCode_").setNameField("SupName_").setReadonly(true);
        new CodeNameField(search, "发货单位", "RecCode_").setNameField("RecName_").setReadonly(true)
                .setDialog(DialogConfig.showSupDialog());
        new StringField(search, "存储仓别", "WHCode_").setReadonly(true)
                .setDialog(DialogConfig.showPartStockDialog());
        // 金额只有管理员或有权限的人员才可以查看
        if (showInUP != TUserUPControl.upHide) {
            new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);
            if (EnableMultiUnitQuotePrice.isOn(owner)) {
                new DoubleField(search, "包装金额", "BoxAmount_").setReadonly(true);
            }
            // Point1_ is the decimal places of the document currency and Point2_ those of the
            // default currency; each falls back to 0 when the currency record is not found.
            if (CusMenus.isOrderMenu(owner, "FrmCurrencyRate")) {
                new StringField(search, "币别", "Currency_").setReadonly(true);
                new DoubleField(search, "汇率", "ExRate_").setReadonly(true);
                new DoubleField(search, "原币金额", "Amount_").setReadonly(true);
                new StringField(search, "母币", "DefCurrency_").setHidden(true);
                search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(owner));
                new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
                int point1 = EntityQuery.findOne(owner, CurrencyHeadEntity.class, dataOut.head().getString("Currency_"))
                        .map(CurrencyHeadEntity::getPoint_).orElse(0);
                search.current().setValue("Point1_", point1);
                new DoubleField(search, "母币小数位", "Point2_").setHidden(true);
                int point2 = EntityQuery.findOne(owner, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(owner)).
                                map(CurrencyHeadEntity::getPoint_).orElse(0);
                search.current().setValue("Point2_", point2);
            }
            new DoubleField(search, "税金", "Tax_");
            new DoubleField(search, "税率", "TaxRate_").setOninput("onThEdit(this)");
        } else {
            new StringField(search, "币别", "Currency_").setHidden(true);
            new StringField(search, "母币", "DefCurrency_").setHidden(true);
            new DoubleField(search, "税率", "TaxRate_").setHidden(true);
            search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(owner));
        }
        new DoubleField(search, "现付", "CashAmount_").setReadonly(true);
        new StringField(search, "物流公司", "Logistics_").setDialog("showLogisticsDialog");
        new StringField(search, "备注", "Remark_");
        new StringField(search, "对账单号", "BillNo_").setReadonly(true);

        // One specific account set picks an inbound receive/dispatch category in the header.
        if ("224023".equals(owner.getCorpNo())) {
            CodeNameField rdCodeField = new CodeNameField(search, "入库类别", "RDCode_");
            rdCodeField.setNameField("RDName_");
            rdCodeField.setDialog("showReceiveDispatchDialog", "0");
        }

        // Fields added to the expander are grouped under the collapsible "other content" section.
        new ExpendField(search, "其他内容", "other");
        // 运单号码
        new StringField(search.getExpender(), "运单号码", "FastMail_");
        // 管理编号
        new StringField(search.getExpender(), "管理编号", "ManageNo_");
        // 送货单号
        new StringField(search.getExpender(), "送货单号", "SupBCNo_").setReadonly(true);
        new UserField(search.getExpender(), "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
        new UserField(search.getExpender(), "建档人员", "AppUser_", "AppName").setReadonly(true);
    }

    /**
     * Shows document totals on the toolbar. Quantity is summed over all lines, while the amount
     * comes from the head's TOriAmount_ instead of a line sum. The closing link appears only while
     * status is 0.
     */
    private void setDataInfo(UIComponent toolbar, DataSet dataOut, TUserUPControl showInUP, boolean multiQuote) {
        UISheetLine section = new UISheetLine(toolbar);
        section.setCaption("数据合计");
        if (dataOut.head().getInt("Status_") == 0) {
            section.getOperaUrl().setName("结账").setUrl("TFrmTranAB.accounts").setId("accounts");
        }
        // BoxOriAmount_ is summed along with Num_, but only the Num_ total is displayed here.
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("Num_", "BoxOriAmount_");
        sum.run();

        new StrongItem(section).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");
        // 金额仅管理员及有权限的人员可以查看
        if (showInUP != TUserUPControl.upHide) {
            new StrongItem(section).setName("金额汇总").setValue(dataOut.head().getDouble("TOriAmount_")).setId("totalAmount");
        }
        new StrongItem(section).setName("现金付款").setValue(dataOut.head().getDouble("CashAmount_"));
    }

    // 打印导出生成报表
    private void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        String status = head.getString("Status_");
        // 商品及外箱条码
        UrlRecord url1 = section.addUrl();
        url1.setName("打印商品及外箱条码");
        url1.setSite("TFrmTranAB.printPartBarCode");
        url1.putParam("tbNo", tbNo);

        // 进货单
        UrlRecord url = section.addUrl();
        url.setName("打印进货单");
        url.setSite("TFrmTranAB.sendPrint");
        url.putParam("service", export.getService());
        url.putParam("key", export.getKey());
        url.putParam("tbNo", tbNo);
        url.putParam("status", status);
        url.putParam("class", "TExportTranAB");
        url.putParam("printClassName", "TRptTranAB");
        url.putParam("type", "TranAB");

        // 指定帐套: 打印外箱箱码
        if ("212025".equals(owner.getCorpNo())) {
            UrlRecord url4 = section.addUrl();
            url4.setName("打印外箱箱码");
            url4.setSite("TFrmTranAB.sendPrint");
            url4.putParam("service", export.getService());
            url4.putParam("key", export.getKey());
            url4.putParam("tbNo", tbNo);
            url4.putParam("status", status);
            url4.putParam("class", "TExportTranAB");
            url4.putParam("printClassName", "TRptTranAB");
            url4.putParam("type", "TranAB");
            url4.putParam("printLabel", "OutBox");
        }

        // Only effective documents get plugin print links, and only the single plugin returned by
        // getPluginsOne is asked.
        if ("1".equals(status)) {
            Optional<TFrmTranAB_modify_documentImpl> plugin = PluginsFactory.getPluginsOne(owner, TFrmTranAB_modify_documentImpl.class);
            if (plugin.isPresent()) {
                plugin.get().modify_addPrintReport(section, tbNo);
            }
        }

        // 是否可以打印进仓通知单
        boolean enableStockCWReport = EnableStockCWReport.isOn(owner);
        if (enableStockCWReport) {
            UrlRecord url2 = section.addUrl();
            url2.setName("打印进仓通知单");
            url2.setSite("TFrmTranAB.sendPrint");
            url2.putParam("service", export.getService());
            url2.putParam("key", export.getKey());
            url2.putParam("tbNo", tbNo);
            url2.putParam("status", status);
            url2.putParam("class", "TExportTranAB");
            url2.putParam("printClassName", "TRptStockCWIn");
            url2.putParam("type", "StockCWIn");
        }
    }

    /**
     * Syncs shopping-cart state and the buffer with the final document state. While editing, the
     * cart entry for this document records its line count; any other status deletes the entry.
     * Supplier and warehouse codes go into the buffer for other actions of this form.
     */
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");

        ShoppingImpl shop = Application.getBean(owner, ShoppingImpl.class);
        if (status == 0) {
            shop.write(TBType.AB, tbNo, dataOut.size());
        } else {
            shop.delete(TBType.AB, tbNo);
        }
        buff.setValue("supCode", head.getString("SupCode_"));
        buff.setValue("cwCode", head.getString("WHCode_"));
    }

    public UICustomPage getJspPage() {
        return jspPage;
    }

    /**
     * The page, owner and service ids below must all be set before execute, which dereferences
     * them without checks.
     */
    public void setJspPage(UICustomPage jspPage) {
        this.jspPage = jspPage;
    }

    public AbstractForm getOwner() {
        return owner;
    }

    public void setOwner(AbstractForm owner) {
        this.owner = owner;
    }

    public String getServiceDownload() {
        return serviceDownload;
    }

    public void setServiceDownload(String serviceDownload) {
        this.serviceDownload = serviceDownload;
    }

    public String getServiceModify() {
        return serviceModify;
    }

    public void setServiceModify(String serviceModify) {
        this.serviceModify = serviceModify;
    }

    public String getServiceUpdateStatus() {
        return serviceUpdateStatus;
    }

    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }

    public CurrencyRate getCurrencyRate() {
        return currencyRate;
    }

    public void setCurrencyRate(CurrencyRate currencyRate) {
        this.currencyRate = currencyRate;
    }

    // -----------------------插件------------------------
    //添加按钮的方法
    public interface TFrmTranAB_modify_documentImpl extends PluginsImpl {

        void modify_attachMenu(UISheetUrl section, DataSet dataOut);

        void modify_addPrintReport(UISheetUrl section, String tbNo);

    }
}
