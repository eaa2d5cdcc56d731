/*
 * Lets a user keep a list of customers under special attention, each with a level code of 0, 1 or
 * 2 (普通, 重要, 极重要): search and view it, add customers, change their level, remove them, and export
 * the list to Excel. execute and selectCus render pages from the SvrSpecialCus search and
 * searchCus services. append, updateCusLevel and deleteSpecialCus take the checked checkBoxName
 * values, call the matching service and redirect. Redirects carry their result through a per-user
 * MemoryBuffer under the key "msg". The "FrmSpecialCus" buffer is shared by execute,
 * updateCusLevel and deleteSpecialCus, and the "FrmSpecialCus.selectCus" buffer by selectCus and
 * append; each page shows that message once and then clears it.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.trade.entity.SpecialCusEntity;

/**
 * 特别关注客户信息
 *
 */
@Webform(module = "TOrd", name = "特别关注客户", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmSpecialCus extends CustomForm {
    /**
     * Main page: a search block, a grid of the customers under attention, footer actions that act
     * on the checked rows, and an Excel export link for the current search.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("特别关注客户");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("在此添加特别关注的客户信息，并可标识关注等级（普通、重要、及重要）");

        UIFooter footer = jspPage.getFooter();
        // The check-all control targets the checkBoxName inputs written by the select column
        // below.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("增加", "FrmSpecialCus.selectCus");
        footer.addButton("变更关注等级", "javascript:updateLevel();");
        // Submits the grid form form2 to deleteSpecialCus, which reads the checked checkBoxName
        // values.
        footer.addButton("取消关注", "javascript:submitForm('form2','1','FrmSpecialCus.deleteSpecialCus');");

        // The buffer key is the same one updateCusLevel and deleteSpecialCus write "msg" into, so
        // their results show here after the redirect; try-with-resources closes the buffer on
        // every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSpecialCus")) {
            jspPage.addScriptFile("js/base/product/updateLevel.js");
            jspPage.addScriptCode(html -> html.print("trCheck();"));

            // 查询区块
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSpecialCus").dataRow(new DataRow()).strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 增加查询区域
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            // Gives the row limit a default of 500 before the saved config and the request are
            // read.
            search.dataRow().setValue("MaxRecord_", 500);
            // The empty key stands for all levels; "0", "1" and "2" are the same codes the
            // selectCus footer buttons use for the three levels.
            search.addBlock(style.getString("关注等级", "Level_").toMap("", "所有")//
                    .toMap("0", "普通").toMap("1", "重要").toMap("2", "极重要"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataRow headIn = search.dataRow();
            var svr = new LocalService(this, TradeServices.SvrSpecialCus.search.id());
            // The whole search row (SearchText_, MaxRecord_, Level_) goes to the service head
            // unchanged.
            svr.dataIn().head().copyValues(headIn);
            // On failure only the service message is shown; the grid, the export link and any
            // buffered message are skipped.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            DataGrid grid = jspPage.createGrid(form, dataOut);

            // The checkbox value is CusCode_, which is what updateCusLevel and deleteSpecialCus
            // read back as checkBoxName.
            CustomField select = new CustomField(grid, "选择", 2);
            select.setAlign("center").setShortName("");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("CusCode_"));
            });

            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "客户简称", "ShortName_", 4);
            col1.setShortName("");

            UserField col2 = new UserField(grid, "主责业务", "SalesCode_", "SalesName_");

            StringField col3 = new StringField(grid, "手机号码", "Mobile_", 4);

            // Shows the stored Level_ code as one of the three enum names.
            RadioField col4 = new RadioField(grid, "关注等级", "Level_", 4);
            col4.add(SpecialCusEntity.CusLevelEnum.普通.name(), //
                    SpecialCusEntity.CusLevelEnum.重要.name(), //
                    SpecialCusEntity.CusLevelEnum.极重要.name());

            DateTimeField col5 = new DateTimeField(grid, "关注时间", "AppDate_");

            // Phones get a three-line layout per record; other clients keep the grid's default
            // columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
            // 导出Excel
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            UrlRecord url = exportSection.addUrl();
            url.setName("导出到Excel");
            url.setSite("FrmSpecialCus.export");
            url.putParam("service", svr.service());
            // The link passes the service id and export key of the search just run to
            // FrmSpecialCus.export.
            url.putParam("exportKey", svr.getExportKey());

            // A non-empty message is shown once and then blanked in the buffer, so a later refresh
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Page for picking customers to add: searches candidates through searchCus and lists them with
     * checkboxes inside a form that posts to append.
     */
    public IPage selectCus() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSpecialCus", "特别关注客户");
        header.setPageTitle("增加");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        // Each of the three buttons submits form2 with a different level code, matching the 0/1/2
        // codes of the level filter.
        footer.addButton("极重要", "javascript:submitForm('form2','2');");
        footer.addButton("重要", "javascript:submitForm('form2','1');");
        footer.addButton("普通", "javascript:submitForm('form2','0');");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("添加需要特别关注的客户");
        section.addLine("下方三个按钮添加后分别对应三个等级");

        // Uses its own buffer key, the one append writes its result to before redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSpecialCus.selectCus")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            // 查询区块
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSpecialCus.selectCus").dataRow(new DataRow()).strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_selectCus_search");
            // 增加查询区域
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("客户搜索", "SearchText_").autofocus(true), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataRow headIn = search.dataRow();
            DataSet dataOut;
            // getDataOutElseThrow raises ServiceExecuteException when the service fails; its
            // message is shown in place of the grid.
            try {
                dataOut = TradeServices.SvrSpecialCus.searchCus
                        .callLocal(this, headIn)
                        .getDataOutElseThrow();
            } catch (ServiceExecuteException e) {
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmSpecialCus.append");
            DataGrid grid = jspPage.createGrid(form, dataOut);

            StringField select = new StringField(grid, "选择", "checkbox", 2);
            select.setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Candidate rows carry the customer code in Code_, not CusCode_ as on the main
                // page; append receives these values as checkBoxName.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("Code_"));
            });

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "客户简称", "ShortName_", 4);
            col1.setShortName("");
            UserField col2 = new UserField(grid, "主责业务", "SalesCode_", "SalesName_");
            StringField col3 = new StringField(grid, "手机号码", "Mobile_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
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
     * Adds the checked customers at the chosen level, stores the outcome as "msg" in the selectCus
     * buffer and returns to selectCus.
     */
    public IPage append() {
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        String status = getRequest().getParameter("opera");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSpecialCus.selectCus")) {
            // getParameterValues returns null when no box was checked; both null and empty end in
            // a warning and a redirect, with no service call.
            if (checkBox == null || checkBox.length == 0) {
                // 重定向页面
                buff.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, "FrmSpecialCus.selectCus");
            }

            var svr = new LocalService(this, TradeServices.SvrSpecialCus.append.id());
            // The level goes once into the head and applies to every appended row.
            svr.dataIn().head().setValue("Level_", status);
            DataSet dataIn = svr.dataIn();
            // One row per checked code: checking two customers gives two rows, each carrying only
            // CusCode_.
            for (String item : checkBox) {
                dataIn.append();
                dataIn.setValue("CusCode_", item);
            }

            // Success or failure, the message is buffered and the page redirects, so the user
            // lands back on the candidate list.
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "添加成功！");
            }

            // 重定向页面
            return new RedirectPage(this, "FrmSpecialCus.selectCus");
        }
    }

    /**
     * Sets one level on every checked customer; its result message is shown on the main page.
     */
    public IPage updateCusLevel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSpecialCus")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            String level = getRequest().getParameter("level");

            // The level is checked before the selection, so a request missing both reports only
            // the missing level.
            if (level == null || "".equals(level)) {
                buff.setValue("msg", "关注等级不允许为空！");
                return new RedirectPage(this, "FrmSpecialCus");
            }

            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要修改等级的客户！");
                return new RedirectPage(this, "FrmSpecialCus");
            }

            var svr = new LocalService(this, TradeServices.SvrSpecialCus.updateCusLevel.id());

            DataSet dataIn = svr.dataIn();
            // Unlike append, the level is written on each row next to its CusCode_, not in the
            // head.
            for (String cusCode : items) {
                dataIn.append();
                dataIn.setValue("Level_", level);
                dataIn.setValue("CusCode_", cusCode);
            }

            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "批次修改客户等级完成！");
            }

            return new RedirectPage(this, "FrmSpecialCus");
        }
    }

    /**
     * Removes the checked customers from the list through deleteSpecialCus and reports back on the
     * main page.
     */
    public IPage deleteSpecialCus() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSpecialCus")) {
            String[] items = getRequest().getParameterValues("checkBoxName");

            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要取消关注的客户！");
                return new RedirectPage(this, "FrmSpecialCus");
            }

            var svr = new LocalService(this, TradeServices.SvrSpecialCus.deleteSpecialCus.id());

            DataSet dataIn = svr.dataIn();
            // One row per checked code, holding CusCode_ only.
            for (String cusCode : items) {
                dataIn.append();
                dataIn.setValue("CusCode_", cusCode);
            }

            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "取消关注客户完成！");
            }
            return new RedirectPage(this, "FrmSpecialCus");
        }
    }

    /**
     * Hands export to ExportExcelQueue with the form name and this export route, the target of the
     * link built in execute.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSpecialCus", "FrmSpecialCus.export");
    }

    /**
     * Forwards funcId unchanged to the inherited callDefault and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
