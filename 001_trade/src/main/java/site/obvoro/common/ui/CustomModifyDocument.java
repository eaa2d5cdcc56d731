/*
 * Builds the edit page for one bill. execute reads the bill number from the request or the
 * per-user buffer, downloads the bill into dataOut, binds the head to a form and adds status
 * buttons. A pressed button runs post, the bill is downloaded again and the buttons are rebuilt.
 * The grid, footer, toolbar sections, export links and script are then filled by the subclass
 * hooks. Each hook receives the reloaded dataOut, and the abstract methods decide what each region
 * shows.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;

import java.util.ArrayList;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.page.UIPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 单据修改页面的构建：下载单据（请求参数或缓存中的 tbNo），单头表单可保存、生效、作废与撤销，单身以表格显示，
 * 各区块由子类填写
 */
public abstract class CustomModifyDocument implements IHandle {
    /**
     * Supplies the session, user code and service calls; every LocalService here runs under this
     * form.
     */
    private final IForm form;
    /**
     * Page that receives every component built here; its getValue reads the bill number, and its
     * setMessage shows service errors.
     */
    private final UIPage page;
    /**
     * Prefix for the buffer key, the form action, the delete and save script targets; must be set
     * before execute.
     */
    private String formId;
    private String formName;
    /**
     * Service that returns the bill head and body for parameter TBNo_; also passed to ExportFile.
     */
    private String serviceDownload;
    /**
     * Service used by the save action; it receives the head values and the whole body.
     */
    private String serviceModify;
    private String serviceUpdateStatus;
    /**
     * Starts as an empty set so dataOut() is never null before execute; each successful download
     * replaces it.
     */
    private DataSet dataOut = new DataSet();

    public CustomModifyDocument(IForm form, UIPage page) {
        this.form = form;
        this.page = page;
    }

    @Override
    public ISession getSession() {
        return form.getSession();
    }

    @Override
    public void setSession(ISession session) {
        form.setSession(session);
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setServiceDownload(String serviceDownload) {
        this.serviceDownload = serviceDownload;
    }

    public void setServiceModify(String serviceModify) {
        this.serviceModify = serviceModify;
    }

    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }

    /**
     * 下载的单据（单头与单身）
     */
    public DataSet dataOut() {
        return dataOut;
    }

    /**
     * 更改单据状态的服务（参数 TBNo_、Status_）
     */
    public String getUpdateStatusService(int updateStatus) {
        return serviceUpdateStatus;
    }

    public abstract void initScript(UIFormHorizontal search);

    public abstract void initHeadFields(UIFormHorizontal search);

