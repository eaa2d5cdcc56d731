/*
 * Lists, registers and edits cloud-warehouse access applications, including a per-application
 * status history and file attachments. The list page calls the search service and links each row
 * to modify by id. append creates an application through the append service and redirects to
 * modify with the returned id. modify loads the record and moves it between statuses with buttons,
 * while saveData saves field edits as JSON and showStatusRecord lists status changes. modify,
 * saveData and showStatusRecord share one per-user MemoryBuffer keyed "FrmCsmAccess.modify", so
 * saveData and showStatusRecord depend on modify having stored the id there.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.csm.entity.CsmAccessEntity.AccessStatus;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 云仓接入申请
 */
@Webform(module = "TLink", name = "云仓接入申请", group = MenuGroupEnum.选购菜单)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class FrmCsmAccess extends CustomForm {

    /**
     * Injected upload helper used by modify to render the attachment grid and by uploadFile to
     * show the upload page.
     */
    @Autowired
    private FrmUploadFile uploadFile;

    /**
     * Builds the search panel with default filters, runs the search service on the resulting row
     * and renders the results as a grid, with different row layouts for phone and desktop.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("云仓企业接入申请列表");
        section.addLine("点击内容进入详情页面");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("登记资料", getId() + ".append");

        // The buffer is keyed by user and this form's id, which is where append's permission
        // message lands before redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId())) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.strict(false);
            search.action(getId());
            search.buffer(buff);
            var dataIn = new DataRow();
            // Default date range runs from the first day of the current month to today, and the
            // default status filter is the ordinal string "2".
            dataIn.setValue("dateForm", new FastDate().toMonthBof().getDate());
            dataIn.setValue("dateTo", new FastDate().getDate());
            dataIn.setValue("status_", "2");
            search.dataRow(dataIn);

            // 判断是否在手机上查看
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // The date range block is forced visible on both phone and desktop, unlike the
            // salesman and status blocks, which follow the display chosen above.
            search.addBlock(style.getDateRange("日期范围", "dateForm", "dateTo")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getCodeName("业务人员", "sales_code_", DialogConfig.showsalesmanDialog())
                    .field("sales_code_,sales_name_").readonly(true)).display(display);

            // Keys are enum ordinals as strings, matching the "2" default above; LinkedHashMap
            // keeps the enum's declaration order in the drop-down after the leading "全部" option,
            // whose key is empty.
            Map<String, String> statusMap = new LinkedHashMap<>();
            for (var item : CsmAccessEntity.AccessStatus.values()) {
                statusMap.put("" + item.ordinal(), item.name());
            }
            search.addBlock(style.getString("状态", "status_").toMap("", "全部").toMap(statusMap)).display(display);
            // Saved config is loaded before the request is read, so values submitted with "submit"
            // replace both the defaults and the saved config.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            ServiceSign svr = TradeServices.SvrCsmAccess.search.callLocal(this, search.dataRow());
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "云仓简称", "corp_name_", 4);
            StringField col6 = new StringField(grid, "状态", "status_", 3);
            // Shows the enum constant name rather than the stored number in the status column.
            col6.createText((row, html) -> html.println(row.getEnum("status_", AccessStatus.class).name()));

            UserField col2 = new UserField(grid, "业务人员", "sales_code_", "sales_name_");
            DateField col3 = new DateField(grid, "更新时间", "update_date_", 4);
            DateField col4 = new DateField(grid, "创建时间", "create_date_", 4);

            // The second grid line holds the remark under a blank leading cell.
            AbstractGridLine gridLine = grid.getLine(1);
            new StringField(gridLine, "", "blank");
            StringField col5 = new StringField(gridLine, "备注", "remark_");

            AbstractField opera = new OperaField(grid, "操作", 3).setShortName("");
            // Each row's operation link opens modify with the row's UID_ as the id parameter.
            opera.createUrl((row, url) -> url.setSite("FrmCsmAccess.modify").putParam("id", row.getString("UID_")));

            if (getClient().isPhone()) {
                // On phone an empty result adds a no-data placeholder; the grid is still laid out
                // below it.
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1, col6, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            } else {
                // On desktop the remark line is hidden for rows whose remark_ is an empty string.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                });
                // The remark cell spans every master-line column except the one taken by the blank
                // cell; with seven master-line fields it spans six.
                gridLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // A message left in the buffer by another action is shown once and then cleared, so it
            // does not show again on the next refresh.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the registration form on first visit; on submit it validates the fields, calls the
     * append service and redirects to modify with the new id.
     */
    public IPage append() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("登记资料");
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        jspPage.addScriptFile("js/csm/trade/FrmCsmAccess.js");
        section.addLine("带 * 号的栏位为必填项，关键栏位有给出相应的说明，如有疑问请点击栏位后面的问号按钮");

        // 查看是否启动与ERP软件同步
        boolean syncErp = EnableSyncERP.isOn(this);
        // The help text depends on the corp's ERP sync switch, which also changes how the
        // warehouse field behaves further down.
        if (syncErp) {
            section.addLine("注：您已启动与ERP软件同步, 请手动选择该云仓使用的库别, 并确保该库别未做任何使用！");
        } else {
            section.addLine("库别名称：接入申请通过后自动创建的库别的对应名称,若不填，则默认为【云仓简称-云仓】");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId())) {
            // 验证是否有新增权限
            if (!SecurityPolice.check(this, "conn.base.manage", "insert")) {
                buff.setValue("msg", "您没有增加权限，请您与管理员联系！");
                return new RedirectPage(this, getId());
            }

            UIFormVertical form = jspPage.createForm();
            form.setAction(getId() + ".append");
            form.setId("append");

            StringField fdCsmCorp = new StringField(form, "云仓帐套", "csm_corp_no_");
            fdCsmCorp.setShowStar(true)
                    .setPlaceholder("请填写云仓帐套");
            StringField fdWhCode = new StringField(form, "库别名称", "wh_code_");
            fdWhCode.setPlaceholder("请输入库别名");
            fdWhCode.setMark(new UIText().setText("若不填，则默认为【代管企业简称-云仓】"));

            // 若开启同步ERP，则务必选择库别号
            if (syncErp) {
                fdWhCode.setShowStar(true)
                        .setReadonly(true)
                        .setDialog(DialogConfig.showPartStockDialog());
                fdWhCode.setMark(new UIText().setText("您已启动与ERP软件同步, 请手动选择该云仓使用的库别"));
            }

            CodeNameField fdSales = new CodeNameField(form, "业务人员", "sales_code_").setNameField("sales_name_");
            fdSales.setDialog(DialogConfig.showsalesmanDialog())
                    .setReadonly(true)
                    .setPlaceholder("请选择业务人员");
            fdSales.setMark(new UIText().setText("若不选，则默认为当前操作人员"));
            CodeNameField fdDeptCode = new CodeNameField(form, "部门代码", "dept_code_").setNameField("dept_name_");
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setReadonly(true)
                    .setPlaceholder("请点击选择部门名称");
            fdDeptCode.setMark(new UIText().setText("若不选，则默认为业务人员的所属部门代码"));
            new TextAreaField(form, "备注", "remark_");

            // A null or empty result means the form was not submitted, so the empty form with its
            // save button is returned.
            var submit = form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitData('%s')", form.getId()));
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            var headIn = form.current();
            // Only the corp number is checked for presence; salesman, department and warehouse are
            // left for the service to default, as their hints say.
            if (!headIn.hasValue(fdCsmCorp.getField())) {
                jspPage.setMessage(fdCsmCorp.getName() + "不能为空！");
                return jspPage;
            }

            // The warehouse name may be empty but is limited to 10 characters, so an 11-character
            // name is rejected before any service call.
            if (!"".equals(fdWhCode.getString()) && fdWhCode.getString().length() > 10) {
                jspPage.setMessage(fdWhCode.getName() + "长度不能超过10位！");
                return jspPage;
            }

            ServiceSign svr = TradeServices.SvrCsmAccess.append.callLocal(this, headIn);
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            // The new record's id comes from the service output head and is put into the modify
            // URL.
            long id = svr.dataOut().head().getLong("id");
            return new RedirectPage(this, String.format("FrmCsmAccess.modify?id=%d", id));
        }
    }

    /**
     * Loads one application by the buffered id, renders its fields, status buttons and attachment
     * grid, and handles status-change submits.
     */
    public IPage modify() {
        Vine012Upload jspPage = new Vine012Upload(this);
        var header = jspPage.getHeader();
        header.setPageTitle("内容");

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("带 * 号的栏位为必填项，关键栏位有给出相应的说明，如有疑问请点击栏位后面的问号按钮");

        // The buffer key is the literal "FrmCsmAccess.modify", the same key saveData and
        // showStatusRecord use to find the id.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCsmAccess.modify")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/csm/trade/FrmCsmAccess.js");

            String id = jspPage.getValue(buff, "id");
            ServiceSign downloadSvr = TradeServices.SvrCsmAccess.download.callLocal(this, DataRow.of("id", id));
            if (downloadSvr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            DataSet dataOut = downloadSvr.dataOut();
            // The status enum drives the script call, the visible buttons and the status name
            // shown in the form.
            AccessStatus status = dataOut.getEnum("status_", AccessStatus.class);

            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("initStatusImg(%s);", status.ordinal());
            });

            // The attachment number is the corp number followed by the id; the upload link and the
            // attachment grid both use it.
            String fileNo = dataOut.getString("csm_corp_no_") + id;
            UISheetUrl urlSection = new UISheetUrl(toolbar);

            urlSection.addUrl().setName("上传附件").setSite("FrmCsmAccess.uploadFile")
                    .putParam("tbNo", fileNo)
                    .putParam("status", dataOut.getString("status_"));
            urlSection.addUrl().setName("查看状态变更记录").setSite("FrmCsmAccess.showStatusRecord");

            UIFormHorizontal form = jspPage.createSearch();
            form.setId("search");
            form.setRecord(dataOut.current());

            // A hidden Status_ field carries the enum into the form row alongside the visible
            // status_ code.
            AbstractField statusFd = new StringField(form, "单据状态", "Status_").setHidden(true);
            form.current().setValue(statusFd.getField(), status);

            new StringField(form, "云仓简称", "csm_corp_name_").setReadonly(true);
            new StringField(form, "云仓账套", "csm_corp_no_").setReadonly(true);
            AbstractField fdWHCode = new StringField(form, "仓别名称", "wh_code_").setReadonly(true);
            if (EnableSyncERP.isOn(this)) {
                fdWHCode.setDialog(DialogConfig.showPartStockDialog());
            }
            new CodeNameField(form, "业务人员", "sales_code_").setNameField("sales_name_")
                    .setDialog(DialogConfig.showsalesmanDialog()).setReadonly(true);
            CodeNameField fdDeptCode = new CodeNameField(form, "部门代码", "dept_code_").setNameField("dept_name_");
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setReadonly(true)
                    .setPlaceholder("请点击选择部门");
            CodeNameField fdStatus = new CodeNameField(form, "当前状态", "status_");
            fdStatus.setNameField("status_name_");
            form.current().setValue("status_name_", status.name());
            new StringField(form, "备注", "remark_");
            new StringField(form, "更新人", "update_name_").setReadonly(true);
            new StringField(form, "更新时间", "update_date_").setReadonly(true);
            new StringField(form, "创建人", "create_name_").setReadonly(true);
            new StringField(form, "创建时间", "create_date_").setReadonly(true);

            // Each button's data is the target status: apply carries the ordinal of 审核中 and cancel
            // carries the ordinal of 待申请.
            ButtonField saveButton = new ButtonField(form.getButtons(), "保存", "status", "save");
            saveButton.setType("button").setOnclick("saveTran('FrmCsmAccess.saveData',this)");
            ButtonField applyButton = new ButtonField(
                    form.getButtons(), "申请", "status", "" + AccessStatus.审核中.ordinal());
            applyButton.setOnclick("updateStatus()");
            ButtonField cancelButton = new ButtonField(
                    form.getButtons(), "撤销", "status", "" + AccessStatus.待申请.ordinal());
            cancelButton.setOnclick("updateStatus()");

            // 待申请/拒绝时，显示保存、申请按钮，其他状态时显示撤销按钮
            if (status == AccessStatus.待申请) {
                form.getButtons().remove(cancelButton);
            } else if (status == AccessStatus.拒绝) {
                form.getButtons().remove(cancelButton);
            } else {
                form.getButtons().remove(saveButton);
                form.getButtons().remove(applyButton);
                cancelButton.setCSSClass_phone("statusImg");
            }

            // A non-null button means one was submitted; its data is parsed as the status ordinal
            // and sent to updateStatus with the id.
            ButtonField submit = form.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());

                String msg = null;
                ServiceSign updateSvr = TradeServices.SvrCsmAccess.updateStatus
                        .callLocal(this, DataRow.of("status_", updateStatus, "id_", id));
                if (updateSvr.isFail()) {
                    msg = String.format("申请%s失败，原因：%s", submit.getName(), updateSvr.message());
                } else {
                    msg = String.format("%s成功！", submit.getName());
                }
                // The result message goes into the buffer and the redirect reloads modify, which
                // shows the message once.
                buff.setValue("msg", msg);
                return new RedirectPage(this, "FrmCsmAccess.modify").put("id", id);
            }

            // The attachment grid gets the status ordinal as a string, the same value passed as
            // the upload link's status parameter.
            uploadFile.initGrid(jspPage, fileNo, String.valueOf(status.ordinal()));

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", "javascript:saveTran('FrmCsmAccess.saveData',this)");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Takes the form's JSON from the "data" parameter, validates the warehouse code and calls the
     * modify service; validation or service errors are written straight to the response and null
     * is returned, while success returns a JsonPage.
     */
    @Description("保存单据")
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataIn = new DataSet();
        dataIn.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCsmAccess.modify")) {
            // The id comes from the buffer filled by modify, so an empty value means modify was
            // not opened for this user first.
            String id = buff.getString("id");
            if (Utils.isEmpty(id)) {
                rm.setMessage("缓存出错，找不到编号！");
                getResponse().getWriter().print(rm);
                return null;
            }

            // Unlike append, saving requires a warehouse code; the 10-character limit is the same.
            String whCode = dataIn.head().getString("wh_code_");
            if (Utils.isEmpty(whCode)) {
                rm.setMessage("仓别不能为空！");
                getResponse().getWriter().print(rm);
                return null;
            }

            if (!"".equals(whCode) && whCode.length() > 10) {
                rm.setMessage("仓别长度不能大于10！");
                getResponse().getWriter().print(rm);
                return null;
            }

            // The buffered id is written into the head, replacing any id posted in the JSON.
            dataIn.head().setValue("id", id);
            ServiceSign svr = TradeServices.SvrCsmAccess.modify.callLocal(this, dataIn);
            if (svr.isFail(rm::setMessage)) {
                getResponse().getWriter().print(rm);
                return null;
            }

            rm.setResult(true);
            rm.setMessage("保存成功！");
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * Opens the upload page with a menu link back to the application, rebuilding the id from the
     * tbNo parameter.
     */
    public IPage uploadFile() throws ServiceExecuteException {
        String tbNo = getRequest().getParameter("tbNo");
        // Drops the first six characters of tbNo, which modify built as corp number plus id, and
        // uses the remainder as the id for the back link.
        String uid = tbNo.substring(6);
        uploadFile.addMenuPath(String.format("FrmCsmAccess.modify?id=%s", uid), "申请详情");
        uploadFile.setFormId("FrmCsmAccess");
        return uploadFile.execute();
    }

    /**
     * Gets an FrmUploadFile bean from Application.getBean, tags it with this form's id and
     * delegates the upload to it; deleteFile follows the same pattern.
     */
    public IPage upload() throws IOException, FileUploadException {
        FrmUploadFile uploadBean = Application.getBean(this, FrmUploadFile.class);
        uploadBean.setFormId("FrmCsmAccess");
        return uploadBean.upload();
    }

    public IPage deleteFile() {
        FrmUploadFile uploadBean = Application.getBean(this, FrmUploadFile.class);
        uploadBean.setFormId("FrmCsmAccess");
        return uploadBean.deleteFile();
    }

    /**
     * Shows the status changes of the buffered application, filtered by date range and status,
     * under a summary of the application's current data.
     */
    public IPage showStatusRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmCsmAccess.modify", "接入申请");
        header.setPageTitle("状态变更记录");

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "FrmCsmAccess.modify")) {
            String id = jspPage.getValue(buff, "id");
            if (Utils.isEmpty(id)) {
                jspPage.setMessage("调用错误，必须传入申请编号！");
                return jspPage;
            }

            // The search form is bound to the shared buffer, so its filter values persist between
            // visits for the same user.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmCsmAccess.showStatusRecord");
            DateField fdDateFrom = new DateField(search, "起始时间", "dateForm");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Defaults run from the start of the current month to today, as on the list page.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            DateField fdDateTo = new DateField(search, "截止时间", "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new FastDate());

            OptionField fdStatus = new OptionField(search, "状态", "status_");
            fdStatus.put("", "全部");
            fdStatus.copyValues(CsmAccessEntity.AccessStatus.values());

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // access_uid_ is set after readAll, so the request cannot change which application's
            // records are searched.
            search.current().setValue("access_uid_", id);
            ServiceSign recordSvr = TradeServices.SvrCsmAccess.searchRecord.callLocal(this, search.current());
            if (recordSvr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            DataSet record = recordSvr.dataOut();
            // The application itself is downloaded for the summary lines; if this fails, its
            // message is shown and no grid is built.
            ServiceSign downloadSvr = TradeServices.SvrCsmAccess.download.callLocal(this, DataRow.of("id", id));
            if (downloadSvr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            DataRow acc = downloadSvr.dataOut().current();
            // With no change records only a message is shown, and the summary section is skipped.
            if (record.eof()) {
                jspPage.setMessage("暂无变更记录");
                return jspPage;
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp recordSection = new UISheetHelp(toolbar);

            recordSection.setCaption("记录信息");
            recordSection.addLine(String.format("云仓简称：%s", acc.getString("csm_corp_name_")));
            recordSection.addLine(String.format("当前状态：%s", acc.getEnum("status_", AccessStatus.class).name()));
            // The user code and name are HTML-escaped before they are put into HTML.
            recordSection.addLine(String.format("建档人员：<a href='UserInfo?code=%s'>%s</a>", escapeHtml(acc.getString("create_user_")), escapeHtml(acc.getString("create_name_"))));
            recordSection.addLine(String.format("建档时间：%s", acc.getDatetime("create_date_")));
            recordSection.addLine(String.format("更新人员：<a href='UserInfo?code=%s'>%s</a>", escapeHtml(acc.getString("update_user_")), escapeHtml(acc.getString("update_name_"))));
            recordSection.addLine(String.format("更新时间：%s", acc.getDatetime("update_date_")));

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), record);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "变更状态", "status_", 3);
            StringField col2 = new StringField(grid, "摘要", "subject_", 10);
            col1.createText((row, html) -> html.println(row.getEnum("status_", AccessStatus.class).name()));
            UserField col3 = new UserField(grid, "变更人员", "create_user_", "create_name_");
            DateField col4 = new DateField(grid, "变更日期", "create_date_", 4);

            // Only phones get a custom three-line layout; desktop uses the grid's default layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Returns an empty string for null, otherwise replaces the five HTML-special characters with
     * entities.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // The ampersand is replaced first so the entities added afterwards are not escaped again;
        // "a<b" becomes "a&lt;b" and "&lt;" becomes "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Passes every function id to the parent's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
