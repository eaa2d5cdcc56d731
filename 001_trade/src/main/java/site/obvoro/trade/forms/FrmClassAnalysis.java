/*
 * Builds a drill-down sales report that totals order, sales, closed, outstanding, cost and profit
 * figures by product category. execute shows the search form and the top-level rows, class2Detail
 * and class3Detail show the next two levels for a chosen parent, and detail lists document lines
 * for whichever levels are fixed. Every level calls the class-analysis service with a header row,
 * and the sub-pages rebuild that row from the search values kept in the user buffer keyed
 * FrmClassAnalysis, which execute hands to its search form. The setCustom*Grid pages and the
 * loadFromMongo keys are paired per level, and each export link hands the service id and export
 * key to a queued Excel export.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * 商品类别统计
 */
@Webform(module = "TOrd", name = "商品类别统计", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
@LastModified(name = "示例作者", date = "2023-10-16")
public class FrmClassAnalysis extends CustomForm {

    /**
     * Injected by Spring and used only in execute, to fill the currency options and default when
     * the company has the currency menu.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the search form, runs the top-level query with Field_ set to Class1_, and renders the
     * rows, a totals line, a custom-grid link and an export link. On a phone the rows are drawn as
     * blocks, otherwise as a grid.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 提示信息
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("按商品大类、中类、系列统计，点击大类可以查看对应中类、系列销售情况，点击明细查看对应单据。");

        //  条件设置
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmClassAnalysis")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            // The form starts from an empty DataRow and is bound to the shared buffer, which is
            // how the chosen criteria reach the sub-pages.
            search.buffer(buff).action("FrmClassAnalysis").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault searchStyle = search.defaultStyle();
            // Gives the form the template id FrmClassAnalysis_execute_search, built from the
            // class's simple name.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 品牌搜索
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    searchStyle.getString("商品品牌", "Brand_")
                            .dialog(DialogConfig.showBrandDialog())
                            .readonly(true)
                            .placeholder("请点击选择商品品牌")

            ));
            // 日期范围
            search.addBlock(searchStyle.getDateRange("日期范围", "BeginDate_", "EndDate_")
                    .placeholder("yyyyMMdd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            // 默认当月1日至月末
            search.dataRow().setValue("BeginDate_", new Datetime().toMonthBof().getDate());
            // The current month's first and last day are set before loadConfig and readAll run, so
            // those later steps can still replace the defaults.
            search.dataRow().setValue("EndDate_", new Datetime().toMonthEof().getDate());
            // 客户搜索
            search.addBlock(searchStyle.getCodeName("客户搜索", "CusCode_", DialogConfig.showCusDialog())
                    .placeholder("请点击获取客户"));
            // 客户类别
            search.addBlock(searchStyle.getString("客户类别", "CusType_")
                    .dialog(DialogConfig.showCusTypeDialog()));
            // 地区搜索
            search.addBlock(searchStyle.getString("地区搜索", "searchArea")
                    .dialog(DialogConfig.showAreaDialog())
                    .placeholder("请点击选择地区")
                    .readonly(true));
            // 以下位带币别的公司才显示和设置
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // 币别
                search.addBlock(searchStyle.getString("币别", "Currency_")
                        .toMap(currencyRate.getCurrencyMap(this)));
                // The currency field and its default exist only when the currency-rate menu is
                // enabled. Otherwise Currency_ is never set on the search row here.
                search.dataRow().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            // 从配置文件读取默认值
            search.loadConfig(this);
            // Reads the submitted values into the form's row after all defaults are in place. The
            // header row below is taken from this same row.
            search.readAll(getRequest(), "submit");

            // 开始计算
            DataRow headIn = search.dataRow();
            // headIn is the search row itself, not a copy, so Field_ and the Area fields are added
            // straight onto the form's row. Field_ is set to Class1_ at this level, while
            // class2Detail and class3Detail send Class2_ and Class3_.
            headIn.setValue("Field_", "Class1_");
            /* 查询地区的处理 */
            if (!Utils.isEmpty(search.dataRow().getString("searchArea"))) {
                // Splits the area path on "/" and maps up to three parts to Area1_, Area2_ and
                // Area3_. For example, "A/B/C" sets all three fields, "A/B" sets only Area1_ and
                // Area2_, and "A" sets only Area1_. Parts beyond the third are ignored.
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
            // The header row carries the dates, brand, customer, customer type, currency and area
            // fields plus Field_.
            ServiceSign svr = TradeServices.SvrClassAnalysis.download.callLocal(this, headIn);
            // On failure only the service message is shown and the method returns early, so no
            // grid, totals or export link is added. The help line added above still appears.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // 分析数据
            DataSet dataOut = svr.dataOut();
            // 命令区设置 开始
            if (getClient().isPhone()) {
                // 新版块区域
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                // The chunk renders one set of blocks per record of dataOut.
                chunk.dataSet(dataOut);
                // 手机客户端样式
                SsrBlockStyleDefault style = chunk.defaultStyle();

                // 第一列附加操作区
                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                // 明细序号 0
                block11.slot0(style.getIt());
                // 商品大类名称 1
                block11.slot1(style.getString2("大类", "ClassName").url(() -> {
                    // The link suppliers take no row argument and read the current record of
                    // dataOut. A row whose Num_ is zero gets no site, so only categories with
                    // sales quantity link to the 中类 level. For example, a row with ODNum_ 5 but
                    // Num_ 0 gets no drill-down.
                    UrlRecord url = new UrlRecord();
                    if (dataOut.getDouble("Num_") != 0) {
                        url.setSite("FrmClassAnalysis.class2Detail");
                        url.putParam("class1", dataOut.getString("ClassName"));
                    }
                    return url.getUrl();
                }).hideTitle(true));
                // 操作列表跳转 2
                block11.slot2(style.getOpera(() -> {
                    // The operation link follows the same Num_ rule but targets the document
                    // detail page, passing only class1. Because no class2 or class3 parameter is
                    // sent, detail clears those buffered values.
                    UrlRecord url = new UrlRecord();
                    if (dataOut.getDouble("Num_") != 0) {
                        url.setSite("FrmClassAnalysis.detail");
                        url.putParam("class1", dataOut.getString("ClassName"));
                    }
                    return url.getUrl();
                }));

                // 订单数量与金额区域
                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                // 订单数量 0
                block21.slot0(style.getRowString2("订单数量", "ODNum_"));
                // 订单金额 1
                block21.slot1(style.getRowString2("订单金额", "ODAmount_"));

                // 销售数量与金额区域
                VuiBlock2101 block31 = new VuiBlock2101(chunk);
                // 销售数量 0
                block31.slot0(style.getRowString2("销售数量", "Num_"));
                // 销售金额 1
                block31.slot1(style.getRowString2("销售金额", "Amount_"));

                // 结案数量与金额区域
                VuiBlock2101 block41 = new VuiBlock2101(chunk);
                // 结案数量 0
                block41.slot0(style.getRowString2("结案数量", "FinishNum_"));
                // 结案金额 1
                block41.slot1(style.getRowString2("结案金额", "FinishAmount_"));

                // 未出数量与金额
                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                // 未出数量 0
                block5.slot0(style.getRowString2("未出数量", "NotFNum_"));
                // 未出金额 1
                block5.slot1(style.getRowString2("未出金额", "NotFAmount_"));

                // 利润成本
                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                // Cost and gross profit share one two-slot block, and the margin gets a
                // single-slot block below it.
                block6.slot0(style.getRowString2("成本", "CostAmount_"));
                block6.slot1(style.getRowString2("毛利", "Profit_"));

                // 利润率
                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(style.getRowString2("毛利率", "ProfitRate_"));
            } else {
                // On the desktop the grid columns follow the order in which the fields are
                // constructed below.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 行号区域显示
                ItField it = new ItField(grid);
                // 商品大类名称
                StringField col1 = new StringField(grid, "大类", "ClassName", 4);
                // The short name is blanked, and the class1 link is added only when the row's Num_
                // is not zero, matching the phone layout.
                col1.setShortName("").createUrl((record, url) -> {
                    if (record.getDouble("Num_") != 0) {
                        url.setSite("FrmClassAnalysis.class2Detail");
                        url.putParam("class1", record.getString("ClassName"));
                    }
                });
                // 订单数量
                new DoubleField(grid, "订单数量", "ODNum_", 4);
                // 订单金额
                new DoubleField(grid, "订单金额", "ODAmount_", 4);
                // 销售数量
                new DoubleField(grid, "销售数量", "Num_", 4);
                // 销售金额
                new DoubleField(grid, "销售金额", "Amount_", 4);
                // 赠品数量
                DoubleField col13 = new DoubleField(grid, "赠品数量", "SpareNum_", 4);
                // 订单结案数量
                new DoubleField(grid, "结案数量", "FinishNum_", 4);
                // 订单结案金额
                new DoubleField(grid, "结案金额", "FinishAmount_", 4);
                // 销售未出数量
                new DoubleField(grid, "未出数量", "NotFNum_", 4);
                // 销售未出金额
                new DoubleField(grid, "未出金额", "NotFAmount_", 4);
                // 出货成本
                new DoubleField(grid, "成本", "CostAmount_", 4);
                // 销售毛利
                new DoubleField(grid, "毛利", "Profit_", 4);
                // 毛利率
                DoubleField col6 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
                // The margin value is printed as-is with a percent sign appended. For example, a
                // stored 12.5 shows as 12.5%, and the value is not multiplied by 100.
                col6.createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));

                // 操作列表跳转
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue("内容");
                // Links each row with non-zero Num_ to the document detail page for that top-level
                // category.
                opera.createUrl((record, url) -> {
                    if (record.getDouble("Num_") != 0) {
                        url.setSite("FrmClassAnalysis.detail");
                        url.putParam("class1", record.getString("ClassName"));
                    }
                });
                // 一般列表增加可供选择的列数
                List<AbstractField> items = new ArrayList<>();
                // The gift-quantity column is the only field passed as a selectable extra column.
                items.add(col13);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The key FrmClassAnalysis must match the owner page set in setCustomGrid so that
                // the saved layout is applied here. The last argument reports whether the service
                // returned any rows.
                gcm.loadFromMongo("FrmClassAnalysis", items, grid.dataSet().size() > 0);
            }

            // 命令区设置 结束
            // 查询汇总区 开始
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // Sums the listed fields over every row of dataOut. Only this level includes SpareNum_
            // in the totals, and the sub-levels do not show a gift total.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("ODNum_", "ODAmount_", "Num_", "Amount_", "FinishNum_",
                    "FinishAmount_", "NotFNum_", "NotFAmount_", "CostAmount_", "Profit_", "SpareNum_").run();
            // 订单数量
            new StrongItem(section2).setName("订单数量").setValue(sum.getDouble("ODNum_"));
            // 订单金额
            new StrongItem(section2).setName("订单金额").setValue(sum.getDouble("ODAmount_"));
            // 销售数量
            new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
            // 销售金额
            new StrongItem(section2).setName("销售金额").setValue(sum.getDouble("Amount_"));
            // 赠品数量
            new StrongItem(section2).setName("赠品数量").setValue(sum.getDouble("SpareNum_"));
            // 结案数量
            new StrongItem(section2).setName("结案数量").setValue(sum.getDouble("FinishNum_"));
            // 结案金额
            new StrongItem(section2).setName("结案金额").setValue(sum.getDouble("FinishAmount_"));
            // 未出数量
            new StrongItem(section2).setName("未出数量").setValue(sum.getDouble("NotFNum_"));
            // 未出金额
            new StrongItem(section2).setName("未出金额").setValue(sum.getDouble("NotFAmount_"));
            // 成本
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
            // 毛利
            new StrongItem(section2).setName("毛利").setValue(sum.getDouble("Profit_"));

            // 区块选项
            UISheetUrl section4 = new UISheetUrl(toolbar);
            // Opens the column-customisation page for this level's grid.
            section4.addUrl().setName("表格自定义").setSite("FrmClassAnalysis.setCustomGrid");

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName("导出XLS");
            url.setSite("FrmClassAnalysis.export");
            // The export link passes the id and export key of the service call just made, so
            // export() exports this query's result rather than running a new search.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A message stored under msg in the shared buffer is shown once and then blanked, so
            // it does not appear again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        // Also reached after the buffer is closed by the try-with-resources block.
        return jspPage;
    }

    /**
     * Customisation page for the top-level grid. The owner page FrmClassAnalysis matches the key
     * used by loadFromMongo in execute.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        // Breadcrumb entries leading to this page, written from the root down.
        page.addMenuPath("TOrid", "销售管理");
        page.addMenuPath("FrmClassAnalysis", "商品类别统计");
        page.setOwnerPage("FrmClassAnalysis");
        page.setAction("FrmClassAnalysis.setCustomGrid");
        page.setSubmit(true);
        // The page is set up fully before call runs.
        page.call();
        return page;
    }

    // 导出EXCEL
    public IPage export() throws WorkingException {
        // Hands the export to the Excel queue under the key FrmClassAnalysis. The service and
        // exportKey parameters come from the link built in execute.
        return new ExportExcelQueue(this).export("FrmClassAnalysis", "FrmClassAnalysis.export");
    }

    // 中类明细
    public IPage class2Detail() {
        // Shows the 中类 rows for one top-level category. The category comes from this page's own
        // buffer, and the shared search buffer supplies the other filters.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("中类明细");
        // Two buffers are open: one keyed to this page for class1, and the shared search buffer
        // written through execute's form.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),"FrmClassAnalysis.class2Detail");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(),"FrmClassAnalysis")) {
            // class1 is read through this page's buffer, so returning to this page without
            // parameters, as the left menu of class3Detail does, shows the last category seen.
            String class1 = jspPage.getValue(buff, "class1");

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 提示信息
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("中类统计明细");
            section.addLine("大类：%s", class1);
            // 开始计算
            DataRow headIn = new DataRow();
            // Rebuilds the header row field by field from the stored search values, because
            // execute's DataRow does not live beyond its request.
            headIn.setValue("BeginDate_", jspPage.getValue(buffSearch, "BeginDate_"));
            headIn.setValue("EndDate_", jspPage.getValue(buffSearch, "EndDate_"));
            headIn.setValue("Currency_", jspPage.getValue(buffSearch, "Currency_"));
            headIn.setValue("CusCode_", jspPage.getValue(buffSearch, "CusCode_"));
            headIn.setValue("Brand_", jspPage.getValue(buffSearch, "Brand_"));
            headIn.setValue("CusType_", jspPage.getValue(buffSearch, "CusType_"));
            /* 查询地区的处理 */
            if (!Utils.isEmpty(jspPage.getValue(buffSearch, "searchArea"))) {
                // Same area mapping as execute: up to three "/"-separated parts go to Area1_ to
                // Area3_.
                String[] area = jspPage.getValue(buffSearch, "searchArea").split("/");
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
            // Fixing Class1_ and asking for Field_ Class2_ returns one row per 中类 under that
            // category.
            headIn.setValue("Class1_", class1);
            headIn.setValue("Field_", "Class2_");
            ServiceSign svr = TradeServices.SvrClassAnalysis.download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // 分析数据
            DataSet dataOut = svr.dataOut();
            // 命令区设置 开始
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 行号区域显示
            ItField it = new ItField(grid);
            // 商品中类名称
            StringField col1 = new StringField(grid, "中类", "ClassName", 4);
            // Rows with non-zero Num_ link to class3Detail, carrying both the row's own name as
            // class2 and the fixed class1.
            col1.setShortName("").createUrl((record, url) -> {
                if (record.getDouble("Num_") != 0) {
                    url.setSite("FrmClassAnalysis.class3Detail");
                    url.putParam("class2", record.getString("ClassName"));
                    url.putParam("class1", class1);
                }
            });
            // 订单数量
            DoubleField col7 = new DoubleField(grid, "订单数量", "ODNum_", 4);
            // 订单金额
            DoubleField col8 = new DoubleField(grid, "订单金额", "ODAmount_", 4);
            // 销售数量
            DoubleField col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            // 销售金额
            DoubleField col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            // 赠品数量
            DoubleField col13 = new DoubleField(grid, "赠品数量", "SpareNum_", 4);
            // 订单结案数量
            DoubleField col9 = new DoubleField(grid, "结案数量", "FinishNum_", 4);
            // 订单结案金额
            DoubleField col10 = new DoubleField(grid, "结案金额", "FinishAmount_", 4);
            // 销售未出数量
            DoubleField col11 = new DoubleField(grid, "未出数量", "NotFNum_", 4);
            // 销售未出金额
            DoubleField col12 = new DoubleField(grid, "未出金额", "NotFAmount_", 4);
            // 出货成本
            DoubleField col4 = new DoubleField(grid, "成本", "CostAmount_", 4);
            // 销售毛利
            DoubleField col5 = new DoubleField(grid, "毛利", "Profit_", 4);
            // 毛利率
            DoubleField col6 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            col6.createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));

            // 操作列表跳转
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("内容");
            // The detail link passes class1 and class2 but not class3, so detail blanks any
            // buffered class3.
            opera.createUrl((record, url) -> {
                if (record.getDouble("Num_") != 0) {
                    url.setSite("FrmClassAnalysis.detail");
                    url.putParam("class2", record.getString("ClassName"));
                    url.putParam("class1", class1);
                }
            });

            // On a phone the fields are grouped into lines, with the name and operation on the
            // first line and the paired figures in table lines below. The gift-quantity column is
            // left out of this layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            } else {
                // 一般列表增加可供选择的列数
                List<AbstractField> items = new ArrayList<>();
                items.add(col13);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The key FrmClassAnalysis.class2Detail pairs this grid with setClass2CustomGrid.
                gcm.loadFromMongo("FrmClassAnalysis.class2Detail", items, grid.dataSet().size() > 0);
            }
            // 命令区设置 结束
            // 查询汇总区 开始
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // The totals here leave out SpareNum_, unlike execute.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("ODNum_", "ODAmount_", "Num_", "Amount_", "FinishNum_",
                    "FinishAmount_", "NotFNum_", "NotFAmount_", "CostAmount_", "Profit_").run();
            // 区块选项
            UISheetUrl section4 = new UISheetUrl(toolbar);
            // Opens the customisation page whose owner page matches this grid's key.
            section4.addUrl().setName("表格自定义").setSite("FrmClassAnalysis.setClass2CustomGrid");

            // 订单数量
            new StrongItem(section2).setName("订单数量").setValue(sum.getDouble("ODNum_"));
            // 订单金额
            new StrongItem(section2).setName("订单金额").setValue(sum.getDouble("ODAmount_"));
            // 销售数量
            new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
            // 销售金额
            new StrongItem(section2).setName("销售金额").setValue(sum.getDouble("Amount_"));
            // 结案数量
            new StrongItem(section2).setName("结案数量").setValue(sum.getDouble("FinishNum_"));
            // 结案金额
            new StrongItem(section2).setName("结案金额").setValue(sum.getDouble("FinishAmount_"));
            // 未出数量
            new StrongItem(section2).setName("未出数量").setValue(sum.getDouble("NotFNum_"));
            // 未出金额
            new StrongItem(section2).setName("未出金额").setValue(sum.getDouble("NotFAmount_"));
            // 成本
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
            // 毛利
            new StrongItem(section2).setName("毛利").setValue(sum.getDouble("Profit_"));
        }
        return jspPage;
    }

    /**
     * Customisation page for the 中类 grid. The breadcrumb goes one level deeper than setCustomGrid.
     */
    public IPage setClass2CustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrid", "销售管理");
        page.addMenuPath("FrmClassAnalysis", "商品类别统计");
        page.addMenuPath("FrmClassAnalysis.class2Detail", "中类明细");
        page.setOwnerPage("FrmClassAnalysis.class2Detail");
        page.setAction("FrmClassAnalysis.setClass2CustomGrid");
        page.setSubmit(true);
        page.call();
        return page;
    }

    // 系列明细
    public IPage class3Detail() {
        // Shows the 系列 rows for a fixed class1 and class2, read from this page's buffer, with the
        // search filters taken from the shared buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The left menu returns to class2Detail, which shows its last buffered class1.
        header.addLeftMenu("FrmClassAnalysis.class2Detail", "中类明细");
        header.setPageTitle("系列明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmClassAnalysis.class3Detail");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmClassAnalysis")) {
            String class1 = jspPage.getValue(buff, "class1");
            // class2 is supplied by the link built in class2Detail.
            String class2 = jspPage.getValue(buff, "class2");

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 提示信息
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("系列统计明细");
            section.addLine("大类：%s", class1);
            section.addLine("中类：%s", class2);
            // 开始计算
            DataRow headIn = new DataRow();
            headIn.setValue("BeginDate_", jspPage.getValue(buffSearch, "BeginDate_"));
            headIn.setValue("EndDate_", jspPage.getValue(buffSearch, "EndDate_"));
            headIn.setValue("CusCode_", jspPage.getValue(buffSearch, "CusCode_"));
            headIn.setValue("Currency_", jspPage.getValue(buffSearch, "Currency_"));
            headIn.setValue("Brand_", jspPage.getValue(buffSearch, "Brand_"));
            headIn.setValue("CusType_", jspPage.getValue(buffSearch, "CusType_"));
            /* 查询地区的处理 */
            if (!Utils.isEmpty(jspPage.getValue(buffSearch, "searchArea"))) {
                String[] area = jspPage.getValue(buffSearch, "searchArea").split("/");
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
            headIn.setValue("Class1_", class1);
            headIn.setValue("Class2_", class2);
            // Fixing both parent levels and asking for Field_ Class3_ returns one row per 系列.
            headIn.setValue("Field_", "Class3_");
            ServiceSign svr = TradeServices.SvrClassAnalysis.download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // 分析数据
            DataSet dataOut = svr.dataOut();
            // 命令区设置 开始
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 行号区域显示
            ItField it = new ItField(grid);
            // 商品系列名称
            StringField col1 = new StringField(grid, "系列", "ClassName", 4);
            // The series name has no link because this is the deepest category level. Only the
            // operation column leads to detail.
            col1.setShortName("");
            // 订单数量
            DoubleField col7 = new DoubleField(grid, "订单数量", "ODNum_", 4);
            // 订单金额
            DoubleField col8 = new DoubleField(grid, "订单金额", "ODAmount_", 4);
            // 销售数量
            DoubleField col2 = new DoubleField(grid, "销售数量", "Num_", 4);
            // 销售金额
            DoubleField col3 = new DoubleField(grid, "销售金额", "Amount_", 4);
            // 赠品数量
            DoubleField col13 = new DoubleField(grid, "赠品数量", "SpareNum_", 4);
            // 订单结案数量
            DoubleField col9 = new DoubleField(grid, "结案数量", "FinishNum_", 4);
            // 订单结案金额
            DoubleField col10 = new DoubleField(grid, "结案金额", "FinishAmount_", 4);
            // 销售未出数量
            DoubleField col11 = new DoubleField(grid, "未出数量", "NotFNum_", 4);
            // 销售未出金额
            DoubleField col12 = new DoubleField(grid, "未出金额", "NotFAmount_", 4);
            // 出货成本
            DoubleField col4 = new DoubleField(grid, "成本", "CostAmount_", 4);
            // 销售毛利
            DoubleField col5 = new DoubleField(grid, "毛利", "Profit_", 4);
            // 毛利率
            DoubleField col6 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            col6.createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));

            // 操作列表跳转
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("内容");
            // This link carries all three levels, so detail filters on class1, class2 and class3
            // together.
            opera.createUrl((record, url) -> {
                if (record.getDouble("Num_") != 0) {
                    url.setSite("FrmClassAnalysis.detail");
                    url.putParam("class3", record.getString("ClassName"));
                    url.putParam("class2", class2);
                    url.putParam("class1", class1);
                }
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            } else {
                // 一般列表增加可供选择的列数
                List<AbstractField> items = new ArrayList<>();
                items.add(col13);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The key FrmClassAnalysis.class3Detail pairs this grid with setClass3CustomGrid.
                gcm.loadFromMongo("FrmClassAnalysis.class3Detail", items, grid.dataSet().size() > 0);
            }
            // 命令区设置 结束
            // 查询汇总区 开始
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("ODNum_", "ODAmount_", "Num_", "Amount_", "FinishNum_",
                    "FinishAmount_", "NotFNum_", "NotFAmount_", "CostAmount_", "Profit_").run();
            // 区块选项
            UISheetUrl section4 = new UISheetUrl(toolbar);
            // Opens the customisation page for this level's grid.
            section4.addUrl().setName("表格自定义").setSite("FrmClassAnalysis.setClass3CustomGrid");
            // 订单数量
            new StrongItem(section2).setName("订单数量").setValue(sum.getDouble("ODNum_"));
            // 订单金额
            new StrongItem(section2).setName("订单金额").setValue(sum.getDouble("ODAmount_"));
            // 销售数量
            new StrongItem(section2).setName("销售数量").setValue(sum.getDouble("Num_"));
            // 销售金额
            new StrongItem(section2).setName("销售金额").setValue(sum.getDouble("Amount_"));
            // 结案数量
            new StrongItem(section2).setName("结案数量").setValue(sum.getDouble("FinishNum_"));
            // 结案金额
            new StrongItem(section2).setName("结案金额").setValue(sum.getDouble("FinishAmount_"));
            // 未出数量
            new StrongItem(section2).setName("未出数量").setValue(sum.getDouble("NotFNum_"));
            // 未出金额
            new StrongItem(section2).setName("未出金额").setValue(sum.getDouble("NotFAmount_"));
            // 成本
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
            // 毛利
            new StrongItem(section2).setName("毛利").setValue(sum.getDouble("Profit_"));
        }
        return jspPage;
    }

    /**
     * Customisation page for the 系列 grid, with the full breadcrumb from the top report down.
     */
    public IPage setClass3CustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrid", "销售管理");
        page.addMenuPath("FrmClassAnalysis", "商品类别统计");
        page.addMenuPath("FrmClassAnalysis.class2Detail", "中类明细");
        page.addMenuPath("FrmClassAnalysis.class3Detail", "系列明细");
        page.setOwnerPage("FrmClassAnalysis.class3Detail");
        page.setAction("FrmClassAnalysis.setClass3CustomGrid");
        page.setSubmit(true);
        page.call();
        return page;
    }

    // 单据明细
    public IPage detail() {
        // Lists the document lines for the fixed category levels, using downloadDetail rather than
        // download.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("单据明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmClassAnalysis.detail");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmClassAnalysis")) {
            String class1 = jspPage.getValue(buff, "class1");
            // When a link supplies class1 but leaves out a lower level, the buffered value for
            // that level is blanked. This stops a class2 or class3 stored by an earlier visit from
            // narrowing a query started at a higher level. For example, arriving from execute with
            // only class1 clears both.
            if (getRequest().getParameter("class1") != null) {
                if (getRequest().getParameter("class2") == null)
                    buff.setValue("class2", "");
                if (getRequest().getParameter("class3") == null)
                    buff.setValue("class3", "");
            }
            String class2 = jspPage.getValue(buff, "class2");
            String class3 = jspPage.getValue(buff, "class3");

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 提示信息
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("查询类别单据明细");
            section.addLine("大类：%s", class1);
            // Back-links and help lines are added only for the levels that are set, so a query
            // started from execute shows only the top-level line.
            if (!"".equals(class2)) {
                header.addLeftMenu("FrmClassAnalysis.class2Detail", "中类明细");
                section.addLine("中类：%s", class2);
            }
            if (!"".equals(class3)) {
                header.addLeftMenu("FrmClassAnalysis.class3Detail", "系列明细");
                section.addLine("系列：%s", class3);
            }
            // 开始计算
            DataRow headIn = new DataRow();
            headIn.setValue("BeginDate_", jspPage.getValue(buffSearch, "BeginDate_"));
            headIn.setValue("EndDate_", jspPage.getValue(buffSearch, "EndDate_"));
            headIn.setValue("Currency_", jspPage.getValue(buffSearch, "Currency_"));
            headIn.setValue("CusCode_", jspPage.getValue(buffSearch, "CusCode_"));
            headIn.setValue("Brand_", jspPage.getValue(buffSearch, "Brand_"));
            headIn.setValue("CusType_", jspPage.getValue(buffSearch, "CusType_"));
            /* 查询地区的处理 */
            if (!Utils.isEmpty(jspPage.getValue(buffSearch, "searchArea"))) {
                String[] area = jspPage.getValue(buffSearch, "searchArea").split("/");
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
            headIn.setValue("Class1_", class1);
            headIn.setValue("Class2_", class2);
            headIn.setValue("Class3_", class3);
            // Class2_ and Class3_ are sent even when blank, and no Field_ is set for this call.
            ServiceSign svr = TradeServices.SvrClassAnalysis.downloadDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // 分析数据
            DataSet dataOut = svr.dataOut();
            // 命令区设置 开始
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 行号区域显示
            ItField it = new ItField(grid);
            // 单据单号
            TBLinkField col2 = new TBLinkField(grid, "单据单号", "TBNo_", "It_");
            // 品名规格
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            // The short name is blanked, as on the category pages.
            col3.setShortName("");
            // 单位
            StringField col8 = new StringField(grid, "单位", "Unit_", 3);
            // 商品标准价
            DoubleField col9 = new DoubleField(grid, "标准价", "GoodUP_", 4);
            // 商品折扣
            DoubleField col10 = new DoubleField(grid, "折数", "Discount_", 4);
            // 实际出货价格
            DoubleField col11 = new DoubleField(grid, "单价", "OriUP_", 4);
            // 出货数量
            DoubleField col4 = new DoubleField(grid, "出货数量", "OutNum_", 4);
            // 出货金额
            DoubleField col5 = new DoubleField(grid, "出货金额", "OutAmount_", 4);
            // 退货数量
            DoubleField col6 = new DoubleField(grid, "退货数量", "BackNum_", 4);
            // 退货金额
            DoubleField col7 = new DoubleField(grid, "退货金额", "BackAmount_", 4);

            // The lines are grouped only on a phone. The desktop uses the columns in their
            // construction order, with no column manager.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col2, col8).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
            }
            // 命令区设置 结束
            // 查询汇总区 开始
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            SumRecord sum = new SumRecord(dataOut);
            // Only the outgoing and returned quantities and amounts are totalled here.
            sum.addField("OutNum_", "OutAmount_", "BackNum_", "BackAmount_").run();
            // 出货数量
            new StrongItem(section2).setName("出货数量").setValue(sum.getDouble("OutNum_"));
            // 出货金额
            new StrongItem(section2).setName("出货金额").setValue(sum.getDouble("OutAmount_"));
            // 退货数量
            new StrongItem(section2).setName("退货数量").setValue(sum.getDouble("BackNum_"));
            // 退货金额
            new StrongItem(section2).setName("退货金额").setValue(sum.getDouble("BackAmount_"));
            // 查询汇总区 结束

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName("导出XLS");
            url.setSite("FrmClassAnalysis.exportDetail");
            // The link carries this call's id and export key for exportDetail.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

        }
        return jspPage;
    }

    // 导出EXCEL
    public IPage exportDetail() throws WorkingException {
        // Queues the Excel export of the detail result. The same string serves as both arguments.
        return new ExportExcelQueue(this).export("FrmClassAnalysis.exportDetail", "FrmClassAnalysis.exportDetail");
    }

    /**
     * Passes the requested function id to the parent's default dispatch. The links in this class
     * name functions such as detail, export and class2Detail after the dot.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
