/*
 * Builds a retail goods sales report page and its two drill-down pages. execute reads a search
 * form with a date range, search text, brand and a three-level product class, then passes it to
 * the retailGoodsTotal service. It shows one grid row per part code, with a quantity column for
 * each salesperson, and totals in the toolbar. Quantity and spare cells link to detail, optionally
 * with onlySpare, and salesperson cells link to salesDetail. Both drill-down pages read the date
 * range back from the per-user buffer that execute fills, then load rows from the getSalesDetail
 * service.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TRetail", name = "零售商品统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TFrmSalesTotal extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // 表头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSalesManage", "零售业绩管理");
        header.setPageTitle("零售业绩统计");

        // 工具条与分页栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("零售业务统计");

        // The buffer key (user form type, current user code, "TFrmSalesTotal") is the same one
        // detail and salesDetail open, which is how they get the report period; try-with-resources
        // closes the buffer when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSalesTotal")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmSalesTotal");

            DateField fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Both dates are seeded with the current date before readAll runs, so a first visit
            // with no stored values reports on today.
            search.current().setValue(fdDateFrom.getField(), new FastDate());
            DateField fdDateTo = new DateField(search, "单号截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new FastDate());

            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);

            // 商品品牌选择
            StringField fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击选择商品品牌");
            // 商品类别选择
            StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            // 查询
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // readAll must run before any field value is read below, otherwise the service would
            // receive the seeded defaults instead of the user's input.
            search.readAll();

            // The parsed dates are written into the buffer because the drill-down links carry only
            // partCode, salesCode and onlySpare, and the drill-down pages stop with an error when
            // these dates are empty.
            search.getBuffer().setValue(fdDateFrom.getField(), fdDateFrom.getDate());
            search.getBuffer().setValue(fdDateTo.getField(), fdDateTo.getDate());

            // 后台服务查询头信息及逻辑
            DataRow headIn = new DataRow();
            // Every search field is copied, including SearchText_, Brand_ and the raw PartClass_
            // text, so the service receives them alongside the split class levels.
            headIn.copyValues(search.current());
            // The class text is split on "->" into Class1_, Class2_ and Class3_; for example
            // "A->B->C" sets all three, "A->B" sets two, and an empty field splits into one empty
            // element, so Class1_ is sent as "". Levels after the third are ignored.
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            ServiceSign svr = TradeServices.TAppRetailGoodsTotal.retailGoodsTotal.callLocal(this, headIn);
            // On a failed call only the message is shown; no grid or totals are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            // With a page size of 5000, all rows up to that count appear on one page, which keeps
            // the visible rows in line with the toolbar totals computed over the whole dataset.
            grid.getPages().setPageSize(5000);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "零售数量", "Num", 4);
            // The quantity link passes only the part code, so detail lists all retail lines for
            // that part within the buffered period.
            col2.createUrl((record, urlRecord) -> {
                urlRecord.setSite("TFrmSalesTotal.detail");
                urlRecord.putParam("partCode", record.getString("PartCode_"));
            });
            DoubleField col3 = new DoubleField(grid, "零售金额", "OriAmount", 4);
            DoubleField col4 = new DoubleField(grid, "赠品数量", "SpareNum", 4);
            col4.createText((record, html) -> {
                // A link is written only when SpareNum is positive; a zero or negative value
                // leaves the cell empty.
                if (record.getDouble("SpareNum") > 0) {
                    UrlRecord urlRecord = new UrlRecord();
                    //点击弹出商品的销售明细信息
                    urlRecord.setSite("TFrmSalesTotal.detail");
                    // Any onlySpare parameter switches detail to the spare quantity and amount
                    // columns, because detail only checks that the parameter is present.
                    urlRecord.putParam("onlySpare", "1");
                    urlRecord.putParam("partCode", record.getString("PartCode_"));
                    html.println("<a href='%s'>%s</a>", urlRecord.getUrl(), record.getDouble("SpareNum"));
                }
            });
            DoubleField col5 = new DoubleField(grid, "赠品金额", "SpareAmount", 4);
            //动态显示销售提货人员信息
            DataRow head = dataOut.head();
            // The service head describes the dynamic columns: UserCount gives how many there are,
            // UserName{i} is the column caption, and User{i} holds the salesperson code, while
            // each row's User{i} holds that person's quantity. For example, UserCount=2 adds the
            // columns User0 and User1.
            for (int i = 0; i < head.getInt("UserCount"); i++) {
                // 赋值给临时变量，供 lambda 引用
                String userField = "User" + i;
                new DoubleField(grid, head.getString("UserName" + i), userField, 3).createText((record, html) -> {
                    if (record.getDouble(userField) > 0) {
                        UrlRecord urlRecord = new UrlRecord();
                        //点击弹出业务员的商品销售明细信息
                        urlRecord.setSite("TFrmSalesTotal.salesDetail");
                        // The sales code comes from the head, not the row, so every link in one
                        // column points to the same salesperson and differs only by part code.
                        urlRecord.putParam("salesCode", head.getString(userField));
                        urlRecord.putParam("partCode", record.getString("PartCode_"));
                        html.println("<a href='%s'>%s</a>", urlRecord.getUrl(), record.getDouble(userField));
                    }
                });
            }

            // On phones the grid uses explicit lines, and each salesperson column is built again
            // as its own field. Each of these is placed on a separate table line tied to the
            // expander, so the per-person figures appear under the expand control.
            if (this.getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);
                expender.setValue("展开");
                expender.setShortName("");
                // The first phone line holds the row number, the product description and the
                // expander control; only the salesperson lines below pass setExpender.
                grid.addLine().addItem(it, col1, expender);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                for (int i = 0; i < head.getInt("UserCount"); i++) {
                    // 赋值给临时变量，供 lambda 引用
                    String userField = "User" + i;
                    DoubleField item = new DoubleField(grid, head.getString("UserName" + i), userField, 3);
                    item.createText((record, html) -> {
                        if (record.getDouble(userField) > 0) {
                            UrlRecord urlRecord = new UrlRecord();
                            //点击弹出业务员的商品销售明细信息
                            urlRecord.setSite("TFrmSalesTotal.salesDetail");
                            urlRecord.putParam("salesCode", head.getString(userField));
                            urlRecord.putParam("partCode", record.getString("PartCode_"));
                            html.println("<a href='%s'>%s</a>", urlRecord.getUrl(), record.getDouble(userField));
                        }
                    });
                    grid.addLine().addItem(item).setTable(true).setExpender(expender);
                }
            }

            // Only the four fixed measures are summed over all rows of dataOut; the
            // per-salesperson columns have no totals.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num", "OriAmount", "SpareNum", "SpareAmount");
            sum.run();

            // The totals are placed in the toolbar, not in the grid, so they stay the same
            // whatever page size or layout is used.
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");

            new StrongItem(section2).setName("零售数量").setValue(sum.getDouble("Num"));
            new StrongItem(section2).setName("零售金额").setValue(sum.getDouble("OriAmount"));
            new StrongItem(section2).setName("赠品数量").setValue(sum.getDouble("SpareNum"));
            new StrongItem(section2).setName("赠品金额").setValue(sum.getDouble("SpareAmount"));
        }
        return jspPage;
    }

    /**
     * 商品点击明细数据
     *
     * @return 返回零售商品明细记录
     * @throws DataValidateException 缓存数据为空
     */
    public IPage detail() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        // 表头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSalesTotal", "零售业绩管理");
        header.setPageTitle("零售明细");

        // 工具条与分页栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("商品零售明细");

        // This opens the same buffer key as execute, so the dates are those stored by the last
        // search this user ran.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSalesTotal")) {

            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            // stopRun throws DataValidateException when its condition is true, which ends the page
            // before any service call if either buffered date is empty.
            DataValidateException.stopRun("缓存错误，起始时间不允许为空！", "".equals(dateFrom));
            DataValidateException.stopRun("缓存错误，截止时间不允许为空！", "".equals(dateTo));

            String partCode = jspPage.getValue(buff, "partCode");
            // The part code is checked the same way, so a request that has none stops here.
            DataValidateException.stopRun("商品料号不允许为空！", "".equals(partCode));

            DataRow headIn = DataRow.of("PartCode_", partCode, "TBDate_From", dateFrom, "TBDate_To", dateTo);
            //点击 赠品数量 弹出的记录
            boolean onlySpare = getRequest().getParameter("onlySpare") != null;
            if (onlySpare) {
                headIn.setValue("onlySpare", true);
            }
            // 后台服务查询头信息及逻辑
            ServiceSign svr = TradeServices.TAppRetailGoodsTotal.getSalesDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.getPages().setPageSize(5000);

            ItField it = new ItField(grid);

            // 单号为链接字段
            TBLinkField col1 = new TBLinkField(grid, "单号", "TBNo_");
            col1.setShortName("");
            DateField col2 = new DateField(grid, "日期", "TBDate_");
            CusField col3 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            StringField col5 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
            // col7 and col8 switch between the spare pair and the normal pair, and the toolbar
            // below shows totals for the same pair, so the grid and its totals always agree.
            DoubleField col7 = null;
            DoubleField col8 = null;
            if (onlySpare) {
                // 单独显示赠品数量 与 赠品金额
                col7 = new DoubleField(grid, "赠品数量", "SpareNum_", 4);
                col8 = new DoubleField(grid, "赠品金额", "SpareAmount_", 4);
            } else {
                col7 = new DoubleField(grid, "零售数量", "Num_", 4);
                col8 = new DoubleField(grid, "零售金额", "OriAmount_", 4);
            }

            // 备注栏展示
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "").createText((record, html) -> {
            });
            StringField col9 = new StringField(line1, "备注", "Remark_", 2);
            col9.setReadonly(true);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // The phone branch lays out the master fields over five lines and sets no remark
            // filter.
            if (this.getClient().isPhone()) {
                // 手机页面第一行显示：序号, 单号
                grid.addLine().addItem(it, col1);
                // 手机页面第二行显示：品名规格
                grid.addLine().addItem(col4).setTable(true);
                // 手机页面第三行显示：日期, 客户简称
                grid.addLine().addItem(col2, col3).setTable(true);
                // 手机页面第四行显示：单位, 单价
                grid.addLine().addItem(col5, col6).setTable(true);
                // 手机页面第五行显示：数量, 金额
                grid.addLine().addItem(col7, col8).setTable(true);
            } else {
                //仅仅展示备注不为空的，备注内容
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
            }

            SumRecord sum = new SumRecord(dataOut);
            // All four measures are summed in both modes, but only the pair that matches onlySpare
            // is displayed.
            sum.addField("Num_", "OriAmount_", "SpareNum_", "SpareAmount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            if (onlySpare) {
                new StrongItem(section2).setName("赠品数量").setValue(sum.getDouble("SpareNum_"));
                new StrongItem(section2).setName("赠品金额").setValue(sum.getDouble("SpareAmount_"));
            } else {
                //显示零售数量与总零售金额
                new StrongItem(section2).setName("零售数量").setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName("零售金额").setValue(sum.getDouble("OriAmount_"));
            }
        }
        return jspPage;
    }

    /**
     * 业务人员销售明细
     *
     * @return 返回零售商品明细记录
     * @throws DataValidateException 缓存数据为空
     */
    public IPage salesDetail() throws DataValidateException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        //表头显示
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSalesTotal", "零售业绩管理");
        header.setPageTitle("业务人员零售明细");

        // 工具条与分页栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("业务人员零售明细");

        // The dates come from the buffer filled by execute, with the same empty checks as detail.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSalesTotal")) {

            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            DataValidateException.stopRun("缓存错误，起始时间不允许为空！", "".equals(dateFrom));
            DataValidateException.stopRun("缓存错误，截止时间不允许为空！", "".equals(dateTo));

            String partCode = jspPage.getValue(buff, "partCode");
            DataValidateException.stopRun("商品料号不允许为空！", "".equals(partCode));

            // The sales code comes from the salesperson column link; an empty code stops the page.
            String salesCode = jspPage.getValue(buff, "salesCode");
            DataValidateException.stopRun("业务人员代码不允许为空！", "".equals(salesCode));

            // The code is resolved to a display name only for the help line; the service still
            // receives the code.
            String salesName = UserList.getName(salesCode);
            section1.addLine("业务人员：%s", salesName);

            // 后台服务查询头信息及逻辑
            DataRow headIn = new DataRow();
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("TBDate_From", dateFrom);
            headIn.setValue("TBDate_To", dateTo);
            headIn.setValue("SalesCode_", salesCode);
            // onlySpare is fixed to false, so this page always lists normal retail quantity and
            // amount.
            headIn.setValue("onlySpare", false);

            ServiceSign svr = TradeServices.TAppRetailGoodsTotal.getSalesDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.getPages().setPageSize(5000);

            ItField it = new ItField(grid);

            // 单号为链接字段
            TBLinkField col1 = new TBLinkField(grid, "单号", "TBNo_");
            col1.setShortName("");
            DateField col2 = new DateField(grid, "日期", "TBDate_");
            CusField col3 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            StringField col5 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
            DoubleField col7 = new DoubleField(grid, "零售数量", "Num_", 4);
            DoubleField col8 = new DoubleField(grid, "零售金额", "OriAmount_", 4);

            // 备注栏展示
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "").createText((record, html) -> {
            });
            StringField col9 = new StringField(line1, "备注", "Remark_", 2);
            col9.setReadonly(true);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // The phone layout puts the product description on the first line and the order number
            // on the second, the reverse of detail.
            if (this.getClient().isPhone()) {
                // 手机页面第一行显示：序号, 品名规格
                grid.addLine().addItem(it, col4);
                // 手机页面第二行显示：单号
                grid.addLine().addItem(col1).setTable(true);
                // 手机页面第三行显示：日期, 客户简称
                grid.addLine().addItem(col2, col3).setTable(true);
                // 手机页面第四行显示：单位, 单价
                grid.addLine().addItem(col5, col6).setTable(true);
                // 手机页面第五行显示：零售数量, 零售金额
                grid.addLine().addItem(col7, col8).setTable(true);
            } else {
                //仅仅展示备注不为空的，备注内容
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
            }

            // Spare fields are summed along with the others, but only the retail quantity and
            // amount are displayed.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_", "SpareNum_", "SpareAmount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");

            //显示零售数量与总零售金额
            new StrongItem(section2).setName("零售数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("零售金额").setValue(sum.getDouble("OriAmount_"));
        }
        return jspPage;
    }

    /**
     * Dispatches the requested function id through callDefault in the parent class, which is how
     * execute, detail and salesDetail are reached by name.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
