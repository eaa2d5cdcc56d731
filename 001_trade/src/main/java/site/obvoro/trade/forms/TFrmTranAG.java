/*
 * Implements the web form for sales return documents (type AG). It lists them with a search panel,
 * edits one document's head and lines, and adds lines from several sources: the product picker,
 * customer return documents (BG), earlier AG documents, sales documents (BC), promotion documents
 * (SP) and complaint records (KS). It also handles settlement, logistics, a temporary discount
 * line, price refresh, security-code scanning, lot numbers, workflow signing, printing and
 * exports. Actions pass state through per-user MemoryBuffer entries keyed by page names, chiefly
 * "TFrmTranAG.modify", which holds tbNo, cusCode, cwCode and a one-shot "msg". The line-adding
 * actions open the document with TranAGRecord, then append or merge rows and recompute Num1_ and
 * amounts. They save with obj.modify() and refresh the shopping-cart count.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.CusQuotationGrade;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableProductSubmitCheck;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableStockCWReport;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.corp.NoAllowSalesBCToAG;
import site.obvoro.common.admin.options.user.AllowBCCouponInput;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ITBConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.TotalSecurityEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CredentialTicket;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.entity.CustomerComplaintHEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.ProductPrice;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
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
import site.obvoro.stock.lotNo.LotNo_AG;
import site.obvoro.trade.report.TranAGReport;
import site.obvoro.trade.services.TranAGRecord;

/**
 * Sales return form: builds the search panel, loads the return list, renders it
 * as a phone chunk or a PC grid, adds the toolbar links and totals, and
 * provides the export actions.
 */
@Component
@Scope("prototype")
@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@LastModified(main = "王明", date = "2024-03-18", name = "王明")
public class TFrmTranAG extends CustomForm implements ShoppingForm {
    /**
     * Shared logger; spAppendBody and ksAppendBody use it to record any exception before returning
     * the exception text to the browser as JSON.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmTranAG.class);

    /**
     * Injected currency helper. It supplies the corp's default currency, and formatAmount rounds
     * line amounts in the document currency whenever the FrmCurrencyRate menu is ordered.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the list page. It sets up a search form with defaults, runs TAppTranAG.search, and
     * renders the result as a VuiChunk on phones or a DataGrid on PC. It then adds help, common
     * links, export links and a totals section to the toolbar. If the search service fails, only
     * its message is shown and no list is drawn.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("销售退货单");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加单据", "TFrmTranAG.appendStep1");

        // Total amount is shown unless the user's wholesale-price setting is upHide. The same flag
        // gates the amount column, the phone block and the amount total below.
        ReportOptions report = new ReportOptions(this);
        boolean showWholesaleUP = report.getShowWholesaleUP() != TUserUPControl.upHide;

        {
            // Read once and captured by the phone-chunk code below, so the profit block, profit
            // column and profit total all follow one setting.
            final boolean allowViewProfit = AllowViewProfit.isOn(this);

            // The buffer keyed "TFrmTranAG" keeps the search values between visits. Other actions
            // also write a "msg" into it before redirecting here, such as appendHead on failure
            // and selectProduct when the customer code is missing.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG")) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptCode(html -> {
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                });

                // Defaults for the search row; search.readAll later overwrites them with submitted
                // or buffered values. "AG*" is the number pattern, and Status_ "-2" selects the
                // 有效单据 (valid documents) entry of statusMap.
                DataRow current = new DataRow();
                current.setValue("TBNo_", "AG*"); // 单号
                // For corp numbers 164003 and 214015 the start date defaults to one month before
                // today. For all other corps the range starts and ends today.
                if ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
                    current.setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -1).getDate());
                } else {
                    current.setValue("TBDate_From", new FastDate()); // 起始日期
                }
                current.setValue("TBDate_To", new FastDate()); // 截至日期
                // Caps the number of rows the search service returns. The search-text block below
                // passes this field as its maxRecord field.
                current.setValue("MaxRecord_", 500); // 最多记录
                current.setValue("Status_", "-2"); // 有效单据

                /** 查询 */
                var search = new VuiForm(jspPage.getContent());
                // This template id is replaced right below by a phone or PC id, so saved form
                // configurations are kept apart per device type.
                search.templateId(this.getClass().getSimpleName() + "execute_search");
                search.buffer(buff);
                search.dataRow(current);
                search.strict(false);
                search.action(TFrmTranAG.class.getSimpleName());
                {
                    // Decides how the optional search blocks start out. On phones they use the
                    // 默认隐藏 (hidden by default) ordinal; on PC they use 选择显示 (shown by choice).
                    int display;
                    if (isPhone()) {
                        display = ViewDisplay.默认隐藏.ordinal();
                        search.templateId(this.getClass().getSimpleName() + "_execute_search");
                    } else {
                        display = ViewDisplay.选择显示.ordinal();
                        search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                    }

                    var style = search.defaultStyle();
                    // The number field and the date range are given fixed display values, so they
                    // do not follow the phone/PC display choice.
                    search.addBlock(style.getString("退货单号", "TBNo_")) //
                            .option("option", "0") //
                            .display(1);
                    // The date range is required and must match yyyy-MM-dd. The same pattern is
                    // used for every date range on this form.
                    search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To") //
                            .required(true) //
                            .patten("\\d{4}-\\d{2}-\\d{2}") //
                            .placeholder("yyyy-MM-dd")).display(0);

                    search.addBlock(style.getString("物流单号", "FastMail_")).display(display);

                    // 退款客户 (refund customer) filters on CusCode_ and 退货客户 (returning customer)
                    // filters on RecCode_. Both open the customer dialog.
                    var cusCodeTl = search.addBlock(style.getCodeName("退款客户", "CusCode_", DialogConfig.showCusDialog()));
                    cusCodeTl.option("placeholder", "请点击获取客户");
                    cusCodeTl.display(display);

                    var recCodeTl = search.addBlock(style.getCodeName("退货客户", "RecCode_", DialogConfig.showCusDialog()));
                    recCodeTl.option("placeholder", "请点击获取客户");
                    recCodeTl.display(display);

                    // 开启查看全部客户选项时才显示制单人员查询
                    var showAllCus = ShowAllCus.isOn(this);
                    // The creator filter is added only when the user may see all customers.
                    // Without it AppUser_ stays empty and is left out of the query below.
                    if (showAllCus) {
                        var userTl = search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog()));
                        userTl.option("placeholder", "请点击获取制单人员");
                        userTl.display(display);
                    }

                    var saleTl = search.addBlock(style.getCodeName("业务人员", "SalesCode_", DialogConfig.showUserDialog()));
                    saleTl.option("placeholder", "请点击获取业务人员");
                    saleTl.display(display);

                    var whTl = search.addBlock(style.getString("入库仓别", "WHCode_").dialog(DialogConfig.showPartStockDialog()));
                    whTl.option("placeholder", "请点击获取入库仓别");
                    whTl.display(display);

                    // A LinkedHashMap keeps the options in the order they were inserted. The empty
                    // key means no status filter, and "-2" is the default set above.
                    Map<String, String> statusMap = new LinkedHashMap<>();
                    statusMap.put("", "所有单据");
                    statusMap.put("-2", "有效单据");
                    statusMap.put("0", "草稿状态");
                    statusMap.put("1", "生效状态");
                    statusMap.put("-1", "作废状态");
                    // Asks the options service whether workflow is enabled for AG documents. When
                    // it is, the 签核状态 (signing) option "2" is added to the status list.
                    boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                            .callLocal(this, DataRow.of("tb", TBType.AG.name()))
                            .getHeadOutElseThrow()
                            .getBoolean("WorkFlowEnabled_");
                    if (workFlowEnabled) {
                        statusMap.put("2", "签核状态");
                    }
                    search.addBlock(style.getString("单据状态", "Status_").toMap(statusMap)).display(display);

                    // Free-text search field with autofocus. It carries MaxRecord_ so the user can
                    // change the row cap next to the search box.
                    search.addBlock(style.getSearchTextButton().field("SearchText_") //
                            .autofocus(true) //
                            .maxRecord("MaxRecord_"));
                }
                // loadConfig applies the saved form layout. readAll then reads the request when
                // the "submit" button with value "search" was used, filling current.
                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit", "search");

                /** 组装查询参数 */
                DataRow head = new DataRow();
                // Copies the filters into a fresh row for the service. AppUser_ and WHCode_ are
                // added only when non-empty, so a blank choice sends no filter at all.
                head.setValue("TBNo_", current.getString("TBNo_"));
                head.setValue("Status_", current.getString("Status_"));
                head.setValue("TBDate_From", current.getDatetime("TBDate_From"));
                head.setValue("TBDate_To", current.getDatetime("TBDate_To"));
                head.setValue("MaxRecord_", current.getInt("MaxRecord_"));
                head.setValue("CusCode_", current.getString("CusCode_"));
                head.setValue("RecCode_", current.getString("RecCode_"));
                head.setValue("SalesCode_", current.getString("SalesCode_"));
                head.setValue("FastMail_", current.getString("FastMail_"));
                head.setValue("SearchText_", current.getString("SearchText_"));
                if (!Utils.isEmpty(current.getString("AppUser_"))) {
                    head.setValue("AppUser_", current.getString("AppUser_"));
                }
                if (!Utils.isEmpty(current.getString("WHCode_"))) {
                    head.setValue("WHCode_", current.getString("WHCode_"));
                }
                // A failure shows the service message and returns the page at once. The totals,
                // exports and buffered message below are then skipped.
                var svr = TradeServices.TAppTranAG.search.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // Phone layout: each record becomes a card built from VuiBlocks, and strict(false)
                // lets fields outside the templates be used.
                if (getClient().isPhone()) { // 手机版
                    var chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);

                    var chunkStyle = chunk.defaultStyle();
                    var chunkStyle2 = new SsrChunkStyleCommon();
                    {
                        var block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getIt());
                        // The URL suppliers read dataOut's current record when they are called.
                        // Each card therefore links its own document number to TFrmTranAG.modify.
                        block.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                            var url = new UrlRecord();
                            url.setSite("TFrmTranAG.modify");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));
                    }
                    {
                        // The customer names link to CusInfo and pass this page's simple name as
                        // "url", which serves as the return target.
                        var block = new VuiBlock3201(chunk);
                        block.slot0(chunkStyle.getString2("收款客户", "CusName").url(() -> {
                            var url = new UrlRecord();
                            url.setSite("CusInfo");
                            url.putParam("code", dataOut.getString("CusCode_"));
                            url.putParam("url", this.getClass().getSimpleName());
                            return url.getUrl();
                        }));
                        block.slot1(chunkStyle.getString2("退货客户", "RecName").url(() -> {
                            var url = new UrlRecord();
                            url.setSite("CusInfo");
                            url.putParam("code", dataOut.getString("RecCode_"));
                            url.putParam("url", this.getClass().getSimpleName());
                            return url.getUrl();
                        }));
                        // A salesman code that is empty or ends in "0000" is shown as plain text.
                        // Any other code becomes a link to UserInfo that opens in a new tab.
                        block.slot2(chunkStyle2.getCustomString("业务人员", "SalesName_", () -> {
                            String userCode = dataOut.getString("SalesCode_");
                            if (Utils.isEmpty(userCode) || userCode.endsWith("0000"))
                                return dataOut.getString("SalesName_");
                            var url = new UrlRecord();
                            url.setSite("UserInfo");
                            url.putParam("code", userCode);
                            return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                                    dataOut.getString("SalesName_"));
                        }));
                    }
                    {
                        var block = new VuiBlock3201(chunk);
                        block.slot0(chunkStyle.getString2("退货日期", "TBDate_"));
                        block.slot1(chunkStyle.getString2("印数", "PrintTimes_"));
                        // Tax is always shown on the card. Amount and profit blocks are added only
                        // under the same flags that govern the PC columns.
                        block.slot2(chunkStyle2.getCustomString("税金", "Tax_", () -> {
                            return dataOut.getDouble("Tax_", -2) + "";
                        }));
                    }
                    if (showWholesaleUP) {
                        var block = new VuiBlock1101(chunk);
                        block.slot0(chunkStyle2.getCustomRowString("总金额", "TOriAmount_", () -> {
                            return dataOut.getDouble("TOriAmount_", -2) + "";
                        }));
                    }
                    if (allowViewProfit) {
                        var block = new VuiBlock1101(chunk);
                        block.slot0(chunkStyle2.getCustomRowString("毛利", "Profit_", () -> {
                            return dataOut.getDouble("Profit_", -2) + "";
                        }));
                    }
                } else { // 网页版
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    new ItField(grid);
                    // Shows the number together with its status and links to TFrmTranAG.modify for
                    // that row.
                    AbstractField col1 = new TBNoField(grid, "退货单号", "TBNo_", "Status_").setShortName("");
                    col1.createUrl((record, url) -> {
                        url.setSite("TFrmTranAG.modify");
                        url.putParam("tbNo", record.getString("TBNo_"));
                    });
                    new DateField(grid, "退货日期", "TBDate_");
                    AbstractField col3 = new CusField(grid, "收款客户", "CusCode_", "CusName");
                    col3.createUrl((record, url) -> {
                        url.setSite("CusInfo");
                        url.putParam("code", record.getString("CusCode_"));
                        url.putParam("url", this.getClass().getSimpleName());
                    });
                    AbstractField col4 = new CusField(grid, "退货客户", "RecCode_", "RecName");
                    col4.createUrl((record, url) -> {
                        url.setSite("CusInfo");
                        url.putParam("code", record.getString("RecCode_"));
                        url.putParam("url", this.getClass().getSimpleName());
                    });
                    new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
                    if (showWholesaleUP) {
                        new DoubleField(grid, "总金额", "TOriAmount_", 4);
                    }
                    if (allowViewProfit) {
                        new DoubleField(grid, "毛利", "Profit_", 4);
                    }
                    new StringField(grid, "印数", "PrintTimes_", 3).setAlign("center");
                    new DoubleField(grid, "税金", "Tax_", 4);
                    // 显示更新时间
                    DateTimeField col8 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);

                    var line = grid.getLine(1);
                    new StringField(line, "", "blank");
                    new StringField(line, "单据备注", "Remark_", 2).setReadonly(true);

                    var line2 = grid.getLine(2);
                    new StringField(line2, "", "blank");
                    new StringField(line2, "签核进度", "CheckRecord", 2).setReadonly(true);
                    //显示记忆列表
                    List<AbstractField> items = new ArrayList<AbstractField>();
                    // Only the update-time column is registered as optional. GridColumnsManager
                    // can hide it or show it according to the user's saved layout.
                    items.add(col8);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // Loads the layout saved under "TFrmTranAG", which setExecuteCustomGrid edits.
                    // The last argument is true only when the search returned rows.
                    gcm.loadFromMongo("TFrmTranAG", items, grid.dataSet().size() > 0);
                    //line隐藏
                    grid.setBeforeOutput(line2_ -> {
                        // Called for each sub-line before output. The line holding Remark_ is
                        // visible only when the remark is non-empty; the other line is visible
                        // only when CheckRecord is non-empty.
                        if (line2_.getFields().toString().contains("Remark_")) {
                            line2_.setVisible(!"".equals(line2_.dataSet().getString("Remark_")));
                        } else {
                            line2_.setVisible(!"".equals(line2_.dataSet().getString("CheckRecord")));
                        }
                    });
                    //line合并
                    line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                    line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                }

                // A head "message" from the search service, when present, is shown above the
                // results.
                if (dataOut.head().exists("message")) {
                    jspPage.setMessage(dataOut.head().getString("message"));
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                var help = new UISheetHelp(toolbar);
                help.addLine("销售退货单可用于处理销售单退货，下游进货退回，客户退回单等操作");

                /** 常用功能 */
                var section1 = new UISheetUrl(toolbar);
                // The 常用功能 (common functions) section links to the sales document page. On PC it
                // also links to the grid customisation page.
                section1.addUrl().setName("销售单").setSite("TFrmTranBC");
                // 加入自定义表格
                if (!getClient().isPhone()) {
                    section1.addUrl().setName("表格自定义").setSite("TFrmTranAG.setExecuteCustomGrid");
                }

                // Exports and totals appear only when at least one document was found.
                if (dataOut.size() > 0) {
                    /** 导出功能 */
                    var ps = new PassportRecord(this, "sell.stock.return");
                    // Export links require output rights on "sell.stock.return". Each link carries
                    // the search's service id and export key, so the export can rerun the same
                    // query.
                    if (ps.isOutput()) {
                        var section2 = new UISheetExportUrl(toolbar);
                        {
                            UrlRecord url = section2.addUrl();
                            url.setName("导出所有的销售退货单明细").setSite(TFrmTranAG.class.getSimpleName() + ".batchExportDetail");
                            url.putParam("service", svr.id());
                            url.putParam("exportKey", svr.getExportKey());
                        }
                        {
                            UrlRecord url = section2.addUrl();
                            url.setName("导出所有的销售退货单清单").setSite(TFrmTranAG.class.getSimpleName() + ".exportList");
                            url.putParam("service", svr.id());
                            url.putParam("exportKey", svr.getExportKey());
                        }

                        // Lets plugins add their own export entries for this search under the
                        // "execute" slot.
                        Plugins.attachExport(this, section2, svr, "execute");
                    }

                    // 合计
                    UISheetLine section3 = null;
                    // The totals section is created only when amount or profit may be shown.
                    if (showWholesaleUP || allowViewProfit) {
                        section3 = new UISheetLine(toolbar);
                        section3.setCaption("数据合计");
                    }
                    // first() resets the cursor so the loop sums every row. For example, rows with
                    // amounts 100 and -20 give a total of 80. Tax is summed the same way.
                    dataOut.first();
                    double totalTOriAmount = 0, totalProfit = 0, totalTax = 0;
                    while (dataOut.fetch()) {
                        totalTOriAmount += dataOut.getDouble("TOriAmount_");
                        totalProfit += dataOut.getDouble("Profit_");
                        totalTax += dataOut.getDouble("Tax_");
                    }
                    if (showWholesaleUP) {
                        new StrongItem(section3).setName("总金额").setValue(totalTOriAmount);
                    }
                    if (allowViewProfit) {
                        new StrongItem(section3).setName("总毛利").setValue(totalProfit);
                    }
                    new StrongItem(section3).setName("总税金").setValue(totalTax);
                }

                // A message left in the buffer by another action is shown once and then cleared,
                // so it does not reappear on the next visit.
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
     * Queues an Excel export of one document's detail. The modify page is the source, and isExport
     * marks the request as an export.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .headIn("isExport", true)
                .export(TFrmTranAG.class.getSimpleName() + ".modify",
                        TFrmTranAG.class.getSimpleName() + ".exportDetail");
    }

    /**
     * Queues the export named batchExportDetail_214021, with the list page as its source.
     */
    public IPage batchExportDetail_214021() throws WorkingException {
        return new ExportExcelQueue(this)
                .export(TFrmTranAG.class.getSimpleName(),
                        TFrmTranAG.class.getSimpleName() + ".batchExportDetail_214021");
    }

    /**
     * Queues the detail export for every listed document. TAppTranAG.download is set as the
     * download service used for them.
     */
    public Object batchExportDetail() throws WorkingException {
        return new ExportExcelQueue(this).setDownloadService(TradeServices.TAppTranAG.download)
                .export(TFrmTranAG.class.getSimpleName(), TFrmTranAG.class.getSimpleName() + ".batchExportDetail");
    }

    /**
     * Queues an export of the list rows themselves, with the list page as the source.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmTranAG.class.getSimpleName(),
                TFrmTranAG.class.getSimpleName() + ".exportList");
    }

    /**
     * Edit page for one document. It downloads the document, builds the head form and status
     * buttons, and applies a submitted status change. It then downloads again and draws the lines
     * as phone cards or an editable PC grid. Last come the totals, toolbar links, footer buttons
     * and workflow buttons, and the buffer values that later actions read are refreshed.
     */
    public IPage modify() throws CusNotFindException, WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", "销售退货单");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAG.modify")) {
// The document number is resolved through jspPage.getValue against the modify buffer. Empty means
// no number is known for this user, and the page stops with an error.
String tbNo = jspPage.getValue(buff, "tbNo");
if ("".equals(tbNo)) {
    jspPage.setMessage("缓存出错，找不到要修改的销售退货单单号！");
    return jspPage;
}

// 用于输出表单数据的form
UIFormHorizontal search = jspPage.createSearch(buff);
// The "modify" class and the "search" id tie this head form to the page's scripts. The page also
// uses the id as its waiting target while the form is busy.
search.setCssClass("modify");
search.setId("search");
search.setSearchTitle("单据内容");
jspPage.setSearchWaitingId(search.getId());

DataSet dataOut = null;
// 表单数据
LocalService svr = new LocalService(this, TradeServices.TAppTranAG.download.id());
// First download. It supplies the customer code and currency used to build the fields. A second
// download after any status change supplies the values actually shown.
svr.dataIn().head().setValue("TBNo_", tbNo);
if (!svr.exec()) {
    jspPage.setMessage(svr.message());
    return jspPage;
}

dataOut = svr.dataOut();
ReportOptions report = new ReportOptions(this);

// 查询上单级
BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
// The customer's OutUPLevel_ decides upControl. upHide removes all price and amount fields on this
// page, and upReadWrite makes discount and price editable. A missing customer throws
// CusNotFindException.
String cusCode = dataOut.head().getString("CusCode_");
CusInfoEntity cus = cl.get(dataOut.head().getString("CusCode_"))
        .orElseThrow(() -> new CusNotFindException(buff.getString("cusCode")));
TUserUPControl upControl = report.getUpControl(cus.getOutUPLevel_());
// 是否按套称多单价录单
boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

// Number and status are read-only or hidden. Status_ is kept in the form so the page scripts can
// read it.
new StringField(search, "退货单号", "TBNo_").setReadonly(true);
new StringField(search, "单据状态", "Status_").setHidden(true);
new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd")
        .setPattern("\\d{4}-\\d{2}-\\d{2}");
// 仓库是否允许显示输入仓位
boolean cwctrl = EnableTranDetailCW.isOn(this);
// The warehouse and refund customer are read-only here. The returning customer and the date can be
// changed through dialogs.
new StringField(search, "入库仓别", "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
new CodeNameField(search, "退款客户", "CusCode_").setNameField("CusName_").setReadonly(true);
new CodeNameField(search, "退货客户", "RecCode_").setNameField("RecName_").setDialog(DialogConfig.showCusDialog());
new CodeNameField(search, "业务人员", "SalesCode_").setNameField("SalesName_")
        .setDialog(DialogConfig.showsalesmanDialog()).setReadonly(true);
// Amount, package amount, currency, tax and tax-rate fields appear only for users whose price
// visibility is not upHide.
if (upControl != TUserUPControl.upHide)  // 控制具备修改金额权限的用户
{
    new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);
    if (salesSlip){
        new DoubleField(search, "包装金额", "BoxAmount_").setReadonly(true);
    }
    
    // 按币别录单
    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
        // Currency fields appear when the FrmCurrencyRate menu is ordered. Point1_ and Point2_
        // hold the decimal places of the document currency and of the default currency, with 0
        // when a currency record is missing, for use by the page scripts.
        new StringField(search, "币别", "Currency_").setReadonly(true);
        new DoubleField(search, "汇率", "ExRate_").setReadonly(true);
        new DoubleField(search, "原币金额", "Amount_").setReadonly(true);
        new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
        int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class,
                dataOut.head().getString("Currency_")).map(CurrencyHeadEntity::getPoint_)
                .orElse(0);
        search.current().setValue("Point1_", point1);
        new DoubleField(search, "母币小数位", "Point2_").setHidden(true);
        int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class,
                currencyRate.getDefaultCurrency(this)).map(CurrencyHeadEntity::getPoint_)
                .orElse(0);
        search.current().setValue("Point2_", point2);
        new StringField(search, "默认币别", "DefCurrency_").setHidden(true);
        search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(this));
    }
    
    new DoubleField(search, "税金", "Tax_");
    // Editing the tax rate calls onThEdit in the page script, which works out the tax on the
    // client side.
    new DoubleField(search, "税率", "TaxRate_").setOninput("onThEdit(this)");
}
new StringField(search, "备注", "Remark_");
new StringField(search, "对账单号", "BillNo_").setReadonly(true);
// Corp 224023 gets an extra receive/dispatch category field with its own dialog.
if ("224023".equals(getCorpNo())) {
    // 收发类别
    CodeNameField rdCodeField = new CodeNameField(search, "出库类别", "RDCode_");
    rdCodeField.setNameField("RDName_");
    rdCodeField.setDialog("showReceiveDispatchDialog", "1");
}
// The 其他内容 (other content) expander holds logistics, customer number, management number and the
// audit users. The logistics label links to selectLogistics.
new ExpendField(search, "其他内容", "other");
new StringField(search.getExpender(), "<a href=\"TFrmTranAG.selectLogistics\">物流信息</a>", "Logistics_").setReadonly(true);
new StringField(search.getExpender(), "客户单号", "CusBGNo_").setReadonly(true);
new StringField(search.getExpender(), "管理编号", "ManageNo_");
new UserField(search.getExpender(), "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
new UserField(search.getExpender(), "建档人员", "AppUser_", "AppName").setReadonly(true);

// 保存按钮
ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
// Save runs through the client-side saveTran, which posts the grid to saveData as JSON instead of
// submitting the form.
bt0.setType("button").setOnclick("saveTran('TFrmTranAG.saveData',this)");
// 生效按钮
ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
// 生效 (make effective) submits status 1 and 作废 (void) submits -1. The void button first asks for
// confirmation through cancelAlter.
bt1.setOnclick("updateStatus()");
// 作废按钮
ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
bt2.setType("button").setOnclick("cancelAlter(this)");
// 撤销按钮
ButtonField bt3 = null;
// 撤销 (revoke) submits 2 while the document is in signing and 0 otherwise. The value decides which
// service handles it below.
if (dataOut.head().getInt("Status_") == 2)
    bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
else
    bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
bt3.setOnclick("updateStatus()");
bt3.setCSSClass_phone("revoke");
// readAll returns the clicked status button, or null when the page was only opened. Its data is
// the target status as a string.
ButtonField submit = search.readAll();
// 处理提交的单据状态变更
if (submit != null) {
    int updateStatus = Integer.parseInt(submit.getData());
    // Status 2 goes to updateFlowH_B with just the number; every other value goes to update_status
    // with the new status. The result is reported using the button's caption.
    if (updateStatus == 2) {
        LocalService svr2 = new LocalService(this, TradeServices.TAppTranAG.updateFlowH_B.id());
        svr2.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr2.exec())
            jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
        else
            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
    } else {
        LocalService svr2 = new LocalService(this, TradeServices.TAppTranAG.update_status.id());
        svr2.dataIn().head().setValue("Status_", updateStatus);
        svr2.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr2.exec())
            jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
        else {
            // 判断是否配置了流程
            if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                // A WorkFlow_ value means the change started a workflow. The message is buffered
                // and the page redirects to itself, so the reloaded document shows its new state.
                buff.setValue("msg", "单据送签成功！");
                return new RedirectPage(this, "TFrmTranAG.modify").put("tbNo", tbNo);
            } else {
                jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
            }
            dataOut.head().setValue("Status_", updateStatus);
        }
    }
}

