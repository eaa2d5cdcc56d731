/*
 * Manages logistics quote documents, which hold a unit price per province, city and district for
 * one logistics company. The list page searches quotes. Creating one goes from appendStep1 through
 * a company picker to appendHead, which makes the header and redirects to modify, where the header
 * and body lines are edited. appendBody, saveData and deleteBody act on the quote number held in
 * the per-user buffer named "FrmLogisticsQuote.modify". The Excel import needs importBefore to run
 * before any importExecute call, because that call fills the area lookups and the per-company
 * number map that every row relies on.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.logistics.LogisticsServicesConfig;

/**
 * Prototype scope makes Spring build a new instance for each bean lookup, so the import state kept
 * in the fields below is not shared between such instances.
 */
@Webform(module = "TOrd", name = "物流报价单", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmLogisticsQuote extends CustomForm implements IimportExcel {
    /**
     * Province names, loaded once in importBefore so that each imported row's province is checked
     * without a lookup per row.
     */
    private List<String> area1List;
    /**
     * Area lookup used during import; importBefore creates it with new and gives it the handle's
     * session.
     */
    private BaseArea base;
    /**
     * Maps a logistics company name to the quote number created for it during the current import,
     * so rows of the same company land on one header.
     */
    private Map<String, String> quoteNos;

    @Description("查询物流报价单列表")
    public IPage execute() throws ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("物流报价单");
        UIFooter footer = page.getFooter();
        PassportRecord ps = new PassportRecord(this, "base.product.manage");
        if (ps.isAppend()) {
            footer.addButton("增加单据", "FrmLogisticsQuote.appendStep1");
        }
        // This buffer holds the search conditions for the user and a "msg" entry; appendHead
        // writes its failure message into the same buffer so that the message shows here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmLogisticsQuote")) {
            // 条件搜索
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff).action("FrmLogisticsQuote").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // The logistics company condition starts hidden on phones and is offered as an
            // optional display on other clients, each with its own template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("报价单号", "tbNo"))); // 单号搜索
            // Initial search values are quote numbers matching "WL*" and today's date for both
            // ends of the range; readAll later applies whatever the request carries.
            search.dataRow().setValue("tbNo", "WL*");
            search.addBlock(style.getDateRange("单号日期", "dateFrom", "dateTo").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")); // 日期
            search.dataRow().setValue("dateFrom", new FastDate());
            search.dataRow().setValue("dateTo", new FastDate());
            // The empty key means every quote, and "-2" means valid quotes; 0, 1 and -1 are draft,
            // effective and voided.
            search.addBlock(style.getString("单据状态", "Status_").toMap("", "所有单据").toMap("-2", "有效单据").toMap("0", "草稿状态").toMap("1", "生效状态").toMap("-1", "作废状态")); // 单据状态
            search.dataRow().setValue("Status_", "");
            search.addBlock(style.getString("物流公司", "Logistics_").dialog(DialogConfig.showLogisticsDialog())).display(display);// 物流公司
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 搜索结果
            DataSet dataOut = TradeServices.SvrLogisticsQuote.search.callLocal(this, search.dataRow()).getDataOutElseThrow();

            // 表格显示
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            AbstractField col1 = new TBNoField(grid, "报价单号", "TBNo_", "Status_").setShortName("");
            // Each quote number links to the modify page, passing the number as the tbNo
            // parameter.
            col1.createUrl((r, url) -> {
                url.setSite("FrmLogisticsQuote.modify");
                url.putParam("tbNo", r.getString("TBNo_"));
            });
            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            StringField col3 = new StringField(grid, "物流公司", "Logistics_", 6);
            StringField col4 = new StringField(grid, "管理编号", "ManageNo_", 6);
            StringField col5 = new StringField(grid, "备注", "Remark_", 6);
            // 手机端显示样式
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5);
            }

            // 顶部工具栏
            UIToolbar toolbar = page.getToolBar(this);
            {// 操作帮助
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("对物流公司设置全国每个省市的单价");
            }
            {// URL域
                UISheetUrl section2 = new UISheetUrl(toolbar);
                {
                    UrlRecord url1 = section2.addUrl();
                    url1.setName("运费明细查询");
                    url1.setSite("FrmLogisticsFeeDetail");
                }
                // The import link is offered only to the corporation with this exact number.
                if ("171005".equals(getCorpNo())) {
                    UrlRecord url2 = section2.addUrl();
                    url2.setName("导入物流报价单");
                    url2.setSite("FrmLogisticsQuote.importExcel");
                }
            }

            // 如果检查到错误讯息则显示
            String msg = page.getValue(buff, "msg");
            // The message is cleared once read, so it appears on one page load only.
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return page;
    }

    @Description("选择物流公司")
    public IPage appendStep1() {
        // Tells the shared company picker where to send its choice and what title to show.
        // appendHead then reads the chosen company from the "logistics" request parameter.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectLogistics")) {
            buff.setValue("selectTarget", "FrmLogisticsQuote.appendHead");
            buff.setValue("selectTitle", "选择物流公司");
        }
        return new RedirectPage(this, "SelectLogistics");
    }

    @Description("创建报价单单头")
    public IPage appendHead() throws SupNotFindException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmLogisticsQuote")) {
            String logistics = this.getRequest().getParameter("logistics");
            DataRow head = new DataRow();
            head.setValue("Logistics_", logistics);
            ServiceSign svr = TradeServices.SvrLogisticsQuote.append.callLocal(this, head);
            // On failure the service message is parked in the list page's buffer and the user goes
            // back to the list, where execute shows it once.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmLogisticsQuote");
            }
            // The new quote number returned by the service is passed to modify as tbNo.
            String tbNo = svr.dataOut().getString("TBNo_");
            return new RedirectPage(this, "FrmLogisticsQuote.modify").put("tbNo", tbNo);
        }
    }

    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmLogisticsQuote", "物流报价单");
        header.setPageTitle("修改物流报价单");

        // The anonymous subclass supplies the page pieces, and CustomModifyDocument calls the
        // download, save and status services named after it.
        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal search) {
                jspPage.addScriptFile("js/make/cc/TFrmPartSupply_modify-2.js");
                // The quote status goes to the page script, and initTran gets the user's auto-save
                // interval in seconds.
                int status = search.current().getInt("Status_");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                new StringField(search, "报价单号", "TBNo_").setReadonly(true);
                new StringField(search, "物流公司", "Logistics_").setReadonly(true).setDialog("showLogisticsDialog");
                new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                new StringField(search, "管理编号", "ManageNo_");
                new StringField(search, "备注", "Remark_");
                new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid gridMaster, int status, OperaField fdDelete) {
                StringField it = new StringField(gridMaster, "序", "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                StringField col1 = new StringField(gridMaster, "省份", "Area1_", 3);
                StringField col2 = new StringField(gridMaster, "城市", "Area2_", 4);
                StringField col4 = new StringField(gridMaster, "县/区", "Area3_", 4);
                DoubleField col3 = new DoubleField(gridMaster, "单价", "OriUP_", 4);
                // Unit price and note stay editable only while the quote is a draft (status 0);
                // any other status makes them read-only.
                col3.setReadonly(status != 0);
                OperaField opera2 = new OperaField(gridMaster);
                opera2.setWidth(3).setField("opera2");
                opera2.setValue("备注").setName("备注");
                opera2.setShortName("");
                // The note link toggles the HTML row "tr<recNo>_1", which is the second grid line
                // of that record, so the note can be shown on demand.
                opera2.createUrl((r, u) -> u.setSite(String.format("javascript:displaySwitchID('tr%d_1')", r.dataSet().recNo())));

                // The delete column is added only for drafts.
                if (status == 0) {
                    gridMaster.addComponent(fdDelete);
                }
                // 第二行
                AbstractGridLine line1 = gridMaster.getLine(1);
                new StringField(line1, "", "blank");
                StringField col5 = new StringField(line1, "备注", "Remark_", 6);
                col5.setReadonly(status != 0);
                // The note cell spans as many columns as the master line has fields, so the note
                // uses the full row width.
                line1.getCell(1).setColSpan(gridMaster.getMasterLine().getFields().size());

                if (FrmLogisticsQuote.this.getClient().isPhone()) {
                    if (status == 0) {
                        gridMaster.addLine().addItem(it, fdDelete);
                    } else {
                        gridMaster.addLine().addItem(it, opera2);
                    }
                    gridMaster.addLine().addItem(col3);
                    gridMaster.addLine().addItem(col1, col2).setTable(true);
                    gridMaster.addLine().addItem(col4).setTable(true);
                    gridMaster.addLine().addItem(col5);
                } else {
                    // On non-phone clients a record's note line is hidden when Remark_ is the
                    // empty string.
                    gridMaster.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));// 备注为空时隐藏备注行
                }
                return null;
            }

            @Override
            public void initBottom(UIFooter footer, int status) {
                // New body lines can only be added while the quote is a draft.
                if (status == 0) {
                    footer.addButton("增加", "FrmLogisticsQuote.appendBody");
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("维护物流报价单的内容");
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // 底部合计
                double totalOriUP = 0;//单价合计
                // Rewinds before the fetch loop so that every row is summed. For example, prices
                // 10 and 12.5 give a total of 22.5.
                dataOut.first();
                while (dataOut.fetch()) {
                    totalOriUP += dataOut.getDouble("OriUP_");
                }
                new StrongItem(section).setName("单价合计").setValue(totalOriUP).setId("totalOriUP");
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {

            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
            }

        };
        // These service names are what the document builder calls to load, save and change status.
        build.setFormId("FrmLogisticsQuote");
        build.setFormName("物流报价单");
        build.setServiceDownload("SvrLogisticsQuote.download");
        build.setServiceModify("SvrLogisticsQuote.save");
        build.setServiceUpdateStatus("SvrLogisticsQuote.updateStatus");
        build.execute();
        return jspPage;
    }

    // 增加子表记录
    public IPage appendBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmLogisticsQuote.modify")) {
            UICustomPage jspPage = new UICustomPage(this);
            // 顶部菜单栏
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("FrmLogisticsQuote", "物流报价单");
            header.addLeftMenu("FrmLogisticsQuote.modify", "修改物流报价单");
            header.setPageTitle("添加物流报价");
            // 顶部工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("省份城市选择框为必选");
                section1.addLine("单价不能小于等于0");
            }
            // 表单信息
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmLogisticsQuote.appendBody");
            form.setId("logisticsBForm");
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode(html -> html.println("page_main();"));

            // 表单
            BaseArea base = Application.getBean(BaseArea.class);
            // 省1
            List<String> area1List = base.getBaseArea("Area1_");
            OptionField fdArea1 = new OptionField(form, "省份", "Area1_");
            for (String area : area1List) {
                fdArea1.put(area, area);
            }
            // 城市2
            OptionField fdArea2 = new OptionField(form, "城市", "Area2_");
            // 县/区3
            OptionField fdArea3 = new OptionField(form, "县/区", "Area3_");
            // 单价
            new StringField(form, "单价", "OriUP_");
            // 备注
            new StringField(form, "备注", "Remark_");
            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            // Saving goes through the page script's submitForm with mode 'append' rather than a
            // plain form post.
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

            // Only the province options are filled up front. The city and district options are
            // filled by BaseArea.js, or below when a rejected entry has to be shown again.
            DataRow current = form.current();
            List<String> area2 = null;
            List<String> area3 = null;
            // 数据校验回显
            if (!Utils.isEmpty(form.readAll())) {
                // Checks run in a fixed order of province, city, price, and later checks run only
                // while msg is still empty, so only the first problem is reported.
                String msg = null;
                current = form.current();
                //省1校验回显
                if ("请选择".equals(current.getString("Area1_"))) {
                    msg = "请选择省份！";
                }
                //城市2校验回显
                if (Utils.isEmpty(msg)) {
                    // A city is rejected when it is empty, the placeholder, or "(无)".
                    if (!Utils.isEmpty(current.getString("Area2_"))) {//当前选中省份对应的城市不为空
                        if ("请选择".equals(current.getString("Area2_")) || "(无)".equals(current.getString("Area2_"))) {//如果城市选择请选择 或者(无)
                            msg = "请选择城市！";
                        }
                    } else {
                        msg = "请选择城市！";
                    }
                }
                //单价校验回显
                if (Utils.isEmpty(msg) && current.getDouble("OriUP_") <= 0) {
                    msg = "错误的金额：" + current.getDouble("OriUP_");
                }

                if (!Utils.isEmpty(msg)) {
                    // 城市
                    area2 = base.getBaseArea(fdArea1.getString());
                    for (String area : area2) {
                        fdArea2.put(area, area);
                    }
                    // 县/区
                    area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
                    for (String area : area3) {
                        fdArea3.put(area, area);
                    }
                    jspPage.setMessage(msg);
                    return jspPage;
                }

                // The quote number comes from the modify page's buffer and is attached to the row
                // sent to the appendBody service.
                String tbNo = jspPage.getValue(buff, "tbNo");
                form.current().setValue("TBNo_", tbNo);
                ServiceSign svr = TradeServices.SvrLogisticsQuote.appendBody.callLocal(this, form.current());
                if (!svr.isFail()) {
                    jspPage.setMessage("保存成功");
                    // After a successful save the form is emptied so the next line can be entered.
                    form.current().clear();
                } else {
                    jspPage.setMessage(svr.dataOut().message());
                }
            }
            return jspPage;
        }
    }

    // 保存修改信息
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        // The request's "data" parameter is JSON that is loaded into a DataSet and handed to the
        // save service as received.
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmLogisticsQuote.modify")) {
            String tbNo = buff.getString("tbNo");
            // The buffered quote number is only checked for presence here. Errors are written
            // straight to the response as a ResultMessage and null is returned, while success
            // returns a JsonPage.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr = TradeServices.SvrLogisticsQuote.Save.callLocal(this, dataSet);
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            rm.setResult(true);
            rm.setMessage("保存成功！");
        }
        return new JsonPage(this).setData(rm);
    }

    // 删除明细
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmLogisticsQuote.modify")) {
            // 取出缓存中绑定的单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 从前台请求得到子表的项目号
            String it = getRequest().getParameter("it");
            // stopRun throws DataValidateException when the buffer no longer has a quote number,
            // so the delete service is never called without one.
            DataValidateException.stopRun("缓存出错，找不到物流报价单号！", "".equals(tbNo));
            // The body line is identified by the quote number and the "it" request parameter.
            ServiceSign svr = TradeServices.SvrLogisticsQuote.deleteBody.callLocal(this, DataRow.of("tbNo", tbNo, "it", it));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setMessage("删除成功！");
            }
        }
        // The result flag is set after either branch, and the message text tells success from
        // service failure.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Forwards the function id to the inherited default dispatcher.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }


    /**
     * Excel导入界面
     *
     * @return 导入Excel界面
     */
    public IPage importExcel() throws Exception {
        // The page is tied to this form's id and to "importExcel". Each addColumn maps a sheet
        // column to the field name that importExecute reads from each row.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addLine("填写省份时最好不加'省'");
        page.addLine("填写城市时最好加上'市'");
        page.addLine("填写县区时最好加上'县/区'");
        page.addColumn("Logistics_", "物流公司");
        page.addColumn("Area1_", "省份");
        page.addColumn("Area2_", "城市");
        page.addColumn("Area3_", "县/区");
        page.addColumn("OriUP_", "单价");
        page.addColumn("Remark_", "备注");
        return page.show();
    }


    @Override
    public void importBefore(IHandle handle) throws Exception {
        base = new BaseArea();
        base.setSession(handle.getSession());
        area1List = base.getBaseArea("Area1_");
        quoteNos = new HashMap<>();
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity entity, ResultMessage resMsg) throws Exception {
    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow dataRow) {
        // Each row is checked, then inserted. Any exception, including service failures raised by
        // the ElseThrow calls, is returned as a failed result carrying its message instead of
        // being thrown.
        try {
            // 1.取值
            String logistics = dataRow.getString("Logistics_");
            String area1 = dataRow.getString("Area1_");
            String area2 = dataRow.getString("Area2_");
            String area3 = dataRow.getString("Area3_");
            Double oriup = dataRow.getDouble("OriUP_");
            // 2.校验物流信息
            if (Utils.isBlank(logistics))
                throw new WorkingException("物流公司不能为空");
            if (Utils.isBlank(area1))
                throw new WorkingException("省份不能为空");
            if (Utils.isBlank(area2))
                throw new WorkingException("城市不能为空");
            // A missing or non-positive price fails the row; the district (Area3_) is the only
            // optional value.
            if (oriup == null || oriup <= 0)
                throw new WorkingException("金额错误");
            // 3.校验物流公司
            dataRow.setValue("Name_", logistics);
            LogisticsServicesConfig.TAppLogistics.searchLogisticsForCheck.callLocal(handle, dataRow).isOkElseThrow();
            /* 4.校验地区信息
             * 4.1省份信息校验
             */
            if (area1.length() < 2)
                throw new WorkingException("省份填写错误");
            // A trailing "省" or "市" is dropped so that "广东省" becomes "广东" and "北京市" becomes "北京".
            // "台湾省" is kept whole. The earlier length check stops a one-character entry from
            // becoming empty.
            if ((area1.endsWith("省") || area1.endsWith("市")) && !"台湾省".equals(area1))
                area1 = area1.substring(0, area1.length() - 1);
            // area1 is reassigned above, so the lambda needs this effectively final copy.
            String finalArea = area1;
            area1List.stream().filter(a1 -> a1.equals(finalArea)).findAny().orElseThrow(() -> new WorkingException("省份填写错误"));
            /* 4.2城市信息校验
             */
            if (area2.length() < 2)
                throw new WorkingException("城市填写错误");
            // Cities are listed under the normalized province and must match exactly, so a city
            // typed without the suffix used in the list is rejected.
            List<String> area2List = base.getBaseArea(area1);
            area2List.stream().filter(a2 -> a2.equals(area2)).findAny().orElseThrow(() -> new WorkingException("城市填写错误"));
            /* 4.3县区信息校验
             */
            if (!Utils.isEmpty(area3)) {
                List<String> area3List = base.getBaseArea(String.format("%s`%s", area1, area2));
                area3List.stream().filter(item -> item.equals(area3)).findAny().orElseThrow(() -> new WorkingException("县区填写错误"));
            }
            // 5.单据插入
            // 5.1新增单据表头
            String tbNo = quoteNos.get(logistics);
            if (tbNo == null) {
                DataSet dataHead = TradeServices.SvrLogisticsQuote.appendHead.callLocal(handle, DataRow.of("Logistics_", logistics)).getDataOutElseThrow();
                tbNo = dataHead.current().getString("TBNo_");
                quoteNos.put(logistics, tbNo);
            }
            // 5.2新增单据表体
            DataSet dataBody = TradeServices.SvrLogisticsQuote.appendBody.callLocal(handle, dataRow.setValue("TBNo_", tbNo)).getDataOutElseThrow();
            // The new body line's UID_ is reported with the success result.
            return ImportResult.succeed(dataBody.getInt("UID_"), "导入成功");
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        }
    }
}
