/*
 * Serves the sales-order progress query page and the actions launched from it. execute builds a
 * search form whose values persist in a per-user memory buffer keyed "TSchOrdPlan". It calls the
 * OrdPlanDetail trade service with that form row and renders the rows as phone chunks or as a
 * desktop grid, with toolbar sections that plugins can extend. Each row's checkbox carries an
 * "orderNo`lineNo" value that the footer dialogs post to update_finish, updateOutDate, changeOriUP
 * or copySaleOrder. Those handlers call trade services, write a result text under "msg" in the
 * same buffer and redirect back, and execute shows and clears it on the next render. Analysis,
 * export and print methods each run one service, the print ones replaying a query saved under an
 * exportKey.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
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
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIUrl;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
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
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;

/**
 * The page is registered under module TOrd in the management-report menu group and needs the
 * sell.report.process permission. Prototype scope makes Spring build a fresh instance on every
 * lookup, so request data held on the form is never shared between requests.
 */
@LastModified(name = "王小明", date = "2024-01-16")
@Webform(module = "TOrd", name = "订单进度查询", group = MenuGroupEnum.管理报表)
@Permission(value = "sell.report.process")
@Component
@Scope("prototype")
public class TSchOrdPlan extends CustomForm {

    /**
     * Builds the main query page in a fixed order. Dialogs and search blocks are declared first,
     * readAll then fills the row from the request, and the order number and class path are split
     * into service fields. Only after that is OrdPlanDetail called. A failed call returns early
     * with just the search form and the message, so no grid, toolbar or buffered msg is rendered
     * on that path.
     */
    @Override
    public IPage execute() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("订单进度查询");

        UIFooter footer = jspPage.getFooter();
        // The check-all control targets "checkboxName", the same name every row checkbox uses in
        // both the phone and desktop layouts, so one click selects every listed order line.
        footer.setCheckAllTargetId("checkboxName");

        // 按钮放置
        footer.addButton("结案", "javascript:updateFinish(2)");
        // The argument becomes the newStatus value posted to update_finish: 2 closes the selected
        // lines and 0 reopens them. update_finish only writes a success message for these two
        // values.
        footer.addButton("反结案", "javascript:updateFinish(0)");

        // 复制按钮放置
        if ("214009".equals(this.getCorpNo())) {
            // The copy button is added only for one corporation code. The copy dialog below is
            // emitted for everyone, but this button is the only way the page opens it.
            footer.addButton("复制", "javascript:copySaleOrder()");
        }