// Second download. It reflects any status change made above, and its head fills the form and sets
// the status that drives the rest of the page.
LocalService svr3 = new LocalService(this, TradeServices.TAppTranAG.download.id());
svr3.dataIn().head().setValue("TBNo_", tbNo);
if (!svr3.exec()) {
    jspPage.setMessage(svr3.message());
    return jspPage;
}

dataOut = svr3.dataOut();
search.setRecord(dataOut.head());
int status = dataOut.head().getInt("Status_");
// Loads the security-code, document-edit and AG-edit scripts. The inline code then hands them the
// quotation-grade flag, status, auto-save interval and unit-price decimal places.
jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
jspPage.addScriptFile("js/modifyDocument-7.js");
jspPage.addScriptFile("js/ord/ag/TFrmTranAG_modify-2.js");
jspPage.addScriptCode(html -> {
    boolean cusGrade = CusQuotationGrade.isOn(this);
    html.println("Application.CusQuotationGrade=%s;", cusGrade);
    html.println("page_main(%s);", status);
    html.println("trPosition();");
    html.println("initTran('%s');", TranAutoSave.getSecond(this));
    html.println("Application.oriUPPoint=%s;", AdminTools.getTBOriUPPoint(this, TBType.AG));
});
// 添加备注的html
jspPage.appendContent(html -> {
    // A hidden block for signing remarks. submitCheck posts it to TFrmTranAG.check when the user
    // confirms or rejects in the workflow dialog.
    html.println("<div id='checkRemarkHtml' style='display: none;'>");
    html.println("<div style='margin-top: 2em;'>");
    html.println("签核备注：<input id='checkRemark' name='checkRemark'");
    html.println("placeholder='在此输入签核备注' />");
    html.println("</div>");
    html.println("<div style='margin: 1.5em;'>");
    html.println("<p style='color:red;' id='checkMsg'></p>");
    html.println("<button onclick='submitCheck(\"TFrmTranAG.check\")'>确认</button>");
    html.println("</div>");
    html.println("</div>");
});
// OA先签核后更新
IPage flowPage = ObvoroCommon.workFlowAltert(jspPage, buff);
// When the workflow helper returns a page, that page is returned in place of this one.
if (flowPage != null)
    return flowPage;

// Draft (0) keeps save, effective and void and drops revoke. Other states keep only revoke, and
// void (-1) drops that too, leaving no status buttons.
if (status == 0) {
    header.setPageTitle("修改销售退货单");
    search.getButtons().remove(bt3);
} else {
    header.setPageTitle("查看销售退货单");
    search.getButtons().remove(bt0);
    search.getButtons().remove(bt1);
    search.getButtons().remove(bt2);
    if (status == -1)
        search.getButtons().remove(bt3);
}

// Form wrapping the line list, with action deleteBody. Its hidden isAgree, flowRemark, flowIt and
// flowTBNo fields are filled by the workflow buttons.
UIForm acform = new UIForm(jspPage.getContent());
acform.setId("deleteBody");
acform.setAction("TFrmTranAG.deleteBody");
acform.addHidden("isAgree", "");
acform.addHidden("flowRemark", "");
acform.addHidden("flowIt", "");
acform.addHidden("flowTBNo", "");
// 当手机端访问时
if (getClient().isPhone()) {
    // dataOut is reassigned earlier in this method, so it is not effectively final. The lambdas
    // below capture this final alias instead.
    DataSet dataOut1 = dataOut;
    VuiChunk chunk = new VuiChunk(acform);
    chunk.dataSet(dataOut1);
    chunk.strict(false);// 原列表属性不使用严格模式,选择手机端视图带属性模式
    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
    VuiBlock310101 block = new VuiBlock310101(chunk);
    block.slot0(chunkStyle.getIt());
    block.slot1(chunkStyle2.getDescSpecField(dataOut1, "", "descSpec", "PartCode_"));
    // On a draft each card links to the line editor, a delete confirmation and security-code
    // scanning. On other states it offers only the view link.
    if (status == 0) {
        block.slot2(chunkStyle2.getCustomString("", "opera", () -> {
            UrlRecord deleteUrl = new UrlRecord();
            deleteUrl.setSite(String.format("javascript:deleteAlter('TFrmTranAG.deleteBody',%s)", dataOut1.getInt("It_")));
            UrlRecord operaUrl = new UrlRecord();
            operaUrl.setSite("TFrmTranAG.modifyBody");
            operaUrl.putParam("tbNo", dataOut1.getString("TBNo_"));
            operaUrl.putParam("it", dataOut1.getString("It_"));

            UrlRecord scanUrl = new UrlRecord();
            // setSite fills the scan script's placeholders with number, line, status and part
            // code, matching the grid's scan column.
            scanUrl.setSite("javascript:scanSecurityCode('TFrmTranAG.securityCode','%s','%s','%s','','%s','')", tbNo, dataOut1.getString("It_"), status, dataOut1.getString("PartCode_"));
            return String.format("<a href=\"%s\" style=\"margin-right: 0.5rem;\">内容</a> <a href=\"%s\" style=\"margin-right: 0.5rem;\">删除</a> <a href=\"%s\">扫描</a>",
                    operaUrl.getUrl(), deleteUrl.getUrl(), scanUrl.getUrl());
        }));
    } else {
        block.slot2(chunkStyle.getOpera(() -> {
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmTranAG.modifyBody");
            url.putParam("tbNo", dataOut1.getString("TBNo_"));
            url.putParam("it", dataOut1.getString("It_"));
            return url.getUrl();
        }));
    }
    // 是否启用仓位
    if (cwctrl) {
        // The bin card block appears only when line-level bins are enabled.
        VuiBlock1101 block2 = new VuiBlock1101(chunk);
        block2.slot0(chunkStyle.getString2("仓别", "CWCode_"));
    }
    VuiBlock3201 block3 = new VuiBlock3201(chunk);
    block3.slot0(chunkStyle.getString2("单位", "Unit_"));
    block3.slot1(chunkStyle2.getCustomString("数量", "Num_", () -> dataOut1.getDouble("Num_", -2) + ""));
    block3.slot2(chunkStyle.getBoolean("赠品", "IsFree_"));
    
    // 手机端 控制具备修改金额权限的用户
    if (upControl != TUserUPControl.upHide) {
        // Price, discount, unit-price and amount blocks are hidden from upHide users, the same
        // rule the PC grid applies with zero widths.
        VuiBlock3201 block4 = new VuiBlock3201(chunk);
        block4.slot0(chunkStyle2.getCustomString("标准价", "GoodUP_", () -> dataOut1.getDouble("GoodUP_", -2) + ""));
        block4.slot1(chunkStyle2.getCustomString("折数", "Discount_", () -> dataOut1.getDouble("Discount_", -2) + ""));
        block4.slot2(chunkStyle2.getCustomString("单价", "OriUP_", () -> dataOut1.getDouble("OriUP_", -2) + ""));
        VuiBlock1201 block5 = new VuiBlock1201(chunk);// 金额
        block5.slot0(chunkStyle2.getCustomString("金额", "OriAmount_", () -> dataOut1.getDouble("OriAmount_", -2) + ""));
    }
} else {
    DataGrid grid = new DataGrid(acform);
    grid.setDataSet(dataOut);
    grid.setId("grid");
    // A page size of 10000 keeps all lines on one page, so client-side editing and the saveData
    // post see every line.
    grid.getPages().setPageSize(10000);

    StringField it = new StringField(grid, "序", "It_", 2);
    it.setAlign("center");
    it.setShortName("");
    AbstractField col14 = new StringField(grid, "商品编号", "PartCode_", 6);
    DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
    col1.setShortName("");;
    new StringField(grid, "单位", "Unit_", 3);
    StringField col13 = new StringField(grid, "英文名称", "EnDescSpec", 8);
    col13.createText((record, html) -> {
        if (!Utils.isEmpty(record.getString("EnSpec_")))
            html.print(record.getString("EnDesc_") + "，" + record.getString("EnSpec_"));
        else
            html.print(record.getString("EnDesc_"));
    });
    // Clicking the bin cell calls selectCWCode, and the editor also sends PartCode_ so the dialog
    // can list bins for that part. It is editable only on drafts.
    StringField col2 = new StringField(grid, "仓别", "CWCode_", 5);
    col2.setOnclick("selectCWCode(this)");
    col2.getEditor().getDataField().add("PartCode_");
    col2.setReadonly(status != 0);
    // 仓别备注:显示仓别在大头条位置,根据权限显示
    StringField col2_1 = new StringField(grid, "仓别备注", "CWRemark", 5);
    new DoubleField(grid, "包装量", "Rate1_", 3);
    // Package count (Num1_) is editable only on a draft with package-count input enabled. Its
    // edits, like quantity edits, call onGridEdit to recompute the row.
    boolean showNum1 = EnablePackageNumInput.isOn(this);
    // 当开启输入包装数量时，控制包装数量是否允许编辑
    DoubleField col10 = new DoubleField(grid, "件数", "Num1_", 3);
    col10.getEditor().setOnUpdate("onGridEdit()");
    col10.setReadonly(status != 0 || !showNum1); // 控制输入件数时件数可编辑
    DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
    col3.getEditor().setOnUpdate("onGridEdit()");
    col3.setReadonly(status != 0);

    // Discount and unit price are editable only on drafts and only for upReadWrite users. Discount
    // is shown with at most two decimals, for example 0.85.
    AbstractField col4 = new DoubleField(grid, "标准价", "GoodUP_", 3);
    DoubleField col5 = new DoubleField(grid, "折数", "Discount_", 3);
    col5.getEditor().setOnUpdate("onGridEdit()");
    col5.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite);
    col5.setFormat("0.##");

    DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
    col6.getEditor().setOnUpdate("onGridEdit()");
    col6.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite);

    DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_", 3);
    // 按照CORP_NO_控制金额可编辑
    if ("224023".equals(getCorpNo())) {
        // Only corp 224023 may type the amount directly. saveData skips recomputing OriAmount_ for
        // that corp, so the typed value is kept.
        col7.getEditor().setOnUpdate("onGridEdit()");
        col7.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite);
    }

    BooleanField col9 = new BooleanField(grid, "赠品", "IsFree_", 2);
    col9.getEditor().setOnUpdate("onGridEdit()");
    col9.setReadonly(status != 0);

    // For upHide users the price and amount columns get zero width, so they are still emitted but
    // not visible.
    if (upControl == TUserUPControl.upHide) {
        col4.setWidth(0);
        col5.setWidth(0);
        col6.setWidth(0);
        col7.setWidth(0);
    }
    // 套装分两头显示-套称材积多单价录单
    StringField col30 = new StringField(grid, "包装单位", "Unit1_", 3);
    // Package unit, package price and package amount columns appear only with multi-unit quoting
    // enabled. The package price is editable on drafts.
    col30.setAlign("center");
    DoubleField col31 = new DoubleField(grid, "包装单价", "BoxOriUP_", 5);
    col31.getEditor().setOnUpdate("onGridEdit()");
    col31.setReadonly(status != 0);
    DoubleField col32 = new DoubleField(grid, "包装金额", "BoxOriAmount_", 5);
    if (!salesSlip) {
        col30.setWidth(0);
        col31.setWidth(0);
        col32.setWidth(0);
    }

    // 促销包组
    AbstractField col15 = new StringField(grid, "促销包", "SPNo_", 6);

    // Promotion number, default bin, source sales number and line, and management number are
    // optional columns. They are registered with the column manager below.
    AbstractField col16 = new StringField(grid, "储位", "DefaultCW_", 6);

    AbstractField col17 = new StringField(grid, "销售单号", "BCNo_", 6).setReadonly(true);
    AbstractField col18 = new StringField(grid, "销售序", "BCIt_", 3).setReadonly(true);
    AbstractField col19 = new StringField(grid, "管理编号", "ManageNo_", 6).setReadonly(true);
    // 提成比例
    DoubleField col20 = null;
    // Corp 214001 gets a commission-rate column, editable on drafts by upReadWrite users. For
    // other corps col20 stays null.
    if ("214001".equals(getCorpNo())) {
        col20 = new DoubleField(grid, "提成比例", "SalesScale_", 3);
        col20.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite);// 仅读写权限的用户可编辑
    }
    // 查看
    OperaField opera = new OperaField(grid);
    // The view link opens the line editor for that line number.
    opera.setName("查看");
    opera.setWidth(3);
    opera.setField("opera");
    opera.setShortName("");
    opera.createUrl((record, url) -> {
        url.setSite("TFrmTranAG.modifyBody");
        url.putParam("tbNo", record.getString("TBNo_"));
        url.putParam("it", record.getString("It_"));
    });
    OperaField fdDelete = null;
    // The delete column exists only on drafts. deleteAlter posts the line's It_ to deleteBody
    // after confirmation.
    if (status == 0) { // 添加删除列
        fdDelete = new OperaField(grid);
        fdDelete.setWidth(3);
        fdDelete.setField("fdDelete");
        fdDelete.setValue("删除");
        fdDelete.setShortName("");
        fdDelete.createUrl((record, url) -> url.setSite(String.format("javascript:deleteAlter('TFrmTranAG.deleteBody',%s)", record.getInt("It_"))));
    }
    boolean isPartSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
    OperaField fdScan = null;
    // The scan column appears when the FrmPartSecurity menu is ordered. It opens the same scanning
    // script as the phone card's link.
    if (isPartSecurity) {
        fdScan = new OperaField(grid);
        fdScan.setShortName("").setValue("扫描");
        fdScan.createUrl((record, url) -> url.setSite("javascript:scanSecurityCode('TFrmTranAG.securityCode','%s','%s','%s','','%s','')", tbNo, record.getString("It_"), status, record.getString("PartCode_")));
    }
    // 是否启用仓别
    if (!cwctrl)
        col2.setWidth(0);
    // Toggles the remark sub-line of a record. The row id is built from the record number, so
    // record 3 toggles 'tr3_1'.
    OperaField opera2 = new OperaField(grid);
    opera2.setWidth(3);
    opera2.setField("opera2");
    opera2.setValue("备注");
    opera2.setName("备注");
    opera2.setShortName("");
    opera2.createUrl((record, url) -> {
        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
    });

    AbstractGridLine line1 = grid.getLine(1);
    StringField fdNull = new StringField(line1, "", "_blank");
    fdNull.createText((record, html) -> {
    });

    StringField col12 = new StringField(line1, "备注", "Remark_", 2);
    col12.setReadonly(status != 0);
    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

    // Columns the user may show or hide through the modify layout saved under "TFrmTranAG.modify".
    // col20 is null unless the corp-specific column was created.
    List<AbstractField> items = new ArrayList<>();
    items.add(col2);
    items.add(col2_1);
    items.add(col13);
    items.add(col14);
    items.add(col15);
    items.add(col16);
    items.add(col17);
    items.add(col18);
    items.add(col19);
    items.add(col20);
    // Hides each remark sub-line whose remark is empty.
    grid.setBeforeOutput(line -> {
        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
    });
    GridColumnsManager gcm = new GridColumnsManager(this, grid);
    // The last argument is true only for drafts, the only state whose grid is editable.
    gcm.loadFromMongo("TFrmTranAG.modify", items, status == 0);
}
// 表尾总计栏
UIFooter footer = jspPage.getFooter();
// The footer and toolbar are taken here because the totals, link and print sections are added to
// them.
UIToolbar toolbar = jspPage.getToolBar(this);
// 数据合计
if (dataOut.size() > 0) {
    // Totals appear only when the document has lines. initDataTotal also adds the settlement link
    // for drafts.
    UISheetLine section3 = new UISheetLine(toolbar);
    section3.setCaption("数据合计");
    initDataTotal(section3, dataOut, upControl);
}
// 操作
boolean isAllowBCToAG = NoAllowSalesBCToAG.isOn(this);
// When NoAllowSalesBCToAG is on, the BG and history import links and the add, quick-input and scan
// buttons are all suppressed. Import from sales documents stays available.
initLinkOpera(toolbar, dataOut, isAllowBCToAG);

// 导出XLS按钮
if (dataOut.size() > 0) {
    // The XLS export is PC-only and reuses the first download's service and export key.
    if (!getClient().isPhone()) {
        UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
        section2.addUrl().setName("导出XLS").setSite("TFrmTranAG.exportDetail")
            .putParam("tbNo", tbNo)
            .putParam("service", svr.service())
            .putParam("exportKey", svr.getExportKey());
    }
    UISheetUrl section3 = new UISheetUrl(toolbar);
    section3.setCaption("打印报表");
    // Print links go through sendPrint, which checks whether a draft may be printed.
    initPrintReport(section3, dataOut.head(), tbNo, new ExportFile(svr.service(), svr.getExportKey()));
}
// 按钮部分
if (status == 0) {
    // Add, quick input and scan buttons exist only on drafts and only when NoAllowSalesBCToAG is
    // off. Quick input is also PC-only and receives the customer code.
    if (!isAllowBCToAG)
        footer.addButton("增加", "TFrmTranAG.selectProduct");
    if (!isAllowBCToAG && !getClient().isPhone())
        footer.addButton("快录", String.format("javascript:showRapidInput('%s', 'AG')", cusCode));
    if (!isAllowBCToAG)
        footer.addButton("扫描", "TWebScanBarcode");
    
}

