/*
 * Builds a customer yearly sales report page that shows each customer's sales and return amounts
 * per month for the year chosen in the search form. execute reads the search criteria and calls
 * the local year-sale search service, then lays the result out as stacked blocks on phones or as a
 * two-line grid on desktops. It also sums every month across all rows into a summary panel and
 * adds an Excel export link. compute queues an asynchronous statistics task and leaves a notice in
 * the per-user buffer, and execute shows that notice once and then clears it. Both methods must
 * therefore open the buffer under the same key.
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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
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
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@LastModified(name = "王小明", date = "2023-11-03")
@Webform(module = "TOrd", name = "客户年报统计", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmCusYearSale extends CustomForm {

    /**
     * Builds the whole report in one pass: help text and the compute button, then the search form,
     * then the service call. After that it renders the rows, the summary totals, the export link
     * and any pending notice. If the service call fails, only the message is shown and no rows,
     * totals or export link are built.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询客户每月的销售金额与退货金额");
        section.addLine("若查询年份无数据，请先点击下方按钮，进行统计");

        UIFooter footer = jspPage.getFooter();
        // The button targets the form's compute method, which fills in the missing statistics that
        // the second help line tells users to generate.
        footer.addButton("统计", "FrmCusYearSale.compute");

        // The buffer is keyed by the user code and the form name; compute opens the same key to
        // read the searched year and to store its notice.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusYearSale")) {
            // On the client, any cell whose text parses to exactly zero is blanked, so "0.00"
            // shows as empty. Text that does not parse as a number, such as an empty cell, gives
            // NaN and is left unchanged.
            jspPage.addScriptFunction(html -> {
                html.println("function page_main() {");
                html.println("    $(\"td\").each(function () {");
                html.println("        if (parseFloat($(this).text()) == 0)");
                html.println("            $(this).text('');");
                html.println("    });");
                html.println("}");
            });
            // The cell blanking runs once after the page loads.
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                html.println("clearNearHidden();");
            });

            // 搜索栏
            DataRow dataRow = new DataRow();
            // The year defaults to the current year as four digits; values from the request or the
            // buffer can replace it.
            dataRow.setValue("Year_", new Datetime().format("yyyy"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            // The optional search fields are hidden by default on phones and shown as selectable
            // on desktops. The year block gets no display setting, so it stays visible on both.
            int display = 0;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                // Phones and desktops use different template ids, so each device type keeps its
                // own search layout.
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.action("FrmCusYearSale");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("查询年份", "Year_")));
            search.addBlock(style.getCodeName("搜索客户", "ObjCode_", DialogConfig.showCusDialog())).display(display);
            search.addBlock(style.getCodeName("业务人员", "SalesCode_", DialogConfig.showUserDialog())).display(display);
            search.addBlock(style.getString("地区搜索", "searchArea").dialog("showAreaDialog").readonly(true)).display(display);
            search.addBlock(style.getString("客户类别", "CusType_").dialog("showCusTypeDialog")).display(display);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            DataRow headIn = new DataRow();
            // Working on a copy lets the split area fields be added for the service without
            // writing them into the form's own row.
            headIn.copyValues(search.dataRow());
            // 分解地区搜索字段
            if (!Utils.isEmpty(search.dataRow().getString("searchArea"))) {
                // The area text is split on slashes: "East/Zhejiang/Hangzhou" sets Area1_ to
                // Area3_, "East/Zhejiang" sets only the first two, and "East" sets only Area1_.
                // Any parts after the third are ignored.
                String[] area = search.dataRow().getString("searchArea").split("/");
                if (area.length > 2) {
                    headIn.setValue("Area1_", area[0]);
                    headIn.setValue("Area2_", area[1]);
                    headIn.setValue("Area3_", area[2]);
                } else if (area.length > 1) {
                    headIn.setValue("Area1_", area[0]);
                    headIn.setValue("Area2_", area[1]);
                } else {
                    headIn.setValue("Area1_", area[0]);
                }
            }
            // The search runs in-process with the criteria plus the split area fields; dataOut
            // then holds one row per customer with the OutNumN_ and BackNumN_ amounts.
            ServiceSign svr = TradeServices.SvrCusYearSale.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                // The first block shows the row number and the customer short name. The name links
                // to the CusInfo page with the customer code, and both the URL and the name are
                // escaped before going into the markup.
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The lambda reads whatever record dataOut is on at the moment it is called, not
                // the record that was current when the block was built.
                block1.slot1(chunkStyle2.getCustomRowString("客户简称", "ObjName_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("ObjCode_"));
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", escapeHtml(url.getUrl()),
                            escapeHtml(dataOut.getString("ObjName_")));
                }));

                // Months are grouped by quarter, with a row of three sales amounts followed by a
                // row of the same three months' returns; four such pairs cover all twelve months.
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle2.getCustomString("1月销售", "OutNum1_", () -> "" + dataOut.getDouble("OutNum1_", -2)));
                block11.slot1(chunkStyle2.getCustomString("2月销售", "OutNum2_", () -> "" + dataOut.getDouble("OutNum2_", -2)));
                block11.slot2(chunkStyle2.getCustomString("3月销售", "OutNum3_", () -> "" + dataOut.getDouble("OutNum3_", -2)));
                VuiBlock3201 block111 = new VuiBlock3201(chunk);
                block111.slot0(chunkStyle2.getCustomString("1月退货", "BackNum1_", () -> "" + dataOut.getDouble("BackNum1_", -2)));
                block111.slot1(chunkStyle2.getCustomString("2月退货", "BackNum2_", () -> "" + dataOut.getDouble("BackNum2_", -2)));
                block111.slot2(chunkStyle2.getCustomString("3月退货", "BackNum3_", () -> "" + dataOut.getDouble("BackNum3_", -2)));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle2.getCustomString("4月销售", "OutNum4_", () -> "" + dataOut.getDouble("OutNum4_", -2)));
                block2.slot1(chunkStyle2.getCustomString("5月销售", "OutNum5_", () -> "" + dataOut.getDouble("OutNum5_", -2)));
                block2.slot2(chunkStyle2.getCustomString("6月销售", "OutNum6_", () -> "" + dataOut.getDouble("OutNum6_", -2)));
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle2.getCustomString("4月退货", "BackNum4_", () -> "" + dataOut.getDouble("BackNum4_", -2)));
                block21.slot1(chunkStyle2.getCustomString("5月退货", "BackNum5_", () -> "" + dataOut.getDouble("BackNum5_", -2)));
                block21.slot2(chunkStyle2.getCustomString("6月退货", "BackNum6_", () -> "" + dataOut.getDouble("BackNum6_", -2)));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle2.getCustomString("7月销售", "OutNum7_", () -> "" + dataOut.getDouble("OutNum7_", -2)));
                block3.slot1(chunkStyle2.getCustomString("8月销售", "OutNum8_", () -> "" + dataOut.getDouble("OutNum8_", -2)));
                block3.slot2(chunkStyle2.getCustomString("9月销售", "OutNum9_", () -> "" + dataOut.getDouble("OutNum9_", -2)));
                VuiBlock3201 block31 = new VuiBlock3201(chunk);
                block31.slot0(chunkStyle2.getCustomString("7月退货", "BackNum7_", () -> "" + dataOut.getDouble("BackNum7_", -2)));
                block31.slot1(chunkStyle2.getCustomString("8月退货", "BackNum8_", () -> "" + dataOut.getDouble("BackNum8_", -2)));
                block31.slot2(chunkStyle2.getCustomString("9月退货", "BackNum9_", () -> "" + dataOut.getDouble("BackNum9_", -2)));

                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle2.getCustomString("10月销售", "OutNum10_", () -> "" + dataOut.getDouble("OutNum10_", -2)));
                block4.slot1(chunkStyle2.getCustomString("11月销售", "OutNum11_", () -> "" + dataOut.getDouble("OutNum11_", -2)));
                block4.slot2(chunkStyle2.getCustomString("12月销售", "OutNum12_", () -> "" + dataOut.getDouble("OutNum12_", -2)));
                VuiBlock3201 block41 = new VuiBlock3201(chunk);
                block41.slot0(chunkStyle2.getCustomString("10月退货", "BackNum10_", () -> "" + dataOut.getDouble("BackNum10_", -2)));
                block41.slot1(chunkStyle2.getCustomString("11月退货", "BackNum11_", () -> "" + dataOut.getDouble("BackNum11_", -2)));
                block41.slot2(chunkStyle2.getCustomString("12月退货", "BackNum12_", () -> "" + dataOut.getDouble("BackNum12_", -2)));

                // The last block pairs the yearly sales total with the yearly returns total.
                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(chunkStyle2.getCustomString("总销售", "TotalOutNum_", () -> "" + dataOut.getDouble("TotalOutNum_", -2)));
                block5.slot1(chunkStyle2.getCustomString("总退货", "TotalBackNum_", () -> "" + dataOut.getDouble("TotalBackNum_", -2)));
                block5.ratio(1, 2);
            } else {
                // On desktops each record takes two grid lines: the first holds sales, and the
                // line added below holds returns.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new CusField(grid, "客户简称", "ObjCode_", "ObjName_");
                // The type column is bound to no field and always prints the fixed sales label.
                DoubleField col2 = new DoubleField(grid, "类型", "", 4);
                col2.setAlign("center").createText((record, html) -> html.print("销售"));
                new DoubleField(grid, "1月", "OutNum1_", 4);
                new DoubleField(grid, "2月", "OutNum2_", 4);
                new DoubleField(grid, "3月", "OutNum3_", 4);
                new DoubleField(grid, "4月", "OutNum4_", 4);
                new DoubleField(grid, "5月", "OutNum5_", 4);
                new DoubleField(grid, "6月", "OutNum6_", 4);
                new DoubleField(grid, "7月", "OutNum7_", 4);
                new DoubleField(grid, "8月", "OutNum8_", 4);
                new DoubleField(grid, "9月", "OutNum9_", 4);
                new DoubleField(grid, "10月", "OutNum10_", 4);
                new DoubleField(grid, "11月", "OutNum11_", 4);
                new DoubleField(grid, "12月", "OutNum12_", 4);
                new DoubleField(grid, "总金额", "TotalOutNum_", 4);
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                // Only the first two area levels are shown, for example "East/Zhejiang"; Area3_ is
                // not displayed.
                new StringField(line1, "", "blank").createText((record, html) -> html.print(String.format("%s/%s", escapeHtml(record.getString("Area1_")), escapeHtml(record.getString("Area2_")))));
                new StringField(line1, "", "blank").createText((record, html) -> html.print("退货")).setAlign("center");
                new DoubleField(line1, "", "BackNum1_", 4);
                new DoubleField(line1, "", "BackNum2_", 4);
                new DoubleField(line1, "", "BackNum3_", 4);
                new DoubleField(line1, "", "BackNum4_", 4);
                new DoubleField(line1, "", "BackNum5_", 4);
                new DoubleField(line1, "", "BackNum6_", 4);
                new DoubleField(line1, "", "BackNum7_", 4);
                new DoubleField(line1, "", "BackNum8_", 4);
                new DoubleField(line1, "", "BackNum9_", 4);
                new DoubleField(line1, "", "BackNum10_", 4);
                new DoubleField(line1, "", "BackNum11_", 4);
                new DoubleField(line1, "", "BackNum12_", 4);
                new DoubleField(line1, "", "TotalBackNum_", 4);
            }

            // 数据汇总
            Map<String, Double> map = new LinkedHashMap<>();
            // Rewinds dataOut before the loop so that the totals start from the first row.
            dataOut.first();
            while (dataOut.fetch()) {
                // Each month's sales and returns are added across all customers. For example,
                // OutNum3_ values of 100 and 50 on two rows give a "3月销售" total of 150.
                for (int i = 1; i <= 12; i++) {
                    // The first row seeds each key and later rows add to it. Because the map is a
                    // LinkedHashMap, keys keep the order 1月销售, 1月退货 … 12月退货, then the two yearly
                    // totals.
                    if (map.containsKey(i + "月销售")) {
                        map.put(i + "月销售", map.get(i + "月销售") + dataOut.getDouble(String.format("OutNum%d_", i)));
                    } else {
                        map.put(i + "月销售", dataOut.getDouble(String.format("OutNum%d_", i)));
                    }
                    if (map.containsKey(i + "月退货")) {
                        map.put(i + "月退货", map.get(i + "月退货") + dataOut.getDouble(String.format("BackNum%d_", i)));
                    } else {
                        map.put(i + "月退货", dataOut.getDouble(String.format("BackNum%d_", i)));
                    }
                }
                if (map.containsKey("总销售")) {
                    map.put("总销售", map.get("总销售") + dataOut.getDouble("TotalOutNum_"));
                } else {
                    map.put("总销售", dataOut.getDouble("TotalOutNum_"));
                }
                if (map.containsKey("总退货")) {
                    map.put("总退货", map.get("总退货") + dataOut.getDouble("TotalBackNum_"));
                } else {
                    map.put("总退货", dataOut.getDouble("TotalBackNum_"));
                }
            }

            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("数据汇总");
            // Each total becomes one labeled item in insertion order. If dataOut has no rows the
            // map stays empty, and the panel shows only its caption.
            map.forEach((k, v) -> new StrongItem(section3).setName(k).setValue(v));

            // The export link carries the search service id and its export key as parameters for
            // the export action.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setName("导出到Excel")
                    .setSite("FrmCusYearSale.export")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // The notice comes from compute. Writing an empty string back after showing it keeps
            // it from appearing again on refresh.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 统计
    public IPage compute() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusYearSale")) {
            // The year is the one the search form last stored in the shared buffer. If nothing was
            // searched yet it is empty, so the current year is used and written back, and the
            // report page opens on the same year that was computed.
            String year = buff.getString("Year_");
            if ("".equals(year)) {
                year = new Datetime().format("yyyy");
                buff.setValue("Year_", year);
            }
            // The statistics work is handed to an asynchronous service with the year and a Field_
            // value in its head, and the subject names the year. This method does not wait for the
            // task to finish.
            AsyncService svr = new AsyncService(this);
            svr.setSign(TradeServices.SvrTaskYearSale.execute);
            svr.dataIn().head().setValue("Year_", year);
            svr.dataIn().head().setValue("Field_", "CusCode_");
            svr.setSubject(String.format("统计%s年每月客户销售及退货金额", year));
            svr.exec();

            // The notice is parked in the buffer and the redirect reloads the report page, where
            // execute displays it once.
            buff.setValue("msg", "您的统计申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！");
            return new RedirectPage(this, "FrmCusYearSale");
        }
    }

    // excel导出
    public IPage export() throws WorkingException {
        // The export is queued through ExportExcelQueue using this form's name and the export
        // action's name.
        return new ExportExcelQueue(this).export("FrmCusYearSale", "FrmCusYearSale.export");
    }

    public String _call(String funcId) throws Exception {
        // Calls are passed to the base class default dispatch using the given function id.
        return super.callDefault(funcId);
    }

    /**
     * Escapes the five HTML-special characters before text is put into markup or an href
     * attribute. For example, a&<b becomes a&amp;&lt;b. A null input returns null rather than an
     * empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        // The builder starts at the input length and grows when characters expand into entities,
        // for example one '&' becoming five characters.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

}
