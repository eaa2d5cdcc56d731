/*
 * Serves the cashier shift-handover pages: a searchable list of duty records with column totals
 * and a draft summary, a form to open a new duty, an edit page that closes or confirms a duty, a
 * PDF export and a bulk void of drafts. Every page action calls a TradeServices.TAppCashDuty
 * service (or TAppTranBE for voiding) and turns a failed ServiceSign into a page message or a
 * WorkingException. The actions share one per-user MemoryBuffer keyed "TFrmCashDuty". Actions that
 * redirect store a "msg" value there, and the next list or modify render shows it once and then
 * clears it. getDrafts gates both the new-duty form and parts of the list toolbar.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.print.InvoiceTemplate;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TRetail", group = MenuGroupEnum.选购菜单, name = "收银值班管理")
@Permission("sell.stock.return")
@Component
@Scope("prototype")
public class TFrmCashDuty extends CustomForm {

    /**
     * Builds the list page: reads search conditions, runs the duty search, lays out the grid, sums
     * seven amount columns into a totals sheet, then shows either a draft summary or a print
     * entry, and finally any pending buffered message.
     */
    @Override
    public IPage execute() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle("收银值班管理");
        jspPage.getFooter().addButton("增加", "TFrmCashDuty.append");

        // The buffer stays open for the whole render so the search form can remember its
        // conditions and the pending "msg" can be read and cleared at the end.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCashDuty")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 搜索条件处理
            VuiForm search = new VuiForm(jspPage.getContent());
            // Both ends of the date range default to today, so a first visit lists only today's
            // duties until the user widens the range.
            DataRow dataIn = new DataRow();
            dataIn.setValue("TBDate_From", new FastDate())
                    .setValue("TBDate_To", new FastDate());
            search.action("TFrmCashDuty").buffer(buff).dataRow(dataIn)
                    .strict(false);

            // The duty-user and handover-user search fields start hidden on phones; on PC they use
            // the selectable display mode and a separate PC template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                // PC端默认显示值班人员、接班人员查询栏
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 创建查询区域
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("值班单号", "TBNo_").autofocus(true)
            ));
            // 值班日期范围
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")
            );

            // 值班人员
            search.addBlock(formStyle.getCodeName("值班人员", "AppUser_",
                    new String[]{DialogConfig.showUserDialog()})).display(display);
            // 接班人员
            search.addBlock(formStyle.getCodeName("接班人员", "UpdateUser_",
                    new String[]{DialogConfig.showUserDialog()})).display(display);

            // 单据状态
            search.addBlock(StatusField.get("Status_"));
            search.loadConfig(this);
            // readAll applies the submitted values over the defaults, using "submit" as the submit
            // marker, so the row passed to the search service reflects the user's input.
            search.readAll(this.getRequest(), "submit");

            // 查询数据
            ServiceSign svr = TradeServices.TAppCashDuty.search.callLocal(this, search.dataRow());
            // A failed search aborts the whole page with the service message rather than showing
            // an empty grid.
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField itField = new ItField(grid);
            // 值班单号
            AbstractField colTBNo = new TBNoField(grid, "值班单号", "TBNo_", "Status_")
                    .setShortName("");
            // Each duty number links to the modify action with its number passed as the tbNo
            // parameter.
            colTBNo.createUrl((record, url) -> {
                url.setSite("TFrmCashDuty.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            // 值班人员
            UserField colAppUser = new UserField(grid, "值班人员", "AppUser_", "AppName_");
            // 建档时间
            StringField colAppDate = new StringField(grid, "建档时间", "AppDate_", 8);

            // 期初余额
            DoubleField colInitAmount = new DoubleField(grid, "期初余额", "InitAmount_", 4);
            // 本次营业
            DoubleField colOriAmount = new DoubleField(grid, "本次营业", "OriAmount_", 4);
            // 期末余额
            DoubleField colEndAmount = new DoubleField(grid, "期末余额", "EndAmount_", 4);

            // 接班人员
            UserField colUpdateUser = new UserField(grid, "接班人员", "UpdateUser_", "UpdateName_");
            // 更新时间
            StringField colUpdateDate = new StringField(grid, "更新时间", "UpdateDate_", 8);
            // 结账
            BooleanField colLock = new BooleanField(grid, "结账", "Lock_", 3);
            // 展开显示更多数据
            ExpendField expender = new ExpendField(grid, "更多", "expend", 3);
            // The fields below are attached to the grid's expander rather than the grid itself, so
            // they are the hidden detail revealed by the "更多" column.
            expender.setShortName("");

            // 单据日期
            DateField colTBDate = new DateField(grid.getExpender(), "单据日期", "TBDate_");

            // 现金收款
            DoubleField colCashAmount = new DoubleField(grid.getExpender(), "现金收款", "CashAmount_", 4);
            DoubleField colOtherAmount = new DoubleField(grid.getExpender(), "其他收款", "OtherAmount_", 4);

            // 赠品合计
            DoubleField colFreeAmount = new DoubleField(grid.getExpender(), "赠品合计", "FreeAmount_", 4);
            DoubleField colPreAmount = new DoubleField(grid.getExpender(), "其他优惠", "PreAmount_", 4);

            StringField colRemark = new StringField(grid.getExpender(), "备注", "Remark_");

            // 移动端
            if (this.getClient().isPhone()) {
                // The no-data notice is added only in the phone branch; the PC layout adds nothing
                // here.
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                // The phone layout stacks two fields per line; the last four lines are bound to
                // the expander so they stay collapsed until it is opened.
                grid.addLine().addItem(itField, colTBNo, expender);
                // 值班人员+建档时间
                grid.addLine().addItem(colAppUser, colAppDate).setTable(true);
                // 期初余额+本次营业
                grid.addLine().addItem(colInitAmount, colOriAmount).setTable(true);
                // 余额+结账
                grid.addLine().addItem(colEndAmount, colLock).setTable(true);
                // 接班人员+更新时间
                grid.addLine().addItem(colUpdateUser, colUpdateDate).setTable(true);

                // 详细内容
                grid.addLine().addItem(colTBDate).setTable(true).setExpender(expender);
                // 现金收款+其他收款
                grid.addLine().addItem(colCashAmount, colOtherAmount)
                        .setTable(true).setExpender(expender);
                // 赠品合计+其他优惠
                grid.addLine().addItem(colFreeAmount, colPreAmount)
                        .setTable(true).setExpender(expender);
                // 备注
                grid.addLine().addItem(colRemark).setTable(true).setExpender(expender);
            }

            // A "message" value in the search result head is shown as a page message, without
            // failing the page.
            if (dataOut.head().exists("message")) {
                jspPage.setMessage(dataOut.head().getString("message"));
            }
            // 工具栏操作
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp helpSheet = PageHelp.get(toolbar, "TFrmCashDuty");
            // 数据合计：期初总额，营业总额，现金收款，其他收款，赠品金额，其他优惠，期末总额
            UISheetLine totalSheet = new UISheetLine(toolbar);
            totalSheet.setCaption("数据合计");

            // Running totals for the toolbar; each starts at zero, so an empty result shows zeros
            // rather than hiding the sheet.
            double initAmount = 0D;
            double tordAmount = 0D;
            double tcashAmount = 0D;
            double totherAmount = 0D;
            double tfreeAmount = 0D;
            double tpreAmount = 0D;
            double endAmount = 0D;
            // The cursor is rewound before summing because earlier grid work uses the same data
            // set. For example, two rows with InitAmount_ 100 and 250 give a 期初总额 of 350.
            dataOut.first();
            while (dataOut.fetch()) {
                initAmount += dataOut.getDouble("InitAmount_");
                tordAmount += dataOut.getDouble("OriAmount_");
                tcashAmount += dataOut.getDouble("CashAmount_");
                totherAmount += dataOut.getDouble("OtherAmount_");
                tfreeAmount += dataOut.getDouble("FreeAmount_");
                tpreAmount += dataOut.getDouble("PreAmount_");
                endAmount += dataOut.getDouble("EndAmount_");
            }
            new StrongItem(totalSheet).setName("期初总额").setValue(initAmount);
            new StrongItem(totalSheet).setName("营业总额").setValue(tordAmount);
            new StrongItem(totalSheet).setName("现金收款").setValue(tcashAmount);
            new StrongItem(totalSheet).setName("其他收款").setValue(totherAmount);
            new StrongItem(totalSheet).setName("赠品金额").setValue(tfreeAmount);
            new StrongItem(totalSheet).setName("其他优惠").setValue(tpreAmount);
            new StrongItem(totalSheet).setName("期末总额").setValue(endAmount);

            // 显示草稿单据
            DataSet dataSet = this.getDrafts();
            // The draft sheet appears only when unconfirmed drafts exist, and its "全部作废" link goes
            // to invalidAll.
            if (!dataSet.eof()) {
                UISheetLine draftSheet = new UISheetLine(toolbar);
                draftSheet.setCaption("草稿单据");
                draftSheet.getOperaUrl().setName("全部作废").setUrl("TFrmCashDuty.invalidAll");
                // The subtotal counts every draft, while the loop below links at most three. With
                // five drafts the sheet shows "小计：5" and links only the first three.
                new UIText(draftSheet).setText("小计：" + dataSet.size());
                int count = 0;
                for (DataRow record : dataSet) {
                    if (count == 3) {
                        break;
                    }
                    // 生成草稿单据链接
                    UrlRecord url = new UrlRecord();
                    url.setName(record.getString("TBNo_"));
                    // The edit page is chosen from the draft's TB_ value: a TB_ of "BE" gives the
                    // site "TFrmTranBE.modify".
                    url.setSite(String.format("TFrmTran%s.modify", record.getString("TB_")));
                    url.putParam("tbNo", record.getString("TBNo_"));

                    String content = String.format("单号：<a href='%s'>%s</a>，金额：%s",
                            url.getUrl(), url.getName(), record.getDouble("TOriAmount_"));
                    new UIText(draftSheet).setText(content);
                    // 记录次数++
                    count++;
                }
            }

            // Print is offered only when there are no drafts; otherwise the help sheet receives
            // the plugin help instead.
            if (dataSet.eof()) {
                UISheetUrl printSheet = new UISheetUrl(toolbar);
                printSheet.setCaption("打印");
                Plugins.attachPrint(this, printSheet, null, null, null, "execute");
            } else {
                Plugins.attachHelp(this, helpSheet, "execute");
            }

            // 从缓存中取消息
            String msg = jspPage.getValue(buff, "msg");
            // Showing the message and then blanking it in the buffer makes a redirect message,
            // such as one from invalidAll, appear on one render only.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * Shows the new-duty form, and on submission creates the duty through the append service and
     * redirects to its modify page.
     */
    public IPage append() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().addLeftMenu("TFrmCashDuty", "收银值班管理");
        jspPage.getHeader().setPageTitle("增加交接单");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmCashDuty")) {
            // 存在草稿单据时不允许新增
            DataSet dataSet = this.getDrafts();
            // Opening a new duty is refused while drafts exist. The refusal text is stored in the
            // buffer and shown by the list page after the redirect.
            if (!dataSet.eof()) {
                buff.setValue("msg", "存在未确认的草稿单据，不允许增加新的交接记录！");
                return new RedirectPage(this, "TFrmCashDuty");
            }
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmCashDuty.append");
            search.setId("append");

            UIFooter footer = jspPage.getFooter();
            // 提交标记
            footer.addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));

            DoubleField fdInitAmount = new DoubleField(search, "初始金额", "InitAmount_");
            fdInitAmount.setMark(new UIText(search).setText("请认真盘点初始金额之后再填写"));

            StringField fdRemark = new StringField(search, "备注", "Remark_");
            fdRemark.setMark(new UIText(search).setText("为了以后方便查询，请务必填写备注！"));

            // readAll fills the two form fields from the request before their values are read for
            // submission below.
            search.readAll();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine("新增交接单");
            helpSheet.addLine("注意：为了保证交接的连续性，新增交接单的建档时间取上一张有效结账的时间！");

            // 提交业务
            String submit = getRequest().getParameter("opera");
            // Without an "opera" parameter this is a plain first visit, so the empty form is
            // returned and no service is called.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            } else {
                ServiceSign svr = TradeServices.TAppCashDuty.append.callLocal(this,
                        DataRow.of("InitAmount_", fdInitAmount.getDouble(), "Remark_", fdRemark.getString()));
                // On failure the user stays on the form with the service message, and the entered
                // values are kept because readAll already loaded them.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // 得到新生成的单号
                String tbNo = svr.dataOut().head().getString("TBNo_");
                // The new number from the service result head is passed as tbNo so the modify page
                // can load the created duty.
                return new RedirectPage(this, String.format("TFrmCashDuty.modify?tbNo=%s", tbNo));
            }
        }
    }

    /**
     * Loads one duty, shows it read-only apart from the remark, and handles two submissions:
     * "save" closes the duty through the modify service, and "effect" confirms it through
     * update_status1.
     */
    public IPage modify() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().addLeftMenu("TFrmCashDuty", "收银值班管理");
        jspPage.getHeader().setPageTitle("修改交接单");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmCashDuty")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmCashDuty.modify");
            search.setId("modify");

            UIFooter footer = jspPage.getFooter();
            // 单据编号
            String tbNo = jspPage.getValue(buff, "tbNo");

            ServiceSign downloadSvr = TradeServices.TAppCashDuty.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // A failed load aborts the page, because none of the fields or buttons below can be
            // built without the record.
            if (downloadSvr.isFail()) {
                throw new WorkingException(downloadSvr.message());
            }
            DataSet dataOut = downloadSvr.dataOut();
            search.setRecord(dataOut.current());

            // 单据状态
            int status = dataOut.getInt("Status_");
            // 判断哪些按钮可见
            if (status == 1) {
                // 创建导出文件
                ExportFile export = new ExportFile(downloadSvr.id(), downloadSvr.getExportKey());
                // The export service id and key go into the URL so exportPdf can find the stored
                // request data under that key.
                footer.addButton("打印(Pdf)", String.format("TFrmCashDuty.exportPdf?service=%s&exportKey=%s",
                        export.getService(), export.getKey()));
            } else {
                if (dataOut.getString("AppUser_").equals(this.getUserCode())) {
                    //结账
                    footer.addButton("结账", String.format("javascript:submitForm('%s','save')", search.getId()));
                } else if (dataOut.getBoolean("Lock_")) {
                    // 是否锁定
                    footer.addButton("生效", String.format("javascript:submitForm('%s','effect')", search.getId()));
                }
            }

            // 单据编号
            AbstractField fdTBNo = new StringField(search, "值班单号", "TBNo_");
            fdTBNo.setReadonly(true);

            // 单据日期
            DateField fdTBDate = new DateField(search, "单据日期", "TBDate_");
            fdTBDate.setPlaceholder("yyyy-MM-dd");
            fdTBDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdTBDate.setReadonly(true);
            // The date picker dialog is closed because the date is read-only here.
            fdTBDate.getDialog().close();

            // 值班人员
            UserField fdAppUser = new UserField(search, "值班人员", "AppUser_", "AppName_");
            fdAppUser.setReadonly(true);

            // 建档时间
            StringField fdAppDate = new StringField(search, "建档时间", "AppDate_");
            fdAppDate.setReadonly(true);

            // 期初现金
            DoubleField fdInitAmount = new DoubleField(search, "期初余额", "InitAmount_");
            fdInitAmount.setReadonly(true);
            // 本次营业额
            DoubleField fdOriAmount = new DoubleField(search, "本次营业", "OriAmount_");
            fdOriAmount.setReadonly(true);
            // 现金收款
            DoubleField fdCashAmount = new DoubleField(search, "现金收款", "CashAmount_");
            fdCashAmount.setReadonly(true);
            // 其他收款
            DoubleField fdOtherAmount = new DoubleField(search, "其他收款", "OtherAmount_");
            fdOtherAmount.setReadonly(true);
            // 赠品合计
            DoubleField fdFreeAmount = new DoubleField(search, "赠品合计", "FreeAmount_");
            fdFreeAmount.setReadonly(true);
            // 其他优惠
            DoubleField fdPreAmount = new DoubleField(search, "其他优惠", "PreAmount_");
            fdPreAmount.setReadonly(true);
            // 期末余额
            DoubleField fdEndAmount = new DoubleField(search, "期末余额", "EndAmount_");
            fdEndAmount.setReadonly(true);

            // 接班人员
            UserField fdUpdateUser = new UserField(search, "接班人员", "UpdateUser_", "UpdateName_");
            fdUpdateUser.setReadonly(true);

            // 接班时间
            StringField fdUpdateDate = new StringField(search, "更新时间", "UpdateDate_");
            fdUpdateDate.setReadonly(true);

            // 单据状态
            StringField fdStatus = new StringField(search, "单据状态", "status");
            // Any status other than 0, not only 1, is displayed as 已生效.
            fdStatus.createText((record, html) -> {
                if (status == 0) {
                    html.print("未生效");
                } else {
                    html.print("已生效");
                }
            });
            fdStatus.setReadonly(true);

            // 是否结账
            StringField fdLock = new StringField(search, "结账否", "Lock_");
            fdLock.createText((record, html) -> {
                boolean lock = record.getBoolean("Lock_");
                html.println(lock ? "是" : "否");
            });
            fdLock.setReadonly(true);

            // 备注
            StringField fdRemark = new StringField(search, "备注", "Remark_");
            // The remark is the only field left editable, and only while the duty is unconfirmed.
            if (status == 1) {
                fdRemark.setReadonly(true);
            }
            // readAll merges request values into the loaded record, so a submitted remark replaces
            // the downloaded one in the row sent to the modify service.
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine("交接单修改！");
            helpSheet.addLine("勾选结账，并点击保存，系统会自动结算当前值班人员的营业记录！");
            helpSheet.addLine("为了避免不必要的麻烦，接班人员点击结账时候，原值班人员应在现场，盘点好账款，并签字之后方可离开！");
            helpSheet.addLine("<strong>期末余额=期初现金+现金收款+其他收款</strong>");
            helpSheet.addLine("<strong>钱箱余额=期初现金+现金收款</strong>");

            // The cash-box balance counts only physical cash. With an opening amount of 500 and
            // cash receipts of 1200 it shows 1700, while the end balance on the form also includes
            // other receipts.
            double endCashAmount = dataOut.getDouble("InitAmount_") + dataOut.getDouble("CashAmount_");
            UISheetLine line = new UISheetLine(toolbar);
            line.setCaption("现金结算");
            new StrongItem(line).setName("钱箱余额：").setValue(endCashAmount);


            // 提交业务
            String submit = getRequest().getParameter("opera");
            if (submit != null && "save".equals(submit)) {
                // The whole current record, including the edited remark, is passed to the closing
                // service.
                ServiceSign modifySvr = TradeServices.TAppCashDuty.modify.callLocal(this, search.current());
                if (modifySvr.isFail()) {
                    jspPage.setMessage(modifySvr.message());
                    return jspPage;
                } else {
                    buff.setValue("msg", "结账成功！");
                    // After a successful close the page redirects to itself so the updated state
                    // is reloaded, and the success message is shown once from the buffer.
                    return new RedirectPage(this, "TFrmCashDuty.modify");
                }
            } else if (submit != null && "effect".equals(submit)) {
                // 修改为已生效
                ServiceSign statusSvr = TradeServices.TAppCashDuty.update_status1.callLocal(this,
                        DataRow.of("TBNo_", fdTBNo.getString()));
                if (statusSvr.isFail()) {
                    jspPage.setMessage(statusSvr.message());
                    return jspPage;
                } else {
                    // 生效成功，直接跳到列表页
                    buff.setValue("msg", String.format("交接单【%S】已生效确认，请您新建立一张交接单开始进行作业!", fdTBNo.getString()));
                    return new RedirectPage(this, "TFrmCashDuty");
                }

            } else {
                // 从缓存中取消息
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Writes the duty PDF straight to the response using the "TFrmCashDuty" invoice template and
     * returns null, because nothing else needs to be rendered.
     */
    public String exportPdf() throws IOException, DocumentException {
        ExportPdf export = new ExportPdf(this, this.getResponse());
        export.setTemplateId("TFrmCashDuty");

        String exportKey = this.getRequest().getParameter("exportKey");
        DataSet dataIn = new DataSet();
        // The request data is read from the user's export-key buffer named by the exportKey
        // parameter, the key built on the modify page, and is loaded as JSON into a fresh data
        // set.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            // 取出来数据
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
        }
        ServiceSign svr = TradeServices.TAppCashDuty.download.callLocal(this, dataIn);
        // On failure the service message is written into the export in place of the document.
        if (svr.isFail()) {
            export.export(svr.message());
            return null;
        }
        // The template is cast to InvoiceTemplate so the downloaded duty rows can be bound to it
        // before exporting.
        InvoiceTemplate template = (InvoiceTemplate) export.getTemplate();
        template.setDataSet(svr.dataOut());
        export.export();
        return null;
    }

    /**
     * Voids all draft documents in one service call, provided the user holds the recycle right on
     * "sell.stock.out.retail", and then returns to the list.
     */
    public Object invalidAll() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCashDuty")) {
            PassportRecord ps = new PassportRecord(this, "sell.stock.out.retail");
            // Each outcome (no right, service failure, success) is written to the buffer as "msg",
            // and the list page shows it after the redirect.
            if (ps.isRecycle()) {
                // 作废草稿单据
                ServiceSign svr = TradeServices.TAppTranBE.update_status0.callLocal(this);
                // 失败
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    // 执行成功
                    buff.setValue("msg", "批次作废草稿单据成功！");
                }
            } else {
                buff.setValue("msg", "您没有作废单据的权限！");
            }
            return new RedirectPage(this, "TFrmCashDuty");
        }
    }

    /**
     * @return 获取草稿单据
     */
    private DataSet getDrafts() throws WorkingException {
        // The list page uses this result for the draft sheet and the print/help choice, and append
        // uses it to refuse new duties; a failure stops either page with the service message.
        ServiceSign svr = TradeServices.TAppCashDuty.getDrafts.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        return svr.dataOut();
    }

    /**
     * Dispatches a function id to the matching action through the base form's default call
     * handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
