/*
 * Builds a member sales ranking report page and a per-member sales detail page, each with its own
 * Excel export entry point. execute reads the search criteria into a per-user memory buffer and
 * calls the local VIP sales total service. It takes the totals row the service appends at the end,
 * removes it, and renders the remaining rows in a grid, with a link on each row to detail. detail
 * depends on the date range that execute stores in the shared buffer keyed by this class's simple
 * name, and shows an error if that range is missing. It keeps its own ".detail" buffer for the
 * member code and filters, calls the detail service, and computes its own totals with SumRecord.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.pdm.ui.PartClassField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope makes Spring create a new instance for every bean lookup, so no state is kept
 * across page requests in this object.
 */
@Webform(module = "TRetail", name = "会员销售排名", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TSchVIPSalesTotal extends CustomForm {

    /**
     * Ranking page: search form, service call, result grid, summary toolbar and export link. Any
     * service failure returns the page with only the message shown.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("会员销售排名");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询条件支持手机号码查询");

        // This buffer is keyed by the user code and the class simple name. detail opens the same
        // key to read the date range and "msg", so changing this key breaks detail.
        // try-with-resources closes the buffer when the method returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TSchVIPSalesTotal.class.getSimpleName())) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // 表单默认字段设置
            VuiForm search = new VuiForm(jspPage.getContent());
            // Default criteria are the first through the last day of the current month, sorted by
            // sales amount. A user who submits nothing sees this month's ranking.
            DataRow dataIn = new DataRow();
            dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                    .setValue("TBDate_To", new Datetime().toMonthEof().getDate())
                    .setValue("Sort", "Amount");
            search.action("TSchVIPSalesTotal")
                    .buffer(buff).dataRow(dataIn).strict(false);

            // 创建搜索表单
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));

            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            // The empty key means no sort filter. The other keys name the column the service
            // orders by in descending order.
            search.addBlock(formStyle.getString("排序选择", "Sort").toMap("", "查询所有").toMap("Amount", "按销售金额倒序").toMap("BackAmount", "按退货金额倒序").toMap("Profit", "按毛利倒序").toMap("ProfitRate", "按毛利率倒序")).display(display);
            // 加载 config 中的默认字段
            search.loadConfig(this);
            // 装载数据
            search.readAll(getRequest(), "submit");
            // The resolved dates are written back to the buffer explicitly, because detail reads
            // TBDate_From and TBDate_To from this buffer and refuses to run if either is empty.
            search.buffer().setValue("TBDate_From", search.dataRow().getString("TBDate_From"));
            search.buffer().setValue("TBDate_To", search.dataRow().getString("TBDate_To"));

            // The whole form row, including SearchText_ and Sort, is passed as the service input.
            ServiceSign svr = TradeServices.TAppTranBE.Download_VipSalesTotal.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // All totals stay 0 when the service returns no rows, so the summary section still
            // renders.
            double num = 0, backNum = 0, amount = 0, backAmount = 0, costAmount = 0, profit = 0, profitRate = 0;
            if (!dataOut.eof()) {
                // 取出末行的合计数据后将其删除
                dataOut.last();
                num = dataOut.getDouble("Num_");
                backNum = dataOut.getDouble("BackNum_");
                amount = dataOut.getDouble("Amount_");
                backAmount = dataOut.getDouble("BackAmount_");
                costAmount = dataOut.getDouble("CostAmount_");
                profit = dataOut.getDouble("Profit_");
                profitRate = dataOut.getDouble("ProfitRate_");
                dataOut.delete();
            }
            // Rewinds the cursor, which last() and delete() left at the end, so the grid renders
            // from the first member.
            dataOut.first();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            // Shows the member using both the code and name columns.
            VipField col1 = new VipField(grid, "会员简称", "Code_", "Name_");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "可用积分", "EffectValues_", 4);
            DoubleField col3 = new DoubleField(grid, "销售数量", "Num_", 4);
            DoubleField col4 = new DoubleField(grid, "销售金额", "Amount_", 4);
            DoubleField col8 = new DoubleField(grid, "退货数量", "BackNum_", 4);
            DoubleField col9 = new DoubleField(grid, "退货金额", "BackAmount_", 4);
            DoubleField col5 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col6 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col7 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            // Prints the stored rate with a percent sign, e.g. 25.5 renders as "25.5%". The
            // service is expected to supply the rate already scaled to percent.
            col7.createText((record, html) -> html.print("%s%%", record.getDouble("ProfitRate_")));

            OperaField opera = new OperaField(grid);
            // Each row links to detail and passes the member's Code_ as "code", the key detail
            // reads from its own buffer.
            opera.createUrl((rs, url) -> {
                url.setSite("TSchVIPSalesTotal.detail");
                url.putParam("code", rs.getString("Code_"));
            }).setShortName("");

            // Only phones get the stacked multi-line layout and the explicit no-data placeholder.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            // Summary figures come from the removed totals row. The margin rate is taken as
            // supplied, whereas detail recomputes it from its sums.
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据汇总");
            new StrongItem(section2).setName("销售数量").setValue(num);
            new StrongItem(section2).setName("销售金额").setValue(amount);
            new StrongItem(section2).setName("退货数量").setValue(backNum);
            new StrongItem(section2).setName("退货金额").setValue(backAmount);
            new StrongItem(section2).setName("总成本").setValue(costAmount);
            new StrongItem(section2).setName("总毛利").setValue(profit);
            new StrongItem(section2).setName("毛利率").setValue(profitRate);

            // The export link carries the service id and export key of this query so the export
            // can reproduce it.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName("导出文件");
            url.setSite("TSchVIPSalesTotal.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // A one-shot message stored under "msg" is shown once and then cleared from the
            // buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under this class's simple name for the "TSchVIPSalesTotal.export"
     * site.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export(TSchVIPSalesTotal.class.getSimpleName(), "TSchVIPSalesTotal.export");
    }

    /**
     * Detail page for one member, over the date range of the last ranking query, with optional
     * brand and product class filters.
     */
    public IPage detail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TSchVIPSalesTotal.class.getSimpleName(), "会员销售排名");
        header.setPageTitle("会员销售明细");
        UIToolbar toolbar = jspPage.getToolBar(this);

        // The outer buffer is the one execute writes to, and is read here for dates and "msg". The
        // inner ".detail" buffer holds this page's own member code and filter values.
        try (MemoryBuffer buff_execute = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TSchVIPSalesTotal.class.getSimpleName())) {
            try (MemoryBuffer buff_view = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TSchVIPSalesTotal.class.getSimpleName() + ".detail")) {
                jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

                String dateFrom = jspPage.getValue(buff_execute, "TBDate_From");
                String dateTo = jspPage.getValue(buff_execute, "TBDate_To");
                // Empty dates mean execute has not stored a range for this user, for example when
                // detail is opened directly, so the query cannot be built.
                if ("".equals(dateFrom) || "".equals(dateTo)) {
                    jspPage.setMessage("缓存出错，请您返回重新查询！");
                    return jspPage;
                }

                // Arriving from any page other than detail itself, such as the ranking link,
                // clears every stored detail field. Filters from a previously viewed member then
                // do not carry over. A resubmit from detail, or a missing referer, keeps them.
                String refer = getRequest().getHeader("referer");
                if (refer != null && refer.indexOf("TSchVIPSalesTotal.detail") == -1) {
                    for (String key : buff_view.getRecord().fields().names()) {
                        buff_view.setValue(key, null);
                    }
                }

                // The member code is required. After the reset above it must come in with the
                // current request.
                String code = jspPage.getValue(buff_view, "code");
                if ("".equals(code)) {
                    jspPage.setMessage("会员卡号不允许为空，请您确认会员是否存在！");
                    return jspPage;
                }

                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action(TSchVIPSalesTotal.class.getSimpleName() + ".detail").buffer(buff_view).dataRow(dataIn).strict(false);
                // 创建搜索表单
                search.templateId(this.getClass().getSimpleName() + "_detail_search");


                SsrFormStyleDefault formStyle = search.defaultStyle();
                // The brand is chosen through the brand dialog inside a custom search button
                // block.
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog())));
                // The class field is read-only and filled by the product class dialog as a "->"
                // separated path.
                search.addBlock(formStyle.getString("商品类别", "PartClass_").placeholder("请点击选择大类").dialog("showProductClassDialog").readonly(true));

                // 加载 config 中的默认字段
                search.loadConfig(this);
                // 装载数据
                search.readAll(getRequest(), "submit");

                // Passes the buffered dates through Datetime so the service receives them in
                // Datetime's string form.
                String TBDate_From = new Datetime(dateFrom).toString();
                String TBDate_To = new Datetime(dateTo).toString();
                DataRow headIn = new DataRow();
                // Filter values are copied first, and then the dates and member code are set, so
                // these always override anything of the same name in the form row.
                headIn.copyValues(search.dataRow());
                headIn.setValue("TBDate_From", TBDate_From);
                headIn.setValue("TBDate_To", TBDate_To);
                headIn.setValue("Code_", code);
                // Splits the class path into up to three levels. "A->B->C" sets Class1_ to A,
                // Class2_ to B and Class3_ to C, and "A" sets only Class1_. An empty field splits
                // to one empty string, so Class1_ is set to "".
                String[] partClass = search.dataRow().getString("PartClass_").split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }

                // Failure returns the page with the service message and no grid.
                ServiceSign svr = TradeServices.TAppTranBE.Download_VipSalesTotalDetail.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "商品品牌", "Brand_", 12);
                PartClassField col2 = new PartClassField(grid, "商品类别", "Class1_", 12);
                DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
                col3.setShortName("");
                DoubleField col4 = new DoubleField(grid, "数量", "Num_", 4);
                DoubleField col5 = new DoubleField(grid, "金额", "Amount_", 4);
                DoubleField col6 = new DoubleField(grid, "成本", "CostAmount_", 4);
                DoubleField col7 = new DoubleField(grid, "毛利", "Profit_", 4);
                DoubleField col8 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
                // Appends a percent sign to the stored rate, as in the ranking grid.
                col8.createText((rs, html) -> html.print("%s%%", rs.getDouble("ProfitRate_")));
                if (getClient().isPhone()) {
                    if (dataOut.eof()) {
                        new UINoData(jspPage.getContent());
                    }
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col1, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }

                UISheetHelp section1 = new UISheetHelp(toolbar);
                // The member's name is taken from the head of the returned dataset.
                section1.addLine("会员信息：%s-%s", code, dataOut.head().getString("VipName_"));

                // Totals are summed over all returned detail rows for the four numeric columns.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "Amount_", "CostAmount_", "Profit_");
                sum.run();
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据汇总");
                new StrongItem(section2).setName("总数量").setValue(sum.getDouble("Num_"));
                double amount = sum.getDouble("Amount_");
                new StrongItem(section2).setName("总金额").setValue(amount);
                new StrongItem(section2).setName("总成本").setValue(sum.getDouble("CostAmount_"));
                double profit = sum.getDouble("Profit_");
                new StrongItem(section2).setName("总毛利").setValue(profit);
                // The margin rate is derived from the sums and omitted when the total amount is 0,
                // to avoid a division by zero. For example, a profit of 30 on an amount of 120
                // gives 25.
                if (amount != 0) {
                    new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo(profit / amount * 100, -1));
                }

                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url = section3.addUrl();
                url.setName("导出文件");
                url.setSite("TSchVIPSalesTotal.detailExport");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());

                // The one-shot message is read from the execute buffer, not the detail buffer, and
                // cleared after it is shown.
                String msg = jspPage.getValue(buff_execute, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff_execute.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Queues an Excel export using the detail buffer name, the class simple name and the detail
     * site.
     */
    public IPage detailExport() throws WorkingException {
        return new ExportExcelQueue(this).export(
                TSchVIPSalesTotal.class.getSimpleName() + ".detail", TSchVIPSalesTotal.class.getSimpleName(), "TSchVIPSalesTotal.detail"
        );
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
