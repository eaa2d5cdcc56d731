/*
 * Serves the web pages for keeping a watch list of products, each with a level code of 0, 1 or 2,
 * and for reporting their sales. execute lists the watched products and posts ticked product codes
 * to updatePartLevel or deleteSpecialPart, while selectPart lists candidate products and posts
 * them to append. Each of these three write actions stores a result message under msg in a
 * MemoryBuffer and redirects; the target page shows that message once and clears it. specialSale
 * and specialSaleDetail call the same service with Mode set to Total or Detail. The three export
 * methods pair with export links that carry the service id and export key of the last search.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.trade.entity.SpecialPartEntity;

/**
 * Prototype scope makes the Spring container build a new instance each time this bean is
 * requested, so per-request state kept on the instance is not shared between requests.
 */
@Webform(module = "TOrd", name = "特别关注商品", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmSpecialPart extends CustomForm {

    /**
     * Builds the main list page: a search form whose values live in the FrmSpecialPart buffer, a
     * grid of watched products returned by the search service, an export link, and any message
     * left by updatePartLevel or deleteSpecialPart.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("特别关注商品");
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("在此添加特别关注的商品信息，并可标识关注等级（普通、重要、及重要）");
        }
        {
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("FrmSpecialPart.specialSale").setName("特别关注销售统计");
        }
        {//底部工具条
            UIFooter footer = jspPage.getFooter();
            // checkBoxName is also the name of each row checkbox rendered below and the parameter
            // that updatePartLevel and deleteSpecialPart read, so the check-all control, the grid
            // and those actions must all keep the same name.
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton("增加", "FrmSpecialPart.selectPart");
            footer.addButton("变更关注等级", "javascript:updateLevel();");
            // form2 here must match the id given to the grid's form further down;
            // deleteSpecialPart then reads the ticked codes posted from that form.
            footer.addButton("取消关注", "javascript:submitForm('form2','1','FrmSpecialPart.deleteSpecialPart');");
        }
        // The buffer key FrmSpecialPart is the same one updatePartLevel and deleteSpecialPart open
        // when they write msg before redirecting back here, which is how their result reaches this
        // page.
        try (MemoryBuffer buff = new MemoryBuffer(site.obvoro.common.core.BufferType.getUserForm, getUserCode(), "FrmSpecialPart")) {
            jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
            jspPage.addScriptCode(html -> html.print("trCheck();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSpecialPart").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // On a phone the level filter starts hidden and the plain template is used; on any
            // other client the filter uses the selectable display mode and the _pc template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            // Sets a default of 500 rows on the search row; it is set after the block is added and
            // before loadConfig and readAll run.
            search.dataRow().setValue("MaxRecord_", 500);
            // part_brand_dialog
            search.addBlock(style.getString("商品品牌", "Brand_")
                    .dialog(DialogConfig.showBrandDialog()).readonly(true)
                    .placeholder("请点击获取品牌"));
            search.addBlock(style.getString("商品类别", "partClass")
                    .dialog(DialogConfig.showProductClassDialog()).placeholder("请点击选择商品类别").readonly(true));
            //关注等级
            search.addBlock(style.getString("关注等级", "Level_").toMap("", "所有").toMap("0", "普通").toMap("1", "重要").toMap("2", "极重要"))
                    .display(display);
            // The level filter added above maps the empty value to all levels and the codes 0, 1
            // and 2 to the three levels that the grid's radio column shows.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            DataRow headIn = search.dataRow();
            // The class dialog fills partClass as names joined by ->, and splitting it fills
            // Class1_ to Class3_ for the service. For example A->B gives Class1_ A and Class2_ B
            // and leaves Class3_ unset. An empty partClass splits into one empty string, so
            // Class1_ is set to empty. Any segment past the third is ignored.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);

            // The whole search row, including the derived class fields, is copied into the service
            // head. On failure the page is returned with only the service message, with no grid,
            // export link or buffered message.
            LocalService svr = new LocalService(this, TradeServices.SvrSpecialPart.search.id());
            svr.dataIn().head().copyValues(headIn);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 显示数据
            {
                UIForm form1 = new UIForm(jspPage.getContent());
                // The id form2 is the target named in the footer's submitForm call for cancelling,
                // so the ticked rows of this grid are what deleteSpecialPart receives.
                form1.setId("form2");
                DataGrid grid = jspPage.createGrid(form1, dataOut);
                // 选择
                AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                select.createText((ds, html) -> {
                    // Each checkbox carries the row's product code as its value, so ticking three
                    // rows sends three checkBoxName values to the server.
                    html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", ds.getString("PartCode_"));
                });
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "品牌", "Brand_", 4);
                AbstractField col2 = new StringField(grid, "商品类别", "Class1_", 6);
                // Joins only the non-empty class levels with a dash: Class1_ A, Class2_ B and an
                // empty Class3_ print A-B, and a lone Class1_ prints as it is.
                col2.createText((ds, html) -> {
                    String class1 = ds.getString("Class1_");
                    if (!"".equals(ds.getString("Class2_"))) {
                        class1 += "-" + ds.getString("Class2_");
                    }
                    if (!"".equals(ds.getString("Class3_"))) {
                        class1 += "-" + ds.getString("Class3_");
                    }
                    html.print(class1);
                });
                DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
                col3.setShortName("");
                StringField col4 = new StringField(grid, "单位", "Unit_", 4);
                RadioField col5 = new RadioField(grid, "关注等级", "Level_", 4);
                // The radio options are the three level names in enum order, matching the codes 0,
                // 1 and 2 used by the search filter.
                col5.add(SpecialPartEntity.SpecialLevelEnum.普通.name(), SpecialPartEntity.SpecialLevelEnum.重要.name(), SpecialPartEntity.SpecialLevelEnum.极重要.name());
                DateTimeField col6 = new DateTimeField(grid, "关注时间", "AppDate_");

                // Explicit grid lines are laid out only for phones; on other clients no lines are
                // added here.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6);
                }
            }
            {
                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                UrlRecord url = section.addUrl();
                url.setName("导出到Excel");
                url.setSite("FrmSpecialPart.export");
                // The export link carries this search's service id and export key as request
                // parameters for the export method.
                url.putParam("service", svr.service());
                url.putParam("exportKey", svr.getExportKey());
            }
            // Shows a message left in the buffer by a redirecting action, then blanks it so a
            // reload or a later visit does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export through ExportExcelQueue, naming this form and the export entry; the
     * service and exportKey parameters come from the link built in execute.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSpecialPart", "FrmSpecialPart.export");
    }

    /**
     * Lists candidate products with a search form so the user can tick them and add them at one of
     * three levels; the grid's form posts to append, which redirects back here with its message.
     */
    public IPage selectPart() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSpecialPart", "特别关注商品");
        header.setPageTitle("增加");
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("添加需要特别关注的商品");
            section.addLine("下方三个按钮添加后分别对应三个等级");
        }
        {
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            // Each button submits form2 with a level code; 2, 1 and 0 are the same codes that the
            // list page's filter maps to its three levels.
            footer.addButton("极重要", "javascript:submitForm('form2','2');");
            footer.addButton("重要", "javascript:submitForm('form2','1');");
            footer.addButton("普通", "javascript:submitForm('form2','0');");
        }
        // The buffer key FrmSpecialPart.selectPart is the one append writes msg under, so the add
        // result is shown on this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSpecialPart.selectPart")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSpecialPart.selectPart").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(getClass().getSimpleName() + "_selectPart_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            // Sets the default of 500 rows before loadConfig and readAll run, as in execute.
            search.dataRow().setValue("MaxRecord_", 500); // 默认最多500条
            // 自 - 至
            search.addBlock(style.getString("上市起始", "YMFrom").dialog(DialogConfig.showYMDialog()).placeholder("yyyyMM").patten("\\d{4}\\d{2}"));
            search.addBlock(style.getString("上市截止", "YMTo").dialog(DialogConfig.showYMDialog()).placeholder("yyyyMM").patten("\\d{4}\\d{2}"));

            // part_brand_dialog
            search.addBlock(style.getString("商品品牌", "Brand_")
                    .dialog(DialogConfig.showBrandDialog()).placeholder("请点击获取品牌").readonly(true));
            search.addBlock(style.getString("商品类别", "partClass")
                    .dialog(DialogConfig.showProductClassDialog()).placeholder("请点击选择商品类别").readonly(true));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // Same split as in execute: A->B->C fills Class1_ to Class3_ with A, B and C, and an
            // empty partClass sets Class1_ to empty.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = search.dataRow();
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);
            // 调用服务
            DataSet dataOut;
            try {
                // A ServiceExecuteException from the call is caught and its message is shown on a
                // page that has no grid and no buffered message.
                dataOut = TradeServices.SvrSpecialPart.searchPart.callLocal(this, headIn).getDataOutElseThrow();
            } catch (ServiceExecuteException e) {
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }

            {
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                // Submitting this form sends each ticked Code_ value as a checkBoxName parameter
                // to append.
                form2.setAction("FrmSpecialPart.append");

                // 显示数据
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                // 选择
                AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                select.createText((ds, html) -> {
                    // The checkbox value comes from the Code_ column of this data set, whereas the
                    // list page uses PartCode_.
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", ds.getString("Code_"));
                });
                // 序号
                ItField it = new ItField(grid);
                // 品牌
                StringField col1 = new StringField(grid, "品牌", "Brand_", 4);
                // 商品类别
                AbstractField col2 = new StringField(grid, "商品类别", "Class1_", 6);
                // Joins the non-empty class levels with a dash, the same rule as the list page.
                col2.createText((ds, html) -> {
                    String class1 = ds.getString("Class1_");
                    if (!"".equals(ds.getString("Class2_"))) {
                        class1 += "-" + ds.getString("Class2_");
                    }
                    if (!"".equals(ds.getString("Class3_"))) {
                        class1 += "-" + ds.getString("Class3_");
                    }
                    html.print(class1);
                });
                // 品名规格
                DescSpecField col3 = new DescSpecField(grid, "品名规格", "Code_");
                col3.setShortName("");
                // 单位
                StringField col4 = new StringField(grid, "单位", "Unit_", 4);

                // Phone-only layout; three lines group sequence and description, brand with unit,
                // then class.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col4).setTable(true);
                    grid.addLine().addItem(col2);
                }
            }
            // Shows the message append left in this page's buffer once, then blanks it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds the ticked products at the level taken from the opera parameter, then always redirects
     * to selectPart. The level goes once into the service head and each code becomes its own body
     * row, so three ticks give three rows sharing one level. With nothing ticked the service is
     * not called and a prompt is left for selectPart instead.
     */
    public IPage append() {
        // 获取页面参数
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        String status = getRequest().getParameter("opera");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSpecialPart.selectPart")) {
            // getParameterValues returns null when no checkbox was ticked, so both null and an
            // empty array are treated as no selection.
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, "FrmSpecialPart.selectPart");
            }

            // The service is built only after the selection check, so an empty submit never
            // reaches it.
            LocalService svr = new LocalService(this, TradeServices.SvrSpecialPart.append.id());
            svr.dataIn().head().setValue("Level_", status);
            DataSet dataIn = svr.dataIn();
            for (String item : checkBox) {
                // append moves the data set to a new row before setValue, so each code lands in
                // its own row rather than overwriting the previous one.
                dataIn.append();
                dataIn.setValue("PartCode_", item);
            }
            // Either the service message or the success text goes into msg for selectPart to show
            // once after the redirect.
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "添加成功！");
            }
        }
        return new RedirectPage(this, "FrmSpecialPart.selectPart");
    }

    /**
     * Sets a new level on the ticked products and redirects to the list page. Unlike append, the
     * level is repeated on every body row next to its PartCode_ instead of being put in the head.
     */
    public IPage updatePartLevel() {
        // 获取页面参数
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmSpecialPart")) {
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            String level = this.getRequest().getParameter("level");
            // Both an empty and a missing level are rejected before any service call; equals on
            // the literal returns false for null, so the null check after it is still reached
            // without error.
            if ("".equals(level) || level == null) {
                buff.setValue("msg", "关注等级不允许为空！");
                return new RedirectPage(this, "FrmSpecialPart");
            }
            // The level is checked before the selection, so a request with neither reports the
            // missing level.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要修改等级的商品！");
                return new RedirectPage(this, "FrmSpecialPart");
            }
            LocalService svr = new LocalService(this, TradeServices.SvrSpecialPart.updatePartLevel.id());
            DataSet dataIn = svr.dataIn();
            // Two ticked codes with level 1 produce two rows, each holding Level_ 1 and its own
            // PartCode_.
            for (String partCode : items) {
                dataIn.append();
                dataIn.setValue("Level_", level);
                dataIn.setValue("PartCode_", partCode);
            }
            // The outcome message is written to the FrmSpecialPart buffer, which execute reads and
            // clears after the redirect.
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "批次修改商品等级完成！");
            }
            return new RedirectPage(this, "FrmSpecialPart");
        }
    }

    /**
     * Removes the ticked products from the watch list and redirects to the list page, leaving
     * either the service message or a completion message in the shared buffer.
     */
    public IPage deleteSpecialPart() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSpecialPart")) {
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            // No ticked rows means a null or empty array; the user gets a prompt and the service
            // is not called.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要取消关注的商品！");
                return new RedirectPage(this, "FrmSpecialPart");
            }
            LocalService svr = new LocalService(this, TradeServices.SvrSpecialPart.deleteSpecialPart.id());
            DataSet dataIn = svr.dataIn();
            // Each code becomes its own body row; the head is left empty.
            for (String partCode : items) {
                dataIn.append();
                dataIn.setValue("PartCode_", partCode);
            }
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "取消关注商品完成！");
            }
            return new RedirectPage(this, "FrmSpecialPart");
        }
    }

    // 特别关注销售统计
    public IPage specialSale() {
        // Builds the sales summary page: per watched product totals over a date range, filtered by
        // customer, salesperson, class and level, with column sums in the toolbar and an export
        // link.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSpecialPart", "特别关注商品");
        header.setPageTitle("特别关注销售统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("查询特别关注的商品在时间范围的销售数据");
        }
        {// 右上角工具栏
            UISheetUrl section = new UISheetUrl(toolbar);
            // This toolbar link passes an empty partCode, so the detail page clears its search
            // text instead of keeping a product code.
            section.addUrl().setSite("FrmSpecialPart.specialSaleDetail").setName("统计明细").putParam("partCode", "");
        }
        // 调用服务获得 dataSet
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmSpecialPart.specialSale")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSpecialPart.specialSale").dataRow(new DataRow()).strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_specialSale_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_specialSale_search_pc");
            }

            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // partCode is read through getValue with this page's buffer; when present it pre-fills
            // the search text.
            String partCode = jspPage.getValue(buff, "partCode");
            if (!Utils.isEmpty(partCode)) {
                search.dataRow().setValue("SearchText_", partCode);
            }
            search.addBlock(style.getDate("起始日期", "TBDate_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // The date range defaults to the first and last day of the current month; both
            // defaults are set before readAll runs.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            search.addBlock(style.getDate("截止日期", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            // 客户搜索
            search.addBlock(style.getCodeName("客户搜索", "CusCode_", DialogConfig.showCusDialog())
                    .placeholder("点击选择获取客户").readonly(true)).display(display);
            // 业务人员
            search.addBlock(style.getCodeName("业务人员", "SalesCode_", DialogConfig.showsalesmanDialog())
                    .placeholder("请点击获取业务人员").readonly(true)).display(display);

            search.addBlock(style.getString("商品类别", "partClass")
                    .dialog(DialogConfig.showProductClassDialog()).placeholder("请点击选择商品类别").readonly(true));
            // 关注等级
            search.addBlock(style.getString("关注等级", "Level_").toMap("", "所有").toMap("0", "普通").toMap("1", "重要").toMap("2", "极重要"))
                    .display(display);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            //判断有无查询，无查询则不加载数据
            String submit = this.getRequest().getParameter("submit");
            String pageNo = this.getRequest().getParameter("pageno");
            // A first visit with neither submit nor pageno returns only the search form, so the
            // service runs only on a search or a page change.
            if (Utils.isEmpty(submit) && Utils.isEmpty(pageNo)) {
                return jspPage;
            }

            // Class path split as on the other pages: up to three segments fill Class1_ to
            // Class3_.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = search.dataRow();
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);

            // Same service id as the detail page; the head field Mode set to Total here and to
            // Detail there is what tells the two calls apart.
            LocalService svr = new LocalService(this, TradeServices.SvrSpecialPart.specialSale.id());
            // 标识查询合计数据
            headIn.setValue("Mode", "Total");
            svr.dataIn().head().copyValues(headIn);
            if (svr.exec()) {
                DataSet dataOut = svr.dataOut();
                // 构建页面Grid
                {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    ItField it = new ItField(grid);
                    //商品编号
                    StringField col1 = new StringField(grid, "商品编号", "PartCode_", 5);
                    //商品类别
                    AbstractField col12 = new StringField(grid, "商品类别", "Class1_", 6);
                    col12.createText((ds, html) -> {
                        String class1 = ds.getString("Class1_");
                        if (!"".equals(ds.getString("Class2_"))) {
                            class1 += "-" + ds.getString("Class2_");
                        }
                        if (!"".equals(ds.getString("Class3_"))) {
                            class1 += "-" + ds.getString("Class3_");
                        }
                        html.print(class1);
                    });
                    //品名规格
                    DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                    col2.setShortName("");
                    // 当前库存
                    DoubleField col13 = new DoubleField(grid, "当前库存", "Stock_", 4);
                    //可用库存
                    boolean avaiStockOption = AvailableStockOption.isOn(this);
                    DoubleField col14 = null;
                    if (avaiStockOption) {
                        col14 = new DoubleField(grid, "可用库存", "AvaiStock_", 4);
                    }
                    //关注等级
                    RadioField col11 = new RadioField(grid, "关注等级", "Level_", 4);
                    col11.add(SpecialPartEntity.SpecialLevelEnum.普通.name(), SpecialPartEntity.SpecialLevelEnum.重要.name(), SpecialPartEntity.SpecialLevelEnum.极重要.name());
                    //销售数量
                    DoubleField col6 = new DoubleField(grid, "销售数量", "Num_", 4);
                    //销售金额
                    DoubleField col7 = new DoubleField(grid, "销售金额", "Amount_", 4);
                    //退货数量
                    DoubleField col8 = new DoubleField(grid, "退货数量", "BackNum_", 4);
                    //退货金额
                    DoubleField col9 = new DoubleField(grid, "退货金额", "BackAmount_", 4);
                    //净销售额
                    DoubleField col10 = new DoubleField(grid, "净销售额", "NetSalesAmount", 4);
                    //统计明细
                    OperaField opera = new OperaField(grid);
                    // Each row links to the detail page with its own product code and submit=true,
                    // so the detail page passes its submit check and queries at once instead of
                    // stopping at the search form.
                    opera.setShortName("").createUrl((ds, url) -> {
                        url.setSite("FrmSpecialPart.specialSaleDetail");
                        url.putParam("partCode", ds.getString("PartCode_"));
                        url.putParam("submit", "true");
                    });

                    // Phone-only layout pairing stock, class, sales and return columns on table
                    // lines.
                    if (this.getClient().isPhone()) {
                        grid.addLine().addItem(it, col2);
                        grid.addLine().addItem(col13, col14).setTable(true);
                        grid.addLine().addItem(col1, col12).setTable(true);
                        grid.addLine().addItem(col6, col7).setTable(true);
                        grid.addLine().addItem(col8, col9).setTable(true);
                        grid.addLine().addItem(col10, col11).setTable(true);
                    }
                }
                // 数据合计
                {
                    UISheetLine section = new UISheetLine(toolbar);
                    section.setCaption("数据合计");
                    // Sums the five quantity and amount columns over every row of dataOut; for
                    // example two rows with Num_ 3 and 2 show 5 as the sales quantity.
                    SumRecord sum = new SumRecord(dataOut);
                    sum.addField("Num_", "Amount_", "BackNum_", "BackAmount_", "NetSalesAmount").run();
                    new StrongItem(section).setName("销售数量").setValue(sum.getDouble("Num_"));
                    new StrongItem(section).setName("销售金额").setValue(sum.getDouble("Amount_"));
                    new StrongItem(section).setName("退货数量").setValue(sum.getDouble("BackNum_"));
                    new StrongItem(section).setName("退货金额").setValue(sum.getDouble("BackAmount_"));
                    new StrongItem(section).setName("净销售金额").setValue(sum.getDouble("NetSalesAmount"));
                }
                // 导出
                {
                    UISheetExportUrl section = new UISheetExportUrl(toolbar);
                    UrlRecord url = section.addUrl();
                    url.setName("导出XLS");
                    url.setSite("FrmSpecialPart.exportSpecial");
                    // The link carries this summary call's service id and export key for
                    // exportSpecial.
                    url.putParam("service", svr.service());
                    url.putParam("exportKey", svr.getExportKey());
                }
            } else {// 显示错误信息
                // On failure only the service message is shown; no grid, totals or export link are
                // added.
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            return jspPage;
        }
    }

    /**
     * Queues the Excel export for the summary page, naming specialSale as its form and
     * exportSpecial as the entry.
     */
    public IPage exportSpecial() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSpecialPart.specialSale", "FrmSpecialPart.exportSpecial");
    }

    // 特别关注销售统计明细
    public IPage specialSaleDetail() {
        // Builds the per-document detail page for the watched products, with the same filters as
        // the summary plus date, customer and salesperson columns, column sums and its own export
        // link.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSpecialPart", "特别关注商品");
        header.addLeftMenu("FrmSpecialPart.specialSale", "特别关注销售统计");
        header.setPageTitle("统计明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("查询特别关注的商品在时间范围的销售数据明细");
        }
        DataSet dataOut;
        // 调用服务获得 dataSet
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmSpecialPart.specialSaleDetail")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSpecialPart.specialSaleDetail").dataRow(new DataRow()).strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_specialSaleDetail_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_specialSaleDetail_search_pc");
            }

            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // A given part code is written to both the search row and the buffer's SearchText_;
            // otherwise both are blanked, so search text from an earlier visit does not carry
            // over.
            String partCode = jspPage.getValue(buff, "partCode");
            if (!Utils.isEmpty(partCode)) {
                search.dataRow().setValue("SearchText_", partCode);
                search.buffer().setValue("SearchText_", partCode);
            } else {
                search.dataRow().setValue("SearchText_", "");
                search.buffer().setValue("SearchText_", "");
            }

            search.addBlock(style.getDate("起始日期", "TBDate_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Defaults to the current month, as on the summary page.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            search.addBlock(style.getDate("截止日期", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            // 客户搜索
            search.addBlock(style.getCodeName("客户搜索", "CusCode_", DialogConfig.showCusDialog()).placeholder("点击选择获取客户").readonly(true));
            search.addBlock(style.getCodeName("业务人员", "SalesCode_", DialogConfig.showsalesmanDialog()).placeholder("请点击获取业务人员").readonly(true));

            search.addBlock(style.getString("商品类别", "partClass")
                    .dialog(DialogConfig.showProductClassDialog()).placeholder("请点击选择商品类别").readonly(true));
            // 关注等级
            search.addBlock(style.getString("关注等级", "Level_").toMap("", "所有").toMap("0", "普通").toMap("1", "重要").toMap("2", "极重要"))
                    .display(display);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            //判断有无查询，无查询则不加载数据
            String submit = this.getRequest().getParameter("submit");
            String pageNo = this.getRequest().getParameter("pageno");
            // Without submit or pageno only the search form is returned, and the buffer's partCode
            // is left untouched.
            if (Utils.isEmpty(submit) && Utils.isEmpty(pageNo)) {
                return jspPage;
            }

            // 清空Buff中的商品数据
            buff.setValue("partCode", "");

            // Class path split as on the other pages; a value with one segment sets only Class1_.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = search.dataRow();
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);

            // Same service as the summary page; Mode Detail in the head is what separates this
            // call from the Total call.
            LocalService svr = new LocalService(this, TradeServices.SvrSpecialPart.specialSale.id());
            // 标识查询明细数据
            headIn.setValue("Mode", "Detail");
            svr.dataIn().head().copyValues(headIn);
            if (svr.exec()) {
                dataOut = svr.dataOut();
                // 构建页面Grid
                {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    ItField it = new ItField(grid);
                    //商品编号
                    StringField col1 = new StringField(grid, "商品编号", "PartCode_", 5);
                    //商品类别
                    AbstractField col12 = new StringField(grid, "商品类别", "Class1_", 6);
                    col12.createText((ds, html) -> {
                        String class1 = ds.getString("Class1_");
                        if (!"".equals(ds.getString("Class2_"))) {
                            class1 += "-" + ds.getString("Class2_");
                        }
                        if (!"".equals(ds.getString("Class3_"))) {
                            class1 += "-" + ds.getString("Class3_");
                        }
                        html.print(class1);
                    });
                    //品名规格
                    DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                    col2.setShortName("");
                    // 当前库存
                    DoubleField col13 = new DoubleField(grid, "当前库存", "Stock_", 4);
                    //可用库存
                    boolean avaiStockOption = AvailableStockOption.isOn(this);
                    DoubleField col14 = null;
                    // The available-stock column exists only when the option is on, as on the
                    // summary page.
                    if (avaiStockOption) {
                        col14 = new DoubleField(grid, "可用库存", "AvaiStock_", 4);
                    }
                    //关注等级
                    RadioField col11 = new RadioField(grid, "关注等级", "Level_", 4);
                    col11.add(SpecialPartEntity.SpecialLevelEnum.普通.name(), SpecialPartEntity.SpecialLevelEnum.重要.name(), SpecialPartEntity.SpecialLevelEnum.极重要.name());
                    //单据日期
                    DateField col3 = new DateField(grid, "单据日期", "TBDate_");
                    //客户简称
                    CusField col4 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
                    //业务人员
                    UserField col5 = new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
                    //销售数量
                    DoubleField col6 = new DoubleField(grid, "销售数量", "Num_", 4);
                    //销售金额
                    DoubleField col7 = new DoubleField(grid, "销售金额", "Amount_", 4);
                    //退货数量
                    DoubleField col8 = new DoubleField(grid, "退货数量", "BackNum_", 4);
                    //退货金额
                    DoubleField col9 = new DoubleField(grid, "退货金额", "BackAmount_", 4);
                    //净销售额
                    DoubleField col10 = new DoubleField(grid, "净销售额", "NetSalesAmount", 4);

                    // Phone-only layout; compared with the summary it adds lines for document
                    // date, customer and salesperson.
                    if (this.getClient().isPhone()) {
                        grid.addLine().addItem(it, col2);
                        grid.addLine().addItem(col12).setTable(true);
                        grid.addLine().addItem(col13, col14).setTable(true);
                        grid.addLine().addItem(col1, col3).setTable(true);
                        grid.addLine().addItem(col4, col5).setTable(true);
                        grid.addLine().addItem(col6, col7).setTable(true);
                        grid.addLine().addItem(col8, col9).setTable(true);
                        grid.addLine().addItem(col10, col11).setTable(true);
                    }
                }
                // 数据合计
                {
                    UISheetLine section = new UISheetLine(toolbar);
                    section.setCaption("数据合计");
                    // Sums the same five columns over every detail row, so totals follow the
                    // filters of this search.
                    SumRecord sum = new SumRecord(dataOut);
                    sum.addField("Num_", "Amount_", "BackNum_", "BackAmount_", "NetSalesAmount").run();
                    new StrongItem(section).setName("销售数量").setValue(sum.getDouble("Num_"));
                    new StrongItem(section).setName("销售金额").setValue(sum.getDouble("Amount_"));
                    new StrongItem(section).setName("退货数量").setValue(sum.getDouble("BackNum_"));
                    new StrongItem(section).setName("退货金额").setValue(sum.getDouble("BackAmount_"));
                    new StrongItem(section).setName("净销售金额").setValue(sum.getDouble("NetSalesAmount"));
                }
                // 导出
                {
                    UISheetExportUrl section = new UISheetExportUrl(toolbar);
                    UrlRecord url = section.addUrl();
                    url.setName("导出XLS");
                    // The link targets exportSpecialSale, which names specialSaleDetail as its
                    // source form.
                    url.setSite("FrmSpecialPart.exportSpecialSale");
                    url.putParam("service", svr.service());
                    url.putParam("exportKey", svr.getExportKey());
                }
            } else {// 显示错误信息
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            return jspPage;
        }
    }

    /**
     * Queues the Excel export for the detail page through ExportExcelQueue.
     */
    public IPage exportSpecialSale() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSpecialPart.specialSaleDetail", "FrmSpecialPart.exportSpecialSale");
    }

    /**
     * Passes every function id straight to callDefault; none is handled here.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
