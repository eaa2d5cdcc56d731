/*
 * Builds a sales report page that totals sales, returns, gifts, cost and profit per item over a
 * date range. execute fills a row of default filters, lets the search form overlay it with
 * buffered and submitted values, splits the chosen category path into up to three class levels,
 * and passes the row to the local TAppTypePart search service. The returned dataset feeds both the
 * grid and a summary line of sums, and the service id and export key go into an export link that
 * the export method serves through an Excel queue. A per-user memory buffer keyed by this form's
 * name is bound to the search form and also carries a message that is shown once.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UISpan;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.ExternalUrl;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "型号商品料号统计", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2023-09-06")
public class TSchTypePart extends CustomForm {

    /**
     * Injected rate helper, used only to fill the currency option map and the default Currency_
     * value when the currency menu is ordered.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Every step runs inside the buffer's try block, so the buffer is closed both on the normal
     * return and on the early return after a failed service call.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProductAnalysis", "单品销售分析");
        header.setPageTitle("型号商品料号统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("销售数量栏位中已不包含赠品数量，销售数量取整型号子项最小销售数量，销售金额取整个型号子项销售金额汇总");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchTypePart")) {
            // Defaults apply only until the form overlays submitted or buffered values: a date
            // range from toMonthBof to toMonthEof of the current date, with sorting by amount.
            DataRow current = new DataRow();
            current.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            current.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            current.setValue("Sort", "Amount");
            // Stays empty unless the currency menu is ordered, and in that case Currency_ is never
            // set and no currency block is added.
            Map<String, String> fdCurrency = new HashMap<>();
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                current.setValue("Currency_", currencyRate.loadToMap(this, fdCurrency));
            }
            // MaxRecord_ and Status_ go to the service unchanged unless a form field or loaded
            // config overrides them.
            current.setValue("MaxRecord_", 500);
            current.setValue("Status_", "-2");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.templateId(this.getClass().getSimpleName() + "execute_search");
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            search.action("TSchTypePart");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getDate("起始日期", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).display(0);
            search.addBlock(style.getDate("截止日期", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).display(0);
            SsrBlock brandTl = search.addBlock(style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()));
            brandTl.option("placeholder", "点击选择获取品牌");
            SsrBlock classTl = search.addBlock(style.getString("商品类别", "PartClass_").dialog("showProductClassDialog"));
            classTl.option("placeholder", "请点击选择大类");
            classTl.option("readonly", "true");
            SsrBlock searchTl = search.addBlock(style.getString("商品搜索", "SearchText_"));
            searchTl.option("autofocus", "true");
            search.addBlock(style.getString("品名搜索", "Desc_"));
            search.addBlock(style.getString("规格搜索", "Spec_"));
            SsrBlock cusCodeTl = search.addBlock(style.getCodeName("客户简称", "CusCode_", DialogConfig.showCusDialog()));
            cusCodeTl.option("placeholder", "点击选择获取客户");
            SsrBlock whTl = search.addBlock(style.getString("商品库别", "WHCode_").dialog(DialogConfig.showPartStockDialog()));
            whTl.option("placeholder", "点击选择仓别");
            SsrBlock saleTl = search.addBlock(style.getCodeName("业务人员", "SalesCode_", DialogConfig.showsalesmanDialog()));
            saleTl.option("placeholder", "请点击获取业务人员");
            // The empty key lists every row, and "Amount" matches the default set on the row
            // above, so that option starts selected.
            FormStringField sortString = style.getString("排序选择", "Sort");
            sortString.toMap("", "查询所有");
            sortString.toMap("Amount", "按总金额倒序");
            sortString.toMap("Profit", "按毛利倒序");
            sortString.toMap("ProfitRate", "按毛利率倒序");
            sortString.toMap("Num", "按销售数量倒序");
            search.addBlock(sortString);
            // Copies the options that loadToMap gathered; the options appear in the order the
            // HashMap iterates them at copy time.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                Map<String, String> currencyMap = new LinkedHashMap<>();
                for (Map.Entry<String, String> entry : fdCurrency.entrySet()) {
                    currencyMap.put(entry.getKey(), entry.getValue());
                }
                search.addBlock(style.getString("币别", "Currency_").toMap(currencyMap));
            }
            SsrBlock areaTl = search.addBlock(style.getString("地区搜索", "searchArea").dialog("showAreaDialog"));
            areaTl.option("placeholder", "请点击选择地区");
            areaTl.option("readonly", "true");
            search.addBlock(style.getString("客户类别", "CusType_").dialog("showCusTypeDialog"));
            search.addBlock(style.getSubmitButton());

            // 载入配置内容
            search.loadConfig(this);
            // 获取前端传过来的参数值
            search.readAll(getRequest(), "submit", "search");

            // For example "A->B->C" gives Class1_=A, Class2_=B and Class3_=C, and any fourth
            // segment is ignored. An empty PartClass_ splits into one empty string, so Class1_ is
            // set to "".
            String[] PartClass = current.getString("PartClass_").split("->");
            if (PartClass.length > 0) {
                current.setValue("Class1_", PartClass[0]);
            }
            if (PartClass.length > 1) {
                current.setValue("Class2_", PartClass[1]);
            }
            if (PartClass.length > 2) {
                current.setValue("Class3_", PartClass[2]);
            }

            // The whole filter row is the service input. On failure the page shows the service
            // message and returns without the grid, totals or export link, and the buffered msg is
            // left unread.
            ServiceSign svr = TradeServices.TAppTypePart.search.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 数据列表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            // Each cell shows an optional image link when ReadmeUrl_ is non-empty, a tag for
            // Classify_ (1 gives 型号, 2 gives 子项, and any other positive value gives an empty
            // span), and then a PartInfo link that opens in a new tab. Desc_ and Spec_ pass
            // through escapeHtml before they are printed.
            StringField col1 = new StringField(grid, "品名规格", "descSpec", 12);
            col1.setShortName("");
            col1.createText((record, html) -> {
                String descSpec = record.getString("Desc_");
                String partCode = record.getString("PartCode_");
                String spec_ = record.getString("Spec_");
                String readmeUrl = record.getString("ReadmeUrl_");
                if (!"".equals(readmeUrl)) {
                    ExternalUrl url = new ExternalUrl(readmeUrl);
                    html.println("<a href=\"%s\"><img src='%s'></a>", url.getUrl(), ImageConfig.TAOBAO());
                }
                UISpan classify = null;
                if (record.getInt("Classify_") > 0) {
                    classify = new UISpan();
                    classify.setRole("salesStatus");
                    if (record.getInt("Classify_") == 1) {
                        classify.setText("型号");
                    } else if (record.getInt("Classify_") == 2) {
                        classify.setText("子项");
                    }
                }
                UrlRecord url = new UrlRecord();
                url.setSite("PartInfo");
                url.setName(descSpec);
                url.putParam("code", partCode);
                url.setTarget("_blank");
                html.print("<a href=\"%s\" target=\"%s\">%s%s</a> %s", url.getUrl(), url.getTarget(), classify != null ? classify.toString() : "", escapeHtml(url.getName()), escapeHtml(spec_));
            });
            DoubleField col3 = new DoubleField(grid, "销售数量", "Num_", 4);
            DoubleField col4 = new DoubleField(grid, "销售金额", "Amount_", 4);
            DoubleField col5 = new DoubleField(grid, "退货数量", "BackNum_", 4);
            DoubleField col6 = new DoubleField(grid, "退货金额", "BackAmount_", 4);
            DoubleField col7 = new DoubleField(grid, "赠品数量", "SpareNum_", 4);
            DoubleField col8 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col9 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col10 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            // Prints the raw double with a percent sign, so 12.5 becomes "12.5%"; the value is not
            // rounded or scaled here.
            col10.createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));
            // The phone layout puts the index and description on the first line and pairs the
            // numeric columns two per table row.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            }

            // 数据合计
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            // Sums each listed field over all rows of the service result, so the totals cover only
            // the rows the service returned.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "BackNum_", "BackAmount_", "SpareNum_", "CostAmount_", "Profit_").run();
            new StrongItem(section1).setName("销售数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section1).setName("销售金额").setValue(sum.getDouble("Amount_"));
            new StrongItem(section1).setName("退货数量").setValue(sum.getDouble("BackNum_"));
            new StrongItem(section1).setName("退货金额").setValue(sum.getDouble("BackAmount_"));
            new StrongItem(section1).setName("赠品数量").setValue(sum.getDouble("SpareNum_"));
            // Net amount is sales less returns; for example 1000 sold and 150 returned shows 850.
            new StrongItem(section1).setName("总金额").setValue(sum.getDouble("Amount_") - sum.getDouble("BackAmount_"));
            // Cost and profit appear only when the profit-view option is on. Profit here is
            // recomputed from the sums as sales less returns less cost (1000 - 150 - 600 = 250)
            // rather than read from the summed Profit_.
            if (AllowViewProfit.isOn(this)) {
                new StrongItem(section1).setName("成本").setValue(sum.getDouble("CostAmount_"));
                new StrongItem(section1).setName("毛利").setValue(sum.getDouble("Amount_") - sum.getDouble("BackAmount_") - sum.getDouble("CostAmount_"));
            }
            // The record count equals the dataset size, which can reach MaxRecord_ when the
            // service stops there.
            if (!getClient().isPhone())
                new StrongItem(section1).setName("总记录数").setValue(dataOut.size());

            // The link sends the search service id and its export key as parameters to the
            // TSchTypePart.export page.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url2 = section2.addUrl();
            url2.setName("导出XSL").setSite("TSchTypePart.export");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            // Reading msg and then blanking it in the buffer makes a stored message display on one
            // page load only.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Passes this form's name and the export page name to the Excel export queue, which builds the
     * result page.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchTypePart", "TSchTypePart.export");
    }

    /**
     * Every function code goes to the default dispatch, so this form adds no routing of its own.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Returns "" for null, otherwise replaces the five HTML-significant characters; for example
     * A<B & "C" becomes A&lt;B &amp; &quot;C&quot;. The builder starts at the input length and
     * grows as entities lengthen the text.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }
}
