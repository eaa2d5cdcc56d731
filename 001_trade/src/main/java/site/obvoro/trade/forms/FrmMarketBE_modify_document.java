/*
 * Builds the edit or view page for one stored retail document whose number is kept in a per-user
 * buffer under "FrmMarketBE.modify". execute loads the document through the download service,
 * applies any submitted status change, and reloads it. The reloaded Status_ then chooses the
 * title, the status buttons, the delete column, the footer buttons, and whether the document stays
 * in the shopping record. The head form shows the member name and amount read-only with an
 * editable remark, and the totals line shows only the summed quantity. The service names must be
 * set through the setters before execute is called.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.other.SumRecord;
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

public class FrmMarketBE_modify_document {
    private UICustomPage jspPage;
    private AbstractForm owner;
    /**
     * Name of the service that returns a document's head and rows for a TBNo_; execute calls it
     * once before and once after any status change.
     */
    private String serviceDownload;
    private String serviceModify;
    /**
     * Name of the service that receives the requested Status_ and the TBNo_ when a status button
     * is submitted.
     */
    private String serviceUpdateStatus;

    public FrmMarketBE_modify_document(AbstractForm owner, UICustomPage jspPage, UIComponent document) {
        this.jspPage = jspPage;
        this.owner = owner;
    }

    public IPage execute() {
        // The buffer is closed by try-with-resources before the page is returned, and the early
        // returns close it too.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{owner.getUserCode(), "FrmMarketBE.modify"})) {
            // 获取要修改的零售单的tbNo
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty document number means there is nothing to load, so the page is returned
            // carrying only the error message.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的零售单单号");
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            ReportOptions report = new ReportOptions(owner);
            TUserUPControl showOutUP = report.getShowOutUP();

            // 尝试加载数据
            LocalService svrDownload = new LocalService(owner, serviceDownload);
            svrDownload.dataIn().head().setValue("TBNo_", tbNo);
            // A failed download shows the service's message and stops before any buttons, grid or
            // buffer values are built.
            if (!svrDownload.exec()) {
                jspPage.setMessage(svrDownload.message());
                return jspPage;
            }
            DataSet dataOut = svrDownload.dataOut();

            // 头部信息、按钮
            initHeadFields(search, showOutUP);
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            // Typed as a plain button, so save runs saveTran_phone with the save entry point
            // instead of submitting a status value.
            bt0.setType("button").setOnclick("saveTran_phone('FrmMarketBE.saveData',this)");
            // The data of each status button is the Status_ it requests: "1", "-1" or "0".
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setCSSClass_phone("revoke");

            // 更改单据状态
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The submitted button's data is parsed as the new status, so "1" from the
                // effective button becomes 1.
                int updateStatus = Integer.parseInt(submit.getData());
                LocalService svrUpdateStatus = new LocalService(owner, serviceUpdateStatus);
                DataRow headIn = svrUpdateStatus.dataIn().head();
                headIn.setValue("Status_", updateStatus);
                headIn.setValue("TBNo_", tbNo);
                // On failure the message names the button and gives the service's reason; on
                // success the head in memory also takes the new status.
                if (!svrUpdateStatus.exec()) {
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svrUpdateStatus.message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功", submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // 重新加载数据
            LocalService svrReload = new LocalService(owner, serviceDownload);
            // Reloading makes the page reflect the stored status and rows after any change; if the
            // reload fails, its message is shown and the page returns.
            svrReload.dataIn().head().setValue("TBNo_", tbNo);
            if (!svrReload.exec()) {
                jspPage.setMessage(svrReload.message());
                return jspPage;
            }
            dataOut = svrReload.dataOut();
            // initScript reads Status_ through search.current(), so the head must be bound here
            // before it runs.
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            initScript(search);

            UIHeader header = jspPage.getHeader();
            // Status 0 keeps save, effective and void and hides revoke. Status 1 shows only
            // revoke, and status -1 hides revoke as well, leaving no status buttons.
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
            acform.setAction("FrmMarketBE.deleteBody");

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
            // Only an editable document gets a delete link per row; a row with It_ 5 links to
            // javascript:deleteAlter('FrmMarketBE.deleteBody',5).
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue("删除");
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmMarketBE.deleteBody',%s)", record.getInt("It_")));
                });
            }

            // On phones each row is split over several lines. The delete column is placed only
            // when status is 0, because fdDelete is null in every other case.
            if (owner.getClient().isPhone()) {
                if (status == 0) {
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            // 底部合计
            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar();

            UISheetLine section = new UISheetLine(toolbar);
            section.setCaption("数据合计");
            initDataTotal(section, dataOut, showOutUP);
            initBottom(footer, status);

            // Called after the reload so the shopping record and buffered codes match the current
            // document.
            updateBuffer(buff, dataOut);

            // 提示消息
            String msg = jspPage.getValue(buff, "msg");
            // A message left in the buffer is shown once and then cleared so it does not repeat on
            // the next load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    private void initScript(UIFormHorizontal search) {
        jspPage.addScriptFile("js/retail/FrmMarketBE_modify.js");
        // Status is read from the record bound to the search form and captured for the page_main
        // call.
        int status = search.current().getInt("Status_");
        jspPage.addScriptCode(html -> {
            html.println("page_main(%s);", status);
            html.println("clearNearHidden();");
            // 开启自动保存
            TranAutoSave autoSave = Application.getBean(TranAutoSave.class);
            // The owner's auto-save option value is passed to initTran when the script code is
            // produced.
            html.println("initTran('%s');", autoSave.getValue(owner));
        });

        search.getSubmit();
    }

    private void initHeadFields(UIFormHorizontal search, TUserUPControl showOutUP) {
        // The member label is a link to FrmMarketBE.selectCusInfo, so the name is chosen on that
        // page; here it is read-only, and so is the amount.
        StringField fdVipName = new StringField(search, "<a href=\"FrmMarketBE.selectCusInfo\">会员</a>", "VipName_");
        fdVipName.setReadonly(true);
        DoubleField fdAmount = new DoubleField(search, "金额", "TOriAmount_");
        fdAmount.setReadonly(true);
        StringField fdRemark = new StringField(search, "备注", "Remark_");
        fdRemark.setAutofocus(true);
    }

    private void initBottom(UIFooter footer, int status) {
        // Scan and checkout appear only for status 0, while new-document is added for every
        // status, so an editable document shows three footer buttons.
        if (status == 0) {
            footer.addButton("扫描", "FrmMarketBE.scanProduct");
            footer.addButton("结账", "FrmMarketBE.bill");
        }
        footer.addButton("新单", "FrmMarketBE.append");
    }

    private void initDataTotal(UISheetLine section, DataSet dataOut, TUserUPControl showOutUP) {
        // 总数量汇总
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("Num_");
        sum.run();

        new StrongItem(section).setName("总数量").setValue(sum.getDouble("Num_"));
    }

    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow record = dataOut.head();
        String tbNo = record.getString("TBNo_");
        int status = record.getInt("Status_");

        // 保存本地单据信息
        ShoppingImpl shop = Application.getBean(owner, ShoppingImpl.class);
        // An editable document is written to the shopping record under MTBE with its row count;
        // any other status removes it.
        if (status == 0) {
            shop.write(TBType.MTBE, tbNo, dataOut.size());
        } else {
            shop.delete(TBType.MTBE, tbNo);
        }
        // The head's CusCode_, WHCode_ and CardNo_ are kept in this form's buffer under cusCode,
        // cwCode and cardNo.
        buff.setValue("cusCode", record.getString("CusCode_"));
        buff.setValue("cwCode", record.getString("WHCode_"));
        buff.setValue("cardNo", record.getString("CardNo_"));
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
