/*
 * Reports sales per brand over a range of year-months and lets the user drill into the lines
 * behind one brand. execute builds the search form and stores the chosen range in a per-user
 * MemoryBuffer keyed "TWebCountBrandBC". It then calls the brand summary service and renders phone
 * blocks or a desktop grid, with a detail link on each row. detail reads YMFrom and YMTo back from
 * that same buffer, so it only gets a date range once execute has run for the user; it then calls
 * the detail service and shows rows plus totals. export passes the work to an Excel export queue,
 * reached through the link execute adds with the service id and export key.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * 品牌相关统计
 *
 */
@Webform(module = "TAcc", name = "品牌销售统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Description("按年月查询每个品牌的销售数据")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2023-10-16")
public class TWebCountBrandBC extends CustomForm {

    /**
     * Used only when the currency-rate menu is enabled, to fill the currency dropdown and to pick
     * its default value.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws DataValidateException, ParseException, UserNotFindException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        // Same user code and form name as in detail(), so both methods read and write one buffer;
        // try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebCountBrandBC")) {
            // 取得登录档的历史请求
            String proirPage = this.getRequest().getRequestURI();
            // detail() later compares this stored URI with "/forms/TWebCountBrandBC" and clears
            // the buffered "checkTest" value when they match.
            buff.setValue("proirPage", proirPage);

            VuiForm search = new VuiForm(jspPage.getContent());
            // The form posts back to this same form and is bound to the user buffer; strict(false)
            // is set on it as on the phone chunk below.
            search.buffer(buff).action("TWebCountBrandBC").dataRow(new DataRow()).strict(false);

            SsrFormStyleDefault searchStyle = search.defaultStyle();
            //品牌
            SsrFormStyleExtends styleExtends = new SsrFormStyleExtends();
            search.addBlock(styleExtends.getCustomSearchButton(searchStyle
                            .getString("商品品牌", "brand").dialog(DialogConfig.showBrandDialog())
                            .placeholder("请点击获取品牌")));

            // Phone clients keep the optional fields (salesman, currency) hidden by default and
            // use the phone template; other clients switch to selectable display and the "_pc"
            // template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // Defaults are written before readAll at the end of the form setup, so a value
            // submitted by the user replaces them; "*" is what reaches the service when no brand
            // is picked.
            search.dataRow().setValue("brand", "*");
            //起始年月，格式 yyyyMM
            search.addBlock(searchStyle.getDate("起始年月", "TBDate_From").setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM").pattern("\\d{6}")).display(ViewDisplay.强制显示.ordinal());
            // Both ends default to the current month in yyyyMM form, so a first visit reports on
            // just this month.
            search.dataRow().setValue("TBDate_From", new FastDate().getYearMonth());
            //截止年月
            search.addBlock(searchStyle.getDate("截止年月", "TBDate_To").setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM").pattern("\\d{6}")).display(ViewDisplay.强制显示.ordinal());
            search.dataRow().setValue("TBDate_To", new FastDate().getYearMonth());
            //业务人员
            search.addBlock(searchStyle.getCodeName("业务人员", "SalesCode_", DialogConfig.showsalesmanDialog()).placeholder("请点击获取业务人员")).display(display);
            //币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                search.addBlock(searchStyle.getString("币别", "Currency_").toMap(currencyRate.getCurrencyMap(this))).display(display);
                search.dataRow().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            // Runs after every block is added, so stored settings apply to all of them.
            search.loadConfig(this);

            // Request values for the form are read here; the fields read just below hold the
            // submitted values or the defaults set above.
            search.readAll(getRequest(), "submit", "search");
            String YMFrom = search.dataRow().getString("TBDate_From");
            String YMTo = search.dataRow().getString("TBDate_To");
            String brand = search.dataRow().getString("brand");
            String salesCode = search.dataRow().getString("SalesCode_");

            // Stored so detail(), which has no date fields of its own, can query the same range.
            buff.setValue("YMFrom", YMFrom);
            buff.setValue("YMTo", YMTo);

            // The start widens to the first day of its month and the end to the last day of its
            // month; with From and To in the same month, the query covers that whole single month.
            String YearMonthBegin = new Datetime(YMFrom).toMonthBof().toString();
            String YearMonthEnd = new Datetime(YMTo).toMonthEof().toString();

            DataRow dataIn = new DataRow();
            dataIn.setValue("YearMonthBegin", YearMonthBegin);
            dataIn.setValue("YearMonthEnd", YearMonthEnd);
            dataIn.setValue("Brand_", brand);
            dataIn.setValue("TB_", TBType.BC.name());
            // The salesman filter is only added when one was chosen, so an empty selection sends
            // no SalesCode_ at all rather than a blank code.
            if (!"".equals(salesCode)) {
                dataIn.setValue("SalesCode_", salesCode);
            }
            //币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // Sent under the same menu check that added the dropdown, so Currency_ is present
                // only when the user could pick it.
                dataIn.setValue("Currency_", search.dataRow().getString("Currency_"));
            }

            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByCountBrand.callLocal(this, dataIn);
            // On failure only the service message is shown; the page returns without a grid,
            // toolbar or export link.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (this.getClient().isPhone()) {
                // Phone layout: each record of dataOut is drawn as a stack of blocks instead of a
                // table row.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getString2("品牌", "Brand_").hideTitle(true));
                // The supplier runs while each record is rendered, so dataOut.getString reads the
                // current row and the link carries that row's brand as brandCheck for detail().
                block1.slot2(chunkStyle.getCustomString("", "opera", () -> {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("TWebCountBrandBC.detail");
                    url1.putParam("brandCheck", dataOut.getString("Brand_"));
                    return String.format("<a href=\"%s\">明细</a>", url1.getUrl());
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowNumber("销售总量", "Num_"));
                block2.slot1(blockStyle.getRowNumber("销售总额", "Amount_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowNumber("毛利", "Profit_"));
                // ProfitRate_ is printed as given with a percent sign appended, e.g. 12.5 becomes
                // "12.5%"; no multiplication by 100 happens here.
                block3.slot1(chunkStyle.getCustomRowString("毛利率", "ProfitRate_", () -> String.format("%s%%", dataOut.getDouble("ProfitRate_"))));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(blockStyle.getRowNumber("销售总成本", "CostAmount_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");

                new ItField(grid);
                new StringField(grid, "品牌", "Brand_", 4).setShortName("");
                new DoubleField(grid, "销售总量", "Num_", 4);
                new DoubleField(grid, "销售总额", "Amount_", 4);
                new DoubleField(grid, "销售总成本", "CostAmount_", 4);
                new DoubleField(grid, "毛利", "Profit_", 4);
                //毛利率
                AbstractField profitRateField = new DoubleField(grid, "毛利率", "", 4);
                //生成毛利率
                profitRateField.createText((record, html) -> {
                    html.print("%s%%", record.getDouble("ProfitRate_"));
                });
                //明细链接
                var opera = new OperaField(grid);
                opera.setWidth(5);
                opera.setField("opera");
                opera.setShortName("");
                opera.createText((record, html) -> {
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("TWebCountBrandBC.detail");
                    url1.putParam("brandCheck", record.getString("Brand_"));
                    html.print("<a href=\"%s\">明细</a>", url1.getUrl());
                });
                // The grid is registered under "grid", the same id set on it above.
                jspPage.add("grid", grid);
            }
            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("品牌销售统计");
            section1.addLine("备注：销售总量包含赠品");

            // The export link carries the service id and export key of this query, so the export
            // that export() queues is tied to the data shown here.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setSite("TWebCountBrandBC.export");
            url.setName("导出到文件");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            {
                // One-shot message: a "msg" value left in the buffer is shown once and then
                // blanked, so it does not reappear on the next load.
                var msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }

        return jspPage;
    }

    /**
     * Queues an Excel export under this form's name; the data source comes from the service and
     * exportKey parameters on the link built in execute.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export(TWebCountBrandBC.class.getSimpleName(), "TWebCountBrandBC.export");
    }

    /**
     * Shows the sales lines of one brand over the range buffered by execute, with an optional text
     * filter, expandable per-row details and totals.
     */
    public IPage detail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebCountBrandBC")) {
            // brandCheck is the parameter put on each row's detail link in execute.
            String brandCheck = jspPage.getValue(buff, "brandCheck");
            {
                String proirPage = buff.getString("proirPage");
                // When the stored URI is the summary form's path, the buffered "checkTest" value
                // is reset to empty.
                if ("/forms/TWebCountBrandBC".equals(proirPage)) {
                    buff.setValue("checkTest", "");
                }
            }

