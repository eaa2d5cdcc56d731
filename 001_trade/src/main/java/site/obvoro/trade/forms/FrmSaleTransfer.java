/*
 * Serves the web pages for recording, editing, approving and deleting sales forecast transfers
 * between an applicant and a seconded party. Each page builds its UI and calls a
 * TradeServices.TAppSaleForecast service through callLocal. execute lists transfers, searchBC
 * lists sales-order lines, append turns the ticked lines into new transfer rows, detail edits one
 * row, and delete and updateFinal act on rows and then redirect to the list. These actions share
 * state only through per-user MemoryBuffer instances: they write "msg" into the buffer of the
 * target page, and execute or searchBC shows it once. EnableForecastTeamMode switches the columns,
 * the wording, the export templates and which quantity is saved.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableForecastTeamMode;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

// /?proc=FrmSaleTransfer
@Webform(module = "TOrd", name = "销售预测调拨", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmSaleTransfer extends CustomForm {

    /**
     * Builds the transfer list from a search form, one downloadTransfer call with the search row,
     * and a grid of its result with a checkbox on each row, quick links and an Excel export link.
     * If the service call fails, the page returns with its message before the grid or any link is
     * added.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("销售预测调拨");
        UIFooter footer = jspPage.getFooter();
        // 增加 opens searchBC, where lines are picked for append. 审核 runs a script function. The
        // check-all target matches the checkBoxName inputs rendered in the grid below.
        footer.addButton("增加", "FrmSaleTransfer.searchBC");
        footer.addButton("审核", "javascript:updateFinal();");
        footer.setCheckAllTargetId("checkBoxName");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("登记好商品预售数量调拨后，需进行审核，审核后才会生效。");
        // The buffer name "FrmSaleTransfer" is the same one append, delete and updateFinal write
        // their result message into. try-with-resources closes the buffer once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleTransfer")) {
            jspPage.addScriptFile("js/FrmSaleForecast-1.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
                html.println("trCheck();");
            });
            // 检索表单
            VuiForm search = new VuiForm(jspPage.getContent());
            // An empty DataRow backs the form. The defaults set below go into it before loadConfig
            // and readAll run.
            search.buffer(buff).action("FrmSaleTransfer")//
                    .dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            // On phones the status filter block uses ViewDisplay.默认隐藏 and the plain template id.
            // On a PC it switches to 选择显示 and a template id with a "_pc" suffix, so the two
            // clients use different template ids.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                // 电脑版改为选择显示
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");// 设置电脑版特有的布局版本号
            }
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true)//
                    .maxRecord("MaxRecord_"));
            // The defaults are at most 500 records and the current year-month. Both are placed in
            // the row ahead of loadConfig and readAll.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(style.getDate("查询年月", "YM_").setKind(DatetimeKindEnum.YearMonth)
                    .placeholder("请单击获取查询年月").readonly(true));
            search.dataRow().setValue("YM_", new Datetime().getYearMonth());
            search.addBlock(style.getString("申请对象", "ApplyCode_").dialog(DialogConfig.showsalesmanDialog())
                    .placeholder("请单击获取申请对象").readonly(true));
            search.addBlock(style.getString("借调对象", "SecondedCode_").dialog(DialogConfig.showsalesmanDialog())
                    .placeholder("请单击获取借调对象").readonly(true));
            search.addBlock(style.getString("销售单号", "TBNo_"));
            // Maps filter values to labels: an empty string means all statuses, "0" means
            // unapproved and "1" means approved. The display mode chosen above is applied to this
            // block.
            search.addBlock(style.getString("审核状态", "Final_").toMap("", "所有状态").toMap("0", "未审核")
                    .toMap("1", "已审核")).display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The whole search row goes to downloadTransfer, including MaxRecord_ and Final_.
            // detail and searchReturnDetail call the same service with other inputs.
            ServiceSign svr = TradeServices.TAppSaleForecast.downloadTransfer.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 提交表单
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // Each checkbox value joins YM_, PartCode_, ApplyCode_, SecondedCode_ and UID_ with
            // backticks, in the order updateFinal splits them. For example, "a`b`c`d`e" gives
            // YM_=a and UID_=e. Changing the order here means changing updateFinal too.
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s`%s`%s\"/>",
                        record.getString("YM_"), record.getString("PartCode_"), record.getString("ApplyCode_"),
                        record.getString("SecondedCode_"), record.getString("UID_"));
            });
            // Team mode adds department, availability and return columns. Otherwise only the
            // seconded party and its adjusted forecast quantity are added. col7 and col9 are
            // created in both branches; col6, col8 and col10 to col12 stay null outside team mode.
            boolean forecastTeam = EnableForecastTeamMode.isOn(this);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "年月", "YM_", 4);
            StringField col2 = new StringField(grid, "商品编号", "PartCode_", 6);
            TBLinkField col3 = new TBLinkField(grid, "销售单号", "TBNo_");
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            col4.setWidth(10).setShortName("");
            UserField col5 = new UserField(grid, "申请对象", "ApplyCode_", "ApplyName_");
            col5.setAlign("Center_");
            StringField col6 = null;
            StringField col8 = null;
            DoubleField col10 = null;
            DoubleField col11 = null;
            BooleanField col12 = null;
            UserField col7;
            DoubleField col9;
            if (forecastTeam) {
                col6 = new StringField(grid, "申请部门", "ApplyDeptName", 4);
                col7 = new UserField(grid, "借调对象", "SecondedCode_", "SecondedName_");
                col7.setAlign("Center_");
                col8 = new StringField(grid, "借调部门", "SecondedDeptName", 4);
                col9 = new DoubleField(grid, "当前可用量", "SecondedAvaiNum", 4);
                col10 = new DoubleField(grid, "借调可用量", "AvaiNum_", 4);
                col11 = new DoubleField(grid, "已归还", "ReturnNum_", 4);
                col12 = new BooleanField(grid, "是否归还", "IsNeedReturn_", 4).setBooleanText("需要", "不需要");
            } else {
                col7 = new UserField(grid, "借调对象", "SecondedCode_", "SecondedName_");
                col7.setAlign("Center_");
                col9 = new DoubleField(grid, "借调预售量", "AdjustNum_", 4);
            }
            RadioField finalField = new RadioField(grid, "审核否", "Final_", 4);
            finalField.add("未审核", "已审核");
            // Every row links to detail by UID_. The delete link is added only while Final_ is
            // false, the same rule detail uses for its own delete link.
            OperaField opera = new OperaField(grid, "操作", 6);
            opera.setShortName("").createText((record, html) -> {
                html.print(String.format("<a href=\"FrmSaleTransfer.detail?uid=%s\">内容</a>",
                        record.getString("UID_")));
                if (!record.getBoolean("Final_")) {
                    html.print(String.format(" | <a href=\"FrmSaleTransfer.delete?uid=%s\">删除</a>",
                            record.getString("UID_")));
                }
            });
            // Phones get a fixed stacked layout built line by line, and outside team mode the null
            // columns are passed in these lines. On a PC the layout comes from GridColumnsManager.
            // It is keyed by "FrmSaleTransfer", the owner page that setCustomGrid registers, and
            // col2 is handed to loadFromMongo in a list.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col4, opera);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(finalField, col3).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
            } else {
                List<AbstractField> items = new ArrayList<>();
                items.add(col2);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmSaleTransfer", items, true);
            }
            // 新增快速菜单
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // 表格自定义 leads to setCustomGrid. The return query link appears only in team mode, the
            // same mode that adds the return columns to the grid.
            section2.addUrl().setName("表格自定义").setSite("FrmSaleTransfer.setCustomGrid");
            if (forecastTeam) {
                section2.addUrl().setName("可用量归还查询").setSite("FrmSaleTransfer.searchReturnDetail");
            }
            // 导出 excel
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link carries the id and export key of the downloadTransfer call, plus a
            // template id chosen by mode. export itself reads only templateId and passes it to
            // ExportExcelQueue together with "FrmSaleTransfer".
            UrlRecord url = section3.addUrl();
            url.setName("导出到Excel").setSite("FrmSaleTransfer.export").putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
            if (forecastTeam) {
                url.putParam("templateId", "FrmSaleTransfer.exportTeam");
            } else {
                url.putParam("templateId", "FrmSaleTransfer.export");
            }
            // 显示提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 导出到 excel
    public IPage export() throws WorkingException {
        // Only templateId is read in this method. The service and exportKey parameters placed on
        // the link by execute are not read here.
        String templateId = getRequest().getParameter("templateId");
        return new ExportExcelQueue(this).export("FrmSaleTransfer", templateId);
    }

    // /?proc=FrmSaleTransfer.searchReturnDetail
    // 可用量归还查询
    public IPage searchReturnDetail() {
        // Read-only query page, linked from execute in team mode. It searches by year-month, order
        // number and text, calls downloadTransfer, and puts a remark line under each record.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSaleTransfer", "销售预测调拨");
        header.setPageTitle("可用量归还查询");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询可用量借调归还记录");
        // Uses its own buffer name, so its search values are kept apart from those of the main
        // list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSaleTransfer.searchReturnDetail")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSaleTransfer.searchReturnDetail") //
                    .dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_searchReturnDetail_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true)//
                    .maxRecord("MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(style.getDate("查询年月", "YM_").setKind(DatetimeKindEnum.YearMonth)
                    .placeholder("请单击获取查询年月").readonly(true));
            search.dataRow().setValue("YM_", new Datetime().getYearMonth());
            search.addBlock(style.getString("销售单号", "TBNo_"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Unlike execute, the service receives a separate DataRow filled by copyValues from
            // the search row. This page offers no status or party filter.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            ServiceSign svr = TradeServices.TAppSaleForecast.downloadTransfer.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col2 = new StringField(grid, "年月", "YM_", 4);
            TBLinkField col3 = new TBLinkField(grid, "销售单号", "TBNo_");
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            col4.setShortName("").setWidth(10);
            StringField col5 = new StringField(grid, "借出部门", "ApplyName", 4);
            StringField col6 = new StringField(grid, "归还部门", "SecondedName", 4);
            DoubleField col7 = new DoubleField(grid, "归还数量", "AvaiNum_");
            DateTimeField col8 = new DateTimeField(grid, "归还时间", "UpdateDate_");
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            new StringField(line1, "备注", "Remark_", 2);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            // Only phones get an explicit layout; on a PC no lines are added here.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            }
        }
        return jspPage;
    }

    // /?proc=FrmSaleTransfer.setCustomGrid
    // 表格自定义方法
    public IPage setCustomGrid() {
        // Delegates to CustomGridPage with the owner page "FrmSaleTransfer", the key execute
        // passes to GridColumnsManager. The page posts back to this same method.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("FrmSaleTransfer", "销售预测调拨");
        page.setOwnerPage("FrmSaleTransfer");
        page.setAction("FrmSaleTransfer.setCustomGrid");
        page.call();
        return page;
    }

    // /?proc=FrmSaleTransfer.searchBC
    // 查询商品进行预售/可用量调拨
    public IPage searchBC() throws ServiceExecuteException {
        // Lists sales-order lines that can be turned into transfers. The ticked rows are handed on
        // by the 加入调拨单 script button, and their checkbox values are in the format that append
        // splits.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSaleTransfer", "销售预测调拨");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("加入调拨单", "javascript:appendToTransfer();");
        footer.setCheckAllTargetId("checkBoxName");
        // The mode picks the wording in both the title and the help line: 可用 in team mode, 预售
        // otherwise.
        boolean forecastTeam = EnableForecastTeamMode.isOn(this);
        header.setPageTitle(String.format("新增商品%s量调拨", forecastTeam ? "可用" : "预售"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(String.format("查询销售单商品进行%s量调拨，请输入主责业务为自己的单据进行查询",
                forecastTeam ? "可用" : "预售"));
        // Uses its own buffer, "FrmSaleTransfer.searchBC". append writes its error messages into a
        // buffer of this name before redirecting back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSaleTransfer.searchBC")) {
            jspPage.addScriptFile("js/FrmSaleForecast-1.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
                html.println("trCheck();");
            });
            // 检索表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSaleTransfer.searchBC")//
                    .dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_searchBC_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_"));

            search.addBlock(style.getString("销售单号", "tbNo").autofocus(true));
            // Copies tbNo, as jspPage.getValue resolves it from buff, into the form's buffer
            // before readAll runs.
            search.buffer().setValue("tbNo", jspPage.getValue(buff, "tbNo"));
            search.addBlock(style.getDateRange("单号日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}").readonly(true));
            // The default date range runs from the first day of the current month to today; for
            // example, on the 15th it covers the 1st to the 15th. The salesman defaults to the
            // signed-in user, with the name taken from UserList.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(style.getCodeName("业务人员", "SalesCode_", DialogConfig.showsalesmanDialog())
                    .field("SalesCode_,SalesName_"));
            search.dataRow().setValue("SalesCode_", getUserCode());
            search.dataRow().setValue("SalesName_", UserList.getName(getUserCode()));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataRow headIn = new DataRow();
            // TBNo_ is sent only when an order number was entered, so an empty box leaves it out
            // of the query. The dates, salesman and search text are always sent, even when empty.
            if (!"".equals(search.dataRow().getString("tbNo"))) {
                headIn.setValue("TBNo_", search.dataRow().getString("tbNo"));
            }
            headIn.setValue("TBDate_From", search.dataRow().getString("TBDate_From"));
            headIn.setValue("TBDate_To", search.dataRow().getString("TBDate_To"));
            headIn.setValue("SalesCode_", search.dataRow().getString("SalesCode_"));
            headIn.setValue("SearchText_", search.dataRow().getString("SearchText_"));
            ServiceSign svr = TradeServices.TAppSaleForecast.searchBC.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // The value joins TBNo_, PartCode_ and SalesCode_ with backticks. append reads them
            // back at positions 0, 1 and 2, so the order must match.
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getString("PartCode_"), record.getString("SalesCode_"));
            });
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "单据编号", "TBNo_");
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");
            StringField col3 = new StringField(grid, "单位", "Unit_", 4);
            DoubleField col4 = new DoubleField(grid, "单价", "OriUP_", 4);
            DoubleField col5 = new DoubleField(grid, "金额", "OriAmount_", 4);
            DoubleField col6 = new DoubleField(grid, "销售数量", "Num_", 4);
            DoubleField col7 = new DoubleField(grid, "当月预售量", "CurrentNum", 4);
            DoubleField col8 = null;
            DoubleField col9 = null;
            // Team mode shows the available quantity. Otherwise the shipped quantity and the
            // adjusted forecast are shown. col9 stays null in team mode, yet it is still passed on
            // the last phone line.
            if (forecastTeam) {
                col8 = new DoubleField(grid, "可用量", "AvaiNum_", 4);
            } else {
                col8 = new DoubleField(grid, "出货量", "OutNum_", 4);
                col9 = new DoubleField(grid, "借调预售量", "AdjustNum_", 4);
            }
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }
            // 显示提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 新增到调拨记录
    public IPage append() {
        // Turns each ticked searchBC line into one new transfer row and saves all rows with a
        // single appendTransfer call. Errors go back to searchBC through its buffer; success goes
        // to the list through the FrmSaleTransfer buffer.
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        // Both buffers are opened because the outcome decides which page will show the message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleTransfer");
                MemoryBuffer buffBC = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "FrmSaleTransfer.searchBC")) {
            // With no ticked boxes, nothing is queried or saved.
            if (checkBox == null || checkBox.length == 0) {
                buffBC.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, "FrmSaleTransfer.searchBC");
            }
            boolean forecastTeam = EnableForecastTeamMode.isOn(this);
            DataSet dataIn = new DataSet();
            for (String item : checkBox) {
                // Relies on the TBNo_`PartCode_`SalesCode_ format rendered by searchBC. Each line
                // is looked up again through searchBC with those three keys, so the quantities
                // come from the service rather than from the posted page.
                String arr[] = item.split("`");
                String tbNo = arr[0];
                String partCode = arr[1];
                String salesCode = arr[2];
                // 根据销售单号、商品，查询预售量
                ServiceSign svr = TradeServices.TAppSaleForecast.searchBC
                        .callLocal(this, DataRow.of("TBNo_", tbNo, "PartCode_", partCode, "SalesCode_", salesCode));
                // One failed lookup abandons the whole batch. Nothing has been saved yet, because
                // appendTransfer runs only after the loop.
                if (svr.isFail()) {
                    buffBC.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmSaleTransfer.searchBC");
                }
                DataSet dataOut = svr.dataOut();
                // 计算可调拨预售量或可用量
                double adjustNum = 0;
                // Only the quantity of the active mode is computed; the other stays 0. In team
                // mode AvaiNum_ = Num_ - AvaiNum_, e.g. 10 - 4 = 6. Otherwise AdjustNum_ = Num_ +
                // OutNum_ - CurForecastNum, e.g. 10 + 5 - 12 = 3.
                double avaiNum = 0;
                if (forecastTeam) {
                    avaiNum = dataOut.getDouble("Num_") - dataOut.getDouble("AvaiNum_");
                } else {
                    adjustNum = dataOut.getDouble("Num_") + dataOut.getDouble("OutNum_")
                            - dataOut.getDouble("CurForecastNum");
                }
                dataIn.append();
                // YM_ is the year-month of the order date TBDate_, not the year-month of any
                // search.
                dataIn.setValue("YM_", dataOut.getFastDate("TBDate_").getYearMonth());
                dataIn.setValue("PartCode_", dataOut.getString("PartCode_"));
                // Negative results are stored as 0; for example, 10 + 5 - 20 = -5 becomes 0, so a
                // row never holds a negative quantity.
                dataIn.setValue("AdjustNum_", adjustNum < 0 ? 0 : adjustNum);
                dataIn.setValue("AvaiNum_", avaiNum < 0 ? 0 : avaiNum);
                dataIn.setValue("SalesCode_", salesCode);
                dataIn.setValue("TBNo_", tbNo);
            }
            // All rows go in one call. On failure the message goes to searchBC and no success
            // message is set.
            ServiceSign svr = TradeServices.TAppSaleForecast.appendTransfer.callLocal(this, dataIn);
            if (svr.isFail()) {
                buffBC.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmSaleTransfer.searchBC");
            }
            buff.setValue("msg", "添加成功！");

        }
        return new RedirectPage(this, "FrmSaleTransfer");
    }

    // /?proc=FrmSaleTransfer.detail
    // 调拨明细
    public IPage detail() {
        // Shows one transfer, chosen by uid, for editing. When the opera parameter is present, it
        // sends the edited values to modifyTransfer in the same request. Fields are editable only
        // while Final_ is false.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSaleTransfer", "销售预测调拨");
        header.setPageTitle("修改调拨数量");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改商品调拨数量");
        boolean forecastTeam = EnableForecastTeamMode.isOn(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSaleTransfer.detail")) {
            // 获取调拨记录的UID
            String uid = jspPage.getValue(buff, "uid");
            ServiceSign svr = TradeServices.TAppSaleForecast.downloadTransfer.callLocal(this,
                    DataRow.of("UID_", uid));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            // 未审核时才可删除
            if (!dataOut.getBoolean("Final_")) {
                // The delete link and the save button appear only for unapproved rows, the same
                // rule execute uses for its delete link.
                UISheetUrl section2 = new UISheetUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setSite("FrmSaleTransfer.delete").setName("删除");
                url.putParam("uid", uid);
            }
            // 创建form
            UIFormVertical form1 = jspPage.createForm();
            form1.setAction("FrmSaleTransfer.detail");
            UIFooter footer = jspPage.getFooter();
            if (!dataOut.getBoolean("Final_")) {
                footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form1.getId()));
            }
            // 主表信息
            StringField col1 = new StringField(form1, "销售年月", "YM_");
            form1.current().setValue(col1.getField(), dataOut.getString("YM_"));
            col1.setReadonly(true);
            StringField col2 = new StringField(form1, "商品料号", "PartCode_");
            col2.setReadonly(true).setPlaceholder("商品料号不允许为空！");
            form1.current().setValue(col2.getField(), dataOut.getString("PartCode_"));
            StringField col8 = new StringField(form1, "销售单号", "TBNo_");
            col8.setReadonly(true);
            form1.current().setValue(col8.getField(), dataOut.getString("TBNo_"));
            StringField col3 = new StringField(form1, "申请对象", "ApplyCode_");
            col3.setReadonly(true);
            String applyCode = dataOut.getString("ApplyCode_");
            // The field shows the user name from UserList rather than ApplyCode_ itself. Its value
            // is not sent back on save.
            form1.current().setValue(col3.getField(), UserList.getName(applyCode));
            // 使用CodeName字段
            CodeNameField col4 = new CodeNameField(form1, "借调对象", "SecondedCode_");
            col4.setReadonly(true);
            // The dialog receives the product, the year-month, the applicant, the team mode as
            // text and the current user code.
            boolean showForecastTeam = EnableForecastTeamMode.isOn(this);
            col4.setDialog("showSaleCurrentNumDialog", dataOut.getString("PartCode_"), dataOut.getString("YM_"),
                    dataOut.getString("ApplyCode_"), String.valueOf(showForecastTeam), getUserCode());
            String secondedCode = dataOut.getString("SecondedCode_");
            form1.current().setValue(col4.getField(), dataOut.getString("SecondedCode_"));
            form1.current().setValue(col4.getNameField(), UserList.getName(secondedCode));
            DoubleField col5;
            // The quantity field follows the mode: AvaiNum_ in team mode, AdjustNum_ otherwise. It
            // becomes read-only once Final_ is true.
            if (forecastTeam) {
                col5 = new DoubleField(form1, "借调可用量", "AvaiNum_");
                col5.setReadonly(dataOut.getBoolean("Final_"));
                form1.current().setValue(col5.getField(), dataOut.getDouble("AvaiNum_"));
            } else {
                col5 = new DoubleField(form1, "借调预售量", "AdjustNum_");
                col5.setReadonly(dataOut.getBoolean("Final_"));
                form1.current().setValue(col5.getField(), dataOut.getDouble("AdjustNum_"));
            }
            // A hidden Final_ field holds the flag, so col7's text renderer can read
            // record.getBoolean("Final_") and print the matching status label.
            new StringField(form1, "审核状态", "Final_").setHidden(true);
            form1.current().setValue("Final_", dataOut.getBoolean("Final_"));
            StringField col7 = new StringField(form1, "审核状态", "final");
            col7.createText((record, html) -> {
                if (record.getBoolean("Final_")) {
                    html.print("已审核");
                } else {
                    html.print("未审核");
                }
            }).setReadonly(true);
            BooleanField col9 = new BooleanField(form1, "归还否", "IsNeedReturn_");
            form1.current().setValue(col9.getField(), dataOut.getBoolean("IsNeedReturn_"));
            col9.setMark(new UIText().setText("若勾选了此项，当商品库存增加时，则优先归还借调部门借出的可用量"));
            // readAll runs after every field has received its stored value and before the
            // submitted values are read below.
            form1.readAll();
            // 确认提交
            String submit = getRequest().getParameter("opera");
            // Any non-empty opera value triggers the save. The result message is shown on this
            // same page instead of redirecting.
            if (submit != null && !"".equals(submit)) {
                DataRow headIn = DataRow.of("UID_", uid, "SecondedCode_", col4.getString());
                // The quantity of the inactive mode is sent as 0. For example, team mode with 8
                // entered sends AvaiNum_=8 and AdjustNum_=0.
                if (forecastTeam) {
                    headIn.setValue("AvaiNum_", col5.getDouble());
                    headIn.setValue("AdjustNum_", 0);
                } else {
                    headIn.setValue("AvaiNum_", 0);
                    headIn.setValue("AdjustNum_", col5.getDouble());
                }
                headIn.setValue("IsNeedReturn_", col9.getBoolean());
                ServiceSign svr2 = TradeServices.TAppSaleForecast.modifyTransfer.callLocal(this, headIn);
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.message());
                } else {
                    jspPage.setMessage("修改成功！");
                }
            }
        }
        return jspPage;
    }

    // 删除本条数据
    public IPage delete() {
        // Deletes by uid and redirects to the list, leaving the outcome in the FrmSaleTransfer
        // buffer, where execute shows it once. uid is resolved through getValue with that same
        // buffer; the list and detail links pass it as a parameter.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleTransfer")) {
            String uid = jspPage.getValue(buff, "uid");
            ServiceSign svr = TradeServices.TAppSaleForecast.deleteTransfer.callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "FrmSaleTransfer");
    }

    // 审核更改
    public IPage updateFinal() {
        // Approves every ticked row from the list with a single updateFinal call.
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleTransfer")) {
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, "FrmSaleTransfer");
            }
            DataSet dataIn = new DataSet();
            for (String item : checkBox) {
                // The positions follow the checkbox value built in execute: YM_, PartCode_,
                // ApplyCode_, SecondedCode_, UID_.
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("YM_", arr[0]);
                dataIn.setValue("PartCode_", arr[1]);
                dataIn.setValue("ApplyCode_", arr[2]);
                dataIn.setValue("SecondedCode_", arr[3]);
                dataIn.setValue("UID_", arr[4]);
            }
            // The success or failure message is left for execute to show, and the page always
            // redirects to the list.
            ServiceSign svr = TradeServices.TAppSaleForecast.updateFinal.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "审核成功");
            }
        }
        return new RedirectPage(this, "FrmSaleTransfer");
    }

    /**
     * Hands the function id to the parent form's callDefault and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
