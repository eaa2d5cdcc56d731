/*
 * Serves the pages and AJAX endpoints for AI retail return documents: list search, header
 * creation, line editing, imports from BE retail sales and promotion packages, barcode scanning,
 * VIP repricing, settlement, logistics and printing. Most actions take the current document number
 * from the per-user MemoryBuffer keyed "TFrmTranAI.modify", load the document as a DataSet, change
 * its head or lines, and save through obj.modify() or TAppTranAI.modify. Outcomes either go into
 * that buffer's "msg" before a redirect to TFrmTranAI.modify, or go out as JSON. Creation runs
 * appendStep1, then appendHead, then modify. The line adders share addPart and copySPtoAI, which
 * merge duplicates by summing quantity.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EanbleSalesPromotion;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.AllowCouponInput;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Tranb2h;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.core.other.TBStatus;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusInfoRecord;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.services.GetVipProductPrice;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.stock.lotNo.LotNo_AI;
import site.obvoro.trade.report.PrintAIReceiptReport;
import site.obvoro.trade.report.TranAIReport;

@Webform(module = "TRetail", name = "零售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-09")
public class TFrmTranAI extends CustomForm implements ShoppingForm {
    /**
     * Used only by getVipPayType, to log a failed card or customer lookup before it falls back to
     * the cash pay type.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmTranAI.class);

    // 零售退货单查询
    @Override
    public IPage execute() {
        // Builds the list page in three parts. First comes a search form whose values persist in
        // the "TFrmTranAI" buffer. Then the TAppTranAI.search result appears as cards on phones or
        // as a grid elsewhere. Last comes a toolbar with help, totals and export links.
        // appendStep1 and appendHead write to this buffer's "msg" and redirect here when they
        // fail, so this page is where those messages appear.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle("零售退货单");

        UIFooter footer = jspPage.getFooter();
        // 按键按钮的处理
        footer.addButton("增加", "TFrmTranAI.appendStep1");

        ReportOptions report = new ReportOptions(this);
        // Only upHide hides prices. Any other price-control level shows amounts, both in the
        // amount column and as the toolbar total.
        boolean showOutUP = report.getShowOutUP() != TUserUPControl.upHide;
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        // The buffer keeps the last search criteria between visits. It also carries a one-shot
        // "msg" that appendStep1 and appendHead leave when they redirect back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmTranAI")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.action("TFrmTranAI");

            var row = new DataRow();
            search.dataRow(row);

            // Phones get filters hidden by default and the plain template. Other clients get
            // selectable filters and the _pc template, so the form layout differs by device type.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            // The values set on row are defaults only. readAll runs after all of them, so values
            // it reads replace them. A first visit therefore asks for up to 500 records with the
            // number pattern AI*, dated today.
            row.setValue("MaxRecord_", 500);

            search.addBlock(formStyle.getString("退货单号", "TBNo_")).display(display);
            row.setValue("TBNo_", "AI*");

            search.addBlock(formStyle.getDateRange("单据日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true));
            row.setValue("TBDate_From", new FastDate())
                    .setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle.getCodeName("退货客户", "CusCode_", DialogConfig.showCusDialog()).placeholder("请点击获取客户")).display(display);
            search.addBlock(formStyle.getCodeName("退款客户", "RecCode_", DialogConfig.showCusDialog()).placeholder("请点击获取客户")).display(display);
            // The creator filter is offered only when ShowAllCus is on.
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(formStyle.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())).display(display);
            }
            search.addBlock(formStyle.getString("物流单号", "FastMail_")).display(display);
            search.addBlock(StatusField.get("Status_")).display(display);
            row.setValue("Status_", "-2");

            // loadConfig and readAll run after every block and default is in place, so whatever
            // they supply replaces the defaults set above.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // On a failed search the page returns with just the message. No grid, toolbar, totals
            // or export links are built.
            ServiceSign svr = TradeServices.TAppTranAI.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phones get a chunk of four two-slot rows per document. Other clients get a grid,
            // which is built only when the result has rows.
            if (getClient().isPhone()) {
                // 手机专用版式
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut); // 从数据集获取
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                // 第一行
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getIt());
                // The document number links to TFrmTranAI.modify with tbNo, the same target as the
                // number column of the PC grid.
                block2.slot1(style2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    var url = new UrlRecord();
                    url.setSite("TFrmTranAI.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                // 第二行
                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(chunkStyle.getRowString2("退货日期", "TBDate_"));
                block21.slot1(chunkStyle.getRowString2("印数", "PrintTimes_"));

                // 第三行
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // The two slots of this row are filled independently. A user who may see neither
                // price nor profit gets an empty third row.
                if (showOutUP) {
                    block3.slot0(chunkStyle.getRowNumber("金额", "TOriAmount_"));
                }
                if (allowViewProfit) {
                    block3.slot1(chunkStyle.getRowNumber("毛利", "Profit_"));
                }

                // 第四行
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                // The customer and VIP names open CusInfo and VipInfo in a new tab, keyed by the
                // RecCode_ and CardNo_ of the record being rendered.
                block4.slot0(chunkStyle.getRowString2("客户简称", "RecName_").url(() -> {
                    var url = new UrlRecord().setSite("CusInfo");
                    url.putParam("code", dataOut.getString("RecCode_"));
                    url.setTarget("_blank");
                    return url.getUrl();
                }));

                block4.slot1(chunkStyle.getRowString2("会员简称", "CardName_").url(() -> {
                    var url = new UrlRecord().setSite("VipInfo");
                    url.putParam("code", dataOut.getString("CardNo_"));
                    url.setTarget("_blank");
                    return url.getUrl();
                }));
            } else {
                // With no rows no grid is created, so an empty search shows nothing between the
                // form and the toolbar.
                if (dataOut.size() > 0) {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    grid.setDataSet(dataOut);
                    new ItField(grid);
                    AbstractField f1_ = new TBNoField(grid, "退货单号", "TBNo_", "Status_").setShortName("");
                    f1_.setWidth(6);
                    f1_.createUrl((record, url) -> {
                        url.setSite("TFrmTranAI.modify");
                        url.putParam("tbNo", record.getString("TBNo_"));
                    });
                    new DateField(grid, "退货日期", "TBDate_");
                    new CusField(grid, "客户简称", "RecCode_", "RecName_");
                    new VipField(grid, "会员简称", "CardNo_", "CardName_");
                    if (showOutUP) {
                        new DoubleField(grid, "金额", "TOriAmount_", 4);
                    }
                    if (allowViewProfit) {
                        new DoubleField(grid, "毛利", "Profit_", 4);
                    }
                    new DoubleField(grid, "印数", "PrintTimes_", 3);
                    DateTimeField col8 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
                    var detailLine = grid.getLine(1);
                    new StringField(detailLine, "", "blank");
                    new StringField(detailLine, "备注", "Remark_");

                    List<AbstractField> items = new ArrayList<>();
                    items.add(col8);
                    // Column preferences stored under "TFrmTranAI" are applied, with the
                    // update-time column passed as the optional item. The same key is the owner
                    // page that setExecuteCustomGrid edits. Inside this branch the last argument
                    // is always true.
                    var gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo(TFrmTranAI.class.getSimpleName(), items, grid.dataSet().size() > 0);

                    grid.setBeforeOutput(line -> {
                        if (line.getFields().toString().contains("Remark_")) {
                            line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                        }
                    });
                    detailLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }
            }

            // 页面下方的工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("零售退货单用于登记各零售顾客在店中的退货记录与管理。");

            if (!getClient().isPhone()) {
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setName("表格自定义").setSite("TFrmTranAI.setExecuteCustomGrid");
            }

            // Totals come from a full pass over the result after first() resets the cursor. For
            // example, amounts 100 and 50 with profits 12 and 8 give 150 and 20. Both sums are
            // computed even when neither is shown.
            double totalTOriAmount = 0;
            double totalProfit = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalTOriAmount += dataOut.getDouble("TOriAmount_");
                totalProfit += dataOut.getDouble("Profit_");
            }
            // section2 stays null unless one of the two flags is true. Each StrongItem below is
            // guarded by one of those same flags, so it is never used while null.
            UISheetLine section2 = null;
            if (showOutUP || allowViewProfit) {
                section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
            }
            if (showOutUP) {
                new StrongItem(section2).setName("总金额").setValue(totalTOriAmount);
            }
            if (allowViewProfit) {
                new StrongItem(section2).setName("总毛利").setValue(totalProfit);
            }

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // Both export links carry the search service id and export key from this search into
            // the export request.
            UrlRecord url1 = section3.addUrl();
            url1.setName("导出所有的零售退货单").setSite("TFrmTranAI.exportList");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());
            UrlRecord url3 = section3.addUrl();
            url3.setName("导出所有的零售退货单明细").setSite("TFrmTranAI.exportDetail");
            url3.putParam("service", svr.id());
            url3.putParam("exportKey", svr.getExportKey());

            // The message is shown once and then blanked in the buffer, so it does not come back
            // on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 导出列表
    public IPage exportList() throws WorkingException {
        // Queues an Excel export under the owner "TFrmTranAI" and the key "TFrmTranAI.exportList".
        // The service and exportKey parameters arrive from the list page links.
        return new ExportExcelQueue(this).export("TFrmTranAI", "TFrmTranAI.exportList");
    }

    // 导出明细
    public IPage exportDetail() throws WorkingException {
        // Uses the same queue as exportList, with a file name set and the detail export key given
        // here.
        return new ExportExcelQueue(this).setFileName("零售退货单明细")
                .export("TFrmTranAI", "TFrmTranBE.exportDetail");
    }

    /**
     * Opens the edit page for a document. With ticket=1, the document named by tbNo is first
     * copied through TicketFactory. A copy failure only becomes the page message, and the edit
     * page is still built. TFrmTranAI_modify_document produces the page, with the download, modify
     * and status-update service names set before execute().
     */
    public IPage modify() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAI", "零售退货单");

        String ticket = getRequest().getParameter("ticket");
        if ("1".equals(ticket)) {
            try {
                String tbNo = getRequest().getParameter("tbNo");
                TicketFactory.copyTicket(this, getCorpNo(),
                        "TAppTranAI.copyTicket", TBType.AI.name(), tbNo);
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        TFrmTranAI_modify_document build = new TFrmTranAI_modify_document(this, jspPage);
        build.setServiceDownload("TAppTranAI.download");
        build.setServiceModify("TAppTranAI.modify");
        build.setServiceUpdateStatus("TAppTranAI.update_status");
        return build.execute();
    }

    // 修改批号
    public IPage selectLotNo() {
        // status must be an integer. A missing or non-numeric value makes Integer.parseInt throw
        // NumberFormatException before LotNo_AI is reached.
        int status = Integer.parseInt(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        LotNo_AI lotNoAI = Application.getBean(this, LotNo_AI.class);
        return lotNoAI.selectLotNo(this, tbNo, status);
    }

    // 零售退货单表身明细
    public String saveData() throws IOException {
        // AJAX save of the edited lines. The client posts the whole document as JSON in "data".
        // The reply is a ResultMessage printed to the response, and null is returned because
        // nothing else is rendered.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAI.modify")) {
            // 取出单号
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            // When status=1 and the buffer records the source "easyEnrollBE" with a pending msg,
            // that message is returned and nothing is saved.
            if (getRequest().getParameter("status") != null && "1".equals(getRequest().getParameter("status")) && "easyEnrollBE".equals(buff.getString("source")) && !"".equals(buff.getString("msg"))) {
                rm.setMessage(buff.getString("msg"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // 下载单据内容
            ServiceSign svr1 = TradeServices.TAppTranAI.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            // The stored document is downloaded and the posted data is merged into it. All posted
            // head fields overwrite the stored head, while lines take only the columns listed
            // below, so anything the client did not send keeps its stored value.
            DataSet dataOut = svr1.dataOut();
            // 回写表头的字段
            dataOut.head().copyValues(dataSet.head());

            // Only these columns are taken from each posted line. Everything else on the line,
            // such as PartCode_ or AllowDiscount_, stays as downloaded.
            FieldDefs defs = new FieldDefs();
            // 可以修改的字段
            for (String code : Arrays.asList("It_", "Num_", "Discount_", "OriUP_", "OriAmount_", "IsFree_",
                    "CWCode_", "Rate1_", "Remark_", "IsFree_")) {
                defs.add(code);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                // A line found by It_ whose AllowDiscount_ is 0 may not change price. A posted
                // OriUP_ that differs from the stored one aborts the whole save with that
                // product's name and spec, before anything reaches the modify service.
                if (dataOut.locate("It_", dataSet.getInt("It_")) && dataOut.getInt("AllowDiscount_") == 0 && dataOut.getDouble("OriUP_") != dataSet.getDouble("OriUP_")) {
                    rm.setMessage(String.format("商品【%s,%s】不允许修改单价！", dataOut.getString("Desc_"), dataOut.getString("Spec_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // 如果箱率为零，则将其改为1
                if (dataOut.getDouble("Rate1_") == 0) {
                    if (dataOut.getDouble("Rate1_") > 0) {
                        dataOut.setValue("Rate1_", dataOut.getDouble("Rate1_"));
                    } else {
                        dataOut.setValue("Rate1_", 1);
                    }
                }
                // Rate1_ of 0 was set to 1 just above, so this division never divides by zero. For
                // example, Num_ 24 with Rate1_ 12 gives Num1_ 2, and with Rate1_ 0 it gives 24.
                dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
                // Free lines carry their whole quantity as SpareNum_ and have a zero amount. Other
                // lines get Num_ × OriUP_ rounded to two decimals, so 3 × 0.333 = 0.999 becomes
                // 1.00.
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);
                    dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                }
            }
            // 保存修改后的单据内容
            ServiceSign svr2 = TradeServices.TAppTranAI.modify.callLocal(this, dataOut);

            // The merged document is saved in one call. On failure the service's message is passed
            // back to the client.
            if (svr2.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr2.message());
            }
            // The head warehouse is stored as "cwCode" whether or not the save succeeded.
            // selectProduct reads a "cwCode" key to pass CWCode_ to the product picker.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    // 删除选定数据
    public void deleteBody() throws IOException, ServiceExecuteException {
        // AJAX deletion of the lines named by repeated "it" parameters, from the document held in
        // the "TFrmTranAI.modify" buffer. An "it" with no matching It_ is skipped. When the
        // FrmPartSecurity menu is ordered, each deleted line is first reported to
        // changeSecurityIt. A failure there throws ServiceExecuteException out of the method
        // before anything is saved.
        JspPageDialog jspPage = new JspPageDialog(this);
        // 数据准备
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmTranAI.modify");
             TranAIRecord obj = new TranAIRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsAI = obj.open(tbNo);
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsAI.locate("It_", it)) {
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, DataRow.of(
                                    "TBNo_", tbNo,
                                    "It_", it,
                                    "TB_", TBType.AG.name())).isOkElseThrow();
                        }
                        dsAI.delete();
                    }
                }
            }
            // The result flag is set to true in both branches, so only the message text tells
            // success from a failed save.
            ResultMessage rm = new ResultMessage();
            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage("删除成功！");
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
    }

    /**
     * Edit page for a single line, built by an anonymous BuildModifyRecord whose hooks supply the
     * script, the fields, the pre-save total and the help. build() loads through
     * TAppTranAI.download and saves through TAppTranAI.modify.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAI", "零售退货单");
        header.addLeftMenu("TFrmTranAI.modify", "修改零售退货单");
        header.setPageTitle("修改零售退货单单身");

        ReportOptions report = new ReportOptions(this);
        // The price-control level has three effects below. upHide removes the price fields,
        // upReadWrite makes unit price and discount editable, and any other level shows them
        // read-only.
        TUserUPControl showOutUP = report.getShowOutUP();
        // 启用单身仓别
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        // The number of decimal places for AI unit prices, handed to the page script as
        // Application.oriUPPoint.
        int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.AI);

        return new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow ds = search.current();

                jspPage.addScriptFile("js/retail/TFrmTranAI_modifyBody.js");
                jspPage.addScriptCode(html -> {
                    // These globals are printed before the page_main call, so they already exist
                    // when it runs.
                    html.println("Application.Rate1_=%s;", ds.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", ds.getString("GoodUP_"));
                    html.println("Application.Status_=%s;", ds.getString("Status_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.println("page_main(%s);", ds.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical search, DataRow record) {
                new StringField(search, "料品编号", "PartCode_").setReadonly(true);
                new StringField(search, "包装量", "Rate1_").setReadonly(true);
                if (showOutUP != TUserUPControl.upHide) {
                    new DoubleField(search, "标准价", "GoodUP_").setReadonly(true);
                }
                new DoubleField(search, "数量", "Num_")
                        .setAutofocus(true)
                        .setOninput("Num_oninput()")
                        .setOnclick("this.select()");
                new DoubleField(search, "件数", "Num1_")
                        .setOninput("Num1_oninput()")
                        .setOnclick("this.select()");
                if (showOutUP != TUserUPControl.upHide) {
                    new DoubleField(search, "单价", "OriUP_")
                            .setOninput("OriUP_oninput()")
                            .setOnclick("this.select()")
                            .setReadonly(showOutUP != TUserUPControl.upReadWrite);
                }
                // AllowDiscount_ comes from the line being edited. When prices are visible and the
                // value is 1, the discount box gets select-on-click. Otherwise it is forced
                // read-only and shows a note. Under upHide the discount box still appears,
                // read-only.
                int allowDiscount = record.getInt("AllowDiscount_");
                var discount = new DoubleField(search, "折数", "Discount_")
                        .setFormat("0.##")
                        .setOninput("Discount_oninput()")
                        .setReadonly(showOutUP != TUserUPControl.upReadWrite);
                if (showOutUP != TUserUPControl.upHide) {
                    if (allowDiscount == 1) {
                        discount.setOnclick("this.select()");
                    } else {
                        // 当前商品不允许打折！
                        discount.setReadonly(true);
                        discount.setMark(new UIText().setText("当前商品不允许打折！"));
                    }
                }
                // DiscountInfo is not a stored column. Its text is worked out from AllowDiscount_
                // at render time.
                var col1 = new StringField(search, "打折信息", "DiscountInfo", 5);
                col1.createText((data, html) -> {
                    if (data.getInt("AllowDiscount_") == 0) {
                        html.print("不允许打折");
                    } else {
                        html.print("允许打折");
                    }
                }).setReadonly(true);

                if (showOutUP != TUserUPControl.upHide) {
                    new DoubleField(search, "金额", "OriAmount_").setReadonly(true);
                }
                if (cwctrl) {
                    new StringField(search, "仓别", "CWCode_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
                }
                new StringField(search, "备注", "Remark_");
                new BooleanField(search, "赠品", "IsFree_").setOnclick("IsFree_onclick()");

                new DoubleField(search, "赠品数量", "SpareNum_").setReadonly(true);
                new StringField(search, "促销包", "SPNo_").setReadonly(true);
            }

            @Override
            public void beforePost(DataSet dataIn) {
                //计算主表的金额
                double TOriAmount = 0;
                // Before saving, the head's TOriAmount_ is rebuilt as the sum of every line's
                // OriAmount_. For example, lines of 10, 20 and -5 give 25, so the header total
                // follows the edited line.
                dataIn.first();
                while (dataIn.fetch()) {
                    TOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("TOriAmount_", TOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                PageHelp.get(toolbar, "TFrmTranAI.modifyBody");
            }
        }.build(jspPage, this, "TFrmTranAI", "TAppTranAI.download", "TAppTranAI.modify");
    }

    // 删除表身明细
    public IPage contentDeleteBody() throws ServiceExecuteException {
        // Form-post variant of deleteBody, with the same per-line security step. Instead of
        // printing a reply, it stores the outcome in the buffer's "msg" and redirects to
        // TFrmTranAI.modify, which shows it.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAI.modify");
             TranAIRecord obj = new TranAIRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsAI = obj.open(tbNo);
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsAI.locate("It_", it)) {
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, DataRow.of(
                                    "TBNo_", tbNo,
                                    "It_", it,
                                    "TB_", TBType.AG.name())).isOkElseThrow();
                        }
                        dsAI.delete();
                    }
                }
            }
            if (obj.modify()) {
                buff.setValue("msg", "删除成功！");
            } else {
                buff.setValue("msg", obj.getMessage());
            }
        }
        return new RedirectPage(this, "TFrmTranAI.modify");
    }

    // 新增零售退货单
    public IPage appendStep1() {
        // First creation step. It fetches the default VIP card and keeps its CardNo_ and the
        // user's local default outbound warehouse in the "TFrmTranAI.appendHead" buffer. It then
        // redirects to appendHead with the card's customer as code. A failed lookup leaves the
        // message in the list buffer and returns to the list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAI.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAI")) {
            // 获取默认会员，方便查询客户与支付方式
            ServiceSign svr1 = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
            if (svr1.isFail()) {
                buffSearch.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAI");
            }
            DataSet dataOut = svr1.dataOut();
            //填入会员号 CardNo_
            String vipCard = dataOut.head().getString("CardNo_");
            buff.setValue("VipCard_", vipCard);
            //读取临时的本地仓库
            LocalDefaultWHOut tmpWHCode = Application.getBean(LocalDefaultWHOut.class);
            String localWHCode = tmpWHCode.getValue(this);
            buff.setValue("localWH", localWHCode);
            String cusCode = dataOut.head().getString("CusCode_");
            return new RedirectPage(this, String.format("TFrmTranAI.appendHead?code=%s", cusCode));
        }
    }

    // 增加零售退货单表头信息（缺客户名称)
    public IPage appendHead() throws CusNotFindException, ServiceExecuteException {
        // Second creation step. It fills a new header from the buffered values and the customer
        // record, then appends it. On success it redirects to modify with the resulting number; a
        // failure message goes to the list buffer.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmTranAI.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm,
                     this.getUserCode(), "TFrmTranAI");
             TranAIRecord obj = new TranAIRecord(this)) {
            String cusCode = jspPage.getValue(buff, "code");
            // 取得所选仓别，若为空，以系统默认出库仓别为准
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank or whitespace-only local warehouse falls back to the corp default warehouse
            // code.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            DataRow head = obj.dataSet.head();
            head.setValue("TB_", TBType.AI.name());
            head.setValue("CusCode_", cusCode); //退货客户
            head.setValue("RecCode_", cusCode); //退款客户
            head.setValue("WHCode_", whCode); //出货仓别
            // The salesperson defaults to the current user. With SalesValueByCusInfo on, a
            // non-empty sales code on the customer replaces both the code and the name.
            head.setValue("SalesCode_", getUserCode()); // 当前业务员编号
            head.setValue("SellsName_", getSession().getUserName()); // 当前业务员名字
            // 按客户资料联动业务员
            BatchCache<CusInfoEntity> entity = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The customer must exist in the entity cache. Otherwise CusNotFindException leaves
            // the method and no header is appended.
            CusInfoEntity cusInfo = entity.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));

            if (SalesValueByCusInfo.isOn(this)) {
                String code = cusInfo.getSalesCode_();
                if (!"".equals(code) && code != null) {
                    head.setValue("SalesCode_", code);
                    head.setValue("SellsName_", UserList.getName(code));
                }
            }
            int payType = cusInfo.getPayType_();
            // 支付方式
            head.setValue("PayType_", payType);

            // New headers start in CNY at rate 1, untaxed, with zero amounts and Status_ 0. Status
            // 0 is the only value that accounts, selectVipCard, setCardNo and selectLogistics
            // accept for saving.
            head.setValue("Currency_", "CNY"); // 币种
            head.setValue("ExRate_", 1);
            head.setValue("Tax_", 0);
            head.setValue("TOriAmount_", 0);
            head.setValue("CashAmount_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("Final_", false);

            head.setValue("CardNo_", buff.getString("VipCard_"));
            if (obj.append()) {
                // TBNo_ is read from the head only after append() succeeds; nothing here sets it
                // beforehand.
                String tbNo = obj.dataSet.head().getString("TBNo_");
                return new RedirectPage(this, String.format("TFrmTranAI.modify?tbNo=%s", tbNo));
            } else {
                buffSearch.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranAI");
            }
        }
    }

    // 选择商品
    @Override
    public IPage selectProduct() throws TBNotSupportException {
        // Opens the shared product picker. The customer and warehouse come from the buffer of the
        // picker's owner page, read through RedisRecord, and TB_ is passed as AI.
        SelectPage select = SelectPageFactory.get(this, "TFrmTranAI.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm,
                this.getUserCode(), select.getOwnerPage()));
        return select.exec("CusCode_", buff.getString("cusCode"), "CWCode_", buff.getString("cwCode"), "TB_", "AI");
    }

    // 批量增加明细数据
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // 若非选择则退出
        if (items.size() == 0) {
            // An empty selection returns here without touching sh.
            return;
        }

        // The picked items go through addPart on the document held in the modify buffer, and then
        // the document is saved. sh then receives the message, the success flag and the line
        // count. Any exception becomes a message on sh instead of propagating.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmTranAI.modify");
             TranAIRecord obj = new TranAIRecord(this)) {
            // 取出单号，从单号加载当前单据
            String tbNo = buff.getString("tbNo");
            var dsAI = obj.open(tbNo);
            // 将增加的商品添加进当前单据
            this.addPart(dsAI, items);
            // 保存单据
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }
            // 单据添加完毕
            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            sh.setNum(dsAI.size());

            // 记录购买日志
            Application.getBean(this, ShoppingImpl.class).write(TBType.AI, tbNo, dsAI.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // 查询零售单带入退货
    public IPage searchBEToAI() throws DataValidateException {
        // Lists the retail sales (BE) from which lines can be taken into the open return. It needs
        // the return number in the modify buffer. It passes the return's CusCode_ together with
        // the search fields to SearchBEToAI, and each result row links to searchBEToAIDetail.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAI", "零售退货单");
        header.addLeftMenu("TFrmTranAI.modify", "修改零售退货单");
        header.setPageTitle("从零售单添加明细");

        // 页面下方的工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择零售单导入到退货单中");

        try (MemoryBuffer buffBE = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAI.searchBEToAI");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAI.modify");
             TranAIRecord obj = new TranAIRecord(this)) {

            String tbNoAI = buffModify.getString("tbNo");
            // stopRun throws DataValidateException with this text when the condition is true,
            // which here means no return number is buffered.
            DataValidateException.stopRun("零售退货单号未找到，请确认是否存在！", "".equals(tbNoAI));
            DataSet dsAI = obj.open(tbNoAI);
            DataRow headAI = dsAI.head();

            VuiForm search = new VuiForm(jspPage.getContent());
            var dataIn = new DataRow();
            // The defaults cover the first of the current month to today, with the number pattern
            // BE*. readAll below can replace them.
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate())
                    .setValue("TBNo_", "BE*");

            search.action("TFrmTranAI.searchBEToAI")
                    .buffer(buffBE)
                    .dataRow(dataIn)
                    .strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchBEToAI_search");

            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("退货单号", "TBNo_").autofocus(true)));
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true));
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // CusCode_ is set first, and copyValues then adds the search row's fields to headIn.
            DataRow headIn = DataRow.of("CusCode_", headAI.getString("CusCode_"));
            headIn.copyValues(search.dataRow());
            ServiceSign svr = TradeServices.TAppTranBE.SearchBEToAI.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dsBE = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dsBE);

            var it = new ItField(grid);
            var col1 = new TBLinkField(grid, "销售单号 ", "TBNo_");
            col1.setWidth(2);
            col1.setAlign("center");
            var col2 = new DateField(grid, "销售日期 ", "TBDate_");
            col2.setWidth(2);
            var col3 = new UserField(grid, "制单人员 ", "AppUser_", "AppName");
            col3.setWidth(2);
            col3.setAlign("center");
            var col4 = new StringField(grid, "制单日期 ", "AppDate_", 4);
            col4.setWidth(4);
            col4.setAlign("center");
            var col6 = new StringField(grid, "管理编号 ", "ManageNo_", 4);
            col6.setAlign("center");
            var col5 = new StringField(grid, "备注 ", "Remark_", 6);
            var opera = new OperaField(grid);
            opera.setValue("明细").setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranAI.searchBEToAIDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            // Phones get the grid regrouped into six lines, plus a no-data notice when the result
            // is empty. Other clients use the default columns.
            if (getClient().isPhone()) {
                if (dsBE.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
        }
        return jspPage;
    }

    // 查询零售单明细
    public IPage searchBEToAIDetail() throws DataValidateException {
        // Shows the lines of one retail sale, with a checkbox per line. The footer's check-all
        // finds these boxes by the name chkPartCode, and its button calls postPartCode() from
        // TFrmTranAI_modify.js.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        jspPage.addScriptFile("js/retail/TFrmTranAI_modify.js");
        header.addLeftMenu("TFrmTranAI", "零售退货单");
        header.addLeftMenu("TFrmTranAI.modify", "修改零售退货单");
        header.addLeftMenu("TFrmTranAI.searchBEToAI", "请选择零售单");
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);

        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入单据明细", "javascript:postPartCode()");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmTranAI.searchBEToAIDetail")
        ) {
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });

            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number stops the page with DataValidateException.
            DataValidateException.stopRun(String.format("客户退货单号未找到，请确认单号【%s】是否存在！", tbNo), "".equals(tbNo));
            header.setPageTitle(String.format("零售单【%s】明细", tbNo));
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(String.format("零售单【%s】明细。", tbNo));

            ServiceSign svr = TradeServices.TAppTranBE.Download_BEDetails.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dsBE = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dsBE);

            AbstractField fdSelect = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                // Each checkbox carries TBNo_, PartCode_ and It_ joined by backticks, for example
                // BE001`P100`3. copyBEToAI splits on the backtick and uses the parts by position,
                // so this order must match.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" id=\"%s`%s`%s\" value=\"%s`%s`%s\"/>",
                        record.getString("TBNo_"),
                        record.getString("PartCode_"),
                        record.getString("It_"),
                        record.getString("TBNo_"),
                        record.getString("PartCode_"),
                        record.getString("It_"));
            });

            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            TBLinkField col1 = new TBLinkField(grid, "销售单号 ", "TBNo_");
            col1.setAlign("center");
            DateField col2 = new DateField(grid, "销售日期", "TBDate_");
            col2.setShortName("");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, "数量 ", "Num_");
            BooleanField col5 = new BooleanField(grid, "赠品 ", "IsFree_");
            DoubleField col6 = new DoubleField(grid, "赠品数量 ", "SpareNum_");
            DoubleField col7 = new DoubleField(grid, "标准价 ", "GoodUP_");
            DoubleField col8 = new DoubleField(grid, "折数 ", "Discount_");
            DoubleField col9 = new DoubleField(grid, "销售价 ", "OriUP_");
            DoubleField col10 = new DoubleField(grid, "金额 ", "OriAmount_");
            StringField col11 = new StringField(grid, "单位 ", "Unit_", 2);
            col11.setAlign("center");

            // A second row per line shows the remark under a blank first cell, spanning the other
            // master columns.
            var detailLine = grid.getLine(1);
            new StringField(detailLine, "", "blank");
            StringField col12 = new StringField(detailLine, "备注 ", "Remark_");
            detailLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // On phones the remark row is added explicitly. Elsewhere the hook hides a remark row
            // whose Remark_ is empty.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col11).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                });
            }
        }
        return jspPage;
    }

    // 从零售单复制到退货
    public void copyBEToAI() throws IOException {
        // Takes the checked sale lines into the return and replies with a JSON map. Each
        // "products" value has the form TBNo`PartCode`It, as written by searchBEToAIDetail, and
        // each is fetched again through Download_BEDetails. A failed fetch replies with its
        // message at once, without saving.
        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmTranAI.modify");
             TranAIRecord obj = new TranAIRecord(this)) {

            Map<String, Object> map = new HashMap<>();
            String tbNoAI = buffModify.getString("tbNo");
            if (tbNoAI.trim().isEmpty()) {
                map.put("msg", "缓存出错，找不到您的零售退货单号,无法复制客户退货单！");
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            DataSet dsAI = obj.open(tbNoAI);

            // With no products there is nothing to do: the reply asks for a selection and the
            // document is not touched.
            String[] products = getRequest().getParameterValues("products");
            if (products == null || products.length == 0) {
                map.put("msg", "请选择需要退货的商品");
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            // The source and target arrays list the same fifteen names, so copyRecord copies each
            // column to its namesake.
            String[] sourceFiles = {
                    "PartCode_", "Desc_", "Spec_", "Unit_",
                    "Num_", "SpareNum_", "GoodUP_",
                    "SPNo_", "Discount_", "OriUP_",
                    "Unit1_", "Rate1_", "UPControl_",
                    "CWCode_", "AllowDiscount_"
            };
            String[] targetFiles = {
                    "PartCode_", "Desc_", "Spec_", "Unit_",
                    "Num_", "SpareNum_", "GoodUP_",
                    "SPNo_", "Discount_", "OriUP_",
                    "Unit1_", "Rate1_", "UPControl_",
                    "CWCode_", "AllowDiscount_"
            };
            StringBuilder strBuff = new StringBuilder();
            for (var item : products) {
                // 下载零售单商品信息
                ServiceSign svr = TradeServices.TAppTranBE.Download_BEDetails.callLocal(this,
                        DataRow.of("TBNo_", item.split("`")[0], "PartCode_", item.split("`")[1], "It_", item.split("`")[2]));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                DataSet dsBE = svr.dataOut();
                // Duplicates are found by PartCode_ alone, whatever the free flag. Each duplicate
                // adds a warning. The warnings are returned before modify() below, so lines
                // appended for other products in the same request are not saved either.
                if (dsAI.locate("PartCode_", dsBE.getString("PartCode_"))) {
                    String desc = dsAI.getString("Desc_");
                    String spec = dsAI.getString("Spec_");
                    if (!spec.trim().isEmpty()) {
                        desc += "，" + spec;
                    }
                    strBuff.append(String.format("%s 已存在列表中，无需重复添加！<br>", desc));
                } else {
                    dsAI.append();
                    dsAI.copyRecord(dsBE.current(), sourceFiles, targetFiles);
                    // 给小序
                    dsAI.setValue("It_", dsAI.recNo());

                    // It_ was set to the new row's position, so with four existing lines the new
                    // one gets 5. Quantities then follow saveData: Rate1_ 0 becomes 1, Num1_ =
                    // Num_ / Rate1_, and IsFree_ is true when SpareNum_ is above 0. The amount is
                    // Num_ × OriUP_ without rounding, or 0 for a free line.
                    if (dsAI.getDouble("Rate1_") == 0) {
                        dsAI.setValue("Rate1_", 1);
                    }
                    dsAI.setValue("Num1_", dsAI.getDouble("Num_") / dsAI.getDouble("Rate1_"));
                    dsAI.setValue("IsFree_", dsAI.getDouble("SpareNum_") > 0);
                    dsAI.setValue("OriAmount_", dsAI.getBoolean("IsFree_") ? 0 : dsAI.getDouble("Num_") * dsAI.getDouble("OriUP_"));
                    dsAI.setValue("Final_", false);
                }
            }
            if (strBuff.length() > 0) {
                map.put("msg", strBuff.toString());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            // 记录购买日志
            Application.getBean(this, ShoppingImpl.class).write(TBType.AI, tbNoAI, dsAI.size());
            // Along with the message, the reply carries the document's line count and the output
            // of buildMenusBar.
            map.put("msg", "添加成功！");
            map.put("num", dsAI.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    // 临时优惠
    public IPage tempPreferential() throws DataValidateException {
        // Adds a whole-document reduction as a negative line. Without AllowCouponInput, the user
        // is sent back to modify with a permission message. The form shows the head's current
        // amount and asks for a reduction and a reason. InputCoupon is checked for the product
        // code {03} before the save button appears, and only a post with opera=append changes the
        // document.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAI", "零售退货单");
        header.addLeftMenu("TFrmTranAI.modify", "修改零售退货单");
        header.setPageTitle("临时优惠");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("说明：此项用于整体优惠，常用于去除零头");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAI.modify");
             TranAIRecord obj = new TranAIRecord(this)) {
            if (!AllowCouponInput.isOn(this)) {
                buff.setValue("msg", "对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！");
                return new RedirectPage(this, "TFrmTranAI.modify");
            }
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(String.format("订单号【%s】未找到，请确认是否存在！", tbNo), "".equals(tbNo));

            var search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAI.tempPreferential");
            search.setId("append");

            var dsAI = obj.open(tbNo);
            search.setRecord(dsAI.head());

            new StringField(search, "当前金额", "TOriAmount_").setReadonly(true);
            var fdAmount = new StringField(search, "优惠减扣", "PreferentialAmount_");
            var fdSubject = new StringField(search, "优惠原因", "Subject_");
            fdSubject.setDialog("showTempPrefererntialDialog");
            fdSubject.setRequired(true);

            // readAll fills the head-bound form from the request, so on a post fdAmount and
            // fdSubject return what was entered.
            search.readAll();

            // 判断是否已开通优惠券权限
            ServiceSign svrInputCoupon = PdmServices.TAppCoupon.InputCoupon.callLocal(this, DataRow.of("ProductCode", "{03}"));
            if (svrInputCoupon.isFail()) {
                jspPage.setMessage(svrInputCoupon.message());
                return jspPage;
            }

            jspPage.getFooter().addButton("保存", String.format("javascript:submitForm('%s','append')", search.getId()));

            String subject = fdSubject.getString();
            String submit = getRequest().getParameter("opera");
            if (!"append".equals(submit))
                return jspPage;
            // An amount that cannot be parsed counts as 0, and 0 is rejected as invalid. A missing
            // reason is rejected after that.
            double amount = Utils.strToDoubleDef(fdAmount.getString(), 0);
            if (amount == 0) {
                jspPage.setMessage("请输入正确的金额！");
                return jspPage;
            } else if (subject == null || "".equals(subject)) {
                jspPage.setMessage("请填写优惠原因");
                return jspPage;
            }

            // The reason is registered through TAppCoupon.append before the line is added. If that
            // fails, the method stops before the document changes.
            ServiceSign svrAppend = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject));
            if (svrAppend.isFail()) {
                return jspPage.setMessage(svrAppend.message());
            }

            // The new line is one unit of part {03}. Its standard price, unit price and amount all
            // equal minus the entered amount, so 5.5 gives -5.5 each. It has discount 1, rate 1
            // and the head warehouse.
            dsAI.append();
            dsAI.setValue("It_", dsAI.recNo());
            dsAI.setValue("PartCode_", "{03}");
            dsAI.setValue("Desc_", "减：优惠金额");
            dsAI.setValue("Spec_", "");
            dsAI.setValue("Unit_", "元");
            dsAI.setValue("Num_", 1);
            dsAI.setValue("SpareNum_", 0);
            dsAI.setValue("LastUP_", 0);
            dsAI.setValue("GoodUP_", -amount);
            dsAI.setValue("Discount_", 1);
            dsAI.setValue("OriUP_", -amount);
            dsAI.setValue("OriAmount_", -amount);
            dsAI.setValue("UPControl_", -3);
            dsAI.setValue("Remark_", subject);
            dsAI.setValue("CWCode_", dsAI.head().getString("WHCode_"));
            dsAI.setValue("Rate1_", 1);
            dsAI.setValue("Num1_", 1);
            dsAI.setValue("Final_", false);

            if (!obj.modify()) {
                jspPage.setMessage(obj.getMessage());
                return jspPage;
            }
            return new RedirectPage(this, "TFrmTranAI.modify");
        }
    }

    /**
     * Settlement page for the current document. A first visit, with no opera, loads the VIP card's
     * receivable and shows the history and running totals. A post copies the entered payment
     * figures to the head. It then saves through TAppTranAI.modify, but only while Status_ is "0".
     * Any exception ends up as the page message.
     */
    public IPage accounts() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAI", "零售退货单");
        header.addLeftMenu("TFrmTranAI.modify", "修改零售退货单");
        header.setPageTitle("零售退货单结账");

        var form1 = jspPage.createForm();
        form1.setAction("TFrmTranAI.accounts");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:submitForm('search','modify')");

        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmTranAI.accounts");

        new StringField(form1, "localWHStock", "localWHStock").setHidden(true);
        var col1 = new StringField(form1, "付款方式", "Code_");
        col1.setReadonly(true);

        var col2 = new DoubleField(form1, "本单金额", "TOriAmount_");
        col2.setReadonly(true);

        var col3 = new DoubleField(form1, "历史欠款", "HistAmount_");
        col3.setReadonly(true);

        var col4 = new DoubleField(form1, "应收累计", "TotalAmount");
        col4.setReadonly(true);

        var col5 = new DoubleField(form1, "现金收款", "CashAmount_");
        col5.setPattern("^[0-9]+(.[0-9]{0,2})?$").setPlaceholder("请输入正确的数字");
        col5.setOnclick("this.select()");

        var col6 = new StringField(form1, "刷卡账户", "BankName_");
        col6.setReadonly(true).setDialog("showsaBankNameDialog", /*参数*/ "false");

        var col7 = new DoubleField(form1, "刷卡金额", "BankAmount_");
        col7.setPattern("^[0-9]+(.[0-9]{0,2})?$").setOnclick("this.select()");

        var col8 = new CodeNameField(form1, "代收企业", "FastCorpNo_");
        col8.setReadonly(true).setDialog("showFastCorpDialog", /*参数*/  "1");
        col8.setNameField("FastName_");

        var col9 = new DoubleField(form1, "代收金额", "FastAmount_");
        col9.setPattern("^[0-9]+(.[0-9]{0,2})?$").setPlaceholder("请输入正确的数字");
        col9.setOnclick("this.select()");

        // readAll runs before either branch, so on a post the field getters used below return the
        // submitted values.
        form1.readAll();

        jspPage.addScriptFile("js/retail/TFrmTranAI_accounts.js");
        jspPage.addScriptCode(html -> {
            html.println("page_main('%s');", form1.getId());
            html.println("$('#%s').select();", col5.getField()); // 触发在金额获得焦点
        });

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAI.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的零售单单号！");
                return jspPage;
            }

            // 下载单头资料
            ServiceSign svr1 = TradeServices.TAppTranAI.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dsAI = svr1.dataOut();
            DataRow headAI = dsAI.head();
            String submit = getRequest().getParameter("opera");
            // On first display, HistAmount_ is the receivable rounded to two places. TotalAmount
            // is the receivable plus this document's TOriAmount_, so 120.456 and 30 give 120.46
            // and 150.46. Code_ is filled with display text, and the head becomes the form record.
            if (submit == null || "".equals(submit)) {
                // 获取账款
                ServiceSign svr2 = CrmServices.TAppVipCard.getARAmount.callLocal(this,
                        DataRow.of("CardNo_", headAI.getString("CardNo_")));
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                double arAmount = svr2.dataOut().head().getDouble("ARAmount_");
                double cashAmount = arAmount + headAI.getDouble("TOriAmount_");
                headAI.setValue(col3.getField(), arAmount == 0 ? 0 : Utils.roundTo(arAmount, -2));
                headAI.setValue(col4.getField(), Utils.roundTo(cashAmount, -2));
                headAI.setValue(col1.getField(), "月结");
                form1.setRecord(headAI);
            } else {
                // 核实支付方式
                int payType = Utils.strToIntDef(col1.getString(), 1);
                // Code_ was parsed as an integer with 1 as the default. A non-numeric value, such
                // as the display text from the first visit, therefore yields pay type 1.
                headAI.setValue("PayType_", payType);
                headAI.setValue("CashAmount_", col5.getDouble());
                headAI.setValue("HistAmount_", col3.getDouble());
                headAI.setValue("GiveAmount_", 0);
                // 非现金刷卡才要更新以下数据
                if (payType != 0) {
                    // Card and collection figures are copied only for a non-zero pay type. A
                    // positive collection amount requires the collector name, posted under the
                    // code field's name field. Otherwise the collector name and number are
                    // cleared.
                    headAI.setValue("BankAmount_", col7.getDouble());
                    headAI.setValue("FastAmount_", col9.getDouble());
                    headAI.setValue("BankName_", col6.getString());
                    if (headAI.getDouble("FastAmount_") > 0) {
                        String fastName = getRequest().getParameter(col8.getNameField());
                        if (fastName == null || "".equals(fastName)) {
                            jspPage.setMessage("代收企业不能为空，请选择代收企业！");
                            return jspPage;
                        }
                        headAI.setValue("FastName_", fastName);
                        headAI.setValue("FastCorpNo_", col8.getString());
                    } else {
                        headAI.setValue("FastName_", "");
                        headAI.setValue("FastCorpNo_", "");
                    }
                }
                // Only Status_ "0" is saved. Any other status returns the page with a message that
                // the document is already in effect.
                if ("0".equals(headAI.getString("Status_"))) {
                    // 保存更新
                    ServiceSign svr3 = TradeServices.TAppTranAI.modify.callLocal(this, dsAI);
                    if (svr3.isFail()) {
                        jspPage.setMessage(svr3.message());
                        return jspPage;
                    } else {
                        buff.setValue("msg", "您已结账成功，请注意核对！");
                        return new RedirectPage(this, "TFrmTranAI.modify");
                    }
                } else {
                    jspPage.setMessage(String.format("当前零售单【%s】已经生效，不允许做任何修改！", tbNo));
                    return jspPage;
                }
            }
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
        }
        return jspPage;
    }

    // 会员支付界面
    public IPage selectVipCard() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        // Shows the document's VIP card and, on a post, reprices every line for that card and
        // saves. Both tbNo and cardNo come from the modify buffer, and the card search must return
        // exactly one row. Points fields appear for discount type 0, and the discount rate appears
        // for type 1.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);

        header.addLeftMenu("TFrmTranAI", "零售退货单");
        header.addLeftMenu("TFrmTranAI.modify", "修改零售退货单");
        header.setPageTitle("修改会员信息");

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("积分优惠：可以根据会员的可用积分情况进行相应的积分抵现操作");
        section.addLine("打折优惠：打折优惠按会员卡的打折率进行相应的商品折扣");
        section.addLine("变更会员：若需要变更会员，请点击会员卡号后面的图标进行操作");

        try (TranAIRecord obj = new TranAIRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAI.modify")) {

            jspPage.addScriptFile("js/retail/TFrmTranAI_selectVipCard.js");
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的零售单单号！");
                return jspPage;
            }
            String cardNo = jspPage.getValue(buff, "cardNo");
            if ("".equals(cardNo)) {
                jspPage.setMessage("缓存出错，找不到会员卡号！");
                return jspPage;
            }

            DataSet dsAI = obj.open(tbNo);
            DataRow headAI = dsAI.head();

            ServiceSign svr1 = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", cardNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet ds = svr1.dataOut();
            if (ds.size() != 1) {
                jspPage.setMessage(String.format("会员卡号【%s】不存在，无任何会员信息！", cardNo));
                return jspPage;
            }
            // The cash value of unused points. It feeds the script and also sets the limit on the
            // points-to-cash amount.
            double doAmount = getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_"));
            jspPage.addScriptCode(html -> {
                html.print("page_main(%s);", doAmount);
                html.print("init(%s);", new TBStatus(headAI.getInt("Status_")));
            });

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmTranAI.selectVipCard");
            form.setId("cardFrom");

            var fdCorpNo = new StringField(form, "会员卡号", "CorpNo_");
            form.current().setValue(fdCorpNo.getField(), cardNo);
            fdCorpNo.setReadonly(true);

            var fdName = new StringField(form, "会员名称", "Name_");
            form.current().setValue(fdName.getField(), ds.getString("Name_"));
            fdName.setReadonly(true);

            var fdPhone = new StringField(form, "手机号码", "Phone_");
            form.current().setValue(fdPhone.getField(), ds.getString("Phone_"));
            fdPhone.setReadonly(true);

            var fdDisAcountType = new StringField(form, "", "DisAcountType_");
            fdDisAcountType.setHidden(true);
            form.current().setValue(fdDisAcountType.getField(), ds.getInt("DisAcountType_"));

            var fdDisAcountTypeName = new StringField(form, "优惠方式", "DisAcountTypeName_");
            form.current().setValue(fdDisAcountTypeName.getField(), getDisAcountType_name(ds.getInt("DisAcountType_")));
            fdDisAcountTypeName.setReadonly(true);

            if (ds.getInt("DisAcountType_") == 1) {
                var fdDiscount = new DoubleField(form, "打折率", "Discount_");
                form.current().setValue(fdDiscount.getField(), ds.getDouble("Discount_"));
                fdDiscount.setReadonly(true);
            }
            if (ds.getInt("DisAcountType_") == 0) {
                DoubleField fdIntegralRate = new DoubleField(form, "积分率", "IntegralRate_");
                form.current().setValue(fdIntegralRate.getField(), ds.getInt("IntegralRate_"));
                fdIntegralRate.setReadonly(true);

                DoubleField fdExchange = new DoubleField(form, "积分兑换率", "Exchange_");
                form.current().setValue(fdExchange.getField(), ds.getInt("Exchange_"));
                fdExchange.setReadonly(true);

                DoubleField fdValues = new DoubleField(form, "总积分", "Values_");
                form.current().setValue(fdValues.getField(), ds.getInt("Values_"));
                fdValues.setReadonly(true);

                DoubleField fdUseValues = new DoubleField(form, "已用积分", "UseValues_");
                form.current().setValue(fdUseValues.getField(), ds.getInt("UseValues_"));
                fdUseValues.setReadonly(true);

                DoubleField fddoValue = new DoubleField(form, "可用积分", "doValue");
                form.current().setValue(fddoValue.getField(), ds.getInt("Values_") - ds.getInt("UseValues_"));
                fddoValue.setReadonly(true);

                DoubleField fddoAmount = new DoubleField(form, "可用金额", "doAmount");
                form.current().setValue(fddoAmount.getField(), doAmount);
                fddoAmount.setReadonly(true);

                DoubleField fdWorthCash = new DoubleField(form, "积分抵现", "WorthCash_");
                form.current().setValue(fdWorthCash.getField(), ds.getDouble("WorthCash_"));
            }
            form.readAll();

            footer.addButton("保存", "javascript:submitForm('cardFrom','modify')");
            footer.addButton("变更", "TFrmTranAI.searchVipInfo");
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                if ("".equals(tbNo)) {
                    jspPage.setMessage("缓存出错，找不到要修改的零售退货单单号！");
                    return jspPage;
                }
                // For a points card, the entered points-to-cash amount may not exceed the
                // available amount; for example, 8 against 7.5 is refused.
                double worthCash = Utils.strToDoubleDef(getRequest().getParameter("WorthCash_"), 0);
                if (ds.getInt("DisAcountType_") == 0 && worthCash > doAmount) {
                    jspPage.setMessage(String.format("积分抵现金额【%s】大于可用金额【%s】，请您核查！", worthCash, doAmount));
                    return jspPage;
                }
                // 更新单据会员卡号
                headAI.setValue("CardNo_", cardNo);
                headAI.setValue("WorthCash_", worthCash);
                // 重新更新价格
                var price = new GetVipProductPrice(this);
                // Each line is priced again for the card. OriUP_ and GoodUP_ come from
                // GetVipProductPrice. Discount_ is their ratio rounded to two places, so 8 over 10
                // gives 0.8, or 1 when GoodUP_ is 0. OriAmount_ is OriUP_ × Num_, set to zero for
                // free lines.
                while (dsAI.fetch()) {
                    double oriUP = price.get(cardNo, dsAI.getString("PartCode_"), dsAI.getDouble("OriUP_"));
                    double goodUP = price.getGoodUP();
                    dsAI.setValue("OriUP_", oriUP);
                    dsAI.setValue("GoodUP_", goodUP);
                    if (dsAI.getDouble("GoodUP_") != 0) {
                        dsAI.setValue("Discount_", Utils.roundTo(dsAI.getDouble("OriUP_") / dsAI.getDouble("GoodUP_"), -2));
                    } else {
                        dsAI.setValue("Discount_", 1);
                    }
                    dsAI.setValue("OriAmount_", dsAI.getDouble("OriUP_") * dsAI.getDouble("Num_"));
                    if (dsAI.getBoolean("IsFree_")) {
                        dsAI.setValue("OriAmount_", 0);
                    }
                }
                // Only a draft (Status_ "0") is saved. Its customer and refund customer then
                // follow the card's CusCode_.
                if ("0".equals(headAI.getString("Status_"))) {
                    // 重新更新客户编号
                    headAI.setValue("CusCode_", ds.getString("CusCode_"));
                    headAI.setValue("RecCode_", ds.getString("CusCode_"));
                    if (!obj.modify()) {
                        jspPage.setMessage(obj.getMessage());
                        return jspPage;
                    }
                    buff.setValue("msg", "会员优惠信息修改成功，请您注意核查！");
                    return new RedirectPage(this, "TFrmTranAI.modify");
                } else {
                    jspPage.setMessage(String.format("当前零售退货单【%s】不是草稿状态，不允许做任何修改！", tbNo));
                    return jspPage;
                }
            } else {
                // Without a post, a message that setCardNo left in the buffer is shown once and
                // then cleared.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Unused points divided by the exchange rate, rounded to two places. An exchange of 0 or less
     * yields 0. The double cast avoids integer division: 1000 points with 250 used at rate 100
     * gives 7.5, not 7.
     */
    public double getDoAmount(int exchange, int values, int useValues) {
        double doAmount = 0;
        if (exchange > 0) {
            doAmount = (double) (values - useValues) / exchange;
        }
        return Utils.roundTo(doAmount, -2);
    }

    /**
     * Maps discount type 0 and 1 to their labels, and any other value to its number as text; for
     * example, 2 becomes "2".
     */
    public String getDisAcountType_name(int disAcountType) {
        return switch (disAcountType) {
            case 0 -> "积分优惠";
            case 1 -> "打折优惠";
            default -> disAcountType + "";
        };
    }

    /**
     * Target of the select link on searchVipInfo, with cardNo and cusCode in the request. It
     * reprices the lines as selectVipCard does, takes PayType_ from getVipPayType and the customer
     * from the request, and saves only a draft. Every outcome goes to the buffer's "msg", followed
     * by a redirect: failures go to selectVipCard and success goes to modify.
     */
    public IPage setCardNo() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (TranAIRecord obj = new TranAIRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAI.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的零售退货单单号！");
                return new RedirectPage(this, "TFrmTranAI.selectVipCard");
            }
            DataSet dsAI = obj.open(tbNo);
            DataRow headAI = dsAI.head();

            String cardNo = getRequest().getParameter("cardNo");
            String cusCode = getRequest().getParameter("cusCode");
            ServiceSign svrCard = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", cardNo));
            if (svrCard.isFail()) {
                buff.setValue("msg", svrCard.message());
                return new RedirectPage(this, "TFrmTranAI.selectVipCard");
            }
            DataSet dsCard = svrCard.dataOut();
            int disAcountType = dsCard.getInt("DisAcountType_");
            // worthCash comes from the request, with 0 as the default. For a points card it is
            // checked against the card's available amount.
            double worthCash = Utils.strToDoubleDef(getRequest().getParameter("worthCash"), 0);
            double doAmount = getDoAmount(dsCard.getInt("Exchange_"), dsCard.getInt("Values_"), dsCard.getInt("UseValues_"));
            if (disAcountType == 0 && worthCash > doAmount) {
                buff.setValue("msg", String.format("积分抵现金额【%s】大于可用金额【%s】，请您核查！", worthCash, doAmount));
                return new RedirectPage(this, "TFrmTranAI.selectVipCard");
            }
            // 更新单据会员卡号
            headAI.setValue("CardNo_", cardNo);
            headAI.setValue("WorthCash_", worthCash);
            // 重新更新价格
            var price = new GetVipProductPrice(this);
            while (dsAI.fetch()) {
                double oriUP = price.get(cardNo, dsAI.getString("PartCode_"), dsAI.getDouble("OriUP_"));
                double goodUP = price.getGoodUP();
                dsAI.setValue("OriUP_", oriUP);
                dsAI.setValue("GoodUP_", goodUP);
                if (dsAI.getDouble("GoodUP_") != 0) {
                    dsAI.setValue("Discount_", Utils.roundTo(dsAI.getDouble("OriUP_") / dsAI.getDouble("GoodUP_"), -2));
                } else {
                    dsAI.setValue("Discount_", 1);
                }
                dsAI.setValue("OriAmount_", dsAI.getDouble("OriUP_") * dsAI.getDouble("Num_"));
                if (dsAI.getBoolean("IsFree_")) {
                    dsAI.setValue("OriAmount_", 0);
                }
            }
            if ("0".equals(headAI.getString("Status_"))) {
                // 根据会员号查询支付方式
                int payType = getVipPayType(cardNo);
                headAI.setValue("PayType_", payType);
                headAI.setValue("CusCode_", cusCode);
                headAI.setValue("RecCode_", cusCode);

                if (!obj.modify()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmTranAI.selectVipCard");
                }
                buff.setValue("msg", "会员优惠信息修改成功，请您注意核查！");
                return new RedirectPage(this, "TFrmTranAI.modify");
            } else {
                buff.setValue("msg", String.format("当前零售退货单【%s】不是草稿状态，不允许做任何修改！", tbNo));
                return new RedirectPage(this, "TFrmTranAI.selectVipCard");
            }
        }
    }

    /**
     * Finds the pay type through the card's customer: the card search gives CusCode_, and the
     * customer download gives PayType_. If either call fails, the error is logged and the ordinal
     * of the cash pay type is returned.
     */
    private int getVipPayType(String vipCard) {
        ServiceSign svr1 = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", vipCard));
        if (svr1.isFail()) {
            log.error("{} 获取会员信息失败 {}", this.getCorpNo(), vipCard);
            return Tranb2h.PayTypeEnum.现金.ordinal();
        }
        String cusCode = svr1.dataOut().getString("CusCode_");
        ServiceSign svr2 = CrmServices.TAppCusInfo1.Download.callLocal(this, DataRow.of("Code_", cusCode));
        if (svr2.isFail()) {
            log.error("{} 获取客户信息失败 {}", this.getCorpNo(), cusCode);
            return Tranb2h.PayTypeEnum.现金.ordinal();
        }
        return svr2.dataOut().getInt("PayType_");
    }

    // 选择会员卡号
    public IPage searchVipInfo() throws WorkingException {
        // Card picker for the current return. The search buffer is emptied when the user arrives
        // from selectVipCard, and customer group links preset CusCode_. Each row's select link
        // goes to setCardNo with the card and its customer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAI", "零售退货单");
        header.addLeftMenu("TFrmTranAI.modify", "修改零售退货单");
        header.addLeftMenu("TFrmTranAI.selectVipCard", "修改会员信息");
        header.setPageTitle("选择会员卡号");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("会员管理", "TFrmCusInfo1");
        footer.addButton("增加会员（默认零售）", "TFrmVipCard.appendDef");

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAI.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAI.searchVipInfo")) {
                String tbNo = jspPage.getValue(buff1, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage("缓存出错，找不到要修改的零售退货单单号！");
                    return new RedirectPage(this, "TFrmTranAI.selectVipCard");
                }
                String refer = getRequest().getHeader("referer");
                // Every field of the search buffer is blanked when the referer is selectVipCard,
                // so each visit from that page starts without old criteria.
                if (refer != null && refer.contains("TFrmTranAI.selectVipCard")) {
                    for (var key : buff2.getRecord().fields().names()) {
                        buff2.setValue(key, "");
                    }
                }
                // The script turns a click anywhere on a row into following that row's select
                // link. Clicks on links themselves keep their own target.
                jspPage.addScriptCode(html -> {
                    html.print("clearNearHidden();");
                    html.print("trPosition();");
                    html.println("$('tr').click(function(e){");
                    html.println("if($(e.target).is('a')){");
                    html.println("  e.stopPropagation();");
                    html.println("  return;");
                    html.println("}");
                    html.println("$(this).find('a').map(function(){");
                    html.println("    if($(this).text() == '选择'){");
                    html.println("      location.href = $(this).attr('href');");
                    html.println("    }");
                    html.println("  });");
                    html.println("});");
                });

                VuiForm search = new VuiForm(jspPage.getContent());
                var dataRow = new DataRow();
                dataRow.setValue("MaxRecord_", 500);

                search.action("TFrmTranAI.searchVipInfo").buffer(buff2).dataRow(dataRow).strict(false);
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchVipInfo_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_searchVipInfo_search_pc");
                }
                var formStyle = search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));

                // A cusCode from a customer group link clears the whole search buffer and becomes
                // the CusCode_ default for this search.
                String cusCode_buff = jspPage.getValue(buff2, "cusCode");
                search.addBlock(formStyle.getString("零售客户", "CusCode_"));
                if (!"".equals(cusCode_buff)) {
                    buff2.clear();
                    dataRow.setValue("CusCode_", cusCode_buff);
                }
                search.addBlock(formStyle.getString("使用状态", "Status_").toMap("-2", "全部有效").toMap("0", "未使用").toMap("1", "已使用")).display(display);
                search.addBlock(formStyle.getString("会员等级", "Level_").toMap("", "所有等级").toMap("0", "普通卡").toMap("1", "银卡").toMap("2", "金卡").toMap("3", "钻石卡")).display(display);
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                String searchText = search.dataRow().getString("SearchText_");
                String cusCode = search.dataRow().getString("CusCode_");
                // An empty level maps to -2, which keeps Level_ out of the request. Empty status
                // and max-record values default to "-2" and 500.
                int level = Utils.isEmpty(search.dataRow().getString("Level_")) ? -2 : search.dataRow().getInt("Level_");

                DataRow dataIn = DataRow.of("Status_", Utils.isEmpty(search.dataRow().getString("Status_")) ? "-2" : search.dataRow().getString("Status_"),
                        "MaxRecord_", Utils.isEmpty(search.dataRow().getString("MaxRecord_")) ? 500 : search.dataRow().getInt("MaxRecord_"));

                if (!"".equals(searchText))
                    dataIn.setValue("SearchText_", searchText);
                if (!"".equals(cusCode))
                    dataIn.setValue("CusCode_", cusCode);
                if (level != -2)
                    dataIn.setValue("Level_", level);

                ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                var it = new ItField(grid);
                CusField col1 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
                var col2 = new VipField(grid, "会员名称", "Code_", "Name_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, "手机", "Phone_", 6);

                RadioField col4 = new RadioField(grid, "等级", "Level_", 3);
                col4.add("普通卡", "银卡", "金卡", "钻石卡");
                DoubleField col7 = new DoubleField(grid, "打折率", "Discount_", 3);
                DoubleField col8 = new DoubleField(grid, "总积分", "Values_", 4);
                DoubleField col9 = new DoubleField(grid, "已用积分", "UseValues_", 4);

                var opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue("选择");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranAI.setCardNo");
                    url.putParam("cardNo", record.getString("Code_"));
                    url.putParam("cusCode", record.getString("CusCode_"));
                    // The discount parameter is added to the link only when the card's discount is
                    // positive.
                    if (record.getDouble("Discount_") > 0) {
                        url.putParam("discount", record.getString("Discount_"));
                    }
                });

                if (getClient().isPhone()) {
                    if (dataOut.eof()) {
                        new UINoData(jspPage.getContent());
                    }
                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                }
                UIToolbar toolbar = jspPage.getToolBar(this);
                PageHelp.get(toolbar, "TFrmTranAI.searchVipInfo");
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption("客户分组");

                // The customer group links come from getCusList and reload this page with that
                // customer's code.
                for (CusInfoRecord cusInfo : getCusList()) {
                    UrlRecord url2 = section2.addUrl();
                    url2.setName(cusInfo.getShortName());
                    url2.setSite("TFrmTranAI.searchVipInfo");
                    url2.putParam("cusCode", cusInfo.getCode());
                }

                String msg = jspPage.getValue(buff2, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff2.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * JSON endpoint for barcode scanning on the edit page; without an append parameter it replies
     * with an empty map. It finds the product by barcode, adds it or its promotion package to the
     * document, and recomputes the head total. It then saves and returns the resulting line for
     * the client to draw. Errors, including service failures thrown as WorkingException, end up as
     * the message.
     */
    public IPage ajaxBarcode() {
        JspPageDialog jspPage = new JspPageDialog(this);
        String barcode = getRequest().getParameter("barcode");
        String append = getRequest().getParameter("append");
        boolean isFree = Boolean.parseBoolean(getRequest().getParameter("isFree"));
        // Part-security handling applies only when the FrmPartSecurity menu is ordered and the
        // corp number is this specific one.
        boolean isPartSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity") && "201002".equals(this.getCorpNo());

        Map<String, Object> map = new HashMap<>();
        if (append != null && !"".equals(append)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAI.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    map.put("message", "缓存出错，找不到零售退货单单号，请重新查询！");
                    return new JsonPage(this).setData(map);
                }
                if (barcode == null || "".equals(barcode.trim())) {
                    map.put("message", "商品条码不允许为空！");
                    return new JsonPage(this).setData(map);
                }
                // 下载零售退货单信息
                ServiceSign svr1 = TradeServices.TAppTranAI.download.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    map.put("message", svr1.message());
                    return new JsonPage(this).setData(map);
                }
                DataSet dsAI = svr1.dataOut();
                String cusCode = dsAI.head().getString("CusCode_");

                // For one specific corp number, the barcode is sent as search text. All other
                // corps send it as Barcode_.
                DataRow headIn = DataRow.of("CusCode_", cusCode);
                // 特定帐套按搜索文本查找条码
                if ("152025".equals(this.getCorpNo())) {
                    headIn.setValue("SearchText_", barcode);
                } else {
                    headIn.setValue("Barcode_", barcode);
                }
                ServiceSign svr2;
                // With part security the barcode is checked through checkCode. Otherwise the
                // product comes from the part stock download.
                if (!isPartSecurity) {
                    svr2 = StockServices.TAppPartStock.download.callLocal(this, headIn);
                } else {
                    svr2 = TradeServices.TAppTranAI.checkCode.callLocal(this, headIn);
                }
                if (svr2.isFail())
                    throw new WorkingException(svr2.message());
                DataSet dataOut = svr2.dataOut();

                if (dataOut.eof()) {
                    map.put("message", String.format("找不到符合条码 %s 的商品！", barcode));
                    return new JsonPage(this).setData(map);
                }
                String partCode = dataOut.getString("Code_");
                // Exactly one match is added. Several matches send the user to the scan page with
                // the barcode, and none returns a not-found message.
                if (dataOut.size() == 1) {
                    // With promotions and part security both on, a product found in one package
                    // brings in that package's other parts first, then its own package record. All
                    // of them go through copySPtoAI, matching duplicates by part and free flag.
                    // Several packages ask the user to choose, and none falls back to a plain
                    // single-unit add.
                    if (EanbleSalesPromotion.isOn(this) && isPartSecurity) {
                        LocalService svr3 = new LocalService(this, PdmServices.TAppTranSP.GetSPPartScanBarcode.id());
                        if (svr3.exec("PartCode_", partCode, "CusCode_", cusCode)) {
                            if (svr3.dataOut().size() == 1) {
                                boolean cwctrl = EnableTranDetailCW.isOn(this);
                                String spNo = svr3.dataOut().getString("TBNo_");
                                DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", spNo)).getDataOutElseThrow();
                                dsSP.first();
                                while (dsSP.fetch()) {
                                    if (!partCode.equals(dsSP.getString("PartCode_"))) {
                                        this.copySPtoAI(dsSP.current(), dsAI, dsSP.getString("PartCode_"), cwctrl, true);
                                    }
                                }
                                this.copySPtoAI(svr3.dataOut().current(), dsAI, partCode, cwctrl, true);
                            } else if (svr3.dataOut().size() > 1) {
                                map.put("message", String.format("商品条码【%s】有多个促销包，请手工选择！", barcode));
                                map.put("url", String.format("TFrmTranSP.productDetail?cusCode=%s&partCode=%s", cusCode, partCode));
                                return new JsonPage(this).setData(map);
                            } else {
                                map.put("exist", dsAI.locate("PartCode_;IsFree_", partCode, isFree));
                                List<ShopRecord> items = new ArrayList<>();
                                ShopRecord item = new ShopRecord(partCode, 1, isFree);
                                item.setRemark("来自条码扫描");
                                items.add(item);
                                this.addPart(dsAI, items);
                            }
                        }
                    } else {
                        // exist records, before addPart runs, whether a line with this part and
                        // free flag was already present.
                        map.put("exist", dsAI.locate("PartCode_;IsFree_", partCode, isFree));
                        List<ShopRecord> items = new ArrayList<>();
                        ShopRecord item = new ShopRecord(partCode, 1, isFree);
                        item.setRemark("来自条码扫描");
                        items.add(item);
                        this.addPart(dsAI, items);
                    }
                    // The head total and quantity are summed over all lines after the add, and
                    // TOriAmount_ is set before the save. For example, lines of 2 × 10 and 1 × 15
                    // give 35 and 3.
                    double totalAmount = 0, totalNum = 0;
                    dsAI.first();
                    while (dsAI.fetch()) {
                        totalAmount += dsAI.getDouble("OriAmount_");
                        totalNum += dsAI.getDouble("Num_");
                    }
                    // 启用防伪码时写入安全码
                    if (isPartSecurity) {
                        // With part security, the scanned barcode and its part are stored on the
                        // head.
                        dsAI.head().setValue("SecurityCode_", barcode).setValue("SecurityPart_", partCode);
                    }
                    dsAI.head().setValue("TOriAmount_", totalAmount);
                    ServiceSign svr3 = TradeServices.TAppTranAI.modify.callLocal(this, dsAI);
                    if (svr3.isFail()) {
                        map.put("message", svr3.message());
                        return new JsonPage(this).setData(map);
                    }

                    String desc = dataOut.getString("Desc_");
                    String spec = dataOut.getString("Spec_");
                    if (!"".equals(spec)) {
                        desc += "," + spec;
                    }
                    // After saving, the line for this part and free flag is located again so its
                    // position and values can be returned. Its row number is also the argument of
                    // the delete link.
                    if (dsAI.locate("PartCode_;IsFree_", partCode, isFree)) {
                        map.put("It_", dsAI.recNo());
                        map.put("descSpec", String.format("<a href=\"PartInfo?code=%s\">%s</a>", dsAI.getString("PartCode_"), desc));
                        map.put("CWCode_", dsAI.getString("CWCode_"));
                        map.put("Num_", dsAI.getString("Num_"));
                        map.put("GoodUP_", dsAI.getString("GoodUP_"));
                        map.put("Discount_", dsAI.getString("Discount_"));
                        map.put("OriUP_", dsAI.getString("OriUP_"));
                        map.put("OriAmount_", dsAI.getString("OriAmount_"));
                        map.put("Integral_", dsAI.getString("Integral_"));
                        map.put("IsFree_", dsAI.getBoolean("IsFree_"));
                        map.put("opera", String.format("<a href=\"TFrmTranAI.modifyBody?tbNo=%s\">内容</a>", tbNo));
                        map.put("fdDelete", String.format("<a href=\"javascript:deleteBody('TFrmTranAI.deleteBody',%s)\">删除</a>", dsAI.recNo()));
                    }
                    map.put("totalAmount", totalAmount);
                    map.put("totalNum", totalNum);
                    map.put("message", String.format("商品 【%s】添加成功！", desc));
                    map.put("status", true);
                    map.put("url", "TFrmTranAI.modify");
                } else {
                    map.put("message", String.format("商品条码【%s】有多个商品，请您选择正确的商品出售！", barcode));
                    map.put("url", String.format("TWebScanBarcode?barcode=%s&submit=true", barcode));
                }
            } catch (Exception e) {
                map.put("message", e.getMessage());
            }
        }
        return new JsonPage(this).setData(map);
    }

    /**
     * Merges shop items into the document. Each part is looked up with SelectProduct for this
     * customer, and a failure throws WorkingException. A line with the same part and free flag
     * gains the quantity. Otherwise a new line is built from the lookup, with VIP price, discount,
     * position and warehouse. Num1_ and OriAmount_ are then recomputed for the line just touched.
     */
    private void addPart(DataSet dsAI, List<ShopRecord> items) throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        DataRow headAI = dsAI.head();
        String cusCode = headAI.getString("CusCode_");
        String cardNo = headAI.getString("CardNo_");
        // 复制到退货商品里的数据项
        String[] sourceFields = {
                "Code_", "Desc_", "Spec_", "Unit_", "Unit1_",
                "Rate1_", "GoodUP_", "Discount_", "OriUP_",
                "UPControl_", "Remark_", "SPNo_", "AllowDiscount_"
        };
        // Code_ in the lookup maps to PartCode_ on the line; the other twelve columns keep their
        // names.
        String[] targetFields = {
                "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_",
                "Rate1_", "GoodUP_", "Discount_", "OriUP_",
                "UPControl_", "Remark_", "SPNo_", "AllowDiscount_"
        };

        boolean cwctrl = EnableTranDetailCW.isOn(this);
        var price = new GetVipProductPrice(this);

        for (var item : items) {
            // 商品信息
            String partCode = item.getPartCode();
            double num = item.getNum();
            boolean isSpare = item.isSpare();

            // 查询商品信息
            ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of(
                    "TB_", TBType.AI.name(),
                    "CusCode_", cusCode,
                    "Code_", item.getPartCode()));
            if (svr.isFail())
                throw new WorkingException(svr.message());
            DataSet dataSource = svr.dataOut();

            // 如果有重复的则更新，否则追加
            if (dsAI.locate("PartCode_;IsFree_", partCode, isSpare)) {
                // Merging adds quantity, so 2 plus 3 gives 5. For a free item SpareNum_ is set to
                // the new total, and otherwise to 0.
                dsAI.setValue("Num_", dsAI.getDouble("Num_") + num);
                dsAI.setValue("SpareNum_", isSpare ? dsAI.getDouble("Num_") : 0);
            } else {
                dsAI.append();
                dsAI.copyRecord(dataSource.current(), sourceFields, targetFields);

                // 取会员价
                double oriUP = price.get(cardNo, partCode, dsAI.getDouble("OriUP_"));
                // getGoodUP() takes no arguments and reads the standard price found by the
                // preceding price.get call, so the two calls must stay in this order.
                double goodUP = price.getGoodUP(); // 标准价格
                // The card price is stored formatted to at most four decimals. A positive unit
                // price on the item then overrides it. The discount becomes OriUP_/GoodUP_
                // formatted to two decimals, so 7.5 over 10 gives 0.75, or 1 if either price is 0.
                dsAI.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                dsAI.setValue("GoodUP_", goodUP);

                // 如果是延用其它单据的单价
                if (item.getOriup() > 0)
                    dsAI.setValue("OriUP_", item.getOriup());
                // 折数
                if (dsAI.getDouble("OriUP_") != 0 && dsAI.getDouble("GoodUP_") != 0)
                    dsAI.setValue("Discount_", Utils.formatFloat("0.##", dsAI.getDouble("OriUP_") / dsAI.getDouble("GoodUP_")));
                else
                    dsAI.setValue("Discount_", 1);

                // It_ is the new row's position, as in copyBEToAI.
                dsAI.setValue("It_", dsAI.recNo());
                dsAI.setValue("Num_", item.getNum());
                dsAI.setValue("SpareNum_", isSpare ? dsAI.getDouble("Num_") : 0);
                dsAI.setValue("IsFree_", dsAI.getDouble("SpareNum_") > 0);

                // With per-line warehouses enabled, the lookup's CWCode_ is used; otherwise the
                // head warehouse is used.
                if (cwctrl)
                    dsAI.setValue("CWCode_", dataSource.getString("CWCode_"));
                else
                    dsAI.setValue("CWCode_", headAI.getString("WHCode_"));
                dsAI.setValue("Final_", false);
            }

            // 更新备注
            if (!Utils.isEmpty(item.getRemark())) {
                dsAI.setValue("Remark_", item.getRemark());
            }
            // 箱率为 0 时处理为 1
            if (dsAI.getDouble("Rate1_") == 0) {
                // Rate1_ 0 becomes 1 before Num1_ is worked out. For example, Num_ 5 with Rate1_
                // 12 gives about 0.4167.
                dsAI.setValue("Rate1_", 1);
            }
            dsAI.setValue("Num1_", dsAI.getDouble("Num_") / dsAI.getDouble("Rate1_"));
            // The amount uses the item's free flag rather than the line's. For example, 5 × 10
            // gives 50, or 0 when the item is free.
            dsAI.setValue("OriAmount_", isSpare ? 0 : dsAI.getDouble("Num_") * dsAI.getDouble("OriUP_"));
        }
    }

    /**
     * Builds the customer group list from a customer download requested with SalesMode_ 1,
     * Disable_ false and at most 10 records. A failed call throws WorkingException.
     */
    private List<CusInfoRecord> getCusList() throws WorkingException {
        List<CusInfoRecord> items = new ArrayList<>();
        ServiceSign svr = CrmServices.TAppCusInfo1.Download.callLocal(this,
                DataRow.of("SalesMode_", 1, "Disable_", false, "MaxRecord_", 10)
        );
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            CusInfoRecord item = new CusInfoRecord();
            item.setCode(ds.getString("Code_"));
            item.setShortName(ds.getString("ShortName_"));
            items.add(item);
        }
        return items;
    }

    /**
     * Edits Logistics_ and FastMail_ on the head. The fields are read-only unless Status_ is "0".
     * A post with opera=modify copies the form into the head and saves only a draft. It then
     * reports through the buffer and redirects to modify.
     */
    public IPage selectLogistics() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAI", "零售退货单");
        header.addLeftMenu("TFrmTranAI.modify", "修改零售退货单");
        header.setPageTitle("修改物流信息");

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("请依照实际的物流信息填写，若没有物流，此项可不填写，不影响单据的使用！");

        try (TranAIRecord obj = new TranAIRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAI.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("缓存出错，找不到要修改的零售退货单单号！", "".equals(tbNo));

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAI.selectLogistics");
            search.setId("modify");

            DataSet dsAI = obj.open(tbNo);
            DataRow headAI = dsAI.head();
            // Binding the form to the head means the page shows the stored logistics values, and
            // on a post readAll takes the submitted ones.
            search.setRecord(headAI);
            String status = headAI.getString("Status_");

            StringField fdLogistics = new StringField(search, "物流公司", "Logistics_");
            fdLogistics.setDialog("showLogisticsDialog");
            fdLogistics.setPlaceholder("请选择合适的物流公司");

            StringField fdFastMail = new StringField(search, "运单号码", "FastMail_");
            if (!"0".equals(status)) {
                fdFastMail.setReadonly(true);
                fdLogistics.setReadonly(true);
            }
            search.readAll();

            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));
            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                // 实作保存...
                headAI.copyValues(search.current());

                if ("0".equals(headAI.getString("Status_"))) {
                    if (!obj.modify()) {
                        jspPage.setMessage(obj.getMessage());
                        return jspPage;
                    }
                    buff.setValue("msg", "物流信息修改成功，请您注意核查！");
                    return new RedirectPage(this, "TFrmTranAI.modify");
                } else {
                    jspPage.setMessage(String.format("当前零售退货单【%s】不是草稿状态，不允许做任何修改！", tbNo));
                    return jspPage;
                }
            }
        }
        return jspPage;
    }

    /**
     * Writes the document PDF straight to the response. Detail data from getDetailData goes to
     * TranAIReport, and a failure message goes to an ExportPdf page. null is returned because the
     * response is already written.
     */
    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranAI.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAIReport export = new TranAIReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    // 热敏打印小票
    public void exportReceiptPdf() throws DocumentException, IOException {
        // Works like exportPdf for the thermal receipt, using GetPrintReport1 and
        // PrintAIReceiptReport.
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranAI.GetPrintReport1.id());
        if (svr.exec("TBNo_", tbNo)) {
            PrintAIReceiptReport export = new PrintAIReceiptReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Reprices every line for the head's VIP card and saves, reporting through the buffer before
     * redirecting to modify. Unlike the other repricing paths, the discount is left unrounded and
     * the amount charges only the non-spare quantity.
     */
    public IPage updateOriUP() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAI.modify")) {
            ServiceSign svr1 = TradeServices.TAppTranAI.download.callLocal(this, DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAI.modify");
            }

            var head = svr1.dataOut().head();
            DataSet dataOut = svr1.dataOut();
            String cardNo = head.getString("CardNo_");
            var price = new GetVipProductPrice(this);

            double toriAmount = 0.00;
            for (DataRow ds : dataOut) {
                double oriUP = price.get(cardNo, ds.getString("PartCode_"), ds.getDouble("OriUP_"));
                double goodUP = price.getGoodUP();
                ds.setValue("OriUP_", oriUP);
                ds.setValue("GoodUP_", goodUP);

                if (oriUP != 0 && ds.getDouble("GoodUP_") != 0) {
                    ds.setValue("Discount_", oriUP / ds.getDouble("GoodUP_"));
                } else {
                    ds.setValue("Discount_", 1);
                }

                double num = ds.getDouble("Num_");
                double spareNum = ds.getDouble("SpareNum_");
                // For example, Num_ 5, SpareNum_ 1 and price 9.99 give 4 × 9.99 = 39.96. The
                // rounded line amounts are summed into TOriAmount_.
                double oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                ds.setValue("OriAmount_", oriAmount);
                toriAmount += oriAmount;
            }
            dataOut.head().setValue("TOriAmount_", toriAmount);

            ServiceSign svr2 = TradeServices.TAppTranAI.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "单价更新成功！");
            }
            return new RedirectPage(this, "TFrmTranAI.modify");
        }
    }

    // 表格定制
    public IPage setExecuteCustomGrid() {
        // Grid customization for the list. The owner page "TFrmTranAI" is the key that execute()
        // loads column settings with.
        var page = new CustomGridPage(this);
        page.addMenuPath("TRetail", "零售管理");
        page.addMenuPath("TFrmTranAI", "零售退货单");
        page.setOwnerPage("TFrmTranAI");
        page.setAction("TFrmTranAI.setExecuteCustomGrid");
        page.call();
        return page;
    }

    // 表格定制
    public IPage setCustomGrid() {
        // Grid customization for the edit page, stored under the owner page "TFrmTranAI.modify".
        var page = new CustomGridPage(this);
        page.addMenuPath("TRetail", "零售管理");
        page.addMenuPath("TFrmTranAI", "零售退货单");
        page.addMenuPath("TFrmTranAI.modify", "修改零售退货单");
        page.setOwnerPage("TFrmTranAI.modify");
        page.setAction("TFrmTranAI.setCustomGrid");
        page.call();
        return page;
    }

    // 从促销包导入明细
    public IPage importTranSP() throws CusNotFindException, WorkingException {
        // Imports a whole promotion package into the return. The package number comes from SPNo_,
        // or else from barcode, and spNum scales each package line. Single-item discount packages
        // (SPType_ 0) are refused. Each outcome goes to the buffer's "msg", followed by a redirect
        // to modify.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (TranAIRecord obj = new TranAIRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                     this.getUserCode(), "TFrmTranAI.modify")) {

            // 取出单号，从单号加载当前单据
            String aiNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(aiNo)) {
                buff.setValue("msg", "缓存出错，找不到要修改的零售退货单单号");
                return new RedirectPage(this, "TFrmTranAI.modify");
            }

            // 取得传递过来的单号
            String spNo = getRequest().getParameter("SPNo_");
            if (spNo == null || "".equals(spNo)) {
                spNo = getRequest().getParameter("barcode");
                if (Utils.isEmpty(spNo)) {
                    buff.setValue("msg", "促销包不允许为空");
                    return new RedirectPage(this, "TFrmTranAI.modify");
                }
            }

            // 促销包的包数
            int spNum = Utils.strToIntDef(getRequest().getParameter("spNum"), 1);

            // 准备表头，准备当前客户的退货单
            DataSet dataAI = obj.open(aiNo);
            // 下载对应促销包的单身资料
            var svr2 = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of(
                    "TBNo_", spNo));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranAI.modify");
            }
            DataSet dataSP = svr2.dataOut();
            // 从促销包取得促销类型
            int spType = dataSP.head().getInt("SPType_");
            if (spType == 0) {
                buff.setValue("msg", "促销类型是单项打折，不允许批次导入零售退货单");
                return new RedirectPage(this, "TFrmTranAI.modify");
            }

            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            // Each package quantity is multiplied in place by the package count, so 2 per package
            // × 3 packages adds 6. copySPtoAI is called with isPartSecurity false, so duplicates
            // must match on part, free flag and package number.
            while (dataSP.fetch()) {
                dataSP.setValue("Num_", dataSP.getDouble("Num_") * spNum);
                this.copySPtoAI(dataSP.current(), dataAI, dataSP.getString("PartCode_"), cwCtrl, false);
            }
            // 保存dataAI
            if (!obj.modify()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranAI.modify");
            }
            buff.setValue("msg", "促销包导入完成");
            return new RedirectPage(this, "TFrmTranAI.modify");
        }
    }

    // 从促销包添加零售活动的商品
    public void spAppendBody() throws IOException {
        // JSON variant of the package import. The "its" parameters pick package lines by It_, and
        // without them every line is copied. A failed package download throws from
        // getDataOutElseThrow and, like any exception here, is returned as the message.
        Map<String, Object> map = new HashMap<>();
        try (TranAIRecord obj = new TranAIRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAI.modify");) {

            String tbNo_SP = getRequest().getParameter("tbNo");
            String tbNo_AI = buff.getString("tbNo");
            String[] its = getRequest().getParameterValues("its");
            DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", tbNo_SP)).getDataOutElseThrow();
            DataSet dsAI = obj.open(tbNo_AI);

            boolean cwctrl = EnableTranDetailCW.isOn(this);
            if (its != null && its.length > 0) {
                for (String it : its) {
                    if (dsSP.locate("It_", it)) {
                        // 将促销包的商品写入零售退货单里
                        this.copySPtoAI(dsSP.current(), dsAI, dsSP.getString("PartCode_"), cwctrl, false);
                    }
                }
            } else {
                dsSP.first();
                while (dsSP.fetch()) {
                    this.copySPtoAI(dsSP.current(), dsAI, dsSP.getString("PartCode_"), cwctrl, false);
                }
            }
            // 保存单据
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            Application.getBean(this, ShoppingImpl.class).write(TBType.AI, tbNo_AI, dsAI.size());
            map.put("msg", "添加成功!");
            map.put("num", dsAI.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(new Gson().toJson(map));
        } catch (Exception e) {
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    // 将促销包明细写入零售退货单，已存在的商品累加数量
    private void copySPtoAI(DataRow record, DataSet dsAI, String product, boolean cwctrl, boolean isPartSecurity) throws WorkingException {
        // Adds one package record to the document, or merges it into a matching line, then
        // recomputes units and amount. The product must be found by SelectProduct for the head
        // customer and warehouse, otherwise WorkingException is thrown. The callers save the
        // document afterwards.
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of(
                "Code_", product,
                "CusCode_", dsAI.head().getString("CusCode_"),
                "CWCode_", dsAI.head().getString("WHCode_")
        ));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        if (ds.eof()) {
            throw new WorkingException(String.format("未查询到商品%s，请检查其是否停用！", product));
        }

        boolean spareStatus = record.getBoolean("IsSpare_");
        String partCode = record.getString("PartCode_");
        double num = record.getDouble("Num_");

        // With isPartSecurity the match is part plus free flag. Otherwise the package number is
        // also part of the key, so the same product from two packages becomes two lines.
        boolean isLocate = isPartSecurity
                ? dsAI.locate("PartCode_;IsFree_", partCode, spareStatus)
                : dsAI.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, record.getString("TBNo_"));

        // 如果有重复的则更新，否则追加
        if (isLocate) {
            dsAI.setValue("Num_", dsAI.getDouble("Num_") + num);
            dsAI.setValue("SpareNum_", spareStatus ? dsAI.getDouble("Num_") : 0);
        } else {
            dsAI.append();
            // Descriptive columns are copied by name from the package record. Prices, free flag,
            // quantity and package number are then set from it explicitly, while stock and price
            // control come from the product lookup.
            dsAI.copyRecord(record, "Brand_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_", "AllowDiscount_");

            dsAI.setValue("It_", dsAI.recNo());
            if (cwctrl)
                dsAI.setValue("CWCode_", ds.getString("CWCode_"));
            else
                dsAI.setValue("CWCode_", dsAI.head().getString("WHCode_"));

            dsAI.setValue("SPNo_", record.getString("TBNo_"));
            dsAI.setValue("PartCode_", record.getString("PartCode_"));
            dsAI.setValue("GoodUP_", record.getDouble("GoodUP_"));
            dsAI.setValue("Discount_", record.getDouble("Discount_"));
            dsAI.setValue("OriUP_", record.getDouble("OriUP_"));
            dsAI.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsAI.setValue("Num_", record.getString("Num_"));
            dsAI.setValue("SpareNum_", spareStatus ? dsAI.getDouble("Num_") : 0);
            dsAI.setValue("Remark_", record.getString("Remark_"));

            dsAI.setValue("CostUP_", 0);
            dsAI.setValue("Final_", false);
            dsAI.setValue("CurStock_", ds.getDouble("Stock_"));
            dsAI.setValue("UPControl_", ds.getString("UPControl_"));
        }
        // This unit step runs for merged lines too. A package record with a second unit sets
        // Unit1_ and its rate; otherwise the base unit and rate 1 are used. For example, Num_ 12
        // with Rate1_ 6 gives Num1_ 2.
        if (!"".equals(record.getString("Unit1_"))) {
            dsAI.setValue("Unit1_", record.getString("Unit1_"));
            dsAI.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsAI.setValue("Unit1_", record.getString("Unit_"));
            dsAI.setValue("Rate1_", 1);
        }
        dsAI.setValue("Num1_", dsAI.getDouble("Num_") / dsAI.getDouble("Rate1_"));
        if (dsAI.getBoolean("IsFree_")) {
            dsAI.setValue("OriAmount_", 0);
        } else {
            dsAI.setValue("OriAmount_", dsAI.getDouble("OriUP_") * dsAI.getDouble("Num_"));
        }
        dsAI.post();
    }

    /**
     * Hands printing over to FrmSendPrint. The document's status comes from the service rather
     * than the request. A draft (Status_ "0") can be printed only when EnableReportSecurity is off
     * and GetAllowDraftPrint allows it for AI. Refusals and failures go to the modify buffer's
     * msg, with a redirect back to the document.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmSendPrint")) {

            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAI.modify?tbNo=%s", tbNo);

            // 以单据实际状态为准
            ServiceSign svrTB = TradeServices.TAppTranAI.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrTB.isFail()) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                        "TFrmTranAI.modify")) {
                    buff1.setValue("msg", svrTB.message());
                }
                return new RedirectPage(this, url);
            }
            String status = svrTB.dataOut().head().getString("Status_");

            // 判断是否允许印出草稿
            if ("0".equals(status)) {
                // 校验草稿打印权限
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                        "TFrmTranAI.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        // 当前单据未确认生效，不允许打印
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.AI.name());
                    if (svr.exec()) {
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            // 当前单据未确认生效，不允许打印
                            buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                            return new RedirectPage(this, url);
                        }
                    } else {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                }
            }

            // The print command, document, print class, source table, return URL and a JSON object
            // of request parameters are all stored in the "FrmSendPrint" buffer.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AI.name());
            buff.setValue("tableName", "TranB2H");
            buff.setValue("lastUrl", url);
            var mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The printClassName parameter is itself used as a JSON key, whose value is the type
            // parameter.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatch of a function id is passed on to callDefault.
        return this.callDefault(funcId);
    }
}
