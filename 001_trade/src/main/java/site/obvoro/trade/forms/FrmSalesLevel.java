/*
 * Maintains salespeople's business levels and their superior accounts for each effective
 * year-month, with pages to search, add, modify and delete records. Each page builds a
 * UICustomPage, hands the entered row to the matching TradeServices.SvrSalesLevel call, and shows
 * any failure message on the same page. Successful saves and deletes put a note under "msg" in a
 * per-user MemoryBuffer and redirect. The page the user lands on then shows that note once and
 * blanks it. The delete action writes to the list page's buffer on success and to the modify
 * page's buffer on failure, so those buffer names must stay matched.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TOrd", name = "业务等级维护", group = MenuGroupEnum.选购菜单)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class FrmSalesLevel extends CustomForm {

    /**
     * Builds the search form and the result grid, then shows any note that delete left in this
     * page's buffer.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("业务等级维护");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("维护业务等级以及上级帐号");
        section.addLine("等级1为最高级");
        section.addLine("业务上级帐号也需要进行新增，否则将无法计算提成");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmSalesLevel.append");

        // The buffer name is also used by delete() to leave its success note, so the two must
        // agree.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSalesLevel")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) lets the form read fields that aren't declared as blocks, and the
            // buffer keeps the last search criteria for this user.
            search.buffer(buff).action("FrmSalesLevel").dataRow(new DataRow()).strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("业务人员", "SalesCode_")));
            search.addBlock(style.getString("上级人员", "ParentCode_"));
            // The pattern wants six digits, four for the year then two for the month, matching the
            // yyyyMM placeholder and the dialog.
            search.addBlock(style.getString("生效年月", "YM_")
                    .patten("\\d{4}\\d{2}")
                    .placeholder("yyyyMM")
                    .dialog(DialogConfig.showYMDialog())
                    .required(true));
            // Sets the current year-month as the default before loadConfig and readAll run, so
            // submitted or buffered values can override it.
            search.dataRow().setValue("YM_", new FastDate().getYearMonth());

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The whole search row, including the required YM_, goes to the service; on failure
            // the page shows only the message and no grid.
            ServiceSign svr = TradeServices.SvrSalesLevel.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "生效年月", "YM_", 4);

            UserField col2 = new UserField(grid, "业务人员", "SalesCode_", "SalesName");
            col2.setShortName("");
            // The labels are added in order, so the three level labels line up with the 1, 2 and 3
            // codes used in the append and modify forms, and the first label takes the slot before
            // them.
            RadioField col3 = new RadioField(grid, "业务等级", "Level_", 4);
            col3.add("等级异常", "等级1", "等级2", "等级3");
            UserField col4 = new UserField(grid, "上级人员", "ParentCode_", "ParentName");

            StringField col5 = new StringField(grid, "备注", "Remark_", 8);
            OperaField opera = new OperaField(grid);
            // Each row links to the modify page with its YM_ and SalesCode_, which modify() needs
            // to download the record.
            opera.setShortName("").createUrl((ds, url) -> {
                url.setSite("FrmSalesLevel.modify");
                url.putParam("ym", ds.getString("YM_"));
                url.putParam("salesCode", ds.getString("SalesCode_"));
            });
            // The phone layout stacks the columns into four lines; other clients keep the plain
            // column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5);
            }

            // Shows a pending note, such as one left by delete(), then blanks it so it appears
            // only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows an empty add form and, when the request carries "opera", submits it. On success it
     * redirects back to this page so the form comes up empty for another entry.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSalesLevel", "业务等级维护");
        header.setPageTitle("增加");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增业务帐号");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSalesLevel.append")) {

            // save() shows a wait message before submitting the form with the given id; the
            // footer's 保存 button calls it.
            jspPage.addScriptFunction(html -> {
                html.println("function save(id) {");
                html.println("    showMsg(\"系统正在处理您的请求...\");");
                html.println("    submitForm(id);");
                html.println("}");
            });

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmSalesLevel.append");
            form.setId("append");

            CodeNameField fdCode = new CodeNameField(form, "业务帐号", "SalesCode_");
            // The code fields are read-only and filled through the user dialog, which also fills
            // the matching name field.
            fdCode.setReadonly(true);
            fdCode.setNameField("SalesName");
            fdCode.setDialog(DialogConfig.showUserDialog());

            StringField fdYM = new StringField(form, "生效年月", "YM_");
            fdYM.setPlaceholder("yyyyMM");
            fdYM.setDialog(DialogConfig.showYMDialog());

            CodeNameField fdParent = new CodeNameField(form, "所属上级", "ParentCode_");
            fdParent.setReadonly(true);
            fdParent.setNameField("ParentName");
            fdParent.setDialog(DialogConfig.showUserDialog());

            new OptionField(form, "业务等级", "Level_").put("1", "等级1").put("2", "等级2").put("3", "等级3");

            new StringField(form, "备注", "Remark_");

            // readAll has to run before form.current() is used, because the service call below
            // sends those values.
            form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:save('%s')", form.getId()));

            // Only a submission marked with "opera" saves; a plain visit only renders the form.
            if (getRequest().getParameter("opera") != null) {
                ServiceSign svrAppend = TradeServices.SvrSalesLevel.append.callLocal(this, form.current());
                if (svrAppend.isFail()) {
                    jspPage.setMessage(svrAppend.message());
                    return jspPage;
                }

                // The note is kept in this page's buffer because the redirect starts a new
                // request, and the lines below show it there.
                buff.setValue("msg", "新增成功，您可以继续添加或返回！");
                return new RedirectPage(this, "FrmSalesLevel.append");
            }

            String msg = jspPage.getValue(buff, "msg");
            // Here the check is against "" only, not Utils.isEmpty as in execute.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Loads one record by salesCode and ym, shows its audit details, and offers save and delete.
     * Both keys must be non-empty, or the page stops with a message.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSalesLevel", "业务等级维护");
        header.setPageTitle("修改");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改业务等级、上级帐号等栏位");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSalesLevel.modify")) {

            jspPage.addScriptFunction(html -> {
                html.println("function save(id) {");
                html.println("    showMsg(\"系统正在处理您的请求...\");");
                html.println("    submitForm(id);");
                html.println("}");
            });
            jspPage.addScriptFunction(html -> {
                html.println("function deleteCode(url) {");
                html.println("    showMsg(\"系统正在处理您的请求...\");");
                html.println("    location.href=url;");
                html.println("}");
            });

            // The keys come through the modify buffer, which is also where this page's "msg" is
            // read from; the grid link passes them as request parameters.
            String salesCode = jspPage.getValue(buff, "salesCode");
            if ("".equals(salesCode)) {
                jspPage.setMessage("业务代码为空，请重新进入");
                return jspPage;
            }

            String ym = jspPage.getValue(buff, "ym");
            if ("".equals(ym)) {
                jspPage.setMessage("生效年月为空，请重新进入");
                return jspPage;
            }

            // The download must succeed, because its head row feeds both the audit lines and the
            // form record.
            ServiceSign svr = TradeServices.SvrSalesLevel.download.callLocal(this, DataRow.of("YM_", ym,
                    "SalesCode_", salesCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataRow ds = svr.dataOut().head();
            // addLine fills the %s placeholders from the audit user code and name, linking to that
            // user's info page.
            section.addLine("更新人员：<a href=\"UserInfo?code=%s\">%s</a>", ds.getString("UpdateUser_"), ds.getString("UpdateName"));
            section.addLine("更新时间：" + ds.getString("UpdateDate_"));
            section.addLine("建档人员：<a href=\"UserInfo?code=%s\">%s</a>", ds.getString("AppUser_"), ds.getString("AppName"));
            section.addLine("建档时间：" + ds.getString("AppDate_"));
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmSalesLevel.modify");
            form.setId("modify");
            // The downloaded row becomes the form record, so read-only fields such as department,
            // role and mobile show stored values.
            form.setRecord(ds);

            StringField fdCode = new StringField(form, "业务帐号", "SalesCode_");
            fdCode.setReadonly(true);

            StringField fdName = new StringField(form, "业务姓名", "SalesName");
            fdName.setReadonly(true);

            StringField fdDept = new StringField(form, "部门", "DeptName");
            fdDept.setReadonly(true);

            StringField fdRoleName = new StringField(form, "角色", "RoleName");
            fdRoleName.setReadonly(true);

            StringField fdMobile = new StringField(form, "手机", "Mobile_");
            fdMobile.setReadonly(true);

            CodeNameField fdParent = new CodeNameField(form, "所属上级", "ParentCode_");
            fdParent.setReadonly(true);
            fdParent.setNameField("ParentName");
            fdParent.setDialog(DialogConfig.showUserDialog());

            new OptionField(form, "业务等级", "Level_").put("1", "等级1").put("2", "等级2").put("3", "等级3");

            new StringField(form, "备注", "Remark_");

            form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:save('%s')", form.getId()));

            // The delete URL carries the same two keys, and deleteCode() navigates to it after
            // showing a wait message.
            UrlRecord url2 = new UrlRecord();
            url2.setSite("FrmSalesLevel.delete");
            url2.putParam("salesCode", salesCode);
            url2.putParam("ym", ym);
            footer.addButton("删除", String.format("javascript:deleteCode('%s')", url2.getUrl()));

            if (getRequest().getParameter("opera") != null) {
                // The keys are put in the row first and the form's current values are copied over
                // them, so the service gets both the keys and the edited fields.
                DataRow head = DataRow.of("SalesCode_", salesCode, "YM_", ym);
                head.copyValues(form.current());

                ServiceSign svrModify = TradeServices.SvrSalesLevel.modify.callLocal(this, head);
                if (svrModify.isFail()) {
                    jspPage.setMessage(svrModify.message());
                    return jspPage;
                }

                buff.setValue("msg", "修改成功！");
                // Redirects back to this page, which reads the keys again through its buffer, and
                // the saved note is shown there once.
                return new RedirectPage(this, "FrmSalesLevel.modify");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Deletes the record named by the request parameters. Missing keys and service failures send
     * the user back to the modify page with a note in its buffer. Success goes to the list page
     * with a note naming the deleted account and year-month.
     */
    public IPage delete() {
        String salesCode = getRequest().getParameter("salesCode");
        String ym = getRequest().getParameter("ym");
        // Two buffers are open at once: the list page's one for the success note and the modify
        // page's one for error notes.
        try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSalesLevel")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmSalesLevel.modify")) {
                if (Utils.isEmpty(salesCode)) {
                    buff.setValue("msg", "需删除的业务帐号不允许为空！");
                    return new RedirectPage(this, "FrmSalesLevel.modify");
                }
                if (Utils.isEmpty(ym)) {
                    buff.setValue("msg", "需删除的生效年月不允许为空！");
                    return new RedirectPage(this, "FrmSalesLevel.modify");
                }

                ServiceSign svr = TradeServices.SvrSalesLevel.delete.callLocal(this, DataRow.of("SalesCode_", salesCode, "YM_", ym));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmSalesLevel.modify");
                }

                // Example: salesCode A01 and ym 202401 give the note "业务帐号 A01 生效年月 202401 已删除",
                // which execute() shows and then blanks.
                buffSearch.setValue("msg", String.format("业务帐号 %s 生效年月 %s 已删除", salesCode, ym));
                return new RedirectPage(this, "FrmSalesLevel");
            }
        }
    }

    /**
     * Routes the requested function code through the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
