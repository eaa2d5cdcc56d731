/*
 * Builds a daily sales analysis page for a date range that defaults to the current month. execute
 * builds a search form whose values are kept in a per-user memory buffer, reads the request, then
 * branches on the SelectType_ option. Options 2, 3 and 4 hand off to total_sales, total_brand and
 * total_tb, which call a trade statistics service and render its result. Any other value builds an
 * amount summary inline. Every rendering path uses blocks in a chunk for phone clients and a
 * DataGrid otherwise, all writing into the same UICustomPage.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "FrmARManage", name = "每日营业分析", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report2")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TSchTotalBC extends CustomForm {

    /**
     * Spring injects this. It is used only when the currency menu is available, to fill the
     * currency options and the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the search form, runs the statistics branch picked by SelectType_, then adds the help
     * line and the links to the other reports. A failed service call in the default branch returns
     * before the toolbar is added.
     */
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // Keyed by user code and form name, so this user's search values carry over between
        // requests. try-with-resources closes the buffer once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchTotalBC")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow row = new DataRow();

            // 默认查询本月
            row.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            // These month-start and month-end dates go into the row handed to the form below, so
            // values read later from the buffer or the request may replace them.
            row.setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            search.buffer(buff).dataRow(row).strict(false);

            // The display mode starts hidden, and non-phone clients switch it to selectable
            // display. It only affects the currency field added further down.
            int display = ViewDisplay.默认隐藏.ordinal();
            // The template id is suffixed "_pc" for non-phone clients, so each kind of client
            // keeps its own saved search layout.
            search.action("TSchTotalBC").templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd")
                            .patten("\\d{4}-\\d{2}-\\d{2}")));
            // Keys "1" to "4" match the switch below. Key "1", or any value without a case, falls
            // into the default amount summary.
            search.addBlock(formStyle.getString("选择条件", "SelectType_").toMap("1", "按金额统计")
                    .toMap("2", "按业务员统计")
                    .toMap("3", "按品牌统计")
                    .toMap("4", "按收款方式统计"));
            FormStringField fdCurrency = null;
            // The currency filter appears only when the FrmCurrencyRate menu is available.
            // loadToMap fills currencyMap with the options and returns the default value, which is
            // stored in the row. LinkedHashMap keeps the options in insertion order.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                Map<String, String> currencyMap = new LinkedHashMap<>();
                row.setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                fdCurrency = formStyle.getString("币别", "Currency_").toMap(currencyMap);
                search.addBlock(fdCurrency).display(display);
            }

            search.loadConfig(this);
            // This is true when the request carries the submit action. Options 2 to 4 use it,
            // together with pageno, to decide whether to query.
            boolean button = search.readAll(getRequest(), "submit");
            String pageno = getRequest().getParameter("pageno");
            final String dateFrom = search.dataRow().getString("TBDate_From");
            final String dateTo = search.dataRow().getString("TBDate_To");
            String currency = "";
            // With no currency field, currency stays an empty string but is still passed to every
            // service call.
            if (fdCurrency != null) {
                currency = search.dataRow().getString("Currency_");
            }
            // Options 2 to 4 query only when the submit flag or the pageno check passes. The
            // default branch always queries, so the page shows amount totals on first load.
            switch (search.dataRow().getInt("SelectType_")) {
                case 2:
                    if (button || !"".equals(pageno))
                        total_sales(jspPage, dateFrom, dateTo, currency);
                    break;
                case 3:
                    if (button || !"".equals(pageno))
                        total_brand(jspPage, dateFrom, dateTo, currency);
                    break;
                case 4:
                    if (button || !"".equals(pageno))
                        total_tb(jspPage, dateFrom, dateTo, currency);
                    break;
                default:
                    // 按金额统计：销售金额、退货金额、销售毛利
                    DataRow dataIn = new DataRow();
                    // Groups by Class1_, but only the head row of the result is read, as one set
                    // of totals for the whole range.
                    dataIn.setValue("GroupField_", "Class1_");
                    dataIn.setValue("TBDate_From", dateFrom);
                    dataIn.setValue("TBDate_To", dateTo);
                    dataIn.setValue("Currency_", currency);
                    ServiceSign svr = TradeServices.TAppSalesStatistics.GetTotal_Product.callLocal(this, dataIn);
                    // On failure the message is shown and the page returns at once, without the
                    // grid or the toolbar.
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    DataRow rcd = svr.dataOut().head();
                    DataSet dataOut = new DataSet();
                    // Turns the three head totals (TBCAmount, TAGAmount, SumProfit) into fixed
                    // Name/Value rows. One list of rows then serves both the phone layout and the
                    // grid.
                    dataOut.append().setValue("Name", "销售金额").setValue("Value", rcd.getDouble("TBCAmount"));
                    dataOut.append().setValue("Name", "退货金额").setValue("Value", rcd.getDouble("TAGAmount"));
                    dataOut.append().setValue("Name", "销售毛利").setValue("Value", rcd.getDouble("SumProfit"));
                    if (this.getClient().isPhone()) {
                        var chunk = new VuiChunk(jspPage.getContent());
                        chunk.dataSet(dataOut);
                        var style = chunk.defaultStyle();
                        SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();

                        var block1 = new VuiBlock2101(chunk);
                        block1.slot0(style.getIt());
                        block1.slot1(style.getRowString2("描述", "Name"));

                        var block2 = new VuiBlock1101(chunk);
                        // The amount text comes from a supplier that reads Value from the current
                        // record of dataOut, rather than from a plain field binding.
                        block2.slot0(style5.getCustomRowString("金额", "Value", () -> String.valueOf(dataOut.getDouble("Value", -2))));
                    } else {
                        DataGrid grid = new DataGrid(jspPage.getContent());
                        grid.setDataSet(dataOut);
                        grid.setId("grid");
                        new ItField(grid);
                        new StringField(grid, "描述", "Name", 4);
                        new DoubleField(grid, "金额", "Value", 4);
                        // Registered under the key "grid", the same key every other branch uses
                        // for its table.
                        jspPage.add("grid", grid);
                    }
                    break;
            }

            // 增加下一步操作菜单
            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine("每日营业分析");
            // Links to the retail statistics form (TSchTotalBE) and the purchase statistics form.
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setName("零售统计").setSite("TSchTotalBE");
            section.addUrl().setName("进货统计").setSite("TSchTotalAB");
            return jspPage;
        }
    }

    /**
     * Calls GetTotal_TB grouped by SalesCode_ and shows one row per salesperson with sales,
     * returns and profit. A failed call only sets the message, and rendering still goes on with
     * whatever dataOut holds.
     */
    public void total_sales(UICustomPage jspPage, String dateFrom, String dateTo, String currency) {
        ServiceSign svr = TradeServices.TAppSalesStatistics.GetTotal_TB.callLocal(this, DataRow.of(
                "GroupField_", "SalesCode_",
                "TBDate_From", dateFrom,
                "TBDate_To", dateTo,
                "Currency_", currency
        ));
        if (svr.isFail())
            jspPage.setMessage(svr.message());
        var dataOut = svr.dataOut();
        if (this.getClient().isPhone()) {
            var chunk = new VuiChunk(jspPage.getContent());
            chunk.dataSet(dataOut).strict(false);
            var blockStyle = chunk.defaultStyle();

            // On phones each record is a header block (row number and salesperson name) followed
            // by a three-slot block of amounts.
            var block1 = new VuiBlock2101(chunk);
            block1.slot0(blockStyle.getIt());
            block1.slot1(blockStyle.getRowString2("业务员", "Name_"));

            var block2 = new VuiBlock3201(chunk);
            block2.slot0(blockStyle.getNumber("销售金额", "BCAmount_"));
            block2.slot1(blockStyle.getNumber("退货金额", "AGAmount_"));
            block2.slot2(blockStyle.getNumber("销售毛利", "Profit_"));
        } else {
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            new ItField(grid);
            new StringField(grid, "业务员", "Name_", 4);
            new DoubleField(grid, "销售金额", "BCAmount_", 4);
            new DoubleField(grid, "退货金额", "AGAmount_", 4);
            new DoubleField(grid, "销售毛利", "Profit_", 4);
            jspPage.add("grid", grid);
        }
    }

    /**
     * Same flow as total_sales, but it calls GetTotal_Product grouped by Brand_ and uses a
     * different header block on phones. A failure likewise sets the message and still renders.
     */
    public void total_brand(UICustomPage jspPage, String dateFrom, String dateTo, String currency) {
        ServiceSign svr = TradeServices.TAppSalesStatistics.GetTotal_Product.callLocal(this,
                DataRow.of(
                        "GroupField_", "Brand_",
                        "TBDate_From", dateFrom,
                        "TBDate_To", dateTo,
                        "Currency_", currency
                ));
        if (svr.isFail())
            jspPage.setMessage(svr.message());
        if (this.getClient().isPhone()) {
            var chunk = new VuiChunk(jspPage.getContent());
            chunk.dataSet(svr.dataOut()).strict(false);
            var blockStyle = chunk.defaultStyle();

            var block1 = new VuiBlock310101(chunk);
            block1.slot0(blockStyle.getIt());
            block1.slot1(blockStyle.getRowString2("品牌", "Name_"));

            var block2 = new VuiBlock3201(chunk);
            block2.slot0(blockStyle.getNumber("销售金额", "BCAmount_"));
            block2.slot1(blockStyle.getNumber("退货金额", "AGAmount_"));
            block2.slot2(blockStyle.getNumber("销售毛利", "Profit_"));
        } else {
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(svr.dataOut());
            grid.setId("grid");
            new ItField(grid);
            new StringField(grid, "品牌", "Name_", 4);
            new DoubleField(grid, "销售金额", "BCAmount_", 4);
            new DoubleField(grid, "退货金额", "AGAmount_", 4);
            new DoubleField(grid, "销售毛利", "Profit_", 4);
            jspPage.add("grid", grid);
        }
    }

    /**
     * 按收款方式统计
     */
    public IPage total_tb(UICustomPage jspPage, String dateFrom, String dateTo, String currency) {
        // Groups GetTotal_TB by PayType_. The result is then cut down to known payment types
        // before display.
        DataRow dataIn = new DataRow();
        dataIn.setValue("GroupField_", "PayType_");
        dataIn.setValue("TBDate_From", dateFrom);
        dataIn.setValue("TBDate_To", dateTo);
        dataIn.setValue("Currency_", currency);
        ServiceSign svr = TradeServices.TAppSalesStatistics.GetTotal_TB.callLocal(this, dataIn);
        // Unlike the other two helpers, this one returns early on failure. execute ignores the
        // returned page, since it renders into jspPage either way.
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = new DataSet();
        DataSet ds = svr.dataOut();
        // Only pay type "0" (cash) and "1" (monthly settlement) produce a row, and null or other
        // codes are skipped. For example, records ("0", 100) and ("2", 50) give a single row, 现金收款
        // 100.
        while (ds.fetch()) {
            String payType = ds.getString("PayType_");
            if (payType != null) {
                String name = "";
                if ("0".equals(payType)) {
                    name = "现金收款";
                } else if ("1".equals(payType)) {
                    name = "月结收款";
                } else
                    continue;
                dataOut.append().setValue("Name", name).setValue("Value", ds.getDouble("Amount_"));
            }
        }

        if (this.getClient().isPhone()) {
            var chunk = new VuiChunk(jspPage.getContent());
            chunk.dataSet(dataOut).strict(false);
            var blockStyle = chunk.defaultStyle();
            var block1 = new VuiBlock2101(chunk);
            block1.slot0(blockStyle.getIt());
            block1.slot1(blockStyle.getRowString2("描述", "Name"));

            var block2 = new VuiBlock1101(chunk);
            block2.slot0(blockStyle.getNumber("金额", "Value"));
        } else {
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            new ItField(grid);
            new StringField(grid, "描述", "Name", 4);
            new DoubleField(grid, "金额", "Value", 4);
            jspPage.add("grid", grid);
        }
        return jspPage;
    }

    /**
     * Hands every function id to the default dispatch of CustomForm.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