    public abstract OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete);

    public abstract void initBottom(UIFooter footer, int status);

    public abstract void initHeadInfo(UIToolbar toolbar, DataSet dataOut);

    public abstract void initDataTotal(UISheetLine section, DataSet dataOut);

    public abstract void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff);

    public abstract void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export);

    public abstract void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export);

    public abstract void updateBuffer(MemoryBuffer buff, DataSet dataOut);

    /**
     * Returns early, with a page message, when the bill number is empty or a download fails; the
     * hooks are then not called.
     */
    public void execute() throws WorkingException, DataValidateException {
        // The buffer key is formId + ".modify", so SelectPage writes its "msg" to the same buffer
        // when it redirects back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId + ".modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                page.setMessage(String.format("缓存出错，找不到要修改的%s单号", formName));
                return;
            }
            if (!download(tbNo))
                return;

            UIFormHorizontal search = page.createSearch();
            search.setId("modify");
            search.setAction(formId + ".modify");
            search.setRecord(dataOut.head());
            initHeadFields(search);
            // Buttons follow the status of the bill as downloaded, before any submitted action.
            addButtons(search, dataOut.head().getInt("Status_"));

            // readAll returns the pressed button, or null on a plain visit; its data is "save",
            // "1", "-1" or "0" as set in addButtons.
            ButtonField submit = search.readAll();
            if (submit != null) {
                String message = post(tbNo, submit.getData());
                if (message != null)
                    page.setMessage(message);
                // Reloads after the action so the head, body and status shown are what the service
                // stored; e.g. pressing 生效 on a draft turns status 0 into 1 and the buttons become
                // 撤销.
                if (!download(tbNo))
                    return;
                search.setRecord(dataOut.head());
                // Iterates over a copy because removing from the live component list while walking
                // it would break the loop.
                for (UIComponent item : new ArrayList<>(search.getButtons().getComponents()))
                    search.getButtons().remove(item);
                addButtons(search, dataOut.head().getInt("Status_"));
            }

            DataRow head = dataOut.head();
            int status = head.getInt("Status_");
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            // The delete column is built here but only appears if initBodyFields adds it to the
            // grid; each link calls deleteAlter with formId.deleteBody and the row's It_.
            OperaField fdDelete = new OperaField(null, "删除", 3);
            fdDelete.setValue("删除");
            fdDelete.createUrl((row, url) -> url.setSite(
                    String.format("javascript:deleteAlter('%s.deleteBody',%s)", formId, row.getInt("It_"))));
            initBodyFields(grid, status, fdDelete);
            initBottom(page.getFooter(), status);

            UIToolbar toolbar = page.getToolBar(form);
            initHeadInfo(toolbar, dataOut);
            initDataTotal(new UISheetLine(toolbar), dataOut);
            initLinkOpera(toolbar, dataOut, buff);
            // One ExportFile, tied to the download service and bill number, is shared by the
            // export and print sections.
            ExportFile export = new ExportFile(serviceDownload, tbNo);
            initExportFile(new UISheetExportUrl(toolbar), head, tbNo, export);
            initPrintReport(new UISheetUrl(toolbar), head, tbNo, export);
            updateBuffer(buff, dataOut);
            page.addScriptFile("js/modifyDocument-7.js");
            initScript(search);

            // Shows a one-time message left in the buffer (e.g. by SelectPage) and clears it so a
            // reload does not repeat it.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
    }

    /**
     * Calls the download service with TBNo_; on failure shows the service message, keeps the
     * previous dataOut and returns false.
     */
    private boolean download(String tbNo) {
        LocalService svr = new LocalService(form, serviceDownload);
        if (!svr.exec("TBNo_", tbNo)) {
            page.setMessage(svr.message());
            return false;
        }
        dataOut = svr.dataOut();
        return true;
    }

    /**
     * 草稿可保存（单头与单身送至页面的 saveData）、生效、作废，已生效可撤销
     */
    private void addButtons(UIFormHorizontal search, int status) {
        // Status 0 (draft) gets save, confirm and void; status 1 gets undo; any other status gets
        // no buttons.
        if (status == 0) {
            new ButtonField(search.getButtons(), "保存", "submit", "save").setType("button")
                    .setOnclick(String.format("saveTran('%s.saveData',this)", formId));
            new ButtonField(search.getButtons(), "生效", "submit", "1");
            new ButtonField(search.getButtons(), "作废", "submit", "-1").setType("button").setOnclick("cancelAlter(this)");
        } else if (status == 1) {
            new ButtonField(search.getButtons(), "撤销", "submit", "0");
        }
    }

    /**
     * 执行提交的操作，返回要显示的结果
     */
    private String post(String tbNo, String action) {
        // Save copies the head fields into the service head and appends the body rows from
        // dataOut.
        if ("save".equals(action)) {
            LocalService svr = new LocalService(form, serviceModify);
            svr.dataIn().head().copyValues(dataOut.head());
            svr.dataIn().appendDataSet(dataOut);
            return svr.exec() ? "保存成功" : svr.message();
        }
        // Any other action is a target status; e.g. "-1" voids, "0" undoes.
        int status = Integer.parseInt(action);
        String service = getUpdateStatusService(status);
        if (service == null)
            return "没有设置更改单据状态的服务";
        LocalService svr = new LocalService(form, service);
        return svr.exec("TBNo_", tbNo, "Status_", status) ? "单据状态已更新" : svr.message();
    }

}
