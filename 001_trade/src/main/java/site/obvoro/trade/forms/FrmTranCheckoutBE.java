/*
 * Runs a retail checkout counter for BE-type sales documents, covering opening a draft, adding
 * goods, repricing for a member card, taking payment and printing. Most actions share a per-user
 * MemoryBuffer named FrmTranCheckoutBE. Its tbNo entry picks the current draft, and its msg entry
 * carries a one-shot notice that the next execute render shows and clears. A new sale starts at
 * appendStep1, which stores the default member card and local warehouse in the
 * FrmTranCheckoutBE.appendHead buffer; appendHead then reads them to create the draft. Suspended
 * drafts live in a per-user Redis hash. Customer-display and cash-drawer messages go out through
 * MqttTopic whenever getMachineCode finds a registered machine.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.Redis;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.log.ApplicationEnvironment;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.BarcodeTemplate;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EanbleSalesPromotion;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableStockLessControl;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.AllowCouponInput;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.admin.options.user.SetTBSortAgain;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ITBConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Tranb2h;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.OrderChannel;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.core.other.TBStatus;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusInfoRecord;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.bo.TVirtualProduct;
import site.obvoro.common.pdm.services.GetVipProductPrice;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.BarcodeScan;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.TradeTools;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.LinkBothField;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIMqttConnect;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.mqtt.MqttTopic;
import site.obvoro.stock.forms.StockCWListCache;
import site.obvoro.stock.lotNo.LotNo_BE;
import site.obvoro.trade.report.PrintBEReceiptReport;
import site.obvoro.trade.report.TranBEReport;

/**
 * Prototype-scoped page bean, so each bean lookup gets its own instance; the class holds no fields
 * besides the logger. Each public method returning IPage, or writing straight to the response, is
 * an action reached through URLs such as FrmTranCheckoutBE.checkout. As a ShoppingForm it also
 * receives items chosen in the shared product-selection flow through appendBody. Subclasses can
 * override getOwnerPage and getShopTB to reuse the cart and barcode logic with their own buffer
 * and cart type.
 */
