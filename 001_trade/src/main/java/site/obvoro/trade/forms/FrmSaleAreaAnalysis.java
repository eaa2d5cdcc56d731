/*
 * Builds a customer-area sales report that drills down from area totals to customers, products and
 * single shipment lines. execute reads an area path, a date range and an optional currency, works
 * out which area level to group by, calls SvrSaleAreaAnalysis.download and shows the rows with a
 * totals footer. Each row links to areaDetail and proDetail with the row's area and the grouping
 * level. Those pages, and cusDetail reached from areaDetail, take dates, currency and the higher
 * area levels from a per-user memory buffer keyed "FrmSaleAreaAnalysis", which execute also opens
 * and writes to. Every page has a matching export method that hands its page and export path to
 * ExportExcelQueue.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered as a web form in module TOrd behind the sell.report.total permission; prototype scope
 * makes Spring create a new instance for each bean lookup, so request state held on the form is
 * not shared.
 */
@Webform(module = "TOrd", name = "客户地区统计", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmSaleAreaAnalysis extends CustomForm {

    /**
     * Injected rate service, used here only when the currency menu is enabled, to fill the
     * currency choices and their default.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the top-level report: search form, one grid row per area at the chosen level, a
     * totals footer and an export link.
     */
    @Override
    public IPage execute() throws Exception {
        // The toolbar comes from this page, so the help section, the footer and the export options
        // below all render in the page's toolbar area.
        UICustomPage jspPage = new UICustomPage(this);
        //底部工具
        UIToolbar toolbar = jspPage.getToolBar(this);

        //头部
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("客户地区统计");

        // Same buffer key that areaDetail, proDetail and cusDetail open as buffSearch, so the
        // dates, currency and Area1_ to Area3_ stored through it here are what those pages read;
        // try-with-resources closes it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSaleAreaAnalysis")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form works on a fresh DataRow and is bound to buff, so its values can be kept in
            // the user's buffer and read back by the detail pages.
            search.buffer(buff).action("FrmSaleAreaAnalysis").dataRow(new DataRow()).strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // The area picker is read-only and filled from the area dialog; the split below treats
            // its value as a "/"-separated path of up to three levels.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style
                    .getString("地区搜索", "searchArea").dialog(DialogConfig.showAreaDialog()).placeholder("请点击选择地区")
                    .readonly(true)));
            search.addBlock(style
                    .getDateRange("日期范围", "BeginDate_", "EndDate_")
                    .placeholder("yyyyMM")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            // Defaults of the first and last day of the current month are written before
            // loadConfig and readAll, so they act as starting values when nothing else is read in.
            search.dataRow().setValue("BeginDate_", new Datetime().toMonthBof().getDate());
            search.dataRow().setValue("EndDate_", new Datetime().toMonthEof().getDate());
            // The currency field and its default appear only when FrmCurrencyRate is an ordered
            // menu; otherwise Currency_ is not set in the row here.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                search.addBlock(style.getString("币别", "Currency_")
                        .toMap(currencyRate.getCurrencyMap(this)));
                search.dataRow().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // headIn is the form's own row, so the area keys and Field set below sit next to the
            // dates and currency when the row is sent to the service.
            DataRow headIn = search.dataRow();
            // Field names the level one below the deepest chosen level, and that level is what the
            // service groups by. For example, "A/B/C" sets Area1_=A, Area2_=B, Area3_=C and
            // Field=Area4_; "A/B" gives Field=Area3_; "A" gives Field=Area2_; an empty picker
            // groups by Area1_. Parts after the third are ignored. Each chosen level is also
            // written to buff so the detail pages can rebuild the full path.
            if (!Utils.isEmpty(search.dataRow().getString("searchArea"))) {
                String[] area = search.dataRow().getString("searchArea").split("/");
                if (area.length > 2) {
                    headIn.setValue("Area1_", area[0]);
                    buff.setValue("Area1_", area[0]);
                    headIn.setValue("Area2_", area[1]);
                    buff.setValue("Area2_", area[1]);
                    headIn.setValue("Area3_", area[2]);
                    buff.setValue("Area3_", area[2]);
                    headIn.setValue("Field", "Area4_");
                } else if (area.length > 1) {
                    headIn.setValue("Area1_", area[0]);
                    buff.setValue("Area1_", area[0]);
                    headIn.setValue("Area2_", area[1]);
                    buff.setValue("Area2_", area[1]);
                    headIn.setValue("Field", "Area3_");
                } else {
                    headIn.setValue("Area1_", area[0]);
                    buff.setValue("Area1_", area[0]);
                    headIn.setValue("Field", "Area2_");
                }
            } else {
                headIn.setValue("Field", "Area1_");
            }

            // On failure the page is returned with only the service message and no grid, footer or
            // export link.
            ServiceSign svr = TradeServices.SvrSaleAreaAnalysis.download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "区域简称", "Area_", 4);
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            DoubleField col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            DoubleField col4 = new DoubleField(grid, "退货数量", "BackNum_", 4);
            DoubleField col5 = new DoubleField(grid, "退货金额", "BackAmount_", 4);
            DoubleField col6 = new DoubleField(grid, "备品", "SpareNum_", 4);
            DoubleField col10 = new DoubleField(grid, "备品金额", "SpareAmount_", 4);
            DoubleField col7 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col8 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col9 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            // ProfitRate_ is printed as the raw value with "%" appended, so the service must send
            // it already scaled; for example 12.5 renders as "12.5%".
            col9.createText((record, html) -> {
                html.println(record.getDouble("ProfitRate_") + "%");
            });
            // col11 stays null unless the corporation code is 131001, which adds the
            // PerContribute_ column.
            DoubleField col11 = null;
            if ("131001".equals(getCorpNo())) {
                col11 = new DoubleField(grid, "人均贡献", "PerContribute_");
            }
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("内容");
            // The link carries the row's Area_ and the shared Field, so areaDetail knows which
            // level the area value belongs to. headIn is read when the link is built, after Field
            // has been fixed above.
            opera.createUrl((record, url) -> {
                url.setSite("FrmSaleAreaAnalysis.areaDetail");
                url.putParam("area", record.getString("Area_"));
                url.putParam("field", headIn.getString("Field"));
                url.setTarget("_blank");
            });
            OperaField opera2 = new OperaField(grid);
            opera2.setValue("商品统计").setShortName("");
            // Same parameters as the content link, but it opens the product summary for the area.
            opera2.createUrl((record, url) -> {
                url.setSite("FrmSaleAreaAnalysis.proDetail");
                url.putParam("area", record.getString("Area_"));
                url.putParam("field", headIn.getString("Field"));
                url.setTarget("_blank");
            });
            // For phone clients the fields are regrouped into lines: the index, area and content
            // link first, then pairs of figures as small tables.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col10).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col11).setTable(true);
            }

            // 尾部
            UISheetLine foot = new UISheetLine(toolbar);
            foot.setCaption("数据合计");
            // SumRecord adds the listed fields over all rows of dataOut. ProfitRate_ is not summed
            // because a sum of rates means nothing; the footer rate is worked out from the totals
            // below.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "SpareNum_", "SpareAmount_", "Amount_", "CostAmount_", "Profit_", "BackNum_",
                    "BackAmount_").run();
            new StrongItem(foot).setName("销售数量").setValue(sum.getDouble("Num_"));

            double amount = sum.getDouble("Amount_");
            new StrongItem(foot).setName("销售金额").setValue(amount);

            new StrongItem(foot).setName("退货数量").setValue(sum.getDouble("BackNum_"));
            double backAmount = sum.getDouble("BackAmount_");
            new StrongItem(foot).setName("退货金额").setValue(backAmount);
            new StrongItem(foot).setName("备品").setValue(sum.getDouble("SpareNum_"));
            new StrongItem(foot).setName("备品金额").setValue(sum.getDouble("SpareAmount_"));
            // Plugins may add their own totals here, so they appear after the spare figures and
            // before cost and profit.
            Plugins.attachDataTotal(this, foot, dataOut, "execute");

            new StrongItem(foot).setName("成本").setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(foot).setName("毛利").setValue(profit);
            // Gross margin is profit over net sales. For example, amount 1000, backAmount 200 and
            // profit 160 give 160 / 800 * 100 = 20. When net sales are zero the item is left out,
            // which avoids dividing by zero and showing Infinity or NaN.
            if (amount - backAmount != 0) {
                new StrongItem(foot).setName("毛利率").setValue(Utils.roundTo(profit / (amount - backAmount) * 100, -1));
            }

            //功能按钮
            UISheetExportUrl options = new UISheetExportUrl(toolbar);
            // The export link carries this call's service id and export key; the export method
            // handles the link.
            UrlRecord url = options.addUrl();
            url.setName("导出XLS");
            url.setSite("FrmSaleAreaAnalysis.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // A message left in the buffer is shown once and then cleared, so it does not come
            // back on the next load.
            String msg = jspPage.getValue(buff, "msg"); //错误信息顯示
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the main page name and this export path to ExportExcelQueue.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSaleAreaAnalysis", "FrmSaleAreaAnalysis.export");
    }

	/*------------------------------------------------------地区统计明细-----------------------------------------------------*/

    /**
     * 省/市/县统计
     */
    public IPage areaDetail() {
        // Lists customers in one area at the level chosen on the main page, with totals and a link
        // to each customer's lines.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("地区明细");
        //底部工具
        UIToolbar toolbar = jspPage.getToolBar(this);

        //头部
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("地区统计明细");

        // buff holds this page's area and field, which the link from execute sends. buffSearch is
        // the main page's buffer, read for dates, currency and the higher area levels.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmSaleAreaAnalysis.areaDetail");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm,
                     getUserCode(), "FrmSaleAreaAnalysis")) {
            String area = jspPage.getValue(buff, "area");
            String field = jspPage.getValue(buff, "field");
            String dateFrom = jspPage.getValue(buffSearch, "BeginDate_");
            // If the main page never stored a date, the current month is used and written back to
            // the shared buffer, so cusDetail, opened from here, gets the same range.
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
                buffSearch.setValue("BeginDate_", new Datetime().toMonthBof().getDate());
            }
            String dateTo = jspPage.getValue(buffSearch, "EndDate_");
            if ("".equals(dateTo)) {
                dateTo = new Datetime().toMonthEof().getDate();
                buffSearch.setValue("EndDate_", new Datetime().toMonthEof().getDate());
            }

            DataRow headIn = new DataRow();
            headIn.setValue("BeginDate_", dateFrom);
            headIn.setValue("EndDate_", dateTo);
            // Currency_ is passed through as stored, which is empty when the main page had no
            // currency field.
            headIn.setValue("Currency_", jspPage.getValue(buffSearch, "Currency_"));


            // field says which level the area value is, and the levels above it come from the main
            // page's buffer. For example, field=Area3_ with area "C" sends Area1_ and Area2_ from
            // the buffer and Area3_=C. The final else covers Area4_ and any other value, including
            // an empty one, and treats area as a town.
            if ("Area1_".equals(field)) {
                section.addLine("省：" + area);
                headIn.setValue("Area1_", area);
            } else if ("Area2_".equals(field)) {
                section.addLine("省：" + jspPage.getValue(buffSearch, "Area1_"));
                section.addLine("市：" + area);
                headIn.setValue("Area1_", jspPage.getValue(buffSearch, "Area1_"));
                headIn.setValue("Area2_", area);
            } else if ("Area3_".equals(field)) {
                section.addLine("省：" + jspPage.getValue(buffSearch, "Area1_"));
                section.addLine("市：" + jspPage.getValue(buffSearch, "Area2_"));
                section.addLine("县：" + area);
                headIn.setValue("Area1_", jspPage.getValue(buffSearch, "Area1_"));
                headIn.setValue("Area2_", jspPage.getValue(buffSearch, "Area2_"));
                headIn.setValue("Area3_", area);
            } else {
                section.addLine("省：" + jspPage.getValue(buffSearch, "Area1_"));
                section.addLine("市：" + jspPage.getValue(buffSearch, "Area2_"));
                section.addLine("县：" + jspPage.getValue(buffSearch, "Area3_"));
                section.addLine("乡/镇：" + area);
                headIn.setValue("Area1_", jspPage.getValue(buffSearch, "Area1_"));
                headIn.setValue("Area2_", jspPage.getValue(buffSearch, "Area2_"));
                headIn.setValue("Area3_", jspPage.getValue(buffSearch, "Area3_"));
                headIn.setValue("Area4_", area);
            }

            // The service gets dates, currency and the full area path and returns one row per
            // customer.
            ServiceSign svr = TradeServices.SvrSaleAreaAnalysis.downloadAreaDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            CusField col1 = new CusField(grid, "客户简称", "CusCode_", "ShortName_");
            col1.setShortName("");
            DateField col10 = new DateField(grid, "最近发货时间", "LastBCDate_");
            DoubleField col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            DoubleField col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            DoubleField col4 = new DoubleField(grid, "退货数量", "BackNum_", 4);
            DoubleField col5 = new DoubleField(grid, "退货金额", "BackAmount_", 4);
            DoubleField col6 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
            DoubleField col7 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col8 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col9 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            col9.createText((record, html) -> {
                html.println(record.getDouble("ProfitRate_") + "%");
            });

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("明细");
            // Each row opens cusDetail for that customer. Dates and currency are not in the link
            // because cusDetail reads them from the shared buffer.
            opera.createUrl((record, url) -> {
                url.setSite("FrmSaleAreaAnalysis.cusDetail");
                url.putParam("cusCode", record.getString("CusCode_"));
            });
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }

            // 尾部
            UISheetLine foot = new UISheetLine(toolbar);
            foot.setCaption("数据合计");
            // The same totals as the main page except spare amount, and no plugin totals are
            // attached here.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "SpareNum_", "Amount_", "CostAmount_", "Profit_", "BackNum_",
                    "BackAmount_").run();
            new StrongItem(foot).setName("销售数量").setValue(sum.getDouble("Num_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(foot).setName("销售金额").setValue(amount);
            new StrongItem(foot).setName("退货数量").setValue(sum.getDouble("BackNum_"));
            double backAmount = sum.getDouble("BackAmount_");
            new StrongItem(foot).setName("退货金额").setValue(backAmount);
            new StrongItem(foot).setName("内含备品").setValue(sum.getDouble("SpareNum_"));
            new StrongItem(foot).setName("成本").setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(foot).setName("毛利").setValue(profit);
            // Same net-sales margin as on the main page, again left out when net sales are zero.
            if (amount - backAmount != 0) {
                new StrongItem(foot).setName("毛利率").setValue(Utils.roundTo(profit / (amount - backAmount) * 100, -1));
            }

            //功能按钮
            UISheetExportUrl options = new UISheetExportUrl(toolbar);
            UrlRecord url = options.addUrl();
            url.setName("导出到Excel");
            url.setSite("FrmSaleAreaAnalysis.exportAreaDetail");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            String msg = jspPage.getValue(buff, "msg"); //错误信息顯示
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Exports the area detail list through ExportExcelQueue, keyed by this page and export path.
     */
    public IPage exportAreaDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSaleAreaAnalysis.areaDetail", "FrmSaleAreaAnalysis.exportAreaDetail");
    }

    /**
     * 地区-商品统计
     *
     * @throws ParseException
     */
    public IPage proDetail() throws ParseException {
        // Lists products sold in one area, with its own date, brand, class, text and sort filters,
        // for the same area path that areaDetail uses.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品统计");
        //底部工具
        UIToolbar toolbar = jspPage.getToolBar(this);

        //头部
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("销售商品按地区统计");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmSaleAreaAnalysis.proDetail");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm,
                     getUserCode(), "FrmSaleAreaAnalysis")) {
            // Dates are first taken from this page's own TBDate_ keys. The shared BeginDate_ and
            // EndDate_ are defaulted to the current month and then used as fallbacks, so a first
            // visit starts from the main page's range.
            String area = jspPage.getValue(buff, "area");
            String field = jspPage.getValue(buff, "field");
            String beginDate = jspPage.getValue(buff, "TBDate_From");
            String endDate = jspPage.getValue(buff, "TBDate_To");

            if ("".equals(jspPage.getValue(buffSearch, "BeginDate_"))) {
                buffSearch.setValue("BeginDate_", new Datetime().toMonthBof().getDate());
            }
            if ("".equals(jspPage.getValue(buffSearch, "EndDate_"))) {
                buffSearch.setValue("EndDate_", new Datetime().toMonthEof().getDate());
            }
            if ("".equals(beginDate)) {
                beginDate = jspPage.getValue(buffSearch, "BeginDate_");
            }
            if ("".equals(endDate)) {
                endDate = jspPage.getValue(buffSearch, "EndDate_");
            }
            // Currency is taken from the main page and is not offered as a filter here.
            String currency = jspPage.getValue(buffSearch, "Currency_");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmSaleAreaAnalysis.proDetail");
            DateField fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The start is moved to the first day of its month and written to both the form row
            // and the buffer. A mid-month start becomes the 1st of that month, and the end is
            // moved to the last day of its month in the same way. A value that cannot be parsed as
            // a date surfaces as the declared ParseException.
            search.current().setValue(fdDateFrom.getField(), new Datetime(beginDate).toMonthBof().getDate());
            search.getBuffer().setValue(fdDateFrom.getField(), new Datetime(beginDate).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "单号截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime(endDate).toMonthEof().getDate());
            search.getBuffer().setValue(fdDateTo.getField(), new Datetime(endDate).toMonthEof().getDate());

            StringField fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击选择商品品牌");
            StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            // The class picker is read-only and filled from the product class dialog; its value is
            // split on "->" further down.
            fdPartClass.setDialog("showProductClassDialog");
            AbstractField fdSearchText = new StringField(search, "商品查询", "SearchText_");
            fdSearchText.setAutofocus(true);
            OptionField fdSort = new OptionField(search, "排序选择", "Sort");
            fdSort.put("", "查询所有");
            fdSort.put("Amount", "按销售金额倒序");
            fdSort.put("Num", "按销售数量倒序");
            // Sorting starts at descending sales amount; the empty option means no ordering is
            // asked for.
            search.current().setValue(fdSort.getField(), "Amount");
            @SuppressWarnings("unused")
            ButtonField fdSubmint = new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll runs after the defaults and fields are set, so it reads the submitted values
            // into the form's current row.
            search.readAll();

            DataRow headIn = new DataRow();
            // Every filter value from the form row is copied into the service header, and currency
            // and the area keys are then added on top.
            headIn.copyValues(search.current());
            headIn.setValue("Currency_", currency);

            // Same level mapping as in areaDetail: field picks which Area key gets area, and the
            // higher keys come from the main page's buffer.
            if ("Area1_".equals(field)) {
                section.addLine("省：" + area);
                headIn.setValue("Area1_", area);
            } else if ("Area2_".equals(field)) {
                section.addLine("省：" + jspPage.getValue(buffSearch, "Area1_"));
                section.addLine("市：" + area);
                headIn.setValue("Area1_", jspPage.getValue(buffSearch, "Area1_"));
                headIn.setValue("Area2_", area);
            } else if ("Area3_".equals(field)) {
                section.addLine("省：" + jspPage.getValue(buffSearch, "Area1_"));
                section.addLine("市：" + jspPage.getValue(buffSearch, "Area2_"));
                section.addLine("县：" + area);
                headIn.setValue("Area1_", jspPage.getValue(buffSearch, "Area1_"));
                headIn.setValue("Area2_", jspPage.getValue(buffSearch, "Area2_"));
                headIn.setValue("Area3_", area);
            } else {
                section.addLine("省：" + jspPage.getValue(buffSearch, "Area1_"));
                section.addLine("市：" + jspPage.getValue(buffSearch, "Area2_"));
                section.addLine("县：" + jspPage.getValue(buffSearch, "Area3_"));
                section.addLine("乡/镇：" + area);
                headIn.setValue("Area1_", jspPage.getValue(buffSearch, "Area1_"));
                headIn.setValue("Area2_", jspPage.getValue(buffSearch, "Area2_"));
                headIn.setValue("Area3_", jspPage.getValue(buffSearch, "Area3_"));
                headIn.setValue("Area4_", area);
            }

            // The class path fills up to three levels; "X->Y" sets Class1_=X and Class2_=Y. An
            // empty value still yields one empty part, so Class1_ is set to an empty string, and
            // parts after the third are ignored.
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);

            // On failure only the message is shown; the grid, footer and export link are not
            // built.
            ServiceSign svr = TradeServices.SvrSaleAreaAnalysis.downloadPartByArea.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            DoubleField col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            DoubleField col4 = new DoubleField(grid, "退货数量", "BackNum_", 4);
            DoubleField col5 = new DoubleField(grid, "退货金额", "BackAmount_", 4);
            DoubleField col6 = new DoubleField(grid, "内含备品", "SpareNum_", 4);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            // 尾部
            UISheetLine foot = new UISheetLine(toolbar);
            foot.setCaption("数据合计");
            SumRecord sum = new SumRecord(dataOut);
            // Only quantity, amount, return and spare totals are summed, since these rows carry no
            // cost or profit fields, so no margin is shown.
            sum.addField("Num_", "SpareNum_", "Amount_", "BackNum_", "BackAmount_").run();
            new StrongItem(foot).setName("销售数量").setValue(sum.getDouble("Num_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(foot).setName("销售金额").setValue(amount);
            new StrongItem(foot).setName("退货数量").setValue(sum.getDouble("BackNum_"));
            double backAmount = sum.getDouble("BackAmount_");
            new StrongItem(foot).setName("退货金额").setValue(backAmount);
            new StrongItem(foot).setName("内含备品").setValue(sum.getDouble("SpareNum_"));

            //功能按钮
            UISheetExportUrl options = new UISheetExportUrl(toolbar);
            // Export link for the product summary, carrying this call's service id and export key.
            UrlRecord url = options.addUrl();
            url.setName("导出XLS");
            url.setSite("FrmSaleAreaAnalysis.exportProDetail");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Exports the product-by-area list through ExportExcelQueue, keyed by this page and export
     * path.
     */
    public IPage exportProDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSaleAreaAnalysis.proDetail", "FrmSaleAreaAnalysis.exportProDetail");
    }

    /**
     * 客户统计
     */
    public IPage cusDetail() {
        // Shows one customer's shipment and return lines for the main page's date range and
        // currency; no area is sent.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        // The left menu goes back to areaDetail, which rebuilds from its own buffer and so shows
        // the area last opened.
        header.addLeftMenu("FrmSaleAreaAnalysis.areaDetail", "地区明细");
        header.setPageTitle("客户明细");
        //底部工具
        UIToolbar toolbar = jspPage.getToolBar(this);

        //头部
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("客户统计明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleAreaAnalysis.cusDetail");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleAreaAnalysis")) {
            // cusCode comes from this page's buffer, filled from the link parameter that
            // areaDetail builds.
            String cusCode = jspPage.getValue(buff, "cusCode");
            // Same fallback as areaDetail: a missing date becomes the current month bound and is
            // stored in the shared buffer.
            String dateFrom = jspPage.getValue(buffSearch, "BeginDate_");
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
                buffSearch.setValue("BeginDate_", new Datetime().toMonthBof().getDate());
            }
            String dateTo = jspPage.getValue(buffSearch, "EndDate_");
            if ("".equals(dateTo)) {
                dateTo = new Datetime().toMonthEof().getDate();
                buffSearch.setValue("EndDate_", new Datetime().toMonthEof().getDate());
            }

            // The customer's short name is looked up by code in a batch cache of customer entities
            // and shown in the help section.
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            section.addLine("客户简称：%s", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));

            // The header holds only dates, currency and the customer code.
            ServiceSign svr = TradeServices.SvrSaleAreaAnalysis.downloadCusDetail
                    .callLocal(this, DataRow.of("BeginDate_", dateFrom, "EndDate_", dateTo, "Currency_",
                            jspPage.getValue(buffSearch, "Currency_"), "CusCode_", cusCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // The document number field also uses It_, so each link can point to the exact line
            // inside the document.
            TBLinkField col2 = new TBLinkField(grid, "单据单号", "TBNo_", "It_");

            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, "出货数量", "OutNum_", 4);
            DoubleField col5 = new DoubleField(grid, "出货金额", "OutAmount_", 4);
            DoubleField col6 = new DoubleField(grid, "退货数量", "BackNum_", 4);
            DoubleField col7 = new DoubleField(grid, "退货金额", "BackAmount_", 4);
            DoubleField col8 = new DoubleField(grid, "备品数量", "SpareNum_", 4);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            // 尾部
            UISheetLine foot = new UISheetLine(toolbar);
            foot.setCaption("数据合计");
            SumRecord sum = new SumRecord(dataOut);
            // These rows use OutNum_ and OutAmount_ rather than Num_ and Amount_, so the footer
            // sums those keys.
            sum.addField("OutNum_", "OutAmount_", "BackNum_", "BackAmount_", "SpareNum_").run();
            new StrongItem(foot).setName("出货数量").setValue(sum.getDouble("OutNum_"));
            new StrongItem(foot).setName("出货金额").setValue(sum.getDouble("OutAmount_"));
            new StrongItem(foot).setName("退货数量").setValue(sum.getDouble("BackNum_"));
            new StrongItem(foot).setName("退货金额").setValue(sum.getDouble("BackAmount_"));
            new StrongItem(foot).setName("备品数量").setValue(sum.getDouble("SpareNum_"));

            //功能按钮
            UISheetExportUrl options = new UISheetExportUrl(toolbar);
            UrlRecord url = options.addUrl();
            url.setName("导出到Excel");
            url.setSite("FrmSaleAreaAnalysis.exportCusDetail");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // A one-time message from this page's buffer, shown and then cleared, as on the other
            // pages.
            String msg = jspPage.getValue(buff, "msg"); //错误信息顯示
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Exports the customer line list through ExportExcelQueue, keyed by this page and export path.
     */
    public IPage exportCusDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSaleAreaAnalysis.cusDetail", "FrmSaleAreaAnalysis.exportCusDetail");
    }

    /**
     * Passes the function id to the base form's default call handling and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
