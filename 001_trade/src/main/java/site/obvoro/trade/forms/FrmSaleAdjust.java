/*
 * Maintains sales forecast adjustment records: a list page with search filters, pages to add and
 * edit an adjustment, and actions to delete adjustments or mark them reviewed (Final_). execute
 * builds the search form and grid from the downloadAdjust service. append and detail post back to
 * themselves and call appendAdjust or modifyAdjust only when the request carries a non-empty
 * "opera" parameter. delete and updateFinal call their services and redirect to the list. They
 * pass the outcome through the "msg" key of the per-user "FrmSaleAdjust" memory buffer, which
 * execute shows once and then clears.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 销售预测调整
 */
@Webform(module = "TOrd", name = "销售预测调整", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmSaleAdjust extends CustomForm {

    /**
     * The list page. The steps run in order: phone check, footer and toolbar, search form, data
     * query, grid, export links and pending message. A failure at any early step returns the page
     * with only the content built so far.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();

        /**
         * 手机上不支持使用此菜单
         */
        if (getClient().isPhone()) {
            // This return comes before the buffer is opened, so on a phone a "msg" left by delete
            // or updateFinal is neither shown nor cleared.
            jspPage.setMessage("该菜单暂不支持在手机上使用，请在电脑上使用此菜单！");
            return jspPage;
        }

        /**
         * 底部按钮
         */
        footer.addButton("增加", "FrmSaleAdjust.append");
        // The review button calls a script function instead of a server action. The rows it acts
        // on are the checked checkBoxName inputs rendered in the grid; updateFinal reads those
        // values.
        footer.addButton("审核", "javascript:updateAdjustFinal();");
        // The check-all control targets the same checkBoxName inputs that the grid's select column
        // renders.
        footer.setCheckAllTargetId("checkBoxName");

        /**
         * 工具
         */
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("用于在商品预售量不足以进行调拨时，临时调整预售商品的预售量");

        // This buffer is keyed by user and "FrmSaleAdjust", the same key delete and updateFinal
        // write "msg" into. try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleAdjust")) {
            /**
             * js
             */
            jspPage.addScriptFile("js/FrmSaleForecast-1.js");
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
                html.println("trCheck();");
            });

            /**
             * 查询区域
             */
            VuiForm search = new VuiForm(jspPage.getContent());
            // Binding the buffer lets the search values persist between visits of the same user.
            search.buffer(buff).action("FrmSaleAdjust")
                    .dataRow(new DataRow()).strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getDate("查询年月", "YM_").setKind(DatetimeKindEnum.YearMonth).placeholder("请单击获取查询年月").readonly(true));
            // The query month defaults to the current year-month. It is set before readAll, so a
            // submitted or buffered value can replace it.
            search.dataRow().setValue("YM_", new Datetime().getYearMonth());
            search.addBlock(style.getString("业务人员", "SalesCode_").dialog(DialogConfig.showUserDialog()).placeholder("请单击获取业务人员").readonly(true));
            search.addBlock(style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()).placeholder("请点击获取品牌").readonly(true));
            search.addBlock(style.getString("商品类别", "partClass").dialog(DialogConfig.showProductClassDialog()).placeholder("请点击选择商品类别").readonly(true));
            search.addBlock(style.getString("审核状态", "Final_").toMap("", "所有状态").toMap("0", "未审核").toMap("1", "已审核"));
            /**
             * 加载配置
             */
            search.loadConfig(this);

            search.readAll(getRequest(), "submit");
            // The class picker returns a path joined by "->". For example, "A->B->C" gives
            // Class1_=A, Class2_=B and Class3_=C. With no class chosen, the split yields one empty
            // element, so Class1_ is set empty and the other two levels stay unset.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = new DataRow();
            // headIn carries every search value, including the raw partClass, plus the split class
            // levels.
            headIn.copyValues(search.dataRow());
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);

            /*
             * 获取数据
             */
            ServiceSign svr = TradeServices.TAppSaleForecast.downloadAdjust.callLocal(this, headIn);
            // On failure the message is shown and the grid, the export link and the buffered "msg"
            // handling are all skipped.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            /**
             * 数据区域
             */
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Each checkbox value packs three fields joined by backticks, e.g. "YM`P1`S1".
                // updateFinal splits on the backtick and reads them in this order: year-month,
                // part code, salesperson.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>", record.getString("YM_"), record.getString("PartCode_"), record.getString("SalesCode_"));
            });
            new ItField(grid);
            new StringField(grid, "年月", "YM_", 4);
            StringField col1 = new StringField(grid, "商品编号", "PartCode_", 6);
            new DescSpecField(grid, "品名规格", "PartCode_").setWidth(10);
            new UserField(grid, "业务人员", "SalesCode_", "SalesName_").setAlign("Center_");
            new DoubleField(grid, "预售数量", "ForeCastNum", 4);
            new DoubleField(grid, "调整数量", "Num_", 4);
            RadioField col = new RadioField(grid, "审核否", "Final_", 4);
            // These are the labels used to display the two review states of Final_.
            col.add("未审核", "已审核");
            OperaField opera = new OperaField(grid);
            // The edit link passes the row's UID_ as "uid", which detail reads to load that single
            // record.
            opera.createUrl((record, urlRecord) -> {
                urlRecord.setSite("FrmSaleAdjust.detail");
                urlRecord.putParam("uid", record.getString("UID_"));
            });

            List<AbstractField> items = new ArrayList<>();
            items.add(col1);

            var gcm = new GridColumnsManager(this, grid);
            // Loads the user's saved column settings stored under "FrmSaleAdjust", with the
            // product-code column passed in items. setCustomGrid is the page where these settings
            // are edited.
            gcm.loadFromMongo("FrmSaleAdjust", items, true);

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("表格自定义").setSite("FrmSaleAdjust.setCustomGrid");
            section2.addUrl().setName("批次调整预测").setSite("FrmSaleAdjustBatch");

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName("导出到XLS").setSite("FrmSaleAdjust.export");
            // The export link carries this query's service id and export key, so the export action
            // can refer to the same result.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            jspPage.add("grid", grid);
            String msg = jspPage.getValue(buff, "msg");
            // A message left by delete or updateFinal is shown once. It is then blanked so a
            // reload does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg","");
            }
        }

        return jspPage;
    }

    public IPage export() throws WorkingException {
        // Hands the export to ExportExcelQueue under the form name and the export action.
        return new ExportExcelQueue(this).export("FrmSaleAdjust", "FrmSaleAdjust.export");
    }

    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        // The grid settings page posts back to this same action.
        page.setAction("FrmSaleAdjust.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * 增加
     *
     * @return page
     * @throws UserNotFindException      异常
     * @throws ServiceExecuteException 异常
     */
    public IPage append() throws UserNotFindException, ServiceExecuteException {
        // The add page. A first visit shows defaults only. A submit from the save button, which
        // passes 'append' as the opera value, triggers the service call.
        UICustomPage jspPage = new UICustomPage(this);
        /**
         * 标题
         */
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("新增调整商品");

        /**
         * 工具
         */
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增预售商品进行预售数量调整");

        /**
         * 表单
         */
        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmSaleAdjust.append");

        /**
         * 底部
         */
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

        StringField col1 = new StringField(form, "销售年月", "YM_");
        // The month defaults to the current year-month and is read-only, so new adjustments target
        // the current month unless a submitted value replaces it.
        form.current().setValue(col1.getField(), new Datetime().getYearMonth());
        col1.setReadonly(true);

        StringField col2 = new StringField(form, "商品料号", "PartCode_");
        col2.setReadonly(true).setPlaceholder("商品料号不允许为空，请单击获取！");
        col2.setDialog(DialogConfig.showProductDialog());

        StringField col3 = new StringField(form, "业务人员", "SalesCode_");
        col3.setReadonly(true);
        // The field shows the user's name for display only. The service call below sends
        // getUserCode(), not this field.
        form.current().setValue(col3.getField(), UserList.getName(getUserCode()));

        DoubleField col4 = new DoubleField(form, "调整数量", "Num_");

        // readAll runs after the defaults are set, so submitted values override them.
        form.readAll();

        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            /*
             * 提交处理
             */
            ServiceSign svr2 = TradeServices.TAppSaleForecast.appendAdjust
                    .callLocal(this, DataRow.of(
                            "YM_", col1.getString(),
                            "SalesCode_", getUserCode(),
                            "PartCode_", col2.getString(),
                            "Num_", col4.getDouble()));
            // On failure the message is shown and the submitted values stay in the form for
            // correction.
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            jspPage.setMessage("添加成功，您可以继续添加或返回！");
            // After a successful add the form is cleared and the month is reset, so another record
            // can be entered at once.
            form.current().clear();
            form.current().setValue(col1.getField(), new Datetime().getYearMonth());
        }
        return jspPage;
    }

    /**
     * 修改
     * @return page
     * @throws ServiceExecuteException 异常
     */
    public IPage detail() throws ServiceExecuteException {
        // The edit page. Saving, the delete link and editing of Num_ are offered only while the
        // record's Final_ is false.
        UICustomPage jspPage = new UICustomPage(this);
        /**
         * 标题
         */
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改调整数量");

        /**
         * 工具
         */
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改商品预售调整数量");

        // This buffer uses its own key "FrmSaleAdjust.detail", separate from the list page's
        // buffer, and uid is read through it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSaleAdjust.detail")) {
            String uid = jspPage.getValue(buff, "uid");
            // downloadAdjust is reused with only UID_ to fetch the one record; its fields are read
            // from dataOut's current row.
            ServiceSign svr = TradeServices.TAppSaleForecast.downloadAdjust.callLocal(this, DataRow.of(
                    "UID_", uid));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            // Reviewed records get no delete link, and also no save button below.
            if (!dataOut.getBoolean("Final_")) {
                UISheetUrl section2 = new UISheetUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setSite("FrmSaleAdjust.delete").setName("删除");
                url.putParam("uid", uid);
            }


            /**
             * 表单
             */
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmSaleAdjust.detail");

            /**
             * 底部
             */
            UIFooter footer = jspPage.getFooter();
            if (!dataOut.getBoolean("Final_")) {
                footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            }

            StringField col1 = new StringField(form, "销售年月", "YM_");
            form.current().setValue(col1.getField(), dataOut.getString("YM_"));
            col1.setReadonly(true);

            StringField col2 = new StringField(form, "商品料号", "PartCode_");
            col2.setReadonly(true).setPlaceholder("商品料号不允许为空！");
            form.current().setValue(col2.getField(), dataOut.getString("PartCode_"));

            StringField col3 = new StringField(form, "业务人员", "SalesCode_");
            col3.setReadonly(true);
            // The salesperson is shown by name, looked up from the stored code.
            form.current().setValue(col3.getField(), UserList.getName(dataOut.getString("SalesCode_")));

            DoubleField col5 = new DoubleField(form, "预售数量", "ForeCastNum");
            col5.setReadonly(true);
            form.current().setValue(col5.getField(), dataOut.getDouble("ForeCastNum"));

            DoubleField col4 = new DoubleField(form, "调整数量", "Num_");
            // The adjustment amount becomes read-only once the record is reviewed.
            col4.setReadonly(dataOut.getBoolean("Final_"));
            form.current().setValue(col4.getField(), dataOut.getDouble("Num_"));

            StringField col6 = new StringField(form, "审核状态", "Final_");
            col6.setHidden(true);
            // The hidden Final_ value puts the flag in the form record, so col7's text renderer
            // can show the review label from it.
            form.current().setValue(col6.getField(), dataOut.getBoolean("Final_"));
            StringField col7 = new StringField(form, "审核状态", "final");
            col7.createText((record, html)->{
                if (record.getBoolean("Final_")) html.print("已审核");
                else html.print("未审核");
            }).setReadonly(true);
            // readAll runs after the loaded values are set, so on a submit the posted Num_
            // replaces the stored one in the redisplayed form.
            form.readAll();

            String submit = getRequest().getParameter("opera");
            // Only UID_ and the new Num_ are sent. The other fields are read-only and are not
            // changed by this call.
            if (submit != null && !"".equals(submit)) {
                /*
                 * 提交处理
                 */
                ServiceSign svr2 = TradeServices.TAppSaleForecast.modifyAdjust
                        .callLocal(this, DataRow.of(
                                "UID_", uid,
                                "Num_", col4.getDouble()));
                // The page stays on the edit form with the result message instead of redirecting.
                if (svr2.isFail()) jspPage.setMessage(svr2.message());
                else jspPage.setMessage("修改成功！");
            }
        }


        return jspPage;
    }

    public IPage delete() {
        UICustomPage jspPage = new UICustomPage(this);
        // The outcome goes into the list page's buffer, so the list shows it after the redirect
        // below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSaleAdjust")) {
            String uid = jspPage.getValue(buff, "uid");
            ServiceSign svr = TradeServices.TAppSaleForecast.deleteAdjust.callLocal(this, DataRow.of(
                    "UID_", uid));
            if (svr.isFail()) buff.setValue("msg", svr.message());
            else buff.setValue("msg", "删除成功！");
        }
        // Redirecting to the list means a browser refresh does not repeat the delete.
        return new RedirectPage(this, "FrmSaleAdjust");
    }

    // 审核
    public IPage updateFinal() {
        // The values are the backtick-joined YM_, PartCode_ and SalesCode_ strings rendered by the
        // grid's select column.
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSaleAdjust")) {
            // With nothing checked, no service call is made; only a message is left for the list
            // page.
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, "FrmSaleAdjust");
            }
            DataSet dataIn = new DataSet();
            // One dataIn row is appended per checked box, so approving N rows sends N rows in a
            // single call.
            for (String item : checkBox) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("YM_", arr[0]);
                dataIn.setValue("PartCode_", arr[1]);
                dataIn.setValue("SalesCode_", arr[2]);
            }
            ServiceSign svr = TradeServices.TAppSaleForecast.updateAdjustFinal.callLocal(this, dataIn);
            if (svr.isFail()) buff.setValue("msg", svr.message());
            else buff.setValue("msg", "审核成功");
        }

        // Whatever the outcome, the user returns to the list, which shows and clears the buffered
        // message.
        return new RedirectPage(this, "FrmSaleAdjust");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function ids such as append, detail, delete or updateFinal are handed to the base form's
        // default dispatch.
        return super.callDefault(funcId);
    }
}