        // The buffer key "TSchOrdPlan" is the same one every action handler writes "msg" into
        // before redirecting, so their results survive the redirect. The try block closes the
        // buffer once the page is assembled.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdPlan")) {
            // Both script files are attached before any content, so the inline calls added next
            // and the javascript: links used by the footer buttons have their script available on
            // the page.
            jspPage.addScriptFile("js/ord/report/TSchOrdPlan-1.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            // These calls are emitted as inline page script. They are printed back to back without
            // a separator between statements other than their semicolons.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            // 结案跳转页面
            jspPage.appendContent(html -> {
                // This hidden close/reopen dialog posts to update_finish. Its tbNo, newStatus and
                // checkboxName inputs start empty, so the handler sees only what the page fills in
                // before submission.
                html.println("<div id=\"finishRemark\" style=\"display: none;\">");
                html.println("<form method=\"post\" action=\"TSchOrdPlan.update_finish\">");

                // update_finish splits this value on commas and each part on a backtick, so it
                // must look like "OD001`1,OD002`3" for the close to run.
                html.println("    <input type=\"hidden\" name=\"tbNo\" value=\"\"/>");

                // The default of 0 matches the reopen status. A submission that never sets it
                // therefore reopens rather than closes.
                html.println("    <input id=\"newStatus\" type=\"hidden\" name=\"newStatus\" value=\"0\"/>");
                html.println("    <input id=\"checkboxName\" type=\"hidden\" name=\"checkboxName\" value=\"\"/>");

                html.println("    <br/>");
                // The browser-side required attribute blocks an empty remark. update_finish
                // repeats the empty check on the server and redirects with a message if it fails.
                html.println("   <div>备注：<input id=\"finishRemark\" name=\"finishRemark\" placeholder=\"备注不允许为空\" required/></div>");

                html.println("<div style=\"margin: 0.5em;\">");
                html.println("    <button name=\"submit\">确认</button>");
                html.println("    <button type=\"button\" id=\"cancel\">取消</button>");
                html.println("</div>");

                html.println("</form>");
                html.println("</div>");
            });

            // 复制跳转页面
            jspPage.appendContent(html -> {
                // This hidden copy form posts to copySaleOrder. That handler splits tbNos and
                // manageNos on commas and reads the first backtick-separated part of checkName as
                // the source order number.
                html.println("<div id=\"copyOrder\" style=\"display: none;\">");
                html.println("<form id=\"copyForm\" method=\"post\" action=\"TSchOrdPlan.copySaleOrder\">");

                // The three hidden inputs are empty when rendered, so copySaleOrder only receives
                // what the page writes into them before the copyForm is submitted.
                html.println("    <input id=\"tbNos\" type=\"hidden\" name=\"tbNos\" value=\"\"/>");
                html.println("    <input id=\"manageNos\" type=\"hidden\" name=\"manageNos\" value=\"\"/>");
                html.println("    <input id=\"checkName\" type=\"hidden\" name=\"checkName\" value=\"\"/>");

                html.println("</form>");
                html.println("</div>");
            });

            jspPage.appendContent(html -> {
                // This price-change dialog has no form of its own. changeOriUP reads ordOriUP and
                // changeOriUPRemark, which exist as hidden inputs on the detail form created
                // further down.
                html.println("<div id='changeOriUP' style='display: none;'>");
                html.println("<div>");
                // The visible input is named OrdOriUP_, not ordOriUP. Only the hidden field on the
                // detail form has the parameter name changeOriUP reads.
                html.println("变更单价：<input id='OrdOriUP_' name='OrdOriUP_' />");
                html.println("</div>");

                html.println("<div>");
                html.println("变更备注：<input id='ChangeOriUPRemark' name='ChangeOriUPRemark'");
                html.println("placeholder='请输入变更备注' required />");
                html.println("</div>");

                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitOriUP()'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 查询表单
            DataRow current = new DataRow();
            // These defaults apply before readAll: order numbers matching "OD*", today as both
            // ends of the date range, only unfinished lines (Finish_ "0") and at most 500 records.
            // Values from the request or buffer replace them.
            current.setValue("TBNo_", "OD*");
            current.setValue("TBDate_From", new FastDate());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("Finish_", "0");
            current.setValue("MaxRecord_", 500);

            // 设置按钮图标
            String dateIcon = ImageConfig.DATE_ICON();
            // The icon paths travel in the same row as the search values. The non-strict form lets
            // the row carry keys that no block declares.
            String searchIcon = ImageConfig.SEARCH_ICON();
            current.setValue("date_Icon", dateIcon);
            current.setValue("search_Icon", searchIcon);

            // The form shares the page buffer, so a user's last search values come back when they
            // return from any of the action redirects.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);

            // On phones the optional blocks are hidden by default and a phone template is used.
            // Desktop lets the user choose which blocks to show and uses the "_pc" template.
            // Blocks without a display call stay always visible.
            int display;
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // The style object produces every block below, so all blocks on this form share one
            // look.
            var style = search.defaultStyle();

            // 查询框
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            // 订单编号
            search.addBlock(style.getString("订单单号", "TBNo_")).display(1);
            // 单号日期
            search.addBlock(style.getDateRange("单号起始", "TBDate_From", "TBDate_To")).display(0);
            // 客户订单
            search.addBlock(style.getString("客户订单", "CusPurNo_")).display(display);
            // 客户简称
            search.addBlock(style.getCodeName("客户简称", "CusCode_", DialogConfig.showCusDialog())).display(display);
            // 收货客户
            search.addBlock(style.getCodeName("收货客户", "RecCode_", DialogConfig.showCusDialog())).display(display);
            // 商品类别
            search.addBlock(style.getString("商品类别", "partClass").dialog(DialogConfig.showProductClassDialog()))
                    .display(display);
            //品名搜索
            search.addBlock(style.getString("品名搜索", "Desc_"));
            //规格搜索
            search.addBlock(style.getString("规格搜索", "Spec_"));
            // 结案否
            FormStringField finishString = style.getString("完成否", "Finish_");
            // The empty key means no filter. The codes 0, 1 and 2 are the same Finish_ values that
            // the result columns later render as unfinished, finished and closed.
            finishString.toMap("", "所有状态");
            finishString.toMap("0", "未完成");
            finishString.toMap("1", "已完成");
            finishString.toMap("2", "已结案");
            search.addBlock(finishString).display(display);
            // 出货进度
            FormStringField processString = style.getString("出货进度", "Process_");
            // Unlike Finish_, "all" here is coded as -1. ordPlanBC sends Process_ 3 directly,
            // which this map labels as shipment not yet complete.
            processString.toMap("-1", "所有状态");
            processString.toMap("0", "等待出货");
            processString.toMap("2", "全部出货");
            processString.toMap("3", "未完成出货");
            search.addBlock(processString).display(display);
            // 业务人员
            search.addBlock(style.getCodeName("业务人员", "SalesCode_", DialogConfig.showsalesmanDialog()))
                    .display(display);
            //库存大于0
            search.addBlock(style.getBoolean("库存大于0", "NotZero_")).display(display);
            //交期
            search.addBlock(style.getDateRange("交期起始", "OutDate_From", "OutDate_To")).display(display);
            //包含草稿状态
            search.addBlock(style.getBoolean("包含草稿状态", "Status0_")).display(display);
            //制单人员
            search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())).display(display);
            //出货仓别
            search.addBlock(style.getString("出货仓别", "CWCode_")
                    .dialog(DialogConfig.showPartStockDialog())).display(display);

            // Saved field configuration is loaded before readAll, so values read from the request
            // are applied on top of the configured layout.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "search");

            // 订单编号
            String tbNo = current.getString("TBNo_");
            // A typed number like "OD001-3" is split on "-" into TBNo_ "OD001" and It_ "3".
            // Without a hyphen only TBNo_ is set and It_ is not written. Parts after the second
            // are ignored, so "OD001-3-9" still gives line "3".
            if (!"".equals(tbNo)) {
                String[] arr = tbNo.split("-");

                current.setValue("TBNo_", arr[0]);
                if (arr.length > 1)
                    current.setValue("It_", arr[1]);
            }

            // 商品类别
            String[] partClass = jspPage.getValue(buff, "partClass").split("->");
            // The class path is read from the buffer and split on "->", so "A->B->C" fills
            // Class1_, Class2_ and Class3_. An empty value still splits into one empty string,
            // which sets Class1_ to "". Levels past the third are dropped.
            if (partClass.length > 0) {
                current.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                current.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                current.setValue("Class3_", partClass[2]);
            }

            // The change-delivery-date button appears only when draft orders are excluded from the
            // search, so it is never offered while drafts are in the result.
            if (!current.getBoolean("Status0_")) {
                footer.addButton("变更交期", "javascript:updateOutDate()");
            }

            // The whole search row goes to the service as its head. That includes helper keys such
            // as partClass and the icon paths alongside the split TBNo_, It_ and Class fields.
            ServiceSign svr = TradeServices.TAppTranDA.OrdPlanDetail.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The service output is shared by both layouts, the plugin total hook and the export
            // links. Its row order is the order shown on screen.
            DataSet dataOut = svr.dataOut();

            // Checked row boxes live inside this form, so submitting it posts every checked
            // "no`it" under checkboxName to updateOutDate. The two hidden fields carry the
            // price-change values that changeOriUP reads.
            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("detail");
            form1.setAction("TSchOrdPlan.updateOutDate");
            form1.addHidden("ordOriUP", "");
            form1.addHidden("changeOriUPRemark", "");

            // 载入插件
            List<TSchOrdPlan_executeImpl> pluginsList = PluginsFactory.getPluginsList(this,
                    TSchOrdPlan_executeImpl.class);

            // Phone layout uses VUI chunks. Each block below lays out one group of fields per
            // record and reads the current record of dataOut through its lambdas.
            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(form1);
                chunk.dataSet(dataOut);
                // 选择组件
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();

                // 品名规格
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // The checkbox value is built as "TBNo`It", for example "OD001`2", the same format
                // the desktop grid uses and that every action handler splits on a backtick.
                block3.slot0(chunkStyle.getCheckboxIt("checkboxName",
                        () -> String.format("%s`%s", dataOut.getString("TBNo_"), dataOut.getString("It_"))));
                block3.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));

                // 订单单号
                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(chunkStyle2.getCustomRowString("订单单号", "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));

                // 客户简称
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                // The customer name is HTML-escaped before it goes inside the link, so characters
                // like "<" in a name display as text. The code goes into the CusInfo URL as a
                // parameter.
                block21.slot0(chunkStyle2.getCustomString("客户简称", "CusName", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                            escapeHtml(dataOut.getString("CusName")));
                }));
                block21.slot1(chunkStyle.getString2("交期", "OutDate_"));
                block21.slot2(chunkStyle2.getCustomString("收货客户", "RecName", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("RecCode_"));
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                            escapeHtml(dataOut.getString("RecName")));
                }));

                // 数量
                VuiBlock3201 block31 = new VuiBlock3201(chunk);
                block31.slot0(chunkStyle2.getCustomString("订单数量", "Num_", () -> dataOut.getDouble("Num_", -2) + ""));
                // The shipped quantity links to searchOutDetail with the order number and line.
                // The link is drawn in gold whenever the record has an AGNum_ value, and plain
                // otherwise.
                block31.slot1(chunkStyle2.getCustomString("已出数量", "OutNum_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TSchOrdPlan.searchOutDetail");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    url.putParam("it", dataOut.getString("It_"));
                    String str;
                    if (dataOut.current().hasValue("AGNum_")) {
                        str = String.format("<a href=\"%s\" style=\"color: #FFD700;\">%s</a>", url.getUrl(),
                                dataOut.getDouble("OutNum_", -2));
                    } else {
                        str = String.format("<a href=\"%s\">%s</a>", url.getUrl(),
                                dataOut.getDouble("OutNum_", -2));
                    }
                    return str;
                }));
                block31.slot2(chunkStyle2.getCustomString("未完数量", "NotFNum", () -> dataOut.getDouble("NotFNum", -2) + ""));

                // 待出货量
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle2.getCustomString("待出货量", "OrdNum_", () -> dataOut.getDouble("OrdNum_", -2) + ""));
                block4.slot1(chunkStyle2.getCustomString("可用库存", "AvaiStock_", () -> dataOut.getDouble("AvaiStock_", -2) + ""));
                // Finish_ codes map to labels: 0 as red "unfinished", 1 "finished" and 2 "closed".
                // Any other value is shown as its raw text, unlike the desktop column, which
                // prints nothing for unknown codes.
                block4.slot2(chunkStyle2.getCustomString("结案否", "Finish_", () -> {
                    String str;
                    int val = dataOut.getInt("Finish_");
                    if (val == 0) {
                        str = "<font color=\"red\">未完成</font>";
                    } else if (val == 1) {
                        str = "已完成";
                    } else if (val == 2) {
                        str = "已结案";
                    } else {
                        str = dataOut.getString("Finish_");
                    }
                    return str;
                }));

                // 管理编号
                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                block5.slot0(chunkStyle.getString2("管理编号", "ManageNo_"));
                block5.slot1(chunkStyle2.getCustomString("英文名称", "EnDescSpec", () -> {
                    // The English name joins description and spec with a full-width comma only
                    // when a spec exists. "Bolt" and "M6" give "Bolt，M6", and "Bolt" with an empty
                    // spec gives "Bolt".
                    if (!Utils.isEmpty(dataOut.getString("EnSpec_"))) {
                        return dataOut.getString("EnDesc_")
                                + "，"
                                + dataOut.getString("EnSpec_");
                    } else {
                        return dataOut.getString("EnDesc_");
                    }
                }));
                // The unit price slot appears only for one corporation code, and only when the
                // ShowOutUP option is non-zero. Otherwise the block's ratio is set to 1, 2, 0 and
                // its third slot stays empty.
                if ("224005".equals(this.getCorpNo()) && ShowOutUP.val(this) != 0) {
                    block5.slot2(chunkStyle2.getCustomString("单价", "OriUP_", () -> dataOut.getDouble("OriUP_", -2) + ""));
                } else {
                    block5.ratio(1, 2, 0);
                }

                // Two corporation codes skip every block from here down. The desktop branch uses
                // the same two codes to skip the "more" expander column.
                if (!"164003".equals(this.getCorpNo()) && !"214015".equals(this.getCorpNo())) {
                    // 单据日期
                    VuiBlock3201 block6 = new VuiBlock3201(chunk);
                    block6.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                    block6.slot1(chunkStyle.getString2("件数", "Num1_"));
                    block6.slot2(chunkStyle2.getCustomString("业务人员", "SalesName_", () -> {
                        String userCode = dataOut.getString("SalesCode_");
                        // A sales code that is empty or ends in "0000" is shown as plain text. Any
                        // other code becomes a UserInfo link, so "S0001" links while "S0000" does
                        // not.
                        if (Utils.isEmpty(userCode) || userCode.endsWith("0000")) {
                            return dataOut.getString("SalesName_");
                        } else {
                            UrlRecord url = new UrlRecord();
                            url.setSite("UserInfo");
                            url.putParam("code", userCode);
                            url.setTarget("_blank");

                            return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                                    dataOut.getString("SalesName_"));
                        }
                    }));

                    // 库存数量、币别、汇率
                    VuiBlock3201 block7 = new VuiBlock3201(chunk);
                    block7.slot0(chunkStyle2.getCustomString("库存数量", "Stock_", () -> dataOut.getDouble("Stock_", -2) + ""));
                    block7.slot1(chunkStyle.getString2("币别", "Currency_"));
                    block7.slot2(chunkStyle2.getCustomString("汇率", "ExRate_", () -> dataOut.getDouble("ExRate_", -2) + ""));

                    VuiBlock3201 block8 = new VuiBlock3201(chunk);
                    // The customer purchase number and its line are joined with "-", so "PO9" and
                    // "2" give "PO9-2". Empty parts still produce the dash.
                    block8.slot0(chunkStyle2.getCustomString("客户订单", "CusPurNo_",
                            () -> String.format("%s-%s", dataOut.getString("CusPurNo_"), dataOut.getString("CusPurIt_"))));
                    block8.slot1(chunkStyle2.getCustomString("未完金额", "NotFAmount_", () -> dataOut.getDouble("NotFAmount_", -2) + ""));
                    block8.slot2(chunkStyle2.getCustomString("订单金额", "OriAmount_", () -> dataOut.getDouble("OriAmount_", -2) + ""));

                    // 结案备注
                    VuiBlock1101 block9 = new VuiBlock1101(chunk);
                    // The close remark gets a full-width row block, since it is free text that can
                    // be longer than the three-slot blocks allow.
                    block9.slot0(chunkStyle.getRowString2("结案备注", "FinishRemark_"));

                }
            } else {
                // 明细
                DataGrid grid = jspPage.createGrid(form1, dataOut);
                // 创建选择列
                AbstractField fdSelect = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
                // Every row checkbox shares the name checkboxName, so the browser posts all
                // checked values as one multi-valued parameter, which updateOutDate and
                // changeOriUP read with getParameterValues.
                fdSelect.createText((record, html) -> {
                    String ordNo = record.getString("TBNo_");
                    String ordIt = record.getString("It_");
                    // value中放入其订单编号例如“OD240230001`1”
                    html.print("<input type=\"checkbox\" name=\"checkboxName\" id=\"checkboxName\" value=\"%s`%s\"/>",
                            ordNo, ordIt);
                });

                // 序号
                new ItField(grid);

                // 订单单号
                TBLinkField col21 = new TBLinkField(grid, "订单单号", "TBNo_", "It_");

                // 客户简称
                CusField col4 = new CusField(grid, "客户简称", "CusCode_", "CusName");
                CusField col5 = new CusField(grid, "收货客户", "RecCode_", "RecName");

                // The picture column is added only when the corporation option enables part
                // images. A row with an empty URL prints nothing instead of an image tag.
                if (CorpConfig.showPartImage(this)) {
                    StringField col17 = new StringField(grid, "商品图片", "PDFImageUrl_", 5);
                    col17.createText((record, html) -> {
                        String url = record.getString("PDFImageUrl_");
                        if (!"".equals(url)) {
                            UIImage image = new UIImage();
                            image.setSrc(url).setWidth("100").setHeight("100");
                            image.output(html);
                        } else {
                            html.print("");
                        }
                    });
                }

                // 品名规格
                DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
                col3.setShortName("");
                //交期
                DateField col22 = new DateField(grid, "交期", "OutDate_");
                //英文名称
                StringField col27 = new StringField(grid, "英文名称", "EnDescSpec", 8);
                // The desktop English-name cell follows the same rule as the phone slot, adding
                // the comma and spec only when EnSpec_ is non-empty.
                col27.createText((record, html) -> {
                    if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                        html.print(record.getString("EnDesc_")
                                + "，"
                                + record.getString("EnSpec_"));
                    } else {
                        html.print(record.getString("EnDesc_"));
                    }
                });
                // 订单量
                DoubleField col6 = new DoubleField(grid, "订单<br>数量", "Num_", 3);
                col6.setShortName("订单数量");
                // 已出量
                DoubleField col7 = new DoubleField(grid, "已出<br>数量", "OutNum_", 3);
                col7.setShortName("已出数量");
                // The shipped quantity links to searchOutDetail for this order line. A present
                // AGNum_ value turns the link gold, matching the phone layout.
                col7.createText((record, html) -> {
                    UIUrl url = new UIUrl();
                    url.setSite("TSchOrdPlan.searchOutDetail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("it", record.getString("It_"));
                    if (record.hasValue("AGNum_")) {
                        html.print("<a href='%s' style=\"color: #FFD700;\">%s</a>", url.getHref(),
                                record.getDouble("OutNum_"));
                    } else {
                        html.print("<a href='%s'>%s</a>", url.getHref(), record.getDouble("OutNum_"));
                    }
                });
                // 未完数量
                DoubleField col26 = new DoubleField(grid, "未完<br>数量", "NotFNum", 3);
                col26.setShortName("未完数量");

                // 待出货量
                DoubleField col8 = new DoubleField(grid, "待出<br>货量", "OrdNum_", 3);
                col8.setShortName("待出货量");

                // 可用库存
                DoubleField col9 = new DoubleField(grid, "可用<br>库存", "AvaiStock_", 3);
                col9.setShortName("可用库存");

                // 欠交数量
                DoubleField col13 = new DoubleField(grid, "生产<br>欠交", "NotFMakeNum", 3);
                col13.setShortName("欠交数量");
                // Only a positive production shortfall is shown, in red, using the "0.####"
                // pattern, so 2.5 prints as "2.5" and 3.0 as "3". Zero or negative values all
                // print as "0".
                col13.createText((record, html) -> {
                    double notFMakeNum = record.getDouble("NotFMakeNum");
                    if (notFMakeNum > 0) {
                        html.print("<font style=\"color: red;\">%s</font>", Utils.formatFloat("0.####", notFMakeNum));
                    } else {
                        html.print("0");
                    }
                });

                // 单头备注
                if ("184021".equals(this.getCorpNo())) {
                    // An extra header-remark column is added for one corporation code only.
                    StringField col12 = new StringField(grid, "单头备注", "RemarkH", 6);
                }
                //单价
                if ("224005".equals(this.getCorpNo()) && ShowOutUP.val(this) != 0) {
                    // The unit price column follows the same condition as the phone slot: one
                    // corporation code with ShowOutUP non-zero.
                    new DoubleField(grid, "单价", "OriUP_");
                }

                //管理编号
                StringField col14 = new StringField(grid, "管理编号", "ManageNo_", 6);
                DoubleField col24 = new DoubleField(grid, "入库数", "ADNum_", 4);
                // A warehouse-receipt link to TFrmProProcess.detailAD is set only when ADNum_ is
                // above zero. It passes the order number, line and document type "OD". Rows with
                // zero receipts get no link target.
                col24.createUrl((record, url) -> {
                    if (record.getDouble("ADNum_") > 0) {
                        // 入库明细
                        url.setSite("TFrmProProcess.detailAD");
                        url.putParam("tbNo", record.getString("TBNo_"));
                        url.putParam("it", record.getString("It_"));
                        url.putParam("tb", "OD");
                        url.setTarget("_blank");
                    }
                });
                //生产状态
                StringField col25 = new StringField(grid, "生产状态", "MKFinish_", 4);
                col25.setAlign("center");
                col25.createText((record, html) -> {
                    // MKFinish_ codes render as red "unfinished" for 0, green "finished" for 1 and
                    // plain "closed" for 2. Any other code is printed as its number.
                    int mkFinish = record.getInt("MKFinish_");
                    switch (mkFinish) {
                        case 0:
                            html.print("<font style=\"color: red;\">%s</font>", "未完成");
                            break;
                        case 1:
                            html.print("<font style=\"color: #18de51;\">%s</font>", "已完成");
                            break;
                        case 2:
                            html.print("%s", "已结案");
                            break;
                        default:
                            html.print("%s", mkFinish);
                            break;
                    }
                });
                // 结案否
                StringField col11 = new StringField(grid, "结案否", "Finish_", 4);
                col11.setAlign("center");
                col11.createText((record, html) -> {
                    // Only the codes 0, 1 and 2 produce text in this column. Any other Finish_
                    // value leaves the cell empty.
                    int val = record.getInt("Finish_");
                    if (val == 0) {
                        html.print("<font color=\"red\">%s</font>", "未完成");
                    } else if (val == 1) {
                        html.print("%s", "已完成");
                    } else if (val == 2) {
                        html.print("%s", "已结案");
                    }
                });

                //181013专属
                if ("181013".equals(this.getCorpNo()) || "204012".equals(this.getCorpNo())) {
                    // 单据金额
                    new DoubleField(grid, "订单<br>金额", "OriAmount_");
                }

                // The order-amount and open-amount columns are placed in the main line for these
                // codes. The matching conditions further down put them in the expander for all
                // other codes, so each amount appears exactly once.
                if ("204012".equals(this.getCorpNo())) {
                    // 未完金额
                    new DoubleField(grid, "未完金额", "NotFAmount_");
                }

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, "单据备注", "Remark_", 2).setReadonly(true);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // The "more" expander column is created only when the corporation code is not one
                // of the two excluded codes. The fields added to grid.getExpender() below are the
                // ones it reveals.
                ExpendField expender = null;
                // 隐藏字段
                if (!"164003".equals(this.getCorpNo()) && !"214015".equals(this.getCorpNo())) {
                    expender = new ExpendField(grid, "更多", "_opera_", 3);
                    expender.setShortName("");
                }
                //181013专属
                if (!"181013".equals(this.getCorpNo()) && !"204012".equals(this.getCorpNo())) {
                    // These two amounts go into the expander only when they were not already
                    // placed in the main line above.
                    new DoubleField(grid.getExpender(), "订单金额", "OriAmount_");
                }

                if (!"204012".equals(this.getCorpNo())) {
                    new DoubleField(grid.getExpender(), "未完金额", "NotFAmount_");
                }
                //单据日期
                new DateField(grid.getExpender(), "单据日期", "TBDate_");

                StringField col15 = new StringField(grid.getExpender(), "客户订单", "CusPurNo_");
                // The customer purchase number and its line are printed as "PO9-2", the same
                // format as the phone block.
                col15.createText((record, html) -> {
                    String purNo = record.getString("CusPurNo_");
                    html.print("%s-%s", purNo, record.getString("CusPurIt_"));
                });

                new UserField(grid.getExpender(), "业务人员", "SalesCode_", "SalesName_");
                new DoubleField(grid.getExpender(), "库存数量", "Stock_");

                new StringField(grid.getExpender(), "币别", "Currency_");
                new DoubleField(grid.getExpender(), "汇率", "ExRate_");
                new StringField(grid.getExpender(), "件数", "Num1_");
                new StringField(grid.getExpender(), "结案备注", "FinishRemark_");
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3).setField("opera2");

                opera2.setValue("备注").setName("查看").setShortName("");
                // The view link runs displaySwitchID with "tr", the record number and "_1". Record
                // 3 yields tr3_1, so each link addresses its own record's element.
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                // 加入可定制属性
                List<AbstractField> items = new ArrayList<>();
                // Only these five columns are offered for per-user show or hide. The rest of the
                // grid always keeps its built-in layout.
                items.add(col5);
                items.add(col14);
                items.add(col24);
                items.add(col25);
                items.add(col27);

                // 进行定制化初始化
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Saved column choices are loaded under the key "TSchOrdPlan", the same owner that
                // setCustomGrid edits. The last argument is true only when the result has at least
                // one row.
                gcm.loadFromMongo("TSchOrdPlan", items, grid.dataSet().size() > 0);

                grid.setBeforeOutput(line -> {
                    // The remark line is hidden for every record whose Remark_ is empty, so only
                    // commented lines take a second row.
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });

                // 父插件扩展客户 grid 连接事件
                pluginsList.forEach(item -> {
                    // Plugins may adjust the grid, the remark line or the footer. The hook has an
                    // empty default, and it runs only in the desktop branch.
                    item.execute_customerGridLink(grid, line1, footer);
                });
            }

            // 提示
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("用于查询销售订单和客户的采购订单明细");
            section1.addLine("红色表示未结案");

            // 数据合计
            UISheetLine section2 = new UISheetLine(toolbar);
            // The totals section has only a caption of its own. Its figures come solely from
            // plugins, so with no plugins it stays empty.
            section2.setCaption("数据合计");
            if (!pluginsList.isEmpty()) {
                pluginsList.forEach(item -> {
                    item.execute_addTotal(section2, dataOut);
                });
            }

            // 菜单
            UISheetUrl section3 = new UISheetUrl(toolbar);
            // These links lead to this form's other pages: pending shipments, order amount
            // analysis and the operation log.
            UrlRecord url1 = section3.addUrl();
            url1.setName("待出货查询");
            url1.setSite("TSchOrdPlan.ordPlanBC");

            UrlRecord url2 = section3.addUrl();
            url2.setName("订单金额分析");
            url2.setSite("TSchOrdPlan.ordAmountAnalysis");

            UrlRecord url3 = section3.addUrl();
            url3.setName("查看操作日志");
            url3.setSite("TSchViewUserLogs");

            if (!this.getClient().isPhone()) {
                // Grid customisation is offered only on desktop, since the column settings loaded
                // through GridColumnsManager apply to the desktop grid alone.
                section3.addUrl().setName("表格自定义").setSite("TSchOrdPlan.setCustomGrid");
            }

            if (!pluginsList.isEmpty()) {
                pluginsList.forEach(item -> {
                    item.execute_addMenu(section3);
                });
            }

            // 导出菜单
            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            // Each export link carries the service id and exportKey of this query. The print
            // methods read the same two parameters and replay the query saved under that
            // exportKey.
            UrlRecord url = section4.addUrl();
            url.setName("导出到文件").setSite("TSchOrdPlan.exportDetail");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // The second link differs only in its target method. exportDetail_NoUP passes its own
            // export name to the queue and otherwise matches exportDetail.
            var url2f = section4.addUrl();
            url2f.setName("导出到文件(不含单价金额)").setSite("TSchOrdPlan.exportDetail_NoUP");
            url2f.putParam("service", svr.id());
            url2f.putParam("exportKey", svr.getExportKey());

            // Plugin export and print entries receive the service sign too, so they can build
            // links bound to the same query.
            if (!pluginsList.isEmpty()) {
                pluginsList.forEach(item -> {
                    item.execute_addExport(section4, svr);
                });
            }

            // 菜单
            UISheetUrl section5 = new UISheetUrl(toolbar);
            section5.setCaption("打印报表");

            // 父插件扩展打印菜单
            if (!pluginsList.isEmpty()) {
                pluginsList.forEach(item -> {
                    item.execute_addPrint(section5, svr);
                });
            }

            // A message left by an action handler is shown once and then cleared from the buffer,
            // so reloading the page does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg","");
            }
        }

        return jspPage;
    }

    public IPage exportDetail() throws WorkingException {
        // Queues a spreadsheet export. The head carries the "_Export_" flag, the form name
        // "TSchOrdPlan" and this method's own name.
        return new ExportExcelQueue(this).headIn("_Export_", true).export("TSchOrdPlan", "TSchOrdPlan.exportDetail");
    }

    public IPage exportDetail_NoUP() throws WorkingException {
        // The same queued export as exportDetail, but under the export name
        // "TSchOrdPlan.exportDetail_NoUP".
        return new ExportExcelQueue(this).headIn("_Export_", true).export("TSchOrdPlan", "TSchOrdPlan.exportDetail_NoUP");
    }

    /**
     * 订单排产分析
     *
     * @return
     */
    public IPage ODMakeAnalysis() {
        // Builds the order-versus-production analysis page. The form is filled from request and
        // buffer, a copy of its row gains split class fields, searchODMakeAnalysis runs, and the
        // result is shown in a grid with an export link.
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu(TSchOrdPlan.class.getSimpleName(), "订单进度查询");
        header.setPageTitle("订单排产分析");

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("查询订单数量与排产数量不一致以及采购计划中需求数量与采购数量不一致的明细");
        // This page has its own buffer key, so its search values never overwrite those of the main
        // query page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TSchOrdPlan.ODMakeAnalysis")) {

            // 查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchOrdPlan.ODMakeAnalysis");
            search.buffer(buff);
            search.dataRow(new DataRow());
            search.strict(false);

            // Optional blocks start hidden with the phone template. Desktop switches to
            // user-chosen display and the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_ODMakeAnalysis_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_ODMakeAnalysis_search_pc");
            }

            var formStyle = search.defaultStyle();

            // 查询框
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_").autofocus(true)));
            // 单据日期范围
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            // The date range defaults to today before readAll. The pattern check expects the
            // yyyy-MM-dd form and both dates are required.
            search.dataRow().setValue("TBDate_From", new FastDate())
                    .setValue("TBDate_To", new FastDate());
            // 管理编号
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
            // 商品类别
            search.addBlock(formStyle.getString("商品类别", "partClass")
                    .placeholder("请点击选择大类")
                    .dialog(DialogConfig.showProductClassDialog())
                    .readonly(true));
            // The class field is read-only and defaults to one class, so it can only be changed
            // through the class dialog.
            search.dataRow().setValue("partClass", "成品类");
            // 商品来源
            LinkedHashMap<String, String> partSourceMap = new LinkedHashMap<>();
            // The source filter offers an empty "all" entry and then one entry per enum constant
            // keyed by its ordinal. The first constant gets key "0", and LinkedHashMap keeps that
            // declaration order in the list.
            partSourceMap.put("", "所有");
            for (PartinfoEntity.PartSourceEnum item : PartinfoEntity.PartSourceEnum.values()) {
                partSourceMap.put(item.ordinal() + "", item.name());
            }
            search.addBlock(formStyle.getString("商品来源", "PartSource_")
                    .toMap(partSourceMap))
                    .display(display);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The service head is a copy of the form row, so the Class fields added next never end
            // up in the form's own row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());

            // 商品类别
            String[] partClass = jspPage.getValue(buff, "partClass").split("->");
            // The same "->" split as the main page: "A->B" fills Class1_ and Class2_, and an empty
            // value sets Class1_ to "".
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            ServiceSign svr = TradeServices.TAppTranOD.searchODMakeAnalysis.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 序号
            ItField it = new ItField(grid);
            // 客户简称
            CusField col1 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            // 订单单号
            TBLinkField col2 = new TBLinkField(grid, "订单号", "TBNo_");
            // 管理编号
            StringField col3 = new StringField(grid, "管理编号", "ManageNo_", 5);
            // 品名规格
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            col4.setShortName("");
            // 库存
            DoubleField col5 = new DoubleField(grid, "库存", "Stock_");
            // 订单数量
            DoubleField col6 = new DoubleField(grid, "订单数量", "Num_");
            // 生产数量
            DoubleField col7 = new DoubleField(grid, "生产数量", "MakeNum_");

            // Phones get a four-line card per record. On desktop the grid keeps its default
            // one-row-per-record layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            // 菜单
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link passes this query's service id and exportKey, which
            // exportODMakeAnalysis hands to the export queue.
            UrlRecord url = section2.addUrl();
            url.setSite("TSchOrdPlan.exportODMakeAnalysis").setName("导出到文件");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // 提示框
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage exportODMakeAnalysis() throws WorkingException {
        // Queues a spreadsheet export under the analysis page's name, without the "_Export_" head
        // flag that the main exports set.
        return new ExportExcelQueue(this).export("TSchOrdPlan.ODMakeAnalysis",
                "TSchOrdPlan.exportODMakeAnalysis");
    }

    public IPage setCustomGrid() {
        // The column-setup page is bound to owner "TSchOrdPlan", the key execute passes to
        // loadFromMongo, so choices saved here change the main grid.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("TSchOrdPlan", "订单进度查询");
        page.setOwnerPage("TSchOrdPlan");
        page.setAction("TSchOrdPlan.setCustomGrid");
        page.call();

        return page;
    }

    /**
     * 订单交期变更页面
     */
    public IPage updateOutDate() {
        // Works in two steps. The first post comes from the detail form with checked lines and no
        // opera; it caches them as tbNosLength, tbNo{i} and it{i}, then shows a date form. A later
        // request with a non-empty opera reads the cache and saves.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchOrdPlan", "订单进度查询");
        header.setPageTitle("订单交期变更");

        // 临时缓存
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchOrdPlan.updateOutDate");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdPlan")) {
            // The checked lines come only from the detail form's checkboxes. The later save
            // request may carry none, which is why they are cached.
            String[] tbNos = this.getRequest().getParameterValues("checkboxName");
            String submit = this.getRequest().getParameter("opera");

            // With neither checked lines nor opera, the cache is cleared and the user is sent back
            // to the main page with a prompt.
            if (tbNos == null && submit == null) {
                buff1.clear();
                buff2.setValue("msg", "您未选择任何需要变更交期的订单明细，请选中后再进行订单交期变更！");
                return new RedirectPage(this, "TSchOrdPlan");
            }

            if (tbNos != null) {
                // Each "no`it" value is split on the backtick, so "OD001`2" stores tbNo0 "OD001"
                // and it0 "2". The count lets the save step rebuild the list.
                buff1.setValue("tbNosLength", tbNos.length); // 缓存临时订单条数
                // 缓存临时订单信息
                for (int i = 0; i < tbNos.length; i++) {
                    String[] arr = tbNos[i].split("`");
                    buff1.setValue("tbNo" + i, arr[0]);
                    buff1.setValue("it" + i, arr[1]);
                }
            }

            // 修改表单
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TSchOrdPlan.updateOutDate");
            search.setId("form1");

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));

            // The new delivery date field is required, autofocused and checked against the
            // yyyy-MM-dd pattern.
            DateField fdOutDate = new DateField(search, "变更交期", "OutDate_");
            fdOutDate.setPlaceholder("yyyy-MM-dd");
            fdOutDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdOutDate.setRequired(true);
            fdOutDate.setAutofocus(true);

            // The default date is three days after today. readAll runs after it, so a posted date
            // replaces the default.
            search.current().setValue(fdOutDate.getField(), new Datetime().inc(Datetime.DateType.Day, 3).getDate());
            search.readAll();

            // 提示
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine("统一更新交期");

            // Without an opera value the page only shows the date form, and the cached lines stay
            // for the save request.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // A missing date stops before any cached line is read, keeping the cache for another
            // try.
            if (fdOutDate.getDate() == null || "".equals(fdOutDate.getString())) {
                jspPage.setMessage("交期不允许为空");
                return jspPage;
            }

            DataSet dataIn = new DataSet();
            // One input record is rebuilt per cached line, each with the same chosen OutDate_. Two
            // cached lines give two records sharing one date.
            for (int i = 0; i < Integer.parseInt(jspPage.getValue(buff1, "tbNosLength")); i++) {
                dataIn.append();
                dataIn.setValue("TBNo_", buff1.getString("tbNo" + i));
                dataIn.setValue("It_", buff1.getString("it" + i));
                dataIn.setValue("OutDate_", fdOutDate.getDate());
            }

            // All lines go to update_outdate in one call. On failure the page stays open with the
            // message and the cache is kept.
            ServiceSign svr = TradeServices.TAppTranOD.update_outdate.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // On success the message goes into the main page buffer, the cache is cleared and the
            // user returns to the main query.
            buff2.setValue("msg", "交期变更成功！");
            buff1.clear();
            return new RedirectPage(this, "TSchOrdPlan");
        }
    }

    /**
     * 变更单价
     */
    public IPage changeOriUP() {
        // Changes the unit price of the checked lines in one service call. The price and remark go
        // in the head, each line becomes a record, and the outcome is written to "msg" before
        // redirecting to the main page.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TSchOrdPlan")) {
            // 获取参数
            var items = this.getRequest().getParameterValues("checkboxName");
            // 判空
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要变更单价的订单记录！");
                return new RedirectPage(this, "TSchOrdPlan");
            }

            // A blank or non-numeric price becomes 0 instead of failing, so "abc" is sent as price
            // 0.
            double oriUP = Utils.strToDoubleDef(this.getRequest().getParameter("ordOriUP"), 0);

            var remark = this.getRequest().getParameter("changeOriUPRemark");

            var dataIn = new DataSet();
            dataIn.head().setValue("OriUP_", oriUP)
                    .setValue("Remark_", remark);

            for (var item : items) {
                // Each checkbox value "OD001`2" becomes a record with TBNo_ "OD001" and It_ "2".
                var arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }

            var svr = TradeServices.TAppTranOD.changeOrdOriUP.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "变更单价执行完成！");
            }
            // Both success and failure end with a redirect. The message decides what the user sees
            // on the main page.
            return new RedirectPage(this, "TSchOrdPlan");
        }
    }

    /**
     * 结案
     */
    public IPage update_finish() {
        // 选中明细
        String chk = this.getRequest().getParameter("checkboxName");
        // 新的状态
        String newStatus = this.getRequest().getParameter("newStatus");
        // 结案备注
        String finishRemark = this.getRequest().getParameter("finishRemark");

        // checkboxName only has to be present and non-empty. The lines actually closed or reopened
        // come from the comma-separated tbNo parameter.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdPlan")) {
            if (chk == null || "".equals(chk)) {
                buff.setValue("msg", "您未选中需结案的订单明细，请选中后再结案！");
                return new RedirectPage(this, "TSchOrdPlan?pageno=1");
            }

            // An empty remark redirects with a prompt before any line is parsed or the service is
            // called.
            if ("".equals(finishRemark)) {
                buff.setValue("msg", "您没有输入结案备注，请输入后再结案！");
                return new RedirectPage(this, "TSchOrdPlan?pageno=1");
            }

            // 订单号，订单行号
            String[] tbNos = this.getRequest().getParameter("tbNo").split(",");
            // TBNo_和It_存入数据集
            DataSet dataIn = new DataSet();
            if (tbNos != null && tbNos.length > 0) {
                for (String tbNo : tbNos) {
                    String[] arr = tbNo.split("`");
                    // Any entry without a backtick, such as "OD001", aborts the whole batch with a
                    // message naming it, so no line is changed.
                    if (arr.length < 2) {
                        buff.setValue("msg", String.format("%s 订单编号传值有误，请确认后再结案", tbNo));
                        return new RedirectPage(this, "TSchOrdPlan?pageno=1");
                    }

                    // Every record gets the same new status in "Value" and the same close remark,
                    // so one submission sets all selected lines alike.
                    dataIn.append()
                            .setValue("TBNo_", arr[0])
                            .setValue("It_", arr[1])
                            .setValue("Value", newStatus)
                            .setValue("FinishRemark_", finishRemark);
                }
            }

            // On failure the service message is shown. On success the message depends on
            // newStatus: "2" reports the close and "0" the reopen. Any other status leaves msg
            // unchanged.
            ServiceSign svr = TradeServices.TAppTranOD.update_finish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TSchOrdPlan?pageno=1");
            } else if ("2".equals(newStatus)) {
                buff.setValue("msg", "单项结案，执行完成！");
            }

            if ("0".equals(newStatus)) {
                buff.setValue("msg", "单项反结案，执行完成！");
            }
        }

        return new RedirectPage(this, "TSchOrdPlan");
    }

    /**
     * 销售待出货报表
     *
     * @return
     */
    public IPage ordPlanBC() {
        // Lists open orders belonging to the current user. The user's own code, Finish_ 0 and
        // Process_ 3 are forced into the head after the form is read, so the form cannot widen the
        // list.
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TSchOrdPlan", "订单进度查询");
        header.setPageTitle("待出货销售订单");

        var toolbar = jspPage.getToolBar(this);
        // 提示
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("提示：此处只显示归自己负责订单清单。");

        // This page uses the main page's buffer key, so date values read here are stored in the
        // same buffer as the main query.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TSchOrdPlan")) {

            // 查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchOrdPlan.ordPlanBC");
            search.buffer(buff);
            search.dataRow(new DataRow());
            search.strict(false);

            search.templateId(this.getClass().getSimpleName() + "_" + "ordPlanBC_search");
            var formStyle = search.defaultStyle();
            // 查询框
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd").required(true));
            // The range defaults to the first day of the current month through today.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate());

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // headIn is the form row itself, not a copy, so the fixed filters written next also
            // land in the form's row.
            DataRow headIn = search.dataRow();

            headIn.setValue("AppUser_", this.getUserCode());
            headIn.setValue("Finish_", 0);
            // Process_ 3 is the code the main search labels as shipment not yet complete.
            headIn.setValue("Process_", 3);

            ServiceSign svr = TradeServices.TAppTranDA.OrdPlanDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            //序号
            ItField it = new ItField(grid);
            // 客户简称
            CusField col1 = new CusField(grid, "客户简称 ", "CusCode_", "CusName");
            // 订单单号
            TBLinkField col2 = new TBLinkField(grid, "订单单号 ", "TBNo_", "It_");
            // 品名规格
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            // 交期
            DateField col4 = new DateField(grid, "交期 ", "OutDate_");
            // 订单量
            DoubleField col5 = new DoubleField(grid, "订单量 ", "Num_");
            // 已出量
            DoubleField col6 = new DoubleField(grid, "已出量 ", "OutNum_");
            // 欠货量
            DoubleField col7 = new DoubleField(grid, "欠货量 ", "oweNum");
            col7.createText((record, html) -> {
                // The owed amount is computed here rather than taken from the service: Num_ 10
                // with OutNum_ 4 prints "6.0", the usual Java text form of a double.
                double oweNum = record.getDouble("Num_") - record.getDouble("OutNum_");
                html.print(String.valueOf(oweNum));
            });
            // 单位
            StringField col8 = new StringField(grid, "单位 ", "Unit_", 2);
            col8.setAlign("center");

            // Phones get a five-line card per record. Desktop keeps the default grid row.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2, col8).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
        }

        return jspPage;
    }

    /**
     * 订单金额分析
     *
     * @return
     */
    public IPage ordAmountAnalysis() {
        // Shows order amounts per order with totals. The form defaults to "OD*" orders from the
        // start of the month to today, the row goes to OrdAmountAnalysis as-is, and the four
        // amount columns are summed into the toolbar.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchOrdPlan", "订单进度查询");
        header.setPageTitle("订单金额分析");

        UIToolbar toolbar = jspPage.getToolBar(this);
        // 提示
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("订单金额分析");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdPlan")) {
            // Only clearNearHidden is emitted here, without the trCheck call the main page adds.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
            });

            // 查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchOrdPlan" + ".ordAmountAnalysis");
            search.buffer(buff);
            search.dataRow(new DataRow());
            search.strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_ordAmountAnalysis_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_ordAmountAnalysis_search_pc");
            }

            var formStyle = search.defaultStyle();

            // 查询框
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString("订货单号", "TBNo_")));
            // The order-number box doubles as the search button field and defaults to "OD*", like
            // the main page.
            search.dataRow().setValue("TBNo_", "OD*");
            // 单据日期范围
            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate());
            // 订货客户
            search.addBlock(formStyle.getCodeName("订货客户", "CusCode_", DialogConfig.showCusDialog())
                    .placeholder("请点击获取客户"))
                    .display(display);
            // 业务人员
            search.addBlock(formStyle.getCodeName("业务人员", "SalesCode_", DialogConfig.showsalesmanDialog())
                    .placeholder("请点击获取业务人员"))
                    .display(display);
            // 发货仓别
            search.addBlock(formStyle.getString("发货仓别", "WHCode_")
                    .dialog(DialogConfig.showPartStockDialog())
                    .placeholder("点击选择获取仓别"))
                    .display(display);

            // 载入查询信息
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // Unlike the other pages, the form row goes straight to the service, with no class
            // splitting and no order-number split.
            ServiceSign svr = TradeServices.TAppTranOD.OrdAmountAnalysis.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 序号
            ItField it = new ItField(grid);
            // 订单单号
            TBLinkField col1 = new TBLinkField(grid, "订货单号", "TBNo_");
            col1.setShortName("");
            // 订单日期
            DateField col2 = new DateField(grid, "订单日期", "TBDate_");
            // 客户简称
            CusField col3 = new CusField(grid, "客户简称", "CusCode_", "CusName");
            // 业务人员
            UserField col4 = new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
            // 仓库编号
            StringField col45 = new StringField(grid, "发货仓别", "WHCode_", 4);
            // 订单金额
            DoubleField col5 = new DoubleField(grid, "订单金额", "OriAmount_", 3);
            // 已出货金额
            DoubleField col6 = new DoubleField(grid, "已出货金额", "OutAmount_", 4);
            // 未出货金额
            DoubleField col7 = new DoubleField(grid, "未出货金额", "NotFinishAmount_", 4);
            // 结案金额
            DoubleField col8 = new DoubleField(grid, "结案金额", "FinishAmount_", 4);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4, col45).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            }

            // 汇总
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // SumRecord adds each listed field over all result rows, and run must finish before
            // the getDouble calls. Two rows with OriAmount_ 100 and 50 give 150.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OriAmount_", "OutAmount_", "FinishAmount_", "NotFinishAmount_").run();
            // 订单金额
            new StrongItem(section2).setName("订单金额").setValue(sum.getDouble("OriAmount_"));
            // 已出货金额
            new StrongItem(section2).setName("已出货金额").setValue(sum.getDouble("OutAmount_"));
            // 未出货金额
            new StrongItem(section2).setName("未出货金额").setValue(sum.getDouble("NotFinishAmount_"));
            // 结案金额
            new StrongItem(section2).setName("结案金额").setValue(sum.getDouble("FinishAmount_"));
        }
        return jspPage;
    }

    /**
     * 导出订单进度明细
     *
     * @return
     */
    public IPage exportOrdPlanDetail() throws WorkingException {
        // Queues a spreadsheet export that reuses the "TSchOrdPlan" form but passes a different
        // form's method name as the export target.
        return new ExportExcelQueue(this).headIn("_Export_", true).export("TSchOrdPlan", "TFrm164003Export.ordPlanDetail");
    }

    /**
     * 导出订单明细
     *
     * @return
     */
    public IPage export184007Detail() throws WorkingException {
        // Queues a spreadsheet export without the "_Export_" head flag, under its own export name.
        return new ExportExcelQueue(this).export("TSchOrdPlan", "TSchOrdPlan.export184007Detail");
    }

    /**
     * 打印订单明细
     *
     * @return
     * @throws DocumentException
     * @throws IOException
     * @throws ServiceExecuteException
     */
    public IPage printOrdDetail() throws DocumentException, IOException, ServiceExecuteException {
        // Prints the order detail report for a saved query. service and exportKey come from a link
        // built on the main page, and the query JSON saved under that exportKey is replayed as the
        // service input.
        String service = this.getRequest().getParameter("service");
        String exportKey = this.getRequest().getParameter("exportKey");

        DataSet dataIn = new DataSet();
        // 从缓存中取出查询条件
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            // The input is cleared before the saved JSON is loaded, so only the stored query
            // reaches the service.
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
        }
        // The report needs a customer. Without CusCode_ in the saved head the user is sent back
        // with a prompt and no service is called.
        if (!dataIn.head().hasValue("CusCode_")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdPlan")) {
                buff.setValue("msg", "请先选择客户查询后再打印！");
                return new RedirectPage(this, "TSchOrdPlan");
            }
        }

        // 直接复用缓存中的传参dataIn
        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isOk()) {
            DataSet dataOut = svr.dataOut();
            // The printing user's name is written into the output head for the report.
            dataOut.head().setValue("PrintUser_", UserList.getName(getUserCode()));

            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The customer's short name is looked up in a batch entity cache using the code from
            // the call's input head and stored as CusName_.
            dataOut.head().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, svr.dataIn().head().getString("CusCode_")));
            TranOrdDetailReport export = new TranOrdDetailReport(this.getResponse());

            export.export(dataOut);
        } else {
            // On failure a PDF holding only the service message is written instead of the report.
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
        // Returns null because the PDF has already been written to the response.
        return null;
    }

    /**
     * 打印PDF
     *
     * @throws IOException
     * @throws DocumentException
     */
    public void printPdf() throws IOException, DocumentException {
        // Prints the order plan report for a saved query. The saved JSON is replayed through the
        // named service and the result is written as a PDF. On failure a message-only PDF is
        // written instead.
        String service = this.getRequest().getParameter("service");
        String exportKey = this.getRequest().getParameter("exportKey");

        ReportOptions app = new ReportOptions(this);
        DataSet dataIn = new DataSet();

        // The input is cleared and then loaded with the query JSON saved under the exportKey from
        // the link.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
        }

        // The date range is read from the saved input before the call and copied into the output
        // head as DateFrom and DateTo for the report.
        String dateFrom = dataIn.head().getString("TBDate_From");
        String dateTo = dataIn.head().getString("TBDate_To");
        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isOk()) {
            TranOrdPlanReport export = new TranOrdPlanReport(this.getResponse());
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("DateFrom", dateFrom);
            dataOut.head().setValue("DateTo", dateTo);
            // The corporation name comes from the report options and is written into the output
            // head.
            dataOut.head().setValue("CorpName_", app.getCorpName());
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * A variant of printPdf that runs the service through LocalService and renders with the
     * CASABAWA report. An empty result redirects instead of printing an empty report.
     */
    public Object printPdf_CASABAWA() throws IOException, DocumentException {
        String service = this.getRequest().getParameter("service");
        String exportKey = this.getRequest().getParameter("exportKey");

        ReportOptions app = new ReportOptions(this);
        LocalService svr = new LocalService(this, service);
        // The saved query JSON is loaded straight into the local service's input before exec runs.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            svr.dataIn().clear();
            svr.dataIn().setJson(buff.getString("data"));
        }

        String dateFrom = svr.dataIn().head().getString("TBDate_From");
        String dateTo = svr.dataIn().head().getString("TBDate_To");
        if (svr.exec()) {
            TranOrdPlanReport_CASABAWA export = new TranOrdPlanReport_CASABAWA(this.getResponse());
            DataSet dataOut = svr.dataOut();
            // With no output records the user goes back to the main page with a msg value, and no
            // PDF is written.
            if (dataOut.records().size() == 0) {
                return new RedirectPage(this, "TSchOrdPlan").put("msg", "无数据可打印");
            }
            dataOut.head().setValue("DateFrom", dateFrom);
            dataOut.head().setValue("DateTo", dateTo);
            dataOut.head().setValue("CorpName_", app.getCorpName());
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * 查询出货明细
     *
     * @return
     */
    public IPage searchOutDetail() {
        // Lists the shipping documents of one order line. tbNo and it come from the
        // shipped-quantity links on the main page and are passed to getDetailOut as OrdNo_ and
        // OrdIt_.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchOrdPlan", "订单进度查询");
        header.setPageTitle("明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        // 提示
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询订单出货明细");
        // The help line shows the order line as "OD001-2", the same number-line form the main
        // search accepts in its order-number box.
        section1.addLine(
                "订单号：" + this.getRequest().getParameter("tbNo") + "-" + this.getRequest().getParameter("it"));

        ServiceSign svr = ManufactureServices.TAppODToTB.getDetailOut.callLocal(this,
                DataRow.of("OrdNo_", this.getRequest().getParameter("tbNo"), "OrdIt_",
                        this.getRequest().getParameter("it")));

        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        // 明细
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        //序号
        ItField it = new ItField(grid);
        // 销售单号
        TBLinkField col1 = new TBLinkField(grid, "销售单号 ", "TBNo_", "It_");
        // 日期
        DateField col3 = new DateField(grid, "日期", "TBDate_");
        // 品名规格
        DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
        col4.setShortName("");
        // 数量
        DoubleField col5 = new DoubleField(grid, "数量 ", "Num_");
        // 管理编号
        StringField col6 = new StringField(grid, "管理编号 ", "ManageNo_", 6);
        // 备注
        StringField col7 = new StringField(grid, "备注 ", "Remark_", 8);

        // Phones get a four-line card per record. Desktop keeps the default grid row.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col4);
            grid.addLine().addItem(col1, col3).setTable(true);
            grid.addLine().addItem(col6, col5).setTable(true);
            grid.addLine().addItem(col7);
        }
        return jspPage;
    }

    /**
     * 复制销售订单
     *
     * @return
     */
    public IPage copySaleOrder() {
        // tbNos is a comma list of "no`it" pairs, such as "OD001`1,OD001`2". Each pair becomes a
        // record sent to the copy service.
        String[] tbNos = this.getRequest().getParameter("tbNos").split(",");// 订单单号
        // manageNos is a comma list with one management number per selected line. It is checked
        // below for being a single value.
        String[] manageNos = this.getRequest().getParameter("manageNos").split(",");// 管理编号
        String chk = this.getRequest().getParameter("checkName");// 拿到所有订单单号
        // The source order number is the text of checkName before its first backtick, so
        // "OD001`1,OD002`3" gives "OD001". It is sent as TBNoH_.
        String[] split = chk.split("`");// 拿出第一个编号

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdPlan")) {
            // 为空或者未勾选
            if (Utils.isEmpty(chk)) {
                buff.setValue("msg", "您未选中订单明细，请选中后再复制！");
                return new RedirectPage(this, "TSchOrdPlan?pageno=1");
            }

            // 管理编号数组去重 在进行长度判断
            Set<String> set = new HashSet<>(Arrays.asList(manageNos));
            // 多个不同的管理编号
            if (set.size() > 1) {
                // Duplicates collapse in the set. ["M1","M1"] passes and ["M1","M2"] is rejected,
                // so all selected lines must share one management number.
                buff.setValue("msg", "请您选择相同的管理编号！");
                return new RedirectPage(this, "TSchOrdPlan?pageno=1");
            }

            // 传入空的管理编号
            if (manageNos.length == 0 || Utils.isEmpty(manageNos[0])) {
                // The shared management number must not be empty, so lines without one cannot be
                // copied.
                buff.setValue("msg", "管理编号不能为空！");
                return new RedirectPage(this, "TSchOrdPlan?pageno=1");
            }

            // 调用服务，返回消息
            DataSet dataIn = new DataSet();
            if (tbNos != null && tbNos.length > 0) {
                for (String tbNo : tbNos) {
                    String[] arr = tbNo.split("`");
                    dataIn.append()
                            .setValue("TBNo_", arr[0])
                            .setValue("It_", arr[1]);
                }
            }

            // The source order number goes in the head while the selected lines are the records,
            // so the service gets both in one call.
            dataIn.head().setValue("TBNoH_", split[0]);

            // 调用服务
            ServiceSign svr = TradeServices.TAppTranOD.copySaleOrder.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TSchOrdPlan?pageno=1");
            }

            // On success the new order number is read from the output head. The message links it
            // to TFrmTranOD.modify so the user can open the copy.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            buff.setValue("msg", String.format("复制成功，生成新的单号： <a href='TFrmTranOD.modify?tbNo=%s'>%s</a>", tbNo, tbNo));
        }
        return new RedirectPage(this, "TSchOrdPlan");
    }

    /**
     * 保存备注
     *
     * @return
     */
    public IPage saveRemark() throws IOException {
        // Saves row remarks sent as a JSON data set and answers with a ResultMessage written
        // straight to the response, so it returns null instead of a page.
        ResultMessage rm = new ResultMessage();
        final String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchOrdPlan")) {
            // A data set with no records is answered as saved without calling the service.
            if (dataSet.eof()) {
                rm.setMessage("保存成功！");
                this.getResponse().getWriter().print(rm);
                return null;
            }

            ServiceSign svr = TradeServices.TAppTranOD.saveRemark.callLocal(this, dataSet);
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                DataRow headOut = svr.dataOut().head();

                // A non-empty "error" in the output head means a partial save. The reply lists
                // both the "success" and "error" texts, separated by an HTML line break.
                if (headOut.getString("error").length() > 0) {
                    rm.setMessage(String.format("保存成功：%s </br>保存失败：%s", headOut.getString("success"),
                            headOut.getString("error")));
                } else {
                    rm.setMessage("保存成功！");
                }
            }

            this.getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Plugin contract for the main page: execute gets every implementation from PluginsFactory and
     * calls each at fixed points. addTotal fills the totals section, addMenu the link section, and
     * addExport and addPrint add entries bound to the query's service sign. customerGridLink has
     * an empty default and runs only for the desktop grid.
     */
    public interface TSchOrdPlan_executeImpl extends PluginsImpl {
        /**
         * Adds entries to the link section after the built-in links and before the export section.
         */
        void execute_addMenu(UISheetUrl sheet);

        /**
         * Adds export entries. The sign gives the id and export key of the query just run.
         */
        void execute_addExport(UISheetUrl section2, ServiceSign svr);

        /**
         * Receives the same output data the page shows, so the totals match the visible rows.
         */
        void execute_addTotal(UISheetLine section2, DataSet dataOut);

        /**
         * Adds print entries to the print section, which holds nothing else.
         */
        void execute_addPrint(UISheetUrl section2, ServiceSign svr);

        // 客户 grid 连接事件
        default void execute_customerGridLink(DataGrid grid, AbstractGridLine line1, UIFooter footer) {

        }
    }

    /**
     * Escapes the five HTML special characters, ampersand first so the entities added later are
     * not escaped again. "a<b" gives "a&lt;b", and null is returned as null.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Hands the requested function code to the base form's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
