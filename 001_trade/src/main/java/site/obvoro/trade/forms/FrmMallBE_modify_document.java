/*
 * Builds the page that edits or views one stored retail document, using the document number kept
 * in a per-user memory buffer. execute loads the document through the download service and applies
 * a status change if a status button was submitted. It then loads the document again, so the
 * header, buttons, grid and totals all follow the stored state. The status read after that reload
 * sets the title, which buttons remain, whether rows can be deleted, the footer button, and
 * whether the document is written to or removed from the shopping record. The service names must
 * be set through the setters before execute is called.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.vcl.UIForm;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

public class FrmMallBE_modify_document {
    private UICustomPage jspPage;
    private AbstractForm owner;
    /**
     * Name of the service that returns a document's head and rows for a given TBNo_; execute calls
     * it twice, before and after any status change.
     */
    private String serviceDownload;
    private String serviceModify;
    /**
     * Name of the service that receives Status_ and TBNo_ in its input head when a status button
     * is submitted.
     */
    private String serviceUpdateStatus;

    public FrmMallBE_modify_document(AbstractForm owner, UICustomPage jspPage, UIComponent document) {
        this.jspPage = jspPage;
        this.owner = owner;

    }

    public IPage execute() {
        // The buffer is keyed by the user code and "FrmMallBE.modify", so each user has their own
        // modify state; try-with-resources closes it on every return path, the early ones
        // included.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{owner.getUserCode(), "FrmMallBE.modify"})) {
            // 取得要修改的单据的交易号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a document number nothing can be loaded, so the page is returned carrying
            // only the error message.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的零售单单号");
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");

            search.setId("search");
            // Registers the search form's id with the page, which is why setId has to come first.
            jspPage.setSearchWaitingId(search.getId());

            var report = new ReportOptions(owner);
            var showOutUP = report.getShowOutUP();

            // 尝试加载数据
            LocalService svrDownload = new LocalService(owner, serviceDownload);
            svrDownload.dataIn().head().setValue("TBNo_", tbNo);
            // A failed download shows the service's message and returns before any buttons, grid
            // or buffer values are built.
            if (!svrDownload.exec()) {
                jspPage.setMessage(svrDownload.message());
                return jspPage;
            }

            DataSet dataOut = svrDownload.dataOut();

            initHeadFields(search, showOutUP);

            // 创建按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            // Typed as a plain button, so clicking it runs saveTran_phone with the save entry
            // point instead of submitting its status value with the form.
            bt0.setType("button").setOnclick("saveTran_phone('FrmMallBE.saveData',this)");
            // Each status button's data is the Status_ it requests, so the values "1", "-1" and
            // "0" are what get sent to the update service.
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            // Void also becomes a plain button whose click goes through the cancelAlter script
            // instead of submitting directly.
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setCSSClass_phone("revoke");

            // 更改单据的状态
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The submitted button's data string becomes the new status; for example the void
                // button's "-1" is parsed to -1.
                int updateStatus = Integer.parseInt(submit.getData());
                LocalService svrUpdateStatus = new LocalService(owner, serviceUpdateStatus);
                DataRow headIn = svrUpdateStatus.dataIn().head();
                headIn.setValue("Status_", updateStatus);
                headIn.setValue("TBNo_", tbNo);
                // On failure the message names the button and gives the service's reason; on
                // success the loaded head's Status_ is also set to the new value.
                if (!svrUpdateStatus.exec()) {
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svrUpdateStatus.message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功", submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // Loads the document again so everything below uses the stored rows and status after
            // any change; if this reload fails, its message is shown and the page returns at this
            // point.
            LocalService svrReload = new LocalService(owner, serviceDownload);
            svrReload.dataIn().head().setValue("TBNo_", tbNo);
            if (!svrReload.exec()) {
                jspPage.setMessage(svrReload.message());
                return jspPage;
            }
            dataOut = svrReload.dataOut();

            // Binds the reloaded head to the search form; initScript reads Status_ through
            // search.current(), so this call must come before it.
            search.setRecord(dataOut.head());

            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/modifyDocument-7.js");

            initScript(search);

            // 根据不同情况去除相应按钮
            UIHeader header = jspPage.getHeader();
            // Status 0 is editable, so save, effective and void stay and revoke is removed. Any
            // other status is read-only: status 1 keeps only revoke, and status -1 loses revoke as
            // well, leaving no status buttons.
            if (status == 0) {
                header.setPageTitle("修改零售单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看零售单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // 单据体
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmMallBE.deleteBody");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // 序
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setShortName("");
            // 商品编号和名称
            DescSpecField col1 = new DescSpecField(grid, "", "PartCode_");
            // 数量
            DoubleField col2 = new DoubleField(grid, "数量", "Num_", 4);
            // 零售价
            DoubleField col3 = new DoubleField(grid, "零售价", "GoodUP_", 4);
            // 折数
            DoubleField col4 = new DoubleField(grid, "折数", "Discount_", 3);
            // 单价
            DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 4);
            // 赠品
            BooleanField col6 = new BooleanField(grid, "赠品", "IsFree_", 2);
            // 金额
            DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_", 4);
            // 删除
            OperaField fdDelete = null;
            // Row deletion is offered only on an editable document. Each link passes the row's
            // It_, so a row with It_ 3 links to javascript:deleteAlter('FrmMallBE.deleteBody',3).
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue("删除");
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmMallBE.deleteBody',%s)", record.getInt("It_")));
                });
            }

            // Phone clients get each row spread over several lines. The first line has the index
            // and item, plus the delete column only when status is 0, since fdDelete stays null
            // otherwise; the remaining pairs are laid out as tables.
            if (owner.getClient().isPhone()) {
                if (status == 0) {
                    // 序、商品、删除
                    grid.addLine().addItem(
                            it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(
                            it, col1);
                }

                // 数量、零售价 table
                grid.addLine().addItem(col2, col3).setTable(true);
                // 折数、单价
                grid.addLine().addItem(col4, col5).setTable(true);
                // 赠品、金额
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            // 底部合计
            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar();

            UISheetLine section = new UISheetLine(toolbar);
            section.setCaption("数据合计");
            initDataTotal(section, dataOut, showOutUP);
            initBottom(footer, status);

            // 保存会员编号、仓库编号、卡号及单据信息
            updateBuffer(buff, dataOut);

            String msg = jspPage.getValue(buff, "msg");
            // A message left in the buffer is shown once and then cleared, so it does not appear
            // again on the next load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    private void initScript(UIFormHorizontal search) {
        jspPage.addScriptFile("js/retail/FrmMallBE_modify.js");

        // The status is taken from the record bound to the search form, so setRecord must run
        // first; the value is captured for the page_main call.
        int status = search.current().getInt("Status_");
        jspPage.addScriptCode(html -> {
            html.println("page_main(%s);", status);
            html.println("trPosition();");
            html.println("clearNearHidden();");

            // 开启自动保存
            var autoSave = Application.getBean(TranAutoSave.class);
            // The owner's auto-save option is read inside the lambda and written into the initTran
            // call as a quoted string.
            html.println("initTran('%s');", autoSave.getValue(owner));
        });

        search.getSubmit();
    }

    private void initHeadFields(UIFormHorizontal search, TUserUPControl showOutUP) {
        // 物流公司
        StringField fdLogistics = new StringField(search, "物流公司", "Logistics_");
        fdLogistics.setDialog("showLogisticsDialog");

        // 货运单号
        StringField fdFastMail = new StringField(search, "物流单号", "FastMail_");
        fdFastMail.setOnclick("this.select()").setAutofocus(true);
    }

    private void initBottom(UIFooter footer, int status) {
        // Status 0 gets a scan button; every other status gets a new-document button instead.
        if (status == 0)
            footer.addButton("扫描", "FrmMallBE.scan");
        else if (status != 0)
            footer.addButton("新单", "FrmMallBE.append");
    }

    private void initDataTotal(UISheetLine section, DataSet dataOut, TUserUPControl showOutUP) {
        // 总数量、总金额 汇总
        DataRow head = dataOut.head();
        // Quantity is summed over the rows that fetch() steps through; rows with 2 and 3.5 give
        // 5.5. The amount is not summed here but read from the head's TOriAmount_.
        double totalNum = 0;
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
        }

        // Both strong items sit in one component on the totals line and carry the ids totalNum and
        // totalAmount.
        UIComponent line = new UIComponent(section);
        new StrongItem(line).setName("总数量").setValue(totalNum).setId("totalNum");
        new StrongItem(line).setName("，总金额").setValue(head.getDouble("TOriAmount_")).setId("totalAmount");
    }

    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        // 保存本地单据信息
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");

        ShoppingImpl shop = Application.getBean(owner, ShoppingImpl.class);
        // An editable document is written to the shopping record under MLBE together with its row
        // count; any other status removes it from that record.
        if (status == 0)
            shop.write(TBType.MLBE, tbNo, dataOut.size());
        else
            shop.delete(TBType.MLBE, tbNo);
        // The head's CusCode_, WHCode_ and CardNo_ are stored in this form's buffer under cusCode,
        // cwCode and cardNo.
        buff.setValue("cusCode", head.getString("CusCode_"));
        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("cardNo", head.getString("CardNo_"));
    }

    public String getServiceDownload() {
        return serviceDownload;
    }

    public void setServiceDownload(String serviceDownload) {
        this.serviceDownload = serviceDownload;
    }

    public String getServiceModify() {
        return serviceModify;
    }

    public void setServiceModify(String serviceModify) {
        this.serviceModify = serviceModify;
    }

    public String getServiceUpdateStatus() {
        return serviceUpdateStatus;
    }

    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }
}
