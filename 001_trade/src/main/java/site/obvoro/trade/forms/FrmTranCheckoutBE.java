package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(FrmTranCheckoutBE.class);

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // 引进js
        jspPage.addScriptFile("js/retail/TFrmTranBE_modify-3.js");
        jspPage.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        jspPage.addScriptCode(html -> html.println("initExecuteKeyDownEvent();"));

        jspPage.addScriptCode(html -> html.println("setButtonSize();"));

        // The buffer is keyed by user and form name, so every method of this form that opens it
        // shares the same per-user state, including the bankDetail page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // With no current document number in the buffer, the cashier is sent to appendStep1 to
            // start a new sale instead of rendering an empty page.
            if ("".equals(tbNo)) {
                return new RedirectPage(this).setUrl("FrmTranCheckoutBE.appendStep1");
            }
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle("零售单");
            jspPage.setSearchWaitingId(search.getId());
            // 获取报表上的权限
            ReportOptions report = new ReportOptions(this);
            TUserUPControl showOutUP = report.getShowOutUP();
            ServiceSign callLocal = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callLocal.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = callLocal.dataOut();

            // Status_ == 0 可以修改
            int status = dataOut.head().getInt("Status_");
            // Any status other than 0 locks the editable header fields and hides the save button
            // below.
            boolean readonly = status != 0;

            // Status 1 additionally runs the front-end effect-status script.
            if (status == 1) {
                jspPage.addScriptCode(html -> html.println("setEffectStatus();"));
            }
            new StringField(search, "零售单号", "TBNo_").setReadonly(true);
            // setReadonly is applied twice, and the last call wins, so the date is editable only
            // while status is 0.
            new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setReadonly(true).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setReadonly(readonly);
            new CodeNameField(search, "业务人员", "SalesCode_").setNameField("SalesName_").setDialog(DialogConfig.showsalesmanDialog()).setReadonly(true);
            new CodeNameField(search, "会员分组", "CusCode_").setNameField("CusName_").setReadonly(true);
            new StringField(search, " 会员名称", "VipName_").setReadonly(true);
            new StringField(search, " 手机号码", "VipPhone_").setReadonly(true);
            new StringField(search, "发货仓别", "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            new StringField(search, "商家备注", "Remark_").setReadonly(readonly);
            ButtonField buttonField = new ButtonField(search.getButtons(), "保存", "status", "save");
            buttonField.setType("button").setOnclick("saveTran('FrmTranCheckoutBE.saveData',this)");
            search.setRecord(dataOut.head());
            jspPage.addScriptFile("js/modifyDocument-7.js");
            if (status != 0) {
                search.getButtons().remove(buttonField);
                buttonField.setCSSClass_phone("revoke");
            }

            // 表身删除所用的表单
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("deleteBody");
            form.setAction("FrmTranCheckoutBE.deleteBody");

            // 表格
            DataGrid grid = jspPage.createGrid(form, dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps all lines of one document on a single grid page, so the
            // front-end edit and click handlers see every row.
            grid.getPages().setPageSize(10000);
            {
                StringField field = new StringField(grid, "序", "It_", 2);
                field.setAlign("center");
                field.setShortName("");
            }
            {
                DescSpecField field = new DescSpecField(grid, "品名规格", "PartCode_");
                field.setWidth(30);
                field.setShortName("");
            }
            // 是否可以修改的标题
            List<String> editList = new ArrayList<>();
            {
                DoubleField field = new DoubleField(grid, "*数量", "Num_", 3);
                //  status == 0 代表可以修改
                if (status == 0)
                    editList.add("Num_");
            }
            DoubleField field4 = new DoubleField(grid, "标准价", "GoodUP_", 3);
            DoubleField field5 = new DoubleField(grid, "*折数", "Discount_", 3);
            field5.setFormat("0.##");
            DoubleField field6 = new DoubleField(grid, "*单价", "OriUP_", 3);
            DoubleField field7 = new DoubleField(grid, "金额", "OriAmount_", 3);
            // The names collected here are joined with commas and handed to initTdClick, so every
            // entry must be a grid field name.
            List<String> clickList = new ArrayList<>(); // 传入需要前端同步已选记录的list
            {
                BooleanField field = new BooleanField(grid, "*赠品", "IsFree_", 3);
                clickList.add("IsFree_");
                //  status == 0 代表可以修改
                if (status == 0 || showOutUP == TUserUPControl.upReadWrite) {
                    editList.add("Discount_");
                    editList.add("OriUP_");
                }
                // initGridEdit is emitted only when at least one column is editable, so a locked
                // document without price rights gets no edit script.
                if (!editList.isEmpty()) {
                    jspPage.addScriptCode(html -> html.println("initGridEdit('%s', '%s');", String.join(",", editList), tbNo));
                }
                field.setReadonly(status != 0);
            }
            // 价格列是否显示
            if (showOutUP == TUserUPControl.upHide) {
                field4.setWidth(0);
                field5.setWidth(0);
                field6.setWidth(0);
                field7.setWidth(0);
            }

            //增加单据信息汇总统计(原价金额,本单应收和优惠金额)
            {
                jspPage.addCssFile("css/TFrmTranBE.css");
                if (!jspPage.isPhone())
                    jspPage.addCssFile("css/TFrmTranBE-pc.css");
                if (dataOut.size() > 0) {
                    UIDiv div = new UIDiv(form).setCssClass("totalSum");
                    double TotalAmount = dataOut.head().getDouble("totalAmount");
                    double TOriAmount_ = dataOut.head().getDouble("TOriAmount_");
                    // The discount is the original total minus the receivable total. For example,
                    // 120.00 original and 100.00 receivable gives 20.00.
                    double totalDiscount = TotalAmount - TOriAmount_;
                    new StrongItem(new UIDiv(div)).setName("原价金额").setValue(TotalAmount).setId("totalAmount");
                    new StrongItem(new UIDiv(div)).setName("本单应收").setValue(TOriAmount_).setId("oriAmount");
                    new StrongItem(new UIDiv(div)).setName("优惠金额").setValue(totalDiscount).setId("disAmount");

                }
            }
            OperaField operaField = null;
            // The delete column exists only for status 0, and fdDelete joins the click list only
            // then.
            if (status == 0) {
                // 删除
                operaField = new OperaField(grid);
                operaField.setWidth(2);
                operaField.setField("fdDelete");
                operaField.setValue("删除");
                operaField.setShortName("");
                operaField.createUrl((rs, url) -> {
                    // The line number It_ identifies the row to deleteBodyAlter, so it must be
                    // unique within the document.
                    url.setSite(String.format("javascript:deleteBodyAlter('FrmTranCheckoutBE.deleteBody',%s)", rs.getInt("It_")));
                    return;
                });
                clickList.add("fdDelete");
            }

            jspPage.addScriptCode(html -> html.println("initTdClick('%s', '%s');", String.join(",", clickList), tbNo));

            // 底部按钮列及事件
            UIToolbar toolbar = jspPage.getToolBar();
            initBottom(jspPage, dataOut, new ExportFile(callLocal.id(), callLocal.getExportKey()));

            // 更新缓存
            this.updateBuffer(buff, dataOut);

            // 获取挂单内容
            DataSet data = this.getPendingOrder();
            // Anything but state 1 from the pending-order query replaces the whole page with its
            // message.
            if (data.state() != 1)
                return jspPage.setMessage(data.message());
            // first() rewinds the cursor so that fetch() starts at the first record.
            data.first();
            while (data.fetch()) {
                String tbNo_ = data.getString("TBNo_");
                UISheetLine line1 = new UISheetLine(toolbar);
                // Each pending order links to delPendingOrder with its number, and recNo gives the
                // 1-based position shown before it.
                line1.setCaption(String.format("%s: %s<a href='FrmTranCheckoutBE.delPendingOrder?tbNo=%s'>取单</a>", data.recNo(), tbNo_, tbNo_));
                new UIText(line1).setText(String.format("会员：%s", data.getString("VipName_")));
                new UIText(line1).setText(String.format("数量：%s", data.getString("body_size")));
                new UIText(line1).setText(String.format("金额：%s", data.getString("TOriAmount_")));
                String suspend_time_ = data.getDatetime("suspend_time").format("yy-MM-dd HH:mm:ss");
                new UIText(line1).setText(String.format("时间：%s", suspend_time_));
            }

            // A non-null result means a status button was submitted. Its data must parse as an
            // integer or parseInt throws, and that exception is only logged below.
            ButtonField field1 = search.readAll();
            if (field1 != null) {
                int ttype = Integer.parseInt(field1.getData());
                DataRow headIn = new DataRow();
                headIn.setValue("Status_", ttype);
                headIn.setValue("TBNo_", tbNo);
                ServiceSign result = TradeServices.TAppTranBE.update_status.callLocal(this, headIn);
                if (result.isFail()) {
                    return jspPage.setMessage(String.format("单据%s失败，原因：%s", field1.getName(), result.message()));
                }
                buff.setValue("msg", String.format("单据%s成功！", field1.getName()));
                // After a successful status change the message is parked in the buffer and the
                // page redirects to itself, so a refresh does not resend the change.
                return new RedirectPage(this).setUrl(this.getClass().getSimpleName());
            }
            if (this.getMachineCode().isEmpty()) {
                jspPage.setMessage("打印机设备未设置，客户显示器【单价，总金额，收款，找零】【打开钱箱】，无法正常工作!");
            }

            // The message is cleared after it is shown so it appears only once.
            String msgInfo = jspPage.getValue(buff, "msg");
            if (!"".equals(msgInfo)) {
                jspPage.setMessage(msgInfo);
                buff.setValue("msg", "");
            }

            // The flag is reset before redirecting, so the print runs only once per request that
            // set it.
            if (buff.getBoolean("autoPrint")) {
                buff.setValue("autoPrint", false);
                UrlRecord url2 = new UrlRecord();
                url2.setSite("FrmTranCheckoutBE.sendPrint");
                url2.putParam("service", callLocal.id());
                url2.putParam("key", callLocal.getExportKey());
                url2.putParam("tbNo", tbNo);
                // The current status goes to the print step as a string.
                url2.putParam("status", status + "");
                url2.putParam("class", "TExportTranBE");
                url2.putParam("printClassName", "TRptTranBE");
                url2.putParam("type", "TranBE");
                // After printing, the flow returns to appendStep1 so a new sale can begin.
                url2.putParam("lastUrl", "FrmTranCheckoutBE.appendStep1");
                return new RedirectPage(this, url2.getUrl());
            }
            return jspPage;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }

    // 商家备注历史记录
    public IPage historyRemark() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmTranCheckoutBE.class.getSimpleName(), "收银台");
        header.setPageTitle("商家备注历史查询");
        String tbNo = getRequest().getParameter("tbNo");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("零售单商家备注历史查询");
        section.addLine("零售单单号：%s", tbNo);
        ServiceSign result = TradeServices.TAppTranBE.getHistoryRemark.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (result.isFail()) {
            jspPage.setMessage(result.message());
            return jspPage;
        }
        DataSet dataSet = result.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
        ItField field = new ItField(grid);
        StringField field1 = new StringField(grid, "商家备注", "Remark_", 8);
        field1.setShortName("");
        UserField field2 = new UserField(grid, "建档人员", "AppUser_", "AppName_");
        DateTimeField field3 = new DateTimeField(grid, "建档时间", "AppDate_");

        // Only on phones are the columns regrouped into two lines per record. Other clients keep
        // the plain column layout.
        if (getClient().isPhone()) {
            grid.addLine().addItem(field,field1);
            grid.addLine().addItem(field2,field3).setTable(true);
        }
        return jspPage;
    }

    /**
     * 保存商家备注
     *
     * @throws IOException
     */
    public void updateRemark() throws IOException {
        ResultMessage rm = new ResultMessage();
        String tbNo = getRequest().getParameter("tbNo");
        String payRemark = getRequest().getParameter("remark");

        ServiceSign result = TradeServices.TAppTranBE.saveRemark.callLocal(this, DataRow.of("Remark_", payRemark, "TBNo_", tbNo));
        if (result.isFail()) {
            rm.setResult(false);
            rm.setMessage(result.message());
        } else {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        }
        // The reply is the ResultMessage printed straight into the response body, not a rendered
        // page.
        getResponse().getWriter().print(rm);
    }

    // 刷卡明细
    public IPage bankDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmTranCheckoutBE.class.getSimpleName(), "收银台");
        header.setPageTitle("刷卡明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询刷卡账户明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            // The search criteria are read back as JSON from the shared buffer, so this page shows
            // whatever search was last stored there.
            String searchField = buff.getString("searchField");
            DataRow record = new DataRow();
            record.setJson(searchField);
            ServiceSign result = TradeServices.TAppTranBE.search.callLocal(this, record);
            if (result.isFail()) {
                jspPage.setMessage(result.message());
                return jspPage;
            }
            DataSet dataOut = result.dataOut();
            DataSet dataSet = new DataSet();
            while (dataOut.fetch()) {
                // Rows with a zero card amount are skipped, so accounts that were never swiped do
                // not show up.
                if (dataOut.getDouble("BankAmount_") != 0) {
                    String bankName = dataOut.getString("BankName_");
                    // The result is grouped by account name. locate moves to the matching row, so
                    // the amount is added to that row. For example, 50 and 30 on the same account
                    // show as 80.
                    if (dataSet.locate("BankName_", bankName)) {
                        dataSet.setValue("BankAmount_", dataSet.getDouble("BankAmount_") + dataOut.getDouble("BankAmount_"));
                    } else {
                        dataSet.append();
                        dataSet.setValue("BankName_", bankName);
                        dataSet.setValue("BankAmount_", dataOut.getDouble("BankAmount_"));
                    }
                }
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            ItField field1 = new ItField(grid);
            StringField field2 = new StringField(grid, "刷卡账户", "BankName_", 5);
            DoubleField field3 = new DoubleField(grid, "刷卡金额", "BankAmount_");
            return jspPage;
        }
    }

    /**
     * This mirrors the head's customer, warehouse and card number into the shared buffer for use
     * by the other steps of this form.
     */
    private void updateBuffer(MemoryBuffer buff, DataSet dataSet) {
        DataRow headRow = dataSet.head();
        String tbNo = headRow.getString("TBNo_");
        int status = headRow.getInt("Status_");
        ShoppingImpl buy = Application.getBean(this, ShoppingImpl.class);
        if (status == 0) {
            buy.write(TBType.CashBE, tbNo, dataSet.size());
        } else {
            buy.delete(TBType.CashBE, tbNo);
        }
        buff.setValue("cusCode", headRow.getString("CusCode_"));
        buff.setValue("cwCode", headRow.getString("WHCode_"));
        buff.setValue("cardNo", headRow.getString("CardNo_"));
    }

}
