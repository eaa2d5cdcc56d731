/*
 * Builds a distributor sales summary report with a drill-down detail page. execute renders a
 * search form whose values persist in a per-user memory buffer under the form name. On submit or
 * paging, it sends the filled-in filters to the GetDistributor_6List local service and shows the
 * result as blocks on phone or as a grid otherwise. Each row's distributor quantity links to
 * detail, which reads brand, code and dates through the same buffer key, calls GetBEDetail and
 * lists the matching sale lines.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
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
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TLink", name = "分销商销售汇总", group = MenuGroupEnum.管理报表)
@Permission("sell.order.wholesale")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class TSchDistributor_6 extends CustomForm {

    /**
     * Summary page: builds the search form, queries only when asked to, then lays out the results
     * for the client type.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("分销商销售汇总");

        // Opens the same buffer key that detail opens, so search values saved here can be found
        // again there; try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchDistributor_6")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // Defaults used when neither the request nor the buffer supplies a value: every brand
            // ("*"), today for both dates, and 500 rows.
            DataRow dataIn = new DataRow();
            dataIn.setValue("brand", "*");
            dataIn.setValue("appDateFrom", new FastDate().getDate());
            dataIn.setValue("appDateTo", new FastDate().getDate());
            dataIn.setValue("MaxRecord_", 500);
            search.dataRow(dataIn);
            search.buffer(buff);
            search.strict(false);
            search.action("TSchDistributor_6");
            // Optional filters start hidden on phone and become user-selectable on PC; the date
            // range below is forced visible on both.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // The search box is combined with the MaxRecord_ field, so the row limit is edited
            // next to the search text.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("商品搜索", "searchText")
                    .autofocus(true), "MaxRecord_"));
            search.addBlock(style.getString("商品品牌", "brand").placeholder("请点击获取品牌")
                    .dialog(DialogConfig.showBrandDialog())).display(display);
            search.addBlock(style.getString("商品类别", "partClass").readonly(true)
                    .dialog(DialogConfig.showProductClassDialog())).display(display);
            search.addBlock(style.getDateRange("日期范围", "appDateFrom", "appDateTo")
                    .patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")).
                    display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString("上市年月", "pushMonth").dialog(DialogConfig.showYMDialog()).
                    placeholder("yyyyMM").patten("\\d{4}\\d{2}")).display(display);
            search.loadConfig(this);
            // True only when the request carries "submit"; the values read are still loaded into
            // the form either way.
            boolean button = search.readAll(getRequest(), "submit");

            // A category path splits into up to three levels, e.g. "A->B->C" gives Class1_=A,
            // Class2_=B, Class3_=C; an empty value still yields one element, so Class1_ is always
            // sent.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            String brand = search.dataRow().getString("brand");
            String pushMonth = search.dataRow().getString("pushMonth");
            String searchText = search.dataRow().getString("searchText");
            String appDate_From = search.dataRow().getString("appDateFrom");
            String appDate_To = search.dataRow().getString("appDateTo");

            DataSet dataOut = new DataSet();
            // Without a submit or a pageno parameter no service call is made and dataOut stays an
            // empty set, so the page shows an empty list and no message.
            if (button || getRequest().getParameter("pageno") != null) {
                DataRow head = new DataRow();
                // A blank row limit falls back to 500, matching the form default.
                head.setValue("MaxRecord_",
                        Utils.isEmpty(search.dataRow().getString("MaxRecord_")) ? 500 : search.dataRow().getInt("MaxRecord_"));

                // The default "*" is non-empty, so it is sent as Brand_ unless the user clears it.
                if (!"".equals(brand)) {
                    head.setValue("Brand_", brand);
                }
                if (partClass.length > 0) {
                    head.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    head.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    head.setValue("Class3_", partClass[2]);
                }
                if (!"".equals(pushMonth)) {
                    head.setValue("PushMonth_", pushMonth);
                }
                if (!"".equals(searchText)) {
                    head.setValue("SearchText_", searchText);
                }
                // AppDate_To is sent only together with AppDate_From; a To date with an empty From
                // is dropped.
                if (!"".equals(appDate_From)) {
                    head.setValue("AppDate_From", appDate_From);
                    head.setValue("AppDate_To", appDate_To);
                }

                ServiceSign svr = site.obvoro.common.trade.TradeServices.TAppDistributor.GetDistributor_6List.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                } else {
                    dataOut = svr.dataOut();
                    // A successful call that returns no rows still gets a message asking the user
                    // to search again.
                    if (dataOut.size() == 0) {
                        jspPage.setMessage("没有找到符合条件的数据，请重新查询！");
                    }
                }
            }

            if (this.getClient().isPhone()) {
                VuiChunk ssrChunk = new VuiChunk(jspPage.getContent());
                // Holds dataOut in a local that never changes so the lambdas below can capture it;
                // they read whichever record is current while the chunk renders.
                DataSet data = dataOut;
                ssrChunk.dataSet(data);
                SsrBlockStyleDefault ssrStyle = ssrChunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 ssrBlock = new VuiBlock2101(ssrChunk);
                ssrBlock.slot0(ssrStyle.getIt());
                ssrBlock.slot1(ssrStyle.getRowString2("商品品牌", "Brand_").hideTitle(true));

                ssrBlock = new VuiBlock2101(ssrChunk);
                // Joins the non-empty category levels with "-", e.g. Class1_=A, Class2_=B,
                // Class3_="" gives "A-B".
                ssrBlock.slot0(chunkStyle.getCustomRowString("商品类别", "partClass", () -> {
                    String partClass1 = data.getString("Class1_");
                    if (!"".equals(data.getString("Class2_"))) {
                        partClass1 = partClass1 + "-" + data.getString("Class2_");
                    }
                    if (!"".equals(data.getString("Class3_"))) {
                        partClass1 = partClass1 + "-" + data.getString("Class3_");
                    }
                    return partClass1;
                }));
                ssrBlock.slot1(ssrStyle.getRowString2("单位", "Unit_"));

                VuiBlock1101 ssrBlock1 = new VuiBlock1101(ssrChunk);
                ssrBlock1.slot0(chunkStyle.getDescSpecField(data, "品名规格", "descSpec", "Code_").row());

                ssrBlock = new VuiBlock2101(ssrChunk);
                ssrBlock.slot0(ssrStyle.getRowNumber("自身销售量", "BCNum1_"));
                // Links the distributor quantity to detail, passing the row's brand and product
                // code as parameters.
                ssrBlock.slot1(ssrStyle.getRowNumber("分销销售量", "BCNum2_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TSchDistributor_6.detail");
                    url.putParam("brand", data.getString("Brand_"));
                    url.putParam("code", data.getString("Code_"));
                    return url.getUrl();
                }));
            } else {
                // Non-phone layout: one grid column per field, in the order they are created
                // below.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                new ItField(grid);
                new StringField(grid, "商品品牌", "Brand_", 6).setShortName("");

                AbstractField col;
                col = new StringField(grid, "商品类别", "partClass", 6);
                // Same category join as the phone lambda, printed straight into the cell.
                col.createText((record, html) -> {
                    String partClass1 = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_"))) {
                        partClass1 = partClass1 + "-" + record.getString("Class2_");
                    }
                    if (!"".equals(record.getString("Class3_"))) {
                        partClass1 = partClass1 + "-" + record.getString("Class3_");
                    }
                    html.print(partClass1);
                });

                new DescSpecField(grid, "品名规格", "Code_").setShortName("");
                new StringField(grid, "单位", "Unit_", 3);

                new DoubleField(grid, "自身销售量", "BCNum1_", 6);

                col = new DoubleField(grid, "分销销售量", "BCNum2_", 6);
                // Same drill-down link as the phone layout: brand and product code of the row go
                // to detail.
                col.createUrl((record, url) -> {
                    url.setSite("TSchDistributor_6.detail");
                    url.putParam("brand", record.getString("Brand_"));
                    url.putParam("code", record.getString("Code_"));
                });
                jspPage.add("grid", grid);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("分销商销售汇总");
        }
        return jspPage;
    }

    /**
     * Detail page for one product: lists the sale lines returned by GetBEDetail for the chosen
     * brand, code and date range.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // Returns to the summary with pageno=1, which meets the query condition in execute, so the
        // summary search runs again.
        header.addLeftMenu("TSchDistributor_6?pageno=1", "分销商分类汇总");
        header.setPageTitle("分销商分类汇总明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchDistributor_6")) {
            // Adds a call to the client-side trPosition() function to the page script.
            jspPage.addScriptCode((html) -> html.print("trPosition();"));

            // Each value is looked up through jspPage.getValue using the buffer shared with
            // execute.
            String brand = jspPage.getValue(buff, "brand");
            String appDate_From = jspPage.getValue(buff, "appDateFrom");
            String appDate_To = jspPage.getValue(buff, "appDateTo");
            String code = jspPage.getValue(buff, "code");

            // With no From date, both dates become today, so AppDate_From and AppDate_To are
            // always sent below.
            if ("".equals(appDate_From)) {
                appDate_From = new Datetime().getDate();
                appDate_To = new Datetime().getDate();
            }

            DataRow head = new DataRow();

            if (!"".equals(brand)) {
                head.setValue("Brand_", brand);
            }
            if (!"".equals(code)) {
                head.setValue("Code_", code);
            }
            if (!"".equals(appDate_From)) {
                head.setValue("AppDate_From", appDate_From);
                head.setValue("AppDate_To", appDate_To);
            }

            // On failure the page returns early with only the message, without a grid or help
            // toolbar.
            ServiceSign svr = site.obvoro.common.trade.TradeServices.TAppDistributor.GetBEDetail.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // Columns are attached to the grid in creation order; on non-phone clients that order
            // is the layout.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "分销商", "CorpNo_", 3);
            AbstractField col2 = new StringField(grid, "分销商简称", "ShortName_", 6);
            TBLinkField col3 = new TBLinkField(grid, "分销单号", "TBNo_");
            AbstractField col4 = new DateField(grid, "销售日期", "TBDate_");
            AbstractField col5 = new StringField(grid, "商品编号", "PartCode_", 6);
            AbstractField col6 = new DescSpecField(grid, "品名规格", "PartCode_").
                    setShortName("");
            AbstractField col7 = new DoubleField(grid, "销售数量", "Num_", 4);

            // Phone layout regroups the same fields into four lines: the index with the
            // description, then distributor, document and part pairs in table form.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col6);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col7).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("分销商分类汇总明细");
        }
        return jspPage;
    }

    /**
     * Dispatches the requested function id through the default handler of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
