/*
 * Renders a purchase-progress query page and handles the actions posted back from its grid.
 * execute builds the footer buttons, the hidden dialog blocks, the search form and, once a query
 * is submitted, a grid filled from the PurPlanDetail service, along with totals and toolbar links.
 * Each checkbox in the grid carries "TBNo`It`SupName". The action methods split that value, call a
 * trade or finance service, write a message under "msg" in the per-user MemoryBuffer named after
 * this class, and redirect back. The next execute shows that message once and then clears it.
 * Drill-down pages (over-delivery statistics, received-goods detail) and Excel exports reuse the
 * service id and export key from the query that produced them.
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
import cn.cerc.ui.core.UrlRecord;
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
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.core.SsrBlock;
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
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Web form for the purchase-progress report. It is a prototype-scoped Spring bean, so each request
 * gets its own instance. Public methods returning IPage are reached as "TSchPurPlan.<method>"
 * URLs, and several of them are wired into execute's buttons, dialogs and toolbar links.
 */
@Webform(module = "TPur", name = "采购进度查询", group = MenuGroupEnum.管理报表)
@Permission("purchase.report.process")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-11-28")
public class TSchPurPlan extends CustomForm {
    /**
     * Used only by save, which logs the raw JSON it receives.
     */
    private static final Logger log = LoggerFactory.getLogger(TSchPurPlan.class);

