/*
 * Renders a yearly sales commission settlement list, a per-customer detail page for one
 * settlement, and a per-customer item listing, all fed by TradeServices.SvrSalesCommission calls
 * (search, download, modify, updateFinal, getPartDetail). Navigation carries the settlement key as
 * salesUid: the list's link passes the row's UID_ to cusDetail, which passes it together with a
 * CusCode_ to partDetail. Saving and approving both leave a "msg" value in the per-user buffer
 * named "FrmSalesCommission.cusDetail" and redirect to cusDetail, which shows that message once
 * and then blanks it.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Spring prototype scope makes the container build a new form object on each lookup, so
 * per-request state on the instance is not shared.
 */
@Webform(module = "TOrd", name = "业务奖金结算", group = MenuGroupEnum.选购菜单)
@Permission(value = "sell.base.manage")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class FrmSalesCommission extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("业务奖金结算");

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("在此查看各业务当年应付奖金，默认查当前帐号，以及调整扣补奖金，计算出合计奖金");

        // The buffer is keyed by the current user and this form's name, so search values are kept
        // per user; try-with-resources closes it before execute returns.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSalesCommission")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSalesCommission").dataRow(new DataRow()).strict(false);
            var style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // With ShowAllCus on, any salesperson can be picked from a dialog; otherwise the
            // filter is fixed to the current user through a read-only name field plus a hidden
            // code field.
            if (ShowAllCus.isOn(this)) {
                search.addBlock(new SsrFormStyleExtends()
                        .getCustomSearchButton(style.getCodeName("主责业务", "SalesCode_", DialogConfig.showsalesmanDialog())
                        .placeholder("请点击获取主责业务")));
            } else {
                search.addBlock(new SsrFormStyleExtends()
                        .getCustomSearchButton(style.getString("主责业务", "SalesCode__name").readonly(true)));
                search.addBlock(style.getHiddenField("主责业务代码", "SalesCode_"));
                // The code and name are written to the buffer, and the name also to the data row,
                // so the locked filter shows the user's name and searches by their code.
                search.buffer().setValue("SalesCode_", getUserCode());
                search.dataRow().setValue("SalesCode__name", UserList.getName(getUserCode()));
                search.buffer().setValue("SalesCode__name", UserList.getName(getUserCode()));
            }
            search.addBlock(style.getString("年份", "Year_").required(true));
            // Year_ gets the current year as its default before the saved config and the request
            // are read.
            search.dataRow().setValue("Year_", new Datetime().getYear());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The whole search row is the service input; on failure only the message is shown and
            // no grid is built.
            var svr = TradeServices.SvrSalesCommission.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new StringField(grid, "年份", "Year_", 4);
            var col2 = new UserField(grid, "主责业务", "SalesCode_", "SalesName_");
            col2.setShortName("");
            var col8 = new DoubleField(grid, "销售总额", "SaleAmount_");
            var col3 = new DoubleField(grid, "应付奖金", "Amount_");
            var col4 = new DoubleField(grid, "扣补奖金", "DiffAmount_");
            var col5 = new DoubleField(grid, "合计奖金", "TAmount_");
            var col6 = new BooleanField(grid, "审核否", "Final_", 4);
            col6.setBooleanText("已审核", "未审核");

            var opera = new OperaField(grid);
            // Each row links to cusDetail with its UID_ as salesUid.
            opera.setShortName("").setValue("客户明细").createUrl((ds, url) -> {
                url.setSite("FrmSalesCommission.cusDetail");
                url.putParam("salesUid", ds.getString("UID_"));
            });
            // 备注行
            var line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            var col7 = new StringField(line1, "备注", "Remark_");
            // The remark takes the grid's second line: a blank first cell, then a cell spanning
            // the rest. With the nine master fields here (it, year, salesperson, sales, payable,
            // adjustment, total, approval, link) the span is 9 - 1 = 8, so the two cells fill the
            // row; on desktop the line is hidden when Remark_ is empty.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            // 移动端
            if (getClient().isPhone()) {
                // On phones the same fields are regrouped into five stacked lines, the middle
                // three laid out as tables.
                grid.addLine().addItem(new AbstractField[]{it, col2, opera});
                grid.addLine().addItem(new AbstractField[]{col1, col6}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col8, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col7});
            } else {
                // 当备注不为空时，才显示出来
                grid.setBeforeOutput(line -> line.setVisible(!Utils.isEmpty(line.dataSet().getString("Remark_"))));
            }

            // 设定信息
            var msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then blanked so it does not come back on the next
            // visit.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 客户明细
    public IPage cusDetail() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmSalesCommission", "业务奖金结算");
        header.setPageTitle("客户明细");

        var toolbar = jspPage.getToolBar();
        var section = new UISheetHelp(toolbar);
        section.addLine("查询主责业务所负责所有客户的奖金明细");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSalesCommission.cusDetail")) {
            // Keeps the two editable amounts consistent in the browser: type '0' (adjustment
            // edited) sets total = payable + adjustment, and any other type (total edited) sets
            // adjustment = total - payable, both to two decimals. Example: payable 100 and
            // adjustment -20 give total 80.00; typing total 150 gives adjustment 50.00.
            jspPage.addScriptFunction(html -> {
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

            // salesUid is read through the page's getValue with this buffer, then passed as
            // SalesUID_ to download, whose head row holds the settlement totals and whose records
            // are its customers.
            var salesUid = jspPage.getValue(buff, "salesUid");
            var downloadSvr = TradeServices.SvrSalesCommission.download.callLocal(this, DataRow.of("SalesUID_", salesUid));
            if (downloadSvr.isFail()) {
                jspPage.setMessage(downloadSvr.message());
                return jspPage;
            }
            DataSet dataOut = downloadSvr.dataOut();
            DataRow headOut = dataOut.head();
            // Final_ on the head drives editing: while unapproved, the approve button, the
            // editable adjustment/total/remark fields and the save button appear; once approved,
            // all are read-only or absent.
            var fnl = headOut.getBoolean("Final_");
            if (!fnl) {
                // 生成底部按钮
                var footer = jspPage.getFooter();
                var urlRecord = new UrlRecord();
                urlRecord.setSite("FrmSalesCommission.updateFinal");
                urlRecord.putParam("salesUid", salesUid);
                footer.addButton("审核", urlRecord.getUrl());
            }

            // 设定信息
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 清空buff
            buff.clear();
            var form = jspPage.createSearch(buff);
            form.setAction("FrmSalesCommission.cusDetail");
            form.current().copyValues(headOut);

            new StringField(form, "结算号", "salesUid").setHidden(true);
            form.current().setValue("salesUid", salesUid);
            // salesUid goes into both the form row and the buffer, and is posted back with the
            // hidden field so the save keeps its target.
            form.getBuffer().setValue("salesUid", salesUid);
            new StringField(form, "年份", "Year_").setReadonly(true);
            new StringField(form, "主责业务", "SalesName_").setReadonly(true);
            new DoubleField(form, "销售总额", "SaleAmount_").setReadonly(true);
            new DoubleField(form, "应付奖金", "Amount_").setReadonly(true);
            new DoubleField(form, "扣补奖金", "DiffAmount_").setOninput("updateAmount('0')").setOnclick("select()").setReadonly(fnl);
            new DoubleField(form, "合计奖金", "TAmount_").setOninput("updateAmount('1')").setOnclick("select()").setReadonly(fnl);
            new StringField(form, "备注", "Remark_").setReadonly(fnl);
            // Renders the boolean as approval text instead of the raw value.
            new StringField(form, "审核状态", "Final_").setReadonly(true).createText(((record, html) -> {
                html.println(record.getBoolean("Final_") ? "已审核" : "未审核");
            }));
            new DateTimeField(form, "上次结算时间", "LastDate_").setReadonly(true);

            if (!fnl) {
                // The save button posts submit=modify, which is the only value that reaches the
                // modify branch below.
                new ButtonField(form.getButtons(), "保存", "submit", "modify");
            }

            // readAll fills form.current() from the request; the modify branch sends that row.
            form.readAll();

            // 内容
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            col1.setShortName("");
            var col3 = new DoubleField(grid, "总金额", "TAmount_");
            var col4 = new DoubleField(grid, "业务奖金比例", "SalesScale_");
            var col5 = new DoubleField(grid, "应付奖金", "Amount_");

            var opera = new OperaField(grid);
            // Each customer row links to partDetail with this settlement's salesUid and the row's
            // CusCode_.
            opera.setShortName("").setValue("商品明细").createUrl((ds, url) -> {
                url.setSite("FrmSalesCommission.partDetail");
                url.putParam("salesUid", salesUid);
                url.putParam("cusCode", ds.getString("CusCode_"));
            });
            // 移动端
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1, opera});
                grid.addLine().addItem(new AbstractField[]{col3, col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col5}).setTable(true);
            }

            // 修改数据
            var submit = getRequest().getParameter("submit");
            // Any request other than a save just renders; the grid is built first, so a failed
            // save still shows the customer list with its message.
            if (!"modify".equals(submit)) {
                return jspPage;
            }
            // SalesUID_ is set first, then all form values are copied in, so the service gets the
            // key together with the edited adjustment, total and remark.
            var headIn = DataRow.of("SalesUID_", salesUid);
            headIn.copyValues(form.current());
            var modifySvr = TradeServices.SvrSalesCommission.modify.callLocal(this, headIn);
            if (modifySvr.isFail()) {
                jspPage.setMessage(modifySvr.message());
                return jspPage;
            }
            // On success the message is parked in the buffer and the browser is redirected, so a
            // refresh does not post the save again and cusDetail shows "修改成功" once.
            buff.setValue("msg", "修改成功");
            var redirectUrl = new UrlRecord();
            redirectUrl.setSite("FrmSalesCommission.cusDetail");
            redirectUrl.putParam("salesUid", salesUid);
            return new RedirectPage(this, redirectUrl.getUrl());
        }
    }

    // 审核
    public IPage updateFinal() {
        // Opens the cusDetail buffer rather than its own, so the result message shows on the
        // detail page after the redirect.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSalesCommission.cusDetail")) {
            var salesUid = getRequest().getParameter("salesUid");
            var svr = TradeServices.SvrSalesCommission.updateFinal.callLocal(this, DataRow.of("SalesUID_", salesUid));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "审核成功！");
            }
            // The result (success or the service's error) is reported only through the buffer
            // message on the redirected page.
            return new RedirectPage(this, "FrmSalesCommission.cusDetail?salesUid=" + salesUid);
        }
    }

    // 商品明细
    public IPage partDetail() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmSalesCommission", "客户佣金结算");
        // salesUid and cusCode come straight from the request parameters set by cusDetail's link,
        // with no buffer fallback.
        var salesUid = getRequest().getParameter("salesUid");
        var cusCode = getRequest().getParameter("cusCode");
        header.addLeftMenu("FrmSalesCommission.cusDetail?salesUid=" + salesUid, "客户明细");
        header.setPageTitle("商品明细");

        // 取服务
        var svr = TradeServices.SvrSalesCommission.getPartDetail.callLocal(this, DataRow.of("SalesUID_", salesUid, "CusCode_", cusCode));
        // The service is keyed by both SalesUID_ and CusCode_; on failure only the message is
        // shown.
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        var dataOut = svr.dataOut();

        // 显示帮助信息
        var toolbar = jspPage.getToolBar();
        var section = new UISheetHelp(toolbar);
        // The help lines take the salesperson and customer names from the head row of the returned
        // data.
        section.addLine("主责业务：%s", dataOut.head().getString("SalesName_"));
        section.addLine("客户简称：%s", dataOut.head().getString("CusName_"));

        // Moves the record cursor back to the first row before the grid is built over the data
        // set.
        dataOut.first();

        // 内容
        var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        var col1 = new DateField(grid, "单据日期", "TBDate_");
        // The document number is shown as a link built from TBNo_ and It_.
        var it = new TBLinkField(grid, "单据编号", "TBNo_", "It_");
        var col2 = new DescSpecField(grid, "品名规格", "PartCode_");
        col2.setShortName("");
        var col3 = new StringField(grid, "单位", "Unit_", 4);
        var col4 = new DoubleField(grid, "数量", "Num_");
        var col5 = new DoubleField(grid, "赠品数量", "SpareNum_");
        var col6 = new DoubleField(grid, "单价", "OriUP_");
        var col7 = new DoubleField(grid, "金额", "OriAmount_");
        var col8 = new DoubleField(grid, "业务奖金比例", "SalesScale_");
        var col9 = new DoubleField(grid, "奖金", "Amount_");

        // 移动端
        if (getClient().isPhone()) {
            // On phones the nine columns are regrouped into five lines, each pair after the first
            // shown as a table.
            grid.addLine().addItem(new AbstractField[]{it, col2});
            grid.addLine().addItem(new AbstractField[]{col1, col3}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col6, col7}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col8, col9}).setTable(true);
        }

        return jspPage;
    }

    /**
     * Dispatch by function code is handed to the base class's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
