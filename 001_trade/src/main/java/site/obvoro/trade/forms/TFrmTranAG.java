package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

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
    private static final Logger log = LoggerFactory.getLogger(TFrmTranAG.class);

    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("销售退货单");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加单据", "TFrmTranAG.appendStep1");

        ReportOptions report = new ReportOptions(this);
        // Amount columns and totals are hidden only when the report option is upHide. Any other
        // setting shows them.
        boolean showWholesaleUP = report.getShowWholesaleUP() != TUserUPControl.upHide;

        {
            // Profit columns and totals appear only when the user option allowing profit viewing
            // is on.
            final boolean allowViewProfit = AllowViewProfit.isOn(this);

            // The buffer is keyed by user code and this form name. It holds the remembered search
            // fields and the one-time message, and it is closed when this block ends.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG")) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptCode(html -> {
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                });

                DataRow current = new DataRow();
                current.setValue("TBNo_", "AG*"); // 单号
                // These two corp numbers start the date range one month back. Every other corp
                // starts it on today, so the default search covers only today's returns.
                if ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
                    current.setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -1).getDate());
                } else {
                    current.setValue("TBDate_From", new FastDate()); // 起始日期
                }
                current.setValue("TBDate_To", new FastDate()); // 截至日期
                current.setValue("MaxRecord_", 500); // 最多记录
                // "-2" is the value listed as valid documents in the status dropdown below. It
                // must stay a key of statusMap, or the default selection has no matching option.
                current.setValue("Status_", "-2"); // 有效单据

                /** 查询 */
                var search = new VuiForm(jspPage.getContent());
                search.templateId(this.getClass().getSimpleName() + "execute_search");
                search.buffer(buff);
                search.dataRow(current);
                search.strict(false);
                search.action(TFrmTranAG.class.getSimpleName());
                {
                    int display;
                    // On phones, the secondary search fields start hidden. On PC they are shown by
                    // choice, and each device uses its own template id. That id replaces the one
                    // set just above.
                    if (isPhone()) {
                        display = ViewDisplay.默认隐藏.ordinal();
                        search.templateId(this.getClass().getSimpleName() + "_execute_search");
                    } else {
                        display = ViewDisplay.选择显示.ordinal();
                        search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                    }

                    var style = search.defaultStyle();
                    // The document number and date range are given fixed display values, so they
                    // do not follow the phone/PC setting below.
                    search.addBlock(style.getString("退货单号", "TBNo_")) //
                            .option("option", "0") //
                            .display(1);
                    // The date range is required and must match yyyy-MM-dd.
                    search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To") //
                            .required(true) //
                            .patten("\\d{4}-\\d{2}-\\d{2}") //
                            .placeholder("yyyy-MM-dd")).display(0);

                    search.addBlock(style.getString("物流单号", "FastMail_")).display(display);

                    var cusCodeTl = search.addBlock(style.getCodeName("退款客户", "CusCode_", DialogConfig.showCusDialog()));
                    cusCodeTl.option("placeholder", "请点击获取客户");
                    cusCodeTl.display(display);

                    var recCodeTl = search.addBlock(style.getCodeName("退货客户", "RecCode_", DialogConfig.showCusDialog()));
                    recCodeTl.option("placeholder", "请点击获取客户");
                    recCodeTl.display(display);

                    // 开启查看全部客户选项时才显示制单人员查询
                    var showAllCus = ShowAllCus.isOn(this);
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

                    // A LinkedHashMap keeps the dropdown options in insertion order. The empty key
                    // means all documents.
                    Map<String, String> statusMap = new LinkedHashMap<>();
                    statusMap.put("", "所有单据");
                    statusMap.put("-2", "有效单据");
                    statusMap.put("0", "草稿状态");
                    statusMap.put("1", "生效状态");
                    statusMap.put("-1", "作废状态");
                    // The sign-off status option is offered only when workflow is enabled for AG
                    // documents. This call throws if the service returns no head.
                    boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                            .callLocal(this, DataRow.of("tb", TBType.AG.name()))
                            .getHeadOutElseThrow()
                            .getBoolean("WorkFlowEnabled_");
                    if (workFlowEnabled) {
                        statusMap.put("2", "签核状态");
                    }
                    search.addBlock(style.getString("单据状态", "Status_").toMap(statusMap)).display(display);

                    search.addBlock(style.getSearchTextButton().field("SearchText_") //
                            .autofocus(true) //
                            .maxRecord("MaxRecord_"));
                }
                search.loadConfig(this);
                // The form reads its fields from the request only when "submit" or "search" is
                // present. Otherwise the defaults above stay, and the buffer may replace them with
                // the user's last search.
                search.readAll(this.getRequest(), "submit", "search");

                /** 组装查询参数 */
                DataRow head = new DataRow();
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
                // AppUser_ and WHCode_ are sent only when non-empty, so the service sees them as
                // absent rather than as blank filters. The other criteria are always sent, even
                // when empty.
                if (!Utils.isEmpty(current.getString("AppUser_"))) {
                    head.setValue("AppUser_", current.getString("AppUser_"));
                }
                if (!Utils.isEmpty(current.getString("WHCode_"))) {
                    head.setValue("WHCode_", current.getString("WHCode_"));
                }
                var svr = TradeServices.TAppTranAG.search.callLocal(this, head);
                // On a failed search the page returns early with only the error message. No list,
                // toolbar or export links are built.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // Phones get a card-style chunk. Every other client gets a grid with remark and
                // sign-off lines under each row.
                if (getClient().isPhone()) { // 手机版
                    var chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);

                    var chunkStyle = chunk.defaultStyle();
                    var chunkStyle2 = new SsrChunkStyleCommon();
                    {
                        var block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getIt());
                        // The document number links to the modify page of the current row. The
                        // supplier reads dataOut as the chunk renders each record.
                        block.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                            var url = new UrlRecord();
                            url.setSite("TFrmTranAG.modify");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));
                    }
                    {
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
                        block.slot2(chunkStyle2.getCustomString("业务人员", "SalesName_", () -> {
                            String userCode = dataOut.getString("SalesCode_");
                            // An empty sales code, or one ending in "0000", is shown as plain text
                            // with no user-info link.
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
                        block.slot2(chunkStyle2.getCustomString("税金", "Tax_", () -> {
                            // -2 is passed as the second argument to getDouble, the same value
                            // used for every amount on this page.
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
                    // The amount and profit columns follow the same visibility rules as the phone
                    // cards and the toolbar totals.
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
                    items.add(col8);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // The saved column layout is applied only when the search returned rows. The
                    // update-time column is passed in as the only column whose visibility the
                    // saved layout may switch.
                    gcm.loadFromMongo("TFrmTranAG", items, grid.dataSet().size() > 0);
                    //line隐藏
                    grid.setBeforeOutput(line2_ -> {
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

                // The service can return a message in its head, which is shown above the result.
                if (dataOut.head().exists("message")) {
                    jspPage.setMessage(dataOut.head().getString("message"));
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                var help = new UISheetHelp(toolbar);
                help.addLine("销售退货单可用于处理销售单退货，下游进货退回，客户退回单等操作");

                /** 常用功能 */
                var section1 = new UISheetUrl(toolbar);
                section1.addUrl().setName("销售单").setSite("TFrmTranBC");
                // 加入自定义表格
                if (!getClient().isPhone()) {
                    section1.addUrl().setName("表格自定义").setSite("TFrmTranAG.setExecuteCustomGrid");
                }

                // Export links and totals appear only when the search returned rows.
                if (dataOut.size() > 0) {
                    /** 导出功能 */
                    var ps = new PassportRecord(this, "sell.stock.return");
                    // Export links are added only when the user's passport for this permission
                    // allows output.
                    if (ps.isOutput()) {
                        var section2 = new UISheetExportUrl(toolbar);
                        {
                            UrlRecord url = section2.addUrl();
                            url.setName("导出所有的销售退货单明细").setSite(TFrmTranAG.class.getSimpleName() + ".batchExportDetail");
                            // Both export links carry the search service id and export key. The
                            // export actions can then re-run the same search that produced this
                            // list.
                            url.putParam("service", svr.id());
                            url.putParam("exportKey", svr.getExportKey());
                        }
                        {
                            UrlRecord url = section2.addUrl();
                            url.setName("导出所有的销售退货单清单").setSite(TFrmTranAG.class.getSimpleName() + ".exportList");
                            url.putParam("service", svr.id());
                            url.putParam("exportKey", svr.getExportKey());
                        }

                        // Plugins may add further export entries to the same section, keyed to
                        // this execute action.
                        Plugins.attachExport(this, section2, svr, "execute");
                    }

                    // 合计
                    UISheetLine section3 = null;
                    if (showWholesaleUP || allowViewProfit) {
                        section3 = new UISheetLine(toolbar);
                        section3.setCaption("数据合计");
                    }
                    // The cursor is moved back to the first row before summing, because the
                    // rendering above may have moved it. The loop then sums amount, profit and tax
                    // over every returned row. For example, two rows with amounts 100 and 50 give
                    // a total amount of 150.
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

                // A message stored in the user's form buffer is shown once and then cleared, so it
                // does not appear again on the next visit.
                String msg = jspPage.getValue(buff, "msg");
                // Only a non-empty message is shown, so the stored value is cleared only after it
                // has been displayed.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * This exports the detail of the document being modified. The isExport flag is set in the head
     * passed to the export.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .headIn("isExport", true)
                .export(TFrmTranAG.class.getSimpleName() + ".modify",
                        TFrmTranAG.class.getSimpleName() + ".exportDetail");
    }

    public IPage batchExportDetail_214021() throws WorkingException {
        return new ExportExcelQueue(this)
                .export(TFrmTranAG.class.getSimpleName(),
                        TFrmTranAG.class.getSimpleName() + ".batchExportDetail_214021");
    }

    public Object batchExportDetail() throws WorkingException {
        // The batch export adds the AG download service. The list export below runs without one.
        return new ExportExcelQueue(this).setDownloadService(TradeServices.TAppTranAG.download)
                .export(TFrmTranAG.class.getSimpleName(), TFrmTranAG.class.getSimpleName() + ".batchExportDetail");
    }

    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmTranAG.class.getSimpleName(),
                TFrmTranAG.class.getSimpleName() + ".exportList");
    }
}