@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(FrmTranCheckoutBE.class);

    /**
     * Renders the current draft: header fields, the line grid, totals, footer hot keys and the
     * suspended-draft list. It then handles a status-button submission, a pending notice and the
     * one-shot auto print. What can be edited depends on Status_: only 0 (draft) gets the save
     * button, the delete column and the grid edit script. Any exception is logged, and the page is
     * returned as far as it was built, with no message.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // 引进js
        jspPage.addScriptFile("js/retail/TFrmTranBE_modify-3.js");
        jspPage.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        jspPage.addScriptCode(html -> html.println("initExecuteKeyDownEvent();"));

        jspPage.addScriptCode(html -> html.println("setButtonSize();"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            // The document number comes through getValue on the shared buffer. An empty value
            // means no draft is selected, so control goes to appendStep1, which either resumes
            // today's draft for the default member or opens a new one.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                return new RedirectPage(this).setUrl("FrmTranCheckoutBE.appendStep1");
            }
            // The search area acts as the document header; its record is the downloaded head, set
            // further down once all fields exist.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle("零售单");
            jspPage.setSearchWaitingId(search.getId());
            // 获取报表上的权限
            ReportOptions report = new ReportOptions(this);
            TUserUPControl showOutUP = report.getShowOutUP();
            // Every render downloads the document again. A failed call shows the service message
            // on an otherwise empty page. The same call's id and export key later feed the print
            // links.
            ServiceSign callLocal = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callLocal.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = callLocal.dataOut();

            // Status_ == 0 可以修改
            int status = dataOut.head().getInt("Status_");
            // readonly locks only the date and the remark. The other header fields are readonly in
            // every status; member changes go through searchVipInfo and setCardNo instead.
            boolean readonly = status != 0;

            // Status 1 also triggers setEffectStatus in the page script. Other non-zero statuses
            // get only the readonly treatment.
            if (status == 1) {
                jspPage.addScriptCode(html -> html.println("setEffectStatus();"));
            }
            new StringField(search, "零售单号", "TBNo_").setReadonly(true);
            // setReadonly is called twice on this field, and the later setReadonly(readonly)
            // leaves the date editable only on a draft.
            new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setReadonly(true).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setReadonly(readonly);
            new CodeNameField(search, "业务人员", "SalesCode_").setNameField("SalesName_").setDialog(DialogConfig.showsalesmanDialog()).setReadonly(true);
            new CodeNameField(search, "会员分组", "CusCode_").setNameField("CusName_").setReadonly(true);
            new StringField(search, " 会员名称", "VipName_").setReadonly(true);
            new StringField(search, " 手机号码", "VipPhone_").setReadonly(true);
            new StringField(search, "发货仓别", "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            new StringField(search, "商家备注", "Remark_").setReadonly(readonly);
            // The save button does not submit the form: saveTran posts the grid to saveData. It is
            // removed again below when the document is not a draft.
            ButtonField buttonField = new ButtonField(search.getButtons(), "保存", "status", "save");
            buttonField.setType("button").setOnclick("saveTran('FrmTranCheckoutBE.saveData',this)");
            // Binds every header field to the downloaded head row, so the values shown are the
            // ones just read from the service.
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
            // A page size of 10000 keeps all lines of the document on one grid page.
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
            // clickList names the columns whose cell clicks initTdClick wires up: IsFree_ always,
            // plus fdDelete on drafts.
            List<String> clickList = new ArrayList<>(); // 传入需要前端同步已选记录的list
            {
                BooleanField field = new BooleanField(grid, "*赠品", "IsFree_", 3);
                clickList.add("IsFree_");
                //  status == 0 代表可以修改
                if (status == 0 && showOutUP == TUserUPControl.upReadWrite) {
                    editList.add("Discount_");
                    editList.add("OriUP_");
                }
                // initGridEdit is emitted only when at least one column is editable, so a locked
                // document gets no edit script.
                if (!editList.isEmpty()) {
                    jspPage.addScriptCode(html -> html.println("initGridEdit('%s', '%s');", String.join(",", editList), tbNo));
                }
                // The free-goods checkbox stays clickable only on a draft.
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
                // The totals strip appears only when the document has lines. The discount shown is
                // totalAmount minus TOriAmount_: a list-price total of 120 sold for 100 shows 20.
                if (dataOut.size() > 0) {
                    UIDiv div = new UIDiv(form).setCssClass("totalSum");
                    double TotalAmount = dataOut.head().getDouble("totalAmount");
                    double TOriAmount_ = dataOut.head().getDouble("TOriAmount_");
                    double totalDiscount = TotalAmount - TOriAmount_;
                    new StrongItem(new UIDiv(div)).setName("原价金额").setValue(TotalAmount).setId("totalAmount");
                    new StrongItem(new UIDiv(div)).setName("本单应收").setValue(TOriAmount_).setId("oriAmount");
                    new StrongItem(new UIDiv(div)).setName("优惠金额").setValue(totalDiscount).setId("disAmount");

                }
            }
            OperaField operaField = null;
            // The delete column exists only on drafts. Each link carries its row's It_, so
            // deleteBodyAlter can send that line number to deleteBody.
            if (status == 0) {
                // 删除
                operaField = new OperaField(grid);
                operaField.setWidth(2);
                operaField.setField("fdDelete");
                operaField.setValue("删除");
                operaField.setShortName("");
                operaField.createUrl((rs, url) -> {
                    url.setSite(String.format("javascript:deleteBodyAlter('FrmTranCheckoutBE.deleteBody',%s)", rs.getInt("It_")));
                    return;
                });
                clickList.add("fdDelete");
            }

            // Emitted after the delete column is set up, so on drafts clickList already contains
            // fdDelete.
            jspPage.addScriptCode(html -> html.println("initTdClick('%s', '%s');", String.join(",", clickList), tbNo));

            // 底部按钮列及事件
            UIToolbar toolbar = jspPage.getToolBar();
            // The ExportFile passes this download's service id and export key to the print URL
            // built in initBottom.
            initBottom(jspPage, dataOut, new ExportFile(callLocal.id(), callLocal.getExportKey()));

            // 更新缓存
            this.updateBuffer(buff, dataOut);

            // 获取挂单内容
            DataSet data = this.getPendingOrder();
            // getPendingOrder downloads every suspended draft. If any download fails, the page
            // shows that message and stops before the status-button and auto-print handling.
            if (data.state() != 1)
                return jspPage.setMessage(data.message());
            data.first();
            while (data.fetch()) {
                String tbNo_ = data.getString("TBNo_");
                // Each suspended draft gets its own line in the toolbar.
                UISheetLine line1 = new UISheetLine(toolbar);
                // recNo numbers the entries from 1. The 取单 link goes to delPendingOrder, which
                // removes the entry from the Redis hash and reopens that draft.
                line1.setCaption(String.format("%s: %s<a href='FrmTranCheckoutBE.delPendingOrder?tbNo=%s'>取单</a>", data.recNo(), tbNo_, tbNo_));
                new UIText(line1).setText(String.format("会员：%s", data.getString("VipName_")));
                new UIText(line1).setText(String.format("数量：%s", data.getString("body_size")));
                new UIText(line1).setText(String.format("金额：%s", data.getString("TOriAmount_")));
                // suspend_time holds the text written by setPendingOrder and is read back as a
                // Datetime for display.
                String suspend_time_ = data.getDatetime("suspend_time").format("yy-MM-dd HH:mm:ss");
                new UIText(line1).setText(String.format("时间：%s", suspend_time_));
            }

            // readAll returns the submitted status button, if any. Its data is parsed as the
            // target status and sent to update_status. A non-numeric value throws
            // NumberFormatException, which the outer catch logs. On success the notice goes into
            // the buffer, and the redirect shows it on the next render.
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
                // The notice survives the redirect through the buffer and is shown by the msg
                // block of the next execute.
                buff.setValue("msg", String.format("单据%s成功！", field1.getName()));
                return new RedirectPage(this).setUrl(this.getClass().getSimpleName());
            }
            // getMachineCode asks a remote service on each call. With no registered machine,
            // display and cash-drawer messages cannot be sent, so the cashier is warned.
            if (this.getMachineCode().isEmpty()) {
                jspPage.setMessage("打印机设备未设置，客户显示器【单价，总金额，收款，找零】【打开钱箱】，无法正常工作!");
            }

            // msg is a one-shot notice: other actions write it before redirecting here, and it is
            // cleared as soon as it is shown.
            String msgInfo = jspPage.getValue(buff, "msg");
            if (!"".equals(msgInfo)) {
                jspPage.setMessage(msgInfo);
                buff.setValue("msg", "");
            }

            // accounts sets autoPrint when payment is finished with the print option. It is reset
            // before the redirect, so the print runs once. lastUrl sends the cashier to
            // appendStep1 after printing, which starts the next sale.
            if (buff.getBoolean("autoPrint")) {
                buff.setValue("autoPrint", false);
                // Carries the same parameters initBottom puts on its print link, plus the current
                // status and the return address.
                UrlRecord url2 = new UrlRecord();
                url2.setSite("FrmTranCheckoutBE.sendPrint");
                url2.putParam("service", callLocal.id());
                url2.putParam("key", callLocal.getExportKey());
                url2.putParam("tbNo", tbNo);
                url2.putParam("status", status + "");
                url2.putParam("class", "TExportTranBE");
                url2.putParam("printClassName", "TRptTranBE");
                url2.putParam("type", "TranBE");
                url2.putParam("lastUrl", "FrmTranCheckoutBE.appendStep1");
                return new RedirectPage(this, url2.getUrl());
            }
            return jspPage;
        } catch (Exception e) {
            // Errors are only logged here; the caller still gets the page as built so far.
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }

    // 商家备注历史记录
    public IPage historyRemark() {
        // Shows the remark history for the tbNo request parameter rather than the buffered number,
        // so it works for any document. On a phone each record is laid out as two lines.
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
        // Columns are the row number, remark text, creating user and creation time.
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
        ItField field = new ItField(grid);
        StringField field1 = new StringField(grid, "商家备注", "Remark_", 8);
        field1.setShortName("");
        UserField field2 = new UserField(grid, "建档人员", "AppUser_", "AppName_");
        DateTimeField field3 = new DateTimeField(grid, "建档时间", "AppDate_");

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
        // Saves a new merchant remark for the document in tbNo and prints the ResultMessage
        // straight to the response for the calling script; the method returns nothing.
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
        getResponse().getWriter().print(rm);
    }

    // 刷卡明细
    public IPage bankDetail() {
        // Sums card payments across the documents found by the search criteria stored as JSON
        // under searchField in the cashier buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmTranCheckoutBE.class.getSimpleName(), "收银台");
        header.setPageTitle("刷卡明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询刷卡账户明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            String searchField = buff.getString("searchField");
            DataRow record = new DataRow();
            // The buffered JSON becomes the service input as it stands, so the list follows
            // whatever search was last saved there.
            record.setJson(searchField);
            ServiceSign result = TradeServices.TAppTranBE.search.callLocal(this, record);
            if (result.isFail()) {
                jspPage.setMessage(result.message());
                return jspPage;
            }
            DataSet dataOut = result.dataOut();
            DataSet dataSet = new DataSet();
            // Groups by BankName_ and skips zero amounts. locate moves dataSet's cursor to an
            // existing bank row, so the sum lands there; otherwise a new row is appended. Example:
            // rows (A, 50), (B, 0), (A, 20) give A 70 and no row for B.
            while (dataOut.fetch()) {
                if (dataOut.getDouble("BankAmount_") != 0) {
                    String bankName = dataOut.getString("BankName_");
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
     * A draft is registered in the CashBE cart with its line count; any other status removes it
     * from the cart. The cached cusCode and cwCode feed selectProduct, and cardNo feeds
     * selectVipCard and setCardNo.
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

    /**
     * Builds the footer hot keys. On a non-draft document only add, refresh, print and full screen
     * stay active.
     */
    private void initBottom(UICustomPage page, DataSet dataOut, ExportFile export) {
        int status = dataOut.head().getInt("Status_");
        String tbNo = dataOut.head().getString("TBNo_");
        UIFooter footer = page.getFooter();

        boolean readonly = status != 0;

        UrlRecord printer = new UrlRecord();
        printer.setSite("FrmTranCheckoutBE.sendPrint");
        printer.putParam("service", export.getService());
        printer.putParam("key", export.getKey());
        printer.putParam("tbNo", tbNo);
        printer.putParam("class", "TExportTranBE");
        printer.putParam("printClassName", "TRptTranBE");
        printer.putParam("type", "TranBE");
        printer.setId("print");
        String forcePrint = UrlRecord.builder("FrmTranCheckoutBE.forcePrint")
                .put("tbNo", tbNo).build().getUrl();

        // A draft prints through forcePrint, which makes it effective first. Other statuses go
        // straight to sendPrint with the current export data.
        String printSite = status == 0 ? forcePrint : printer.getUrl();
        footer.addButton("F1 增加", "FrmTranCheckoutBE.appendStep1");
        footer.addButton("F2 结账", "FrmTranCheckoutBE.checkout").setReadonly(readonly);
        footer.addButton("F3 会员", "FrmTranCheckoutBE.searchVipInfo").setReadonly(readonly);
        footer.addButton("F4 收款", "FrmTranCheckoutBE.accounts").setReadonly(readonly);
        footer.addButton("F5 刷新", "javascript:location.reload()");
        // The print script receives the target URL and the numeric status.
        footer.addButton("F6 打印", String.format("javascript:print('%s', %s);", printSite, status));
        UrlRecord cleaner = new UrlRecord();
        cleaner.setSite("FrmTranCheckoutBE.deleteAllBody").putParam("tbNo", tbNo);
        // Clearing the cart asks for confirmation before deleteAllBody runs.
        String delBodyUrl = String.format("javascript:showHrefConfirm('再次确认','您确定清空购物车吗？','%s')", cleaner.getUrl());

        footer.addButton("F8 清空", delBodyUrl).setReadonly(readonly);

        try (Redis redis = new Redis()) {
            // F9 has two roles. On an empty document with suspended drafts it opens the suspended
            // list and shows their count; otherwise it suspends the current document through
            // setPendingOrder.
            int size = redis.hkeys(buildPendingOrderKey()).size();
            if (dataOut.size() == 0 && size > 0) {
                footer.addButton(String.format("F9 取单(<span style='color:red'>%s</span>)", size),
                        "javascript:$('.stretch').click()").setReadonly(readonly);
            } else {
                UrlRecord pendingOrderUrl = new UrlRecord();
                pendingOrderUrl.setSite("FrmTranCheckoutBE.setPendingOrder").putParam("tbNo", tbNo);
                footer.addButton("F9 挂单", pendingOrderUrl.getUrl()).setReadonly(readonly);
            }
        }
        footer.addButton("F11 全屏", "javascript:setFullScreenTips();");
        // The barcode box is added only on drafts. It submits to inputFromBarcode, and the script
        // keeps its text selected so the next scan replaces it.
        if (!readonly) {
            BarcodeScan bs = new BarcodeScan();
            bs.setWidth(6.5);
            bs.setOwner(footer);
            bs.setAction("FrmTranCheckoutBE.inputFromBarcode");
            page.addScriptCode(html -> {
                html.print("$('#%s').select();", bs.getId());
                html.print("$('#%s').click(function(){$(this).select();});", bs.getId());
            });
        }
    }

    /**
     * Lists active customers (disable 0, fnl 1) so a new member card can be created under one of
     * them. The choose link goes to TFrmVipCard.append and names searchVipInfo as the page to
     * return to.
     */
    public IPage selectCus() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/checkoutBE/FrmTranCheckoutBE_selectCus.js");
        page.addScriptCode((html) -> {
            html.print("initTrEvent();");
        });
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE.searchVipInfo", "选择会员卡号");
        header.setPageTitle("选择客户");

        DataRow headIn = new DataRow();
        headIn.setValue("disable", 0);
        headIn.setValue("fnl", 1);
        var svr = CrmServices.TAppCusInfo1.Download.callLocal(this, headIn);
        if (svr.isFail()) {
            // On failure the message is read from the service's output set rather than from the
            // sign itself.
            page.setMessage(svr.dataOut().message());
            return page;
        }
        DataSet dataOut = svr.dataOut();

        UIForm form2 = new UIForm(page.getContent());
        form2.setId("form2");
        form2.addHidden("newStatus", "0");
        form2.addHidden("categoryTag", "cus1");

        DataGrid grid = page.createGrid(form2, dataOut);
        ItField it = new ItField(grid);
        // The short name links to the customer's detail page, passing this page as the return URL.
        var col1 = new LinkBothField(grid, "客户简称", "ShortName_", "VineCorp_").setShortName("");
        col1.createUrl((dataRow, urlRecord) -> {
            urlRecord.setSite("CusInfo");
            urlRecord.putParam("code", dataRow.getString("Code_"));
            urlRecord.putParam("url", getClass().getSimpleName());
        });
        // The five labels are listed in the order of the OutUPLevel_ values they stand for.
        RadioField col3 = new RadioField(grid, "取价设置", "OutUPLevel_", 6);
        col3.setAlign("center");
        col3.add("出厂价", "批发价", "零售价", "进货价", "会员价");
        new StringField(grid, "主责业务", "SalesName_", 6);
        new DoubleField(grid, "折扣率", "Discount_", 4);
        var col6 = new DoubleField(grid, "应收账款", "ARAmount", 4);
        StringField col7 = new StringField(grid, "状态", "Final_", 3);
        // Final_ is shown as text: true reads 已生效, false reads 未生效.
        col7.createText((dataRow, output) -> {
            if (dataRow.getBoolean("Final_")) {
                output.print("已生效");
            } else {
                output.print("未生效");
            }
        });
        var col8 = new DoubleField(grid, "会员数量", "CardNum_");
        OperaField opera2 = new OperaField(grid, "选择", 4);
        opera2.setShortName("");
        opera2.setValue("选择");
        opera2.createUrl((dataRow, urlRecord) -> {
            urlRecord.setSite("TFrmVipCard.append");
            urlRecord.putParam("cusCode", dataRow.getString("Code_"));
            urlRecord.putParam("sourcePage", "FrmTranCheckoutBE.searchVipInfo");
        });
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1, opera2);
            grid.addLine().addItem(col3, col6).setTable(true);
            grid.addLine().addItem(col7, col8).setTable(true);
        }

        return page;
    }

    /**
     * status must be present and numeric, because Integer.parseInt throws on null or other text.
     * The lot-number page itself is built by LotNo_BE.
     */
    public IPage selectLotNo() {
        int status = Integer.parseInt(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        return Application.getBean(this, LotNo_BE.class).selectLotNo(this, tbNo, status);
    }

    /**
     * Suspends the current draft. It checks that the document can be downloaded, refuses when ten
     * are already suspended, records the number with the current time in the per-user hash, and
     * sends the cashier to appendStep1 for a new sale. Every refusal returns to the main page with
     * msg set.
     */
    public IPage setPendingOrder() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "零售单号为空，挂单失败！");
                return new RedirectPage(this).setUrl("FrmTranCheckoutBE");
            }

            ServiceSign downloadSvr = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (downloadSvr.isFail()) {
                buff.setValue("msg", downloadSvr.message());
                return new RedirectPage(this).setUrl("FrmTranCheckoutBE");
            }

            try (Redis redis = new Redis()) {
                String key = buildPendingOrderKey();
                // The limit counts existing entries, so with ten entries even re-suspending one
                // already in the hash is refused. hset on a number already present only replaces
                // its time.
                if (redis.hkeys(key).size() >= 10) {
                    buff.setValue("msg", "挂起的单据不能超过10单");
                    return new RedirectPage(this).setUrl("FrmTranCheckoutBE");
                }
                // The value is the suspension time as text; getPendingOrder reads it back as
                // suspend_time.
                redis.hset(key, tbNo, new Datetime().toString());
                // Each suspension resets the expiry, so the whole hash disappears 24 hours after
                // the latest suspension.
                redis.expire(key, TimeUnit.HOURS.toSeconds(24));
            }
            buff.setValue("msg", String.format("%s 零售单已挂起，若需要继续操作，请点击取单！", tbNo));
        }
        return new RedirectPage(this).setUrl("FrmTranCheckoutBE.appendStep1");
    }

    /**
     * Builds a per-user key of the form FrmTranCheckoutBE.<userCode>.pendingOrder. initBottom,
     * setPendingOrder, delPendingOrder, getPendingOrder and appendStep1 all read or write this
     * same hash.
     */
    public String buildPendingOrderKey() {
        return String.join(".", FrmTranCheckoutBE.class.getSimpleName(), getUserCode(), "pendingOrder");
    }

    /**
     * Resumes a suspended draft: removes its number from the hash, then redirects to the main page
     * with tbNo so that document is shown.
     */
    public IPage delPendingOrder() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "零售单号为空，取单失败！ ");
                return new RedirectPage(this).setUrl("FrmTranCheckoutBE");
            }

            try (Redis redis = new Redis()) {
                // Deleting a number that is not in the hash changes nothing, and the redirect
                // still opens that document.
                redis.hdel(buildPendingOrderKey(), tbNo);
            }
            return new RedirectPage(this).setUrl("FrmTranCheckoutBE").put("tbNo", tbNo);
        }
    }

    /**
     * Builds one row per suspended draft from its downloaded head, plus suspend_time (the stored
     * text) and body_size (the line count). A failed download returns at once with the message
     * set, and execute then shows that message. Rows are sorted by the suspend_time text.
     */
    public DataSet getPendingOrder() {
        DataSet dataSet = new DataSet();
        try (Redis redis = new Redis()) {
            Map<String, String> map = redis.hgetAll(buildPendingOrderKey());
            for (var entry : map.entrySet()) {
                dataSet.append();
                // One download per suspended draft, up to the ten allowed by setPendingOrder.
                ServiceSign downloadSvr = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", entry.getKey()));
                if (downloadSvr.isFail()) {
                    return dataSet.setMessage(downloadSvr.message());
                }
                DataSet dataOut = downloadSvr.dataOut();
                dataSet.current().copyValues(dataOut.head());
                dataSet.setValue("suspend_time", entry.getValue());
                dataSet.setValue("body_size", dataOut.size());
            }
        }
        dataSet.setSort("suspend_time");
        return dataSet.setOk();
    }

    // 数据从明细直接回填
    @SuppressWarnings("resource")
    public String saveData() throws IOException {
        // Saves grid edits posted as JSON in the data parameter and answers with a ResultMessage.
        // The stored document is downloaded and the posted head values are copied over it. Each
        // posted row is then checked and its editable fields copied onto the stored line before
        // modify writes everything. Any refusal prints a message and returns before the save.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // A JSON head without TBNo_ is refused before anything is loaded.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            // 快捷注册未结束时不能保存
            if (getRequest().getParameter("status") != null && "1".equals(getRequest().getParameter("status"))
                    && "easyEnrollBE".equals(buff.getString("source")) && !"".equals(buff.getString("msg"))) {
                // While a quick registration from easyEnrollBE still has a pending notice in msg,
                // a save posted with status 1 is refused, and that notice is the reply.
                rm.setMessage(buff.getString("msg"));
                getResponse().getWriter().print(rm);
                return null;
            }

            var svr1 = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();
            // Posted head values override the stored head, including fields the page lets the
            // cashier edit, such as the remark.
            dataOut.head().copyValues(dataSet.head());
            FieldDefs defs = new FieldDefs();
            // Only these six columns are copied from each posted row; every other column of a line
            // keeps its stored value.
            for (String code : Arrays.asList("It_", "Num_", "Discount_", "OriUP_", "OriAmount_", "IsFree_")) {
                defs.add(code);
            }
            for (dataSet.first(); dataSet.fetch(); ) {
                for (String field : new String[]{"Num_", "Discount_", "OriUP_"}) {
                    // Each of the three numeric columns must be numeric. The first bad value
                    // aborts the whole save with nothing written.
                    if (Utils.isNotNumeric(dataSet.getString(field))) {
                        rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString(field)));
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                }

                // 不允许折扣的商品不能修改单价
                if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                    // locate also moves dataOut's cursor to the stored line. A line with
                    // AllowDiscount_ 0 must keep its stored unit price, and any change aborts the
                    // save.
                    if (dataOut.getInt("AllowDiscount_") == 0
                            && dataOut.getDouble("OriUP_") != dataSet.getDouble("OriUP_")) {
                        rm.setMessage(String.format("商品【%s,%s】不允许修改单价！",
                                dataOut.getString("Desc_"),
                                dataOut.getString("Spec_")));
                        getResponse().getWriter().print(rm);
                        return null;
                    }

                    // 判断是否是扫描方式添加
                    if (dataOut.getDouble("Num_") != dataSet.getDouble("Num_")) {
                        // Quantity changes are refused for lines that TradeTools.verifyScanBE
                        // reports as scanned, so their quantities change only by scanning.
                        if (TradeTools.verifyScanBE(this, tbNo, dataOut.getString("It_"))) {
                            rm.setMessage("该项是通过扫描条码添加，不允许手动修改数量，请通过扫描方式操作！");
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                    }
                }
                // Copies the six defined fields onto the stored line under dataOut's cursor.
                dataOut.copyRecord(dataSet.current(), defs);

                // A zero Rate1_ ends up as 1, which keeps the Num1_ division below from dividing
                // by zero.
                if (dataOut.getDouble("Rate1_") == 0) {
                    if (dataOut.getDouble("Rate1_") > 0) {
                        dataOut.setValue("Rate1_", dataOut.getDouble("Rate1_"));
                    } else {
                        dataOut.setValue("Rate1_", 1);
                    }
                }
                // Num1_ is the quantity in the secondary unit: 12 pieces at a rate of 6 give 2.
                dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
                // Free lines carry their whole quantity as SpareNum_ and have no amount. Paid
                // lines get Num_ times OriUP_ rounded by Utils.roundTo to two decimals, e.g. 3 ×
                // 9.99 = 29.97.
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);
                    dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                }
            }

            // modify receives the head and all lines, including any not present in the posted
            // JSON.
            var svr = TradeServices.TAppTranBE.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // The warehouse may have changed with the posted head, so the code cached for
            // selectProduct is refreshed.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    /**
     * Deletes the lines whose It_ values arrive as it parameters and writes a ResultMessage. The
     * method returns null because the reply is already written. After the buffer and record are
     * closed, the customer display gets the 灭灯 (lights-off) message.
     */
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The record object loads the document; deletions below act on its data set until
            // modify writes them.
            DataSet dsBE = obj.open(tbNo);
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (var it : its) {
                    // When serial-number tracking (the FrmPartSecurity menu) is ordered, the
                    // line's security codes are released before deletion. A failed release throws,
                    // and nothing is saved.
                    if (dsBE.locate("It_", it)) {
                        // 清空库存再删除商品
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            DataRow headIn = DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BC.name());
                            PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, headIn).isOkElseThrow();
                        }

                        // 判断是否是扫描方式添加
                        if (TradeTools.verifyScanBE(this, tbNo, it)) {
                            // A scanned line stops the request before modify, so lines deleted
                            // earlier in the same loop are not saved either.
                            rm.setMessage("该项是通过扫描条码添加，不允许手动删除，请通过扫描方式操作！");
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                        dsBE.delete();
                    }
                }
            }

            // modify writes the remaining lines; when it refuses, its message explains why.
            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage("删除成功！");
                rm.setResult(true);
            }
            getResponse().getWriter().print(rm);
        }
        // The display is cleared only after the reply has been written, whatever its outcome.
        getMachineCode().ifPresent(machineCode -> {
            String topic = MqttTopic.display(getCorpNo(), getUserCode(), machineCode);
            MqttTopic.publish(topic, MqttTopic.Display.灭灯.payload(0));
        });
        return null;
    }

    /**
     * Deletes every line of the current draft, applying the same security release and scan check
     * to each line. The outcome goes to msg, and the cashier returns to the main page.
     */
    public IPage deleteAllBody() throws ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String tbNo = page.getValue(buff, "tbNo");
            DataSet dsBE = obj.open(tbNo);
            // delete removes the current row inside the fetch loop. A scanned line returns before
            // modify, so none of the deletions is saved.
            for (dsBE.first(); dsBE.fetch(); ) {
                String it = dsBE.getString("It_");
                // 清空库存再删除商品
                if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                    DataRow headIn = DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BC.name());
                    PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, headIn).isOkElseThrow();
                }

                // 判断是否是扫描方式添加
                if (TradeTools.verifyScanBE(this, tbNo, it)) {
                    buff.setValue("msg", "该项是通过扫描条码添加，不允许手动删除，请通过扫描方式操作！");
                    return new RedirectPage(this, "FrmTranCheckoutBE");
                }
                dsBE.delete();
            }
            // The message from modify, or the success text, is shown once by the next execute
            // render.
            if (!obj.modify()) {
                buff.setValue("msg", obj.getMessage());
            } else {
                buff.setValue("msg", "清空成功");
            }
        }
        getMachineCode().ifPresent(machineCode -> {
            String topic = MqttTopic.display(getCorpNo(), getUserCode(), machineCode);
            MqttTopic.publish(topic, MqttTopic.Display.灭灯.payload(0));
        });
        return new RedirectPage(this, "FrmTranCheckoutBE");
    }

    // 删除零售单的商品
    public IPage contentDeleteBody() throws ServiceExecuteException {
        // Deletes lines the same way as deleteBody but without the scanned-line check, and reports
        // through msg and a redirect instead of a ResultMessage.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            DataSet dsBE = obj.open(tbNo);

            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsBE.locate("It_", it)) {
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this,
                                            DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BC.name()))
                                    .isOkElseThrow();
                        }
                        dsBE.delete();
                    }
                }
            }

            if (obj.modify())
                buff.setValue("msg", "删除成功！");
            else
                buff.setValue("msg", obj.getMessage());
        }
        return new RedirectPage(this, "FrmTranCheckoutBE");
    }

    // 收银台step1.读取默认会员，若其当日还有未完成的零售草稿单则切换过去，否则准备开新单
    public IPage appendStep1() {
        // Two buffers are used: appendHead receives the default card and warehouse, and the
        // cashier buffer receives any notice. A failed default-card lookup returns to the main
        // page with the service message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             Redis redis = new Redis()) {
            // 读取默认会员
            ServiceSign svr1 = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
            if (svr1.isFail()) {
                buffSearch.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }

            // 找到默认会员的最新零售单
            DataSet dataOut = svr1.dataOut();
            String vipCard = dataOut.head().getString("CardNo_");
            // Stored for appendHead and appendHead2, which copy it into the new head's CardNo_.
            buff.setValue("VipCard_", vipCard);
            MysqlQuery query = new MysqlQuery(this);
            query.add("select TBNo_ from %s", "TranB2H");
            // Matches this corp's BE documents dated today, for this card, still at status 0,
            // newest UID_ first.
            query.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", TBType.BE.name())
                    .eq("TBDate_", new FastDate()).eq("CardNo_", vipCard).eq("Status_", 0).build();
            query.add("order by UID_ desc");
            query.openReadonly();

            // Only the newest match is checked. If that one is suspended, a new draft is opened
            // even when older drafts exist that are not suspended.
            if (!query.eof()) {
                String tbNo = query.getString("TBNo_");
                // 待处理单据缓存中没有该单号时，自动切换到该草稿单
                if (Utils.isEmpty(redis.hget(buildPendingOrderKey(), tbNo))) {
                    buffSearch.setValue("msg", String.format("默认会员还有零售草稿单未完成，已自动切换到 %s", tbNo));
                    return new RedirectPage(this, String.format("FrmTranCheckoutBE?tbNo=%s", tbNo));
                }
            }

            // 默认仓库
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);

            String cusCode = dataOut.head().getString("CusCode_");
            // The card's customer code travels as the code parameter that appendHead reads.
            return new RedirectPage(this, String.format("FrmTranCheckoutBE.appendHead?code=%s", cusCode));
        }
    }

    // 收银台step2.准备好客户信息、单号信息以供收银
    public IPage appendHead() throws CusNotFindException, ServiceExecuteException {
        // Builds the head of a new draft, appends it, and redirects to the main page with the
        // number the append assigned. cusCode arrives as the code parameter from appendStep1, and
        // localWH comes from the appendHead buffer. A blank local warehouse falls back to the
        // company default from DefaultCWCode.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            DataRow head = obj.dataSet.head();
            // Each new head gets a fresh GUID as ID_; the document number is assigned by append.
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.BE.name());
            head.setValue("CusCode_", cusCode);
            head.setValue("RecCode_", cusCode);
            head.setValue("SalesCode_", getUserCode());
            head.setValue("SellsName_", getSession().getUserName());

            // 找到客户的指定业务员和付款方式
            BatchCache<CusInfoEntity> entity = EntityQuery.findBatch(this, CusInfoEntity.class);
            // An unknown customer throws CusNotFindException out of the action.
            CusInfoEntity cusInfo = entity.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
            // 若启用按客户资料取业务员，则取客户的业务员，否则为当前用户
            if (SalesValueByCusInfo.isOn(this)) {
                String code = cusInfo.getSalesCode_();
                if (!"".equals(code) && code != null) {
                    head.setValue("SalesCode_", code);
                    head.setValue("SellsName_", UserList.getName(code));
                }
            }
            // The customer's own payment type becomes the document's; appendHead2 uses cash
            // instead.
            int payType = cusInfo.getPayType_();

            // Fixed defaults for a counter sale: CNY, no tax, exchange rate 1, no cash yet, status
            // 0, dated today, not final.
            head.setValue("WHCode_", whCode);
            head.setValue("PayType_", payType);
            head.setValue("OrdType_", 0);
            head.setValue("OrderChannel_", OrderChannel.OBVORO.name());
            head.setValue("Currency_", "CNY");
            head.setValue("Tax_", 0);
            head.setValue("ExRate_", 1);
            head.setValue("CashAmount_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("CorpNo_", getCorpNo());
            head.setValue("Final_", false);
            // The card stored by appendStep1 links the draft to the member, so appendStep1 can
            // find it again later the same day.
            head.setValue("CardNo_", buff.getString("VipCard_"));

            // append stores the head and fills in TBNo_, which is read back right after. On
            // failure the reason goes to msg and the cashier returns to the main page.
            if (!obj.append()) {
                String msg = "失败原因：" + obj.getMessage();
                buffSearch.setValue("msg", msg);
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }

            String tbNo = obj.dataSet.head().getString("TBNo_");
            return new RedirectPage(this, String.format("FrmTranCheckoutBE?tbNo=%s", tbNo));
        }
    }

    /**
     * Creates a draft head like appendHead but for appendBody. The payment type is always cash,
     * and the customer record is read only when SalesValueByCusInfo is on. The new number is
     * written to the owner page's buffer so the main page opens it. A refused append throws
     * WorkingException with the record's message.
     */
    private String appendHead2(JspPageDialog jspPage) throws CusNotFindException, WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getClass().getSimpleName() + ".appendHead");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getOwnerPage());
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            // Same warehouse rule as appendHead: a blank local default falls back to
            // DefaultCWCode.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            DataRow head = obj.dataSet.head();
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.BE.name());
            head.setValue("CusCode_", cusCode);
            head.setValue("RecCode_", cusCode);
            head.setValue("SalesCode_", getUserCode());
            head.setValue("SellsName_", getSession().getUserName());

            int payType = Tranb2h.PayTypeEnum.现金.ordinal();
            if (SalesValueByCusInfo.isOn(this)) {
                // 找到客户的指定业务员
                BatchCache<CusInfoEntity> entity = EntityQuery.findBatch(this, CusInfoEntity.class);
                CusInfoEntity cusInfo = entity.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode));
                String code = cusInfo.getSalesCode_();
                if (!Utils.isEmpty(code)) {
                    head.setValue("SalesCode_", code);
                    head.setValue("SellsName_", UserList.getName(code));
                }
            }
            head.setValue("WHCode_", whCode);
            head.setValue("PayType_", payType);
            head.setValue("OrdType_", 0);
            head.setValue("OrderChannel_", OrderChannel.OBVORO.name());
            head.setValue("Currency_", "CNY");
            head.setValue("Tax_", 0);
            head.setValue("ExRate_", 1);
            head.setValue("CashAmount_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("CorpNo_", getCorpNo());
            head.setValue("Final_", false);
            head.setValue("CardNo_", buff.getString("VipCard_"));

            if (obj.append()) {
                String tbNo = obj.dataSet.head().getString("TBNo_");
                // Writing tbNo under getOwnerPage makes the new draft current for that page's next
                // render.
                buffModify.setValue("tbNo", tbNo);
                return tbNo;
            } else
                throw new WorkingException(obj.getMessage());
        }
    }

    /**
     * 本页面当前单据的缓存名，其中记有单号（tbNo）；零售单页面 TFrmTranBE 为 TFrmTranBE.modify
     */
    protected String getOwnerPage() {
        // appendHead2 and inputFromBarcode read and write the buffer through this name; most other
        // actions use the literal FrmTranCheckoutBE.
        return "FrmTranCheckoutBE";
    }

    /**
     * 本页面的草稿单在购物车中的单别：收银台为 CashBE，零售单页面为 BE
     */
    protected ITBConfig getShopTB() {
        // appendBody reads and writes the cart through this value; updateBuffer,
        // BEDetailAppendBody, save and spAppendBody use CashBE directly.
        return TBType.CashBE;
    }

    // 按缓存中的客户和仓别打开商品选择页
    public IPage selectProduct() throws TBNotSupportException {
        // The owner page's buffer is read directly through RedisRecord, under the key
        // MemoryBuffer.buildKey produces. Its cusCode and cwCode were stored by updateBuffer. TB_
        // is always passed as BE.
        SelectPage gather = SelectPageFactory.get(this, getClass().getSimpleName() + ".selectProduct");
        // 读取所属页面的缓存
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(),
                gather.getOwnerPage()));
        return gather.exec("CusCode_", buff.getString("cusCode"), "CWCode_",
                buff.getString("cwCode"), "TB_", TBType.BE.name());
    }

    /**
     * Called by the shopping flow with the chosen items. It opens a draft when the cart has none,
     * checks the warehouse, adds the items through addPart and saves. Results and errors go to the
     * ShoppingHandle; exceptions are caught and never leave the method. An empty list returns
     * before anything is opened.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        if (items.size() == 0) {
            return;
        }

        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            // 收银员帐号勾选赠品时，须有临时优惠的权限
            for (var item: items) {
                // For one fixed user code, a free item is refused unless the AllowCouponInput
                // option is on. The first such item rejects the whole batch.
                if (item.isSpare() && "15202510".equals(getUserCode())) {
                    boolean allowCouponInput = AllowCouponInput.isOn(this);
                    if (!allowCouponInput) {
                        sh.addMessage("您当前为收银员帐号，且没有临时优惠的权限，不允许勾选赠品项！");
                        return;
                    }
                }
            }

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // 尝试读取缓存中是否有订单号，默认即无单号(BE0000)
            String tbNo = shop.read(getShopTB()).getTbNo();
            // 若无草稿单号，尝试开单
            if ("BE0000".equals(tbNo)) {
                // After appendHead2, a message on the dialog page stops here. Otherwise the new
                // number goes to the cart with zero lines so later calls find it.
                tbNo = appendHead2(jspPage);
                if (jspPage.getMessage() != null && !"".equals(jspPage.getMessage())) {
                    return;
                } else {
                    // 尝试将草稿单号记录到缓存中
                    shop.write(getShopTB(), tbNo, 0);
                }
            }
            // The draft is opened fresh through the record object, so the lines added below are
            // merged with what is stored.
            var dsBE = obj.open(tbNo);
            var headBE = dsBE.head();
            // 验证仓别
            StockCWListCache stockList = Application.getBean(StockCWListCache.class);
            // The head warehouse must be in the cached warehouse list before any item is added.
            if (!stockList.hasCWCode(this, headBE.getString("WHCode_"))) {
                sh.addMessage("仓别不存在");
                return;
            }

            // 填充商品数据
            addPart(dsBE, items);

            // 提示保存结果
            if (!obj.modify()) {
                // When modify refuses, none of the items is kept, and its message goes to the
                // handle.
                sh.addMessage(obj.getMessage());
                return;
            }

            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            // For a single item, the merged quantity of its line (same part and free flag) goes
            // back on the dialog page as Num.
            if (items.size() == 1 && dsBE.locate("PartCode_;IsFree_", items.get(0).getPartCode(), items.get(0).isSpare())) {
                jspPage.add("Num", dsBE.getInt("Num_"));
            }
            // The cart count is the number of lines, not the total quantity.
            sh.setNum(dsBE.size());
            Application.getBean(this, ShoppingImpl.class).write(getShopTB(), tbNo, dsBE.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Adds one scanned unit to the current draft and answers with JSON. Lookup, promotion handling
     * and the final save all happen here, and inputFromBarcode reuses it for the footer scanner.
     * Any exception is caught and its message returned, with status left unset.
     */
    public IPage ajaxBarcode() {
        JspPageDialog jspPage = new JspPageDialog(this);
        String barcode = getRequest().getParameter("barcode");
        String append = getRequest().getParameter("append");
        boolean isFree = Boolean.parseBoolean(getRequest().getParameter("isFree"));
        // 判断是否开启了序列号
        boolean isPartSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity") && "201002".equals(getCorpNo());
        Map<String, Object> map = new HashMap<>();
        // Without the append parameter the call does nothing and returns an empty JSON object.
        if (append == null || "".equals(append)) {
            return new JsonPage(this).setData(map);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranCheckoutBE")) {
            // The draft comes from the cashier buffer; an empty number stops with a message.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                map.put("message", "缓存出错，找不到零售单号，请重新查询！");
                return new JsonPage(this).setData(map);
            }
            if (barcode == null || "".equals(barcode.trim())) {
                map.put("message", "商品条码不允许为空！");
                return new JsonPage(this).setData(map);
            }
            // The draft is downloaded so its customer drives the product lookup and the new line
            // is saved with the rest.
            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                map.put("message", svr1.message());
                return new JsonPage(this).setData(map);
            }
            // 以客户编号进行查找
            DataSet dsBE = svr1.dataOut();
            String cusCode = dsBE.head().getString("CusCode_");
            DataRow headIn = DataRow.of("CusCode_", cusCode);
            // For one fixed corp number the barcode is sent as free search text; every other corp
            // searches by Barcode_.
            if ("152025".equals(getCorpNo())) {
                headIn.setValue("SearchText_", barcode);
            } else {
                headIn.setValue("Barcode_", barcode);
            }
            // 调用商品扫码服务
            // 未开启序列号查询商品库存，开启了序列号则校验序列号
            ServiceSign svr2;
            if (!isPartSecurity) {
                svr2 = StockServices.TAppPartStock.download.callLocal(this, headIn);
            } else {
                svr2 = TradeServices.TAppTranBE.checkCode.callLocal(this, headIn);
            }
            if (svr2.isFail()) {
                map.put("message", svr2.message());
                return new JsonPage(this).setData(map);
            }
            DataSet dataOut = svr2.dataOut();
            // No matching product ends the request with a message, and nothing is saved.
            if (dataOut.eof()) {
                map.put("message", String.format("找不到符合条码 %s 的商品！", barcode));
                return new JsonPage(this).setData(map);
            }
            // Only the first returned product is used from here on; more than one product is
            // refused on the non-promotion paths.
            String partCode = dataOut.getString("Code_");
            // **** 扫码识别商品判断是否为促销商品 start ****
            // 启动了促销包则优先录入促销包
            if (EanbleSalesPromotion.isOn(this)) {
                // With promotions enabled, the scanned part is looked up among this customer's
                // promotion packages. Exactly one package adds it, more than one asks for a manual
                // choice, and none falls back to the plain product path. If the promotion call
                // itself fails, no line is added, but the document is still saved below.
                LocalService svr3 = new LocalService(this, PdmServices.TAppTranSP.GetSPPartScanBarcode.id());
                if (svr3.exec("PartCode_", partCode, "CusCode_", cusCode)) {
                    if (svr3.dataOut().size() == 1) {
                        // 未开启序列号添加促销包
                        if (!isPartSecurity) {
                            // Without serial tracking, only a single-item discount package
                            // (SPType_ 0) is added automatically. Other package types send back a
                            // URL for manual selection.
                            if (svr3.dataOut().getInt("SPType_") != 0) {
                                map.put("message", String.format("商品条码【%s】的促销包不是单项打折，请手工选择！", barcode));
                                map.put("url", String.format("TFrmTranSP.productDetail?cusCode=%s&partCode=%s", cusCode, partCode));
                                return new JsonPage(this).setData(map);
                            }
                            // exist records, before the add, whether a line with this part and
                            // free flag was already on the document.
                            map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                            boolean cwctrl = EnableTranDetailCW.isOn(this);
                            copySPtoBE(svr3.dataOut().current(), dsBE, partCode, cwctrl, false);
                        } else {
                            map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                            boolean cwctrl = EnableTranDetailCW.isOn(this);
                            // 开启了序列号添加促销包中每一商品到表身
                            String spNo = svr3.dataOut().getString("TBNo_");
                            // With serial tracking the whole package is downloaded and every other
                            // part in it is added, then the scanned part. Lines merge by part and
                            // free flag only.
                            DataSet dsSP = PdmServices.TAppTranSP.Download
                                    .callLocal(this, DataRow.of("TBNo_", spNo))
                                    .getDataOutElseThrow();
                            // 把促销包中的其他商品添加进表身
                            dsSP.first();
                            while (dsSP.fetch()) {
                                if (!partCode.equals(dsSP.getString("PartCode_"))) {
                                    copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, true);
                                }
                            }
                            copySPtoBE(svr3.dataOut().current(), dsBE, partCode, cwctrl, true);
                        }
                    } else if (svr3.dataOut().size() > 1) {
                        map.put("message", String.format("商品条码【%s】有多个促销包，请手工选择！",
                                barcode));
                        map.put("url", String.format("TFrmTranSP.productDetail?cusCode=%s&partCode=%s", cusCode, partCode));
                        return new JsonPage(this).setData(map);
                    } else if (dataOut.size() != 1) {
                        map.put("message", String
                                .format("商品条码【%s】有多个商品，请您选择正确的商品出售！", barcode));
                        map.put("url", String.format("TWebScanBarcode?barcode=%s&submit=true", barcode));
                        return new JsonPage(this).setData(map);
                    } else {
                        map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                        List<ShopRecord> items = new ArrayList<>();
                        // One unit per scan; addPart merges it into an existing line with the same
                        // part and free flag.
                        ShopRecord item = new ShopRecord(partCode, 1.0, isFree);
                        items.add(item);
                        addPart(dsBE, items);
                    }
                }
            } else {
                // **** 扫码识别商品判断是否为促销商品 end ****
                if (dataOut.size() != 1) {
                    map.put("message", String.format("商品条码【%s】有多个商品，请您选择正确的商品出售！", barcode));
                    map.put("url", String.format("TWebScanBarcode?barcode=%s&submit=true", barcode));
                    return new JsonPage(this).setData(map);
                }
                map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                List<ShopRecord> items = new ArrayList<>();
                ShopRecord item = new ShopRecord(partCode, 1.0, isFree);
                items.add(item);
                addPart(dsBE, items);
            }
            // 下单后更新订单金额
            double totalAmount = 0;
            double totalNum = 0;
            dsBE.first();
            while (dsBE.fetch()) {
                totalAmount += dsBE.getDouble("OriAmount_");
                totalNum += dsBE.getDouble("Num_");
            }
            if (isPartSecurity) {
                // In serial mode the scanned code and its part are stored on the head before the
                // save.
                dsBE.head().setValue("SecurityCode_", barcode);
                dsBE.head().setValue("SecurityPart_", partCode);
            }
            dsBE.head().setValue("TOriAmount_", totalAmount);
            // One save covers the new or merged line and the new head total; a refusal returns its
            // message with no line details.
            ServiceSign svr3 = TradeServices.TAppTranBE.modify.callLocal(this, dsBE);
            if (svr3.isFail()) {
                map.put("message", svr3.message());
                return new JsonPage(this).setData(map);
            }
            // The description in the reply joins name and spec with a comma, or shows the name
            // alone when there is no spec.
            String desc = dataOut.getString("Desc_");
            String spec = dataOut.getString("Spec_");
            if (!"".equals(spec)) {
                desc = desc + "," + spec;
            }
            // The reply describes the scanned part's line. The 促 badge marks lines with sales_
            // above 0 or with a promotion package number.
            if (dsBE.locate("PartCode_;IsFree_", dataOut.getString("Code_"), isFree)) {
                if (dsBE.getInt("sales_") > 0 || !"".equals(dsBE.getString("SPNo_"))) {
                    desc = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em;margin-right: 0.25em;'>"
                            + "促"
                            + "</span>" + desc;
                }

                // It_ is reported as the line's position, which matches how addPart and copySPtoBE
                // number new lines.
                map.put("It_", dsBE.recNo());
                map.put("descSpec", String.format("<a href=\"PartInfo?code=%s\">%s</a>", dsBE.getString("PartCode_"), desc));
                map.put("CWCode_", dsBE.getString("CWCode_"));
                map.put("Num_", dsBE.getInt("Num_"));
                map.put("GoodUP_", Utils.formatFloat("#.####", dsBE.getDouble("GoodUP_")));
                map.put("Discount_", Utils.formatFloat("#.##", dsBE.getDouble("Discount_")));
                map.put("OriUP_", Utils.formatFloat("#.####", dsBE.getDouble("OriUP_")));
                map.put("OriAmount_", Utils.formatFloat("#.##", dsBE.getDouble("OriAmount_")));
                map.put("Integral_", dsBE.getString("Integral_"));
                map.put("IsFree_", dsBE.getBoolean("IsFree_"));
                // The links rebuild the grid cells the script inserts: a content link for the
                // document and a delete link for this line.
                map.put("opera", String.format("<a href=\"FrmTranCheckoutBE.modifyBody?tbNo=%s\">内容</a>", tbNo));
                map.put("fdDelete", String.format("<a href=\"javascript:deleteBodyAlter('FrmTranCheckoutBE.deleteBody',%s)\">删除</a>", dsBE.recNo()));
            }
            map.put("totalAmount", totalAmount);
            map.put("totalNum", totalNum);
            map.put("setTBSortAgain", SetTBSortAgain.isOn(this));
            map.put("message", String.format("商品 【%s】添加成功！", desc));
            map.put("status", true);
        } catch (Exception e) {
            map.put("message", e.getMessage());
            log.info(e.getMessage(), e);
        }
        return new JsonPage(this).setData(map);
    }

    // 页脚扫码框提交的条码：同 ajaxBarcode 加入当前零售单，其结果留言后回到单据页面
    public IPage inputFromBarcode() {
        // Wraps the request so append reads as 1, letting the footer scanner reuse ajaxBarcode
        // unchanged.
        setRequest(new HttpServletRequestWrapper(getRequest()) {
            @Override
            public String getParameter(String name) {
                return "append".equals(name) ? "1" : super.getParameter(name);
            }
        });
        // The JSON reply is parsed back, and only its message is kept as the one-shot notice for
        // the owner page.
        String json = ((JsonPage) ajaxBarcode()).getJson();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getOwnerPage())) {
            buff.setValue("msg", new Gson().fromJson(json, Map.class).get("message"));
        }
        return new RedirectPage(this, getOwnerPage());
    }

    // 执行销售商品动作
    private void addPart(DataSet dsBE, List<ShopRecord> items)
            throws DataValidateException, PartNotFindException, CusNotFindException,
            WorkingException {
        // Adds or merges each ShopRecord into dsBE in memory; the caller saves. Product data such
        // as prices, units and stock comes from SelectProduct for each item, and the member price
        // comes from GetVipProductPrice. Any failure throws and skips the remaining items; both
        // callers then skip the save.
        DataRow headBE = dsBE.head();
        String tbNo = headBE.getString("TBNo_");
        String cusCode = headBE.getString("CusCode_");
        String cardNo = headBE.getString("CardNo_");
        // Fields are copied by position: sourceFields[i] goes to targetFields[i], so the product's
        // Stock_ lands in CurStock_ and all other names match.
        String[] sourceFields = {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_",
                "UPControl_", "InNum_", "AllowDiscount_", "Stock_"};
        String[] targetFields = {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_",
                "UPControl_", "InNum_", "AllowDiscount_", "CurStock_"};
        // 获取会员优惠价格
        GetVipProductPrice price = new GetVipProductPrice(this);
        TVirtualProduct virtual = new TVirtualProduct();
        // 总库存为负时，仓库不能扣成负数
        boolean enableStockLessControl = EnableStockLessControl.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        // 取得收银机编号，用于发布商品单价
        Optional<String> machineCode = getMachineCode();
        for (ShopRecord item : items) {
            String partCode = item.getPartCode();
            double num = item.getNum();
            boolean isSpare = item.isSpare();
            // A failed product lookup throws WorkingException and stops the whole batch.
            ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                    DataRow.of("Code_", partCode, "CusCode_", cusCode, "CWCode_", headBE.getString("WHCode_"), "TB_", "BE"));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            // 找此零售单中是否已有此商品
            if (dsBE.locate("PartCode_;IsFree_", partCode, isSpare)) {
                // When the request carries modifyNum=true, the quantity replaces the line's
                // quantity; otherwise it is added. Example: a line of 2 plus a scan of 1 becomes
                // 3.
                if (Boolean.parseBoolean(getRequest().getParameter("modifyNum"))) {
                    dsBE.setValue("Num_", num);
                } else {
                    dsBE.setValue("Num_", dsBE.getDouble("Num_") + num);
                }
                // 如果是赠品，赠送数量也加上
                dsBE.setValue("SpareNum_", isSpare ? dsBE.getDouble("Num_") : 0);
            } else {
                // A new line copies product data first; the fields set afterwards override or
                // complete it.
                dsBE.append();
                dsBE.copyRecord(dataOut.current(), sourceFields, targetFields);
                // OriUP_ starts as the member price for this card, with the product price passed
                // as the fallback argument, formatted to at most four decimals. A positive price
                // on the ShopRecord replaces it.
                dsBE.setValue("OriUP_", Utils.formatFloat("0.####", price.get(cardNo, partCode, dsBE.getDouble("OriUP_"))));
                if (item.getOriup() > 0) {
                    dsBE.setValue("OriUP_", item.getOriup());
                }
                // Discount_ is OriUP_ divided by GoodUP_ with up to two decimals, e.g. 8 / 10
                // gives 0.8. A zero on either side gives 1.
                if ((dsBE.getDouble("OriUP_") != 0) && (dsBE.getDouble("GoodUP_") != 0)) {
                    dsBE.setValue("Discount_", Utils.formatFloat("0.##", dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_")));
                } else {
                    dsBE.setValue("Discount_", 1);
                }
                dsBE.setValue("Num_", num);
                // 如果是赠品，赠送数量也赋值
                dsBE.setValue("SpareNum_", isSpare ? dsBE.getDouble("Num_") : 0);
                // Cost stays 0 on counter lines.
                dsBE.setValue("CostUP_", 0);
                dsBE.setValue("CorpNo_", headBE.getString("CorpNo_"));
                // It_ takes the line's position in dsBE after append.
                dsBE.setValue("It_", dsBE.recNo());
                dsBE.setValue("TBNo_", tbNo);
                dsBE.setValue("PartCode_", partCode);
                dsBE.setValue("CusPart_", partCode);
                // With per-line warehouses the product's default storage code is used; otherwise
                // the head warehouse applies.
                if (cwctrl) {
                    dsBE.setValue("CWCode_", dataOut.getString("CWCode_"));
                } else {
                    dsBE.setValue("CWCode_", headBE.getString("WHCode_"));
                }
                dsBE.setValue("Final_", false);
                // 如果赠送数量大于0，则设置为赠品
                dsBE.setValue("IsFree_", dsBE.getDouble("SpareNum_") > 0);
            }
            // 货品备注
            if (!Utils.isEmpty(item.getRemark())) {
                // A remark on the ShopRecord overwrites the line's remark, including on a merged
                // line.
                dsBE.setValue("Remark_", item.getRemark());
            }
            // 前面这里向DsBE表身点入新增记录，如果是赠品的情况下，原币金额应该为0
            if (dsBE.getBoolean("IsFree_")) {
                dsBE.setValue("OriAmount_", 0);
            } else {
                // Amount is not rounded here: 3 × 2.5 gives 7.5.
                dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
            }
            // 初始数据辅助计量单位为 0 ，改为 1
            if (dsBE.getDouble("Rate1_") == 0) {
                dsBE.setValue("Rate1_", 1);
            }
            // Num1_ follows the line's final quantity, whether it was merged or new.
            dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));
            // 发布商品单价到收银机显示
            machineCode.ifPresent(mCode -> {
                // Each item publishes its unit price to the display of the cashier's machine; the
                // machine is looked up once before the loop.
                var topic = MqttTopic.display(getCorpNo(), getUserCode(), mCode);
                var payload = MqttTopic.Display.单价.payload(dsBE.getDouble("OriUP_"));
                MqttTopic.publish(topic, payload);
            });
            // 开启库存不足控制时，数量大于总库存则拒绝此商品
            if (enableStockLessControl && dsBE.getDouble("Num_") > dataOut.getDouble("Stock_")) {
                // 判断是否为虚拟商品
                if (!virtual.IsVirtual(partCode)) {
                    // Refusal happens only with stock control on, a non-virtual part, and a line
                    // quantity above the product's total stock. The check uses the line's total
                    // quantity, so a merged line counts its earlier quantity too. stopRun throws
                    // and abandons the items not yet handled.
                    String msg = String.format("商品【%s，%s】数量 %s 大于总库存数量%s，不允许执行！",
                            dataOut.getString("Desc_"), dataOut.getString("Spec_"),
                            dsBE.getDouble("Num_"), dataOut.getDouble("Stock_"));
                    DataValidateException.stopRun(msg, true);
                }
            }
        }
    }

    /**
     * Searches historical BE documents so their lines can be copied into the current draft from
     * the detail page. The form defaults to 500 records from the first day of this month to today.
     * On a PC the user and customer filters can be shown; on phones they start hidden.
     */
    public IPage selectHistoryBE() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", "收银台");
        header.setPageTitle("从历史零售单");

        // 初始化工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可点击搜索框对历史零售单进行查询");

        // 组查询栏
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTranCheckoutBE.class.getSimpleName())) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The default date range runs from the month's first day to today, and the dates are
            // required in the form.
            dataIn.setValue("MaxRecord_", 500).setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate());
            search.action("FrmTranCheckoutBE.selectHistoryBE").buffer(buff).dataRow(dataIn).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectHistoryBE_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectHistoryBE_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();


            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("出库单号", "TBNo_").autofocus(true), "MaxRecord_"));

            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true));

            search.addBlock(formStyle.getCodeName("打单人员", "AppUser_", DialogConfig.showUserDialog()))
                    .display(display);
            search.addBlock(formStyle.getCodeName("客户名称", "CusCode_", DialogConfig.showCusDialog()))
                    .display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 組织参数
            String cusOrdNo = jspPage.getValue(buff, "cusOrdNo");
            // cusOrdNo comes from the buffer, and the search form's values are then copied over
            // the input row.
            DataRow headIn = DataRow.of("CusOrdNo_", cusOrdNo);
            headIn.copyValues(search.dataRow());
            ServiceSign svr = TradeServices.TAppTranBE.Search_CusBE.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 生成表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, "客户简称 ", "CusCode_", "CusName_");
            DateField col2 = new DateField(grid, "出库日期 ", "TBDate_");
            TBLinkField col3 = new TBLinkField(grid, "出库单号 ", "TBNo_");
            col3.setAlign("center");
            UserField col4 = new UserField(grid, "业务人员 ", "SalesCode_", "SalesName");
            DoubleField col5 = new DoubleField(grid, "原币金额 ", "TOriAmount_");
            DoubleField col6 = new DoubleField(grid, "税金 ", "Tax_");
            // 展开按钮
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.createText((rs, html) -> {
                String open = "";
                // escapeHtml keeps document numbers and user names from breaking the generated
                // HTML.
                String detail = String.format("<a href=\"FrmTranCheckoutBE.selectBEDetail?tbNo=%s\">明细</a>", escapeHtml(rs.getString("TBNo_")));
                if (!getClient().isPhone()) {
                    // The expand link is left out on phones, where the ExpendField below handles
                    // expansion.
                    open = String.format(" | <a href=\"javascript:displaySwitch('%s')\">展开</a>", rs.dataSet().recNo());
                }
                html.print(detail + open);
            });

            // 展开行
            StringField col7 = new StringField(grid.getExpender(), "客户代码 ", "CusCode_");
            StringField col8 = new StringField(grid.getExpender(), "币别 ", "Currency_");
            DoubleField col9 = new DoubleField(grid.getExpender(), "汇率 ", "ExRate_");
            StringField col10 = new StringField(grid.getExpender(), "更新人员 ", "UpdateUser_");
            col10.createText((ds, html) -> html
                    .print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", escapeHtml(ds.getString("UpdateUser_")),
                            escapeHtml(ds.getString("UpdateName")), escapeHtml(ds.getString("UpdateDate_")))));
            StringField col11 = new StringField(grid.getExpender(), "建档人员 ", "AppUser_");
            col11.createText((ds, html) -> html
                    .print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", escapeHtml(ds.getString("AppUser_")),
                            escapeHtml(ds.getString("AppName")), escapeHtml(ds.getString("AppDate_")))));
            StringField col12 = new StringField(grid.getExpender(), "备注 ", "Remark_");

            if (getClient().isPhone()) {
                // 组头的布局与展开布局
                ExpendField expend = new ExpendField(grid);
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, expend);
                // 组展开行
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col7).setTable(true).setExpender(expend);
                grid.addLine().addItem(col10).setTable(true).setExpender(expend);
                grid.addLine().addItem(col11).setTable(true).setExpender(expend);
                grid.addLine().addItem(col12).setTable(true).setExpender(expend);

            }
        }
        return jspPage;
    }

    /**
     * Copies the lines of a historical document (tbNo parameter) into the current draft from the
     * buffer and writes a JSON reply. CopyFromCusBE receives that document number along with the
     * draft's customer and warehouse.
     */
    public void BEDetailAppendBody() throws IOException {
        try (
                TFrmTranBERecord obj = new TFrmTranBERecord(this);
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTranCheckoutBE.class.getSimpleName())
        ) {
            Map<String, Object> map = new HashMap<>();
            StringBuilder msg = new StringBuilder();
            String tbNo_CusBE = getRequest().getParameter("tbNo");

            // The draft opened here is the one the cashier buffer names, not the tbNo parameter.
            DataSet dsBE = obj.open(buff.getString("tbNo"));
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            // 調用服務获取数据
            DataRow headIn = DataRow.of("TBNo_", tbNo_CusBE, "CusCode_", dsBE.head().getString("CusCode_"), "CWCode_", dsBE.head().getString("WHCode_"));
            ServiceSign svr = TradeServices.TAppTranBE.CopyFromCusBE.callLocal(this, headIn);
            if (svr.isFail()) {
                map.put("msg", svr.message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            DataSet dsCusBE = svr.dataOut();
            while (dsCusBE.fetch()) {
                // A part already on the draft is listed in msg and skipped. Any such message
                // aborts the whole copy before saving.
                if (dsBE.locate("PartCode_", dsCusBE.getString("Code_"))) {
                    String descSpec = dsCusBE.getString("Desc_");
                    if (!"".equals(dsCusBE.getString("Spec_"))) {
                        descSpec = descSpec + "," + dsCusBE.getString("Spec_");
                    }
                    msg.append(String.format("品名规格【%s】已经存在，请选择其他商品<br/>", escapeHtml(descSpec)));
                    continue;
                }
                dsBE.append();
                // The historical line's fields come first; the fields set after it make it a line
                // of this draft.
                dsBE.copyRecord(dsCusBE.current());
                dsBE.setValue("CorpNo_", dsBE.head().getString("CorpNo_"));
                dsBE.setValue("PartCode_", dsCusBE.getString("Code_"));
                dsBE.setValue("CusPart_", dsCusBE.getString("Code_"));
                dsBE.setValue("CostUP_", 0);
                dsBE.setValue("It_", dsBE.recNo());
                // TBNo_ and It_ are reset so the copied line belongs to the current draft in its
                // own position.
                dsBE.setValue("TBNo_", buff.getString("tbNo"));
                if (cwctrl) {
                    dsBE.setValue("CWCode_", dsCusBE.getString("CWCode_"));
                } else {
                    dsBE.setValue("CWCode_", dsBE.head().getString("WHCode_"));
                }
                dsBE.setValue("Final_", false);
                dsBE.setValue("IsFree_", false);
                dsBE.setValue("Status_", 0);
                // The price is rebuilt from the list price and the historical discount, e.g.
                // GoodUP_ 20 × 0.9 = 18. Lines with a SpareNum_ get no amount, and the others get
                // 18 × Num_. IsFree_ is set to false on every copied line.
                dsBE.setValue("OriUP_", dsBE.getDouble("GoodUP_") * dsCusBE.getDouble("Discount_"));
                if (dsCusBE.getDouble("SpareNum_") == 0) {
                    dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsCusBE.getDouble("Num_"));
                } else {
                    dsBE.setValue("OriAmount_", 0);
                }
            }
            if (!"".equals(msg.toString())) {
                map.put("msg", msg.toString());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            // Only a clean copy reaches modify; its refusal message goes back as msg.
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            // Keeps the cart count and returns the line count together with a rebuilt menu bar.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.CashBE, buff.getString("tbNo"), dsBE.size());
            map.put("msg", "添加成功！");
            map.put("num", dsBE.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    //直接临时优惠
    public IPage tempPreferentialAppendBody() throws DataValidateException {
        // Adds a one-off discount line to the current draft. The form is pre-filled with the
        // current total and the first reason from getReasonList.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        jspPage.addScriptCode(html -> html.println("setButtonSize();"));
        jspPage.addScriptCode(html -> html.println("initEscEvent('%s');", this.getClass().getSimpleName()));
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", "收银台");
        header.setPageTitle("临时优惠");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存(F1)", "javascript:submitForm('form1','modify')");
        footer.addButton("保存&结账(F2)", "javascript:submitForm('form1','accounts')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTranCheckoutBE.class.getSimpleName())) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws DataValidateException when the draft number is empty.
            DataValidateException.stopRun("缓存出错，零售单号不允许为空！", "".equals(tbNo));

            // 调用服务获取数据
            DataRow headIn = new DataRow().setValue("TBNo_", tbNo);
            ServiceSign svr = TradeServices.TAppTranBE.download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 先生成表单，一起得到用户输入的参数
            UIFormVertical form = new UIFormVertical(jspPage.getContent());
            form.setId("form1");
            //当前金额
            DoubleField fdToriAmount = new DoubleField(form, "当前金额", "TOriAmount_");
            fdToriAmount.setReadonly(true);
            // The current total is shown as stored, before the discount is applied.
            double toriAmount = dataOut.head().getDouble("TOriAmount_");
            form.current().setValue(fdToriAmount.getField(), toriAmount);
            //优惠扣减
            DoubleField fdAmount = new DoubleField(form, "优惠扣减", "Amount_");
            fdAmount.setAutofocus(true);
            jspPage.addScriptCode(html -> html.println("$('#%s').select();", fdAmount.getField()));
            //优惠原因
            OptionField fdSubject = new OptionField(form, "优惠原因", "Subject_");
            List<String> items = getReasonList();
            for (String item : items) {
                fdSubject.put(item, item);
            }
            // With no reasons configured, the reason starts empty.
            if (!items.isEmpty()) {
                form.current().setValue(fdSubject.getField(), items.get(0));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "FrmTranCheckoutBE.tempPreferentialAppendBody");
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord url = section1.addUrl();
            url.setName("临时优惠维护");
            url.setSite("TFrmDiscReason");

            // 保存
            String submit = form.readAll();
            if (submit == null) {
                return jspPage;
            }
            // 优惠原因
            String subject = fdSubject.getString();
            // 优惠扣减金额
            double amount = fdAmount.getDouble();
            // A zero amount is refused. Any other value, including a negative one, goes on to
            // save.
            if (amount == 0) {
                jspPage.setMessage("请输入正确的扣减金额！");
                return jspPage;
            }

            // 保存用户输入的内容
            try {
                // save throws on a missing coupon product or a refused modify; the message stays
                // on this page.
                save(tbNo, dataOut, subject, amount);
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }

            // 成功后跳转页面
            if ("modify".equals(submit)) {
                return new RedirectPage(this, FrmTranCheckoutBE.class.getSimpleName());
            } else {
                return new RedirectPage(this, FrmTranCheckoutBE.class.getSimpleName() + ".accounts");
            }
        }
    }

    /**
     * Appends the discount as an ordinary line for part {03}: quantity 1, unit price and amount of
     * -amount, no stock. The service call first makes sure that coupon product exists. TOriAmount_
     * is then recomputed over all lines, e.g. lines of 30 and 20 with a discount of 5 give 45.
     * Failures throw DataValidateException, and the cart is updated only after a successful
     * modify.
     */
    private void save(String tbNo, DataSet dataSet, String subject, double amount) throws DataValidateException {
        // 临时优惠的虚拟商品 {03} 须先存在
        ServiceSign svrCoupon = PdmServices.TAppCoupon.InputCoupon.callLocal(this, DataRow.of("ProductCode", "{03}"));
        if (svrCoupon.isFail())
            throw new DataValidateException(svrCoupon.message());
        // 临时优惠固定参数赋值
        dataSet.append();
        dataSet.setValue("Desc_", "减：优惠金额");
        dataSet.setValue("Spec_", "");
        dataSet.setValue("GoodUP_", -amount);
        dataSet.setValue("OriUP_", -amount);
        dataSet.setValue("Discount_", 1);
        dataSet.setValue("Unit_", "元");
        dataSet.setValue("SpareNum_", 0);
        dataSet.setValue("Num_", 1);
        dataSet.setValue("UPControl_", -3);
        dataSet.setValue("Remark_", subject);
        dataSet.setValue("InNum_", 0);
        dataSet.setValue("CorpNo_", getCorpNo());
        // The discount line takes the next position, like lines added by addPart.
        dataSet.setValue("It_", dataSet.recNo());
        dataSet.setValue("TBNo_", tbNo);
        dataSet.setValue("PartCode_", "{03}");
        dataSet.setValue("CWCode_", dataSet.head().getString("WHCode_"));
        dataSet.setValue("Final_", false);
        dataSet.setValue("IsFree_", false);
        dataSet.setValue("CurStock_", 0);
        dataSet.setValue("OriAmount_", -amount);
        dataSet.setValue("Rate1_", 1);
        dataSet.setValue("Num1_", 1);

        dataSet.setValue("CusPart_", "{03}");
        dataSet.setValue("CostUP_", 0);
        if (!"".equals(dataSet.getString("CardNo_"))) {
            if (dataSet.getInt("DisAcountType_") == 1) {
                if (dataSet.getInt("AllowDiscount_") == 1) {
                    dataSet.setValue("Discount_", dataSet.getDouble("Discount_"));
                }
            }
        }
        double TOriAmount = 0;
        dataSet.first();
        // The sum includes the negative discount line.
        while (dataSet.fetch()) {
            DataRow dataRow = dataSet.current();
            TOriAmount += dataRow.getDouble("OriAmount_");
        }
        dataSet.head().setValue("TOriAmount_", TOriAmount);


        // 调用服务保存修改数据
        ServiceSign svr = TradeServices.TAppTranBE.modify.callLocal(this, dataSet);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        // The cart keeps the line count, which now includes the discount line.
        shop.write(TBType.CashBE, tbNo, dataSet.size());
    }

    /**
     * Replaces the five HTML-special characters with entities; null becomes an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    // 获取所有临时优惠的原因
    public List<String> getReasonList() {
        // 调用服务获取数据
        ServiceSign svr = PdmServices.TAppCoupon.download.callLocal(this);
        // Every Subject_ in the coupon service's output becomes a reason, in the order returned.
        DataSet dataOut = svr.dataOut();

        // 获取所有原因
        List<String> items = new ArrayList<String>();
        while (dataOut.fetch()) {
            items.add(dataOut.getString("Subject_"));
        }
        return items;
    }

    /**
     * Shows a read-only settlement summary for the current draft. F1 returns to the main page, and
     * the form posts to accounts. Values set here only feed the display; nothing is saved.
     */
    public IPage checkout() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("结账");
        page.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        page.addScriptCode(html -> {
            html.println("setButtonSize();");
        });

        UIFooter footer = page.getFooter();
        footer.addButton("F1 确定", "FrmTranCheckoutBE");
        try {
            // The buffer is opened outside try-with-resources and closed in the finally block
            // below.
            MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
            try {
                String tbNo = page.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    page.setMessage("缓存出错，找不到要修改的零售单单号！");
                    return page;
                }
                ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail(page::setMessage)) {
                    return page;
                }
                DataSet dsBE = svr1.dataOut();
                DataRow headBE = dsBE.head();
                UIFormVertical form = page.createForm();
                form.setAction("FrmTranCheckoutBE.accounts");

                String vipCard = headBE.getString("CardNo_");
                // isNotDefVip decides whether debt and member-point details are shown.
                boolean isNotDefVip = headBE.getBoolean("isNotDefVip");
                ServiceSign svr2 = CrmServices.TAppVipCard.getARAmount.callLocal(this, DataRow.of("CardNo_", vipCard));
                if (svr2.isFail(page::setMessage)) {
                    return page;
                }
                // 历史欠款
                double arAmount = -(svr2.dataOut().head().getDouble("ARAmount_"));
                // 本单金额
                double oriAmount = headBE.getDouble("TOriAmount_");
                // 结账时应收金额
                double cashAmount = arAmount + oriAmount;
                // ARAmount_ is negated and added to this document's amount, then rounded to two
                // decimals. Example: ARAmount_ -15 and TOriAmount_ 100 give CashAmount_ 115.
                headBE.setValue("CashAmount_", Utils.roundTo(cashAmount, -2));
                // 优惠金额 = 总金额(零售单中的原价) - 应收(此时未输入收款)
                headBE.setValue("disAmount", headBE.getDouble("totalAmount") - oriAmount);
                // The form shows the head with the computed CashAmount_ and disAmount.
                form.setRecord(headBE);

                // 收款信息
                form.addGroup("收款信息");
                new StringField(form, "零售单号", "TBNo_").setReadonly(true);
                new OptionField(form, "付款方式", "PayType_").copyValues(Tranb2h.PayTypeEnum.values()).setReadonly(true);
                // 商品数量
                int total_num = dsBE.records().stream().mapToInt(dataRow -> dataRow.getInt("Num_")).sum();
                // Quantities are summed with getInt per line for display only.
                new DoubleField(form, "商品数量", "total_num_").setValue(String.valueOf(total_num)).setReadonly(true);
                new DoubleField(form, "原价金额", "totalAmount").setReadonly(true);
                new DoubleField(form, "本单金额", "TOriAmount_").setReadonly(true);
                // 优惠金额 = 总金额(零售单中的原价) - 应收
                new DoubleField(form, "优惠金额", "disAmount").setReadonly(true);
                // Debt is shown only when the card is not the default member.
                if (isNotDefVip) {
                    new DoubleField(form, "历史欠款", "ARAmount_").setValue(String.valueOf(arAmount)).setReadonly(true);
                }
                new DoubleField(form, "合计应收", "CashAmount_").setReadonly(true);

                ServiceSign svr3 = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", vipCard));
                if (svr3.isFail()) {
                    page.setMessage(svr3.message());
                    return page;
                }
                DataSet dataVIP = svr3.dataOut();
                // Exactly one card must match; zero or several stop with a message.
                if (dataVIP.size() != 1) {
                    page.setMessage(String.format("会员卡号【%s】不存在，无任何会员信息！", vipCard));
                    return page;
                }
                form.addGroup("会员信息");
                new StringField(form, "会员分组", "CusName_").setReadonly(true).setValue(dataVIP.getString("CusName_"));
                new StringField(form, "会员卡号", "cardNo_").setReadonly(true).setValue(vipCard);
                new StringField(form, "会员姓名", "Name_").setReadonly(true).setValue(dataVIP.getString("Name_"));
                new StringField(form, "手机号码", "Phone_").setReadonly(true).setValue(dataVIP.getString("Phone_"));

                // 非默认会员显示，否则不显示
                if (isNotDefVip) {
                    new StringField(form, "优惠方式", "DisAcountType_").setReadonly(true).setValue(getDisAcountType_name(dataVIP.getInt("DisAcountType_")));
                    if (dataVIP.getDouble("Discount_") > 0)
                        new DoubleField(form, "打折率", "Discount_").setReadonly(true).setValue(dataVIP.getString("Discount_"));
                    new DoubleField(form, "积分率", "IntegralRate_").setReadonly(true).setValue(dataVIP.getString("IntegralRate_"));
                    new DoubleField(form, "兑换率", "Exchange_").setReadonly(true).setValue(dataVIP.getString("Exchange_"));
                    new DoubleField(form, "已用积分", "UseValues_").setReadonly(true).setValue(dataVIP.getString("UseValues_"));
                    // Available points are total points minus used points; getDoAmount turns them
                    // into money.
                    double doValue = dataVIP.getInt("Values_") - dataVIP.getInt("UseValues_");
                    new DoubleField(form, "可用积分", "doValue").setReadonly(true).setValue(String.valueOf(doValue));
                    double doAmount = getDoAmount(dataVIP.getInt("Exchange_"), dataVIP.getInt("Values_"), dataVIP.getInt("UseValues_"));
                    new DoubleField(form, "可用金额", "doAmount").setReadonly(true).setValue(String.valueOf(doAmount));
                }

                // Sends the document total to the customer display.
                getMachineCode().ifPresent(machineCode -> {
                    String topic = MqttTopic.display(getCorpNo(), getUserCode(), machineCode);
                    String payload = MqttTopic.Display.总计.payload(oriAmount);
                    MqttTopic.publish(topic, payload);
                });
            } finally {
                // Closes the buffer on every return path.
                buff.close();
            }
        } catch (Exception e) {
            page.setMessage(e.getMessage());
            log.warn(e.getMessage(), e);
        }
        return page;
    }

    /**
     * Payment page and its submission. Without opera it only shows the form and pushes the total
     * to the display. With opera it records payment, change and history debt on a draft, saves,
     * calls update_status_1 to make it effective, and redirects to the main page with the result
     * in msg. Exceptions become the page message.
     */
    public IPage accounts() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        page.addScriptCode(html -> {
            html.println("initEscEvent('%s');", this.getClass().getSimpleName());
        });
        page.addScriptCode(html -> html.println("initAccountEvent();"));
        page.addScriptCode(html -> html.println("setButtonSize();"));
        UIHeader header = page.getHeader();
        header.setPageTitle("结账");
        try {
            MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
            try {
                String tbNo = page.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    page.setMessage("缓存出错，找不到要修改的零售单单号！");
                    return page;
                }
                ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail(page::setMessage)) {
                    return page;
                }
                DataSet dsBE = svr1.dataOut();
                DataRow headBE = dsBE.head();
                // The member's outstanding amount is read for HistAmount_.
                ServiceSign svr2 = CrmServices.TAppVipCard.getARAmount.callLocal(this, DataRow.of("CardNo_", headBE.getString("CardNo_")));
                if (svr2.isFail(page::setMessage)) {
                    return page;
                }
                // 客户历史欠款
                double histAmount = svr2.dataOut().head().getDouble("ARAmount_");
                // Available points are Values_ minus UseValues_. Cash payment pre-fills PayAmount_
                // with the document amount.
                headBE.setValue("DoValues_", (headBE.getDouble("Values_") - headBE.getDouble("UseValues_")));
                if (headBE.getInt("PayType_") == Tranb2h.PayTypeEnum.现金.ordinal())
                    headBE.setValue("PayAmount_", headBE.getDouble("TOriAmount_"));
                // 优惠金额 = 原价金额 - 本单应收
                headBE.setValue("disAmount", headBE.getDouble("totalAmount") - headBE.getDouble("TOriAmount_"));
                headBE.setValue("machineCode", getMachineCode().orElse(""));

                // The enum is read from PayType_ by its stored value; only cash gets a default
                // payment kind.
                Tranb2h.PayTypeEnum payType = headBE.getEnum("PayType_", Tranb2h.PayTypeEnum.class);
                boolean isNotDefVip = headBE.getBoolean("isNotDefVip");

                // 收款方式为现金，默认选中现钞
                if (payType == Tranb2h.PayTypeEnum.现金)
                    headBE.setValue("CashType_", Tranb2h.CashTypeEnum.现钞支付);

                UIFormVertical form = page.createForm();
                form.setRecord(headBE);
                form.setAction("FrmTranCheckoutBE.accounts");
                page.addScriptFile("js/retail/FrmTranCheckoutBE_accounts.js");
                page.addScriptCode(html -> {
                    html.println("page_main('%s');", form.getId());
                    html.println("$('#%s').select();", "PayAmount_");
                });

                // The hidden machineCode field hands the machine to the page script.
                new StringField(form, "", "machineCode").setHidden(true);

                // The client id joins corp, user, host name and host IP with underscores.
                String clientId = String.join("_", getCorpNo(), getUserCode(), ApplicationEnvironment.hostname(),
                        ApplicationEnvironment.hostIP());
                new UIMqttConnect(page.getContent()).setClientId(clientId).setCorpNo(getCorpNo()).setUserCode(getUserCode());

                UIFooter footer = page.getFooter();
                footer.addButton("F1 现钞支付", String.format("javascript:updatePayType('%d')", Tranb2h.CashTypeEnum.现钞支付.ordinal()));
                footer.addButton("F2 扫码支付", String.format("javascript:updatePayType('%s')", Tranb2h.CashTypeEnum.扫码支付.ordinal()));
                footer.addButton("F3 确定", "javascript:submitForm('search','finish')");
                footer.addButton("ESC 返回", "FrmTranCheckoutBE");

                form.addGroup("会员信息");
                UIToolbar toolbar = page.getToolBar(this);
                PageHelp.get(toolbar, "FrmTranCheckoutBE.accounts");
                new StringField(form, "会员姓名", "VipName_").setReadonly(true);
                new StringField(form, "会员手机号", "VipPhone_").setReadonly(true);
                if (isNotDefVip) {// 非默认会员显示，否则不显示
                    new DoubleField(form, "总积分", "Values_").setReadonly(true);
                    new DoubleField(form, "可用积分", "DoValues_").setReadonly(true);
                }
                new DoubleField(form, "折扣率", "Discount_").setReadonly(true);

                form.addGroup("收款信息");
                new StringField(form, "localWHStock", "localWHStock").setHidden(true);
                new OptionField(form, "付款方式", "PayType_").copyValues(Tranb2h.PayTypeEnum.values()).setReadonly(true);
                new OptionField(form, "支付类型", "CashType_").copyValues(Tranb2h.CashTypeEnum.values());
                new DoubleField(form, "应收累计", "CashAmount_").setReadonly(true);
                new DoubleField(form, "原价金额", "totalAmount").setReadonly(true);
                new DoubleField(form, "本单应收", "TOriAmount_").setReadonly(true);
                new DoubleField(form, "优惠金额", "disAmount").setReadonly(true);
                // Only non-negative numbers with at most two decimals pass the pattern.
                AbstractField col_pay = new DoubleField(form, "现金收款", "PayAmount_").setPattern("^[0-9]+(.[0-9]{0,2})?$").setPlaceholder("请输入正确的数字").setOnclick("this.select()");
                new DoubleField(form, "找零金额", "GiveAmount_").setPattern("^[0-9]+(.[0-9]{0,2})?$").setOnclick("this.select()");
                // After readAll, the form's current row holds the submitted values that are read
                // below.
                form.readAll();

                headBE.setValue("machineCode", getMachineCode().orElse(""));
                // 未指定开户银行时，取默认银行
                if (!headBE.hasValue("BankName_")) {
                    // With no bank on the head, the default bank from TAppBankInfo fills
                    // BankName_.
                    String bankName = PdmServices.TAppBankInfo.getDefBank.callLocal(this).dataOut().head().getString("Name_");
                    headBE.setValue("BankName_", bankName);
                }

                Optional<String> machineCode = getMachineCode();
                // opera is set only by a submission; a plain visit leaves it empty.
                String submit = getRequest().getParameter("opera");
                if (submit == null || "".equals(submit)) {
                    machineCode.ifPresent(tmp -> {
                        String topic = MqttTopic.display(getCorpNo(), getUserCode(), tmp);
                        String payload = MqttTopic.Display.总计.payload(headBE.getDouble("TOriAmount_"));
                        MqttTopic.publish(topic, payload);
                    });
                } else {
                    // 只有未生效的单据才允许修改
                    if ("0".equals(headBE.getString("Status_"))) {
                        // Change is payment minus the document amount, floored at 0: paying 100
                        // for 86.5 gives 13.5, and paying 80 gives 0. Negative payments are
                        // refused before anything is saved.
                        double PayAmount = form.current().getDouble(col_pay.getField());
                        double oriAmount = headBE.getDouble("TOriAmount_");
                        double giveAmount = PayAmount - oriAmount;

                        // 付款金额不可以为负数
                        if (PayAmount < 0) {
                            page.setMessage("付款金额不能是负数");
                            return page;
                        }

                        giveAmount = giveAmount <= 0 ? 0 : giveAmount;

                        headBE.setValue("PayAmount_", PayAmount);
                        headBE.setValue("GiveAmount_", giveAmount);
                        // CashAmount_, bank and quick-pay amounts are zeroed and the history debt
                        // recorded before the save.
                        headBE.setValue("CashAmount_", 0);
                        headBE.setValue("HistAmount_", histAmount);
                        headBE.setValue("BankAmount_", 0);
                        headBE.setValue("FastAmount_", 0);
                        ServiceSign svr3 = TradeServices.TAppTranBE.modify.callLocal(this, dsBE);
                        if (svr3.isFail()) {
                            page.setMessage(svr3.message());
                            return page;
                        }
                        // The status change runs only after modify succeeds. If it fails, the
                        // payment stays saved on a draft and msg says so.
                        ServiceSign svr4 = TradeServices.TAppTranBE.update_status_1.callLocal(this, DataRow.of("TBNo_", buff.getString("tbNo")));
                        if (svr4.isFail()) {
                            buff.setValue("msg", String.format("您已结账成功，但单据生效失败，失败原因：%s", svr4.message()));
                        } else {
                            buff.setValue("msg", "您已结账成功，且单据已生效！");
                            // autoPrint makes the next execute redirect to sendPrint once.
                            buff.setValue("autoPrint", "print".equals(submit));

                            // 当前客户找零大于0时，打开钱箱
                            if (headBE.getDouble("GiveAmount_") > 0)
                                machineCode.ifPresent(tmp -> {
                                    // The cash drawer opens only when change is due.
                                    String cash_box = MqttTopic.cash_box(getCorpNo(), getUserCode(), tmp);
                                    MqttTopic.publish(cash_box, "打开钱箱 " + new Datetime());
                                });
                            machineCode.ifPresent(tmp -> {
                                String topic = MqttTopic.display(getCorpNo(), getUserCode(), tmp);
                                String payload = MqttTopic.Display.灭灯.payload(0.0);
                                MqttTopic.publish(topic, payload);
                            });
                        }
                        // Every outcome of a draft submission returns to the main page, where msg
                        // is shown.
                        return new RedirectPage(this, "FrmTranCheckoutBE");
                    } else {
                        // A document that is no longer a draft cannot take payment again.
                        page.setMessage(String.format("当前零售单【%s】已经生效，不允许做任何修改！", tbNo));
                        return page;
                    }
                }
            } finally {
                buff.close();
            }
        } catch (Exception e) {
            page.setMessage(e.getMessage());
        }
        return page;
    }

    /**
     * 修改会员信息
     */
    public IPage selectVipCard() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        // Shows the member's details and, for cards that earn points, lets the cashier enter a
        // points-for-cash amount. On submit the amount must not exceed the available cash value.
        // Every line is then repriced for the card and, on a draft only, saved with the card's
        // customer as buyer and receiver.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        jspPage.addScriptCode(html -> html.println("initEscEvent('%s');", this.getClass().getSimpleName()));
        jspPage.addScriptCode(html -> html.println("setButtonSize();"));      // 设置按钮大小
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.addLeftMenu("FrmTranCheckoutBE", "收银台");
        header.setPageTitle("修改会员信息");
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("积分优惠：可以根据会员的可用积分情况进行相应的积分抵现操作");
        section.addLine("打折优惠：打折优惠按会员卡的打折率进行相应的商品折扣");
        section.addLine("变更会员：若需要变更会员，请点击下方变更按钮进行操作");
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
                jspPage.addScriptFile("js/TFrmTranBE_selectVipCard-1.js");
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage("缓存出错，找不到要修改的零售单单号！");
                    return jspPage;
                }
                // cardNo was cached by updateBuffer from the document's CardNo_.
                String cardNo = jspPage.getValue(buff, "cardNo");
                if ("".equals(cardNo)) {
                    jspPage.setMessage("缓存出错，找不到会员卡号！");
                    return jspPage;
                }
                DataSet dsBE = obj.open(tbNo);
                DataRow headBE = dsBE.head();
                // 获取会员信息
                ServiceSign svr1 = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", cardNo));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }
                DataSet ds = svr1.dataOut();
                //如果会员卡号不存在ds，给出提示：
                if (ds.size() != 1) {
                    jspPage.setMessage(String.format("会员卡号【%s】不存在，无任何会员信息！", cardNo));
                    return jspPage;
                }
                jspPage.addScriptCode(
                        html -> {
                            // The page script receives the available cash value and the document
                            // status.
                            html.print("page_main(%s);", getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_")));
                            html.print("init(%s);", new TBStatus(headBE.getInt("Status_")));
                        }
                );

                // 创建表单
                UIFormVertical form = jspPage.createForm();
                form.setAction("FrmTranCheckoutBE.selectVipCard");
                form.setId("cardFrom");
                // 会员卡号
                StringField fdcardNo = new StringField(form, "会员卡号", "cardNo_");
                fdcardNo.setReadonly(true);
                fdcardNo.setRequired(true);
                fdcardNo.setPlaceholder("请输入正确的会员卡号");
                form.current().setValue(fdcardNo.getField(), cardNo);
                // 会员姓名
                StringField fdName = new StringField(form, "会员姓名", "Name_");
                fdName.setReadonly(true);
                form.current().setValue(fdName.getField(), ds.getString("Name_"));
                // 手机号码
                StringField fdPhone = new StringField(form, "手机号码", "Phone_");
                fdPhone.setReadonly(true);
                form.current().setValue(fdPhone.getField(), ds.getString("Phone_"));
                // 优惠方式 0-积分优惠  1-打折优惠
                StringField fdDis = new StringField(form, "", "DisAcountType_");
                // Two fields share DisAcountType_: a hidden one with the numeric type and a
                // readonly one showing its name.
                fdDis.setHidden(true);
                form.current().setValue(fdDis.getField(), ds.getInt("DisAcountType_"));
                StringField fdDisAcountType = new StringField(form, "优惠方式", "DisAcountType_");
                fdDisAcountType.setReadonly(true);
                form.current().setValue(fdDisAcountType.getField(), getDisAcountType_name(ds.getInt("DisAcountType_")));
                // 打折优惠
                if (ds.getDouble("Discount_") > 0) {
                    // 打折率
                    DoubleField fdDiscount = new DoubleField(form, "打折率", "Discount_");
                    fdDiscount.setReadonly(true);
                    form.current().setValue(fdDiscount.getField(), ds.getDouble("Discount_"));
                }
                // 积分优惠相关的字段
                if (ds.getInt("IntegralRate_") > 0 && ds.getInt("Exchange_") > 0) {
                    // 积分率
                    DoubleField fdIntegralRate = new DoubleField(form, "积分率", "IntegralRate_");
                    // These point fields appear only when both the earning rate and the exchange
                    // rate are positive.
                    fdIntegralRate.setReadonly(true);
                    form.current().setValue(fdIntegralRate.getField(), ds.getInt("IntegralRate_"));
                    // 积分兑换率
                    DoubleField fdExchange = new DoubleField(form, "积分兑换率", "Exchange_");
                    fdExchange.setReadonly(true);
                    form.current().setValue(fdExchange.getField(), ds.getInt("Exchange_"));
                    // 已用积分
                    DoubleField fdUseValues = new DoubleField(form, "已用积分", "UseValues_");
                    fdUseValues.setReadonly(true);
                    form.current().setValue(fdUseValues.getField(), ds.getInt("UseValues_"));
                    // 可用积分 : 总积分 - 已用积分 = 可用积分
                    DoubleField fddoValue = new DoubleField(form, "可用积分", "doValue");
                    fddoValue.setReadonly(true);
                    form.current().setValue(fddoValue.getField(), (ds.getInt("Values_") - ds.getInt("UseValues_")));
                    //可用金额=可用积分/积分兑换率
                    DoubleField fddoAmount = new DoubleField(form, "可用金额", "doAmount");
                    fddoAmount.setReadonly(true);
                    form.current().setValue(fddoAmount.getField(), getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_")));
                    // 积分抵现：用户可以输入的积分抵现金额，最大只能输入可用积分的对应金额
                    DoubleField fdWorthCash = new DoubleField(form, "积分抵现", "WorthCash_");
                    form.current().setValue(fdWorthCash.getField(), fddoAmount.getDouble());
                    fdWorthCash.setPlaceholder("积分抵现不能大于可用金额");
                    // WorthCash_ is set twice; the card's stored value is the one the form shows.
                    form.current().setValue(fdWorthCash.getField(), ds.getDouble("WorthCash_"));
                }
                form.readAll();
                //添加按钮
                footer.addButton("保存(F1)", "javascript:submitForm('cardFrom','modify')");
                footer.addButton("变更(F2)", "FrmTranCheckoutBE.searchVipInfo");
                // A submission carries opera; otherwise only a pending notice is shown.
                String submit = this.getRequest().getParameter("opera");
                if (submit != null && !"".equals(submit)) {
                    if ("".equals(tbNo)) {
                        jspPage.setMessage("缓存出错，找不到要修改的零售单单号！");
                        return jspPage;
                    }
                    // A missing or non-numeric WorthCash_ counts as 0.
                    double worthCash = Utils.strToDoubleDef(this.getRequest().getParameter("WorthCash_"), 0);
                    // 可用金额
                    double doAmount = getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_"));
                    // Example: 1500 points with 500 used at exchange 100 allow up to 10.00, so
                    // entering 12 is refused.
                    if (worthCash > doAmount) {
                        jspPage.setMessage(String.format("积分抵现金额【%s】大于可用金额【%s】，请您核查！", worthCash, doAmount));
                        return jspPage;
                    }
                    headBE.setValue("CardNo_", cardNo);
                    headBE.setValue("WorthCash_", worthCash);
                    // 重新计算商品信息
                    GetVipProductPrice price = new GetVipProductPrice(this);
                    // Each line gets the member price and list price from GetVipProductPrice.
                    // Discount_ is their ratio to two decimals, or 1 when the list price is 0, and
                    // free lines keep amount 0.
                    while (dsBE.fetch()) {
                        double oriUP = price.get(cardNo, dsBE.getString("PartCode_"), dsBE.getDouble("OriUP_"));
                        double goodUP = price.getGoodUP();
                        dsBE.setValue("OriUP_", oriUP);
                        dsBE.setValue("GoodUP_", goodUP);
                        if (dsBE.getDouble("GoodUP_") != 0)
                            dsBE.setValue("Discount_", Utils.roundTo(dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_"), -2));
                        else
                            dsBE.setValue("Discount_", 1);
                        dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
                        if (dsBE.getBoolean("IsFree_"))
                            dsBE.setValue("OriAmount_", 0);
                    }
                    if ("0".equals(headBE.getString("Status_"))) {
                        // 0 草稿状态时 可以修改
                        headBE.setValue("CusCode_", ds.getString("CusCode_"));
                        // Only a draft is saved; on any other status the changes made above are
                        // discarded.
                        headBE.setValue("RecCode_", ds.getString("CusCode_"));
                        // 消费双方均设置为当前客户（会员关联客户的编号）
                        if (!obj.modify()) {
                            jspPage.setMessage(obj.getMessage());
                            return jspPage;
                        }
                        buff.setValue("msg", "会员优惠信息修改成功，请您注意核查！");
                        return new RedirectPage(this, "FrmTranCheckoutBE");
                    } else {
                        // 非 0 草稿状态时 不可以修改
                        jspPage.setMessage(String.format("当前零售单【%s】不是草稿状态，不允许做任何修改！", tbNo));
                        return jspPage;
                    }
                } else {
                    // A notice left by setCardNo or searchVipInfo is shown once here.
                    String msg = jspPage.getValue(buff, "msg");
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                }
            }
            return jspPage;
        }
    }

    /**
     * 优惠方式 0-积分优惠 1-打折优惠
     *
     * @param disAcountType 优惠方式
     * @return 文字说明优惠方式
     */
    public String getDisAcountType_name(int disAcountType) {
        String s;
        switch (disAcountType) {
            case 0:
                s = "积分优惠";
                break;
            case 1:
                s = "打折优惠";
                break;
            default:
                // 未知类型时会显示出类型编号
                s = "" + disAcountType;
        }
        return s;
    }

    /**
     * 根据给定参数计算出【可用金额】供模板使用：
     * 可用金额 = 可用积分 / 积分兑换率
     *
     * @param exchange  积分兑换率
     * @param values    总积分
     * @param useValues 已用积分
     * @return 可用金额
     */
    public double getDoAmount(int exchange, int values, int useValues) {
        // Example: 1500 points, 500 used, exchange 100 gives 10.0, while exchange 0 gives 0. The
        // integer difference is cast to double before dividing, so 1005 points at 100 give 10.05
        // rather than 10.
        double doAmount;
        if (exchange > 0)
            doAmount = (double) (values - useValues) / exchange;
        else
            doAmount = 0;           // 积分兑换率无效时可用金额为0
        return Utils.roundTo(doAmount, -2);
    }

    /**
     * 更改会员卡
     *
     * @return 若更新成功 返回收银台页面
     */
    public IPage setCardNo() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        // Switches the draft to the card in the cardNo parameter, chosen on searchVipInfo. The
        // card's customer, payment type and points limit decide the new head, and lines are
        // repriced as in selectVipCard. Every outcome redirects: to selectVipCard with msg set on
        // errors, and to the main page on success.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage("缓存出错，找不到要修改的零售单单号！");
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                DataSet dsBE = obj.open(tbNo);
                DataRow headBE = dsBE.head();
                // The card comes from the request, not from the buffer that selectVipCard reads.
                String cardNo = this.getRequest().getParameter("cardNo");
                // 获取会员信息，客户编号与可用金额均以会员卡资料为准
                ServiceSign svrCard = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", cardNo));
                if (svrCard.isFail()) {
                    buff.setValue("msg", svrCard.message());
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                DataSet dsCard = svrCard.dataOut();
                if (dsCard.size() != 1) {
                    buff.setValue("msg", String.format("会员卡号【%s】不存在，无任何会员信息！", cardNo));
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                // The card record, not the cusCode request parameter, decides the new customer.
                String cusCode = dsCard.getString("CusCode_");
                // A missing or non-numeric worthCash counts as 0.
                double worthCash = Utils.strToDoubleDef(this.getRequest().getParameter("worthCash"), 0);
                double doAmount = getDoAmount(dsCard.getInt("Exchange_"), dsCard.getInt("Values_"),
                        dsCard.getInt("UseValues_"));
                if (worthCash > doAmount) {
                    buff.setValue("msg", String.format("积分抵现金额【%s】大于可用金额【%s】，请您核查！", worthCash, doAmount));
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                int payType = getVipPayType(cardNo);
                // getVipPayType makes two more service calls and falls back to cash.
                headBE.setValue("PayType_", payType);          // 根据会员所属客户的支付方式变更支付方式
                headBE.setValue("CardNo_", cardNo);
                headBE.setValue("WorthCash_", worthCash);
                // 重新计算商品信息
                GetVipProductPrice price = new GetVipProductPrice(this);
                while (dsBE.fetch()) {
                    double oriUP = price.get(cardNo, dsBE.getString("PartCode_"), dsBE.getDouble("OriUP_"));
                    double goodUP = price.getGoodUP();
                    dsBE.setValue("OriUP_", oriUP);
                    dsBE.setValue("GoodUP_", goodUP);
                    if (dsBE.getDouble("GoodUP_") != 0)
                        dsBE.setValue("Discount_", Utils.roundTo(dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_"), -2));
                    else
                        dsBE.setValue("Discount_", 1);
                    dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
                    if (dsBE.getBoolean("IsFree_"))
                        dsBE.setValue("OriAmount_", 0);
                }
                // Only a draft is saved; otherwise the repriced lines are discarded and a notice
                // is left.
                if ("0".equals(headBE.getString("Status_"))) {
                    // 0 草稿状态时 可以修改
                    headBE.setValue("CusCode_", cusCode);
                    headBE.setValue("RecCode_", cusCode);
                    // 消费双方均设置为当前客户（会员关联客户的编号）
                    if (!obj.modify()) {
                        buff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                    }
                    // isWxUser only changes the wording of the notice.
                    String isWxUser = this.getRequest().getParameter("isWxUser");
                    if ("true".equals(isWxUser))
                        buff.setValue("msg", "已自动变更到微信绑定会员");
                    else
                        buff.setValue("msg", "会员信息修改成功，结账时请注意核对");
                    return new RedirectPage(this, "FrmTranCheckoutBE");
                } else {
                    // 非 0 草稿状态时 不可以修改
                    buff.setValue("msg", String.format("当前零售单【%s】不是草稿状态，不允许做任何修改", tbNo));
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
            }
        }
    }

    /**
     * 通过会员卡号获取其所属客户的支付方式，查询失败时返回现金
     *
     * @return 客户的支付方式
     */
    private int getVipPayType(String vipCard) {
        // 查询会员卡信息，获取其关联的客户
        ServiceSign svr1 = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", vipCard));
        // Looks up the card, then downloads its customer; either failure is logged and cash is
        // returned.
        if (svr1.isFail()) {
            log.error("{} 获取会员信息失败 {}", getCorpNo(), vipCard);
            return Tranb2h.PayTypeEnum.现金.ordinal();
        }
        String cusCode = svr1.dataOut().getString("CusCode_");
        // 获得客户信息，里面含有支付方式的信息
        ServiceSign svr2 = CrmServices.TAppCusInfo1.Download.callLocal(this, DataRow.of("Code_", cusCode));
        if (svr2.isFail()) {
            log.error("{} 获取客户信息失败 {}", getCorpNo(), cusCode);
            return Tranb2h.PayTypeEnum.现金.ordinal();
        }
        // The customer's PayType_ is returned as stored.
        return svr2.dataOut().getInt("PayType_");
    }

    /**
     * Searches member cards, 500 by default, by free text. Each result's choose link calls
     * setCardNo, and the toolbar lists up to ten customers as group shortcuts.
     */
    public IPage searchVipInfo() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        jspPage.addScriptFile("js/checkoutBE/FrmTranCheckoutBE_searchVipInfo.js");
        jspPage.addScriptCode(html -> {
            html.println("initEscEvent('%s');", this.getClass().getSimpleName());
        });
        jspPage.addScriptCode(html -> {
            html.println("clearNearHidden();");
        });
        jspPage.addScriptCode(html -> {
            html.println("setButtonSize();");
        });
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", "收银台");
        header.setPageTitle("选择会员卡号");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("会员管理(F1)", "TFrmCusInfo1");
        footer.addButton("增加会员(F2)", "FrmTranCheckoutBE.selectCus");
        try (MemoryBuffer formBuff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmTranCheckoutBE"});
             MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "FrmTranCheckoutBE.searchVipInfo"})) {
            String tbNo = jspPage.getValue(formBuff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的零售单单号！");
                return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
            }

            // 从选择会员卡页面进入时，清空搜索条件
            String refer = this.getRequest().getHeader("referer");
            // Arriving from selectVipCard, checked through the Referer header, empties every
            // stored search field so the list starts fresh.
            if (refer != null && refer.contains("FrmTranCheckoutBE.selectVipCard")) {
                for (String key : searchBuff.getRecord().fields().names()) {
                    searchBuff.setValue(key, "");
                }
            }
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow row = new DataRow();
            row.setValue("MaxRecord_", 500);
            // The search form remembers its values in this page's own buffer, not the cashier
            // buffer.
            search.action("FrmTranCheckoutBE.searchVipInfo").buffer(searchBuff).dataRow(row).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchVipInfo_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_")
                    .title("F10 请输入查询条件").autofocus(true).maxRecord("MaxRecord_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            {
                String searchText = search.dataRow().getString("SearchText_");
                // An empty MaxRecord_ falls back to 500.
                DataRow dataIn = DataRow.of("MaxRecord_",
                        Utils.isEmpty(search.dataRow().getString("MaxRecord_")) ? 500 : search.dataRow().getInt("MaxRecord_"));
                // With no search text the service gets only the record limit.
                if (!"".equals(searchText)) {
                    dataIn.setValue("SearchText_", searchText);
                }

                ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                CusField col1 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
                VipField col2 = new VipField(grid, "会员名称", "Code_", "Name_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, "手机", "Phone_", 6);
                RadioField col4 = new RadioField(grid, "等级", "Level_", 3);
                col4.add("普通卡", "银卡", "金卡", "钻石卡");
                DoubleField col7 = new DoubleField(grid, "打折率", "Discount_", 3);
                DoubleField col8 = new DoubleField(grid, "总积分", "Values_", 4);
                DoubleField col9 = new DoubleField(grid, "已用积分", "UseValues_", 4);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue("选择");
                opera.createUrl((record, url) -> {
                    url.setSite("FrmTranCheckoutBE.setCardNo");
                    url.putParam("cardNo", record.getString("Code_"));
                    url.putParam("cusCode", record.getString("CusCode_"));

                    // The discount is passed only when the card has a positive rate.
                    if (record.getDouble("Discount_") > 0) {
                        url.putParam("discount", record.getString("Discount_"));
                    }
                });

                if (getClient().isPhone()) {
                    // On a phone an empty result shows a no-data block.
                    if (dataOut.eof())
                        new UINoData(jspPage.getContent());
                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                PageHelp.get(toolbar, "FrmTranCheckoutBE.searchVipInfo");
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption("客户分组");
                List<CusInfoRecord> list = this.getCusList();
                for (CusInfoRecord cus : list) {
                    UrlRecord url2 = section2.addUrl();
                    url2.setName(cus.getShortName());
                    url2.setSite("FrmTranCheckoutBE.searchVipInfo");
                    url2.putParam("cusCode", cus.getCode());
                }

                // A notice stored under this page's buffer is shown once and cleared.
                String msg = jspPage.getValue(searchBuff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    searchBuff.setValue("msg", "");
                }

                return jspPage;
            }
        }
    }

    /**
     * Loads up to ten enabled customers with SalesMode_ 1 for the group shortcuts. A failed call
     * throws WorkingException out of searchVipInfo.
     */
    private List<CusInfoRecord> getCusList() throws WorkingException {
        List<CusInfoRecord> items = new ArrayList<>();
        ServiceSign svr = CrmServices.TAppCusInfo1.Download.callLocal(this,
                DataRow.of("SalesMode_", 1, "Disable_", false, "MaxRecord_", 10));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            CusInfoRecord item = new CusInfoRecord();
            item.setCode(ds.getString("Code_"));
            item.setShortName(ds.getString("ShortName_"));
            items.add(item);
        }
        return items;
    }

    /**
     * Voids draft documents in one batch through update_status0, only for users whose passport for
     * sell.stock.out.retail allows recycling. The result goes to msg.
     */
    public IPage updateStatus0() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmTranCheckoutBE"})) {
            PassportRecord ps = new PassportRecord(this, "sell.stock.out.retail");
            if (ps.isRecycle()) {
                ServiceSign svr = TradeServices.TAppTranBE.update_status0.callLocal(this);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", "批次作废草稿单据成功！");
                }
            } else {
                buff.setValue("msg", "您没有作废单据的权限！");
            }
            return new RedirectPage(this, "FrmTranCheckoutBE");
        }
    }

    /**
     * Renders a barcode entry form that posts to scanGoods, with radio values 1 for stock-in and
     * -1 for return.
     */
    public IPage scanBarcode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", "收银台");
        header.setPageTitle("条码扫描");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("通过条码扫描添加产品");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmTranCheckoutBE.scanBarcode"})) {
            jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce_scanBarcode.js");
            // num from this page's buffer goes to the page script on load.
            String num = jspPage.getValue(buff, "num");
            jspPage.addScriptCode(html -> {
                html.println("page_main('%s');", num);
                html.println("clearNearHidden();");
            });

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmTranCheckoutBE.scanGoods");
            form.setId("form1");
            StringField col2 = new StringField(form, "条码", "Barcode_");
            col2.setAutofocus(true).setOnclick("this.select()");
            form.current().setValue(col2.getField(), jspPage.getValue(buff, "Barcode_"));
            StringField col3 = new StringField(form, "入库", "num1");
            col3.setHtmType("radio").setValue("1");
            StringField col4 = new StringField(form, "退回", "num2");
            col4.setHtmType("radio").setValue("-1");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // warn and success are one-shot flags in this page's buffer; each plays its sound once
            // and is cleared.
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> {
                    html.print("playWarnVoice();");
                });
                buff.setValue("warn", false);
            }
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> {
                    html.print("playSuccessVoice();");
                });
                buff.setValue("success", false);
            }
        }

        return jspPage;
    }

    /**
     * Streams a PDF sheet of three fixed control barcodes. The pageWidth and pageHeight parameters
     * replace the template size when they are numeric. A 50×40 page gets font size 16, and a 30×20
     * page gets a shorter bar and margins of 3.
     */
    public String printBarcode() throws IOException, DocumentException {
        String pageWidth = getRequest().getParameter("pageWidth");
        String pageHeight = getRequest().getParameter("pageHeight");
        ExportPdf export = new ExportPdf(this, getResponse());
        export.setTemplateId("BarcodeEAN");
        BarcodeTemplate template = (BarcodeTemplate) export.getTemplate();
        template.setPageWidth(Utils.strToIntDef(pageWidth, template.getPageWidth()));
        template.setPageHeight(Utils.strToIntDef(pageHeight, template.getPageHeight()));
        template.add("2222222220013", "赠品切换条码");
        template.add("2222222220020", "会员切换条码");
        template.add("2222222220037", "单据结帐条码");
        if (template.getPageWidth() == 50 && template.getPageHeight() == 40) {
            template.setFontSize(16);
        } else if (template.getPageWidth() == 30 && template.getPageHeight() == 20) {
            // 30 20
            template.setBarHeight(11);
            template.setMarginTop(3);
            template.setMarginBottom(3);
            template.setMarginLeft(3);
            template.setMarginRight(3);
        }
        export.export();
        return null;
    }


    /**
     * Reprices every line of the current draft at the member price and saves. The outcome goes to
     * msg.
     */
    public IPage updateOriUP() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmTranCheckoutBE"})) {
            ServiceSign svrDownload = TradeServices.TAppTranBE.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svrDownload.isFail()) {
                buff.setValue("msg", svrDownload.message());
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }
            DataRow head = svrDownload.dataOut().head();

            DataSet dataOut = svrDownload.dataOut();
            String cardNo = head.getString("CardNo_");

            GetVipProductPrice price = new GetVipProductPrice(this);
            double toriAmount = 0;
            for (DataRow dataRow : dataOut) {
                double oriUP = price.get(cardNo, dataRow.getString("PartCode_"),
                        dataRow.getDouble("OriUP_"));
                double goodUP = price.getGoodUP();

                dataRow.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                dataRow.setValue("GoodUP_", goodUP);
                // A zero on either side sets Discount_ to 1 instead of dividing.
                if (oriUP == 0 || dataRow.getDouble("GoodUP_") == 0) {
                    dataRow.setValue("Discount_", 1);
                } else {
                    dataRow.setValue("Discount_", Utils.formatFloat("0.##", oriUP / dataRow.getDouble("GoodUP_")));
                }

                double num = dataRow.getDouble("Num_");
                double spareNum = dataRow.getDouble("SpareNum_");
                // The amount leaves out free quantity: (Num_ - SpareNum_) × price, rounded to two
                // decimals; e.g. 5 pieces with 1 free at 12.5 give 50.
                double oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                dataRow.setValue("OriAmount_", oriAmount);
                toriAmount += oriAmount;
            }
            // The head total becomes the sum of the new line amounts.
            dataOut.head().setValue("TOriAmount_", toriAmount);
            ServiceSign svrModify = TradeServices.TAppTranBE.modify.callLocal(this, dataOut);
            if (svrModify.isFail()) {
                buff.setValue("msg", svrModify.message());
            } else {
                buff.setValue("msg", "单价更新成功！");
            }
            return new RedirectPage(this, "FrmTranCheckoutBE");
        }
    }

    /**
     * Opens the grid-column setup for this page; setCustomGrid is the same with its own action.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TRetail", "零售管理");
        page.addMenuPath("FrmTranCheckoutBE", "收银台");
        page.setOwnerPage("FrmTranCheckoutBE");
        page.setAction("FrmTranCheckoutBE.setExecuteCustomGrid");
        page.call();
        return page;
    }

    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TRetail", "零售管理");
        page.addMenuPath("FrmTranCheckoutBE", "收银台");
        page.addMenuPath("FrmTranCheckoutBE", "收银台");
        page.setOwnerPage("FrmTranCheckoutBE");
        page.setAction("FrmTranCheckoutBE.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Adds promotion package lines (tbNo parameter) to the current draft: only the listed its
     * values when given, otherwise every line. Replies with JSON; any exception, including a
     * failed package download, becomes msg.
     */
    public void spAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try {
            try (TFrmTranBERecord tranBE = new TFrmTranBERecord(this);
                 MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                         new String[]{getUserCode(), "FrmTranCheckoutBE"});) {
                String tbNo_SP = getRequest().getParameter("tbNo");
                String tbNo_BE = buff.getString("tbNo");
                String[] its = getRequest().getParameterValues("its");
                ServiceSign sign_SP = PdmServices.TAppTranSP.Download.callLocal(this,
                        DataRow.of("TBNo_", tbNo_SP));
                // getDataOutElseThrow throws when the package download failed; the outer catch
                // turns that into msg.
                DataSet dsSP = sign_SP.getDataOutElseThrow();
                DataSet dsBE = tranBE.open(tbNo_BE);
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                // 有指定 it 明细
                if (its != null && its.length > 0) {
                    for (String it : its) {
                        // An it value not in the package is skipped silently.
                        if (dsSP.locate("It_", it)) {
                            copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, false);
                        }
                    }
                } else {
                    dsSP.first();
                    while (dsSP.fetch()) {
                        copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, false);
                    }
                }

                // Lines are saved only when every copy succeeded; a refusal message goes back as
                // msg.
                if (!tranBE.modify()) {
                    map.put("msg", tranBE.getMessage());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                map.put("msg", "添加成功!");
                map.put("num", dsBE.size());
                ShoppingImpl impl = Application.getBean(this, ShoppingImpl.class);
                // The cart keeps the new line count.
                impl.write(TBType.CashBE, tbNo_BE, dsBE.size());
                getResponse().getWriter().print(new Gson().toJson(map));
            }
        } catch (Exception e) {
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    /**
     * Merges or appends one package line into dsBE. The product must exist for the draft's
     * customer and warehouse. Lines merge on part, free flag and package number, or on part and
     * free flag alone in serial mode; a merged line adds the quantity. Units and amount are
     * recomputed for the resulting line, and post commits it.
     */
    protected void copySPtoBE(DataRow record, DataSet dsBE, String product, boolean cwctrl, boolean isPartSecurity) throws WorkingException {
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                DataRow.of("Code_", product, "CusCode_", dsBE.head().getString("CusCode_"), "CWCode_", dsBE.head().getString("WHCode_")));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        if (ds.eof()) {
            throw new WorkingException(String.format("未查询到商品%s，请检查其是否停用！", product));
        }
        boolean spareStatus = record.getBoolean("IsSpare_");
        String partCode = record.getString("PartCode_");
        double num = record.getDouble("Num_");
        // Matching on SPNo_ keeps the same part from different packages on separate lines.
        boolean isLocate = isPartSecurity ? dsBE.locate("PartCode_;IsFree_", partCode, spareStatus) :
                dsBE.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, record.getString("TBNo_"));
        if (isLocate) {
            dsBE.setValue("Num_", dsBE.getDouble("Num_") + num);
            dsBE.setValue("SpareNum_", spareStatus ? dsBE.getDouble("Num_") : 0);
        } else {
            dsBE.append();
            // Only descriptive columns are copied from the package line; prices and quantities are
            // set explicitly below.
            dsBE.copyRecord(record, "Brand_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_");
            // 处理行号
            dsBE.setValue("It_", dsBE.recNo());
            // 处理默认库位
            if (cwctrl) {
                dsBE.setValue("CWCode_", ds.getString("CWCode_"));
            } else {
                dsBE.setValue("CWCode_", dsBE.head().getString("WHCode_"));
            }
            // SPNo_ records the package number, which ajaxBarcode uses for its promotion badge.
            dsBE.setValue("SPNo_", record.getString("TBNo_"));
            dsBE.setValue("PartCode_", record.getString("PartCode_"));
            dsBE.setValue("GoodUP_", record.getDouble("GoodUP_"));
            dsBE.setValue("Discount_", record.getDouble("Discount_"));
            dsBE.setValue("OriUP_", record.getDouble("OriUP_"));
            dsBE.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsBE.setValue("Num_", record.getDouble("Num_"));
            dsBE.setValue("SpareNum_", spareStatus ? dsBE.getDouble("Num_") : 0);
            dsBE.setValue("Remark_", record.getString("Remark_"));
            dsBE.setValue("CostUP_", 0);
            dsBE.setValue("Final_", false);
            dsBE.setValue("CurStock_", ds.getDouble("Stock_"));
            dsBE.setValue("UPControl_", ds.getString("UPControl_"));
        }
        // 处理单位及数量
        if (!"".equals(record.getString("Unit1_"))) {
            dsBE.setValue("Unit1_", record.getString("Unit1_"));
            dsBE.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsBE.setValue("Unit1_", record.getString("Unit_"));
            dsBE.setValue("Rate1_", 1);
        }
        // Without a secondary unit the base unit with rate 1 is used, so Num1_ equals Num_; with a
        // unit of rate 6, 12 pieces give 2.
        dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));
        if (dsBE.getBoolean("IsFree_")) {
            dsBE.setValue("OriAmount_", 0);
        } else {
            dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
        }
        // post commits the edited row in dsBE; saving to the database is left to the caller's
        // modify.
        dsBE.post();
    }

    /**
     * 打印零售收款小票
     */
    public void exportReceiptPdf() throws DocumentException, IOException {
        // Prints the receipt PDF for the tbNo parameter, or a PDF carrying the service error.
        final String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.GetPrintReport1.id());
        if (svr.exec("CorpNo_", getCorpNo(), "TBNo_", tbNo)) {
            var export = new PrintBEReceiptReport(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /********************************************************
     * 导出Pdf *
     ********************************************************/
    public IPage exportPdf() throws DocumentException, IOException {
        // Same pattern for the full document report; returns null because the PDF is written to
        // the response.
        final String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranBEReport(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * Makes the draft effective without going through accounts, clears the display, and redirects
     * to sendPrint with status 1, so the draft-print rules in sendPrint do not apply.
     */
    public IPage forcePrint() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            String tbNo = page.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                page.setMessage("缓存出错，找不到要修改的零售单单号！");
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }
            // 改单据为已审核
            ServiceSign updateSvr = TradeServices.TAppTranBE.update_status_1.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            // A failed status change leaves the draft as it was and returns with the reason in
            // msg.
            if (updateSvr.isFail()) {
                buff.setValue("msg", String.format("单据生效失败，%s", updateSvr.message()));
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }
            // 灭灯
            getMachineCode().ifPresent(machineCode -> {
                String topic = MqttTopic.display(getCorpNo(), getUserCode(), machineCode);
                String payload = MqttTopic.Display.灭灯.payload(0.0);
                MqttTopic.publish(topic, payload);
            });
            // 下载要打印的单据
            ServiceSign downloadSvr = TradeServices.TAppTranBE.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            // The document is downloaded after the status change, so the print data reflects the
            // effective document.
            if (downloadSvr.isFail(page::setMessage)) {
                return page;
            }
            // 设定打印数据
            ExportFile export = new ExportFile(downloadSvr.id(), downloadSvr.getExportKey());
            UrlRecord printer = new UrlRecord();
            printer.setSite("FrmTranCheckoutBE.sendPrint");
            printer.putParam("service", export.getService());
            printer.putParam("key", export.getKey());
            printer.putParam("tbNo", tbNo);
            printer.putParam("status", "1");
            printer.putParam("class", "TExportTranBE");
            printer.putParam("printClassName", "TRptTranBE");
            printer.putParam("type", "TranBE");
            printer.setId("print");

            // The notice waits in the cashier buffer until the next main-page render.
            buff.setValue("msg", "单据未结账直接生效，并且已发送打印数据");
            return new RedirectPage(this, printer.getUrl());
        }
    }

    /**
     * Validates draft printing, then stores the print command and its parameters in the
     * FrmSendPrint buffer and redirects there. Printing a draft (status 0) is refused when report
     * security is on or when the BE options disallow draft printing. Refusals return to the
     * document with msg set.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            // 参数获取
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranCheckoutBE?tbNo=%s", tbNo);

            // Without lastUrl, the printer page returns to this document afterwards.
            String lastUrl = getRequest().getParameter("lastUrl");
            if (Utils.isEmpty(lastUrl)) {
                lastUrl = url;
            }
            // 打印草稿单据的验证逻辑
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
                    // 启用报表安全时只能打印已审核单据，否则按单据类配置参数判断是否允许打印草稿单据
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    } else {
                        // 检查该单据是否允许打印草稿单
                        LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                        // Draft printing is decided per document type, here BE.
                        svr.dataIn().head().setValue("TB_", TBType.BE.name());
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            // 发送打印数据
            buff.setValue("command", "printFile");
            // These entries tell FrmSendPrint what to print and where to go afterwards.
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BE.name());
            buff.setValue("tableName", "TranB2H");
            buff.setValue("lastUrl", lastUrl);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name parameter is also used as a JSON key that holds the type.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", getRequest().getParameter("type"));
            params.put("logistics", getRequest().getParameter("logistics"));
            params.put("cardNo", getRequest().getParameter("cardNo"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        // The cashier notice is written regardless of document status.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            buff.setValue("msg", "打印数据已发送至系统打印服务");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Returns the document head and goods as JSON for electronic receipt printing.
     */
    public IPage printInvoice() {
        JsonPage jsonPage = new JsonPage(this);
        final String tbNo = getRequest().getParameter("tbNo");
        if ("".equals(tbNo)) {
            return jsonPage.setResultMessage(false, "单据不允许为空！");
        }
        // 查询电子小票商品列表
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getTranBE.id());
        if (!svr.exec("TBNo_", tbNo)) {
            return jsonPage.setResultMessage(false, svr.message());
        }
        List<Object> goods = new ArrayList<>();
        // Each line becomes a goods entry with part code, barcode, description and spec joined by
        // a comma, and an integer quantity.
        while (svr.dataOut().fetch()) {
            Map<String, Object> good = new HashMap<>();
            good.put("partCode", svr.dataOut().getString("PartCode_"));
            good.put("barCode", svr.dataOut().getString("Barcode_"));
            good.put("DS", String.format("%s,%s", svr.dataOut().getString("Desc_"), svr.dataOut().getString("Spec_")));
            good.put("num", svr.dataOut().getInt("Num_"));
            goods.add(good);
        }
        DataRow headOut = svr.dataOut().head();

        Map<String, Object> tranBE = new HashMap<>();
        tranBE.put("TBDate", headOut.getFastDate("TBDate_").toString());
        tranBE.put("fastMail", headOut.getString("FastMail_"));
        tranBE.put("contact", headOut.getString("Contact_"));
        tranBE.put("tel", headOut.getString("Tel_"));
        tranBE.put("addressC", headOut.getString("Address_"));
        tranBE.put("manageNo", headOut.getString("ManageNo_"));
        tranBE.put("goods", goods);
        tranBE.put("remark", headOut.getString("Remark_"));
        tranBE.put("company", headOut.getString("Company_"));
        tranBE.put("mobile", headOut.getString("Mobile_"));
        // addressB joins province, city, area and address with no separators.
        String address = String.format("%s%s%s%s", headOut.getString("ProvinceName"), headOut.getString("CityName"),
                headOut.getString("ExpAreaName"), headOut.getString("Address"));
        tranBE.put("addressB", address);
        tranBE.put("tbNo", headOut.getString("TBNo_"));

        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBE);
        // The status is returned next to the data so the caller can tell drafts from effective
        // documents.
        result.put("status", headOut.getInt("Status_"));
        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * Edits one field of one line in place and replies with the saved line as JSON. field_ must be
     * one of Num_, Discount_, OriUP_ or IsFree_, and value_ must parse as a double. The document
     * is downloaded, the line found by it_, the dependent fields recomputed and saved, then the
     * document is downloaded again.
     */
    public IPage modifyBody() {
        JsonPage jsonPage = new JsonPage(this);
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", "修改零售单");
        header.setPageTitle("修改零售单单身");
        String tbNo = getRequest().getParameter("tbNo_");
        String field = getRequest().getParameter("field_");
        double value = 0;
        try {
            value = Double.parseDouble(getRequest().getParameter("value_"));
        } catch (NumberFormatException e) {
            return jsonPage.setResultMessage(false, "请输入有效的数值");
        }
        String it = getRequest().getParameter("it_");
        // 修改字段范围判定
        List<String> fields = List.of("Num_", "Discount_", "OriUP_", "IsFree_");
        if (fields.stream().noneMatch(item -> item.equals(field))) {
            return jsonPage.setResultMessage(false, "非法修改的字段");
        }
        ServiceSign loadSvr = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (loadSvr.isFail()) {
            return jsonPage.setResultMessage(false, loadSvr.message());
        }
        DataSet dsBE = loadSvr.dataOut();
        // locate jumps to the requested line, and each handled branch breaks, so at most one line
        // changes. An unknown it_ leaves the data unchanged, but it is still saved.
        while (dsBE.fetch()) {
            if (!dsBE.locate("It_", it)) {
                continue;
            }
            double goodUP = dsBE.getDouble("GoodUP_");
            dsBE.setValue(field, value);
            // 处理是否赠品，oriAmount与SpareNum的更新
            if ("IsFree_".equals(field)) {
                // IsFree_ counts as set for any positive value.
                if (value > 0) {
                    dsBE.setValue("SpareNum_", dsBE.getDouble("Num_"));
                    dsBE.setValue("OriAmount_", 0);
                } else {
                    dsBE.setValue("SpareNum_", 0);
                    dsBE.setValue("OriAmount_", Utils.roundTo(dsBE.getDouble("Num_") * dsBE.getDouble("OriUP_"), -2));
                }
                break;
            }
            // 立即获取当前是否为是否赠品的状态
            boolean isFree = dsBE.getBoolean("IsFree_");
            // 判断字段，不同的字段会影响到其它两个字段
            // 修改商品数量
            if ("Num_".equals(field)) {
                if (isFree) {
                    dsBE.setValue("SpareNum_", dsBE.getDouble("Num_"));
                    dsBE.setValue("OriAmount_", 0);
                } else {
                    // The amount is value × OriUP_, without rounding.
                    double amount = value * dsBE.getDouble("OriUP_");
                    dsBE.setValue("OriAmount_", amount);
                }
                break;
            }
            // 修改折扣
            if ("Discount_".equals(field)) {
                // Example: GoodUP_ 50 with a discount of 0.8 gives OriUP_ 40; with 2 pieces the
                // amount is 80.
                double oriUP = goodUP * value;
                double num = dsBE.getDouble("Num_");
                double amount = num * oriUP;
                dsBE.setValue("OriUP_", oriUP);
                if (isFree) {
                    dsBE.setValue("SpareNum_", dsBE.getDouble("Num_"));
                    dsBE.setValue("OriAmount_", 0);
                } else {
                    dsBE.setValue("OriAmount_", amount);
                }
                break;
            }
            // 修改带外价格
            if ("OriUP_".equals(field)) {
                // The discount is the new price divided by the list price, to two decimals: 45 /
                // 50 = 0.9.
                double discount = Utils.roundTo(value / goodUP, -2);
                double num = dsBE.getDouble("Num_");
                double amount = num * value;
                dsBE.setValue("Discount_", discount);
                if (isFree) {
                    dsBE.setValue("SpareNum_", dsBE.getDouble("Num_"));
                    dsBE.setValue("OriAmount_", 0);
                } else {
                    dsBE.setValue("OriAmount_", amount);
                }
                break;
            }
        }
        // 修改数据
        ServiceSign modifySvr = TradeServices.TAppTranBE.modify.callLocal(this, dsBE);
        if (modifySvr.isFail()) {
            return jsonPage.setResultMessage(false, modifySvr.message());
        }
        // 重新下载数据
        ServiceSign reloadSvr = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (reloadSvr.isFail()) {
            return jsonPage.setResultMessage(false, reloadSvr.message());
        }
        DataSet dataSet = reloadSvr.dataOut();
        DataRow dataBody = new DataRow();
        while (dataSet.fetch()) {
            if (dataSet.locate("It_", it)) {
                dataBody = dataSet.current();
                break;
            }
        }
        // 推灯 显示带外价格
        jsonPage.put("dataBody", dataBody.json());
        double oriUP = dataBody.getDouble("OriUP_");
        getMachineCode().ifPresent(machineCode -> {
            String topic = MqttTopic.display(getCorpNo(), getUserCode(), machineCode);
            MqttTopic.publish(topic, MqttTopic.Display.单价.payload(oriUP));
        });
        return jsonPage.setResultMessage(true, "修改成功");
    }

    /**
     * Marks documents as printed: eSuccess lists the numbers with electronic receipts and iSuccess
     * those with invoices, both comma separated. A number in both lists gets one row with both
     * flags. Example: eSuccess 'A,B' and iSuccess 'B' send A with IsElectronic_ 1 and B with both
     * flags.
     */
    public IPage updatePrint() {
        JsonPage jsonPage = new JsonPage(this);
        String eSuccess = getRequest().getParameter("eSuccess");
        String iSuccess = getRequest().getParameter("iSuccess");
        if ("".equals(eSuccess) && "".equals(iSuccess)) {
            return jsonPage.setResultMessage(false, "单据为空！");
        }
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.updatePrint.id());
        DataSet dataIn = svr.dataIn();
        // Empty entries from stray commas are skipped.
        for (String tbNo : eSuccess.split(",")) {
            if ("".equals(tbNo)) {
                continue;
            }
            if (!dataIn.locate("TBNo_", tbNo)) {
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
                dataIn.setValue("IsElectronic_", 1);
            }
        }
        for (String tbNo : iSuccess.split(",")) {
            if ("".equals(tbNo)) {
                continue;
            }
            if (!dataIn.locate("TBNo_", tbNo)) {
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
            }
            // IsInvoice_ is set on the located or appended row, so a number already added from
            // eSuccess keeps both flags.
            dataIn.setValue("IsInvoice_", 1);
        }
        if (!svr.exec()) {
            return jsonPage.setResultMessage(false, svr.message());
        }
        return jsonPage.setResultMessage(true, "操作成功！");
    }

    /**
     * Dispatches through the base class's default lookup.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Asks the central print service for this user's machines on every call. The first row is the
     * default, and a row flagged IsLastPrint_ takes its place. No rows give an empty Optional,
     * which makes every display and cash-drawer publish a no-op.
     */
    private Optional<String> getMachineCode() {
        ServiceSign printSvr = AdminServices.SvrSendPrint.downloadPrint.callRemote(new CenterToken(this),
                DataRow.of("CorpNo_", getCorpNo(), "UserCode_", getUserCode()));
        DataSet dataOut = printSvr.dataOut();
        if (dataOut.eof()) {
            return Optional.empty();
        }
        String machineCode = dataOut.getString("MachineCode_");
        // 优先取最后打印的机身码，没有则取第一个机身码
        dataOut.first();
        while (dataOut.fetch()) {
            if (dataOut.getBoolean("IsLastPrint_")) {
                machineCode = dataOut.getString("MachineCode_");
                break;
            }
        }
        return Optional.of(machineCode);
    }

    /**************
     * 导出当前单据商品明细 *
     **************/
    public IPage exportDetail() throws WorkingException {
        // Hands the export of the current document's lines to ExportExcelQueue.
        return new ExportExcelQueue(this).export("FrmTranCheckoutBE", "FrmTranCheckoutBE.exportDetail");
    }
}