            header.setPageTitle(String.format("品牌【%s】销售明细", brandCheck));

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebCountBrandBC.detail");
            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // Reads the submitted filter text; getString below returns what the user typed in
            // SearchText_.
            search.readAll();

            String checkTest = fdSearchText.getString();
            String YMFrom = buff.getString("YMFrom");
            String YMTo = buff.getString("YMTo");
            // Either end being empty means execute has not stored a range for this user, so no
            // query is run.
            if ("".equals(YMFrom) || "".equals(YMTo)) {
                jspPage.setMessage("日期有误，请重新设置");
                return jspPage;
            }
            // Same widening as in execute: the first day of the start month to the last day of the
            // end month.
            String YearMonthBegin = new Datetime(YMFrom).toMonthBof().toString();
            String YearMonthEnd = new Datetime(YMTo).toMonthEof().toString();

            DataRow dataIn = new DataRow();
            dataIn.setValue("YearMonthBegin", YearMonthBegin);
            dataIn.setValue("YearMonthEnd", YearMonthEnd);
            dataIn.setValue("Brand_", brandCheck);
            dataIn.setValue("TB_", TBType.BC.name());
            dataIn.setValue("Currency_", jspPage.getValue(buff, "Currency_"));
            // The filter text goes to the service as CheckTest_ only when something was typed.
            if (checkTest != null && !"".equals(checkTest)) {
                dataIn.setValue("CheckTest_", checkTest);
            }

