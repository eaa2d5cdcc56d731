package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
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
}
