/*
 * Counts customers per province, city and county and lets users drill into the customers of one
 * area. execute shows only an area picker and queries nothing until the form is submitted or
 * paged. It then splits the picked area path into up to three levels and asks
 * SvrCusRegionalDistribution for counts. Each result row links to detail in a new window with its
 * three area levels, and detail lists the matching customers with their price level, salesperson,
 * phone and address.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TOrd", name = "客户区域分布统计", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmCusRegionalDistribution extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 顶部工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 使用说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("统计各省、市、县拥有的客户数量，点击数字可查看客户明细");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCusRegionalDistribution")) {
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmCusRegionalDistribution").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            // The area field is read-only and filled from the area dialog, so its value always
            // comes as a "/"-separated path picked there, not as free text.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("区域搜索", "searchArea")
                    .dialog(new String[]{DialogConfig.showAreaDialog()}).placeholder("请点击选择区域").readonly(true)));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // Without submit or pageno the page returns with only the search form, so an initial
            // visit runs no query; pageno keeps paging working after a search.
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            if (Utils.isEmpty(submit) && Utils.isEmpty(pageNo))
                return jspPage;

            DataRow headIn = new DataRow();
            // A picked path is split on "/": "A/B/C" sets Area1_, Area2_ and Area3_, "A/B" sets
            // the first two, "A" only Area1_, and parts after the third are ignored. An empty pick
            // sends no area fields at all.
            if (!Utils.isEmpty(search.dataRow().getString("searchArea"))) {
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

            var svr = TradeServices.SvrCusRegionalDistribution.search.callLocal(this, headIn);
            // On failure the page shows only the service message and no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 样式定义
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);

            var col1 = new StringField(grid, "省份", "Area1_", 4);
            col1.setShortName("");
            var col2 = new StringField(grid, "城市", "Area2_", 4);
            var col3 = new StringField(grid, "县区", "Area3_", 4);

            var col4 = new DoubleField(grid, "客户数量", "CusNum_");

            var opera = new OperaField(grid);
            // Each row's link passes all three area levels of that row to detail, and target
            // _blank keeps the summary page open.
            opera.setShortName("").setName("查看").setValue("明细").createUrl((ds, url) -> {
                url.setSite("FrmCusRegionalDistribution.detail");
                url.putParam("area1", ds.getString("Area1_"));
                url.putParam("area2", ds.getString("Area2_"));
                url.putParam("area3", ds.getString("Area3_"));
                url.setTarget("_blank");
            });

            // Phone clients get a stacked layout; other clients use the grid's default columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
        }
        return jspPage;
    }

    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("区域客户明细");

        // 顶部工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看区域客户明细");

        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmCusRegionalDistribution.detail")) {
            // The area levels come from the link built in execute and are kept under this method's
            // own buffer key.
            String area1 = jspPage.getValue(buff, "area1");
            String area2 = jspPage.getValue(buff, "area2");
            String area3 = jspPage.getValue(buff, "area3");

            section.addLine("省份：%s", area1);
            section.addLine("城市：%s", area2);
            section.addLine("县区：%s", area3);

            // All three levels are always sent to the detail service, even when the row had fewer
            // levels filled in.
            DataRow headIn = DataRow.of("Area1_", area1, "Area2_", area2, "Area3_", area3);

            var svr = TradeServices.SvrCusRegionalDistribution.detail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 样式定义
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);

            var col1 = new CusField(grid, "客户简称", "CusCode_", "ShortName_");
            col1.setShortName("");
            // The labels are listed in the order the field uses to turn OutUPLevel_ into text, so
            // reordering them changes how stored price levels are displayed.
            var col2 = new RadioField(grid, "取价设置", "OutUPLevel_", 4);
            col2.setAlign("center");
            col2.add("出厂价", "批发价", "零售价", "进货价", "会员价");

            var col3 = new UserField(grid, "主责业务", "SalesCode_", "SalesName_");

            var col4 = new StringField(grid, "手机", "Mobile_", 4);

            var col5 = new StringField(grid, "客户地址", "Address_", 8);

            // The phone layout stacks customer, price setting, salesperson, phone and address;
            // other clients use the default columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5);
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Calls to named functions such as detail go through the default dispatch.
        return super.callDefault(funcId);
    }
}
