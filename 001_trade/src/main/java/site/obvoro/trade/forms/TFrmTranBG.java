/*
 * Serves the purchase-return document pages: a filtered list, creating a document, editing lines,
 * importing lines from lot stock, shopping picks, purchase receipts or another document,
 * refreshing prices, temporary discount lines, PDF and Excel export, print dispatch and
 * security-code scanning. Most actions load a document through TranBGRecord or the TAppTranBG
 * download service, change its lines in memory, save them with one modify or append call and then
 * redirect. Per-user MemoryBuffer entries keyed by page name carry state between requests: the
 * TFrmTranBG.modify buffer supplies the document number, supplier and warehouse, and pages show
 * and clear a one-shot msg value left by the action that redirected to them.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UITextBox;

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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.AllowBCCouponInput;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.TotalSecurityEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.BatchGetPDPrice;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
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
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.stock.br.TFrmTranBR;
import site.obvoro.stock.lotNo.LotNo_BG;
import site.obvoro.trade.forms.export.TranBGOutReport;
import site.obvoro.trade.forms.export.TranBGReport;
import site.obvoro.trade.services.TranAGRecord;

/**
 * Prototype scope makes Spring create a new instance on every lookup of this bean. The permission
 * key declared here is repeated in execute, where PassportRecord reads it to decide whether the
 * export links are offered.
 */
@Webform(module = "TPur", name = "进货退回单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.return")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-02-22")
public class TFrmTranBG extends CustomForm implements ShoppingForm {

    /**
     * Injected currency helper. It supplies the company default currency, against which a document
     * currency is compared to decide whether the document is foreign-currency. It also formats
     * line amounts for the document currency whenever the FrmCurrencyRate menu is ordered.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Default action and list page. The filter form is filled from request and buffer, the search
     * service runs once, and its result drives the card or grid view, the toolbar totals and the
     * export links. A failed search returns the page with only the service message.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("进货退回单");

        // 获取权限
        PassportRecord ps = new PassportRecord(this, "purchase.stock.return");
        ReportOptions report = new ReportOptions(this);

        UIFooter footer = jspPage.getFooter();
        // The footer button starts creation through append, which sends the user to supplier
        // selection before any document exists.
        footer.addButton("增加单据", "TFrmTranBG.append");

        // The TFrmTranBG buffer also receives failure messages from appendHead, which redirects
        // here; the end of this method shows that msg once and then clears it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBG")) {
            // 状态重置
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            // Starting values for the filter row: today for both dates, number pattern BG*, status
            // -2 and a cap of 500 rows. The form is bound to this row, and readAll further down
            // reads the request into it.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("TBNo_", "BG*");
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TFrmTranBG");

            // Phones start the optional blocks hidden and use the plain template id; other clients
            // use selectable display and the _pc template id. The display mode is applied to the
            // supplier block and, when present, the author block.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(style.getString("退货单号", "TBNo_"), "MaxRecord_"));
            search.addBlock(
                    style.getDateRange("日期范围", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(style.getCodeName("供应商名称", "SupCode_", DialogConfig.showSupDialog())).display(display);
            // The author filter is offered only when ShowAllCus is on for this user, so without it
            // no AppUser_ condition can be entered from the form.
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())).display(display);
            }
            search.addBlock(StatusField.get("Status_"));

            // 自定义排序条件
            search.loadConfig(this);
            // readAll runs after every block exists and the saved config is loaded; the data row
            // it fills is exactly what the search service receives next.
            search.readAll(getRequest(), "submit");
            // 调用后台查询进货退回单
            ServiceSign svr = TradeServices.TAppTranBG.search.callLocal(this, search.dataRow());
            // On failure the page carries only the service message: no list, no toolbar totals and
            // no export links are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Any price setting other than upHide counts as visible, so both read-only and
            // read-write users see the amount column and the totals section.
            boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;
            // Phones get one card per row. The card lambdas read dataOut's current record, so each
            // link and value is built for the row being rendered at that moment.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 blockNo = new VuiBlock2101(chunk);
                blockNo.slot0(chunkStyle.getIt());
                // The document number links to the edit page; the URL lambda runs for each
                // rendered row and takes TBNo_ from that row.
                blockNo.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranBG.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock1101 blockSupName = new VuiBlock1101(chunk);
                blockSupName.slot0(chunkStyle.getRowString2("供应商", "SupName").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }));

                VuiBlock2101 blockTax = new VuiBlock2101(chunk);
                blockTax.slot0(chunkStyle.getRowNumber("税金", "Tax_"));
                blockTax.slot1(chunkStyle.getRowNumber("印数", "PrintTimes_"));

                VuiBlock2101 blockDate = new VuiBlock2101(chunk);
                blockDate.slot0(chunkStyle.getRowString2("退货日期", "TBDate_"));
                if (showInUP) {
                    blockDate.slot1(chunkStyle.getRowNumber("金额", "TOriAmount_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // The empty short name drops the compact label of this column; the link opens the
                // same modify action as the phone card.
                TBNoField col2 = new TBNoField(grid, "退货单号", "TBNo_", "Status_");
                col2.setShortName("");
                col2.createUrl((record, url) -> {
                    url.setSite("TFrmTranBG.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, "退货日期", "TBDate_");
                new SupField(grid, "供应商", "SupCode_", "SupName");
                if (showInUP) {
                    new DoubleField(grid, "金额", "TOriAmount_", 4);
                }
                new DoubleField(grid, "税金", "Tax_", 3);
                new DoubleField(grid, "印数", "PrintTimes_", 3);
                DateTimeField col8 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
                StringField col9 = new StringField(grid, "管理编号", "ManageNo_", 6);
                // Grid line index 1 is a second row under each record holding only the remark,
                // with an empty first cell so the text starts under the second column.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_");

                // Only the update-time and manage-number columns are handed to GridColumnsManager
                // as adjustable; it applies the saved TFrmTranBG column layout, and its last
                // argument is true only when the search returned rows.
                List<AbstractField> items = new ArrayList<>();
                items.add(col8);
                items.add(col9);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmTranBG", items, grid.dataSet().size() > 0);

                // Before each line is written, a line whose field list mentions Remark_ is hidden
                // when the remark is empty, so a record without a remark renders as a single row.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                });

                // The remark cell spans every master column except the first. For example, with
                // nine master fields the blank cell takes one column and the remark spans the
                // other eight.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // Totals are summed over every returned row on both phone and PC, independent of which
            // view was built; first() resets the cursor before the fetch loop. Rows with amounts
            // 100 and 50 and taxes 13 and 6.5 give totals of 150 and 19.5.
            double sumTOriAmount = 0.0;
            double sumTax = 0.0;
            dataOut.first();
            while (dataOut.fetch()) {
                sumTOriAmount = sumTOriAmount + dataOut.getDouble("TOriAmount_");
                sumTax = sumTax + dataOut.getDouble("Tax_");
            }

            // PageHelp attaches the help for this page key; the receipt link and, on PCs only, the
            // column-customisation link share the first toolbar section.
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmTranBG");
            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName("进货单").setSite("TFrmTranAB");
            if (!this.getClient().isPhone()) {
                section1.addUrl().setName("表格自定义").setSite("TFrmTranBG.setExecuteCustomGrid");
            }
            // Export links are built only with output rights. Both carry the search service id and
            // its export key, so each export works from the same search that produced this list.
            if (ps.isOutput()) {
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url1 = section2.addUrl();
                url1.setName("导出所有进货退回单清单").setSite("TFrmTranBG.exportList");
                url1.putParam("service", svr.id());
                url1.putParam("exportKey", svr.getExportKey());
                UrlRecord url2 = section2.addUrl();
                url2.setName("导出所有进货退回单明细").setSite("TFrmTranBG.batchExportDetail");
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());
            }

            // The totals section appears only when prices are visible, matching the amount column
            // and card value that upHide users do not get.
            if (showInUP) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");
                new StrongItem(section3).setName("总金额").setValue(sumTOriAmount);
                new StrongItem(section3).setName("总税金").setValue(sumTax);
            }

            // One-shot message: whatever an earlier action stored under msg is shown once and then
            // blanked, so reloading the list does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 导出所有进货退回单清单
    public IPage exportList() throws WorkingException {
        // The list export and the two detail exports below all go through ExportExcelQueue, each
        // pairing a page key with its own action key.
        return new ExportExcelQueue(this).export("TFrmTranBG", "TFrmTranBG.exportList");
    }

    // 导出单个进货退回单明细
    public IPage exportDetail() throws WorkingException {
        // The single-document detail export is keyed to the edit page.
        return new ExportExcelQueue(this).export("TFrmTranBG.modify", "TFrmTranBG.exportDetail");
    }

    // 导出所有进货退回单明细
    public Object batchExportDetail() throws WorkingException {
        // Unlike the other two exports, this one sets the TAppTranBG download service on the queue
        // before exporting, and it pairs the list page key with the exportDetail action key.
        return new ExportExcelQueue(this).setDownloadService(TradeServices.TAppTranBG.download)
                .export("TFrmTranBG", "TFrmTranBG.exportDetail");
    }

    /**
     * Edit page. A ticket value of 1 first copies a ticket for the given number; a copy failure
     * only sets the page message, and the edit page is still built.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBG", "进货退回单");

        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                String tbNo = getRequest().getParameter("tbNo");
                TicketFactory.copyTicket(this, getCorpNo(), "TAppTranBG.copyTicket", TBType.BG.name(), tbNo);
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        // Rendering of the edit page is delegated to TFrmTranBG_modify_document, which receives
        // this form, the page and the service names configured for download, modify and status
        // update.
        TFrmTranBG_modify_document build = Application.getBean(this, TFrmTranBG_modify_document.class);
        build.setOwner(this);
        build.setJspPage(jspPage);
        build.setServiceDownload("TAppTranBG.download");
        build.setServiceModify("TAppTranBG.modify");
        build.setServiceUpdateStatus("TAppTranBG.update_status");
        return build.execute();
    }

    public IPage selectLotNo() {
        // status must be a numeric request parameter; a missing or non-numeric value makes
        // parseInt throw before LotNo_BG is reached. The lot selection itself is handled by
        // LotNo_BG.
        int status = Integer.parseInt(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        return Application.getBean(this, LotNo_BG.class).selectLotNo(this, tbNo, status);
    }

    /**
     * 批号商品导入
     */
    public IPage importLotNo() {
        // Lists lot stock so lines can be picked into the document being edited. Document number
        // and warehouse come from the TFrmTranBG.modify buffer, and the checked rows are posted to
        // importLotNo_BG.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBG.modify", "修改进货退回单");
        header.setPageTitle("增加批号商品");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranBG.importLotNo")) {
            // Nested buffers: the outer one keeps this page's filters and messages, the inner one
            // is only read for the document being edited.
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.modify")) {
                String cwCode = buffM.getString("cwCode");
                String tbNo = buffM.getString("tbNo");
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                // The import button submits form2 to importLotNo_BG with the current document
                // number as the extra argument; the checkbox values inside that form are what the
                // import splits.
                footer.addButton("导入",
                        String.format("javascript:submitForm('form2','%s','TFrmTranBG.importLotNo_BG');", tbNo));
                jspPage.addScriptCode(html -> html.print("trCheck();"));

                // 开始组织querry查询框架
                DataRow dataRow = new DataRow();
                // The warehouse is placed under both cwCode and CWCode_ in the filter row, and the
                // same value is also added as a hidden CWCode_ field of the import form.
                dataRow.setValue("cwCode", cwCode);
                dataRow.setValue("tbNo", tbNo);
                dataRow.setValue("CWCode_", cwCode);
                VuiForm search = new VuiForm(jspPage.getContent());
                search.buffer(buff);
                search.strict(false);
                search.dataRow(dataRow);
                search.action("TFrmTranBG.importLotNo");
                search.templateId(TFrmTranBR.class.getSimpleName() + "importLotNo_search");
                SsrFormStyleDefault style = search.defaultStyle();
                search.addBlock(style.getString("商品搜索", "SearchText_").autofocus(true));
                search.addBlock(style.getString("品名搜索", "Desc_"));
                search.addBlock(style.getString("规格搜索", "Spec_"));
                search.addBlock(style.getString("批号搜索", "LotNo_"));
                search.addBlock(style.getString("品牌搜索", "Brand_"));
                // Only the corporation whose number is compared here gets the grade filter; an
                // empty value means all grades, and 1 to 4 pick a single grade. The same
                // corporation gets the grade column in the PC grid.
                if ("224023".equals(this.getCorpNo())) {
                    search.addBlock(style.getString("等级", "Reject_").toMap("", "所有等级").toMap("1", "合格")
                            .toMap("2", "让步接收").toMap("3", "不合格").toMap("4", "废品"));
                }

                // The product class can only be filled through the class dialog, since the text
                // itself is read-only.
                search.addBlock(style.getString("商品类别", "PartClass_").dialog("showProductClassDialog").readonly(true));
                search.addBlock(style.getBoolean("批号库存不等于零", "Stock"));
                // 提交按钮
                search.addBlock(style.getSubmitButton());
                // 自定义排序条件
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // 调用服务按key查询
                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm acForm = new UIForm(jspPage.getContent());
                acForm.setId("form2");
                acForm.addHidden("CWCode_", cwCode);

                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(acForm);
                    chunk.dataSet(dataOut);
                    chunk.strict(false);

                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                    VuiBlock2101 blockSelect = new VuiBlock2101(chunk);
                    // Each checkbox value is part code, lot number and warehouse joined by
                    // backticks, for example A1`L7`W2, which importLotNo_BG splits back into three
                    // parts. The PC grid builds the same format.
                    blockSelect.slot0(chunkStyle.getCheckboxIt("tbNos", () -> {
                        return String.format("%s`%s`%s", dataOut.getString("PartCode_"), dataOut.getString("LotNo_"),
                                cwCode);
                    }));
                    blockSelect.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());

