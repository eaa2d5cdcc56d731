/*
 * Serves a yearly sales-forecast screen where the signed-in user keeps, per product, a planned
 * quantity for each month of a chosen year, shown beside this year's shipped quantities and last
 * year's monthly sales. The main page sends its filters to the TAppSaleForecast download service
 * and adds per-row shipped totals before building a two-line grid; the other public methods are
 * actions reached from its buttons and links. These run background recalculations, add new
 * products, save edited cells, mark rows as slow-moving, or show details and logs. They share
 * state through a per-user MemoryBuffer under the key "FrmSaleForecast": actions read the forecast
 * year Year_ from it and leave a one-time "msg" there before redirecting. The page that receives
 * the redirect then shows that message and clears it. The main page (or the new-product search)
 * therefore has to be visited first, since saving refuses to run when Year_ is empty.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registers the form in the TOrd module menu and restricts it to users holding the
 * sell.report.total permission; the prototype scope makes Spring create a new instance each time
 * the form is looked up, so per-request state is never shared.
 */
@Webform(module = "TOrd", name = "销售预测管理", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmSaleForecast extends CustomForm {

    /**
     * Builds the main forecast page: search bar, help text, footer actions, and a grid with three
     * lines per product. The first line holds editable monthly forecasts, the second this year's
     * shipments and the third last year's sales. Phones get only a notice, and a failed download
     * gets only the service message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        // Returns before any buffer is opened or service called, so a phone user sees just the
        // notice and no footer buttons.
        if (this.getClient().isPhone()) {
            jspPage.setMessage("该菜单暂不支持在手机上使用，请在电脑上使用此菜单！");
            return jspPage;
        }
        // Each footer target of the form "FrmSaleForecast.x" dispatches to the public method x
        // below; the two javascript: targets call functions from the page script, and saveTran
        // posts the edited grid to saveData.
        footer.addButton("统计上年销售", "FrmSaleForecast.countLastYearSale");
        footer.addButton("导入新品", "javascript:batchAppendNewPart();");
        footer.addButton("增加", "FrmSaleForecast.searchNewPart");
        footer.addButton("回算每月出货量", "FrmSaleForecast.countYearOutNum");
        footer.addButton("保存", "javascript:saveTran('FrmSaleForecast.saveData',this);");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("主责业务根据上年各商品每月销售情况，在此维护今年每月每个商品的预售量，查询无数据时，需先执行统计，若是新品，则需手动增加进行维护。");
        section.addLine("特别提醒：若此页面打开过长时间，请在查询年份正确的情况下，重新进行查询后，再继续操作，避免造成数据异常！");

        // The buffer key is shared with countLastYearSale, countYearOutNum, batchAppendNewPart,
        // saveData, searchNewPart and append, which read Year_ from it or write msg to it;
        // try-with-resources closes it on every return path, including the early return after a
        // failed download.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleForecast")) {
            jspPage.addScriptFile("js/FrmSaleForecast-1.js");
            // These calls run on page load and depend on functions defined in the script file
            // added just above, so the file must stay loaded whenever this block is kept.
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });
            //搜索工具栏展示
            VuiForm search = new VuiForm(jspPage.getContent());
            // Binding the search form to the shared buffer is what lets the follow-up actions find
            // the year last searched on this page.
            search.buffer(buff)
                    .action("FrmSaleForecast")
                    .dataRow(new DataRow())
                    .strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("maxRecord"));
            //默认展示500条数据
            search.dataRow().setValue("maxRecord", 500);
            search.addBlock(style.getString("查询年份", "Year_"));
            search.dataRow().setValue("Year_", new Datetime().format("yyyy"));
            // The field is read-only and shows the user's display name, while the service receives
            // the user code; both the form row and the buffer get the name.
            search.addBlock(style.getString("主责业务", "SalesCode_").readonly(true));
            search.dataRow().setValue("SalesCode_", UserList.getName(this.getUserCode()));
            search.buffer().setValue("SalesCode_", UserList.getName(this.getUserCode()));
            // An empty key means no status filter; the other three keys are passed to the service
            // unchanged as Status_.
            search.addBlock(
                    style.getString("销售状态", "Status_")
                            .toMap("", "所有商品")
                            .toMap("0", "正常销售")
                            .toMap("1", "新品")
                            .toMap("2", "呆滞")
            );
            search.addBlock(style.getString("商品品牌", "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder("请点击获取品牌").readonly(true));
            search.addBlock(style.getString("商品类别", "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder("请点击选择商品类别").readonly(true));
            search.addBlock(style.getBoolean("仅显示总数量为0的数据", "CurrentTotalNum_"));
            search.loadConfig(this);
            // After this call the search row holds the submitted values, which the service head
            // below is built from.
            search.readAll(this.getRequest(), "submit");

            DataRow headIn = new DataRow();
            headIn.setValue("Year_", search.dataRow().getString("Year_"));
            // The download is scoped by the signed-in user's code rather than by the displayed
            // name, so a user only ever loads their own forecast rows.
            headIn.setValue("SalesCode_", this.getUserCode());
            headIn.setValue("SearchText_", search.dataRow().getString("SearchText_"));
            headIn.setValue("Status_", search.dataRow().getString("Status_"));
            headIn.setValue("Brand_", search.dataRow().getString("Brand_"));
            headIn.setValue("CurrentTotalNum_", search.dataRow().getString("CurrentTotalNum_"));
            // getInt yields 0 when maxRecord is blank; here that 0 is sent as-is, while
            // changeStatus replaces 0 with 500.
            headIn.setValue("MaxRecord_", search.dataRow().getInt("maxRecord"));
            // The class picker yields a path like "A->B->C", which becomes Class1_=A, Class2_=B,
            // Class3_=C; "A->B" sets only two levels. An empty path still splits into one empty
            // element, so Class1_ is then sent as an empty string.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // Called in-process; on failure the page shows only the service message and no grid or
            // export links are added.
            ServiceSign svr = TradeServices.TAppSaleForecast.download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Rewinds the cursor so the loop below visits every downloaded record from the first.
            dataOut.first();
            while (dataOut.fetch()) {
                //总销售量
                double totalOutNum = 0;
                // Adds up this year's shipped quantities OutNum1_ to OutNum12_; for example 10 in
                // January, 5 in March and 0 elsewhere gives 15.
                for (int i = 1; i <= 12; i++) {
                    totalOutNum += dataOut.getDouble(String.format("OutNum%s_", i));
                }
                //总销售额
                double totalOutAmount = totalOutNum * dataOut.getDouble("OutUP2_");
                dataOut.setValue("TotalOutNum", totalOutNum);
                dataOut.setValue("TotalOutAmount", totalOutAmount);
            }
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            // The page size matches the default row limit, so a default search fits on one grid
            // page.
            grid.getPages().setPageSize(500);
            new ItField(grid);
            // Renders the product as a link to PartInfo with the part code as "code", prefixed by
            // a badge for SalesStatus_ and followed by the spec in grey. Status values 1 to 4 get
            // a label, a positive value above 4 gets an empty badge, and 0 or below gets none.
            new StringField(grid, "品名规格", "descSpec")
                    .setWidth(10)
                    .createText((record, html) -> {
                        int salesStatus = record.getInt("SalesStatus_");
                        String desc = record.getString("Desc_");
                        String partCode = record.getString("PartCode_");
                        String spec = record.getString("Spec_");
                        if (!"".equals(spec)) {
                            spec = "<font style=\"color: #666666;\">%s</font>".formatted(spec);
                        }
                        UISpan img = null;
                        if (salesStatus > 0) {
                            img = new UISpan();
                            img.setRole("salesStatus");
                            if (salesStatus == 1) {
                                img.setText("新品");
                            } else if (salesStatus == 2) {
                                img.setText("热销");
                            } else if (salesStatus == 3) {
                                img.setText("特价");
                            } else if (salesStatus == 4) {
                                img.setText("经典");
                            }
                        }
                        UrlRecord url = new UrlRecord();
                        url.setSite("PartInfo");
                        url.setName(desc);
                        url.putParam("code", partCode);
                        url.setTarget("_blank");
                        html.print("<a href=\"%s\" target=\"%s\">%s%s</a> %s",
                                url.getUrl(),
                                url.getTarget(),
                                img != null ? img.toString() : "",
                                url.getName(),
                                spec);
                    });
            new StringField(grid, "商品料号", "PartCode_");
            new StringField(grid, "批发价", "OutUP2_");
            new StringField(grid, "审核状态", "Finish_");
            new StringField(grid, "销售状态", "Status_");
            //本年份统计
            StringField col = new StringField(grid, "年份", "Year_", 4);
            col.setAlign("center");
            col.createText((record, html) -> {
                html.print(search.dataRow().getString("Year_"));
            });

            // The twelve monthly forecast cells are editable and call the page script's
            // gridCountNum() on each change; their field names are the same ones saveData copies
            // from the posted rows.
            DoubleField colCM1 = new DoubleField(grid, "1月", "CurrentMonth1_", 3);
            colCM1.getEditor().setOnUpdate("gridCountNum()");
            colCM1.setReadonly(false);
            DoubleField colCM2 = new DoubleField(grid, "2月", "CurrentMonth2_", 3);
            colCM2.getEditor().setOnUpdate("gridCountNum()");
            colCM2.setReadonly(false);
            DoubleField colCM3 = new DoubleField(grid, "3月", "CurrentMonth3_", 3);
            colCM3.getEditor().setOnUpdate("gridCountNum()");
            colCM3.setReadonly(false);
            DoubleField colCM4 = new DoubleField(grid, "4月", "CurrentMonth4_", 3);
            colCM4.getEditor().setOnUpdate("gridCountNum()");
            colCM4.setReadonly(false);
            DoubleField colCM5 = new DoubleField(grid, "5月", "CurrentMonth5_", 3);
            colCM5.getEditor().setOnUpdate("gridCountNum()");
            colCM5.setReadonly(false);
            DoubleField colCM6 = new DoubleField(grid, "6月", "CurrentMonth6_", 3);
            colCM6.getEditor().setOnUpdate("gridCountNum()");
            colCM6.setReadonly(false);
            DoubleField colCM7 = new DoubleField(grid, "7月", "CurrentMonth7_", 3);
            colCM7.getEditor().setOnUpdate("gridCountNum()");
            colCM7.setReadonly(false);
            DoubleField colCM8 = new DoubleField(grid, "8月", "CurrentMonth8_", 3);
            colCM8.getEditor().setOnUpdate("gridCountNum()");
            colCM8.setReadonly(false);
            DoubleField colCM9 = new DoubleField(grid, "9月", "CurrentMonth9_", 3);
            colCM9.getEditor().setOnUpdate("gridCountNum()");
            colCM9.setReadonly(false);
            DoubleField colCM10 = new DoubleField(grid, "10月", "CurrentMonth10_", 3);
            colCM10.getEditor().setOnUpdate("gridCountNum()");
            colCM10.setReadonly(false);
            DoubleField colCM11 = new DoubleField(grid, "11月", "CurrentMonth11_", 3);
            colCM11.getEditor().setOnUpdate("gridCountNum()");
            colCM11.setReadonly(false);
            DoubleField colCM12 = new DoubleField(grid, "12月", "CurrentMonth12_", 3);
            colCM12.getEditor().setOnUpdate("gridCountNum()");
            colCM12.setReadonly(false);
            // The total is read-only in the grid but is still one of the fields saveData sends, so
            // its value comes from the page script and not from the server.
            DoubleField colCM13 = new DoubleField(grid, "总数量", "CurrentTotalNum_", 4);
            colCM13.setReadonly(true);
            new DoubleField(grid, "总金额", "CurrentTotalAmount_", 4);

            // The second and third lines under each record are filled one field at a time: every
            // add to line1 is followed by an add to line2. This keeps the two lines in step with
            // the columns of the first line.
            AbstractGridLine line1 = grid.getLine(1);
            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line1, "", "blank");
            new StringField(line2, "", "blank");
            // A PushMonth_ of "0" is shown as "(未知)" (unknown); any other value is printed as
            // stored, followed by the wholesale price.
            new StringField(line1, "", "blank").createText((record, html) -> {
                String monthName = !"0".equals(record.getString("PushMonth_")) ? record.getString("PushMonth_") : "(未知)";
                html.print(String.format("上市：%s；批发：%s", monthName, record.getDouble("OutUP2_")));
            });
            new StringField(line2, "", "blank").createText((record, html) -> {
                html.print(String.format("%s；%s", record.getString("FinishName_"), record.getString("StatusName_")));
            });
            // Labels the second line as this year's sold quantities, while the third line's label
            // is last year's number.
            new StringField(line1, "", "blank").createText((record, html) -> {
                html.print("已售");
            }).setAlign("center");
            new StringField(line2, "", "blank").createText((record, html) -> {
                // Line 2 is labelled with the year before the queried one.
                // A year that is not a number leaves the label empty.
                html.print(lastYearOf(search.dataRow().getString("Year_")));
            }).setAlign("center");
            //月销售量和去年对应月份发货量
            new DoubleField(line1, "", "OutNum1_", 4);
            DoubleField colLM1 = new DoubleField(line2, "", "LastYearMonth1_", 4);
            colLM1.setAlign("right");
            // A link is built only for a non-zero last-year quantity; it opens the detail page in
            // a new tab with the year-month and the part code.
            colLM1.createUrl((record, url) -> {
                if (record.getDouble("LastYearMonth1_") != 0) {
                    // The year is numeric, so the subtraction happens before the month suffix is
                    // appended. For example, 2024 gives 2023 and then "202301". A Year_ that is
                    // not numeric gives an empty year.
                    String ym = lastYearOf(search.dataRow().getString("Year_")) + "01";
                    url.setSite("FrmSaleForecast.detail");
                    url.putParam("ym", ym);
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.setTarget("_blank");
                }
            });
            new DoubleField(line1, "", "OutNum2_", 4);
            // Same pattern as month 1; each of the twelve blocks differs only in its field name
            // and in the two-digit month suffix, here "02".
            DoubleField colLM2 = new DoubleField(line2, "", "LastYearMonth2_", 4);
            colLM2.setAlign("right");
            colLM2.createUrl((record, url) -> {
                if (record.getDouble("LastYearMonth2_") != 0) {
                    String ym = lastYearOf(search.dataRow().getString("Year_")) + "02";
                    url.setSite("FrmSaleForecast.detail");
                    url.putParam("ym", ym);
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.setTarget("_blank");
                }
            });
            new DoubleField(line1, "", "OutNum3_", 4);
            // Month 3: ym becomes the previous year followed by "03", so a search for 2025 links
            // to "202403".
            DoubleField colLM3 = new DoubleField(line2, "", "LastYearMonth3_", 4);
            colLM3.setAlign("right");
            colLM3.createUrl((record, url) -> {
                if (record.getDouble("LastYearMonth3_") != 0) {
                    String ym = lastYearOf(search.dataRow().getString("Year_")) + "03";
                    url.setSite("FrmSaleForecast.detail");
                    url.putParam("ym", ym);
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.setTarget("_blank");
                }
            });
            new DoubleField(line1, "", "OutNum4_", 4);
            DoubleField colLM4 = new DoubleField(line2, "", "LastYearMonth4_", 4);
            colLM4.setAlign("right");
            colLM4.createUrl((record, url) -> {
                if (record.getDouble("LastYearMonth4_") != 0) {
                    String ym = lastYearOf(search.dataRow().getString("Year_")) + "04";
                    url.setSite("FrmSaleForecast.detail");
                    url.putParam("ym", ym);
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.setTarget("_blank");
                }
            });
            new DoubleField(line1, "", "OutNum5_", 4);
            DoubleField colLM5 = new DoubleField(line2, "", "LastYearMonth5_", 4);
            colLM5.setAlign("right");
            colLM5.createUrl((record, url) -> {
                if (record.getDouble("LastYearMonth5_") != 0) {
                    String ym = lastYearOf(search.dataRow().getString("Year_")) + "05";
                    url.setSite("FrmSaleForecast.detail");
                    url.putParam("ym", ym);
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.setTarget("_blank");
                }
            });
            new DoubleField(line1, "", "OutNum6_", 4);
            // Month 6: the suffix "06" is appended after the year is decremented, giving "202306"
            // when 2024 is searched.
            DoubleField colLM6 = new DoubleField(line2, "", "LastYearMonth6_", 4);
            colLM6.setAlign("right");
            colLM6.createUrl((record, url) -> {
                if (record.getDouble("LastYearMonth6_") != 0) {
                    String ym = lastYearOf(search.dataRow().getString("Year_")) + "06";
                    url.setSite("FrmSaleForecast.detail");
                    url.putParam("ym", ym);
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.setTarget("_blank");
                }
            });
            new DoubleField(line1, "", "OutNum7_", 4);
            DoubleField colLM7 = new DoubleField(line2, "", "LastYearMonth7_", 4);
            colLM7.setAlign("right");
            colLM7.createUrl((record, url) -> {
                if (record.getDouble("LastYearMonth7_") != 0) {
                    String ym = lastYearOf(search.dataRow().getString("Year_")) + "07";
                    url.setSite("FrmSaleForecast.detail");
                    url.putParam("ym", ym);
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.setTarget("_blank");
                }
            });
            new DoubleField(line1, "", "OutNum8_", 4);
            DoubleField colLM8 = new DoubleField(line2, "", "LastYearMonth8_", 4);
            colLM8.setAlign("right");
            colLM8.createUrl((record, url) -> {
                if (record.getDouble("LastYearMonth8_") != 0) {
                    String ym = lastYearOf(search.dataRow().getString("Year_")) + "08";
                    url.setSite("FrmSaleForecast.detail");
                    url.putParam("ym", ym);
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.setTarget("_blank");
                }
            });
            new DoubleField(line1, "", "OutNum9_", 4);
            // Month 9: the link is skipped when LastYearMonth9_ is exactly 0, so empty months stay
            // plain numbers.
            DoubleField colLM9 = new DoubleField(line2, "", "LastYearMonth9_", 4);
            colLM9.setAlign("right");
            colLM9.createUrl((record, url) -> {
                if (record.getDouble("LastYearMonth9_") != 0) {
                    String ym = lastYearOf(search.dataRow().getString("Year_")) + "09";
                    url.setSite("FrmSaleForecast.detail");
                    url.putParam("ym", ym);
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.setTarget("_blank");
                }
            });
            new DoubleField(line1, "", "OutNum10_", 4);
            DoubleField colLM10 = new DoubleField(line2, "", "LastYearMonth10_", 4);
            colLM10.setAlign("right");
            colLM10.createUrl((record, url) -> {
                if (record.getDouble("LastYearMonth10_") != 0) {
                    String ym = lastYearOf(search.dataRow().getString("Year_")) + "10";
                    url.setSite("FrmSaleForecast.detail");
                    url.putParam("ym", ym);
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.setTarget("_blank");
                }
            });
            new DoubleField(line1, "", "OutNum11_", 4);
            DoubleField colLM11 = new DoubleField(line2, "", "LastYearMonth11_", 4);
            colLM11.setAlign("right");
            colLM11.createUrl((record, url) -> {
                if (record.getDouble("LastYearMonth11_") != 0) {
                    String ym = lastYearOf(search.dataRow().getString("Year_")) + "11";
                    url.setSite("FrmSaleForecast.detail");
                    url.putParam("ym", ym);
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.setTarget("_blank");
                }
            });
            new DoubleField(line1, "", "OutNum12_", 4);
            // Month 12: "12" is appended, so a Year_ that is not a number gives "12" alone as the
            // ym parameter.
            DoubleField colLM12 = new DoubleField(line2, "", "LastYearMonth12_", 4);
            colLM12.setAlign("right");
            colLM12.createUrl((record, url) -> {
                if (record.getDouble("LastYearMonth12_") != 0) {
                    String ym = lastYearOf(search.dataRow().getString("Year_")) + "12";
                    url.setSite("FrmSaleForecast.detail");
                    url.putParam("ym", ym);
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.setTarget("_blank");
                }
            });
            // TotalOutNum and TotalOutAmount are the values computed in the loop above; the
            // matching last-year totals come from the service.
            new DoubleField(line1, "", "TotalOutNum", 4).setAlign("right");
            new DoubleField(line2, "", "LastYearTotalNum_", 4).setAlign("right");
            new DoubleField(line1, "", "TotalOutAmount", 4).setAlign("right");
            new DoubleField(line2, "", "LastYearTotalAmount_", 4).setAlign("right");
            jspPage.add("grid", grid);
            // The export link carries the download service id and its export key, which export()
            // hands to the Excel export queue.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setName("导出到XLS")
                    .setSite("FrmSaleForecast.export")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.addUrl().setName("变更销售状态").setSite("FrmSaleForecast.changeStatus");
            // One-time notice left by an action before redirecting here; clearing it after display
            // stops it from showing again on the next refresh.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Queues an Excel export of the main grid under the "FrmSaleForecast" key, using the service
     * id and export key carried by the toolbar link.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSaleForecast", "FrmSaleForecast.export");
    }

    /**
     * Starts a background task that gathers last year's sales into the forecast table for the
     * chosen year, then redirects to the main page. The user is told by message when the task
     * finishes and not by this request.
     */
    public IPage countLastYearSale() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSaleForecast")) {
            // Takes Year_ from the request or the shared buffer; when both are empty it uses the
            // current year and writes it back so later actions agree on the year.
            String year = jspPage.getValue(buff, "Year_");
            //年份为空，默认当前
            if ("".equals(year)) {
                year = new Datetime().format("yyyy");
                buff.setValue("Year_", year);
            }
            AsyncService svr = new AsyncService(this);
            svr.setSign(CrmServices.TAppTaskSaleForecast.countLastYearSale);
            svr.dataIn().head().setValue("Year_", year);
            svr.dataIn().head().setValue("SalesCode_", this.getUserCode());
            // CostType_ is the corporation code that the user belongs to; countYearOutNum does not
            // send it.
            svr.dataIn().head().setValue("CostType_", ObvoroCommon.getBelongCorpCode(this, this.getUserCode()));
            // The subject names the year being counted, which is one before the forecast year: a
            // Year_ of "2025" gives the subject "统计上年销售-2024".
            svr.setSubject(String.format("统计上年销售-%s", Integer.parseInt(year) - 1));
            // exec only hands the task to the async queue; the notice below is stored before any
            // result exists and is shown by the main page after the redirect.
            svr.exec();
            buff.setValue("msg", "您的统计申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！");
            return new RedirectPage(this, "FrmSaleForecast");
        }

    }

    /**
     * Starts a background task that recalculates this year's monthly shipped quantities for the
     * chosen year and user, with the same year fallback and redirect as countLastYearSale.
     */
    public IPage countYearOutNum() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSaleForecast")) {
            String year = jspPage.getValue(buff, "Year_");
            //年份为空，默认当前
            if ("".equals(year)) {
                year = new Datetime().format("yyyy");
                buff.setValue("Year_", year);
            }
            AsyncService svr = new AsyncService(this);
            svr.setSign(CrmServices.TAppTaskSaleForecast.countYearOutNum);
            svr.dataIn().head().setValue("Year_", year);
            svr.dataIn().head().setValue("SalesCode_", this.getUserCode());
            // Unlike countLastYearSale, the subject uses the forecast year itself, so "2025" gives
            // "回算今年各月出货量-2025".
            svr.setSubject(String.format("回算今年各月出货量-%s", year));
            svr.exec();
            buff.setValue("msg", "您的回算申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！");
            return new RedirectPage(this, "FrmSaleForecast");
        }

    }

    /**
     * Shows the sales lines of one product for one year-month, with totals for that month and for
     * the same month a year later; it is opened from the last-year cells of the main grid.
     */
    public IPage detail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("销售商品月明细");

        // Uses its own buffer key, so values read here never overwrite the main page's Year_ or
        // msg.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSaleForecast.detail")) {
            String partCode = jspPage.getValue(buff, "partCode");
            String ym = jspPage.getValue(buff, "ym");
            String salesCode = jspPage.getValue(buff, "salesCode");

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("商品销售月明细");
            // Part code and year-month come from the request and are escaped before being placed
            // in HTML, so markup in them shows as text.
            section.addLine("商品料号：" + escapeHtml(partCode));
            section.addLine("查询年月：" + escapeHtml(ym));

            // salesCode is read the same way as the other two values and passed through even when
            // empty; the link from the main grid sets only ym and partCode.
            ServiceSign svr = TradeServices.TAppSaleForecast.downloadDetail.callLocal(this, DataRow.of("PartCode_", partCode, "YM_", ym, "SalesCode_", salesCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Restyles the search list so each read-only total takes a full-width row with a
            // narrower label.
            jspPage.addScriptCode(html -> {
                //将li的元素显示为块状
                html.println("$('#form1 li').css('display','block');");
                html.println("$('#form1 li').css('width','100%');");
                //再调节label的显示宽度
                html.println("$('#form1 li label').css('width','28%');");
            });
            // The search form here only displays the four head totals returned by the service;
            // each value is written into the form's current row right after its field is created.
            UIFormHorizontal search = jspPage.createSearch(buff);
            StringField fdLastNum = new StringField(search, String.format("该商品在 %s 合计销售数量为", escapeHtml(ym)), "LastTotalNum");
            fdLastNum.setReadonly(true);
            search.current().setValue(fdLastNum.getField(), dataOut.head().getDouble("LastTotalNum"));
            StringField fdLastAmount = new StringField(search, "合计金额为", "LastTotalAmount");
            fdLastAmount.setReadonly(true);
            search.current().setValue(fdLastAmount.getField(), dataOut.head().getDouble("LastTotalAmount"));
            // Label for the comparison month, found by adding 12 months to ym: "202301" gives the
            // year-month of January 2024. A ym that cannot be parsed makes this line fail.
            StringField fdNowNum = new StringField(search, "同比 %s 合计销售数量为".formatted(new Datetime(ym).inc(Datetime.DateType.Month, 12).getYearMonth()), "NowTotalNum");
            fdNowNum.setReadonly(true);
            search.current().setValue(fdNowNum.getField(), dataOut.head().getDouble("NowTotalNum"));
            StringField fdNowAmount = new StringField(search, "合计金额为", "NowTotalAmount");
            fdNowAmount.setReadonly(true);
            search.current().setValue(fdNowAmount.getField(), dataOut.head().getDouble("NowTotalAmount"));
            search.getButtons();
            search.readAll();

            // One grid row per sales line returned by downloadDetail.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            new ItField(grid);
            new DateField(grid, "单据日期", "TBDate_");
            new StringField(grid, "单序", "It_", 2);
            new DescSpecField(grid, "品名规格", "PartCode_");
            new StringField(grid, "单位", "Unit_", 4);
            new DoubleField(grid, "数量", "Num_", 4);
            new DoubleField(grid, "标准价", "GoodUP_", 4);
            new DoubleField(grid, "单价", "OriUP_", 4);
            new DoubleField(grid, "金额", "OriAmount_", 4);
            jspPage.add("grid", grid);
        }

        return jspPage;
    }

    /**
     * Lists products to be added to the forecast, filtered by launch year-month, brand and class,
     * each with a checkbox; the footer's "加入" button sends the checked items to append.
     */
    public IPage searchNewPart() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("新增销售商品");
        UIFooter footer = jspPage.getFooter();
        //表示全选对象
        footer.setCheckAllTargetId("checkBoxName");

        footer.addButton("加入", "javascript:append();");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("按照商品上市年月查询需要添加的新品加入到销售预测管理中进行预售数量维护。");

        // Two buffers are open at once: the outer one keeps this page's search values and msg, and
        // the inner one is the main page's buffer, opened to read and default the forecast year.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSaleForecast.searchNewPart")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSaleForecast")) {
                jspPage.addScriptFile("js/FrmSaleForecast-1.js");
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                    html.println("trPosition();");
                    html.println("clearNearHidden();");
                });
                // Same fallback as the actions: an empty forecast year becomes the current year
                // and is written back to the main buffer.
                String year = jspPage.getValue(buffSearch, "Year_");
                if ("".equals(year)) {
                    year = new Datetime().format("yyyy");
                    buffSearch.setValue("Year_", year);
                }
                //搜索栏展示
                VuiForm search = new VuiForm(jspPage.getContent());
                search.buffer(buff).action("FrmSaleForecast.searchNewPart")
                        .dataRow(new DataRow())
                        .strict(false);
                SsrFormStyleDefault style = search.defaultStyle();
                search.templateId(this.getClass().getSimpleName() + "_searchNewPart_search");
                search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
                // Launch range fields accept exactly six digits (yyyyMM), such as 202401.
                search.addBlock(style.getDate("上市起始", "YMFrom").setKind(DatetimeKindEnum.YearMonth).pattern("\\d{4}\\d{2}").placeholder("yyyyMM"));
                search.addBlock(style.getDate("上市截止", "YMTo").setKind(DatetimeKindEnum.YearMonth).pattern("\\d{4}\\d{2}").placeholder("yyyyMM"));
                search.addBlock(style.getString("商品品牌", "Brand_")
                        .dialog(DialogConfig.showBrandDialog())
                        .placeholder("请点击获取品牌").readonly(true));
                search.addBlock(style.getString("商品类别", "partClass")
                        .dialog(DialogConfig.showProductClassDialog())
                        .placeholder("请点击选择商品类别").readonly(true));
                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");

                // Class path split as on the main page: "A->B" fills Class1_ and Class2_ only, and
                // an empty path sends an empty Class1_.
                String[] partClass = search.dataRow().getString("partClass").split("->");
                DataRow headIn = new DataRow();
                headIn.setValue("SearchText_", search.dataRow().getString("SearchText_"));
                headIn.setValue("Brand_", search.dataRow().getString("Brand_"));
                headIn.setValue("YMFrom", search.dataRow().getString("YMFrom"));
                headIn.setValue("YMTo", search.dataRow().getString("YMTo"));
                // The forecast year comes from the main buffer instead of this page's search, so
                // the list is checked against the year being edited.
                headIn.setValue("Year_", year);
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }
                ServiceSign svr = TradeServices.TAppSaleForecast.searchNewPart.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");

                // The grid sits inside a form with id "form2", which the page script's append() is
                // expected to submit along with the checked boxes.
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                //新建一个列，写入复选框，用于批量加入已勾选商品
                AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                            record.getString("Code_"),
                            record.getDouble("OutUP2_")
                    );
                });
                new ItField(grid);
                new StringField(grid, "品牌", "Brand_", 4);
                AbstractField col = new StringField(grid, "商品类别", "Class1_", 6);
                // Joins the class levels with "-", skipping empty ones: Class1_ "A", Class2_ "B"
                // and an empty Class3_ give "A-B".
                col.createText((record, html) -> {
                    String partClass1 = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_"))) {
                        partClass1 += "-" + record.getString("Class2_");
                    }
                    if (!"".equals(record.getString("Class3_"))) {
                        partClass1 += "-" + record.getString("Class3_");
                    }
                    html.print(partClass1);
                });
                new DescSpecField(grid, "品名规格", "Code_");
                new StringField(grid, "上市年月", "PushMonth_", 5);
                new StringField(grid, "单位", "Unit_", 4);
                new DoubleField(grid, "批发价", "OutUP2_", 4);
                //判断dataOut中是否含有message字段
                if (dataOut.head().exists("message")) {
                    jspPage.setMessage(dataOut.head().getString("message"));
                }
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
     * Adds the products checked on the search page to the forecast of the buffered year and
     * returns to that page with a result notice.
     */
    public IPage append() {
        //获取商品料号 和 批发价
        String[] checkBox = this.getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSaleForecast.searchNewPart")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSaleForecast")) {
                //用户没有勾选任何内容，提示并返回
                if (checkBox == null || checkBox.length == 0) {
                    buff.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                    return new RedirectPage(this, "FrmSaleForecast.searchNewPart");
                }
                // The year is read from the main buffer only, not from the request, and falls back
                // to the current year as elsewhere.
                String year = buffSearch.getString("Year_");
                //年份为空，默认当前
                if ("".equals(year)) {
                    year = new Datetime().format("yyyy");
                    buffSearch.setValue("Year_", year);
                }
                // The head carries the year, and each checked box becomes one record: "P001`12.5"
                // gives PartCode_ "P001" and OutUP2_ "12.5", stored as the string taken from the
                // value.
                DataSet dataIn = new DataSet();
                //将年份传给服务
                dataIn.head().setValue("Year_", year);
                //商品料号 数组
                for (String item : checkBox) {
                    String[] arr = item.split("`");
                    dataIn.append();
                    dataIn.setValue("PartCode_", arr[0]);
                    dataIn.setValue("OutUP2_", arr[1]);
                }
                // Success or failure is reported through this page's own buffer msg, which
                // searchNewPart shows after the redirect.
                ServiceSign svr = TradeServices.TAppSaleForecast.append.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", "添加成功！");
                }
            }
        }
        return new RedirectPage(this, "FrmSaleForecast.searchNewPart");
    }

    /**
     * Adds, in one step, every product that searchNewPart returns for a launch month in the
     * current calendar year, without the user picking any. The current year is used for both the
     * search and the append, whatever Year_ the main page holds.
     */
    public IPage batchAppendNewPart() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSaleForecast")) {
            //查询当年1 -12 月上市的商品
            String ymFrom = new Datetime().format("yyyy") + "01";
            String ymTo = new Datetime().format("yyyy") + "12";
            ServiceSign svr1 = TradeServices.TAppSaleForecast.searchNewPart.callLocal(this, DataRow.of("YMFrom", ymFrom, "YMTo", ymTo, "Year_", new Datetime().format("yyyy")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmSaleForecast");
            }
            DataSet dataOut = svr1.dataOut();
            // No matching products: the user gets a notice and nothing is appended.
            if (dataOut.eof()) {
                buff.setValue("msg", "暂无新品需要导入");
                return new RedirectPage(this, "FrmSaleForecast");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("Year_", new Datetime().format("yyyy"));
            // Each found product becomes one append record, taking its code as PartCode_ and its
            // wholesale price as OutUP2_.
            while (dataOut.fetch()) {
                dataIn.append();
                dataIn.setValue("PartCode_", dataOut.getString("Code_"));
                dataIn.setValue("OutUP2_", dataOut.getDouble("OutUP2_"));
            }
            ServiceSign svr2 = TradeServices.TAppSaleForecast.append.callLocal(this, dataIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "批次导入新品完成！");
            }
        }
        return new RedirectPage(this, "FrmSaleForecast");
    }

    /**
     * AJAX endpoint for the grid's save button: it reads the edited rows as JSON from the "data"
     * parameter, saves them for the buffered year and writes a ResultMessage to the response.
     * Returning null tells the framework no page is rendered.
     */
    public IPage saveData() throws IOException, DataValidateException {
        ResultMessage rm = new ResultMessage();

        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleForecast")) {
            // Year_ must already be in the main buffer from an earlier search; otherwise the save
            // is refused with a message asking the user to search again.
            String year = buff.getString("Year_");
            if ("".equals(year)) {
                throw new DataValidateException("缓存出错，请重新输入查询年份，进行查询后，再执行保存操作！");
            }
            //取出前端传过来的字段值
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("PartCode_", "OutUP2_", "CurrentMonth1_", "CurrentMonth2_", "CurrentMonth3_", "CurrentMonth4_", "CurrentMonth5_", "CurrentMonth6_",
                    "CurrentMonth7_", "CurrentMonth8_", "CurrentMonth9_", "CurrentMonth10_", "CurrentMonth11_", "CurrentMonth12_", "CurrentTotalNum_")) {
                defs.add(code);
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("Year_", year);
            // Rewinds the parsed JSON rows and copies each one into a new record of the service
            // input.
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current(), defs);
            }
            ServiceSign svr = TradeServices.TAppSaleForecast.save.callLocal(this, dataIn);
            // Result true and a success message are set only when the save succeeds; on failure
            // only the service message is set.
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            this.getResponse().getWriter().print(rm);
        }

        return null;
    }
    /**
     * Lists the current year's forecast rows with checkboxes so chosen rows can be set to
     * slow-moving (呆滞) in one action through updateStatus. It repeats the main page's filters but
     * with fixed year and only two status options.
     */
    public IPage changeStatus() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("变更销售状态");
        if (this.getClient().isPhone()) {
            jspPage.setMessage("该菜单暂不支持在手机上使用，请在电脑上使用此菜单！");
            return jspPage;
        }
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkboxName");
        // The submitted form id "form" and target FrmSaleForecast.updateStatus match the UIForm
        // created below and the action method further down.
        footer.addButton("设为呆滞","javascript:submitForm('form','1','FrmSaleForecast.updateStatus')");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("可批次选中预售商品设置为呆滞状态");

        // Own buffer key, so this page's filters and msg stay apart from the main page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSaleForecast.changeStatus")) {
            jspPage.addScriptFile("js/FrmSaleForecast-1.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                html.println("trPosition();");
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });
            //搜索工具栏展示
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff)
                    .action("FrmSaleForecast.changeStatus")
                    .dataRow(new DataRow())
                    .strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_changeStatus_search_pc");
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("maxRecord"));
            //默认展示500条数据
            search.dataRow().setValue("maxRecord", 500);
            // Year_ is read-only here and preset to the current year, so this page works on the
            // current year's rows.
            search.addBlock(style.getString("查询年份", "Year_").readonly(true));
            search.dataRow().setValue("Year_", new Datetime().format("yyyy"));
            search.addBlock(style.getString("主责业务", "SalesCode_").readonly(true));
            search.dataRow().setValue("SalesCode_", UserList.getName(this.getUserCode()));
            search.buffer().setValue("SalesCode_", UserList.getName(this.getUserCode()));
            // Only normal (0) and new (1) rows can be listed, with 0 preset, since these are the
            // states that can be moved to slow-moving.
            search.addBlock(
                    style.getString("销售状态", "Status_")
                            .toMap("0", "正常销售")
                            .toMap("1", "新品")
            );
            search.dataRow().setValue("Status_", "0");
            search.addBlock(style.getString("商品品牌", "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder("请点击获取品牌").readonly(true));
            search.addBlock(style.getString("商品类别", "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder("请点击选择商品类别").readonly(true));
            search.addBlock(style.getBoolean("仅显示总数量为0的数据", "CurrentTotalNum_"));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            DataRow headIn = new DataRow();
            headIn.setValue("Year_", search.dataRow().getString("Year_"));
            headIn.setValue("SalesCode_", this.getUserCode());
            headIn.setValue("SearchText_", search.dataRow().getString("SearchText_"));
            headIn.setValue("Status_", search.dataRow().getString("Status_"));
            headIn.setValue("Brand_", search.dataRow().getString("Brand_"));
            headIn.setValue("CurrentTotalNum_", search.dataRow().getString("CurrentTotalNum_"));
            // A row limit of 0, such as from a cleared box, falls back to 500.
            headIn.setValue("MaxRecord_", search.dataRow().getInt("maxRecord") == 0 ? 500 : search.dataRow().getInt("maxRecord"));
            String[] partClass = search.dataRow().getString("partClass").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            ServiceSign svr = TradeServices.TAppSaleForecast.download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            dataOut.first();
            // Same per-row shipped totals as the main page: the twelve OutNum fields summed, and
            // that sum times OutUP2_.
            while (dataOut.fetch()) {
                //总销售量
                double totalOutNum = 0;
                for (int i = 1; i <= 12; i++) {
                    totalOutNum += dataOut.getDouble(String.format("OutNum%s_", i));
                }
                //总销售额
                double totalOutAmount = totalOutNum * dataOut.getDouble("OutUP2_");
                dataOut.setValue("TotalOutNum", totalOutNum);
                dataOut.setValue("TotalOutAmount", totalOutAmount);
            }

            // The form id must stay "form" for the footer's submitForm call; the hidden "status"
            // field starts empty.
            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("form");
            form1.addHidden("status","");

            DataGrid grid = new DataGrid(form1);
            grid.setDataSet(dataOut);
            grid.getPages().setPageSize(500);
            // Each checkbox carries the row's UID_ under the name checkboxName, the name
            // updateStatus reads and the footer's select-all targets.
            AbstractField fdSelect = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                String uid = record.getString("UID_");
                html.print("<input type=\"checkbox\" name=\"checkboxName\" id=\"checkboxName\" value=\"%s\"/>",uid);
            });
            new ItField(grid);
            new StringField(grid, "品名规格", "descSpec")
                    .setWidth(10)
                    .createText((record, html) -> {
                        int salesStatus = record.getInt("SalesStatus_");
                        String desc = record.getString("Desc_");
                        String partCode = record.getString("PartCode_");
                        String spec = record.getString("Spec_");
                        if (!"".equals(spec)) {
                            spec = "<font style=\"color: #666666;\">%s</font>".formatted(spec);
                        }
                        UISpan img = null;
                        if (salesStatus > 0) {
                            img = new UISpan();
                            img.setRole("salesStatus");
                            if (salesStatus == 1) {
                                img.setText("新品");
                            } else if (salesStatus == 2) {
                                img.setText("热销");
                            } else if (salesStatus == 3) {
                                img.setText("特价");
                            } else if (salesStatus == 4) {
                                img.setText("经典");
                            }
                        }
                        UrlRecord url = new UrlRecord();
                        url.setSite("PartInfo");
                        url.setName(desc);
                        url.putParam("code", partCode);
                        url.setTarget("_blank");
                        html.print("<a href=\"%s\" target=\"%s\">%s%s</a> %s",
                                url.getUrl(),
                                url.getTarget(),
                                img != null ? img.toString() : "",
                                url.getName(),
                                spec);
                    });
            // Status name and monthly forecasts are shown read-only here; no editor or update hook
            // is attached, unlike the main grid.
            new StringField(grid, "销售状态", "StatusName_", 4);
            new DoubleField(grid, "1月", "CurrentMonth1_", 3);
            new DoubleField(grid, "2月", "CurrentMonth2_", 3);
            new DoubleField(grid, "3月", "CurrentMonth3_", 3);
            new DoubleField(grid, "4月", "CurrentMonth4_", 3);
            new DoubleField(grid, "5月", "CurrentMonth5_", 3);
            new DoubleField(grid, "6月", "CurrentMonth6_", 3);
            new DoubleField(grid, "7月", "CurrentMonth7_", 3);
            new DoubleField(grid, "8月", "CurrentMonth8_", 3);
            new DoubleField(grid, "9月", "CurrentMonth9_", 3);
            new DoubleField(grid, "10月", "CurrentMonth10_", 3);
            new DoubleField(grid, "11月", "CurrentMonth11_", 3);
            new DoubleField(grid, "12月", "CurrentMonth12_", 3);
            new DoubleField(grid, "总数量", "CurrentTotalNum_", 4);

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Sends the UIDs of the checked rows to the updateStatus service and returns to the status
     * page with the result in its buffer.
     */
    public IPage updateStatus() {
        String[] uids = this.getRequest().getParameterValues("checkboxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSaleForecast.changeStatus")) {
            // No checked boxes leaves the parameter null, so the user is asked to select rows and
            // no service call is made.
            if (uids == null) {
                buff.setValue("msg", "请先勾选需要变更的记录！");
                return new RedirectPage(this, "FrmSaleForecast.changeStatus");
            }
            DataSet dataIn = new DataSet();
            for (String uid : uids) {
                dataIn.append();
                dataIn.setValue("UID_", uid);
            }

            ServiceSign svr = TradeServices.TAppSaleForecast.updateStatus.callLocal(this, dataIn);
            // Shows "变更完成" on success, or "变更失败：" followed by the service message on failure.
            buff.setValue("msg",svr.isOk() ? "变更完成" : "变更失败：" + svr.message());
        }

        return new RedirectPage(this, "FrmSaleForecast.changeStatus");
    }

    /**
     * Shows the availability change log of one product for a date range, with an Excel export
     * link. It needs a part code from the request or its buffer; without one it shows only a
     * notice.
     */
    public IPage forecastNumLog() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartStock", "商品库存管理");
        header.setPageTitle("可用量变更日志");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询商品可用量变更日志");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSaleForecast.forecastNumLog")) {
            String partCode = jspPage.getValue(buff, "partCode");
            // Stops before the search form is built, so an empty part code never reaches the log
            // service.
            if(Utils.isEmpty(partCode)) {
                jspPage.setMessage("商品编号为空，请重新进入此页面");
                return jspPage;
            }

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSaleForecast.forecastNumLog")
                    .dataRow(new DataRow())
                    .strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_forecastNumLog_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("异动单号", "TBNo_")));
            // "*" is the preset order-number filter; the code does not show how the service reads
            // it.
            search.dataRow().setValue("TBNo_", "*");
            search.addBlock(style.getString("商品编号", "PartCode_").readonly(true));
            search.dataRow().setValue("PartCode_", partCode);
            search.buffer().setValue("PartCode_", partCode);
            search.addBlock(style.getDateRange("日期范围",
                            "TBDate_From",
                            "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd"));
            // The date range starts on the first day of the current month and ends today.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The whole search row goes to the service as its head, so the field names in the
            // search form are the names the service receives.
            ServiceSign svr = TradeServices.TAppSaleForecast.searchForecastNumLog.callLocal(this, search.dataRow());
            if(svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            DateField col1= new DateField(grid, "单据日期", "TBDate_");
            StringField col2 = new StringField(grid, "单据编号", "TBNo_", 6);
            col2.createText((record1, html) -> {
                String tbNo = record1.getString("TBNo_");
                // The opening-balance entry "期初开账" and any number containing "借调" are printed as
                // plain text; every other number links to the matching TFrmTran form's modify
                // page.
                if ("期初开账".equals(tbNo) || tbNo.contains("借调")) {
                    html.println(tbNo);
                } else {
                    // Two characters of the order number, taken by Utils.copy from position 1,
                    // pick which TFrmTran form the link opens.
                    String tb = Utils.copy(tbNo, 1, 2);
                    html.println("<a href=\"TFrmTran%s.modify?tbNo=%s\" target=\"_blank\">%s</a>", tb, tbNo, tbNo);
                }
            });
            StringField col3 = new StringField(grid, "成本中心", "CostName", 4);
            // Status_ is rendered through the two labels "撤销" and "确认" instead of its stored
            // value.
            RadioField col4 = new RadioField(grid, "状态 ", "Status_", 2);
            col4.add("撤销", "确认");
            col4.setAlign("center");
            DoubleField col5 = new DoubleField(grid, "当前可用量", "CurNum_", 3);
            DoubleField col6 = new DoubleField(grid, "增加", "InNum_", 2);
            DoubleField col7 = new DoubleField(grid, "减少", "OutNum_", 2);
            DoubleField col8 = new DoubleField(grid, "最新可用量", "NewNum_", 3);

            StringField col9 = new StringField(grid, "更新人员", "AppUser_", 6);
            col9.setShortName("");
            // User and date are joined by a full-width comma into one cell with no column heading.
            col9.createText((record1, html) -> html.print(record1.getString("AppUser_") + "，" + record1.getString("AppDate_")));

            // On phones the same fields are rearranged into six stacked lines, pairing fields side
            // by side where setTable is used.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
                grid.addLine().addItem(col9);
            }

            // Export link carrying the log service id and export key, handled by
            // exportForecastLog.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出到Excel");
            url.setSite("FrmSaleForecast.exportForecastLog");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
        }

        return jspPage;
    }

    /**
     * 可用量变更记录导出
     * @return ExportExcelQueue
     * @throws WorkingException
     */
    public IPage exportForecastLog() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSaleForecast", "FrmSaleForecast.exportForecastLog");
    }

    /**
     * Every function id goes to the default dispatch, which is how the footer and link targets of
     * the form "FrmSaleForecast.x" reach the public methods above.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Returns the year before the given one as text, such as "2024" giving "2023"; an empty,
     * padded or non-numeric input gives an empty string instead of throwing.
     */
    private static String lastYearOf(String year) {
        try {
            return String.valueOf(Integer.parseInt(year) - 1);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * Escapes the five HTML-significant characters. For example, a<b becomes a&lt;b. Null becomes
     * an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // Sized to the input length as a starting point; the builder grows when entities make the
        // output longer.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            // Every other character is copied unchanged, so text with none of the five characters
            // comes back equal to the input.
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
