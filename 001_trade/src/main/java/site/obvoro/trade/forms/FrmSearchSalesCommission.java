/*
 * Serves the sales commission pages: a month search with a per-salesperson grid, a detail view of
 * the documents behind one commission, an Excel export of that detail, a form for the company's
 * commission calculation month, and a trigger that queues a recalculation. The execute and compute
 * functions share a per-user memory buffer keyed by the user code and "FrmSearchSalesCommission".
 * compute leaves a "msg" value there and redirects, and execute shows it once and then blanks it.
 * Each grid row links to detail, passing "salesCode" and "ym". detail uses its own buffer key and
 * builds an export link that exportDetail follows.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.corp.SalesCommissionYM;
import site.obvoro.common.admin.options.user.AllowSearchAllCommission;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.ui.CusField;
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
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Spring prototype scope gives each bean lookup a new form instance, so per-request state such as
 * the request and client is not shared between users.
 */
@Webform(module = "TOrd", name = "业务提成查询", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.wholesale")
@Component
@Scope(value = "prototype")
public class FrmSearchSalesCommission extends CustomForm {
    /**
     * Builds the search page, calls the local search service with the search row, and shows the
     * result grid. A service failure shows only its message and no grid.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("业务提成查询");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("按年月查询各业务销售提成");
        section.addLine("重新计算前，请先设置好提成计算年月");
        section.addLine("点击重新计算按钮，会按当前设置的提成计算年月重新计算业务销售提成");
        // This is the stored company option that compute uses, not the month typed into the search
        // box. The help text shows it so users know which month a recalculation will use.
        final String value = Application.getBean(SalesCommissionYM.class).getValue(this);
        section.addLine("当前提成计算年月：%s", value);
        // Only the exact string "on" grants access to the settings link and the salesperson
        // filter. A null or any other value leaves both hidden.
        boolean allowSearchOther = "on".equals(Application.getBean(AllowSearchAllCommission.class).getValue(this));
        if (allowSearchOther) {
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("设置提成计算年月")
                    .setSite("FrmSearchSalesCommission.set");
        }
        UIFooter footer = jspPage.getFooter();
        // The button goes to compute, which always redirects back here.
        footer.addButton("重新计算", "FrmSearchSalesCommission.compute");

        // The key matches the one compute uses, so a message compute writes is read here after the
        // redirect. Try-with-resources closes the buffer on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmSearchSalesCommission"})) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSearchSalesCommission").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // The pattern wants six digits, year then month, e.g. "202405". The field is required,
            // so the search always carries a YM_.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style
                    .getString("计算年月", "YM_")
                    .patten("\\d{4}\\d{2}")
                    .placeholder("yyyyMM")
                    .dialog(DialogConfig.showYMDialog())
                    .required(true)
            ));
            // The default is the current year-month and is placed before the request is read.
            search.dataRow().setValue("YM_", new FastDate().getYearMonth());
            // Without permission the form offers no salesperson field. Which salespeople the
            // search returns is then left to the service.
            if (allowSearchOther) {
                search.addBlock(style
                        .getCodeName("业务人员", "SalesCode_", DialogConfig.showUserDialog())
                        .placeholder("请点击获取业务人员")
                );
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = TradeServices.SvrSearchSalesCommission.search
                    .callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // The trailing number is the column width given to the field.
            StringField col1 = new StringField(grid, "计算年月", "YM_", 4);
            UserField col2 = new UserField(grid, "业务人员", "SalesCode_", "SalesName");
            col2.setShortName("");
            RadioField col3 = new RadioField(grid, "业务等级", "Level_", 4);
            col3.add("等级异常", "等级1", "等级2", "等级3");
            DoubleField col4 = new DoubleField(grid, "提成金额", "Amount_");
            OperaField opera = new OperaField(grid);
            // Each row's link carries that row's SalesCode_ and YM_ as "salesCode" and "ym", the
            // names detail reads.
            opera.setShortName("").createUrl((ds, url) -> {
                url.setSite("FrmSearchSalesCommission.detail");
                url.putParam("salesCode", ds.getString("SalesCode_"));
                url.putParam("ym", ds.getString("YM_"));
            });
            // Only phones get this three-line card layout: number, salesperson and link first,
            // then month and level, then amount.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
            // The message is shown once and then blanked, so reloading the page does not repeat a
            // compute notice.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Queues a background recalculation for the configured month and always redirects to the
     * search page with a notice in the buffer. If the option is empty, no task is queued and the
     * notice explains why.
     */
    public IPage compute() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmSearchSalesCommission"})) {
            final String value = Application.getBean(SalesCommissionYM.class).getValue(this);
            if (Utils.isEmpty(value)) {
                buff.setValue("msg", "提成计算年月还未维护，无法计算业务提成！");
                return new RedirectPage(this, "FrmSearchSalesCommission");
            }

            // The task runs asynchronously, so the notice only confirms that the request was sent.
            // Results are left for the message centre.
            AsyncService svr = new AsyncService(this);
            svr.setSign(TradeServices.SvrTaskComputeCommission.execute);
            svr.dataIn().head().setValue("YM_", value);
            // The subject includes the month, e.g. "业务提成重新计算202405", so queued tasks can be told
            // apart.
            svr.setSubject("业务提成重新计算" + value);
            svr.exec();
            buff.setValue("msg", "您的重新计算请求已发送至服务器，可在消息管理查看执行结果，谢谢！");
            return new RedirectPage(this, "FrmSearchSalesCommission");
        }
    }

    /**
     * Shows and saves the commission calculation month option. The current value comes from the
     * remote admin service. A save happens only when the request carries a non-empty "opera"
     * parameter, so a plain visit only displays the value.
     */
    public IPage set() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmVineOptions.css");

        final UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmSearchSalesCommission.class.getSimpleName(), "业务提成查询");
        header.setPageTitle("设置计算年月");
        final UIToolbar toolbar = jspPage.getToolBar(this);
        final UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置业务销售提成计算年月");

        final var option = Application.getBean(SalesCommissionYM.class);
        String code = option.getKey();
        String name = option.getTitle();

        // The option is read per company by CorpNo_ and by the option's key.
        final DataRow headIn = DataRow.of(
                "CorpNo_", this.getCorpNo(),
                "Code_", code
        );
        var svr1 = AdminServices.TAppVineOptions.getOptionValue
                .callRemote(new CenterToken(this), headIn);
        // Unlike the local calls, the remote failure text is taken from dataOut().
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.dataOut().message());
            return jspPage;
        }

        DataSet dataOut = svr1.dataOut();
        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmSearchSalesCommission.set");
        // The stored value is copied into the form's current row, so the Value_ field opens
        // showing the saved month.
        form.current().copyValues(dataOut.current());
        new StringField(form, name, "Value_");
        form.readAll();

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            String value = getRequest().getParameter("Value_");
            // Only an empty value is rejected here. No yyyyMM format check is applied, unlike the
            // search field.
            if (Utils.isEmpty(value)) {
                jspPage.setMessage("计算年月不允许为空");
                return jspPage;
            }
            // The save sends the option's title as Name_ together with its key and the new value.
            final DataRow headIn2 = new DataRow();
            headIn2.setValue("CorpNo_", getCorpNo());
            headIn2.setValue("Code_", code);
            headIn2.setValue("Name_", name);
            headIn2.setValue("Value_", value);
            var svr2 = AdminServices.TAppVineOptions.saveOption
                    .callRemote(new CenterToken(this), headIn2);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage("计算年月 设置成功");
        }
        return jspPage;
    }

    /**
     * Lists the document lines that make up one salesperson's commission for one month. It also
     * shows totals of sales and commission amounts and offers an export link.
     */
    public IPage detail() throws UserNotFindException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmSearchSalesCommission.class.getSimpleName(), "业务提成查询");
        header.setPageTitle("提成明细");
        // The ".detail" suffix keeps this page's buffer separate from the search page's, so a
        // "msg" left for one is not shown on the other.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmSearchSalesCommission.detail"})) {
            String ym = jspPage.getValue(buff, "ym");
            String salesCode = jspPage.getValue(buff, "salesCode");

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);

            section.addLine("查询业务销售提成明细");
            section.addLine("查询年月：%s", ym);
            // The salesperson's name is looked up from the user cache by code. The throws clause
            // shows that this lookup can raise UserNotFindException.
            section.addLine("业务人员：%s(%s)", UserList.getName(salesCode), salesCode);

            // The service gets the month and salesperson under the same field names that the
            // search grid rows carry.
            ServiceSign svr = TradeServices.SvrSearchSalesCommission.detail
                    .callLocal(this, DataRow.of("YM_", ym, "SalesCode_", salesCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "单据编号", "TBNo_", "It_");
            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            CusField col3 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            UserField col11 = new UserField(grid, "主责业务", "UserCode_", "UserName_");
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            col4.setShortName("");
            StringField col5 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col6 = new DoubleField(grid, "数量", "Num_");
            DoubleField col7 = new DoubleField(grid, "单价", "OriUP_");
            DoubleField col8 = new DoubleField(grid, "金额", "OriAmount_");
            DoubleField col9 = new DoubleField(grid, "提成比例", "Scale_");
            DoubleField col10 = new DoubleField(grid, "提成金额", "Amount_");
            // The phone layout puts the item first, then pairs document number/date,
            // customer/responsible user, unit/quantity, price/amount and rate/commission.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col11).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            }

            // Sums both columns over every row of the detail data. For example, lines with
            // OriAmount_ 100 and 50 give a sales total of 150.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OriAmount_", "Amount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("销售金额").setValue(sum.getDouble("OriAmount_"));
            new StrongItem(section2).setName("提成金额").setValue(sum.getDouble("Amount_"));

            // The link passes the service id and export key so the export can re-run the same
            // detail query.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            section3.addUrl()
                    .setSite("FrmSearchSalesCommission.exportDetail")
                    .setName("导出到Excel")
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

    /**
     * Hands the export to the Excel export queue, naming detail as the page whose data is exported
     * and this function as the export entry.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("FrmSearchSalesCommission.detail", "FrmSearchSalesCommission.exportDetail");
    }

    /**
     * Forwards the function id unchanged to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
