/*
 * Builds a customer sales analysis report page. A search form, with values kept in a per-user
 * buffer, takes a customer, a date range, an optional currency and a product class path, and the
 * filters go to the local SvrClientCRMAnalyse search service. The service's head supplies the
 * order count and its rows fill the result grid. The toolbar gets formula help notes and an Excel
 * export link tied to this search's service id and export key. A buffered "msg" value is shown
 * once, then cleared.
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
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TOrd", name = "客户CRM分析", group = MenuGroupEnum.管理报表)
@Permission("sell.report.process")
@Component
@Scope("prototype")
public class FrmClientCRMAnalyse extends CustomForm {
    /**
     * Injected rate helper, used only when the FrmCurrencyRate menu is enabled, to supply the
     * currency choices and their default.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("数量=销售数量-退货数量");
        section1.addLine("金额=销售金额-退货金额");
        section1.addLine("比例=金额/报表总金额");

        // The buffer is keyed by user code and form name, so each user keeps separate form values
        // for this page; try-with-resources closes it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmClientCRMAnalyse")) {

            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmClientCRMAnalyse").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            //客户编号
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(
                            style.getCodeName("搜索客户", "CusCode_", new String[]{DialogConfig.showCusDialog()}).placeholder("请点击获取客户")));

            //起始日期
            search.addBlock(style.getDate("起始时间", "TBDate_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // Defaults the range to the current month: the start is the first day and the end, set
            // below, is the last day.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            //截止日期
            search.addBlock(style.getDate("截止时间", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            //订货笔数
            search.addBlock(style.getString("订货笔数", "Num_").readonly(true));

            //Map：币别汇率
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // The currency field and its default exist only when the menu check passes, so
                // Currency_ may be absent from the service input.
                search.addBlock(style.getString("币别", "Currency_").toMap(currencyRate.getCurrencyMap(this)));
                search.dataRow().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }

            //商品类别
            search.addBlock(style.getString("商品类别", "PartClass_")
                    .dialog(new String[]{DialogConfig.showProductClassDialog()})
                    .placeholder("请点击选择商品类别").readonly(true));

            // 加载设计器配置的参数，及读取所有请求参数
            search.loadConfig(this);
            // The form's defaults, buffer and request values are all set up by this point, so
            // everything read below uses the merged values.
            search.readAll(getRequest(), "submit");

            // The service input is a copy, so the Class1_ to Class3_ keys added below never reach
            // the form's own row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());

            // 商品分类处理
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            // The class path is split on "->": "A->B" gives Class1_=A and Class2_=B and leaves
            // Class3_ unset, and any parts past the third are ignored.
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            //调用服务
            ServiceSign svr = TradeServices.SvrClientCRMAnalyse.search.callLocal(this, headIn);
            // On failure the page shows only the service message, with no grid and no export link.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.dataOut().message());
            }
            DataSet dataOut = svr.dataOut();

            //订货笔数
            search.dataRow().setValue("Num_", dataOut.head().getString("OrdCount_"));
            // 列表展示区
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // A row number column, then the three class levels and the quantity, amount, spare,
            // cost, profit and ratio figures from the service rows.
            ItField it = new ItField(grid);
            StringField col0 = new StringField(grid, "大类", "Class1_", 5);
            StringField col1 = new StringField(grid, "中类", "Class2_", 5);
            StringField col9 = new StringField(grid, "系列", "Class3_", 5);
            DoubleField col2 = new DoubleField(grid, "销售数量", "Num_", 5);
            DoubleField col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            DoubleField col5 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
            DoubleField col6 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col7 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col8 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            // The stored rate is printed as it is, followed by a percent sign, so 12.5 shows as
            // "12.5%".
            col8.createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));
            DoubleField col4 = new DoubleField(grid, "比例", "Ratio_", 4);
            // Ratio_ gets the same plain percent display as the profit rate.
            col4.createText((record, html) -> html.println(record.getDouble("Ratio_") + "%"));

            // Only phone clients get this grouped layout: the class columns, then paired quantity
            // and amount, cost and profit, the spare count alone, and ratio with profit rate.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col0, col1, col9);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col5);
                grid.addLine().addItem(col4, col8).setTable(true);
            }

            // The export link goes to this form's export entry and carries the id and export key
            // of the search just run.
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            section.addUrl().setName("导出excel").setSite("FrmClientCRMAnalyse.export")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // A buffered message is shown once and then cleared, so it does not reappear on the
            // next request.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    public IPage export() throws WorkingException {
        // Queues the Excel export under this form's name, using the same export site named in the
        // toolbar link.
        return new ExportExcelQueue(this).export("FrmClientCRMAnalyse", "FrmClientCRMAnalyse.export");
    }

    public String _call(String funcId) throws Exception {
        // Function ids are dispatched through the parent form's default handling.
        return super.callDefault(funcId);
    }

}