// The workflow line number, if any, comes from the request. The check action redirects here with
// it after a failed sign.
String flowIt = getRequest().getParameter("flowIt");

// 进行流程化
if(status == 2) {
    // Documents in signing (status 2) load the signature script. They also get the workflow
    // buttons, which post through acform to TFrmTranAG.check.
    jspPage.addCssFile("css/FrmMyWorkFlow.css");
    jspPage.addScriptFile("js/jSignature/jSignature.min.js"); // 签名
    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "TFrmTranAG.check");
}

// Refreshes the cart count and stores cwCode and cusCode. selectProduct, modifyBody and the import
// pages read these values afterwards.
updateBuffer(buff, dataOut); // 更新缓存

// A message left by a redirecting action is shown once and then cleared.
String msg = jspPage.getValue(buff, "msg");
if (!"".equals(msg)) {
    jspPage.setMessage(msg);
    buff.setValue("msg", "");
}
return jspPage;
		}
    }

    /**
     * AJAX save of the grid. The posted JSON's head overlays the stored head, and each posted line
     * must match a stored line by It_. Only the listed fields are copied, and amounts are
     * recomputed before TAppTranAG.modify saves. The ResultMessage is written straight to the
     * response, so the method returns null.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        // The page script sends the document as DataSet JSON in the "data" parameter, head plus
        // lines.
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            // The number comes from the posted head rather than the buffer. A blank number is
            // reported before any service call.
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            // Downloading first makes the stored document the base. Lines and fields not posted
            // keep their stored values.
            LocalService svr = new LocalService(this, TradeServices.TAppTranAG.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            // Posted head values overwrite the stored head, so edited head fields such as remark,
            // date or tax rate are saved.
            dataOut.head().copyValues(dataSet.head());

            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = dataOut.head().getString("Currency_");
            // The unit-price decimal places set for AG documents. Each posted unit price is
            // rounded to this before amounts are computed.
            int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.AG);
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            // 只取以下字段
            FieldDefs defs = new FieldDefs();
            // Only these fields of a posted line overwrite the stored line. Part code, description
            // and source links stay as downloaded.
            for (String code : Arrays.asList("It_", "Num_", "Num1_", "Discount_", "OriUP_", "OriAmount_", "Rate1_", "Remark_", "IsFree_", "BoxOriUP_", "RDCode_")) {
                defs.add(code);
            }
            dataSet.first();
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            while (dataSet.fetch()) {
                // Every posted line must exist in the stored document. One unknown It_ aborts the
                // whole save before anything is written.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Quantity and unit price must be numeric text. The offending value is echoed back
                // and nothing is saved.
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("Num_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("OriUP_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);

                // A posted bin is applied only when line-level bins are enabled and the post
                // contains CWCode_.
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }

                // 按原币小数位四舍五入
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                // OriUP_ has just been rounded to oriUPPoint decimals; with 2 places, 12.345
                // becomes 12.35. A zero pack rate is replaced by 1, which keeps later
                // package-count divisions finite.
                if (dataOut.getDouble("Rate1_") == 0)
                    dataOut.setValue("Rate1_", 1);

                // 提成比例
                dataOut.setValue("SalesScale_", dataSet.getDouble("SalesScale_"));

                // 计算赠品
                if (dataOut.getBoolean("IsFree_")) {
                    // A free line books its whole quantity as SpareNum_ and has zero amounts. A
                    // paid line resets SpareNum_ to 0.
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0);
                } else {
                    // 非赠品时赠品数量归零
                    dataOut.setValue("SpareNum_", 0);
                    // 计算非赠品单身金额
                    if (isOrderMenu) {
                        // With currency support the amount is rounded by the document currency's
                        // rules; otherwise roundTo(-2) keeps two decimals. For example, 3 × 0.3333
                        // = 0.9999 becomes 1.00. Corp 224023 keeps the amount typed in the grid.
                        if (!"224023".equals(getCorpNo()))
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                        // The package amount is Num1_ × BoxOriUP_ and is computed only with
                        // multi-unit quoting. For example, 2 packages at 60 give 120.
                        if (salesSlip)
                            dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                    } else {
                        if (!"224023".equals(getCorpNo()))
                            dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                        if (salesSlip)
                            dataOut.setValue("BoxOriAmount_", Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                    }
                }
            }

            // 保存资料
            ServiceSign svr1 = TradeServices.TAppTranAG.modify.callLocal(this, dataOut);
            // The result text reports success or the service's message. The response is written
            // either way.
            if (svr1.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else
                rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            // Stores the head warehouse so selectProduct offers stock from it. This runs whether
            // or not the save succeeded.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
        }

        return null;
    }

    // 删除单身
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        // Deletes the posted line numbers from the open document and saves it. Any part-security
        // links of each line are released first, and the outcome is written as a ResultMessage.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify");
             TranAGRecord obj = new TranAGRecord(this)) {
            // The number comes from the modify buffer or request. The "it" parameter may repeat,
            // one value for each line to delete.
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsAG = obj.open(tbNo);
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    // A line number not found in the document is skipped without a message.
                    if (dsAG.locate("It_", it)) {
                        // With security codes ordered, the codes on the line are released through
                        // changeSecurityIt before the line is deleted; a failure throws and
                        // nothing is saved.
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity"))
                            PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AG.name())).isOkElseThrow();
                        dsAG.delete();
                    }
                }
            }
            ResultMessage rm = new ResultMessage();
            // modify() saves the remaining lines. Its failure message replaces the success text,
            // and the result flag is set true in both cases.
            if (!obj.modify())
                rm.setMessage(obj.getMessage());
            else
                rm.setMessage("删除成功！");
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    // 修改页
    public IPage modifyBody() {
        // Edits one line through BuildModifyRecord. build() downloads the document with
        // TAppTranAG.download, calls the hooks below to lay out fields and script, then saves with
        // TAppTranAG.modify.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", "销售退货单");
        header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
        header.setPageTitle("修改销售退货单单身");

        // Options are read once here and captured by the anonymous class. Each hook therefore sees
        // the same settings for this request.
        ReportOptions report = new ReportOptions(this);
        // 包装单价显示权限
        TUserUPControl showInUP = report.getShowInUP();
        // 启用多单位报价
        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        // 允许输入件数
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        // 单身启用仓别
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        // 启用外币
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        // 原币单价小数位
        int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.AG);
        // The hooks run inside build(). initScript and initFields shape the page, beforePost
        // adjusts the data before saving, and initRight adds the help panel.
        return new BuildModifyRecord() {

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                // Values from the line being edited seed the script's pack rate, standard price,
                // status and decimal places, which it uses for live recalculation.
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/ord/ag/TFrmTranAG_modifyBody-3.js");
                jspPage.addScriptCode(html -> {
                    html.println("Application.Rate1_=%s;", headIn.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", headIn.getString("GoodUP_"));
                    html.println("page_main(%s);", headIn.getString("Status_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) throws CusNotFindException {
                // The customer code is read from the modify buffer, where modify's updateBuffer
                // put it. Opening this page without visiting modify first fails with
                // CusNotFindException.
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, TFrmTranAG.this.getUserCode(), "TFrmTranAG.modify")) {

                    ReportOptions report = new ReportOptions(jspPage.getForm());
                    // 单价是否显示
                    // 取客户信息档,客户等级提成比例明细档抓"对外单价是否显示"
                    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(jspPage.getForm(), CusInfoEntity.class);
                    // The customer's price level decides upControl, which then hides price fields
                    // or makes them read-only.
                    CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(buff.getString("cusCode"))
                            .orElseThrow(() -> new CusNotFindException(buff.getString("cusCode")))
                            .getOutUPLevel_(); // 取得客户的档位
                    TUserUPControl upControl = report.getUpControl(outUPLevel);

                    // With currency support, Point1_ carries the document currency's decimal
                    // places to the script; it is 0 when the currency record is missing.
                    if (isOrderMenu) {
                        // 原币小数位
                        new DoubleField(form, "原币小数位", "Point1_").setHidden(true);
                        int point1 = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class, record.getString("Currency_"))
                                .map(CurrencyHeadEntity::getPoint_)
                                .orElse(0);
                        form.current().setValue("Point1_", point1);
                    }

                    // Shows the description, followed by "，" and the specification when the
                    // specification is non-empty.
                    new StringField(form, "品名规格", "descSpec")
                            .createText((rs, html) -> {
                                String descSpec = rs.getString("Desc_");
                                String spec = rs.getString("Spec_");
                                if (!"".equals(spec))
                                    descSpec += "，" + spec;
                                html.println(descSpec);
                            }).setReadonly(true);

                    // 包装量
                    new StringField(form, "包装量", "Rate1_").setReadonly(true);
                    // Package count is editable only with package-count input enabled. Its oninput
                    // handler keeps quantity and package count in step through the pack rate.
                    new DoubleField(form, "件数", "Num1_").setOninput("Num1_oninput()").setOnclick("this.select()").setReadonly(!showNum1);
                    new DoubleField(form, "数量", "Num_").setAutofocus(true).setOninput("Num_oninput()").setOnclick("this.select()");

                    // Price fields follow the same upControl rules as the grid: hidden for upHide,
                    // with discount and unit price editable only for upReadWrite.
                    if (upControl != TUserUPControl.upHide) {
                        new DoubleField(form, "标准价", "GoodUP_").setReadonly(true);
                        new DoubleField(form, "折数", "Discount_").setFormat("0.##").setOninput("Discount_oninput()").setReadonly(upControl != TUserUPControl.upReadWrite);
                        new DoubleField(form, "销售价", "OriUP_").setOninput("OriUP_oninput()").setOnclick("this.select()").setReadonly(upControl != TUserUPControl.upReadWrite);
                        new DoubleField(form, "金额", "OriAmount_").setReadonly(true);
                    }

                    // With multi-unit quoting, the package unit, price and amount are shown. The
                    // package price is editable only when the wholesale-price setting is
                    // upReadWrite and hidden when it is upHide.
                    if (salesSlip) {
                        StringField fdUnit1 = new StringField(form, "包装单位", "Unit1_");
                        fdUnit1.setReadonly(true);
                        AbstractField fdBoxOriUP = new DoubleField(form, "包装单价", "BoxOriUP_").setOninput("BoxOriUP_oninput()").setOnclick("this.select()").setReadonly(showInUP != TUserUPControl.upReadWrite);
                        AbstractField fdBoxOriAmount = new DoubleField(form, "包装金额", "BoxOriAmount_").setReadonly(true);
                        if (showInUP == TUserUPControl.upHide) {
                            fdBoxOriUP.setHidden(true);
                            fdBoxOriAmount.setHidden(true);
                        }
                    }

                    // The bin field is read-only, opens a bin dialog filtered by this line's part
                    // code, and is hidden unless line-level bins are enabled.
                    new StringField(form, "仓别", "CWCode_").setReadonly(true)
                            .setDialog("showPartCodePartStockDialog", record.getString("PartCode_"))
                            .setHidden(!cwctrl);

                    new StringField(form, "备注", "Remark_");
                    // Ticking the free flag calls IsFree_onclick in the script. The spare and
                    // delivered quantities below are display-only.
                    new BooleanField(form, "赠品", "IsFree_").setOnclick("IsFree_onclick()");
                    new DoubleField(form, "赠品数量", "SpareNum_").setReadonly(true);
                    new DoubleField(form, "已出数量", "OutNum_").setReadonly(true);
                    new DoubleField(form, "已出赠品", "SpareOut_").setReadonly(true);
                    new StringField(form, "销售单号", "BCNo_").setReadonly(true);
                    new StringField(form, "销售序", "BCIt_").setReadonly(true);
                    new StringField(form, "促销包", "SPNo_").setReadonly(true);
                    // 指定帐套显示提成比例
                    if ("214001".equals(TFrmTranAG.this.getCorpNo()))
                        (new StringField(form, "提成比例", "SalesScale_"))
                                .setReadonly(upControl != TUserUPControl.upReadWrite);
                }
            }

            @Override
            public void beforePost(DataSet dataIn) {
                // 合计金额
                double tOriAmount = 0;
                // Before saving, the line amounts are summed into the head's Amount_. For example,
                // lines of 50 and 30 give 80.
                dataIn.first();
                while (dataIn.fetch()) {
                    tOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", tOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                // Adds the help panel registered for this page.
                PageHelp.get(toolbar, "TFrmTranAG.modifyBody");
            }
        }.build(jspPage, this, "TFrmTranAG", "TAppTranAG.download", "TAppTranAG.modify");
    }

    // 删除单身后返回修改页
    public IPage contentDeleteBody() throws ServiceExecuteException {
        // Deletes one line, given by "it", through the download and modify services. The outcome
        // goes into the buffer and the page redirects to modify.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 取得单据资料
            ServiceSign svr1 = TradeServices.TAppTranAG.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // A failed download is reported through the buffer, and the page redirects back to
            // modify without changes.
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAG.modify");
            }
            DataSet dataOut = svr1.dataOut();
            String it = getRequest().getParameter("it");
            // If the line number is not found, nothing is deleted but the document is still saved
            // as downloaded.
            if (dataOut.locate("It_", it)) {
                if (CusMenus.isOrderMenu(this, "FrmPartSecurity"))
                    PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AG.name())).isOkElseThrow();
                dataOut.delete();
            }
            ServiceSign svr2 = TradeServices.TAppTranAG.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranAG.modify");
    }

    /* ------------------------------------------------------------------------
     * 增加单头
     * ------------------------------------------------------------------------ */
    public IPage appendStep1() {
        // 默认出货仓
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.appendHead")) {
            // Stores the user's local default outbound warehouse for appendHead. It then points
            // the customer selector at appendHead, so a chosen customer starts a new document.
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        // The selector reads these keys: sales mode, title, the page to return to, and the action
        // that receives the chosen code.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            buff.setValue("selectTitle", "选择客户");
            buff.setValue("proirPage", "TFrmTranAG");
            buff.setValue("selectTarget", "TFrmTranAG.appendHead");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * Creates a new draft AG document for the customer chosen in SelectCusInfo. It fills head
     * defaults, calls TAppTranAG.append, and redirects to modify with the new number. On failure
     * it returns to the list with the message.
     */
    public IPage appendHead() throws CusNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG")) {
            // The chosen customer code and stored warehouse are resolved through the appendHead
            // buffer that appendStep1 and the selector filled.
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            // When no local warehouse is stored, the corp's DefaultCWCode is used. A
            // whitespace-only value counts as none.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            DataRow head = new DataRow();
            head.setValue("TB_", TBType.AG.name());
            head.setValue("WHCode_", whCode);
            head.setValue("CusCode_", cusCode);
            // The returning customer starts equal to the refund customer. modify lets the user
            // change it afterwards.
            head.setValue("RecCode_", cusCode);
            boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(this);
            CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
            // With SalesValueByCusInfo on, the salesman comes from the customer record; otherwise
            // the current user is the salesman. CostCorpNo_ then follows that salesman.
            if (salesValueByCusInfo)
                head.setValue("SalesCode_", entity.getSalesCode_());
            else
                head.setValue("SalesCode_", getUserCode());
            head.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(this, head.getString("SalesCode_")));
            head.setValue("PayType_", 1);
            // With currency support the customer's own currency is used; otherwise the default
            // currency. ExRate_ is that currency's newest rate, or 1.0 when the currency is not
            // found.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate"))
                head.setValue("Currency_", entity.getCurrency_());
            else
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            head.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, head.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
            head.setValue("Tax_", 0);
            head.setValue("TOriAmount_", 0);
            head.setValue("Amount_", 0);
            head.setValue("CashAmount_", 0);
            // The new document starts as a draft (0) with zero amounts, today's date and the
            // customer's tax rate.
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("Final_", false);
            head.setValue("TaxRate_", entity.getTaxRate_());
            // On success the page redirects to modify with the new number, and modify stores it in
            // the buffer. On failure the message goes to the list page's buffer.
            ServiceSign svr = TradeServices.TAppTranAG.append.callLocal(this, head);
            if (svr.isFail()) {
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAG");
            } else {
                String tbNo = svr.dataOut().head().getString("TBNo_");
                return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s", tbNo));
            }
        }
    }

    /**
     * Opens the shared product picker for this document. It reads the customer and bin from the
     * buffer that modify filled. Chosen products come back through appendBody.
     */
    public IPage selectProduct() throws TBNotSupportException, CusNotFindException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAG.selectProduct");
        // Reads the owner page's buffer directly through its Redis key, without opening a
        // MemoryBuffer.
        RedisRecord buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        String cusCode = buff.getString("cusCode");
        // Without a customer code the picker cannot price products. The user is sent back to the
        // list with a message to reopen the document.
        if (Utils.isEmpty(cusCode)) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG")) {
                buff2.setValue("msg", "客户代码为空，请您重新进入单据进行商品添加");
                return new RedirectPage(this, "TFrmTranAG");
            }
        }

        // 根据客户价格等级决定是否显示单价
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
        // When the customer's price level gives upHide, the picker hides prices as well.
        if (new ReportOptions(this).getUpControl(outUPLevel) == TUserUPControl.upHide) {
            gather.setShowPrice(false);
        }

        // Passes the customer and the bin last stored by updateBuffer or saveData, so the picker
        // queries that customer and stock location.
        return gather.exec("CusCode_", cusCode, "CWCode_", buff.getString("cwCode"));
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // Adds the picked items to the document in the modify buffer. For each item it looks up
        // the product, merges or appends a line, prices it, and computes package count and
        // amounts. Any price message cancels the save. Results go to the ShoppingHandle, and any
        // exception becomes its message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify");
             TranAGRecord obj = new TranAGRecord(this)) {
            String tbNo = buff.getString("tbNo");
            DataSet dsAG = obj.open(tbNo);
            DataRow headAG = dsAG.head();
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = headAG.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            StringBuilder msg = new StringBuilder();

            boolean cusGrade = CusQuotationGrade.isOn(this);
            int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.AG);
            String cusCode = headAG.getString("CusCode_");
            // Prices are looked up for the customer and for its common customer, which falls back
            // to the customer itself when blank.
            String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            // Every part code is registered with the price helper before the loop, so the lookups
            // inside it can use the prepared data.
            items.forEach(item1 -> price.prepare(item1.getPartCode()));
            // 是否含单开多单位报价选项
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            for (var item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();
                // Each item is looked up through SelectProduct for AG and this customer. A failure
                // stops the whole add, and nothing is saved.
                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                        DataRow.of("TB_", TBType.AG.name(), "CusCode_", cusCode, "Code_", partCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                boolean spareStatus = item.isSpare();
                DataSet data = svr.dataOut();
                double rate1 = data.getDouble("Rate1_");
                // Products sold by the box have their picked count converted to units. For
                // example, 2 boxes at a rate of 12 give 24.
                if (data.getBoolean("BoxSales_")) {
                    num = num * rate1;
                }

                // A line with the same part, the same free flag and no promotion number is reused
                // and its quantity increased. For a free line SpareNum_ follows the new Num_;
                // otherwise it is 0.
                if (dsAG.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "")) {
                    dsAG.setValue("Num_", dsAG.getDouble("Num_") + num);
                    dsAG.setValue("SpareNum_", spareStatus ? dsAG.getDouble("Num_") : 0d);
                } else {
                    dsAG.append();
                    // New lines copy the product data, with the product's Code_ stored as the
                    // line's PartCode_.
                    dsAG.copyRecord(data.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Discount_",
                                    "OriUP_", "UPControl_", "Remark_", "SPNo_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Discount_",
                                    "OriUP_", "UPControl_", "Remark_", "SPNo_"});

                    // For a foreign document currency only currency prices count: the customer's
                    // own, then the common customer's. With no price the item is skipped with a
                    // message, and the message cancels the save at the end.
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        double oriUP = price.of(partCode)
                                .orGetCCPrice(currency, num)
                                .orGetCommonCCPrice(currency, num)
                                .get();
                        if (oriUP == 0D) {
                            msg.append(String.format("商品 %s(%s) 没有当前客户对应币别 %s 的报价单，无法添加！<br/>",
                                    data.getString("Desc_") + "," + data.getString("Spec_"), partCode, currency));
                            continue;
                        }
                        dsAG.setValue("GoodUP_", oriUP);
                        dsAG.setValue("OriUP_", oriUP);
                        dsAG.setValue("Discount_", 1);
                        // The package price falls back to unit price times pack rate. For example,
                        // 5 × 12 = 60.
                        dsAG.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCCPrice(currency, num, dsAG.getString("Unit1_"))
                                .orGetCommonCCPrice(currency, num, dsAG.getString("Unit1_"))
                                .orElse(oriUP * dsAG.getDouble("Rate1_")));
                    } else {
                        // In the default currency the unit price is looked up in order: the
                        // customer's price for this quantity, the common customer's, the last
                        // price, the base price, and finally the product's own OriUP_.
                        dsAG.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCCPrice(num, dsAG.getString("Unit1_"))
                                .orGetCommonCCPrice(num, dsAG.getString("Unit1_"))
                                .orElse(dsAG.getDouble("OriUP_") * dsAG.getDouble("Rate1_")));
                        dsAG.setValue("GoodUP_", price.of(partCode).getGoodPrice());
                        dsAG.setValue("OriUP_", price.of(partCode).orGetCCPrice(num)
                                .orGetCommonCCPrice(num)
                                .orGetLastPrice()
                                .orGetBasePrice()
                                .orElse(dsAG.getDouble("OriUP_")));
                        // A price carried by the picked item overrides the list price, unless
                        // customer quotation grades are on.
                        if (item.getOriup() > 0 && !cusGrade) {
                            dsAG.setValue("OriUP_", item.getOriup());
                        }
                        dsAG.setValue("OriUP_", Utils.roundTo(dsAG.getDouble("OriUP_"), -oriUPPoint));
                    }

                    // Discount is unit price over standard price with up to two decimals; for
                    // example, 8 / 10 gives 0.8. It is 1 when either price is zero.
                    if (dsAG.getDouble("OriUP_") == 0D || dsAG.getDouble("GoodUP_") == 0D) {
                        dsAG.setValue("Discount_", 1);
                    } else {
                        dsAG.setValue("Discount_",
                                Utils.formatFloat("0.##", dsAG.getDouble("OriUP_") / dsAG.getDouble("GoodUP_")));
                    }
                    // The line number is the row's position in the dataset, so a line appended as
                    // the fifth row gets It_ 5.
                    dsAG.setValue("It_", dsAG.recNo());
                    dsAG.setValue("Num_", num);
                    dsAG.setValue("SpareNum_", spareStatus ? dsAG.getDouble("Num_") : 0d);
                    dsAG.setValue("IsFree_", dsAG.getDouble("SpareNum_") > 0);
                    // With line-level bins the product's bin is used; otherwise the head
                    // warehouse.
                    if (cwctrl) {
                        dsAG.setValue("CWCode_", data.getString("CWCode_"));
                    } else {
                        dsAG.setValue("CWCode_", headAG.getString("WHCode_"));
                    }
                    dsAG.setValue("Remark_", "");
                    dsAG.setValue("Final_", false);
                }

                // A remark typed in the picker replaces the line remark, including on merged
                // lines.
                if (!Utils.isEmpty(item.getRemark())) {
                    dsAG.setValue("Remark_", item.getRemark());
                }

                // A zero pack rate becomes 1. Package count is then quantity over rate, for
                // example 24 / 12 = 2, and this applies to merged lines too.
                if (dsAG.getDouble("Rate1_") == 0) {
                    dsAG.setValue("Rate1_", 1);
                }
                dsAG.setValue("Num1_", dsAG.getDouble("Num_") / dsAG.getDouble("Rate1_"));

                // With currency support the amount is rounded by the document currency. Otherwise
                // it is the plain product; for example, 24 × 1.5 = 36.
                if (isOrderMenu) {
                    dsAG.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAG.getDouble("OriUP_") * dsAG.getDouble("Num_")));
                    if (salesSlip) {
                        dsAG.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAG.getDouble("BoxOriUP_") * dsAG.getDouble("Num1_")));
                    }
                } else {
                    dsAG.setValue("OriAmount_", dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_"));

                    if (salesSlip) {
                        dsAG.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAG.getDouble("BoxOriUP_") * dsAG.getDouble("Num1_")));
                    }
                }
            }

            // Any line that lacked a currency price stops the save. The collected message lists
            // every such product.
            if (!"".equals(msg.toString())) {
                sh.addMessage(msg.toString());
                return;
            }

            // modify() saves the document. Only after that do the handle result, the line count
            // and the shared cart counter get updated.
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }
            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            sh.setNum(dsAG.size());
            Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNo, dsAG.size());
        } catch (Exception e) {
            // Any exception from the block above is reported on the handle instead of being thrown
            // to the picker.
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Lists customer return documents (BG) of this AG's customer. Each row's 明细 link opens
     * searchCusBGDetail, from which lines can be copied.
     */
    public IPage searchCusBG() throws DataValidateException, CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranAG.class.getSimpleName(), "销售退货单");
        header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
        header.setPageTitle("从客户退货单添加明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询客户退货单数据，点击明细进行添加");

        // The search uses its own buffer; the AG number comes from the modify buffer.
        try (MemoryBuffer buffBG = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.searchCusBG");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            try (TranAGRecord obj = new TranAGRecord(this)) {
                // 获取修改销售退货单信息
                String tbNoAG = buffModify.getString("tbNo");
                // stopRun throws DataValidateException when the condition holds, here when no AG
                // number is buffered.
                DataValidateException.stopRun("找不到您的销售退货单号，请确认是否存在！", "".equals(tbNoAG));
                DataSet dsAG = obj.open(tbNoAG);
                DataRow headAG = dsAG.head();
                String cusCode = headAG.getString("CusCode_");
                ReportOptions report = new ReportOptions(this);
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                // The customer's price level decides whether the amount column is hidden.
                CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
                TUserUPControl upControl = report.getUpControl(outUPLevel);

                // 搜索条件，模板标识与其他页面区分
                VuiForm search = new VuiForm(jspPage.getContent());
                // strict(false) lets the form use fields outside its template. The template id
                // keeps this form's saved layout apart from the other search forms.
                search.action("TFrmTranAG.searchCusBG").buffer(buffBG).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_searchCusBG_search");
                // 退货单号
                SsrFormStyleDefault defaultStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(defaultStyle.getString("退货单号", "TBNo_")));
                // Defaults: numbers matching "BG*" and dates from the first of this month to
                // today. readAll below replaces them with submitted values.
                search.dataRow().setValue("TBNo_", "BG*");
                // 退货日期
                search.addBlock(defaultStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}")
                        .placeholder("yyyy-MM-dd").required(true));
                search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof()).setValue("TBDate_To", new FastDate());

                // 获取页面请求的参数
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // 获取数据
                DataRow headIn = DataRow.of("CusCode_", cusCode);
                // The customer code is set first, then overlaid with the search row, which adds
                // the number and date filters.
                headIn.copyValues(search.dataRow());
                ServiceSign svr = TradeServices.TAppTranA2H.Search_CusBG.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dsBG = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dsBG);
                ItField it = new ItField(grid);
                DateField col1 = new DateField(grid, "退货日期", "TBDate_");
                col1.setWidth(3);
                // Each return number links through TBLinkField, and the operation column opens the
                // detail page with that number.
                TBLinkField col2 = new TBLinkField(grid, "退货单号", "TBNo_");
                col2.setAlign("center");
                DoubleField col3 = new DoubleField(grid, "总金额", "TOriAmount_", 3);
                // Amounts are hidden from upHide users by giving the column zero width.
                if (upControl == TUserUPControl.upHide)
                    col3.setWidth(0);
                UserField col4 = new UserField(grid, "制单人员", "AppUser_", "AppName");
                StringField col5 = new StringField(grid, "制单时间", "AppDate_", 4);
                col5.setAlign("center");
                StringField col6 = new StringField(grid, "备注", "Remark_", 6);
                OperaField opera = new OperaField(grid);
                opera.setValue("明细");
                opera.setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite(TFrmTranAG.class.getSimpleName() + ".searchCusBGDetail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                // On phones the columns are regrouped into one header line and several table lines
                // for each record.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                    grid.addLine().addItem(col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
            }
            return jspPage;
        }
    }

    // 查询客户退货单的表头和表体
    public IPage searchCusBGDetail() throws DataValidateException, CusNotFindException {
        // Shows the lines of one customer return document, given by "tbNo". Its footer button
        // hands the number to the shopping script, which copies the lines into the current AG.
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", "销售退货单");
        header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            try (TranAGRecord obj = new TranAGRecord(this)) {
                // 获取TranAG的缓存单号
                var tbNoAG = buff.getString("tbNo");
                // The AG number must be in the modify buffer; the customer return number comes
                // from the request.
                DataValidateException.stopRun("销售退货单号未找到，请确认是否存在！", "".equals(tbNoAG));
                var dsAG = obj.open(tbNoAG);
                var headAG = dsAG.head();
                var cusCode = headAG.getString("CusCode_");
                var report = new ReportOptions(this);
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                // The customer's price level decides whether price and amount columns are hidden.
                var outUPLevel = cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
                TUserUPControl upControl = report.getUpControl(outUPLevel);

                // 客户退货单号
                var tbNoBG = getRequest().getParameter("tbNo");
                DataValidateException.stopRun("客户退货单号未找到，请确认是否存在！", "".equals(tbNoBG));

                header.addLeftMenu("TFrmTranAG.searchCusBG", "从客户退货单添加明细");
                header.setPageTitle("退货明细");
                var footer = jspPage.getFooter();
                // The script gets a JSON object with double quotes turned into single quotes and
                // "%" escaped as "%25", so it survives inside a javascript: link. For example,
                // {"tbNo":"X"} becomes {'tbNo':'X'}.
                var params = new HashMap<String, String>();
                params.put("fromTB", TBType.BG.name());
                params.put("toTB", TBType.AG.name());
                params.put("tbNo", tbNoBG);
                var json = new Gson().toJson(params);
                json = json.replaceAll("\"", "\'");
                json = json.replace("%", "%25");
                footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(%s)", json));
                var toolbar = jspPage.getToolBar(this);
                var section1 = new UISheetHelp(toolbar);
                section1.addLine(String.format("依照客户【%s】退货单退货", headAG.getString("CusName_")));
                section1.addLine(String.format("订单【%s】退货明细。", tbNoBG));
                // Downloads the return lines for this number, limited to this customer.
                var svr = TradeServices.TAppTranA2H.Download_BGDetails.callLocal(this, DataRow.of("TBNo_", tbNoBG, "CusCode_", cusCode));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                var dsBG = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dsBG);
                var it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                var col1 = new TBLinkField(grid, "退货单号", "TBNo_"); // 退货单号
                col1.setAlign("center");
                var col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                var col3 = new DoubleField(grid, "数量", "Num_");
                var col4 = new DoubleField(grid, "赠品数量", "SpareNum_");
                var col5 = new DoubleField(grid, "单价", "OriUP_");
                var col6 = new DoubleField(grid, "金额", "OriAmount_");
                var col7 = new StringField(grid, "单位", "Unit_", 2);
                col7.setAlign("center");
                if (upControl == TUserUPControl.upHide) {
                    col5.setWidth(0);
                    col6.setWidth(0);
                }
                // On phones each record is laid out as a header line plus table lines.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col7, col6).setTable(true);
                }
            }
        }
        return jspPage;
    }

    // 将客户退货单明细复制到销售退货单
    public void copyCusBGToAG() throws IOException, WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        // Copies lines of the customer return document "tbNo" into the AG document in the modify
        // buffer. It prices each line, computes amounts, and saves. The JSON reply carries "msg",
        // plus "num" and "menu" on success.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            try (TranAGRecord obj = new TranAGRecord(this)) {
                var map = new HashMap<String, Object>();

                // 拿到TranAG的缓存单号
                var tbNoAG = buff.getString("tbNo");
                // A blank AG number in the buffer stops the copy before the document is opened.
                if (tbNoAG.trim().isEmpty()) {
                    map.put("msg", "缓存出错，找不到您的销售退货单号,无法复制客户退货单！");
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                var dsAG = obj.open(tbNoAG);
                var headAG = dsAG.head();
                var cusCode = headAG.getString("CusCode_");

                boolean cwctrl = EnableTranDetailCW.isOn(this);
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                var currency = headAG.getString("Currency_");
                // 本币
                var defCurrency = currencyRate.getDefaultCurrency(this);
                

                // 客户退货单号
                var tbNoBG = getRequest().getParameter("tbNo");
                // A missing or blank return number is reported before the service call.
                if (tbNoBG == null || tbNoBG.trim().isEmpty()) {
                    map.put("msg", "找不到客户退货单号，请确认单号是否存在！");
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                
                // The service returns the importable lines, with any price or part problems in the
                // head as text.
                var svr = TradeServices.TAppTranAG.Search_ImportFromCusBG.callLocal(this, DataRow.of("TBNo_", tbNoBG, "CusCode_", cusCode));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                var dsBG = svr.dataOut();
                var headBG = dsBG.head();
                var oriUPError = headBG.getString("OriUPError");// 单价异常的提示语
                var partError = headBG.getString("PartError");// 商品异常的提示语
                // Price errors are checked before part errors. Either one aborts with its text,
                // with each CRLF turned into <br/> for display.
                if (!oriUPError.trim().isEmpty()) {
                    map.put("msg", oriUPError.replaceAll("\r\n", "<br/>"));
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                } else if (!partError.trim().isEmpty()) {
                    map.put("msg", partError.replaceAll("\r\n", "<br/>"));
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                // 遍历BG退货单Grid,将数据拷贝到AG退货单Grid
                String[] sourceFiles = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "OriUP_",
                    "BGOriUP_", "GoodUP_", "Discount_", "UPControl_", "CusBGNo_", "CusBGIt_", "Unit1_", "Rate1_", "Remark_", "BCNo_",
                    "BCIt_"};
                // The two arrays pair up by position, so BGOriUP_ lands in CostUP_ and every other
                // field keeps its name.
                String[] targetFiles = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "OriUP_",
                    "CostUP_", "GoodUP_", "Discount_", "UPControl_", "CusBGNo_", "CusBGIt_", "Unit1_", "Rate1_", "Remark_", "BCNo_",
                    "BCIt_"};
                // 获取上级客户代码   
                String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
                // Prices come from the customer and its common customer, which is the customer
                // itself when blank.
                if (Utils.isEmpty(commonCusCode)) {
                     commonCusCode = cusCode;
                }
               
                var price = new GetCusProductPrice(this, cusCode, commonCusCode);
                dsBG.forEach(row1 -> price.prepare(row1.getString("PartCode_")));

                // Duplicate notices and missing-price notices are kept apart. Either one aborts
                // the save after the loop.
                var strBuff = new StringBuilder(); // 已经存在的提示消息
                var msg = new StringBuilder(); // 无法添加的提示消息
                dsBG.first();
                // 销售开单按本位币或外币显示金额（后台为双币赋值）
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

                while (dsBG.fetch()) {
                    String desc = dsBG.getString("Desc_");
                    if (!dsBG.getString("Spec_").trim().isEmpty()) {
                        desc += "," + dsBG.getString("Spec_");
                    }

                    // 判断客户退货单是否已添加到商城退货车
                    if (dsAG.locate("PartCode_;CusBGNo_;CusBGIt_",
                            dsBG.getString("PartCode_"), dsBG.getString("CusBGNo_"), dsBG.getString("CusBGIt_"))) {
                        // A line is a duplicate when part, return number and return line all match
                        // an existing AG line. It is reported and not added.
                        strBuff.append(String.format("%s 已存在列表中，无需重复添加！<br>", desc));
                        continue;
                    }

                    dsAG.append();
                    // The copied line gets its fields through the paired arrays before pricing.
                    dsAG.copyRecord(dsBG.current(), sourceFiles, targetFiles);

                    // 换算单价（销售订单开启价格换算） 并且客户币种不等于本币 修改单价取价规则
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        // For a foreign document currency the price comes from the customer's or
                        // common customer's currency price list. A zero price stops the save with
                        // a message naming the product, customer and currency.
                        var oriUP = price.of(dsBG.getString("PartCode_"))
                                            .orGetCCPrice(currency, dsAG.getDouble("Num_"))
                                            .orGetCommonCCPrice(currency, dsAG.getDouble("Num_")) 
                                            .get();
                        if (oriUP == 0) {
                            msg.append(String.format("商品%s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！<br/>", desc, dsBG.getString("PartCode_"),
                                    cusCode, currency));
                            continue;
                        }
                        // With a currency price, standard and unit price are both set to it and
                        // the discount becomes 1.
                        dsAG.setValue("GoodUP_", oriUP);
                        dsAG.setValue("OriUP_", oriUP); 
                        dsAG.setValue("Discount_", 1);
                        //明细录入箱单价（单价 * 单箱数量）
                        dsAG.setValue("BoxOriUP_", price.of(dsAG.getString("PartCode_"))
                                                        .orGetCCPrice(currency, dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))                                                               
                                                        .orGetCommonCCPrice(currency, dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))        
                                                        .orElse(oriUP * dsAG.getDouble("Rate1_")));
                    } else {
                        //明细录入箱单价（单价 * 单箱数量）
                        dsAG.setValue("BoxOriUP_", price.of(dsAG.getString("PartCode_"))
                                                        .orGetCCPrice(dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))                                                               
                                                        .orGetCommonCCPrice(dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))     

                                                        .orElse(dsAG.getDouble("OriUP_") * dsAG.getDouble("Rate1_"))); // 本币赋值明细录入箱单价
                    }
                    // Line number, pack rate and package count follow the same rules as
                    // appendBody: It_ is the row position, and a zero rate becomes 1 before
                    // dividing.
                    dsAG.setValue("It_", dsAG.recNo());
                    if (dsAG.getDouble("Rate1_") == 0.00) {
                        dsAG.setValue("Rate1_", 1);
                    }
                    // 箱数根据数量和单箱数量换算
                    dsAG.setValue("Num1_", dsAG.getDouble("Num_") / dsAG.getDouble("Rate1_"));
                    // A line with a positive spare quantity is marked free and gets zero amounts.
                    dsAG.setValue("IsFree_", dsAG.getDouble("SpareNum_") > 0);

                    // 非赠品
                    if (!dsAG.getBoolean("IsFree_")) {
                        // 销售单按本位币或外币显示金额（后台为双币赋值）
                        if (isOrderMenu) {
                            //重算金额（根据系统配置）
                            dsAG.setValue("OriAmount_",
                                    currencyRate.formatAmount(this, currency, dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_")));
                            // 销售开单按本位币或外币显示金额（后台为双币赋值）
                            if (salesSlip) {
                                // With currency support the amounts are rounded by the document
                                // currency. The package amount multiplies the return line's Num1_
                                // by the AG line's package price.
                                dsAG.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsBG.getDouble("Num1_") * dsAG.getDouble("BoxOriUP_")));
                            }
                        } else {
                            dsAG.setValue("OriAmount_", dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_"));
                            // 销售开单按本位币或外币显示金额（后台为双币赋值）
                            if (salesSlip) {
                                dsAG.setValue("BoxOriAmount_", dsBG.getDouble("Num1_") * dsAG.getDouble("BoxOriUP_"));
                            }
                        }
                    } else {
                        dsAG.setValue("OriAmount_", 0);
                        dsAG.setValue("BoxOriAmount_", 0);
                    }
                    // New lines are not final. With line-level bins the bin comes from the return
                    // line; otherwise the head warehouse is used.
                    dsAG.setValue("Final_", false);
                    if (cwctrl) {
                        dsAG.setValue("CWCode_", dsBG.getString("CWCode_"));
                    } else {
                        dsAG.setValue("CWCode_", headAG.getString("WHCode_"));
                    }
                }

                // 客户退货单号
                headAG.setValue("CusBGNo_", dsBG.getString("CusBGNo_"));
                // Missing-price messages are checked first, then duplicates, then the save. Any of
                // them ends the call with a JSON message.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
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

                // 更新云端购物车
                Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNoAG, dsAG.size());
                // 返回结果
                map.put("msg", "添加成功！");
                // The line count and rebuilt menu let the calling page update its cart badge and
                // menus without reloading.
                map.put("num", dsAG.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
        }

    }

    // 浏览本客户历史销售退货
    public IPage searchCusAG() throws CusNotFindException {
        // Lists earlier AG documents for the customer resolved through this page's buffer. Each 明细
        // link passes the number and customer to searchCusAGDetail.
        UICustomPage jspPage = new UICustomPage(this);
        //显示左侧的面板
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", "销售退货单");
        header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
        header.setPageTitle("从历史退货单");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.searchCusAG")) {
            jspPage.addScriptCode((html) -> html.print("clearNearHidden();trPosition();"));
            // The customer code comes from the "cusCode" parameter that initLinkOpera's link
            // sends, or from the buffer.
            String cusCode = jspPage.getValue(buff, "cusCode");

            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
            // The customer's price level decides whether the amount column is hidden.
            TUserUPControl upControl = report.getUpControl(outUPLevel);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranAG.searchCusAG").buffer(buff).dataRow(new DataRow()).strict(false);
            // On phones the creator filter starts hidden; on PC it is shown by choice. Each device
            // type gets its own template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchCusAG_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchCusAG_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("退货单号", "TBNo_"), "MaxRecord_"));
            // Defaults: numbers matching "AG*", at most 500 rows, and dates from the first of this
            // month to today.
            search.dataRow().setValue("TBNo_", "AG*");
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getCodeName("客户名称", "CusCode_", new String[]{DialogConfig.showCusDialog()})
                    .placeholder("请点击选择收款客户"));
            search.addBlock(formStyle.getCodeName("制单人员", "AppUser_", new String[]{DialogConfig.showUserDialog()})
                    .placeholder("请点击选择制单人员"))
                    .display(display);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The search row is sent to the service as it stands, including any customer chosen in
            // the form.
            ServiceSign svr = TradeServices.TAppTranAG.Search_CusAG.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "退货单号", "TBNo_");
            col1.setAlign("center");
            DateField col2 = new DateField(grid, "退货日期", "TBDate_");
            // Customer names link to CusInfo, with this page as the return target.
            CusField col3 = new CusField(grid, "客户名称", "CusCode_", "CusName_");
            col3.setShortName("退款客户");
            col3.setAlign("center");
            col3.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                url.putParam("url", this.getClass().getSimpleName() + ".searchCusAG");
            });
            UserField col4 = new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
            DoubleField col5 = new DoubleField(grid, "金额", "TOriAmount_");
            if (upControl == TUserUPControl.upHide) {
                col5.setWidth(0);
            }
            StringField col7 = new StringField(grid, "币别", "Currency_", 3);
            col7.setAlign("center");
            DoubleField col8 = new DoubleField(grid, "汇率", "ExRate_");
            OperaField opera = new OperaField(grid);
            opera.setValue("明细");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranAG.searchCusAGDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("cusCode", cusCode);
            });

            // Phones also get pay type, returning customer, profit and print count, grouped into
            // table lines.
            if (getClient().isPhone()) {
                RadioField col9 = new RadioField(grid, "收款类别", "PayType_", 2);
                col9.add(new String[]{"现金", "月结", "代收"});
                CusField col10 = new CusField(grid, "退货客户", "RecCode_", "RecName_");
                col10.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("RecCode_"));
                    url.putParam("url", this.getClass().getSimpleName() + ".searchCusAG");
                });
                DoubleField col11 = new DoubleField(grid, "毛利", "Profit_");
                DoubleField col12 = new DoubleField(grid, "打印次数", "PrintTimes_");

                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col9).setTable(true);
                grid.addLine().addItem(col3, col10).setTable(true);
                grid.addLine().addItem(col5, col11).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
            }
        }
        return jspPage;
    }

    // 销售退货单 - 明细
    public IPage searchCusAGDetail() throws DataValidateException, CusNotFindException {
        // Shows the lines of one earlier AG document. Its footer button hands the number to the
        // shopping script, which copies the lines into the current AG.
        UICustomPage jspPage = new UICustomPage(this);
        //显示左侧的面板
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", "销售退货单");
        header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
        header.addLeftMenu("TFrmTranAG.searchCusAG", "从历史退货单");
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.searchCusAGDetail")) {

            // The number comes through this page's buffer from the 明细 link; a blank number throws
            // DataValidateException.
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("找不到历史退货单号，请确认单号是否存在！", "".equals(tbNo));
            header.setPageTitle(String.format("退货单【%s】明细", tbNo));

            String cusCode = jspPage.getValue(buff, "cusCode");
            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
            // The customer's price level decides whether price and amount columns are hidden.
            TUserUPControl upControl = report.getUpControl(outUPLevel);

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(String.format("历史退货单【%s】明细。", tbNo));

            /*
             * 针对原有的javascript功能，进行json格式，处理tbNo，防止单引号
             */
            final Map<String, String> params = new HashMap<>();
            // Both source and target types are AG, because the lines come from one AG document
            // into another. The JSON quotes are swapped to single quotes for the javascript: link.
            params.put("fromTB", TBType.AG.name());
            params.put("toTB", TBType.AG.name());
            params.put("tbNo", tbNo);
            Gson gson = new Gson();
            String json = gson.toJson(params);
            json = json.replaceAll("\"", "'");
            footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(%s)",
                    json));

            // Downloads the detail lines of the earlier document.
            ServiceSign svr = TradeServices.TAppTranAG.Download_AGDetail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dsAG = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dsAG);
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "数量 ", "Num_");
            DoubleField col3 = new DoubleField(grid, "赠品数量 ", "SpareNum_");
            DoubleField col4 = new DoubleField(grid, "单价 ", "OriUP_");
            DoubleField col5 = new DoubleField(grid, "金额 ", "OriAmount_");
            StringField col6 = new StringField(grid, "单位 ", "Unit_", 2);
            col6.setAlign("center");

            if (upControl == TUserUPControl.upHide) {
                col4.setWidth(0);
                col5.setWidth(0);
            }

            StringField col7 = new StringField(grid, "客户料号 ", "CusPart_", 4);
            col7.setAlign("center");
            StringField col8 = new StringField(grid, "商品编码 ", "PartCode_", 4);
            col8.setAlign("center");
            OperaField opera = new OperaField(grid);

            // The 展开 (expand) link calls displaySwitch with the record number to show that
            // record's remark in the expander.
            opera.createText((record, html) -> {
                int recNo = record.dataSet().recNo();
                html.print(String.format("<a href = \"javascript:displaySwitch(%s)\">展开</a>", recNo));
            });

            StringField col9 = new StringField(grid.getExpender(), "备注 ", "Remark_", 6);

            // Phones get one header line and table lines for each record.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col6, col5).setTable(true);
                grid.addLine().addItem(col3, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
        }

        return jspPage;
    }

    // 导入销售单查询面板的插件扩展点
    public interface TFrmTranAG_searchBCToAGImpl extends PluginsImpl {
        /**
         * Each plugin receives the search form after the built-in blocks and before readAll, so
         * any block it adds is read from the request like the others.
         */
        void searchBCToAG_attachSearch(VuiForm p0);
    }

    // 修改销售退货单，复制客户退货单内容
    public void copyCusAGToAG() throws IOException, WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        // 该方法只用来处理编辑的TFrmTranAG，不能用于新建
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            // Copies the lines of the AG document "tbNo" into the AG document in the modify
            // buffer. CopyFromCusAG supplies the lines using the head warehouse, and each line is
            // priced like copyCusBGToAG before saving. The JSON reply carries "msg", plus "num"
            // and "menu" on success.
            try (TranAGRecord obj = new TranAGRecord(this)) {
                Map<String, Object> map = new HashMap<>();
                String tbNoAG = buff.getString("tbNo");
                // A blank number in the modify buffer ends the call before the document is opened.
                if (tbNoAG.trim().isEmpty()) {
                    map.put("msg", "缓存出错，找不到您的销售退货单号,无法复制客户退货单！");
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                DataSet dsAG = obj.open(tbNoAG);

                DataRow headAG = dsAG.head();
                String cusCode = headAG.getString("CusCode_");
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwctrl = EnableTranDetailCW.isOn(this);

                String currency = headAG.getString("Currency_");
                String defCurrency = currencyRate.getDefaultCurrency(this);
                String tbNoCusAG = getRequest().getParameter("tbNo");
                if (tbNoCusAG == null || tbNoCusAG.trim().isEmpty()) {
                    map.put("msg", "找不到客户退货单号，请确认单号是否存在！");
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // The service receives the source number, this customer and the head warehouse,
                // and returns the lines to copy.
                ServiceSign svr = TradeServices.TAppTranAG.CopyFromCusAG.callLocal(this,
                        DataRow.of("TBNo_", tbNoCusAG, "CusCode_", cusCode, "CWCode_", headAG.getString("WHCode_")));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                DataSet dsCusAG = svr.dataOut();
                // The arrays pair by position. Code_ in the source becomes PartCode_, and every
                // other field keeps its name.
                String[] sourceFiles = new String[]{"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Num1_", "Num_", "SpareNum_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "CurStock_"};
                String[] targetFiles = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Num1_", "Num_", "SpareNum_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "CurStock_"};
                // Prices come from the customer and its common customer, which is the customer
                // itself when blank.
                String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
                if (Utils.isEmpty(commonCusCode)) {
                    commonCusCode = cusCode;
                }

                GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                dsCusAG.forEach(row -> price.prepare(row.getString("PartCode_")));

                StringBuilder msg = new StringBuilder();
                StringBuilder strBuff = new StringBuilder();
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

                while (dsCusAG.fetch()) {
                    String desc = dsCusAG.getString("Desc_");
                    String spec = dsCusAG.getString("Spec_");
                    if (!(spec.trim().isEmpty())) {
                        desc = desc + "," + spec;
                    }
                    // Here a line counts as a duplicate when its part code alone is already in the
                    // AG document, regardless of source or free flag.
                    if (dsAG.locate("PartCode_", dsCusAG.getString("PartCode_"))) {
                        strBuff.append(String.format("%s 已存在列表中，无需重复添加！<br>", desc));
                        continue;
                    }
                    dsAG.append();
                    dsAG.copyRecord(dsCusAG.current(), sourceFiles, targetFiles);

                    // 若外币模块开启，且货币类型不是默认货币，则取外币报价单价
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        // For a foreign currency only currency prices are used. A zero price
                        // records a message that stops the save.
                        double oriUP = price.of(dsCusAG.getString("PartCode_"))
                                .orGetCCPrice(currency, dsAG.getDouble("Num_"))
                                .orGetCommonCCPrice(currency, dsAG.getDouble("Num_"))
                                .get();
                        if (oriUP == 0) {
                            msg.append(String.format("商品%s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！<br/>", desc, dsCusAG.getString("PartCode_"), cusCode, currency));
                            continue;
                        }

                        dsAG.setValue("GoodUP_", oriUP);
                        dsAG.setValue("OriUP_", oriUP);
                        dsAG.setValue("Discount_", 1);
                        // The package price falls back to unit price times pack rate when no
                        // package price is listed.
                        double boxOriUP = price.of(dsAG.getString("PartCode_"))
                                .orGetCCPrice(currency, dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                .orGetCommonCCPrice(currency, dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                .orElse(oriUP * dsAG.getDouble("Rate1_"));
                        dsAG.setValue("BoxOriUP_", boxOriUP);
                    } else {
                        // 取大单位原币单价
                        double boxOriUP = price.of(dsAG.getString("PartCode_"))
                                .orGetCCPrice(dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                .orGetCommonCCPrice(dsAG.getDouble("Num_"), dsAG.getString("Unit1_"))
                                .orElse(dsAG.getDouble("OriUP_") * dsAG.getDouble("Rate1_"));
                        dsAG.setValue("BoxOriUP_", boxOriUP);
                    }

                    // 设置排列次序
                    dsAG.setValue("It_", dsAG.recNo());

                    // 大单位换算率为0时设置为1
                    if (dsAG.getDouble("Rate1_") == 0) {
                        // A zero pack rate becomes 1 before package count is computed as quantity
                        // over rate.
                        dsAG.setValue("Rate1_", 1);
                    }
                    dsAG.setValue("Num1_", dsAG.getDouble("Num_") / dsAG.getDouble("Rate1_"));

                    // 赠品栏计算
                    dsAG.setValue("IsFree_", dsAG.getDouble("SpareNum_") > 0);
                    // Lines with spare quantity are free and have zero amounts. Other lines are
                    // priced through formatAmount with currency support, or as a plain product
                    // otherwise.
                    if (dsAG.getBoolean("IsFree_")) {
                        dsAG.setValue("OriAmount_", 0);
                        dsAG.setValue("BoxOriAmount_", 0);
                    } else {
                        if (isOrderMenu) {
                            dsAG.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_")));
                            if (salesSlip) {
                                dsAG.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsCusAG.getDouble("Num1_") * dsAG.getDouble("BoxOriUP_")));
                            }
                        } else {
                            dsAG.setValue("OriAmount_", dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_"));
                            if (salesSlip) {
                                dsAG.setValue("BoxOriAmount_", dsCusAG.getDouble("Num1_") * dsAG.getDouble("BoxOriUP_"));
                            }
                        }
                    }
                    dsAG.setValue("Final_", false);
                    if (cwctrl) {
                        dsAG.setValue("CWCode_", dsCusAG.getString("CWCode_"));
                    } else {
                        dsAG.setValue("CWCode_", headAG.getString("WHCode_"));
                    }
                }
                // Missing-price messages take priority over duplicate notices. Both stop the save
                // before obj.modify() runs.
                if (!("".equals(msg.toString()))) {
                    map.put("msg", msg.toString());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                if (strBuff.length() > 0) {
                    map.put("msg", strBuff.toString());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNoAG, dsAG.size());
                map.put("msg", "添加成功！");
                map.put("num", dsAG.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));

                this.getResponse().getWriter().print(new Gson().toJson(map));
            }
        }
    }

    // 导入销售单界面
    public IPage searchBCToAG() throws CusNotFindException {
        // Lists sales document lines of the customer resolved through this page's buffer, each
        // with a checkbox. The 添加 (add) button calls postPartCode, and copyBCToAG turns the chosen
        // lines into return lines.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", "销售退货单");
        header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
        header.setPageTitle("导入销售单");

        UIFooter footer = jspPage.getFooter();
        // The footer's check-all control ticks every checkbox named chkPartCode.
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("添加", "javascript:postPartCode()");

        // Plugins are collected before the form is built, then given the form after the built-in
        // blocks.
        List<TFrmTranAG_searchBCToAGImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmTranAG_searchBCToAGImpl.class);


        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.searchBCToAG")) {
            // Loads this page's script, which provides postPartCode.
            jspPage.addScriptFile("js/ord/ag/TFrmTranAG_searchBCToAG.js");
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            // 查询面板
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranAG.searchBCToAG").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchBCToAG_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The row cap for this search defaults to 500 and is edited next to the product search
            // box.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_"), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);

            String cusCode = jspPage.getValue(buff, "cusCode");
            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            CusInfoEntity.OutUPLevelEnum OutUPLevel = cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
            TUserUPControl upControl = report.getUpControl(OutUPLevel);
            // The customer's short name, falling back to the code, is shown read-only. It is
            // written to both the form row and the buffer.
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            search.addBlock(formStyle.getString("客户简称", "CusName").readonly(true));
            search.dataRow().setValue("CusName", cusName);
            search.buffer().setValue("CusName", cusName);

            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            // Sales documents from the first of this month to today, with numbers matching "BC*",
            // by default.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate()).setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString("销售单号", "TBNo_").autofocus(true));
            search.dataRow().setValue("TBNo_", "BC*");

            pluginsList.forEach(item -> item.searchBCToAG_attachSearch(search));

            // 数据回填
            DataRow rs = buff.getRecord();
            // Date defaults are also written into the buffer record. copyBCToAG reads TBDate_From
            // and TBDate_To from this buffer and needs them even if no search was submitted.
            if (!rs.hasValue("TBDate_From")) {
                rs.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            }
            if (!rs.hasValue("TBDate_To")) {
                rs.setValue("TBDate_To", new FastDate());
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 转至服务
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // The customer code is set after copying the form values, so the form cannot point the
            // query at another customer.
            headIn.setValue("CusCode_", cusCode);
            // 查询销售单数据并构建grid形成列表界面
            ServiceSign svr = TradeServices.TAppTranBC.Download_BCDetails.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The service's head message is shown on the page.
            jspPage.setMessage(dataOut.head().getString("message"));
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField fdSelect = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
            // Each checkbox carries sales number, part code and line number joined by backticks,
            // for example BC1`P1`3. copyBCToAG splits on the backtick.
            fdSelect.createText((rs1, html) -> {
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" id=\"%s`%s`%s\" value=\"%s`%s`%s\"/>", rs1.getString("TBNo_"), rs1.getString("PartCode_"), rs1.getString("It_"), rs1.getString("TBNo_"), rs1.getString("PartCode_"), rs1.getString("It_"));
            });

            AbstractField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "销售单号", "TBNo_");
            DateField col2 = new DateField(grid, "销售日期", "TBDate_");
            new StringField(grid, "商品编号", "PartCode_", 6);
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            new StringField(grid, "单位", "Unit_");
            // Num_ is the quantity sold. RetreatNum, the returnable quantity, is what copyBCToAG
            // copies into the return line's Num_.
            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 3);
            // 添加可退数量
            DoubleField col10 = new DoubleField(grid, "可退数量", "RetreatNum", 4);
            DoubleField col5 = new DoubleField(grid, "赠品", "SpareNum_", 3);
            DoubleField col6 = new DoubleField(grid, "标准价", "GoodUP_", 3);
            DoubleField col7 = new DoubleField(grid, "折数", "Discount_", 3);
            DoubleField col8 = new DoubleField(grid, "销售价", "OriUP_", 3);
            DoubleField col9 = new DoubleField(grid, "金额", "OriAmount_", 3);

            //增加管理编号
            if ("194005".equals(this.getCorpNo())) {
                // Corp 194005 also sees the management number, and corp 214001 sees the commission
                // rate.
                new StringField(grid, "管理编号", "ManageNo_", 6);
            }
            // 增加提成比例
            if ("214001".equals(this.getCorpNo())) {
                new DoubleField(grid, "提成比例", "SalesScale_", 3);
            }
            // Price and amount columns are hidden from upHide users.
            if (upControl == TUserUPControl.upHide) {
                col6.setWidth(0);
                col7.setWidth(0);
                col8.setWidth(0);
                col9.setWidth(0);
            }
            OperaField opera = new OperaField(grid);
            opera.setWidth(3);
            opera.setField("opera");
            opera.setValue("备注");
            opera.setName("备注");
            opera.setShortName("");
            // The 备注 (remark) link toggles the record's remark sub-line, whose id is built from
            // the record number.
            opera.createUrl((rs2, link) -> {
                link.setSite(String.format("javascript:displaySwitchID('tr%d_1')", rs2.dataSet().recNo()));
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank").createText((rs3, html) -> {
            });
            StringField col12 = new StringField(line1, "备注", "Remark_", 2);
            col12.setReadonly(true);
            // The remark cell spans the master line's field count. On PC, empty remark lines are
            // hidden; phones get the regrouped layout instead.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col3);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    line.setVisible(!("".equals(line.dataSet().getString("Remark_"))));
                });
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("请勾选需要进行退货的商品");
            // A message buffered for this page is shown once and cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

   // 复制销售单商品到销售退货单
   public void copyBCToAG() throws IOException {
      // Copies the ticked sales lines into the AG document in the modify buffer. Each is fetched
      // again from Download_BCDetails and linked back through BCNo_ and BCIt_, then priced. The
      // JSON reply carries "msg", "ok", "num" and "menu".
      UICustomPage jspPage = new UICustomPage(this);
      try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAG.modify");
            MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                  "TFrmTranAG.searchBCToAG");
            TranAGRecord obj = new TranAGRecord(this)) {
         Map<String, Object> map = new HashMap<>();
         // A blank AG number in the buffer ends the call with a message.
         String tbNo = buff1.getString("tbNo");
         if ("".equals(tbNo)) {
            map.put("msg", "缓存出错，找不到您的销售退货单号,无法复制客户退货单");
            getResponse().getWriter().print(new Gson().toJson(map));
            return;
         }
         DataSet dataAG = obj.open(tbNo);
         // The head flag appendBC travels to the save, marking that lines were added from sales
         // documents.
         dataAG.head().setValue("appendBC", true);
         String currency = dataAG.head().getString("Currency_");
         boolean isOrdermenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
         // 提取选中的商品
         String[] products = this.getRequest().getParameterValues("products");
         // Without any ticked "products" the call ends with a prompt to choose items.
         if (products == null || products.length == 0) {
            map.put("msg", "请选择需要退货的商品");
            getResponse().getWriter().print(new Gson().toJson(map));
            return;
         }
         // The arrays pair by position. RetreatNum becomes the return quantity Num_, and every
         // other field keeps its name.
         String[] sourceFiles = { "PartCode_", "Desc_", "Spec_", "Unit_", "RetreatNum", "SpareNum_", "GoodUP_",
               "Discount_", "OriUP_", "Unit1_", "Rate1_", "UPControl_", "SPNo_", "Remark_", "ManageNo_",
               "OriAmount_" };
         String[] targetFiles = { "PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "GoodUP_",
               "Discount_", "OriUP_", "Unit1_", "Rate1_", "UPControl_", "SPNo_", "Remark_", "ManageNo_",
               "OriAmount_" };
         StringBuilder msg = new StringBuilder();
         StringBuilder build = new StringBuilder();
         boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
         // Each ticked entry is fetched again using the search buffer's date range and customer,
         // plus its number, part and line, so the current returnable quantity and prices are used.
         for (String item : products) {
            DataRow headIn = new DataRow();
            headIn.setValue("TBDate_From", jspPage.getValue(buff2, "TBDate_From"));
            headIn.setValue("TBDate_To", jspPage.getValue(buff2, "TBDate_To"));
            headIn.setValue("CusCode_", jspPage.getValue(buff2, "cusCode"));
            headIn.setValue("TBNo_", item.split("`")[0]);
            headIn.setValue("PartCode_", item.split("`")[1]);
            headIn.setValue("It_", item.split("`")[2]);
            ServiceSign svr = TradeServices.TAppTranBC.Download_BCDetails.callLocal(this, headIn);
            if (svr.isFail()) {
               map.put("msg", svr.message());
               getResponse().getWriter().print(new Gson().toJson(map));
               return;
            }
            DataSet dataBC = svr.dataOut();
            // A sales line already linked by part, sales number and sales line is reported as a
            // duplicate and skipped.
            if (dataAG.locate("PartCode_;BCNo_;BCIt_", new Object[] {
                  dataBC.getString("PartCode_"), dataBC.getString("TBNo_"), dataBC.getString("It_") })) {
               String desc = dataAG.getString("Desc_");
               String spec = dataAG.getString("Spec_");
               if (!spec.trim().isEmpty())
                  desc = desc + "，" + spec;
               build.append(String.format("商品 %s 已存在列表中，无需重复添加<br />", desc));
               continue;
            }
            // With currency support, a sales line whose currency differs from the AG head is
            // refused. The message names its number and line and cancels the save.
            if (isOrdermenu && !currency.equals(dataBC.getString("Currency_"))) {
               msg.append(String.format("销售单 %s 单序 %s 对应币别与当前退货单币别不一致，不允许导入！<br/>",
                     dataBC.getString("TBNo_"), dataBC.getString("It_")));
            } else {
               dataAG.append();
               dataAG.copyRecord(dataBC.current(), sourceFiles, targetFiles);
               dataAG.setValue("It_", dataAG.recNo());
               // BCNo_ and BCIt_ link the return line to its sales line. This is also the key that
               // the duplicate check uses.
               dataAG.setValue("BCNo_", dataBC.getString("TBNo_"));
               dataAG.setValue("BCIt_", dataBC.getInt("It_"));
               // Bin, commission rate and package price are taken from the sales line. The pack
               // rate becomes 1 when zero, so package count is quantity over rate.
               dataAG.setValue("CWCode_", dataBC.getString("CWCode_"));
               dataAG.setValue("SalesScale_", dataBC.getDouble("SalesScale_"));
               if (dataAG.getDouble("Rate1_") == 0)
                  dataAG.setValue("Rate1_", 1);
               dataAG.setValue("Num1_", dataAG.getDouble("Num_") / dataAG.getDouble("Rate1_"));
               dataAG.setValue("BoxOriUP_", dataBC.getDouble("BoxOriUP_"));
               dataAG.setValue("IsFree_", dataAG.getDouble("SpareNum_") > 0);
               // Free lines have zero amounts. Paid lines are repriced below.
               if (dataAG.getBoolean("IsFree_")) {
                  dataAG.setValue("OriAmount_", 0);
                  dataAG.setValue("BoxOriAmount_", 0);
               } else {
                  // 指定帐套在退货数量等于出货数量时，原币金额保持原值
                  boolean isCorpNo = !"224023".equals(getCorpNo()) || dataBC.getDouble("Num_") != dataBC.getDouble("RetreatNum");
                  // For most corps the amount is recomputed as quantity × price. For corp 224023
                  // the sales amount is kept when the returnable quantity equals the sold
                  // quantity; for example, sold 10 and returnable 10 keeps the sales amount, while
                  // returnable 4 gives 4 × price.
                  if (isOrdermenu) {
                     if(isCorpNo) dataAG.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataAG.getDouble("Num_") * dataAG.getDouble("OriUP_")));
                     if(salesSlip)
                        dataAG.setValue("BoxOriAmount_", currencyRate
                              .formatAmount(this, currency, dataAG.getDouble("Num1_") * dataAG.getDouble("BoxOriUP_")));
                  } else {
                     if(isCorpNo) dataAG.setValue("OriAmount_", dataAG.getDouble("Num_") * dataAG.getDouble("OriUP_"));
                     if(salesSlip)
                        dataAG.setValue("BoxOriAmount_", dataAG.getDouble("Num1_") * dataAG.getDouble("BoxOriUP_"));
                  }
               }
               dataAG.setValue("Final_", false);
            }
         }

         // Currency mismatches are reported before duplicates. Either one stops the save.
         if (!"".equals(msg.toString())) {
            map.put("msg", msg.toString());
            getResponse().getWriter().print(new Gson().toJson(map));
            return;
         }
         if (build.length() > 0) {
            map.put("msg", build.toString());
            getResponse().getWriter().print(new Gson().toJson(map));
            return;
         }

         if (!obj.modify()) {
            map.put("msg", obj.getMessage());
            getResponse().getWriter().print(new Gson().toJson(map));
            return;
         }

         // After a successful save the cart counter is set to the new line count for this
         // document.
         Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNo, dataAG.size());
         map.put("msg", "成功导入销售单数据");
         map.put("ok", true);
         map.put("num", dataAG.size());
         map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
         getResponse().getWriter().print(new Gson().toJson(map));
      }
   }
   
   // 临时优惠：用于整体优惠，常用于去除零头
   public IPage tempPreferential() throws DataValidateException {
      // Adds a negative line that lowers the document total. It needs the coupon permission and a
      // reason. The page saves through TranAGRecord and returns to modify.
      UICustomPage jspPage = new UICustomPage(this);
      UIHeader header = jspPage.getHeader();
      header.addLeftMenu("TFrmTranAG", "销售退货单");
      header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
      header.setPageTitle("临时优惠");

      UIFooter footer = jspPage.getFooter();
      footer.addButton("保存", "javascript:submitForm('append','append')");

      UIToolbar toolbar = jspPage.getToolBar(this);
      UISheetHelp section1 = new UISheetHelp(toolbar);
      section1.addLine("说明：   此项用于整体优惠，常用于去除零头。");

      // The modify buffer supplies the number and receives the permission message.
      try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAG.modify");
            TranAGRecord obj = new TranAGRecord(this)) {

         // 没有开通权限时无法操作
         if (!AllowBCCouponInput.isOn(this)) {
            // Without AllowBCCouponInput the user is sent back to modify with the permission
            // message.
            buff.setValue("msg", "对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！");
            return new RedirectPage(this, "TFrmTranAG.modify");
         }

         String tbNo = jspPage.getValue(buff, "tbNo");
         // stopRun throws DataValidateException when no document number is known.
         DataValidateException.stopRun("订单单号未找到，请确认是否存在！", "".equals(tbNo));
         

         //创建临时优惠商品
         ServiceSign svr1 = PdmServices.TAppCoupon.InputCoupon.callLocal(this, DataRow.of("ProductCode", "{03}"));
         // InputCoupon runs before the form is shown. A failure stops the page with its message.
         if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
         }
         

         UIFormVertical search = new UIFormVertical(jspPage.getContent());
         search.setAction("TFrmTranAG.tempPreferential");
         search.setId("append");
         DataSet dsAG = obj.open(tbNo);
         // The form shows the head, so the current total appears read-only above the discount
         // input.
         search.setRecord(dsAG.head());
         new StringField(search, "当前金额", "TOriAmount_").setReadonly(true);
         StringField fdPreferential = new StringField(search, "优惠扣减", "preferentialAmount");
         StringField fdSubject = new StringField(search, "优惠原因", "Subject_");
         fdSubject.setDialog("showTempPrefererntialDialog");
         search.readAll();

         String subject = fdSubject.getString();
         // The discount is parsed as a number, with 0.0 when blank or not numeric. Both cases are
         // rejected after submit.
         double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0.0);
         
         String submit = this.getRequest().getParameter("opera");
         // Without opera=append the page is only being opened, so the form is returned unchanged.
         if (!"append".equals(submit)) {
            return jspPage;
         }

         if (amount == 0.0) {
            jspPage.setMessage("请输入正确的金额！");
            return jspPage;
         }
         
         //提交保存 优惠原因不能为空
         if ("".equals(subject)) {
            // A reason is required. It is saved as the coupon subject and as the line remark.
            jspPage.setMessage("请填选优惠原因！");
            return jspPage;
         }

         // A coupon record is created with the reason before the line is added. Its failure
         // message is returned on the page.
         ServiceSign svr2 = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject));
         if (svr2.isFail())
            return jspPage.setMessage(svr2.message());            
         
            //写入优惠商品行
            dsAG.append();
            
            // The line has quantity 1 and negative price and amount. For example, a discount of
            // 3.5 gives GoodUP_, OriUP_ and OriAmount_ of -3.5, in the head warehouse.
            dsAG.setValue("It_", dsAG.recNo());
            dsAG.setValue("PartCode_", "{03}");
            dsAG.setValue("Desc_", "减：优惠金额");
            dsAG.setValue("Spec_", "");//编号的商品暂时无规格
            dsAG.setValue("Unit_", "元");
            dsAG.setValue("Num_", 1);
            dsAG.setValue("SpareNum_", 0);
            dsAG.setValue("LastUP_", 0);
            dsAG.setValue("GoodUP_", -amount);
            dsAG.setValue("Discount_", 1);
            dsAG.setValue("OriUP_", -amount);
            dsAG.setValue("OriAmount_", -amount); 
            dsAG.setValue("UPControl_", -3);//定价模式
            dsAG.setValue("Remark_", subject);//保存优惠原因
            dsAG.setValue("CWCode_", dsAG.head().getString("WHCode_"));//取单头仓库
            dsAG.setValue("Rate1_", 1);//售价一的换算率
            dsAG.setValue("Num1_", 1);//商品数量保存
            dsAG.setValue("Final_", false);
   
            // modify() saves the document with the new line. On success the page returns to
            // modify.
            if (!obj.modify()) {
               jspPage.setMessage(obj.getMessage());
               return jspPage;
            }

         return new RedirectPage(this, "TFrmTranAG.modify");
      }
   }

    /**
     * Settlement page. It shows the document total, the customer's outstanding balance and fields
     * for cash, card and collection amounts. On submit, a draft is saved with those amounts and
     * the page returns to modify.
     */
    public IPage accounts() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", "销售退货单");
        header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
        header.setPageTitle("销售退货单结账");

        // Toolbar at head
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("现金收款金额必须输入，若为0，则全部记入应收账款！");

        // Footer button at bottom
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:submitForm('accFrom','modify')");

        // Opens the document and the modify buffer together. The buffer is built from the user
        // code and the modify page's name.
        try (TranAGRecord obj = new TranAGRecord(this); MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), TFrmTranAG.class.getSimpleName() + ".modify"})) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售退货单单号！");
                return jspPage;
            }

            DataSet dsAG = obj.open(tbNo);
            DataRow headAG = dsAG.head();
            // The pay-type field shows the text 月结 (monthly). On submit it is parsed as an integer
            // with default 1, so the text yields 1 unless a number is posted.
            headAG.setValue("PayType_", "月结");

            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = headAG.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            // With currency support, documents not in the default currency cannot be settled here.
            if (isOrderMenu) {
                if (!currency.equals(defCurrency)) {
                    buff.setValue("msg", "当前单据币别不是默认币别，不允许结账！");
                    return new RedirectPage(this, "TFrmTranAG.modify");
                }
            }

            // Reads the customer's outstanding receivables. A failure stops the page with the
            // service message.
            ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this,
                    DataRow.of("CusCode_", headAG.getString("CusCode_")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            double arAmount = svr.dataOut().head().getDouble("ARAmount_");
            // The running total is the outstanding balance plus this document's total, rounded to
            // two decimals. For example, 1000 outstanding and a -200 return give 800.
            double cashAmount = arAmount + headAG.getDouble("TOriAmount_");

            headAG.setValue("ARAmount_", arAmount);
            headAG.setValue("CashAmount", Utils.roundTo(cashAmount, -2));
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAG.accounts");
            search.setId("accFrom");
            search.setRecord(headAG);
            StringField fdPayType = new StringField(search, "付款方式", "PayType_");
            fdPayType.setReadonly(true);
            new StringField(search, "本单金额", "TOriAmount_").setReadonly(true);
            StringField fdHistAmount = new StringField(search, "历史欠款", "ARAmount_");
            fdHistAmount.setId("HistAmount_");
            fdHistAmount.setReadonly(true);
            new StringField(search, "应收累计", "CashAmount").setReadonly(true);
            // Cash, card and collection inputs are read by readAll. The account and company fields
            // open dialogs.
            DoubleField fdCashAmount = new DoubleField(search, "现金收款", "CashAmount_");

            StringField fdBankName = new StringField(search, "刷卡账户", "BankName_");
            fdBankName.setDialog("showsaBankNameDialog");
            fdBankName.setReadonly(true);
            DoubleField fdBankAmount = new DoubleField(search, "刷卡金额", "BankAmount_");

            CodeNameField fdFastCorpNo = new CodeNameField(search, "代收企业", "FastCorpNo_");
            fdFastCorpNo.setDialog("showFastCorpDialog");
            fdFastCorpNo.setReadonly(true);
            fdFastCorpNo.setNameField("FastName_");
            DoubleField fdFastAmount = new DoubleField(search, "代收金额", "FastAmount_");
            search.readAll();

            // click submit button
            String submit = getRequest().getParameter("opera");
            // Without an opera value the page is only being opened, so the form is returned.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            int payType = Utils.strToIntDef(fdPayType.getString(), 1);
            headAG.setValue("PayType_", payType);

            // Blank inputs become "0" through ifNull. This stores zero instead of an empty value
            // for cash and history amounts.
            headAG.setValue("CashAmount_", this.ifNull(fdCashAmount.getString()));
            headAG.setValue("HistAmount_", this.ifNull(fdHistAmount.getString()));
            headAG.setValue("GiveAmount_", 0);
            // Card and collection amounts are taken only when pay type is not 0.
            if (payType != 0) {
                headAG.setValue("BankAmount_", this.ifNull(fdBankAmount.getString()));
                headAG.setValue("FastAmount_", this.ifNull(fdFastAmount.getString()));

                // if bank amount greater than 0
                if (headAG.getDouble("BankAmount_") > 0) {
                    // A positive card amount needs a card account. A zero or negative amount
                    // clears the account name.
                    String bankName = fdBankName.getString();
                    if (bankName == null || "".equals(bankName)) {
                        jspPage.setMessage("刷卡账户不能为空，请选择刷卡账户！");
                        return jspPage;
                    }
                    headAG.setValue("BankName_", bankName);
                } else {
                    headAG.setValue("BankName_", "");
                }

                // if fast amount greater than 0
                if (headAG.getDouble("FastAmount_") > 0) {
                    // A positive collection amount needs a company. Its name is read from the raw
                    // FastName_ parameter that the code-name field posts next to the code.
                    String fastCorpNo = fdFastCorpNo.getString();
                    String fastName = getRequest().getParameter("FastName_");
                    if (fastName == null || "".equals(fastName)) {
                        jspPage.setMessage("代收企业不能为空，请选择代收企业！");
                        return jspPage;
                    }
                    headAG.setValue("FastName_", fastName);
                    headAG.setValue("FastCorpNo_", fastCorpNo);
                } else {
                    headAG.setValue("FastName_", "");
                    headAG.setValue("FastCorpNo_", "");
                }
            }

            // The status check comes after all values are read. Only drafts are saved, and other
            // states show a message.
            if (!"0".equals(headAG.getString("Status_"))) {
                jspPage.setMessage(String.format("当前销售退货单【%s】已经生效，不允许做任何修改！", tbNo));
                return jspPage;
            }

            if (!obj.modify()) {
                jspPage.setMessage(obj.getMessage());
                return jspPage;
            }

            // The success message is buffered for modify, which shows it once after the redirect.
            buff.setValue("msg", "您已结账成功，请注意核对！");
            return new RedirectPage(this, "TFrmTranAG.modify");
        }
    }

    /**
     * Edits the logistics company and waybill number of a draft and returns to modify on success.
     */
    public IPage selectLogistics() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        // Head
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", "销售退货单");
        header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
        header.setPageTitle("修改物流信息");

        // Footer button at bottom
        UIFooter footer = jspPage.getFooter();

        // Toolbar at head
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("请依照实际的物流信息填写，若没有物流，此项可不填写，不影响单据的使用！");

        // The Form
        try (TranAGRecord obj = new TranAGRecord(this); MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), TFrmTranAG.class.getSimpleName() + ".modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("缓存出错，找不到要修改的销售退货单单号！", "".equals(tbNo));

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAG.selectLogistics");
            search.setId("logisticsForm");

            // The document head fills the form. On submit the form values are copied back onto the
            // head before saving.
            DataSet dsAI = obj.open(tbNo);
            DataRow headAI = dsAI.head();
            search.setRecord(headAI);

            StringField fdLogistics = new StringField(search, "物流公司", "Logistics_");
            fdLogistics.setDialog("showLogisticsDialog");
            fdLogistics.setPlaceholder("请填选合适的物流公司");
            new StringField(search, "运单单号", "FastMail_");

            search.readAll();
            footer.addButton("保存", "javascript:submitForm('logisticsForm','modify')");

            // Only opera=modify saves. Any other request just shows the form.
            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                headAI.copyValues(search.current());

                // Documents not in draft status keep their logistics data, and a message names the
                // number.
                if (!"0".equals(headAI.getString("Status_"))) {
                    jspPage.setMessage(String.format("当前销售退货单【%s】不是草稿状态，不允许做任何修改！", tbNo));
                    return jspPage;
                }

                if (!obj.modify()) {
                    jspPage.setMessage(obj.getMessage());
                    return jspPage;
                }

                buff.setValue("msg", "物流信息修改成功，请您注意核查！");
                return new RedirectPage(this, "TFrmTranAG.modify");
            }
        }

        return jspPage;
    }

    /**
     * Places this document on the clipboard for purchase returns. A CredentialTicket with type and
     * number is stored as JSON in the TFrmTranBG.modify buffer under CopyAGToBG_Record, and the
     * confirmation is left for modify.
     */
    public IPage copyAGToBG() {
        String copyTB = getRequest().getParameter("copyTB");
        String copyTBNo = getRequest().getParameter("copyTBNo");

        try (MemoryBuffer buffBG = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBG.modify");
             MemoryBuffer buffAG = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {

            // The type comes from the copyTB parameter, which initLinkOpera's link sets to AG.
            CredentialTicket item = new CredentialTicket(TBType.of(copyTB));
            item.setTBNo(copyTBNo);

            buffAG.setValue("msg",
                    String.format("此单据 %s 已复制到粘贴板，您可以在进货退回单中粘贴此销售退货单单据明细！", copyTBNo));
            buffBG.setValue("CopyAGToBG_Record", new Gson().toJson(item));
        }
        return new RedirectPage(this, "TFrmTranAG.modify");
    }

    /**
     * 若字段值为空，则返回“0”，否则返回原本字段值
     *
     * @param field 要判断的字段
     * @return 字段值
     */
    private String ifNull(String field) {
        // Lets accounts store "0" rather than a blank when an amount field is left empty.
        return (field == null || "".equals(field)) ? "0" : field;
    }

    /**
     * Reprices every line from the current price lists and saves with TAppTranAG.modify. The page
     * redirects to modify with the result.
     */
    public IPage updateOriUP() throws PartNotFindException, NumberFormatException, CusNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), TFrmTranAG.class.getSimpleName() + ".modify"})) {

            // download
            ServiceSign svr1 = TradeServices.TAppTranAG.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAG.modify");
            }

            // 修改单价
            DataRow head = svr1.dataOut().head();
            // The head gives customer and currency; the dataset's rows are the lines to reprice.
            DataSet dataOut = svr1.dataOut();
            String cusCode = head.getString("CusCode_");

            // 取公共客户代码顶替 cusCode，以公共价目表取价
            String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
            // Prices come from the customer and its common customer, which is the customer itself
            // when blank.
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            dataOut.forEach(row -> {
                price.prepare(row.getString("PartCode_"));
            });

            // 根据 EnableMultiUnitQuotePriceCC 判定包装单位价格处理方式
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

            // 根据 CusMenu 判定订单价格处理方式
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);

            // Each line is repriced in place, and the dataset is sent to the modify service
            // afterwards.
            for (DataRow ds : dataOut) {
                String partCode = ds.getString("PartCode_");
                ProductPrice productPrice = price.of(partCode);
                double num = ds.getDouble("Num_");
                double oriUP;
                // Three cases: foreign currency with currency support, default currency with
                // currency support, and no currency support. The last two use the same chain.
                if (isOrderMenu) {
                    if (!currency.equals(defCurrency)) {
                        // For a non-default currency only a currency-specific price is used. When
                        // it is 0, GoodUP_ and OriUP_ keep their stored values, and oriUP takes the
                        // stored OriUP_ for the amount below.
                        oriUP = productPrice.orGetCCPrice(currency, num)
                                .get();
                        if (oriUP != 0) {
                            ds.setValue("GoodUP_", oriUP);
                            ds.setValue("OriUP_", oriUP);
                        } else {
                            oriUP = ds.getDouble("OriUP_");
                        }
                        // The package price uses the currency package price, else unit price times
                        // pack rate.
                        ds.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orElse(oriUP * ds.getDouble("Rate1_")));
                    } else {
                        // The chain is the customer's price for this quantity, then the last
                        // price, the base price, and finally the line's stored price. The standard
                        // price is updated from the list.
                        oriUP = productPrice.orGetCCPrice(num).orGetLastPrice().orGetBasePrice().orElse(ds.getDouble("OriUP_"));
                        ds.setValue("GoodUP_", productPrice.getGoodPrice());
                        ds.setValue("OriUP_", oriUP);
                        ds.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orElse(oriUP * ds.getDouble("Rate1_")));
                    }
                } else {
                    oriUP = productPrice.orGetCCPrice(num).orGetLastPrice().orGetBasePrice().orElse(ds.getDouble("OriUP_"));
                    ds.setValue("GoodUP_", productPrice.getGoodPrice());
                    ds.setValue("OriUP_", oriUP);
                    ds.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orElse(oriUP * ds.getDouble("Rate1_")));
                }
                // Discount is price over standard price with two decimals at most, for example 9 /
                // 12 gives 0.75. It is 1 when either is zero.
                if (oriUP != 0 && ds.getDouble("GoodUP_") != 0) {
                    ds.setValue("Discount_", Utils.formatFloat("0.##",  oriUP / ds.getDouble("GoodUP_")));
                } else {
                    ds.setValue("Discount_", 1);
                }

                double spareNum = ds.getDouble("SpareNum_");

                double oriAmount;
                if (isOrderMenu) {
                    // The amount covers only the paid quantity. For example, 10 units with 2 spare
                    // at 5 give 40, and a fully free line gives 0.
                    oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);
                } else {
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                }
                ds.setValue("OriAmount_", oriAmount);
                // With multi-unit quoting, a line with any spare quantity has zero package amount.
                // Others get package price × Num1_, rounded by currency or to two decimals.
                if (salesSlip) {
                    if (ds.getDouble("SpareNum_") != 0) {
                        ds.setValue("BoxOriAmount_", 0);
                    } else if (isOrderMenu) {
                        ds.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
                    } else {
                        ds.setValue("BoxOriAmount_", Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
                    }
                }
            }
            // The whole document is saved in one call, and the outcome is buffered for modify.
            ServiceSign svr2 = TradeServices.TAppTranAG.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "单价更新成功！");
            }
            return new RedirectPage(this, "TFrmTranAG.modify");
        }
    }

    public IPage setExecuteCustomGrid() {
        // Opens the column editor for the list grid. Its owner "TFrmTranAG" is the key that
        // execute loads through GridColumnsManager.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("TFrmTranAG", "销售退货单");
        page.setOwnerPage("TFrmTranAG");
        page.setAction("TFrmTranAG.setExecuteCustomGrid");
        page.call();
        return page;
    }

    public IPage setCustomGrid() {
        // Opens the column editor for the line grid. Its owner "TFrmTranAG.modify" matches the key
        // that modify loads.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("TFrmTranAG", "销售退货单");
        page.addMenuPath("TFrmTranAG.modify", "修改销售退货单");
        page.setOwnerPage("TFrmTranAG.modify");
        page.setAction("TFrmTranAG.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * 初始化表格合计数据
     *
     * @param section       表格合计窗口
     * @param dataOut       销售退货单数据集
     * @param upControl 单价控制信息
     */
    private void initDataTotal(UISheetLine section, DataSet dataOut, TUserUPControl upControl) {
        // Fills the totals section. Total quantity is summed from the lines and includes free
        // quantity. The amount and the cash, card and collection figures come from the head.
        DataRow head = dataOut.head();
        double totalNum = 0;
        // first() resets the cursor so every line is counted. For example, lines of 3 and 5 give
        // 8.
        dataOut.first();
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
        }
        // The 结账 (settle) link to accounts appears only on drafts.
        if (head.getInt("Status_") == 0) {
            section.getOperaUrl().setName("结账").setUrl("TFrmTranAG.accounts").setId("accounts");
        }
        UIComponent line = new UIComponent(section);
        new StrongItem(line).setName("总数量").setValue(totalNum).setId("totalNum");
        // The amount total is hidden from upHide users. The payment lines below are shown
        // regardless.
        if (upControl != TUserUPControl.upHide) {
            new StrongItem(line).setName("，总金额").setValue(head.getDouble("TOriAmount_")).setId("totalAmount");
        }
        line = new UIComponent(section);
        new StrongItem(line).setName("现金").setValue(head.getDouble("CashAmount_"));
        line = new UIComponent(section);
        new StrongItem(line).setName("刷卡").setValue(head.getDouble("BankAmount_"));
        new UIText(line).setText("，账户：" + head.getString("BankName_"));
        line = new UIComponent(section);
        new StrongItem(line).setName("代收").setValue(head.getDouble("FastAmount_"));
        new UIText(line).setText("，企业：" + head.getString("FastName_"));
    }

    // 最下方的连结
    private void initLinkOpera(UIToolbar toolbar, DataSet dataOut, boolean isAllowBCToAG
    ) {
        // Adds the link section under the totals; which links appear depends on status, options
        // and permissions.
        int status = dataOut.head().getInt("Status_");
        String tbNo = dataOut.head().getString("TBNo_");

        UISheetUrl section3 = new UISheetUrl(toolbar);
        if (status == 0) {
            // Drafts link to customer-return and history imports unless NoAllowSalesBCToAG is on.
            // The sales-document import is always offered on drafts.
            if (!isAllowBCToAG) {
                // 客户退货单导入
                section3.addUrl().setName("从客户退货单导入").setSite("TFrmTranAG.searchCusBG");
                // 历史退货单导入
                section3.addUrl().setName("从历史退货单导入").setSite("TFrmTranAG.searchCusAG?cusCode=" + dataOut.head().getString("CusCode_"));
            }
            // 销售单导入
            section3.addUrl().setName("从销售单导入").setSite("TFrmTranAG.searchBCToAG?cusCode=" + dataOut.head().getString("CusCode_"));
            // 客诉单导入
            if (EnableProductSubmitCheck.isOn()) {
                // The complaint import appears only when EnableProductSubmitCheck is on. It passes
                // the customer to importKS.
                section3.addUrl().setName("从客诉单导入").setSite("TFrmTranAG.importKS").putParam("cusCode", dataOut.head().getString("CusCode_"));
            }
            // 临时优惠
            section3.addUrl().setName("临时优惠").setSite("javascript:callForm('TFrmTranAG.tempPreferential');");
            // 更新商品单价
            section3.addUrl().setName("更新商品单价").setSite("TFrmTranAG.updateOriUP");
            // 表格自定义
            if (!getClient().isPhone()) {
                section3.addUrl().setName("表格自定义").setSite("TFrmTranAG.setCustomGrid");
            }
            // Drafts also get the temporary discount, price refresh, PC-only grid layout, and the
            // 退货复检 (return inspection) link.
            section3.addUrl().setName("退货复检").setSite("TWebTranAGConfig.saveInspection");
        } else {
            // 生成报损单
            PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
            // Documents that are not drafts can produce a damage report when the user may append
            // on "stock.tran.ha".
            if (ps.isAppend()) {
                section3.addUrl().setName("生成报损单").setSite("TFrmTranAG.appendToBR");
            }
        }

        // Lot management and lot details are offered except on void documents.
        if (status != -1) {
            // 批号管理
            section3.addUrl().setName("批号管理").setSite("TFrmTranAG.selectLotNo").putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
            section3.addUrl().setName("查看批号明细").setSite("TFrmTranAG.searchLotNoDetail");
        }
        //判断用户权限
        PassportRecord ps;
        ps = new PassportRecord(this, "acc.data.input");
        // For effective documents and users with execute rights on "acc.data.input": with no
        // voucher yet, the link goes to the source-records page for this document's date.
        // Otherwise it opens the voucher.
        if (status == 1 && ps.isExecute()) {
            String accNo = dataOut.head().getString("ToAccNo_");
            if (Utils.isEmpty(accNo)) {
                FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                UrlRecord url3 = FinanceTools.FrmSourceRecordsUrl(TBType.AG.name(), tbNo, tbDate, tbDate);
                section3.addUrl(url3);
            } else {
                UrlRecord url3 = section3.addUrl();
                url3.setName("查看会计凭证");
                url3.setSite("TFrmAccBook.modify");
                // The voucher number is the stored accounting number plus "-1", so "X" becomes
                // "X-1".
                url3.putParam("tbNo", String.format("%s-1", accNo));
                url3.setTarget("TFrmAccBook.modify");
            }
        }

        // 查看签核记录
        if (status == 2) {
            // Documents in signing get a link that opens the signing history for this number.
            section3.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
        }

        // 复制为进货退回单
        section3.addUrl().setName("复制为进货退回单").setSite(String.format("TFrmTranAG.copyAGToBG?copyTB=AG&copyTBNo=%s", tbNo));

        // Attachments open in a new window and carry number and status. They are offered except on
        // void documents.
        if (status != -1) {
            // 夹带附档
            section3.addUrl().setName("夹带附档").setSite("TFrmTranAG.uploadFile").putParam("tbNo", tbNo).putParam("status", String.valueOf(status)).setTarget("_blank");
        }
    }

    /**
     * Opens lot selection for this document. The number is kept in the selectLotNo buffer, where
     * updateLotNoData reads it. A missing or non-numeric status throws NumberFormatException.
     */
    public IPage selectLotNo() {
        int status = Integer.parseInt(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.selectLotNo")) {
            // 留存当前单号
            buff.setValue("tbNo", tbNo);
        }
        return Application.getBean(this, LotNo_AG.class).selectLotNo(this, tbNo, status);
    }

    /**
     * Sends the user to the department picker, which returns its choice to pushToBR.
     */
    public IPage appendToBR() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", "生成报损单");
            buff.setValue("proirPage", "TFrmTranAG.appendToBR");
            buff.setValue("selectTarget", "TFrmTranAG.pushToBR");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Creates a damage report (BR) from this return. Lines are fetched with importFromAG, merged
     * by part, given a new head, and appended; the page then redirects to the new report's edit
     * page.
     */
    public IPage pushToBR() {
        UICustomPage jspPage = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            // 判断缓存是否正确传递
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The return number comes from the modify buffer; the department code arrives through
            // the same buffer from the picker.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售退货单单号！");
                return jspPage;
            }
            String deptCode = jspPage.getValue(buff, "deptCode");
            if ("".equals(deptCode)) {
                buff.setValue("msg", "调用错误，部门代码不允许为空！");
                return new RedirectPage(this, "TFrmTranAG.modify");
            }
            // Fetches the return's lines in the form needed for the damage report. An empty result
            // stops the conversion.
            ServiceSign svr = StockServices.TAppTranBR.importFromAG.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAG.modify");
            }
            DataSet dataOut = svr.dataOut();
            if (dataOut.eof()) {
                buff.setValue("msg", "销售退货单为空，不允许抛转成报损单");
                return new RedirectPage(this, "TFrmTranAG.modify");
            }

            TWHControl control = TWHControl.getWHControl(this);
            // Without warehouse control the bin is the literal "仓库" (warehouse); otherwise the
            // corp's default bin.
            String def = control == TWHControl.whcNone ? "仓库" : Application.getBean(DefaultCWCode.class).getValue(this);
            DataSet dataIn = new DataSet();
            while (dataOut.fetch()) {
                // Lines for the same part are merged. Quantities and spare quantities are added,
                // and the amount is recomputed from the first line's price. For example, 3 and 2
                // units at 10 give 5 units and 50.
                if (dataIn.locate("PartCode_", dataOut.getString("PartCode_"))) {
                    dataIn.edit();
                } else {
                    dataIn.append();
                    dataIn.setValue("PartCode_", dataOut.getString("PartCode_"));
                    dataIn.setValue("Desc_", dataOut.getString("Desc_"));
                    dataIn.setValue("Spec_", dataOut.getString("Spec_"));
                    dataIn.setValue("Unit_", dataOut.getString("Unit_"));
                    dataIn.setValue("CostUP_", dataOut.getDouble("CostUP_"));
                    dataIn.setValue("OriUP_", dataOut.getDouble("OriUP_"));
                    dataIn.setValue("CWCode_", def);
                }
                // The line number is reset to the row position on each pass, whether the row was
                // new or merged.
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("Num_", dataIn.getDouble("Num_") + dataOut.getDouble("Num_"));
                dataIn.setValue("SpareNum_", dataIn.getDouble("SpareNum_") + dataOut.getDouble("SpareNum_"));
                dataIn.setValue("OriAmount_", dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
                dataIn.setValue("CurStock_", dataOut.getDouble("CurStock_"));
                dataIn.setValue("Remark_", dataOut.getString("Remark_"));
                dataIn.setValue("Final_", false);
            }

            //取得表头资料
            DataRow head = dataIn.head();
            // The new head gets a fresh GUID, the chosen department and today's date. Its currency
            // is fixed at "CNY" with rate 1, as a draft with zero totals in the chosen bin.
            head.setValue("ID_", Utils.newGuid());
            head.setValue("DeptCode_", deptCode);
            head.setValue("TBDate_", new FastDate());
            head.setValue("Currency_", "CNY");
            head.setValue("ExRate_", 1);
            head.setValue("TOriAmount_", 0);
            head.setValue("Tax_", 0);
            head.setValue("Status_", 0);// 未签核
            head.setValue("Final_", false);
            head.setValue("PayType_", 1); // 现金
            head.setValue("CashAmount_", 0);
            head.setValue("WHCode_", def); // 仓库

            // 保存到资料库
            svr = StockServices.TAppTranBR.append.callLocal(this, dataIn);
            // A failed append is buffered for modify, and the page returns there.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAG.modify");
            }
            // The damage report's number and message are handed to its edit page's buffer before
            // redirecting there.
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBR.modify")) {
                buff2.setValue("msg", "销售退货单成功生成库存报损单");
                buff2.setValue("tbNo", svr.dataOut().head().getString("TBNo_"));
                return new RedirectPage(this, "TFrmTranBR.modify");
            }
        }
    }

    /**
     * Copies promotion-document lines into this AG document and saves. The "its" parameter can
     * limit which lines are copied. Errors from each line are gathered, and any error cancels the
     * save; the reply is JSON.
     */
    public void spAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (var obj = new TranAGRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAG.modify")) {

                // The promotion number comes from the request and the AG number from the modify
                // buffer.
                String tbNo_SP = getRequest().getParameter("tbNo");
                String tbNo_AG = buff.getString("tbNo");
                // 取得销售机会的单身
                DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this,
                        DataRow.of("TBNo_", tbNo_SP)).getDataOutElseThrow();
                // 取得销售退货单
                DataSet dsAG = obj.open(tbNo_AG);

                // 只有币别关联币别（进货） 才可能使用
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                // The bin option, currency and customer are read once and passed to copySPtoAG for
                // each line.
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                String currency = dsAG.head().getString("Currency_"); // 本单币别
                String cusCode = dsAG.head().getString("CusCode_");
                String defCurrency = currencyRate.getDefaultCurrency(this);
                // When "its" is given, only promotion lines whose It_ appears in it are copied;
                // otherwise all lines are.
                String[] its = getRequest().getParameterValues("its");
                List<DataRow> items = dsSP.records();
                if (its != null && its.length > 0) {
                    var list = List.of(its);
                    items = items.stream()
                            .filter(item -> list.contains(item.getString("It_")))
                            .collect(Collectors.toList());
                }
                // Prices here use the customer alone, without the common-customer fallback.
                GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                items.forEach(item -> {
                    price.prepare(item.getString("PartCode_"));
                });
                // 将销售机会内容转入销售退货单单身
                StringBuilder msg = new StringBuilder();
                // Errors thrown for a line are appended to msg, and the loop continues with the
                // next line.
                items.forEach(item -> {
                    try {
                        String product = item.getString("PartCode_");
                        ProductPrice productPrice = price.of(product);
                        copySPtoAG(item, dsAG, product, currency, cusCode, defCurrency, isOrderMenu, cwctrl, productPrice);
                    } catch (WorkingException | PartNotFindException | CusNotFindException |
                             DataValidateException e1) {
                        msg.append(e1.getMessage());
                    }
                });
                // Any collected error cancels the save and is returned as the message.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg);
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                // 更新销售退货单
                if (!obj.modify()) {
                    // A failed save reports the record's message. A success updates the cart
                    // counter and returns count and menu.
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // 执行与工程订购行为的关联
                Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNo_AG, dsAG.size());

                // 处理成功
                map.put("msg", "添加成功!");
                map.put("num", dsAG.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(new Gson().toJson(map));
            }
        } catch (Exception e) {
            // Any other failure is logged with its stack trace and returned as the message.
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    /**
     * Adds or merges one promotion line into dsAG. The product must be found by SelectProduct for
     * this customer and the head warehouse, and a foreign currency needs a currency price. The
     * line is posted at the end.
     */
    private void copySPtoAG(DataRow record, DataSet dsAG, String product, String currency, String cusCode, String defCurrency,
                            boolean isOrderMenu, boolean cwctrl, ProductPrice productPrice)
            throws WorkingException, PartNotFindException, CusNotFindException {
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                DataRow.of("Code_", product, "CusCode_", cusCode, "CWCode_", dsAG.head().getString("WHCode_")));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        // An empty product result means the part is not available, for example stopped. The error
        // names the part.
        if (ds.eof()) {
            throw new WorkingException(String.format("未查询到商品%s，请检查其是否停用！", product));
        }

        boolean spareStatus = record.getBoolean("IsSpare_");
        String partCode = record.getString("PartCode_");
        double num = record.getDouble("Num_");
        // A line with the same part, free flag and promotion number gets its quantity increased.
        // Other lines are appended with copied descriptive fields.
        if (dsAG.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, record.getString("TBNo_"))) {
            dsAG.setValue("Num_", dsAG.getDouble("Num_") + num);
            dsAG.setValue("SpareNum_", spareStatus ? dsAG.getDouble("Num_") : 0);
        } else {
            dsAG.append();
            dsAG.copyRecord(record, "Brand_,Class1_,Class2_,Class3_,Desc_,Spec_,Unit_".split(","));
            // With line-level bins the product's bin is used; otherwise the head warehouse.
            if (cwctrl) {
                dsAG.setValue("CWCode_", ds.getString("CWCode_"));
            } else {
                dsAG.setValue("CWCode_", dsAG.head().getString("WHCode_"));
            }
            dsAG.setValue("It_", dsAG.recNo());
            // SPNo_ records the promotion number, which is the key that later merges match on.
            dsAG.setValue("SPNo_", record.getString("TBNo_"));
            dsAG.setValue("PartCode_", record.getString("PartCode_"));

            // 设置价格资料
            dsAG.setValue("GoodUP_", record.getDouble("GoodUP_"));
            // Prices start from the promotion line. With a foreign currency they are replaced by
            // the customer's currency price, and a zero price throws.
            dsAG.setValue("Discount_", record.getDouble("Discount_"));
            dsAG.setValue("OriUP_", record.getDouble("OriUP_"));
            // 此处为开启了同币别直接转换的，理论上在销售机会中不可能存在非本位币的价格
            // 只可能是退货时返回原出货时币别的价格，但也不保证
            if (isOrderMenu && !currency.equals(defCurrency)) {
                double oriUP = productPrice.orGetCCPrice(currency, num).get();
                if (oriUP == 0) {
                    throw new WorkingException(String.format("商品 %s 没有该客户 %s 对应币别 %s 的报价单，无法添加！<br/>",
                            record.getString("PartCode_"), cusCode, currency));
                }
                dsAG.setValue("GoodUP_", oriUP);
                dsAG.setValue("OriUP_", oriUP);
                dsAG.setValue("Discount_", 1);
            }

            // The line takes the head's out date, its free flag from IsSpare_, its quantity, spare
            // quantity and remark, and stock and price control from the product result.
            dsAG.setValue("OutDate_", dsAG.head().getString("OutDate_"));
            dsAG.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsAG.setValue("Num_", num);
            dsAG.setValue("SpareNum_", spareStatus ? dsAG.getDouble("Num_") : 0);
            dsAG.setValue("Remark_", record.getString("Remark_"));

            dsAG.setValue("CurStock_", ds.getDouble("Stock_"));
            dsAG.setValue("UPControl_", ds.getString("UPControl_"));
            dsAG.setValue("Final_", false);
        }
        // 添加单位换算率
        if (!"".equals(record.getString("Unit1_"))) {
            // The pack unit and rate come from the promotion line. Without a pack unit the base
            // unit is used with rate 1. This applies to merged lines too.
            dsAG.setValue("Unit1_", record.getString("Unit1_"));
            dsAG.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsAG.setValue("Unit1_", record.getString("Unit_"));
            dsAG.setValue("Rate1_", 1);
        }
        // Package count is quantity over pack rate, for example 24 / 6 = 4.
        dsAG.setValue("Num1_", dsAG.getDouble("Num_") / dsAG.getDouble("Rate1_"));

        // 转换合计金额（含多币别）
        if (dsAG.getBoolean("IsFree_")) {
            // Free lines get amount 0. With currency support the amount is rounded by the document
            // currency; otherwise it is the plain product.
            dsAG.setValue("OriAmount_", 0);
        } else if (isOrderMenu) {
            dsAG.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                    dsAG.getDouble("OriUP_") * dsAG.getDouble("Num_")));
        } else {
            dsAG.setValue("OriAmount_", dsAG.getDouble("OriUP_") * dsAG.getDouble("Num_"));
        }
        // Posts the edited row so it is part of the dataset that obj.modify() saves later.
        dsAG.post();
    }

    /**
     * Adds print links that go through sendPrint with the export service, key, number and status.
     * 退货单 (return slip) is always added, and 进仓通知单 (inbound notice) only with the stock-bin report
     * enabled.
     */
    private void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        String status = head.getString("Status_");
        // 退货单
        UrlRecord url2 = section.addUrl();
        url2.setName("退货单");
        url2.setSite("TFrmTranAG.sendPrint");
        url2.putParam("service", export.getService());
        url2.putParam("key", export.getKey());
        url2.putParam("tbNo", tbNo);
        url2.putParam("status", status);
        url2.putParam("class", "TExportTranAG");
        url2.putParam("printClassName", "TRptTranAG");
        url2.putParam("type", "TranAG");

        // 是否启用库存仓库报表
        boolean enableStockCWReport = EnableStockCWReport.isOn(this);
        // The second link uses the same export source with a different print class and type.
        if (enableStockCWReport) {
            // 进仓通知单
            UrlRecord url3 = section.addUrl();
            url3.setName("进仓通知单");
            url3.setSite("TFrmTranAG.sendPrint");
            url3.putParam("service", export.getService());
            url3.putParam("key", export.getKey());
            url3.putParam("tbNo", tbNo);
            url3.putParam("status", status);
            url3.putParam("class", "TExportTranAG");
            url3.putParam("printClassName", "TRptStockCWIn");
            url3.putParam("type", "CWIn");
        }
    }

    // 打印pdf表单
    public void exportPdf() throws DocumentException, IOException {
        // Writes this document as a PDF to the response. If the detail service fails, a PDF
        // containing its message is written instead.
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport export = new TranAGReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    private static String jsString(String value) {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c == '\u2028' || c == '\u2029')
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    private static String htmlAttr(String value) {
        // Escapes a value for an HTML attribute. The ampersand is replaced first so the entities
        // added afterwards are not escaped again. For example, a"b becomes a&quot;b. Null returns
        // null.
        if (value == null)
            return null;
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        // Refreshes state that other actions read. A draft writes its line count to the shared
        // cart, while any other status removes the cart entry. The head warehouse and customer are
        // stored as cwCode and cusCode.
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        // status=0表示未过帐
        if (status == 0) {
            shop.write(TBType.AG, tbNo, dataOut.size());
        } else {
            shop.delete(TBType.AG, tbNo);
        }
        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("cusCode", head.getString("CusCode_"));
    }

    public IPage sendPrint() {
        // Passes a print request to FrmSendPrint through its buffer. Drafts are checked first and
        // may be refused, in which case the page returns to modify with a message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAG.modify?tbNo=%s", tbNo);
            // For drafts, EnableReportSecurity forbids printing outright. Otherwise the AG options
            // must allow draft printing, or the page returns with a message.
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmTranAG.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    } else {
                        LocalService svr = new LocalService(this,
                                AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                        svr.dataIn().head().setValue("TB_", TBType.AG.name());
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                        // The empty branch lets draft printing continue when AllowDraftPrint_ is
                        // true.
                        if (svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        } else {
                            buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            // The print page reads the command, document type, table name and return URL from its
            // buffer.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AG.name());
            buff.setValue("tableName", "TranB2H");
            buff.setValue("lastUrl", url);

            // The parameters also map the print class name to the report type. For example,
            // printClassName TRptTranAG with type TranAG adds "TRptTranAG":"TranAG".
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            params.put("type", this.getRequest().getParameter("type"));
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("className", this.getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Scan page for security codes on one line. Its form posts each scan to securityGoods. It
     * lists the codes already recorded, and offers export, plus import and selection on drafts.
     * Sound cues play once after a scan.
     */
    public IPage securityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品防伪码扫描");
        if (!getClient().isPhone()) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("扫描：通过扫描增加防伪码");
            help.addLine("退回：通过扫描减少防伪码");
        }
        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.securityCode")) {
            try (TranAGRecord obj = new TranAGRecord(this)) {
                // 引用js
                jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
                jspPage.addCssFile("css/securityCode.css");
                // Status and scan direction come through this page's buffer. The direction is
                // escaped with jsString before it goes into page_init.
                String status = jspPage.getValue(buff, "status");
                String num = jspPage.getValue(buff, "num");
                jspPage.addScriptCode((html) -> {
                    html.println("asyncSacn('content #form1');");
                    html.println("page_init('%s');", jsString(num));
                    html.println("clearNearHidden();");
                    html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
                });

                // The form posts to securityGoods. Hidden fields carry number, line and part code,
                // so each scan knows its target line.
                UIFormHorizontal form = jspPage.createSearch(buff);
                form.setAction("TFrmTranAG.securityGoods");
                form.setCssClass("search security-code-search");
                form.setId("form1");

                String tbNo = jspPage.getValue(buff, "tbNo");
                DataSet dataSet = obj.open(tbNo);
                String cusCode = dataSet.head().getString("CusCode_");
                String it = jspPage.getValue(buff, "it");
                String partCode = jspPage.getValue(buff, "partCode");

                new UITextBox(form).setType("hidden").setName("tbNo").setValue(tbNo);
                new UITextBox(form).setType("hidden").setName("it").setValue(it);
                new UITextBox(form).setType("hidden").setName("partCode").setValue(partCode);
                StringField col1 = new StringField(form, "防伪码", "SecurityCode_");
                col1.setOnclick("this.select()");
                form.current().setValue(col1.getField(), jspPage.getValue(buff, "SecurityCode_"));

                // The radios offer 1 for scan and -1 for return. securityGoods treats a positive
                // num as adding a code and anything else as removing it.
                StringField col2 = new StringField(form, "扫描", "num1");
                col2.setHtmType("radio").setValue("1");
                StringField col3 = new StringField(form, "退回", "num2");
                col3.setHtmType("radio").setValue("-1");

                // 已完结的单子要隐藏东西
                if (Integer.parseInt(status) == 1) {
                    // For status 1 the code field is read-only, and the script disables the
                    // direction inputs and clears the code.
                    col1.setReadonly(true);
                    jspPage.addScriptCode((html) -> {
                        html.println("$('[name=num]').attr('disabled','disabled');");
                        html.println("$('[name=SecurityCode_]').val('');");
                    });
                }

                // Downloads the codes already recorded for this document line, in sorted order.
                LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
                svr.dataIn().head().setValue("TBNo_", tbNo);
                svr.dataIn().head().setValue("It_", it);
                svr.dataIn().head().setValue("Sort_", true);
                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // 确定 type="submit"
                ButtonField submit = new ButtonField(form.getButtons(), "确定", "submit", "search");
                submit.setHidden(true);
                // When codes exist, the page shows their count and a grid. A delete column is
                // added unless status is 1, and an export button uses this download's export key.
                if (!dataOut.eof()) {
                    StringField fdCol = new StringField(form, "已扫笔数", "total");
                    fdCol.setReadonly(true);
                    form.current().setValue(fdCol.getField(), dataOut.size());

                    DataGrid grid = new DataGrid(jspPage.getContent());
                    grid.setDataSet(dataOut);
                    ItField col0 = new ItField(grid);
                    DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
                    col4.setShortName("");
                    StringField col5 = new StringField(grid, "单位", "Unit_", 3);
                    StringField col6 = new StringField(grid, "防伪码", "SecurityCode_", 6);
                    StringField col7 = new StringField(grid, "退货单号", "TBNo_", 6);
                    StringField col8 = new StringField(grid, "单序", "It_", 3);
                    OperaField opera = null;
                    if (Integer.parseInt(status) != 1) {
                        opera = new OperaField(grid);
                        opera.setValue("删除").setShortName("");
                        opera.createUrl((record, url) -> {
                            url.setSite("TFrmTranAG.deleteSecurityAG");
                            url.putParam("securityCode", record.getString("SecurityCode_"));
                        });
                    }
                    // 手机大行转分栏
                    if (getClient().isPhone()) {
                        // On phones each record is split into a header line and table lines.
                        grid.addLine().addItem(col0, col4, opera);
                        grid.addLine().addItem(col5, col6).setTable(true);
                        grid.addLine().addItem(col7, col8).setTable(true);
                    }
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAG.exportSecurityCode");
                    url.putParam("service", svr.service());
                    url.putParam("exportKey", svr.getExportKey());
                    url.putParam("tbNo", tbNo);
                    url.putParam("it", it);
                    footer.addButton("导出到Excel", String.format("javascript:exportExcel('%s')", url.getUrl()));
                }

                // Drafts can add codes from Excel (PC only) or from in-stock codes for this part
                // and customer.
                if ("0".equals(status)) {
                    if (!getClient().isPhone()) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmTranAG.importSecurityCode");
                        url.putParam("tbNo", tbNo);
                        url.putParam("it", it);
                        footer.addButton("从Excel导入", url.getUrl());
                    }

                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAG.selectSecurityCode");
                    url.putParam("tbNo", tbNo);
                    url.putParam("it", it);
                    url.putParam("partCode", partCode);
                    url.putParam("cusCode", cusCode);
                    footer.addButton("选择", url.getUrl());
                }

                // The message is shown once. The warn and success flags set by securityGoods each
                // trigger one sound and are then reset.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", msg = "");
                }
                if (buff.getBoolean("warn")) {
                    // 播放非法商品声音
                    jspPage.addScriptCode((html) -> html.print("playWarnVoice();"));
                    buff.setValue("warn", false);
                }
                if (buff.getBoolean("success")) {
                    // 播放合法商品声音
                    jspPage.addScriptCode((html) -> html.print("playSuccessVoice();"));
                    buff.setValue("success", false);
                }
            }
            return jspPage;
        }
    }

    public IPage exportSecurityCode() throws WorkingException {
        // Queues the code export with the scan page as source and the template id
        // "TFrmTranTB.exportSecurityCode".
        ExportExcelQueue queue = new ExportExcelQueue(this);
        return queue.export("TFrmTranAG.securityCode", "TFrmTranTB.exportSecurityCode");
    }

    public IPage selectSecurityCode() {
        // Lists security codes for the part and customer, filtered by a fixed Status_ of 2, with
        // checkboxes. The 添加 (add) button submits the ticked codes to addSecurityCode.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG.securityCode", "防伪码扫描");
        header.setPageTitle("选择防伪码");

        // 提示
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择当前扫描商品在库防伪码导入");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.selectSecurityCode")) {
            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("TFrmTranAG.selectSecurityCode");
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });
            // Number, line, part and customer reach this page through its buffer from the scan
            // page's 选择 (select) link.
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cusCode = jspPage.getValue(buff, "cusCode");
            new StringField(form, "防伪码", "SecurityCode_");
            new StringField(form, "当前客户", "CusCode_").setReadonly(true);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The customer field shows the short name, falling back to the code, in both the form
            // and its buffer.
            form.current().setValue("CusCode_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            form.getBuffer().setValue("CusCode_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            new ButtonField(form.getButtons(), "查询", "submit", "search");
            form.readAll();

            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
            DataRow headIn = svr.dataIn().head();
            // The query starts from the form values, then sets the fixed status, this part, and
            // the customer as ObjCode_.
            headIn.copyValues(form.current());
            headIn.setValue("Status_", 2);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("ObjCode_", cusCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("TFrmTranAG.addSecurityCode");
            // The footer button submits form2, which posts the ticked checkboxes to
            // addSecurityCode. Phones also get a button back to the scan page.
            footer.addButton("添加", String.format("javascript:submitForm('%s')", acForm.getId()));
            if (getClient().isPhone()) {
                footer.addButton("返回", "TFrmTranAG.securityCode");
            }

            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            StringField fdSelect = new StringField(grid, "选择", "checkbox", 2);
            // Each checkbox value is code, number and line joined by backticks, each escaped with
            // htmlAttr. addSecurityCode splits them again.
            fdSelect.createText((record, html) -> html.print(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                    htmlAttr(record.getString("SecurityCode_")), htmlAttr(tbNo), htmlAttr(it))).setAlign("center");
            ItField col0 = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "单位", "Unit_", 3);
            StringField col3 = new StringField(grid, "防伪码", "SecurityCode_", 5);

            // 手机大行转分栏
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, col0, col1);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", msg = "");
            }
        }
        return jspPage;
    }

    /**
     * Registers each ticked code on its AG line through securityAG. The first failure stops the
     * loop and returns to the selection page; earlier codes remain registered.
     */
    public IPage addSecurityCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.selectSecurityCode");
                MemoryBuffer buffScan = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmTranAG.securityCode")) {
            String[] codes = getRequest().getParameterValues("checkBoxName");
            if (codes == null || codes.length == 0) {
                buff.setValue("msg", "请选择要添加的防伪码");
                return new RedirectPage(this, "TFrmTranAG.selectSecurityCode");
            }

            for (String code : codes) {
                // Splitting on the backtick gives the code, AG number and AG line, in that order.
                String[] arr = code.split("`");
                ServiceSign svr = TradeServices.TAppTranAG.securityAG.callLocal(this,
                        DataRow.of("SecurityCode_", arr[0], "AGNo_", arr[1], "AGIt_", arr[2]));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranAG.selectSecurityCode");
                }
            }
            // On full success the message is left for the scan page, which shows it after the
            // redirect.
            buffScan.setValue("msg", "添加成功");
        }
        return new RedirectPage(this, "TFrmTranAG.securityCode");
    }

    /**
     * Upload page for security codes. The form posts back to this action as multipart. When the
     * import button was used, every code in the file is registered on the line and the page
     * returns to the scan page; errors are shown on the form.
     */
    public IPage importSecurityCode()
            throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("从Excel导入");

        // 提示
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：导入文件模板需与导出的文件一致！");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        // The form is multipart so the Excel file and the hidden number and line fields arrive
        // together.
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        form.addHidden("it", getRequest().getParameter("it"));

        new UIText(form).setText("<p style=\"margin:1em 1em 1em 1em\">请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // The import button posts importFile=true. The import reads this value to tell an upload
        // apart from the first visit.
        ButtonField btn = new ButtonField(null, null, null);
        btn.setOwner(form);
        btn.setData("true").setName("导入").setId("importFile");
        jspPage.addScriptCode((html) -> {
            html.println("$('#file1').css('margin-left','1em');");
            html.print("$('button[name=%s]').click(function(){", btn.getId());
            html.print(" showMsg('系统正在导入您的商品资料...');");
            html.print("});");
            html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
        });

        try {
            // ImportExcel parses the multipart request with the TFrmTranTB.importSecurityCode
            // template. Its head holds the posted fields.
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranTB.importSecurityCode");
            imp.init();
            // Without importFile=true the blank form is returned.
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }
            DataSet dataSet = imp.dataSet();
            String tbNo = imp.dataSet().head().getString("tbNo");
            String it = imp.dataSet().head().getString("it");
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
            } else {
                // readFileData reads the uploaded file into rows, and excelAppend registers each
                // row's code on the line.
                DataSet data = imp.readFileData(dataSet.current());
                excelAppend(data, tbNo, it);
            }
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAG.securityCode")) {
                buff.setValue("msg", "导入完成！");
                return new RedirectPage(this, "TFrmTranAG.securityCode");
            }
        } catch (ColumnValidateException err) {
            // Column errors are shown with 1-based positions; an error at row index 0 and column
            // index 2 reads 第1行第3列.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            // Any other failure shows its message on the form, including a WorkingException from
            // excelAppend.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    /**
     * 逐行将防伪码登记到退货单明细
     */
    private void excelAppend(DataSet data, String tbNo, String it) throws WorkingException {
        // Registers each row's code on the given line through securityAG. The first failure throws
        // WorkingException, and rows before it stay registered.
        data.first();
        while (data.fetch()) {
            ServiceSign svr = TradeServices.TAppTranAG.securityAG.callLocal(this,
                    DataRow.of("SecurityCode_", data.getString("SecurityCode_"), "AGNo_", tbNo, "AGIt_", it));
            if (svr.isFail())
                throw new WorkingException(svr.message());
        }
    }

    /**
     * Handles one scan. A positive direction registers the code on the line, and anything else
     * removes it. The result, with a sound flag, is buffered for the scan page.
     */
    public IPage securityGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.securityCode")) {
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String agNo = jspPage.getValue(buff, "tbNo");
            String agIt = jspPage.getValue(buff, "it");
            // The direction is parsed as an integer; a blank or non-numeric value throws
            // NumberFormatException.
            int num = Integer.parseInt(jspPage.getValue(buff, "num"));
            // A value starting with "http" is treated as a scanned URL, and its "c" query
            // parameter becomes the code.
            if (securityCode.startsWith("http"))
                securityCode = TotalSecurityEntity.getQueryParams(securityCode).get("c");
            DataRow headIn = DataRow.of("SecurityCode_", securityCode);

            ServiceSign svr;
            // Adding needs the AG number and line; removal is by code alone.
            if (num > 0) {
                headIn.setValue("AGNo_", agNo);
                headIn.setValue("AGIt_", agIt);
                svr = TradeServices.TAppTranAG.securityAG.callLocal(this, headIn);
            } else
                svr = TradeServices.TAppTranAG.deleteSecurityAG.callLocal(this, headIn);
            // 失败重定向
            if (svr.isFail()) {
                // On failure the message and warn flag are buffered, so the scan page shows the
                // error and plays the warning sound.
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
                return new RedirectPage(this, "TFrmTranAG.securityCode");
            }
            // When a code is added, the service reports the line it actually used. The redirect
            // carries that line back to the scan page.
            if (num > 0)
                agIt = svr.dataOut().head().getString("AGIt_");
            buff.setValue("msg", "扫描成功！");
            buff.setValue("success", true);
            return new RedirectPage(this, "TFrmTranAG.securityCode").put("tbNo", agNo).put("it", agIt);
        }
    }

    /**
     * Removes one code by the "securityCode" parameter. The result, with warn on failure, is
     * buffered for the scan page.
     */
    public IPage deleteSecurityAG() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.securityCode")) {
            String securityCode = this.getRequest().getParameter("securityCode");
            LocalService svr = new LocalService(this, TradeServices.TAppTranAG.deleteSecurityAG.id());
            if (!svr.exec("SecurityCode_", securityCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "TFrmTranAG.securityCode");
        }
    }

    /**
     * 签核
     */
    public IPage check() {
        // Records a sign or rejection on a workflow step. It validates the remark and, when
        // enabled, the signature fields, then calls SvrMyWorkFlow.check. Every path redirects to
        // modify, with errors buffered there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {

            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");

            // A rejection ("0") needs a remark. The redirect keeps flowIt so modify can show the
            // workflow buttons again.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // One row names the document and step. The head adds agreement, remark and type, where
            // the type is the first two characters of the number; "AG123" gives "AG".
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo)
                    .setValue("It_", it);

            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));

            // 启用企业签名
            if (EnableWorkFlowSign.isOn(this)) {
                // With signatures enabled, reusing a signature needs a number of days, and
                // agreeing needs a signature. The expiry, reuse flag, signature and choice are
                // then sent along.
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // A failed check buffers the message and returns to modify, keeping the step number.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // The work_flow_ flag is set in the modify buffer before returning to modify.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranAG.modify?tbNo=" + tbNo);
        }
    }

    /**
     * 显示签核记录
     */
    public IPage showFlowRecord() {
        // Shows the signing record of the document given by the "TBNo" parameter, with the header
        // hidden so only content shows.
        UICustomPage jspPage = new UICustomPage(this);

        // 隐藏组件,只显示页面的内容部分
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));
        String tbNo = this.getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("调用错误，必须传入销售退货单号！");
            return jspPage;
        }

        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataRow cdsTranH = svr.dataOut().head();
        UISheetLine section = new UISheetLine(jspPage.getContent());
        // An empty result head means no signing record exists yet.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        } else {
            section.setCaption("签核信息");
            // Number, subject and remark are HTML-escaped before being placed in the page.
            new UIText(new UIComponent(section)).setText(String.format("销售退货单号：%s", StringEscapeUtils.escapeHtml4(tbNo), Utils.isEmpty(cdsTranH.getString("Data_"))));
            new UIText(new UIComponent(section)).setText(String.format("%s", StringEscapeUtils.escapeHtml4(cdsTranH.getString("Subject_"))));
            new UIText(new UIComponent(section)).setText(String.format("备注：%s", StringEscapeUtils.escapeHtml4(cdsTranH.getString("Remark_"))));
            UIComponent line4 = new UIComponent(section);
            new UIText(line4).setText("<hr>签核记录：");
            new UIText(line4).setText(cdsTranH.getString("Remark"));
            new UIText(line4).setText("<hr>");
            return jspPage;
        }

    }

    /**
     * 保存批号资料
     */
    public Object updateLotNoData() throws IOException {

        // Saves lot numbers posted as DataSet JSON in "data" for the document kept in the
        // selectLotNo buffer. It looks up the bin, copies lot, quantity and part for each row, and
        // calls saveLotNoAll. An empty post or missing number is reported first.
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            rm.setMessage("要保存的批号不允许为空");
            this.getResponse().getWriter().print(rm);
            return null;
        }
        String tbNo;
        // The number was stored by selectLotNo; without it nothing is saved.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.selectLotNo")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("LotNo_", "Num_", "PartCode_"))
            defs.add(code);

        // 根据单号与商品编号查询仓别
        ServiceSign svr = StockServices.SvrLotNo.searchCWCode.callLocal(this, DataRow.of("TBNo_", tbNo, "PartCode_", dataSet.getString("PartCode_")));
        // The bin is looked up for the document and the part code of the current posted row. That
        // bin goes into the head for every lot row.
        if (svr.isFail()) {
            rm.setMessage(svr.message());
            this.getResponse().getWriter().print(rm);
            return null;
        }
        String cwCode = svr.dataOut().getString("CWCode_");
        DataSet dataIn = new DataSet();
        // The date comes from the current posted row, and the document number is also sent as the
        // source number.
        dataIn.head().setValue("TBDate_", dataSet.getFastDate("TBDate_"));
        dataIn.head().setValue("TBNo_", tbNo);
        dataIn.head().setValue("SrcNo_", tbNo);     // 来源单号
        dataIn.head().setValue("CWCode_", cwCode); // 仓别
        // Every posted row becomes a lot row holding only lot number, quantity and part code.
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), defs);  //LotNo_批号，Num_数量，PartCode_商品编号
        }
        ServiceSign svr1 = StockServices.SvrLotNo.saveLotNoAll.callLocal(this, dataIn);
        if (svr1.isFail()) {
            rm.setMessage(svr1.message());
        } else {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        }
        // Unlike the early exits, which write to the response, the result is returned as a JSON
        // page.
        return (new JsonPage(this)).setData(rm);
    }

    /**
     * 查看批号明细
     */
    public IPage searchLotNoDetail() {
        // Lists the lots chosen for the document in the modify buffer, with a phone layout that
        // groups columns into table lines.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
        header.setPageTitle("查看批号明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看销售退货单明细选择的批号明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            String tbNo = buff.getString("tbNo");
            ServiceSign svr = StockServices.SvrLotNo.searchTBNoLotNoDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            // isFail passes a failure message to the page and the page is returned without a grid.
            if (svr.isFail(jspPage::setMessage))
                return jspPage;
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "商品编号", "PartCode_", 6);
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            StringField col3 = new StringField(grid, "英文品名", "EnDesc_", 6);
            StringField col4 = new StringField(grid, "批号", "LotNo_", 6);
            StringField col5 = new StringField(grid, "仓别", "CWCode_", 6);
            StringField col6 = new StringField(grid, "数量", "Num_", 6);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col2});
                grid.addLine().addItem(new AbstractField[]{col1, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * 文件上传
     */
    public IPage uploadFile() throws Exception {
        // Attachment page for this document type. upload and deleteFile use the same form id, so
        // files stay tied to TFrmTranAG documents.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("TOrd", "销售管理");
        build.addMenuPath("TFrmTranAG", "销售退货单");
        build.addMenuPath("TFrmTranAG.modify", "修改销售退货单");
        build.setFormId("TFrmTranAG");
        return build.execute();
    }

    /**
     * 文件上传
     */
    public IPage upload() throws IOException, FileUploadException {
        // Receives an uploaded attachment for TFrmTranAG.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmTranAG");
        return build.upload();
    }

    /**
     * 删除文件
     */
    public IPage deleteFile() {
        // Deletes an attachment of TFrmTranAG.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmTranAG");
        return build.deleteFile();
    }

    /**
     * 导入客诉单
     */
    public IPage importKS() {
        // Sends the user to the complaint picker. Its buffer gets the customer, the 退料 (return
        // material) plan, type AG, a title and the page to go back to, and chosen complaints come
        // back through ksAppendBody.
        String cusCode = this.getRequest().getParameter("cusCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), String.format("SelectTranKS"))) {
            buff.setValue("cusCode", cusCode);
            buff.setValue("plan_", CustomerComplaintHEntity.CustomerComplaintPlanEnum.退料);
            buff.setValue("tb", TBType.AG.name());
            buff.setValue("selectTitle", "导入客诉单");
            buff.setValue("proirPage", "TFrmTranAG.modify");
        }
        return new RedirectPage(this, "SelectTranKS");
    }

    /**
     * Adds the part named in a complaint to this AG document. The quantity and free flag come from
     * the complaint's source document. After saving, the complaint is marked handled with this AG
     * number; the reply is JSON.
     */
    public void ksAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<String, Object>();

        try (TranAGRecord obj = new TranAGRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
                String tbNo_KS = this.getRequest().getParameter("tbNo");
                String tbNo_AG = buff.getString("tbNo");

                // The complaint head supplies one part code and the source number used below.
                DataSet dsKS = CrmServices.SvrTranKS.download.callLocal(this, DataRow.of("tb_no_", tbNo_KS)).getDataOutElseThrow();
                DataSet dsAG = obj.open(tbNo_AG);

                String partCode = dsKS.head().getString("part_code_");
                String doNo = dsKS.head().getString("src_no_");
                StringBuilder msg = new StringBuilder();

                // The complaint's source number is taken as a delivery document, whose quantity
                // and free flag come from the line holding the complaint's part.
                DataSet dataOut = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", doNo)).getDataOutElseThrow();

                // If the source document has no line for the part, nothing is added. The document
                // is still saved and the complaint still marked handled.
                if (dataOut.locate("PartCode_", partCode)) {
                    double num = dataOut.getDouble("Num_");
                    boolean isFree = dataOut.getBoolean("IsFree_");
                    // A line with the same part, free flag and promotion number gets its quantity
                    // increased, and the spare quantity follows the new quantity when free.
                    if (dsAG.locate("PartCode_;IsFree_;SPNo_", partCode, isFree, dataOut.getString("SPNo_"))) {
                        dsAG.setValue("Num_", dsAG.getDouble("Num_") + num);
                        dsAG.setValue("SpareNum_", isFree ? dsAG.getDouble("Num_") : 0);
                    } else {
                        dsAG.append();
                        // New lines copy prices, bin, pack data and amounts from the source line.
                        // They are then numbered, marked not final and allowed discount.
                        String[] fields = {"PartCode_", "CusPart_", "Desc_", "Spec_",
                                "Unit_", "CWCode_", "Num_", "GoodUP_",
                                "Discount_", "OriUP_", "UPControl_",
                                "CurStock_", "CostUP_", "BoxOriUP_",
                                "BoxOriAmount_", "Unit1_", "Rate1_", "Num1_"
                                , "BillStatus_", "OriAmount_"};
                        dsAG.copyRecord(dataOut.current(), fields);
                        dsAG.setValue("CorpNo_", getCorpNo());
                        dsAG.setValue("TBNo_", tbNo_AG);
                        dsAG.setValue("It_", dsAG.recNo());
                        dsAG.setValue("SpareNum_", isFree ? dsAG.getDouble("Num_") : 0);
                        dsAG.setValue("Final_", false);
                        dsAG.setValue("AllowDiscount_", 1);
                    }
                }
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg);
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // The complaint is marked handled with this AG number only after the save
                // succeeds. A failure here is reported even though the lines are already saved.
                ServiceSign svr = CrmServices.SvrTranKS.modifyHandleStatus.callLocal(this, DataRow.of("tb_no_", tbNo_KS, "handle_status_", CustomerComplaintHEntity.HandleStatusEnum.已处理, "do_no_", tbNo_AG));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                ShoppingImpl sp = Application.getBean(this, ShoppingImpl.class);
                sp.write(TBType.OD, tbNo_AG, dsAG.size());
                map.put("msg", "添加成功!");
                map.put("num", dsAG.size());
                IMenuBar menuBar = Application.getBean(this, IMenuBar.class);
                map.put("menu", menuBar.buildMenusBar(this));
                this.getResponse().getWriter().print(new Gson().toJson(map));
            }
        } catch (Exception e) {
            // Any exception, including failed downloads through getDataOutElseThrow, is logged and
            // returned as the message.
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            this.getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    /**
     * Passes the function code to the base class's default dispatcher.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
