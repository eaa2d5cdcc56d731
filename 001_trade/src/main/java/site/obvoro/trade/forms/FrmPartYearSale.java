/*
 * Builds a report of each product's monthly sales and return quantities for one year, and lets the
 * user queue the job that computes that year's figures. execute reads the search criteria through
 * a form bound to a per-user memory buffer and calls the trade search service. It then lays out
 * two grid rows per product (sales above, returns below), sums every column into a summary panel
 * and offers an Excel export tied to that service call. compute opens the same buffer, takes its
 * year, submits the statistics task asynchronously, leaves a notice under "msg" and redirects back
 * to execute, which shows the notice once and clears it.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 商品每月销售及退货数量统计表
 */
@LastModified(name = "王五", date = "2023-11-01")
@Webform(module = "TOrd", name = "销售年报统计", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmPartYearSale extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询商品每月的销售数量与退货数量");
        section.addLine("若查询年份无数据，请先点击下方按钮，进行统计");

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        footer.addButton("统计", "FrmPartYearSale.compute");

        // The buffer key is the user code plus this form's name, so execute and compute see the
        // same stored values; try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartYearSale")) {
            // Client-side pass that blanks every table cell whose text parses to numeric zero, so
            // months with no movement show empty; text that does not parse gives NaN, which never
            // equals 0, so that text is kept.
            jspPage.addScriptFunction(html -> {
                html.println("function page_main() {");
                html.println("    $(\"td\").each(function () {");
                html.println("        if (parseFloat($(this).text()) == 0)");
                html.println("            $(this).text('');");
                html.println("    });");
                html.println("}");
            });
            // Runs page_main on load so the blanking applies to the rendered grid.
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                html.println("clearNearHidden();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmPartYearSale").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            // On phones the class, spec and warehouse blocks start hidden; on PC they are
            // selectable. A separate template id is used per device, so each keeps its own layout
            // settings.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("maxRecord"));
            // Defaults (500 records, the current year below) are set before readAll, which is
            // where submitted or stored values are read in.
            search.dataRow().setValue("maxRecord", 500);
            search.addBlock(style.getString("查询年份", "Year_"));
            search.dataRow().setValue("Year_", new Datetime().format("yyyy"));
            // Read-only: the value is filled from the category dialog as a "->"-joined path, which
            // is split below.
            search.addBlock(style.getString("商品类别", "partClass").dialog(DialogConfig.showProductClassDialog()).placeholder("请点击选择商品类别").readonly(true))
                    .display(display);
            search.addBlock(style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()).placeholder("请点击获取品牌").readonly(true));
            search.addBlock(style.getString("品名搜索", "Desc_"));
            search.addBlock(style.getString("规格搜索", "Spec_")).display(display);
            search.addBlock(style.getString("仓别查询", "CWCode_").dialog(DialogConfig.showPartStockDialog()).placeholder("点击选择获取仓别").readonly(true))
                    .display(display);
            // Runs only after all blocks are added, so the configuration can act on each of them.
            search.loadConfig(this);

            search.readAll(getRequest(), "submit");

            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Splits the category path into up to three levels, for example "A->B" sets Class1_=A
            // and Class2_=B and leaves Class3_ unset; an empty value splits into one empty
            // element, so Class1_ is set to empty.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);

            // On failure the page returns with only the error, which also skips the "msg" display
            // below, so a pending notice from compute stays in the buffer until a later successful
            // load.
            ServiceSign svr = TradeServices.SvrPartYearSale.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);

            // Name-and-spec column keyed by ObjCode_; its short name is cleared.
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "ObjCode_");
            col1.setShortName("");

            // Bound to no data field; it always prints "销售" to label the first row of each record
            // as sales.
            DoubleField col2 = new DoubleField(grid, "类型", "", 4);
            col2.setAlign("center").createText((item, html) -> {
                html.print("销售");
            });
            // Twelve monthly sales columns OutNum1_ to OutNum12_, then the yearly total, all with
            // 4 decimals.
            DoubleField col3 = new DoubleField(grid, "1月", "OutNum1_", 4);
            col3.setShortName("1月销售");
            DoubleField col4 = new DoubleField(grid, "2月", "OutNum2_", 4);
            col4.setShortName("2月销售");
            DoubleField col5 = new DoubleField(grid, "3月", "OutNum3_", 4);
            col5.setShortName("3月销售");
            DoubleField col6 = new DoubleField(grid, "4月", "OutNum4_", 4);
            col6.setShortName("4月销售");
            DoubleField col7 = new DoubleField(grid, "5月", "OutNum5_", 4);
            col7.setShortName("5月销售");
            DoubleField col8 = new DoubleField(grid, "6月", "OutNum6_", 4);
            col8.setShortName("6月销售");
            DoubleField col9 = new DoubleField(grid, "7月", "OutNum7_", 4);
            col9.setShortName("7月销售");
            DoubleField col10 = new DoubleField(grid, "8月", "OutNum8_", 4);
            col10.setShortName("8月销售");
            DoubleField col11 = new DoubleField(grid, "9月", "OutNum9_", 4);
            col11.setShortName("9月销售");
            DoubleField col12 = new DoubleField(grid, "10月", "OutNum10_", 4);
            col12.setShortName("10月销售");
            DoubleField col13 = new DoubleField(grid, "11月", "OutNum11_", 4);
            col13.setShortName("11月销售");
            DoubleField col14 = new DoubleField(grid, "12月", "OutNum12_", 4);
            col14.setShortName("12月销售");
            DoubleField col15 = new DoubleField(grid, "总数量", "TotalOutNum_", 4);
            col15.setShortName("总销售");

            // Second row of each record. Its cells line up with the first row by position: a blank
            // under the index column, then stock and unit under the name column, then "退货" under
            // the type column, then BackNum1_ to BackNum12_ and the total return.
            AbstractGridLine line1 = grid.getLine(1);

            new StringField(line1, "", "blank");
            new StringField(line1, "", "blank").createText((item, html) -> {
                // Stock is formatted with "#.####", so 12.5 prints as "12.5" rather than with
                // trailing zeros.
                html.print(String.format("库存：%s；单位：%s", Utils.formatFloat("#.####", item.getDouble("Stock_")), item.getString("Unit_")));
            });
            new StringField(line1, "", "blank").createText((item, html) -> {
                html.print("退货");
            }).setAlign("center");
            DoubleField col16 = new DoubleField(line1, "", "BackNum1_", 4);
            col16.setShortName("1月退货");
            DoubleField col17 = new DoubleField(line1, "", "BackNum2_", 4);
            col17.setShortName("2月退货");
            DoubleField col18 = new DoubleField(line1, "", "BackNum3_", 4);
            col18.setShortName("3月退货");
            DoubleField col19 = new DoubleField(line1, "", "BackNum4_", 4);
            col19.setShortName("4月退货");
            DoubleField col20 = new DoubleField(line1, "", "BackNum5_", 4);
            col20.setShortName("5月退货");
            DoubleField col21 = new DoubleField(line1, "", "BackNum6_", 4);
            col21.setShortName("6月退货");
            DoubleField col22 = new DoubleField(line1, "", "BackNum7_", 4);
            col22.setShortName("7月退货");
            DoubleField col23 = new DoubleField(line1, "", "BackNum8_", 4);
            col23.setShortName("8月退货");
            DoubleField col24 = new DoubleField(line1, "", "BackNum9_", 4);
            col24.setShortName("9月退货");
            DoubleField col25 = new DoubleField(line1, "", "BackNum10_", 4);
            col25.setShortName("10月退货");
            DoubleField col26 = new DoubleField(line1, "", "BackNum11_", 4);
            col26.setShortName("11月退货");
            DoubleField col27 = new DoubleField(line1, "", "BackNum12_", 4);
            col27.setShortName("12月退货");
            DoubleField col28 = new DoubleField(line1, "", "TotalBackNum_", 4);
            col28.setShortName("总退货");

            // Phone layout regroups the fields into lines of three months, each sales line
            // followed by the returns line for the same months, with both totals last.
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[] { it, col1 });
                grid.addLine().addItem(new AbstractField[] { col3, col4, col5 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col16, col17, col18 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col6, col7, col8 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col19, col20, col21 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col9, col10, col11 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col22, col23, col24 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col12, col13, col14 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col25, col26, col27 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col15, col28 }).setTable(true);
            }

            // 数据汇总
            Map<String, Double> map = new LinkedHashMap<>();
            dataOut.first();
            while (dataOut.fetch()) {
                // Each month's sales and returns are added to running sums, for example OutNum1_
                // of 3 and 5 across two records gives 1月销售 = 8.
                for (int i = 1; i <= 12; i++) {
                    // 销售
                    if (map.containsKey(i + "月销售"))
                        map.put(i + "月销售", map.get(i + "月销售") + dataOut.getDouble(String.format("OutNum%d_", i)));
                    else
                        map.put(i + "月销售", dataOut.getDouble(String.format("OutNum%d_", i)));

                    // 退货
                    if (map.containsKey(i + "月退货"))
                        map.put(i + "月退货", map.get(i + "月退货") + dataOut.getDouble(String.format("BackNum%d_", i)));
                    else
                        map.put(i + "月退货", dataOut.getDouble(String.format("BackNum%d_", i)));
                }

                // Yearly totals are summed from the service's total fields rather than from the
                // monthly sums.
                if (map.containsKey("总销售"))
                    map.put("总销售", map.get("总销售") + dataOut.getDouble("TotalOutNum_"));
                else
                    map.put("总销售", dataOut.getDouble("TotalOutNum_"));

                if (map.containsKey("总退货"))
                    map.put("总退货", map.get("总退货") + dataOut.getDouble("TotalBackNum_"));
                else
                    map.put("总退货", dataOut.getDouble("TotalBackNum_"));
            }

            // Summary panel in the toolbar, one bold item per map entry.
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("数据汇总");
            map.forEach((key, value) -> {
                new StrongItem(section3).setName(key).setValue(value);
            });

            // The export link carries this search's service id and export key, so the export
            // request refers to this particular service call.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setName("导出到Excel").setSite("FrmPartYearSale.export")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // Shows the notice left by compute once, then empties it so a later visit does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Hands export to the Excel export queue, passing this form's name and the export route.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmPartYearSale", "FrmPartYearSale.export");
    }

    /**
     * Builds no page; it works only through the shared buffer and ends with a redirect to execute.
     */
    public IPage compute() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartYearSale")) {
            String year = buff.getString("Year_");
            // If no year is stored yet, the current year is used and written back, so the next
            // execute shows the year that was actually computed.
            if ("".equals(year)) {
                year = new Datetime().format("yyyy");
                buff.setValue("Year_", year);
            }

            // The task runs asynchronously under the given subject, with Year_ and Field_ =
            // PartCode_ in its head; the user is told the result will come later as a message.
            AsyncService svr = new AsyncService(this);
            svr.setSign(TradeServices.SvrTaskYearSale.execute);
            svr.dataIn().head().setValue("Year_", year);
            svr.dataIn().head().setValue("Field_", "PartCode_");
            svr.setSubject(String.format("统计%s年每月商品销售及退货数量", year));
            svr.exec();

            // Stored rather than shown here, because the redirect below renders a fresh page and
            // execute picks the notice up from the buffer.
            buff.setValue("msg", "您的统计申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！");

            return new RedirectPage(this, "FrmPartYearSale");
        }
    }

    /**
     * Dispatches a function code through the base class's default call handling.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
