/*
 * Builds a web page for listing and printing sales-order sorting sheets, grouped by printer
 * account. execute and printBC each render a search form, call a local trade service with the
 * form's data row, and show the result as a grid with print and export links. Several handlers
 * share per-user MemoryBuffer entries. A "msg" value stored under this class's simple name
 * survives a redirect and is shown once on the next execute or printBC, then cleared. sendPrintCW
 * stores the checked rows in the "FrmPrintCWSorting.printCWPDF" buffer, which printCWPDF reads
 * later. sendPrint, sendPrintBC and sendPrintCW leave parameters in the "FrmSendPrint" buffer and
 * redirect to that page.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.trade.report.PrintCWReport;
import site.obvoro.trade.report.TranBCPrintCWPDF;

//打印分拣单
@Webform(module = "TOrd", name = "打印分拣单", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmPrintCWSorting extends CustomForm {

    /**
     * Main search page: it shows the filters, runs searchBCByCWAccount and renders the result
     * grid.
     */
    @Override
    public IPage execute() throws Exception {
        // 自定义页面
        UICustomPage jspPage = new UICustomPage(this);
        // 页脚按钮区域
        UIFooter footer = jspPage.getFooter();
        // 注册全选控件
        footer.setCheckAllTargetId("items");
        // These buttons run browser script functions rather than server URLs; the server-side
        // updateFinal handler reads the posted "items" checkboxes.
        footer.addButton("打印", "javascript:batchPrint()");
        footer.addButton("撤销", "javascript:updateFinal()");
        //工具栏按钮区域
        UIToolbar toolbar = jspPage.getToolBar(this);
        //工具栏说明按钮
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("打印仓别分拣单");
        // 自定义动态表单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPrintCWSorting.class.getSimpleName())) {
            jspPage.addScriptFile("js/ord/bc/FrmPrintCWSorting-1.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            // The search posts back to this same form's default handler.
            search.buffer(buff).action("FrmPrintCWSorting").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("销售单号", "TBNo_").autofocus(true)));
            // getCWAccount throws WorkingException when the user list call fails, so an account
            // lookup failure ends the whole page instead of showing a message.
            List<String> items = getCWAccount();
            // LinkedHashMap keeps insertion order, so the empty-key "all accounts" entry comes
            // first, followed by the accounts in the order returned; a duplicate code collapses
            // into a single entry.
            LinkedHashMap<String, String> printMap = new LinkedHashMap<>();
            printMap.put("", "所有帐号");
            for (String account : items) {
                printMap.put(account, account);
            }
            search.addBlock(style.getString("打印帐号", "PrintCWAccount_")
                    .toMap(printMap));
            // Defaults are placed on the data row before loadConfig and readAll run. The account
            // filter starts at the current user's code.
            search.dataRow().setValue("PrintCWAccount_", getUserCode());
            // The placeholder asks for a "start-end" range typed as text, and the default is 0.
            search.addBlock(style.getString("打印次数", "PrintTimes_").placeholder("起始次数-截止次数"));
            search.dataRow().setValue("PrintTimes_", 0);
            // The date filter is added and defaulted to today only for the company whose corp
            // number equals this literal; for other companies the field is absent.
            if ("131001".equals(this.getCorpNo())) {
                search.addBlock(style.getDatetime("分拣时间", "Date_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
                search.dataRow().setValue("Date_From", new FastDate());
            }

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // If the search fails, the page returns early with only the message, so no grid or
            // toolbar links are built.
            ServiceSign svr = TradeServices.TAppTranBC.searchBCByCWAccount.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form");
            acform.addHidden("tbNos", "");
            //创建表格控件,这里是根据外部传来的参数定制的明细表
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            //勾选
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // The checkbox value packs four fields joined by backticks: order number, print
            // account, customer code and contact, for example "B1`A1`C1`X". updateFinal reads
            // positions 0 and 1, and printCWPDF reads all four, so this order must stay in step
            // with both.
            fdSelect.createText((ar, html) -> html.print(
                    "<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s`%s\"/>",
                    ar.getString("TBNo_"), ar.getString("PrintCWAccount_"),
                    ar.getString("CusCode_"), ar.getString("Contact_")));
            //序号
            ItField it = new ItField(grid);
            // An empty short name hides the column label in compact layouts.
            TBLinkField col1 = new TBLinkField(grid, "销售单号", "TBNo_");
            col1.setShortName("");
            CusField col2 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            StringField col3 = new StringField(grid, "打印机帐号", "PrintCWAccount_", 5);
            DoubleField col4 = new DoubleField(grid, "打印次数", "PrintTimes_", 3);
            StringField col11 = new StringField(grid, "拣货号", "PickingNo_", 4);
            col11.setAlign("right");
            StringField col10 = new StringField(grid, "状态", "Final_", 4);
            col10.setAlign("center");
            // Final_ is read as a boolean and shown as text: true becomes "已生效", and anything else
            // becomes "未生效".
            col10.createText((record, html) -> {
                if (record.getBoolean("Final_")) {
                    html.print("已生效");
                } else {
                    html.print("未生效");
                }
            });
            StringField col9 = new StringField(grid, "备注", "Remark_", 12);

            //更多按钮
            ExpendField expender = new ExpendField(grid, "更多", "expend", 3);
            expender.setShortName("");
            //打印分拣单按钮
            OperaField opera = new OperaField(grid);
            opera.setField("opera2");
            opera.setShortName("");
            // The per-row print icon calls sendPrint with a single "order`account" pair, so it
            // prints one sorting sheet, unlike the batch checkbox path.
            opera.createText((record, html) -> html.print("<img src='%s'/>", ImageConfig.PRINT()))
                    .createUrl((record, opUrl) -> {
                        //类名.注册好的方法名
                        opUrl.setSite("FrmPrintCWSorting.sendPrint");
                        //传到方法的参数
                        opUrl.putParam("tbNos", record.getString("TBNo_") + "`" + record.getString("PrintCWAccount_"));
                    });

            // These four columns are attached to the grid's expender and appear under the "更多"
            // toggle, not as main columns.
            UserField col5 = new UserField(grid.getExpender(), "更新人员", "UpdateUser_", "UpdateName_");
            StringField col6 = new StringField(grid.getExpender(), "更新日期", "UpdateDate_");

            UserField col7 = new UserField(grid.getExpender(), "建档人员", "AppUser_", "AppName_");
            StringField col8 = new StringField(grid.getExpender(), "建档日期", "AppDate_");
            //设置表格显示样式
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, expender);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col11).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
                // expender里的新列需要设置setExpender
                grid.addLine().addItem(col5, col6).setTable(true).setExpender(expender);
                grid.addLine().addItem(col7).setTable(true).setExpender(expender);
                grid.addLine().addItem(col8).setTable(true).setExpender(expender);
            }
            jspPage.add("grid", grid);

            // 工具栏
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("打印销售单");
            // Opens the sales-order print search page handled by printBC.
            url.setSite("FrmPrintCWSorting.printBC");

            // submitForm posts the form with id "form" to sendPrintCW. The grid was created inside
            // acform, so the checked "items" boxes are posted with it.
            section2.addUrl().setSite("javascript:submitForm('form','1','FrmPrintCWSorting.sendPrintCW')")
                    .setName("分拣单合并打印");

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // Passes the search service id and its export key to the export handler as request
            // parameters.
            section3.addUrl().setName("导出到Excel").setSite("FrmPrintCWSorting.export").putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // The message left by a previous handler is shown once, then cleared so a reload does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    //导出pdf
    public void exportPdf() throws DocumentException, IOException {
        // "tbNos" is a comma-separated list whose entries are "order`account". The width falls
        // back to 80 when the parameter is missing or not an integer.
        String tbNos[] = getRequest().getParameter("tbNos").split(",");
        int width = Utils.strToIntDef(getRequest().getParameter("width"), 80);

        List<DataSet> list = new ArrayList<>();
        String errorMsg = null;
        for (String arr : tbNos) {
            // Each order number gets its own service call, and each successful one also makes a
            // remote call that records the print count.
            LocalService svr = new LocalService(this, TradeServices.TAppTranBC.getPrintCWData.id());
            // Only rows that return data are added to the report and get their print count raised.
            // A failed order number is skipped; if none succeed, its service message is written as a PDF.
            if (svr.exec("TBNo_", arr.split("`")[0], "PrintCWAccount_", arr.split("`")[1])) {
                list.add(svr.dataOut());
                //保存打印次数
                AdminServices.TAppReport.MultPrintTimes.callRemote(new CenterToken(this), DataRow.of(
                        "Data_Table", "printcwsorting",
                        "Data_TBNo", arr.split("`")[0],
                        "PrintCWAccount_", arr.split("`")[1]
                ));
            } else {
                // 订单编号查询无数据时
                errorMsg = svr.message();
            }
        }
        if (list.isEmpty()) {
            // No order returned data, so the last failure message is written as the PDF instead of
            // a report.
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(errorMsg);
            return;
        }
        // 自定义报表输出
        PrintCWReport export = new PrintCWReport(this.getResponse());
        // The report receives the full list of per-order datasets, and the first dataset is passed
        // to export.
        export.init(width);
        export.setList(list);
        export.export(list.get(0));
    }

    /**
     * Collects the selectable printer accounts: the Code_ of every enabled user with AccountType_
     * 1, taken from a remote user-list call.
     */
    private List<String> getCWAccount() throws WorkingException {
        List<String> items = new ArrayList<>();
        ServiceSign svr = AdminServices.TAppUserInfo.userList.callRemote(new CenterToken(this),
                DataRow.of("AccountType_", 1, "Enabled_", true));
        // On failure the message is read from the dataOut of the failed call and raised as
        // WorkingException.
        if (svr.isFail())
            throw new WorkingException(svr.dataOut().message());
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            items.add(ds.getString("Code_"));
        }
        return items;
    }

    //批量撤销勾选的分拣单
    public IPage updateFinal() {
        // "items" holds the checked checkbox values; only the order number and account parts are
        // used here.
        String[] items = this.getRequest().getParameterValues("items");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPrintCWSorting.class.getSimpleName())) {
            // With nothing checked, no service call is made; the message waits in the buffer for
            // execute after the redirect.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要撤销的分拣单！");
                return new RedirectPage(this, "FrmPrintCWSorting");
            }
            DataSet dataIn = new DataSet();
            for (String item : items) {
                String[] arr = item.split("`");
                String tbNo = arr[0];
                String printCWAccount = arr[1];
                // One row is appended per checked item, so every selection goes to
                // updateCWSortingFinal in a single call.
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
                dataIn.setValue("PrintCWAccount_", printCWAccount);
            }

            // Both success and failure end in the same redirect; only the stored message differs.
            ServiceSign svr = TradeServices.TAppTranBC.updateCWSortingFinal.callLocal(this, dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else {
                buff.setValue("msg", "批次撤销完成！");
            }
            return new RedirectPage(this, "FrmPrintCWSorting");
        }
    }

    //销售单打印查询页面
    public IPage printBC() {
        // 自定义页面
        UICustomPage jspPage = new UICustomPage(this);
        //标题栏设置
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("打印销售单");
        //工具栏按钮区域
        UIToolbar toolbar = jspPage.getToolBar(this);
        //工具栏说明按钮
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("打印销售单");

        // 自定义动态表单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPrintCWSorting.class.getSimpleName())) {
            jspPage.addScriptFile("js/ord/bc/FrmPrintCWSorting-1.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            // Posts back to printBC itself, not to execute.
            search.buffer(buff).action("FrmPrintCWSorting.printBC").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_printBC_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("销售单号", "TBNo_").autofocus(true)));
            search.addBlock(style.getDateRange("单号日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            // The date range defaults to today through today, and the boolean filter defaults to
            // true, so at first only orders with a print count of 0 are shown.
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(style.getBoolean("仅显示打印次数为0的数据", "PrintTimes_"));
            search.dataRow().setValue("PrintTimes_", true);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // Same early return as in execute: if the search fails, only the message is shown.
            ServiceSign svr = TradeServices.TAppTranBC.searchPrintBC.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form");
            acform.addHidden("tbNo", "");
            //创建表格控件,这里是根据外部传来的参数定制的明细表
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            //序号
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "销售单号", "TBNo_");
            col1.setShortName("");
            CusField col2 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            UserField col3 = new UserField(grid, "主责业务", "SalesCode_", "SalesName_");
            DoubleField col4 = new DoubleField(grid, "打印次数", "PrintTimes_", 3);
            StringField col9 = new StringField(grid, "备注", "Remark_", 12);

            //打印销售单按钮
            OperaField opera = new OperaField(grid);
            opera.setField("opera2");
            opera.setShortName("");
            opera.createText((record, html) -> {
                // The link calls the browser function printBC with the order number; the
                // server-side sendPrintBC handler expects that number in the "tbNo" request
                // parameter.
                html.print("<a href='javascript:printBC(\"%s\")'>", record.getString("TBNo_"));
                html.print("<img src='%s'/>", ImageConfig.PRINT());
                html.print("</a>");
            });
            //设置表格显示样式
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
            jspPage.add("grid", grid);

            // 工具栏
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // Exports from this page go to exportCWSortingBC with this search's service id and
            // export key.
            section2.addUrl().setName("导出到Excel").setSite("FrmPrintCWSorting.exportCWSortingBC")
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

    //销售单 导出
    public IPage exportCWSortingBC() throws WorkingException {
        // Unlike export, this does not set the "ExportExcel_" head flag before queueing.
        return new ExportExcelQueue(this)
                .export("FrmPrintCWSorting", "FrmPrintCWSorting.exportCWSortingBC");
    }

    //分拣单 导出
    public IPage export() throws WorkingException {
        // Sets the "ExportExcel_" head value to true before queueing the export under this form's
        // name.
        return new ExportExcelQueue(this)
                .headIn("ExportExcel_", true)
                .export("FrmPrintCWSorting", "FrmPrintCWSorting.export");
    }

    /*
     * 获取自定义报表调用的链接
     */
    public void getUrl() throws IOException {
        ResultMessage rm = new ResultMessage();
        // "data" is a comma-separated list of order numbers, and the reply is a ResultMessage
        // written straight to the response.
        String tbNosParam = getRequest().getParameter("data");
        String tbNos[] = tbNosParam.split(",");
        if (tbNos.length == 0) {
            rm.setMessage("请先勾选需要打印的记录");
            rm.setResult(false);
            this.getResponse().getWriter().print(rm);
            return;
        }
        // 查询报表调用类型
        ServiceSign svrReport = AdminServices.TAppReport.FastPrintReport.callRemote(new CenterToken(this),
                DataRow.of("ReportClass", "TRptCWSorting"));
        DataSet dataOut = svrReport.dataOut();//返回值有：DeviceName_打印机名 RptHead_模板 Parems_参数
        String printName = dataOut.getString("DeviceName_");
        String rptHead = dataOut.getString("RptHead_");
        String data = dataOut.getString("Parems_");
        DataSet dataSet = new DataSet();
        dataSet.setJson(data);
        // 生成报表链接
        String urls = "";
        // One link is built per order, each with a fixed report number of 1, width 80 and type BC.
        for (String tbNo : tbNos) {
            UrlRecord tbUrl = new UrlRecord();
            tbUrl.setSite(dataSet.getString("Class_"));
            tbUrl.putParam("reportNum", "1");
            tbUrl.putParam("reportRptHead", rptHead);
            tbUrl.putParam("tbNos", tbNo);
            tbUrl.putParam("tb", TBType.BC.name());
            tbUrl.putParam("width", "80");
            urls += tbUrl.getUrl() + "|";
        }
        // Links are joined with "|" and the trailing bar is cut off; for example, "u1|u2|" becomes
        // "u1|u2".
        rm.setUrl(urls.substring(0, urls.length() - 1));
        rm.setData(printName);
        rm.setResult(true);
        this.getResponse().getWriter().print(rm);
    }

    //分拣单合并打印
    public IPage sendPrintCW() {
        // Three buffers are used: this form's buffer for messages, the "FrmSendPrint" buffer for
        // the print page parameters, and the printCWPDF buffer that carries the checked rows to
        // printCWPDF.
        try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPrintCWSorting.class.getSimpleName());
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buffPrint = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPrintCWSorting.printCWPDF")) {
            String arr[] = getRequest().getParameterValues("items");
            if (arr == null || arr.length == 0) {
                buffSearch.setValue("msg", "请先勾选分拣单");
                return new RedirectPage(this, FrmPrintCWSorting.class.getSimpleName());
            }
            // 最多只能勾选6张合并打印
            if (arr.length > 6) {
                buffSearch.setValue("msg", "一次最多允许勾选6张分拣单");
                return new RedirectPage(this, FrmPrintCWSorting.class.getSimpleName());
            }

            // 必传参数
            buffPrint.setValue("items", new Gson().toJson(arr));
            // The print page parameters name TRptTranBCCW as the print class and give this form as
            // the page to return to.
            buff.setValue("printClassName", "TRptTranBCCW");
            buff.setValue("tb", TBType.BC.name());
            buff.setValue("lastUrl", FrmPrintCWSorting.class.getSimpleName());

            // 返回选择打印页面
            return new RedirectPage(this, "FrmSendPrint");
        }
    }

    //合并打印分拣单PDF格式
    public IPage printCWPDF() throws IOException, DocumentException {
        // Reads the selection saved by sendPrintCW, so a merged print depends on that handler
        // having stored "items" first.
        try (MemoryBuffer buffPrint = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPrintCWSorting.printCWPDF");
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPrintCWSorting.class.getSimpleName())) {
            //将json格式的数据转换为ArrayList
            Type type = new TypeToken<List<String>>() {
            }.getType();
            ArrayList<String> items = (ArrayList<String>) new Gson().fromJson(buffPrint.getString("items"), type);
            //解析打印数据
            DataSet dataIn = new DataSet();
            // Each backtick-packed item becomes one row with order number, customer code and
            // contact.
            for (String arr : items) {
                dataIn.append();
                dataIn.setValue("TBNo_", arr.split("`")[0]);
                // The account is written to the head, not the row, so each item overwrites it;
                // with accounts A then B, the head ends up holding B.
                dataIn.head().setValue("PrintCWAccount_", arr.split("`")[1]);
                dataIn.setValue("CusCode_", arr.split("`")[2]);
                // The contact part is optional: an item like "B1`A1`C1" has only three parts, so
                // Contact_ is set to an empty string.
                if (arr.split("`").length > 3) {
                    dataIn.setValue("Contact_", arr.split("`")[3]);
                } else {
                    dataIn.setValue("Contact_", "");
                }
            }

            DataSet dataOut = null;
            try {
                // getDataOutElseThrow turns a failed merge call into ServiceExecuteException. Its
                // message is stored for the search page, and the handler redirects there.
                dataOut = TradeServices.TAppTranBC.getMergePrintCWData.callLocal(this, dataIn)
                        .getDataOutElseThrow();
            } catch (ServiceExecuteException e) {
                buff.setValue("msg", e.getMessage());
                return new RedirectPage(this, FrmPrintCWSorting.class.getSimpleName());
            }
            // 输出PDF
            TranBCPrintCWPDF export = new TranBCPrintCWPDF(this.getResponse());
            // The PDF is written directly to the response, so the handler returns null instead of
            // a page.
            export.export(dataOut);
            return null;
        }
    }

    //仓别打印
    public IPage sendPrint() {
        // Hands one "order`account" pair from the grid's print icon to the print page. The table
        // name "printcwsorting" matches the Data_Table that exportPdf sends when it records print
        // counts.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            // 必传参数
            buff.setValue("tbNos", getRequest().getParameter("tbNos"));
            buff.setValue("tb", TBType.BC.name());
            buff.setValue("tableName", "printcwsorting");
            buff.setValue("lastUrl", FrmPrintCWSorting.class.getSimpleName());
            buff.setValue("printClassName", "TRptCWSorting");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    //销售单打印
    public IPage sendPrintBC() {
        // Stores a single order number for the print page and sets lastUrl so it returns to
        // printBC rather than to execute.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            // 必传参数
            buff.setValue("tbNo", getRequest().getParameter("tbNo"));
            buff.setValue("tb", TBType.BC.name());
            buff.setValue("tableName", "TranB1H");
            buff.setValue("lastUrl", "FrmPrintCWSorting.printBC");
            buff.setValue("printClassName", "TRptTranBC");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    @Override
    public String _call(String func) throws Exception {
        // Method dispatch for this form is handed to callDefault in the base class.
        return super.callDefault(func);
    }
}