            // Brand, range and the TB_ value sent here match the summary query in execute, so the
            // detail rows should sum to that brand's summary row.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByCountBrandDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");

            var it = new ItField(grid);
            // Each column is kept in a variable so the phone layout below can place it on explicit
            // lines.
            var dateCol = new DateField(grid, "单据日期", "TBDate_");
            var partNameCol = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            var numCol = new DoubleField(grid, "数量", "Num_", 4);
            var amountCol = new DoubleField(grid, "销售金额", "Amount_", 4);
            var costCol = new DoubleField(grid, "销售成本", "CostAmount_", 4);
            var profitCol = new DoubleField(grid, "毛利", "Profit_", 4);
            //毛利率
            var profitRateCol = new DoubleField(grid, "毛利率", "", 4);
            //生成毛利率
            profitRateCol.createText((record, html) -> {
                html.print("%s%%", record.getDouble("ProfitRate_"));
            });

            //展开
            var expender = new ExpendField(grid, "更多", "expend", 3);
            expender.setShortName("");
            // recNo is the row number being drawn, so each "展开" link toggles its own row's hidden
            // section through displaySwitch.
            expender.createText((record, html) -> {
                html.print("<a href=\"javascript:displaySwitch('%d')\">展开</a>", record.dataSet().recNo());
            });
            //单号
            var noCol = new StringField(grid.getExpender(), "单号 ", "TBNo_");
            //客户
            var cusNameCol = new StringField(grid.getExpender(), "客户 ", "CusName_");
            var priceCol = new StringField(grid.getExpender(), "单价", "OriUP_");
            var costPriceCol = new StringField(grid.getExpender(), "成本价", "CostUP_");
            var spareNumCol = new StringField(grid.getExpender(), "赠品数量", "SpareNum_");
            var partCodeCol = new StringField(grid.getExpender(), "商品编号", "PartCode_");
            var discountCol = new StringField(grid.getExpender(), "折数", "Discount_");
            var unitCol = new StringField(grid.getExpender(), "商品单位", "Unit_");
            var modelCol = new StringField(grid.getExpender(), "商品型号", "ModelCode_");
            var isFreeCol = new BooleanField(grid.getExpender(), "是否赠品", "IsFree_");

            // Only phone clients get these explicit lines: one heading line, three two-column
            // tables, then five tables inside the expander.
            if (getClient().isPhone()) {
                //table
                grid.addLine().addItem(it, partNameCol, expender);

                grid.addLine().addItem(dateCol, numCol).setTable(true);
                grid.addLine().addItem(amountCol, costCol).setTable(true);
                grid.addLine().addItem(profitCol, profitRateCol).setTable(true);

                //expender
                grid.addLine().addItem(noCol, cusNameCol).setTable(true).setExpender(expender);
                grid.addLine().addItem(priceCol, costPriceCol).setTable(true).setExpender(expender);
                grid.addLine().addItem(partCodeCol, spareNumCol).setTable(true).setExpender(expender);
                grid.addLine().addItem(discountCol, unitCol).setTable(true).setExpender(expender);
                grid.addLine().addItem(modelCol, isFreeCol).setTable(true).setExpender(expender);
            }

            jspPage.add("grid", grid);

            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("品牌销售明细");
            section1.addLine("备注：数量包含赠品");

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");

            // Totals are summed over every row of dataOut for the four listed fields.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "CostAmount_", "Profit_").run();

            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));

            var amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName("金额").setValue(amount);
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));

            var profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName("毛利").setValue(profit);
            // The rate comes from the totals, not an average of row rates: profit 250 over amount
            // 1000 gives 25 before rounding; a zero amount skips the item to avoid dividing by
            // zero.
            if (amount != 0) {
                new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo(profit / amount * 100, -1));
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id goes to the base form's default dispatch.
        return super.callDefault(funcId);
    }

}
