/*
 * Provides a desktop-only web form for adjusting a salesperson's monthly sales forecast by batch.
 * execute builds a search form and, when a query is submitted or a page is requested, downloads
 * forecast rows for the chosen salesperson and year. It then recomputes per-row totals and the
 * current month's remaining quantity, and renders an editable grid whose checkboxes carry each
 * row's values. saveData parses the checked values and sends them to the batch-adjust service. The
 * two methods share a per-user MemoryBuffer: the search form's fields and a one-shot result
 * message pass through it between the save request and the redirected page.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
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
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 销售预测-批次调整
 */
@Webform(module = "TOrd", name = "批次调整预测", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmSaleAdjustBatch extends CustomForm {

    /**
     * Builds the search form and the grid, running the forecast download only on a search or
     * paging request; otherwise the grid stays bound to an empty DataSet.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();

        // Phones get only a message and none of the form, grid or buffer work below.
        if (getClient().isPhone()) {
            jspPage.setMessage("该菜单暂不支持在手机上使用，请在电脑上使用此菜单！");
            return jspPage;
        }

        // The footer button submits form2, whose action is saveData; the check-all control is tied
        // to the checkbox id that every grid row reuses.
        footer.addButton("转移", "javascript:submitForm('form2')");
        footer.setCheckAllTargetId("checkBoxName");

        // help
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("批次调整预测");

        // The buffer key (user code plus form name) matches the one in saveData. This shared key
        // is how Year_, SalesCode_ and the result message cross from the save request to this
        // page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleAdjustBatch")) {
            jspPage.addScriptFile("js/FrmSaleForecastBatch-1.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            // Binding the search form to the buffer lets its values persist per user; saveData
            // later reads Year_ and SalesCode_ from that same buffer.
            search.buffer(buff).action("FrmSaleAdjustBatch").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("maxRecord"));
            // The default record limit is 500, which matches the grid page size set below.
            search.dataRow().setValue("maxRecord", 500);

            search.addBlock(style.getString("当前年份", "Year_").readonly(true));
            // The year is set from the current date and shown read-only, so each query and save
            // covers only the current year.
            search.dataRow().setValue("Year_", new Datetime().format("yyyy"));

            search.addBlock(style.getCodeName("业务人员", "SalesCode_", //
                    new String[]{DialogConfig.showsalesmanDialog()})
                    .placeholder("请点击获取业务人员"));
            search.addBlock(style.getString("销售状态", "Status_").toMap("", "所有商品")
                    .toMap("0", "正常销售").toMap("1", "新品").toMap("2", "呆滞"));
            search.addBlock(style.getString("商品品牌", "Brand_").dialog(new String[]{DialogConfig.showBrandDialog()})
                    .placeholder("请点击获取品牌").readonly(true));
            search.addBlock(style.getString("商品类别", "partClass").dialog(new String[]{DialogConfig.showProductClassDialog()})
                    .placeholder("请点击选择商品类别").readonly(true));
            search.addBlock(style.getBoolean("仅显示总数量不为0的数据", "NotCurrentTotalNum_"));

            search.loadConfig(this);
            // readAll loads request values into the search row; the "submit" parameter marks a
            // search request.
            search.readAll(getRequest(), "submit");


            DataSet dataOut = new DataSet();
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmSaleAdjustBatch.saveData");
            DataGrid grid = jspPage.createGrid(form, dataOut);
            grid.getPages().setPageSize(500);

            // 查询
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // A paging request (pageno) re-runs the query as well, so the grid can be refilled on
            // page changes.
            if (submit != null || pageno != null) {
                // 判断是否选择了业务员
                if (!search.dataRow().hasValue("SalesCode_")) {
                    jspPage.setMessage("需要选择业务进行查询");
                    return jspPage;
                }
                // 查询条件
                DataRow headIn = new DataRow();
                headIn.setValue("Year_", search.dataRow().getString("Year_")); // 年份
                headIn.setValue("SalesCode_", search.dataRow().getString("SalesCode_")); //业务人员
                headIn.setValue("SearchText_", search.dataRow().getString("SearchText_")); //商品品名料号
                headIn.setValue("Status_", search.dataRow().getString("Status_")); //销售状态
                headIn.setValue("Brand_", search.dataRow().getString("Brand_")); //商品品牌
                headIn.setValue("NotCurrentTotalNum_", search.dataRow().getString("NotCurrentTotalNum_")); //仅显示总数量不为0的数据
                headIn.setValue("MaxRecord_", search.dataRow().getInt("maxRecord"));

                // 切割系列、系列2、系列3
                String[] partClass = search.dataRow().getString("partClass").split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]); //系列
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]); //系列2
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]); //系列3
                }

                // A failed download shows the service message and returns early, leaving the grid
                // empty.
                ServiceSign svr = TradeServices.TAppSaleForecast.download.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
                grid.setDataSet(dataOut);
            }

            // The current month number selects which CurrentMonthN_, AdjustNumN_ and OutNumN_
            // columns feed the remaining-quantity figure below.
            int month = new Datetime().get(Datetime.DateType.Month);
            // 循环计算每行数据的总数量、总金额
            dataOut.first();
            while (dataOut.fetch()) {
                // 总数量
                double totalOutNum = 0;
                // TotalOutNum is the sum of OutNum1_ through OutNum12_, and the amount is that sum
                // times the wholesale price. For example, a yearly sum of 30 at OutUP2_ 2.5 gives
                // 75.
                for (int i = 1; i <= 12; i++) {
                    totalOutNum = totalOutNum + dataOut.getDouble(String.format("OutNum%s_", i));
                }
                // 总金额
                double totalOutAmount = totalOutNum * dataOut.getDouble("OutUP2_");

                dataOut.setValue("TotalOutNum", totalOutNum);
                dataOut.setValue("TotalOutAmount", totalOutAmount);

                double lastNum = dataOut.getDouble(String.format("CurrentMonth%s_", month));
                double lastAdjustNum = dataOut.getDouble(String.format("AdjustNum%s_", month));
                double lastOutNum = dataOut.getDouble(String.format("OutNum%s_", month));

                // For example, in month 5 with CurrentMonth5_=100, AdjustNum5_=20 and OutNum5_=45,
                // the result is 75.
                double remainNum = lastNum + lastAdjustNum - lastOutNum; //当月余量

                // The forecast column for the current month is overwritten with the remaining
                // quantity. That value then appears in the grid and in the checkbox value that
                // saveData receives.
                dataOut.setValue(String.format("CurrentMonth%s_", month), remainNum);
            }
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            // Each checkbox value joins 14 fields with backticks in a fixed order: part code,
            // wholesale price, then CurrentMonth1_ through CurrentMonth12_. saveData reads them
            // back by position (arr[0] to arr[13]), so the two orders must stay identical. All
            // boxes share the name checkBoxName, so the request returns every checked value as an
            // array.
            select.createText((field, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s`%s`%s`%s`%s`%s`%s`%s`%s`%s`%s`%s\"/>", escapeHtml(field.getString("PartCode_")),
                        field.getString("OutUP2_"),
                        field.getString("CurrentMonth1_"),
                        field.getString("CurrentMonth2_"),
                        field.getString("CurrentMonth3_"),
                        field.getString("CurrentMonth4_"),
                        field.getString("CurrentMonth5_"),
                        field.getString("CurrentMonth6_"),
                        field.getString("CurrentMonth7_"),
                        field.getString("CurrentMonth8_"),
                        field.getString("CurrentMonth9_"),
                        field.getString("CurrentMonth10_"),
                        field.getString("CurrentMonth11_"),
                        field.getString("CurrentMonth12_"));
            });

            new ItField(grid);
            new StringField(grid, "品名规格", "descSpec").setWidth(10)
                    .createText((field, html) -> {
                        // A positive SalesStatus_ adds a salesStatus-role badge before the name.
                        // Codes 1 to 4 get a label, and any other positive code gets a badge with
                        // no text.
                        int salesStatus = field.getInt("SalesStatus_");
                        String desc = field.getString("Desc_");
                        String partCode = field.getString("PartCode_");
                        String spec = field.getString("Spec_");
                        // A non-empty spec is escaped and shown in grey after the link; an empty
                        // spec adds nothing.
                        if (!"".equals(spec)) {
                            spec = String.format("<font style=\"color: #666666;\">%s</font>", escapeHtml(spec));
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
                        // The description links to the PartInfo page with the part code as the
                        // "code" parameter, opening in a new window.
                        UrlRecord url = new UrlRecord();
                        url.setSite("PartInfo");
                        url.setName(desc);
                        url.putParam("code", partCode);
                        url.setTarget("_blank");
                        html.print("<a href=\"%s\" target=\"%s\">%s%s</a> %s", url.getUrl(), url.getTarget(), img != null ? img.toString() : "", escapeHtml(url.getName()), spec);
                    });
            new StringField(grid, "商品料号", "PartCode_");
            new StringField(grid, "批发价", "OutUP2_");
            new StringField(grid, "审核状态", "Finish_");
            new StringField(grid, "销售状态", "Status_");


            // The twelve month columns are editable, and each edit calls the page script
            // gridCountNum(). Their edited values are what the checkbox value must carry to
            // saveData.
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
            // The total-quantity column is read-only, since the per-month columns are the ones
            // edited.
            DoubleField colCM13 = new DoubleField(grid, "总数量", "CurrentTotalNum_", 4);
            colCM13.setReadonly(true);
            new DoubleField(grid, "总金额", "CurrentTotalAmount_", 4);

            // A message left by saveData before its redirect is shown once here and then cleared,
            // so later loads do not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Turns the checked rows into an input DataSet for the batch-adjust service. The outcome is
     * stored in the buffer and the browser is redirected back to the form, where execute displays
     * it.
     */
    public IPage saveData() throws IOException, DataValidateException {

        String checkBox[] = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleAdjustBatch")) {
            // When nothing is checked, the method writes a message to the buffer and redirects
            // without calling the service.
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, "FrmSaleAdjustBatch");
            }
            // Year_ comes from the buffer the search form filled, not from this request. A blank
            // year means no search ran in this buffer, so the save is refused with a validation
            // error.
            String year = buff.getString("Year_");
            if ("".equals(year)) {
                throw new DataValidateException("缓存出错，请重新输入查询年份，进行查询后，再执行保存操作！");
            }
            DataSet dataIn = new DataSet();
            String salesCode = buff.getString("SalesCode_");
            if (checkBox != null) {
                for (String item : checkBox) {
                    // Splits on the same backtick separator the checkbox renderer used. Index 0 is
                    // the part code, 1 is the price, and 2 to 13 are months 1 to 12.
                    String[] arr = item.split("`");
                    dataIn.append();
                    dataIn.setValue("PartCode_", arr[0]);
                    // Every row gets the same salesperson and year from the buffer, so one save
                    // covers only the salesperson last searched.
                    dataIn.setValue("SalesCode_", salesCode);
                    dataIn.setValue("Year_", year);
                    dataIn.setValue("OutUP2_", arr[1]);
                    dataIn.setValue("CurrentMonth1_", arr[2]);//当前月份1
                    dataIn.setValue("CurrentMonth2_", arr[3]);//当前月份2
                    dataIn.setValue("CurrentMonth3_", arr[4]);//当前月份3
                    dataIn.setValue("CurrentMonth4_", arr[5]);//当前月份4
                    dataIn.setValue("CurrentMonth5_", arr[6]);//当前月份5
                    dataIn.setValue("CurrentMonth6_", arr[7]);//当前月份6
                    dataIn.setValue("CurrentMonth7_", arr[8]);//当前月份7
                    dataIn.setValue("CurrentMonth8_", arr[9]);//当前月份8
                    dataIn.setValue("CurrentMonth9_", arr[10]);//当前月份9
                    dataIn.setValue("CurrentMonth10_", arr[11]);//当前月份10
                    dataIn.setValue("CurrentMonth11_", arr[12]);//当前月份11
                    dataIn.setValue("CurrentMonth12_", arr[13]);//当前月份12
                }
            }

            ServiceSign svr = TradeServices.TAppSaleForecast.saveSaleAdjustBatch.callLocal(this, dataIn);

            // On success a fixed success message is stored; otherwise the service's own message
            // is. Either way the redirect lets execute show it.
            if (svr.isOk()) {
                buff.setValue("msg", "导入成功");
            } else {
                buff.setValue("msg", svr.message());
            }

            return new RedirectPage(this, "FrmSaleAdjustBatch");

        }
    }

    /**
     * Passes funcId on to the base class's default dispatch, with no handling of its own.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Replaces the five HTML-special characters with entities and returns "" for null. For
     * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. It is used for text placed into
     * markup: the part code in the checkbox value, the spec and the link name.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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
