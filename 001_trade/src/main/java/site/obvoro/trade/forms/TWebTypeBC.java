/*
 * Builds a sales-by-product-category report page. A search form collects the category path, date
 * range, customer, customer type and, when enabled, currency. Those values go to the
 * download_ByBCAGClass trade service, and the returned rows are shown in a grid with quantity and
 * amount share columns. A MemoryBuffer keyed by user and form name is attached to the search form
 * and also carries a one-shot "msg" value. The toolbar's export link passes the service id and
 * export key of this query to TWebTypeBC.export.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "商品类别统计", group = MenuGroupEnum.管理报表)
@Description("按年月查询每个商品类别的销售数据")
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TWebTypeBC extends CustomForm {
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // The buffer is tied to the search form through search.buffer(buff) below;
        // try-with-resources closes it on every exit, including the early return when the service
        // fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebTypeBC")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The default range is the current month, from its first to its last day; it applies
            // until the request supplies other dates.
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            dataIn.setValue("TBDate_To", new FastDate().toMonthEof().getDate());
            search.action("TWebTypeBC").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the optional filters start hidden and the plain template is used; other
            // clients get selectable filters and the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getString("商品类别", "PartClass")
                    .placeholder("所有大类").dialog("showProductClassDialog")
                    .readonly(true)));
            search.addBlock(formStyle
                    .getDateRange("统计日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle .getString("客户搜索", "CusCode_")
                    .dialog("showCusDialog").readonly(true)).display(display);
            search.addBlock(formStyle.getString("客户类别", "CusType_")
                    .dialog("showCusTypeDialog")).display(display);

            // The currency filter appears only when CusMenus reports the FrmCurrencyRate menu as
            // ordered. loadToMap fills currencyMap with the choices, and its return value becomes
            // the preset Currency_.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                Map<String, String> currencyMap = new LinkedHashMap<>();
                dataIn.setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                search.addBlock(formStyle.getString("币别", "Currency_").toMap(currencyMap)).display(display);
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // PartClass holds a path joined by "->". For example, "Shoes->Boots" gives
            // Class1_="Shoes" and Class2_="Boots", with no Class3_. Segments after the third are
            // ignored, and an empty PartClass still splits into one empty segment, so Class1_ is
            // set to "".
            String[] partClass = search.dataRow().getString("PartClass").split("->");
            DataRow head = new DataRow();
            head.copyValues(search.dataRow());
            if (partClass.length > 0) {
                head.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                head.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                head.setValue("Class3_", partClass[2]);
            }
            // The service runs in-process with the search values plus class levels. On failure
            // only its message is shown, with no grid or export link.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByBCAGClass.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");

            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "类别", "Class_", 3);
            AbstractField col2 = new DoubleField(grid, "数量", "Num_", 3);
            AbstractField col3 = new DoubleField(grid, "金额", "OriAmount_", 3);
            // The share columns have no field of their own. They print NumRate or AmountRate with
            // a percent sign (12.5 shows as "12.5%") and stay blank on the totals row whose Class_
            // is "合计：".
            AbstractField col4 = new StringField(grid, "数量占销售比例", "", 3);
            col4.createText((rs, html) -> {
                if (!"合计：".equals(rs.getString("Class_")))
                    html.print("%s%%", rs.getDouble("NumRate"));
            });
            col4.setAlign("right");
            AbstractField col5 = new StringField(grid, "金额占销售比例", "", 3);
            col5.createText((rs, html) -> {
                if (!"合计：".equals(rs.getString("Class_")))
                    html.print("%s%%", rs.getDouble("AmountRate"));
            });
            col5.setAlign("right");
            // Only on phones is each record regrouped into three lines (index and class, quantity
            // with its share, amount with its share), and the empty-result hint is added only
            // there.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
            }
            jspPage.add("grid", grid);

            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine("商品类别出货统计");
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            UrlRecord url = section.addUrl();
            url.setName("导出文件");
            url.setSite("TWebTypeBC.export");
            // Both parameters come from this call's result, so the export refers to the same query
            // that built the grid.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // The buffered message is shown once and then cleared, so it does not reappear on the
            // next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * The site name passed here must match the one set on the export link in execute().
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TWebTypeBC", "TWebTypeBC.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