    /**
     * Builds the main query page. The search form is always rendered. The service call, grid,
     * totals and toolbar sections run only when the request carries a non-empty "submit" or
     * "pageno".
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("采购进度查询");

        // 页脚
        UIFooter footer = jspPage.getFooter();
        // Points check-all at "checkboxName", the name shared by the grid checkboxes and the
        // hidden field in the finish-remark form.
        footer.setCheckAllTargetId("checkboxName");
        // On phones the grid keeps no editable remark line, so the save button is left off.
        if (!getClient().isPhone()) {
            footer.addButton("保存", "javascript:updateData('TSchPurPlan.save')");
        }
        // The number passed to updateFinish reaches update_finish as newStatus: 2 closes the lines
        // and 0 reopens them, and update_finish shows a matching completion message for each.
        footer.addButton("结案", "javascript:updateFinish(2)");
        footer.addButton("反结案", "javascript:updateFinish(0)");
        footer.addButton("拆单", "javascript:splitDA();");
        if (!getClient().isPhone()) {
            // Quantity change is withheld for one fixed corp number. The phone toolbar at the
            // bottom applies the same check.
            if (!"204017".equals(getCorpNo())) {
                footer.addButton("变更数量", "javascript:changeNum();");
            }
            footer.addButton("变更单价", "javascript:changeOriUP();");
        }
        // Plugins that implement TSchPurPlan_executeImpl can add their own footer buttons after
        // the built-in ones.
        var pluginsList = PluginsFactory.getPluginsList(this, TSchPurPlan_executeImpl.class);
        pluginsList.forEach(plugins -> plugins.execute_addFooter(footer));

        // 快捷工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("采购进度查询，结案备注可在【查看操作日志】菜单中查询");
        section.addLine("未完成订单交期栏位颜色说明：");
        section.addLine("距离交期3天显示黄色");
        section.addLine("超过交期显示红色");

        // 内容
        // 工具栏目结束
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TSchPurPlan.class.getSimpleName())) {
            // Loads the page script that defines the JavaScript functions called by the footer
            // buttons and dialog blocks below.
            jspPage.addScriptFile("js/pur/TSchPurPlan.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
                // Left-aligns the date cells whose role attributes match the TBDate_ and
                // LastInDate_ columns.
                html.println("$('td[role=\"TBDate_\"],td[role=\"LastInDate_\"]').attr('align','left');");
            });

            //拆单DIV
            jspPage.appendContent(html -> {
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
                html.println("<button onclick='submitDA(\"TSchPurPlan.splitDA\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            //变更采购数量
            jspPage.appendContent(html -> {
                html.println("<div id='changeNum' style='display: none;'>");
                html.println("<div>");
                html.println("变更数量：<input id='PurNum_' name='PurNum_' />");
                html.println("</div>");
                html.println("<div>");
                html.println("变更备注：<input id='SplitNumRemark' name='SplitNumRemark'");
                html.println("placeholder='请输入变更备注' required />");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitNum(\"TSchPurPlan.changeNum\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            //变更采购单价
            jspPage.appendContent(html -> {
                html.println("<div id='changeOriUP' style='display: none;'>");
                html.println("<div>");
                html.println("变更单价：<input id='PurOriUP_' name='PurOriUP_' />");
                html.println("</div>");
                html.println("<div>");
                html.println("变更备注：<input id='SplitOriUPRemark' name='SplitOriUPRemark'");
                html.println("placeholder='请输入变更备注' required />");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitOriUP(\"TSchPurPlan.changeOriUP\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            //添加结案备注
            jspPage.appendContent(html -> {
                // This form posts straight to update_finish, sending the comma-separated "TBNo`It"
                // list in tbNo, the target status in newStatus and the selection marker in
                // checkboxName.
                html.println("<div id=\"finishRemark\" style=\"display: none;\">");
                html.println("<form method=\"post\" action=\"TSchPurPlan.update_finish\">");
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

            // Default search values: order numbers matching DA*, the first to the last day of the
            // current month, and at most 500 records.
            DataRow current = new DataRow();
            current.setValue("TBNo_", "DA*");
            current.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            current.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            current.setValue("MaxRecord_", 500);
            //搜索栏目开始
            var search = new VuiForm(jspPage.getContent());
            // 手机端判断下
            ViewDisplay display = ViewDisplay.选择显示;
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (isPhone()) {
                display = ViewDisplay.默认隐藏;
                search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            }
            // Binding the buffer lets the form remember the last search values for this user and
            // page.
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            search.action("TSchPurPlan");

            SsrFormStyleDefault style = search.defaultStyle();

            search.addBlock(style.getString("采购单号", "TBNo_")).option("option", "0");
            // The two document-date blocks use display(0) and do not follow the phone-dependent
            // display mode.
            search.addBlock(style.getDate("起始日期", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")).display(0);
            search.addBlock(style.getDate("截止日期", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")).display(0);

            SsrBlock supCodeTl = search.addBlock(
                    style.getCodeName("供应商名称", "SupCode_", DialogConfig.showSupDialog()));
            supCodeTl.option("placeholder", "请点击获取供应商").display(display.ordinal());

            SsrBlock appUserTl = search.addBlock(
                    style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog()));
            appUserTl.option("placeholder", "请点击获取制单人员").display(display.ordinal());

            SsrBlock updateUserTl = search.addBlock(
                    style.getCodeName("更新人员", "UpdateUser_", DialogConfig.showUserDialog()));
            updateUserTl.option("placeholder", "请点击获取更新人员").display(display.ordinal());

            search.addBlock(style.getString("商品编号", "PartCode_")).display(display.ordinal());
            search.addBlock(style.getString("管理编号", "ManageNo_"));

            // The class dialog fills this read-only field with a path such as "A->B->C", which is
            // split into Class1_..Class3_ before the query.
            SsrBlock classTl = search.addBlock(style.getString("商品类别", "partClass").readonly(true).dialog("showProductClassDialog"));
            classTl.option("placeholder", "请点击选择大类");

            search.addBlock(style.getDate("起始交期", "ReceiveDateFrom").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")).display(display.ordinal());
            search.addBlock(style.getDate("截止交期", "ReceiveDateTo").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")).display(display.ordinal());
            // Values map to the Finish_ codes that col5 and col10 interpret: empty means all, 0
            // not finished, 1 finished, 2 closed.
            var finishString = style.getString("是否完成", "Finish_");
            finishString.toMap("", "全部状态");
            finishString.toMap("0", "未完成");
            finishString.toMap("1", "已完成");
            finishString.toMap("2", "已结案");
            search.addBlock(finishString).display(display.ordinal());
            search.addBlock(style.getBoolean("包含草稿状态", "Status0_")).display(display.ordinal());
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));

            search.loadConfig(this);
            // Loads request values into current for the "submit" and "search" parameters. headIn
            // below is copied from current, so it holds whatever the user searched for.
            search.readAll(getRequest(), "submit", "search");
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // With neither submit nor pageno, only the search form is shown. Paging links carry
            // pageno, so moving between pages runs the query again.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                DataRow headIn = new DataRow();
                headIn.copyValues(current);
                // Sets MaxRecord_ again as an int read from current, so the service gets a number
                // even when the form stored it as text.
                headIn.setValue("MaxRecord_", current.getInt("MaxRecord_"));
                // 拆分商品栏目
                String[] partClass = jspPage.getValue(buff, "partClass").split("->");
                if (partClass.length > 0)
                    headIn.setValue("Class1_", partClass[0]);
                if (partClass.length > 1)
                    headIn.setValue("Class2_", partClass[1]);
                if (partClass.length > 2)
                    headIn.setValue("Class3_", partClass[2]);

                // Runs the progress query. On failure only the message is shown and no grid,
                // totals or toolbar links are added.
                ServiceSign svr = TradeServices.TAppTranDA.PurPlanDetail.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // Hidden fields in form2 receive the dialog inputs before the split, quantity or
                // price action is posted with the checked rows.
                var aform = new UIForm(jspPage.getContent());
                aform.setId("form2");
                aform.addHidden("receiveDate", "");
                aform.addHidden("purNum", "");
                aform.addHidden("purOriUP", "");
                aform.addHidden("splitRemark", "");
                aform.addHidden("splitNumRemark", "");
                aform.addHidden("splitOriUPRemark", "");

                var grid = new DataGrid(aform);
                grid.setDataSet(dataOut);
                grid.setId("grid");

                // A fixed corp number gets 200 rows per page instead of the grid's default.
                if ("222019".equals(getCorpNo())) {
                    grid.getPages().setPageSize(200);
                }

                CustomField select = new CustomField(grid, "选择", 3);
                select.setAlign("center").setShortName("");
                // Each checkbox value is "TBNo`It`SupName". sendPrintALL, splitDA, changeNum,
                // changeOriUP, updateOriUP and createPF split it on the backtick and read
                // positions 0, 1 and 2.
                select.createText((row, html) -> {
                    html.print("<input type=\"checkbox\" name=\"checkboxName\" value=\"%s`%s`%s\"/>",
                            row.getString("TBNo_"), row.getString("It_"), row.getString("SupName"));
                });

                ItField it = new ItField(grid);

                TBNoField col1 = new TBNoField(grid, "采购单号", "tbNoIt", "Status_");
                // Only when the prefix returned by Utils.copy(tbNo, 1, 2) is letters only does the
                // cell link, in a new window, to the editor for that document type.
                col1.createUrl((row, url) -> {
                    final String tbNo = row.getString("TBNo_");
                    String tb = Utils.copy(tbNo, 1, 2);
                    if (tb.matches("[a-zA-Z]+")) {
                        TBLinkField.buildUrl(url, TBType.of(tb));
                        url.putParam("tbNo", tbNo);
                        url.setTarget("_blank");
                    }
                });

                DateField col = new DateField(grid, "单据日期", "TBDate_");

                StringField col21 = new StringField(grid, "管理编号", "ManageNo_", 6);
                col21.createUrl((row, url) -> {
                    // Links only management numbers longer than two characters that start with OD
                    // or MK. For example, "OD123" opens TFrmTranOD.modify?tbNo=OD123 in a new
                    // window.
                    if (!"".equals(row.getString("ManageNo_")) && row.getString("ManageNo_").length() > 2) {
                        String tb = row.getString("ManageNo_").substring(0, 2);
                        if ("OD".equals(tb) || "MK".equals(tb)) {
                            url.setSite("TFrmTran%s.modify", tb);
                            url.putParam("tbNo", row.getString("ManageNo_"));
                            url.setTarget("_blank");
                        }
                    }
                });

                StringField col3 = new StringField(grid, "供应商", "SupName", 6);

                StringField col22 = new StringField(grid, "商品编号", "PartCode_", 6);

                var col4 = new DescSpecField(grid, "品名规格", "PartCode_");
                col4.setShortName("");

                DateField col5 = new DateField(grid, "交期", "ReceiveDate_");
                // Colours the due date of unfinished lines (Finish_ 0) by the day difference from
                // today returned by subtract. A difference of 1 to 3 gets a yellow background and
                // a negative one gets red text. A difference of 0 or of 4 and more, and every
                // finished or closed line, prints the plain date.
                col5.createText((row, html) -> {
                    Datetime receiveDate = row.getFastDate("ReceiveDate_");
                    Datetime today = new Datetime();
                    int finish = row.getInt("Finish_");
                    if (finish == 0) {
                        if (receiveDate.subtract(Datetime.DateType.Day, today) <= 3 && receiveDate.subtract(Datetime.DateType.Day, today) > 0) {
                            html.println("<span style=\"background-color:yellow;font-weight: bold;padding-right:0em\">%s</span>",
                                    receiveDate.getDate());
                        } else if (receiveDate.subtract(Datetime.DateType.Day, today) < 0) {
                            html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>",
                                    receiveDate.getDate());
                        } else {
                            html.println(receiveDate.getDate());
                        }
                    } else {
                        html.println(receiveDate.getDate());
                    }
                });

                DateField col11 = new DateField(grid, "进货日期", "LastInDate_");

                DoubleField col9 = new DoubleField(grid, "金额", "OriAmount_", 5);
                ReportOptions report = new ReportOptions(this);
                // The user's price permission. When it is upHide, the amount column shrinks to
                // width 0 and prints nothing, the unit price in the expander prints nothing, and
                // the unpaid-amount total shows 0.
                TUserUPControl showInUP = report.getShowInUP();// 查询用户设置单价权限
                if (showInUP == TUserUPControl.upHide) {
                    col9.setWidth(0);// 设置列宽为0以隐藏该列
                    col9.createText((row, html) -> html.print(""));
                }

                DoubleField col6 = new DoubleField(grid, "采购", "Num_", 5);

                DoubleField col7 = new DoubleField(grid, "已收", "InNum_", 5);
                // The received quantity links to searchInDetail for this order and line.
                col7.createUrl((row, url) -> {
                    url.setSite("TSchPurPlan.searchInDetail");
                    url.putParam("tbNo", row.getString("TBNo_"));
                    url.putParam("it", row.getString("It_"));
                });

                DoubleField col8 = new DoubleField(grid, "欠交", "NotFNum", 5);

                DoubleField col20 = new DoubleField(grid, "库存", "Stock_", 5);

                DoubleField col19 = null;
                // The supply-shortage column exists only when the corp setting enables it.
                // Otherwise col19 stays null.
                if (CorpConfig.purPlanShowSANotFNum(this)) {
                    col19 = new DoubleField(grid, "供欠数", "SANotFNum", 5);
                }

                StringField col10 = new StringField(grid, "结案状态", "Finish_", 5);
                col10.setAlign("center");
                // Codes 0, 1 and 2 get fixed labels, and any other value is printed as its number.
                col10.createText((row, html) -> {
                    int finish = row.getInt("Finish_");
                    switch (finish) {
                        case 0:
                            html.print(
                                    "<font style=\"color: red;\">未完成</font>");
                            break;
                        case 1:
                            html.print(
                                    "<font style=\"color: #18de51;\">已完成</font>");
                            break;
                        case 2:
                            html.print(
                                    "已结案");
                            break;
                        default:
                            html.print(finish + "");
                            break;
                    }
                });

                StringField col26 = new StringField(grid, "订单管理编号", "ODManageNo_", 4);

                var expender = new ExpendField(grid, "更多", "expend", 3);
                expender.setShortName("");

                // Toggles the remark row of this record, whose id is built from the record number,
                // for example "tr5_1" for record 5.
                var opera2 = new OperaField(grid, "备注", 3);
                opera2.setValue("备注");
                opera2.createUrl((row, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')",
                            row.dataSet().recNo()));
                });

                // Second line of each record: a blank cell plus the editable remark. The remark
                // cell spans one less than the master line's field count, so the two cells
                // together fill the row.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank_");
                var colMark = new StringField(line1, "备注", "Remark_", 2);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                colMark.setReadonly(false);

                // The unit price sits in the expander and follows the same upHide rule as the
                // amount column.
                var col12 = new StringField(grid.getExpender(), "单价", "OriUP_");
                if (showInUP == TUserUPControl.upHide) {
                    col12.createText((row, html) -> html.print(""));
                }
                var col17 = new StringField(grid.getExpender(), "赠品数量", "SpareNum_");
                new StringField(grid.getExpender(), "单位", "Unit_");
                var col13 = new StringField(grid.getExpender(), "币别", "Currency_");
                var col14 = new StringField(grid.getExpender(), "汇率", "ExRate_");
                var col15 = new StringField(grid.getExpender(), "供应商代码", "SupCode_");
                var col16 = new StringField(grid.getExpender(), "商品编码", "PartCode_");
                var col23 = new StringField(grid.getExpender(), "结案备注", "FinishRemark_");

                var col24 = new UserField(grid, "建档人员", "AppUser_", "AppName");
                var col25 = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName");

                // Phones get an explicit card layout. The lines tied to the expander appear only
                // when "更多" is expanded.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col4, expender);
                    grid.addLine().addItem(col1, col).setTable(true);
                    grid.addLine().addItem(col21, col3).setTable(true);
                    grid.addLine().addItem(col9, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col20, col10).setTable(true);
                    grid.addLine().addItem(col5, col11).setTable(true);
                    grid.addLine().addItem(col22, col19).setTable(true);
                    grid.addLine().addItem(col24, col25).setTable(true);

                    grid.addLine().addItem(col12, col17).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col13, col14).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col16, col15).setTable(true).setExpender(expender);

                    grid.addLine().addItem(col23).setExpender(expender);
                } else {
                    // On desktop the remark line is hidden for rows whose Remark_ is empty. This
                    // check runs for each line before it is output.
                    grid.setBeforeOutput(line -> {
                        line1.setVisible(!"".equals(line1.dataSet().getString("Remark_")));
                    });
                    // These four fields go to GridColumnsManager together with the grid. It loads
                    // the column settings stored under "TSchPurPlan", and the last argument is
                    // true only when the query returned rows.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col22);
                    items.add(col24);
                    items.add(col25);
                    items.add(col26);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TSchPurPlan", items, (grid.dataSet().size() > 0));
                }

                jspPage.add("grid", grid);

                // Totals over all returned rows. The unpaid amount adds OriAmount_ only where
                // NotFNum > 0. For example, rows (NotFNum 5, amount 100) and (NotFNum 0, amount
                // 50) give 100.
                double totalNum = 0, totalInNum = 0, totalNotFNum = 0, totalNotFAmount = 0;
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
                new StrongItem(toolline2).setName("采购").setValue(totalNum);
                UIComponent toolline3 = new UIComponent(section2);
                new StrongItem(toolline3).setName("已收").setValue(totalInNum);
                UIComponent toolline4 = new UIComponent(section2);
                new StrongItem(toolline4).setName("欠交").setValue(totalNotFNum);
                UIComponent toolline5 = new UIComponent(section2);
                new StrongItem(toolline5).setName("未交金额汇总").setValue(showInUP == TUserUPControl.upHide ? 0 : totalNotFAmount);

                var section3 = new UISheetUrl(toolbar);
                // Toolbar links to the over-delivery statistics, the change log and the column
                // setup page.
                section3.addUrl().setName("采购超交统计").setSite("TSchPurPlan.searchMorePurNum");
                section3.addUrl().setName("查看变更日志")
                        .setSite("TSchViewUserLogs.searchTBChangeLog").setTarget("_blank");
                section3.addUrl().setName("表格自定义").setSite("TSchPurPlan.setCustomGrid");
                if (getClient().isPhone()) {
                    if (!"204017".equals(getCorpNo())) {
                        section3.addUrl().setName("变更数量").setSite("javascript:changeNum();");
                    }
                    section3.addUrl().setName("变更单价").setSite("javascript:changeOriUP();");
                }
                // Lets plugins add entries to this menu section for the "execute" page.
                Plugins.attachMenu(this, section3, "execute");

                var section4 = new UISheetExportUrl(toolbar);
                UrlRecord url3 = section4.addUrl();
                url3.setName("导出采购交货进度");
                url3.setSite("TSchPurPlan.export");
                // The export reruns the same query through the service id and export key from this
                // call.
                url3.putParam("service", svr.id());
                url3.putParam("exportKey", svr.getExportKey());
            }

            // 设置提示信息
            String msg = jspPage.getValue(buff, "msg");
            // Shows a message left by an action method once, then blanks it so a reload does not
            // show it again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Sends the checked lines to the shared print page. Errors are stored in this page's buffer,
     * and the print parameters go into the FrmSendPrint buffer that the redirect target reads.
     */
    public IPage sendPrintALL() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buffP = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchPurPlan")) {
            String[] items = getRequest().getParameterValues("checkboxName");
            if (items == null || items.length == 0) {
                buffP.setValue("msg", "请勾选需要打印的单据");
                return new RedirectPage(this, "TSchPurPlan");
            }
            String tbNos = "", SupName = "";
            int i = 0;
            // The first item's supplier becomes the reference, and any later item with a different
            // supplier aborts the whole print.
            for (String item : items) {
                final String[] arr = item.split("`");
                if (i == 0) {
                    SupName = arr[2];
                }
                if (!SupName.equals(arr[2])) {
                    buffP.setValue("msg", "请勾选相同供应商的单据进行打印");
                    return new RedirectPage(this, "TSchPurPlan");
                }
                // Builds ",DA1`1,DA1`2"; substring(1) later drops the leading comma to give
                // "DA1`1,DA1`2".
                tbNos = tbNos + "," + arr[0] + "`" + arr[1];
                i = 1;
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNos.substring(1));
            buff.setValue("printClassName", "TRptTranDA");
            buff.setValue("tb", TBType.DA.name());
            buff.setValue("tableName", "PurH");
            buff.setValue("lastUrl", "TSchPurPlan");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Queues an Excel export of the main query. The "?pageno=1" makes execute run the query, and
     * one fixed corp number also gets the _exportSort_ flag.
     */
    public IPage export() throws WorkingException {
        ExportExcelQueue export = new ExportExcelQueue(this);
        if ("204017".equals(getCorpNo())) {
            export.headIn("_exportSort_", true);
        }
        return export.export("TSchPurPlan?pageno=1", "TSchPurPlan",
                "TSchPurPlan.export");
    }

