/*
 * Renders a desktop-only page for reviewing each salesperson's monthly sales forecast per product,
 * and handles the review and un-review actions posted back from it. execute reads the search
 * criteria through a per-user MemoryBuffer keyed "FrmSaleReview" and calls the sale-forecast
 * download service. It adds sold-quantity totals to every returned row and draws a grid with three
 * lines per record: forecast, this year's sales, and last year's sales. Ticked rows post to
 * updateFinish, which sends part/sales code pairs to the updateFinish service, stores a result
 * message in that same buffer, and redirects to execute, which shows the message once. export
 * hands the listing to an Excel export queue.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * The prototype scope below makes Spring build a new instance on each lookup instead of sharing
 * one singleton.
 */
@Webform(module = "TOrd", name = "销售预测审核", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmSaleReview extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // The footer, toolbar and grid are added only on the desktop branch; on a phone the page
        // carries just the message.
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        if (getClient().isPhone()) {
            jspPage.setMessage("该菜单暂不支持在手机上使用，请在电脑上使用此菜单！");
            return jspPage;
        } else {
            // 底部工具菜单
            footer.addButton("审核", String.format("javascript:updateFinish('%s');", new Datetime().get(Datetime.DateType.Month)));
            // The review button above passes the current month number, and this one passes that
            // month minus one. updateFinish sends the value as Finish_ and chooses its success
            // text by comparing it with the current month. For example, in May 审核 sends 5 and 反审核
            // sends 4.
            footer.addButton("反审核", String.format("javascript:updateFinish('%s')", new Datetime().get(Datetime.DateType.Month) - 1));
            // The select-all target id matches the id given to every row checkbox rendered in the
            // grid's first column.
            footer.setCheckAllTargetId("checkBoxName");

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("审核人员对每个业务人员维护的销售商品每月预售数量进行审核。");

            // 取得查询条件
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleReview");) {
                // The buffer opened above uses the same type, user code and name as in
                // updateFinish. That shared key is how updateFinish reads the searched Year_ and
                // hands its msg back to this page.
                jspPage.addScriptFile("js/FrmSaleForecast-1.js");
                jspPage.addScriptCode(html -> {
                    html.println("page_main();");
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    html.println("trCheck();");
                });

                VuiForm search = new VuiForm(jspPage.getContent());
                // Binding the search form to the buffer lets its values carry over between
                // requests for this user. Posting to FrmSaleReview reruns execute with the
                // submitted criteria.
                search.buffer(buff).action("FrmSaleReview").dataRow(new DataRow()).strict(false);

                SsrFormStyleDefault style = search.defaultStyle();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
                // Defaults are set on the row before loadConfig and readAll run, so submitted
                // values override them. The 500-record default matches the grid page size set
                // below.
                search.dataRow().setValue("MaxRecord_", 500);

                search.addBlock(style.getString("查询年份", "Year_"));
                // Year_ is kept as a four-digit string; lastYearOf parses it again for the
                // last-year line and links.
                search.dataRow().setValue("Year_", new Datetime().format("yyyy"));

                search.addBlock(style.getCodeName("主责业务", "salesCode", DialogConfig.showsalesmanDialog()).placeholder("请点击获取主责业务").readonly(true));

                search.addBlock(style.getString("审核状态", "Finish_").toMap("0", "未审核").toMap("1", "已审核"));
                // The default status "0" lists only unreviewed forecasts until the user picks 已审核.
                search.dataRow().setValue("Finish_", "0");
                search.addBlock(style.getString("销售状态", "Status_").toMap("", "所有商品").toMap("0", "正常销售").toMap("1", "新品").toMap("2", "呆滞"));

                search.addBlock(style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()).placeholder("请点击获取品牌").readonly(true));
                search.addBlock(style.getString("商品类别", "partClass").dialog(DialogConfig.showProductClassDialog()).placeholder("请点击选择商品类别").readonly(true));

                // This flag is copied into the service key NotCurrentTotalNum_ below, before the
                // download call.
                search.addBlock(style.getBoolean("仅显示总数量不为0的数据", "CurrentTotalNum_"));

                // 将查询条件写入缓存
                search.loadConfig(this);
                // readAll must come after loadConfig and the defaults, or the request values would
                // be replaced by them.
                search.readAll(getRequest(), "submit");

                // 取得数据列表
                String[] partClass = search.dataRow().getString("partClass").split("->");
                // headIn is the search form's own row, not a copy. The service therefore receives
                // every search field plus the renamed keys added below.
                DataRow headIn = search.dataRow();
                headIn.setValue("SalesCode_", search.dataRow().getString("salesCode"));
                headIn.setValue("NotCurrentTotalNum_", search.dataRow().getString("CurrentTotalNum_"));

                String year = search.dataRow().getString("Year_");
                // The previous year is computed once here and captured by the grid lambdas, so
                // every row and link uses the same value.
                String lastYear = lastYearOf(year);
                headIn.setValue("Group_", 0);

                // The category text is a path joined with "->". For example, "A->B" sets Class1_=A
                // and Class2_=B. An empty category still splits into one empty element, so Class1_
                // is set to an empty string.
                if (partClass.length > 0)
                    headIn.setValue("Class1_", partClass[0]);
                if (partClass.length > 1)
                    headIn.setValue("Class2_", partClass[1]);
                if (partClass.length > 2)
                    headIn.setValue("Class3_", partClass[2]);

                // On failure the page returns with only the service message, before any grid,
                // export link or totals are built.
                ServiceSign svr = TradeServices.TAppSaleForecast.download.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                // 显示表格
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                // form2 holds the hidden finish field and the checkBoxName checkboxes, which are
                // the two request parameters updateFinish reads.
                form2.addHidden("finish", "");
                // 将合计数量&合计总额加入dataset
                DataSet dataOut = svr.dataOut();
                // Rewinding with first() before the fetch loop makes it visit each record from the
                // start, adding two computed columns to every row.
                dataOut.first();
                while (dataOut.fetch()) {
                    double totalOutNum = 0;
                    for (int i = 1; i <= 12; i++) {
                        // TotalOutNum sums OutNum1_ through OutNum12_, and TotalOutAmount
                        // multiplies that sum by OutUP2_. For example, sales of 10 in each of
                        // three months with OutUP2_ 2.5 give 30 and 75.
                        totalOutNum += dataOut.getDouble(String.format("OutNum%s_", i));
                    }
                    double totalOutAmount = totalOutNum * dataOut.getDouble("OutUP2_");
                    dataOut.setValue("TotalOutNum", totalOutNum);
                    dataOut.setValue("TotalOutAmount", totalOutAmount);
                }
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                // The page size equals the default MaxRecord_, so a default search fits on one
                // page.
                grid.getPages().setPageSize(500);
                AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    // The checkbox value joins part code and sales code with a backtick;
                    // updateFinish splits on that character to rebuild the pair. Both codes are
                    // HTML-escaped because they go inside an attribute.
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>", escapeHtml(record.getString("PartCode_")), escapeHtml(record.getString("SalesCode_")));
                });
                new ItField(grid);
                new UserField(grid, "业务", "SalesCode_", "SalesName_").setAlign("center").setWidth(5);
                new StringField(grid, "品名规格", "descSpec").setWidth(8).createText((record, html) -> {
                    // 商品销售状态 1:新品 2:热销 3:特价 4:经典
                    int salesStatus = record.getInt("SalesStatus_");
                    String desc = record.getString("Desc_");
                    String partCode = record.getString("PartCode_");
                    String spec = record.getString("Spec_");
                    // The spec is greyed and escaped only when non-empty; an empty spec prints
                    // nothing after the link.
                    if (!"".equals(spec))
                        spec = String.format("<font style=\"color: #666666;\">%s</font>", escapeHtml(spec));
                    UISpan img = null;
                    // Status codes 1 to 4 get a labelled badge. A code above 4 yields a badge span
                    // with no text, and zero or below gives no badge.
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
                    // The product name links to PartInfo with the part code and opens in a new
                    // tab. The name is escaped when printed, but the spec was escaped earlier.
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("PartInfo");
                    url1.setName(desc);
                    url1.putParam("code", partCode);
                    url1.setTarget("_blank");
                    html.print("<a href=\"%s\" target=\"%s\">%s%s</a> %s", url1.getUrl(), url1.getTarget(), img != null ? img.toString() : "", escapeHtml(url1.getName()), spec);
                });
                StringField col = new StringField(grid, "年份", "", 4);
                col.setAlign("center");
                col.createText((record, html) -> {
                    // Every row shows the searched year rather than a value from the record.
                    html.print(escapeHtml(year));
                });

                // The main row shows the forecast quantity for each month; the two extra lines
                // below add actual sales under the same columns.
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
                new DoubleField(grid, "总金额", "CurrentTotalAmount_", 4);

                StringField col1 = new StringField(grid, "状态", "Finish_", 4);
                col1.setAlign("center");
                col1.createText((record, html) -> {
                    html.print(record.getString("FinishName_"));
                });

                // 数据行位置
                AbstractGridLine line1 = grid.getLine(1);
                AbstractGridLine line2 = grid.getLine(2);

                new StringField(line1, "", "blank");
                new StringField(line2, "", "blank");
                new StringField(line1, "", "blank");
                new StringField(line2, "", "blank");
                new StringField(line1, "", "blank").createText((record, html) -> {
                    // A PushMonth_ of "0" prints (未知); any other value prints as stored, next to
                    // the OutUP2_ price.
                    String monthName = !"0".equals(record.getString("PushMonth_")) ? record.getString("PushMonth_") : "(未知)";
                    html.print(String.format("上市：%s；批发：%s", monthName, record.getDouble("OutUP2_")));
                });
                // Widening one leading cell to two columns gives each extra line the same twenty
                // column spans as the main row. Those are five leading columns, twelve months and
                // three trailing ones, so the label lands under 年份 and each month lands under its
                // month.
                line1.getCell(2).setColSpan(2);

                new StringField(line2, "", "blank").createText((record, html) -> {
                    html.print(record.getString("StatusName_"));
                });
                line2.getCell(2).setColSpan(2);

                new StringField(line1, "", "blank").createText((record, html) -> {
                    html.print("已售");
                }).setAlign("center");
                new StringField(line2, "", "blank").createText((record, html) -> {
                    // lastYear is empty if Year_ is not a number. This applies to every
                    // last-year link below as well.
                    html.print(lastYear);
                }).setAlign("center");

                new DoubleField(line1, "", "OutNum1_", 4);
                DoubleField colLM1 = new DoubleField(line2, "", "LastYearMonth1_", 4);
                colLM1.setAlign("right");
                // A link is set only when last year's quantity for the month is non-zero; zero
                // months get no site or parameters here. ym is the previous year followed by a
                // two-digit month. For example, searching 2024 gives "202301" for January.
                colLM1.createUrl((record, url1) -> {
                    if (record.getDouble("LastYearMonth1_") != 0) {
                        String ym = lastYear + "01";
                        url1.setSite("FrmSaleForecast.detail");
                        url1.putParam("ym", ym);
                        url1.putParam("partCode", record.getString("PartCode_"));
                        url1.putParam("salesCode", record.getString("SalesCode_"));
                        url1.setTarget("_blank");
                    }
                });

                new DoubleField(line1, "", "OutNum2_", 4);
                DoubleField colLM2 = new DoubleField(line2, "", "LastYearMonth2_", 4);
                colLM2.setAlign("right");
                colLM2.createUrl((record, url1) -> {
                    if (record.getDouble("LastYearMonth2_") != 0) {
                        // Same as January with month "02". The zero-padded suffix keeps ym at six
                        // characters for every month.
                        String ym = lastYear + "02";
                        url1.setSite("FrmSaleForecast.detail");
                        url1.putParam("ym", ym);
                        url1.putParam("partCode", record.getString("PartCode_"));
                        url1.putParam("salesCode", record.getString("SalesCode_"));
                        url1.setTarget("_blank");
                    }
                });

                new DoubleField(line1, "", "OutNum3_", 4);
                DoubleField colLM3 = new DoubleField(line2, "", "LastYearMonth3_", 4);
                colLM3.setAlign("right");
                colLM3.createUrl((record, url1) -> {
                    if (record.getDouble("LastYearMonth3_") != 0) {
                        String ym = lastYear + "03";
                        url1.setSite("FrmSaleForecast.detail");
                        url1.putParam("ym", ym);
                        url1.putParam("partCode", record.getString("PartCode_"));
                        url1.putParam("salesCode", record.getString("SalesCode_"));
                        url1.setTarget("_blank");
                    }
                });

                new DoubleField(line1, "", "OutNum4_", 4);
                DoubleField colLM4 = new DoubleField(line2, "", "LastYearMonth4_", 4);
                colLM4.setAlign("right");
                colLM4.createUrl((record, url1) -> {
                    if (record.getDouble("LastYearMonth4_") != 0) {
                        String ym = lastYear + "04";
                        url1.setSite("FrmSaleForecast.detail");
                        url1.putParam("ym", ym);
                        url1.putParam("partCode", record.getString("PartCode_"));
                        url1.putParam("salesCode", record.getString("SalesCode_"));
                        url1.setTarget("_blank");
                    }
                });

                new DoubleField(line1, "", "OutNum5_", 4);
                DoubleField colLM5 = new DoubleField(line2, "", "LastYearMonth5_", 4);
                colLM5.setAlign("right");
                colLM5.createUrl((record, url1) -> {
                    if (record.getDouble("LastYearMonth5_") != 0) {
                        // The May link follows the same rule, opening FrmSaleForecast.detail for
                        // this part and salesperson in a new tab.
                        String ym = lastYear + "05";
                        url1.setSite("FrmSaleForecast.detail");
                        url1.putParam("ym", ym);
                        url1.putParam("partCode", record.getString("PartCode_"));
                        url1.putParam("salesCode", record.getString("SalesCode_"));
                        url1.setTarget("_blank");
                    }
                });

                new DoubleField(line1, "", "OutNum6_", 4);
                DoubleField colLM6 = new DoubleField(line2, "", "LastYearMonth6_", 4);
                colLM6.setAlign("right");
                colLM6.createUrl((record, url1) -> {
                    if (record.getDouble("LastYearMonth6_") != 0) {
                        String ym = lastYear + "06";
                        url1.setSite("FrmSaleForecast.detail");
                        url1.putParam("ym", ym);
                        url1.putParam("partCode", record.getString("PartCode_"));
                        url1.putParam("salesCode", record.getString("SalesCode_"));
                        url1.setTarget("_blank");
                    }
                });

                new DoubleField(line1, "", "OutNum7_", 4);
                DoubleField colLM7 = new DoubleField(line2, "", "LastYearMonth7_", 4);
                colLM7.setAlign("right");
                colLM7.createUrl((record, url1) -> {
                    if (record.getDouble("LastYearMonth7_") != 0) {
                        String ym = lastYear + "07";
                        url1.setSite("FrmSaleForecast.detail");
                        url1.putParam("ym", ym);
                        url1.putParam("partCode", record.getString("PartCode_"));
                        url1.putParam("salesCode", record.getString("SalesCode_"));
                        url1.setTarget("_blank");
                    }
                });

                new DoubleField(line1, "", "OutNum8_", 4);
                DoubleField colLM8 = new DoubleField(line2, "", "LastYearMonth8_", 4);
                colLM8.setAlign("right");
                colLM8.createUrl((record, url1) -> {
                    if (record.getDouble("LastYearMonth8_") != 0) {
                        String ym = lastYear + "08";
                        url1.setSite("FrmSaleForecast.detail");
                        url1.putParam("ym", ym);
                        url1.putParam("partCode", record.getString("PartCode_"));
                        url1.putParam("salesCode", record.getString("SalesCode_"));
                        url1.setTarget("_blank");
                    }
                });

                new DoubleField(line1, "", "OutNum9_", 4);
                DoubleField colLM9 = new DoubleField(line2, "", "LastYearMonth9_", 4);
                colLM9.setAlign("right");
                colLM9.createUrl((record, url1) -> {
                    if (record.getDouble("LastYearMonth9_") != 0) {
                        String ym = lastYear + "09";
                        url1.setSite("FrmSaleForecast.detail");
                        url1.putParam("ym", ym);
                        url1.putParam("partCode", record.getString("PartCode_"));
                        url1.putParam("salesCode", record.getString("SalesCode_"));
                        url1.setTarget("_blank");
                    }
                });

                new DoubleField(line1, "", "OutNum10_", 4);
                DoubleField colLM10 = new DoubleField(line2, "", "LastYearMonth10_", 4);
                colLM10.setAlign("right");
                colLM10.createUrl((record, url1) -> {
                    if (record.getDouble("LastYearMonth10_") != 0) {
                        String ym = lastYear + "10";
                        url1.setSite("FrmSaleForecast.detail");
                        url1.putParam("ym", ym);
                        url1.putParam("partCode", record.getString("PartCode_"));
                        url1.putParam("salesCode", record.getString("SalesCode_"));
                        url1.setTarget("_blank");
                    }
                });

                new DoubleField(line1, "", "OutNum11_", 4);
                DoubleField colLM11 = new DoubleField(line2, "", "LastYearMonth11_", 4);
                colLM11.setAlign("right");
                colLM11.createUrl((record, url1) -> {
                    if (record.getDouble("LastYearMonth11_") != 0) {
                        String ym = lastYear + "11";
                        url1.setSite("FrmSaleForecast.detail");
                        url1.putParam("ym", ym);
                        url1.putParam("partCode", record.getString("PartCode_"));
                        url1.putParam("salesCode", record.getString("SalesCode_"));
                        url1.setTarget("_blank");
                    }
                });

                new DoubleField(line1, "", "OutNum12_", 4);
                DoubleField colLM12 = new DoubleField(line2, "", "LastYearMonth12_", 4);
                colLM12.setAlign("right");
                colLM12.createUrl((record, url1) -> {
                    if (record.getDouble("LastYearMonth12_") != 0) {
                        // December closes the month links; each month's check reads its own
                        // LastYearMonthN_ field, so a zero in one month does not hide another
                        // month's link.
                        String ym = lastYear + "12";
                        url1.setSite("FrmSaleForecast.detail");
                        url1.putParam("ym", ym);
                        url1.putParam("partCode", record.getString("PartCode_"));
                        url1.putParam("salesCode", record.getString("SalesCode_"));
                        url1.setTarget("_blank");
                    }
                });

                new DoubleField(line1, "", "TotalOutNum", 4).setAlign("right");
                new DoubleField(line2, "", "LastYearTotalNum_", 4).setAlign("right");

                new DoubleField(line1, "", "TotalOutAmount", 4).setAlign("right");
                new DoubleField(line2, "", "LastYearTotalAmount_", 4).setAlign("right");

                new StringField(line1, "", "blank");
                new StringField(line2, "", "blank");

                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setName("导出到XLS").setSite("FrmSaleReview.export");
                // The export link carries the download service id and export key, which the export
                // handler uses to produce the same listing as a spreadsheet.
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());

                // 数据合计
                SumRecord sum = new SumRecord(dataOut);
                // The sums run over every row in dataOut. The Remain fields appear only in this
                // summary, not in the grid.
                sum.addField("CurrentTotalNum_", "CurrentTotalAmount_", "RemainTotalNum_", "RemainTotalAmount_");
                sum.run();

                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");
                new StrongItem(section3).setName("总数量").setValue(sum.getDouble("CurrentTotalNum_"));
                new StrongItem(section3).setName("总金额").setValue(sum.getDouble("CurrentTotalAmount_"));
                new StrongItem(section3).setName("剩余总数量").setValue(sum.getDouble("RemainTotalNum_"));
                new StrongItem(section3).setName("剩余总金额").setValue(sum.getDouble("RemainTotalAmount_"));

                // updateFinish leaves its result in "msg"; clearing it after display means the
                // message appears on one page load only.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // 导出excel
    public IPage export() throws WorkingException {
        // Export is delegated to the queue under this form's name, with FrmSaleReview.export as
        // the route that called it.
        return new ExportExcelQueue(this).export("FrmSaleReview", "FrmSaleReview.export");
    }

    // 审核
    public IPage updateFinish() {
        UICustomPage jspPage = new UICustomPage(this);
        // finish comes from form2's hidden field, and the checkbox values are the backtick-joined
        // code pairs rendered in the grid.
        String finish = getRequest().getParameter("finish");
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleReview");) {
            // The year is read from the shared buffer. If none was saved, the current year is used
            // and written back so later requests see it.
            String year = jspPage.getValue(buff, "Year_");
            if ("".equals(year)) {
                year = new Datetime().format("yyyy");
                buff.setValue("Year_", year);
            }

            // With nothing ticked, no service call is made; the message goes into the buffer and
            // the redirect shows it.
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, "FrmSaleReview");
            } else {
                DataSet dataIn = new DataSet();
                // The dataset head holds the year and target status. Each ticked box adds one
                // record with the part code and sales code split from its value.
                dataIn.head().setValue("Year_", year).setValue("Finish_", finish);
                for (String item : checkBox) {
                    String[] arr = item.split("`");
                    dataIn.append();
                    dataIn.setValue("PartCode_", arr[0]);
                    dataIn.setValue("SalesCode_", arr[1]);
                }

                // Success or failure, the outcome is stored as msg, and the redirect lets execute
                // render it.
                ServiceSign svr = TradeServices.TAppSaleForecast.updateFinish.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    // The text is 审核成功 only when finish equals the current month number. For
                    // example, in May "5" gives 审核成功 and "4" gives 反审核成功.
                    buff.setValue("msg", String.format(finish.equals(String.valueOf(new Datetime().get(Datetime.DateType.Month))) ? "审核成功" : "反审核成功", finish));
                }
            }
        }
        return new RedirectPage(this, "FrmSaleReview");
    }

    /**
     * Returns the year before the given one as text, for example "2024" gives "2023". Input that
     * Integer.parseInt rejects, such as " 2024" with a space, returns an empty string instead of
     * throwing.
     */
    private static String lastYearOf(String year) {
        try {
            return String.valueOf(Integer.parseInt(year) - 1);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * Replaces the five HTML-special characters with entities and returns "" for null. For
     * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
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

    @Override
    public String _call(String funcId) throws Exception {
        // Function dispatch is left entirely to the base class's default handling.
        return super.callDefault(funcId);
    }
}
