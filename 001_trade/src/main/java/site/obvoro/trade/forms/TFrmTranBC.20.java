package site.obvoro.trade.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    /**
     * Shows sales lines within the searched dates with unit price, discount and standard sale
     * price side by side so prices can be rechecked, and offers an Excel export of the same
     * result.
     */
    public IPage checkBCUP() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.setPageTitle("复查销售价");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("系统最多支持最近100天的记录检查哦");

        // The buffer key includes the user code and this entry point, so each user keeps their own
        // last search for this page, separate from the one used by reportForm.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBC.checkBCUP"});) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.checkBCUP").buffer(buff).dataRow(new DataRow()).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_checkBCUP_search");
            // Phones get the compact template with the customer and class blocks hidden by
            // default; other clients get the PC template where they can be chosen for display.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_checkBCUP_search_pc");
            }

            cn.cerc.ui.ssr.form.SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_").autofocus(true)));
            search.addBlock(formStyle.getDate("起始日期", "TBDate_From").required(true).pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());

            search.addBlock(formStyle.getDate("截止日期", "TBDate_To").required(true).pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle.getCodeName("客户搜索", "CusCode_", new String[]{DialogConfig.showCusDialog()}).placeholder("请点击获取客户")).display(display);
            search.addBlock(formStyle.getString("商品类别", "partClass").dialog(new String[]{DialogConfig.showProductClassDialog()}).placeholder("请点击选择商品类别").readonly(true)).display(display);

            search.loadConfig(this);
            // Reading the request and buffer must come after the defaults above are set, so values
            // the user submitted or saved earlier replace today's dates.
            search.readAll(getRequest(), "submit");

            // The 100-day limit is measured from today back to the end date, not from the start
            // date; an end date 101 days ago is rejected even though the help line speaks of the
            // start date. A start date far in the past still passes as long as the end date is
            // recent.
            if (new Datetime().subtract(Datetime.DateType.Day, search.dataRow().getFastDate("TBDate_To")) > 100) {
                jspPage.setMessage("您要查询的订单起始日期过久，系统最多支持最近100天的记录检查！");
                return jspPage;
            }
            // A copy of the search row is sent, so the class fields added below are not written
            // back into the form or its buffer.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // The product class comes from the dialog as levels joined by "->", for example
            // "A->B->C" gives Class1_=A, Class2_=B, Class3_=C. An empty value splits to a single
            // empty string, so Class1_ is then set to "" rather than left out. Levels beyond the
            // third are dropped.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            ServiceSign svr = TradeServices.TAppTranBC.checkBCUP.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            col1.createUrl((r, u) -> {
                u.setSite("CusInfo");
                u.putParam("code", r.getString("CusCode_"));
                u.putParam("url", this.getClass().getSimpleName() + ".checkBCUP");
            });
            DateField col9 = new DateField(grid, "单据日期", "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, "单据单号", "TBNo_", "It_");
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            col4.setShortName("");
            StringField col5 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col6 = new DoubleField(grid, "数量", "Num_", 4);
            DoubleField col7 = new DoubleField(grid, "单价", "OriUP_", 4);
            DoubleField col10 = new DoubleField(grid, "折数", "Discount_", 4);
            DoubleField col8 = new DoubleField(grid, "销售标准价", "OutUP_", 4);

            // Line layout is only built for phones; other clients show the columns in the order
            // they were created.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col9).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col10, col8).setTable(true);
            }

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName("导出到Excel").setSite("TFrmTranBC.exportBCUP");
            // The export link carries the service id and export key so exportBCUP can rerun the
            // same query through the export queue instead of recomputing it from the page.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    public IPage exportBCUP() throws WorkingException {
        // The first argument must match the buffer key used by checkBCUP so the export sees the
        // same search conditions.
        return new ExportExcelQueue(this).export("TFrmTranBC.checkBCUP", "TFrmTranBC.exportBCUP");
    }

    /**
     * Builds the custom commission report from planned-date, customer, sales and buyer filters
     * plus two commission rates and an exchange rate, then lists amounts and both commission
     * values per line.
     */
    public IPage reportForm() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.setPageTitle("定制提成报表");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("定制提成报表");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBC"});) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranBC.reportForm");
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            DateField fdDateFrom = new DateField(search, "计划交期起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Both planned-date bounds default to today, so a first visit shows a single day's
            // report.
            search.current().setValue(fdDateFrom.getField(), new FastDate());

            DateField fdDateTo = new DateField(search, "计划交期截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new FastDate());

            new StringField(search, "发票号码", "InvoiceNo_");

            new StringField(search, "管理编号", "ManageNo_");
            new StringField(search, "品名查询", "PartType_");

            CodeNameField fdCusCode = new CodeNameField(search, "搜索客户", "CusCode_");
            fdCusCode.setPlaceholder("请点击获取客户");
            fdCusCode.setDialog(DialogConfig.showCusDialog());
            CodeNameField fdSalesCode = new CodeNameField(search, "业务人员", "SalesCode_");
            fdSalesCode.setPlaceholder("请点击获取业务人员");
            fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());
            CodeNameField fdBuyerCode = new CodeNameField(search, "采购人员", "BuyersCode_");
            fdBuyerCode.setPlaceholder("请点击获取采购人员");
            fdBuyerCode.setDialog(DialogConfig.showsalesmanDialog());

            // Default commission rates are 1.5% and 0.6%; for an RMB total of 10000 they would
            // give 150 and 60.
            DoubleField rate1 = new DoubleField(search, "提成率1", "Rate_1");
            search.current().setValue(rate1.getField(), 0.015);
            DoubleField rate2 = new DoubleField(search, "提成率2", "Rate_2");
            search.current().setValue(rate2.getField(), 0.006);

            // Default exchange rate of 1 treats amounts as already in RMB.
            DoubleField tax = new DoubleField(search, "汇率", "ExRate_");
            search.current().setValue(tax.getField(), 1.00);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // Values read here override the defaults above with the user's submission or the
            // buffered previous search.
            search.readAll();

            // Rates and exchange rate are checked as text before the service call, because a
            // non-numeric value typed by the user would otherwise reach the report calculation.
            if (Utils.isNotNumeric(search.current().getString("Rate_1")) || Utils.isNotNumeric(search.current().getString("Rate_2"))) {
                jspPage.setMessage("请输入正确的提成率格式！");
                return jspPage;
            }
            if (Utils.isNotNumeric(search.current().getString("ExRate_"))) {
                jspPage.setMessage("请输入正确的汇率格式！");
                return jspPage;
            }

            ServiceSign svr = TradeServices.TAppTranBC.addReportForm.callLocal(this, search.current());
            // On failure the service message is shown on the page and no grid or export link is
            // built.
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col = new StringField(grid, "销售单计划日期", "OutDate_", 6);
            StringField col1 = new StringField(grid, "发票号码", "InvoiceNo_", 6);
            StringField col2 = new StringField(grid, "管理编号", "ManageNo_", 6);
            StringField col3 = new StringField(grid, "单身备注", "PoNo_", 6);
            StringField col4 = new StringField(grid, "品名描述", "PartType_", 6);
            StringField col5 = new StringField(grid, "颜色", "EnSpec_", 6);
            DescSpecField col6 = new DescSpecField(grid, "产品描述", "Code_");
            StringField col7 = new StringField(grid, "数量", "Num_", 6);
            col7.setAlign("center");
            StringField col8 = new StringField(grid, "销售单价", "OriUP_", 6);
            col8.setAlign("center");
            DoubleField col9 = new DoubleField(grid, "销售总金额", "sum_", 6);
            col9.setAlign("center");
            StringField col10 = new StringField(grid, "币别", "Currency_", 6);
            col10.setAlign("center");
            DoubleField col11 = new DoubleField(grid, "汇率", "ExRate_", 6);
            col11.setAlign("center");
            DoubleField col12 = new DoubleField(grid, "人民币销售总金额", "RmbGet_", 6);
            col12.setAlign("center");
            DoubleField col13 = new DoubleField(grid, "业务提成1", "SaleGet_", 6);
            col13.setAlign("center");
            DoubleField col14 = new DoubleField(grid, "业务提成2", "BuyGet_", 6);
            col14.setAlign("center");
            UserField col15 = new UserField(grid, "业务人员", "SalesCode_", "SaleName_");
            col15.setAlign("center");
            UserField col16 = new UserField(grid, "采购人员", "BuyersCode_", "BuyName_");
            col16.setAlign("center");

            // As in checkBCUP, the stacked layout applies only on phones.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col8, col11).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
                grid.addLine().addItem(col13).setTable(true);
                grid.addLine().addItem(col14).setTable(true);
                grid.addLine().addItem(col15).setTable(true);
                grid.addLine().addItem(col16).setTable(true);
            }
            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            UrlRecord url4 = section4.addUrl();
            url4.setName("导出到XLS").setSite("TFrmTranBC.exportDetails");
            url4.putParam("service", svr.id());
            url4.putParam("exportKey", svr.getExportKey());

        }
        return jspPage;
    }

    public IPage exportDetails() throws WorkingException {
        // The first argument matches the buffer key of reportForm, which is just the class name,
        // so the export reuses that form's saved conditions.
        return new ExportExcelQueue(this).export("TFrmTranBC", "TFrmTranBC.exportDetails");
    }

}