    // 设置表格列抬头
    public IPage setCustomGrid() {
        // Column setup page for the main grid, owned by TSchPurPlan, so its settings apply to the
        // grid that GridColumnsManager loads in execute.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("TSchPurPlan", "采购进度查询");
        page.setOwnerPage("TSchPurPlan");
        page.setAction("TSchPurPlan.setCustomGrid");
        page.setSubmit(true);
        page.call();
        return page;
    }

    // 修改备注
    public IPage save() throws IOException {
        var result = new ResultMessage();
        String val = getRequest().getParameter("data");
        // data转成新的dataset
        final DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // An empty data set means nothing changed, and the request is rejected before any service
        // call.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return null;
        }
        log.info(val);

        // Only TBNo_, It_ and Remark_ are copied for each row, so other fields in the JSON never
        // reach updateRemark.
        DataSet dataIn = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.setValue("TBNo_", dataSet.getString("TBNo_"));
            dataIn.setValue("It_", dataSet.getString("It_"));
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
        }
        ServiceSign svr = TradeServices.TAppTranDA.updateRemark.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage("保存成功");
        } else {
            result.setMessage(svr.message());
        }
        getResponse().getWriter().print(result);
        return null;
    }

    // 结案/反结案
    public IPage update_finish() {
        // Closes or reopens the selected lines. "tbNo" holds comma-separated "TBNo`It" entries,
        // and "checkboxName" only serves as a marker that something was selected.
        String chk = getRequest().getParameter("checkboxName");

        // 获取参数
        String[] tbNos = getRequest().getParameter("tbNo").split(",");
        String newStatus = getRequest().getParameter("newStatus");
        String finishRemark = getRequest().getParameter("finishRemark");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TSchPurPlan.class.getSimpleName())) {

            if (chk == null || "".equals(chk)) {
                buff.setValue("msg", "您未选中需结案的订单明细，请选中后再结案！");
                return new RedirectPage(this, TSchPurPlan.class.getSimpleName());
            }

            // A remark is required: an empty finishRemark stops the request before the service is
            // called.
            if ("".equals(finishRemark)) {
                buff.setValue("msg", "您没有输入结案备注，请输入后再结案！");
                return new RedirectPage(this, TSchPurPlan.class.getSimpleName());
            }

            DataSet dataIn = new DataSet();
            if (tbNos != null && tbNos.length > 0) {
                for (String tbNo : tbNos) {
                    var arr = tbNo.split("`");
                    // An entry without a backtick aborts the whole batch, so no line in it is
                    // updated.
                    if (arr.length < 2) {
                        buff.setValue("msg", String.format("%s 订单编号传值有误，请确认后再结案", tbNo));
                        return new RedirectPage(this, TSchPurPlan.class.getSimpleName() + "?pageno=1");
                    }
                    dataIn.append().setValue("TBNo_", arr[0])
                            .setValue("It_", arr[1])
                            .setValue("Value", newStatus)
                            .setValue("FinishRemark_", finishRemark);
                }
            }

            // Every row carries the same newStatus and remark, so one request applies one status
            // to all chosen lines.
            ServiceSign svr = TradeServices.TAppTranDA.update_finish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, TSchPurPlan.class.getSimpleName());
            }

            // Only statuses 2 and 0 set a success message. Any other value redirects without one.
            if ("2".equals(newStatus)) {
                buff.setValue("msg", "单项结案，执行完成！");
            }
            if ("0".equals(newStatus)) {
                buff.setValue("msg", "单项反结案，执行完成！");
            }
        }

        // "submit=true" makes execute run the query again so the new status shows at once.
        return new RedirectPage(this, TSchPurPlan.class.getSimpleName() + "?submit=true");
    }

    /**
     * Splits the checked lines of one purchase order into a new order, using the due date and
     * remark from form2's hidden fields.
     */
    public IPage splitDA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TSchPurPlan.class.getSimpleName())) {
            String[] items = getRequest().getParameterValues("checkboxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要拆分的采购记录！");
                return new RedirectPage(this, TSchPurPlan.class.getSimpleName());
            }

            String receiveDate = getRequest().getParameter("receiveDate");
            String remark = getRequest().getParameter("splitRemark");

            DataSet dataIn = new DataSet();
            // The head carries the order-wide values (due date, remark, order number) and each
            // body row carries one line number.
            dataIn.head().setValue("ReceiveDate_", receiveDate)
                    .setValue("Remark_", remark);

            String oldTbNo = "";
            for (String item : items) {
                var arr = item.split("`");
                // oldTbNo starts empty, so the first item sets the reference order and any later
                // item from another order aborts. For example, DA1`1 then DA2`3 is rejected.
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {
                    buff.setValue("msg", "请选择同一采购单的明细进行拆分！");
                    return new RedirectPage(this, TSchPurPlan.class.getSimpleName());
                }
                dataIn.head().setValue("TBNo_", arr[0]);
                dataIn.append();
                dataIn.setValue("It_", arr[1]);
                oldTbNo = arr[0];
            }
            ServiceSign svr = TradeServices.TAppTranDA.splitDADetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // 拆分成功时提示新单号，并提供跳转链接
                String tbNo = svr.dataOut().head().getString("TBNo_");
                final String message;
                if (!"".equals(tbNo)) {
                    String url = String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\">%s</a>", tbNo, tbNo);
                    message = String.format("拆分订单成功，单号为：%s ", url);
                } else {
                    message = "拆分订单执行完成";
                }
                buff.setValue("msg", message);
            }
        }
        return new RedirectPage(this, "TSchPurPlan?submit=true");
    }

    //变更采购数量
    public IPage changeNum() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TSchPurPlan.class.getSimpleName())) {
            String[] items = getRequest().getParameterValues("checkboxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要变更数量的采购记录！");
                return new RedirectPage(this, TSchPurPlan.class.getSimpleName());
            }

            double num = Utils.strToDoubleDef((getRequest().getParameter("purNum")), 0);
            String remark = getRequest().getParameter("splitNumRemark");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("Num_", num)
                    .setValue("Remark_", remark);

            String oldTbNo = "";
            for (String item : items) {
                var arr = item.split("`");
                // Same single-order rule as splitDA: every checked line must belong to the first
                // line's order.
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {
                    buff.setValue("msg", "请选择同一采购单的明细进行变更！");
                    return new RedirectPage(this, TSchPurPlan.class.getSimpleName());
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
        return new RedirectPage(this, "TSchPurPlan?submit=true");
    }

    /**
     * Changes the unit price of the checked lines of one order, following the same parsing and
     * single-order rule as changeNum.
     */
    public IPage changeOriUP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TSchPurPlan.class.getSimpleName())) {
            String[] items = getRequest().getParameterValues("checkboxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要变更单价的采购记录！");
                return new RedirectPage(this, TSchPurPlan.class.getSimpleName());
            }

            double oriUP = Utils.strToDoubleDef((getRequest().getParameter("purOriUP")), 0);
            String remark = getRequest().getParameter("splitOriUPRemark");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OriUP_", oriUP)
                    .setValue("Remark_", remark);

            String oldTbNo = "";
            for (String item : items) {
                var arr = item.split("`");
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {
                    buff.setValue("msg", "请选择同一采购单的明细进行变更！");
                    return new RedirectPage(this, TSchPurPlan.class.getSimpleName());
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
        return new RedirectPage(this, "TSchPurPlan?submit=true");
    }

    //按供应商采购超交统计
    public IPage searchMorePurNum() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TSchPurPlan.class.getSimpleName(), "采购进度查询");
        header.setPageTitle("采购超交统计");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TSchPurPlan.class.getSimpleName() + ".searchMorePurNum")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            // An empty DataRow is the starting point, and readAll then fills it from the request
            // for the "submit" parameter.
            search.action("TSchPurPlan.searchMorePurNum").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchMorePurNum_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("商品搜索", "searchText").autofocus(true), "MaxRecord_"));
            search.addBlock(formStyle.getCodeName("供应商名称", "SupCode_", DialogConfig.showSupDialog())
                    .placeholder("请点击获取供应商"));
            // The date range is required and gives TBDate_Begin and TBDate_End.
            search.addBlock(formStyle
                    .getDateRange("日期范围", "beginDate", "endDate").patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true));
            search.addBlock(formStyle.getString("采购单号", "TBNo_"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String tbNo = search.dataRow().getString("TBNo_");
            String beginDate = search.dataRow().getString("beginDate");
            String endDate = search.dataRow().getString("endDate");
            String searchText = search.dataRow().getString("searchText");
            String supCode = search.dataRow().getString("SupCode_");

            DataRow headIn = new DataRow();
            headIn.setValue("TBDate_Begin", beginDate);
            headIn.setValue("TBDate_End", endDate);
            // An empty MaxRecord_ falls back to 500.
            headIn.setValue("MaxRecord_", Utils.isEmpty(search.dataRow().getString("MaxRecord_")) ? 500
                    : search.dataRow().getInt("MaxRecord_"));
            // Order number, search text and supplier are sent only when they are not empty, so
            // blank fields add no filter.
            if (!"".equals(tbNo)) {
                headIn.setValue("TBNo_", tbNo);
            }
            if (!"".equals(searchText)) {
                headIn.setValue("SearchText_", searchText);
            }
            if (!"".equals(supCode)) {
                headIn.setValue("SupCode_", supCode);
            }

            ServiceSign svr = TradeServices.TAppTranDA.searchMorePurNum.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);

            SupField col1 = new SupField(grid, "供应商名称", "SupCode_", "SupName_");

            StringField col2 = new StringField(grid, "采购单号", "PurNo_");
            // Shows the order number as a link to its editor, followed by the line number, for
            // example "DA1-2".
            col2.createText((row, html) -> {
                final String purNo = row.getString("PurNo_");
                html.print("<a href='TFrmTranDA.modify?tbNo=%s'>%s</a>-%s",
                        purNo, purNo, row.getInt("PurIt_"));
            });

            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");

            StringField col4 = new StringField(grid, "单位", "Unit_", 2);
            col4.setAlign("center");

            DoubleField col5 = new DoubleField(grid, "采购数量", "PurNum_", 4);

            DoubleField col6 = new DoubleField(grid, "进货数量", "Num_", 4);
            // The received quantity links to showInNumDetail for this order and product.
            col6.createText((row, html) -> {
                final String partCode = row.getString("PartCode_");
                final String purNo = row.getString("PurNo_");
                final double num = row.getDouble("Num_");
                html.print("<a href='TSchPurPlan.showInNumDetail?purNo=%s&partCode=%s'>%s</a>",
                        purNo, partCode, num);
            });

            DoubleField col7 = new DoubleField(grid, "超出数量", "OverNum_", 4);

            // Explicit lines are added only on phones, so desktop keeps the grid's default layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col4, col7).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TSchPurPlan.searchMorePurNum");
            // The export link is offered only on desktop and reuses this query's service id and
            // export key.
            if (!getClient().isPhone()) {
                var section2 = new UISheetExportUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setName("导出到Excel");
                url.setSite("TSchPurPlan.exportPurNum");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            // 设置提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the over-delivery grid, reached from searchMorePurNum's toolbar.
     */
    public IPage exportPurNum() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchPurPlan.searchMorePurNum", "TSchPurPlan.exportPurNum");
    }

    /**
     * Lists the receipts for one order and product, using the purNo and partCode from the
     * over-delivery grid's link.
     */
    public IPage showInNumDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TSchPurPlan.class.getSimpleName(), "采购进度查询");
        // The breadcrumb back to the statistics page carries "submit=true".
        header.addLeftMenu(TSchPurPlan.class.getSimpleName() + ".searchMorePurNum?submit=true", "采购超交统计");
        header.setPageTitle("进货明细");

        String purNo = getRequest().getParameter("purNo");
        String partCode = getRequest().getParameter("partCode");

        ServiceSign svr = TradeServices.TAppTranDA.showInNumDetail.callLocal(this,
                DataRow.of("PurNo_", purNo, "PartCode_", partCode));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        ItField it = new ItField(grid);

        TBLinkField col1 = new TBLinkField(grid, "进货单号", "TBNo_");
        col1.setShortName("");

        StringField col2 = new StringField(grid, "单序", "It_", 3);
        col2.setAlign("center");

        DateField col6 = new DateField(grid, "单据日期", "TBDate_");

        DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
        col3.setShortName("");

        StringField col4 = new StringField(grid, "单位", "Unit_", 2);
        col4.setAlign("center");

        DoubleField col5 = new DoubleField(grid, "数量", "Num_", 4);

        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col6).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TSchPurPlan.showInNumDetail");

        return jspPage;
    }

    // 点已收数量查看采购单的进货明细
    public IPage searchInDetail() {
        var jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TSchPurPlan.class.getSimpleName(), "采购进度查询");
        header.setPageTitle("明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("查询订单进货明细");
        // The request values are escaped before they are echoed into the page. The service below
        // gets them unescaped as query parameters.
        section1.addLine("采购单号：" + escapeHtml(getRequest().getParameter("tbNo")) + "-"
                + escapeHtml(getRequest().getParameter("it")));

        ServiceSign svr = TradeServices.TAppTranDA.getDetailIn.callLocal(this, DataRow.of("PurNo_",
                getRequest().getParameter("tbNo"), "PurIt_", getRequest().getParameter("it")));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        ItField it = new ItField(grid);

        var col1 = new TBLinkField(grid, "采购单号 ", "TBNo_", "It_");

        DateField col3 = new DateField(grid, "日期", "TBDate_");

        var col4 = new DescSpecField(grid, "品名规格", "PartCode_");
        col4.setShortName("");

        DoubleField col5 = new DoubleField(grid, "数量 ", "InNum_", 4);

        StringField col6 = new StringField(grid, "管理编号 ", "ManageNo_", 6);

        StringField col7 = new StringField(grid, "备注 ", "Remark_", 8);

        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col4);
            grid.addLine().addItem(col1, col3).setTable(true);
            grid.addLine().addItem(col6, col5).setTable(true);
            grid.addLine().addItem(col7);
        }

        return jspPage;
    }

    /**
     * Replaces the five HTML-special characters with entities, for example "a<b" becomes "a&lt;b".
     * String.valueOf turns null into the text "null".
     */
    private static String escapeHtml(String text) {
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '&' -> sb.append("&amp;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Sends every checked line, with no supplier or order grouping rule, to the service that
     * updates unit prices. It redirects without "submit", so execute does not rerun the query.
     */
    public IPage updateOriUP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TSchPurPlan.class.getSimpleName())) {

            String[] items = getRequest().getParameterValues("checkboxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要更新单价的订单记录！");
                return new RedirectPage(this, TSchPurPlan.class.getSimpleName());
            }

            DataSet dataIn = new DataSet();
            for (String item : items) {
                var arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }
            ServiceSign svr = TradeServices.TAppTranDA.updateOriUP.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "更新最新单价执行完成！");
            }
        }
        return new RedirectPage(this, TSchPurPlan.class.getSimpleName());
    }

    /**
     * Sends every function id to the default dispatcher of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    //生成付款申请单
    public IPage createPF() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TSchPurPlan.class.getSimpleName())
             ; MemoryBuffer buffPF = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.modify")
        ) {
            
            String[] items = getRequest().getParameterValues("checkboxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要生成付款申请单的采购记录！");
                return new RedirectPage(this, TSchPurPlan.class.getSimpleName() + "?submit=true");
            }

            DataSet dataIn = new DataSet();
            String supName = "";
            for (String item : items) {
                var arr = item.split("`");
                //校验供应商不相同不能生成
                if (Utils.isNotEmpty(supName) && !supName.equals(arr[2])) {
                    buff.setValue("msg", "请勾选相同供应商的单据进行此操作！");
                    return new RedirectPage(this, TSchPurPlan.class.getSimpleName() + "?submit=true");
                }
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
                supName = arr[2];
            }

            ServiceSign svr = FinanceServices.SvrAPCashApply.createDAtoPF.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, TSchPurPlan.class.getSimpleName() + "?submit=true");
            }

            // The redirect opens the newly created application by the number the service returns.
            String tbNo = svr.dataOut().getString("TBNo_");
            buffPF.setValue("msg", "生成付款申请单成功！");
            return new RedirectPage(this, "FrmAPCashApply.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Extension point for plugins, found by execute through PluginsFactory, that add buttons to
     * the page footer.
     */
    public interface TSchPurPlan_executeImpl extends PluginsImpl {

        void execute_addFooter(UIFooter footer);
    }
}
