/*
 * Runs a customer commission settlement screen backed by the TradeServices.SvrCusCommission
 * service calls search, download, modify, updateFinal and getPartDetail. execute lists each
 * customer's yearly commission, and each row links to detail with that row's UID_ as cusUid.
 * detail shows one settlement's header, which can be edited until it is audited, plus its source
 * documents, each linking to partDetail for its goods lines. updateFinal and the save path of
 * detail write a "msg" value into the buffer named "FrmCusCommission.detail" and then redirect,
 * and detail shows that message once. Buffers are MemoryBuffer instances keyed by the user code
 * and a form name, so they carry state between these requests for the same user.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registers the page under module TOrd, and access requires the sell.base.manage permission;
 * prototype scope gives a new instance each time the bean is requested.
 */
@Webform(module = "TOrd", name = "客户佣金结算", group = MenuGroupEnum.选购菜单)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class FrmCusCommission extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("在此查看当年每一个客户应付佣金，以及调整扣补佣金，计算出合计佣金");
        // 初始化
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCommission")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmCusCommission").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // Resolves to "FrmCusCommission_execute_search", so the search layout is looked up per
            // class and method.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                            style.getCodeName("搜索客户", "CusCode_", DialogConfig.showCusDialog())
                                    .placeholder("请点击获取客户"))
            );
            search.addBlock(style.getString("年份", "Year_").required(true));
            // The current year is set before the request is read, so it is only the starting value
            // of the required Year_ field.
            search.dataRow().setValue("Year_", new Datetime().getYear());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The search row (CusCode_ and Year_) is passed as-is; on failure only the message is
            // shown and no grid is built.
            ServiceSign svr = TradeServices.SvrCusCommission.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "年份", "Year_", 4);
            CusField col2 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            col2.setShortName("");
            DoubleField col8 = new DoubleField(grid, "销售总额", "SaleAmount_");
            DoubleField col9 = new DoubleField(grid, "客户额度", "CusAmount_");
            DoubleField col3 = new DoubleField(grid, "应付佣金", "Amount_");
            DoubleField col4 = new DoubleField(grid, "扣补佣金", "DiffAmount_");
            DoubleField col5 = new DoubleField(grid, "合计佣金", "TAmount_");
            BooleanField col6 = new BooleanField(grid, "审核否", "Final_", 4);
            col6.setBooleanText("已审核", "未审核");
            OperaField opera = new OperaField(grid);
            // Each record's operation link carries UID_ as cusUid, which detail then reads through
            // its own buffer.
            opera.setShortName("").createUrl((ds, url) -> {
                url.setSite("FrmCusCommission.detail");
                url.putParam("cusUid", ds.getString("UID_"));
            });
            // Second line per record: a blank placeholder cell under the first column, then the
            // remark spanning the rest. With the ten fields created above on the master line, the
            // span is 10 - 1 = 9, so the blank cell plus remark fill the row exactly.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            StringField col7 = new StringField(line1, "备注", "Remark_");
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            // On phones the same fields are regrouped into stacked lines, and setTable(true) lines
            // show their fields side by side as label/value pairs.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col6).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col7);
            } else {
                // On desktop the remark line is hidden for any record whose Remark_ is empty, so
                // only notes that exist take space.
                grid.setBeforeOutput(line -> line.setVisible(!Utils.isEmpty(line.dataSet().getString("Remark_"))));
            }
            // The message is shown once and then blanked, so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows one settlement. When the page is saved it calls modify and redirects back to itself,
     * which avoids resubmitting on refresh.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("明细");
        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询客户佣金明细");
        //初始化
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCommission.detail")) {
            // Keeps the three amounts consistent while typing. Type '0' (editing DiffAmount_) sets
            // TAmount_ = Amount_ + DiffAmount_, e.g. 100 + (-15.5) = 85.00. Any other type
            // (editing TAmount_) sets DiffAmount_ = TAmount_ - Amount_, e.g. 120 - 100 = 20.00. An
            // empty field gives NaN from parseFloat.
            jspPage.addScriptFunction(html -> {
                // 修改合计佣金
                html.println("function updateAmount(type) {");
                html.println("    var amount = parseFloat($(\"#Amount_\").val());");
                html.println("    var diffAmount = parseFloat($(\"#DiffAmount_\").val());");
                html.println("    var tAmount = parseFloat($(\"#TAmount_\").val());");
                html.println("    if (type === '0') {");
                html.println("        $(\"#TAmount_\").val(parseFloat(amount + diffAmount).toFixed(2));");
                html.println("    } else {");
                html.println("        $(\"#DiffAmount_\").val(parseFloat(tAmount - amount).toFixed(2));");
                html.println("    }");
                html.println("}");
            });

            String cusUid = jspPage.getValue(buff, "cusUid");
            ServiceSign svr1 = TradeServices.SvrCusCommission.download.callLocal(this, DataRow.of("CusUID_", cusUid));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            DataRow headOut = dataOut.head();
            // The audited flag drives three things below: the audit button, the save button and
            // whether the editable fields are read-only.
            boolean fnl = headOut.getBoolean("Final_");
            if (!fnl) {
                UIFooter footer = jspPage.getFooter();
                UrlRecord urlRecord = new UrlRecord();
                urlRecord.setSite("FrmCusCommission.updateFinal");
                urlRecord.putParam("cusUid", cusUid);
                footer.addButton("审核", urlRecord.getUrl());
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // The whole buffer is wiped only after msg and cusUid have been read from it; cusUid
            // is written back below so the form still posts it.
            buff.clear();

            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setAction("FrmCusCommission.detail");
            // Server header values are copied in before form.readAll() reads the request, so they
            // fill the form on a plain view.
            form.current().copyValues(headOut);
            // Hidden field that keeps the settlement id in the posted form.
            new StringField(form, "结算号", "cusUid").setHidden(true);
            form.current().setValue("cusUid", cusUid);
            form.getBuffer().setValue("cusUid", cusUid);

            new StringField(form, "年份", "Year_").setReadonly(true);
            new StringField(form, "客户简称", "CusName_").setReadonly(true);
            new DoubleField(form, "客户额度", "CusAmount_").setReadonly(true);
            new DoubleField(form, "销售总额", "SaleAmount_").setReadonly(true);
            new DoubleField(form, "应付佣金", "Amount_").setReadonly(true);
            new DoubleField(form, "扣补佣金", "DiffAmount_").setOninput("updateAmount('0')").setOnclick("select()").setReadonly(fnl);
            new DoubleField(form, "合计佣金", "TAmount_").setOninput("updateAmount('1')").setOnclick("select()").setReadonly(fnl);
            new StringField(form, "备注", "Remark_").setReadonly(fnl);
            new StringField(form, "审核状态", "Final_").setReadonly(true).createText((record, html) -> html.println(record.getBoolean("Final_") ? "已审核" : "未审核"));
            new DateTimeField(form, "上次结算时间", "LastDate_").setReadonly(true);
            if (!fnl) {
                // This button posts submit=modify, which is the only value that reaches the modify
                // call below.
                new ButtonField(form.getButtons(), "保存", "submit", "modify");
            }
            form.readAll();

            // The grid shows the body rows of the same download result, one per source document.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "单据日期", "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, "单据编号", "TBNo_");
            col2.setShortName("");
            DoubleField col3 = new DoubleField(grid, "销售金额", "TAmount_");
            DoubleField col4 = new DoubleField(grid, "佣金比例", "CusScale_");
            DoubleField col5 = new DoubleField(grid, "应付佣金", "Amount_");
            OperaField opera = new OperaField(grid);
            // cusUid is passed along only so partDetail can link back to this settlement.
            opera.setShortName("").setValue("商品明细").createUrl((ds, url) -> {
                url.setSite("FrmCusCommission.partDetail");
                url.putParam("tbNo", ds.getString("TBNo_"));
                url.putParam("cusUid", cusUid);
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
            // A plain view ends here; only a save post goes on to modify.
            String submit = getRequest().getParameter("submit");
            if (!"modify".equals(submit)) {
                return jspPage;
            }
            // CusUID_ is set first, then every current form value is copied over it into the row
            // sent to modify.
            DataRow headIn = DataRow.of("CusUID_", cusUid);
            headIn.copyValues(form.current());
            ServiceSign svr2 = TradeServices.SvrCusCommission.modify.callLocal(this, headIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            // Stored in the buffer rather than shown directly because the redirect starts a new
            // request, where detail picks it up.
            buff.setValue("msg", "修改成功");
            UrlRecord urlRecord2 = new UrlRecord();
            urlRecord2.setSite("FrmCusCommission.detail");
            urlRecord2.putParam("cusUid", cusUid);
            return new RedirectPage(this, urlRecord2.getUrl());
        }
    }

    /**
     * Writes into the buffer named after detail so the result message, success or failure, appears
     * on the detail page it always redirects to. cusUid is taken straight from the request and
     * appended to the redirect URL as-is.
     */
    public IPage updateFinal() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCommission.detail")) {
            String cusUid = getRequest().getParameter("cusUid");
            ServiceSign svr1 = TradeServices.SvrCusCommission.updateFinal.callLocal(this, DataRow.of("CusUID_", cusUid));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
            } else {
                buff.setValue("msg", "审核成功！");
            }

            return new RedirectPage(this, "FrmCusCommission.detail?cusUid=" + cusUid);
        }
    }

    /**
     * Goods lines are fetched by tbNo alone; cusUid is used only for the header link back to
     * detail.
     */
    public IPage partDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        String cusUid = getRequest().getParameter("cusUid");
        header.addLeftMenu("FrmCusCommission.detail?cusUid=" + cusUid, "明细");
        header.setPageTitle("商品明细");
        String tbNo = getRequest().getParameter("tbNo");
        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("单据编号：%s", tbNo);
        ServiceSign svr = TradeServices.SvrCusCommission.getPartDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        // The sequence column comes from the It_ field of the result rather than an ItField.
        StringField it = new StringField(grid, "序", "It_", 3);
        DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
        col1.setShortName("");
        StringField col2 = new StringField(grid, "单位", "Unit_", 4);
        DoubleField col3 = new DoubleField(grid, "数量", "Num_");
        DoubleField col4 = new DoubleField(grid, "单价", "OriUP_");
        DoubleField col5 = new DoubleField(grid, "金额", "OriAmount_");
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }
        return jspPage;
    }

    /**
     * 按功能代码调用对应的方法
     *
     * @param funcId 功能代码
     * @return 调用结果
     */
    public String _call(String funcId) throws Exception {
        // Dispatches the function code to the method of the same name through the base class.
        return super.callDefault(funcId);
    }

}