                    VuiBlock3201 blockBrand = new VuiBlock3201(chunk);
                    blockBrand.slot0(chunkStyle.getString2("品牌", "Brand_"));
                    blockBrand.slot1(chunkStyle.getString2("商品编号", "PartCode_"));
                    blockBrand.slot2(chunkStyle.getString2("单位", "Unit_"));

                    VuiBlock2201 blockLotNo = new VuiBlock2201(chunk);
                    blockLotNo.slot0(chunkStyle.getString2("批号", "LotNo_"));
                    blockLotNo.slot1(chunkStyle.getString2("批号库存", "Stock"));
                    blockLotNo.ratio(1, 2);
                } else {
                    DataGrid grid = jspPage.createGrid(acForm, dataOut);
                    AbstractField selectField = new CustomField(grid, "选择", 1).setShortName("");
                    selectField.setAlign("center");
                    selectField.createText((record,
                            html) -> html.print(
                                    "<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                                    record.getString("PartCode_"), record.getString("LotNo_"), cwCode));
                    new ItField(grid);
                    new StringField(grid, "品牌", "Brand_", 5);
                    new StringField(grid, "商品编号", "PartCode_", 5);
                    new DescSpecField(grid, "品名规格", "PartCode_");
                    new StringField(grid, "单位", "Unit_", 3);
                    new StringField(grid, "批号", "LotNo_", 5);
                    new DoubleField(grid, "批号库存", "Stock", 4);
                    // The grade column, the toggle link and the cause line are added only for the
                    // corporation compared here; other companies get the plain lot grid.
                    if ("224023".equals(this.getCorpNo())) {
                        StringField col5 = null;
                        OperaField opera = null;
                        AbstractGridLine line1 = null;
                        col5 = new StringField(grid, "等级", "Reject_", 3);
                        col5.setAlign("center");
                        col5.createText((record,
                                html) -> {
                            // Grade codes 1 to 4 map to fixed labels; any other value prints a
                            // blank.
                            int reject = record.getInt("Reject_");
                            switch (reject) {
                                case 1:
                                    html.print("合格");
                                    break;
                                case 2:
                                    html.print("让步接收");
                                    break;
                                case 3:
                                    html.print("不合格");
                                    break;
                                case 4:
                                    html.print("废品");
                                    break;
                                default:
                                    html.print(" ");
                                    break;
                            }
                        });
                        opera = new OperaField(grid);
                        opera.setField("opera2").setValue("展开");
                        opera.setName("异常原因").setShortName("");
                        opera.createUrl((record, url) -> {
                            // Each toggle targets the second row of its own record by record
                            // number, so record 3 toggles the element tr3_1.
                            url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                        });
                        line1 = grid.getLine(1);
                        new StringField(line1, "", "blank");
                        new StringField(line1, "异常原因", "Cause_");

                        grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Cause_"))));

                        // The cause cell spans every master column except the blank first one, as
                        // in the list grid.
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("增加批号商品");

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
     * Import handler for the lot page. Each checked row adds one unit of its part and lot to the
     * open document, priced from the supplier's quotes; all changes are saved by one modify call,
     * and every outcome redirects back to importLotNo with a message in its buffer.
     */
    public IPage importLotNo_BG() throws IOException, WorkingException, PartNotFindException, SupNotFindException,
            DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranBG.importLotNo")) {
            TranBGRecord obj = new TranBGRecord(this);
            StringBuilder msg = new StringBuilder();

            // tbNos holds the checked rows, and opera holds the document number sent by the import
            // button.
            String[] items = getRequest().getParameterValues("tbNos");
            String tbNo = getRequest().getParameter("opera");

            // obj owns the opened document; the lines changed below are persisted only when
            // obj.modify() runs after the loop.
            DataSet dataBG = obj.open(tbNo);
            DataRow headBG = dataBG.head();

            // One input row is reused for every selection; all three of its keys are overwritten
            // for each item, so no value carries over from the previous one.
            DataRow dataIn = new DataRow();
            GetSupProductPrice price = new GetSupProductPrice(this, headBG.getString("SupCode_"));
            String currency = headBG.getString("Currency_");
            // Options are read once before the loop: per-line warehouse, multi-unit quoting, and
            // whether the currency menu is ordered, which switches amounts to currency formatting.
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            // An empty selection returns before any service call, using the document's head
            // warehouse for the redirect.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选导入的商品明细");
                return new RedirectPage(this, "TFrmTranBG.importLotNo").put("tbNo", tbNo).put("cwCode",
                        headBG.getString("WHCode_"));
            }

            for (String item : items) {
                // Each value must hold part code, lot and warehouse separated by backticks, as
                // built by importLotNo.
                String[] arr = item.split("`");
                String partCode = arr[0];
                String lotNo = arr[1];
                String cwCode = arr[2];

                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("LotNo", lotNo);
                dataIn.setValue("CWCode_", cwCode);

                // A failed lookup redirects at once; lines already changed for earlier items stay
                // unsaved because obj.modify() is never reached.
                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmTranBG.importLotNo").put("tbNo", tbNo).put("cwCode", cwCode);
                }
                DataSet dataSet = svr.dataOut();

                // prepare registers the part with the price lookup before price.of is used for it
                // below.
                price.prepare(partCode);

                // Lines are matched on part and lot together. A match only adds one unit, so
                // importing the same lot again raises its quantity, for example from 3 to 4.
                if (!dataBG.locate("PartCode_;LotNo_", new Object[] { partCode, lotNo })) {
                    dataBG.append();

                    // The lot service's Code_ becomes PartCode_ and its InUP_ becomes OriUP_,
                    // which serves as the last price fallback below; the other six fields keep
                    // their names.
                    dataBG.copyRecord(dataSet.current(),
                            new String[] { "Code_", "Desc_", "Spec_", "Unit_", "UPControl_", "Remark_", "Rate1_", "InUP_" },
                            new String[] { "PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_", "Remark_", "Rate1_",
                                    "OriUP_" });

                    // The copied remark is cleared and the quantity starts at one, so every new
                    // lot line begins with a single unit.
                    dataBG.setValue("Remark_", "");
                    dataBG.setValue("Num_", 1);
                    dataBG.setValue("LotNo_", lotNo);

                    // In a foreign currency only a quote in that currency is accepted; a zero
                    // price removes the line just appended and adds a message.
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        // The price is the supplier quote in the document currency, looked up with
                        // 0.0 as the second argument and with no base-price fallback in this
                        // branch.
                        double oriUP = price.of(partCode).orGetCDPrice(currency, 0.0).get();
                        if (oriUP == 0) {
                            msg.append(String.format(
                                    "商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！<br/>",
                                    dataBG.getString("Desc_") + "," + dataBG.getString("Spec_"), partCode, currency));
                            // The line appended above is removed so it is not saved without a price.
                            dataBG.delete();
                            continue;
                        }
                        // Standard and actual price are set equal, so the discount of a
                        // foreign-currency lot line is exactly 1.
                        dataBG.setValue("GoodUP_", oriUP);
                        dataBG.setValue("OriUP_", oriUP);
                        dataBG.setValue("Discount_", 1);
                        // Without a package quote the package price is the unit price times the
                        // package rate; for example 2.5 with Rate1_ 12 gives 30.
                        dataBG.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCDPrice(currency, dataBG.getDouble("Num_"), dataBG.getString("Unit1_"))
                                .orElse(oriUP * dataBG.getDouble("Rate1_")));
                    } else {
                        // In the default currency the price falls back from a quantity quote to
                        // the base price and finally to the lot's own InUP_ value copied above.
                        dataBG.setValue("OriUP_", price.of(partCode).orGetCDPrice(dataBG.getDouble("Num_"))
                                .orGetBasePrice().orElse(dataBG.getDouble("OriUP_")));
                        dataBG.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCDPrice(dataBG.getDouble("Num_"), dataBG.getString("Unit1_"))
                                .orElse(dataBG.getDouble("OriUP_") * dataBG.getDouble("Rate1_")));
                    }

                    // It_ takes the row's position, so a line appended as the fourth row gets
                    // sequence 4.
                    dataBG.setValue("It_", dataBG.recNo());
                    dataBG.setValue("SpareNum_", 0);
                    // With per-line warehouses the warehouse from the checkbox value is kept;
                    // otherwise the line follows the head warehouse.
                    if (cwctrl) {
                        dataBG.setValue("CWCode_", cwCode);
                    } else {
                        dataBG.setValue("CWCode_", headBG.getString("WHCode_"));
                    }

                    // The discount is OriUP_ divided by GoodUP_, rounded by Utils.roundTo with -2,
                    // so 9 over 10 gives 0.9. A zero on either side sets 1 instead, which also
                    // keeps the division from running on zero.
                    if (dataBG.getDouble("OriUP_") == 0 || dataBG.getDouble("GoodUP_") == 0) {
                        dataBG.setValue("Discount_", 1);
                    } else {
                        dataBG.setValue("Discount_",
                                Utils.roundTo(dataBG.getDouble("OriUP_") / dataBG.getDouble("GoodUP_"), -2));
                    }
                } else {
                    dataBG.setValue("Num_", dataBG.getDouble("Num_") + 1);
                }

                // Package count is quantity divided by the package rate, for example 24 units at
                // 12 per box give 2; a zero rate uses the quantity itself. This runs for new and
                // incremented lines alike.
                dataBG.setValue("Num1_",
                        dataBG.getDouble("Rate1_") != 0 ? dataBG.getDouble("Num_") / dataBG.getDouble("Rate1_")
                                : dataBG.getDouble("Num_"));

                // With the currency menu ordered, both amounts are formatted for the document
                // currency; otherwise OriAmount_ is stored as the plain product and only the
                // package amount goes through roundTo.
                if (isOrderMenu) {
                    dataBG.setValue("OriAmount_",
                            currencyRate.formatAmount(this, currency, dataBG.getDouble("OriUP_") * dataBG.getDouble("Num_")));
                    if (multiQuote) {
                        dataBG.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                dataBG.getDouble("BoxOriUP_") * dataBG.getDouble("Num1_")));
                    }
                } else {
                    dataBG.setValue("OriAmount_", dataBG.getDouble("OriUP_") * dataBG.getDouble("Num_"));
                    if (multiQuote) {
                        dataBG.setValue("BoxOriAmount_",
                                Utils.roundTo(dataBG.getDouble("BoxOriUP_") * dataBG.getDouble("Num1_"), -2));
                    }
                }
            }

            // The single save point for the whole import; on failure nothing is written and the
            // record's message is shown on the lot page.
            if (!obj.modify()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranBG.importLotNo").put("tbNo", tbNo).put("cwCode",
                        headBG.getString("WHCode_"));
            }

            // Skipped-line messages take the place of the success text even though the remaining
            // lines were saved.
            if (msg.length() > 0) {
                buff.setValue("msg", msg.toString());
            } else {
                buff.setValue("msg", String.format("已添加商品至单据 %s", tbNo));
            }

            // ShoppingImpl receives the new line count of this return document.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.BG, tbNo, dataBG.size());
            return new RedirectPage(this, "TFrmTranBG.importLotNo").put("tbNo", tbNo).put("cwCode",
                    headBG.getString("WHCode_"));
        }
    }

    // 生成pdf
    public void exportPdf() throws DocumentException, IOException {
        // Streams the return document as a PDF through TranBGReport. When the detail service
        // fails, ExportPdf writes the service message into the response instead.
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBG.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBGReport export = new TranBGReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Same pattern as exportPdf, but the data comes from the stock service GetReportData3 and the
     * layout is TranBGOutReport.
     */
    public void exportOutPdf() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, StockServices.TAppStockCW.GetReportData3.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBGOutReport export = new TranBGOutReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 修改进货退货单保存按钮
    public void saveData() throws IOException {
        // Saves edits posted as JSON from the edit page. The stored document is reloaded, the
        // posted head is laid over it, and only listed line fields are copied onto matching lines
        // before one modify call; every outcome is printed as a ResultMessage.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // An empty head TBNo_ stops the save before any service call.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return;
            }

            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBG.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                this.getResponse().getWriter().print(rm);
                return;
            }

            DataSet dataOut = svr1.dataOut();

            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // The currency is read before the posted head is copied over, so the amounts below use
            // the stored document currency.
            String currency = dataOut.head().getString("Currency_");
            dataOut.head().copyValues(dataSet.head());
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
            // Unit prices are rounded with -oriUPPoint; with a setting of 4, a price of 1.234567
            // becomes 1.2346.
            int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.BG);

            // Only these eleven fields are taken from a posted line; the warehouse is handled
            // separately below, and any other posted field is not copied.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Num1_", "Discount_", "OriUP_", "OriAmount_", "Remark_",
                    "IsFree_", "BoxOriUP_", "LotNo_", "RDCode_")) {
                defs.add(code);
            }

            dataSet.first();
            while (dataSet.fetch()) {
                // The first non-numeric price or quantity aborts the whole save with nothing
                // written; the message echoes the offending text.
                if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("OriUP_")));
                    this.getResponse().getWriter().print(rm);
                    return;
                }

                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("Num_")));
                    this.getResponse().getWriter().print(rm);
                    return;
                }

                // Posted lines are matched to stored lines by It_; a sequence missing from the
                // stored document aborts the save.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return;
                }

                dataOut.copyRecord(dataSet.current(), defs);
                // The line warehouse is taken only when per-line warehouses are enabled and the
                // posted line actually carries a CWCode_ field.
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }

                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                dataOut.setValue("BoxOriUP_", Utils.roundTo(dataOut.getDouble("BoxOriUP_"), -oriUPPoint));

                // A free line keeps its whole quantity as spare quantity and has a zero amount; 5
                // free units give SpareNum_ 5 and OriAmount_ 0.
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);

                    if (isOrderMenu) {
                        // For the corporation compared here the posted OriAmount_, already copied
                        // through the field list, is kept instead of being recomputed from price
                        // and quantity.
                        if (!"224023".equals(getCorpNo())) {
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                        }
                        if (multiQuote) {
                            dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("BoxOriUP_") * dataOut.getDouble("Num1_")));
                        }
                    } else {
                        if (!"224023".equals(getCorpNo())) {
                            dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                        }
                        if (multiQuote) {
                            dataOut.setValue("BoxOriAmount_", Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                        }
                    }
                }
            }

            // The merged dataset, stored lines with the posted changes, is sent to modify in one
            // call.
            ServiceSign svr = TradeServices.TAppTranBG.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }

            // The head warehouse is stored under cwCode whether or not the save succeeded;
            // importLotNo reads it from this buffer.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            this.getResponse().getWriter().print(rm);
        }
    }

    // 修改进货退货单的删除单身操作
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        // Deletes the posted line sequences from the document in the modify buffer and prints a
        // ResultMessage. Sequences not found in the document are skipped.
        JspPageDialog jspPage = new JspPageDialog(this);
        TranBGRecord obj = new TranBGRecord(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.modify")) {
            // 单据编号
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsBG = obj.open(tbNo);

            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (var it : its) {
                    if (dsBG.locate("It_", it)) {
                        // With the part-security menu ordered, the security service is called for
                        // each line before it is removed; isOkElseThrow throws on failure, ending
                        // the request before anything is saved.
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this,
                                            DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BG.name()))
                                    .isOkElseThrow();
                        }
                        dsBG.delete();
                    }
                }
            }

            ResultMessage rm = new ResultMessage();
            // All deletions are saved together by one modify call.
            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage("删除成功！");
            }
            rm.setResult(true);
            this.getResponse().getWriter().print(rm);
        }
        // The response body has already been written, so no page is returned.
        return null;
    }

    // 修改进货退回单子单身
    public IPage modifyBody() {
        // Single-line edit page built from BuildModifyRecord, which loads through
        // TAppTranBG.download and saves through TAppTranBG.modify; the overrides supply script,
        // fields, a pre-save total and help.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBG", "进货退回单");
        header.addLeftMenu("TFrmTranBG.modify", "修改进货退回单");
        header.setPageTitle("修改进货退回单单身");

        ReportOptions report = new ReportOptions(this);
        // Price access has three levels: upHide removes price fields, upReadWrite makes them
        // editable, and any other value shows them read-only.
        TUserUPControl showInUP = report.getShowInUP();
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.BG);

        return new BuildModifyRecord() {

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow ds = search.current();
                jspPage.addScriptFile("js/pur/TFrmTranBG_modifyBody-3.js");
                // The page script receives the package rate, the standard price, the unit-price
                // decimals and the line status of the record being edited.
                jspPage.addScriptCode(html -> {
                    html.println("Application.Rate1_=%s;", ds.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", ds.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.println("page_main(%s);", ds.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical search, DataRow record) {
                if (isOrderMenu) {
                    new DoubleField(search, "原币小数位", "Point1_").setHidden(true);

                    // Point1_ carries the decimal places of the line's currency as a hidden field,
                    // 0 when no currency head is found for Currency_.
                    int point1 = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class,
                            record.getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);

                    search.current().setValue("Point1_", point1);
                }

                new StringField(search, "料品编号", "PartCode_").setReadonly(true);
                new StringField(search, "包装量", "Rate1_").setReadonly(true);
                if (showInUP != TUserUPControl.upHide) {
                    new DoubleField(search, "标准价", "GoodUP_").setReadonly(true);
                }

                AbstractField fdNum = new DoubleField(search, "数量", "Num_").setAutofocus(true)
                        .setOninput("Num_oninput()").setOnclick("this.select()");
                // For the corporation compared here the quantity is editable only with read-write
                // price access.
                if ("131001".equals(TFrmTranBG.this.getCorpNo())) {
                    fdNum.setReadonly(showInUP != TUserUPControl.upReadWrite);
                }
                // Package count is editable only when package-number input is enabled.
                new DoubleField(search, "件数", "Num1_").setOninput("Num1_oninput()")
                        .setOnclick("this.select()").setReadonly(!showNum1);
                if (showInUP != TUserUPControl.upHide) {
                    new DoubleField(search, "单价", "OriUP_").setOninput("OriUP_oninput()").setOnclick("this.select()")
                            .setReadonly(showInUP != TUserUPControl.upReadWrite);
                }
                if (showInUP != TUserUPControl.upHide) {
                    AbstractField discount = new DoubleField(search, "折数", "Discount_").setFormat("0.##")
                            .setOninput("Discount_oninput()");
                    discount.setOnclick("this.select()").setReadonly(showInUP != TUserUPControl.upReadWrite);
                }
                if (showInUP != TUserUPControl.upHide) {
                    new DoubleField(search, "金额", "OriAmount_").setReadonly(true);
                }

                if (multiQuote) {
                    StringField fdUnit1 = new StringField(search, "包装单位", "Unit1_");
                    fdUnit1.setReadonly(true);
                    AbstractField fdBoxOriUP = new DoubleField(search, "包装单价", "BoxOriUP_")
                            .setOninput("BoxOriUP_oninput()").setOnclick("this.select()")
                            .setReadonly(showInUP != TUserUPControl.upReadWrite);
                    AbstractField fdBoxOriAmount = new DoubleField(search, "包装金额", "BoxOriAmount_")
                            .setReadonly(true);
                    // For upHide users the package price and amount stay on the form but hidden.
                    if (showInUP == TUserUPControl.upHide) {
                        fdBoxOriUP.setHidden(true);
                        fdBoxOriAmount.setHidden(true);
                    }
                }

                // The warehouse can only be changed through the stock dialog.
                new StringField(search, "仓别", "CWCode_").setReadonly(true)
                        .setDialog(DialogConfig.showPartStockDialog());
                new StringField(search, "备注", "Remark_");
                new BooleanField(search, "赠品", "IsFree_").setOnclick("IsFree_onclick()");
                new DoubleField(search, "赠品数量", "SpareNum_").setReadonly(true);
                new StringField(search, "采购单号", "PurNo_").setReadonly(true);
                new StringField(search, "采购单序", "PurIt_").setReadonly(true);
                new StringField(search, "供应商出货单号", "SupBCNo_").setReadonly(true);
                new StringField(search, "供应商出货单序", "SupBCIt_").setReadonly(true);
            }

            @Override
            public void beforePost(DataSet dataIn) {
                // Before saving, the head Amount_ becomes the sum of every line's OriAmount_;
                // lines of 10 and -2 give 8.
                double TOriAmount = 0;
                dataIn.first();
                while (dataIn.fetch()) {
                    // 原币金额合计
                    TOriAmount = TOriAmount + dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", TOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                PageHelp.get(toolbar, "TFrmTranBG.modifyBody");
            }
        }.build(jspPage, this, "TFrmTranBG", "TAppTranBG.download", "TAppTranBG.modify");
    }

    // 修改进货退回单子单身下的删除操作
    public IPage contentDeleteBody() throws ServiceExecuteException {
        // Same deletion as deleteBody, but the outcome goes into the modify buffer's msg and the
        // browser is redirected to the edit page instead of receiving a ResultMessage.
        JspPageDialog jspPage = new JspPageDialog(this);
        TranBGRecord obj = new TranBGRecord(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsBG = obj.open(tbNo);

            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (var it : its) {
                    if (dsBG.locate("It_", it)) {
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this,
                                            DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BG.name()))
                                    .isOkElseThrow();
                        }
                        dsBG.delete();
                    }
                }
            }

            if (obj.modify()) {
                buff.setValue("msg", "删除成功！");
            } else {
                buff.setValue("msg", obj.getMessage());
            }
        }
        return new RedirectPage(this, "TFrmTranBG.modify");
    }

    // 进货退回明细新增第一步
    public IPage append() {
        // The user's local inbound warehouse is saved for appendHead, which falls back to the
        // company default when it is blank.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.appendHead")) {
            String localWHCode = Application.getBean(LocalDefaultWHIn.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        // The supplier picker is told to continue at appendHead; proirPage names the list page and
        // selectTitle the heading shown. appendHead later reads the picked supplier code from its
        // own buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "SelectSupInfo")) {
            buff.setValue("selectTarget", "TFrmTranBG.appendHead");
            buff.setValue("proirPage", "TFrmTranBG");
            buff.setValue("selectTitle", "选择供应商");
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    // 新增进货退回明细并进入
    public IPage appendHead() throws SupNotFindException, WorkingException, DataValidateException {
        // Creates the document head for the picked supplier and opens it for editing. Supplier
        // code, local warehouse and cost company are read from the appendHead buffer.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.appendHead");
                MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG")) {
            // 供应商编号
            String supCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            String corpCode = jspPage.getValue(buff, "corpCode");

            // 仓库
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            // An unknown supplier code throws SupNotFindException instead of creating a head.
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));
            // 供应商名称
            String supName = supInfo.getShortName_();
            // 组织新增如表单表头数据
            DataRow head = new DataRow();
            head.setValue("SupName_", supName);
            head.setValue("WHCode_", whCode);
            head.setValue("RecCode_", supCode);
            head.setValue("PayType_", 1);
            head.setValue("TaxRate_", supInfo.getTaxRate_());
            // With the currency menu ordered the supplier's own currency is used; otherwise the
            // company default, so without that menu a new document is always in the default
            // currency.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                head.setValue("Currency_", supInfo.getCurrency_());
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            // The exchange rate is the currency head's latest rate, or 1.0 when the currency has
            // no head record.
            head.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, head.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
            head.setValue("CostCorpNo_", corpCode);
            head.setValue("Tax_", 0);
            head.setValue("RecName_", supName);
            head.setValue("SupCode_", supCode);
            // A new head starts at status 0 with zero amounts and today's date.
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("CashAmount_", 0);
            head.setValue("TOriAmount_", 0);
            head.setValue("Final_", false);
            head.setValue("IsReturn_", false);

            ServiceSign svr = TradeServices.TAppTranBG.append.callLocal(this, head);
            // On failure the message goes into the list page's buffer, since the redirect lands
            // there.
            if (svr.isFail()) {
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBG");
            }

            // 返回单号
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // The new number returned by the append service is passed to the edit page as tbNo.
            return new RedirectPage(this, "TFrmTranBG.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Product picker for adding lines. Supplier and warehouse are read directly from the owner
     * page's buffer through a RedisRecord built with the same key MemoryBuffer uses; prices are
     * hidden for upHide users.
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranBG.selectProduct");
        ReportOptions report = new ReportOptions(this);
        if (report.getShowInUP() == TUserUPControl.upHide) {
            gather.setShowPrice(false);
        }

        RedisRecord buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, this.getUserCode(), gather.getOwnerPage()));
        return gather.exec("SupCode_", buff.getString("supCode"), "CWCode_", buff.getString("cwCode"));
    }

    /**
     * ShoppingForm callback that adds picked products to the document in the modify buffer.
     * Results are reported only through the handler: any message stops before saving, and success
     * sets the line count and the result flag.
     */
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        TranBGRecord obj = new TranBGRecord(this);
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.modify")) {
                String tbNo = buff.getString("tbNo");
                DataSet ds = obj.open(tbNo);
                String cwCode = ds.head().getString("WHCode_");
                String supCode = ds.head().getString("SupCode_");
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                String currency = ds.head().getString("Currency_");
                String defCurrency = currencyRate.getDefaultCurrency(this);
                StringBuilder msg = new StringBuilder();
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

                GetSupProductPrice price = new GetSupProductPrice(this, supCode);
                // All parts are prepared before the loop, so every price lookup below is made for
                // a prepared part.
                items.forEach(item -> price.prepare(item.getPartCode()));
                for (var item : items) {
                    String partCode = item.getPartCode();
                    // A failed product lookup stops the whole batch before anything is saved.
                    ServiceSign svr = TradeServices.TAppTranDA.SelectProduct.callLocal(this,
                            DataRow.of("SupCode_", supCode, "CWCode_", cwCode, "PartCode_", partCode));
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }
                    DataSet dataOut = svr.dataOut();

                    // Lines are matched by part code only; a repeated part adds the picked
                    // quantity to the existing line, 5 plus 3 giving 8, and keeps its price.
                    if (ds.locate("PartCode_", item.getPartCode())) {
                        ds.setValue("Num_", ds.getDouble("Num_") + item.getNum());
                    } else {
                        ds.append();
                        ds.copyRecord(dataOut.current(), new String[] {});

                        // Foreign currency needs a supplier quote in that currency, as in the lot
                        // import; without one a message is collected and the item is skipped.
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            double oriUP = price.of(partCode).orGetCDPrice(currency, 0.0).get();
                            if (oriUP == 0) {
                                msg.append(String.format(
                                        "商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！<br/>",
                                        ds.getString("Desc_") + "," + ds.getString("Spec_"), partCode, currency));
                                continue;
                            }
                            ds.setValue("GoodUP_", oriUP);
                            ds.setValue("OriUP_", oriUP);
                            ds.setValue("Discount_", 1);
                            ds.setValue("BoxOriUP_", price.of(partCode)
                                    .orGetCDPrice(currency, item.getNum(), ds.getString("Unit1_"))
                                    .orElse(oriUP * ds.getDouble("Rate1_")));
                        } else {
                            ds.setValue("OriUP_", price.of(partCode).orGetCDPrice(item.getNum())
                                    .orGetBasePrice().orElse(ds.getDouble("OriUP_")));
                            ds.setValue("BoxOriUP_", price.of(partCode)
                                    .orGetCDPrice(item.getNum(), ds.getString("Unit1_"))
                                    .orElse(ds.getDouble("OriUP_") * ds.getDouble("Rate1_")));
                        }

                        // A positive price given with the picked item overrides the looked-up one
                        // before the discount is computed.
                        if (item.getOriup() > 0) {
                            ds.setValue("OriUP_", item.getOriup());
                        }

                        if (ds.getDouble("OriUP_") == 0 || ds.getDouble("GoodUP_") == 0) {
                            ds.setValue("Discount_", 1);
                        } else {
                            ds.setValue("Discount_", Utils.roundTo(ds.getDouble("OriUP_") / ds.getDouble("GoodUP_"), -2));
                        }

                        // It_ follows the appended row's position.
                        ds.setValue("It_", ds.recNo());
                        if (cwctrl) {
                            ds.setValue("CWCode_", dataOut.getString("CWCode_"));
                        } else {
                            ds.setValue("CWCode_", ds.head().getString("WHCode_"));
                        }
                        // The quantity is the picked amount; the quantity quotes above were
                        // already looked up with it.
                        ds.setValue("Num_", item.getNum());
                        ds.setValue("TBNo_", tbNo);
                        ds.setValue("Final_", false);
                        ds.setValue("SpareNum_", 0);
                        // PartCode_ is taken from the service's Code_ field.
                        ds.setValue("PartCode_", svr.dataOut().getString("Code_"));
                    }

                    // A non-empty remark from the pick replaces the line remark, for new and
                    // existing lines alike.
                    if (!Utils.isEmpty(item.getRemark())) {
                        ds.setValue("Remark_", item.getRemark());
                    }
                    // Package count is quantity over package rate, or the quantity itself when the
                    // rate is zero.
                    ds.setValue("Num1_",
                            ds.getDouble("Rate1_") != 0 ? ds.getDouble("Num_") / ds.getDouble("Rate1_")
                                    : ds.getDouble("Num_"));

                    if (isOrderMenu) {
                        ds.setValue("OriAmount_",
                                currencyRate.formatAmount(this, currency, ds.getDouble("OriUP_") * ds.getDouble("Num_")));
                        if (multiQuote) {
                            ds.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                    ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
                        }
                    } else {
                        ds.setValue("OriAmount_", ds.getDouble("OriUP_") * ds.getDouble("Num_"));
                        if (multiQuote) {
                            ds.setValue("BoxOriAmount_",
                                    Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
                        }
                    }

                }

                // Collected currency messages abort the save, so no line is stored while any item
                // lacks a quote.
                if (!"".equals(msg.toString())) {
                    sh.addMessage(msg.toString());
                    return;
                }

                // Lines are saved with append; its failure message goes to the handler.
                if (!obj.append()) {
                    sh.addMessage(obj.getMessage());
                    return;
                }

                sh.addMessage("添加成功！");
                sh.setNum(ds.size());
                sh.setResult(true);

                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.BG, tbNo, ds.size());
            }
        } catch (Exception e) {
            // Any exception, including one from opening the document, becomes a handler message.
            sh.addMessage(e.getMessage());
        }
    }

    // 将选中的进货单明细加入单身
    public void ABDetailAppendBody() throws IOException {
        // Adds selected purchase-receipt lines to the document in the modify buffer and answers
        // with JSON holding msg and, on success, the line count and the rebuilt menu bar.
        TranBGRecord obj = new TranBGRecord(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.modify")) {
            Map<String, Object> map = new HashMap<>();

            String tbNo_BG = buff.getString("tbNo");
            DataSet dsBG = obj.open(tbNo_BG);
            DataRow headBG = dsBG.head();

            String supCode = headBG.getString("SupCode_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = headBG.getString("Currency_");
            StringBuilder msg = new StringBuilder();
            // Each value is receipt number, line sequence and part code joined by backticks, as
            // built by the checkboxes in selectABToBG.
            String[] products = getRequest().getParameterValues("products");
            // No selection answers with a message before any service call.
            if (Utils.isEmpty(products)) {
                map.put("msg", "没有选择明细记录！");
                this.getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            // Starts empty so the first selection passes the same-order check.
            String oldTbNoDA = "";
            for (var item : products) {
                String tbNoAB = item.split("`")[0];
                String tbNoAB_It = item.split("`")[1];
                String partCode = item.split("`")[2];

                // The receipt detail is fetched again, filtered by the document's supplier as well
                // as the posted number, sequence and part.
                ServiceSign svr = StockServices.TAppTranAB.Search_ABDetail.callLocal(this,
                        DataRow.of("SupCode_", supCode, "TBNo_", tbNoAB, "It_", tbNoAB_It, "PartCode_", partCode));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                DataSet ds2 = svr.dataOut();

                // For the three corporations compared here, lines must share one PurNo_: a
                // selection is refused when its PurNo_ differs from the previous selection's, or
                // when the document cursor is not at its end and no line carries this non-empty
                // PurNo_.
                if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo()) || "224026".equals(getCorpNo())) {
                    if ((!"".equals(oldTbNoDA) && !oldTbNoDA.equals(ds2.getString("PurNo_"))) || (!dsBG.eof() && !"".equals(ds2.getString("PurNo_")) && !dsBG.locate("PurNo_", ds2.getString("PurNo_")))) {
                        map.put("msg", "只允许添加同一进货单内容！");
                        this.getResponse().getWriter().print(new Gson().toJson(map));
                        return;
                    }
                }

                // Each returned row is checked on part, purchase number and purchase sequence; a
                // duplicate appends to the msg in the map and is skipped.
                while (ds2.fetch()) {
                    if (dsBG.locate("PartCode_;PurNo_;PurIt_",
                            new Object[] { ds2.getString("PartCode_"), ds2.getString("PurNo_"), ds2.getString("PurIt_") })) {
                        if (map.get("msg") == null) {
                            map.put("msg", String.format("料号 %s 已经存在，不允许重复。<br/>", ds2.getString("PartCode_")));
                        } else {
                            map.put("msg", String.format(map.get("msg")
                                    + "料号 %s 已经存在，不允许重复。<br/>", ds2.getString("PartCode_")));
                        }
                        continue;
                    }

                    // With the currency menu ordered, a receipt line in another currency is
                    // refused and noted in msg.
                    if (isOrderMenu && !currency.equals(ds2.getString("Currency_"))) {
                        msg.append(String.format("进货单 %s 序 %s 对应币别与当前退回单币别不一致，不允许导入！<br/>", tbNoAB,
                                tbNoAB_It));
                        continue;
                    }

                    dsBG.append();
                    dsBG.copyRecord(ds2.current(), new String[] {});

                    // For those corporations the receipt's ManageNo_ becomes the line remark and
                    // also the head's ManageNo_, so the last added line decides the head value.
                    if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo()) || "224026".equals(getCorpNo())) {
                        dsBG.setValue("Remark_", ds2.getString("ManageNo_"));
                        dsBG.head().setValue("ManageNo_", ds2.getString("ManageNo_"));
                    }

                    // For this corporation the head receiver follows the last added receipt line.
                    if ("184022".equals(this.getCorpNo())) {
                        dsBG.head().setValue("RecCode_", ds2.getString("RecCode_"));
                    }
                }

                // The purchase number of this selection is kept for the next selection's check.
                oldTbNoDA = ds2.getString("PurNo_");
            }

            // Currency messages are reported before duplicate messages; either kind prevents the
            // save.
            if (!"".equals(msg.toString())) {
                map.put("msg", msg.toString());
                this.getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            if (map.get("msg") != null) {
                map.put("msg", map.get("msg"));
                this.getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            // All added lines are saved with one append call.
            if (!obj.append()) {
                map.put("msg", obj.getMessage());
                this.getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            // On success the line count goes to ShoppingImpl and into the JSON answer.
            Application.getBean(this, ShoppingImpl.class).write(TBType.BG, tbNo_BG, dsBG.size());
            map.put("msg", "添加成功！");
            map.put("num", dsBG.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            this.getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    // 从进货单拷贝明细
    public IPage selectABToBG() {
        // 创建自定义页面
        UICustomPage jspPage = new UICustomPage(this);
        // 添加页眉内容
        UIHeader header = jspPage.getHeader();
        // 添加左侧菜单链接
        header.addLeftMenu("TFrmTranBG", "进货退回单");
        // Lists the supplier's purchase-receipt lines for copying into the document being edited.
        header.addLeftMenu("TFrmTranBG.modify", "修改进货退回单");
        header.setPageTitle("从进货单添加明细");
        // 添加页脚内容和确认添加按钮
        UIFooter footer = jspPage.getFooter();
        // 全选
        footer.setCheckAllTargetId("chkPartCode");
        // The footer button hands the checked chkPartCode values, with the AB and BG type names,
        // to the page script.
        footer.addButton("加入单据",
                String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))",
                        TBType.AB.name(), TBType.BG.name()));
        // 在工具栏添加左侧帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("进货退回单从进货单导入");
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranBG.selectABToBG")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmTranBG.modify")) {
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                });
                // 开始组织querry查询框架
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranBG.selectABToBG").buffer(buff1).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectABToBG_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(
                        new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "searchText").autofocus(true)));

                // The supplier comes from the modify buffer; its short name fills the read-only
                // field and is also stored in this page's buffer.
                String supCode = jspPage.getValue(buff2, "supCode");
                // 定义缓存集合
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                search.addBlock(formStyle.getString("出货供应商", "SupName").readonly(true));
                search.dataRow().setValue("SupName", supName);
                buff1.setValue("SupName", supName);
                search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                        .patten("\\d{4}-\\d{2}-\\d{2}"));
                // The date range defaults to the first and last day of the current month before
                // readAll reads the request.
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
                search.addBlock(formStyle.getString("单据编号", "tbNo_AB"));
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // 单据编号
                String tbNo_AB = search.dataRow().getString("tbNo_AB");
                // 日期范围
                String dateFrom = search.dataRow().getString("TBDate_From");
                String dateTo = search.dataRow().getString("TBDate_To");
                jspPage.add("supCode", supCode);
                // When only one date is filled, the lengths differ and the search stops with a
                // message; two filled dates or two empty ones pass.
                if (dateFrom.length() != dateTo.length()) {
                    jspPage.setMessage("请输入起始日期或截止日期！");
                    return jspPage;
                }
                // 组织查询条件
                DataRow head = new DataRow();
                // Only non-empty filters are sent; the supplier code and the search text are
                // always included.
                if (!"".equals(dateFrom)) {
                    head.setValue("TBDate_From", dateFrom);
                }
                if (!"".equals(dateTo)) {
                    head.setValue("TBDate_To", dateTo);
                }
                if (!"".equals(tbNo_AB)) {
                    head.setValue("TBNo_", tbNo_AB);
                }
                head.setValue("SupCode_", supCode);
                head.setValue("SearchText_", search.dataRow().getString("searchText"));
                // 调用后台获取当前供应商的进货单明细
                ServiceSign svr = StockServices.TAppTranAB.Search_ABDetail.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                ReportOptions report = new ReportOptions(this);
                // 手机端应用chunk，电脑端应用grid
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);

                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                    VuiBlock2101 blockSelect = new VuiBlock2101(chunk);
                    // The checkbox value format matches what ABDetailAppendBody splits: receipt
                    // number, sequence and part code.
                    blockSelect.slot0(chunkStyle.getCheckboxIt("chkPartCode", () -> {
                        return String.format("%s`%s`%s", dataOut.getString("TBNo_"), dataOut.getString("It_"), dataOut.getString("PartCode_"));
                    }));
                    blockSelect.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());

                    VuiBlock3201 blockNo = new VuiBlock3201(chunk);
                    blockNo.slot0(chunkStyle2.getCustomString("进货单号", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                    blockNo.slot1(chunkStyle.getString2("单序", "It_"));
                    blockNo.slot2(chunkStyle.getString2("单位", "Unit_"));

                    VuiBlock3201 blockNum = new VuiBlock3201(chunk);
                    blockNum.slot0(chunkStyle.getNumber("数量", "Num_"));

                    // Price blocks appear only for users who may see prices; for the corporation
                    // compared here the delivery unit goes in its own row or beside the quantity
                    // depending on that setting.
                    if (report.getShowInUP() != TUserUPControl.upHide) {
                        blockNum.slot1(chunkStyle.getNumber("标准价", "GoodUP_"));
                        blockNum.slot2(chunkStyle.getNumber("折数", "Discount_"));

                        VuiBlock2201 blockUP = new VuiBlock2201(chunk);
                        blockUP.slot0(chunkStyle.getNumber("单价", "OriUP_"));
                        blockUP.slot1(chunkStyle.getNumber("金额", "OriAmount_"));
                        blockUP.ratio(1, 2);

                        if ("184022".equals(this.getCorpNo())) {
                            VuiBlock1101 blockRecName = new VuiBlock1101(chunk);
                            blockRecName.slot0(chunkStyle.getRowString2("发货单位", "RecName_"));
                        }
                    } else {
                        if ("184022".equals(this.getCorpNo())) {
                            blockNum.slot1(chunkStyle.getRowString2("发货单位", "RecName_"));
                            blockNum.ratio(1, 2, 0);
                        }
                    }

                    VuiBlock3201 blockPurNo = new VuiBlock3201(chunk);
                    blockPurNo.slot0(chunkStyle2.getCustomString("采购单号", "PurNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "PurNo_")));
                    blockPurNo.slot1(chunkStyle.getString2("采购单管理编号", "BManageNo"));
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    AbstractField select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
                    select.setField("selectField");
                    select.createText((record, html) -> {
                        html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>", record.getString("TBNo_"), record.getString("It_"), record.getString("PartCode_"));
                    });
                    new ItField(grid);
                    new TBLinkField(grid, "进货单号", "TBNo_");
                    new TBLinkField(grid, "采购单号", "PurNo_");
                    AbstractField col2 = new StringField(grid, "单序", "It_", 3).setAlign("center");
                    new StringField(grid, "采购单管理编号", "BManageNo", 5);
                    if ("184022".equals(this.getCorpNo())) {
                        new StringField(grid, "发货单位", "RecName_", 4);
                    }
                    AbstractField col10 = new StringField(grid, "商品编号", "PartCode_", 6);
                    new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
                    new StringField(grid, "单位", "Unit_", 3);

                    new DoubleField(grid, "数量", "Num_", 4);
                    if (report.getShowInUP() != TUserUPControl.upHide) {
                        new DoubleField(grid, "标准价", "GoodUP_", 4);
                        new DoubleField(grid, "折数", "Discount_", 4);
                        new DoubleField(grid, "单价", "OriUP_", 4);
                        new DoubleField(grid, "金额", "OriAmount_", 4);
                    }

                    List<AbstractField> items = new ArrayList<>();
                    items.add(col10);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // The part-code column is adjustable in the saved TFrmTranBG.selectABToBG
                    // layout, the key that setCustomGridByAB edits.
                    gcm.loadFromMongo("TFrmTranBG.selectABToBG", items, true);
                }
            }

            if (!this.getClient().isPhone()) {
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setName("表格自定义").setSite("TFrmTranBG.setCustomGridByAB");
            }

            return jspPage;
        }
    }

    // 临时优惠
    public IPage tempPreferential() throws DataValidateException {
        // Adds a negative discount line to the document in the modify buffer. The first visit only
        // shows the form; a submit, marked by a non-empty opera, validates amount and reason,
        // records a coupon and saves the document with the new line.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBG", "进货退回单");
        header.addLeftMenu("TFrmTranBG.modify", "修改进货退回单");
        header.setPageTitle("临时优惠");
        // 在工具栏添加帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("此项用于整体优惠，常用于去除零头。");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranBG.modify")) {

            // Without the AllowBCCouponInput option the user is sent back to the edit page with an
            // explanation.
            if (!AllowBCCouponInput.isOn(this)) {
                buff.setValue("msg", "对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！");
                return new RedirectPage(this, "TFrmTranBG.modify");
            }

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranBG.tempPreferential");
            search.setId("append");

            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws when the buffer holds no document number.
            DataValidateException.stopRun("找不到您要的单据编号，请确认是否存在！", "".equals(tbNo));

            ServiceSign svr1 = TradeServices.TAppTranBG.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataSet dsBG = svr1.dataOut();
            DataRow record = svr1.dataOut().head();
            search.setRecord(record);

            // The coupon input service is called for the product code {03}, the same code the
            // discount line receives; a failure stops the page.
            ServiceSign svr2 = PdmServices.TAppCoupon.InputCoupon.callLocal(this, DataRow.of("ProductCode", "{03}"));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            new DoubleField(search, "当前金额", "TOriAmount_").setReadonly(true);
            StringField fdPreferential = new StringField(search, "优惠减扣", "preferentialAmount");
            StringField fdSubject = new StringField(search, "优惠原因", "subject");
            fdSubject.setDialog("showTempPrefererntialDialog");
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", search.getId()));

            String subject = fdSubject.getString();
            // A non-numeric entry becomes 0 and is then rejected as an invalid amount.
            double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0.0);

            // Without opera the request is a first visit, so only the form is shown.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            if (amount == 0) {
                jspPage.setMessage("请输入正确的金额！");
                return jspPage;
            }

            if ("".equals(subject)) {
                jspPage.setMessage("请填写优惠原因！");
                return jspPage;
            }

            ServiceSign svr3 = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject));
            if (svr3.isFail()) {
                return jspPage.setMessage(svr3.message());
            }

            // The discount is a one-unit line whose price, standard price and amount are all the
            // negated entry; entering 0.6 gives -0.6 and lowers the document total by 0.6.
            dsBG.append();
            dsBG.setValue("It_", dsBG.recNo());
            dsBG.setValue("PartCode_", "{03}");
            dsBG.setValue("Desc_", "减：优惠金额");
            dsBG.setValue("Spec_", "");
            dsBG.setValue("Unit_", "元");
            dsBG.setValue("Num_", 1);
            dsBG.setValue("SpareNum_", 0);
            dsBG.setValue("LastUP_", 0);
            dsBG.setValue("GoodUP_", -amount);
            dsBG.setValue("Discount_", 1);
            dsBG.setValue("OriUP_", -amount);
            dsBG.setValue("OriAmount_", -amount);
            dsBG.setValue("UPControl_", -3);
            dsBG.setValue("Remark_", subject); //优惠原因
            dsBG.setValue("CWCode_", dsBG.head().getString("WHCode_"));
            dsBG.setValue("Rate1_", 1);
            dsBG.setValue("Num1_", 1);
            dsBG.setValue("Final_", false);

            // OriAmount_ is summed over all lines including the new one; the head is refreshed
            // from the loaded head and then given this total before saving.
            SumRecord sum = new SumRecord(dsBG);
            sum.addField("OriAmount_").run();
            dsBG.head().copyValues(record);
            dsBG.head().setValue("OriAmount_", sum.getDouble("OriAmount_"));

            ServiceSign svr4 = TradeServices.TAppTranBG.modify.callLocal(this, dsBG);
            if (svr4.isFail()) {
                jspPage.setMessage(svr4.message());
                return jspPage;
            }

            return new RedirectPage(this, "TFrmTranBG.modify");
        }
    }

    /**
     * Copies the lines of another document, named by copyTBNo and opened through TranAGRecord,
     * into the document in the modify buffer. Nothing is saved if any part already exists or lacks
     * a foreign-currency quote.
     */
    public IPage pasteAGDetailToBody() throws WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        TranBGRecord objBG = new TranBGRecord(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.modify")) {
            try (TranAGRecord objAG = new TranAGRecord(this)) {
                String copyTBNo = getRequest().getParameter("copyTBNo");
                String tbNo_BG = jspPage.getValue(buff, "tbNo");
                // 查询要复制的单据明细
                DataSet dsCopy = objAG.open(copyTBNo);
                DataSet dsBG = objBG.open(tbNo_BG);
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                String currency = dsBG.head().getString("Currency_");
                String supCode = dsBG.head().getString("SupCode_");
                String defCurrency = currencyRate.getDefaultCurrency(this);

                GetSupProductPrice price = new GetSupProductPrice(this, supCode);
                dsCopy.forEach(row -> price.prepare(row.getString("PartCode_")));

                StringBuilder msg = new StringBuilder();
                StringBuilder msg2 = new StringBuilder();
                dsCopy.first();
                while (dsCopy.fetch()) {
                    // A part already in the document is not copied; its name and spec are
                    // collected for the message.
                    if (dsBG.locate("PartCode_", dsCopy.getString("PartCode_"))) {
                        String descSpec = dsCopy.getString("Desc_");
                        if (!"".equals(dsCopy.getString("Spec_"))) {
                            descSpec = descSpec + "," + dsCopy.getString("Spec_");
                        }
                        msg.append(String.format("品名规格【%s】已经存在于本单据中<br/>", descSpec));
                    } else {
                        dsBG.append();
                        dsBG.copyRecord(dsCopy.current(), new String[] {});

                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            // Foreign currency uses the supplier quote for the copied quantity; in
                            // the default currency the copied prices are kept as they are.
                            double oriUP = price.of(dsBG.getString("PartCode_")).orGetCDPrice(currency, dsBG.getDouble("Num_")).get();
                            if (oriUP == 0) {
                                msg2.append(String.format(
                                        "商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！<br/>",
                                        dsBG.getString("Desc_") + "," + dsBG.getString("Spec_"),
                                        dsBG.getString("PartCode_"), currency));
                                continue;
                            }
                            dsBG.setValue("GoodUP_", oriUP);
                            dsBG.setValue("OriUP_", oriUP);
                            dsBG.setValue("Discount_", 1);
                        }
                    }
                }

                // Missing-quote messages are reported before duplicate messages; either kind
                // prevents the save.
                if (!"".equals(msg2.toString())) {
                    buff.setValue("msg", msg2.toString());
                    return new RedirectPage(this, "TFrmTranBG.modify");
                }

                if (!"".equals(msg.toString())) {
                    buff.setValue("msg", msg.toString());
                    return new RedirectPage(this, "TFrmTranBG.modify");
                }

                if (!objBG.modify()) {
                    buff.setValue("msg", objBG.getMessage());
                    return new RedirectPage(this, "TFrmTranBG.modify");
                }

                buff.setValue("msg", "添加成功！");
                // After a successful copy the stored copy record is cleared from the buffer.
                buff.setValue("CopyAGToBG_Record", null);
            }
        }
        return new RedirectPage(this, "TFrmTranBG.modify");
    }

    // 更新单身单价
    public IPage updateOriUP() throws PartNotFindException, SupNotFindException, WorkingException, DataValidateException {
        // Re-prices the document in the modify buffer from current supplier quotes and saves it.
        // Lines with a purchase number keep their price, but every line gets its discount and
        // amount recomputed.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.modify")) {
            ServiceSign svr1 = TradeServices.TAppTranBG.download.callLocal(this, DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranBG.modify");
            }

            DataRow head = svr1.dataOut().head();
            DataSet dataOut = svr1.dataOut();
            String supCode = head.getString("SupCode_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            BatchGetPDPrice batcGetPDPrice = new BatchGetPDPrice(this, supCode);
            // Both price sources are prepared for every part before the loop.
            dataOut.forEach(row -> {
                price.prepare(row.getString("PartCode_"));
                batcGetPDPrice.prepare(row.getString("PartCode_"));
            });

            dataOut.first();
            for (DataRow ds : dataOut) {
                String partCode = ds.getString("PartCode_");
                double oriUP = ds.getDouble("OriUP_");

                // Only lines without a purchase number are re-priced.
                if ("".equals(ds.getString("PurNo_"))) {
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        oriUP = price.of(partCode).orGetCDPrice(currency, ds.getDouble("Num_")).get();
                        // A missing foreign quote leaves the stored price, which the discount and
                        // amount below then use.
                        if (oriUP != 0) {
                            ds.setValue("OriUP_", oriUP);
                            ds.setValue("GoodUP_", oriUP);
                        }

                        if (multiQuote) {
                            ds.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_")).get());
                        }
                    } else {
                        // In the default currency the price falls back from a quantity quote to
                        // the base price and then to the current price; the standard price becomes
                        // the supplier's good price.
                        oriUP = price.of(partCode).orGetCDPrice(ds.getDouble("Num_")).orGetBasePrice().orElse(ds.getDouble("OriUP_"));
                        ds.setValue("OriUP_", oriUP);
                        ds.setValue("GoodUP_", price.of(partCode).getGoodPrice());

                        if (multiQuote) {
                            ds.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(ds.getDouble("Num_"), ds.getString("Unit1_")).orGetBasePrice().orElse(ds.getDouble("BoxOriUP_")));
                        }
                    }

                    // For the corporation compared here a price still zero is taken from
                    // BatchGetPDPrice, with the current price passed as its fallback.
                    if (oriUP == 0 && "131001".equals(getCorpNo())) {
                        oriUP = batcGetPDPrice.getPDPrice(partCode, ds.getDouble("Num_"), ds.getDouble("OriUP_")).get();
                        ds.setValue("OriUP_", oriUP);
                        ds.setValue("GoodUP_", price.of(partCode).getGoodPrice());
                    }
                }

                // The discount is computed from the price now stored on the line, whichever branch
                // set it.
                oriUP = ds.getDouble("OriUP_");
                if (oriUP == 0 || ds.getDouble("GoodUP_") == 0) {
                    ds.setValue("Discount_", 1);
                } else {
                    ds.setValue("Discount_", Utils.roundTo(oriUP / ds.getDouble("GoodUP_"), -2));
                }

                // The amount covers only charged units: 10 units with 2 spare at 3.0 give (10 - 2)
                // x 3.0 = 24.
                double num = ds.getDouble("Num_");
                double spareNum = ds.getDouble("SpareNum_");
                double oriAmount;
                if (isOrderMenu) {
                    oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);
                } else {
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                }
                ds.setValue("OriAmount_", oriAmount);
            }

            // One modify call saves all lines; its outcome becomes the edit page message.
            ServiceSign svr2 = TradeServices.TAppTranBG.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "单价更新成功！");
            }
            return new RedirectPage(this, "TFrmTranBG.modify");
        }
    }

    /**
     * Column customisation for the list grid; the owner page key is the one execute passes to
     * GridColumnsManager.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("TFrmTranBG", "进货退回单");
        page.setOwnerPage("TFrmTranBG");
        page.setAction("TFrmTranBG.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Column customisation keyed to the edit page.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("TFrmTranBG", "进货退回单");
        page.addMenuPath("TFrmTranBG.modify", "修改进货退回单");
        page.setOwnerPage("TFrmTranBG.modify");
        page.setAction("TFrmTranBG.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Column customisation keyed to the receipt-line picker, the same key selectABToBG loads.
     */
    public IPage setCustomGridByAB() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("TFrmTranBG", "进货退回单");
        page.addMenuPath("TFrmTranBG.modify", "修改进货退回单");
        page.addMenuPath("TFrmTranBG.selectABToBG", "从进货单添加");
        page.setOwnerPage("TFrmTranBG.selectABToBG");
        page.setAction("TFrmTranBG.setCustomGridByAB");
        page.call();
        return page;
    }

    // 发送打印
    public IPage sendPrint() {
        // Hands a print job to FrmSendPrint through its buffer. A document at status 0 is
        // printable only when report security is off and the BG draft-print option allows it;
        // otherwise the user returns to the edit page with a message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {

            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranBG.modify?tbNo=%s", tbNo);
            if ("0".equals(status)) {
                // 未确认状态，需要获取单据设置的未生效单据是否允许打印
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.modify")) {
                    // Report security blocks draft printing outright, before the per-type option
                    // is consulted.
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    } else {
                        LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                        svr.dataIn().head().setValue("TB_", TBType.BG.name());
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BG.name());
            buff.setValue("tableName", "TranA2H");
            buff.setValue("lastUrl", url);
            // The print parameters are stored as a JSON string; one key is named by the
            // printClassName parameter itself and holds the type parameter.
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 进货退回单防伪码扫描
    public IPage securityCode() {
        // Security-code scanning page for one document line. Document, sequence, part, warehouse,
        // status and scan direction come from its buffer; the form posts to securityGoods, and the
        // messages and sound flags set there are used once.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品防伪码扫描");

        UIFooter footer = jspPage.getFooter();
        if (!this.getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("扫描：通过扫描增加防伪码");
            help.addLine("退回：通过扫描减少防伪码");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranBG.securityCode")) {
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");
            String status = jspPage.getValue(buff, "status");
            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                html.println("page_init('%s');", num);
                html.println("clearNearHidden();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });

            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("TFrmTranBG.securityGoods");
            form.setCssClass("search security-code-search");
            form.setId("form1");
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");
            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);
            new UITextBox(form).setType("hidden").setName("cwCode").setValue(cwCode);
            StringField col1 = new StringField(form, "防伪码", "SecurityCode_");
            col1.setOnclick("this.select()");

            form.current().setValue(col1.getField(), jspPage.getValue(buff, "SecurityCode_"));
            StringField col2 = new StringField(form, "扫描", "num1");
            col2.setHtmType("radio").setValue("1");
            StringField col3 = new StringField(form, "退回", "num2");
            col3.setHtmType("radio").setValue("-1");

            // status must be numeric; at 1 the code field is read-only, the direction radios are
            // disabled and no delete links are built.
            if (Integer.parseInt(status) == 1) {
                col1.setReadonly(true);
                jspPage.addScriptCode(html -> {
                    html.println("$('[name=num]').attr('disabled','disabled');");
                    html.println("$('[name=SecurityCode_]').val('');");
                });
            }

            // Lists the codes already scanned onto this line, sorted.
            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("It_", it);
            svr.dataIn().head().setValue("Sort_", true);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            new ButtonField(form.getButtons(), "确定", "submit", "search").setHidden(true);
            // The count field and grid appear only when at least one code has been scanned.
            if (!dataOut.eof()) {
                AbstractField fdCol = new StringField(form, "已扫笔数", "total");
                fdCol.setReadonly(true);
                form.current().setValue(fdCol.getField(), dataOut.size());

                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                ItField col0 = new ItField(grid);
                DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
                col4.setShortName("");
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);
                StringField col6 = new StringField(grid, "防伪码", "SecurityCode_", 6);
                StringField col7 = new StringField(grid, "退回单号", "TBNo_", 6);
                StringField col8 = new StringField(grid, "单序", "It_", 3);

                OperaField opera = null;
                if (Integer.parseInt(status) != 1) {
                    opera = new OperaField(grid);
                    opera.setValue("删除").setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranBG.deleteSecurityBG");
                        url.putParam("securityCode", record.getString("SecurityCode_"));
                    });
                }

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(col0, col4, opera);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }
            }

            // Only at status 0 can codes be picked from stock through selectSecurityCode.
            if ("0".equals(status)) {
                // 选择可退回的防伪码
                UrlRecord url1 = new UrlRecord();
                url1.setSite("TFrmTranBG.selectSecurityCode").putParam("tbNo", tbNo).putParam("it", it)
                        .putParam("partCode", partCode).putParam("cwCode", cwCode);
                footer.addButton("选择", url1.getUrl());
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // warn and success are one-shot flags: each queues its sound once and is then reset.
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> {
                    html.print("playWarnVoice();");
                });
                buff.setValue("warn", false);
            }

            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> {
                    html.print("playSuccessVoice();");
                });
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    /**
     * Picker for stock security codes of the scanned part in the scanned warehouse, limited to
     * Status_ 1; the checked codes post to addSecurityCode.
     */
    public IPage selectSecurityCode() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBG.securityCode", "防伪码扫描");
        header.setPageTitle("选择防伪码");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择当前扫描商品在库防伪码导入");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranBG.selectSecurityCode")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });

            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBG.selectSecurityCode").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectSecurityCode_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("防伪码", "SecurityCode_")));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 查询商品防伪码
            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.search.id());
            DataRow headIn = svr.dataIn().head();
            headIn.copyValues(search.dataRow());
            headIn.setValue("Status_", 1);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("CWCode_", cwCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("TFrmTranBG.addSecurityCode");
            footer.addButton("添加", String.format("javascript:submitForm('%s')", acForm.getId()));

            if (this.getClient().isPhone()) {
                footer.addButton("返回", "TFrmTranBG.securityCode");
            }

            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            StringField fdSelect = new StringField(grid, "选择", "checkbox", 2);
            fdSelect.createText((record, html) -> {
                // Each value is code, document number and sequence joined by backticks, matching
                // what addSecurityCode splits.
                html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                        record.getString("SecurityCode_"), tbNo, it);
            }).setAlign("center");

            ItField col0 = new ItField(grid);

            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "单位", "Unit_", 3);
            StringField col3 = new StringField(grid, "防伪码", "SecurityCode_", 5);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, col0, col1);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 将选中的防伪码加入进货退回单
    public IPage addSecurityCode() {
        // Adds each picked code to the document line. Codes are sent one by one, so a failure
        // stops the loop with earlier codes already added; success is reported on the scanning
        // page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranBG.selectSecurityCode");
             MemoryBuffer buffScan = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                     "TFrmTranBG.securityCode")) {
            // 格式：防伪码`单号`单序
            String[] codes = getRequest().getParameterValues("checkBoxName");
            if (codes == null || codes.length == 0) {
                buff.setValue("msg", "请选择要添加的防伪码");
                return new RedirectPage(this, "TFrmTranBG.selectSecurityCode");
            }
            for (var code : codes) {
                String[] arr = code.split("`");
                ServiceSign svr = TradeServices.TAppTranBG.securityBG.callLocal(this, DataRow.of(
                        "SecurityCode_", arr[0],
                        "BGNo_", arr[1],
                        "BGIt_", arr[2]
                ));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranBG.selectSecurityCode");
                }
            }
            buffScan.setValue("msg", "添加成功");
        }
        return new RedirectPage(this, "TFrmTranBG.securityCode");
    }

    // 进货退回单防伪码与商品的增减
    public IPage securityGoods() {
        // Applies one scan from the securityCode form and redirects back to it with a message and
        // a sound flag.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranBG.securityCode")) {

            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String bGNo = jspPage.getValue(buff, "tbNo");
            String bGIt = jspPage.getValue(buff, "it");
            int num = Integer.parseInt(jspPage.getValue(buff, "num"));

            // A scanned link is reduced to its c query parameter.
            if (securityCode.startsWith("http")) {
                // 扫描内容为链接时取参数中的防伪码
                securityCode = TotalSecurityEntity.getQueryParams(securityCode).get("c");
            }

            DataRow headIn = DataRow.of("SecurityCode_", securityCode);
            ServiceSign svr;
            // A positive num adds the code to the document line; zero or negative removes it,
            // without sending document or sequence.
            if (num > 0) {
                headIn.setValue("BGNo_", bGNo);
                headIn.setValue("BGIt_", bGIt);
                svr = TradeServices.TAppTranBG.securityBG.callLocal(this, headIn);
            } else {
                svr = TradeServices.TAppTranBG.deleteSecurityBG.callLocal(this, headIn);
            }

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
                return new RedirectPage(this, "TFrmTranBG.securityCode");
            }

            if (num > 0) {
                // After an add, the service's BGIt_ becomes the sequence shown next.
                bGIt = svr.dataOut().head().getString("BGIt_");
            }
            buff.setValue("msg", "扫描成功！");
            buff.setValue("success", true);
            return new RedirectPage(this, "TFrmTranBG.securityCode").put("tbNo", bGNo).put("it", bGIt);
        }
    }

    /**
     * Removes the one code from the delete link in the scan grid; a failure also raises the
     * warning flag.
     */
    public IPage deleteSecurityBG() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBG.securityCode")) {
            String securityCode = getRequest().getParameter("securityCode");
            LocalService svr = new LocalService(this, TradeServices.TAppTranBG.deleteSecurityBG.id());
            if (!svr.exec("SecurityCode_", securityCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "TFrmTranBG.securityCode");
        }
    }

    /**
     * Named actions are dispatched through callDefault of the parent form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
