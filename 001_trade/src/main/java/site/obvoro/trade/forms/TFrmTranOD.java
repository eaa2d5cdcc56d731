package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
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
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.queue.AsyncService;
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
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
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
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.fileupload.FileUploadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.CusQuotationGrade;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EanbleSalesPromotion;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableProductSubmitCheck;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.AllowBCCouponInput;
import site.obvoro.common.admin.options.user.AllowUpdateBCLogistics;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ITBConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CredentialTicket;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.entity.CustomerComplaintHEntity;
import site.obvoro.common.crm.services.TAppCusShareBrand;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.custom.CustomServices;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.ProductPrice;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.NumBadgeItem;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.other.UIInputText;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.page.UIPage;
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
import site.obvoro.trade.SPParts;
import site.obvoro.trade.report.LackODReport;
import site.obvoro.trade.report.NoticeODReport;
import site.obvoro.trade.report.TranODReport;

/**
 * 销售订单处理选单
 */
@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "李华", date = "2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranOD.class);
    @Autowired
    public CurrencyRate currencyRate;

    public interface TFrmTranOD_executeImpl extends PluginsImpl {
        default void execute_attachUrl(UISheetUrl section) {
        }
    }

    public interface TFrmTranOD_searchMaterialsImpl extends PluginsImpl {
        /**
         * 用料齐套查询界面，添加导出链接
         */
        void searchMaterials_addExportUrl(IHandle handle, UISheetExportUrl exportUrl, ServiceSign sign);
    }

    @Override
    public IPage execute() throws ServiceExecuteException {
        // 创建界面对象
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("销售订单");
        PassportRecord ps = new PassportRecord(this, "sell.order.wholesale");

        // 是否显示批发价
        ReportOptions report = new ReportOptions(this);
        // Prices are shown unless the report option is set to hide them.
        boolean showWholesaleUP = report.getShowWholesaleUP() != TUserUPControl.upHide;

        // 页脚
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加单据", "TFrmTranOD.appendStep1");

        // 插件队列
        List<TFrmTranOD_executeImpl> plugins = PluginsFactory.getPluginsList(this, TFrmTranOD_executeImpl.class);

        // 使用临时缓存，并给出关键字
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranOD.class.getSimpleName())) {
            // js脚本
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });
            // form1
            DataRow searchData = new DataRow();
            searchData.setValue("TBNo_", "OD*");
            // These two accounts start the date range one month back, while every other account
            // starts from today.
            if ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo()))
                searchData.setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -1).getDate());
            else
                searchData.setValue("TBDate_From", new FastDate());
            searchData.setValue("TBDate_To", new FastDate());
            searchData.setValue("Process_", "");
            searchData.setValue("PrepareStatus_", "");
            // Status_ defaults to -2 and MaxRecord_ to 500. Both can be overridden by the saved
            // configuration or by the request read below.
            searchData.setValue("Status_", "-2");
            searchData.setValue("MaxRecord_", 500);
            boolean showAllCus = ShowAllCus.isOn(this);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(searchData);
            search.strict(false);

            // 模板
            int display = 0;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getString("订货单号", "TBNo_")).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getDateRange("单号日期", "TBDate_From", "TBDate_To")).display(0);
            search.addBlock(style.getCodeName("订货客户", "CusCode_", DialogConfig.showCusDialog())).display(display);
            search.addBlock(style.getCodeName("收货客户", "RecCode_", DialogConfig.showCusDialog())).display(display);
            LinkedHashMap<String, String> processStringMap = new LinkedHashMap<>();
            processStringMap.put("", "所有出货状态");
            processStringMap.put("0", "等待出货");
            processStringMap.put("1", "部分出货");
            processStringMap.put("2", "全部出货");
            processStringMap.put("3", "未出货完成");
            search.addBlock(style.getString("出货进度", "Process_").toMap(processStringMap)).display(display);

            LinkedHashMap<String, String> processStatusMap = new LinkedHashMap<>();
            processStatusMap.put("", "所有备货状态");
            processStatusMap.put("0", "等待备货");
            processStatusMap.put("1", "部分备货");
            processStatusMap.put("2", "全部备货");
            processStatusMap.put("3", "未备货完成");
            search.addBlock(style.getString("备货状态", "PrepareStatus_").toMap(processStatusMap)).display(display);

            search.addBlock(style.getCodeName("业务人员", "SalesCode_", DialogConfig.showsalesmanDialog())).display(display);
            if (showAllCus) {
                search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showsalesmanDialog())).display(display);
                search.addBlock(style.getCodeName("更新人员", "UpdateUser_", DialogConfig.showsalesmanDialog())).display(display);
            }

            // 启用签核流程时，状态增加签核选项
            var workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.OD.name()))
                    .getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            SsrBlock statusTl = search.addBlock(StatusField.get("Status_"));
            statusTl.display(display);
            // When sign-off workflow is on for OD documents, a "2" option is added to the status
            // choices. The lookup throws if the service returns no head row.
            if (workFlowEnabled) {
                statusTl.toMap("2", "签核状态");
            }

            search.addBlock(style.getString("发货仓别", "WHCode_").dialog(DialogConfig.showPartStockDialog())).display(display);
            search.addBlock(style.getString("客户单号", "CusOrdNo_")).display(display);
            search.addBlock(style.getBoolean("现金收款", "CashAmount_")).display(display);
            search.addBlock(style.getBoolean("企业代收", "FastAmount_")).display(display);
            search.addBlock(style.getBoolean("银行付款", "BankAmount_")).display(display);
            search.addBlock(style.getBoolean("后付款", "NoPay_")).display(display);
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));

            // 导入默认查询条件
            search.loadConfig(this);
            // Submitted values are read only when the request carries the "submit" field equal to
            // "search"; otherwise the form keeps its defaults and saved config.
            search.readAll(getRequest(), "submit", "search");

            // 数据查询
            DataRow headIn = new DataRow();
            // The search service receives a copy of the form values, so the flag rewrites below
            // never leak back into the search form or its buffer.
            headIn.copyValues(searchData);
            // Each payment checkbox is turned from a boolean into its payment-type code before the
            // search call; unchecked boxes keep their false value. NoPay_ maps to 0, CashAmount_
            // to 1, FastAmount_ to 2 and BankAmount_ to 3.
            if (headIn.getBoolean("NoPay_")) {
                headIn.setValue("NoPay_", 0);
            }
            if (headIn.getBoolean("CashAmount_")) {
                headIn.setValue("CashAmount_", 1);
            }
            if (headIn.getBoolean("FastAmount_")) {
                headIn.setValue("FastAmount_", 2);
            }
            if (headIn.getBoolean("BankAmount_")) {
                headIn.setValue("BankAmount_", 3);
            }

            headIn.setValue("TB_", TBType.OD.name());
            ServiceSign svr = TradeServices.TAppTranOD.search_od.callLocal(this, headIn);
            // On a failed search, only the error message is shown. The toolbar, export links and
            // totals are never built in that case.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // On phones the list is re-sorted by order number, newest first, because the mobile
            // order differs from the desktop order.
            if (getClient().isPhone()) {
                // 手机的排序和电脑的排序不同，需要单独处理
                dataOut.setSort(new String[]{"TBNo_ DESC"});
            }

            // form2
            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(aform);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                var block1 = new VuiBlock2101(chunk);
                // Row checkboxes and the footer's check-all control appear only when a plugin
                // attaches footer buttons. Both target the "items" inputs, which hold order
                // numbers.
                if (Plugins.attachFooter(this, footer, "execute")) {
                    footer.setCheckAllTargetId("items");
                    block1.slot0(chunkStyle.getCheckboxIt("items", () -> dataOut.getString("TBNo_")));
                } else {
                    block1.slot0(chunkStyle.getIt());
                }
                block1.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranOD.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                var block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("订单日期", "TBDate_"));
                block11.slot1(chunkStyle.getString2("客户简称", "CusName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    url.putParam("url", getClass().getSimpleName());
                    return url.getUrl();
                }));
                block11.slot2(chunkStyle.getString2("收货客户", "RecName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("RecCode_"));
                    url.putParam("url", getClass().getSimpleName());
                    return url.getUrl();
                }));

                var block2 = new VuiBlock3201(chunk);
                // Values 0, 1 and 2 map to waiting, partial and complete stock preparation. Any
                // other value is shown as a status error.
                block2.slot0(chunkStyle2.getCustomString("备货", "PrepareStatus_", () -> {
                    if (dataOut.getInt("PrepareStatus_") == 0) {
                        return "<div class='progress1' title='等待备货'><span></span></div>";
                    } else if (dataOut.getInt("PrepareStatus_") == 1) {
                        return "<div class='progress2' title='部分备货'><span></span></div>";
                    } else if (dataOut.getInt("PrepareStatus_") == 2) {
                        return "<div class='progress3' title='备货完成'><span></span></div>";
                    } else {
                        return "<div class='progress4' title='状态错误'><span></span></div>";
                    }
                }));

                // Partial (1) and full (2) shipment states link to the shipment detail page for
                // this order, covering the dates from the order date up to now. 0 shows as waiting
                // and any other value as an error.
                block2.slot1(chunkStyle2.getCustomString("出货", "Process_", () -> {
                    if (dataOut.getInt("Process_") == 0) {
                        return "<div class='progress1' title='等待出货'><span></span></div>";
                    } else if (dataOut.getInt("Process_") == 1) {
                        return String.format("<a href='%s' target='_blank'><div class='progress2' title='部分出货'><span></span></div></a>",
                                UrlRecord.builder("FrmTranBCDetail")
                                        .put("OrdNo_", dataOut.getString("TBNo_"))
                                        .put("TBDate_From", dataOut.getString("TBDate_"))
                                        .put("TBDate_To", new Datetime().toString())
                                        .build().getUrl());
                    } else if (dataOut.getInt("Process_") == 2) {
                        return String.format("<a href='%s' target='_blank'><div class='progress3' title='全部出货'><span></span></div></a>",
                                UrlRecord.builder("FrmTranBCDetail")
                                        .put("OrdNo_", dataOut.getString("TBNo_"))
                                        .put("TBDate_From", dataOut.getString("TBDate_"))
                                        .put("TBDate_To", new Datetime().toString())
                                        .build().getUrl());
                    } else {
                        return "<div class='progress4' title='状态错误'><span></span></div>";
                    }
                }));

                block2.slot2(chunkStyle2.getCustomString("业务人员", "SalesName", () -> {
                    var userCode = dataOut.getString("SalesCode_");
                    // Sales codes ending in "0000" and empty codes are shown as plain text without
                    // a link to the user page.
                    if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("SalesName"));
                    } else {
                        return dataOut.getString("SalesName");
                    }
                }));

                var block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle.getString2("印数", "PrintTimes_"));
                block3.slot1(chunkStyle.getString2("订单交期", "OutDate_"));
                block3.slot2(chunkStyle.getString2("管理编号", "ManageNo_"));

                if (showWholesaleUP) {
                    var block5 = new VuiBlock2201(chunk);
                    // Amounts are formatted with a precision argument of -2.
                    block5.slot0(chunkStyle2.getCustomString("总金额", "TOriAmount_", () -> "" + dataOut.getDouble("TOriAmount_", -2)));
                    // The original-currency amount is shown only when wholesale prices are visible
                    // and the currency-rate menu is enabled for this account.
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        block5.slot1(chunkStyle2.getCustomString("原币金额", "Amount_", () -> "" + dataOut.getDouble("Amount_", -2)));
                    }
                    block5.ratio(1, 2);
                }

                if ("214007".equals(getCorpNo())) {
                    var block4 = new VuiBlock1101(chunk);
                    block4.slot0(chunkStyle.getRowString2("品名规格", "Products"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(aform, dataOut);
                // fdSelect stays null unless a plugin attaches footer buttons.
                StringField fdSelect = null;
                if (Plugins.attachFooter(this, footer, "execute")) {
                    footer.setCheckAllTargetId("items");

                    fdSelect = new StringField(grid, "选择", "select", 2);
                    fdSelect.setAlign("center").setShortName("")
                            .createText((record, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s\"/>",
                                    record.getString("TBNo_")));
                }
                new ItField(grid);
                var col1 = new TBNoField(grid, "订货单号", "TBNo_", "Status_").setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmTranOD.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, "订单日期", "TBDate_");
                var col3 = new CusField(grid, "客户简称", "CusCode_", "CusName");
                col3.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("CusCode_"));
                    url.putParam("url", getClass().getSimpleName());
                });
                var col4 = new CusField(grid, "收货客户", "RecCode_", "RecName");
                col4.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("RecCode_"));
                    url.putParam("url", getClass().getSimpleName());
                });
                StringField col18 = new StringField(grid, "客户代码", "CusCode_", 4);

                StringField col5 = new StringField(grid, "客户订单", "CusOrdNo_", 6);
                col5.setAlign("center");
                AbstractField col14 = new StringField(grid, "发货仓别", "WHCode_", 4);
                new UserField(grid, "业务人员", "SalesCode_", "SalesName");

                DoubleField col15 = null;
                if (showWholesaleUP) {
                    new DoubleField(grid, "总金额", "TOriAmount_", 3);
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        col15 = new DoubleField(grid, "原币金额", "Amount_", 3);
                    }
                }
                var col7 = new StringField(grid, "备货", "PrepareStatus_", 2);
                col7.createText((record, html) -> {
                    if (record.getInt("PrepareStatus_") == 0) {
                        html.println("<div class='progress1' title='等待备货'><span></span></div>");
                    } else if (record.getInt("PrepareStatus_") == 1) {
                        html.println("<div class='progress2' title='部分备货'><span></span></div>");
                    } else if (record.getInt("PrepareStatus_") == 2) {
                        html.println("<div class='progress3' title='备货完成'><span></span></div>");
                    } else {
                        html.println("<div class='progress4' title='状态错误'><span></span></div>");
                    }
                }).setAlign("center");

                var col9 = new StringField(grid, "出货", "Process_", 2);
                col9.createText((record, html) -> {
                    if (record.getInt("Process_") == 0) {
                        html.println("<div class='progress1' title='等待出货'><span></span></div>");
                    } else if (record.getInt("Process_") == 1) {
                        html.println("<a href='%s' target='_blank'>",
                                UrlRecord.builder("FrmTranBCDetail")
                                        .put("OrdNo_", record.getString("TBNo_"))
                                        .put("TBDate_From", record.getString("TBDate_"))
                                        .put("TBDate_To", new Datetime().toString())
                                        .build().getUrl());
                        html.println("<div class='progress2' title='部分出货'><span></span></div>");
                        html.println("</a>");
                    } else if (record.getInt("Process_") == 2) {
                        html.println("<a href='%s' target='_blank'>",
                                UrlRecord.builder("FrmTranBCDetail")
                                        .put("OrdNo_", record.getString("TBNo_"))
                                        .put("TBDate_From", record.getString("TBDate_"))
                                        .put("TBDate_To", new Datetime().toString())
                                        .build().getUrl());
                        html.println("<div class='progress3' title='全部出货'><span></span></div>");
                        html.println("</a>");
                    } else {
                        html.println("<div class='progress4' title='状态错误'><span></span></div>");
                    }
                }).setAlign("center");

                new StringField(grid, "印数", "PrintTimes_", 2).setAlign("center");
                var col19 = new StringField(grid, "物流公司", "Logistics_", 4);
                var col20 = new StringField(grid, "物流单号", "FastMail_", 6);
                col20.createUrl((record, url) -> {
                    // Tracking numbers link to a web search for the number, opened in a new tab.
                    url.setSite("https://www.baidu.com/s");
                    url.putParam("wd", record.getString("FastMail_"));
                    url.setTarget("_blank");
                });
                var col10 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
                var col12 = new DateField(grid, "订单交期", "OutDate_");
                StringField col13 = new StringField(grid, "管理编号", "ManageNo_", 6);
                // This account also gets a product name and spec column.
                if ("214007".equals(getCorpNo())) {
                    new StringField(grid, "品名规格", "Products", 12);
                }

                var col16 = new DoubleField(grid, "合计数量", "SumNum_", 4);
                var col17 = new UserField(grid, "建档人员", "AppUser_", "AppName");
                var col21 = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName");

                var line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_");
                var line2 = grid.getLine(2);
                new StringField(line2, "", "blank");
                new StringField(line2, "签核进度", "CheckRecord");
                var line3 = grid.getLine(3);
                new StringField(line3, "", "blank");
                new StringField(line3, "签核意见", "check_remark_");

                // 增加字段配置
                List<AbstractField> items = new ArrayList<>();
                items.add(col10);
                items.add(col12);
                // col15 stays null when wholesale prices are hidden or the currency-rate menu is
                // off, so this list can hold a null entry.
                items.add(col15);
                items.add(col13);
                items.add(col4);
                items.add(col14);
                items.add(col19);
                items.add(col20);
                items.add(col16);
                items.add(col17);
                items.add(col18);
                items.add(col21);
                // 设置动态列
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The third argument tells the column manager whether the grid holds any rows, so
                // an empty result is handled separately from a filled one.
                gcm.loadFromMongo("TFrmTranOD", items, grid.dataSet().size() > 0);

                // Before each row is printed, its three detail lines are shown only when their
                // field is non-empty. A null value still counts as non-empty here.
                grid.setBeforeOutput(line -> {
                    line1.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    line2.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    line3.setVisible(!"".equals(line.dataSet().getString("check_remark_")));
                });
                // The remark, sign-off progress and sign-off opinion cells span every master
                // column except the leading blank cell. With 20 master fields, for example, each
                // spans 19 columns. This reads the field count after every column has been added,
                // so it must stay after the grid is built.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line3.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            // end form2
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // add tool
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("销售订单可用于处理下游的采购订单，转成销售单，对于生产企业可用于转成生产订单");
            help.addLine("<span style='font-weight: bold'>备货状态：指销售订单明细是否有转销售单草稿</span>");
            help.addLine("<span style='font-weight: bold'>出货进度：销售单生效回写销售订单出货数量</span>");

            Plugins.attachHelp(this, help, "execute");

            help.addLine("<div><span class='tranODStatuName'>等待</span><span class=\"progress1\" style=\"width: 3em;margin: 0 0.5em 0 1em;\"><span></span></span></div>" +
                    "<div><span class='tranODStatuName'>部分</span><span class=\"progress2\" style=\"width: 3em;margin: 0 0.5em 0 1em;\"><span></span></span></div>" +
                    "<div><span class='tranODStatuName'>全部</span><span class=\"progress3\" style=\"width: 3em;margin: 0 0.5em 0 1em;\"><span></span></span></div>" +
                    "<div><span class='tranODStatuName'>错误</span><span class=\"progress4\" style=\"width: 3em;margin: 0 0.5em 0 1em;\"><span></span></span></div>");

            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setName("复查订单销售价").setSite("TFrmTranOD.checkODUP");
            // Table customisation is offered only on desktop, because only the desktop view builds
            // the grid.
            if (!getClient().isPhone()) {
                section.addUrl().setName("表格自定义").setSite("TFrmTranOD.setExecuteCustomGrid");
            }
            section.addUrl().setName("用料齐套查询").setSite("TFrmTranOD.searchMaterials");
            section.addUrl().setName("下游采购明细").setSite("TFrmTranOD.vineODDetail");

            plugins.forEach(item -> item.execute_attachUrl(section));
            Plugins.attachMenu(this, section, "execute");

            // 导出
            if (dataOut.size() > 0) {
                if (ps.isOutput()) {
                    UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                    UrlRecord url = section2.addUrl();
                    url.setName("导出所有的订单明细").setSite("TFrmTranOD.exportDetail");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());

                    url = section2.addUrl();
                    url.setName("导出所有的订单清单").setSite("TFrmTranOD.exportList");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                }

                // 数据合计
                if (showWholesaleUP) {
                    var sr = new SumRecord(dataOut);
                    // Sums are taken over the returned rows only, which are capped by MaxRecord_.
                    sr.addField("TOriAmount_", "FinishAmount_", "Amount_", "SumNum_").run();
                    UISheetLine section3 = new UISheetLine(toolbar);
                    section3.setCaption("数据合计");
                    double oriAmount = sr.getDouble("TOriAmount_");
                    // 指定帐套的总金额需扣除已完成金额
                    if ("164003".equals(getCorpNo())||"214015".equals(getCorpNo())) {
                        oriAmount -= sr.getDouble("FinishAmount_");
                    }
                    new StrongItem(section3).setName("总金额").setValue(oriAmount);
                    new StrongItem(section3).setName("总数量").setValue(sr.getDouble("SumNum_"));
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        new StrongItem(section3).setName("总原币金额").setValue(sr.getDouble("Amount_"));
                    }
                }
            }
        }

        // 返回页面
        return jspPage;
    }


    public IPage searchMaterials() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/ord/od/TFrmTranOD_searchMaterials.js");
        jspPage.addScriptCode(html -> {
            html.println("page_main();");
        });

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("用料齐套查询");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("用于查询产品是否欠料");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranOD.searchMaterials")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranOD.searchMaterials").buffer(buff).dataRow(new DataRow()).strict(false);
            // The customer field is hidden by default on phones. On other clients it is shown on
            // demand and uses the PC template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchMaterials_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchMaterials_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();

            String pid = getRequest().getParameter("pid");
            if (getClient().isPhone())
                search.dataRow().setValue("IsPhone_", true);
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(formStyle.getCodeName("商品编号", "PartCode_",
                            DialogConfig.showProductDialog())));
            search.addBlock(formStyle.getString("试算数量", "Num_"));
            // The trial quantity defaults to 1. It is set before readAll so a submitted or
            // buffered value can replace it.
            search.dataRow().setValue("Num_", 1);
            search.addBlock(formStyle.getCodeName("适用客户", "CusCode_", DialogConfig.showCusDialog())
                    .placeholder("请点击获取客户")).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataSet dataOut = new DataSet();
            ServiceSign svr = null;
            // The query runs only on an explicit submit or on paging. The first visit shows an
            // empty grid, which keeps the service from being called with the default form values.
            if (!Utils.isEmpty(getRequest().getParameter("submit"))
                    || !Utils.isEmpty(getRequest().getParameter("pageno"))) {
                svr = TradeServices.TAppTranOD.searchMaterials.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            OperaField col0 = new OperaField(grid);
            col0.setWidth(2);
            col0.setField("opera2");
            col0.setName("");
            col0.createUrl((record, url) -> {
                // Only rows that have an IsPartCode_ get a "+" link. It reloads this page for that
                // part, using the row's NeedNum_ as the trial quantity, so the materials tree can
                // be drilled into level by level.
                if (!Utils.isEmpty(record.getString("IsPartCode_"))) {
                    col0.setValue("+");
                    String url1 = String.format(
                            "TFrmTranOD.searchMaterials?PartCode_=%s&Num_=%s&submit=true",
                            record.getString("IsPartCode_"), record.getString("NeedNum_"));
                    // 明细行标识：上级行标识加当前行号
                    String it1 = (pid == null ? "" : pid + "-") + record.dataSet().recNo();
                    // Each record's tree id and drill-down url are escaped before being placed
                    // inside single-quoted JavaScript string arguments, so a quote or backslash
                    // cannot end the literal.
                    url.setSite(String.format("javascript:showBillDetailed('%s','%s')", escapeJsString(it1),
                            escapeJsString(url1)))
                            .setCssStyle("font-size: 1.6rem");
                } else {
                    col0.setValue("");
                }
            });
            ItField it = new ItField(grid);
            StringField col8 = new StringField(grid, "品牌", "Brand_", 5);
            StringField col9 = new StringField(grid, "类别", "class", 6);
            col9.createText((record, html) -> {
                        // The category shows the deepest non-empty level with its parents.
                        // Class1-Class2-Class3 when Class3_ is set, Class1-Class2 when only
                        // Class2_ is set, otherwise Class1 alone.
                        if (!Utils.isEmpty(record.getString("Class3_")))
                            html.print("%s-%s-%s", record.getString("Class1_"),
                                    record.getString("Class2_"), record.getString("Class3_"));
                        else if (!Utils.isEmpty(record.getString("Class2_")))
                            html.print("%s-%s", record.getString("Class1_"), record.getString("Class2_"));
                        else
                            html.print("%s", record.getString("Class1_"));
                    });
            StringField col = new StringField(grid, "料号", "PartCode_", 4);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col3 = new DoubleField(grid, "库存", "Stock_", 3);
            DoubleField col4 = new DoubleField(grid, "待领料量", "PlanNum_", 3);
            DoubleField col10 = new DoubleField(grid, "待进货量", "PurNum_", 3);
            DoubleField col11 = new DoubleField(grid, "待生产量", "MakeNum_", 3);
            DoubleField col5 = new DoubleField(grid, "可用量", "balanceNum", 3);
            DoubleField col6 = new DoubleField(grid, "需求数量", "NeedNum_", 3);
            ReportOptions report = new ReportOptions(this);
            TUserUPControl showInUP = report.getShowInUP();
            DoubleField col7 = null;
            // The cost column is created only when the user's price-visibility setting is not
            // upHide. When it is upHide, col7 stays null and is still handed to the phone layout.
            if (showInUP != TUserUPControl.upHide) {
                col7 = new DoubleField(grid, "成本", "CostUP_", 3);
            }

            // Phones get a fixed stacked layout. Other clients let GridColumnsManager apply the
            // user's saved column setup, which is edited through setExecuteSearchMaterials.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col9).setTable(true);
                grid.addLine().addItem(col, col8).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            } else {
                List<AbstractField> items = new ArrayList<>();
                items.add(col8);
                items.add(col9);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The last argument tells the manager whether the grid has any rows.
                gcm.loadFromMongo("TFrmTranOD.searchMaterials", items, grid.dataSet().size() > 0);
            }

            // 工具栏
            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName("表格自定义")
                    .setSite("TFrmTranOD.setExecuteSearchMaterials");
            UISheetExportUrl section2 = new UISheetExportUrl( toolbar);
            if (!Utils.isEmpty(getRequest().getParameter("submit"))
                    || !Utils.isEmpty(getRequest().getParameter("pageno"))) {
                UrlRecord url2 = section2.addUrl();
                url2.setName("导出execl").setSite("TFrmTranOD.exportMaterials");
                // svr is only set when submit or pageno is present, and the same check guards this
                // block, so svr is non-null here. The failing case already returned early.
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());
            }
            List<TFrmTranOD_searchMaterialsImpl> plugins = PluginsFactory.getPluginsList(this,
                    TFrmTranOD_searchMaterialsImpl.class);
            for (TFrmTranOD_searchMaterialsImpl item : plugins) {
                // Plugins can receive a null svr when the page is opened without submit or pageno,
                // so they must handle that case.
                item.searchMaterials_addExportUrl(this, section2, svr);
            }

            // A message left in the user's form buffer is shown once and then cleared, so it does
            // not appear again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-'
                    || c == '_' || c == '.')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * This is the column-customization page for the materials query. Its owner page and menu path
     * point back to searchMaterials.
     */
    public IPage setExecuteSearchMaterials() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("TFrmTranOD", "销售订单");
        page.addMenuPath("TFrmTranOD.searchMaterials", "用料齐套查询");
        page.setOwnerPage("TFrmTranOD.searchMaterials");
        page.setAction("TFrmTranOD.setExecuteSearchMaterials");
        page.call();
        return page;
    }

    public IPage exportMaterials() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranOD", "TFrmTranOD.exportMaterials");
    }

    public IPage exportMakeInform() throws WorkingException {
        String exportKey = getRequest().getParameter("exportKey");
        // The export parameters are read from a per-user buffer keyed by exportKey. If that buffer
        // is empty, the queue exports with its default input.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(),
                 exportKey)) {
            ExportExcelQueue queue = new ExportExcelQueue(this);
            if (!buff.isNull()) {
                DataSet dataIn = new DataSet();
                dataIn.setJson(buff.getString("data"));
                queue.setDataIn(dataIn);
            }
            return queue.export("TFrmTranOD", "TFrmTranOD.exportMakeInform");
        }
    }

    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranOD", "TFrmTranOD.exportList");
    }

    public IPage exportDetail() throws WorkingException {
        // Detail export loads its rows through the getDetailData service, not the queue's default
        // download service.
        return new ExportExcelQueue(this).setDownloadService(TradeServices.TAppTranOD.getDetailData)
                .export("TFrmTranOD", "TFrmTranOD.exportDetail");
    }

    // 修改页面的插件扩展接口
    public static interface TFrmTranOD_modifyImpl extends PluginsImpl {
        void modify_attachPrintReport(UISheetUrl section, DataRow head, ExportFile file);

        void modify_addGridColumn(DataGrid grid, TUserUPControl showInUP);

        void modify_phone_attachColumn(DataGrid grid, List<StringField> list);
        /**
         * This hook is optional. The empty default lets plugins implement only the other three
         * methods.
         */
        default void modify_attachUrl(UISheetUrl section1, DataSet dataOut) {

        }
    }

    // 删除表体自定义
    public static interface TFrmTranOD_deleteBodyImpl extends PluginsImpl {
        void deleteBody_deleteOther(IHandle handle, String bodyUID, String tableName);
    }


    public IPage modify() throws WorkingException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.setPageTitle("修改销售订单");
        List<TFrmTranOD_modifyImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmTranOD_modifyImpl.class);

        // 临时订单复制
        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                TicketFactory.copyTicket(this, getCorpNo(), "TAppTranOD.copyTicket", TBType.OD.name(), getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }
        // 是否多单位报价类别
        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

        UICustomPage page;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty order number means neither the request nor the user buffer supplied one.
            // The message is formatted with that same empty value.
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的%s单号！", tbNo));
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle("单据内容");
            jspPage.setSearchWaitingId(search.getId());

            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            ReportOptions report = new ReportOptions(this);
            // 判断客户是否开启获取严格单价等级 true=启用 false=不启用
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusCode = dataOut.head().getString("CusCode_");
            // A missing customer stops the page with CusNotFindException, because the price level
            // and the quote control are both taken from the customer.
            CusInfoEntity cusInfo = cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
            // When quote control is on for the customer, the discount, unit-price and
            // package-price cells are read-only even for a user with read-write price rights. A
            // null value here would throw when it is unboxed further down.
            Boolean enableQuoteControl = cusInfo.getEnableQuoteControl_();
            CusInfoEntity.OutUPLevelEnum outUpLevel = cusInfo.getOutUPLevel_();
            // 明细行金额权限
            TUserUPControl upControl = report.getUpControl(outUpLevel);

            new StringField(search, "单据状态", "Status_").setHidden(true);
            new StringField(search, "订单编号", "TBNo_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            new StringField(search, "发货仓别", "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            CodeNameField fdCusCode = new CodeNameField(search, "付款客户", "CusCode_");
            fdCusCode.setNameField("CusName_");
            fdCusCode.setDialog(DialogConfig.showCusDialog());
            CodeNameField fdRecCode = new CodeNameField(search, "收货客户", "RecCode_");
            fdRecCode.setNameField("RecName_");
            fdRecCode.setDialog(DialogConfig.showCusDialog());
            CodeNameField fdSalesCode = new CodeNameField(search, "业务人员", "SalesCode_");
            fdSalesCode.setNameField("SalesName_");
            fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());

            // 隐藏金额权限
            if (upControl != TUserUPControl.upHide) {
                new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true).setId("TOriAmount_");
                if (salesSlip) {
                    new DoubleField(search, "包装金额", "BoxAmount_").setReadonly(true);
                }

                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, "币别", "Currency_").setReadonly(true);
                    new DoubleField(search, "汇率", "ExRate_").setReadonly(true);
                    new DoubleField(search, "原币金额", "Amount_").setReadonly(true);
                    new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
                    // The decimal places of the order currency and of the default currency are
                    // stored in hidden fields for the client script. A currency that cannot be
                    // found gives 0 places.
                    int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point1_", point1);
                    new DoubleField(search, "母币小数位", "Point2_").setHidden(true);
                    int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this)).map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point2_", point2);
                    new StringField(search, "默认币别", "DefCurrency_").setHidden(true);
                    search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(this));
                }
            }

            new DateField(search, "计划交期", "OutDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new StringField(search, "备注", "Remark_");
            new StringField(search, "<a href=\"TFrmTranOD.selectLogistics\">物流信息</a>", "Logistics_").setReadonly(true);
            new StringField(search, "管理编号", "ManageNo_");

            if ("214001".equals(getCorpNo()))
                new DoubleField(search, "提成比例", "SalesScale_").setReadonly(upControl != TUserUPControl.upReadWrite);

            if ("224023".equals(getCorpNo()) || "231185".equals(getCorpNo())) {
                CodeNameField rdCodeField = new CodeNameField(search, "出库类别", "RDCode_");
                rdCodeField.setNameField("RDName_");
                rdCodeField.setDialog("showReceiveDispatchDialog", new String[]{"1"});
            }

            new ExpendField(search, "其他内容", "other");

            // 增加税金字段
            new DoubleField(search.getExpender(), "税金", "Tax_");

            new UserField(search.getExpender(), "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search.getExpender(), "建档人员", "AppUser_", "AppName").setReadonly(true);

            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            if (getClient().isPhone()) {
                bt0.setType("button").setOnclick("saveTran_phone('TFrmTranOD.saveData',this)");
            } else {
                bt0.setType("button").setOnclick("saveTran('TFrmTranOD.saveData',this)");
            }
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3;
            // While the order is in sign-off (status 2), revoke sends 2, which is routed to the
            // workflow service. Otherwise it sends 0 to return the order to draft.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll loads the posted form into the search fields and returns the button that was
            // pressed, or null on a plain page load. The buttons must all exist before this call.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The submitted value is one of the button values "save", "1", "-1", "0" or "2".
                // Integer.parseInt throws on anything that is not a number.
                int status = Integer.parseInt(submit.getData());
                // Status 2 comes only from the revoke button shown while the order is waiting for
                // sign-off. That case goes to updateFlowH_B. Every other status goes to
                // update_status.
                if (status == 2) {
                    LocalService svr = new LocalService(this, TradeServices.TAppTranOD.updateFlowH_B.id());
                    svr.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr.exec()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    }
                } else {
                    LocalService svr = new LocalService(this, TradeServices.TAppTranOD.update_status.id());
                    if (!svr.exec("Status_", status, "TBNo_", tbNo)) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr.message()));
                    } else {
                        // A WorkFlow_ value in the reply means the order was sent for sign-off
                        // instead of taking effect. The message is parked in the buffer and the
                        // browser is redirected, so a refresh does not post the status again. The
                        // message is shown and cleared after the redirect.
                        if (svr.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", "单据送签成功！");
                            return new RedirectPage(this, "TFrmTranOD.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                            // The status is written into the first copy only so that it matches.
                            // That copy is replaced by the second download that follows.
                            dataOut.head().setValue("Status_", status);
                        }
                    }
                }
            }

            // The order is downloaded a second time after any status change above. The page then
            // shows the stored state rather than the copy taken before the update. If this call
            // fails, the page stops here with the service message.
            LocalService svr3 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr3.dataIn().head().setValue("TBNo_", tbNo);
            if (svr3.exec()) {
                dataOut = svr3.dataOut();
                search.setRecord(dataOut.head());
            } else {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }

            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ord/od/TFrmTranOD_modify-3.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("page_main(%s,%s);", status, getCorpNo());
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                // 单价权限
                boolean cusGrade = CusQuotationGrade.isOn(this);
                html.println("Application.CusQuotationGrade=%s;", cusGrade);
                html.println("Application.oriUPPoint=%s;", AdminTools.getTBOriUPPoint(this, TBType.OD));
                // 备注是否可换行及备注文本域
                if (CorpConfig.changeRemarkInputToTextArea(this)) {
                    html.println("$('table.dbgrid tr td span').css('padding-right','0');");
                    html.println("$('table.dbgrid tr td[role=\"Remark_\"] input').each(function(){");
                    html.println("    var textarea = $($(\"<p/>\").append($(this).clone()).html().replace('input','textarea')");
                    html.println("    +$(this).val()+'</textarea>');");
                    html.println("    textarea.attr('rows',3);");
                    html.println("    $(this).replaceWith(textarea);");
                    html.println("});");
                }
            });
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"TFrmTranOD.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });
            // If the buffer holds a workflow alert, that page is returned in place of the order.
            page = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (page != null) {
                return page;
            }

            // 修改标头名称
            if (status == 0) {
                header.setPageTitle("修改销售订单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看销售订单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction("TFrmTranOD.deleteBody");
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");

            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // The page size is set large enough that all lines of one order fit on one page, with
            // no paging.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            var col14 = new StringField(grid, "商品编号", "PartCode_", 6);
            if (CorpConfig.showPartImage(this)) {
                var col17 = new StringField(grid, "商品图片", "ImgUrl_", 5);
                col17.createText((record, html) -> {
                    var url = record.getString("ImgUrl_");
                    if (!"".equals(url)) {
                        UIImage image = new UIImage();
                        image.setSrc(url)
                                .setWidth("100")
                                .setHeight("100");
                        image.output(html);
                    } else {
                        html.print("");
                    }
                });
            }
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col33 = new StringField(grid, "单位", "Unit_", 3);
            StringField col13 = new StringField(grid, "英文名称", "EnDescSpec", 8);
            col13.createText((record, html) -> {
                if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                    html.print(encodeHtml(record.getString("EnDesc_")) + "，" + encodeHtml(record.getString("EnSpec_")));
                } else {
                    html.print(encodeHtml(record.getString("EnDesc_")));
                }
            });
            StringField col19 = null;
            if ("224023".equals(getCorpNo())) {
                col19 = new StringField(grid, "客户型号", "cusModel_", 6);
                col19.setReadonly(true);
                StringField col19_1 = new StringField(grid, "客户料号", "CusPartCode_", 6);
                col19_1.setReadonly(true);
            }
            StringField col2 = new StringField(grid, "仓别", "CWCode_", 5);
            col2.setOnclick("selectCWCode(this)");
            // Adds PartCode_ to the warehouse cell's editor data, so the stock picker knows which
            // product the row is for.
            col2.getEditor().getDataField().add("PartCode_");
            col2.setReadonly(status != 0);
            var col10 = new DoubleField(grid, "仓存量", "CurStock_", 4);
            new DoubleField(grid, "包装量", "Rate1_", 3);
            boolean showNum1 = EnablePackageNumInput.isOn(this);
            DoubleField col11 = new DoubleField(grid, "件数", "Num1_", 3);
            col11.getEditor().setOnUpdate("onGridEdit()");
            col11.setReadonly(status != 0 || !showNum1);

            DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
            col3.getEditor().setOnUpdate("onGridEdit()");
            col3.setReadonly(status != 0);
            var col4 = new DoubleField(grid, "标准价", "GoodUP_", 3);
            DoubleField col5 = new DoubleField(grid, "折数", "Discount_", 3);
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite || enableQuoteControl);

            col5.setFormat("0.##");
            var col6 = new DoubleField(grid, "单价", "OriUP_", 4);
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite || enableQuoteControl);

            var col7 = new DoubleField(grid, "金额", "OriAmount_", 3);
            if ("224023".equals(getCorpNo())) {
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite);
            }

            // 是否赠品功能
            BooleanField col9 = new BooleanField(grid, "赠品", "IsFree_", 2);
            col9.getEditor().setOnUpdate("onGridEdit()");
            col9.setReadonly(status != 0);

            // 隐藏单价金额权限
            if (upControl == TUserUPControl.upHide) {
                col4.setWidth(0);
                col5.setWidth(0);
                col6.setWidth(0);
                col7.setWidth(0);
            }
            // 包装单位及包装金额
            StringField col31 = new StringField(grid, "包装单位", "Unit1_", 3);
            col31.setAlign("center");
            DoubleField col32 = new DoubleField(grid, "包装单价", "BoxOriUP_", 5);
            col32.getEditor().setOnUpdate("onGridEdit()");
            col32.setReadonly(status != 0 || enableQuoteControl);
            DoubleField col33_1 = new DoubleField(grid, "包装金额", "BoxOriAmount_", 5);

            if (!salesSlip) {
                col31.setWidth(0);
                col32.setWidth(0);
                col33_1.setWidth(0);
            }
            StringField col17 = new StringField(grid, "客户订单", "CusPurNo_", 5);
            StringField col18 = new StringField(grid, "订序", "CusPurIt_", 3);
            var col15 = new DoubleField(grid, "体积", "Volume_", 4);
            var col16 = new DoubleField(grid, "重量", "Weight_", 4);
            pluginsList.forEach(item -> item.modify_addGridColumn(grid, upControl));
            StringField col20 = null;
            if ("224023".equals(getCorpNo())) {
                col20 = new StringField(grid, "标签备注", "remark_", 5);
                col20.setReadonly(true);
            }

            var opera = new OperaField(grid);
            opera.setName("查看").setField("opera");
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranOD.modifyBody");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("it", record.getString("It_"));
            });

            OperaField fdDelete = null;
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("删除");
                fdDelete.setShortName("");
                // The row number, status and corp number are passed to the client confirmation
                // script, which posts to deleteBody.
                fdDelete.createUrl((record, url) -> url.setSite(String.format("javascript:deleteRowAlter('TFrmTranOD.deleteBody',%s, '%s', '%s')",
                        record.getInt("It_"), status, getCorpNo())));
            }

            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue("备注");
            opera2.setName("备注").setShortName("");
            // Toggles the remark line of this row. The id is built from the row's record number,
            // so it must follow the same id scheme the grid uses for its second line.
            opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            if (!cwCtrl) {
                col2.setWidth(0);
            }
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            var col12 = new StringField(line1, "备注", "Remark_", 2);
            // 指定帐套的备注不启用只读
            if ("164003".equals(getCorpNo()) || "204008".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
                col12.setReadonly(false);
            } else {
                col12.setReadonly(status != 0);
            }
            // The remark sits on a second line of each row. It spans every master column except
            // the one taken by the blank cell.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (getClient().isPhone()) {
                col3.createText((dataSet, html) -> {
                    String input = "<input type='text' role='Num_' value='%s' data-num_='%s'  style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                    Map<String, Object> map = new HashMap<>();
                    map.put("It_", dataSet.getString("It_"));
                    map.put("PartCode_", dataSet.getString("PartCode_"));
                    map.put("ImgUrl_", dataSet.getString("ImgUrl_"));
                    map.put("EnDescSpec", dataSet.getString("EnDescSpec"));
                    map.put("CWCode_", dataSet.getString("CWCode_"));
                    map.put("CurStock_", dataSet.getString("CurStock_"));
                    map.put("Num1_", dataSet.getString("Num1_"));
                    map.put("Num_", dataSet.getString("Num_"));
                    map.put("GoodUP_", dataSet.getString("GoodUP_"));
                    map.put("Discount_", dataSet.getString("Discount_"));
                    map.put("OriUP_", dataSet.getString("OriUP_"));
                    map.put("OriAmount_", dataSet.getString("OriAmount_"));
                    map.put("IsFree_", dataSet.getBoolean("IsFree_"));
                    map.put("Volume_", dataSet.getString("Volume_"));
                    map.put("Weight_", dataSet.getString("Weight_"));
                    map.put("Rate1_", dataSet.getString("Rate1_"));

                    // The whole row is serialised to JSON and escaped before it goes into the
                    // single-quoted data-num_ attribute. Without the escaping, a quote in a part
                    // code or remark would end the attribute early.
                    html.println(input, encodeHtml(dataSet.getString("Num_")), encodeHtml(new Gson().toJson(map)));
                });
                col6.createText((dataSet, html) -> {
                    if (upControl == TUserUPControl.upReadWrite) {
                        String input = "<input type='text' role='OriUP_' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                        html.println(input, encodeHtml(dataSet.getString("OriUP_")));
                    } else {
                        html.println("<span role='OriUP_'>%s</span>", encodeHtml(dataSet.getString("OriUP_")));
                    }
                });
                // On phones the remark input is drawn only when the column is editable. Otherwise
                // the default read-only text is kept.
                if (!col12.readonly()) {
                    col12.createText((dataSet, html) -> {
                        String input = "<input type='text' role='Remark_' value='%s' style='width: 10em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                        html.println(input, encodeHtml(dataSet.getString("Remark_")));
                    });
                }
                col9.createText((dataSet, html) -> {
                    String input = "<input type='checkbox' role='IsFree_' value='true' %s style='width: 10em' onchange='onGridEdit_phone(this)'/>";
                    html.println(input, dataSet.getBoolean("IsFree_") ? "checked" : "");
                });
                // The delete link exists only for drafts. It is added to the phone line only in
                // that case, because fdDelete is null otherwise.
                if (status == 0) {
                    grid.addLine().addItem(it, col1, opera, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1, opera);
                }

                PhoneLine line = grid.addLine();
                if (cwCtrl) {
                    line.addItem(col2);
                }
                col7.createText((dataSet, html) -> html.println("<span role='OriAmount_'>%s</span>", encodeHtml(dataSet.getString("OriAmount_"))));
                col5.createText((dataSet, html) -> html.println("<span role='Discount_'>%s</span>", encodeHtml(dataSet.getString("Discount_"))));
                line.addItem(col33, col10).setTable(true);
                if (upControl != TUserUPControl.upHide) {
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                }
                grid.addLine().addItem(col3, col9).setTable(true);
                for (TFrmTranOD_modifyImpl item : pluginsList) {
                    List<StringField> list = new ArrayList<>();
                    if (col19 != null) {
                        list.add(col19);
                    }
                    if (col20 != null) {
                        list.add(col20);
                    }
                    item.modify_phone_attachColumn(grid, list);
                }
                grid.addLine().addItem(col12);
            } else {
                List<AbstractField> items = new ArrayList<>();
                items.add(col2);
                items.add(col14);
                items.add(col15);
                items.add(col16);
                items.add(col13);
                items.add(col17);
                items.add(col18);
                // On desktop, the remark line is shown only for rows with a non-empty remark.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Column order and visibility come from the saved layout under this page key. The
                // last argument marks the grid as editable only for drafts.
                gcm.loadFromMongo("TFrmTranOD.modify", items, status == 0);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 数据合计
            if (dataOut.size() > 0) {
                var section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");
                initDataTotal(section3, dataOut, upControl);
            }
            // 如何出货单识别为真，则不会生成出货单了，都已经执行了
            boolean exist = false;
            if (status == 1) {
                var svr = TradeServices.TAppTranOD.search_ExistBC.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }
                exist = svr.dataOut().head().getBoolean("Exist");
            }

            UIFooter footer = jspPage.getFooter();

            this.initLinkOpera(jspPage, dataOut, exist, footer, pluginsList);

            // 打印报表
            if (dataOut.size() > 0) {
                var section3 = new UISheetUrl(toolbar);
                section3.setCaption("打印报表");
                // The export key comes from the first download call, so print and export use that
                // service session.
                this.initPrintReport(section3, dataOut.head(), tbNo, new ExportFile(svr1.service(), svr1.getExportKey()));
            }

            if (status == 0) {
                header.setPageTitle("修改销售订单");
                footer.addButton("增加", "TFrmTranOD.selectProduct");
                boolean enableSales = EanbleSalesPromotion.isOn(this);
                if (enableSales) {
                    footer.addButton("促销", "TFrmTranOD.selectSP?cusCode=" + cusCode);
                }
                if (!getClient().isPhone()) {
                    footer.addButton("快录", String.format("javascript:showRapidInput('%s', 'OD')", cusCode));
                }
                footer.addButton("扫描", "TWebScanBarcode");
            }

            String flowIt = getRequest().getParameter("flowIt");
            // 增加审核功能
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "TFrmTranOD.check");
            }

            // 保存单身备注
            if (status == 1 && ("164003".equals(getCorpNo())
                    || "204008".equals(getCorpNo())
                    || "214015".equals(getCorpNo()))
                    && !getClient().isPhone()) {
                footer.addButton("保存单身备注", "javascript:saveTran('TFrmTranOD.saveRemarkB',this)");
            }

            // 登记新单
            if (status == 1 && getClient().isPhone()) {
                footer.addButton("登记新单", "TFrmTranOD.appendStep1");
                UrlRecord url = new UrlRecord();
                url.setSite("javascript:createBC(%s,'%s')", exist, tbNo);
                footer.addButton("生成销售单", url.getUrl());
            }

            // 进货单，购物车
            DataRow head = dataOut.head();
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The shopping cart tracks the order only while it is a draft, with its line count.
            // Once the order leaves draft, it is removed from the cart.
            if (status == 0) {
                shop.write(TBType.OD, tbNo, dataOut.size());
            } else {
                if (shop.read(TBType.OD) != null) {
                    shop.delete(TBType.OD, tbNo);
                }
            }
            // The warehouse and customer are stored in the user buffer for the product selection
            // pages reached from the footer.
            buff.setValue("cwCode", head.getString("WHCode_"));
            buff.setValue("cusCode", head.getString("CusCode_"));
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Escapes the five characters that can break out of HTML text or a quoted attribute, so values
     * from the order can be put into cell markup and into the single-quoted value='...'
     * attributes. A null input gives an empty string, so no cell prints "null". For example,
     * O'Neil <A&B> becomes O&#39;Neil &lt;A&amp;B&gt;.
     */
    private static String encodeHtml(String text) {
        if (text == null)
            return "";
        // The output is at least as long as the input, so the input length is used as the starting
        // capacity. Each escaped character only makes it grow.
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

    public IPage importKS() {
        String cusCode = this.getRequest().getParameter("cusCode");
        // Settings go into the buffer that SelectTranKS reads; the try-with-resources closes the
        // buffer before the redirect so the values are ready when that page loads.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                String.format("SelectTranKS"))) {
            buff.setValue("cusCode", cusCode);
            // Only complaints whose plan is restocking are offered for import into the sales
            // order.
            buff.setValue("plan_", CustomerComplaintHEntity.CustomerComplaintPlanEnum.补货);
            buff.setValue("tb", TBType.OD.name());
            buff.setValue("selectTitle", "导入客诉单");
            // Tells the complaint picker to return to the order edit page.
            buff.setValue("proirPage", "TFrmTranOD.modify");
        }
        // 转向查询客诉单
        return new RedirectPage(this, "SelectTranKS");
    }

    public IPage selectSP() throws ServiceExecuteException, WorkingException, DataValidateException {
        // 主页面设置
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.setPageTitle("选择促销包");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询促销明细添加到销售订单");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("添加", "javascript:submitForm('form2','appendOD')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.selectSP");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.modify")) {
            try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
                jspPage.addScriptCode(html -> html.print("trCheck();"));

                // 查询条件
                String cusCode = jspPage.getValue(buff, "cusCode");
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranOD.selectSP").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectSP_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
                search.addBlock(formStyle.getString("商品搜索", "PartCode_").autofocus(true));
                search.addBlock(formStyle.getString("促销类别", "SPType_").toMap("0", "0.单项打折").toMap("1", "1.买M送N")
                        .toMap("2", "2.组合优惠"));
                // Defaults the promotion type to single-item discount before the request values
                // are read, so a request without SPType_ keeps "0".
                search.dataRow().setValue("SPType_", "0");
                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");

                //获取促销包清单
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                headIn.setValue("CusCode_", cusCode);
                ServiceSign svr = PdmServices.TAppTranSP.searchSP.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 创建表格控件
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");

                DataGrid grid = jspPage.createGrid(form2, dataOut);
                ItField it = new ItField(grid);
                AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                // The value joins package number, line number and part code with backticks;
                // SPParts splits it in this same order.
                select.createText((record, html) -> html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" " + "value=\"%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getString("It_"), record.getString("PartCode_")));
                TBLinkField col1 = new TBLinkField(grid, "促销编号", "TBNo_", "It_");
                DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                col2.setShortName("");
                DoubleField col3 = new DoubleField(grid, "库存量", "Stock_");
                DoubleField col4 = new DoubleField(grid, "数量", "Num_", 4);
                DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 4);
                BooleanField col6 = new BooleanField(grid, "赠品", "IsSpare_", 2);
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, "促销说明", "Subject_");
                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "_blank");
                new StringField(line2, "备注", "Remark_");
                // The detail lines span every column except the leading blank cell.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, select, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                } else {
                    // On desktop the remark line is hidden for rows with an empty remark, so no
                    // blank rows appear.
                    grid.setBeforeOutput((ds) -> {
                        line2.setVisible(!"".equals(line2.dataSet().getString("Remark_")));
                    });
                }

                // 获取提交按钮的值
                String submit = this.getRequest().getParameter("opera");
                // The "opera" parameter is only present when the add form is submitted; a plain
                // search just renders the list.
                if (submit != null) {
                    // The order being edited is read from the modify page's buffer, so this page
                    // needs TFrmTranOD.modify to have been opened first.
                    String tbNo_OD = jspPage.getValue(buffModify, "tbNo");
                    DataSet dsOD = obj.open(tbNo_OD);

                    // 判断客户是否使用币别框
                    boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                    // 是否启用了出货明细成本管控
                    boolean cwCtrl = EnableTranDetailCW.isOn(this);
                    // 获取原单币别
                    String currency = dsOD.head().getString("Currency_");
                    // 获取本币
                    String defCurrency = currencyRate.getDefaultCurrency(this);

                    // 获取选中行
                    String[] arr = this.getRequest().getParameterValues("checkBoxName");
                    // With nothing ticked, a message is stored and the page redirects back instead
                    // of saving an empty change.
                    if (arr == null || arr.length == 0) {
                        buff.setValue("msg", "请选择需要添加的促销商品！");
                        return new RedirectPage(this, "TFrmTranOD.selectSP");
                    }
                    SPParts items = new SPParts(arr);
                    StringBuilder msg = new StringBuilder();
                    // 非单项打折时整包添加，单项打折或指定帐套只添加选中的明细
                    if (!"0".equals(search.dataRow().getString("SPType_")) && !"131001".equals(this.getCorpNo())) {
                        items.forEach(item -> {
                            DataSet dsSP = null;
                            try {
                                dsSP = PdmServices.TAppTranSP.Download.callLocal(this,
                                                DataRow.of("TBNo_", item.getTbNo()))
                                        .getDataOutElseThrow();
                            } catch (ServiceExecuteException e1) {
                                log.error(e1.getMessage(), e1);
                                msg.append(e1.getMessage());
                            }
                            if (dsSP == null)
                                return;
                            GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                            // All part codes are sent to the price lookup first, so the price.of
                            // calls in the copy loop below can be answered from one batch instead
                            // of one request per line.
                            dsSP.forEach((row) -> {
                                price.prepare(row.getString("PartCode_"));
                            });
                            // Rewinds the cursor after forEach so the fetch loop starts at the
                            // first row.
                            dsSP.first();
                            while (dsSP.fetch()) {
                                try {
                                    this.copySPtoOD(dsSP.current(), dsOD, dsSP.getString("PartCode_"), currency,
                                            cusCode, defCurrency, isOrderMenu, cwCtrl,
                                            price.of(dsSP.getString("PartCode_")));
                                } catch (WorkingException | PartNotFindException | CusNotFindException
                                         | DataValidateException e) {
                                    log.error(e.getMessage(), e);
                                }
                            }
                        });
                    } else {
                        items.forEach(item -> {
                            DataSet dsSP = null;
                            try {
                                dsSP = PdmServices.TAppTranSP.Download.callLocal(this,
                                                DataRow.of("TBNo_", item.getTbNo()))
                                        .getDataOutElseThrow();
                            } catch (ServiceExecuteException e1) {
                                log.error(e1.getMessage(), e1);
                            }
                            if (dsSP == null)
                                return;
                            GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                            dsSP.forEach((row) -> {
                                price.prepare(row.getString("PartCode_"));
                            });
                            dsSP.first();
                            // The checkbox value is "TBNo`It`PartCode"; the line number picks the
                            // single ticked line out of the downloaded package.
                            if (dsSP.locate("It_", item.getTbIt())) {
                                try {
                                    this.copySPtoOD(dsSP.current(), dsOD, item.getPartCode(), currency, cusCode,
                                            defCurrency, isOrderMenu, cwCtrl,
                                            price.of(dsSP.getString("PartCode_")));
                                } catch (WorkingException | PartNotFindException | CusNotFindException
                                         | DataValidateException e) {
                                    log.error(e.getMessage(), e);
                                    msg.append(e.getMessage());
                                }
                            }
                        });
                    }

                    // Any download or copy error stops the save: nothing is written, and the error
                    // text is shown after the redirect.
                    if (!"".equals(msg.toString())) {
                        buff.setValue("msg", msg);
                        return new RedirectPage(this, "TFrmTranOD.selectSP");
                    }

                    if (!obj.modify()) {
                        buff.setValue("msg", obj.getMessage());
                    } else {
                        buff.setValue("msg", "添加成功！");
                    }
                    // Refreshes the shopping-cart count with the new number of order lines,
                    // whether or not the save worked.
                    Application.getBean(this, ShoppingImpl.class).write(TBType.OD, tbNo_OD, dsOD.size());
                    return new RedirectPage(this, "TFrmTranOD.selectSP");
                }

                // The message is cleared once shown, so it appears only once after the redirect.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }

    }

    private void initDataTotal(UISheetLine section, DataSet dataOut, TUserUPControl upControl)
            throws WorkingException {
        // 获取主档资料
        DataRow head = dataOut.head();

        // Volume and weight are per unit, so each one is multiplied by quantity; e.g. 3 units at
        // 0.2 give 0.6.
        double totalNum = 0, totalVolume = 0, totalWeight = 0;
        dataOut.first();
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
            totalVolume += dataOut.getDouble("Volume_") * dataOut.getDouble("Num_");
            totalWeight += dataOut.getDouble("Weight_") * dataOut.getDouble("Num_");
        }

        // The checkout action is offered only while the order is still in status 0.
        if (head.getInt("Status_") == 0) {
            section.getOperaUrl().setName("结账").setUrl("TFrmTranOD.accounts").setId("accounts");
        }

        UIComponent line1 = new UIComponent(section);
        new StrongItem(line1).setName("总数量").setValue(totalNum).setId("totalNum");
        // The amount is hidden only for users whose price control is upHide.
        if (upControl != TUserUPControl.upHide)
            new StrongItem(line1).setName("，总金额").setValue(head.getDouble("TOriAmount_"))
                    .setId("totalAmount");

        UIComponent line2 = new UIComponent(section);
        new StrongItem(line2).setName("现金").setValue(head.getDouble("CashAmount_"));

        UIComponent line3 = new UIComponent(section);
        new StrongItem(line3).setName("刷卡").setValue(head.getDouble("BankAmount_"));
        new UIText(line3).setText("，账户：" + head.getString("BankName_"));

        UIComponent line4 = new UIComponent(section);
        new StrongItem(line4).setName("代收").setValue(head.getDouble("FastAmount_"));
        new UIText(line4).setText("，企业：" + head.getString("FastName_"));

        // The volume and weight line is skipped when both totals are zero.
        if (totalVolume != 0 || totalWeight != 0) {
            UIComponent line7 = new UIComponent(section);
            new StrongItem(line7).setName("总体积").setValue(totalVolume).setId("totalVolume");
            new StrongItem(line7).setName("，总重量").setValue(totalWeight).setId("totalWeight");
        }

        String cusCode = head.getString("CusCode_");
        ServiceSign svr2 = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", cusCode));
        if (svr2.isFail())
            throw new WorkingException(svr2.message());

        double arAmount = -svr2.dataOut().head().getDouble("ARAmount_");
        double cashAmount = arAmount + dataOut.head().getDouble("TOriAmount_");
        UIComponent line5 = new UIComponent(section);
        PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
        double oweAmount = 0d;
        double couponAmount = 0d;
        // oweAmount and couponAmount stay 0 for every other account set, so the later additions
        // and displays have no effect there.
        if ("212017".equals(this.getCorpNo()) || "212012".equals(this.getCorpNo()) || "201002".equals(this.getCorpNo())) {//获取客户欠单金额
            ServiceSign svr3 = TradeServices.TAppTranOD.getCusOweAmount.callLocal(this, DataRow.of("CusCode_", cusCode));
            if (svr3.isFail()) throw new WorkingException(svr3.message());
            oweAmount = svr3.dataOut().head().getDouble("OweAmount");
            couponAmount = svr3.dataOut().head().getDouble("CouponAmount_");
        }
        if (ps.isExecute()) {
            if (dataOut.head().getInt("Status_") == 0) {
                // Comparing with 0 turns a negative zero from the negation above into a plain 0 so
                // the page does not show "-0".
                new StrongItem(line5).setName("不含本单应收").setValue(arAmount == 0 ? 0 : arAmount)
                        .setId("arAmount");
                //指定帐套的合计应收为：原合计应收+欠单金额，其中 201002 另显示欠单金额
                if ("201002".equals(this.getCorpNo()) || "212017".equals(this.getCorpNo())) {
                    UIComponent line7 = new UIComponent(section);
                    if("201002".equals(this.getCorpNo())){
                        new StrongItem(line7).setName("欠单金额").setValue(oweAmount).setId("cashAmount");
                    }
                    // For 201002 and 212017 the combined receivable also includes the owed-order
                    // amount; only 201002 shows that amount on its own line, so 212017 sees it
                    // only inside the total.
                    cashAmount += oweAmount;
                }
                UIComponent line6 = new UIComponent(section);
                new StrongItem(line6).setName("合计应收").setValue(cashAmount).setId("cashAmount");
            } else {
                UIComponent line7 = new UIComponent(section);
                if("201002".equals(this.getCorpNo())){
                    //显示欠单金额，并计入应收帐款
                    new StrongItem(line7).setName("欠单金额").setValue(oweAmount).setId("cashAmount");
                    // After checkout the receivable line shows the plain balance, except for
                    // 201002 where the owed-order amount is added to it and also shown separately.
                    arAmount +=  oweAmount;
                }

                new StrongItem(line5).setName("应收帐款").setValue(arAmount == 0 ? 0 : arAmount);
            }

            // 指定帐套显示未收金额
            if ("131001".equals(this.getCorpNo())) {
                DataSet cdsTmp = FinanceServices.SvrTranCRBill.getUnCollectAmount.callLocal(this,
                                DataRow.of("CusCode_", cusCode))
                        .dataOut();
                UIComponent line7 = new UIComponent(section);
                new StrongItem(line7).setName("未收金额").setValue(cdsTmp.getDouble("TAmount"));
            }
        }

        // This block is outside the permission check, so these two account sets show the
        // owed-order amount even to users without acc.ar.manage.
        if ("212017".equals(this.getCorpNo()) || "212012".equals(this.getCorpNo())) {
            UIComponent line7 = new UIComponent(section);
            //显示欠单金额
            new StrongItem(line7).setName("欠单金额").setValue(oweAmount);
            if (CusMenus.isOrderMenu(this, "FrmCoupon")) {
                new StrongItem(line7).setName("，剩余返点").setValue(couponAmount);
            }
        }
    }

    /**
     * 添加 功能
     */
    private void initLinkOpera(UIPage page, DataSet dataOut, boolean orderMenu, UIFooter footer,
                               List<TFrmTranOD_modifyImpl> plugins) throws WorkingException {
        UIToolbar toolBar = page.getToolBar();
        int status = dataOut.head().getInt("Status_");
        String tbNo = dataOut.head().getString("TBNo_");
        String cusCode = dataOut.head().getString("CusCode_");
        String manageNo = dataOut.head().getString("ManageNo_");
        UISheetUrl sheet = new UISheetUrl(toolBar);
        if (status == 0) {
            UrlRecord url = sheet.addUrl();
            url.setName("从历史销售订单导入");
            url.setSite("TFrmTranOD.selectHistoryOD");
            url = sheet.addUrl();
            url.setName("从进货单导入");
            url.setSite("TFrmTranOD.abToOdStep1");
            url = sheet.addUrl();
            url.setName("从采购订单导入");
            url.setSite("TFrmTranOD.selectDAToOD");
            url.putParam("cusCode", cusCode);
            url = sheet.addUrl();
            url.setName("从在线订货单导入");
            url.setSite("TFrmTranOD.selectOEToOD");
            url.putParam("cusCode", cusCode);
            url = sheet.addUrl();
            url.setName("临时优惠");
            url.setSite("javascript:callForm('TFrmTranOD.tempPreferential');");
            url = sheet.addUrl();
            url.setName("更新单价");
            url.setSite("TFrmTranOD.updateOriUP");
            url = sheet.addUrl();
            url.setName("批次删除");
            url.setSite("TFrmTranOD.batchDeleteDetail").putParam("tbNo", tbNo);
            sheet.addUrl().setName("按品名规格排序").setSite("TFrmTranOD.setItByDesc");
            UrlRecord urlKind = sheet.addUrl();
            urlKind.setName("按类别及品名规格排序").setSite("TFrmTranOD.setSortByClassDesc");
            // Always true here, since the enclosing branch already requires status 0, so the Excel
            // import link is added for every draft order.
            if (status == 0) {
                UrlRecord importFromExcel = sheet.addUrl();
                importFromExcel.setName("从Excel导入");
                importFromExcel.setSite("TFrmTranOD.importExcel").putParam("tbNo", tbNo);
            }
            if (!getClient().isPhone()) {
                url = sheet.addUrl();
                url.setName("表格自定义");
                url.setSite("TFrmTranOD.setCustomGrid");
            }
            if (CusMenus.isOrderMenu(this, "FrmCoupon")) {
                url = sheet.addUrl();
                url.setName("优惠券");
                url.setSite("FrmCoupon.selectCoupon");
                url.putParam("cusCode", dataOut.head().getString("CusCode_"));
                url.putParam("tbNo", tbNo);
            }
            // This block runs only for one specific corporation number and calls a corp-specific
            // customer-part service.
            if ("224023".equals(this.getCorpNo())) {
                ServiceSign callLocal = CustomServices.TApp164003CusPart.download.callLocal(this,
                        DataRow.of("CusCode_", dataOut.head().getString("CusCode_"), "PartCode_",
                                dataOut.head().getString("PartCode_")));
                // An empty result from the customer-part download means no packaging spec exists
                // yet, so the link opens the append form; otherwise it opens the modify form for
                // the existing record.
                String formName = callLocal.dataOut().eof() ? "TFrm164003CusPart.append"
                        : "TFrm164003CusPart.modify";
                url = sheet.addUrl();
                url.setName("包装规格维护");
                url.setSite(formName).setTarget("_blank");
                url.putParam("cusCode", dataOut.head().getString("CusCode_"));
                url.putParam("cusName", dataOut.head().getString("CusName_"));
                url.putParam("spec", dataOut.head().getString("Spec_"));
                url.putParam("desc", dataOut.head().getString("Desc_"));
                url.putParam("partCode", dataOut.head().getString("PartCode_"));
            }
            if (EnableProductSubmitCheck.isOn()) {
                url = sheet.addUrl();
                url.setName("从客诉单导入");
                url.setSite("TFrmTranOD.importKS");
                url.putParam("cusCode", dataOut.head().getString("CusCode_"));
            }

            // Plugins run after all built-in draft links, so any links they add appear at the end
            // of the draft-only list.
            plugins.forEach((item) -> {
                item.modify_attachUrl(sheet, dataOut);
            });
        } else {
            // Assumes ManageNo_ is never null; a null manage number would throw here. Orders whose
            // manage number starts with "OW" get no "create sales slip" link and may only offer
            // the modify button.
            if (!manageNo.startsWith("OW")) {
                UrlRecord url = sheet.addUrl();
                url.setName("生成销售单");
                url.setSite("javascript:createBC(%s,'%s')", orderMenu, tbNo);
            } else if (ObvoroCommon.checkCwCodeRepair(this, dataOut.head().getString("WHCode_"))) {
                UrlRecord urlOW = new UrlRecord();
                urlOW.setSite("TFrmTranOD.modifyFromOW");
                urlOW.putParam("tbNo", tbNo);
                footer.addButton("修改单据", urlOW.getUrl());
            }
            sheet.addUrl().setName("更新出货进度").setSite("javascript:callForm('TFrmTranOD.updateODProcess');");
        }
        // The attachment link is hidden only for status -1. Its badge counts files for this order,
        // and the current status is passed so the upload page can decide what is allowed.
        if (status != -1) {
            sheet.addUrl(NumBadgeItem.get(page, "夹带附档", "TFrmTranOD.uploadFile", tbNo))
                    .putParam("status", String.valueOf(status));
        }
        if (status == 2) {
            UrlRecord url = sheet.addUrl();
            url.setName("查看签核记录");
            url.setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
        }
        sheet.addUrl().setName("统计赠品数量").setSite("javascript:collectSpare('TFrmTranOD.collectSpare')");
        sheet.addUrl().setName("重取库存").setSite("javascript:callForm('TFrmTranOD.updateStock');");
        sheet.addUrl().setName("更新商品资料品名规格").setSite("TFrmTranOD.updateDescSpec");
        sheet.addUrl().setName("开下一张单").setSite("TFrmTranOD.appendHead?code=%s", cusCode);
        // The ticket is built from the order's TB_ type and then tagged with this order number, so
        // the equals test compares both type and number against the ticket held in memory.
        CredentialTicket current = TicketFactory.create(dataOut.head().getString("TB_"));
        CredentialTicket memory = TicketFactory.load(this);
        current.setTBNo(tbNo);
        // The copy and paste links are offered only when the ticket in memory is not this same
        // order, which stops an order from being pasted onto itself.
        if (!current.equals(memory)) {
            UrlRecord url = sheet.addUrl();
            url.setName("复制此单到内存");
            url.setSite(String.format("javascript:saveTicket('%s','%s')", current.getTB(), tbNo));
            // Pasting changes detail lines, so it is offered only for a draft order and only when
            // something has been copied.
            if (status == 0 && memory != null) {
                url = sheet.addUrl();
                url.setName("粘贴");
                url.setSite(memory.getPasteUrl("TFrmTranOD.modify", tbNo));
            }
        }
    }

    /**
     * 打印 功能
     */
    private void initPrintReport(UISheetUrl sheet, DataRow head, String tbNo, ExportFile export) {
        // Status is read as a string so it can be passed straight through as a URL parameter and
        // compared with "1".
        String status = head.getString("Status_");
        UrlRecord url;
        // 出货通知单
        url = sheet.addUrl();
        url.setName("出货通知单");
        url.setSite("TFrmTranOD.sendPrint");
        url.putParam("service", export.getService());
        url.putParam("key", export.getKey());
        url.putParam("tbNo", tbNo);
        url.putParam("status", status);
        url.putParam("class", "TExportTranOD");
        url.putParam("printClassName", "TRptStockCWOD");
        url.putParam("type", "CWOD");
        // 欠货单
        url = sheet.addUrl();
        url.setName("欠货单");
        url.setSite("TFrmTranOD.sendPrint");
        url.putParam("service", export.getService());
        url.putParam("key", export.getKey());
        url.putParam("tbNo", tbNo);
        url.putParam("status", status);
        url.putParam("class", "TExportTranOD");
        url.putParam("printClassName", "TRptTranBackOD");
        url.putParam("type", "BackOD");

        // 订货单
        url = sheet.addUrl();
        url.setName("订货单");
        url.setSite("TFrmTranOD.sendPrint");
        url.putParam("service", export.getService());
        url.putParam("key", export.getKey());
        url.putParam("tbNo", tbNo);
        url.putParam("status", status);
        url.putParam("class", "TExportTranOD");
        url.putParam("printClassName", "TRptTranOD");
        url.putParam("type", "TranOD");
        // Extra plugin print options are attached only when the order status is "1".
        if ("1".equals(status)) {
            Plugins.attachPrint(this, sheet, tbNo, null, null, "modify");
        }

        // Plugins are looked up again here rather than passed in, so every registered modify
        // plugin can append print links after the built-in ones.
        PluginsFactory.getPluginsList(this, TFrmTranOD_modifyImpl.class)
                .forEach((item) -> {
                    item.modify_attachPrintReport(sheet, head, export);
                });
    }

    /**
     * 批次删除
     */
    public IPage batchDeleteDetail() throws CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改");
        header.setPageTitle("批次删除明细");

        UIToolbar right = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(right);
        section.addLine("批次删除订单明细");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("it");
        footer.addButton("删除", "javascript:submitForm('form2');");

        // This buffer shares the "TFrmTranOD.modify" key with the modify page, which is how tbNo
        // and messages pass between the modify, batch delete and redirect pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a tbNo in the buffer the order cannot be reloaded, so the page stops early
            // with only the message.
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("销售订单单号为空，请重新进入此页面！");
                return jspPage;
            }
            LocalService svr = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusCode = dataOut.head().getString("CusCode_");
            // A missing customer throws CusNotFindException instead of falling back to a default
            // price level, because the price-visibility rule depends on this level.
            CusInfoEntity.OutUPLevelEnum outUpLevel = cl.get(cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode))
                    .getOutUPLevel_();
            TUserUPControl upControl = report.getUpControl(outUpLevel);
            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("TFrmTranOD.batchDelete");
            form.addHidden("tbNo", tbNo);
            form.setId("form2");
            DataGrid grid = jspPage.createGrid(form, dataOut);
            {
                // Each checkbox posts the line's It_ value under the name "it"; batchDelete reads
                // these values, and the footer check-all targets the same id.
                CustomField select = new CustomField(grid, "选择", 2);
                select.setShortName("").setAlign("center");
                select.createText((dataSet, output) -> {
                    output.print(String.format("<input type=\"checkbox\" name=\"it\" value=\"%s\" />",
                            dataSet.getInt("It_")));
                });
                StringField it = new StringField(grid, "序", "It_", 3);
                it.setShortName("");

                // 显示商品的图片
                if (CorpConfig.showPartImage(this)) {
                    StringField col17 = new StringField(grid, "商品图片", "ImgUrl_", 5);
                    col17.createText((dataSet, output) -> {
                        String url = dataSet.getString("ImgUrl_");
                        if (!"".equals(url)) {
                            // 显示商品图片
                            UIImage image = new UIImage();
                            image.setSrc(url).setWidth("100").setHeight("100");
                            image.output(output);
                        } else {
                            output.print("");
                        }
                    });
                }
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                boolean isItem = EnableTranDetailCW.isOn(this);
                StringField col2 = new StringField(grid, "仓别", "CWCode_", 5);
                if (!isItem) {
                    // A width of 0 hides the column but keeps it defined, so the grid layout stays
                    // the same whether or not detail warehouses are enabled.
                    col2.setWidth(0);
                }
                AbstractField col10 = new DoubleField(grid, "仓存量", "CurStock_", 4);
                new DoubleField(grid, "包装量", "Rate1_", 3);
                /*
                 * 按照集团设置决定件数输入框，是否显示与编辑
                 */
                boolean isForm2 = EnablePackageNumInput.isOn(this);
                DoubleField col11 = new DoubleField(grid, "件数", "Num1_", 3);
                // The pieces field can be edited only when package-number input is enabled for the
                // corporation.
                col11.setReadonly(!isForm2);
                DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
                AbstractField col4 = new DoubleField(grid, "标准价", "GoodUP_", 3);
                DoubleField col5 = new DoubleField(grid, "折数", "Discount_", 3);
                DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
                AbstractField col7 = new DoubleField(grid, "金额", "OriAmount_", 3);
                BooleanField col9 = new BooleanField(grid, "赠品", "IsFree_", 2);

                // 判断是否显示价格相关栏位
                if (upControl == TUserUPControl.upHide) {
                    col4.setWidth(0);
                    col5.setWidth(0);
                    col6.setWidth(0);
                    col7.setWidth(0);
                }

                // On a phone the grid is rebuilt as stacked lines. Columns not added to a line,
                // such as pieces and pack rate, are not shown there.
                if (getClient().isPhone()) { // 手机版
                    grid.addLine().addItem(select, it, col1);
                    PhoneLine line2 = grid.addLine();
                    if (isItem) {
                        line2.addItem(col2);
                    }
                    line2.addItem(col10).setTable(true);
                    if (upControl != TUserUPControl.upHide) {
                        grid.addLine().addItem(col4, col5).setTable(true);
                        grid.addLine().addItem(col6, col7).setTable(true);
                    }
                    grid.addLine().addItem(col3, col9).setTable(true);
                }
            }
            // 显示错误讯息
            String msg = jspPage.getValue(buff, "msg");
            // The message is cleared after it is shown, so a refresh does not show the same delete
            // result again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage batchDelete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify");
             TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            String tbNo = getRequest().getParameter("tbNo");
            // Deletions are made on the loaded order dataset and saved together by modify(), so
            // either all selected lines are saved or the save fails as one.
            DataSet dsOD = obj.open(tbNo);
            String[] its = getRequest().getParameterValues("it");
            // If nothing was selected, no parameters are sent and its is null. The order is still
            // saved unchanged and reported as deleted.
            if (its != null) {
                for (String it : its) {
                    // Line numbers that are no longer in the order, for example after a stale
                    // page, are skipped instead of causing an error.
                    if (dsOD.locate("It_", it)) {
                        dsOD.delete();
                    }
                }
            }
            // On a failed save the error goes into the shared buffer and the user returns to the
            // selection page, which shows and then clears it.
            if (!obj.modify()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranOD.batchDeleteDetail");
            }
            buff.setValue("msg", "删除成功！");
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    /**
     * 列印订单
     */
    public void exportTranOD() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData.id());
        // On service failure a PDF with the error message is written instead of the report, so the
        // response is always a PDF.
        if (svr.exec("TBNo_", tbNo)) {
            TranODReport export = new TranODReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 列印欠货报表
     */
    public void exportLackOD() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData_BackOD.id());
        if (svr.exec("TBNo_", tbNo)) {
            LackODReport export = new LackODReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 列印通知单
     *
     * @throws DocumentException pdf异常
     * @throws IOException       此异常由文档输出造成，请了解 ServletOutputStream出错
     */
    public void exportNoticeOD() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        // The notice report takes its data from a stock service rather than the order service, but
        // it is still keyed by the order's TBNo_.
        LocalService svr = new LocalService(this, StockServices.TAppStockCW.GetReportData5.id());
        if (svr.exec("TBNo_", tbNo)) {
            NoticeODReport export = new NoticeODReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmTranOD.class.getSimpleName() + ".modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }
            // 统一校验日期格式 yyyy-MM-dd
            if (!dataSet.head().getString("TBDate_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                rm.setMessage("单据日期格式有误，请按yyyy-MM-dd格式修改！");
                this.getResponse().getWriter().print(rm);
                return null;
            }

            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());

            String currency = dataOut.head().getString("Currency_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            boolean cwCtrl = EnableTranDetailCW.isOn(this); // 是否启用明细仓别
            int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.OD);

            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Num1_", "Discount_", "OriUP_", "OriAmount_", "Rate1_", "Remark_", "IsFree_", "BoxOriUP_")) {
                defs.add(code);
            }

            dataSet.first();
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("Num_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("OriUP_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataSet.getString("Num1_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("Num1_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                if (cwCtrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
                // 统一销售单价处理小数位
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                if (dataOut.getDouble("Rate1_") == 0) {
                    dataOut.setValue("Rate1_", 1);
                }
                double num = dataOut.getDouble("Num_");
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", num);
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);
                    if (isOrderMenu) {
                        if (!"224023".equals(this.getCorpNo())) { // 224023 使用特殊算法
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("OriUP_") * num ));
                        }
                        if (salesSlip) {
                            dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                        }
                    } else {
                        if (!"224023".equals(this.getCorpNo())) { // 224023 使用特殊算法
                            dataOut.setValue("OriAmount_", Utils.roundTo(num * dataOut.getDouble("OriUP_"), -2));
                        }
                        if (salesSlip) {
                            dataOut.setValue("BoxOriAmount_", Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                        }
                    }
                }
            }
            if (Utils.isNotNumeric(dataOut.head().getString("TOriAmount_"))) {
                rm.setMessage(String.format("总金额%s传入错误,请校验并传入数字", dataOut.head().getString("TOriAmount_")));
                this.getResponse().getWriter().print(rm);
                return null;
            }

            ServiceSign svr = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            this.getResponse().getWriter().print(rm);
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    public String saveRemarkB() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmTranOD.class.getSimpleName() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = new DataSet();
            dataSet.first();
            while (dataSet.fetch()) {
                dataOut.append();
                dataOut.copyRecord(dataSet.current(), "It_", "Remark_");
            }
            dataOut.head().setValue("TBNo_", tbNo);
            ServiceSign svr = TradeServices.TAppTranOD.saveRemarkB.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            this.getResponse().getWriter().print(rm);
            return null;
        }
    }

    public IPage collectSpare() throws IOException {
        UICustomPage jspPage = new UICustomPage(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmTranOD.class.getSimpleName() + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("缓存出错，找不到要修改的销售订单单号！");
                this.getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr = TradeServices.TAppTranOD.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            double freeNum = 0; //赠品数量
            double freeAmount = 0; //赠品金额
            while (dataOut.fetch()) {
                if (dataOut.getDouble("SpareNum_") > 0) {
                    freeNum += dataOut.getDouble("Num_");
                    freeAmount += dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_");
                }
            }
            rm.setMessage(String.format("赠品数量：%s，赠品金额：%s", Utils.roundTo(freeNum, -4), Utils.roundTo(freeAmount, -4)));
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }


    public IPage deleteBody() throws IOException {
        Optional<TFrmTranOD_deleteBodyImpl> plugins = PluginsFactory.getPluginsOne(this, TFrmTranOD_deleteBodyImpl.class);
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmTranOD.class.getSimpleName() + ".modify");
             TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsOD = obj.open(tbNo);

            String[] its = this.getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsOD.locate("It_", it)) {
                        dsOD.delete();
                        plugins.ifPresent(item -> item.deleteBody_deleteOther(this, tbNo, it));
                    }
                }
            }

            ResultMessage rm = new ResultMessage();
            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage("删除成功！");
            }
            rm.setResult(true);
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }

    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu(TFrmTranOD.class.getSimpleName() + ".modify", "修改销售订单");
        header.setPageTitle("修改销售订单单身");

        ReportOptions report = new ReportOptions(this);
        TUserUPControl showInUP = report.getShowInUP();
        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        boolean showNum1 = EnablePackageNumInput.isOn(this);

        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.OD);

        boolean cwCtrl = EnableTranDetailCW.isOn(this); // 是否启用明细仓别

        return new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/ord/od/TFrmTranOD_modifyBody-3.js");
                jspPage.addScriptCode(html -> {
                    html.println("Application.Rate1_=%s;", headIn.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", headIn.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.println("page_main(%s);", headIn.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) throws CusNotFindException, WorkingException {
                ReportOptions report = new ReportOptions(jspPage.getForm());
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(jspPage.getForm(), CusInfoEntity.class);
                String cusCode = record.dataSet().head().getString("CusCode_");
                CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
                TUserUPControl upControl = report.getUpControl(outUPLevel);
                if (isOrderMenu) { /* 启用了报价币别 */
                    new DoubleField(form, "原币小数位", "Point1_")
                            .setHidden(true);
                    int point = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class, record.getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);
                    form.current().setValue("Point1_", point);
                }
                new StringField(form, "品名规格", "descSpec") //
                        .createText((rs, html) -> {
                            String descSpec = rs.getString("Desc_");
                            String spec = rs.getString("Spec_");
                            if (!"".equals(spec)) {
                                descSpec = descSpec + "，" + spec;
                            }
                            html.println(descSpec);
                        }) //
                        .setReadonly(true);
                new DoubleField(form, "数量", "Num_") //
                        .setAutofocus(true) //
                        .setOninput("Num_oninput()") //
                        .setOnclick("this.select()");
                new StringField(form, "包装量", "Rate1_") //
                        .setReadonly(true);
                new DoubleField(form, "件数", "Num1_") //
                        .setOninput("Num1_oninput()") //
                        .setOnclick("this.select()") //
                        .setReadonly(!showNum1);
                if (upControl != TUserUPControl.upHide) { // 标准价是否可见
                    new DoubleField(form, "标准价", "GoodUP_") //
                            .setReadonly(true);
                }
                // 读取商品是否允许打折
                GetPartInfo partInfo = new GetPartInfo(jspPage.getForm());
                try {
                    record.setValue("AllowDiscount_", partInfo.lookup(record.getString("PartCode_")).getAllowDiscount_());
                } catch (PartNotFindException | DataValidateException e) {
                    throw new WorkingException(e.getMessage());
                }
                int allowDiscount = record.getInt("AllowDiscount_");
                if (upControl != TUserUPControl.upHide) { // 销售单价是否可见
                    AbstractField discount = new DoubleField(form, "折数", "Discount_") //
                            .setFormat("0.##") //
                            .setOninput("Discount_oninput()")
                            .setReadonly(upControl != TUserUPControl.upReadWrite);
                    if (allowDiscount == 1) {
                        discount.setOnclick("this.select()");
                    } else {
                        discount.setReadonly(true);
                        discount.setMark(new UIText().setText("当前商品不允许打折！"));
                    }
                }
                StringField col1 = new StringField(form, "打折信息", "DiscountInfo", 5);
                col1.createText((re, html) -> {
                    if (re.getInt("AllowDiscount_") == 0) {
                        html.print("不允许打折");
                    } else {
                        html.print("允许打折");
                    }
                }).setReadonly(true);
                if (upControl != TUserUPControl.upHide) { // 销售单价是否可见
                    new DoubleField(form, "销售价", "OriUP_") //
                            .setOninput("OriUP_oninput()") //
                            .setOnclick("this.select()") //
                            .setReadonly(upControl != TUserUPControl.upReadWrite);
                    new DoubleField(form, "金额", "OriAmount_") //
                            .setReadonly(true);
                }
                if (salesSlip) {
                    StringField fdUnit1 = new StringField(form, "包装单位", "Unit1_");
                    fdUnit1.setReadonly(true);

                    AbstractField fdBoxOriUP = new DoubleField(form, "包装单价", "BoxOriUP_")
                            .setOninput("BoxOriUP_oninput()")
                            .setOnclick("this.select()")
                            .setReadonly(showInUP != TUserUPControl.upReadWrite);

                    AbstractField fdBoxOriAmount = new DoubleField(form, "包装金额", "BoxOriAmount_")//
                            .setReadonly(true);

                    if (showInUP == TUserUPControl.upHide) {
                        fdBoxOriUP.setHidden(true);
                        fdBoxOriAmount.setHidden(true);
                    }
                }

                new StringField(form, "仓别", "CWCode_")
                        .setReadonly(true)
                        .setDialog("showPartCodePartStockDialog", record.getString("PartCode_"))
                        .setHidden(!cwCtrl);

                new StringField(form, "备注", "Remark_");
                new BooleanField(form, "赠品", "IsFree_").setOnclick("IsFree_onclick()");
                new DoubleField(form, "赠品数量", "SpareNum_").setReadonly(true);
                new StringField(form, "计划交期", "OutDate_")
                        .setReadonly(true)
                        .createText((data, html) -> {
                            html.print(record.getFastDate("OutDate_").getDate());
                        });
                new DoubleField(form, "已出数量", "OutNum_").setReadonly(true);
                new DoubleField(form, "已出赠品", "SpareOut_").setReadonly(true);
                StringField finish = new StringField(form, "结案否", "IsFinish");
                finish.setReadonly(true);
                finish.createText((rs, html) -> {
                    int fin = record.getInt("Finish_");
                    switch (fin) {
                        case 0:
                            html.print("未完成");
                            break;
                        case 1:
                            html.print("已完成");
                            break;
                        case 2:
                            html.print("已结案");
                            break;
                        default:
                            html.print(fin + "");
                            break;
                    }
                });

                new StringField(form, "客户订单号", "CusPurNo_").setReadonly(true);
                new StringField(form, "订序", "CusPurIt_").setReadonly(true);
                new StringField(form, "促销包", "SPNo_").setReadonly(true);
            }

            @Override
            public void beforePost(DataSet dataIn) {
                double tOriAmount = 0;
                dataIn.first();
                while (dataIn.fetch()) {
                    tOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", tOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                PageHelp.get(toolbar, "TFrmTranOD.modifyBody");
            }
        }.build(jspPage, this, "TFrmTranOD", "TAppTranOD.download", "TAppTranOD_modify");
    }

    // 按品名规格重排
    public IPage setItByDesc() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty order number in the buffer means there is nothing to reorder, so the
            // message page is shown instead of redirecting.
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的%s单号！", tbNo));
                return jspPage;
            }

            // 先读出当前的单据信息
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOD.modify");
            }

            DataSet dataOut = svr1.dataOut();

            // 单价控制小于0的行先移出，排在最后
            DataSet ds = new DataSet();
            while (dataOut.fetch()) {
                // Rows with a negative UPControl_ are pulled out before sorting so they always end
                // up after every sorted row, in their original relative order.
                if (dataOut.getInt("UPControl_") < 0) {
                    ds.append();
                    ds.copyRecord(dataOut.current());
                    dataOut.delete();
                }
            }

            // 再重排序一次
            DataSet dataSort = new DataSet();
            // Sorting happens only after the negative-control rows are removed, so those rows
            // never mix into the Desc_/Spec_ order.
            dataOut.setSort("Desc_", "Spec_");
            dataOut.first();
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                // It_ is renumbered from the new record position, so item numbers always run 1, 2,
                // 3 in the saved order. For example, three sorted rows plus two moved rows get It_
                // 1 to 5.
                dataSort.setValue("It_", dataSort.recNo());
            }


            ds.first();
            while (ds.fetch()) {
                dataSort.append();
                dataSort.copyRecord(ds.current());
                // The moved rows continue the same numbering after the sorted rows. With four
                // sorted rows, the first moved row becomes It_ 5.
                dataSort.setValue("It_", dataSort.recNo());
            }

            // The new DataSet starts with an empty head, so the order head is copied over before
            // saving. Otherwise the modify call would lack the head fields, including TBNo_.
            dataSort.head().copyValues(dataOut.head());
            // 保存重排序的结果
            ServiceSign svr2 = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataSort);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "按品名规格重排序号成功！");
            }
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    // 按类别排序/按品名重排
    public IPage setSortByClassDesc() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的单号%s！", tbNo));
                return jspPage;
            }

            // 先读出当前的单据信息
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.getSortData.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOD.modify");
            }

            DataSet dataOut = svr1.dataOut();

            // 单价控制小于0的行先移出，排在最后
            DataSet ds = new DataSet();
            while (dataOut.fetch()) {
                // Same split as in setItByDesc. Here the rows keep the order returned by
                // getSortData, with no local sort, and the negative-control rows are appended
                // last.
                if (dataOut.getInt("UPControl_") < 0) {
                    ds.append();
                    ds.copyRecord(dataOut.current());
                    dataOut.delete();
                }
            }

            // 再重排序一次
            DataSet dataSort = new DataSet();
            // dataOut is not re-sorted here; the class and description order comes from the
            // service. Rewinding is needed because the previous loop left the cursor at the end.
            dataOut.first();
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                dataSort.setValue("It_", dataSort.recNo());
            }


            ds.first();
            while (ds.fetch()) {
                dataSort.append();
                dataSort.copyRecord(ds.current());
                dataSort.setValue("It_", dataSort.recNo());
            }

            dataSort.head().copyValues(dataOut.head());
            // 保存重排序的结果
            ServiceSign svr2 = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataSort);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "按类别及品名规格排序成功！");
            }
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    // 更新品名规格
    public IPage updateDescSpec() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的单号%s！", tbNo));
                return jspPage;
            }
            // 按单号更新品名规格
            ServiceSign svr = TradeServices.TAppTranOD.updateDescSpec.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "品名规格更新成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranOD.modify");
    }

    // 订单列表自定义显示方案
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("TFrmTranOD", "销售订单");
        page.setOwnerPage("TFrmTranOD");
        page.setAction("TFrmTranOD.setExecuteCustomGrid");
        page.call();
        return page;
    }

    // 自定义显示方案
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("TFrmTranOD", "销售订单");
        page.addMenuPath("TFrmTranOD.modify", "修改销售订单");
        page.setOwnerPage("TFrmTranOD.modify");
        page.setAction("TFrmTranOD.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * 删除订单详情
     */
    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.modify")) {
            // 从缓存中取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 打开单据
            try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
                DataSet dsOD = obj.open(tbNo);
                String[] its = this.getRequest().getParameterValues("it");
                // With no it parameters, nothing is deleted, but the order is still sent back
                // through modify.
                if (its != null) {
                    for (String it : its) {
                        // Item numbers that are not found are skipped without error.
                        if (dsOD.locate("It_", it)) {
                            dsOD.delete();
                        }
                    }
                }
                // 提交到服务端
                if (obj.modify()) {
                    buff.setValue("msg", "删除成功！");
                } else {
                    buff.setValue("msg", obj.getMessage());
                }
            }
        }
        return new RedirectPage(this, "TFrmTranOD.modify");
    }

    /**
     * 步骤一：记录预设仓库后转到选择客户
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.appendHead")) {
            // 读出预设的仓库及库存仓库信息
            LocalDefaultWHOut localDefaultWHOut = Application.getBean(LocalDefaultWHOut.class);
            String localWHCode = localDefaultWHOut.getValue(this);
            // The same default warehouse is written to both keys, so the stock warehouse starts
            // equal to the order warehouse.
            buff.setValue("localWH", localWHCode);
            buff.setValue("localWHStock", localWHCode);
            // 记录是否来自购物车
            buff.setValue("shopping", Boolean.valueOf(this.getRequest().getParameter("shopping")));
        }
        // 选择有效的客户
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            // After the customer is chosen, the selection page goes to appendHead, which reads the
            // chosen customer as "code" from its buffer.
            buff.setValue("selectTarget", "TFrmTranOD.appendHead");
            buff.setValue("proirPage", "TFrmTranOD");
            buff.setValue("selectTitle", "选择客户");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * 新增销售订单
     */
    public IPage appendHead() throws CusNotFindException, PartNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranOD.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                     "TFrmTranOD");
             TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank or whitespace-only preset warehouse falls back to the company default
            // warehouse code.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(this);

            // 读取客户信息，自动填充到订单上
            CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
            String cusName = entity.getShortName_(); // 客户名称预设为该客户的简称
            String salesCode = entity.getSalesCode_(); // 业务员代码来源于此客户

            // 预设为该客户的物流方式
            String freightWay = entity.getFreightWay_();
            // The creating department comes from the department default for order type OD. If that
            // lookup fails, the user goes back to the order list and no order is created.
            ServiceSign svr3 = AdminServices.TAppTBOptions.DeptDefault.callLocal(this,
                    DataRow.of("TB_", TBType.OD.name(), "TBName_", "销售订单"));
            if (svr3.isFail()) {
                buffSearch.setValue("msg", svr3.message());
                return new RedirectPage(this, "TFrmTranOD");
            }
            String deptCode = svr3.dataOut().head().getString("DeptCode_");

            DataRow head = obj.dataSet.head();
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.OD.name()); // 单据种类
            head.setValue("WHCode_", whCode); // 仓库代码
            head.setValue("CusCode_", cusCode); // 客户代码
            head.setValue("CusName_", cusName); // 客户简称
            head.setValue("RecCode_", cusCode); // 客户代码
            head.setValue("RecName_", cusName); // 客户名称
            head.setValue("FreightWay_", freightWay); // 运输方式

            // 自动映射业务抽佣比例
            if ("214001".equals(this.getCorpNo())) {
                ServiceSign svr4 = TradeServices.SvrCusCommissionSet.findBusinessRatio.callLocal(this,
                        DataRow.of("CusCode_", cusCode));
                if (svr4.isFail()) {
                    buffSearch.setValue("msg", svr4.message());
                    return new RedirectPage(this, "TFrmTranOD");
                }
                DataSet dataOut = svr4.dataOut();
                head.setValue("SalesScale_", dataOut.head().getDouble("SalesScale_"));
            }

            // 如果开启了“业务员按客户对应关系进行自动填写”选项，则按照客户信息填写业务员
            if (salesValueByCusInfo) {
                head.setValue("SalesCode_", salesCode);
            } else {
                // 默认业务员为当前用户
                head.setValue("SalesCode_", this.getUserCode());
            }
            // 自动赋值业务员所在成本公司
            head.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(this, head.getString("SalesCode_")));
            head.setValue("PayType_", 1); // 付款方式
            head.setValue("Tax_", 0); // 默认税率
            head.setValue("Status_", 0); // 单据状态为录入
            // 添加单据时间
            head.setValue("TBDate_", new FastDate());
            head.setValue("DeptCode_", deptCode); // 建单部门
            // 如果开启了“预设订单币别为客户档案中设置的币别而不是本位币”则预设币别为客户档案中的设定
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                head.setValue("Currency_", entity.getCurrency_()); // 源单币别
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this)); // 源单币别
            }
            // If the currency is not found, the rate defaults to 1.
            head.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class,
                    head.getString("Currency_")).map(e -> e.getNewRate_()).orElse(1D)); // 汇率
            // 补充标识栏位
            head.setValue("Final_", false); // 是否结案
            head.setValue("MakeToMK_", false); // 按销定产？默认为否
            if ("181018".equals(this.getCorpNo())) {
                head.setValue("Logistics_", "韵达快递-菜鸟");
            }

            // 如果是点击“加入订单并生成销售订单”则将加入进购物车的内容写到新订单里
            if (buff.getBoolean("shopping")) {
                // 把选中的物料带回订单
                String msg; // 重复商品提示
                try (MemoryBuffer shopBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                        "TFrmPartCatalog.detail")) {
                    DataSet shop;
                    DataSet dsOD = obj.dataSet;
                    ServiceSign svr1 = PdmServices.TAppPartCatalog.getShoppingDetail.callLocal(this);
                    if (svr1.isFail()) {
                        shopBuff.setValue("msg", svr1.message());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    } else {
                        msg = "";
                        StringBuilder msg2 = new StringBuilder();
                        shop = svr1.dataOut();
                        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                        String currency = entity.getCurrency_();
                        String defCurrency = currencyRate.getDefaultCurrency(this);

                        // If the customer has no common customer code, it falls back to itself, so
                        // the common-quote lookup searches the same customer's quotes.
                        String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get()
                                .getCommonCusCode_();
                        if (Utils.isEmpty(commonCusCode)) {
                            commonCusCode = cusCode;
                        }
                        final GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                        // Prices for all cart parts are prepared before the loop, which then reads
                        // them one part at a time with price.of.
                        shop.forEach(row -> price.prepare(shop.getString("PartCode_")));
                        shop.first();
                        while (shop.fetch()) {
                            // 品名和规格
                            String descSpec = shop.getString("Desc_");
                            if (!"".equals(shop.getString("Spec_"))) {
                                descSpec = descSpec + "," + shop.getString("Spec_");
                            }
                            // 避免重复加入相同商品
                            if (dsOD.locate("PartCode_;IsFree_", shop.getString("PartCode_"),
                                    shop.getDouble("SpareNum_") > 0)) {
                                msg = msg + String.format("品名规格【%s】已经存在，请选择其他商品<br/>", descSpec);
                                continue;
                            }
                            ProductPrice productPrice = price.of(shop.getString("PartCode_"));
                            dsOD.append();
                            dsOD.copyRecord(shop.current(), "GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_",
                                    "Rate1_", "UPControl_", "Num_", "SpareNum_", "CWCode_", "PartCode_");
                            dsOD.setValue("Remark_", shop.getString("Remark_"));
                            // Price fallback order: customer quote for this quantity, then the
                            // common customer's quote, then the last price, then the base price,
                            // and finally the price already in the cart row.
                            dsOD.setValue("OriUP_", productPrice.orGetCCPrice(dsOD.getDouble("Num_"))
                                    .orGetCommonCCPrice(dsOD.getDouble("Num_"))
                                    .orGetLastPrice()
                                    .orGetBasePrice()
                                    .orElse(dsOD.getDouble("OriUP_")));
                            dsOD.setValue("GoodUP_", productPrice.getGoodPrice());
                            // A zero original or standard price would make the ratio meaningless
                            // or divide by zero, so the discount is set to 1 in that case.
                            if (dsOD.getDouble("OriUP_") == 0 || dsOD.getDouble("GoodUP_") == 0)
                                dsOD.setValue("Discount_", 1);
                            else
                                dsOD.setValue("Discount_", dsOD.getDouble("OriUP_") / dsOD.getDouble("GoodUP_"));

                            // 启用多币别且币别不是本位币时，取该客户相同币别的单价
                            if (isOrderMenu && !currency.equals(defCurrency)) {
                                // In a foreign currency, only quotes in that currency count, with
                                // no fallback to the last or base price. A result of 0 means no
                                // quote was found.
                                double oriUP = productPrice.orGetCCPrice(currency, shop.getDouble("Num_"))
                                        .orGetCommonCCPrice(currency, shop.getDouble("Num_"))
                                        .get();
                                if (oriUP == 0) {
                                    // 如果没有找到正确单价，提示用户
                                    msg2.append(String.format("商品 %s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！\r\n",
                                            descSpec, shop.getString("PartCode_"), cusCode, currency));
                                    // The line has already been appended to dsOD at this point.
                                    // The error text collected in msg2 makes the method return
                                    // before the order is saved.
                                    continue;
                                }

                                // 覆盖以该币别为准
                                dsOD.setValue("GoodUP_", oriUP);
                                dsOD.setValue("OriUP_", oriUP);
                                dsOD.setValue("Discount_", 1);
                            }

                            dsOD.setValue("MakeNum_", 0);
                            dsOD.setValue("InNum_", 0);
                            dsOD.setValue("CorpNo_", dsOD.head().getString("CorpNo_")); // 所属公司别
                            // Item number equals the row position. Skipped duplicates leave no
                            // gaps, because append only runs for lines that are kept.
                            dsOD.setValue("It_", dsOD.recNo()); // 项次
                            dsOD.setValue("TBNo_", buff.getString("tbNo"));
                            dsOD.setValue("Final_", false); // 结案设为否
                            dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                            if (shop.getBoolean("IsFree_")) {
                                dsOD.setValue("IsFree_", true);
                                // For a gift line, the whole quantity is counted as gift quantity.
                                dsOD.setValue("SpareNum_", dsOD.getDouble("Num_"));
                            } else {
                                dsOD.setValue("IsFree_", false);
                            }
                            dsOD.setValue("CurStock_", shop.getDouble("Stock_"));
                            // 一般预设交货日为3天内
                            dsOD.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                            // A conversion rate of 0 is replaced by 1, so the Num1_ division below
                            // never divides by zero.
                            if (dsOD.getDouble("Rate1_") == 0) {
                                dsOD.setValue("Rate1_", 1);
                            }
                            // Secondary-unit quantity is the main quantity divided by the rate.
                            // For example, 24 pieces at rate 12 gives 2.
                            dsOD.setValue("Num1_", dsOD.getDouble("Num_") / dsOD.getDouble("Rate1_"));
                            // 赠品金额为零
                            if (shop.getDouble("SpareNum_") > 0) {
                                // Gift lines, meaning SpareNum_ above 0 in the cart, carry no
                                // amount.
                                dsOD.setValue("OriAmount_", 0);
                            } else {
                                if (isOrderMenu) {
                                    // 格式化金额
                                    dsOD.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
                                } else {
                                    dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_"));
                                }
                            }
                        }
                        // Any duplicate blocks the whole order, and the user goes back to the
                        // catalog with the list of duplicates. Nothing is saved.
                        if (!"".equals(msg)) {
                            shopBuff.setValue("msg", msg);
                            return new RedirectPage(this, "TFrmPartCatalog.detail");
                        }
                        if (!"".equals(msg2.toString())) {
                            shopBuff.setValue("msg", msg2.toString());
                            return new RedirectPage(this, "TFrmPartCatalog.detail");
                        }
                    }
                    // The order is saved only after every cart line has passed both checks above.
                    if (!obj.append()) {
                        shopBuff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    } else {
                        // The shopping flag is cleared once the order is saved, so a later
                        // appendHead from this buffer does not copy the cart again.
                        buff.setValue("shopping", false);

                        // 更新购物车中的内容
                        LocalService svr2 = new LocalService(this, PdmServices.TAppPartCatalog.modify.id());
                        if (!svr2.exec()) {
                            shopBuff.setValue("msg", svr2.message());
                            return new RedirectPage(this, "TFrmPartCatalog.detail");
                        }
                    }
                }
            } else {
                if (!obj.append()) {
                    // 直接生成空的销售订单信息
                    buffSearch.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmTranOD");
                }
            }
            String tbNo = obj.dataSet.head().getString("TBNo_");
            // append fills in the new order number in the head, which is used to open the order
            // for editing.
            return new RedirectPage(this, String.format("TFrmTranOD.modify?tbNo=%s", tbNo));
        }
    }

    public IPage selectProduct() throws TBNotSupportException {
        // 打开商品选择界面，按客户及仓库筛选
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranOD.selectProduct");
        // The buffer is read under the selection page's owner page key, where the customer and
        // warehouse codes used as filters are stored.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm,
                this.getUserCode(),
                gather.getOwnerPage()));
        return gather
                .exec("CusCode_", buff.getString("cusCode"), "CWCode_", buff.getString("cwCode"));
    }

    /**
     * First step of picking an upstream purchase receipt: the supplier picker is told to continue
     * at abToOdStep2 and to go back to the order edit page.
     */
    public IPage abToOdStep1() {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.ABDetailAppendBody")) {
            buff1.setValue("selectTarget", "TFrmTranOD.abToOdStep2");
            buff1.setValue("proirPage", "TFrmTranOD.modify");
            buff1.setValue("selectTitle", "选择供应商");

            // Customer and warehouse from the request are kept in a separate buffer so that later
            // steps can read them after the redirect.
            buff2.setValue("cusCode", getRequest().getParameter("cusCode"));
            buff2.setValue("cwCode", getRequest().getParameter("cwCode"));
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    public IPage abToOdStep2() throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectABToOD")) {
            String supCode = getRequest().getParameter("code");

            // The supplier code is stored even when this lookup returns no rows; only the short
            // name depends on a match.
            ServiceSign svr = ScmServices.TAppSupInfo.Download.callLocal(this, DataRow.of("Code_", supCode));
            if (svr.isFail())
                throw new WorkingException(svr.message());

            DataSet ds = svr.dataOut();
            if (!ds.eof()) {
                buff.setValue("supName", ds.getString("ShortName_"));
            }
            buff.setValue("supCode", supCode);
        }
        return new RedirectPage(this, "TFrmTranOD.selectABToOD");
    }

    /**
     * Lists receipts to choose from. It needs both the order number in the modify buffer and the
     * supplier chosen in abToOdStep2, and goes back to the edit page with a message if either is
     * empty.
     */
    public IPage selectABToOD() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.setPageTitle("选择进货单");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("点击内容链接可以修改制程信息及停用制程");

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectABToOD");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            String tbNo_OD = jspPage.getValue(buff2, "tbNo");
            if ("".equals(tbNo_OD)) {
                buff2.setValue("msg", "缓存为空，找不到要修改的销售订单");

                return new RedirectPage(this, "TFrmTranOD.modify");
            }

            String supCode = jspPage.getValue(buff1, "supCode");
            if ("".equals(supCode)) {
                buff2.setValue("msg", "缓存为空，请重新选择上游供应商");

                return new RedirectPage(this, "TFrmTranOD.modify");
            }

            VuiForm search = new VuiForm(jspPage.getContent());
            // Search values are kept in the modify buffer, and strict(false) lets the form take
            // fields it does not declare.
            search.action("TFrmTranOD.selectABToOD").buffer(buff2).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectABToOD_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("单据编号", "TBNo_").autofocus(true)));
            search.addBlock(formStyle.getCodeName("出货供应商", "SupCode_", DialogConfig.showSupDialog()));
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}").required(true));
            // The date range starts on the first day of the current month and ends today, unless
            // readAll below takes other values from the request.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof()).
                    setValue("TBDate_To", new FastDate());
            //查询设置
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            //查询并自定义明细列表
            ServiceSign svr = StockServices.TAppTranAB.SearchABToBG.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "单据日期", "TBDate_");
            col1.setShortName("");
            col1.setAlign("center");
            TBLinkField col2 = new TBLinkField(grid, "单据编号", "TBNo_");
            col2.setAlign("center");
            StringField col3 = new StringField(grid, "制单人员", "AppName", 3);
            col3.createUrl((dr, url) -> {
                url.setSite("UserInfo");
                url.putParam("code", dr.getString("AppUser_"));
            });
            StringField col4 = new StringField(grid, "制单时间", "AppDate_", 4);
            col4.setAlign("center");
            StringField col5 = new StringField(grid, "备注", "Remark_", 3);

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("明细");
            opera.setAlign("center");
            opera.createUrl((dr, url) -> {
                url.setSite("TFrmTranOD.selectABDetail");
                url.putParam("tbNo_AB", dr.getString("TBNo_"));
            });

            // Row layout is set only for phones; other clients use the grid's default columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }

            // A buffered message is shown once and then cleared, so a refresh does not show it
            // again.
            String msg = jspPage.getValue(buff1, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff1.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify");
             TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            // 收银员帐号勾选赠品需有临时优惠权限
            for (ShopRecord item : items) {
                // Only the user code listed here is checked, and only for items marked as free
                // (spare). The first such item without the coupon permission stops the whole
                // batch.
                if (item.isSpare() && "15202510".equals(getUserCode())) {
                    boolean allowBCCouponInput = AllowBCCouponInput.isOn(this);
                    if (!allowBCCouponInput) {
                        sh.addMessage("您当前为收银员帐号，且没有临时优惠的权限，不允许勾选赠品项！");
                        return;
                    }
                }
            }

            String tbNo = buff.getString("tbNo");
            DataSet dataOD = obj.open(tbNo);
            String cusCode = dataOD.head().getString("CusCode_");
            ServiceSign svr2 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }
            // The order head's warehouse must appear in the default warehouse list before any line
            // is added.
            if (!svr2.dataOut().locate("CWCode_", dataOD.head().getString("WHCode_"))) {
                sh.addMessage("仓别不存在");
                return;
            }

            // Corporations in this list may add quote-controlled items even when no quote price is
            // found.
            boolean custom = "184009".equals(this.getCorpNo()) || "184006".equals(this.getCorpNo()) || "131033".equals(this.getCorpNo()) || "204015".equals(this.getCorpNo()) || "224026".equals(this.getCorpNo());
            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");//是否开启外币交易菜单
            String currency = dataOD.head().getString("Currency_");
            String defCurrency = this.currencyRate.getDefaultCurrency(this);
            int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.OD);
            boolean cusGrade = CusQuotationGrade.isOn(this);//启用客户等级定价
            CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get();
            Boolean enableQuoteControl = cusInfo.getEnableQuoteControl_();
            String commonCusCode = cusInfo.getCommonCusCode_();
            //无通用客户时使用当前客户
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }

            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            price.setDecimal(oriUPPoint);
            // Prices are prepared for every part code first, so each item in the main loop can
            // read its price from price.of(). Any text after a backtick is dropped here, the same
            // way as in the loop below.
            items.forEach(item -> {
                String partCode = item.getPartCode();
                if (partCode.contains("`")) {
                    String[] parts = partCode.split("`");
                    partCode = parts[0];
                }
                price.prepare(partCode);
            });

            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            StringBuilder msg = new StringBuilder();
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();
                boolean isSelect = false;
                // The item code may have the form code`factor`flag. The quantity is scaled by the
                // factor and rounded to two decimals: 3 × 2.5 gives 7.5. The third part, when
                // present, asks for the "ship with order" remark.
                if (partCode.contains("`")) {
                    String[] parts = partCode.split("`");
                    partCode = parts[0];
                    double assNum = Double.parseDouble(parts[1]);
                    num = Utils.roundTo(num * assNum, -2);
                    isSelect = parts.length == 3 ? Boolean.parseBoolean(parts[2]) : false;
                }

                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                        DataRow.of("Code_", partCode, "CusCode_", cusCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }

                //商品参数
                boolean spareStatus = item.isSpare();
                DataSet data = svr.dataOut();
                double rate1 = data.getDouble("Rate1_");
                // Products sold by the box have their quantity given in boxes, so it is turned
                // into base units: 2 boxes with Rate1_ 12 gives 24.
                if (data.getBoolean("BoxSales_"))
                    num = num * rate1;

                //加入明细
                if (dataOD.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "")) {
                    if (Boolean.parseBoolean(this.getRequest().getParameter("modifyNum")))
                        dataOD.setValue("Num_", num);
                    else
                        dataOD.setValue("Num_", dataOD.getDouble("Num_") + num);
                    // On a free line, SpareNum_ follows the whole line quantity.
                    dataOD.setValue("SpareNum_", spareStatus ? dataOD.getDouble("Num_") : 0);
                } else {
                    dataOD.append();
                    // A new line starts from the product's own fields, including its OriUP_. Price
                    // branches below may overwrite that value.
                    dataOD.copyRecord(data.current(),
                            new String[]{
                                    "Desc_",
                                    "Spec_",
                                    "OriUP_",
                                    "Unit_",
                                    "Unit1_",
                                    "Rate1_",
                                    "UPControl_",
                                    "InNum_"
                            });

                    //基础价格
                    ProductPrice productPrice = price.of(partCode);
                    // Under quote control, only the customer's or the common customer's quote in
                    // the order currency counts. A zero price records an error and skips the item,
                    // and the order is then not saved.
                    if (enableQuoteControl) {
                        double oriUP = productPrice.orGetCCPrice(currency, num)
                                .orGetCommonCCPrice(currency, num)
                                .get();
                        if (oriUP == 0.0 && !custom) {
                            msg.append(String.format("当前客户启用报价并受报价管控，商品 %s(%s) 没有当前客户对应币别 %s 的报价单，无法添加！<br/>",
                                    data.getString("Desc_") + "," + data.getString("Spec_"), partCode, currency));
                            continue;
                        }
                        dataOD.setValue("GoodUP_", oriUP);
                        dataOD.setValue("OriUP_", oriUP);
                        // The box price falls back to the unit price times Rate1_: 5 × 12 gives
                        // 60.
                        dataOD.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(currency, num, dataOD.getString("Unit1_"))
                                .orGetCommonCCPrice(cusCode, num, dataOD.getString("Unit1_"))
                                .orElse(oriUP * dataOD.getDouble("Rate1_")));
                    } else if (isOrderMenu && !currency.equals(defCurrency)) {
                        double oriUP = productPrice.orGetCCPrice(currency, num)
                                .orGetCommonCCPrice(currency, num)
                                .get();
                        dataOD.setValue("GoodUP_", oriUP);
                        dataOD.setValue("OriUP_", oriUP);
                        dataOD.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(currency, num, dataOD.getString("Unit1_"))
                                .orGetCommonCCPrice(cusCode, num, dataOD.getString("Unit1_"))
                                .orElse(oriUP * dataOD.getDouble("Rate1_")));
                    } else {
                        // BoxOriUP_ is set before OriUP_ is replaced, so its fallback uses the
                        // OriUP_ copied from the product data.
                        dataOD.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(num, dataOD.getString("Unit1_"))
                                .orGetCommonCCPrice(num, dataOD.getString("Unit1_"))
                                .orElse(dataOD.getDouble("OriUP_") * dataOD.getDouble("Rate1_")));
                        dataOD.setValue("GoodUP_", productPrice.getGoodPrice());
                        // The unit price is taken from the first one found: customer quote, common
                        // customer quote, last price, base price, then the product's own price.
                        dataOD.setValue("OriUP_", productPrice.orGetCCPrice(num)
                                .orGetCommonCCPrice(num).orGetLastPrice()
                                .orGetBasePrice()
                                .orElse(dataOD.getDouble("OriUP_")));
                        // A price typed into the cart overrides the lookup, but only when customer
                        // grade pricing is off.
                        if (item.getOriup() > 0 && !cusGrade) {
                            dataOD.setValue("OriUP_", item.getOriup());
                        }
                    }

                    // Discount is the sale price over the standard price: 8 / 10 gives 0.8. It is
                    // 1 when either price is zero.
                    if (dataOD.getDouble("OriUP_") != 0 && dataOD.getDouble("GoodUP_") != 0) {
                        dataOD.setValue("Discount_", Utils.formatFloat("0.##", dataOD.getDouble("OriUP_") / dataOD.getDouble("GoodUP_")));
                    } else {
                        dataOD.setValue("Discount_", 1);
                    }
                    dataOD.setValue("Num_", num);
                    dataOD.setValue("SpareNum_", spareStatus ? num : 0);
                    dataOD.setValue("MakeNum_", 0);
                    dataOD.setValue("InNum_", 0);
                    dataOD.setValue("CorpNo_", dataOD.head().getString("CorpNo_"));
                    // Line number is the record position in the order detail.
                    dataOD.setValue("It_", dataOD.recNo());
                    dataOD.setValue("TBNo_", tbNo);
                    dataOD.setValue("PartCode_", partCode);
                    if (cwCtrl)
                        dataOD.setValue("CWCode_", data.getString("CWCode_"));
                    else
                        dataOD.setValue("CWCode_", dataOD.head().getString("WHCode_"));
                    dataOD.setValue("Final_", false);
                    // A line counts as free only when it has a spare quantity, so a free item with
                    // zero quantity is not marked as free.
                    dataOD.setValue("IsFree_", dataOD.getDouble("SpareNum_") > 0);
                    // Expected delivery date is the order date plus three days.
                    dataOD.setValue("OutDate_", dataOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                    // 库存快照
                    dataOD.setValue("CurStock_", data.getDouble("Stock_"));
                }
                // 添加备注输入项功能
                if (!Utils.isEmpty(item.getRemark())) {
                    dataOD.setValue("Remark_", item.getRemark());
                }
                //添加随单发货需求
                if (isSelect) {
                    String remark;
                    if (dataOD.current().hasValue("Remark_"))
                        remark = String.join(",", dataOD.getString("Remark_"), "随单发货");
                    else
                        remark = "随单发货";
                    dataOD.setValue("Remark_", remark);
                }
                //包装单位数量
                if (dataOD.getDouble("Rate1_") == 0) {
                    dataOD.setValue("Rate1_", 1);
                }
                dataOD.setValue("Num1_", dataOD.getDouble("Num_") / dataOD.getDouble("Rate1_"));
                //计算金额，处理赠品
                if (dataOD.getBoolean("IsFree_")) {
                    dataOD.setValue("OriAmount_", 0);
                } else {
                    if (isOrderMenu) {
                        dataOD.setValue("OriAmount_", this.currencyRate.formatAmount(this, currency, dataOD.getDouble("OriUP_") * dataOD.getDouble("Num_")));
                        if (salesSlip)
                            dataOD.setValue("BoxOriAmount_", this.currencyRate.formatAmount(this, currency, dataOD.getDouble("BoxOriUP_") * dataOD.getDouble("Num1_")));
                    } else {
                        dataOD.setValue("OriAmount_", dataOD.getDouble("OriUP_") * dataOD.getDouble("Num_"));
                        if (salesSlip)
                            dataOD.setValue("BoxOriAmount_", this.currencyRate.formatAmount(this, currency, dataOD.getDouble("BoxOriUP_") * dataOD.getDouble("Num1_")));
                    }
                }
            }

            // Errors gathered from skipped items stop the save as a whole, so the order is never
            // saved with only some of the items.
            if (!"".equals(msg.toString())) {
                sh.addMessage(msg.toString());
                return;
            }
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }
            // The quantity is returned to the page only when a single item was added. The lookup
            // uses the item code exactly as received.
            if (items.size() == 1 && dataOD.locate("PartCode_;IsFree_", items.get(0).getPartCode(), items.get(0).isSpare())) {
                jspPage.add("Num", dataOD.getInt("Num_"));
            }
            sh.addMessage(String.format("已成功添加商品至单据 %s", tbNo));
            sh.setResult(true);
            sh.setNum(dataOD.size());
            // Writes the order number and the new count of order lines to the shopping record.
            Application.getBean(this, ShoppingImpl.class).write(TBType.OD, tbNo, dataOD.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * This shows the lines of one receipt before they are imported. It needs the order number from
     * the modify buffer and the supplier and receipt number from the selection buffer. If any of
     * them is missing, it redirects back with a message.
     */
    public IPage selectABDetail() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.addLeftMenu("TFrmTranOD.selectABToOD", "选择进货单");
        header.setPageTitle("进货单明细");
        // 加入操作提示
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("点击展开链接可以查看具体的进货信息");
        // 订单编号判断不能为空
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            String tbNo_OD = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo_OD)) {
                buff.setValue("msg", "缓存为空，找不到要修改的销售订单");
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
        }
        /* 上游供应商判断不能为空 */
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectABToOD")) {
            String supCode = jspPage.getValue(buff, "supCode");
            if ("".equals(supCode)) {
                buff.setValue("msg", "缓存为空，请重新选择上游供应商");
                return new RedirectPage(this, "TFrmTranOD.selectABToOD");
            }
            /* 进货单明细 */
            String tbNo = jspPage.getValue(buff, "tbNo_AB");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存为空，找不到要添加的进货单");
                return new RedirectPage(this, "TFrmTranOD.selectABToOD");
            }

            /*添加工具条*/
            UIFooter footer = jspPage.getFooter();
            Map<String, String> params = new HashMap<>();
            params.put("fromTB", TBType.AB.name());
            params.put("toTB", TBType.OD.name());
            params.put("tbNo", tbNo);
            String json = new Gson().toJson(params);
            // Double quotes become single quotes so the JSON can sit inside the href's javascript:
            // call without breaking the attribute quoting.
            json = json.replaceAll("\"", "'");
            footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(%s)", json));

            //查询进货单明细
            ServiceSign svr = StockServices.TAppTranAB.Search_ABDetail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            //主表列示
            var content = jspPage.getContent();

            DataGrid grid = jspPage.createGrid(content, dataOut);
            var col1 = new StringField(grid, "序", "It_", 2);
            col1.setAlign("center").setShortName("");
            var col2 = new DateField(grid, "单据日期", "TBDate_");
            col2.setAlign("center");
            var col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            var col4 = new DoubleField(grid, "数量", "Num_", 3);
            var col5 = new DoubleField(grid, "标准价", "GoodUP_", 3);
            var col6 = new DoubleField(grid, "折数", "Discount_", 3);
            var col7 = new DoubleField(grid, "单价", "OriUP_", 3);
            var col8 = new DoubleField(grid, "金额", "OriAmount_", 3);
            // 点击展开链接
            var col9 = new OperaField(grid);
            col9.setAlign("center").setShortName("");
            col9.createText((ds, html) -> {
                // The link id is built from the record number so it matches the expander row that
                // belongs to this record.
                String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">展开</a>", ds.dataSet().recNo());
                html.print(url);
            });
            var col10 = new TBLinkField(grid, "单据编号", "TBNo_");
            //个性化展开行
            var col11 = new DoubleField(grid.getExpender(), "单序", "It_");
            var col12 = new StringField(grid.getExpender(), "商品编号", "PartCode_");
            var col13 = new StringField(grid.getExpender(), "单位", "Unit_");
            var col14 = new BooleanField(grid.getExpender(), "赠品否", "IsFree_");
            var col15 = new DoubleField(grid.getExpender(), "赠品数量", "SpareNum_");
            var col16 = new StringField(grid.getExpender(), "备注", "Remark_");

            //读取参数表中隐藏标准价和单价
            var report = new ReportOptions(this);
            // When price display is hidden for the user, the standard price, unit price and amount
            // columns all render as 0.
            if (report.getShowInUP() == TUserUPControl.upHide) {
                col5.createText((ds, html) -> html.println("0"));
                col7.createText((ds, html) -> html.println("0"));
                col8.createText((ds, html) -> html.println("0"));
            }
            // 是否为手机模式
            if (getClient().isPhone()) {
                var expend = new ExpendField(grid);
                expend.setShortName("");
                grid.addLine().addItem(col1, col3, expend);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
                //个性化展开行
                grid.addLine().addItem(col10, col11).setTable(true).setExpender(expend);
                grid.addLine().addItem(col12, col13).setTable(true).setExpender(expend);
                grid.addLine().addItem(col14, col15).setTable(true).setExpender(expend);
                grid.addLine().addItem(col16).setTable(true).setExpender(expend);
            }
            return jspPage;
        }
    }

    public void ABDetailAppendBody() throws IOException, PartNotFindException, CusNotFindException, WorkingException,
            DataValidateException {
        try (var obj = new TFrmTranODRecord(this)) {
            try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
                try (var supBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectABToOD")) {
                    Map<String, Object> map = new HashMap<>();
                    //获取订单编号和进货单编号
                    String tbNo_AB = getRequest().getParameter("tbNo");
                    String tbNo_OD = buff.getString("tbNo");
                    //打开主单
                    var dsOD = obj.open(tbNo_OD);
                    //判断是否为订单  订单-币别汇率
                    boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                    //判断是否为订单及仓库管控
                    boolean cwCtrl = EnableTranDetailCW.isOn(this);
                    String currency = dsOD.head().getString("Currency_");
                    String cusCode = dsOD.head().getString("CusCode_");
                    String defCurrency = currencyRate.getDefaultCurrency(this);
                    //请求svr获取进货详细信息
                    ServiceSign svr = TradeServices.TAppTranOD.ImportFromAB.callLocal(this, DataRow.of(
                            "ABNo_", tbNo_AB, "CusCode_", dsOD.head().getString("CusCode_"),
                            "CWCode_", dsOD.head().getString("WHCode_"), "SupCode_", supBuff.getString("supCode")));
                    // The client reads a JSON object and shows its "msg" field. Failures return
                    // that field without "num" or "menu".
                    if (svr.isFail()) {
                        map.put("msg", svr.message());
                        getResponse().getWriter().print(new Gson().toJson(map));
                        return;
                    }
                    var dsAB = svr.dataOut();
                    // A customer may share a common customer's quote list. When none is set, the
                    // customer itself stands in, so price lookups always have a code to use. The
                    // get() here assumes the order's customer record exists.
                    String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
                    if (Utils.isEmpty(commonCusCode)) {
                        commonCusCode = cusCode;
                    }
                    GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                    // Every part is prepared up front, which lets the price.of() calls inside the
                    // loop read the prepared results.
                    dsAB.forEach(row -> {
                        price.prepare(row.getString("Code_"));
                    });
                    StringBuilder msg = new StringBuilder();
                    StringBuilder msg2 = new StringBuilder();
                    // This resets the cursor so the fetch loop starts at the first receipt line.
                    dsAB.first();
                    boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
                    while (dsAB.fetch()) {
                        String descSpec = dsAB.getString("Desc_");
                        if (!"".equals(dsAB.getString("Spec_"))) {
                            descSpec += "," + dsAB.getString("Spec_");
                        }
                        //比较订单中的品名和进货单中的品名是否有重复
                        if (dsOD.locate("PartCode_", dsAB.getString("Code_"))) {
                            msg.append(String.format("品名规格【%s】已经存在，请选择其他商品<br/>", descSpec));
                            continue;
                        }
                        var productPrice = price.of(dsAB.getString("Code_"));
                        dsOD.append();
                        // Fields are copied from the receipt line first. The statements after this
                        // one overwrite the prices, the quantity-derived amounts and the
                        // order-specific fields that must not carry over from the receipt.
                        dsOD.copyRecord(dsAB.current());
                        dsOD.setValue("PartCode_", dsAB.getString("Code_"));
                        // 外币报价时，取该币别的报价
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            // 获取报价单中该币别的订单价
                            double oriUP = productPrice.orGetCCPrice(currency, dsOD.getDouble("Num_"))
                                    .orGetCommonCCPrice(currency, dsOD.getDouble("Num_"))
                                    .get();
                            // Any foreign-currency line without a quote is skipped and noted in
                            // msg2. Because msg2 is checked before the save below, one such line
                            // aborts the whole import and nothing is written.
                            if (oriUP == 0.00) {
                                msg2.append(String.format("商品%s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！<br/>", descSpec
                                        , dsAB.getString("Code_"), cusCode, currency));
                                continue;
                            }
                            dsOD.setValue("GoodUP_", oriUP);
                            dsOD.setValue("OriUP_", oriUP);
                            // A foreign quote becomes both the standard price and the unit price,
                            // so the discount is fixed at 1.
                            dsOD.setValue("Discount_", 1);
                            // 箱订单价
                            dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_"))
                                    .orGetCCPrice(currency, dsOD.getDouble("Num_"),
                                            dsOD.getString("Unit1_"))
                                    .orGetCommonCCPrice(currency, dsOD.getDouble("Num_"),
                                            dsOD.getString("Unit1_"))
                                    .orElse(oriUP * dsOD.getDouble("Rate1_")));
                        } else {
                            //查询对应客户的报价
                            dsOD.setValue("OriUP_", productPrice
                                    .orGetCCPrice(dsOD.getDouble("Num_"))
                                    .orGetCommonCCPrice(dsOD.getDouble("Num_"))
                                    .orGetLastPrice()
                                    .orGetBasePrice()
                                    .orElse(dsAB.getDouble("GoodUP_")));
                            // 箱订单价
                            dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_")).orGetCCPrice(dsOD.getDouble("Num_"),
                                            dsOD.getString("Unit1_"))
                                    .orGetCommonCCPrice(dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                    .orElse(dsOD.getDouble("OriUP_") * dsOD.getDouble("Rate1_")));

                            // A zero unit price or a zero standard price makes the ratio
                            // meaningless or a division by zero, so the discount falls back to 1.
                            // Otherwise, for example, OriUP_ 8 over GoodUP_ 10 is formatted as
                            // 0.8.
                            if (dsOD.getDouble("OriUP_") == 0.0 || dsOD.getDouble("GoodUP_") == 0.0) {
                                dsOD.setValue("Discount_", 1);
                            } else {
                                //计算折数
                                dsOD.setValue("Discount_", Utils.formatFloat("0.##",
                                        dsOD.getDouble("OriUP_") / dsOD.getDouble("GoodUP_")));
                            }
                        }
                        dsOD.setValue("MakeNum_", 0);
                        dsOD.setValue("InNum_", 0);
                        // The line number is taken from the record position after append, so new
                        // lines continue the order's existing numbering.
                        dsOD.setValue("It_", dsOD.recNo());
                        dsOD.setValue("TBNo_", tbNo_OD);

                        if (cwCtrl) {//订单-仓库管控
                            dsOD.setValue("CWCode_", dsAB.getString("CWCode_"));
                        } else {
                            //订单主记录仓库信息
                            dsOD.setValue("CWCode_", dsOD.head().getString("WHCode_"));
                        }
                        dsOD.setValue("Final_", false);
                        dsOD.setValue("IsFree_", false);
                        dsOD.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                        // This second assignment overwrites the one above, so the out date always
                        // ends up as the order head's TBDate_ plus 3 days, not today plus 3 days.
                        dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_")
                                .inc(Datetime.DateType.Day, 3));
                        // Lines with a spare quantity are treated as gifts, so both amounts are
                        // forced to 0 whatever price was resolved above.
                        if (dsAB.getDouble("SpareNum_") == 0) {
                            // With the currency-rate menu on, the amounts are rounded through the
                            // order currency's format. Box amounts are computed only when
                            // multi-unit quoting is enabled.
                            if (isOrderMenu) { // 外币的订单金额需要使用外币格式化
                                dsOD.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                        dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
                                if (salesSlip) {
                                    dsOD.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                            dsAB.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_")));
                                }
                            } else { // 本币的订单金额
                                // The local-currency amount uses the receipt's Num_, while the
                                // foreign-currency branch above uses the order's Num_. After
                                // copyRecord the two hold the same value.
                                dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                                if (salesSlip) {
                                    dsOD.setValue("BoxOriAmount_", dsAB.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_"));
                                }
                            }
                        } else {
                            //对于赠品的订单金额也要为0
                            dsOD.setValue("OriAmount_", 0);
                            dsOD.setValue("BoxOriAmount_", 0);
                        }
                    }
                    // The currency error is reported ahead of the duplicate error, and either one
                    // returns before obj.modify(). The appended rows then stay only in the
                    // in-memory dataset and are never saved.
                    if (!"".equals(msg2.toString())) {
                        //当外币报价找不到，直接返回错误信息到界面
                        map.put("msg", msg2.toString());
                        getResponse().getWriter().print(new Gson().toJson(map));
                        return;
                    } else if (!"".equals(msg.toString())) {
                        //当商品重复，直接返回错误信息到界面
                        map.put("msg", msg.toString());
                        getResponse().getWriter().print(new Gson().toJson(map));
                        return;
                    }
                    // Only after a successful save are the cart count and the menu bar refreshed,
                    // so the counts never reflect a failed write.
                    if (obj.modify()) {
                        //购物车写入
                        Application.getBean(this, ShoppingImpl.class).write(TBType.OD, tbNo_OD, dsOD.size());
                        map.put("msg", "添加成功！");
                        map.put("num", dsOD.size());//把条数传给前端
                        //购物车总条数也会更新
                        map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                        getResponse().getWriter().print(new Gson().toJson(map));
                    } else {
                        //修改失败
                        map.put("msg", obj.getMessage());
                        getResponse().getWriter().print(new Gson().toJson(map));
                    }
                }
            }
        }
    }

    public IPage selectDAToOD() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.setPageTitle("从采购订单");
        // The selectDAToOD buffer holds this page's search state and customer code; the TFrmTranOD
        // buffer is opened only to pass a message back to the main form when redirecting.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectDAToOD")) {
            try (MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD")) {
                // Client script run on load to reset nearby hidden state and row check handling.
                jspPage.addScriptCode(html -> {
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                });

                // The customer code comes from the selectDAToOD buffer; when it is empty the
                // session is treated as expired, the message goes into the TFrmTranOD buffer and
                // the user is sent back there, since every later query and link needs it.
                String cusCode = jspPage.getValue(buff, "cusCode");
                if (Utils.isEmpty(cusCode)) {
                    buffS.setValue("msg", "缓存失效，请重新进入进入此单据页面");
                    return new RedirectPage(this, "TFrmTranOD");
                }

                //单号查询搜索
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranOD.selectDAToOD")
                        .buffer(buff)
                        .dataRow(new DataRow())
                        .strict(false);
                search.templateId(getClass().getSimpleName() + "_selectDAToOD_search");

                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                        .getString("单据编号", "TBNo_")
                        .autofocus(true)));

                search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
                // Defaults the date range to the first and last day of the current month; readAll
                // afterwards overwrites them with whatever the request submits.
                search
                        .dataRow()
                        .setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                        .setValue("TBDate_To", new Datetime().toMonthEof().getDate());

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // The search values are copied into a fresh row and the customer code is added, so
                // the service always searches only this customer's purchase orders.
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                headIn.setValue("CusCode", cusCode);

                ServiceSign svr = TradeServices.TAppCusDAToOD.Search.callLocal(this, headIn);
                // On service failure the page is returned with just the message, without the grid
                // or toolbar.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                /* 以下开始输出Html界面 */
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);

                TBLinkField col1 = new TBLinkField(grid, "客户单号", "TBNo_");
                col1.setShortName("");

                DateField col2 = new DateField(grid, "采购日期", "TBDate_");
                DoubleField col3 = new DoubleField(grid, "总金额", "TOriAmount_", 4);
                StringField col4 = new StringField(grid, "备注", "Remark_", 12);

                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue("选择");
                // Each row links to getDADetail carrying its own TBNo_ and the customer code
                // captured above, so the detail page can reload the same customer's order.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranOD.getDADetail");
                    url.putParam("tbNo_DA", record.getString("TBNo_"));
                    url.putParam("cusCode", cusCode);
                });

                // Phone layouts regroup the columns into stacked lines; on other clients the grid
                // keeps its default column layout.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("查询客户采购订单");
                // A message left in the buffer, e.g. by getDADetail when the order number is
                // empty, is shown once and then cleared so it does not reappear on the next load.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    public IPage getDADetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.addLeftMenu("TFrmTranOD.selectDAToOD", "从采购订单");
        header.setPageTitle("采购订单明细");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("加入", "TFrmTranOD.appendDA");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectDAToOD")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.getDADetail")) {
                // Both the order number and customer code are read through the selectDAToOD
                // buffer, so the values put on the "选择" link in selectDAToOD arrive here; an empty
                // order number sends the user back with a message instead of calling Download.
                String tbNo_DA = jspPage.getValue(buff, "tbNo_DA");
                String cusCode = jspPage.getValue(buff, "cusCode");
                if ("".equals(tbNo_DA)) {
                    buff.setValue("msg", "客户采购单号不允许为空！");
                    return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
                }

                ServiceSign svr = TradeServices.TAppCusDAToOD.Download.callLocal(this, DataRow.of("TBNo_", tbNo_DA, "CusCode", cusCode));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("客户采购订单明细");
                section1.addLine("1.点击增加按钮将下游商品添加到本账套，并建立对照关系");

                // Quantity and amount are summed over every returned detail row for the totals
                // bar, e.g. rows of 2 and 3 pieces show 5.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();

                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName("金额").setValue(sum.getDouble("OriAmount_"));

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                it.setReadonly(true);
                it.setShortName("");

                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");

                StringField col2 = new StringField(grid, "对照关系", "", 5);
                col2.setAlign("center");
                col2.createText((record, html) -> {
                    String cusPart = record.getString("CusPart_");
                    String partCode = record.getString("PartCode_");
                    String name;
                    // A row counts as mapped only when both the customer part and the local part
                    // code are non-empty; either one empty shows "未对照". The link always opens
                    // TFrmCollateCus for this customer and customer part.
                    if (!"".equals(cusPart) && !"".equals(partCode)) {
                        name = "已对照";
                    } else {
                        name = "未对照";
                    }

                    UrlRecord url = new UrlRecord();
                    url.setName(name);

                    url.setSite("TFrmCollateCus");
                    url.putParam("cusCode", cusCode);
                    url.putParam("cusPart", cusPart);
                    html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), url.getName()));
                });

                DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
                DoubleField col4 = new DoubleField(grid, "赠数", "SpareNum_", 3);
                DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 3);
                DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_", 3);
                DateField col7 = new DateField(grid, "交期", "ReceiveDate_");
                StringField col8 = new StringField(grid, "备注", "Remark_", 8);

                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setWidth(5);
                opera.createText((record, html) -> {
                    String cusPart = record.getString("CusPart_");
                    String partCode = record.getString("PartCode_");
                    // Rows with both CusPart_ and PartCode_ filled are already mapped and get no
                    // "增加" link; only unmapped rows can be added through appendPartInfo.
                    if (!"".equals(cusPart) && !"".equals(partCode)) {
                        return;
                    }
                    UrlRecord url = new UrlRecord();
                    url.setName("增加");
                    url.setSite("TFrmTranOD.appendPartInfo");
                    url.putParam("cusCorpNo", record.getString("cusCorpNo"));
                    url.putParam("cusPart", cusPart);
                    url.putParam("tbNo_DA", tbNo_DA);
                    url.putParam("cusCode", cusCode);
                    html.print("<a href='%s'>%s</a>",
                            url.getUrl(),
                            url.getName()
                    );
                });

                ReportOptions report = new ReportOptions(this);
                // When the user's price visibility is upHide, unit price and amount cells print a
                // literal 0 instead of the value. The totals bar above is built earlier from the
                // raw data, so the amount sum is not hidden by this.
                if (report.getShowInUP() == TUserUPControl.upHide) {
                    col5.createText((record, html) -> html.println("0"));// 插入html脚本
                    col6.createText((record, html) -> html.println("0")); // 插入html脚本
                }

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                }
                // Shows and clears a one-time message left in the getDADetail buffer.
                String msg = jspPage.getValue(buff1, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff1.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * 从客户采购单添加：TAppCusDAToOD.Download / TAppTranOD.ImportFromCusDA。
     */
    public IPage appendDA() throws WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // The select page's buffer carries the purchase order number and any error text. The
        // modify buffer carries the current sales order number and the success message shown after
        // the redirect.
        try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranOD.class.getSimpleName() + ".selectDAToOD");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranOD.class.getSimpleName() + ".modify");
             TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            String tbNo_DA = jspPage.getValue(buff2, "tbNo_DA");
            // Both order numbers are required. Every failure returns to the selection page with
            // its reason stored in that page's buffer.
            if ("".equals(tbNo_DA)) {
                buff2.setValue("msg", "客户采购单单号不允许为空！");
                return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
            }
            String tbNo_OD = jspPage.getValue(buff1, "tbNo");
            if ("".equals(tbNo_OD)) {
                buff2.setValue("msg", "销售订单单号不允许为空！");
                return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
            }
            DataSet dsOD = obj.open(tbNo_OD);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            String currency = dsOD.head().getString("Currency_");
            String cusCode = dsOD.head().getString("CusCode_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            ServiceSign svr1 = TradeServices.TAppCusDAToOD.Download.callLocal(this,
                    DataRow.of("TBNo_", tbNo_DA, "CusCode", dsOD.head().getString("CusCode_")));
            if (svr1.isFail()) {
                buff2.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
            }

            DataSet dataOut1 = svr1.dataOut();
            String manageNo_DA = dataOut1.getString("ManageNo_");
            String remark_DA = dataOut1.getString("RemarkH");
            StringBuilder msg = new StringBuilder();
            dataOut1.fetch();
            // 先检查客户采购商品有无登记
            while (dataOut1.fetch()) {
                if ("".equals(dataOut1.getString("PartCode_"))) {
                    msg.append(String.format("客户料号%s没有登记，需要您手工确认此客户料号对应哪一个库存商品，请登记后再继续。<br/>", dataOut1.getString("CusPart_")));
                }
            }
            if (!"".equals(msg.toString())) {
                buff2.setValue("msg", msg.toString());
                return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
            }
            ServiceSign svr2 = TradeServices.TAppTranOD.ImportFromCusDA.callLocal(this,
                    DataRow.of("CusCode_", dsOD.head().getString("CusCode_"), "CWCode_", dsOD.head().getString("WHCode_"), "CusPurNo_", tbNo_DA));
            if (svr2.isFail()) {
                buff2.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
            }
            DataSet dsDA = svr2.dataOut();

            // The order's customer must exist, because the result is read without a presence
            // check. Prices fall back to the common customer, or to the customer itself when none
            // is set.
            String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class,cusCode).get().getCommonCusCode_();
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            // All item codes are prepared in one pass before the loop so that each price lookup
            // below can be served from the prepared set.
            dsDA.forEach(row3-> price.prepare(row3.getString("Code_")));

            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            StringBuilder msg2 = new StringBuilder();
            while (dsDA.fetch()) {
                String descSpec = dsDA.getString("Desc_");
                if (!"".equals(dsDA.getString("Spec_"))) {
                    descSpec += ("," + dsDA.getString("Spec_"));
                }
                // An item already on the order is not added a second time. It is reported through
                // the same message as unregistered customer parts and blocks the save further
                // down.
                if (dsOD.locate("PartCode_", dsDA.getString("Code_"))) {
                    msg.append(String.format("品名规格【%s】已经存在，请选择其他商品<br/>", descSpec));
                    continue;
                }
                dsOD.append();
                dsOD.copyRecord(dsDA.current());
                dsOD.setValue("PartCode_", dsDA.getString("Code_"));
                // The currency quote path runs only when the currency-rate menu is on and the
                // order currency differs from the default currency. Otherwise the prices copied
                // from the import result are kept and only the box price is looked up.
                if (isOrderMenu && !currency.equals(defCurrency)) {      // 本币和客户币别不相同
                    // 按客户币别取报价
                    double oriUP = price.of(dsDA.getString("Code_")).orGetCCPrice(currency, dsOD.getDouble("Num_"))
                            .orGetCommonCCPrice(currency, dsOD.getDouble("Num_"))
                            .get();
                    // A zero result means no quote in the customer's currency, either from the
                    // customer or from its common customer. The row has already been appended but
                    // is left unpriced, and the whole import is rejected below.
                    if (oriUP == 0) {
                        msg2.append(String.format("商品 %s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！<br/>", descSpec,
                                dsDA.getString("Code_"), cusCode, currency));
                        continue;
                    }
                    dsOD.setValue("GoodUP_", oriUP);
                    dsOD.setValue("OriUP_", oriUP);
                    dsOD.setValue("Discount_", 1);
                    // Box price lookup order: the customer's unit-specific quote, then the common
                    // customer's quote, then unit price times the unit conversion rate. For
                    // example, a unit price of 10 with Rate1_ of 12 gives a box price of 120.
                    dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_"))
                            .orGetCCPrice(currency, dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                            .orGetCommonCCPrice(currency, dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                            .orElse(oriUP * dsOD.getDouble("Rate1_")));
                } else {
                    dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_"))
                            .orGetCCPrice(dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                            .orGetCommonCCPrice(dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                            .orElse(dsOD.getDouble("OriUP_") * dsOD.getDouble("Rate1_")));
                }
                dsOD.setValue("MakeNum_", 0);
                dsOD.setValue("InNum_", 0);
                // Line numbers follow the dataset position, so appended rows continue after the
                // existing ones.
                dsOD.setValue("It_", dsOD.recNo());
                dsOD.setValue("TBNo_", tbNo_OD);
                // When per-line warehouses are enabled, each row keeps the warehouse from the
                // customer purchase order. Otherwise every row uses the order header's warehouse.
                if (cwCtrl) {
                    dsOD.setValue("CWCode_", dsDA.getString("CWCode_"));
                } else {
                    dsOD.setValue("CWCode_", dsOD.head().getString("WHCode_"));
                }
                dsOD.setValue("Final_", false);
                dsOD.setValue("IsFree_", false);
                // Delivery date defaults to three days after the order date; an order dated the
                // 9th gets an out date of the 12th.
                dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                // Rows with a spare quantity carry no amount. Amounts are computed only when
                // SpareNum_ is zero.
                if (dsDA.getDouble("SpareNum_") == 0) {
                    if (isOrderMenu) {
                        // With the currency menu on, amounts are rounded through the currency
                        // rules for the order currency. Without it, the raw product is stored
                        // unrounded.
                        dsOD.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
                        if (salesSlip) {
                            dsOD.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsDA.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_")));
                        }
                    } else {
                        // This branch multiplies by the imported quantity rather than the order
                        // row's Num_. The two match only while copyRecord carried Num_ over
                        // unchanged.
                        dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsDA.getDouble("Num_"));
                        if (salesSlip) {
                            dsOD.setValue("BoxOriAmount_", dsDA.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_"));
                        }
                    }
                } else {
                    dsOD.setValue("OriAmount_", 0);
                    dsOD.setValue("BoxOriAmount_", 0);
                }
            }
            //将客户采购单号写入单头
            dsOD.head().setValue("CusOrdNo_", tbNo_DA);
            dsOD.head().setValue("ManageNo_", manageNo_DA);
            dsOD.head().setValue("Remark_", remark_DA);
            // Both error lists are checked only after the loop, so every problem row is reported
            // at once and nothing is saved if any row failed. Missing-quote errors take precedence
            // over duplicate-item errors.
            if (!"".equals(msg2.toString())) {
                buff2.setValue("msg", msg2.toString());
                return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
            }
            if (!"".equals(msg.toString())) {
                buff2.setValue("msg", msg.toString());
                return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
            }
            // The rows are written only here. On failure the record's own message is shown on the
            // selection page.
            if (!obj.modify()) {
                buff2.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
            }
            buff1.setValue("msg", "添加成功！");
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    /**
     * 查询可转入的在线订货单：TAppTranOE.searchToOD。
     */
    public IPage selectOEToOD() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.setPageTitle("从在线订货单");
        // This buffer key is also read by getOEDetail, so the order number and messages pass
        // between the two pages through it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectOEToOD")) {
            // This buffer belongs to the main order page, where the expired-cache message below is
            // displayed.
            try (MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranOD.class.getSimpleName())) {
                // 页面近端域隐藏JS
                jspPage.addScriptCode((html) -> {
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                    html.print("trPosition();");
                });
                String cusCode = jspPage.getValue(buff, "cusCode");
                // The customer code comes only from the buffer. If it is missing, the session
                // state is gone and the user is sent back to the order page.
                if (Utils.isEmpty(cusCode)) {
                    buffS.setValue("msg", "缓存失效，请重新进入进入此单据页面");
                    return new RedirectPage(this, "TFrmTranOD");
                }
                /*
                 * 搜索栏
                 */
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranOD.selectOEToOD")
                        .buffer(buff)
                        .dataRow(new DataRow())
                        .strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectOEToOD_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();

                // 单据编号
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString("单据编号", "TBNo_").autofocus(true)));
                // 日期范围
                search.addBlock(formStyle.getDateRange("单号起始", "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
                // The current month is set as the default range before readAll, so values
                // submitted in the request override it.
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
                search.loadConfig(this);
                search.readAll(getRequest(),"submit");

                /*
                 * 搜索结果
                 */
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // The search is always restricted to the current order's customer, whatever the
                // form submitted.
                headIn.setValue("CusCode_", cusCode);
                ServiceSign svr = TradeServices.TAppTranOE.searchToOD.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "订货单号", "TBNo_", 6);
                col1.setShortName("").createUrl((dataRow, url) -> {
                    url.setSite("TFrmTranOE.modify").putParam("tbNo", dataRow.getString("TBNo_"));
                });
                DateField col2 = new DateField(grid, "订单日期", "TBDate_");
                CusField col3 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
                col3.createUrl((dataRow, url) -> {
                    url.setSite("CusInfo").putParam("code", dataRow.getString("CusCode_"))
                            .putParam("url", this.getClass().getSimpleName() + ".selectOEToOD");
                });
                DoubleField col4 = new DoubleField(grid, "总金额", "TOriAmount_", 4);
                StringField col5 = new StringField(grid, "备注", "Remark_", 12);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue("选择");

                opera.createUrl((dataRow, url) -> {
                    url.setSite("TFrmTranOD.getOEDetail").putParam("tbNo", dataRow.getString("TBNo_"));
                });
                // The compact multi-line layout is used only on phones. Other clients use the
                // grid's default column layout.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                }
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("查询在线订货单");

                // The message is cleared after it is shown so it appears only once.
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
     * Shows the lines of one online order, chosen on the selection page, with their totals. The
     * footer button adds them through appendOE.
     */
    public IPage getOEDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.addLeftMenu("TFrmTranOD.selectOEToOD", "从在线订货单");
        header.setPageTitle("订货单明细");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("加入", "TFrmTranOD.appendOE");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectOEToOD")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without an order number, the user goes back to the selection page, which shows this
            // message from the shared buffer.
            if ("".equals(tbNo)) {
                buff.setValue("msg", "在线订货单号不允许为空！");
                return new RedirectPage(this, "TFrmTranOD.selectOEToOD");
            }
            ServiceSign svr = TradeServices.TAppTranOE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("在线订货单明细");
            // The quantity and amount totals cover every returned line, including free items.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("OriAmount_"));

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center").setReadonly(true).setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "数量", "Num_", 3);
            DoubleField col3 = new DoubleField(grid, "标准价", "GoodUP_", 3);
            DoubleField col4 = new DoubleField(grid, "折数", "Discount_", 3);
            DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 3);
            DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_", 3);
            BooleanField col7 = new BooleanField(grid, "赠品", "IsFree_", 2);
            // Only free items show text; other rows leave the column blank.
            col7.createText((dataRow, html) -> {
                if (dataRow.getBoolean("IsFree_")) {
                    html.print("是");
                }
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //将在线订货单明细导入销售订单
    public IPage appendOE() throws WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectOEToOD")) {
            String tbNo_OD = jspPage.getValue(buff1, "tbNo");
            // Both order numbers come from user form buffers; an empty one sends the user back to
            // the import page with a message.
            if ("".equals(tbNo_OD)) {
                buff2.setValue("msg", "销售订单单号不允许为空！");
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }
            String tbNo_OE = jspPage.getValue(buff2, "tbNo");
            if ("".equals(tbNo_OE)) {
                buff2.setValue("msg", "在线订货单号不允许为空！");
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }

            // 获取在线订单明细
            ServiceSign svr1 = TradeServices.TAppTranOD.importFromOE.callLocal(this,
                    DataRow.of("TBNo_", tbNo_OE));
            if (svr1.isFail()) {
                buff2.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }
            DataSet dataSet = svr1.dataOut();

            // 获取销售订单明细
            ServiceSign svr2 = TradeServices.TAppTranOD.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo_OD));
            if (svr2.isFail()) {
                buff2.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }
            DataSet dataOut = svr2.dataOut();

            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = dataOut.head().getString("Currency_");
            String cusCode = dataOut.head().getString("CusCode_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            StringBuilder msg = new StringBuilder();
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
            // All part codes are handed to the price helper before the merge loop, so the per-part
            // lookups inside the loop can be served from what was prepared.
            dataSet.forEach(row -> {
                price.prepare(row.getString("PartCode_"));
            });

            // The forEach above moved the cursor; fetch() below must start from the first imported
            // row.
            dataSet.first();

            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            // Each imported line is merged into an existing order line with the same PartCode_ and
            // SpareNum_; otherwise it is appended. Two imported lines of one part with different
            // gift counts stay on separate order lines.
            while (dataSet.fetch()) {
                // 已有相同商品与赠品数的行则叠加数量，否则新增一行
                String partCode = dataSet.getString("PartCode_");
                double spareNum = dataSet.getDouble("SpareNum_");
                // 商品+赠品均相同

                if (dataOut.locate("PartCode_;SpareNum_", partCode, spareNum)) {
                    // 更新已有记录的数量
                    dataOut.edit();
                    // The merged quantity is the old order quantity plus the imported one, so
                    // amounts below are recomputed from this total, e.g. 10 + 5 = 15 at OriUP_ 3
                    // gives OriAmount_ 45.
                    dataOut.setValue("Num_", dataOut.getDouble("Num_") + dataSet.getDouble("Num_"));
                    // A zero box rate would make Num1_ divide by zero, so it falls back to 1. For
                    // example Num_ 24 with Rate1_ 12 gives Num1_ 2; with Rate1_ 0 it becomes 1 and
                    // Num1_ is 24.
                    if (dataOut.getDouble("Rate1_") == 0) {
                        dataOut.setValue("Rate1_", 1);
                    }
                    // Num1_ is derived from the merged Num_, so it must follow the Num_ update
                    // above.
                    dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
                    // On a merge the remark and customer purchase reference are replaced by the
                    // imported row's, so after several merges they point at the last imported
                    // line.
                    dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                    dataOut.setValue("CusPurNo_", dataSet.getString("TBNo_"));
                    dataOut.setValue("CusPurIt_", dataSet.getString("It_"));
                    // Lines with a non-zero SpareNum_ are treated as gift lines and carry no
                    // amount.
                    if (spareNum == 0) {
                        // 非赠品商品行
                        if (isOrderMenu) {
                            // The unit price comes from the imported row but the quantity from the
                            // merged order row; the currency-rate menu also rounds the amount to
                            // the order currency.
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataSet.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                            if (salesSlip) {
                                // The box amount uses the imported Num1_, not the merged one,
                                // times the order line's box price.
                                dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataSet.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                            }
                        } else {
                            dataOut.setValue("OriAmount_", dataSet.getDouble("OriUP_") * dataOut.getDouble("Num_"));
                            if (salesSlip) {
                                dataOut.setValue("BoxOriAmount_", dataSet.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"));
                            }
                        }
                    } else {
                        dataOut.setValue("OriAmount_", 0);
                        dataOut.setValue("BoxOriAmount_", 0);
                    }
                } else {
                    dataOut.append();
                    dataOut.setValue("CorpNo_", getCorpNo());
                    dataOut.setValue("TBNo_", tbNo_OD);
                    // The line number is taken from the record position right after append, so it
                    // follows the current row count.
                    dataOut.setValue("It_", dataOut.recNo());
                    // The option decides whether each line keeps its own warehouse from the
                    // imported row or takes the order head's WHCode_.
                    if (cwCtrl) {
                        dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                    } else {
                        dataOut.setValue("CWCode_", dataOut.head().getString("WHCode_"));
                    }
                    dataOut.setValue("PartCode_", partCode);
                    dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                    dataOut.setValue("SpareNum_", spareNum);
                    dataOut.setValue("GoodUP_", dataSet.getDouble("GoodUP_"));
                    dataOut.setValue("Discount_", dataSet.getDouble("Discount_"));
                    dataOut.setValue("OriUP_", dataSet.getDouble("OriUP_"));
                    dataOut.setValue("OriAmount_", dataSet.getDouble("OriAmount_"));
                    // 非默认币别时按客户对应币别的报价取单价
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        // A missing quote yields 0, which is treated as no price below.
                        double oriUP = price.of(partCode).orGetCCPrice(currency, 0.0).get();
                        if (oriUP == 0) {
                            msg.append(String.format("商品 %s 没有该客户 %s 对应币别 %s 的报价单，无法添加！<br/>", partCode, cusCode, currency));
                            // Skipping here leaves the appended row unposted while the loop goes
                            // on; the collected message then aborts the whole import before any
                            // save, so one unpriced part blocks every line.
                            continue;
                        }
                        dataOut.setValue("GoodUP_", oriUP);
                        dataOut.setValue("OriUP_", oriUP);
                        dataOut.setValue("Discount_", 1);
                        dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, oriUP * dataOut.getDouble("Num_")));
                    }
                    dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                    dataOut.setValue("CusPurNo_", dataSet.getString("TBNo_"));
                    dataOut.setValue("CusPurIt_", dataSet.getString("It_"));
                    dataOut.setValue("Desc_", dataSet.getString("Desc_"));
                    dataOut.setValue("Spec_", dataSet.getString("Spec_"));
                    dataOut.setValue("Unit_", dataSet.getString("Unit_"));
                    dataOut.setValue("Unit1_", dataSet.getString("BoxUnit_"));
                    dataOut.setValue("Rate1_", dataSet.getDouble("BoxNum_"));
                    // Same zero guard as in the merge branch, applied after taking the box count
                    // from the imported row.
                    if (dataOut.getDouble("Rate1_") == 0) {
                        dataOut.setValue("Rate1_", 1);
                    }
                    dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
                    dataOut.setValue("UPControl_", dataSet.getInt("UPControl_"));
                    // A new line's delivery date copies the head's current OutDate_, which is read
                    // before the head's date is overwritten further down.
                    dataOut.setValue("OutDate_", dataOut.head().getFastDate("OutDate_"));
                    dataOut.setValue("OutNum_", 0);
                    dataOut.setValue("SpareOut_", 0);
                    dataOut.setValue("RetNum_", 0);
                    dataOut.setValue("CostUP_", 0);
                    dataOut.setValue("Finish_", 0);
                    dataOut.setValue("MakeNum_", 0);
                    dataOut.setValue("InNum_", 0);
                    dataOut.setValue("MKFinish_", 0);
                    dataOut.setValue("Final_", false);
                    dataOut.setValue("Status_", 0);
                    // Each new line gets a fresh GUID as its update key.
                    dataOut.setValue("UpdateKey_", Utils.newGuid());
                }

                // Both branches leave dataOut in edit or append state; posting here commits the
                // row before the next fetch.
                dataOut.post();
            }
            // Any price-lookup failure gathered in the loop stops the import here, before the head
            // is changed or the modify service runs.
            if (!"".equals(msg.toString())) {
                buff2.setValue("msg", msg.toString());
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }

            DataRow headIn = dataOut.head();
            headIn.setValue("CusOrdNo_", tbNo_OE);
            // The order's delivery date and remark are taken from the imported order's head, after
            // all lines are built.
            headIn.setValue("OutDate_", dataSet.head().getString("ReceiveDate_"));
            headIn.setValue("Remark_", dataSet.head().getString("Remark_"));

            // The total is summed over all order lines, old and merged, so TOriAmount_ reflects
            // the full order.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OriAmount_");
            sum.run();
            headIn.setValue("TOriAmount_", sum.getValue("OriAmount_"));

            // Head and lines are saved together by the modify service; a failure returns to the
            // import page with the service message.
            ServiceSign svr3 = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataOut);
            if (svr3.isFail()) {
                buff2.setValue("msg", svr3.message());
                return new RedirectPage(this, "TFrmTranOD.getOEDetail");
            }

            // Success is reported on the modify page's buffer, while every failure message goes to
            // the import page's buffer.
            buff1.setValue("msg", "添加成功！");
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    //从历史销售订单拉取挑货
    public IPage selectHistoryOD() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.setPageTitle("从历史销售订单");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine("从历史销售订单导入");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectHistoryOD")) {
            jspPage.addScriptCode(buf -> buf.print("clearNearHidden();trPosition();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) lets the search row accept fields beyond the declared blocks.
            search.action("TFrmTranOD.selectHistoryOD").buffer(buff).dataRow(new DataRow()).strict(false);

            //默认隐藏
            int display = ViewDisplay.默认隐藏.ordinal();
            // The template id differs between phone and PC so each keeps its own saved layout.
            search.templateId(this.getClass().getSimpleName() + "_selectHistoryOD_search");
            //手机端保持隐藏
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectHistoryOD_search_pc");
            }
            //格式对象
            SsrFormStyleDefault formStyle = search.defaultStyle();

            //单据编号
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString("单据编号", "TBNo_").autofocus(true), "MaxRecord_"));
            //最大记录条数
            search.dataRow().setValue("MaxRecord_", 500);


            //客户代码
            search.addBlock(formStyle.getCodeName("客户代码", "CusCode_", DialogConfig.showCusDialog()));
            //日期范围
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")
                    .required(true));
            // The date range defaults to the first day of the current month through today.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof()).setValue("TBDate_To", new FastDate());
            //打单人员
            search.addBlock(formStyle.getCodeName("打单人员", "AppUser_", DialogConfig.showUserDialog()))
                    .display(display);
            //客户单号
            search.addBlock(formStyle.getString("客户单号", "CusOrdNo_"))
                    .display(display);
            // Saved config and request values are applied after the defaults, so they override
            // them.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 从后台服务获取并显示数据
            ServiceSign svr = TradeServices.TAppTranOD.Search_CusOD.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            DateField col1 = new DateField(grid, "订单日期 ", "TBDate_");

            TBLinkField col2 = new TBLinkField(grid, "订单单号 ", "TBNo_");
            col2.setAlign("center").setShortName("");

            CusField col3 = new CusField(grid, "客户简称 ", "CusCode_", "CusName_");
            col3.createUrl((r, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", r.getString("CusCode_"));
                url.putParam("url", this.getClass().getSimpleName() + ".selectHistoryOD");
            });
            UserField col4 = new UserField(grid, "业务人员 ", "SalesCode_", "SalesName");

            DoubleField col5 = new DoubleField(grid, "金额 ", "TOriAmount_");
            DoubleField col6 = new DoubleField(grid, "税金 ", "Tax_");

            OperaField opera = new OperaField(grid);

            opera.setShortName("");
            opera.createText((r, html) -> {
                String open = "";
                String detail = String.format("<a href=\"TFrmTranOD.selectODDetail?tbNo=%s\">明细</a>", r.getString("TBNo_"));
                // The expand link is only offered off phones; phones use the ExpendField added
                // below.
                if (!getClient().isPhone()) {
                    // The record number identifies which row's expander to toggle.
                    open = String.format(" | <a href=\"javascript:displaySwitch('%s')\">展开</a>", r.dataSet().recNo());
                }
                html.print(detail + open);
            });

            StringField col7 = new StringField(grid.getExpender(), "客户代码 ", "CusCode_");
            StringField col8 = new StringField(grid.getExpender(), "客户订单号 ", "CusOrdNo_");
            StringField col9 = new StringField(grid.getExpender(), "币别 ", "Currency_");
            DoubleField col10 = new DoubleField(grid.getExpender(), "汇率 ", "ExRate_");
            StringField col11 = new StringField(grid.getExpender(), "更新人员 ", "UpdateUser_");
            col11.createText((r, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", r.getString("UpdateUser_"), r.getString("UpdateName"), r.getString("UpdateDate_")));
            });
            StringField col12 = new StringField(grid.getExpender(), "建档人员 ", "AppUser_");
            col12.createText((r, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", r.getString("AppUser_"), r.getString("AppName"), r.getString("AppDate_")));
            });
            StringField col13 = new StringField(grid.getExpender(), "备注 ", "Remark_");

            // 手机端设置
            if (getClient().isPhone()) {
                ExpendField expend = new ExpendField(grid);

                grid.addLine().addItem(it, col2, opera, expend);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);

                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true).setExpender(expend);
                grid.addLine().addItem(col11, col12).setTable(true).setExpender(expend);
                grid.addLine().addItem(col13).setExpender(expend);
            }
        }
        return jspPage;
    }

    public IPage selectODDetail() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.addLeftMenu("TFrmTranOD.selectHistoryOD", "从历史销售订单");

        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectHistoryOD")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty order number in the history buffer stops the page before any service call
            // is made.
            DataValidateException.stopRun("订单号未找到，请确认是否存在！", "".equals(tbNo));
            header.setPageTitle(String.format("销售订单【%s】明细", tbNo));

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(String.format("销售订单【%s】明细。", tbNo));

            Map<String, String> params = new HashMap<>();
            params.put("fromTB", TBType.OD.name());
            params.put("toTB", TBType.OD.name());
            params.put("tbNo", tbNo);
            String json = new Gson().toJson(params);
            // Gson emits double quotes; swapping them for single quotes lets the JSON sit inside
            // the double-quoted href attribute without ending it, e.g. {"tbNo":"X"} becomes
            // {'tbNo':'X'}.
            json = json.replaceAll("\"", "'");
            footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(%s)", json));

            // If the service fails, the page is returned with only the message, and no grid is
            // built.
            ServiceSign svr = TradeServices.TAppTranOD.Download_ODDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            it.setField("It_");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            StringField col2 = new StringField(grid, "单位 ", "Unit_", 2);
            col2.setAlign("center");
            DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
            DoubleField col4 = new DoubleField(grid, "内含备品", "SpareNum_");
            col4.setShortName("赠品数量");
            DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 3);
            DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_", 3);
            DateField col7 = new DateField(grid, "计划交期", "OutDate_");
            col7.setWidth(4);
            StringField col8 = new StringField(grid, "客户料号", "CusPart_", 4);
            StringField col9 = new StringField(grid, "商品编号", "PartCode_", 5);
            OperaField opera = new OperaField(grid);
            opera.createText(((datasets, field) -> {
                field.print(String.format("<a href=\"javascript:displaySwitch('%s')\">详情</a>", datasets.dataSet().recNo()));
            }));

            StringField col10 = new StringField(grid.getExpender(), "备注 ", "Remark_");

            // The extra line layout is built only on phones. Other clients use the grid's default
            // column layout.
            if (this.getClient().isPhone()) {
                BooleanField col11 = new BooleanField(grid, "是否赠品 ", "IsFree_");
                ExpendField expend = new ExpendField(grid);
                grid.addLine().addItem(it, col1, expend);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col11, col4).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true).setExpender(expend);
                grid.addLine().addItem(col9).setTable(true).setExpender(expend);
                grid.addLine().addItem(col10).setExpender(expend);
            }
        }
        return jspPage;
    }

    public void ODDetailAppendBody() throws IOException, WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
                Map<String, Object> map = new HashMap<>();
                StringBuilder msg = new StringBuilder();
                StringBuilder existNames = new StringBuilder();

                // 加载订单
                String tbNo_CusOD = getRequest().getParameter("tbNo");
                // The order number comes from the modify page's buffer, while the customer order
                // number comes from the request.
                String tbNo_OD = buff.getString("tbNo");
                DataSet dsOD = obj.open(tbNo_OD);

                // 订货单商品单价币别
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                // 是否启用单身仓别
                boolean cwCtrl = EnableTranDetailCW.isOn(this);
                String currency = dsOD.head().getString("Currency_");
                String cusCode = dsOD.head().getString("CusCode_");
                String defCurrency = currencyRate.getDefaultCurrency(this);

                // 加载客户单
                var svr = TradeServices.TAppTranOD.CopyFromCusOD.callLocal(this,
                        DataRow.of("TBNo_", tbNo_CusOD, "CusCode_", dsOD.head().getString("CusCode_"), "CWCode_", dsOD.head().getString("WHCode_")));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                DataSet dsCusOD = svr.dataOut();

                GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                // All part codes are sent to price.prepare before the loop. forEach leaves the
                // cursor moved, so first() is called again before fetch() walks the rows.
                dsCusOD.forEach(row -> price.prepare(row.getString("Code_")));
                dsCusOD.first();
                // 是否启用销售多单位报价
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
                // Each customer-order line either becomes a new order line or is skipped. A part
                // already on the order is collected into existNames, and a part with no quote in
                // the order's currency is collected into msg. Nothing is saved unless both lists
                // end up empty.
                while (dsCusOD.fetch()) {
                    var descSpec = dsCusOD.getString("Desc_");
                    if (!"".equals(dsCusOD.getString("Spec_")))
                        descSpec += "," + dsCusOD.getString("Spec_");
                    // locate matches on PartCode_ only, so a part already on the order is never
                    // added twice, even with a different unit or price.
                    if (dsOD.locate("PartCode_", dsCusOD.getString("Code_"))) {
                        existNames.append("【").append(descSpec).append("】");
                        continue;
                    }
                    dsOD.append();
                    dsOD.copyRecord(dsCusOD.current(), "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "GoodUP_", "OriUP_",
                            "Discount_", "Num_", "Num1_", "SpareNum_", "IsFree_", "UPControl_", "CurStock_");
                    dsOD.setValue("PartCode_", dsCusOD.getString("Code_"));

                    // 订货单商品单价币别
                    double oriUP = 0;
                    // A quoted price is needed only when the currency option is on and the order's
                    // currency differs from the default. Otherwise the copied GoodUP_/OriUP_ are
                    // kept.
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        oriUP = price.of(dsCusOD.getString("Code_")).orGetCCPrice(currency, dsCusOD.getDouble("Num_")).get();
                        // A zero from orGetCCPrice is taken to mean no quote exists. The line has
                        // already been appended by this point, but save is blocked because msg is
                        // no longer empty.
                        if (oriUP == 0) {
                            msg.append(String.format("商品 %s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！<br/>", descSpec, dsCusOD.getString("Code_"), cusCode, currency));
                            continue;
                        }
                        dsOD.setValue("GoodUP_", oriUP);
                        dsOD.setValue("OriUP_", oriUP);
                        // The quoted price becomes both the list and the unit price, so Discount_
                        // is reset to 1.
                        dsOD.setValue("Discount_", 1);
                        // The box price uses the quote for Unit1_ when there is one. Otherwise it
                        // is the unit price times Rate1_, e.g. 5 × 12 = 60.
                        dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_")).orGetCCPrice(currency, dsOD.getDouble("Num_"), dsOD.getString("Unit1_")).orElse(oriUP * dsOD.getDouble("Rate1_")));
                    } else {
                        dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_")).orGetCCPrice(dsOD.getDouble("Num_"), dsOD.getString("Unit1_")).orElse(dsOD.getDouble("OriUP_") * dsOD.getDouble("Rate1_")));
                    }
                    dsOD.setValue("MakeNum_", 0);// 已转入数量
                    dsOD.setValue("InNum_", 0);
                    // It_ comes from the new row's position in dsOD, so existing lines keep their
                    // numbers and new lines follow them.
                    dsOD.setValue("It_", dsOD.recNo());
                    dsOD.setValue("TBNo_", tbNo_OD);
                    // With per-line warehouses on, the customer line's CWCode_ is used. Otherwise
                    // every new line takes the head's WHCode_.
                    if (cwCtrl)
                        dsOD.setValue("CWCode_", dsCusOD.getString("CWCode_"));
                    else
                        dsOD.setValue("CWCode_", dsOD.head().getString("WHCode_"));
                    dsOD.setValue("Final_", false);
                    dsOD.setValue("IsFree_", false);
                    dsOD.setValue("Status_", 0);
                    // OriUP_ is set again here from GoodUP_ times the customer order's Discount_,
                    // so any OriUP_ copied or set above is replaced. In the foreign-currency
                    // branch GoodUP_ is the quoted price, e.g. 10 × 0.9 gives 9.
                    dsOD.setValue("OriUP_", dsOD.getDouble("GoodUP_") * dsCusOD.getDouble("Discount_"));
                    // The planned delivery date is the order date plus 3 days, e.g. order date the
                    // 1st gives delivery on the 4th.
                    dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                    // Lines that carry spare (gift) quantity get zero amounts. Only lines with
                    // SpareNum_ equal to 0 are priced.
                    if (dsCusOD.getDouble("SpareNum_") == 0) {
                        // 订货单商品单价币别
                        if (isOrderMenu) {
                            // With the currency option on, the amount is rounded by formatAmount
                            // for the order's currency. The other branch keeps the raw product.
                            dsOD.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
                            if (salesSlip) {
                                dsOD.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsCusOD.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_")));
                            }
                        } else {
                            dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsCusOD.getDouble("Num_"));
                            if (salesSlip) {
                                dsOD.setValue("BoxOriAmount_", dsCusOD.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_"));
                            }
                        }
                    } else {
                        dsOD.setValue("OriAmount_", 0);
                        dsOD.setValue("BoxOriAmount_", 0);
                    }
                }

                // Error checks run in order: missing quotes first, then duplicates, then the save.
                // Each failure writes a single JSON message and stops.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                if (!"".equals(existNames.toString())) {
                    map.put("msg", String.format("品名规格%s已经存在，请选择其他商品！", existNames.toString()));
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // Lines are written only through modify(). If it fails, the cart total below is
                // not updated.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                // 写入购物车累计
                Application.getBean(this, ShoppingImpl.class)
                        .write((ITBConfig) TBType.OD, tbNo_OD, dsOD.size());
                map.put("msg", "添加成功！");
                map.put("num", dsOD.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(new Gson().toJson(map));
            }
        }
    }

    public IPage checkODUP() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("复查订单销售价");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("系统最多支持最近100天的记录检查哦");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.checkODUP")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranOD.checkODUP").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(getClass().getSimpleName() + "_checkODUP_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getDateRange("日期范围",
                            "TBDate_From", "TBDate_To")
                            .patten("\\d{4}-\\d{2}-\\d{2}")
                            .placeholder("yyyy-MM-dd")
                            .required(true)));
            // The defaults run from the first day of this month to today. readAll afterwards
            // overwrites them with any submitted values.
            search.dataRow()
                    .setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate());

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 起始日期不得早于100天前
            if (new Datetime().subtract(Datetime.DateType.Day, search.dataRow().getFastDate("TBDate_From")) > 100) {
                jspPage.setMessage("您要查询的订单起始日期过久，系统最多支持最近100天的记录检查！");
                return jspPage;
            }
            ServiceSign svr = TradeServices.TAppTranOD.CheckODUP.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, "客户简称 ", "CusCode_", "CusName_");
            col1.createUrl(((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                url.putParam("url", getClass().getSimpleName() + ".checkODUP");
            }));
            DateField col9 = new DateField(grid, "订单日期", "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, "订单单号 ", "TBNo_", "It_");
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            col4.setShortName("");
            StringField col5 = new StringField(grid, "单位 ", "Unit_", 2);
            DoubleField col6 = new DoubleField(grid, "数量 ", "Num_", 3);
            DoubleField col7 = new DoubleField(grid, "订单单价 ", "OriUP_", 3);
            DoubleField col8 = new DoubleField(grid, "销售标准价 ", "OutUP_", 4);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col9).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
        }
        return jspPage;
    }


    public IPage updateODProcess() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            // The outcome is stored in the modify page's buffer as "msg", and the redirect then
            // shows it on that page.
            ServiceSign svr = TradeServices.TAppTranOD.UpdateODProcess.callLocal(this, DataRow.of("TBNo_", jspPage.getValue(buff, "tbNo"), "CorpNo_", this.getCorpNo()));
            if (svr.isFail()) buff.setValue("msg", svr.message());
            else buff.setValue("msg", "进度更新成功！");
        }
        return new RedirectPage(this, "TFrmTranOD.modify");
    }

	public IPage tempPreferential() throws DataValidateException {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
		header.setPageTitle("临时优惠");
		UIFooter footer = jspPage.getFooter();
		footer.addButton("保存", "javascript:submitForm('append','append')");
		UIToolbar toolbar = jspPage.getToolBar(this);
		UISheetHelp section1 = new UISheetHelp(toolbar);
		section1.addLine("说明：   此项用于整体优惠，常用于去除零头。");
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify");
				TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
			// Permission is checked before reading the order number so users without the option
			// are sent back with a message.
			if (!AllowBCCouponInput.isOn(this)) {
				buff.setValue("msg", "对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！");
				return new RedirectPage(this, "TFrmTranOD.modify");
			}
			String tbNo = jspPage.getValue(buff, "tbNo");
			DataValidateException.stopRun("订单单号未找到，请确认是否存在！", "".equals(tbNo));

			// 校验优惠券录入
			ServiceSign svr1 = PdmServices.TAppCoupon.InputCoupon.callLocal(this,
					DataRow.of("ProductCode", "{03}"));
			if (svr1.isFail()) {
				jspPage.setMessage(svr1.message());
				return jspPage;
			}

			UIFormVertical search = new UIFormVertical(jspPage.getContent());
			search.setAction("TFrmTranOD.tempPreferential");
			search.setId("append");

			// 获取单头信息
			DataSet dsOD = obj.open(tbNo);
			search.setRecord(dsOD.head());

			// 原始金额
			new StringField(search, "当前金额", "TOriAmount_").setReadonly(true);

			// 临时优惠
			StringField fdPreferential = new StringField(search, "优惠扣减", "preferentialAmount");
			StringField fdSubject = new StringField(search, "优惠原因", "subject");
			fdSubject.setDialog("showTempPrefererntialDialog");
			search.readAll();

			String cwCode = getRequest().getParameter("localWHStock");

			double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0);
			String subject = fdSubject.getString();

			String submit = super.getRequest().getParameter("opera");
			// 若表单未提交，直接向用户显示数据
			if (!"append".equals(submit))
				return jspPage;
			// Zero, and any text that does not parse, both reach here as 0 and are rejected;
			// negative values are not rejected.
			if (amount == 0) {
				jspPage.setMessage("请输入正确的金额");
				return jspPage;
			}

			if ("".equals(subject)) {
				jspPage.setMessage("请填选优惠原因");
				return jspPage;
			}

			// 增加使用记录
			ServiceSign svr2 = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject));
			if (svr2.isFail()) {
				return jspPage.setMessage(svr2.message());
			}

			// 若本地销售仓库为空，则尝试默认仓库
			if (cwCode == null || "".equals(cwCode)) {
				cwCode = DefaultCWCode.getString(this);
			}

			// 开始插入数据
			dsOD.append();
			dsOD.setValue("Desc_", "减：优惠金额");
			dsOD.setValue("Spec_", "");
			// The discount is stored as one line of quantity 1 with a negative price, so it lowers
			// the order total by exactly the entered amount.
			dsOD.setValue("GoodUP_", -amount);
			dsOD.setValue("OriUP_", -amount);
			dsOD.setValue("Discount_", 1);
			dsOD.setValue("Unit_", "元");
			dsOD.setValue("SpareNum_", 0);
			dsOD.setValue("Num_", 1);
			// Left as -3 with part code "{03}", matching the code passed to the coupon check
			// above.
			dsOD.setValue("UPControl_", -3);
			dsOD.setValue("Remark_", subject);
			dsOD.setValue("MakeNum_", 0);
			dsOD.setValue("InNum_", 0);
			dsOD.setValue("CorpNo_", dsOD.head().getString("CorpNo_"));
			// The line number is taken from the position of the appended row, so it follows the
			// current row count of the order.
			dsOD.setValue("It_", dsOD.recNo());
			dsOD.setValue("TBNo_", buff.getString("tbNo"));
			dsOD.setValue("PartCode_", "{03}");
			// Fallback order is request warehouse, then default setting, then the order header
			// warehouse.
			dsOD.setValue("CWCode_", cwCode != null && !"".equals(cwCode) ? cwCode : dsOD.head().getString("WHCode_"));
			dsOD.setValue("Final_", false);
			dsOD.setValue("IsFree_", false);
			dsOD.setValue("CurStock_", 0);
			dsOD.setValue("OriAmount_", -amount);
			dsOD.setValue("Rate1_", 1);
			dsOD.setValue("Num1_", 1);
			// Delivery date is fixed at three days after the order date, e.g. an order dated the
			// 10th gets the 13th.
			dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
			// 写入数据库
			if (!obj.modify()) {
				jspPage.setMessage(obj.getMessage());
				return jspPage;
			}

			return new RedirectPage(this, "TFrmTranOD.modify");
		}
	}

	public IPage copyPart() {
		JspPageDialog jspPage = new JspPageDialog(this);
		jspPage.setJspFile("wholesale/TFrmTranOD_getSingleBody.jsp");
		try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
			// 获取传入数据
			String tbNo = getRequest().getParameter("tbNo");
			DataSet ds = obj.open(tbNo);
			String it = getRequest().getParameter("it");

			// 复制单身数据
			if (ds.locate("It_", it)) {
				DataRow record = ds.current();
				ds.append();
				ds.copyRecord(record);
				// The copy keeps every field of the source line except its item number, which is
				// renumbered to its new position.
				ds.setValue("It_", ds.recNo());
				// 修改数据
				if (!obj.modify()) {
					jspPage.add("isDel", false);
					jspPage.setMessage(obj.getMessage());
				} else {
					jspPage.add("isDel", true);
				}
			}
			return jspPage;
		}
	}

	public IPage accounts() throws DataValidateException, WorkingException {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
		header.setPageTitle("销售订单结账");
		jspPage.addScriptCode(html -> {
			html.println("setFocusSelect('CashAmount_,BankAmount_,FastAmount_');");
		});
		UIFooter footer = jspPage.getFooter();
		// 指定帐套使用专用的结账提交脚本
		if ("168001".equals(this.getCorpNo())) {
			footer.addButton("保存", "javascript:accountAlter('accFrom');");
		} else {
			footer.addButton("保存", "javascript:submitForm('accFrom','modify');");
		}
		UIToolbar toolbar = jspPage.getToolBar(this);
		UISheetHelp section1 = new UISheetHelp(toolbar);
		section1.addLine("现金收款金额必须输入，若为0，则全部记入应收账款！");

		try (TFrmTranODRecord obj = new TFrmTranODRecord(this);
				MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
			String tbNo = jspPage.getValue(buff, "tbNo");
			DataValidateException.stopRun("销售订单单号未找到，请确认是否存在！", "".equals(tbNo));

			// 打开单据
			DataSet dsOD = obj.open(tbNo);
			DataRow headOD = dsOD.head();

			// Preset only for display; on submit the field is re-read and stored as an integer,
			// defaulting to 1 when the text is not numeric.
			headOD.setValue("PayType_", "月结");

			// 启用汇率菜单时，非默认币别的单据不允许结账
			boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
			String currency = headOD.getString("Currency_");
			String defCurrency = currencyRate.getDefaultCurrency(this);
			// Only enforced when the exchange-rate menu is enabled; without it orders in any
			// currency may be settled.
			if (isOrderMenu && !currency.equals(defCurrency)) {
				buff.setValue("msg", "当前单据币别不是默认币别，不允许结账！");
				return new RedirectPage(this, "TFrmTranOD.modify");
			}

			ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", headOD.getString("CusCode_")));
			if (svr.isFail()) {
				jspPage.setMessage(svr.message());
				return jspPage;
			}
			// 获取客户应收余额
			double arAmount = Utils.roundTo(-svr.dataOut().head().getDouble("ARAmount_"), -2);
			// Amount to collect is prior balance plus this order; e.g. 120.46 owed plus an order
			// of 300 gives 420.46.
			double cashAmount = arAmount + headOD.getDouble("TOriAmount_");

			headOD.setValue("ARAmount_", arAmount);
			headOD.setValue("CashAmount", Utils.roundTo(cashAmount, -2));

			UIFormVertical search = new UIFormVertical(jspPage.getContent());
			search.setAction("TFrmTranOD.accounts");
			search.setId("accFrom");
			search.setRecord(headOD);

			// 付款方式
			StringField fdPayType = new StringField(search, "付款方式", "PayType_");
			fdPayType.setReadonly(true);

			// 本单金额
			new DoubleField(search, "本单金额", "TOriAmount_").setReadonly(true);

			// 历史欠款
			StringField fdHistAmount = new StringField(search, "历史欠款", "ARAmount_");
			fdHistAmount.setId("HistAmount_");
			fdHistAmount.setReadonly(true);

			// 应收累计
			new DoubleField(search, "应收累计", "CashAmount").setReadonly(true);

			// 现金收款
			DoubleField fdCashAmount = new DoubleField(search, "现金收款", "CashAmount_");

			// 刷卡账户
			StringField fdBankName = new StringField(search, "刷卡账户", "BankName_");
			fdBankName.setDialog("showsaBankNameDialog");
			fdBankName.setReadonly(true);

			// 刷卡金额
			DoubleField fdBankAmount = new DoubleField(search, "刷卡金额", "BankAmount_");

			// 代收/付金额
			CodeNameField fdFastCorpNo = new CodeNameField(search, "代收企业", "FastCorpNo_");
			fdFastCorpNo.setDialog("showFastCorpDialog");
			fdFastCorpNo.setReadonly(true);
			fdFastCorpNo.setNameField("FastName_");
			DoubleField fdFastAmount = new DoubleField(search, "代收金额", "FastAmount_");
			
			// 读取Form中数据
			search.readAll();

			String submit = super.getRequest().getParameter("opera");
			// 若表单未提交，直接向用户显示数据
			if (!"modify".equals(submit))
				return jspPage;

			// 更新数据
			int payType = Utils.strToIntDef(fdPayType.getString(), 1);
			headOD.setValue("PayType_", payType);
			headOD.setValue("CashAmount_", this.ifNull(fdCashAmount.getString()));
			headOD.setValue("PayAmount_", this.ifNull(fdCashAmount.getString()));
			headOD.setValue("HistAmount_", this.ifNull(fdHistAmount.getString()));
			headOD.setValue("GiveAmount_", "0");
			// 若是非现付，则写入刷卡与代收款项
			if (payType != 0) {
				headOD.setValue("BankAmount_", this.ifNull(fdBankAmount.getString()));
				headOD.setValue("FastAmount_", this.ifNull(fdFastAmount.getString()));

				// Checked only when a value is present, so an empty bank amount passes and is read
				// as zero below.
				if (headOD.hasValue("BankAmount_") && Utils.isNotNumeric(headOD.getString("BankAmount_")))
					throw new DataValidateException("刷卡金额必须是数字");

				if (headOD.getDouble("BankAmount_") > 0) {
					String bankName = fdBankName.getString();
					if (bankName == null || "".equals(bankName)) {
						jspPage.setMessage("刷卡账户不能为空，请选择刷卡账户！");
						return jspPage;
					}
					headOD.setValue("BankName_", bankName);
				} else
					headOD.setValue("BankName_", "");
				if (headOD.getDouble("FastAmount_") > 0) {
					String fastCorpNo = fdFastCorpNo.getString();
					if (fastCorpNo == null || "".equals(fastCorpNo)) {
						jspPage.setMessage("代收企业不能为空，请选择代收企业！");
						return jspPage;
					}
					// The display name comes straight from the request, while the code comes from
					// the bound form field.
					headOD.setValue("FastName_", super.getRequest().getParameter("FastName_"));
					headOD.setValue("FastCorpNo_", fastCorpNo);
				} else {
					headOD.setValue("FastName_", "");
					headOD.setValue("FastCorpNo_", "");
				}
			}

			// 如果单据已经审核，则不允许做任何操作
			if (!"0".equals(headOD.getString("Status_"))) {
				jspPage.setMessage(String.format("当前销售单【%s】已经生效，不允许做任何修改！", tbNo));
				return jspPage;
			}

			if (!obj.modify()) {
				jspPage.setMessage(obj.getMessage());
				return jspPage;
			}

			buff.setValue("msg", "您已结账成功，请注意核对！");
			return new RedirectPage(this, "TFrmTranOD.modify");
		}
	}

    public IPage selectLogistics() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.setPageTitle("修改物流信息");

        jspPage.addScriptFunction(html -> {
            html.println("function selectLogistics(code,address,contact,mobile){");
            html.println("    $('#AddressCode_').val(code);");
            html.println("    $('#AddressName_').val(address);");
            html.println("    $('#contact_').val(contact);");
            html.println("    $('#mobile_').val(mobile);");
            html.println("}");
        });

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:submitForm('logisticsForm','modify')");
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("请依照实际的物流信息填写，若没有物流，此项可不填写，不影响单据的使用！");
        }

        try (TFrmTranODRecord obj = new TFrmTranODRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("销售订单单号未找到，请确认是否存在！", "".equals(tbNo));
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranOD.selectLogistics");
            search.setId("logisticsForm");

            //打开单据数据
            DataSet dsOD = obj.open(tbNo);
            DataRow headOD = dsOD.head();

            //查找客户收货地址
            String cusCode = headOD.getString("RecCode_");
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getCusInfo());
            mongo.add("where corpNo_='%s'", getCorpNo());
            mongo.add("and cusCode_='%s'", cusCode);
            mongo.open();
            DataSet dataSet = new DataSet();
            if (!(mongo.eof()) && mongo.current().hasValue("receiving_")) {
                dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
            }
            if (headOD.hasValue("AddressCode_") && dataSet.locate("code_", headOD.getString("AddressCode_"))) {
                headOD.setValue("AddressName_", dataSet.getString("address_"));
                headOD.setValue("contact_", dataSet.getString("contact_"));
                headOD.setValue("mobile_", dataSet.getString("mobile_"));
            }
            search.setRecord(headOD);

            //物流信息
            boolean enableUpdateBCLogistics = AllowUpdateBCLogistics.isOn(this);
            StringField fdLogistics = new StringField(search, "物流公司", "Logistics_");
            fdLogistics.setDialog("showLogisticsDialog");
            fdLogistics.setPlaceholder("请填选合适的物流公司");
            new StringField(search, "运单号码", "FastMail_").setAutofocus(true);
            new StringField(search, "货运方式", "FreightWay_");
            //设置收货地址或清空地址
            new StringField(search, "地址代码", "AddressCode_").setHidden(true);
            new StringField(search, "收货地址", "AddressName_").setReadonly(true);
            new StringField(search, "收货人员", "contact_").setReadonly(true);
            new StringField(search, "收货电话", "mobile_").setReadonly(true);

            search.readAll();

            headOD.copyValues(search.current());
            if (enableUpdateBCLogistics) {
                UISheetUrl section = new UISheetUrl(toolbar);
                UrlRecord url1 = section.addUrl();
                url1.setName("客户资料修改");
                url1.setSite("TFrmCusInfo.modify");
                url1.putParam("code", headOD.getString("RecCode_"));
                dataSet.append().setValue("address_", "(空)")
                        .setValue("contact_", "(空)")
                        .setValue("mobile_", "(空)");
                //客户地址列表
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
                // 序号
                ItField it = new ItField(grid);
                // 收货地址
                StringField col5 = new StringField(grid, "收货地址", "address_", 12);
                col5.setShortName("");
                // 收货人员
                StringField col6 = new StringField(grid, "收货人员", "contact_", 6);
                // 收货电话
                StringField col7 = new StringField(grid, "收货电话", "mobile_", 7);
                //操作
                OperaField opera = new OperaField(grid);
                opera.setValue("选择");
                opera.setShortName("");
                opera.createUrl((rs, url) -> {
                    if (rs.hasValue("code_"))
                        url.setSite(String.format("javascript:selectLogistics('%s','%s','%s','%s')",
                                jsString(rs.getString("code_")), jsString(rs.getString("address_")),
                                jsString(rs.getString("contact_")), jsString(rs.getString("mobile_"))));
                    else
                        opera.createText((record, html) ->
                                html.println("<a href=\"javascript:selectLogistics('','','','')\">清空地址</a>"));

                });
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col5, opera);
                    grid.addLine().addItem(col6, col7).setTable(true);
                }
            }

            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                if (!"0".equals(headOD.getString("Status_"))) {
                    jspPage.setMessage(String.format("当前销售订单【%s】不是草稿状态，不允许做任何修改！", tbNo));
                    return jspPage;
                }
                if (!obj.modify()) {
                    jspPage.setMessage(obj.getMessage());
                    return jspPage;
                } else {
                    buff.setValue("msg", "物流信息修改成功，请您注意核查！");
                }
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
        }
        return jspPage;
    }

    private static String jsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c))
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    // 重取账面库存
    public IPage updateStock() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到要修改的销售订单！");
                return new RedirectPage(this, "TFrmTranOD.modify");
            } else {
                // 重取账面库存
                ServiceSign svr2 = TradeServices.TAppTranOD.updateOrdBCurStock.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.message());
                    return new RedirectPage(this, "TFrmTranOD.modify");
                }
                buff.setValue("msg", "重取账面库存已完成！");
            }
        }
        return new RedirectPage(this, "TFrmTranOD.modify");
    }

    public IPage updateOriUP() throws PartNotFindException, NumberFormatException, CusNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {

            // 读取销售订单数据
            ServiceSign svr1 = TradeServices.TAppTranOD.download.callLocal(this, DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOD.modify");
            }

            DataRow head = svr1.dataOut().head();
            DataSet dataOut = svr1.dataOut();

            String cusCode = head.getString("CusCode_");
            String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }

            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            dataOut.forEach(row -> price.prepare(row.getString("PartCode_")));

            // 检查是否启用多计量单位报价
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);

            // 遍历销售订货单表身
            for (DataRow ds : dataOut) {
                String partCode = ds.getString("PartCode_");
                // 查找料品档、客户常用报价
                ProductPrice productPrice = price.of(partCode);
                double num = ds.getDouble("Num_");
                double oriUP;
                if (isOrderMenu && !currency.equals(defCurrency)) {
                    oriUP = productPrice.orGetCCPrice(currency, num).orGetCommonCCPrice(currency, num).get();
                    if (oriUP != 0) {
                        // 用料品档、客户常用报价
                        ds.setValue("GoodUP_", oriUP);
                        ds.setValue("OriUP_", oriUP);
                    }
                    ds.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orGetCommonCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_")).orElse(oriUP * ds.getDouble("Rate1_")));
                } else {
                    oriUP = productPrice.orGetCCPrice(num)
                            .orGetCommonCCPrice(num)
                            .orGetLastPrice()
                            .orGetBasePrice()
                            .orElse(ds.getDouble("OriUP_"));


                    ds.setValue("GoodUP_", productPrice.getGoodPrice());
                    ds.setValue("OriUP_", oriUP);
                    ds.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orGetCommonCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_")).orElse(oriUP * ds.getDouble("Rate1_")));
                }

                if (oriUP != 0 && ds.getDouble("GoodUP_") != 0) {
                    ds.setValue("Discount_", Utils.formatFloat("0.##", oriUP / ds.getDouble("GoodUP_")));
                } else {
                    ds.setValue("Discount_", 1);
                }

                // 重算金额
                double spareNum = ds.getDouble("SpareNum_");
                double oriAmount;
                if (isOrderMenu) {
                    oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);
                } else {
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                }
                ds.setValue("OriAmount_", oriAmount);

                if (salesSlip) {
                    if (ds.getDouble("SpareNum_") != 0) {
                        ds.setValue("BoxOriAmount_", 0);
                        continue;
                    }

                    if (isOrderMenu) {
                        ds.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
                    } else {
                        ds.setValue("BoxOriAmount_", Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
                    }
                }
            }

            // 保存数据
            ServiceSign svr2 = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "单价更新成功！");
            }
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    // Ajax 调用
    public void spAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.modify");) {
                // 加入购物车里的商品, 有多少品就加入多少条
                String tbNo_SP = getRequest().getParameter("tbNo");
                String tbNo_OD = buff.getString("tbNo");
                DataSet dsSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", tbNo_SP))
                        .getDataOutElseThrow();
                DataSet dsOD = obj.open(tbNo_OD);
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwCtrl = EnableTranDetailCW.isOn(this);
                String currency = dsOD.head().getString("Currency_");
                String defCurrency = currencyRate.getDefaultCurrency(this);
                // 客户代码
                String cusCode = dsOD.head().getString("CusCode_");

                // 要添加的物品
                String[] its = this.getRequest().getParameterValues("its");
                List<DataRow> items = dsSP.records();
                if (its != null && its.length > 0) {
                    List<String> list = List.of(its);
                    items = items.stream().filter(item -> list.contains(item.getString("It_"))).collect(Collectors.toList());
                    // 数量
                    double num = Utils.strToIntDef(getRequest().getParameter("num"), 0);
                    if (num > 0) {
                        items.forEach(item -> item.setValue("Num_", num));
                    }
                }

                GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                items.forEach(row -> price.prepare(row.getString("PartCode_")));

                StringBuilder msg = new StringBuilder();
                items.forEach(item -> {
                    try {
                        copySPtoOD(item, dsOD, item.getString("PartCode_"), currency, cusCode, defCurrency, isOrderMenu, cwCtrl, price.of(item.getString("PartCode_")));
                    } catch (WorkingException | PartNotFindException | CusNotFindException | DataValidateException e1) {
                        msg.append(e1.getMessage());
                    }
                });
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg);
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // 将数据存回数据库
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                ShoppingImpl bean = Application.getBean(this, ShoppingImpl.class);
                bean.write(TBType.OD, tbNo_OD, dsOD.size());
                map.put("msg", "添加成功!");
                map.put("num", dsOD.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(new Gson().toJson(map));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranOD.modify?tbNo=%s", tbNo);
            // 未生效单据需验证是否允许打印
            if ("0".equals(status) || "2".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.OD.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    } else if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                }
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.OD.name());
            buff.setValue("tableName", "OrdH");
            buff.setValue("lastUrl", url);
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

    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode((html) -> {
            html.print("$('header').hide();");
        });
        // 传入参数
        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入订单单号！");
            return jspPage;
        }
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }
        // 呈现详细内容
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("签核信息");
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format("订单单号：%s", encodeHtml(tbNo)));
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", encodeHtml(cdsTranH.getString("Subject_"))));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format("备注：%s", encodeHtml(cdsTranH.getString("Remark_"))));
        // 签核历程记录
        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>签核记录：");
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmTranOD.class.getSimpleName() + ".modify")) {
            // 输入参数
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // 如果是拒签，没有填写备注，则返回
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                // 再次进入修改页
                return new RedirectPage(this,
                        String.format("TFrmTranOD.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree)).setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");

                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this,
                            String.format("TFrmTranOD.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this,
                            String.format("TFrmTranOD.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            // 签核
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                // 再次进入修改页
                return new RedirectPage(this,
                        String.format("TFrmTranOD.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranOD.modify?tbNo=" + tbNo);
        }
    }

    // 导入excel
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.setPageTitle("导入资料");
        // 工具及帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine("注：导入销售订单一次不能超过500笔，若是赠品，则在赠品栏填yes！");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));

        new UIText(form)
                .setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        jspPage.addScriptCode((html) -> {
            html.println("$('#file1').css('margin','1em');");
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println(" showMsg('系统正在导入...');");
            html.println("});");

        });

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            // 设置不同品牌的模板
            if ("181029".equals(getCorpNo()) || "222012".equals(getCorpNo())) {
                imp.setTemplateId(TFrmTranOD.class.getSimpleName() + ".import_181029");
            } else {
                imp.setTemplateId(TFrmTranOD.class.getSimpleName() + ".import");
            }
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            // 导入处理
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }
            // 设置不同品牌的模板
            if ("181029".equals(getCorpNo()) || "222012".equals(getCorpNo())) {
                imp.setTemplateId(TFrmTranOD.class.getSimpleName() + ".import_181029");
            } else {
                imp.setTemplateId(TFrmTranOD.class.getSimpleName() + ".import");
            }
            DataSet dataSet = imp.dataSet();
            // 检查是否导入到预指定的订单
            String tbNo = imp.dataSet().head().getString("tbNo");
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            }

            DataSet data = imp.readFileData(dataSet.current());
            // 修改商品编号oldbarcode换成code
            DataSet partData = PdmServices.TAppPartInfo.searchByOldBarCodeOrCodes.callLocal(this, data)
                    .getDataOutElseThrow();
            for (DataRow dataRow : data) {
                if (!partData.locate("OldBarcode_", dataRow.getString("PartCode_"))
                        && (!partData.locate("Code_", dataRow.getString("PartCode_")))) {
                    throw new DataValidateException(
                            String.format("商品编号 %s 没有找到，请确认", dataRow.getString("PartCode_")));
                } else {
                    dataRow.setValue("PartCode_", partData.getString("Code_"));
                }
            }

            // 设置不同品牌的模板
            if ("181029".equals(getCorpNo()) || "222012".equals(getCorpNo())) {
                excelAppend_181029(data, tbNo);
            } else {
                excelAppend(data, tbNo);
            }
            return new RedirectPage(this, "TFrmTranOD.modify");
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(
                    String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage()))));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
    }

    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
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

    // 获取客户单价，根据客户币种转换
    public IPage getCusOriUP() throws PartNotFindException, SupNotFindException, CusNotFindException, WorkingException, DataValidateException {
        String cusCode = getRequest().getParameter("cusCode");
        String partCode = getRequest().getParameter("partCode");
        double oriUP = Utils.strToDoubleDef(getRequest().getParameter("oriUP"), 0);
        double num = Utils.strToDoubleDef(getRequest().getParameter("num"), 0);
        String currency = getRequest().getParameter("currency");
        String defCurrency = getRequest().getParameter("defCurrency");
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

        // 获取客户group
        var cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get();
        var commonCusCode = cusInfo.getCommonCusCode_();
        if (Utils.isEmpty(commonCusCode)) {
            commonCusCode = cusCode;
        }

        var price = new GetCusProductPrice(this, cusCode, commonCusCode);
        price.prepare(partCode);

        var productPrice = price.of(partCode);

        double value = 0;

        if (isOrderMenu && currency != null && !"".equals(currency) && defCurrency != null && !"".equals(defCurrency)
                && !currency.equals(defCurrency)) {
            value = productPrice.orGetCCPrice(currency, num).orGetCommonCCPrice(currency, num).get();
        } else {
            value = productPrice.orGetCCPrice(num).orGetCommonCCPrice(num).orGetLastPrice().
                    orGetBasePrice().orElse(oriUP);
        }

        return new JsonPage(this).setData(value);
    }

    // 将Excel中的商品追加到订单明细
    private void excelAppend(DataSet dataSet, String tbNo) throws WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmTranOD.class.getSimpleName() + ".modify")) {
            TFrmTranODRecord obj = new TFrmTranODRecord(this);
            try {
                var dataOD = obj.open(tbNo);
                if (!dataOD.eof()) {
                    throw new WorkingException(String.format("单据 %s 已存在商品，不允许导入！", tbNo));
                }
                String cusCode = dataOD.head().getString("CusCode_");
                boolean cwCtrl = EnableTranDetailCW.isOn(this);
                dataSet.first();
                while (dataSet.fetch()) {
                    String partCode = dataSet.getString("PartCode_");
                    if (Utils.isEmpty(partCode)) {
                        throw new DataValidateException("商品编号不允许为空，不允许导入，请检查Excel！");
                    }
                    ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                            DataRow.of("Code_", partCode, "CusCode_", cusCode));
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                    boolean spareStatus = "yes".equals(dataSet.getString("IsFree_"));
                    double num = dataSet.getDouble("Num_");
                    double oriUP = dataSet.getDouble("OriUP_");
                    if (num <= 0) {
                        throw new DataValidateException("excel中存在数量小于或等于0的商品，不允许导入！");
                    }
                    if (oriUP <= 0) {
                        throw new DataValidateException("excel中存在单价小于或等于0得商品，不允许导入！");
                    }
                    DataSet data = svr.dataOut();
                    if (data.eof()) {
                        throw new WorkingException(String.format("未找到商品编号 %s 的对应信息，请检查是否已停用！", partCode));
                    }
                    if (dataOD.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "")) {
                        dataOD.setValue("Num_", dataOD.getDouble("Num_") + num);
                    } else {
                        dataOD.append();
                        dataOD.copyRecord(data.current(),
                                new String[] { "GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Rate1_", "UPControl_" });
                        dataOD.setValue("OriUP_", oriUP);
                        // 折扣等于原单价除以单价
                        if (dataOD.getDouble("OriUP_") == 0 || dataOD.getDouble("GoodUP_") == 0) {
                            dataOD.setValue("Discount_", 1);
                        } else {
                            dataOD.setValue("Discount_", Utils.formatFloat("0.##",
                                    dataOD.getDouble("OriUP_") / dataOD.getDouble("GoodUP_")));
                        }
                        dataOD.setValue("Num_", num);
                        dataOD.setValue("MakeNum_", 0);
                        dataOD.setValue("InNum_", 0);
                        dataOD.setValue("CorpNo_", dataOD.head().getString("CorpNo_"));
                        dataOD.setValue("It_", dataOD.recNo());
                        dataOD.setValue("TBNo_", tbNo);
                        dataOD.setValue("PartCode_", partCode);
                        // 是否启动仓库与订单细单关联
                        if (cwCtrl) {
                            dataOD.setValue("CWCode_", data.getString("CWCode_"));
                        } else {
                            dataOD.setValue("CWCode_", dataOD.head().getString("WHCode_"));
                        }
                        dataOD.setValue("Final_", false);
                        dataOD.setValue("IsFree_", spareStatus);
                        dataOD.setValue("OutDate_", dataOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                        dataOD.setValue("CurStock_", data.getDouble("Stock_"));
                        dataOD.setValue("Remark_", dataSet.getString("Remark_"));
                    }
                    if (dataOD.getDouble("Rate1_") == 0) {
                        dataOD.setValue("Rate1_", 1);
                    }
                    dataOD.setValue("Num1_", dataOD.getDouble("Num_") / dataOD.getDouble("Rate1_"));
                    dataOD.setValue("SpareNum_", spareStatus ? dataOD.getDouble("Num_") : 0);
                    if (dataOD.getBoolean("IsFree_")) {
                        dataOD.setValue("OriAmount_", 0);
                    } else {
                        dataOD.setValue("OriAmount_", dataOD.getDouble("OriUP_") * dataOD.getDouble("Num_"));
                    }
                }
                if (!obj.modify()) {
                    throw new WorkingException(obj.getMessage());
                }
                buff.setValue("msg", "添加成功！");
                Application.getBean(this, ShoppingImpl.class).write(TBType.OD, tbNo, dataOD.size());
            } finally {
                obj.close();
            }
        }
    }

    // 追加到销售单中
    private void excelAppend_181029(DataSet dataSet, String tbNo)
            throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.modify")) {
            String key = tbNo;
            try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
                DataSet dataOD = obj.open(key);
                // Excel rows are appended only when the order has no detail lines yet; an order
                // that already has lines is rejected in the else branch.
                if (dataOD.eof()) {
                    String cusCode = dataOD.head().getString("CusCode_");
                    boolean cwCtrl = EnableTranDetailCW.isOn(this);
                    // 预先加载全部商品的客户价格
                    GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                    // Every part code is registered with the price helper before the loop so that
                    // price.of(partCode) below can be served from the prepared set. forEach leaves
                    // the cursor at the end, so first() must run before fetch() walks the rows
                    // again.
                    dataSet.forEach(row -> price.prepare(row.getString("PartCode_")));
                    dataSet.first();
                    while (dataSet.fetch()) {
                        String partCode = dataSet.getString("PartCode_");
                        if (Utils.isEmpty(partCode)) {
                            throw new DataValidateException("商品编号不允许为空，不允许导入，请检查Excel！");
                        }
                        boolean spareStatus = "yes".equals(dataSet.getString("IsFree_"));
                        double num1 = dataSet.getDouble("Num1_");
                        if (num1 <= 0) {
                            throw new DataValidateException("excel中存在件数小于或等于0的商品，不允许导入！");
                        }
                        // 调用服务，查询商品信息
                        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                                DataRow.of("Code_", partCode, "CusCode_", cusCode));
                        if (svr.isFail()) {
                            throw new WorkingException(svr.message());
                        }
                        DataSet data = svr.dataOut();
                        if (data.eof()) {
                            throw new WorkingException(String.format("未查询到商品%s，请检查其是否停用！", partCode));
                        }
                        if (data.getInt("Classify_") == 1) {
                            throw new WorkingException(String.format("商品 %s 为型号商品，不允许导入！", partCode));
                        }
                        // Rows are merged when part code and free-item flag match and SPNo_ is
                        // empty. Only the piece count Num1_ is added, and Num_, SpareNum_ and
                        // OriAmount_ are recomputed after the if/else.
                        boolean isFind = dataOD.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "");
                        // 已存在可合并的商品
                        if (isFind) {
                            // A merged row keeps its existing price, warehouse and remark. Only
                            // the quantity grows.
                            dataOD.setValue("Num1_", dataOD.getDouble("Num1_") + num1);
                        }
                        // 第一次添加
                        else {
                            dataOD.append();
                            // The product defaults are copied first, so the price and discount
                            // lines below can overwrite OriUP_. They also leave GoodUP_ as the
                            // reference price.
                            dataOD.copyRecord(data.current(),
                                    new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Rate1_",
                                            "UPControl_"});
                            // 单价处理（是否存在CC价）
                            dataOD.setValue("OriUP_", price.of(partCode).orGetCCPrice(0.0).orGetLastPrice().orGetBasePrice()
                                    .orElse(dataOD.getDouble("OriUP_")));

                            // Discount_ = OriUP_ / GoodUP_, rounded to two decimals. For example 8
                            // / 10 gives 0.8. If either value is zero, the discount is 1 and no
                            // division by zero can happen.
                            if (dataOD.getDouble("OriUP_") != 0 && dataOD.getDouble("GoodUP_") != 0) {
                                dataOD.setValue("Discount_", Utils.formatFloat("0.##",
                                        dataOD.getDouble("OriUP_") / dataOD.getDouble("GoodUP_")));
                            } else {
                                dataOD.setValue("Discount_", 1);
                            }
                            dataOD.setValue("Num1_", num1);
                            dataOD.setValue("MakeNum_", 0);
                            dataOD.setValue("InNum_", 0);
                            dataOD.setValue("CorpNo_", dataOD.head().getString("CorpNo_"));
                            // The line number is the row's position in the detail set, so it
                            // follows the append order.
                            dataOD.setValue("It_", dataOD.recNo());
                            dataOD.setValue("TBNo_", tbNo);
                            dataOD.setValue("PartCode_", partCode);
                            // When per-line warehouse control is on, the warehouse comes from the
                            // product. Otherwise every line uses the header warehouse.
                            if (cwCtrl) {
                                dataOD.setValue("CWCode_", data.getString("CWCode_"));
                            } else {
                                dataOD.setValue("CWCode_", dataOD.head().getString("WHCode_"));
                            }
                            dataOD.setValue("Final_", false);
                            dataOD.setValue("IsFree_", spareStatus);
                            // The delivery date defaults to the order date plus 3 days.
                            dataOD.setValue("OutDate_", dataOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                            dataOD.setValue("CurStock_", data.getDouble("Stock_"));
                            dataOD.setValue("Remark_", dataSet.getString("Remark_"));
                        }
                        // Rate1_ is forced to at least 1 so Num_ never becomes zero because of a
                        // missing unit rate.
                        if (dataOD.getDouble("Rate1_") == 0) {
                            dataOD.setValue("Rate1_", 1);
                        }
                        // Num_ = Num1_ * Rate1_. For example 3 boxes at 12 per box gives 36 units.
                        dataOD.setValue("Num_", dataOD.getDouble("Num1_") * dataOD.getDouble("Rate1_"));
                        // For a free item the whole quantity counts as spare. Otherwise SpareNum_
                        // is 0.
                        dataOD.setValue("SpareNum_", spareStatus ? dataOD.getDouble("Num_") : 0);
                        // 处理未税金额
                        if (dataOD.getBoolean("IsFree_")) {
                            dataOD.setValue("OriAmount_", 0);
                        } else {
                            dataOD.setValue("OriAmount_", dataOD.getDouble("OriUP_") * dataOD.getDouble("Num_"));
                        }
                    }

                    // All appended rows are saved together here. If the save fails, nothing is
                    // reported as added, and the success message and shopping count are not
                    // written.
                    if (!obj.modify()) {
                        throw new WorkingException(obj.getMessage());
                    }
                    buff.setValue("msg", "添加成功！");
                    // The shopping record is updated with the final number of detail lines.
                    Application.getBean(this, ShoppingImpl.class)
                            .write(TBType.OD, tbNo, dataOD.size());
                } else {
                    throw new WorkingException(String.format("单据 %s 已存在商品，不允许导入！", tbNo));
                }
            }
        }
    }

    /**
     * A null or empty value is treated as "0".
     */
    private String ifNull(String field) {
        if (field == null || "".equals(field)) {
            return "0";
        } else {
            return field;
        }
    }

    // 将商品记录复制到销售订单明细中
    private void copySPtoOD(DataRow record, DataSet dsOD, String product, String currency, String cusCode, String defCurrency, boolean isOrderMenu, boolean cwCtrl, ProductPrice productPrice) throws WorkingException, PartNotFindException, CusNotFindException {
        // The lookup is scoped to the header warehouse, so the stock returned is for that
        // warehouse.
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                DataRow.of("Code_", product, "CusCode_", cusCode, "CWCode_", dsOD.head().getString("WHCode_")));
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
        // Rows merge only when part code, free flag and the source document number (SPNo_) all
        // match. Lines from different source documents stay separate.
        boolean isFind = dsOD.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, record.getString("TBNo_"));
        // 已存在可合并的商品
        if (isFind) {
            // When merging, the base-unit quantity Num_ is added. Num1_ is then recomputed from
            // Num_ further down.
            dsOD.setValue("Num_", dsOD.getDouble("Num_") + num);
            dsOD.setValue("SpareNum_", spareStatus ? dsOD.getDouble("Num_") : 0);
        }
        // 第一次添加
        else {
            dsOD.append();

            dsOD.copyRecord(record, new String[]{"Brand_", "Class1_", "Class2_",
                    "Class3_", "Desc_", "Spec_", "Unit_"});
            if (cwCtrl) {
                dsOD.setValue("CWCode_", ds.getString("CWCode_"));
            } else {
                dsOD.setValue("CWCode_", dsOD.head().getString("WHCode_"));
            }
            dsOD.setValue("It_", dsOD.recNo());
            dsOD.setValue("SPNo_", record.getString("TBNo_"));
            dsOD.setValue("PartCode_", record.getString("PartCode_"));
            dsOD.setValue("GoodUP_", record.getDouble("GoodUP_"));
            dsOD.setValue("Discount_", record.getDouble("Discount_"));
            dsOD.setValue("OriUP_", record.getDouble("OriUP_"));
            // In the order menu, a currency other than the default uses the customer's CC price in
            // that currency. That price replaces the copied prices, and the discount becomes 1. A
            // zero price aborts the whole add.
            if (isOrderMenu && !currency.equals(defCurrency)) {
                double oriUP = productPrice.orGetCCPrice(currency, 0.0).get();
                if (oriUP == 0) {
                    throw new WorkingException(String.format("商品 %s 没有该客户 %s 对应币别 %s 的报价单，无法添加！<br/>",
                            record.getString("PartCode_"), cusCode, currency));
                }

                dsOD.setValue("GoodUP_", oriUP);
                dsOD.setValue("OriUP_", oriUP);
                dsOD.setValue("Discount_", 1);
            }
            dsOD.setValue("OutDate_", dsOD.head().getString("OutDate_"));
            dsOD.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsOD.setValue("Num_", num);
            dsOD.setValue("SpareNum_", spareStatus ? dsOD.getDouble("Num_") : 0);
            dsOD.setValue("Remark_", record.getString("Remark_"));
            dsOD.setValue("CurStock_", ds.getDouble("Stock_"));
            dsOD.setValue("UPControl_", ds.getString("UPControl_"));
        }
        // An empty Unit1_ means the base unit is used, with rate 1. Otherwise the record's unit
        // and rate apply. This runs for merged rows too, so the last record's unit wins.
        if (!"".equals(record.getString("Unit1_"))) {
            dsOD.setValue("Unit1_", record.getString("Unit1_"));
            dsOD.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsOD.setValue("Unit1_", record.getString("Unit_"));
            dsOD.setValue("Rate1_", 1);
        }
        // Num1_ = Num_ / Rate1_. For example 36 units at rate 12 gives 3.
        dsOD.setValue("Num1_", dsOD.getDouble("Num_") / dsOD.getDouble("Rate1_"));
        // 处理未税金额
        if (dsOD.getBoolean("IsFree_")) {
            dsOD.setValue("OriAmount_", 0);
        } else {
            // Only the order menu rounds the amount through the currency rules for the chosen
            // currency.
            if (isOrderMenu) {
                dsOD.setValue("OriAmount_", currencyRate
                        .formatAmount(this, currency, dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
            } else {
                dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_"));
            }
        }
        // The row is posted here, so every call leaves dsOD positioned on the row it touched.
        dsOD.post();
    }

    /**
     * Attachment pages share the form id TFrmTranOD and have security enabled. All three entry
     * points must use the same id to reach the same files.
     */
    public IPage uploadFile() throws Exception {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("TFrmTranOD.modify", "修改销售订单");
        build.setFormId("TFrmTranOD");
        build.enableSecurity(true);
        return build.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmTranOD");
        build.enableSecurity(true);
        return build.upload();
    }

    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmTranOD");
        build.enableSecurity(true);
        return build.deleteFile();
    }

    // 从Excel批量导入销售订单
    public IPage importOD222019() {
        UICustomPage jspPage = new UICustomPage(this);
        // 网页标题
        UIHeader header = jspPage.getHeader();
        // 返回图标
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.setPageTitle("Excel导入");
        setName("销售订单");
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar)
                .addLine(
                        "注：从excel导入销售订单，请以管理编号做为同一张单的标识,导入销售订单一次不能超过500笔，若是赠品，则在赠品栏填Y！同商品编号不会合并！如果存在相同管理编号的草稿单，相同管理编号的Excel数据也会导入到相同管理编号的草稿单");
        // The form is multipart so the file input can be submitted.
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        // Clicking the import button shows a waiting message. Nothing else is added in the
        // browser.
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            // 指定模版编号
            imp.setTemplateId("TFrmTranOD.importOD222019");
            // init() parses the request. The two head flags below decide between exporting the
            // template and importing a file.
            imp.init();
            // 导出模版
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                // Returning null means the template export has already written the response.
                return null;
            }
            // 导入文件
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                // 判断，未选择导入文件时不能执行导入操作
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // 解析Excel
                    DataSet data = imp.readFileData(dataSet.current());
                    // 将数据传递到服务中执行导入
                    AsyncService svr = new AsyncService(this, TradeServices.TAppTranOD.importExcel222019);
                    svr.dataIn().appendDataSet(data);
                    svr.setSubject("批次导入销售订单");
                    svr.exec();

                    new UIText(form).setText("<p>数据读取完成，系统正在后台执行导入，请您稍后在消息管理中查看执行结果，谢谢！</p>");
                }
            }
        } catch (ColumnValidateException err) {
            // 捕获并提示excel的行列坐标
            new UIText(form)
                    .setText(String.format("<p>%s</p>",
                            String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            // Any other failure is shown on the page instead of being thrown.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    public IPage batchActionOrCancel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD")) {
            // 选中的单号
            String[] items = this.getRequest().getParameterValues("items");
            // 批次动作或取消
            String status = this.getRequest().getParameter("opera");
            // Without a selection, the form redirects back with a message and calls no service.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择记录，在执行此操作");
                return new RedirectPage(this, "TFrmTranOD");
            }
            DataSet dataSet = new DataSet();
            for (String item : items) {
                dataSet.append();
                dataSet.setValue("TBNo_", item);
            }
            dataSet.head().setValue("status", status);
            // The status "1" means activate. Any other value is reported as a cancel.
            String msg = "1".equals(status) ? "生效成功" : "撤销成功";
            // 调用服务
            ServiceSign svr = TradeServices.TAppTranOD.updateStatusAll.callLocal(this, dataSet);
            if (svr.isFail()) {
                // On failure, the service message replaces the success text in the buffer shown
                // after the redirect.
                msg = svr.dataOut().message();
            }
            buff.setValue("msg", msg);
            return new RedirectPage(this, "TFrmTranOD");
        }
    }

    // 修改销售订单
    public IPage modifyFromOW() throws WorkingException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.setPageTitle("修改单据");
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/ord/od/TFrmTranOD_modify-3.js");
        jspPage.addScriptCode(html -> {
            html.println("trPosition();");
            html.println("initTran('%s');", TranAutoSave.getSecond(this));
        });

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranOD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            LocalService svr = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            DataSet dataOut = svr.dataOut();
            dataOut.first();
            DataRow head = dataOut.head();
            search.setRecord(head);

            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

            // 权限控制
            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusCode = dataOut.head().getString("CusCode_");
            CusInfoEntity.OutUPLevelEnum outUpLevel = cl.get(cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode))
                    .getOutUPLevel_();
            TUserUPControl upControl = report.getUpControl(outUpLevel);

            new StringField(search, "单据状态", "Status_").setHidden(true);
            new StringField(search, "订单编号", "TBNo_").setReadonly(true);
            new StringField(search, "单据日期", "TBDate_").setReadonly(true);
            new StringField(search, "发货仓别", "WHCode_").setReadonly(true);
            new CodeNameField(search, "付款客户", "CusCode_").setNameField("CusName_").setReadonly(true);
            new CodeNameField(search, "收货客户", "RecCode_").setNameField("RecName_").setReadonly(true);
            new CodeNameField(search, "业务人员", "SalesCode_").setNameField("SalesName_").setReadonly(true);
            if (upControl != TUserUPControl.upHide) {
                new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true).setId("TOriAmount_");
                if (salesSlip)
                    new DoubleField(search, "包装金额", "BoxAmount_").setReadonly(true);
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, "币别", "Currency_").setReadonly(true);
                    new DoubleField(search, "汇率", "ExRate_").setReadonly(true);
                    new DoubleField(search, "原币金额", "Amount_").setReadonly(true);
                    new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
                    int point1 = EntityQuery
                            .findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_"))
                            .map(CurrencyHeadEntity::getPoint_)
                            .orElse(0);
                    search.current().setValue("Point1_", point1);
                    new DoubleField(search, "母币小数位", "Point2_").setHidden(true);
                    int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this))
                            .map(CurrencyHeadEntity::getPoint_)
                            .orElse(0);
                    search.current().setValue("Point2_", point2);
                    new StringField(search, "默认币别", "DefCurrency_").setHidden(true);
                    search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(this));
                }
            }
            new StringField(search, "计划交期", "OutDate_").setReadonly(true);
            new StringField(search, "备注", "Remark_").setReadonly(true);
            new StringField(search, "物流信息", "Logistics_").setReadonly(true);
            new StringField(search, "管理编号", "ManageNo_").setReadonly(true);

            new ExpendField(search, "其他内容", "other");
            new DoubleField(search.getExpender(), "税金", "Tax_").setReadonly(true);
            new UserField(search.getExpender(), "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search.getExpender(), "建档人员", "AppUser_", "AppName").setReadonly(true);

            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmTranOD.saveNumToOW',this)");

            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            search.setRecord(svr1.dataOut().head());

            UIForm acform = new UIForm(jspPage.getContent());
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setReadonly(true);
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col11 = new StringField(grid, "单位", "Unit_", 3);
            col11.setAlign("center");
            DoubleField col2 = new DoubleField(grid, "数量", "Num_", 3);
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(false);
            DoubleField col3 = new DoubleField(grid, "标准价", "GoodUP_", 4);
            DoubleField col4 = new DoubleField(grid, "折数", "Discount_", 3);
            DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 4);
            DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_", 3);

            if (this.getClient().isPhone()) {
                // 手机分行显示
                grid.addLine().addItem(new AbstractField[] { it, col1, col2 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col3, col4 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col5, col6 }).setTable(true);
            }
        }
        return jspPage;
    }

    // 保存修改后的数量，同步至云仓后再保存本地订单
    public String saveNumToOW() throws IOException, WorkingException {

        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranOD.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            if (!dataSet.head().getString("TBDate_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                rm.setMessage("单据日期格式有误，请按yyyy-MM-dd格式修改！");
                getResponse().getWriter().print(rm);
                return null;
            }
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());
            // 获取原币别
            String currency = dataOut.head().getString("Currency_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            // 取得单价的小数位，用于格式化
            int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.OD);
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Num1_", "Discount_", "OriUP_", "OriAmount_", "Rate1_",
                    "Remark_", "IsFree_", "BoxOriUP_"))
                defs.add(code);
            dataSet.first();
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            while (dataSet.fetch()) {
                // 检查数量是否为数字
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("Num_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                dataOut.copyRecord(dataSet.current(), defs);
                // 库位
                if (cwCtrl && dataSet.fields().exists("CWCode_"))
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint)); // 按单价小数位取整
                if (dataOut.getDouble("Rate1_") == 0)
                    dataOut.setValue("Rate1_", 1);
                double num = dataOut.getDouble("Num_");
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", num); // 更新赠品数量
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0);
                    continue;
                } else
                    dataOut.setValue("SpareNum_", 0);
                // 更新商品原币小计
                if (isOrderMenu) {
                    dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("OriUP_") * num));
                    if (salesSlip)
                        dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                } else {
                    dataOut.setValue("OriAmount_", Utils.roundTo(num * dataOut.getDouble("OriUP_"), -2));
                    if (salesSlip)
                        dataOut.setValue("BoxOriAmount_", Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                }

            }
            if (Utils.isNotNumeric(dataOut.head().getString("TOriAmount_"))) {
                rm.setMessage(String.format("总金额%s传入错误,请校验并传入数字", dataOut.head().getString("TOriAmount_")));
                getResponse().getWriter().print(rm);
                return null;
            }

            CsmAccessEntity csmAccessEntity = EntityOne.open(this, CsmAccessEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("wh_code_", dataOut.head().getString("WHCode_"));
                where.eq("status_", 2);
            }).isEmptyThrow(() -> new WorkingException("未申请接入云仓，请先申请通过后再操作！")).get();

            RemoteToken config = new RemoteToken(this, csmAccessEntity.getCsm_corp_no_());
            // 远程修改云仓单据的数量
            ServiceSign svr2 = CsmServices.SvrTranOW.modifyNum.callRemote(config, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            // 写入数据后保存至本地数据库
            ServiceSign svr3 = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataOut);
            if (svr3.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr3.message());
            }
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    public IPage vineODDetail() throws DataValidateException, CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();

        // 左右功能设定
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.setPageTitle("下游采购明细");

        // 上方工具栏主要功能定义
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询时间范围内的下游采购明细报表");

        //上下页尾部的操作连结定义
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        //脚本内容
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
        });

        //查询中返回，客户代码要存入缓存中
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.vineODDetail")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranOD.vineODDetail").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_vineODDetail_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getCodeName("客户简称", "CusCode_", DialogConfig.showCusDialog(), "", "true").placeholder("请点击获取客户"));
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true));

            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            //这里需要放一个form等一会导出再提交
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmTranOD.sendDetailPrint");
            form2.addHidden("class", "TExportODVineDetail");

            DataSet dataOut = new DataSet();
            String SupCorpNo = "";
            if (search.dataRow().hasValue("CusCode_")) {
                //根据客户代号，找到相应的供应商代号
                try {
                    SupCorpNo = TAppCusShareBrand.GetCusVineCorp(this, search.dataRow().getString("CusCode_"));
                } catch (Exception e) {
                    buff.setValue("CusCode_", "");
                    buff.setValue("CusCode__name", "");
                    return jspPage.setMessage(e.getMessage());
                }

                RemoteToken config = new RemoteToken(this, SupCorpNo);
                search.dataRow().setValue("SupCorpNo_", getCorpNo());
                ServiceSign svr = TradeServices.TAppTranOE.searchCusDADetail.callRemote(config, search.dataRow());
                if (svr.isFail(jspPage::setMessage)) {
                    return jspPage;
                }
                dataOut = svr.dataOut();

                form2.addHidden("key", svr.getExportKey());

            } else {
                jspPage.setMessage("请选择客户进行查询！");
            }

            DataGrid grid = jspPage.createGrid(form2, dataOut);

            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>", record.getString("TBNo_"), record.getInt("It_"));
            });

            new ItField(grid);
            new StringField(grid, "订单单号", "TBNo_", 6).createText((record, html) -> {
                html.println("%s-%s", record.getString("TBNo_"), record.getString("It_"));
            });
            new DateField(grid, "订单日期", "TBDate_");
            new StringField(grid, "品名规格", "PartCode_").setShortName("");
            new DoubleField(grid, "数量", "Num_", 3);
            new StringField(grid, "管理编号", "ManageNo_", 3);
            boolean isDB = "214021".equals(SupCorpNo);
            if (isDB) {
                new StringField(grid, "客户名称", "CusName_", 3);
                new StringField(grid, "客户型号", "ConfigKHXH_", 3);
                new StringField(grid, "面料", "ConfigML_", 3);
                new StringField(grid, "规格", "ConfigGG_", 3);
                new StringField(grid, "唛头", "Maitou_", 3);
                new StringField(grid, "标准工艺", "ConfigBZGY_", 3);
                new StringField(grid, "特定要求", "ConfigTDYQ_", 3);
                new StringField(grid, "生产要求", "ConfigSCYQ_", 3);
            }

            AbstractField opera = new OperaField(grid, "备注", 3).setValue("备注").setShortName("");
            opera.createUrl((row2, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", row2.dataSet().recNo()));
            });
            new StringField(grid.getLine(1), "", "").createText((record, html) -> {
            });
            new StringField(grid.getLine(1), "备注", "Remark_", 2);
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            if (!getClient().isPhone()) {
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url2 = section2.addUrl();
            url2.setName("打印报表");
            url2.setSite("javascript:submitForm('form2')");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }

    }

    public IPage sendDetailPrint() throws CusNotFindException, DataValidateException {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.vineODDetail")) {
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", "TRptODVineDetail");
            buff.setValue("lastUrl", "TFrmTranOD.vineODDetail");
            buff.setValue("exportKey", getRequest().getParameter("key"));

            String[] checkBox = getRequest().getParameterValues("checkBoxName");

            if (checkBox == null || checkBox.length == 0) {
                buff1.setValue("msg", "请先勾选需要打印的明细");
                return new RedirectPage(this, "TFrmTranOD.vineODDetail");
            }

            if (Utils.isEmpty(buff1.getString("CusCode_"))) {
                buff1.setValue("msg", "缓存出错，客户代码不存在，请重新查询！");
                return new RedirectPage(this, "TFrmTranOD.vineODDetail");
            }

            String SupCorpNo = TAppCusShareBrand.GetCusVineCorp(this, buff1.getString("CusCode_"));
            RemoteToken config = new RemoteToken(this, SupCorpNo);
            DataRow dataIn = new DataRow();
            dataIn.setValue("tbNos", new Gson().toJson(checkBox));
            ServiceSign svr = TradeServices.TAppTranOE.verifyCusDADetail.callRemote(config, dataIn);
            if (svr.isFail(msg -> {
                buff1.setValue("msg", msg);
            })) {
                return new RedirectPage(this, "TFrmTranOD.vineODDetail");

            }

            StringBuilder UIDS = new StringBuilder();
            for (String uid : checkBox) {
                UIDS.append(uid).append(",");
            }
            buff.setValue("UIDS", UIDS.toString().substring(0, UIDS.toString().length() - 1));

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put("TRptODVineDetail", "");
            params.put("className", getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
        }

        return new RedirectPage(this, "FrmSendPrint");
    }

    public void ksAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
                String tbNo_KS = getRequest().getParameter("tbNo");
                String tbNo_OD = buff.getString("tbNo");

                DataSet dsKS = CrmServices.SvrTranKS.download.callLocal(this, DataRow.of("tb_no_", tbNo_KS)).getDataOutElseThrow();
                DataSet dsOD = obj.open(tbNo_OD);

                DataRow head = dsKS.head();
                String partCode = head.getString("part_code_");
                String doNo = dsKS.head().getString("src_no_");

                StringBuilder msg = new StringBuilder();
                {
                    DataSet dataOut = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", doNo)).getDataOutElseThrow();
                    //locate(索引列名[要2种类型的定位字段，用;号隔开],值[一个对应上面字段，如果是多个字段用对应类型的数组]) 返回布尔值
                    if (dataOut.locate("PartCode_", partCode)) {
                        double num = dataOut.getDouble("Num_");
                        if (dsOD.locate("PartCode_;IsFree_;SPNo_", partCode, true, dataOut.getString("SPNo_"))) {
                            dsOD.setValue("Num_", dsOD.getDouble("Num_") + num);
                            dsOD.setValue("SpareNum_", dsOD.getDouble("Num_"));
                        } else {
                            dsOD.append();
                            //相同字段可以赋值
                            String[] fields = {"PartCode_", "CusPart_", "Desc_", "Spec_", "Unit_", "CWCode_", "Num_",
                                    "GoodUP_", "Discount_", "OriUP_", "UPControl_", "CurStock_", "CostUP_", "BoxOriUP_", "BoxOriAmount_"};
                            dsOD.copyRecord(dataOut.current(), fields);
                            dsOD.setValue("CorpNo_", getCorpNo());
                            dsOD.setValue("TBNo_", tbNo_OD);
                            dsOD.setValue("It_", dsOD.recNo());
                            dsOD.setValue("OutDate_", dsOD.head().getString("OutDate_"));
                            dsOD.setValue("SpareNum_", dsOD.getDouble("Num_"));
                            //中间价可以不赋值设定为零
                            dsOD.setValue("OriAmount_", 0);
                        }
                    }
                }

                if (!"".equals(msg.toString())) {
                    map.put("msg", msg);
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                //有修改就要存库
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                ServiceSign svr = CrmServices.SvrTranKS.modifyHandleStatus.callLocal(this, DataRow.of("tb_no_", tbNo_KS, "handle_status_", CustomerComplaintHEntity.HandleStatusEnum.已处理, "do_no_", tbNo_OD));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
                shopping.write((ITBConfig) (Object) TBType.OD, tbNo_OD, dsOD.size());

                map.put("msg", "添加成功!");
                map.put("num", dsOD.size());

                IMenuBar impl = Application.getBean(this, IMenuBar.class);
                map.put("menu", impl.buildMenusBar(this));

                getResponse().getWriter().print(new Gson().toJson(map));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    public IPage selectMaterial() {
        UICustomPage jspPage = new UICustomPage(this);
        // 取出表头标题，并设置为页面标题
        UIHeader osHeader = jspPage.getHeader();
        osHeader.setPageTitle("选择材料");
        osHeader.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        // 将要加载的js文件显示到页面上
        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
            html.print("page_main(0);");
        });
        jspPage.addScriptFile("js/ord/od/TFrmTranOD_modify-3.js");
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("用于添加销售订单中的成品材料到单据中");

        // The buffer is keyed by user and this page name, so the order number saved by the modify
        // page is found here; without it the page stops with a cache error instead of querying.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectMaterial")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.showError("缓存出错，找不到单据编号");
            }
            // 搜索区域
            var search = new VuiForm(jspPage.getContent());
            // Non-strict mode lets the search row accept fields beyond the declared block, which
            // the order number set below relies on.
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectMaterial_search");
            // The order number goes into the search row so the service query is scoped to the
            // current order.
            search.dataRow().setValue("TBNo_", tbNo);
            search.addBlock(search.defaultStyle().getSearchTextButton()
                    .field("SearchText_").autofocus(true));
            search.loadConfig(this);
            // Reading the request after loading config means submitted search text overrides any
            // buffered value.
            search.readAll(getRequest(), "submit");
            // 页脚区
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("chkPartCode");
            new UIText(footer.getOperation()).setText("&nbsp;数量：");
            new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
            footer.addButton("添加", "javascript:postPartCode(false, false, 'OD')");
            footer.addButton("添加并返回", "javascript:postPartCodeBack('TFrmTranOD.modify','OD')");
            footer.addButton("赠品", "javascript:postPartCode(true, false, 'OD')");
            // 执行查询动作
            var svr = TradeServices.TAppTranOD.selectMaterial.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                return jspPage.showError(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 选择
            StringField fdSelect = new StringField(grid, "选择", "checkbox", 3);
            fdSelect.setAlign("center").setShortName("").createText((record, html) -> {
                // The checkbox value packs part code, material quantity and the ship-with-order
                // flag joined by backticks, so the page script that reads chkPartCode must split
                // on the same separator and order; a backtick inside a part code would shift the
                // fields.
                html.print("<input type='checkbox' id='chkPartCode' name='chkPartCode' value='%s`%s`%s'/>",
                        escapeHtml(record.getString("PartCode_")), record.getDouble("AssNum_"), record.getBoolean("Select_"));
            });
            //序号
            ItField itField = new ItField(grid);
            // 品牌、品名、料号、规格、随单发货、材料用量、仓库余量、备注
            StringField col1 = new StringField(grid, "品牌", "Brand_", 2);
            //料号
            StringField col8 = new StringField(grid, "料号", "PartCode_", 5);
            col8.createText((ds, html) -> {
                // When a replacement part exists, the new code is shown on top with a divider and
                // the original below in grey; otherwise only the current code is printed.
                if (ds.hasValue("OldPartCode_")) {
                    String oldPartCode = String.format("<div><font style='color:#999;'>%s</font></div>", escapeHtml(ds.getString("OldPartCode_")));
                    html.print(String.format("<div style='border-bottom: 1px solid #E1E2EB; margin-bottom: 5.25px; padding-bottom: 5.25px;'>%s</div>%s", escapeHtml(ds.getString("PartCode_")), oldPartCode));
                } else {
                    html.print(escapeHtml(ds.getString("PartCode_")));
                }
            });
            //品名规格
            AbstractField col2 = null;
            col2 = new StringField(grid, "品名规格", "descSpec", 18);
            col2.createText((ds, html) -> {
                // Marks the replacement with a green tag and the original with a grey tag, each
                // linking to its own part page.
                if (ds.hasValue("OldPartCode_")) {
                    String desc = String.format("<div style='border-bottom: 1px solid #E1E2EB; margin-bottom: 5.25px; padding-bottom: 5.25px;'><a href='PartInfo?code=%s'><span style='display: inline-block;line-height: 1;padding: 2px;color: #008738;border: 1px solid #008738;margin-right: 6px;'>替</span>%s</a> <font style='color: #203346;'>%s</font></div>", escapeHtml(ds.getString("PartCode_")), escapeHtml(ds.getString("Desc_")), escapeHtml(ds.getString("Spec_")));
                    String oldDesc = String.format("<div><a href='PartInfo?code=%s' style='color: #999;'><span style='display: inline-block;line-height: 1;padding: 2px;border: 1px solid #999;margin-right: 6px;'>原</span>%s</a> <font style='color: #999;'>%s</font></div>", escapeHtml(ds.getString("OldPartCode_")), escapeHtml(ds.getString("OldDesc_")), escapeHtml(ds.getString("OldSpec_")));
                    html.print(desc);
                    html.print(oldDesc);
                } else {
                    html.print("<a href='PartInfo?code=%s'>%s</a> <font style='color: #203346;'>%s</font>", escapeHtml(ds.getString("PartCode_")), escapeHtml(ds.getString("Desc_")), escapeHtml(ds.getString("Spec_")));
                }
            });
            //单位
            AbstractField col3 = new StringField(grid, "单位", "Unit_", 2);
            //材料用量
            DoubleField col9 = new DoubleField(grid, "用量", "AssNum_", 2);
            //仓库余量
            DoubleField col4 = new DoubleField(grid, "库存量", "Stock_", 3);
            //标准价
            AbstractField col5 = new StringField(grid, "标准价", "GoodUP_", 3).setAlign("right");
            //包装单位
            AbstractField col6 = new StringField(grid, "包装单位", "Unit1_", 3);
            //包装量
            AbstractField col7 = new DoubleField(grid, "包装量", "Rate1_", 3);
            //随单发货
            StringField col11 = new StringField(grid, "随单发货", "Select_", 3);
            col11.setAlign("center").createText((ds, html) -> {
                // The flag is read before the presence check, but it is only printed when a value
                // exists, so an empty field shows a blank cell rather than "否".
                Boolean select = ds.getBoolean("Select_");
                if (ds.hasValue("Select_")) {
                    html.print(select ? "是" : "否");
                }
            });
            //备注
            AbstractField col10 = new StringField(grid, "备注", "Remark_", 5);

            //查询是否有变更控制单
            var svr2 = TradeServices.TAppTranOD.searchECN.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                // An ECN lookup failure only sets a message and returns the page, unlike the
                // material query which shows an error page.
                return jspPage.setMessage(svr2.message());
            }
            DataSet dataOut2 = svr2.dataOut();
            // Lists every open ECN order number, comma-joined, as a warning above the grid when
            // any are in draft or signing state.
            if (!dataOut2.eof()) {
                UISheetHelp section2 = new UISheetHelp(toolBar);
                section2.addLine("<font style='color: #FF9900;font-size: 15px'>存在草稿或签核状态下的ECN变更单：%s</font>", dataOut2.records().stream().map(item -> escapeHtml(item.getString("tb_no_"))).collect(Collectors.joining(",")));
            }

            // A message left by another action is shown once and then cleared so it does not
            // reappear on the next load.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            //手机端改变显示
            if (isPhone()) {
                grid.addLine().addItem(fdSelect, itField, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }
        }

        return jspPage;
    }

    /**
     * Creates a part from a customer company's catalogue and links it to the customer, then always
     * returns to the getDADetail page, passing the outcome through the buffered message.
     */
    public IPage appendPartInfo() {
        String cusCorpNo = getRequest().getParameter("cusCorpNo");
        String cusPart = getRequest().getParameter("cusPart");
        String cusCode = getRequest().getParameter("cusCode");
        String tbNo_DA = getRequest().getParameter("tbNo_DA");

        // Uses the getDADetail buffer key so the message written here is the one that page reads
        // after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.getDADetail")) {
            // The part is fetched from the customer's corporation through a remote token, not from
            // the local company.
            var svr = PdmServices.TAppPartInfo.download_PartInfo.callRemote(new RemoteToken(this, cusCorpNo), DataRow.of(
                    "Code_", cusPart
            ));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage().setUrl("TFrmTranOD.getDADetail").put("cusCode", cusCode).put("tbNo_DA", tbNo_DA);
            }
            DataSet partSet = svr.dataOut();
            // An empty result is reported as not found instead of creating an empty link.
            if (partSet.eof()) {
                buff.setValue("msg", String.format("%s 未找到商品编号为 %s 的商品", cusCorpNo, cusPart));
                return new RedirectPage().setUrl("TFrmTranOD.getDADetail").put("cusCode", cusCode).put("tbNo_DA", tbNo_DA);
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("CusCode_", cusCode).setValue("CusCorpNo_", cusCorpNo);
            // The head carries the customer, and each appended row one customer part code; only
            // one part is sent here.
            dataIn.append().setValue("cusPart", cusPart);

            var svr2 = CrmServices.TAppSyncCus.appendFromCusByCode.callLocal(this, dataIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage().setUrl("TFrmTranOD.getDADetail").put("cusCode", cusCode).put("tbNo_DA", tbNo_DA);
            } else {
                buff.setValue("msg", "新增商品成功，并建立对照关系");
            }

        }
        return new RedirectPage().setUrl("TFrmTranOD.getDADetail").put("cusCode", cusCode).put("tbNo_DA", tbNo_DA);

    }

    /**
     * Every function id is handled by the default dispatcher of the base form.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
