package site.obvoro.trade.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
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
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableLotNoCanModify;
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
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.BatchGetPDPrice;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.qcManage.form.FrmTranQC;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.BarcodeScan;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.TradeTools;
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
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormSearch;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.stock.lotNo.LotNo_AB;
import site.obvoro.trade.report.TranABCustomReport;
import site.obvoro.trade.report.TranABReport;

/**
 * Spring bean with prototype scope, so each lookup gets a fresh instance and the only field is the
 * injected converter below. Implementing ShoppingForm lets the shopping cart call appendBody to
 * push products into the receipt held in the modify buffer.
 */
@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-10")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    /**
     * Injected currency helper with two uses here. formatAmount rounds a computed amount by the
     * receipt currency's rules when the currency-rate menu is ordered. getDefaultCurrency names
     * the home currency that every foreign-currency branch compares the receipt currency against.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the receipt list page. A search form keeps its values in the user's TFrmTranAB
     * buffer, and the AB search service is called with them. The results show as cards on phones
     * or as a configurable grid elsewhere, followed by totals for amount, quantity and tax and by
     * export links when the user has output permission. The same buffer carries failure messages
     * from appendHead and importFromCsm, which are shown here once.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("进货单");

        // Permission record for purchase.stock.in; only its isOutput flag is used below, to decide
        // whether the two export links are offered.
        PassportRecord ps = new PassportRecord(this, "purchase.stock.in");
        // ReportOptions supplies the user's price visibility. Any level other than upHide lets the
        // amount and cash columns and the amount total appear.
        ReportOptions report = new ReportOptions(this);

        UIFooter footer = jspPage.getFooter();
        // The add button starts the supplier selection flow in appendStep1 rather than opening an
        // empty receipt.
        footer.addButton("增加单据", "TFrmTranAB.appendStep1");

        // Buffer keyed by user code and the simple class name TFrmTranAB. The search form is bound
        // to it, and appendHead and importFromCsm write their messages under msg in this same key
        // so they surface on this list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAB.class.getSimpleName())) {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
                html.println("setFocusSelect('TBNo_');");
            });

            // 检索表单
            DataRow dataRow = new DataRow();
            // Default criteria before saved config or request values are applied: the AB* number
            // pattern in both the free-text and number fields, a date range of today only, Status_
            // set to -2 and passed to the service as is, and a cap of 500 records.
            dataRow.setValue("SearchText_", "AB*");
            dataRow.setValue("TBNo_", "AB*");
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);
            // The form is bound to the user buffer and to the default row; strict(false) and the
            // action name are handed to VuiForm unchanged.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            // 设置提交至可指定的页面
            search.action("TFrmTranAB");
            // Phones start with the hidden-by-default display mode and the plain template id.
            // Other clients switch to the selectable mode and a template id ending in _pc, so the
            // two layouts are looked up under different ids.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            search.addBlock(style.getString("进货单号", "TBNo_")).display(display);
            // The date range is forced visible on every device and checked against a four-two-two
            // digit date pattern such as 2024-01-31.
            search.addBlock(style.getDateRange("日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}"))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getCodeName("供应商名称", "SupCode_",
                    new String[]{DialogConfig.showSupDialog()})).display(display);
            // 是否允许查看制单人员与更新人员条件
            boolean showAllCus = ShowAllCus.isOn(this);
            // The creator and updater filters are only offered when ShowAllCus is on for this
            // user; otherwise no user filter appears.
            if (showAllCus) {
                search.addBlock(style.getCodeName("制单人员", "AppUser_",
                        new String[]{DialogConfig.showUserDialog()})).display(display);
                search.addBlock(style.getCodeName("更新人员", "UpdateUser_",
                        new String[]{DialogConfig.showUserDialog()})).display(display);
            }
            // The status selector comes from StatusField. When workflow is enabled for AB, the map
            // gains the key 2 labelled as sign-off status, so receipts in that state can be
            // searched.
            SsrBlock statusMap = search.addBlock(StatusField.get("Status_"));
            // getHeadOutElseThrow turns a failed options call into an exception, so the page fails
            // instead of silently treating workflow as off.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.AB.name())).getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                statusMap.toMap("2", "签核状态");
            }
            search.addBlock(style.getString("采购单号", "PurNo_")).display(display);
            search.addBlock(style.getString("销售单号", "SupBCNo_")).display(display);
            search.loadConfig(this);
            // Saved config is loaded first and the request values submitted with the submit
            // parameter are read last, so a submitted search replaces the defaults set above.
            search.readAll(this.getRequest(), "submit");

            // 读取数据
            ServiceSign svr = StockServices.TAppTranAB.search.callLocal(this, search.dataRow());
            // A failed search shows only its message, with no grid, toolbar totals or export
            // links.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Prices count as visible for every permission level except upHide.
            boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;
            // Phone layout: chunks bound to dataOut, where each VuiBlock places styled values into
            // numbered slots of one card per row.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The URL lambda runs while each row renders, so dataOut's current row supplies
                // the TBNo_ in that card's link to modify.
                block1.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAB.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("供应商", "SupName_").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }));
                block11.slot1(chunkStyle.getString2("入库日期", "TBDate_"));
                block11.slot2(chunkStyle.getString2("印数", "PrintTimes_"));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getNumber("税金", "Tax_"));
                // With prices visible, the second block carries tax, amount and cash payment, and
                // the two users move to a third block with a 1:2 width ratio. Without prices, the
                // users take those slots, so tax is the only money value on the card.
                if (showInUP) {
                    block2.slot1(chunkStyle.getNumber("金额", "TOriAmount_"));
                    block2.slot2(chunkStyle.getNumber("现金付款", "CashAmount_"));

                    VuiBlock2201 block3 = new VuiBlock2201(chunk);
                    block3.slot0(chunkStyle2.getUserField("建档人员", "AppUser_", "AppName"));
                    block3.slot1(chunkStyle2.getUserField("更新人员", "UpdateUser_", "UpdateName"));
                    block3.ratio(1, 2);
                } else {
                    block2.slot1(chunkStyle2.getUserField("建档人员", "AppUser_", "AppName"));
                    block2.slot2(chunkStyle2.getUserField("更新人员", "UpdateUser_", "UpdateName"));
                }
            } else {
                // Desktop grid. The number column links to modify with the row's TBNo_, and the
                // columns from col7 onward are optional ones managed by GridColumnsManager.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // The short name is set empty, so on narrow layouts the number column shows
                // without a caption.
                AbstractField col1 = new TBNoField(grid, "进货单号", "TBNo_", "Status_").setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmTranAB.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, "入库日期", "TBDate_");
                new SupField(grid, "供应商", "SupCode_", "SupName_");
                if (showInUP) {
                    new DoubleField(grid, "金额", "TOriAmount_", 4);
                    new DoubleField(grid, "现金付款", "CashAmount_", 4);
                }
                new DoubleField(grid, "税金", "Tax_", 4);
                new StringField(grid, "送货单号", "SupBCNo_", 6);
                new StringField(grid, "印数", "PrintTimes_", 3).setAlign("center");
                DateTimeField col7 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
                AbstractField col9 = new StringField(grid, "管理编号", "ManageNo_", 4);
                DoubleField col10 = new DoubleField(grid, "合计数量", "SumNum_", 4);
                AbstractField col12 = new StringField(grid, "仓别", "WHCode_", 4).setAlign("center");
                UserField col13 = new UserField(grid, "建档人员", "AppUser_", "AppName");
                UserField col14 = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName");
                // 备注
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_");
                // 签核进度
                AbstractGridLine line3 = grid.getLine(2);
                new StringField(line3, "", "blank");
                new StringField(line3, "签核进度", "CheckRecord");
                // 自定表格
                List<AbstractField> items = new ArrayList<>();
                // Only these six columns are passed to the column manager as optional. Number,
                // date, supplier, amounts, tax, delivery number and print count are always built.
                items.add(col7);
                items.add(col9);
                items.add(col10);
                items.add(col12);
                items.add(col13);
                items.add(col14);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The layout is loaded from Mongo under the key TFrmTranAB, which is the owner
                // page that setExecuteCustomGrid configures. The third argument tells the manager
                // whether the search returned any rows.
                gcm.loadFromMongo(TFrmTranAB.class.getSimpleName(), items, grid.dataSet().size() > 0);
                // Before a sub-line renders it is hidden when its text is empty. A line whose
                // field list mentions Remark_ is judged by the remark; any other line is judged by
                // CheckRecord.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });
                // Column spans are set after the manager has shaped the master line, so they
                // follow the user's visible columns. For example, with 12 master fields the remark
                // cell spans 11 beside its blank cell, and the check-record cell spans 12.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line3.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // Totals cover every returned row, not just the grid page on screen. first() rewinds
            // the cursor before fetch walks it. Example: rows with TOriAmount_ 100 and 50 give
            // totalToriAmount 150.
            double totalToriAmount = 0, totalNum = 0, totalTax = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalToriAmount += dataOut.getDouble("TOriAmount_");
                totalNum += dataOut.getDouble("SumNum_");
                totalTax += dataOut.getDouble("Tax_");
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("进货单可用于库存不足时补充库存。");
            help.addLine("点击单号可进行单据维护。");

            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl()
                    .setName("采购订单")
                    .setSite("TFrmTranDA");
            if (!getClient().isPhone()) {
                section1.addUrl()
                        .setName("表格自定义")
                        .setSite("TFrmTranAB.setExecuteCustomGrid");
            }
            section1.addUrl()
                    .setName("从云仓进货导入")
                    .setSite("TFrmTranAB.importFromCsm");
            // With no rows there are neither export links nor a totals section.
            if (dataOut.size() > 0) {
                // Export links need the output permission from the passport record above.
                if (ps.isOutput()) {
                    UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                    UrlRecord url1 = section2.addUrl();
                    url1.setName("导出所有的进货单明细")
                            .setSite("TFrmTranAB.exportDetail");
                    // Both links pass on the id and export key of the search call that produced
                    // this list.
                    url1.putParam("service", svr.id());
                    url1.putParam("exportKey", svr.getExportKey());
                    UrlRecord url2 = section2.addUrl();
                    url2.setName("导出所有的进货单清单")
                            .setSite("TFrmTranAB.exportList");
                    url2.putParam("service", svr.id());
                    url2.putParam("exportKey", svr.getExportKey());
                }
                // 数据合计
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");
                if (showInUP) {
                    // The amount total follows the same price visibility as the amount column;
                    // quantity and tax totals always show.
                    new StrongItem(section3).setName("合计金额").setValue(totalToriAmount);
                }
                new StrongItem(section3).setName("合计数量").setValue(totalNum);
                new StrongItem(section3).setName("合计税金").setValue(totalTax);
            }

            // A message left in the buffer by another action is shown once and then cleared, so a
            // refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of receipt details under the TFrmTranAB template name, with rows
     * downloaded through GetDetailData1.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).setDownloadService(StockServices.TAppTranAB.GetDetailData1).export(TFrmTranAB.class.getSimpleName(), "TFrmTranAB.exportDetail");
    }

    /**
     * Queues the list export under the same template name without naming a download service of its
     * own.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmTranAB.class.getSimpleName(), "TFrmTranAB.exportList");
    }

    /**
     * Builds the edit page by handing this form and the page to the TFrmTranAB_modify_document
     * bean, together with the AB download, modify and status-update service names. The page
     * returned is whatever that builder produces.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranAB.class.getSimpleName(), "进货单");
        TFrmTranAB_modify_document build = Application.getBean(this,
                TFrmTranAB_modify_document.class);
        build.setOwner(this);
        build.setJspPage(jspPage);
        build.setServiceDownload("TAppTranAB.download");
        build.setServiceModify("TAppTranAB.modify");
        build.setServiceUpdateStatus("TAppTranAB.update_status");
        return build.execute();
    }

    /**
     * Copies one receipt line: the line number comes from the it parameter and the receipt from
     * the modify buffer. The outcome message is written to that buffer, and the redirect to modify
     * shows it.
     */
    public IPage copy() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String it = getRequest().getParameter("it");
            String tbNo = buff.getString("tbNo");
            ServiceSign svr = StockServices.TAppTranAB.copyBody.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it));
            buff.setValue("msg", svr.isFail() ? svr.message() : "复制成功");
            return new RedirectPage(this, "TFrmTranAB.modify");
        }
    }

    /**
     * Sends the receipt named by the tbNo request parameter to quality inspection through
     * FrmTranQC, identified by this form's simple name.
     */
    public IPage submission() throws DataException {
        String tbNo = getRequest().getParameter("tbNo");
        return FrmTranQC.submission(this, TFrmTranAB.class.getSimpleName(), tbNo);
    }

    /**
     * Column configuration page for the box-detail grid. Its owner page TFrmTranAB.prodayDetail is
     * the same key prodayDetail passes to GridColumnsManager, so settings saved here shape that
     * grid.
     */
    public IPage setExecuteProdayDetail() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmTranAB.prodayDetail", "分箱数据维护");
        page.setOwnerPage("TFrmTranAB.prodayDetail");
        page.setAction(TFrmTranAB.class.getSimpleName() + ".setExecuteProdayDetail");
        page.call();
        return page;
    }

    /**
     * Extension point for the box-detail page. Each plugin may add search fields and grid columns;
     * the columns come back as arrays, and on phones each array becomes its own grid line.
     */
    public interface TFrmTranAB_prodayDetailImpl extends PluginsImpl {
        void prodayDetail_attachSearch(IForm form, UIFormSearch search);
        List<AbstractField[]> prodayDetail_attachGrid(DataGrid grid, int status);
    }

    /**
     * Box-detail maintenance for the receipt in the modify buffer. The page needs both tbNo and
     * status in that buffer, offers editing controls only when status is 0, and also handles the
     * effect action when called with submit1=true.
     */
    public IPage prodayDetail() {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("维护批号产品分箱数据信息");
        // Shares the modify buffer, so tbNo, status and title are whatever the edit page last
        // stored there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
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
            // Status is parsed as an integer, so a non-numeric buffered value throws
            // NumberFormatException here.
            int status = Integer.parseInt(value);
            UIFooter footer = page.getFooter();
            // Draft state 0: save, effect and barcode-scan controls appear, the check-all box
            // targets the row checkboxes, and the script turns on auto-save through
            // saveProdayDetail.
            if (status == 0) {
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton("保存", "javascript:updateData('TFrmTranAB.saveProdayDetail')");
                // The effect button links back to this method with submit1=true, handled below by
                // setting Status_ to 1.
                footer.addButton("生效", "TFrmTranAB.prodayDetail?submit1=true");

                // The barcode input is selected on load and again on each click, so a scanner's
                // next read replaces the previous one.
                BarcodeScan bs = new BarcodeScan();
                bs.setOwner(footer);
                page.addScriptCode(html -> {
                    html.print("$('#%s').select();", bs.getId());
                    html.print("$('#%s').click(function(){$(this).select();});", bs.getId());
                    html.println("initAutoSave('TFrmTranAB.saveProdayDetail');");
                });
            }
            UIHeader header = page.getHeader();
            // The back link carries the tbNo explicitly instead of relying on the buffer.
            header.addLeftMenu("TFrmTranAB.modify?tbNo=" + tbNo, "修改进货单");
            String title = page.getValue(buff, "title");
            // An empty buffered title falls back to the fixed box-detail caption.
            header.setPageTitle(Utils.isEmpty(title) ? "分箱数据维护" : title);
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("打印标签");
            // Print label submits form2, whose hidden fields route to sendPrint with the
            // TRptTranOPDetail class and the checked line UIDs.
            url.setSite("javascript:submitForm('form2')");

            // Inspection link to submission with the receipt number as a parameter.
            section2.addUrl().setSite("TFrmTranAB.submission").setName("送检").putParam("tbNo", tbNo);

            page.addScriptFile("js/base/product/FrmPartDayTarget.js");
            // 处理全选功能
            page.addScriptCode(html -> html.print("trCheck();"));

            // Plugins are loaded once and used for both the search fields and the grid columns.
            var plugins = PluginsFactory.getPluginsList(this, TFrmTranAB_prodayDetailImpl.class);
            // The search form is bound to the modify buffer, and TBNo_ is shown read-only and
            // forced to the buffered receipt, so the detail query always targets that receipt.
            UIFormHorizontal search = page.createSearch(buff);
            StringField fdTBNo = new StringField(search, "进货单号", "TBNo_");
            fdTBNo.setReadonly(true);
            search.current().setValue("TBNo_", tbNo);
            plugins.forEach(item -> item.prodayDetail_attachSearch(this, search));
            String submit = getRequest().getParameter("submit1");
            // Effect branch: Status_ 1 is sent through update_status. On success the user returns
            // to modify for this tbNo; on failure the user returns here with the service message.
            if (submit != null && "true".equals(submit)) {
                DataRow headIn = new DataRow();
                headIn.setValue("TBNo_", tbNo);
                headIn.setValue("Status_", 1);
                ServiceSign svr = StockServices.TAppTranAB.update_status.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmTranAB.prodayDetail");
                } else {
                    buff.setValue("msg", "单据生效成功！");
                    return new RedirectPage(this, "TFrmTranAB.modify").put("tbNo", tbNo);
                }
            } else {
                //进入表格界面
                DataRow headIn = search.current();
                // Grid branch: the current search row, meaning TBNo_ plus any plugin fields,
                // drives searchProdayDetail.
                ServiceSign svr = StockServices.TAppTranAB.searchProdayDetail.callLocal(this, headIn);
                if (svr.isFail()) {
                    page.setMessage(svr.dataOut().message());
                    return page;
                }
                DataSet dataOut = svr.dataOut();
                // form2 wraps the grid, so the checked UID boxes and these hidden values post
                // together to sendPrint. The status field is fixed at 0 rather than taken from the
                // receipt.
                UIForm form2 = new UIForm(page.getContent());
                form2.setId("form2");
                form2.addHidden("tbNo", tbNo);
                form2.setAction("TFrmTranAB.sendPrint");
                form2.addHidden("status", "0");
                form2.addHidden("class", "TExportTranOP");
                form2.addHidden("printClassName", "TRptTranOPDetail");

                DataGrid grid = page.createGrid(form2, dataOut);
                // Each checkbox is named checkBoxName and carries the row's UID_; sendPrint
                // collects these values.
                AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                select.createText((record, html) -> html.print(
                        "<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("UID_")));
                // PartCode_ and UID_ are added with width 0, the width this class uses elsewhere
                // to hide a column, so the values are bound to the grid without a visible column.
                new StringField(grid, "商品编号", "PartCode_", 0);
                new StringField(grid, "UID_", "UID_", 0);

                ItField it = new ItField(grid);
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("").setWidth(10);
                StringField col2 = new StringField(grid, "描述", "EnDesc_", 8);
                // Description, quantity and remark are editable only in draft. The lot number
                // follows the EnableLotNoCanModify option regardless of status.
                col2.setReadonly(status != 0);
                StringField col3 = new StringField(grid, "批号", "LotNo_", 5);
                col3.setReadonly(!EnableLotNoCanModify.isOn(this));
                DoubleField col4 = new DoubleField(grid, "数量", "Num_", 3);
                col4.setReadonly(status != 0);
                TBLinkField col5 = new TBLinkField(grid, "采购单号", "OrdNo_", "OrdIt_");

                // Plugin columns are collected in plugin order. On phones each returned array
                // becomes one line after the quantity line.
                List<AbstractField[]> colList = new ArrayList<>();
                plugins.forEach(item -> {
                    colList.addAll(item.prodayDetail_attachGrid(grid, status));
                });

                StringField col11 = new StringField(grid, "备注", "Remark_", 9);
                col11.setReadonly(status != 0);
                OperaField opera1 = null, opera2 = null;
                // Copy and delete links exist only in draft and carry the row's UID_ to
                // copyDetailItem and deleteDetailItem.
                if (status == 0) {
                    opera1 = new OperaField(grid);
                    opera1.setValue("复制").setShortName("");
                    opera1.createUrl((record, url2) -> {
                        url2.setSite("TFrmTranAB.copyDetailItem");
                        url2.putParam("uid", record.getString("UID_"));
                    });
                    opera2 = new OperaField(grid);
                    opera2.setField("fdDelete").setValue("删除").setShortName("");
                    opera2.createUrl((record, url2) -> {
                        url2.setSite("TFrmTranAB.deleteDetailItem");
                        url2.putParam("uid", record.getString("UID_"));
                    });
                }
                // Phones get an explicit multi-line layout. Other clients take the layout saved
                // under TFrmTranAB.prodayDetail, with no list of optional columns.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col1, opera1, opera2);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    colList.forEach(item -> {
                        grid.addLine().addItem(item);
                    });
                    grid.addLine().addItem(col11).setTable(true);
                } else {
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmTranAB.prodayDetail", null, true);
                }

                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.addUrl().setName("表格自定义").setSite("TFrmTranAB.setExecuteProdayDetail");
                // A message from copy, delete or a failed effect is shown once, then cleared.
                String msg = page.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return page;
            }
        }
    }

    /**
     * AJAX save for the box-detail grid. The data parameter is JSON for a data set. An empty set
     * is rejected without calling the service; otherwise every row is copied under a head carrying
     * the buffered tbNo and sent to saveProdayDetail. A ResultMessage is printed straight to the
     * response either way.
     */
    public void saveProdayDetail() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // eof right after setJson means the posted set has no rows, which is reported as no
        // changes.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            // The receipt number comes from the modify buffer, not from the posted JSON.
            String tbNo = buff.getString("tbNo");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataSet.first();
            // Rows are copied whole, so every field the page posted reaches the service.
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
            // Saved through the manufacture-side TAppODToTB service, not the AB stock service.
            ServiceSign svr = ManufactureServices.TAppODToTB.saveProdayDetail.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        getResponse().getWriter().print(result);
    }

    /**
     * Duplicates one box-detail row identified by the uid parameter through copyProdayDetail and
     * returns to prodayDetail, which shows the buffered message.
     */
    public IPage copyDetailItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);
            ServiceSign svr = ManufactureServices.TAppODToTB.copyProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "复制成功！");
            }
            return new RedirectPage(this, "TFrmTranAB.prodayDetail");
        }
    }

    /**
     * Deletes one box-detail row identified by the uid parameter through deleteProdayDetail and
     * returns to prodayDetail with the outcome message.
     */
    public IPage deleteDetailItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);
            ServiceSign svr = ManufactureServices.TAppODToTB.deleteProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "TFrmTranAB.prodayDetail");
        }
    }

    /**
     * Saves the edited lines of a receipt posted as JSON in data. The posted set is not saved as
     * is. The stored receipt is downloaded, the posted head is laid over its head, each posted row
     * is matched by It_ and only whitelisted fields are copied in, then prices are rounded,
     * amounts recomputed and the merged set sent to the modify service. Validation failures print
     * a ResultMessage straight to the response and return null; the normal path returns a
     * JsonPage.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The same JSON carries the head, whose TBNo_ names the receipt.
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            // 文件编号
            String tbNo = dataSet.head().getString("TBNo_");
            // An empty receipt number is rejected before any service call.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            // 读取单据明细信息
            LocalService svr1 = new LocalService(this, StockServices.TAppTranAB.download.id());
            // The stored version is downloaded so fields the page does not post keep their saved
            // values.
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            // 原始单据
            DataSet dataOut = svr1.dataOut();
            // Whether the currency-rate menu is ordered decides how amounts are formatted further
            // down.
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = dataOut.head().getString("Currency_");
            // 抬头資料
            dataOut.head().copyValues(dataSet.head());

            // 如果存储货位，则直接赋值
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            // 是否启用多重包装单价
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
            // Number of decimals allowed for AB unit prices, used to round OriUP_ and BoxOriUP_.
            int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.AB);
            // Whitelist of line fields the page may change. copyRecord with these defs leaves
            // every other stored field, such as PartCode_ or PurNo_, as downloaded; CWCode_ is
            // handled separately below.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Num1_", "QCRetNum_", "Quality_", "Discount_", "OriUP_",
                    "OriAmount_", "Remark_", "IsFree_", "BoxOriUP_", "ProductionDate_", "RDCode_", "DefaultCW_"))
                defs.add(code);
            // 将前端表单信息一条条更新到原单信息中
            for (dataSet.first(); dataSet.fetch(); ) {
                // 以防前端传入的数量有问题
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    // Quantity and price are checked as numeric text before use. The first bad row
                    // aborts the whole save, so nothing is written.
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("Num_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // 以防前端传入的单价有问题
                if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("OriUP_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // 找到相同行号更新数据
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    // A posted It_ that is not on the stored receipt aborts the save.
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                //所连接采购单是否为扫描条码，若为扫描条码，则不能进行手动修改修改
                if (TradeTools.verifyScanAB(this, dataOut.getString("PurNo_"), dataOut.getString("PurIt_"), tbNo)) {
                    // Lines added by barcode scan, as judged by TradeTools.verifyScanAB on the
                    // stored PurNo_ and PurIt_ of the row just located, cannot be edited here.
                    rm.setMessage("该项是通过扫描条码添加，不允许手动修改，请通过扫描方式操作！");
                    rm.setResult(false);
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // The line warehouse is taken from the posted row only when per-line warehouses
                // are enabled and the posted set has a CWCode_ field.
                if (cwctrl && dataSet.fields().exists("CWCode_"))
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                // Unit and box prices are rounded to oriUPPoint decimals, passed negated to
                // roundTo just as amounts pass -2 for two decimals. With 4 decimals, 1.234567
                // becomes 1.2346.
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                dataOut.setValue("BoxOriUP_", Utils.roundTo(dataOut.getDouble("BoxOriUP_"), -oriUPPoint));

                // 如果免费的话，原币金额强制为零
                if (dataOut.getBoolean("IsFree_")) {
                    // A free line counts its whole quantity as spare and carries zero line and box
                    // amounts.
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0);
                } else {
                    // A paid line has no spare quantity.
                    dataOut.setValue("SpareNum_", 0);

                    // With the currency menu ordered, amounts are formatted by the receipt's
                    // currency. Otherwise they are rounded to two decimals; for example Num_ 12 at
                    // OriUP_ 2.345 gives 28.14.
                    if (isOrderMenu) {// 订购了汇率菜单时按币别格式化金额
                        // For the two listed corporation numbers OriAmount_ keeps its posted value
                        // instead of being recomputed. Box amounts are still recomputed when
                        // multi-unit quoting is on.
                        if (!"224005".equals(getCorpNo()) && !"224023".equals(getCorpNo())) {
                            dataOut.setValue("OriAmount_",
                                    currencyRate.formatAmount(this, currency,
                                            dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                        }
                        // Box amount is box price times package count, and is only maintained when
                        // multi-unit quoting is enabled.
                        if (multiQuote) {
                            dataOut.setValue("BoxOriAmount_",
                                    currencyRate.formatAmount(this, currency,
                                            dataOut.getDouble("BoxOriUP_") * dataOut.getDouble("Num1_")));
                        }
                    } else {
                        if (!"224005".equals(getCorpNo()) && !"224023".equals(getCorpNo())) {
                            dataOut.setValue("OriAmount_",
                                    Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                        }
                        if (multiQuote) {
                            dataOut.setValue("BoxOriAmount_",
                                    Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                        }
                    }
                }
            }
            // The merged data set, not the posted one, is what gets saved.
            ServiceSign svr = StockServices.TAppTranAB.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            // The head warehouse is stored in the modify buffer as cwCode after every save
            // attempt, whatever its result.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
        }
        return new JsonPage(this).setData(rm);
    }

    public IPage deleteBody() throws IOException, ServiceExecuteException {
        // Deletes the lines named by the it parameters from the buffered receipt and saves it,
        // answering with a ResultMessage printed to the response. For each line, checks run first,
        // then its box details are removed and any linked security codes and temporary receipt are
        // updated, and only then is the row dropped. Any check or service failure stops the
        // request at that line with a message.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAB.modify")) {
            // The receipt number comes from the modify buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();

            // 获取当前单据信息
            ServiceSign svr1 = StockServices.TAppTranAB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // The current receipt is downloaded so rows can be located and dropped before saving
            // the whole set back.
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 指定条件删除当前单据其中的单身
            DataSet dsAB = svr1.dataOut();
            String[] its = getRequest().getParameterValues("it");
            // Without it parameters no row is removed, and the receipt is still saved back as
            // downloaded.
            if (its != null) {
                for (String it : its) {
                    // 开始删除
                    if (dsAB.locate("It_", it)) {
                        // The row's order link is read before the checks because both the scan
                        // check and the temporary receipt update need it.
                        String purNo = dsAB.getString("PurNo_");
                        String purIt = dsAB.getString("PurIt_");
                        // 判断是否为扫描条码来的，如果是来的，则进行阻断；
                        if (TradeTools.verifyScanAB(this, purNo, purIt, tbNo)) {
                            // Scanned lines must be removed by scanning, so the request stops here
                            // for them.
                            rm.setMessage("该项是通过扫描条码添加，不允许手动删除，请通过扫描方式删除！");
                            rm.setResult(false);
                            this.getResponse().getWriter().print(rm);
                            return null;
                        }
                        if (Utils.isEmpty(tbNo)) {
                            rm.setMessage("报工单号不能为空！");
                            rm.setResult(false);
                            this.getResponse().getWriter().print(rm);
                            return null;
                        }
                        // A row without a part code stops the request, since the box-detail delete
                        // is keyed by part code.
                        if (dsAB.isNull("PartCode_")) {
                            rm.setMessage("商品编号不能为空！");
                            rm.setResult(false);
                            this.getResponse().getWriter().print(rm);
                            return null;
                        }
                        // When the part security menu is ordered, security codes tied to this line
                        // are updated first. isOkElseThrow raises an exception on failure, and
                        // this method does not catch it.
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt
                                    .callLocal(this,
                                            DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AB.name()))
                                    .isOkElseThrow();
                        }
                        // Box details are removed by receipt, part code and the line's purchase
                        // order number, passed as OrdNo_.
                        DataRow headIn = DataRow.of("TBNo_", tbNo, "PartCode_", dsAB.getString("PartCode_"));
                        headIn.setValue("OrdNo_", dsAB.getString("PurNo_"));
                        ServiceSign delSvr = StockServices.TAppTranAB.deleteProdayDetail.callLocal(this, headIn);
                        if (delSvr.isFail()) {
                            rm.setMessage(delSvr.message());
                            rm.setResult(false);
                            this.getResponse().getWriter().print(rm);
                            return null;
                        }
                        // 如果采购单号和采购序不为空，表示生单
                        if (Utils.isNotEmpty(purNo) && Utils.isNotEmpty(purIt)) {
                            // A line with both PurNo_ and PurIt_ came from an order, so the
                            // temporary receipt service is told about the deletion with those
                            // keys.
                            ServiceSign svr = StockServices.SvrTranRN.updateBodyByABDelete.callLocal(this,
                                    DataRow.of("TBNo_", tbNo, "PurNo_", purNo, "PurIt_", purIt));
                            if (svr.isFail()) { // isFail，服务执行出现异常
                                rm.setMessage(svr.message());
                                rm.setResult(false);
                                this.getResponse().getWriter().print(rm);
                                return null;
                            }
                        }
                        // The row leaves the downloaded set only after every side service
                        // succeeded; the set is saved once, after the loop.
                        dsAB.delete();
                    }
                }
            }

            // 保存删除后的单据信息
            ServiceSign svr2 = StockServices.TAppTranAB.modify.callLocal(this, dsAB);
            // The save outcome picks the message text printed to the response.
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());

            } else {
                rm.setMessage("删除成功！");

            }
            rm.setResult(true);
            this.getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Edit page for one receipt line. Options read up front are captured by an anonymous
     * BuildModifyRecord: price permission, package count input, currency menu, multi-unit quoting,
     * unit price decimals and the lot number rules. The build call is given the TAppTranAB
     * download and modify service names and calls the hooks below.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("修改进货单单身");

        ReportOptions report = new ReportOptions(this);
        TUserUPControl showInUP = report.getShowInUP();
        // Package count is editable only when EnablePackageNumInput is on.
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        // 启用外币
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        // 启用包装量报价
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        // 单价小数位数
        int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.AB);

        // 批号规则
        LotNo_AB bean = Application.getBean(this, LotNo_AB.class);

        // The hooks below are initScript, initFields, beforePost and initRight; build receives the
        // page, this form, the list page name and the two service names.
        return new BuildModifyRecord() {

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                // The current line's values feed the page script.
                DataRow ds = search.current();
                jspPage.addScriptFile("js/pur/TFrmTranAB_modifyBody-3.js");
                jspPage.addScriptCode(html -> {
                    // Package rate, standard price, price decimals and status are published as
                    // script globals before page_main runs with the status.
                    html.println("Application.Rate1_=%s;", ds.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", ds.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.println("page_main(%s);", ds.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical search, DataRow record) throws WorkingException {
                // With foreign currencies the currency's decimal count goes into a hidden Point1_
                // field, defaulting to 0 when the currency has no head record.
                if (isOrderMenu) {
                    // 定义外币小数位
                    new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
                    int point1 = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class, record.getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point1_", point1);
                }

                // Part code and package rate are shown but cannot be changed on this page.
                new StringField(search, "料品编号", "PartCode_").setReadonly(true);
                new StringField(search, "包装量", "Rate1_").setReadonly(true);
                AbstractField fdNum = new DoubleField(search, "数量", "Num_").setAutofocus(true)
                        .setOninput("Num_oninput()").setOnclick("this.select()");

                // 特定帐套：按单价权限控制数量与验退数量是否只读
                if ("131001".equals(getCorpNo())) {
                    // For one corporation number, quantity and inspection-return quantity are
                    // writable only with read-write price permission. Elsewhere quantity is always
                    // writable and the return quantity field is not built.
                    fdNum.setReadonly(showInUP != TUserUPControl.upReadWrite);

                    new DoubleField(search, "验退数量", "QCRetNum_").setReadonly(showInUP != TUserUPControl.upReadWrite);
                }

                // Package count has its own oninput handler and is read-only unless package count
                // input is enabled.
                new DoubleField(search, "件数", "Num1_").setOninput("Num1_oninput()")
                        .setOnclick("this.select()").setReadonly(!showNum1);

                // Standard price, discount, unit price and amount are omitted entirely for upHide.
                // Discount and unit price are read-only below upReadWrite, and amount is always
                // read-only.
                if (showInUP != TUserUPControl.upHide) {
                    new DoubleField(search, "标准价", "GoodUP_").setReadonly(true);
                }

                if (showInUP != TUserUPControl.upHide) {
                    AbstractField discount = new DoubleField(search, "折数", "Discount_").setFormat("0.##")
                            .setOninput("Discount_oninput()");
                    discount.setOnclick("this.select()").setReadonly(showInUP != TUserUPControl.upReadWrite);
                }

                if (showInUP != TUserUPControl.upHide) {
                    new DoubleField(search, "单价", "OriUP_").setOninput("OriUP_oninput()")
                            .setOnclick("this.select()").setReadonly(showInUP != TUserUPControl.upReadWrite);
                }

                if (showInUP != TUserUPControl.upHide) {
                    new DoubleField(search, "金额", "OriAmount_").setReadonly(true);
                }

                // 启用包装量报价
                if (multiQuote) {
                    // Multi-unit fields: package unit, box price and box amount. With upHide the
                    // box price and amount are built but hidden, unlike the plain price fields,
                    // which are omitted.
                    StringField fdUnit1 = new StringField(search, "包装单位", "Unit1_");
                    fdUnit1.setReadonly(true);
                    AbstractField fdBoxOriUP = new DoubleField(search, "包装单价", "BoxOriUP_")
                            .setOninput("BoxOriUP_oninput()")
                            .setOnclick("this.select()")
                            .setReadonly(showInUP != TUserUPControl.upReadWrite);
                    AbstractField fdBoxOriAmount = new DoubleField(search, "包装金额", "BoxOriAmount_")
                            .setReadonly(true);
                    if (showInUP == TUserUPControl.upHide) {
                        fdBoxOriUP.setHidden(true);
                        fdBoxOriAmount.setHidden(true);
                    }
                }

                // The line warehouse is read-only but can be filled from the part stock dialog.
                new StringField(search, "仓别", "CWCode_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
                new StringField(search, "备注", "Remark_");

                // The free checkbox has a click handler; the spare quantity it drives is read-only
                // here.
                new BooleanField(search, "赠品", "IsFree_").setOnclick("IsFree_onclick()");
                new DoubleField(search, "赠品数量", "SpareNum_").setReadonly(true);

                new StringField(search, "采购单号", "PurNo_").setReadonly(true);
                new StringField(search, "采序", "PurIt_").setReadonly(true);

                // Supplier sales number and line are shown read-only with an empty id.
                new StringField(search, "供应商销售单号", "SupBCNo_").setReadonly(true).setId("");
                new StringField(search, "供应商销售单序", "SupBCIt_").setReadonly(true).setId("");
                // Production date only appears for parts that use lot numbers under the LotNo_AB
                // rules. A missing part becomes a WorkingException, so the page reports it.
                try {
                    // 判断当前商品是否启用了生产批号，如果启用了，才显示生产日期这个字段
                    if (bean.isUseLotNo(jspPage.getForm(), record.getString("PartCode_"))) {
                        new StringField(search, "生产日期", "ProductionDate_");
                    }
                } catch (PartNotFindException e) {
                    throw new WorkingException(e.getMessage());
                }
            }

            @Override
            public void beforePost(DataSet dataIn) {
                // Before saving, the head Amount_ is set to the sum of every line's OriAmount_;
                // lines of 10 and 5.5 give 15.5.
                double TOriAmount = 0.0d;
                dataIn.first();
                while (dataIn.fetch()) {
                    TOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", TOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                // The right-hand help comes from PageHelp under the key TFrmTranAB.modifyBody.
                PageHelp.get(toolbar, "TFrmTranAB.modifyBody");
            }

        }.build(jspPage, this, "TFrmTranAB", "TAppTranAB.download", "TAppTranAB.modify");
    }

    // 删除单身中的某一项
    public IPage contentDeleteBody() throws ServiceExecuteException {
        // Removes the single line named by the it parameter from the buffered receipt, saves it
        // and reports through the modify buffer. Unlike deleteBody it runs no scan, box-detail or
        // temporary receipt steps. When no line has that It_, the receipt is saved unchanged.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            // 获取当前单据信息
            ServiceSign svr1 = StockServices.TAppTranAB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAB.modify");
            }

            // 指定条件删除当前单据其中的单身
            DataSet dataOut = svr1.dataOut();
            String it = getRequest().getParameter("it");
            if (dataOut.locate("It_", it)) {
                // With the part security menu ordered, the line's security codes are updated
                // first, and a failure throws out of this method.
                if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                    PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AB.name())).isOkElseThrow();
                }
                dataOut.delete();
            }

            // 保存到数据库
            ServiceSign svr2 = StockServices.TAppTranAB.modify.callLocal(this, dataOut);
            // The save result decides the buffered message shown on the modify page.
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranAB.modify");
    }

    /**
     * First step of adding a receipt. It remembers the user's default inbound warehouse in the
     * appendHead buffer, then sets up the shared SelectSupInfo buffer so the supplier picker
     * returns to appendHead, with TFrmTranAB as the previous page and a picker title.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAB.appendHead")) {
            // Stored now because appendHead reads localWH from this buffer after the supplier has
            // been picked.
            String localWHCode = Application.getBean(LocalDefaultWHIn.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        // SelectSupInfo reads its target, previous page and title from its own buffer, so these
        // values must be written before the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "TFrmTranAB.appendHead");
            buff.setValue("proirPage", "TFrmTranAB");
            buff.setValue("selectTitle", "选择供应商");
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    /**
     * Creates a new receipt header for the supplier picked in the previous step and opens it for
     * editing. Warehouse, currency, tax rate and exchange rate come from settings and master data,
     * and the AB append service returns the new number. Failures go back to the list page through
     * its TFrmTranAB buffer.
     */
    public IPage appendHead() throws SupNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        // The first buffer holds the picker's result and the stored warehouse; the second is the
        // list page buffer used only for a failure message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAB.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAB")) {
            // The supplier code and cost corporation code are read from the appendHead buffer
            // under code and corpCode.
            String supCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            String corpCode = jspPage.getValue(buff, "corpCode");
            // A blank local warehouse falls back to the corporation's default warehouse option.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            DataRow headIn = new DataRow();
            headIn.setValue("WHCode_", whCode);
            // The picked supplier is used as both receiver and supplier, and PayType_ is set to 1.
            headIn.setValue("RecCode_", supCode);
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("PayType_", 1);

            // The supplier must exist; otherwise SupNotFindException propagates with the code.
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));

            // With the currency menu ordered the receipt takes the supplier's currency; otherwise
            // it takes the home currency.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                headIn.setValue("Currency_", supInfo.getCurrency_());
            } else {
                headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            headIn.setValue("TaxRate_", supInfo.getTaxRate_());
            // The exchange rate is the currency head's newest rate, or 1 when the currency has no
            // head record.
            headIn.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class,
                            headIn.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_)
                    .orElse(1D));
            headIn.setValue("CostCorpNo_", corpCode);
            // A new header starts with zero tax and amount, draft status 0, today's date, and not
            // returned or final.
            headIn.setValue("Tax_", 0);
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("IsReturn_", false);
            headIn.setValue("Final_", false);

            // On failure the message goes to the list buffer and the user lands back on the list.
            ServiceSign svr = StockServices.TAppTranAB.append.callLocal(this, headIn);
            if (svr.isFail()) {
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAB");
            }
            // 单新增单成功后，跳转修改页面
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // The new number goes in the URL, so modify opens this receipt instead of one left in
            // the buffer.
            return new RedirectPage(this, String.format("TFrmTranAB.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Product picker for the receipt. The page comes from SelectPageFactory for this action,
     * prices are hidden for upHide, and the supplier and warehouse filters are read from the
     * stored buffer of the picker's owner page.
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAB.selectProduct");
        // 不显示金额
        ReportOptions report = new ReportOptions(this);
        if (report.getShowInUP() == TUserUPControl.upHide) {
            gather.setShowPrice(false);
        }
        // Reads that buffer through a RedisRecord on the key MemoryBuffer.buildKey gives for the
        // owner page, instead of opening a MemoryBuffer.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, this.getUserCode(), gather.getOwnerPage()));
        return gather.exec("SupCode_", buff.getString("supCode"), "CWCode_", buff.getString("cwCode"));
    }

    // 购物车
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // Cart callback that adds the given products to the receipt in the modify buffer. Each
        // product is merged or appended with its price worked out from supplier quotes, and the
        // receipt is saved only when no product raised a message; results and the new line count
        // go back through ShoppingHandle. An empty list returns at once without a message, and any
        // exception becomes a handle message through the catch at the end.
        if (items.size() == 0)
            return;

        // TranABRecord is opened in the same try statement, so it is closed together with the
        // buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify");
                TranABRecord obj = new TranABRecord(this)) {
            // Without a buffered receipt number there is nothing to add to, so the handle gets a
            // message and nothing is saved.
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                sh.addMessage("缓存出错，找不到您的进货单号！");
                return;
            }

            // 打开要填写的单据
            DataSet dsAB = obj.open(tbNo);
            // The head supplies the supplier and warehouse for the product lookup and the currency
            // for pricing.
            DataRow headAB = dsAB.head();
            String cwCode = headAB.getString("WHCode_");
            String supCode = headAB.getString("SupCode_");
            // The foreign-currency path applies when the currency menu is ordered and the receipt
            // currency differs from the home currency.
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate"); // 获得货币汇率权限
            String currency = headAB.getString("Currency_");// 单据上币种
            String defCurrency = currencyRate.getDefaultCurrency(this);
            StringBuilder msg = new StringBuilder();// 如果在非本位币情况下，商品没有对应的报价单，返回该消息

            // 是否启用进货明细记录仓库， true表示启用
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            // 是否启用多单位报价
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
            // 获取供应商报价的价格
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            // Every part code is registered with the price helper before any price.of lookup in
            // the loop.
            items.forEach(item -> price.prepare(item.getPartCode()));
            // 商品循环添加进单据
            for (ShopRecord item : items) {
                boolean isSpare = item.isSpare();
                String partCode = item.getPartCode();
                // 获取商品资料
                ServiceSign svr = TradeServices.TAppTranDA.SelectProduct.callLocal(this,
                        DataRow.of("SupCode_", supCode, "CWCode_", cwCode, "PartCode_", partCode));
                // A failed product lookup aborts the whole batch with that message, and nothing is
                // saved.
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet dataSource = svr.dataOut();
                // Source and target arrays are matched by position; only the first pair differs,
                // mapping Code_ to PartCode_.
                String[] sourceFields = new String[]{
                        "Code_",
                        "Desc_",
                        "Spec_",
                        "Unit_",
                        "GoodUP_",
                        "Discount_",
                        "OriUP_",
                        "Unit1_",
                        "Rate1_",
                        "UPControl_",
                        "DefaultCW_"};
                String[] targetFields = new String[]{
                        "PartCode_",
                        "Desc_",
                        "Spec_",
                        "Unit_",
                        "GoodUP_",
                        "Discount_",
                        "OriUP_",
                        "Unit1_",
                        "Rate1_",
                        "UPControl_",
                        "DefaultCW_"};
                // An existing line with the same part code and free flag absorbs the quantity. A
                // free line with Num_ 2 receiving 3 ends with Num_ 5 and SpareNum_ 5, while a paid
                // line keeps SpareNum_ 0. Prices on a merged line are not reworked; only package
                // count and amounts below.
                if (dsAB.locate("PartCode_;IsFree_", item.getPartCode(), isSpare)) {
                    dsAB.setValue("Num_", dsAB.getDouble("Num_") + item.getNum());
                    dsAB.setValue("SpareNum_", isSpare ? dsAB.getDouble("Num_") : 0);
                } else {
                    // 如果系统已开启多币种报价氛围，则优先使用订单处报价单的汇率与计算得到的单价
                    dsAB.append();
                    // A new line starts from the product lookup's current row.
                    dsAB.copyRecord(dataSource.current(), sourceFields, targetFields);
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        // The foreign price is the supplier's quantity-break quote in that
                        // currency; get() gives 0 when none applies.
                        double oriUP = price.of(partCode).orGetCDPrice(currency, item.getNum()).get();
                        // Without such a quote the product is reported and skipped. The
                        // half-filled row appended above is never stored, because any collected
                        // message stops the save.
                        if (oriUP == 0) {
                            msg.append(String.format("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！<br/>",
                                    dsAB.getString("Desc_") + "," + dsAB.getString("Spec_"),
                                    partCode,
                                    currency
                            ));
                            continue;
                        } else {
                            // A foreign quote becomes both standard and unit price with discount
                            // 1. The box price uses the package-unit quote, or otherwise the unit
                            // quote times Rate1_.
                            dsAB.setValue("GoodUP_", oriUP);
                            dsAB.setValue("OriUP_", oriUP);
                            dsAB.setValue("Discount_", 1);
                            dsAB.setValue("BoxOriUP_", price.of(partCode)
                                    .orGetCDPrice(currency, item.getNum(), dsAB.getString("Unit1_"))
                                    .orElse(oriUP * dsAB.getDouble("Rate1_")));
                        }
                    } else {
                        // The home-currency price tries the quantity-break quote, then the base
                        // quote, then the OriUP_ copied from the lookup. The box price tries the
                        // package-unit quote and otherwise scales the unit price; OriUP_ 2 with
                        // Rate1_ 12 gives 24.
                        dsAB.setValue("OriUP_",
                                price.of(partCode).orGetCDPrice(item.getNum()).orGetBasePrice()
                                        .orElse(dsAB.getDouble("OriUP_")));
                        dsAB.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCDPrice(item.getNum(), dsAB.getString("Unit1_"))
                                .orElse(dsAB.getDouble("OriUP_") * dsAB.getDouble("Rate1_")));
                    }
                    // A positive price on the cart item itself overrides any quote.
                    if (item.getOriup() > 0)
                        dsAB.setValue("OriUP_", item.getOriup());
                    // Discount is unit price over standard price to two decimals, so 8 over 10
                    // gives 0.8. If either is 0, discount is set to 1.
                    if (dsAB.getDouble("OriUP_") == 0 || dsAB.getDouble("GoodUP_") == 0)
                        dsAB.setValue("Discount_", 1);
                    else
                        dsAB.setValue("Discount_",
                                Utils.roundTo(dsAB.getDouble("OriUP_") / dsAB.getDouble("GoodUP_"), -2));
                    // New lines are numbered by their position in the set.
                    dsAB.setValue("It_", dsAB.recNo());
                    dsAB.setValue("TBNo_", tbNo);
                    dsAB.setValue("Num_", item.getNum());
                    // A spare cart item counts its whole quantity as spare.
                    dsAB.setValue("SpareNum_", isSpare ? dsAB.getDouble("Num_") : 0);
                    // With per-line warehouses the lookup's warehouse is used; otherwise the head
                    // warehouse.
                    if (cwctrl) {
                        dsAB.setValue("CWCode_", dataSource.getString("CWCode_"));
                    } else {
                        dsAB.setValue("CWCode_", headAB.getString("WHCode_"));
                    }
                    dsAB.setValue("Final_", false);
                    // IsFree_ follows from SpareNum_, so a spare cart item produces a free line.
                    dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                }
                // A non-empty cart remark overwrites the remark on merged and new lines alike.
                if (!Utils.isEmpty(item.getRemark())) {
                    dsAB.setValue("Remark_", item.getRemark());
                }
                // Package count is quantity over package rate, or the quantity itself when the
                // rate is 0; Num_ 24 with Rate1_ 12 gives 2.
                dsAB.setValue("Num1_", dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_") : dsAB.getDouble("Num_"));
                // Free lines get a zero amount. Otherwise the amount is formatted by currency when
                // the menu is ordered, or rounded to two decimals, and box amounts are added only
                // with multi-unit quoting.
                if (dsAB.getBoolean("IsFree_")) {
                    dsAB.setValue("OriAmount_", 0);
                } else if (isOrderMenu) {
                    dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                    if (multiQuote)
                        dsAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                } else {
                    dsAB.setValue("OriAmount_", Utils.roundTo(dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"), -2));
                    if (multiQuote)
                        dsAB.setValue("BoxOriAmount_", Utils.roundTo(dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"), -2));
                }
            }
            // Any collected message, such as a missing foreign quote, stops the whole batch before
            // the save.
            if (!"".equals(msg.toString())) {
                sh.addMessage(msg.toString());
                return;
            }
            // The record's own message is passed on when the save fails.
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }
            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            // setNum reports the receipt's line count after the merge, and the same count is
            // written to ShoppingImpl for this receipt.
            sh.setNum(dsAB.size());

            // 同步购物车中单据的商品数量
            Application.getBean(this, ShoppingImpl.class).write(TBType.AB, tbNo, dsAB.size());
        } catch (Exception e) {
            // Every exception from the block, including service and lookup errors, ends up only as
            // a handle message.
            sh.addMessage(e.getMessage());
        }
    }

    // 历史进货单查询
    public IPage selectHistoryAB() {
        // Search page over past receipts from the current supplier, used to pick one whose lines
        // can be copied in. Criteria live in the modify buffer. The supplier defaults to the
        // buffered supCode, the date range to the start of this month through today, and the
        // creator to the current user in a read-only field.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("从历史进货单");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            jspPage.addScriptCode((html)->html.print("clearNearHidden();"));
            // 显示单价权限控制
            ReportOptions app = new ReportOptions(this);
            // Price visibility hides the amount column for upHide.
            boolean ShowInUP = app.getShowInUP() != TUserUPControl.upHide;
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form is bound to the modify buffer, so criteria entered here are stored
            // alongside the receipt's own values.
            search.action("TFrmTranAB.selectHistoryAB").buffer(buff).dataRow(new DataRow()).strict(false);
            // 非小屏默认显示，小屏点击后才显示
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phones use the hidden-by-default mode and plain template id; other clients use the
            // selectable mode and the _pc template id.
            search.templateId(getClass().getSimpleName() + "_selectHistoryAB_search");
            if(!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_selectHistoryAB_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString("单据编号", "TBNo_"), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);
            // 供应商
            String supCode = jspPage.getValue(buff, "supCode");
            // The supplier filter opens the supplier dialog and is shown per the display mode
            // chosen above.
            search.addBlock(formStyle
                    .getCodeName("供应商名称", "SupCode_", DialogConfig.showSupDialog())
                    .placeholder("请点击获取供应商"))
                    .display(display);
            // The default supplier is the one the edit page left in the modify buffer.
            search.dataRow().setValue("SupCode_", supCode);
            // 日期范围
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")
                    .required(true));
            // Dates default to the start of the current month through today and are required.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate());
            // 查询条件：制单人员
            search.addBlock(formStyle.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())
                    .placeholder("请点击获取制单人员")
                    .readonly(true))
                    .display(display);
            // The creator filter is read-only and starts as the current user.
            search.dataRow().setValue("AppUser_", getUserCode());
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // Search_SupAB receives the whole search row, including the 500-record cap.
            ServiceSign svr = StockServices.TAppTranAB.Search_SupAB.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // The grid is built even when the search returned no rows.
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "入库日期", "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, "进货单号", "TBNo_");
            col2.setShortName("").setAlign("center");
            SupField col3 = new SupField(grid, "供应商名称 ", "SupCode_", "SupName_");
            col3.setAlign("center");
            DoubleField col5 = new DoubleField(grid, "金额 ", "TOriAmount_");
            DoubleField col6 = new DoubleField(grid, "税金 ", "Tax_");
            StringField col7 = new StringField(grid, "币别 ", "Currency_");
            DoubleField col8 = new DoubleField(grid, "汇率 ", "ExRate_");
            // Operation column shown with a text label rather than a link field.
            OperaField opera = new OperaField(grid);
            opera.setShortName("操作 ");
            // Each row gets a detail link to selectABDetail and, on non-phone clients, a toggle
            // for its expander row numbered by recNo; the third row toggles tr3_1.
            opera.createText((record, html) -> {
                String detail = String.format("<a href=\"TFrmTranAB.selectABDetail?tbNo=%s\">明细</a>", record.getString("TBNo_"));
                String open = "";
                if(!getClient().isPhone()) {//排除小屏设备
                    //展开
                    open = String.format(" | <a href=\"javascript:displaySwitchID('tr%d_1')\">展开</a>", record.dataSet().recNo());
                }
                html.print(detail + open);
            });
            // Without price permission the amount column is kept but given width 0.
            if (!ShowInUP)
                col5.setWidth(0);
            // 展开框内容
            StringField col9 = new StringField(grid.getExpender(), "更新人员 ", "UpdateUser_");
            // Expander cells show the updater and creator as links to UserInfo, each followed by
            // the matching date.
            col9.createText((record, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", record.getString("UpdateUser_"), record.getString("UpdateName"), record.getString("UpdateDate_")));
            });
            StringField col10 = new StringField(grid.getExpender(), "建档人员 ", "AppUser_");
            col10.createText((record, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", record.getString("AppUser_"), record.getString("AppName"), record.getString("AppDate_")));
            });
            StringField col11 = new StringField(grid.getExpender(), "备注 ", "Remark_");
            // Phones get explicit lines, and the updater, creator and remark lines attach to the
            // expand toggle.
            if (getClient().isPhone()) {
                ExpendField expend = new ExpendField(grid);
                grid.addLine().addItem(it, col2, opera, expend);
                grid.addLine().addItem(col1, col3).setTable(true);
                if (ShowInUP)
                    grid.addLine().addItem(col5, col6).setTable(true);
                else
                    grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true).setExpender(expend);
                grid.addLine().addItem(col10).setTable(true).setExpender(expend);
                grid.addLine().addItem(col11).setTable(true).setExpender(expend);
            } else {
                // On other clients each record's extra lines are hidden when its remark is empty.
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
        }
        return jspPage;
    }

    // 历史进货单明细
    public IPage selectABDetail() throws DataValidateException {
        // Lists the lines of one past receipt and offers a footer button that asks the cart script
        // to copy those lines into the current receipt. The number comes through the
        // selectHistoryAB buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.addLeftMenu("TFrmTranAB.selectHistoryAB", "从历史进货单");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.selectHistoryAB")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws DataValidateException when the number is empty, so nothing below
            // runs.
            DataValidateException.stopRun("找不到您要的进货单号，请确认是否存在！", "".equals(tbNo));
            // The number is HTML-escaped before it goes into the title and the help line.
            String tbNoText = HtmlUtils.htmlEscape(tbNo);
            header.setPageTitle(String.format("进货单【%s】明细", tbNoText));
            // 显示单价权限控制
            ReportOptions app = new ReportOptions(this);
            boolean ShowInUP = app.getShowInUP() != TUserUPControl.upHide;
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(String.format("进货单【%s】明细。", tbNoText));
            // Download_ABDetail returns the lines to display.
            ServiceSign svr = StockServices.TAppTranAB.Download_ABDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, "序", "It_", 1);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setWidth(8);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "单位 ", "Unit_", 2);
            col2.setAlign("center");
            DoubleField col3 = new DoubleField(grid, "数量 ", "Num_", 2);
            DoubleField col4 = new DoubleField(grid, "备品数量 ", "SpareNum_", 2);
            DoubleField col5 = new DoubleField(grid, "单价 ", "OriUP_", 2);
            DoubleField col6 = new DoubleField(grid, "金额 ", "OriAmount_", 2);
            StringField col7 = new StringField(grid, "商品编号 ", "PartCode_", 4);
            col7.setAlign("center");
            StringField col8 = new StringField(grid, "备注", "Remark_", 8);
            // Without price permission, unit price and amount are given width 0.
            if (!ShowInUP) {
                col5.setWidth(0);
                col6.setWidth(0);
            }
            UIFooter footer = jspPage.getFooter();
            // The cart button receives the source and target types and the receipt number as a
            // JSON object.
            Map<String, String> params = new HashMap<>();
            params.put("fromTB", TBType.AB.name());
            params.put("toTB", TBType.AB.name());
            params.put("tbNo", tbNo);
            String json = new Gson().toJson(params);
            // Double quotes become single quotes so the JSON can sit inside the javascript: link;
            // {"tbNo":"X1"} becomes {'tbNo':'X1'}.
            json = json.replaceAll("\"", "'");

            footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(%s)", json));
            // Phones get explicit lines, with the price line only when prices are visible.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                if (ShowInUP)
                    grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col4).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            } else {
                // On other clients the remark line is hidden when empty.
                grid.setBeforeOutput((line) -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                });
            }
        }
        return jspPage;
    }

    /**
     * Copies the lines of the past receipt named by the tbNo parameter into the receipt in the
     * modify buffer, answering with JSON holding msg and, on success, num and menu. Lines already
     * present with the same part code only gain quantity, and new lines are copied whole and
     * renumbered. Foreign-currency receipts need a supplier quote for each new product, and the
     * receipt is saved only when no message was collected.
     */
    public void ABDetailAppendBody() throws IOException, WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        // The record is closed when the outer try ends, after the buffer.
        try (TranABRecord obj = new TranABRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
                Map<String, Object> map = new HashMap<>();
                // Two numbers are in play: the source receipt from the request and the target
                // receipt from the buffer.
                String tbNo_SupAB = getRequest().getParameter("tbNo");
                String tbNo_AB = buff.getString("tbNo");
                DataSet dsAB = obj.open(tbNo_AB);
                String supCode = dsAB.head().getString("SupCode_");
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                String currency = dsAB.head().getString("Currency_");
                String defCurrency = currencyRate.getDefaultCurrency(this);
                StringBuilder msg = new StringBuilder();
                // 获取来源单据的明细资料到DataSet中
                ServiceSign svr = StockServices.TAppTranAB.CopyFromHistoryAB.callLocal(this,
                        DataRow.of("TBNo_", tbNo_SupAB));
                // A failed CopyFromHistoryAB call is reported as JSON and nothing is changed.
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                DataSet dsSupAB = svr.dataOut();
                GetSupProductPrice price = new GetSupProductPrice(this, supCode);
                // All source part codes are registered with the price helper before the loop looks
                // any up.
                dsSupAB.forEach(row -> price.prepare(row.getString("PartCode_")));
                dsSupAB.first();
                while (dsSupAB.fetch()) {
                    // Matching is by part code alone, so a part appearing twice in the source ends
                    // up on one line; source quantities 3 and 4 add 7 to an existing line.
                    if (dsAB.locate("PartCode_", dsSupAB.getString("PartCode_"))) {
                        // 累计数量
                        dsAB.setValue("Num_", dsAB.getDouble("Num_") + dsSupAB.getDouble("Num_"));
                    } else {
                        dsAB.append();
                        // The whole source row is copied, including its own TBNo_ and It_, which
                        // are overwritten just below.
                        dsAB.copyRecord(dsSupAB.current());
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            // The foreign quote is looked up for the copied quantity; get() gives
                            // 0 when none applies.
                            double oriUP = price.of(dsAB.getString("PartCode_"))
                                    .orGetCDPrice(currency, dsAB.getDouble("Num_"))
                                    .get();
                            if (oriUP == 0) {
                                msg.append(String.format("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！<br/>",
                                        dsAB.getString("Desc_") + "," + dsAB.getString("Spec_"),
                                        dsAB.getString("PartCode_"), currency));
                                // A product without a foreign quote is reported and skipped; the
                                // appended row is never saved because the message stops the save.
                                continue;
                            } else {
                                dsAB.setValue("GoodUP_", oriUP);
                                dsAB.setValue("OriUP_", oriUP);
                                dsAB.setValue("Discount_", 1);
                            }
                        }
                        // New lines are renumbered by position and moved onto the target receipt.
                        dsAB.setValue("It_", dsAB.recNo());
                        dsAB.setValue("TBNo_", tbNo_AB);
                        // With per-line warehouses the source row's warehouse is kept; otherwise
                        // the head warehouse is used.
                        if (cwctrl) {
                            // 开启分仓采购
                            dsAB.setValue("CWCode_", dsSupAB.getString("CWCode_"));
                        } else {
                            //给入库单明细仓库赋以默认仓库编号
                            dsAB.setValue("CWCode_", dsAB.head().getString("WHCode_"));
                        }
                        dsAB.setValue("Final_", false);
                    }
                    // Except for one corporation number, amounts are recomputed for merged and new
                    // lines alike; the home-currency amount here is the plain product, without
                    // rounding.
                    if (!"224023".equals(getCorpNo())) {
                        if (isOrderMenu) {
                            dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                    dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                        } else {
                            dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                        }
                    }
                    // Package count is quantity over rate, and 0 when the rate is 0.
                    if (dsAB.getDouble("Rate1_") != 0) {
                        dsAB.setValue("Num1_", dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_"));
                    } else {
                        dsAB.setValue("Num1_", 0);
                    }
                }
                // Any foreign-quote message stops the save and is returned as the JSON msg.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // The cart count is synced and the menu bar is rebuilt so the client can refresh
                // it.
                Application.getBean(this, ShoppingImpl.class).write(TBType.AB, tbNo_AB, dsAB.size());
                map.put("msg", "添加成功！");
                map.put("num", dsAB.size());
                map.put("menu", Application.getBean(IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(new Gson().toJson(map));
            }
        }
    }


    /**
     * Alternative entry for a new receipt that takes the supplier from the code parameter. Without
     * it, the supplier picker is set up to return here. With it, the code is stored in the
     * appendHead buffer with owner and prior page names, and appendHead builds the receipt; this
     * path does not set localWH, so appendHead uses whatever that buffer holds or the default
     * warehouse.
     */
    public IPage append() {
        String supCode = getRequest().getParameter("code");
        // A missing parameter, not an empty one, triggers the picker.
        if (supCode == null) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
                buff.setValue("selectTarget", "TFrmTranAB.append");
                buff.setValue("proirPage", "TFrmTranAB");
                buff.setValue("selectTitle", "选择供应商");
            }
            return new RedirectPage(this, "SelectSupInfo");
        }

        // appendHead reads the supplier from this buffer under code.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAB.class.getSimpleName() + ".appendHead")) {
            buff.setValue("ownerPage", "TFrmTranAB");
            buff.setValue("priorPage", "TFrmTranAB.append");
            buff.setValue("code", supCode);
        }
        return new RedirectPage(this, "TFrmTranAB.appendHead");
    }

    /**
     * Lists open purchase order lines of type DA for the receipt's supplier, so the user can tick
     * lines and add them through the cart script. The supplier comes from the modify buffer and
     * the criteria live in the selectDA buffer. The checkbox value format is the backtick triple
     * that copyDAToAB splits.
     */
    public IPage selectDA() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("从采购订单导入");

        // Check-all targets the chkPartCode boxes, and the add button passes the DA and AB type
        // names to getParams.
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))",
                TBType.DA.name(),
                TBType.AB.name()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("从采购订单导入");

        // The modify buffer is read for the supplier; the inner selectDA buffer keeps this page's
        // search.
        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmTranAB.class.getSimpleName() + ".modify")) {

            // 缓存查询条件
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    TFrmTranAB.class.getSimpleName() + ".selectDA")) {

                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                    html.println("trPosition();");
                });

                VuiForm search = new VuiForm(jspPage.getContent());
                // The form posts back to selectDA and is bound to its own buffer.
                search.action("TFrmTranAB.selectDA").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectDA_search");

                SsrFormStyleDefault formStyle = search.defaultStyle();

                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString("商品搜索", "SearchText_").autofocus(true),
                        "MaxRecord_"
                ));
                // The record cap defaults to 500.
                search.dataRow().setValue("MaxRecord_", 500);


                // 是否显示进货单价
                ReportOptions app = new ReportOptions(this);
                // Price visibility decides below whether unit price and amount columns get width
                // 0.
                boolean ShowInUP = app.getShowInUP() != TUserUPControl.upHide;

                // The supplier code the edit page left in the modify buffer.
                String supCode = jspPage.getValue(buffModify, "supCode");
                // The supplier short name comes from a batch cache; getOrDefault decides the value
                // when the code has no entity. It is shown read-only and also stored in the
                // selectDA buffer.
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                {
                    search.addBlock(formStyle.getString("供应商简称", "SupName").readonly(true));
                    search.dataRow().setValue("SupName", supName);
                    buff.setValue("SupName", supName);
                }

                // 单号日期
                search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd")
                        .patten("\\d{4}-\\d{2}-\\d{2}")
                );
                // Dates default to the whole current month, as start-of-month and end-of-month
                // dates.
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
                // 采购单号
                search.addBlock(formStyle.getString("采购单号", "TBNo_"));
                // The order number defaults to the DA* pattern.
                search.dataRow().setValue("TBNo_", "DA*");
                // 管理编号
                search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
                // 针对特定帐套：按商品品名和规格搜索
                if ("224005".equals(getCorpNo())) {
                    // 品名搜索
                    search.addBlock(formStyle.getString("品名搜索", "Desc_"));
                    // 规格搜索
                    search.addBlock(formStyle.getString("规格搜索", "Spec_"));
                }
                // Saved config is loaded, then submitted request values are read over it.
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // A separate head is built from the search row, then the supplier and the DA type
                // are set after the copy, so request values cannot change them.
                DataRow head = new DataRow();
                head.copyValues(search.dataRow());
                head.setValue("SupCode_", supCode);
                head.setValue("TB_", TBType.DA.name());
                // Search_DAToAA is the same service that selectDB, copyDAToAB and appendToAB use
                // for order lines.
                ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // 创建表格，与dataOut绑定
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                // ----- myGrid后台代码控件 start ----- //

                // 选择列
                AbstractField select = new CustomField(grid, "选择", 3)
                        .setAlign("center").setShortName("");
                // The checkbox column is given a field name so the column manager can address it.
                select.setField("selectField");
                select.createText((record, html) -> {
                    // Checkbox value is order number, line and part code joined by backticks, for
                    // example DA01`3`P100.
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
                            record.getString("TBNo_"),
                            record.getInt("It_"),
                            record.getString("PartCode_"));
                });

                TBLinkField col1 = new TBLinkField(grid, "采购单号", "TBNo_");
                AbstractField col2 = new StringField(grid, "单序", "It_", 3).setAlign("center");
                AbstractField col15 = null;
                // The ship-from column exists only for one corporation number, so col15 stays null
                // elsewhere.
                if ("184022".equals(getCorpNo())) {
                    col15 = new StringField(grid, "发货单位", "RecName_", 4);
                }
                AbstractField col4 = new StringField(grid, "商品编号", "PartCode_", 6);
                AbstractField col3 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
                AbstractField col5 = new DateField(grid, "采购交期", "ReceiveDate_");
                // Titles with a line break get short names without it.
                AbstractField col6 = new DoubleField(grid, "采购<br/>数量", "Num_").setShortName("采购数量");
                AbstractField col7 = new DoubleField(grid, "赠品<br/>数量", "SpareNum_").setShortName("赠品数量");
                AbstractField col13 = new StringField(grid, "仓别", "CWCode_", 4);
                AbstractField col8 = new DoubleField(grid, "已入<br/>库数", "InNum_").setShortName("已入库数");
                AbstractField col9 = new DoubleField(grid, "未入<br/>库数", "NotFNum").setShortName("未入库数");
                AbstractField col10 = new DoubleField(grid, "单价", "OriUP_");
                AbstractField col11 = new DoubleField(grid, "金额", "OriAmount_");
                AbstractField col14 = new StringField(grid, "管理<br/>编号", "ManageNo_", 4);
                StringField col16 = new StringField(grid, "订单管理编号", "ODManageNo_", 4);

                // Without price permission, price and amount stay in the grid with width 0.
                if (!ShowInUP) {
                    col10.setWidth(0);
                    col11.setWidth(0);
                }

                // The second line of each record holds a blank cell and a read-only remark
                // spanning all master fields.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                AbstractField col12 = new StringField(line1, "备注", "Remark_", 12);

                col12.setReadonly(true);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // Phones get explicit lines, and the price line appears only with price
                // permission.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col5, col13).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    if (ShowInUP) {
                        grid.addLine().addItem(col10, col11).setTable(true);
                    }
                    grid.addLine().addItem(col14, col4).setTable(true);
                    grid.addLine().addItem(col15).setTable(true);
                } else {
                    // On other clients empty remark lines are hidden, and part code and order
                    // management number are the optional columns in the layout saved under
                    // TFrmTranAB.selectDA.
                    grid.setBeforeOutput((line) -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col4);
                    items.add(col16);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo(TFrmTranAB.class.getSimpleName() + ".selectDA", items, true);
                }

                // The layout link leads to setCustomGridByDA, whose owner page is
                // TFrmTranAB.selectDA.
                if (!getClient().isPhone()) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    section2.addUrl().setName("表格自定义").setSite("TFrmTranAB.setCustomGridByDA");
                }

                // ----- myGrid后台代码控件 end ----- //
            }
        }
        return jspPage;
    }
    /**
     * Same selection page as selectDA, for outsourcing orders. The search type is DB, the number
     * pattern DB*, and the buffer and saved layout key are TFrmTranAB.selectDB. Its footer passes
     * the same type names to getParams as selectDA.
     */
    public IPage selectDB() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("从委外采购订单导入");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        // The add button's getParams call names DA as the source type and AB as the target, with
        // the chkPartCode boxes.
        footer.addButton("加入单据明细",
            String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.DA.name(), TBType.AB.name()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("从委外采购订单导入");

        // The modify buffer gives the supplier; the inner selectDB buffer keeps this page's
        // criteria.
        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
            "TFrmTranAB.modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.selectDB")) {
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                });

                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranAB.selectDB").buffer(buff).dataRow(new DataRow()).strict(false);

                search.templateId(this.getClass().getSimpleName() + "_selectDB_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("商品搜索", "SearchText_")
                        .autofocus(true), "MaxRecord_"
                ));
                search.dataRow().setValue("MaxRecord_", 500);

                ReportOptions app = new ReportOptions(this);
                boolean ShowInUP = app.getShowInUP() != TUserUPControl.upHide;

                // Supplier code from the modify buffer, used both for the name lookup and the
                // search head.
                final String supCode = jspPage.getValue(buffModify, "supCode");
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                search.addBlock(formStyle.getString("供应商简称", "SupName").readonly(true));
                search.dataRow().setValue("SupName", supName);
                buff.setValue("SupName", supName);

                search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
                search.addBlock(formStyle.getString("委外单号", "TBNo_"));
                // The number defaults to the DB* pattern.
                search.dataRow().setValue("TBNo_", "DB*");
                search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
                if ("224005".equals(this.getCorpNo())) {
                    search.addBlock(formStyle.getString("品名搜索", "Desc_"));
                    search.addBlock(formStyle.getString("规格搜索", "Spec_"));
                }
                search.loadConfig(this);

                search.readAll(this.getRequest(), "submit");

                DataRow head = new DataRow();
                head.copyValues(search.dataRow());
                head.setValue("SupCode_", supCode);
                // The type is forced to DB after the search row is copied, so the request cannot
                // change it.
                head.setValue("TB_", TBType.DB.name());
                // The same order-line service as selectDA, told by TB_ which order type to search.
                ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                AbstractField select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
                select.setField("selectField");
                select.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
                            record.getString("TBNo_"), record.getInt("It_"), record.getString("PartCode_"));
                });

                TBLinkField col1 = new TBLinkField(grid, "委外单号", "TBNo_");
                AbstractField col2 = new StringField(grid, "单序", "It_", 3);
                col2.setAlign("center");
                AbstractField col15 = null;

                // The ship-from column exists only for one corporation number.
                if("184022".equals(this.getCorpNo())) {
                    col15 = new StringField(grid, "发货单位", "RecName_", 4);
                }

                AbstractField col4 = new StringField(grid, "商品编号", "PartCode_", 6);
                AbstractField col3 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
                AbstractField col5 = new DateField(grid, "委外交期", "ReceiveDate_");
                AbstractField col6 = new DoubleField(grid, "委外<br/>数量", "Num_").setShortName("委外数量");
                AbstractField col7 = new DoubleField(grid, "赠品<br/>数量", "SpareNum_").setShortName("赠品数量");
                AbstractField col13 = new StringField(grid, "仓别", "CWCode_", 4);
                AbstractField col8 = new DoubleField(grid, "已入<br/>库数", "InNum_").setShortName("已入库数");
                AbstractField col9 = new DoubleField(grid, "未入<br/>库数", "NotFNum").setShortName("未入库数");
                AbstractField col10 = new DoubleField(grid, "单价", "OriUP_");
                AbstractField col11 = new DoubleField(grid, "金额", "OriAmount_");
                AbstractField col14 = new StringField(grid, "管理<br/>编号", "ManageNo_", 4);

                if(!ShowInUP) {
                    col10.setWidth(0);
                    col11.setWidth(0);
                }

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                AbstractField col12 = new StringField(line1, "备注", "Remark_", 12);
                col12.setReadonly(true);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // 如果是手机则修改标准
                if (getClient().isPhone()) {
                    // Phones get explicit lines, with the price line only when prices are visible.
                    grid.addLine().addItem(select, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col5, col13).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    if(ShowInUP)
                        grid.addLine().addItem(col10, col11).setTable(true);
                    grid.addLine().addItem(col14).setTable(true);
                    grid.addLine().addItem(col15).setTable(true);
                } else {
                    // On other clients empty remark lines are hidden, and only part code is
                    // offered as an optional column in the layout saved under TFrmTranAB.selectDB.
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col4);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmTranAB.selectDB", items, true);
                }

                // The layout link leads to setCustomGridByDB.
                if (!getClient().isPhone()) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    section2.addUrl().setName("表格自定义").setSite("TFrmTranAB.setCustomGridByDB");
                }
            }
        }
        return jspPage;
    }

    /**
     * 复制委外单数据到进货单
     */
    public void copyDAToAB() throws IOException {
        // Adds the order lines ticked on selectDA or selectDB to the receipt in the modify buffer.
        // Each products value is order number, line and part code joined by backticks. Every line
        // is fetched again, copied with its unreceived quantity as the receipt quantity, priced
        // and amounted, and the receipt is saved once at the end unless a currency mismatch was
        // reported. The response is JSON with msg and, on success, num and menu.
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "TFrmTranAB.modify")) {
            // The target receipt is whatever number the edit page left in the buffer.
            String tbNo = buff.getString("tbNo");
            try (var obj = new TranABRecord(this)) {
                // Supplier and currency come from the receipt head and constrain every fetched
                // line.
                var dsAB = obj.open(tbNo);
                var headAB = dsAB.head();
                String supCode = headAB.getString("SupCode_");
                String currency = headAB.getString("Currency_");

                String[] products = this.getRequest().getParameterValues("products");
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

                // Without a products parameter nothing is fetched and the JSON reports empty
                // input.
                if (products == null) {
                    map.put("msg", "提交的数据为空！");
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                var msg = new StringBuilder();
                // 复制多个委外单内容时校验是否同一委外单，是复制到同一个进货单
                String oldTbNoDA = "";
                // The previous order number, used by the single-order rule below.
                for (String item : products) {
                    String tbNoDA = item.split("`")[0];
                    String tbNoDA_it = item.split("`")[1];
                    String partCode = item.split("`")[2];
                    // For the listed corporation numbers one receipt may hold lines from only one
                    // order.
                    if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo()) || "224026".equals(getCorpNo())) {
                        // Rejects a value when an earlier value in this request came from a
                        // different order, or when eof() is false on the receipt and no row
                        // carries this order in PurNo_.
                        if (!"".equals(oldTbNoDA) && !oldTbNoDA.equals(tbNoDA) || (!dsAB.eof() && !dsAB.locate("PurNo_", tbNoDA))) {
                            map.put("msg", String.format("只允许添加同一%s单内容！",
                                    tbNoDA.startsWith(TBType.DA.name()) ? "采购" : "委外"));
                            this.getResponse().getWriter().print(new Gson().toJson(map));
                            return;
                        }
                    }
                    // Each line is fetched again by supplier, order number, line and part code, so
                    // only lines the service still returns can be added.
                    ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA
                            .callLocal(this, DataRow.of(
                                    "SupCode_", supCode,
                                    "TBNo_", tbNoDA,
                                    "It_", tbNoDA_it,
                                    "PartCode_", partCode
                            ));
                    if (svr.isFail()) {
                        map.put("msg", svr.message());
                        this.getResponse().getWriter().print(new Gson().toJson(map));
                        return;
                    }
                    var dataSource = svr.dataOut();
                    // An empty result means the order line is gone, and the whole request stops
                    // before saving.
                    if (dataSource.eof()) {
                        map.put("msg", String.format("采购单%s-%s不存在，复制失败！", tbNoDA, tbNoDA_it));
                        this.getResponse().getWriter().print(new Gson().toJson(map));
                        return;
                    }

                    // Position-matched arrays: order TBNo_ and It_ become PurNo_ and PurIt_, and
                    // the unreceived quantity NotFNum becomes the receipt quantity Num_.
                    String[] sourceFields = {"TBNo_", "It_", "PartCode_", "Desc_",
                            "Spec_", "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_",
                            "UPControl_", "SpareNum_", "NotFNum", "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"};
                    String[] targetFields = {"PurNo_", "PurIt_", "PartCode_", "Desc_",
                            "Spec_", "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_",
                            "UPControl_", "SpareNum_", "Num_", "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"};

                    // A line already linked to the same part, order and order line is overwritten,
                    // so adding it again refreshes it instead of duplicating it.
                    if (!dsAB.locate("PartCode_;PurNo_;PurIt_", partCode, tbNoDA, tbNoDA_it)) {
                        dsAB.append();
                    }

                    // With the currency menu ordered, an order in a different currency is
                    // reported; the row appended for it is never saved because the message stops
                    // the save.
                    if (isOrderMenu
                            && !currency.equals(dataSource.getString("Currency_"))) {
                        msg.append(String.format("%s订单 %s 序 %s 对应币别与当前进货单币别不一致，不允许导入！<br/>",
                                tbNoDA.startsWith(TBType.DA.name()) ? "采购" : "委外", tbNoDA, tbNoDA_it));
                    } else {
                        //复制对应明细表到进货单
                        dsAB.copyRecord(dataSource.current(), sourceFields, targetFields);
                        // Lines are renumbered by position and moved onto this receipt.
                        dsAB.setValue("It_", dsAB.recNo());
                        dsAB.setValue("TBNo_", tbNo);
                        // A line with spare quantity becomes a free line.
                        dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                        // Package count is quantity over rate, or the quantity when the rate is 0.
                        dsAB.setValue("Num1_", dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_") : dsAB.getDouble("Num_"));
                        // 赠品计算金额不一致处理
                        if (dsAB.getBoolean("IsFree_")) {
                            // Free lines carry zero line and box amounts.
                            dsAB.setValue("OriAmount_", 0);
                            dsAB.setValue("BoxOriAmount_", 0);
                        } else {
                            // isCorpNo is true except for one corporation number when the order
                            // quantity equals the copied receipt quantity; there the order's
                            // copied OriAmount_ is kept. Example: order Num_ 10 with NotFNum 10
                            // keeps the amount; NotFNum 8 recomputes it.
                            boolean isCorpNo = !"224023".equals(this.getCorpNo()) || dataSource.getDouble("Num_") != dsAB.getDouble("Num_");
                            // With the currency menu the amount is formatted by the receipt
                            // currency; otherwise it is the plain product of price and quantity.
                            if (isOrderMenu) {
                                if (isCorpNo)
                                    dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                                // Box amount is box price times package count, only with
                                // multi-unit quoting.
                                if (multiQuote)
                                    dsAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                            } else {
                                if (isCorpNo)
                                    dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                                if (multiQuote)
                                    dsAB.setValue("BoxOriAmount_", dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"));
                            }
                        }
                        // New and refreshed lines start as not final.
                        dsAB.setValue("Final_", false);

                        //管理编号复制
                        if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo()) || "224026".equals(getCorpNo()) || "212017".equals(getCorpNo())) {
                            // For the listed corporation numbers the order's management number
                            // goes into the line remark and the receipt head.
                            dsAB.setValue("Remark_", dataSource.getString("ManageNo_"));
                            dsAB.head().setValue("ManageNo_", dataSource.getString("ManageNo_"));
                        }

                        // For one corporation number the order's receiver code is copied onto the
                        // head.
                        if ("184022".equals(this.getCorpNo())) {
                            dsAB.head().setValue("RecCode_", dataSource.getString("RecCode_"));
                        }

                        //统计重复使用
                        oldTbNoDA = tbNoDA;
                    }
                }

                // A currency mismatch stops the save and returns all collected messages.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                //保存到数据库
                if (!obj.modify()) {
                    // The record's own message is returned when the save fails.
                    map.put("msg", obj.getMessage());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                // The cart count is synced with the new line count, and the menu bar is rebuilt
                // for the client.
                ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
                shopping.write(TBType.AB, tbNo, dsAB.size());
                map.put("msg", "添加成功！");
                map.put("num", dsAB.size());
                map.put("menu", Application.getBean(IMenuBar.class).buildMenusBar(this));
                this.getResponse().getWriter().print(new Gson().toJson(map));
            }
        }
    }

    /**
     * Search page for the upstream supplier's sales orders of type BC, for the supplier of the
     * receipt in the modify buffer. Each row's select link opens getBCDetail. The
     * TFrmTranAB.searchBCToAB buffer holds the criteria and the tbNo and msg values that
     * getBCDetail, appendBC and pushToCW share.
     */
    public IPage searchBCToAB() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("导入上游销售单");

        // Buffer shared with the detail page and its import actions.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.searchBCToAB")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                // Widens checkbox labels so the long include-received caption fits.
                html.print("$('form.search ul li input[type=checkbox] + label').css('max-width','16em');");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranAB.searchBCToAB").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchBCToAB_search");
            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("单据编号", "TBNo_").autofocus(true)));
            var rowIn = search.dataRow();
            // The number defaults to the BC* pattern and the dates to the current month.
            rowIn.setValue("TBNo_", "BC*");

            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            rowIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            rowIn.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.addBlock(formStyle.getString("运单号码", "FastMail_"));
            // The include-received flag is stored in this buffer, where getBCDetail reads it as
            // IsReturn_.
            search.addBlock(formStyle.getBoolean("含已收货单(谨慎使用否则重复入库) ", "IsReturn_"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            var headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // The supplier is found by downloading the receipt through getSupCode.
            String supCode = this.getSupCode();
            // An empty supplier means there is no usable receipt in the modify buffer.
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入此页面！");
                return jspPage;
            }
            headIn.setValue("SupCode_", supCode);
            // Search_BCToAB receives the search row plus the supplier; appendBC later calls it
            // again to read the chosen order's head.
            var svr = TradeServices.TAppTranBC.Search_BCToAB.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // The grid sits inside form2.
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            var it = new ItField(grid);
            var col1 = new StringField(grid, "销售单号", "TBNo_", 6);
            col1.setShortName("");
            var col2 = new DateField(grid, "销售日期", "TBDate_");
            var col3 = new DoubleField(grid, "总金额", "TOriAmount_", 4);
            var col4 = new StringField(grid, "物流公司", "Logistics_", 4);
            var col5 = new StringField(grid, "快递单号", "FastMail_", 6);
            var col6 = new StringField(grid, "备注", "Remark_", 12);
            var opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("选择");
            // The select link passes the sales number as tbNo to getBCDetail.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranAB.getBCDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            //如果是移动端则执行此代码
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine("查询上游的销售单");

            // Messages left by the detail page's actions are shown here once and cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the lines of one upstream sales order, named by tbNo in the searchBCToAB buffer, with
     * totals and mapping status. It also dispatches the three footer actions: importBC imports
     * every line, appendBC imports the ticked lines, and pushToCW copies the ticked upstream parts
     * into our part master.
     */
    public IPage getBCDetail() throws WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.addLeftMenu("TFrmTranAB.searchBCToAB", "上游销售单");
        header.setPageTitle("上游销售明细");

        UIFooter footer = jspPage.getFooter();
        // The footer buttons submit form2 with the opera values appendBC, importBC or pushToCW.
        footer.addButton("添加", "javascript:submitForm('form2','appendBC')");
        footer.addButton("整单导入", "javascript:submitForm('form2','importBC')");
        footer.addButton("加入库存", "javascript:submitForm('form2','pushToCW')");
        footer.setCheckAllTargetId("supPart");

        // Shares the search buffer for the sales number, the include-received flag and messages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.searchBCToAB")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a sales number the user is sent back to the search page with a message.
            if ("".equals(tbNo)) {
                buff.setValue("msg", "上游销售单号不允许为空！");
                return new RedirectPage(this, "TFrmTranAB.searchBCToAB");
            }

            jspPage.addScriptCode(html -> html.print("trCheck();"));

            // An empty supplier means the receipt could not be found through the modify buffer.
            String supCode = this.getSupCode();
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入此页面！");
                return jspPage;
            }

            DataRow headIn = DataRow.of("TBNo_", tbNo, "SupCode_", supCode);
            //判断是否含已收货单
            var isReturn = "1".equals(jspPage.getValue(buff, "IsReturn_"));
            // The flag value 1 asks the detail service for lines with UnChecked_ set as well.
            if (isReturn) {
                headIn.setValue("UnChecked_", true);
            }
            var svr = TradeServices.TAppTranBC.Search_BC_Details.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var dataOut = svr.dataOut();
            UIToolbar toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine("上游销售单明细");

            //合计数量和金额
            var sum = new SumRecord(dataOut);
            // Quantity and amount totals over all returned lines.
            sum.addField("Num_", "OriAmount_");
            sum.run();
            var section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("OriAmount_"));

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            var select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // Each checkbox value is upstream part, our part, sales number and line joined by
            // backticks; appendBC and pushToCW split it in that order.
            select.createText((record, html) ->
                    html.print("<input type=\"checkbox\" id=\"supPart\" name=\"supPart\" value=\"%s`%s`%s`%s\"/>",
                            record.getString("SupPart_"), record.getString("PartCode_"), record.getString("TBNo_"), record.getInt("It_")));
            var it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setReadonly(true);
            it.setShortName("");
            // The name column shows description and spec separated by a comma, or the description
            // alone when spec is empty.
            var col1 = new StringField(grid, "品名规格", "descSpec", 12);
            col1.setShortName("").createText((record, html) -> {
                if (!"".equals(record.getString("Spec_"))) {
                    html.println(record.getString("Desc_") + "," + record.getString("Spec_"));
                } else {
                    html.println(record.getString("Desc_"));
                }
            });
            //此处需要点开链接至供应商货号维护界面
            var col2 = new StringField(grid, "对照关系", "", 5);
            col2.setAlign("center");
            col2.createText((record, html) -> {
                String supPart1 = record.getString("SupPart_");
                String partCode1 = record.getString("PartCode_");
                String name;
                // A line counts as mapped only when both the upstream and our part codes are set;
                // the label links to TFrmCollateSup with the supplier and upstream part.
                if (!"".equals(supPart1) && !"".equals(partCode1)) {
                    name = "已对照";
                } else {
                    name = "<font color=\"red\">未对照</font>";
                }

                UrlRecord url = new UrlRecord();
                url.setName(name);
                url.setSite("TFrmCollateSup");
                url.putParam("supCode", supCode);
                url.putParam("supPart", supPart1);
                html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), url.getName()));
            });
            var col3 = new DoubleField(grid, "数量", "Num_", 3);
            var col4 = new DoubleField(grid, "赠数", "SpareNum_", 3);
            var col5 = new DoubleField(grid, "单价", "OriUP_", 3);
            var col6 = new DoubleField(grid, "金额", "OriAmount_", 3);
            var col7 = new StringField(grid, "备注", "Remark_", 8);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
            // Without an opera parameter the page only displays.
            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                // importBC builds the same backtick values from every returned line and passes
                // them to appendBC, so the whole order takes the ticked-line path.
                if ("importBC".equals(submit)) {
                    dataOut.first();
                    List<String> items = new ArrayList<>();
                    while (dataOut.fetch()) {
                        String partCode = dataOut.getString("PartCode_");
                        String supPart = dataOut.getString("SupPart_");
                        String supBCNo = dataOut.getString("TBNo_");
                        String supBCIt = dataOut.getString("It_");
                        items.add(supPart + "`" + partCode + "`" + supBCNo + "`" + supBCIt);
                    }
                    return appendBC(jspPage, items.toArray(new String[0]));
                } else {
                    // appendBC and pushToCW need at least one ticked line.
                    String[] partCodes = getRequest().getParameterValues("supPart");
                    if (partCodes == null || partCodes.length == 0) {
                        buff.setValue("msg", "请选择要处理的上游商品！");
                        return new RedirectPage(this, "TFrmTranAB.getBCDetail");
                    } else if ("appendBC".equals(submit)) {
                        return appendBC(jspPage, partCodes);
                    } else if ("pushToCW".equals(submit)) {
                        return pushToCW(partCodes);
                    }
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Imports chosen upstream sales lines into the receipt in the modify buffer. The lines are
     * re-read through Search_ImportFromSupBC for the supplier's upstream corporation, each ticked
     * value must match a returned line that is mapped to our part, and the matches are copied into
     * the receipt with prices and amounts. The receipt head then takes the sales number, tracking
     * number and logistics. Failures return to getBCDetail through the search buffer; success
     * returns to modify with a message in the modify buffer.
     */
    private IPage appendBC(AbstractPage jspPage, String[] partCodes)
            throws WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        // 读取进货单头暂存
        try (MemoryBuffer bufModify = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranAB.modify"});
             MemoryBuffer bufSearch = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{this.getUserCode(), "TFrmTranAB.searchBCToAB"});
             TranABRecord abRecord = new TranABRecord(this);
        ) {
            // 读取销售单号，用来判断是否输入了上游销售单号
            String tbNo_BC = jspPage.getValue(bufSearch, "tbNo");
            // The sales number must be present in the search buffer.
            if (tbNo_BC.trim().isEmpty()) {
                bufSearch.setValue("msg", "找不到上游销售单号，无法导入上游销售单！");
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }

            // 读取进货单号
            String tbNo_AB = bufModify.getString("tbNo").replace("{}", "");
            // The literal {} is stripped from the buffered receipt number, and an empty result
            // stops the import.
            if ("".equals(tbNo_AB)) {
                bufSearch.setValue("msg", "缓存出错，进货单号为空！");
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }

            // 读取进货单资料
            DataSet dsAB = abRecord.open(tbNo_AB);
            // The head gives supplier, currency and warehouse for every imported line.
            DataRow headAB = dsAB.head();
            // 读取当前的供应商代码
            String supCode = headAB.getString("SupCode_");

            // 是否开启外币权限
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // 是否启用单身仓别
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            // 单据币别
            String currency = headAB.getString("Currency_");
            // 默认币别
            String defCurrency = this.currencyRate.getDefaultCurrency(this);
            // Collects per-line foreign-quote messages; any message stops the save.
            StringBuilder msg = new StringBuilder();

            /* 提取上游供应商商品信息开始 */
            // 提取上游销售单数据到 dsBC
            String supCorpNo = getSupCorpNo(supCode);
            // 读取上游销售单
            var svrImport = StockServices.TAppTranAB.Search_ImportFromSupBC.callLocal(
                    this, DataRow.of(
                            "SupCode_", supCode,
                            "CorpNo_", supCorpNo,
                            "TBNo_", tbNo_BC));
            // The import service is told the supplier, the upstream corporation number from
            // getSupCorpNo and the sales number.
            if (svrImport.isFail()) {
                bufSearch.setValue("msg", svrImport.message());
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }
            // The returned set carries a PartError head value listing unmapped products.
            DataSet dsBC = svrImport.dataOut();
            // 检查是否有未对照商品
            String partError = dsBC.head().getString("PartError");
            // Any unmapped product stops the import, with line breaks turned into <br/> for
            // display.
            if (!partError.trim().isEmpty()) {
                bufSearch.setValue("msg", partError.replaceAll("\r\n", "<br/>"));
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }
            dsBC.first();
            /* 提取上游供应商商品信息结束 */

            /* 即将导入上游销售单商品开始 */
            // 临时资料集
            DataSet cdsTmp = new DataSet();
            // Each ticked value is split into upstream part, our part, sales number and line. A
            // value whose line is not in the import result, or whose part code is empty, stops the
            // import before any receipt change.
            for (String item : partCodes) {
                String[] arr = item.split("`");
                String supPart = arr[0];
                String partCode = arr[1];
                String supBCNo = arr[2];
                String supBCIt = arr[3];
                // 如果没有找到此商品就跳出
                if (!dsBC.locate("SupBCPartCode_;SupBCNo_;SupBCIt_", supPart, supBCNo, supBCIt)
                        || "".equals(partCode)) {
                    bufSearch.setValue("msg", "存在未对照商品，不允许直接添加");
                    return new RedirectPage(this, "TFrmTranAB.getBCDetail");
                }
                // cdsTmp holds the matched import rows in the order the lines were ticked.
                cdsTmp.append();
                cdsTmp.copyRecord(dsBC.current());
            }
            // 定义两个数组，一个是临时表的栏位，一个是进货单的栏位，需要对应
            var sourceFields = new String[]{"PartCode_", "SupBCPartCode_",
                    "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_",
                    "Rate1_", "Num1_", "Unit1_", "GoodUP_",
                    "Discount_", "OriUP_", "UPControl_", "Remark_", "SupBCNo_", "SupBCIt_", "PurNo_", "PurIt_"};
            // sourceFields and targetFields are matched by position: sourceFields[i] in the temporary
            // set is copied into targetFields[i] of the receipt. This is how SupBCPartCode_ ends up in
            // SupPart_. Both arrays must keep the same length and order.
            var targetFields = new String[]{"PartCode_", "SupPart_",
                    "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_",
                    "Rate1_", "Num1_", "Unit1_", "GoodUP_",
                    "Discount_", "OriUP_", "UPControl_", "Remark_", "SupBCNo_", "SupBCIt_", "PurNo_", "PurIt_"};
            // 读取价格
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            // Every part code is registered with the price helper before the lookups in the copy
            // loop.
            cdsTmp.forEach(row -> {
                price.prepare(row.getString("PartCode_"));
            });
            cdsTmp.first();
            // A line already holding the same part, sales number and sales line is overwritten, so
            // importing it again refreshes it instead of adding a second line.
            while (cdsTmp.fetch()) {
                // 定义控制键值并搜索
                if (!dsAB.locate("PartCode_;SupBCNo_;SupBCIt_",
                        cdsTmp.getString("PartCode_"), cdsTmp.getString("SupBCNo_"), cdsTmp.getInt("SupBCIt_")))
                    // 启用追加
                    dsAB.append();
                // 加载后手动赋值
                dsAB.copyRecord(cdsTmp.current(), sourceFields, targetFields);
                // Foreign receipts need a supplier quote in their currency for the copied
                // quantity.
                if (isOrderMenu && !currency.equals(defCurrency)) {
                    /* 检查有无上游外币报价，否则无法添加 */
                    double oriUP = price.of(dsAB.getString("PartCode_"))
                            .orGetCDPrice(currency, dsAB.getDouble("Num_")).get();
                    if (oriUP == 0) {
                        msg.append(String.format("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！<br/>",
                                dsAB.getString("Desc_") + "," + dsAB.getString("Spec_"), dsAB.getString("PartCode_"),
                                currency));
                        continue;
                    }
                    // The foreign quote becomes standard and unit price with discount 1; the box
                    // price uses the package-unit quote or the unit quote times Rate1_.
                    dsAB.setValue("GoodUP_", oriUP);
                    dsAB.setValue("OriUP_", oriUP);
                    dsAB.setValue("Discount_", 1);
                    dsAB.setValue("BoxOriUP_",
                            price.of(dsAB.getString("PartCode_"))
                                    .orGetCDPrice(currency, dsAB.getDouble("Num_"), dsAB.getString("Unit1_"))
                                    .orElse(oriUP * dsAB.getDouble("Rate1_"))
                    );
                } else {
                    // Home currency keeps the copied unit price and works out only the box price,
                    // from the package-unit quote or the unit price times Rate1_.
                    dsAB.setValue("BoxOriUP_",
                            price.of(dsAB.getString("PartCode_"))
                                    .orGetCDPrice(dsAB.getDouble("Num_"), dsAB.getString("Unit1_"))
                                    .orElse(dsAB.getDouble("OriUP_") * dsAB.getDouble("Rate1_"))
                    );
                }
                // Lines are moved onto this receipt and renumbered by position.
                dsAB.setValue("TBNo_", tbNo_AB);
                dsAB.setValue("It_", dsAB.recNo());
                // Spare quantity makes a line free, and free lines carry a zero amount.
                dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                if (dsAB.getBoolean("IsFree_")) {
                    dsAB.setValue("OriAmount_", 0);
                } else {
                    // Otherwise the amount is formatted by currency when the menu is ordered, or
                    // is the plain product.
                    if (isOrderMenu) {// 进货单如果为外币，则按币别格式化金额
                        dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                    } else {
                        dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                    }
                }
                // With per-line warehouses the imported warehouse is kept; otherwise the head
                // warehouse is used.
                if (cwctrl) {
                    dsAB.setValue("CWCode_", cdsTmp.getString("CWCode_"));
                } else {
                    dsAB.setValue("CWCode_", headAB.getString("WHCode_"));
                }
                dsAB.setValue("Final_", false);
            }
            /* 即将导入销售单商品结束 */
            if (!"".equals(msg.toString())) {
                bufSearch.setValue("msg", msg.toString());
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }

            // 提取上游销售单头信息
            ServiceSign svrBcHead = TradeServices.TAppTranBC.Search_BCToAB.callLocal(this,
                    DataRow.of("SupCode_", supCode, "TBNo_", tbNo_BC));
            // The sales order head is fetched once more to copy its tracking details.
            if (svrBcHead.isFail()) {
                bufSearch.setValue("msg", svrBcHead.message());
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }
            DataSet dsBCofHead = svrBcHead.dataOut();

            // 如果提取成功，修改进货单的SupBCNo_、FastMail_、Logistics_
            if (!dsBCofHead.eof()) {
                // Only when the head was found does the receipt record the sales number, tracking
                // number and logistics company.
                headAB.setValue("SupBCNo_", tbNo_BC);
                headAB.setValue("FastMail_", dsBCofHead.getString("FastMail_"));
                headAB.setValue("Logistics_", dsBCofHead.getString("Logistics_"));
            }
            // The record's message is shown on the detail page when the save fails.
            if (!abRecord.modify()) {
                bufSearch.setValue("msg", abRecord.getMessage());
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }

            // Success is reported on the modify page, unlike the failures above.
            bufModify.setValue("msg", "添加成功！");
            return new RedirectPage(this, "TFrmTranAB.modify");
        }
    }

    /**
     * Copies the ticked upstream parts into our part master through AppendFromSup for the
     * receipt's supplier, then returns to getBCDetail with the outcome in the search buffer.
     */
    private IPage pushToCW(String[] partCodes) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranAB.searchBCToAB"})) {
            DataSet dataIn = new DataSet();
            // The supplier is found by downloading the receipt in the modify buffer.
            String supCode = this.getSupCode();
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", "供应商代码为空，请重新进入此页面！");
                return new RedirectPage(this, "TFrmTranAB.getBCDetail");
            }
            dataIn.head().setValue("SupCode_", supCode);
            for (String supPart : partCodes) {
                String[] arr = supPart.split("`");
                dataIn.append();
                // Only the first backtick part, the upstream part code, is sent, as Code_.
                dataIn.setValue("Code_", arr[0]);
            }
            ServiceSign svr = PdmServices.TAppPartInfo.AppendFromSup.callLocal(this, dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "上游商品资料已成功导入！");
            return new RedirectPage(this, "TFrmTranAB.getBCDetail");
        }
    }

    /**
     * 打印商品及箱条码
     *
     * @return IPage
     * @throws DataValidateException
     */
    public IPage printPartBarCode() throws DataValidateException {
        // Page for printing part and outer-box barcodes for the receipt named in the
        // TFrmTranAB.print buffer. Each part row offers editable counts for inner labels, box
        // labels and the list price. The print button passes the PrintPartBarCode call's id and
        // export key to the page script, and the form posts to sendPrintBarcode.
        UICustomPage jspPage = new UICustomPage(this);
        // 設定到入口程序
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("打印商品及外箱条码");
        UIFooter footer = jspPage.getFooter();

        // Reads the receipt number from the TFrmTranAB.print buffer, not the modify buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranAB.print"})) {
            jspPage.addScriptFile("js/TFrmTranAB_printPartBarCode.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("$('.dbgrid td input').css('border','1px solid #eeeeee');");
            });

            // An empty number stops the page through DataValidateException.
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("找不到您要的单号，请确认是否存在！", "".equals(tbNo));
            // The id and export key of this call are later handed to the print button.
            ServiceSign svr = StockServices.TAppTranAB.PrintPartBarCode.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();

            // Hidden fields start empty and are posted to sendPrintBarcode, which reads type,
            // code, class, service and exportKey.
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("printBarcode");
            form2.setAction("TFrmTranAB.sendPrintBarcode");
            form2.addHidden("type", "");
            form2.addHidden("code", "");
            form2.addHidden("class", "");
            form2.addHidden("service", "");
            form2.addHidden("exportKey", "");
            DataGrid grid = jspPage.createGrid(form2, dataSet);

            CustomField select = new CustomField(grid, "选择", 2);// 用来放cb的栏
            // Each checkbox carries the row's part code.
            select.createText((record, html) -> html
                    .print("<input type=\"checkbox\" id=\"checkCode\" name=\"checkCode\" value=\"%s\">",
                            record.getString("PartCode_")));

            // 品名规格
            DescSpecField col = new DescSpecField(grid, "品名规格", "PartCode_");

            // 数量
            DoubleField col2 = new DoubleField(grid, "数量", "Num_", 2);

            // 内部条码, 加上id栏位
            StringField col3 = new StringField(grid, "内部条码", "IDCode_", 4);
            col3.setAlign("center");

            // 条码数量
            StringField col4 = new StringField(grid, "条码数量", "Num_", 4);
            // For one corporation number the inner label count defaults to 1; elsewhere it
            // defaults to the line quantity.
            if ("224023".equals(this.getCorpNo())) {
                col4.createText((record, html) -> html
                        .print("<input type=\"text\" id=\"num%s\" value=\"%s\" onclick=\"this.select()\"/>",
                                record.getString("PartCode_"), 1));
            } else {
                col4.createText((record, html) -> html
                        .print("<input type=\"text\" id=\"num%s\" value=\"%s\" onclick=\"this.select()\"/>",
                                record.getString("PartCode_"), record.getString("Num_")));
            }

            // 外箱条码
            StringField col6 = new StringField(grid, "外箱条码", "BoxCode_", 4);
            col6.setAlign("center");
            // 外箱数量
            StringField col7 = new StringField(grid, "外箱数量", "Num_", 4);
            col7.createText((record, html) -> {
                // Box label count is quantity over box size rounded up; 25 with a box size of 12
                // gives 3.
                double boxCodeNum = Math.ceil(record.getDouble("Num_") / record.getDouble("BoxNum_"));
                html.print("<input type=\"text\" id=\"boxCodeNum%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), Utils.formatFloat("#", boxCodeNum));
            });

            // 包装量
            DoubleField col5 = new DoubleField(grid, "包装量", "BoxNum_", 2);

            // 统一售价
            StringField col888 = new StringField(grid, "统一售价", "ListUP_", 4);
            col888.createText((record, html) -> {
                html.print("<input type=\"text\" id=\"listUP%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), record.getString("ListUP_"));
            });

            // The print button hands the service id, export key and client device to the script's
            // printF.
            footer.addButton("打印", String.format("javascript:printF('%s', '%s', '%s');", svr.id(),
                    svr.getExportKey(), this.getClient().getDevice()));
            footer.addButton("重置", "javascript:location.reload();");
            footer.setCheckAllTargetId("checkCode");

            // 合计数量
            double totalNum = 0, totalBoxCodeNum = 0;
            // Totals for the two radio choices; quantities 25 and 10 with box sizes 12 and 5 give
            // 35 inner labels and 5 box labels.
            while (dataSet.fetch()) {
                totalNum += dataSet.getDouble("Num_");
                totalBoxCodeNum += Math.ceil(dataSet.getDouble("Num_") / dataSet.getDouble("BoxNum_"));
            }
            // 操作提示
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("请选择要打印的条码：");
            // The checked radio value, idCode or boxCode, is what sendPrintBarcode uses to pick
            // the inner or outer label class.
            section1.addLine(String.format(
                    "<input id=\"idCode\" type=\"radio\" name=\"barcode\" value=\"idCode\" checked=\"checked\"/><label for=\"idCode\">内盒条码清单</label>合计数量：%s",
                    totalNum));
            section1.addLine(String.format(
                    "<input id=\"boxCode\" type=\"radio\" name=\"barcode\" value=\"boxCode\"/><label for=\"boxCode\">外箱条码清单</label>合计数量：%s",
                    totalBoxCodeNum));
        }
        return jspPage;
    }

    // 查询进货单商品价格表
    public IPage searchABOutUP() throws DataValidateException {
        // Shows, for the receipt named in the searchABOutUP buffer, each line's purchase price
        // next to the factory, wholesale and retail prices, with each price column given width 0
        // when the user's permission for it is upHide.
        UICustomPage jspPage = new UICustomPage(this);
        // 設定到入口程序
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("查询进货价格表");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询进货单商品价格表");

        // Uses its own buffer key, TFrmTranAB.searchABOutUP, for the receipt number.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranAB.searchABOutUP"})) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("找不到您要的单据编号，请确认是否存在！", "".equals(tbNo));

            // Four separate visibility levels, one per price kind.
            ReportOptions report = new ReportOptions(this);
            // 进货价显示
            boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;
            // 批发价显示
            boolean showWholesaleUP = report.getShowWholesaleUP() != TUserUPControl.upHide;
            // 零售价显示
            boolean showOutUP = report.getShowOutUP() != TUserUPControl.upHide;
            // 出厂价显示
            boolean showBottomUP = report.getShowBottomUP() != TUserUPControl.upHide;

            ServiceSign svr = StockServices.TAppTranAB.Search_ABOutUP.callLocal(this, DataRow.of("TBNo_", tbNo));
            // A failed call only sets the message; the grid is still built from whatever dataOut
            // holds.
            if (svr.isFail())
                jspPage.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            StringField it = new StringField(grid, "序号", "It_", 2);
            it.setAlign("center");// 置中
            it.setShortName("");// 短标题

            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setWidth(8);
            col1.setShortName("");// 短标题

            StringField col5 = new StringField(grid, "单位 ", "Unit_", 2);
            col5.setAlign("center");// 置中

            DoubleField col2 = new DoubleField(grid, "进货价 ", "InUP_", 2);
            DoubleField col3 = new DoubleField(grid, "本次进价 ", "OriUP_", 2);
            DoubleField col4 = new DoubleField(grid, "出厂价 ", "OutUP_", 2);
            DoubleField col6 = new DoubleField(grid, "批发价 ", "OutUP2_", 2);
            DoubleField col7 = new DoubleField(grid, "零售价 ", "ListUP_", 2);
            StringField col8 = new StringField(grid, "备注 ", "Remark_", 8);
            // 设置显示
            if (!showInUP) {
                // Purchase price and this receipt's unit price are both governed by the purchase
                // price permission.
                col2.setWidth(0);
                col3.setWidth(0);
            }
            if (!showBottomUP)
                col4.setWidth(0);
            if (!showWholesaleUP)
                col6.setWidth(0);
            if (!showOutUP)
                col7.setWidth(0);
            // Phones get explicit two-column lines.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col7).setTable(true);
                grid.addLine().addItem(col6, col4).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
        }
        return jspPage;
    }


    // 临时优惠
    public IPage tempPreferential() throws DataValidateException {
        // Adds a lump-sum discount line to the receipt in the modify buffer. The user must have
        // AllowBCCouponInput. The form shows the current total and takes a deduction and a reason,
        // and on submit a coupon record is created, a negative line is appended, the head amount
        // is re-summed and the receipt is saved.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("临时优惠");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("此项用于整体优惠，常用于去除零头。");

        // 先验证权限
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAB.modify")) {
            // Checked before anything is read, so users without the option go straight back to
            // modify with a message.
            if (!AllowBCCouponInput.isOn(this)) {
                buff.setValue("msg", "对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！");
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAB.tempPreferential");
            search.setId("append");
            // 取单据资料
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty buffered number stops the page through DataValidateException.
            DataValidateException.stopRun("单据编号未找到，请确认是否存在！", "".equals(tbNo));
            var svr1 = StockServices.TAppTranAB.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dsAB = svr1.dataOut();
            // The form shows the downloaded head, so the current total comes from the stored
            // receipt.
            DataRow record = svr1.dataOut().head();
            search.setRecord(record);
            // 取临时优惠详情
            var svr2 = PdmServices.TAppCoupon.InputCoupon.callLocal(this,
                    DataRow.of("ProductCode", "{03}"));
            // InputCoupon is called for the part code {03}, the same code the appended line uses;
            // a failure stops the page.
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            // 网页布局
            // 金额
            new DoubleField(search, "当前金额", "TOriAmount_").setReadonly(true);
            StringField fdPreferential = new StringField(search, "优惠减扣", "preferentialAmount");
            StringField fdSubject = new StringField(search, "优惠原因", "subject");
            fdSubject.setDialog("showTempPrefererntialDialog");
            // Posted values are read into the form before the submit check.
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", search.getId()));
            //执行优惠减扣金额
            String subject = fdSubject.getString();
            // Non-numeric or missing input becomes 0 and is rejected below.
            double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0);
            String submit = getRequest().getParameter("opera");
            // Only the append operation changes data; any other request just shows the form and
            // any buffered message.
            if ("append".equals(submit)) {
                if (amount == 0) {
                    jspPage.setMessage("请输入正确的金额！");
                    return jspPage;
                }
                if ("".equals(subject)) {
                    jspPage.setMessage("请填写优惠原因！");
                    return jspPage;
                }
                // A coupon record is created with the reason before the line is appended.
                var svr3 = PdmServices.TAppCoupon.append.callLocal(this,
                        DataRow.of("Subject_", subject));
                if (svr3.isFail()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                }
                // The deduction line is one unit at the negated amount, so a deduction of 3.5
                // gives OriUP_ and OriAmount_ of -3.5, with discount 1 and no spare quantity.
                dsAB.append();
                dsAB.setValue("It_", dsAB.recNo());
                dsAB.setValue("PartCode_", "{03}");
                dsAB.setValue("Desc_", "减：优惠金额");
                dsAB.setValue("Spec_", "");
                dsAB.setValue("Unit_", "元");
                dsAB.setValue("Num_", 1);
                dsAB.setValue("SpareNum_", 0);
                dsAB.setValue("LastUP_", 0);
                dsAB.setValue("GoodUP_", -amount);
                dsAB.setValue("Discount_", 1);
                dsAB.setValue("OriUP_", -amount);
                dsAB.setValue("OriAmount_", -amount);
                // UPControl_ is set to -3 and passed to the service as is.
                dsAB.setValue("UPControl_", -3);
                dsAB.setValue("Remark_", subject);
                // The line uses the head warehouse, a package rate of 1 and a package count of 1.
                dsAB.setValue("CWCode_", dsAB.head().getString("WHCode_"));
                dsAB.setValue("Rate1_", 1);
                dsAB.setValue("Num1_", 1);
                dsAB.setValue("Final_", false);

                // The head OriAmount_ becomes the sum of all line amounts, the new negative one
                // included; lines of 100 and 20.5 with a 0.5 deduction give 120.
                SumRecord sum = new SumRecord(dsAB);
                sum.addField("OriAmount_").run();
                dsAB.head().setValue("OriAmount_", sum.getDouble("OriAmount_"));

                // A save failure stays on this page; success returns to modify.
                var svr4 = StockServices.TAppTranAB.modify.callLocal(this, dsAB);
                if (svr4.isFail()) {
                    jspPage.setMessage(svr4.message());
                    return jspPage;
                }
                return new RedirectPage(this, "TFrmTranAB.modify");
            } else {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Reprices the receipt in the modify buffer from current supplier quotes. Lines without a
     * purchase order get new prices, and every line gets its discount and amount recomputed. The
     * result is saved and reported on modify.
     */
    public IPage updateOriUP() throws PartNotFindException, SupNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAB.modify")) {
            // 取单据资料
            var svr1 = StockServices.TAppTranAB.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));

            // A failed download returns to modify with the message.
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAB.modify");
            }

            DataRow head = svr1.dataOut().head();
            DataSet dataOut = svr1.dataOut();
            String supCode = head.getString("SupCode_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            //计算供应商产品单价
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            // Every part code is registered with the price helper before any lookup.
            dataOut.forEach(row3 -> price.prepare(row3.getString("PartCode_")));
            dataOut.first();

            // Rows are visited as DataRow objects, so setValue writes into the downloaded set that
            // is saved afterwards.
            for (DataRow ds : dataOut) {
                String partCode = ds.getString("PartCode_");

                // The stored unit price is the starting value, and it stays for lines linked to an
                // order.
                double oriUP = ds.getDouble("OriUP_");
                // Only lines with an empty PurNo_ are repriced; order-linked lines keep their
                // prices.
                if ("".equals(ds.getString("PurNo_"))) {
                    //外币
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        // In a foreign currency the quantity-break price may be 0; then GoodUP_
                        // and OriUP_ keep their stored values, and the stored OriUP_ is used for
                        // the discount and amount steps below.
                        oriUP = price.of(partCode).orGetCDPrice(currency, ds.getDouble("Num_")).get();
                        if (oriUP != 0) {
                            ds.setValue("GoodUP_", oriUP);
                            ds.setValue("OriUP_", oriUP);
                        } else {
                            oriUP = ds.getDouble("OriUP_");
                        }
                        ds.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice( currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orElse(oriUP * ds.getDouble("Rate1_")));
                    } else {
                        // Home currency tries the quantity-break quote, then the base quote, then
                        // the stored price.
                        oriUP = price.of(partCode).orGetCDPrice(ds.getDouble("Num_")).orGetBasePrice().orElse(ds.getDouble("OriUP_"));
                        ds.setValue("OriUP_", oriUP);
                        // Standard price is replaced by the helper's good price.
                        ds.setValue("GoodUP_", price.of(partCode).getGoodPrice());
                        // Box price uses the package-unit quote, or otherwise the unit price times
                        // Rate1_.
                        ds.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orElse(oriUP * ds.getDouble("Rate1_")));
                    }
                }

                // Discount is unit price over standard price to two decimals, or 1 when either is
                // 0.
                if (oriUP != 0 && ds.getDouble("GoodUP_") != 0) {
                    ds.setValue("Discount_", Utils.roundTo(oriUP / ds.getDouble("GoodUP_"), -2));
                } else {
                    ds.setValue("Discount_", 1);
                }
                double num = ds.getDouble("Num_");
                double spareNum = ds.getDouble("SpareNum_");
                double oriAmount;
                //外币
                if (isOrderMenu) {
                    // Amount counts only the paid quantity, so Num_ 10 with SpareNum_ 2 at price 3
                    // gives 24.
                    oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);
                } else {
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                }
                ds.setValue("OriAmount_", oriAmount);

                //多倍询价
                if (multiQuote) {
                    // With multi-unit quoting, a line with any spare quantity gets a zero box
                    // amount; others get box price times package count.
                    if (ds.getDouble("SpareNum_") != 0) {
                        ds.setValue("BoxOriAmount_", 0);
                    } else {
                        if (isOrderMenu) {
                            ds.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
                        } else {
                            ds.setValue("BoxOriAmount_", Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
                        }
                    }
                }
            }

            // The outcome message goes to the modify buffer.
            var svr2 = StockServices.TAppTranAB.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "单价更新成功！");
            }
            return new RedirectPage(this, "TFrmTranAB.modify");
        }
    }

    /**
     * Asks the AB service to add the parts whose stock is negative to the receipt in the modify
     * buffer, then returns to modify with the service's Message_ or a default completion text.
     */
    public IPage incNegative() {
        var jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAB.modify")) {
            // An empty buffered number returns to modify with a message.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，进货单号不允许为空");
                return new RedirectPage(this, "TFrmTranAB.modify");
            }

            var svr = StockServices.TAppTranAB.incNegative.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // An empty Message_ is replaced with the default completion text.
                String message = svr.dataOut().head().getString("Message_");
                message = "".equals(message) ? "已全部导入所有库存为负的商品" : message;
                buff.setValue("msg", message);
            }
        }
        return new RedirectPage(this, "TFrmTranAB.modify");
    }

    /**
     * Starts a fresh receipt with the same warehouse, receiver and supplier as the buffered one,
     * makes it the buffered receipt, and redirects to incNegative so the negative-stock parts are
     * added to the new receipt.
     */
    public IPage reIncNegative() throws SupNotFindException, WorkingException, DataValidateException {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，进货单号不允许为空");
                return new RedirectPage(this, "TFrmTranAB.modify");
            }

            // 取单据资料
            var svr1 = StockServices.TAppTranAB.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            // 进货单抬头资料
            DataRow record = svr1.dataOut().head();
            // The new head copies warehouse, receiver and supplier, with PayType_ 1.
            DataRow headIn = new DataRow();
            headIn.setValue("WHCode_", record.getString("WHCode_"));
            headIn.setValue("RecCode_", record.getString("RecCode_"));
            headIn.setValue("SupCode_", record.getString("SupCode_"));
            // Currency comes from the supplier with the currency menu ordered, otherwise the home
            // currency; a missing supplier throws SupNotFindException.
            headIn.setValue("PayType_", 1);
            //外币
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                String supCode = record.getString("SupCode_");
                var supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                        .orElseThrow(() -> new SupNotFindException(supCode));
                headIn.setValue("Currency_", supInfo.getCurrency_());
            } else {
                headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            // The exchange rate is the currency head's newest rate, or 1.0 when there is none.
            headIn.setValue("ExRate_",
                    EntityQuery.findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_)
                            .orElse(1.0));
            headIn.setValue("Tax_", 0);
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("IsReturn_", false);
            headIn.setValue("Final_", false);

            // A failed append leaves the buffer untouched and returns to modify.
            var svr2 = StockServices.TAppTranAB.append.callLocal(this, headIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            tbNo = svr2.dataOut().head().getString("TBNo_");
            // clear() drops every other modify-buffer value, such as supCode or a pending msg,
            // before the new number is stored.
            buff.clear();
            buff.setValue("tbNo", tbNo);
        }

        // incNegative then works on the receipt just created.
        return new RedirectPage(this, "TFrmTranAB.incNegative");
    }

    /*
     * 设置自定义栏位
     * */
    public IPage setExecuteCustomGrid() {
        // Column configuration for the main list; the owner page TFrmTranAB is the key execute
        // passes to GridColumnsManager.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("TFrmTranAB", "进货单");
        page.setOwnerPage("TFrmTranAB");
        page.setAction("TFrmTranAB.setExecuteCustomGrid");
        page.call();
        return page;
    }

    // 设置自定义栏位
    public IPage setCustomGrid() {
        // Column configuration for the edit page, owned by TFrmTranAB.modify.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("TFrmTranAB", "进货单");
        page.addMenuPath("TFrmTranAB.modify", "修改进货单");
        page.setOwnerPage("TFrmTranAB.modify");
        page.setAction("TFrmTranAB.setCustomGrid");
        page.call();
        return page;
    }

    // 设置从采购单导入自定义栏位
    public IPage setCustomGridByDA() {
        // Column configuration for the purchase order import list; the owner page
        // TFrmTranAB.selectDA is the key selectDA loads its layout with.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("TFrmTranAB", "进货单");
        page.addMenuPath("TFrmTranAB.modify", "修改进货单");
        page.addMenuPath("TFrmTranAB.selectDA", "从采购订单导入");
        page.setOwnerPage("TFrmTranAB.selectDA");
        page.setAction("TFrmTranAB.setCustomGridByDA");
        page.call();
        return page;
    }
    // 设置从委外采购单导入自定义栏位
    public IPage setCustomGridByDB() {
        // Column configuration for the outsourcing order import list, owned by
        // TFrmTranAB.selectDB.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("TFrmTranAB", "进货单");
        page.addMenuPath("TFrmTranAB.modify", "修改进货单");
        page.addMenuPath("TFrmTranAB.selectDB", "从委外采购订单导入");
        page.setOwnerPage("TFrmTranAB.selectDB");
        page.setAction("TFrmTranAB.setCustomGridByDB");
        page.call();
        return page;
    }

    // 获取供应商编号
    private String getSupCode() {
        //取出当前供应商编号
        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAB.modify")) {
            // 取单据资料
            String tbNo = buff.getString("tbNo").replace("{}", "");
            // Returns the supplier code of the receipt in the modify buffer by downloading it. The
            // literal {} is stripped from the buffered number, and an empty number or a failed
            // download gives an empty string, which callers treat as a missing supplier.
            if ("".equals(tbNo)) {
                return "";
            }
            // The full receipt is downloaded just to read the head supplier.
            var svr1 = StockServices.TAppTranAB.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                return "";
            }
            DataSet ds = svr1.dataOut();
            return ds.head().getString("SupCode_");
        }
    }

    // 取供应商的企业编号
    private String getSupCorpNo(String supCode) throws DataValidateException, SupNotFindException {
        // Upstream corporation number for a supplier, looked up through MySupCorpInfo for this
        // corporation.
        return MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
    }

    /**
     * 获取供应商当前产品原单价
     *
     * @return Page
     */
    public IPage getSupplyOriUP() throws PartNotFindException, SupNotFindException, WorkingException, DataValidateException {
        // Price lookup for the page script, returned as JSON. The default is the quantity-break
        // quote, then the base quote, then the posted oriUP. A foreign currency replaces it with
        // that currency's quote, and for type BG in one corporation number the production price
        // replaces both.
        String supCode = getRequest().getParameter("supCode");
        String partCode = getRequest().getParameter("partCode");
        // Missing or non-numeric price and quantity parameters count as 0.
        double oriUP = Utils.strToDoubleDef(getRequest().getParameter("oriUP"), 0);
        double num = Utils.strToDoubleDef(getRequest().getParameter("num"), 0);
        // Both price helpers are prepared for the single part before any lookup.
        GetSupProductPrice supPrice = new GetSupProductPrice(this, supCode);
        supPrice.prepare(partCode);
        BatchGetPDPrice batcGetPDPrice = new BatchGetPDPrice(this, supCode);
        batcGetPDPrice.prepare(partCode);
        String tb = getRequest().getParameter("tb");
        String currency = getRequest().getParameter("currency");
        String defCurrency = getRequest().getParameter("defCurrency");
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

        double price = supPrice.of(partCode).orGetCDPrice(num).orGetBasePrice().orElse(oriUP);
        // The foreign override needs the currency menu and two non-empty, different currency
        // parameters; its get() yields 0 when no quote applies.
        if (isOrderMenu && currency != null && !"".equals(currency) && defCurrency != null && !"".equals(defCurrency)
                && !currency.equals(defCurrency)) {
            price = supPrice.of(partCode).orGetCDPrice(currency, num).get();
        }
        // The BG override uses BatchGetPDPrice with the quantity and posted price, falling back to
        // 0.
        if (tb != null && !"".equals(tb) && TBType.BG.name().equals(tb) && "131001".equals(getCorpNo())) {
            price = batcGetPDPrice.getPDPrice(partCode, num, oriUP).orElse(0.0);
        }
        return new JsonPage(this).setData(price);
    }

    /**
     * Writes a receipt PDF straight to the response and returns null. The GetDetailData1 output is
     * rendered by TranABReport, and a failed call is rendered as a message PDF.
     */
    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            // A non-empty reportRptHead parameter replaces OurCorpName_ in the report head.
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranABReport export = new TranABReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * Same as exportPdf but rendered by TranABCustomReport, and without the header override.
     */
    public void printCustomPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranABCustomReport export = new TranABCustomReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Prepares the FrmSendPrint buffer for printing a receipt or its box-detail labels and
     * redirects there. Draft receipts with status 0 are only printable when report security is off
     * and the AB option allows draft printing. For the TRptTranOPDetail class the checked line
     * UIDs are required.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String status = getRequest().getParameter("status");
            // 单号
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAB.modify?tbNo=%s", tbNo);
            // Only status 0 triggers the draft checks; any other value goes straight to preparing
            // the print.
            if ("0".equals(status)) {
                // 如有启用单据防篡改，则不允许在草稿阶段打印
                if (EnableReportSecurity.isOn(this)) {
                    // With report security enabled, draft printing is refused outright.
                    buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                    return new RedirectPage(this, url);
                }

                // Otherwise the per-type AllowDraftPrint_ option decides, and a failed lookup also
                // refuses.
                LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                svr.dataIn().head().setValue("TB_", TBType.AB.name());
                if (!svr.exec()) {
                    buff1.setValue("msg", svr.message());
                    return new RedirectPage(this, url);
                }
                if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                    buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                    return new RedirectPage(this, url);
                }
            }
            // 获取导出的类名
            String printClassName = getRequest().getParameter("printClassName");
            // FrmSendPrint reads its command, receipt, class, type, table name and return URL from
            // its own buffer.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("tb", TBType.AB.name());
            buff.setValue("tableName", "TranA2H");
            buff.setValue("lastUrl", url);
            // 获取导出的形式
            String printLabel = getRequest().getParameter("printLabel");
            // A missing print label is stored as empty so no stale value from an earlier print
            // remains.
            if (!Utils.isEmpty(printLabel)) {
                buff.setValue("printLabel", printLabel);
            } else {
                buff.setValue("printLabel", "");
            }
            // 如果是打印送货明细
            if ("TRptTranOPDetail".equals(printClassName)) {
                // Box-detail printing needs the UIDs ticked on prodayDetail, which is where the
                // user is sent back if none are.
                String[] checkBox = getRequest().getParameterValues("checkBoxName");
                if (checkBox == null || checkBox.length == 0) {
                    buff1.setValue("msg", "请先勾选需要打印的明细");
                    return new RedirectPage(this, "TFrmTranAB.prodayDetail");
                }
                StringBuilder uids = new StringBuilder();
                for (String uid : checkBox) {
                    uids.append(uid).append(",");
                }
                // The trailing comma is cut, so UIDs u1 and u2 are stored as u1,u2.
                buff.setValue("UIDS", uids.toString().substring(0, uids.toString().length() - 1));
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The params JSON uses the print class name itself as a key whose value is the print
            // type.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 条码打印：组装打印参数后转到发送打印页
    public IPage sendPrintBarcode() {
        // Prepares the FrmSendPrint buffer for barcode labels from printPartBarCode and redirects
        // there. The type idCode selects the inner-box class with print type idCode1; any other
        // value selects the outer-box class with idCode3.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tb", "");
            String type = getRequest().getParameter("type");

            // Any type other than idCode, including a missing one, prints outer-box labels.
            if ("idCode".equals(type)) {
                buff.setValue("printClassName", "TRptInBoxBarcode");
                type = "idCode1";
            } else {
                buff.setValue("printClassName", "TRptOutBoxBarcode");
                type = "idCode3";
            }
            //接口里面的json参数
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("exportKey"));
            // As in sendPrint, the chosen class name is a params key whose value is the print
            // type.
            params.put(buff.getString("printClassName"), type);
            params.put("type", type);
            params.put("className", getRequest().getParameter("class"));
            // The posted code list is prefixed with List: in params and also stored raw as
            // codeAndNum.
            params.put("code", "List:" + getRequest().getParameter("code"));

            buff.setValue("params", params.toString());

            //返回重定向的url
            buff.setValue("lastUrl", "TFrmTranAB.printPartBarCode");
            //参数
            buff.setValue("codeAndNum", getRequest().getParameter("code"));
            buff.setValue("codes", "");
            buff.setValue("type", type);
        }
        // 重定向到发送打印服务
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Barcode scanning page for the receipt in the modify buffer. Each scan posts to scanGoods,
     * which reports back through the scanBarcode buffer; the radio fields send 1 for receiving and
     * -1 for returning. One-shot warn and success flags play a sound once.
     */
    public IPage scanBarcode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("条码扫描");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("通过条码扫描添加入库产品");

        // The buffer is shared with scanGoods, which writes msg, warn and success.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.scanBarcode")) {
            jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce_scanBarcode.js");

            // The last chosen direction from the buffer goes to the page script.
            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                // The value is escaped with escapeJsString before being placed inside the quoted
                // script argument.
                html.println("page_main('%s');", escapeJsString(num));
                html.println("clearNearHidden();");
            });

            // The form posts to scanGoods; its barcode field is refilled from the buffer.
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmTranAB.scanGoods");
            form.setId("form1");

            StringField col2 = new StringField(form, "条码", "Barcode_");
            col2.setAutofocus(true).setOnclick("this.select()");
            form.current().setValue(col2.getField(), jspPage.getValue(buff, "Barcode_"));

            // The two radios carry 1 and -1, which scanGoods reads as num.
            StringField col3 = new StringField(form, "入库", "num1");
            col3.setHtmType("radio").setValue("1");

            StringField col4 = new StringField(form, "退回", "num2");
            col4.setHtmType("radio").setValue("-1");

            // Messages from scanGoods show once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 警告声音
            if (buff.getBoolean("warn")) {
                // Each sound flag is reset after use, so a refresh plays nothing.
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }

            // 成功提示音
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    /**
     * Handles one posted scan. The direction defaults to 1 when missing or non-numeric, an empty
     * barcode is refused, and every error from appendToAB becomes a message with the warn flag
     * before returning to scanBarcode.
     */
    public IPage scanGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.scanBarcode")) {
            // Only a positive value means receiving; appendToAB treats any other value as a
            // return.
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            try {
                String barcode = jspPage.getValue(buff, "Barcode_");
                if ("".equals(barcode)) {
                    throw new DataValidateException("条码不允许为空！");
                }
                appendToAB(num, barcode);
                buff.setValue("msg", "扫描成功！");
                buff.setValue("success", true);
            } catch (Exception e) {
                // Catching Exception turns every failure, service or validation, into a buffered
                // message.
                buff.setValue("msg", e.getMessage());
                buff.setValue("warn", true);
            }
        }
        return new RedirectPage(this, "TFrmTranAB.scanBarcode");
    }

    /**
     * Security code scanning page for one receipt line named by tbNo, it and partCode in the
     * securityCode buffer. It lists codes already scanned for that line, posts scans to
     * securityGoods, and offers delete, Excel export and import depending on status and device.
     */
    public IPage securityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品防伪码扫描");

        UIFooter footer = jspPage.getFooter();

        // Help lines appear only on non-phone clients.
        if (!getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("扫描：通过扫描增加防伪码");
            help.addLine("退回：通过扫描减少防伪码");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.securityCode")) {
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            jspPage.addCssFile("css/securityCode.css");

            // Status is read here and parsed as an integer further down, so it must be numeric.
            String status = jspPage.getValue(buff, "status");
            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                html.println("page_init('%s');", escapeJsString(num));
                html.println("clearNearHidden();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("TFrmTranAB.securityGoods");
            form.setCssClass("search security-code-search");
            form.setId("form1");

            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");

            // Hidden fields post the line's identity back with every scan.
            new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
            new UITextBox(form).setType("hidden").setName("it").setValue(it);
            new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);

            // Downloads the codes already on this line, sorted.
            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("It_", it);
            svr.dataIn().head().setValue("PartCode_", partCode);
            svr.dataIn().head().setValue("Sort_", true);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                buff.setValue("warn", true);
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 指定帐套专用：外箱箱码
            if ("212025".equals(getCorpNo())) {
                // For one corporation number an outer-box code field is added before the security
                // code.
                new StringField(form, "外箱箱码", "OutBoxCode_").setOnclick("this.select()");
            }
            StringField col1 = new StringField(form, "防伪码", "SecurityCode_");
            col1.setOnclick("this.select()");
            // With no codes on the line, the last-scanned value is cleared so it does not carry
            // over from another line.
            if (dataOut.eof()) {
                buff.setValue("SecurityCode_", "");
            }

            StringField col = new StringField(form, "上次扫描", "ABLastSecurityCode");
            col.setReadonly(true);
            form.current().setValue(col.getField(), jspPage.getValue(buff, "SecurityCode_"));

            StringField col2 = new StringField(form, "扫描", "num1");
            col2.setHtmType("radio").setValue("1");

            StringField col3 = new StringField(form, "退回", "num2");
            col3.setHtmType("radio").setValue("-1");


            // Status 1 makes the code field read-only and disables the direction radios in the
            // browser.
            if (Integer.parseInt(status) == 1) {
                col1.setReadonly(true);
                jspPage.addScriptCode(html -> {
                    html.println("$('[name=num]').attr('disabled','disabled');");
                    html.println("$('[name=SecurityCode_]').val('');");
                });
            }

            // A hidden submit button lets the scanner's enter key post the form.
            new ButtonField(form.getButtons(), "确定", "submit", "search").setHidden(true);
            // The count and grid appear only when the line already has codes.
            if (!dataOut.eof()) {
                AbstractField fdCol = new StringField(form, "已扫笔数", "total");
                fdCol.setReadonly(true);
                form.current().setValue(fdCol.getField(), dataOut.size());

                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                // The page size is raised to 1000 so a large line fits on one page.
                grid.getPages().setPageSize(1000);

                ItField col0 = new ItField(grid);
                DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
                col4.setShortName("");
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);
                StringField col6 = new StringField(grid, "防伪码", "SecurityCode_", 6);
                StringField col9 = null;
                if ("212025".equals(getCorpNo())) {
                    col9 = new StringField(grid, "外箱箱码", "OutBoxCode_", 6);
                }
                StringField col7 = new StringField(grid, "进货单号", "TBNo_", 6);
                StringField col8 = new StringField(grid, "单序", "It_", 3);
                OperaField opera = null;
                // Rows can be deleted only when status is not 1.
                if (Integer.parseInt(status) != 1) {
                    opera = new OperaField(grid);
                    opera.setValue("删除").setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranAB.deleteSecurityAB")
                                .putParam("securityCode", record.getString("SecurityCode_"))
                                .putParam("partCode", record.getString("PartCode_"));
                    });
                }


                if (getClient().isPhone()) {
                    grid.addLine().addItem(col0, col4, opera);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);

                    if ("212025".equals(getCorpNo())) {
                        grid.addLine().addItem(col9).setTable(true);
                    }
                }
                // On non-phone clients an Excel export link carries the download id, export key,
                // receipt and line.
                if (!getClient().isPhone()) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAB.exportSecurityCode")
                            .putParam("service", svr.service())
                            .putParam("exportKey", svr.getExportKey())
                            .putParam("tbNo", tbNo)
                            .putParam("it", it);
                    footer.addButton("导出到Excel", String.format("javascript:exportExcel('%s')", url.getUrl()));
                }
            }

            UrlRecord url = new UrlRecord();
            url.setSite("TFrmTranAB.importSecurityCode")
                    .putParam("tbNo", tbNo)
                    .putParam("it", it)
                    .putParam("partCode", partCode);

            // Import from Excel is offered only for status 0 on non-phone clients.
            if ("0".equals(status) && !getClient().isPhone()) {
                footer.addButton("从Excel导入", url.getUrl());
            }

            // 警告声音
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }

            // 成功提示音
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the security code export under the template TFrmTranAB.securityCode and the action
     * key TFrmTranTB.exportSecurityCode.
     */
    public IPage exportSecurityCode() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAB.securityCode", "TFrmTranTB.exportSecurityCode");
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.'
                    || c == '_' || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Upload page for security codes. The first visit shows a file form carrying the line's tbNo,
     * it and partCode. Once the import button is posted, each Excel row is added through
     * excelAppend, and the user returns to securityCode with a completion message. Column errors
     * and other exceptions are shown on this page, HTML-escaped.
     */
    public IPage importSecurityCode() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB.securityCode", "防伪码扫描");
        header.setPageTitle("从Excel导入");
        // 提示
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：导入文件模板需与导出的文件一致！");
        // 定义表单
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        // The form posts multipart data so the file and hidden fields arrive together.
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", this.getRequest().getParameter("tbNo"));
        form.addHidden("it", this.getRequest().getParameter("it"));
        form.addHidden("partCode", this.getRequest().getParameter("partCode"));

        new UIText(form).setText("<p style=\"margin:1em 1em 1em 1em\">请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // The button's data value true arrives as importFile, the marker that an upload was
        // posted.
        ButtonField btn = new ButtonField(null, null, null);
        btn.setOwner(form);
        btn.setData("true").setName("导入").setId("importFile");

        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin-left','1em');");
            html.print("$('button[name=%s]').click(function(){", btn.getId());
            html.print(" showMsg('系统正在导入您的商品资料...');");
            html.print("});");
            html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
        });
        try {
            // ImportExcel parses the multipart request; the template id
            // TFrmTranTB.importSecurityCode defines the expected columns.
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranTB.importSecurityCode"); //模板代码
            imp.init();
            // 检查是否点击了导入
            if (!"true".equals(imp.dataSet().head().getString("importFile")))
                return jspPage;

            // The head of the parsed set holds the hidden form fields; its rows are the uploaded
            // files.
            DataSet dataSet = imp.dataSet();
            // 单据信息
            String tbNo = imp.dataSet().head().getString("tbNo");
            String it = imp.dataSet().head().getString("it");
            String partCode = imp.dataSet().head().getString("partCode");
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
            } else {
                //读取Excel内容
                DataSet data = imp.readFileData(dataSet.current());
                // Rows are added in file order, and the first failing row stops the rest.
                excelAppend(data, tbNo, it, partCode);
            }

            // The completion message goes to the securityCode buffer before the redirect.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.securityCode")) {
                buff.setValue("msg", "导入完成！");
                return new RedirectPage(this, "TFrmTranAB.securityCode");
            }
        } catch (ColumnValidateException err) {
            // Row and column are shown one-based, so row 0 column 2 reads as row 1 column 3.
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage()))));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
    }

    /**
     * Escapes the five HTML-special characters. null returns null, and every other character is
     * kept.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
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

    /**
     * 逐行读取Excel中的防伪码，并调用服务添加到进货单的指定单序
     */
    private void excelAppend(DataSet data, String tbNo, String it, String partCode) throws WorkingException {
        // Adds each row's SecurityCode_ to the given receipt line through appendSecurityAB. A
        // failing row throws WorkingException with the service message, and rows added before it
        // stay added.
        data.first();
        while (data.fetch()) {
            ServiceSign svr = StockServices.TAppTranAB.appendSecurityAB.callLocal(this, DataRow
                    .of("SecurityCode_", data.getString("SecurityCode_"),
                            "PartCode_", partCode,
                            "ABNo_", tbNo, "ABIt_", it));
            if (svr.isFail())
                throw new WorkingException(svr.message());
        }
    }

    /**
     * Handles one posted security code scan for the line in the securityCode buffer. A positive
     * direction adds the code to the line and anything else deletes it. A scan with only an
     * outer-box code is just acknowledged, and codes given as http URLs are reduced to their c
     * query parameter.
     */
    public IPage securityGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.securityCode")) {
            // A missing or non-numeric direction defaults to 1, which adds.
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String outBoxCode = jspPage.getValue(buff, "OutBoxCode_");
            String partCode = jspPage.getValue(buff, "partCode");
            String abNo = jspPage.getValue(buff, "tbNo");
            String abIt = jspPage.getValue(buff, "it");
            // An outer-box code without a security code calls no service, only reports success.
            if (!Utils.isEmpty(outBoxCode) && Utils.isEmpty(securityCode)) {
                buff.setValue("msg", "外箱箱号扫描成功！");
                return new RedirectPage(this, "TFrmTranAB.securityCode");
            }
            // For a scanned URL the code is the value of its c parameter.
            if (securityCode.startsWith("http"))
                securityCode = TotalSecurityEntity.getQueryParams(securityCode).get("c");
            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", securityCode);
            headIn.setValue("OutBoxCode_", outBoxCode);
            headIn.setValue("PartCode_", partCode);

            ServiceSign svr;
            // Only adding needs the receipt and line; deleting is by code, outer box and part
            // alone.
            if (num > 0) {
                headIn.setValue("ABNo_", abNo);
                headIn.setValue("ABIt_", abIt);
                svr = StockServices.TAppTranAB.appendSecurityAB.callLocal(this, headIn);
            } else
                svr = StockServices.TAppTranAB.deleteSecurityAB.callLocal(this, headIn);

            // Failures set the warn flag and successes the success flag for the next page load.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", "扫描成功！");
                buff.setValue("success", true);
            }
            return new RedirectPage(this, "TFrmTranAB.securityCode");
        }
    }

    /**
     * Deletes one security code from the link on the scanning page and returns there; only
     * failures set the warn flag.
     */
    public IPage deleteSecurityAB() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.securityCode")) {
            String securityCode = getRequest().getParameter("securityCode");
            String partCode = getRequest().getParameter("partCode");

            LocalService svr = new LocalService(this, StockServices.TAppTranAB.deleteSecurityAB.id());
            if (!svr.exec("SecurityCode_", securityCode, "PartCode_", partCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else
                buff.setValue("msg", "删除成功！");
            return new RedirectPage(this, "TFrmTranAB.securityCode");
        }
    }

    /**
     * Adds or returns one scanned barcode on the receipt in the modify buffer. The barcode gives
     * the order line and part. A line for that part and order line is increased, or a new one is
     * copied from the order, and the quantity is capped at the order's unreceived quantity. A line
     * at zero or below is removed, the receipt is saved, and the barcode's scan record is saved or
     * deleted.
     */
    private void appendToAB(double num, String barcode) throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify");
             TranABRecord obj = new TranABRecord(this)) {
            String abNo = buff.getString("tbNo");
            // The original direction is kept because num is added onto the line quantity below.
            double oldNum = num;

            // 依据条码返回单号及商品品号
            LocalService svr1 = new LocalService(this, ManufactureServices.SvrPartBarcode.searchBarcode.id());
            // Searching the barcode yields the order number, order line and part code.
            if (!svr1.exec("Barcode_", barcode))
                throw new WorkingException(svr1.message());
            String purNo = svr1.dataOut().getString("TBNo_");
            int purIt = svr1.dataOut().getInt("It_");
            String partCode = svr1.dataOut().getString("PartCode_");

            // 检查条码的扫描状态
            LocalService svr2 = new LocalService(this, ManufactureServices.SvrPartBarcode.checkBarcode.id());
            // A failing check blocks a receiving scan, and a passing check blocks a return with a
            // not-yet-scanned message.
            if (!svr2.exec("Barcode_", barcode)) {
                if (num > 0)
                    throw new WorkingException(svr2.message());
            } else if (num < 0)
                throw new WorkingException("该条码还未扫描过，不允许做退回扫描！");

            // 打开进货单
            DataSet dsAB = obj.open(abNo);
            // 返回采购订单记录行
            String supCode = dsAB.head().getString("SupCode_");
            // Position-matched arrays mapping the order's TBNo_ and It_ to PurNo_ and PurIt_;
            // quantity is set separately.
            String[] sourceFields = {"TBNo_", "It_", "PartCode_", "Desc_", "Spec_",
                    "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_",
                    "OriUP_", "UPControl_", "SpareNum_", "CWCode_", "Remark_"};
            String[] targetFields = {"PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_",
                    "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_",
                    "OriUP_", "UPControl_", "SpareNum_", "CWCode_", "Remark_"};
            // The order line is fetched for the receipt's supplier, so a barcode from another
            // supplier's order finds nothing.
            ServiceSign svr3 = TradeServices.TAppTranDA.Search_DAToAA
                    .callLocal(this, DataRow.of("SupCode_", supCode, "TBNo_", purNo, "It_", purIt, "PartCode_", partCode));
            if (svr3.isFail())
                throw new WorkingException(svr3.message());

            DataSet data = svr3.dataOut();
            if (data.eof())
                throw new WorkingException("未找到该条码对应的订单记录，无法添加！");

            // An existing line gains the scanned amount, which is negative for a return; Num_ 4
            // plus a return of 1 gives 3.
            if (dsAB.locate("PartCode_;PurNo_;PurIt_", partCode, purNo, purIt)) {
                dsAB.edit();
                num += dsAB.getDouble("Num_");
                dsAB.setValue("Num_", num);
                // 数量变化后重新计算金额
                dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
            } else {
                // A new line copies the order line, is renumbered by position and takes the
                // scanned quantity.
                dsAB.append();
                dsAB.copyRecord(data.current(), sourceFields, targetFields);
                dsAB.setValue("It_", dsAB.recNo());
                dsAB.setValue("TBNo_", abNo);
                dsAB.setValue("Num_", num);
                // Spare quantity on the order line makes the new line free with a zero amount.
                dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                dsAB.setValue("OriAmount_", dsAB.getBoolean("IsFree_") ? 0 : dsAB.getDouble("Num_") * dsAB.getDouble("OriUP_"));
                // Package count is quantity over rate, or 0 when the rate is 0.
                if (dsAB.getDouble("Rate1_") != 0) {
                    dsAB.setValue("Num1_", dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_"));
                } else
                    dsAB.setValue("Num1_", 0);
                dsAB.setValue("Final_", false);
            }
            // A quantity above the unreceived NotFNum is cut down to it; Num_ 5 with NotFNum 4
            // becomes 4.
            if (dsAB.getDouble("Num_") > data.getDouble("NotFNum"))  // 扫描数大于允许分配的数时，扫描数=订单未分配数
            {
                dsAB.edit();
                dsAB.setValue("Num_", data.getDouble("NotFNum"));
            }
            // A line whose integer quantity is 0 or less is removed.
            if (dsAB.getInt("Num_") <= 0) // 当扫描数为0时，移除该品号
                dsAB.delete();
            if (!obj.modify())
                throw new WorkingException(obj.getMessage());

            // The scan record is keyed by order, order line, barcode and receipt.
            DataRow headIn = DataRow.of("TBNo_", purNo, "It_", purIt, "Barcode_", barcode, "ABNo_", abNo);
            // 更新条码扫描记录
            ServiceSign svr4;
            // Receiving saves a scan record for the barcode and returning deletes it.
            if (oldNum > 0)
                svr4 = ManufactureServices.SvrPartBarcode.saveBarcode.callLocal(this, headIn); // 保存条码在AB单据中的扫描记录
            else
                svr4 = ManufactureServices.SvrPartBarcode.deleteTranBarcode.callLocal(this, headIn); // 删除条码在AB单据中的扫描记录
            if (svr4.isFail())
                throw new WorkingException(svr4.message());
            // The cart count is synced with the receipt's line count.
            Application.getBean(this, ShoppingImpl.class).write(TBType.AB, abNo, dsAB.size());
        }
    }

    /**
     * Settlement page for the receipt in the modify buffer. The user enters cash paid and change
     * given, and on save the head stores both plus their difference as cash amount.
     * Foreign-currency receipts cannot be settled here.
     */
    public IPage accounts() throws DataValidateException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/TFrmTranAB.js");
        // 头部信息
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("进货单结账");
        // 提示
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("现金付款金额必须输入，若为0，则全部记入应付账款！");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:submitForm('accFrom','modify')");

        // The receipt is opened through TranABRecord so only the head values set here are saved.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify");
             TranABRecord obj = new TranABRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dataSet = obj.open(tbNo);
            // stopRun throws DataValidateException when the number is empty.
            DataValidateException.stopRun("进货单单号未找到，请确认是否存在！", "".equals(tbNo));
            DataRow head = dataSet.head();

            // 检查货币是否允许结账
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String Currency = head.getString("Currency_"); //取单据的币别
            String defCurrency = currencyRate.getDefaultCurrency(this);
            // With the currency menu ordered, only home-currency receipts may be settled.
            if (isOrderMenu && !Currency.equals(defCurrency)) {
                buff.setValue("msg", "当前单据币别不是默认币别，不允许结账！");
                return new RedirectPage(this, "TFrmTranAB.modify");
            }

            // 录入
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            // The form is filled from the head and posts back to this method.
            search.setAction("TFrmTranAB.accounts");
            search.setId("accFrom");
            search.setRecord(head);
            // 本单金额
            new StringField(search, "本单金额", "TOriAmount_").setReadonly(true);
            // 现金付款
            DoubleField PayAmount = new DoubleField(search, "现金付款", "PayAmount_");
            // The cash field's oninput handler lives in TFrmTranAB.js.
            PayAmount.setOninput("payAmount(this);");
            // 找零金额
            DoubleField GiveAmount = new DoubleField(search, "找零金额", "GiveAmount_");

            search.readAll();

            // Only the modify operation saves; otherwise the filled form is shown.
            String submit = getRequest().getParameter("opera");
            if (!"modify".equals(submit))
                return jspPage;

            head.setValue("PayAmount_", PayAmount.getDouble());
            head.setValue("GiveAmount_", GiveAmount.getDouble());
            // Cash amount is payment minus change; 100 paid with 20 change records 80.
            head.setValue("CashAmount_", PayAmount.getDouble() - GiveAmount.getDouble());
            if (!obj.modify()) {
                jspPage.setMessage(obj.getMessage());
                return jspPage;
            }

            // The success message is shown on the modify page.
            buff.setValue("msg", "您已结账成功，请注意核对！");
            return new RedirectPage(this, "TFrmTranAB.modify");
        }
    }

    /**
     * Read-only view of the workflow record for the receipt in the TBNo parameter, built from the
     * SvrMyWorkFlow head: subject, remark and the sign-off history.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        // The page header is hidden by script.
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });
        String tbNo = getRequest().getParameter("TBNo");
        // A missing or empty TBNo parameter only shows an error.
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入进货单号！");
            return jspPage;
        }
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        // An empty head means the receipt has no sign-off record.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }

        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("签核信息");
        UIText text;
        UIComponent line1 = new UIComponent(section);
        text = new UIText(line1);
        text.setText(String.format("进货单号：%s", escapeHtml(tbNo)));

        UIComponent line2 = new UIComponent(section);
        text = new UIText(line2);
        text.setText(String.format("%s", cdsTranH.getString("Subject_")));

        UIComponent line3 = new UIComponent(section);
        text = new UIText(line3);
        text.setText(String.format("备注：%s", cdsTranH.getString("Remark_")));

        UIComponent line4 = new UIComponent(section);
        text = new UIText(line4);
        // The history comes from the Remark field, which is separate from the Remark_ shown above
        // it.
        text.setText("<hr>" + "签核记录：");
        text = new UIText(line4);
        text.setText(cdsTranH.getString("Remark"));
        text = new UIText(line4);
        text.setText("<hr>");
        return jspPage;
    }

    /**
     * Records a sign-off decision on one workflow step. A rejection needs a remark; the decision
     * goes to SvrMyWorkFlow.check with the document type taken from the number, and the user
     * returns to the receipt.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");

            // isAgree 0 means rejection, and rejection without a remark returns with a message.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("TFrmTranAB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // One row identifies the receipt and step; the head carries the decision and remark.
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            DataRow headIn = dataIn.head();
            // Any isAgree value other than 0, including a missing one, counts as agreement.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // The type is the first two characters of the number; a number starting with AB gives
            // AB.
            headIn.setValue("TB_", tbNo.substring(0, 2));
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranAB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // The work_flow_ flag is stored in the modify buffer after a successful check.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranAB.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Attachment list page through FrmUploadFile, bound to form id TFrmTranAB with security
     * enabled and a breadcrumb back to the receipt.
     */
    public IPage uploadFile() throws Exception {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("TPur", "进货管理");
        build.addMenuPath("TFrmTranAB", "进货单");
        build.addMenuPath("TFrmTranAB.modify", "修改进货单");
        build.setFormId("TFrmTranAB");
        build.enableSecurity(true);
        return build.execute();
    }

    /**
     * Receives an uploaded file through FrmUploadFile under form id TFrmTranAB with security
     * enabled.
     */
    public IPage upload() throws IOException, FileUploadException {
        FrmUploadFile form = Application.getBean(this, FrmUploadFile.class);
        form.setFormId("TFrmTranAB");
        form.enableSecurity(true);
        return form.upload();
    }

    /**
     * Deletes an attachment through FrmUploadFile under form id TFrmTranAB with security enabled.
     */
    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmTranAB");
        build.enableSecurity(true);
        return build.deleteFile();
    }

    /**
     * Shows the cloud warehouse inbound application created for the receipt in the modify buffer.
     * The receipt's warehouse must have a CsmAccessEntity with status_ 2, and the application is
     * read remotely from that access's corporation. A print link passes that corporation as the
     * service to sendIWPrint.
     */
    public IPage searchIW() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        // 设置页面标题
        header.addLeftMenu("TFrmTranAB.modify", "查看进货单");

        header.setPageTitle("入库申请单");
        // The receipt number comes from the modify buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAB.class.getSimpleName() + ".modify");) {
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage("缓存出错，未找到进货单号！");
                return page;
            }

            ServiceSign svr = StockServices.TAppTranAB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // isFail with a consumer passes the failure message to setMessage.
            if (svr.isFail(page::setMessage)) {
                return page;
            }

            //取得目标server，获取对应的接入令牌
            EntityOne<CsmAccessEntity> csmEntity = EntityOne.open(this, CsmAccessEntity.class,
                    csm -> csm.eq("status_", 2)
                            .eq("wh_code_", svr.dataOut().head().getString("WHCode_")));
            // Without an access record for this warehouse the page asks the user to connect to the
            // cloud warehouse.
            if (csmEntity.isEmpty()) {
                page.setMessage("请先接入云仓");
                return page;
            }
            // The remote call uses a RemoteToken for the cloud warehouse's corporation and asks
            // for applications whose source is this receipt.
            ServiceSign svr1 = CsmServices.SvrTranIW.searchIwByAb.callRemote(new RemoteToken(this, csmEntity.get().getCsm_corp_no_()),
                    DataRow.of("src_no_", tbNo, "netCorpNo", this.getCorpNo()));
            if (svr1.isFail(page::setMessage)) {
                return page;
            }
            // 定义查询工具栏
            UIToolbar toolbar = page.getToolBar();

            DataSet dataOut = svr1.dataOut();
            UIFormHorizontal search = page.createSearch();
            search.setId("search");
            // 进货单号
            new StringField(search, "单据编号", "tb_no_").setReadonly(true);
            // 进货单状态(隐藏字段,用于判断显示还是隐藏打印按钮)
            new StringField(search, "单据状态", "status_").setHidden(true);
            // 托管企业
            CodeNameField entrustCode = new CodeNameField(search, "托管企业", "entrust_code_");
            entrustCode.setNameField("entrustName");
            entrustCode.setReadonly(true);
            // 供应商
            CodeNameField supCode = new CodeNameField(search, "供应商", "sup_code_");
            supCode.setNameField("supName");
            supCode.setReadonly(true);
            // 进货日期
            new StringField(search, "单据日期", "tb_date_").setReadonly(true);
            // 数量
            new StringField(search, "数量", "num_", 3).setReadonly(true);
            // 理货费用
            new StringField(search, "理货费用", "amount_", 3).setReadonly(true);
            // 备注
            new StringField(search, "备注", "remark_").setReadonly(true);
            // The head fields of the remote result fill the read-only summary form.
            search.setRecord(dataOut.head());

            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptCode(html -> {
                html.println("trPosition();");
            });

            UIForm acform = new UIForm(page.getDocument().getContent());
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // The page size is raised so all lines show on one page.
            grid.getPages().setPageSize(10000);
            // 序号
            AbstractField it = new StringField(grid, "序", "it_", 2).setReadonly(true);
            it.setShortName("");
            // 品名规格
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "part_code_");
            col2.createText(((dataSet, html) -> {
                // Name and spec are joined with a hyphen, or the name stands alone when spec is
                // empty.
                String spec = Utils.isEmpty(dataSet.getString("spec_")) ? "" : new StringBuffer("-").append(dataSet.getString("spec_")).toString();
                html.print(dataSet.getString("desc_") + spec);
            }));
            // 数量
            DoubleField col3 = new DoubleField(grid, "数量", "num_", 3);
            // 单位
            StringField col4 = new StringField(grid, "单位", "unit_", 3);
            // 理货价
            AbstractField col5 = new DoubleField(grid, "理货价", "price_", 3);
            // 理货费用
            DoubleField col6 = new DoubleField(grid, "理货费用", "amount_", 3);

            UISheetUrl section = new UISheetUrl(toolbar);
            section.setCaption("打印报表");
            UrlRecord url;
            url = section.addUrl();
            url.setName("入库申请单");
            url.setSite("TFrmTranAB.sendIWPrint");
            // The service parameter carries the cloud warehouse corporation number, while key is
            // the export key of the local download call.
            url.putParam("service", csmEntity.get().getCsm_corp_no_());
            url.putParam("key", svr.getExportKey());
            url.putParam("tbNo", dataOut.head().getString("tb_no_"));
            url.putParam("status", dataOut.head().getString("status_"));
            url.putParam("type", "TranIW");
            url.putParam("class", "TExportTranIW");
            url.putParam("printClassName", "TRptTranIW");
            url.setTarget("_blank");


            // Phones get explicit two-column lines.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
        }
        return page;
    }

    /**
     * Prepares the FrmSendPrint buffer for an inbound application print, with type IW, table
     * inbound_apply_h and a return URL on FrmTranIW.modify, and redirects there.
     */
    public IPage sendIWPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint");) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            // The return URL points at the inbound application's own edit page.
            String url = String.format("FrmTranIW.modify?tbNo=%s", tbNo);
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.IW.name());
            buff.setValue("tableName", "inbound_apply_h");
            buff.setValue("lastUrl", url);
            buff.setValue("service", this.getRequest().getParameter("service"));

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // As in sendPrint, the print class name is a params key whose value is the print type.
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Creates a material requisition from the receipt in the modify buffer for the chosen
     * department. On success the message links to the new TFrmTranBA document; either way the user
     * returns to modify.
     */
    public IPage createBA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAB.modify")) {
            String tbNo = buff.getString("tbNo");
            String RDCode = this.getRequest().getParameter("RDCode");
            String deptCode = this.getRequest().getParameter("deptCode");
            // Both the buffered receipt number and the department are required; the RDCode
            // parameter is passed as is.
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到进货单单号！");
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            if (Utils.isEmpty(deptCode)) {
                buff.setValue("msg", "选择的领料部门不能为空！");
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            ServiceSign svr = StockServices.TAppTranAB.createBA.callLocal(this, DataRow.of("TBNo_", tbNo, "RDCode_", RDCode, "DeptCode_", deptCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                // The new requisition number is read from the service output's current row.
                String BANo = svr.dataOut().getString("TBNo_");
                StringBuilder msg = new StringBuilder("领料单生成成功，单号为：");
                msg.append(String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", BANo, BANo));
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "TFrmTranAB.modify");
        }
    }

    /**
     * Lists temporary receipt lines for the receipt's supplier so ticked lines can be added
     * through the cart script with type RN. Criteria live in the selectRN buffer, plugin columns
     * are appended, and for one corporation number the quantity column reads pass_num_ instead of
     * num_.
     */
    public IPage selectRN() {
        // jsp载入
        UICustomPage jspPage = new UICustomPage(this);

        // 设置页面标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("从采购暂收单导入");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");

        // 加入单据明细按钮
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        // Check-all targets checkBoxName, and the add button passes the RN and AB types.
        footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', '%s'))", TBType.RN.name(), TBType.AB.name(), "checkBoxName"));

        jspPage.addScriptCode(html -> {
            html.println("trCheck();");
        });
        // Plugins are loaded before the buffers are opened and only add grid columns.
        final List<TFrmTranAB_selectRNImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmTranAB_selectRNImpl.class);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAB.selectRN")) {
            try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAB.modify");) {
                // Supplier code from the modify buffer, used for both the name and the search.
                String supCode = jspPage.getValue(buffModify, "supCode");

                // 查询供应商信息
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                // The short name comes from the batch cache, with getOrDefault deciding the value
                // when the code is unknown.
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);

                DataRow dataRow = new DataRow();
                dataRow.setValue("SupName", supName);
                dataRow.setValue("sup_code_", supCode);
                dataRow.setValue("start_date_", new FastDate().toMonthBof());
                dataRow.setValue("end_date_", new FastDate().toMonthEof().toFastDate());
                // Defaults are the current month and status_ 1, passed to the service as is.
                dataRow.setValue("status_", 1);

                // 创建筛选表单
                VuiForm form = new VuiForm(jspPage.getContent());
                // The form is bound to its own buffer and to this default row, which is also the
                // row passed to the service.
                form.buffer(buff);
                form.dataRow(dataRow);
                // The template id is built without a separator between the class name and
                // selectRN_search.
                form.templateId(TFrmTranAB.class.getSimpleName() + "selectRN_search");
                form.strict(false);
                SsrFormStyleDefault style = form.defaultStyle();
                form.addBlock(style.getString("供应商简称", "SupName").readonly(true));
                form.addBlock(style.getDate("单号起始", "start_date_"));
                form.addBlock(style.getDate("单号截止", "end_date_"));
                form.addBlock(style.getString("查询条件", "search_text_"));
                form.addBlock(style.getString("采购单号", "src_no_"));
                form.addBlock(style.getSubmitButton());
                form.loadConfig(this);
                form.readAll(this.getRequest(), "submit");

                // 查询暂收单
                ServiceSign svr = StockServices.SvrTranRN.searchBySup.callLocal(this, dataRow);
                // A failed search shows only its message.
                if (svr.isFail())
                    return jspPage.setMessage(svr.message());

                // 表格
                DataSet dataOut = svr.dataOut();
                UIForm uiForm = new UIForm(jspPage.getContent());
                DataGrid grid = jspPage.createGrid(uiForm, dataOut);

                // 选择
                StringField fdSelect = new StringField(grid, "选择", "checkbox", 3);
                // Each checkbox value is the temporary receipt number and line joined by a comma,
                // the format copyRNToAB splits.
                fdSelect.setAlign("center").setShortName("").createText((ds, html) -> html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s,%s'/>", ds.getString("tb_no_"), ds.getInt("it_")));

                // 项号
                ItField itField = new ItField(grid);

                // 单号
                TBLinkField col1 = new TBLinkField(grid, "单据编号", "tb_no_");

                // 单序
                StringField col2 = new StringField(grid, "单序", "it_", 3);

                // 品名规格
                DescSpecField col3 = new DescSpecField(grid, "商品名称", "part_code_");
                col3.setDescField("desc_");
                col3.setSpecField("spec_");

                // 日期
                DateField col4 = new DateField(grid, "单据日期", "tb_date_");

                // 合格数量
                DoubleField col5 = new DoubleField(grid, "合格数量", "231185".equals(this.getCorpNo()) ? "pass_num_" : "num_");

                // 插件扩展栏位
                List<AbstractField> list = new ArrayList<>();
                // Plugin columns are collected in plugin order.
                pluginsList.forEach(item -> {
                    list.addAll(item.selectRN(grid));
                });

                // 采购单号、管理编号
                StringField col7 = new StringField(grid, "采购单号", "src_it_", 6);
                col7.setAlign("center");
                // The order column shows src_it_ but links to the order in src_no_.
                col7.createUrl((ds, url) -> {
                    url.setSite("TFrmTranDA.modify").putParam("tbNo", ds.getString("src_no_"));
                });
                StringField col6 = new StringField(grid, "管理编号", "manage_no_", 5);

                // Phones get explicit lines.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(fdSelect, itField);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    // Plugin columns are paired two to a phone line, and an odd one out gets its
                    // own line; three columns give lines of two and one.
                    for (int i = 0; i < list.size(); i += 2) {
                        if (i == list.size() - 1) {
                            grid.addLine().addItem(list.get(i));
                        } else {
                            grid.addLine().addItem(list.get(i), list.get(i + 1)).setTable(true);
                        }

                    }
                }
                // A buffered message shows once, then is cleared.
                String msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Extension point for selectRN: each plugin returns the extra grid columns it added.
     */
    public interface TFrmTranAB_selectRNImpl extends PluginsImpl {
        Collection<? extends AbstractField> selectRN(DataGrid grid);
    }

    /**
     * Adds the temporary receipt lines ticked on selectRN to the receipt in the modify buffer.
     * Each line is fetched, matched to an existing receipt line through its source order and line,
     * priced and saved, and after a successful save appendProdayDetail gets the list of lines
     * used. The response is JSON with msg and, on success, num and menu.
     */
    public void copyRNToAB() throws IOException {
        Map<String, Object> map = new HashMap<>();
        // Buffer and record are closed together when the try ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify"); TranABRecord obj = new TranABRecord(this)) {
            String tbNo = buff.getString("tbNo");
            DataSet dsAB = obj.open(tbNo);
            DataRow headAB = dsAB.head();
            String currency = headAB.getString("Currency_");

            // products values are temporary receipt number and line joined by a comma.
            String[] products = getRequest().getParameterValues("products");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // 多单位不同报价
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            // Without a products parameter nothing is fetched.
            if (products == null) {
                map.put("msg", "提交的数据为空！");
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            StringBuilder msg = new StringBuilder();
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            for (String item : products) {
                String tbNoRN = item.split(",")[0];
                String tbNoRN_it = item.split(",")[1];
                // Every ticked line is also recorded in dataIn for the box-detail step after
                // saving.
                dataIn.append();
                dataIn.setValue("tb_no_", tbNoRN);
                dataIn.setValue("it_", tbNoRN_it);

                // searchRNToAB returns the line in receipt field names, including its source order
                // number and line.
                var svr = StockServices.SvrTranRN.searchRNToAB.callLocal(this, DataRow.of(
                        "tb_no_", tbNoRN,
                        "it_", tbNoRN_it));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                // The source order number and line come from the fetched row, not from the ticked
                // value.
                DataSet dataSource = svr.dataOut();
                String partCode = dataSource.getString("PartCode_");
                String tbDANo = dataSource.getString("TBNo_");
                String tbDANo_it = dataSource.getString("It_");
                // An empty result stops the request before saving.
                if (dataSource.eof()) {
                    map.put("msg", String.format("采购暂收单%s-%s不存在，复制失败！", tbNoRN, tbNoRN_it));
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // 暂收单字段对应到进货单字段
                String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "NotFNum", "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"};
                // Position-matched arrays as in copyDAToAB: order TBNo_ and It_ become PurNo_ and
                // PurIt_, and NotFNum becomes Num_.
                String[] targetFields = new String[]{"PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "Num_", "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"};

                // A receipt line for the same part and source order line is overwritten rather
                // than duplicated.
                if (!dsAB.locate("PartCode_;PurNo_;PurIt_", partCode, tbDANo, tbDANo_it)) {
                    dsAB.append();
                }
                // With the currency menu ordered, a line in another currency is reported, and the
                // message stops the save.
                if (isOrderMenu && !currency.equals(dataSource.getString("Currency_"))) {
                    msg.append(String.format("采购暂收单 %s 序 %s 对应币别与当前进货单币别不一致，不允许导入！<br/>", tbNoRN, tbNoRN_it));
                } else {
                    // Copied lines are renumbered by position and moved onto this receipt.
                    dsAB.copyRecord(dataSource.current(), sourceFields, targetFields);
                    dsAB.setValue("It_", dsAB.recNo());
                    dsAB.setValue("TBNo_", tbNo);
                    dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                    dsAB.setValue("Num1_", dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_") : dsAB.getDouble("Num_"));
                    // The amount is worked out first, formatted by currency or as the plain
                    // product, and then zeroed for free lines.
                    dsAB.setValue("OriAmount_", isOrderMenu ? currencyRate.formatAmount(this, currency, dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")) : dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                    // 是否免费
                    if (dsAB.getBoolean("IsFree_")) {
                        // Free lines carry zero line and box amounts; paid lines get a box amount
                        // only with multi-unit quoting.
                        dsAB.setValue("OriAmount_", 0);
                        dsAB.setValue("BoxOriAmount_", 0);
                    } else if (multiQuote) {
                        if (isOrderMenu) {
                            dsAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                        } else {
                            dsAB.setValue("BoxOriAmount_", dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"));
                        }
                    }
                    // 默认未审核
                    dsAB.setValue("Final_", false);
                }
            }
            // Any currency message stops the save.
            if (!"".equals(msg.toString())) {
                map.put("msg", msg.toString());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            // 保存进货单
            if (obj.modify()) {
                // Box details are appended only after the receipt saved, using the ticked lines
                // and the receipt number.
                var svr = StockServices.SvrTranRN.appendProdayDetail.callLocal(this, dataIn);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                } else {
                    // On success the cart count is synced and the menu bar rebuilt for the client.
                    Application.getBean(this, ShoppingImpl.class).write(TBType.AB, tbNo, dsAB.size());
                    map.put("msg", "添加成功！");
                    map.put("num", dsAB.size());
                    map.put("menu", Application.getBean(IMenuBar.class).buildMenusBar(this));
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
            } else {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
        }
    }

    /**
     * Search page for consignment sales orders of the cloud warehouse suppliers connected to this
     * corporation. Each row's select link opens importCsmDetail, and the criteria live in the
     * importFromCsm buffer. Without any such supplier the user is sent back to the list with a
     * message.
     */
    public IPage importFromCsm() {
        UICustomPage jspPage = new UICustomPage(this);
        // 创建页头函数
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.setPageTitle("从云仓进货导入");
        // 工具栏说明
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询云仓供应商的委托销售明细，添加到进货单中，导入时，会自动生成所属企业的供应商");

        // The inner TFrmTranAB buffer is only used to leave a message for the list page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.importFromCsm")) {
            try (MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB")) {
                jspPage.addScriptCode(html -> html.print("trCheck();"));

                // Eligible suppliers are enabled, of the cloud warehouse supplier type, and have a
                // non-empty, non-null VineCorp_.
                Set<SupInfoEntity> findMany = EntityQuery.findMany(this, SupInfoEntity.class, where -> {
                    where.eq("Disable_", false);
                    where.eq("SupType_", SupInfoEntity.SupType.云仓供应商);
                    where.neq("VineCorp_", "").isNull("VineCorp_", false);
                });
                // With no eligible supplier the list page shows a message instead.
                if (findMany.isEmpty()) {
                    buffS.setValue("msg", "您当前还未对接云仓供应商，请使用进货单导入上游出货单功能");
                    return new RedirectPage(this, "TFrmTranAB");
                }

                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction("TFrmTranAB.importFromCsm");

                // 供应商列表
                OptionField fdCorp = new OptionField(search, "云仓供应商", "RemoteCorpNo_");
                // Option keys are supplier code and VineCorp_ joined by a backtick;
                // importCsmDetail splits the first part back out as the supplier code.
                findMany.forEach(entity -> {
                    fdCorp.put(entity.getCode_() + "`" + entity.getVineCorp_(), entity.getShortName_());
                });

                // The default choice is the first supplier the set iterates, written into the
                // search buffer.
                SupInfoEntity supInfo = new ArrayList<>(findMany).get(0);
                search.getBuffer().setValue(fdCorp.getField(), supInfo.getCode_() + "`" + supInfo.getVineCorp_());

                // 其它条件
                StringField fdTBNo = new StringField(search, "单据编号", "TBNo_");
                // The number defaults to the OS* pattern, and the dates to the current month.
                search.current().setValue(fdTBNo.getField(), "OS*");
                fdTBNo.setAutofocus(true);

                DateField fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateFrom.setRequired(true);
                search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());

                DateField fdDateTo = new DateField(search, "单号截止", "TBDate_To");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateTo.setRequired(true);
                search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());

                new StringField(search, "运单号码", "FastMail_");

                new BooleanField(search, "含已收货单(谨慎使用否则重复入库) ", "IsReturn_");

                new ButtonField(search.getButtons(), "查询", "submit", "search");
                // Posted values are read into the search row before the service call.
                search.readAll();

                // 查询数据集
                var svr = StockServices.TAppTranAB.searchOSToAB.callLocal(this, search.current());
                // searchOSToAB receives the current search row, including the chosen supplier
                // option.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "委托销售单号", "TBNo_", 6);
                col1.setShortName("");
                DateField col2 = new DateField(grid, "单据日期", "TBDate_");
                DoubleField col3 = new DoubleField(grid, "总金额", "TOriAmount_", 4);
                StringField col4 = new StringField(grid, "物流公司", "Logistics_", 4);
                StringField col5 = new StringField(grid, "快递单号", "FastMail_", 6);
                StringField col6 = new StringField(grid, "备注", "Remark_", 12);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue("选择");
                // The select link passes the consignment order number as tbNo to importCsmDetail.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranAB.importCsmDetail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }

                // Messages from importCsmDetail show once, then are cleared.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * 1.从云仓的供应商处将商品信息导入本司； 2.根据导入商品的档案信息，生成我司对外的供应商及进货单。
     */
    public IPage importCsmDetail() {
        // Shows one upstream consignment sales order and runs its two footer actions. appendOS
        // builds a new receipt from ticked, mapped lines of a single order through createABFromOS.
        // pushToCW copies the ticked upstream parts into our part master.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB.importFromCsm", "从云仓进货导入");
        header.setPageTitle("明细");

        UIToolbar toolBar = jspPage.getToolBar(this);

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("生成进货单", "javascript:submitForm('form2','appendOS')");
        footer.addButton("加入库存", "javascript:submitForm('form2','pushToCW')");

        // Shares the importFromCsm buffer for the order number, the chosen supplier option and
        // messages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.importFromCsm")) {
            jspPage.addScriptCode((html) -> {
                html.print("trCheck();");
            });

            // Without an order number the user returns to the search page.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "上游单号不允许为空！");
                return new RedirectPage(this, "TFrmTranAB.importFromCsm");
            }

            // 显示上游单号
            UISheetHelp section2 = new UISheetHelp(toolBar);
            section2.addLine("上游委托销售单明细");
            // The order number is HTML-escaped before display.
            section2.addLine("单号：%s", escapeHtml(tbNo));

            // The detail call uses the chosen supplier option and include-received flag stored by
            // the search page.
            DataRow headIn = DataRow.of("TBNo_", tbNo, "RemoteCorpNo_", jspPage.getValue(buff, "RemoteCorpNo_"),
                    "IsReturn_", jspPage.getValue(buff, "IsReturn_"));
            ServiceSign svr = StockServices.TAppTranAB.searchOSDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 表头数据合计
            SumRecord sum = new SumRecord(dataOut);
            // Quantity and amount totals over all returned lines.
            sum.addField("Num_", "OriAmount_");
            sum.run();

            UISheetLine section3 = new UISheetLine(toolBar);
            section3.setCaption("数据合计");
            new StrongItem(section3).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section3).setName("金额").setValue(sum.getDouble("OriAmount_"));

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // Each checkbox value is upstream part, our part, order number, line and owning
            // corporation joined by backticks, with the text parts HTML-escaped.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s`%s`%s\"/>",
                        escapeHtml(record.getString("SupPart_")),
                        escapeHtml(record.getString("PartCode_")),
                        escapeHtml(record.getString("TBNo_")),
                        record.getInt("It_"),
                        escapeHtml(record.getString("CorpNo_"))
                );
            });
            ItField it = new ItField(grid);

            StringField col = new StringField(grid, "单号", "TBNo_", 5);
            // The number column shows order number and line joined by a hyphen.
            col.createText((record, html) -> {
                html.print(escapeHtml(String.join("-", record.getString("TBNo_"), record.getString("It_"))));
            });

            StringField col0 = new StringField(grid, "所属企业", "EntrustName_", 6);

            StringField col1 = new StringField(grid, "品名规格", "descSpec", 12);
            col1.setShortName("").createText((record, html) -> {
                if (!"".equals(record.getString("Spec_"))) {
                    html.println(escapeHtml(record.getString("Desc_")) + "," + escapeHtml(record.getString("Spec_")));
                } else {
                    html.println(escapeHtml(record.getString("Desc_")));
                }
            });

            StringField col2 = new StringField(grid, "对照关系", "", 5);
            col2.setAlign("center");
            // A line is mapped only when both part codes are set.
            col2.createText((record, html) -> {
                String supPart = record.getString("SupPart_");
                String partCode = record.getString("PartCode_");
                String name;
                if (!"".equals(supPart) && !"".equals(partCode)) {
                    name = "已对照";
                } else {
                    name = "<font color=\"red\">未对照</font>";
                }
                html.print(name);
            });

            DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
            DoubleField col4 = new DoubleField(grid, "赠品数量", "SpareNum_", 3);
            DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 3);
            DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_", 3);
            StringField col7 = new StringField(grid, "备注", "Remark_", 8);

            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col0, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7);
            }

            // Without an opera parameter the page only displays.
            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                // Both actions need at least one ticked line.
                String[] partCodes = getRequest().getParameterValues("checkBoxName");
                if (partCodes == null || partCodes.length == 0) {
                    buff.setValue("msg", "请选择要处理的商品！");
                    return new RedirectPage(this, "TFrmTranAB.importFromCsm");
                }
                DataSet dataIn = new DataSet();
                // The receipt's supplier is the first backtick part of the chosen supplier option.
                dataIn.head().setValue("SupCode_", headIn.getString("RemoteCorpNo_").split("`")[0]);
                // appendOS copies ticked lines into dataIn, checking each against the previous
                // one.
                if ("appendOS".equals(submit)) {
                    // Holds the previous line's order number so all lines must come from one
                    // order.
                    String oldBCNo = "";
                    for (String supPart : partCodes) {
                        String[] arr = supPart.split("`");
                        //一次只能处理同一张委托销售单的明细
                        if (!"".equals(oldBCNo) && !oldBCNo.equals(arr[2])) {
                            // Lines from a second order stop the request.
                            buff.setValue("msg", "一次只能勾选同一张委托销售单的明细生成进货单");
                            return new RedirectPage(this, "TFrmTranAB.importFromCsm");
                        } else {
                            //否则判断本次商品是否已与我方商品对照
                            if (Utils.isEmpty(arr[1])) {
                                // An unmapped line stops the request; it must first be added to
                                // the part master.
                                buff.setValue("msg", "未对照产品不允许生成进货单，请先加入库存");
                                return new RedirectPage(this, "TFrmTranAB.importFromCsm");
                            }
                        }
                        // Each row records upstream part, our part, order number, line and owning
                        // corporation.
                        dataIn.append();
                        //上游商品编号
                        dataIn.setValue("SupPart_", arr[0]);
                        //我方商品编号
                        dataIn.setValue("PartCode_", arr[1]);
                        //上游委托销售单号
                        dataIn.setValue("SupBCNo_", arr[2]);
                        //上游委托销售单商品项次
                        dataIn.setValue("SupBCIt_", arr[3]);
                        //上游委托销售单企业代码
                        dataIn.setValue("CorpNo_", arr[4]);

                        // Quantity, spare quantity and remark come from the displayed detail row
                        // for that order and line, and the head takes the order number, tracking
                        // number and logistics company.
                        if (dataOut.locate("TBNo_;It_", arr[2], arr[3])) {
                            dataIn.setValue("Num_", dataOut.getDouble("Num_"));
                            dataIn.setValue("SpareNum_", dataOut.getDouble("SpareNum_"));
                            dataIn.setValue("Remark_", dataOut.getString("Remark_"));
                            //主档给信息
                            dataIn.head().setValue("SupBCNo_", arr[2]);
                            dataIn.head().setValue("FastMail_", dataOut.getString("FastMail_"));
                            dataIn.head().setValue("Logistics_", dataOut.getString("Logistics_"));
                        }
                        oldBCNo = arr[2];
                    }
                    // 生成进货单
                    ServiceSign svr2 = StockServices.TAppTranAB.createABFromOS.callLocal(this, dataIn);
                    // The service builds the receipt; its output rows carry the new numbers in
                    // ABNo_.
                    if (svr2.isFail()) {
                        buff.setValue("msg", svr2.message());
                    } else {
                        StringBuilder str = new StringBuilder();
                        str.append("生成成功，单号为：");
                        DataSet data = svr2.dataOut();
                        // Each created receipt is listed as a link to modify, followed by a comma.
                        while (data.fetch()) {
                            str.append(String.format("<a href=\"TFrmTranAB.modify?tbNo=%s\" target=\"_blank\">%s</a>", escapeHtml(data.getString("ABNo_")), escapeHtml(data.getString("ABNo_")))).append("，");
                        }
                        buff.setValue("msg", str.toString());
                    }
                    return new RedirectPage(this, "TFrmTranAB.importFromCsm");
                } else {
                    // pushToCW sends only the upstream part codes, as Code_.
                    for (String supPart : partCodes) {
                        String[] arr = supPart.split("`");
                        dataIn.append();
                        dataIn.setValue("Code_", arr[0]);
                    }
                    // 导入上游商品资料
                    ServiceSign svr2 = PdmServices.TAppPartInfo.AppendFromSup.callLocal(this, dataIn);
                    // The outcome message is shown when this detail page reloads.
                    if (svr2.isFail()) {
                        buff.setValue("msg", svr2.message());
                    } else {
                        buff.setValue("msg", "上游商品资料已成功导入！");
                    }
                    return new RedirectPage(this, "TFrmTranAB.importCsmDetail");
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Hands the named function code to the framework's default dispatch and returns its result.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
