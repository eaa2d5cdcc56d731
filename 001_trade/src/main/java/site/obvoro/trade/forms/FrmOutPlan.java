/*
 * Builds a query page for outsourcing orders of type DB, listing each order line with its
 * quantities, delivery date and close status, and running bulk actions on the lines ticked in that
 * grid. execute draws the search form and only queries TAppTranDA.PurPlanDetail when a submit or
 * pageno parameter is present. splitDA, changeNum, changeOriUP and update_finish parse the ticked
 * values "TBNo`It`SupName" and call the matching trade service. Each action stores its outcome
 * under "msg" in the per-user MemoryBuffer and redirects to FrmOutPlan?submit=true, so execute
 * searches again and shows that message once. save answers remark edits directly on the response,
 * and searchInDetail lists receipts for one order line.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Spring prototype scope gives each lookup of this bean a fresh instance, so per-request state
 * held by the form is not shared between requests.
 */
@Webform(module = "TPur", name = "委外进度查询", group = MenuGroupEnum.管理报表)
@Permission("purchase.report.process")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-09-06")
public class FrmOutPlan extends CustomForm {
    /**
     * Used only by save, which logs the raw JSON payload it receives.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmOutPlan.class);

    /**
     * Always builds the dialogs and the search form, but the grid, totals and extra toolbar links
     * exist only after a search; a plain visit shows the form plus any pending message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("委外进度查询");
        UIFooter footer = jspPage.getFooter();
        // Points the footer's check-all control at checkboxName, the name of the row checkboxes
        // rendered by the select column below.
        footer.setCheckAllTargetId("checkboxName");
        if (!this.getClient().isPhone()) {
            // Posts edited remarks to save; only offered on desktop, because only the desktop
            // layout shows the editable remark line.
            footer.addButton("保存", "javascript:updateData('FrmOutPlan.save')");
        }
        // The numbers passed here become newStatus in the close dialog; update_finish reports a
        // close for "2" and a reopen for "0".
        footer.addButton("结案", "javascript:updateFinish(2)");
        footer.addButton("反结案", "javascript:updateFinish(0)");
        footer.addButton("拆单", "javascript:splitDA();");
        if (!this.getClient().isPhone()) {
            // The quantity-change action is hidden for one corporation number; the phone menu link
            // further down repeats the same test, so the two checks have to change together.
            if (!"204017".equals(this.getCorpNo())) {
                footer.addButton("变更数量", "javascript:changeNum();");
            }
            footer.addButton("变更单价", "javascript:changeOriUP();");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("委外进度查询，结案备注可在【查看操作日志】菜单中查询");
        section1.addLine("未完成订单交期栏位颜色说明：");
        section1.addLine("距离交期3天显示黄色");
        section1.addLine("超过交期显示红色");

        // The buffer key (user code plus "FrmOutPlan") is the same one every action method opens,
        // which is how their "msg" values reach the read at the end of this method;
        // try-with-resources closes it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmOutPlan")) {
            // 加载文件
            jspPage.addScriptFile("js/pur/TSchPurPlan.js");
            // The final statement left-aligns the cells whose role is TBDate_ or LastInDate_, the
            // document date and last receipt date columns.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
                html.println("$('td[role=\"TBDate_\"],td[role=\"LastInDate_\"]').attr('align','left');");
            });

            // 增加拆单弹出框
            jspPage.appendContent(html -> {
                // The split dialog collects a delivery date and a remark. splitDA reads the
                // parameters receiveDate and splitRemark, which match the hidden inputs of form2
                // rather than these input names, so the values reach the server through form2.
                html.println("<div id='splitDA' style='display: none;'>");
                html.println("<div>");
                html.println("订单交期：<input id='ReceiveDate_' name='ReceiveDate_'");
                html.println("placeholder='yyyy-MM-dd' />");
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('ReceiveDate_')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 -1.3em'>");
                html.println("拆分备注：<input id='SplitRemark' name='SplitRemark'");
                html.println("placeholder='请输入拆分备注' required />");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitDA(\"FrmOutPlan.splitDA\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 增加变更数量弹出框
            jspPage.appendContent(html -> {
                // Quantity dialog; changeNum reads purNum and splitNumRemark, the matching hidden
                // fields on form2.
                html.println("<div id='changeNum' style='display: none;'>");
                html.println("<div>");
                html.println("变更数量：<input id='PurNum_' name='PurNum_' />");
                html.println("</div>");
                html.println("<div>");
                html.println("变更备注：<input id='SplitNumRemark' name='SplitNumRemark'");
                html.println("placeholder='请输入变更备注' required />");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitNum(\"FrmOutPlan.changeNum\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 增加变更单价弹出框
            jspPage.appendContent(html -> {
                // Unit-price dialog; changeOriUP reads purOriUP and splitOriUPRemark from form2's
                // hidden fields.
                html.println("<div id='changeOriUP' style='display: none;'>");
                html.println("<div>");
                html.println("变更单价：<input id='PurOriUP_' name='PurOriUP_' />");
                html.println("</div>");
                html.println("<div>");
                html.println("变更备注：<input id='SplitOriUPRemark' name='SplitOriUPRemark'");
                html.println("placeholder='请输入变更备注' required />");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitOriUP(\"FrmOutPlan.changeOriUP\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 结案备注
            jspPage.appendContent(html -> {
                html.println("<div id=\"finishRemark\" style=\"display: none;\">");
                // Unlike the other dialogs this form posts straight to update_finish.
                // update_finish splits tbNo on commas and each entry on a backtick, and it rejects
                // an empty checkboxName, so both hidden fields must be filled before submitting;
                // newStatus starts at 0.
                html.println("<form method=\"post\" action=\"FrmOutPlan.update_finish\">");
                html.println("  <input type=\"hidden\" name=\"tbNo\" value=\"\"/>");
                html.println("  <input id=\"newStatus\" type=\"hidden\" name=\"newStatus\" value=\"0\"/>");
                html.println("  <input id=\"checkboxName\" type=\"hidden\" name=\"checkboxName\" value=\"\"/>");
                html.println("  <div>备注：");
                html.println("  <input id=\"finishRemark\" name=\"finishRemark\" placeholder=\"备注不允许为空\" required/>");
                html.println("  </div>");
                html.println("  <div style=\"margin: 0.5em;\">");
                html.println("      <button name=\"submit\">确认</button>");
                html.println("      <button type=\"button\" id=\"cancel\">取消</button>");
                html.println("  </div>");
                html.println("  </form>");
                html.println("</div>");
            });

            // Default criteria: order numbers matching "DB*", the current month from its first to
            // its last day, and at most 500 records.
            DataRow current = new DataRow();
            current.setValue("TBNo_", "DB*");
            current.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            current.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            current.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            // Less-used filters are selectable on desktop and hidden by default on phones, and
            // each layout uses its own template id.
            int display = ViewDisplay.选择显示.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            }
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            search.action("FrmOutPlan");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getString("委外单号", "TBNo_")).option("option", "0");
            search.addBlock(style.getDate("起始日期", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")).display(0);
            search.addBlock(style.getDate("截止日期", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")).display(0);
            search.addBlock(style.getCodeName("供应商名称", "SupCode_",
                    DialogConfig.showSupDialog())
                    .placeholder("请点击获取供应商")).display(display);
            search.addBlock(style.getString("商品编号", "PartCode_")).display(display);
            search.addBlock(style.getString("管理编号", "ManageNo_"));
            search.addBlock(style.getString("商品类别", "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder("请点击选择大类").readonly(true)).display(display);
            search.addBlock(style.getDate("起始交期", "ReceiveDateFrom").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")).display(display);
            search.addBlock(style.getDate("截止交期", "ReceiveDateTo").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")).display(display);
            // The codes here ("" all, 0 unfinished, 1 finished, 2 closed) are the same Finish_
            // values the status and delivery-date columns interpret.
            FormStringField finishString = style.getString("是否完成", "Finish_");
            finishString.toMap("", "全部状态");
            finishString.toMap("0", "未完成");
            finishString.toMap("1", "已完成");
            finishString.toMap("2", "已结案");
            search.addBlock(finishString).display(display);
            search.addBlock(style.getBoolean("包含草稿状态", "Status0_")).display(display);
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            search.loadConfig(this);
            // headIn copies current after this call, so whatever readAll puts into current is what
            // the service receives.
            search.readAll(this.getRequest(), "submit", "search");

            String submit = this.getRequest().getParameter("submit");
            String pageno = this.getRequest().getParameter("pageno");
            // Either an explicit submit or a grid page change triggers the query; otherwise no
            // service call is made.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                DataRow headIn = new DataRow();
                headIn.copyValues(current);
                headIn.setValue("MaxRecord_", current.getInt("MaxRecord_"));
                // The class filter is stored as levels joined by "->"; for example "A->B" sets
                // Class1_=A and Class2_=B. An empty value still splits into one empty element, so
                // Class1_ is then set to "".
                String[] partClass = jspPage.getValue(buff, "partClass").split("->");
                if (partClass.length > 0)
                    headIn.setValue("Class1_", partClass[0]);
                if (partClass.length > 1)
                    headIn.setValue("Class2_", partClass[1]);
                if (partClass.length > 2)
                    headIn.setValue("Class3_", partClass[2]);
                // Restricts the query to DB documents whatever order number pattern the user
                // typed.
                headIn.setValue("TB_", TBType.DB.name());

                ServiceSign svr = TradeServices.TAppTranDA.PurPlanDetail.callLocal(this, headIn);
                if (svr.isFail()) {
                    // Returning here leaves the try block before the pending "msg" is read and
                    // cleared at the end of the method.
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // form2 wraps the grid so the row checkboxes and these hidden dialog values are
                // submitted together to the split and change actions.
                UIForm aform = new UIForm(jspPage.getContent());
                aform.setId("form2");
                aform.addHidden("receiveDate", "");
                aform.addHidden("purNum", "");
                aform.addHidden("purOriUP", "");
                aform.addHidden("splitRemark", "");
                aform.addHidden("splitNumRemark", "");
                aform.addHidden("splitOriUPRemark", "");

                DataGrid grid = jspPage.createGrid(aform, dataOut);
                if ("222019".equals(this.getCorpNo())) {
                    // One corporation number gets 200 rows per page instead of the grid default.
                    grid.getPages().setPageSize(200);
                }

                AbstractField select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
                // The checkbox value joins order number, line number and supplier with backticks;
                // every action method splits it and uses only the first two parts.
                select.createText((row, html) -> html.print(
                        "<input type=\"checkbox\" name=\"checkboxName\" value=\"%s`%s`%s\"/>",
                        row.getString("TBNo_"), row.getString("It_"), row.getString("SupName")));

                AbstractField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, "委外单号", "TBNo_", "It_");
                col1.setWidth(9);
                DateField col = new DateField(grid, "单据日期", "TBDate_", 6);
                AbstractField col21 = new StringField(grid, "管理编号", "ManageNo_", 8);
                col21.createUrl((row, url) -> {
                    // Links only management numbers longer than two characters that start with OD
                    // or MK, opening that document type's modify page in a new tab; for example
                    // "OD1234" goes to TFrmTranOD.modify?tbNo=OD1234.
                    if (!"".equals(row.getString("ManageNo_")) && row.getString("ManageNo_").length() > 2) {
                        String tb = row.getString("ManageNo_").substring(0, 2);
                        if ("OD".equals(tb) || "MK".equals(tb)) {
                            url.setSite("TFrmTran%s.modify", tb);
                            url.putParam("tbNo", row.getString("ManageNo_"));
                            url.setTarget("_blank");
                        }
                    }
                });
                AbstractField col3 = new StringField(grid, "供应商", "SupName", 8);
                StringField col22 = new StringField(grid, "商品编号", "PartCode_", 6);
                AbstractField col4 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
                col4.setWidth(20);
                DateField col5 = new DateField(grid, "交期", "ReceiveDate_", 6);
                col5.createText((row, html) -> {
                    // Highlighting applies only to unfinished lines (Finish_ 0). If the day
                    // difference from today is 1 to 3 the date gets a yellow background; if it is
                    // negative it turns red; 0 or more than 3 is printed plain. For example, due
                    // in 2 days is yellow, due yesterday (-1) is red, due today (0) is plain.
                    Datetime receiveDate = row.getFastDate("ReceiveDate_");
                    Datetime today = new Datetime();
                    int finish = row.getInt("Finish_");
                    if (finish == 0) {
                        if (receiveDate.subtract(Datetime.DateType.Day, today) <= 3 && receiveDate.subtract(Datetime.DateType.Day, today) > 0) {  // 距离交期三天显示黄色
                            html.println("<span style=\"background-color:yellow;font-weight: bold;padding-right:0em\">%s</span>",
                                    receiveDate.getDate());
                        } else if (receiveDate.subtract(Datetime.DateType.Day, today) < 0) { // 超时的显示红色
                            html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>",
                                    receiveDate.getDate());
                        } else {
                            html.println(receiveDate.getDate());
                        }
                    } else {
                        html.println(receiveDate.getDate());
                    }
                }).setAlign("left");
                DateField col11 = new DateField(grid, "进货日期", "LastInDate_", 6);
                DoubleField col9 = new DoubleField(grid, "金额", "OriAmount_", 4);
                ReportOptions report = new ReportOptions(this);
                TUserUPControl showInUP = report.getShowInUP();
                // When the user's price visibility is upHide, the amount column is given zero
                // width and the unpaid amount total below is shown as 0.
                if (showInUP == TUserUPControl.upHide) {
                    col9.setWidth(0);
                }
                AbstractField col6 = new DoubleField(grid, "委外", "Num_", 3);
                AbstractField col7 = new DoubleField(grid, "已收", "InNum_", 3);
                // The received quantity links to searchInDetail for this order line.
                col7.createUrl((row, url) -> {
                    url.setSite("FrmOutPlan.searchInDetail");
                    url.putParam("tbNo", row.getString("TBNo_"));
                    url.putParam("it", row.getString("It_"));
                });
                AbstractField col8 = new DoubleField(grid, "欠交", "NotFNum", 3);

                AbstractField col20 = new DoubleField(grid, "库存", "Stock_");

                AbstractField col19 = null;
                // The supplier shortfall column exists only when the corporation config enables
                // it; otherwise col19 stays null.
                if (CorpConfig.purPlanShowSANotFNum(this)) {
                    col19 = new DoubleField(grid, "供欠数", "SANotFNum", 4);
                }

                StringField col10 = new StringField(grid, "结案状态", "Finish_", 5);
                col10.setAlign("center");
                // Maps the Finish_ code to a coloured label; any code outside 0 to 2 prints as the
                // bare number.
                col10.createText((row, html) -> {
                    int finish = row.getInt("Finish_");
                    switch (finish) {
                        case 0:
                            html.print("<font style=\"color: red;\">未完成</font>");
                            break;
                        case 1:
                            html.print("<font style=\"color: #18de51;\">已完成</font>");
                            break;
                        case 2:
                            html.print("已结案");
                            break;
                        default:
                            html.print("" + finish);
                            break;
                    }
                });

                ExpendField expender = new ExpendField(grid, "更多", "expend", 3);
                expender.setShortName("");

                OperaField opera2 = new OperaField(grid, "备注", 3);
                opera2.setValue("备注");
                // Each row's remark button toggles the element with id tr<recNo>_1, the second
                // line (line1) of that record, using the dataset's current record number.
                opera2.createUrl((row, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", row.dataSet().recNo())));

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank_");
                StringField colMark = new StringField(line1, "备注", "Remark_", 2);
                // The remark cell spans every master column except the first, which the blank cell
                // occupies.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                colMark.setReadonly(false);

                AbstractField col12 = new StringField(grid.getExpender(), "单价", "OriUP_");
                AbstractField col17 = new StringField(grid.getExpender(), "赠品数量", "SpareNum_");
                new StringField(grid.getExpender(), "单位", "Unit_");
                AbstractField col13 = new StringField(grid.getExpender(), "币别", "Currency_");
                AbstractField col14 = new StringField(grid.getExpender(), "汇率", "ExRate_");
                AbstractField col15 = new StringField(grid.getExpender(), "供应商代码", "SupCode_");
                AbstractField col16 = new StringField(grid.getExpender(), "商品编码", "PartCode_");
                StringField col23 = new StringField(grid.getExpender(), "结案备注", "FinishRemark_");

                // Phones get a stacked layout of paired fields, with price, currency and code
                // details only in the expandable part. Desktop instead takes its column layout
                // from GridColumnsManager.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col4, expender);
                    grid.addLine().addItem(col1, col).setTable(true);
                    grid.addLine().addItem(col21, col3).setTable(true);
                    grid.addLine().addItem(col9, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col20, col10).setTable(true);
                    grid.addLine().addItem(col5, col11).setTable(true);
                    grid.addLine().addItem(col22, col19).setTable(true);
                    grid.addLine().addItem(col12, col17).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col13, col14).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col16, col15).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col23).setExpender(expender);
                } else {
                    // Before each row is written, the remark line is shown only when that row's
                    // Remark_ is non-empty.
                    grid.setBeforeOutput(beforeLine -> line1.setVisible(!"".equals(line1.dataSet().getString("Remark_"))));
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col22);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("FrmOutPlan", items, grid.dataSet().size() > 0);
                }
                jspPage.add("grid", grid);

                // 计算合计
                double totalNum = 0;
                double totalInNum = 0;
                double totalNotFNum = 0;
                double totalNotFAmount = 0;
                while (dataOut.fetch()) {
                    totalNum += dataOut.getDouble("Num_");
                    totalInNum += dataOut.getDouble("InNum_");
                    totalNotFNum += dataOut.getDouble("NotFNum");
                    if (dataOut.getDouble("NotFNum") > 0) {
                        totalNotFAmount += dataOut.getDouble("OriAmount_");
                    }
                }
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                UIComponent toolline2 = new UIComponent(section2);
                new StrongItem(toolline2).setName("委外").setValue(totalNum);
                UIComponent toolline3 = new UIComponent(section2);
                new StrongItem(toolline3).setName("已收").setValue(totalInNum);
                UIComponent toolline4 = new UIComponent(section2);
                new StrongItem(toolline4).setName("欠交").setValue(totalNotFNum);

                UIComponent toolline5 = new UIComponent(section2);
                new StrongItem(toolline5).setName("未交金额汇总").setValue(showInUP == TUserUPControl.upHide ? 0 : totalNotFAmount);


                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.addUrl().setName("查看变更日志").setSite("TSchViewUserLogs.searchTBChangeLog").setTarget("_blank");
                // Opens setCustomGrid, where the grid's column layout is edited.
                section3.addUrl().setName("表格自定义").setSite("FrmOutPlan.setCustomGrid");
                if (this.getClient().isPhone()) {
                    if (!"204017".equals(this.getCorpNo())) {
                        // On phones the change actions are offered as menu links because the
                        // footer buttons for them are desktop-only; the corporation check matches
                        // the footer one above.
                        section3.addUrl().setName("变更数量").setSite("javascript:changeNum();");
                    }
                    section3.addUrl().setName("变更单价").setSite("javascript:changeOriUP();");
                }
                // Lets plugins append their own links to this menu for the execute page.
                Plugins.attachMenu(this, section3, "execute");
            }
            // Shows a message left by an action method, then clears it so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Opens the shared grid customisation page for FrmOutPlan, placed under the purchase menu path
     * and posting back to this same entry point.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("FrmOutPlan", "委外进度查询");
        page.setOwnerPage("FrmOutPlan");
        page.setAction("FrmOutPlan.setCustomGrid");
        page.setSubmit(true);
        page.call();
        return page;
    }

    // 拆单
    public IPage splitDA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmOutPlan")) {
            String[] items = this.getRequest().getParameterValues("checkboxName");
            // With no ticked rows, or with no delivery date, it redirects without calling the
            // service; the split remark is not checked here.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要拆分的委外记录！");
                return new RedirectPage(this, "FrmOutPlan");
            }
            String receiveDate = this.getRequest().getParameter("receiveDate");
            String remark = this.getRequest().getParameter("splitRemark");
            if (Utils.isEmpty(receiveDate)) {
                buff.setValue("msg", "订单交期不允许为空！");
                return new RedirectPage(this, "FrmOutPlan");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("ReceiveDate_", receiveDate).setValue("Remark_", remark);
            String oldTbNo = "";
            // All selected lines must share one order number; for example "DB1`1`X" and "DB1`2`X"
            // give head TBNo_=DB1 with rows It_=1 and It_=2, while a later "DB2`1`X" aborts the
            // whole request.
            for (String item : items) {
                String[] arr = item.split("`");
                if (!arr[0].equals(oldTbNo) && !Utils.isEmpty(oldTbNo)) {
                    buff.setValue("msg", "请选择同一委外单的明细进行拆分！");
                    return new RedirectPage(this, "FrmOutPlan");
                }
                dataIn.head().setValue("TBNo_", arr[0]);
                dataIn.append();
                dataIn.setValue("It_", arr[1]);
                oldTbNo = arr[0];
            }
            String str;
            ServiceSign svr = TradeServices.TAppTranDA.splitDADetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                // On success the message contains an HTML link to the new order when the service
                // returns a number, otherwise a plain completion text.
                String tbNo = svr.dataOut().head().getString("TBNo_");
                if (!"".equals(tbNo)) {
                    String url = String.format("<a href=\"FrmOutPlan.modify?tbNo=%s\">%s</a>", tbNo, tbNo);
                    str = String.format("拆分订单成功，单号为：%s ", url);
                } else {
                    str = "拆分订单执行完成";
                }
                buff.setValue("msg", str);
            }
        }
        // submit=true makes execute run the search again so the updated lines and the message
        // appear.
        return new RedirectPage(this, "FrmOutPlan?submit=true");
    }

    /**
     * Answers an asynchronous post: the remark edits come as JSON in the data parameter, and the
     * ResultMessage is written straight to the response, so null is returned to skip page
     * rendering.
     */
    public IPage save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty dataset is refused before any service call.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            this.getResponse().getWriter().print(result);
            return null;
        }

        log.info(val);
        DataSet dataIn = new DataSet();
        // Only TBNo_ and Remark_ are copied from each row into the request for updateRemark.
        for (dataSet.first(); dataSet.fetch(); ) {
            dataIn.append();
            dataIn.setValue("TBNo_", dataSet.getString("TBNo_"));
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
        }
        ServiceSign svr = TradeServices.TAppTranDA.updateRemark.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage("保存成功");
        } else {
            result.setMessage(svr.message());
        }
        this.getResponse().getWriter().print(result);
        return null;
    }

    // 单项结案
    public IPage update_finish() {
        String chk = this.getRequest().getParameter("checkboxName");
        String[] tbNos = this.getRequest().getParameter("tbNo").split(",");
        String newStatus = this.getRequest().getParameter("newStatus");
        String finishRemark = this.getRequest().getParameter("finishRemark");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmOutPlan")) {

            // checkboxName must be non-empty and the remark must not be the empty string,
            // otherwise it redirects with a prompt and changes nothing.
            if (chk == null || "".equals(chk)) {
                buff.setValue("msg", "您未选中需结案的订单明细，请选中后再结案！");
                return new RedirectPage(this, "FrmOutPlan");
            }
            if ("".equals(finishRemark)) {
                buff.setValue("msg", "您没有输入结案备注，请输入后再结案！");
                return new RedirectPage(this, "FrmOutPlan");
            }
            // 执行结案和反结案
            DataSet dataIn = new DataSet();
            if (tbNos != null && tbNos.length > 0) {
                for (String tbNo : tbNos) {
                    // Each comma-separated entry is "TBNo`It..." and becomes one row carrying the
                    // new status and the remark.
                    String[] arr = tbNo.split("`");
                    dataIn.append().setValue("TBNo_", arr[0]).setValue("It_", arr[1]).setValue("Value", newStatus).setValue("FinishRemark_", finishRemark);
                }
            }

            ServiceSign svr = TradeServices.TAppTranDA.update_finish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmOutPlan");
            }

            // A success message is set only for status 2 or 0; any other status still redirects,
            // but without a message.
            if ("2".equals(newStatus)) {
                buff.setValue("msg", "单项结案，执行完成！");
            }
            if ("0".equals(newStatus)) {
                buff.setValue("msg", "单项反结案，执行完成！");
            }

        }
        return new RedirectPage(this, "FrmOutPlan?submit=true");
    }

    // 变更数量
    public IPage changeNum() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmOutPlan")) {
            String[] items = this.getRequest().getParameterValues("checkboxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要变更数量的委外记录！");
                return new RedirectPage(this, "FrmOutPlan");
            }
            // An absent or non-numeric quantity becomes 0 instead of failing.
            double num = Utils.strToDoubleDef(this.getRequest().getParameter("purNum"), 0);
            String remark = this.getRequest().getParameter("splitNumRemark");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("Num_", num).setValue("Remark_", remark);
            String oldTbNo = "";
            // Same single-order rule as splitDA: the order number goes in the head, the line
            // numbers go in the rows.
            for (String item : items) {
                String[] arr = item.split("`");
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {
                    buff.setValue("msg", "请选择同一委外单的明细进行变更！");
                    return new RedirectPage(this, "FrmOutPlan");
                }
                dataIn.head().setValue("TBNo_", arr[0]);
                dataIn.append();
                dataIn.setValue("It_", arr[1]);
                oldTbNo = arr[0];
            }
            ServiceSign svr = TradeServices.TAppTranDA.changePurNum.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "变更数量执行完成！");
            }
        }
        return new RedirectPage(this, "FrmOutPlan?submit=true");
    }

    // 变更单价
    public IPage changeOriUP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmOutPlan")) {
            String[] items = this.getRequest().getParameterValues("checkboxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要变更单价的委外记录！");
                return new RedirectPage(this, "FrmOutPlan");
            }
            double oriUP = Utils.strToDoubleDef(this.getRequest().getParameter("purOriUP"), 0);
            String remark = this.getRequest().getParameter("splitOriUPRemark");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OriUP_", oriUP).setValue("Remark_", remark);
            String oldTbNo = "";
            // Lines from a second order number abort the request with a message, as in changeNum.
            for (String item : items) {
                String[] arr = item.split("`");
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {
                    buff.setValue("msg", "请选择同一委外单的明细进行变更！");
                    return new RedirectPage(this, "FrmOutPlan");
                }
                dataIn.head().setValue("TBNo_", arr[0]);
                dataIn.append();
                dataIn.setValue("It_", arr[1]);
                oldTbNo = arr[0];
            }
            ServiceSign svr = TradeServices.TAppTranDA.changePurOriUP.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "变更单价执行完成！");
            }
        }
        return new RedirectPage(this, "FrmOutPlan?submit=true");
    }

    /**
     * Lists the receipts recorded against one order line, identified by the tbNo and it parameters
     * from the received-quantity link.
     */
    public IPage searchInDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmOutPlan", "委外进度查询");
        header.setPageTitle("明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询订单进货明细");
        // The request values are escaped before going into the help text because they are written
        // as page markup.
        section1.addLine("委外单号：" + escapeHtml(this.getRequest().getParameter("tbNo")) + "-"
                + escapeHtml(this.getRequest().getParameter("it")));
        ServiceSign svr = TradeServices.TAppTranDA.getDetailIn.callLocal(this,
                DataRow.of("PurNo_", this.getRequest().getParameter("tbNo"),
                        "PurIt_", this.getRequest().getParameter("it")));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        AbstractField it = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, "委外单号 ", "TBNo_", "It_");
        DateField col3 = new DateField(grid, "日期", "TBDate_");
        DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
        col4.setShortName("");
        DoubleField col5 = new DoubleField(grid, "数量 ", "InNum_", 4);
        StringField col6 = new StringField(grid, "管理编号 ", "ManageNo_", 6);
        StringField col7 = new StringField(grid, "备注 ", "Remark_", 8);

        // Only phones get an explicit line layout for these fields.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col4);
            grid.addLine().addItem(col1, col3).setTable(true);
            grid.addLine().addItem(col6, col5).setTable(true);
            grid.addLine().addItem(col7);
        }
        return jspPage;
    }

    /**
     * Replaces the five HTML-special characters with entities and copies every other character
     * unchanged; null input yields the text "null", as string concatenation would.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "null";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '&' -> sb.append("&amp;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Passes every function id to the base class's callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
