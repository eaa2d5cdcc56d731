/*
 * Purchase-request approval web form: execute searches request lines through Search_ApprovalDA and
 * renders them in a grid inside form2, whose checkboxes post the chosen lines to updateStatus,
 * changeSupCode, mergeDetail or print. Each checkbox value joins bill number, part code, line
 * number and supplier code with "=", and every handler splits it back by position before building
 * a DataSet for a TAppTranDA service. Handlers that redirect leave their result text under "msg"
 * in the per-user "TFrmApprovalDA" memory buffer, which execute shows once and then clears. detail
 * edits one line's purchase quantity and links on to searchDemandDetail, which lists and totals
 * the demand behind a part.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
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
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.trade.forms.export.TranReportDA31_A4;

/**
 * Access needs the make.purchase.manage permission, and the prototype scope makes the container
 * hand out a fresh form instance on each lookup, so request state kept in this object is not
 * shared.
 */
@Webform(module = "TPur", name = "请购审核", group = MenuGroupEnum.日常操作)
@Permission("make.purchase.manage")
@LastModified(name = "李明", date = "2024-03-26")
@Component
@Scope("prototype")
public class TFrmApprovalDA extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("请购审核");

        UIFooter footer = jspPage.getFooter();

        // Plugins are gathered before the grid exists so that, once the default page size of 500
        // is set, each one can override it through execute_attachPageSize.
        var pluginsList = PluginsFactory.getPluginsList(this, TFrmApprovalDA_executeImpl.class);

        // This buffer key is the same one the redirecting handlers write "msg" into; it is closed
        // at the end of the try, after the message has been read and cleared.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmApprovalDA")) {
            // The three calls below run on page load and rely on this script file, so it must stay
            // registered before them.
            jspPage.addScriptFile("js/pur/TFrmApprovalDA-1.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // Hidden supplier-change panel: the search icon opens the supplier dialog aimed at the
            // newSupCode and newSupName inputs, and the confirm button submits form2 to
            // changeSupCode with opera "update", so the hidden newSupCode in form2 carries the
            // choice.
            jspPage.appendContent(html -> {
                html.println("<div id='updateSup' style='display: none;'>");
                html.println("<div style=\"margin-top:2em\">");
                html.println("供应商名称：<input id='newSupName' name='newSupName' readonly='readonly'/>");
                html.println("<span>");
                html.println(
                        "<a href=\"javascript:showSupDialog('newSupCode,newSupName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println(
                        "<button onclick=\"submitForm('form2','update','TFrmApprovalDA.changeSupCode')\">确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // The search form posts back to this same page and is tied to the user buffer, so its
            // conditions are read from the request and the buffer rather than only from defaults.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmApprovalDA") //
                    .buffer(buff) //
                    .dataRow(new DataRow()) //
                    .strict(false);
            // 条件栏位的显示方式，手机端默认隐藏
            var display = ViewDisplay.默认隐藏.ordinal();
            // 手机端模板
            search.templateId(getClass().getSimpleName() + "_execute_search");

            // Phones keep the optional blocks hidden by default and use the mobile template;
            // desktops switch the blocks to selectable display and use the "_pc" template.
            if (!isPhone()) {
                // 选择显示
                display = ViewDisplay.选择显示.ordinal();
                // 电脑端模板
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }

            // 设置放大镜查询选项
            var formStyle = search.defaultStyle();
            search.addBlock(formStyle //
                    .getSearchTextButton() //
                    .field("SearchText_") //
                    .maxRecord("MaxRecord_"));
            // The record cap defaults to 500, the same number the grid uses as its page size
            // further down.
            search.dataRow().setValue("MaxRecord_", 500);
            // 供应商名称
            search.addBlock(formStyle //
                    .getCodeName("供应商名称", "SupCode_", new String[]{DialogConfig.showSupDialog()}) //
                    .placeholder("请点击获取供应商") //
            ).display(display);
            // 日期范围
            search.addBlock(formStyle//
                            .getDateRange("日期范围", "TBDate_From", "TBDate_To")//
                            .placeholder("yyyy-MM-dd")//
                            .patten("\\d{4}-\\d{2}-\\d{2}")//
                            .required(true)//
            );
            // Both ends of the required date range default to today, so a first visit lists only
            // today's lines until the user widens the range.
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.dataRow().setValue("TBDate_To", new FastDate());
            // 采购单号
            search.addBlock(formStyle //
                    .getString("采购单号", "TBNo_"));
            // 制单人员
            boolean showAllCus = ShowAllCus.isOn(this);
            // The creator condition is offered only when the ShowAllCus option is on for this
            // user.
            if (showAllCus) {
                search.addBlock(formStyle //
                        .getCodeName("制单人员", "AppUser_", new String[]{DialogConfig.showUserDialog()}) //
                        .placeholder("请点击获取制单人员") //
                ).display(display);
            }
            // 管理编号
            search.addBlock(formStyle //
                    .getString("管理编号", "ManageNo_"));
            // 商品类别
            search.addBlock(formStyle //
                    .getString("商品类别", "PartClass_") //
                    .dialog(new String[]{DialogConfig.showProductClassDialog()}) //
                    .placeholder("请点击选择大类") //
                    .readonly(true)//
            );
            // 审核状态
            search.addBlock(formStyle //
                    .getString("审核状态", "Approval_") //
                    .toMap("false", "未审核") //
                    .toMap("true", "已审核") //
            );
            // Defaulting Approval_ to "false" opens the list on unapproved lines; the footer later
            // reads this same value to decide which approval toggle button to show.
            search.dataRow().setValue("Approval_", "false");
            // 加入排序条件
            search.addBlock(formStyle //
                    .getString("排序", "Sort") //
                    .toMap("", "默认") //
                    .toMap("1", "管理编号")//
                    .toMap("2", "供应商")//
                    .toMap("3", "品名规格")//
                    .toMap("4", "商品编号")//
                    .toMap("5", "平衡量")//
            ).display(display);
            // Saved configuration is loaded before readAll, so submitted values are applied on top
            // of it; readAll reports whether the "submit" button was pressed, which is used only
            // to decide whether an empty result earns a message.
            search.loadConfig(this);
            boolean button = search.readAll(getRequest(), "submit");

            // A copy is sent to the service so the class split and the TB_ bill type added below
            // never leak back into the search form's own row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // 商品类别按 -> 拆分为大、中、小类
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);
            headIn.setValue("TB_", TBType.DA.name());
            // On failure the page returns right away with the service message, skipping the grid,
            // footer buttons and toolbar entirely.
            ServiceSign svr = TradeServices.TAppTranDA.Search_ApprovalDA.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // An empty result shows a message only after an explicit search, so the first visit
            // with default conditions stays quiet.
            if (dataOut.eof()) {
                if (button)
                    jspPage.setMessage("没有找到符合条件的数据，请重新查询！");
            } else {
                // Every submitForm('form2', ...) call on the page targets this form; updateStatus
                // is its default action, and the other handlers are reached by passing their name
                // as the third argument.
                UIForm aform = new UIForm(jspPage.getContent());
                aform.setId("form2");
                aform.setAction("TFrmApprovalDA.updateStatus");
                aform.addHidden("tbNo", jspPage.getValue(buff, "tbNo"));
                aform.addHidden("newSupCode", "");

                // 插件调整大小
                DataGrid grid = jspPage.createGrid(aform, dataOut);
                // 500 rows per page by default; any plugin attached above can replace this.
                grid.getPages().setPageSize(500);
                pluginsList.forEach(item -> item.execute_attachPageSize(grid));

                // 选择
                AbstractField fdSelect = new StringField(grid, "选择", "select", 2).setAlign("center")
                        .setShortName("");
                // Example value "DA01=P9=3=S5": handlers read args[0] as bill number, args[1] as
                // part code, args[2] as line number and args[3] as supplier code, so the order
                // here must match theirs.
                fdSelect.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"items\" value=\"%s=%s=%s=%s\"/>", //
                            escapeHtml(record.getString("TBNo_")), //
                            escapeHtml(record.getString("PartCode_")), //
                            escapeHtml(record.getString("It_")), //
                            escapeHtml(record.getString("SupCode_")) //
                    );
                });
                AbstractField it = new ItField(grid);
                // 采购单号
                TBLinkField tbNoField = new TBLinkField(grid, "采购单号", "TBNo_");
                // 单序
                AbstractField lineNoField = new StringField(grid, "单序", "It_", 3).setAlign("center");
                // 管理编号
                StringField manageNoField = new StringField(grid, "管理编号", "ManageNo_", 6);
                // 订单数量
                DoubleField odNumField = null;
                // The order-count column exists only for this corp code; the phone layout adds it
                // under the same check, so the field is never null where it is used.
                if ("214007".equals(getCorpNo())) {
                    odNumField = new DoubleField(grid, "订单数", "ODNum");
                }
                // 供应商
                AbstractField supField = new SupField(grid, "供应商", "SupCode_", "ShortName_");
                // 交期
                AbstractField receiveDateField = new DateField(grid, "交期", "ReceiveDate_");
                // 料品编号
                AbstractField partCodeField = new StringField(grid, "料品编号", "PartCode_", 4);
                // 品名规格
                AbstractField descSpecField = new DescSpecField(grid, "品名规格", "PartCode_");
                descSpecField.setShortName("");
                StringField finishDescField = null;
                // For this corp code a finished-product column links the finished part's name to
                // PartInfo in a new tab; the spec is coloured and appended only when non-empty.
                if ("194005".equals(getCorpNo())) {
                    finishDescField = new StringField(grid, "成品品名规格", "DescSpec", 12);
                    finishDescField.createText((record, html) -> {
                        final UrlRecord url = new UrlRecord();
                        url.setSite("PartInfo");
                        url.putParam("code", record.getString("finishCode"));
                        url.setTarget("_blank");
                        String desc = escapeHtml(record.getString("finishDesc"));
                        String spec = escapeHtml(record.getString("finishSpec"));
                        if (!"".equals(spec))
                            spec = String.format("<font style=\"color: #203346;\">%s</font>", spec);
                        url.setName(desc);
                        html.println("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(),
                                url.getTarget(), url.getName(), spec);
                    });
                }
                // 需求数
                DoubleField needNumField = null;
                if ("214007".equals(getCorpNo())) {
                    needNumField = new DoubleField(grid, "需求数", "NeedNum_");
                }
                // 当前库存
                AbstractField stockField = new DoubleField(grid, "当前库存", "Stock_", 4);
                // 平衡量
                AbstractField balanceNumField = new DoubleField(grid, "平衡量", "BalanceNum", 4);
                // The balance figure links to the part's MRP page, keyed by PartCode_.
                balanceNumField.createUrl((record, url) -> {
                    url.setSite("PartInfoMRP");
                    url.putParam("code", record.getString("PartCode_"));
                });
                // 采购数量
                AbstractField purNumField = new DoubleField(grid, "采购数量", "Num_", 4);
                // 用量
                AbstractField useNumField = null;
                // 订单数量
                AbstractField makeNumField = null;
                // Usage and order quantity columns exist only for these two corp codes and stay
                // null otherwise; the phone layout repeats the same condition before adding them.
                if ("222019".equals(getCorpNo()) || "194005".equals(getCorpNo())) {
                    useNumField = new StringField(grid, "材料用量", "UseNum", 3);
                    makeNumField = new StringField(grid, "订单数量", "MakeNum", 3);
                }
                // 单价
                AbstractField priceField = null;
                // 金额
                AbstractField amountField = null;
                // 是否显示单价
                ReportOptions report = new ReportOptions(this);
                // Price and amount columns are created unless the user's unit-price control is
                // upHide; the phone layout repeats this test so it never adds the null fields.
                if (report.getShowInUP() != TUserUPControl.upHide) {
                    priceField = new DoubleField(grid, "单价", "OriUP_", 3);
                    amountField = new DoubleField(grid, "金额", "OriAmount_", 3);
                }
                // 审核状态
                BooleanField approvalField = new BooleanField(grid, "审核状态", "Approval_", 4);
                approvalField.setBooleanText("已审核", "未审核");
                // 审核信息
                AbstractField approvalNameField = new StringField(grid, "审核人员", "ApprovalName_", 6).setAlign("center")
                        .createText((ds, html) -> {
                            // Approval time and approver are stacked on two lines only when both
                            // are present; otherwise the cell is left empty.
                            if (ds.hasValue("ApprovalTime_") && ds.hasValue("ApprovalName_")) {
                                html.println(String.join("<br>", //
                                        ds.getString("ApprovalTime_"),
                                        ds.getString("ApprovalName_")));
                            }
                        });

                // 备注
                StringField remarkField = new StringField(grid, "备注", "Remark_", 10);
                // The operation link opens detail for the single line identified by tbNo and it.
                AbstractField opera = new OperaField(grid).setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmApprovalDA.detail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("it", record.getString("It_"));
                });

                // 第二行备注
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, "备注", "MKRemark", 10);
                // 合并单元格
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // 字段设置手机合并
                if (getClient().isPhone()) {
                    // On phones the fields are stacked into extra lines of two; the first line,
                    // holding checkbox, index, description and operation link, is the only one not
                    // set as a table.
                    grid.addLine().addItem( //
                            fdSelect, it, // 选择、序号
                            descSpecField, // 品名规格
                            opera // 操作
                    );

                    grid.addLine().addItem(//
                            tbNoField, // 采购单号
                            lineNoField //单序
                    ).setTable(true);

                    grid.addLine().addItem(//
                            supField, // 供应商
                            manageNoField // 管理编号
                    ).setTable(true);

                    grid.addLine().addItem( //
                            stockField, // 当前库存
                            receiveDateField // 交期
                    ).setTable(true);

                    grid.addLine().addItem( //
                            balanceNumField, //平衡量
                            approvalNameField // 审核人员
                    ).setTable(true);

                    if (report.getShowInUP() != TUserUPControl.upHide) {
                        grid.addLine().addItem( //
                                priceField, // 单价
                                amountField // 金额
                        ).setTable(true);
                    }

                    grid.addLine().addItem(//
                            purNumField, // 采购数量
                            approvalField//审核状态
                    ).setTable(true);

                    if ("214007".equals(getCorpNo())) {
                        grid.addLine().addItem( //
                                odNumField, // 订单数
                                needNumField // 需求数
                        ).setTable(true);
                    }
                    if ("222019".equals(getCorpNo()) || "194005".equals(getCorpNo())) {
                        grid.addLine().addItem( //
                                useNumField, // 材料用量
                                makeNumField // 订单数量
                        ).setTable(true);
                    }
                    if ("194005".equals(getCorpNo())) {
                        grid.addLine().addItem(//
                                finishDescField // 成品品名规格
                        ).setTable(true);
                    }
                } else {
                    // 备注为空时隐藏第二行
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("MKRemark"))));

                    // On desktop the remark row is hidden when MKRemark is empty, and the column
                    // manager loads the layout stored under "TFrmApprovalDA", the same key the
                    // custom grid page uses, given these three fields.
                    var items = new ArrayList<AbstractField>();
                    items.add(partCodeField); // 料品编号
                    items.add(approvalNameField); // 审核人员
                    items.add(remarkField);// 备注
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmApprovalDA", items, true);
                }

                // The check-all control toggles the checkboxes named "items" rendered in the
                // select column.
                footer.setCheckAllTargetId("items");
                // The toggle follows the search filter: when approved lines are listed it submits
                // opera "0" to unapprove, otherwise opera "1" to approve, and updateStatus treats
                // only "1" as approval.
                if (search.dataRow().getBoolean("Approval_"))
                    footer.addButton("设为未审核", "javascript:submitForm('form2','0')");
                else
                    footer.addButton("设为已审核", "javascript:submitForm('form2','1')");
                footer.addButton("变更供应商", "javascript:updateSup()");
                // Passing opera "0" makes mergeDetail store MergeTBNotMergeNum as false; the
                // toolbar entry below passes "true" for the merge-bills-only variant.
                footer.addButton("合并采购", "javascript:submitForm('form2','0','TFrmApprovalDA.mergeDetail')");
            }
            // 底部工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmApprovalDA");
            // The export link carries the search service's id and export key, tying the Excel
            // export to the query just run.
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            UrlRecord url = section.addUrl();
            url.setName("导出到Excel").setSite("TFrmApprovalDA.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setSite("javascript:submitForm('form2','true','TFrmApprovalDA.mergeDetail')")
                    .setName("合并采购（合单不合数）");

            // 使用插件配置工具条件
            Plugins.attachMenu(this, section1, "execute");
            // Grid customization is offered only on desktop, the only layout that uses the saved
            // column settings.
            if (!getClient().isPhone()) {
                section1.addUrl().setName("表格自定义").setSite("TFrmApprovalDA.setExecuteCustomGrid");
            }
            // Messages left by the redirecting handlers are shown once and then blanked in the
            // buffer, so a reload does not repeat them.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 设置表格自定义功能
     *
     * @return IPage
     */
    public IPage setExecuteCustomGrid() {
        // The owner page key "TFrmApprovalDA" matches the key the list passes to the column
        // manager, so settings saved here change that grid; the action posts back to this same
        // method.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmApprovalDA", "请购审核");
        page.setOwnerPage("TFrmApprovalDA");
        page.setAction("TFrmApprovalDA.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * 导出
     *
     * @return IPage
     * @throws WorkingException 异常
     */
    public IPage export() throws WorkingException {
        // Hands the export to the Excel queue under this form's key and export action name.
        return new ExportExcelQueue(this).export("TFrmApprovalDA", "TFrmApprovalDA.export");
    }

    /**
     * Approves or unapproves the checked lines according to opera, then rebuilds the list through
     * execute instead of redirecting.
     */
    public IPage updateStatus() throws WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        String[] tbNos = getRequest().getParameterValues("items");
        String newStatus = getRequest().getParameter("opera");

        // With no selection nothing is sent to the service and the list is rebuilt as is.
        if (tbNos == null || tbNos.length == 0) {
            jspPage.setMessage("请您先选择至少一条单据再执行此操作！");
            return execute();
        }

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("NewStatus_", newStatus);

        for (String tbNo : tbNos) {
            // Only the first three parts of each value are used; the supplier code in the fourth
            // is ignored here.
            String[] arr = tbNo.split("=");
            dataIn.append().setValue("TBNo_", arr[0]).setValue("PartCode_", arr[1])
                    .setValue("It_", arr[2]);
        }

        // A failed approval call raises WorkingException rather than leaving a buffered message as
        // the other handlers do.
        ServiceSign svr = TradeServices.TAppTranDA.ApprovalDA.callLocal(this, dataIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());

        if ("1".equals(newStatus)) {
            jspPage.setMessage("审核单据成功");
        } else {
            jspPage.setMessage("取消审核单据成功！");
        }
        return execute();
    }

    /**
     * Shows one request line's stock figures and lets its purchase quantity be saved while the
     * line is still unapproved.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmApprovalDA", "请购审核");
        header.setPageTitle("内容");

        String tbNo;
        String it;
        // A separate buffer key "TFrmApprovalDA.detail" supplies tbNo and it, the values the
        // list's operation link passes in.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmApprovalDA.detail")) {
            tbNo = jspPage.getValue(buff, "tbNo");
            it = jspPage.getValue(buff, "it");
        }

        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setId("search");
        search.setAction("TFrmApprovalDA.detail");
        // Reuses the list search service, narrowed to a single bill number and line number.
        ServiceSign svr = TradeServices.TAppTranDA.Search_ApprovalDA.callLocal(this,
                DataRow.of("TBNo_", tbNo, "It_", it));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        // An empty result means no line matched; the escaped line number is echoed in the message.
        if (dataOut.size() == 0) {
            jspPage.setMessage(String.format("没能找到it=%s的单身数据", escapeHtml(it)));
            return jspPage;
        }

        // The save button is offered only while the line is unapproved; without it the form cannot
        // be submitted from this page.
        if (!dataOut.getBoolean("Approval_")) {
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));
        }

        // All fields below bind to the first returned row.
        search.setRecord(dataOut.current());
        new StringField(search, "单据编号", "TBNo_").setReadonly(true);
        new StringField(search, "单据序号", "It_").setReadonly(true);
        new StringField(search, "供应商名称", "ShortName_").setReadonly(true);
        new StringField(search, "品名规格", "").createText((record, html) -> {
            html.print(escapeHtml(record.getString("Desc_")));
            if (!"".equals(record.getString("Spec_")))
                html.print(",%s", escapeHtml(record.getString("Spec_")));
        }).setReadonly(true);
        new DoubleField(search, "最小安全库存", "WarnNum_").setReadonly(true);
        new DoubleField(search, "待出货量", "OrdNum_").setReadonly(true);
        new DoubleField(search, "待领料量", "PlanNum_").setReadonly(true);
        new DoubleField(search, "当前库存", "Stock_").setReadonly(true);

        new DoubleField(search, "待进货量", "PurNum_").setReadonly(true);
        new DoubleField(search, "待生产量", "SumMakeNum_").setReadonly(true);
        new StringField(search, "单位包装量", "BoxNum_").setReadonly(true);
        new StringField(search, "最大安全库存", "MaxStock_").setReadonly(true);
        var balanceNumField = new DoubleField(search, "平衡量", "BalanceNum").setReadonly(true);
        // The balance caption becomes a link to the part's MRP page.
        balanceNumField.setName(String.format("<a href='PartInfoMRP?code=%s'>%s</a>",
                dataOut.getString("PartCode_"),
                balanceNumField.getName()));
        // Purchase quantity is the only field not marked read-only, so it is the only value the
        // user can change here.
        new DoubleField(search, "采购数量", "Num_", 3);
        // A non-null readAll result is treated as a submitted save, and the whole current row goes
        // to updatePurNum.
        if (search.readAll() != null) {
            DataRow headIn = search.current();
            ServiceSign updateSvr = TradeServices.TAppTranDA.updatePurNum.callLocal(this, headIn);
            if (updateSvr.isFail()) {
                jspPage.setMessage(updateSvr.message());
            } else {
                // A successful save with a negative quantity, say -1, is treated as deleting the
                // line: a success message goes to the list buffer and the user is sent back to the
                // list.
                if (headIn.getDouble("Num_") < 0) {
                    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                            "TFrmApprovalDA")) {
                        buff.setValue("msg", String.format("单据 %s-%s 删除成功！", escapeHtml(tbNo), escapeHtml(it)));
                        return new RedirectPage(this, "TFrmApprovalDA");
                    }
                }
                jspPage.setMessage("保存成功！");
            }
        }

        // 底部工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmApprovalDA.detail");
        UISheetUrl section = new UISheetUrl(toolbar);
        // Passes this line's part code to the demand detail page.
        section.addUrl().setName("查询需求明细").setSite("TFrmApprovalDA.searchDemandDetail?partCode=" + dataOut.getString("PartCode_"));
        return jspPage;
    }

    /**
     * Prints the checked lines as an A4 purchase report, but only when they all belong to one
     * supplier.
     */
    public IPage print() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmApprovalDA")) {
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要打印的记录！");
                return new RedirectPage(this, "TFrmApprovalDA");
            }
            DataSet dataIn = new DataSet();
            String oldSupCode = "";
            for (String item : items) {
                String[] args = item.split("=");
                String supCode = args[3];
                // oldSupCode starts empty, so the first item is never rejected; for suppliers S1,
                // S1, S2 the third item causes the redirect with an error.
                if (!Utils.isEmpty(oldSupCode) && !oldSupCode.equals(supCode)) {
                    buff.setValue("msg", "请勾选相同供应商明细进行打印");
                    return new RedirectPage(this, "TFrmApprovalDA");
                }
                dataIn.append();
                dataIn.setValue("TBNo_", args[0]);
                dataIn.setValue("It_", args[2]);
                oldSupCode = supCode;
            }

            ServiceSign svr = TradeServices.TAppTranDA.getPrintData.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmApprovalDA");
            }
            // The report is written straight into the HTTP response, so the method returns null
            // instead of a page.
            TranReportDA31_A4 export = new TranReportDA31_A4(getResponse());
            export.export(svr.dataOut());
            return null;
        }
    }

    /**
     * Moves the checked lines to the supplier picked in the hidden panel, whose dialog fills the
     * newSupCode field posted with form2.
     */
    public IPage changeSupCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmApprovalDA")) {
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要变更供应商的记录！");
                return new RedirectPage(this, "TFrmApprovalDA");
            }
            String newSupCode = getRequest().getParameter("newSupCode");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("NewSupCode_", newSupCode);
            for (String item : items) {
                String[] args = item.split("=");
                dataIn.append();
                dataIn.setValue("TBNo_", args[0]);
                dataIn.setValue("It_", args[2]);
            }
            // Success or failure, the outcome goes into "msg" and the user lands back on the list,
            // which shows it once.
            ServiceSign svr = TradeServices.TAppTranDA.updateSup.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "变更供应商完成！");
            }
            return new RedirectPage(this, "TFrmApprovalDA");
        }
    }

    /**
     * Merges the checked lines into purchase bills; opera "true" stores MergeTBNotMergeNum as
     * true, any other value as false.
     */
    public IPage mergeDetail() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmApprovalDA")) {
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要合并的采购记录！");
                return new RedirectPage(this, "TFrmApprovalDA");
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("MergeTBNotMergeNum", "true"
                    .equals(getRequest().getParameter("opera")));
            for (String item : items) {
                String[] args = item.split("=");
                dataIn.append();
                dataIn.setValue("TBNo_", args[0]);
                dataIn.setValue("It_", args[2]);
            }

            ServiceSign svr = TradeServices.TAppTranDA.mergeDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                StringBuilder msg = new StringBuilder("合并明细成功，合并后单号：");
                DataSet dataOut = svr.dataOut();
                // Each bill number the service returns becomes a link to its modify page inside
                // the success message.
                for (DataRow rs : dataOut) {
                    String tbNo = rs.getString("TBNo_");
                    msg.append(String.format("<a href='TFrmTranDA.modify?tbNo=%s'>%s</a> ", tbNo, tbNo));
                }
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "TFrmApprovalDA");
        }
    }

    /**
     * Lists the demand records behind one part and totals their need and request quantities in the
     * toolbar.
     */
    public IPage searchDemandDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmApprovalDA", "请购审核");
        header.addLeftMenu("TFrmApprovalDA.detail", "内容");
        header.setPageTitle("查询需求明细");

        String partCode;
        // partCode comes through the buffer keyed "TFrmApprovalDA.searchDemandDetail", matching
        // the parameter detail puts on its link.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmApprovalDA.searchDemandDetail")) {
            // 传递的参数
            partCode = jspPage.getValue(buff, "partCode");
            jspPage.addScriptCode(html -> html.print("trPosition();"));

            ServiceSign svr = TradeServices.TAppODToBOMDA.DownloadMakelistB.callLocal(this,
                    DataRow.of("PartCode_", partCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 序号
            AbstractField it = new ItField(grid);
            // 订单号
            AbstractField ordNoField = new StringField(grid, "订单单号", "OrdNo_", 6);
            // 品名描述
            AbstractField descSpecField = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            // 需求量
            AbstractField needNumField = new StringField(grid, "本次需求量", "NeedNum_");
            // 请购数量
            AbstractField reqNumField = new StringField(grid, "请购数量", "ReqNum_", 4);
            // The request quantity is printed as its raw double and linked to the part's MRP page.
            reqNumField.createText((record, html) -> html.print("" + record.getDouble("ReqNum_")))
                    .createUrl((record, url) -> {
                        url.setSite("PartInfoMRP");
                        url.putParam("code", record.getString("PartCode_"));
                    });
            // 消呆数量
            AbstractField dullAddField = new DoubleField(grid, "消呆数量", "DullAdd_", 4);
            // 备用数量
            AbstractField dullDelField = new DoubleField(grid, "备用数量", "DullDel_", 4);
            // 已领数量
            AbstractField takeNumField = new DoubleField(grid, "已领数量", "TakeNum_", 4);
            // 当时库存
            AbstractField curStockField = new DoubleField(grid, "当时库存", "CurStock_", 4);
            // 库存上限
            AbstractField maxStockField = new DoubleField(grid, "库存上限", "MaxStock_", 4);
            // 呆滞库存
            AbstractField dullStockField = new DoubleField(grid, "呆滞库存", "DullStock_", 4);
            // 审核状态
            BooleanField approvalField = new BooleanField(grid, "审核状态", "WaitNum_", 4);
            approvalField.setBooleanText("已审核", "未审核");

            // 字段设置手机合并
            if (getClient().isPhone()) {
                // Phone layout: index and description first, then the remaining columns in pairs
                // of two.
                grid.addLine().addItem( //
                        it, // 序号
                        descSpecField//品名规格
                );

                grid.addLine().addItem( //
                        ordNoField, //订单单号
                        needNumField//本次需求量
                ).setTable(true);

                grid.addLine().addItem( //
                        reqNumField, //请购数量
                        dullAddField//消呆数量
                ).setTable(true);
                grid.addLine().addItem( //
                        dullDelField, //备用数量
                        takeNumField//已领数量
                ).setTable(true);
                grid.addLine().addItem( //
                        curStockField, //当时库存
                        maxStockField//库存上限
                ).setTable(true);
                grid.addLine().addItem( //
                        dullStockField, //呆滞库存
                        approvalField//审核状态
                ).setTable(true);
            }

            // 底部工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmApprovalDA.searchDemandDetail");

            // Sums NeedNum_ and ReqNum_ over the rows fetched after rewinding; two rows with need
            // 2 and 3 give 5.
            double totalNeedNum = 0;
            double totalReqNum = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalNeedNum += dataOut.getDouble("NeedNum_");
                totalReqNum += dataOut.getDouble("ReqNum_");
            }
            UISheetLine section = new UISheetLine(toolbar);
            section.setCaption("数据汇总");
            UIComponent line = new UIComponent(section);
            new StrongItem(line).setName("明细需求汇总").setValue(totalNeedNum).setId("totalNeedNum");
            UIComponent line2 = new UIComponent(section);
            new StrongItem(line2).setName("明细请购汇总").setValue(totalReqNum).setId("totalReqNum");
        }

        return jspPage;
    }

    /**
     * Null becomes an empty string; the ampersand is replaced first so the entities added
     * afterwards are not escaped again, e.g. "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id is routed to the default dispatch of the base form.
        return super.callDefault(funcId);
    }

    /**
     * 请购审核列表插件，用于调整表格的分页大小
     *
     * @implSpec 适用界面 TFrmApprovalDA
     */
    public interface TFrmApprovalDA_executeImpl extends PluginsImpl {
        /**
         * Receives the list grid after its default page size of 500 is set and may change it.
         */
        void execute_attachPageSize(DataGrid grid);
    }
}
