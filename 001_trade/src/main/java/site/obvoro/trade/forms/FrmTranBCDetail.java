/*
 * Builds the sales-shipment detail query page: a search form fills a criteria row, the
 * TAppTranBC.selectBCDetail service returns matching detail lines, and a data grid lists them with
 * totals, Excel export and a custom-column link in the toolbar. The search row is bound to a
 * per-user memory buffer, so criteria and a one-time message can carry across requests. On phones
 * the grid stacks fields into several lines with a checkbox per row posting to a batch
 * re-inspection action. On PC the column layout comes from saved settings that setCustomGrid
 * edits, and exportTranBCDetail queues the export.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope makes Spring create a new form instance per lookup, so per-request state such as
 * the request and client is not shared between users; access needs the sell.stock.out.wholesale
 * permission.
 */
@Webform(module = "TOrd", name = "销售单明细查询", group = MenuGroupEnum.管理报表)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2023-09-06")
public class FrmTranBCDetail extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("销售单明细查询");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("销售单明细查询");
        // 执行内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmTranBCDetail"})) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
                html.println("trCheck();");
            });
            // 加载变量
            DataRow cdsHead = new DataRow();
            // Defaults cover the current month from its first to its last day and cap the result
            // at 500 records; request values read later can replace them.
            cdsHead.setValue("TBNo_", "BC*");
            cdsHead.setValue("OrdNo_", "OD*");
            cdsHead.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            cdsHead.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            // Only the corporation with this exact number defaults the status filter to draft
            // ("0"); every other corporation defaults to effective ("1").
            if ("224023".equals(this.getCorpNo()))
                cdsHead.setValue("Status_", "0");
            else
                cdsHead.setValue("Status_", "1");
            cdsHead.setValue("MaxRecord_", 500);
            // 表单格式
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(cdsHead);
            search.strict(false);
            search.action("FrmTranBCDetail");
            // Phones start with the optional blocks hidden and use the template id without the _pc
            // suffix; PC switches to selectable display and its own template, e.g.
            // "FrmTranBCDetail_execute_search_pc".
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // The order number field is wrapped with the search button block together with the
            // MaxRecord_ field, and gets focus when the page opens.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("销售单号", "TBNo_").autofocus(true), "MaxRecord_"));
            // Both dates are required and must match the yyyy-MM-dd pattern, so a value like
            // 2024-5-1 fails the pattern check.
            search.addBlock(style.getDate("起始日期", "TBDate_From").required(true).pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")).display(0);
            search.addBlock(style.getDate("截止日期", "TBDate_To").required(true).pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")).display(0);
            search.addBlock(style.getCodeName("客户简称", "CusCode_",
                            new String[]{DialogConfig.showCusDialog()})
                    .placeholder("点击选择获取客户")).display(display);
            search.addBlock(style.getString("发货仓别", "WHCode_")
                    .dialog(new String[]{DialogConfig.showPartStockDialog()})
                    .placeholder("点击选择仓别")).display(display);
            search.addBlock(style.getString("管理编号", "ManageNo_"));
            search.addBlock(style.getString("品名查询", "Desc_")).display(display);
            search.addBlock(style.getString("规格查询", "Spec_")).display(display);
            search.addBlock(style.getCodeName("业务人员", "SalesCode_",
                            new String[]{DialogConfig.showsalesmanDialog()})
                    .placeholder("请点击获取业务人员")).display(display);
            search.addBlock(style.getCodeName("制单人员", "AppUser_",
                            new String[]{DialogConfig.showUserDialog()})
                    .placeholder("请点击获取制单人员")).display(display);

            search.addBlock(style.getString("销售订单", "OrdNo_")).display(display);

            // Status choices map "" to all documents, "0" to draft, "1" to effective and "-1" to
            // voided; the empty key lets the query skip status filtering.
            FormStringField statusString = style.getString("单据状态", "Status_");
            statusString.toMap("", "所有单据");
            statusString.toMap("0", "草稿状态");
            statusString.toMap("1", "生效状态");
            statusString.toMap("-1", "作废状态");
            search.addBlock(statusString);
            search.loadConfig(this);
            // readAll must run after every block is added and before the service call, since
            // cdsHead is the row passed to selectBCDetail.
            search.readAll(getRequest(), "submit");
            // 查询单据
            ServiceSign svr = TradeServices.TAppTranBC.selectBCDetail.callLocal(this, cdsHead);
            // On failure the service message is shown and the page returns without a grid or
            // toolbar totals.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            // form2 wraps the grid, so checked "items" boxes post to
            // TWebTranBCConfig.saveInspectionAll when the phone footer button submits it.
            form.setAction("TWebTranBCConfig.saveInspectionAll");

            DataGrid grid = new DataGrid(form);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            AbstractField fdSelect = null;
            // fdSelect stays null on PC; it is only placed in the phone layout below.
            if (getClient().isPhone()) {
                fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                fdSelect.createText((dataSet, html) -> {
                    // Each checkbox value joins order number and status with a backtick, e.g.
                    // "BC1001`1", so the receiving action gets both per selected row.
                    html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>",
                            dataSet.getString("TBNo_"),
                            dataSet.getString("Status_"));
                });
            }
            ItField it = new ItField(grid);
            //销售单号
            StringField col1 = new StringField(grid, "销售单号", "TBNo_", 6);
            // Shows order number and line number together, e.g. TBNo_ "BC1001" with It_ 2 prints
            // "BC1001-2"; the link opens that order's modify page in a new tab.
            col1.createText((dataSet, html) -> {
                html.println(dataSet.getString("TBNo_") + "-" + dataSet.getString("It_"));
            });
            col1.createUrl((dataSet, output) -> {
                String tbNo = dataSet.getString("TBNo_");
                output.setSite("TFrmTranBC.modify");
                output.putParam("tbNo", tbNo);
                output.setTarget("_blank");
            });

            //管理编号
            StringField col2 = new StringField(grid, "管理编号", "ManageNo_", 5);
            //出货日期
            DateField col3 = new DateField(grid, "出货日期", "TBDate_");
            // 客户简称
            CusField col4 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            //业务人员
            UserField col5 = new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
            //仓别
            StringField col6 = new StringField(grid, "仓别", "WHCode_", 4);
            //料号
            StringField col7 = new StringField(grid, "料号", "PartCode_", 5);
            //品名规格
            DescSpecField col8 = new DescSpecField(grid, "品名规格", "PartCode_");
            //当前库存
            DoubleField col9 = new DoubleField(grid, "当前库存", "Stock_", 3);
            //数量
            DoubleField col11 = new DoubleField(grid, "数量", "Num_", 3);
            //单位
            StringField col10 = new StringField(grid, "单位", "Unit_", 3);
            //单价
            DoubleField col12 = new DoubleField(grid, "单价", "OriUP_", 3);
            //包装单价
            DoubleField col13 = new DoubleField(grid, "包装单价", "BoxOriUP_", 3);
            //金额
            DoubleField col15 = new DoubleField(grid, "金额", "OriAmount_", 3);

            OperaField opera = new OperaField(grid);
            opera.setField("opera2").setValue("展开").setName("备注").setShortName("");
            opera.createUrl((dataSet, output) -> {
                // The link toggles the expand line of the current record, e.g. record 3 targets
                // element id "tr3_1".
                String business = String.format("javascript:displaySwitchID('tr%d_1')", dataSet.dataSet().recNo());
                output.setSite(business);
            });
            //展开行
            AbstractGridLine line1 = grid.getLine(1);
            StringField blank = new StringField(line1, "", "blank");
            //备注
            StringField col14 = new StringField(line1, "备注", "Remark_", 2);
            col14.setReadonly(true);
            // Cell 0 holds the blank placeholder, so the remark cell spans the rest of the master
            // line; with 17 master fields it spans 16 columns.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            if (getClient().isPhone()) {
                // On phones each record renders as stacked lines, the first holding checkbox, line
                // number and order number, the rest pairing fields as small tables.
                grid.addLine().addItem(fdSelect, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col15).setTable(true);
            } else {
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Saved column settings for this form are applied to the grid, with the third
                // argument telling whether the service returned any rows.
                gcm.loadFromMongo("FrmTranBCDetail", null, grid.dataSet().size() > 0);
                // The callback makes each line it receives visible only when that record's Remark_
                // is non-empty.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });

            }


            jspPage.add("grid", grid);
            // 封装 toolbar
            double totalAmount = 0;
            double totalNum = 0;
            // first() rewinds the cursor so the fetch loop visits every returned record; e.g. rows
            // with Num_ 3 and 5 and OriAmount_ 30 and 50 give totals 8 and 80.
            dataOut.first();
            while (dataOut.fetch()) {
                totalNum += dataOut.getDouble("Num_");
                totalAmount += dataOut.getDouble("OriAmount_");
            }
            UISheetLine sectionTotal = new UISheetLine(toolbar);
            sectionTotal.setCaption("数据合计");
            new StrongItem(sectionTotal).setName("总数量").setValue(totalNum);
            new StrongItem(sectionTotal).setName("总金额").setValue(totalAmount);

            UISheetExportUrl sectionExport = new UISheetExportUrl(toolbar);
            UrlRecord exportUrl = sectionExport.addUrl();
            exportUrl.setName("导出到XLS");
            exportUrl.setSite("FrmTranBCDetail.exportTranBCDetail");
            // The export link carries the service id and export key from this query so the export
            // can reproduce the same result set.
            exportUrl.putParam("service", svr.id());
            exportUrl.putParam("exportKey", svr.getExportKey());
            //自定义表格列
            UISheetUrl sectionCustom = new UISheetUrl(toolbar);
            // The custom-column link is offered only on PC, matching the saved layout that only
            // the PC branch loads.
            if (!getClient().isPhone()) {
                sectionCustom.addUrl().setName("表格自定义").setSite("FrmTranBCDetail.setCustomGrid");
            }
            if(getClient().isPhone()){
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("items");
                footer.addButton("出货复检", "javascript:submitForm('form2')");
            }
            // 显示缓存的提示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportTranBCDetail() throws WorkingException {
        // Hands the export to the Excel queue, naming this form and the method path used for the
        // export request.
        return new ExportExcelQueue(this)
                .export(FrmTranBCDetail.class.getSimpleName(), FrmTranBCDetail.class.getSimpleName() + ".exportTranBCDetail");
    }

    public IPage setCustomGrid() {
        // The custom-grid page is bound to this form as owner and posts back to setCustomGrid, so
        // saved columns apply to the grid built in execute.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("FrmTranBCDetail", "销售明细查询");
        page.setOwnerPage(FrmTranBCDetail.class.getSimpleName());
        page.setAction(FrmTranBCDetail.class.getSimpleName() + ".setCustomGrid");
        page.call();
        return page;
    }


    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches the requested function id through the default handler of the base form.
        return callDefault(funcId);
    }

}
