/*
 * Builds a sales report of per-department quantities, amounts, cost and profit for a date range,
 * with two drill-down pages and Excel export endpoints. execute sends the search form's data row
 * to TradeServices.SvrBussinessDept.search and renders the rows in a grid, with totals in the
 * toolbar. Each grid row links to searchByDeptDetail and searchTBDetail, passing the row's
 * DeptCode_ and the current start and end dates. Each of the three pages keeps its form state in a
 * per-user MemoryBuffer keyed by the user code and that page's own name, and shows a stored "msg"
 * once before clearing it. Every results page builds export links from the service's id and export
 * key, which export and exportTBDetail hand to ExportExcelQueue.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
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
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * The form is registered under module TOrd and guarded by the sell.report.total permission;
 * prototype scope makes Spring create a new instance on each lookup rather than sharing one.
 */
@Webform(module = "TOrd", name = "部门业绩统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
@LastModified(main = "李华", name = "李华", date = "2024-01-31")
public class FrmBussinessDept extends CustomForm {

    /**
     * Shows the summary page: a search form for department level and date range, the service
     * result as a grid, a totals line, a help text and an export link.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("部门业绩统计");
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section1 = new UISheetHelp(toolBar);
        section1.addLine("部门业绩统计");
        section1.addLine("优惠数量和优惠金额指的是单据中临时优惠虚拟商品的数量和金额");
        // The buffer key pairs the user code with "FrmBussinessDept", so each user's saved search
        // is kept apart from other users and from the two drill-down pages, which use their own
        // keys; try-with-resources closes it even on the early return after a failed call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmBussinessDept"})) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // The level_ choice maps stored values 8, 12, 16, 20, 24 and 28 to first- through
            // sixth-level department labels, and that stored value is what reaches the service.
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getString("部门层级", "level_").toMap("8", "一级部门").toMap("12", "二级部门").toMap("16", "三级部门").toMap("20", "四级部门").toMap("24", "五级部门").toMap("28", "六级部门")));
            // These defaults are written before loadConfig and readAll, which run afterwards and
            // may replace them; on a fresh form the level is 8 and the dates are the current
            // month's bounds from toMonthBof and toMonthEof.
            search.dataRow().setValue("level_", "8");
            search.addBlock(style.getDate("起始日期", "start_date_").required(true));
            search.addBlock(style.getDate("截止日期", "end_date_").required(true));
            search.dataRow().setValue("start_date_", new FastDate().toMonthBof().getDate());
            search.dataRow().setValue("end_date_", new FastDate().toMonthEof().getDate());
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // callLocal runs the search in-process with the form's data row as input; on failure
            // only the message is shown, and no grid, totals or export link is built.
            ServiceSign svr = TradeServices.SvrBussinessDept.search.callLocal(this, search.dataRow());
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            StringField col13 = new StringField(grid, "部门名称", "DeptName_", 6);
            UserField col1 = new UserField(grid, "负责人", "SalesCode_", "SalesName");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "总数量", "Num_", 4);
            DoubleField col12 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
            DoubleField col3 = new DoubleField(grid, "批发金额", "OutAmount_", 4);
            DoubleField col4 = new DoubleField(grid, "优惠数量", "VirtualNum", 4);
            DoubleField col5 = new DoubleField(grid, "优惠金额", "VirtualAmount", 4);
            DoubleField col6 = new DoubleField(grid, "零售金额", "ListAmount_", 4);
            DoubleField col8 = new DoubleField(grid, "总金额", "Amount_", 4);
            DoubleField col9 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col10 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col11 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            // The cell prints ProfitRate_ as the service returned it with a "%" appended, without
            // rounding here; for example 12.5 renders as "12.5%".
            col11.createText((ds, html) -> {
                html.println(ds.getDouble("ProfitRate_") + "%");
            });
            // 内容
            OperaField opera = new OperaField(grid);
            // The lambda reads the dates from search.dataRow() when each link is built, so the
            // drill-down page opens with the same range as this search, after readAll has applied
            // any submitted values.
            opera.setValue("内容").createUrl((ds, url) -> {
                url.setSite("FrmBussinessDept.searchByDeptDetail")
                        .putParam("deptCode", ds.getString("DeptCode_"))
                        .putParam("startDate", search.dataRow().getString("start_date_"))
                        .putParam("endDate", search.dataRow().getString("end_date_"));
            });
            // 单据明细
            AbstractField tbDetail = new OperaField(grid).setValue("单据明细").createUrl((ds, url) -> {
                // Same parameters as the 内容 link, but the target lists individual document lines
                // for the department instead of a breakdown by person.
                url.setSite("FrmBussinessDept.searchTBDetail")
                        .putParam("deptCode", ds.getString("DeptCode_"))
                        .putParam("startDate", search.dataRow().getString("start_date_"))
                        .putParam("endDate", search.dataRow().getString("end_date_"));
            });

            // On phones each record is stacked as several lines, with the numeric columns paired
            // two per table row; only here are the department name and the 单据明细 link placed, on
            // the last line.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col12).setTable(true);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col13, tbDetail).setTable(true);
            }

            // 合计
            UISheetLine section2 = new UISheetLine(toolBar);
            section2.setCaption("数据合计");
            // SumRecord adds up each listed field over every row of dataOut; the totals below read
            // these sums by field name.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "SpareNum_", "OutAmount_", "VirtualNum", "VirtualAmount", "ListAmount_", "Amount_", "CostAmount_", "Profit_", "CommissionAmount_").run();
            new StrongItem(section2).setName("总数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("备品数量").setValue(sum.getDouble("SpareNum_"));

            new StrongItem(section2).setName("批发金额").setValue(sum.getDouble("OutAmount_"));
            new StrongItem(section2).setName("优惠数量").setValue(sum.getDouble("VirtualNum"));
            new StrongItem(section2).setName("优惠金额").setValue(sum.getDouble("VirtualAmount"));
            new StrongItem(section2).setName("零售金额").setValue(sum.getDouble("ListAmount_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName("总金额").setValue(amount);
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName("毛利").setValue(profit);
            // The margin is recomputed from the summed profit and amount rather than from the
            // rows' ProfitRate_ values; for example profit 250 over amount 1000 gives 25.0. When
            // the total amount is zero the item is omitted, which also avoids dividing by zero.
            if (amount != 0.00)
                new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo(profit / amount * 100.0, -2));

            // The export link carries the service id and export key from this call, plus
            // redirectPage, which export reads back and passes to ExportExcelQueue.
            UISheetExportUrl section3 = new UISheetExportUrl(toolBar);
            UrlRecord exportUrl = section3.addUrl();
            exportUrl.setName("导出XLS");
            exportUrl.setSite("FrmBussinessDept.export");
            exportUrl.putParam("service", svr.id());
            exportUrl.putParam("exportKey", svr.getExportKey());
            exportUrl.putParam("redirectPage", "FrmBussinessDept");

            // A message stored under "msg" is displayed once and then blanked, so it does not
            // reappear on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * One endpoint serves both the summary and the department detail page: the redirectPage
     * request parameter, set differently by each page's link, decides where the queue sends the
     * user, and the second argument names this endpoint.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export(getRequest().getParameter("redirectPage"), "FrmBussinessDept.export");
    }

    // 根据部门查看明细
    public IPage searchByDeptDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("查看部门详情");
        header.addLeftMenu("FrmBussinessDept", "部门业绩统计");
        UIToolbar toolBar = jspPage.getToolBar();

        UISheetHelp section1 = new UISheetHelp(toolBar);
        section1.addLine("优惠数量和优惠金额指的是单据中临时优惠虚拟商品的数量和金额");
        // A separate buffer key keeps this page's state from overwriting the summary page's saved
        // search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmBussinessDept.searchByDeptDetail"})) {
            // getValue takes the startDate, endDate and deptCode parameters sent by the summary
            // page's link, reading them together with this page's buffer.
            String startDate = jspPage.getValue(buff, "startDate");
            String endDate = jspPage.getValue(buff, "endDate");
            String deptCode = jspPage.getValue(buff, "deptCode");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            search.templateId(this.getClass().getSimpleName() + "_searchByDeptDetail_search");
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getCodeName("部门名称", "DeptCode_", new String[]{DialogConfig.showDepartmentDialog()})));
            // The department's display name is looked up in a batch cache of DeptEntity for the
            // code-name field; both the data row and the buffer get the code and name, so the form
            // and the stored state agree before readAll runs.
            BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = deptList.getOrDefault(DeptEntity::getName_, deptCode);
            search.dataRow().setValue("DeptCode_", deptCode);
            search.dataRow().setValue("DeptCode__name", deptName);
            buff.setValue("DeptCode_", deptCode);
            buff.setValue("DeptCode__name", deptName);

            // Both dates come from the link instead of month defaults and are required, as on the
            // summary page.
            search.addBlock(style.getDate("起始日期", "start_date_").required(true));
            search.dataRow().setValue("start_date_", startDate);
            buff.setValue("start_date_", startDate);

            search.addBlock(style.getDate("截止日期", "end_date_").required(true));
            search.dataRow().setValue("end_date_", endDate);
            buff.setValue("end_date_", endDate);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");
            // searchDetail receives DeptCode_ and the two dates from the data row after readAll,
            // so a department picked in the dialog replaces the one from the link.
            ServiceSign svr = TradeServices.SvrBussinessDept.searchDetail.callLocal(this, search.dataRow());
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col13 = new StringField(grid, "部门名称", "DeptName_", 5);
            UserField col1 = new UserField(grid, "业务名称", "SalesCode_", "SalesName");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "总数量", "Num_", 4);
            DoubleField col12 = new DoubleField(grid, "内含备品", "SpareNum_", 4);
            DoubleField col3 = new DoubleField(grid, "批发金额", "OutAmount_", 4);
            DoubleField col4 = new DoubleField(grid, "优惠数量", "VirtualNum", 4);
            DoubleField col5 = new DoubleField(grid, "优惠金额", "VirtualAmount", 4);
            DoubleField col6 = new DoubleField(grid, "零售金额", "ListAmount_", 4);
            DoubleField col8 = new DoubleField(grid, "总金额", "Amount_", 4);
            DoubleField col9 = new DoubleField(grid, "成本", "CostAmount_", 4);
            DoubleField col10 = new DoubleField(grid, "毛利", "Profit_", 4);
            DoubleField col11 = new DoubleField(grid, "毛利率", "ProfitRate_", 4);
            col11.createText((ds, html) -> {
                html.println(ds.getDouble("ProfitRate_") + "%");
            });
            // The phone layout matches the summary page but has no link columns, and ends with the
            // department name alone.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col12).setTable(true);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col13).setTable(true);
            }

            // 合计
            UISheetLine section2 = new UISheetLine(toolBar);
            // Totals and margin follow the same rules as on the summary page: summed fields, and
            // the margin shown only when the summed amount is non-zero.
            section2.setCaption("数据合计");
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "SpareNum_", "OutAmount_", "VirtualNum", "VirtualAmount", "ListAmount_", "Amount_", "CostAmount_", "Profit_", "CommissionAmount_").run();
            new StrongItem(section2).setName("总数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("备品数量").setValue(sum.getDouble("SpareNum_"));

            new StrongItem(section2).setName("批发金额").setValue(sum.getDouble("OutAmount_"));
            new StrongItem(section2).setName("优惠数量").setValue(sum.getDouble("VirtualNum"));
            new StrongItem(section2).setName("优惠金额").setValue(sum.getDouble("VirtualAmount"));
            new StrongItem(section2).setName("零售金额").setValue(sum.getDouble("ListAmount_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName("总金额").setValue(amount);
            new StrongItem(section2).setName("成本").setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName("毛利").setValue(profit);
            if (amount != 0.00)
                new StrongItem(section2).setName("毛利率").setValue(Utils.roundTo(profit / amount * 100.0, -2));
            UISheetExportUrl section3 = new UISheetExportUrl(toolBar);
            UrlRecord exportUrl = section3.addUrl();
            exportUrl.setName("导出XLS");
            exportUrl.setSite("FrmBussinessDept.export");
            exportUrl.putParam("service", svr.id());
            exportUrl.putParam("exportKey", svr.getExportKey());
            // The same export endpoint is used, but redirectPage points back here so the queue
            // returns the user to this detail page.
            exportUrl.putParam("redirectPage", "FrmBussinessDept.searchByDeptDetail");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 业绩单据明细统计
    public IPage searchTBDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmBussinessDept", "部门业绩统计");
        header.setPageTitle("查看单据明细");
        UIToolbar toolBar = jspPage.getToolBar();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmBussinessDept.searchTBDetail"})) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            String startDate = jspPage.getValue(buff, "startDate");
            String endDate = jspPage.getValue(buff, "endDate");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            search.templateId(this.getClass().getSimpleName() + "_searchTBDetail_search");
            // Unlike the other two pages, the dates here are not marked required.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getDate("起始日期", "start_date_")));
            search.dataRow().setValue("start_date_", startDate);
            buff.setValue("start_date_", startDate);
            search.addBlock(style.getDate("截止日期", "end_date_"));
            search.dataRow().setValue("end_date_", endDate);
            buff.setValue("end_date_", endDate);
            // DeptCode_ has no form block, so the department code from the link goes to the
            // service through the data row only, and is not saved in the buffer.
            search.dataRow().setValue("DeptCode_", deptCode);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");
            // 刷新查询结果
            ServiceSign svr = TradeServices.SvrBussinessDept.searchBussinessDetail.callLocal(this, search.dataRow());
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            //表格中添加自增列
            ItField itField = new ItField(grid);
            DateField col1 = new DateField(grid, "单据日期", "TBDate_");
            CusField col10 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            UserField col13 = new UserField(grid, "业务人员", "SalesCode_", "SalesName");
            TBLinkField col2 = new TBLinkField(grid, "单据编号", "TBNo_", "It_");
            AbstractField col12 = new StringField(grid, "商品类别", "Class1_", 6);
            // Joins Class1_ with Class2_ and Class3_ using "-", skipping each empty level; for
            // example "A", "" and "C" print as "A-C".
            col12.createText((ds, html) -> {
                String partClass1 = ds.getString("Class1_");
                if (!"".equals(ds.getString("Class2_"))) {
                    partClass1 += "-" + ds.getString("Class2_");
                }
                if (!"".equals(ds.getString("Class3_"))) {
                    partClass1 += "-" + ds.getString("Class3_");
                }
                html.print(partClass1);
            });
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 4);
            DoubleField col9 = new DoubleField(grid, "赠品数量", "SpareNum_", 4);
            DoubleField col5 = new DoubleField(grid, "标准价", "GoodUP_", 4);
            DoubleField col6 = new DoubleField(grid, "折数", "Discount_", 4);
            DoubleField col7 = new DoubleField(grid, "单价", "OriUP_", 4);
            DoubleField col8 = new DoubleField(grid, "金额", "Amount_", 4);

            // Phone layout: the item description heads each record, followed by paired columns in
            // small tables.
            if (this.isPhone()) {
                grid.addLine().addItem(itField, col3);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col1, col10).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
            }

            // 合计
            UISheetLine section2 = new UISheetLine(toolBar);
            section2.setCaption("数据合计");
            SumRecord sum = new SumRecord(dataOut);
            // Only quantity, gift quantity and amount are summed here; no cost or margin is shown.
            sum.addField("Num_", "SpareNum_", "Amount_").run();
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("赠品数量").setValue(sum.getDouble("SpareNum_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("Amount_"));
            UISheetExportUrl section3 = new UISheetExportUrl(toolBar);
            // This link has no redirectPage parameter, because exportTBDetail supplies a fixed
            // return page itself.
            section3.addUrl()
                    .setSite("FrmBussinessDept.exportTBDetail")
                    .setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 单据明细导出
    public IPage exportTBDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmBussinessDept.searchTBDetail", "FrmBussinessDept.exportTBDetail");
    }

    /**
     * Hands funcId unchanged to the inherited callDefault and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
