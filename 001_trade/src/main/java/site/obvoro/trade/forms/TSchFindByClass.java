/*
 * Builds a shipment-notice summary in three steps that share one per-user memory buffer. execute
 * shows a search form for warehouse, date range and status, asks
 * PdmServices.TAppPartClass.GetFindList for matching sales orders, and lists them with checkboxes
 * plus an amount total. Ticking orders and submitting form2 runs summary, which sends the chosen
 * order numbers to the Download service and shows quantities per product class with an export
 * link. export passes that summary to an Excel export queue. getDataIn keeps the last selection in
 * the buffer so that a request without checkbox values can rebuild it.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.excel.output.AccreditException;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.List;

import jxl.write.WriteException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.stock.scan.ScanStatus;

@Webform(module = "TOrd", name = "出货通知汇总", group = MenuGroupEnum.管理报表)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TSchFindByClass extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请选择您需要汇总的销售单号");

        // Same buffer type, user code and key as in summary, so both methods work on one buffer
        // per user; try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TSchFindByClass")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.println("trCheck();");
            });
            // 搜索表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchFindByClass").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            var formStyle = search.defaultStyle();
            // 选择仓别
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(//
                            formStyle //
                                    .getString("发货仓别", "WHCode_") //
                                    .dialog(DialogConfig.showPartStockDialog()) //
                                    .placeholder("点击选择仓别") //
                                    .readonly(true) //
                    ));

            // 日期范围
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To") //
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")); //
            // The defaults are the first and last day of the current month, and status 1 (生效)
            // further down; they are set before loadConfig and readAll, which run on top of them.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate()) //
                    .setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search //
                    .addBlock(formStyle.getString("单据状态", "Status_") //
                            .toMap("1", "生效状态") //
                            .toMap("0", "草稿状态"));
            search.dataRow().setValue("Status_", 1);
            // 恢复数据
            search.loadConfig(this);
            // After this call the form's dataRow holds the filters actually used for the query
            // below.
            search.readAll(getRequest(), "submit");

            // 查询结果
            var headIn = new DataRow();
            // The service receives a copy of the whole search row plus TB_ = BC, so a new search
            // field reaches the service input without further code.
            headIn.copyValues(search.dataRow());
            headIn.setValue("TB_", TBType.BC.name());

            var svr = PdmServices.TAppPartClass.GetFindList.callLocal(this, headIn);
            // On failure the page returns early with only the search form and the service message;
            // no result list or total is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TSchFindByClass.summary");
            // The footer button submits form2 to the summary entry point; the check-all target is
            // checkBoxName, the same name the row checkboxes use and getDataIn reads.
            footer.addButton("执行汇总", String.format("javascript:submitForm('%s')", form2.getId()));
            footer.setCheckAllTargetId("checkBoxName");
            // Phones get a card layout built from Vui blocks and other clients a paged grid; both
            // render one checkbox per row whose value is TBNo_.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(form2);
                chunk.dataSet(dataOut).strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();
                var block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("TBNo_")));
                block3.slot1(chunkStyle2.getCustomRowString("销售单号", "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

                var block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("销售日期", "TBDate_"));
                // The customer name is HTML-escaped before it becomes the link text.
                block11.slot1(chunkStyle2.getCustomString("客户简称", "CusName", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                            escapeHtml(dataOut.getString("CusName")));
                }));

                block11.slot2(chunkStyle2.getCustomString("业务人员", "SalesName_", () -> {
                    String userCode = dataOut.getString("SalesCode_");
                    // An empty sales code, or one ending in 0000, shows the plain name; any other
                    // code becomes a link to UserInfo carrying that code.
                    if (Utils.isEmpty(userCode) || userCode.endsWith("0000")) {
                        return dataOut.getString("SalesName_");
                    }

                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", userCode);
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                            dataOut.getString("SalesName_"));
                }));

                var block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getString2("发货仓别", "WHCode_"));
                block21.slot1(chunkStyle2.getCustomString("金额", "TOriAmount_", () -> dataOut.getDouble("TOriAmount_", -2) + ""));
                // The list maps status 0 to 草稿 and 1 to 生效 by position, matching the two values
                // offered in the search form.
                block21.slot2(chunkStyle.getNumber("单据状态", "Status_").toList(List.of("草稿", "生效")));

                var block31 = new VuiBlock1201(chunk);
                block31.slot0(chunkStyle.getNumber("备货状态", "ScanStatus_").toList(ScanStatus.values()));
            } else {
                var grid = jspPage.createGrid(form2, dataOut);
                // The grid shows up to 300 orders per page.
                grid.getPages().setPageSize(300);
                var select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    // Every checkbox shares the name checkBoxName, so the browser submits all
                    // ticked order numbers as repeated values of one parameter, which getDataIn
                    // reads with getParameterValues.
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                            record.getString("TBNo_"));
                });

                new ItField(grid);
                new TBLinkField(grid, "销售单号", "TBNo_");
                new DateField(grid, "销售日期", "TBDate_");
                new CusField(grid, "客户简称", "CusCode_", "CusName");
                new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
                new StringField(grid, "发货仓别", "WHCode_", 4);

                var col6 = new StringField(grid, "金额", "TOriAmount_", 4);
                // For these two corporation numbers the amount column gets width 0; the total
                // further down is still computed from TOriAmount_.
                if ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
                    col6.setWidth(0);
                }
                var col7 = new RadioField(grid, "单据状态", "Status_", 4);
                col7.setAlign("center");
                col7.add("草稿", "生效");
                var col8 = new RadioField(grid, "备货状态", "ScanStatus_", 4);
                col8.setAlign("center");
                // The backing-status labels come from ScanStatus.values().
                col8.add(ScanStatus.values());
            }

            // Sums TOriAmount_ over the rows of dataOut, independent of the grid's paging, for the
            // 数据合计 line in the toolbar.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("TOriAmount_"); // 金额
            sum.run();

            // 数据合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("TOriAmount_"));
        }

        return jspPage;
    }

    /**
     * Needs the selection made in execute: either checkBoxName values in this request or, when
     * those are absent, the copy stored in the buffer.
     */
    public IPage summary() throws WorkingException, WriteException, IOException, AccreditException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchFindByClass", "出货通知汇总");
        header.setPageTitle("出货通知分类汇总");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TSchFindByClass")) {

            DataSet dataIn = this.getDataIn(buff, "checkBoxName");
            // Only TBNo_ is copied into a fresh DataSet, so the Download service receives just the
            // order numbers; an empty selection gives it an empty input set.
            var dataIn2 = new DataSet();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                dataIn2.append().setValue("TBNo_", tbNo);
            }
            var svr = PdmServices.TAppPartClass.Download.callLocal(this, dataIn2);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataSet = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "商品类别", "Class1_", 4);
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");
            DoubleField col3 = new DoubleField(grid, "数量", "Num_", 4);
            StringField col4 = new StringField(grid, "单位", "Unit_", 4);
            // On phones each record spans three lines: index and class, then name and spec, then
            // quantity and unit.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link carries this service call's id and export key to export.
            section2 //
                    .addUrl() //
                    .setName("导出到XLS档") //
                    .setSite("TSchFindByClass.export") //
                    .putParam("service", svr.id()) //
                    .putParam("exportKey", svr.getExportKey());

            // A message left in the buffer under msg is shown once and then cleared, so a reload
            // does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        // Delegates to ExportExcelQueue with the summary, form and export entry names; nothing is
        // rendered here.
        return new ExportExcelQueue(this) //
                .export("TSchFindByClass.summary", "TSchFindByClass",
                        "TSchFindByClass.export");
    }

    // 获取取得数据
    private DataSet getDataIn(MemoryBuffer buff, String key) {
        var dataSet = new DataSet();
        // When the request has no values for key, the selection is rebuilt from the JSON kept in
        // the buffer; otherwise each value becomes a TBNo_ row and the set is saved back, e.g.
        // values A1 and B2 give two rows and replace any earlier stored selection.
        String[] values = getRequest().getParameterValues(key);
        if (values == null) {
            String json = buff.getString(key);
            dataSet.setJson(json);
        } else {
            for (String tbNo : values) {
                dataSet.append();
                dataSet.setValue("TBNo_", tbNo);
            }
            buff.setValue(key, dataSet.toString());
        }
        return dataSet;
    }

    /**
     * & is replaced first so the entities added later are not escaped twice: "a<b" becomes
     * "a&lt;b", not "a&amp;lt;b"; null is returned unchanged.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Routing of funcCode is left entirely to callDefault.
        return super.callDefault(funcCode);
    }
}
