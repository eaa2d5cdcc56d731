/*
 * Builds the wholesale giveaway report. A search form is backed by a per-user memory buffer and
 * read from the request. Its row is copied into a request tagged with the BC bill type and the
 * split class path, then sent to download_BySparePart. The result fills a grid whose layout
 * depends on phone or desktop, and the toolbar shows quantity and amount totals. The export link
 * and the grid-customising link built here lead to exportExcel and setCustomGrid, which are
 * separate entry points. The buffer also carries a one-time "msg" value that is shown and then
 * cleared.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.other.SumRecord;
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
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "批发赠送统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchSaleByPartSpare1 extends CustomForm {
    /**
     * Used only when the user has the FrmCurrencyRate menu, to supply the currency choices and the
     * default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("批发赠品统计");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("批发赠送统计");

        // The buffer is keyed by user code and form name, and try-with-resources closes it on
        // every path out, including the early return after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchSaleByPartSpare1")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TSchSaleByPartSpare1").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // Starts as hidden-by-default and becomes selective display on non-phone clients. It
            // is applied only to the customer, salesman and warehouse blocks.
            int display = ViewDisplay.默认隐藏.ordinal();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()));
            search.addBlock(style.getDate("起始日期", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd").required(true));
            // Defaults run from the start of the current month to now. They are written into the
            // row before loadConfig and readAll run.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof());
            search.addBlock(style.getDate("截止日期", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd").required(true));
            search.dataRow().setValue("TBDate_To", new Datetime());
            search.addBlock(style.getString("商品类别", "PartClass_").dialog(DialogConfig.showProductClassDialog()).placeholder("请点击选择大类").readonly(true));
            search.addBlock(style.getCodeName("批发客户", "CusCode_", DialogConfig.showCusDialog()).placeholder("请点击获取客户")).display(display);
            search.addBlock(style.getCodeName("主责业务", "SalesCode_", DialogConfig.showsalesmanDialog())
                    .placeholder("请点击获取业务人员")).display(display);
            search.addBlock(style.getString("仓别", "CWCode_").dialog(DialogConfig.showPartStockDialog())
                    .placeholder("请点击获取仓别")).display(display);
            // Without this menu the Currency_ block and its default are not added, so the row sent
            // to the service has no Currency_ value from here.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                search.addBlock(style.getString("币别", "Currency_").toMap(currencyRate.getCurrencyMap(this)));
                search.dataRow().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // A separate row receives the extra TB and Class keys, so the form's own row is left
            // unchanged.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("TB", TBType.BC.name());

            // The class path is split on "->" into up to three levels. "A->B" gives Class1_=A and
            // Class2_=B, with no Class3_. An empty string splits into one empty element, so
            // Class1_ is set to "".
            var partClass = search.dataRow().getString("PartClass_").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // On failure the page shows only the service message and no grid, totals or export
            // links.
            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_BySparePart.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            jspPage.add("grid", grid);

            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "日期", "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, "单号", "TBNo_");
            new CusField(grid, "客户简称", "CusCode_", "CusName_");
            UserField col3 = new UserField(grid, "主责业务", "SalesCode_", "SalesName_");
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            col4.setShortName("");
            StringField col5 = new StringField(grid, "单位", "Unit_", 2);
            DoubleField col6 = new DoubleField(grid, "赠品数量", "SpareNum_", 4);
            DoubleField col7 = new DoubleField(grid, "单价", "OriUP_", 3);
            DoubleField col8 = new DoubleField(grid, "金额", "Amount_", 3);

            DoubleField col9 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col10 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col11 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            // The rate is printed as the raw double with "%" appended, for example 12.5 becomes
            // "12.5%", with no rounding here.
            col11.createText((row, html) -> {
                html.println(row.getDouble("ProfitRate_") + "%");
            });
            StringField col12 = new StringField(grid, "品牌", "Brand_", 8);
            StringField col13 = new StringField(grid, "商品类别", "PartClass", 12);
            StringField col14 = new StringField(grid, "商品编号", "PartCode_", 6);
            StringField col15 = new StringField(grid, "备注", "Remark_", 12);

            // 单头备注
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank_");
            new StringField(line1, "单头备注", "HRemark", 2);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // The phone layout stacks the chosen fields into compact lines. The customer column
            // and columns 9 to 15 are not placed in these lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            } else {
                // On desktop, columns 9 to 15 form the set handed to GridColumnsManager. Their
                // layout is loaded from MongoDB under this form's name.
                List<AbstractField> items = new ArrayList<>();
                items.add(col9);
                items.add(col10);
                items.add(col11);
                items.add(col12);
                items.add(col13);
                items.add(col14);
                items.add(col15);

                // Before output, the remark line is hidden whenever the dataset's current HRemark
                // is an empty string.
                grid.setBeforeOutput(line -> {
                    line1.setVisible(!"".equals(line1.dataSet().getString("HRemark")));
                });

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TSchSaleByPartSpare1", items, true);
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // Sums SpareNum_ and Amount_ over every row of the service result for the toolbar
            // totals.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("SpareNum_", "Amount_");
            sum.run();
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("SpareNum_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("Amount_"));

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link carries the service id and export key of the query just run.
            UrlRecord url = section3.addUrl();
            url.setName("导出到文件");
            url.setSite("TSchSaleByPartSpare1.exportExcel");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            UISheetUrl section4 = new UISheetUrl(toolbar);
            section4.addUrl().setName("表格自定义").setSite("TSchSaleByPartSpare1.setCustomGrid");

            // The buffered message is shown once and then blanked, so it does not reappear on the
            // next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Reached through the export link built in execute. It passes this form's name and this
     * action's name to the export queue.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TSchSaleByPartSpare1", "TSchSaleByPartSpare1.exportExcel");
    }

    /**
     * Uses the same form name as the key given to loadFromMongo in execute, and posts back to this
     * same action.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);

        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("TSchSaleByPartSpare1", "批发赠品统计");

        page.setOwnerPage("TSchSaleByPartSpare1");
        page.setAction("TSchSaleByPartSpare1.setCustomGrid");
        page.call();

        return page;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
