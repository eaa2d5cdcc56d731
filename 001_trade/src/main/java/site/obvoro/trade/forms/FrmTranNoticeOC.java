/*
 * Serves the web-order notice list and its follow-up actions. These are a filtered search page, a
 * single-note page with status changes, saving and line deletion, a gift-product picker, and JSON
 * endpoints that obtain waybill numbers, build cloud-print content and mark notes as printed. Data
 * is read and written through local service calls, mostly SvrTranNoticeOC plus TAppPartStock for
 * products. Each handler answers with a page, a redirect, or a JSON or ResultMessage reply. State
 * passes between requests through per-user MemoryBuffer entries: "FrmTranNoticeOC" backs the
 * list's search form, the selected note numbers and a pending message, while
 * "FrmTranNoticeOC.modify" holds the note number that modify, saveData, appendBody and deleteBody
 * read.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIText;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.ExternalUrl;
import site.obvoro.common.core.other.OrderChannel;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.taobao.LogisticsBrowserPrint;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.other.UIInputText;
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
import site.obvoro.logistics.ILogisticsRequest;
import site.obvoro.logistics.LogisticsFactoryImpl;
import site.obvoro.logistics.cainiao.link.print.CainiaoLogisticsPrint;
import site.obvoro.trade.services.TranNoticeOCReport;

/**
 * The form is a prototype-scoped Spring bean and keeps no request data in instance fields. As a
 * ShoppingForm it lets the shared product-picking flow hand picked items to appendBody.
 */
@Webform(module = "TOrd", name = "网单通知单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class FrmTranNoticeOC extends CustomForm implements ShoppingForm {
    /**
     * Used only by modify, which logs the exceptions it catches instead of rethrowing them.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmTranNoticeOC.class);

    /**
     * Builds the list page. Search defaults are written into the form row before readAll: number
     * pattern "ON*", today's date range, Status_ -2, FastMailEmpty "0" and PrintTimes_ "0".
     * Submitted or buffered values then replace them, so a first visit lists today's notes that
     * have no waybill yet. The final search row decides the footer buttons and is sent whole to
     * SvrTranNoticeOC.search.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("将网单转为通知单，选择赠品先行获取快递单号，同步到淘宝天猫进行发货");

        // The buffer key matches the one logistics() reads strTBNos from and writes its result
        // message to, so both pages share one per-user store; try-with-resources closes it once
        // the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranNoticeOC")) {
            jspPage.addCssFile("css/TFrmTranBE-2.css");
            jspPage.addScriptFile("js/ord/oc/FrmTranNoticeOC_caiNiaoPrint.js");
            jspPage.addScriptFile("js/retail/JsBarcode.all.js");
            jspPage.addScriptFile("js/clipboard.min.js");
            jspPage.addScriptCode((html) -> html.print("trCheck()"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmTranNoticeOC").buffer(buff).dataRow(new DataRow()).strict(false);
            // Phones start with the optional filters hidden and use the phone template; other
            // clients get a selectable display and the _pc template, e.g.
            // "FrmTranNoticeOC_execute_search_pc".
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));

            search.addBlock(formStyle.getString("通知单号", "TBNo_"));
            search.dataRow().setValue("TBNo_", "ON*");

            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle.getString("渠道来源", "OrderChannel_").toMap("", "全部")
                    .toMap(OrderChannel.getItems())).display(display);

            // The logistics filter is picked through the showLogisticsDialog dialog rather than
            // typed freely.
            search.addBlock(formStyle.getString("物流公司", "Logistics_").dialog("showLogisticsDialog")).display(display);

            search.addBlock(formStyle.getString("物流单号", "FastMail_")).display(display);

            search.addBlock(StatusField.get("Status_"));
            search.dataRow().setValue("Status_", "-2");

            search.addBlock(formStyle.getString("快递获取", "FastMailEmpty")
                    .toMap("-2", "全部").toMap("0", "未获取").toMap("1", "已获取")).display(display);
            search.dataRow().setValue("FastMailEmpty", "0");

            search.addBlock(formStyle.getString("打印次数", "PrintTimes_")
                    .toMap("", "全部").toMap("0", "未打印").toMap("1", "已打印")).display(display);
            search.dataRow().setValue("PrintTimes_", "0");

            search.loadConfig(this);
            // readAll applies request or buffered values over the defaults set above, so a default
            // survives only when nothing else is supplied for that field.
            search.readAll(this.getRequest(), "submit");

            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            // Footer actions follow the waybill filter. "0" (not obtained) offers getting waybill
            // numbers and changing logistics, "1" (obtained) offers printing, and any other value
            // such as "-2" (all) adds neither.
            String fastMailEmpty = search.dataRow().getString("FastMailEmpty");
            if ("0".equals(fastMailEmpty)) {
                footer.addButton("获取快递单号", "javascript:gets_electronic()");
                footer.addButton("修改物流信息", "javascript:modifyLogistics()");
            } else if ("1".equals(fastMailEmpty)) {
                footer.addButton("打印快递单", "javascript:prints_electronic()");
            }

            // On a failed search the page returns with only the message and no grid.
            ServiceSign svr = TradeServices.SvrTranNoticeOC.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // Each row's checkbox value is its TBNo_, and its name and id match the footer's
            // check-all target set above.
            StringField select = new StringField(grid, "选择", "checkbox", 2);
            select.setAlign("center").setShortName("").createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        record.getString("TBNo_"));
            });

            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, "通知单号", "TBNo_", "Status_");
            // The number links to modify with tbNo as parameter, the value modify then reads
            // through its own buffer.
            col1.setShortName("").createUrl((record, url) -> {
                url.setSite("FrmTranNoticeOC.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            StringField col3 = new StringField(grid, "来源", "OrderChannel_", 4);
            col3.createText((record, html) -> {
                // Known channel codes show their platform name; an unknown or empty code is
                // printed as stored.
                if (OrderChannel.get(record.getString("OrderChannel_")) != null) {
                    html.println(OrderChannel.get(record.getString("OrderChannel_")).getPlatform());
                } else {
                    html.println(record.getString("OrderChannel_"));
                }
            });
            StringField col4 = new StringField(grid, "管理编号", "ManageNo_", 5);
            col4.createText((record, html) -> {
                // ManageNo_ may hold several numbers joined by "|", and each becomes its own copy
                // link. The bar is re-inserted only between them, so "A|B" renders link A, "|",
                // link B with no trailing bar. The bar is escaped because split takes a regular
                // expression.
                String[] temp = record.getString("ManageNo_").split("\\|");
                int acc = 0;
                for (String manageNo : temp) {
                    acc++;
                    // Text is JS-encoded first and HTML-encoded second, so it is still a valid
                    // string literal after the browser decodes the href attribute. A value like
                    // a"b becomes a\x22b and cannot close the copyText argument or the attribute.
                    html.print("<a href='javascript:copyText(\"%s\")'>%s</a>", htmlEncode(jsEncode(manageNo)),
                            htmlEncode(manageNo));
                    if (acc != temp.length) {
                        html.print("|");
                    }
                }
            });
            StringField col5 = new StringField(grid, "物流公司", "Logistics_", 5);
            StringField col6 = new StringField(grid, "快递单号", "FastMail_", 5);
            col6.createUrl((record, url) -> {
                String fastMal = record.getString("FastMail_");
                // The waybill number links to a public web search for that number, opened in a new
                // tab.
                url.setSite("https://www.baidu.com/s");
                url.putParam("wd", fastMal);
                url.setTarget("_blank");
            });

            StringField col7 = new StringField(grid, "收货信息", "Contact_", 10);
            col7.createText((record,html) -> {
                String receiver_name = record.getString("Contact_");
                String receiver_phone = record.getString("Tel_");
                String address = record.getString("Address_");
                // Each empty part is replaced by the placeholder, so the copied text always has
                // three comma-separated parts.
                if (Utils.isEmpty(receiver_name))
                    receiver_name = "(无)";
                if (Utils.isEmpty(receiver_phone))
                    receiver_phone = "(无)";
                if (Utils.isEmpty(address))
                    address = "(无)";

                String value = String.format("%s，%s，%s",
                        receiver_name, receiver_phone, address);
                // The same two-step encoding as for management numbers is used. Here the literal
                // sits in a single-quoted argument inside a double-quoted onclick, and jsEncode
                // escapes both quote kinds.
                html.print("<span onclick=\"copyText('%s')\">%s</span>", htmlEncode(jsEncode(value)),
                        htmlEncode(value));
            });

            StringField col8 = new StringField(grid, "买家昵称", "BuyerNick_", 4);
            DoubleField col9 = new DoubleField(grid, "印数", "PrintTimes_");

            OperaField opera1 = new OperaField(grid,"快递单", 5);
            opera1.setAlign("center").setField("opera1");
            opera1.createText((record,html)->{
                // The per-row print link passes the note number to the print_electronic script
                // function.
                String site1 = String.format("javascript:print_electronic('%s');",record.getString("TBNo_"));
                String link2 = String.format("<a href=\"%s\">打印快递单</a>",site1);
                html.print(link2);
            });

            // 手机端显示控制
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, select, col1, opera1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Shows one note for editing or viewing. It reads tbNo, builds head fields and four status
     * buttons, and applies any submitted status change through updateStatus. It then downloads the
     * note again, so the form shows the stored state after the change. The reloaded status decides
     * which buttons stay, whether quantity and remark are editable, and whether ShoppingImpl
     * registers the note as the open target for gift picking.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", "网单");
        header.addLeftMenu("FrmTranNoticeOC", "网单通知单");
        header.setPageTitle("修改通知单");

        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "FrmTranNoticeOC.modify")) {
                // tbNo is read through the "FrmTranNoticeOC.modify" buffer; an empty value stops
                // the page with a cache error before any service call.
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage("缓存出错，找不到要修改的单号");
                    return jspPage;
                }

                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setCssClass("modify");
                search.setId("search");
                jspPage.setSearchWaitingId(search.getId());

                this.initHeadFields(search);

                // Save is a plain button that posts through the saveTran script to saveData.
                // Activate, void and revoke carry their target status as data: "1", "-1" and "0".
                ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
                bt0.setType("button").setOnclick("saveTran('FrmTranNoticeOC.saveData',this)");

                ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");

                ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
                bt2.setType("button").setOnclick("cancelAlter(this)");

                ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
                bt3.setCSSClass_phone("revoke");

                // This first download only checks that the note can be loaded; its data set is
                // replaced by the second download further down.
                ServiceSign svr1 = TradeServices.SvrTranNoticeOC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }
                DataSet dataOut = svr1.dataOut();

                // readAll returns the submitting button, or null for a plain view. Its data is
                // parsed as the new status, so pressing void sends Status_ -1 with TBNo_ to
                // updateStatus.
                ButtonField submit = search.readAll();
                if (submit != null) {
                    // 更新状态
                    int updateStatus = Integer.parseInt(submit.getData());
                    LocalService svr3 = new LocalService(this, TradeServices.SvrTranNoticeOC.updateStatus.id());
                    DataRow headIn3 = svr3.dataIn().head();
                    headIn3.setValue("Status_", updateStatus);
                    headIn3.setValue("TBNo_", tbNo);
                    if (!svr3.exec()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr3.message()));
                    } else {
                        // A non-empty Message_ from the service replaces the generic success text.
                        String message = svr3.dataOut().head().getString("Message_");
                        if ("".equals(message)) {
                            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                        } else {
                            jspPage.setMessage(message);
                        }
                        dataOut.head().setValue("Status_", updateStatus);
                    }
                }

                // 重新打开单据
                LocalService svr3 = new LocalService(this, TradeServices.SvrTranNoticeOC.download.id());
                svr3.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr3.exec()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                }
                dataOut = svr3.dataOut();
                search.setRecord(dataOut.head());
                int status = dataOut.head().getInt("Status_");

                jspPage.addScriptFile("js/modifyDocument-7.js");
                jspPage.addScriptFile("js/ord/oc/TFrmTranOC_modify.js");
                jspPage.addScriptCode((html) -> {
                    html.println("page_main(%s);", status);
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });

                // At status 0 (draft) save, activate and void stay and revoke is dropped. Any
                // other status is view-only and keeps only revoke, which is also dropped at -1, so
                // a voided note shows no status buttons.
                if (status == 0) {
                    header.setPageTitle("修改通知单");
                    search.getButtons().remove(bt3);
                } else {
                    header.setPageTitle("查看通知单");
                    search.getButtons().remove(bt0);
                    search.getButtons().remove(bt1);
                    search.getButtons().remove(bt2);
                    if (status == -1) {
                        search.getButtons().remove(bt3);
                    }
                }

                // The body grid sits in a form posting to deleteBody, the same handler the per-row
                // delete links call through deleteAlter.
                UIForm acform = new UIForm(jspPage.getContent());
                acform.setId("deleteBody");
                acform.setAction("FrmTranNoticeOC.deleteBody");
                DataGrid grid = new DataGrid(acform);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                this.initBodyFields(grid, status);

                UIFooter footer = jspPage.getFooter();
                if (status == 0) {
                    footer.addButton("增加", "FrmTranNoticeOC.selectProduct");
                }

                this.initRightSide(jspPage, dataOut);

                // A message left in this buffer is shown once and then cleared, so it does not
                // repeat on the next load.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }

                // A draft note and its body size are recorded under TBType.ON so the product
                // picker can add to it. Once the note leaves draft the record is removed, and
                // selectProduct then reports no open note.
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.ON, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.ON, tbNo);
                }
            }
            return jspPage;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }

    /**
     * Only the date and logistics fields are editable. TBDate_ is required and must match four
     * digits, two digits and two digits separated by dashes.
     */
    private void initHeadFields(UIFormHorizontal search) {
        new StringField(search, "单号", "TBNo_").setReadonly(true);
        new StringField(search, "管理编号", "ManageNo_").setReadonly(true);
        new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
        new StringField(search, "店铺", "ShopName_").setReadonly(true);
        new StringField(search, "物流公司", "Logistics_").setDialog("showLogisticsDialog");
        new StringField(search, "商家备注", "Remark_").setReadonly(true);
        new StringField(search, "买家昵称", "BuyerNick_").setReadonly(true);
        new StringField(search, "买家备注", "BuyerMessage_").setReadonly(true);
        new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
        new StringField(search, "更新时间", "UpdateDate_").setReadonly(true);
        new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
        new StringField(search, "建档时间", "AppDate_").setReadonly(true);
    }

    /**
     * Builds body columns for the given status. Quantity and remark are editable only at status 0,
     * and the delete column exists only then. fdDelete stays null otherwise, which is why the
     * phone layout below adds it only in the status 0 branch.
     */
    private void initBodyFields(DataGrid grid, int status) {
        StringField it = new StringField(grid, "序", "It_", 2);
        it.setAlign("center");
        it.setShortName("");

        @SuppressWarnings("unused")
        StringField col0 = new StringField(grid, "商品编号", "PartCode_", 6);
        DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
        col1.setShortName("");
        StringField col3 = new StringField(grid, "单位", "Unit_", 3);

        DoubleField col2 = new DoubleField(grid, "数量", "Num_", 4);
        // onGridEdit is the client hook run when a quantity cell changes.
        col2.getEditor().setOnUpdate("onGridEdit()");
        col2.setReadonly(status != 0);

        BooleanField col6 = new BooleanField(grid, "赠品", "IsFree_", 3);
        col6.setAlign("center");

        OperaField fdDelete = null;
        if (status == 0) {
            fdDelete = new OperaField(grid);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue("删除");
            fdDelete.setShortName("");
            // The delete link passes It_, the line number that deleteBody sends to the service.
            fdDelete.createUrl((record, url) -> url.setSite(
                    String.format("javascript:deleteAlter('FrmTranNoticeOC.deleteBody',%s)", record.getInt("It_"))));
        }

        OperaField opera2 = new OperaField(grid);
        opera2.setWidth(3);
        opera2.setField("opera2");
        opera2.setValue("备注");
        opera2.setName("备注");
        opera2.setShortName("");
        // Toggles the element id built from the record's position in the data set, e.g. tr3_1 for
        // position 3, which names that record's remark row.
        opera2.createUrl((record, url) -> url
                .setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

        AbstractGridLine line1 = grid.getLine(1);
        @SuppressWarnings("unused")
        StringField col5 = new StringField(line1, "", "blank");

        StringField col12 = new StringField(line1, "备注", "Remark_", 2);
        col12.setReadonly(status != 0);
        // The remark cell spans every master-line column but one, leaving room for the blank first
        // cell; 8 master fields give a span of 7.
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

        // 手机端显示控制
        if (this.getClient().isPhone()) {
            if (status == 0) {
                grid.addLine().addItem(it, col1, fdDelete);
            } else {
                grid.addLine().addItem(it, col1);
            }
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col6).setTable(true);
            grid.addLine().addItem(col12);
        } else {
            // On non-phone clients, each line this hook is called for is shown only when the
            // current record's Remark_ is non-empty.
            grid.setBeforeOutput((line) -> {
                line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
            });
        }
    }

    /**
     * Fills the side toolbar from the note head: channel and shop, receiving details, the total
     * quantity, and a link that opens printNotice for this note in a new tab.
     */
    private void initRightSide(UICustomPage jspPage, DataSet dataOut) throws Exception {
        DataRow record = dataOut.head();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        String orderChannel = record.getString("OrderChannel_");
        section1.addLine("渠道来源：%s",
                OrderChannel.get(orderChannel) != null ? OrderChannel.get(orderChannel).getPlatform() : orderChannel);
        section1.addLine("店铺名称：%s", record.getString("ShopName_"));

        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption("收货信息");
        section2.setId("receiving");
        section2.addLine("收货人员：%s", record.getString("Contact_"));
        section2.addLine("手机号码：%s %s", record.getString("Tel_"), record.getString("Mobile_"));
        section2.addLine("收货地址：%s", record.getString("Address_"));
        section2.addLine("物流公司：%s", record.getString("Logistics_"));
        section2.addLine("快递单号：%s", record.getString("FastMail_"));

        UISheetLine section3 = new UISheetLine(toolbar);
        section3.setCaption("数据合计");
        // 创建合计数
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("Num_");
        sum.run();
        new StrongItem(section3).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");

        UISheetUrl section4 = new UISheetUrl(toolbar);
        section4.addUrl().setSite("FrmTranNoticeOC.printNotice").setName("打印通知单")
                .putParam("tbNo", dataOut.head().getString("TBNo_")).setTarget("_blank");
    }

    /**
     * 打印通知单
     *
     * @throws DocumentException
     * @throws IOException
     */
    @SuppressWarnings("resource")
    public void printNotice() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        DataRow headIn = DataRow.of("TbNo_", tbNo);
        ServiceSign svr = TradeServices.SvrTranNoticeOC.getPrintData.callLocal(this, headIn);
        if (svr.isOk()) {
            TranNoticeOCReport export = new TranNoticeOCReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    // 保存表头及表体
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranNoticeOC.modify")) {
            // tbNo comes only from the modify buffer, not the request, so the save applies to the
            // note last opened there.
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 打开当前单据、组织格式
        LocalService svr1 = new LocalService(this, TradeServices.SvrTranNoticeOC.download.id());
        DataRow headIn1 = svr1.dataIn().head();
        headIn1.setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            this.getResponse().getWriter().print(rm);
            return null;
        }

        DataSet dataOut = svr1.dataOut();
        // copyValues takes every posted head field over the downloaded one; head fields not posted
        // keep their stored values.
        dataOut.head().copyValues(dataSet.head());

        // Only these three fields are copied per row; posted values for other columns such as
        // PartCode_ or IsFree_ are ignored.
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "Num_", "Remark_")) {
            defs.add(code);
        }
        dataSet.first();
        while (dataSet.fetch()) {
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                this.getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }

        ServiceSign svr2 = TradeServices.SvrTranNoticeOC.modify.callLocal(this, dataOut);
        if (svr2.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr2.message());
        }
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /** 商品查询 */
    @SuppressWarnings("resource")
    public IPage selectProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", "网单");
        header.addLeftMenu("FrmTranNoticeOC", "网单通知单");
        header.addLeftMenu("FrmTranNoticeOC.modify", "修改通知单");
        header.setPageTitle("选择赠品");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询商品并已赠品的方式添加到网单通知单");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        new UIText(footer.getOperation()).setText("&nbsp;数量：");
        new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
        footer.addButton("赠品", String.format("javascript:postPartCode(true, false, '%s')", TBType.ON.name()));

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranNoticeOC.selectProduct");
        try {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode((html) -> {
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                // shopStatus tells the script whether an ON note is registered in ShoppingImpl,
                // which modify does only for draft notes.
                boolean shopStatus = shop.read(TBType.ON) != null;
                html.println("select_main(%b, '%s');", shopStatus, TBType.ON.name());
                html.println("clearNearHidden();");
                html.println("trCheck();");
                html.println("addShortcuts();");
                html.println("$('#num').click(function(){this.select();});");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmTranNoticeOC.selectProduct").buffer(buff).dataRow(new DataRow()).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectProduct_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectProduct_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("商品查询", "SearchText_").autofocus(true), "MaxRecord_"));
            // MaxRecord_ defaults to 500 and travels with the search row.
            search.dataRow().setValue("MaxRecord_", 500);

            search.addBlock(formStyle.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog())
                    .placeholder("请点击选择商品品牌")).display(display);

            search.addBlock(
                    formStyle.getString("商品类别", "PartClass_").dialog(DialogConfig.showProductClassDialog())
                            .placeholder("请点击选择大类").readonly(true));

            search.addBlock(formStyle.getString("品名搜索", "Desc_"));

            search.addBlock(formStyle.getString("规格搜索", "Spec_"));

            search.addBlock(formStyle.getBoolean("库存不等于零", "Stock_")).display(display);

            search.loadConfig(this);
            boolean button = search.readAll(this.getRequest(), "submit");

            DataSet dataOut = new DataSet();
            if (button || this.getRequest().getParameter("pageno") != null) {
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // Classify_ is forced to 1 in the service input whatever the form holds.
                headIn.setValue("Classify_", 1);

                // The class path is split into up to three levels, so "A->B" sets Class1_ "A" and
                // Class2_ "B". An empty path still yields one empty element, so Class1_ is set to
                // "".
                String[] partClass = headIn.getString("PartClass_").split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }

                ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                // Results are appended into the local set, so the grid always has a data set even
                // when no query ran.
                dataOut.appendDataSet(svr.dataOut());
                // The no-result message appears only for an explicit search, not when paging.
                if (dataOut.size() == 0 && button) {
                    jspPage.setMessage("暂无该种类商品，请重新选择条件进行搜索！");
                }
            }

            dataOut.first();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.setDataSet(dataOut);

            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.setField("select");
            select.createText((record, html) -> {
                // Only rows with Classify_ 0 get a selectable checkbox; other rows carry their
                // code in a hidden span with role partCode.
                if (record.getInt("Classify_") == 0) {
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>",
                            record.getString("Code_"));
                } else {
                    html.print("<span role='partCode' style='display: none;'>%s</span>",
                            record.getString("Code_"));
                }
            });

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "品牌", "Brand_", 6);
            // 商品图片
            if (CorpConfig.showPartImage(this)) {
                // The image column is added only when the corp setting allows it; an empty ImgUrl_
                // prints nothing.
                StringField col17 = new StringField(grid, "商品图片", "ImgUrl_", 5);
                col17.createText((record, html) -> {
                    String url = record.getString("ImgUrl_");
                    if (!"".equals(url)) {
                        UIImage image = new UIImage();
                        image.setSrc(url).setWidth("100").setHeight("100");
                        image.output(html);
                    } else {
                        html.print("");
                    }
                });
            }

            StringField col2 = new StringField(grid, "品名规格", "Code_", 12);
            col2.setShortName("");
            col2.createText((record, html) -> {
                UrlRecord url = new UrlRecord();
                String readmeUrl = record.getString("ReadmeUrl_");
                // A non-empty ReadmeUrl_ adds an image link before the product name.
                if (!"".equals(readmeUrl)) {
                    ExternalUrl url2 = new ExternalUrl(readmeUrl);
                    html.println("<a href=\"%s\"><img src='%s'></a>", url2.getUrl(),
                            ImageConfig.TAOBAO());
                }

                url.setSite("TFrmTranSP.productDetail");
                url.putParam("partCode", record.getString("Code_"));
                url.setTarget("_blank");

                // 品名
                String desc = record.getString("Desc_");
                String spec = record.getString("Spec_");
                if (!"".equals(spec)) {
                    spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                }
                boolean lowerShelf = record.getBoolean("LowerShelf_");
                if (lowerShelf) {
                    desc = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em; "
                            + "margin-right: 0.25em;'>下架</span>" + desc;
                }
                // 促销或是有套餐
                if (record.getInt("sales_") > 0 || !"".equals(record.getString("SPNo_"))) {
                    desc = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em; "
                            + "margin-right: 0.25em;'>促</span>" + desc;
                }
                // 关联选项、子项、型号
                if (record.getInt("Classify_") > 0) {
                    url.putParam("action", "");
                    StringBuilder classify = new StringBuilder();
                    classify.append("<span style='border: 1px solid red; color: red; ");
                    classify.append("padding: 0px 0.125em; margin-right: 0.25em;' ");
                    classify.append("onclick='return false;'>");
                    if (record.getInt("Classify_") == 1) {
                        classify.append("型号");
                    } else if (record.getInt("Classify_") == 2) {
                        classify.append("子项");
                    }
                    classify.append("</span>");
                    desc = classify.toString() + desc;
                }

                if (record.getInt("BomLevel_") > 0) {
                    desc = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em; "
                            + "margin-right: 0.25em;'>制</span>" + desc;
                }
                url.setName(desc);

                // spec was already wrapped in grey font above, and an empty spec prints nothing
                // after the link.
                html.println("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(),
                        url.getName(), spec);
            });

            StringField col7 = new StringField(grid, "单位", "Unit_", 3);

            AbstractField col3;
            // The stock column's heading depends on AvailableStockOption; its values come from
            // Stock_ either way.
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            if (avaiStockOption) {
                col3 = new DoubleField(grid, "可用库存", "Stock_", 3);
            } else {
                col3 = new DoubleField(grid, "库存量", "Stock_", 3);
            }
            AbstractField col4 = new StringField(grid, "包装", "Unit1_", 3);
            AbstractField col5 = new DoubleField(grid, "包装量", "Rate1_", 3);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col2);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3, col7).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Adds picked products as free lines to the note held in the modify buffer. Each item is
     * looked up and merged into the downloaded note in memory. Only after every item succeeds is
     * the whole note sent to modify, so a failed lookup saves no part of the batch. Errors go to
     * sh as messages. On success sh receives the result, a message and the new line count, and
     * ShoppingImpl is refreshed.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "FrmTranNoticeOC.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    sh.addMessage("单号为空，请返回订单列表重新操作");
                    return;
                }

                ServiceSign svr1 = TradeServices.SvrTranNoticeOC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }
                DataSet dataOC = svr1.dataOut();

                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();

                    ServiceSign svr2 = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                            DataRow.of("PartCode_", partCode));
                    if (svr2.isFail()) {
                        sh.addMessage(svr2.message());
                        return;
                    }
                    DataSet data = svr2.dataOut();

                    double num = item.getNum();
                    // Matching uses PartCode_ plus an IsFree_ equal to item.isSpare(). A matching
                    // line gets its quantity increased, e.g. 2 stored plus 3 picked gives Num_ 5;
                    // otherwise a new line is appended.
                    if (dataOC.locate("PartCode_;IsFree_", partCode, item.isSpare())) {
                        dataOC.setValue("Num_", dataOC.getDouble("Num_") + num);
                    } else {
                        dataOC.append();
                        dataOC.setValue("CorpNo_", this.getCorpNo());
                        dataOC.setValue("TBNo_", tbNo);
                        // It_ takes the new record's position in the data set after append.
                        dataOC.setValue("It_", dataOC.recNo());
                        dataOC.setValue("PartCode_", partCode);
                        // Name, spec, unit and CWCode_ are copied from the product lookup's
                        // result.
                        dataOC.setValue("Desc_", data.getString("Desc_"));
                        dataOC.setValue("Spec_", data.getString("Spec_"));
                        dataOC.setValue("Unit_", data.getString("Unit_"));
                        dataOC.setValue("CWCode_", data.getString("CWCode_"));
                        dataOC.setValue("Num_", num);
                    }

                    // These run for merged and new lines alike. SpareNum_ mirrors the resulting
                    // Num_, and the line is set free with zero original amount even when it
                    // matched a line that was not free.
                    dataOC.setValue("SpareNum_", dataOC.getDouble("Num_"));
                    dataOC.setValue("Final_", false);
                    dataOC.setValue("IsFree_", true);
                    dataOC.setValue("OriAmount_", 0); // 赠品单价为0
                }

                ServiceSign svr4 = TradeServices.SvrTranNoticeOC.modify.callLocal(this, dataOC);
                if (svr4.isFail()) {
                    sh.addMessage(svr4.message());
                    return;
                }

                sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                sh.setResult(true);
                sh.setNum(dataOC.size());

                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.ON, tbNo, dataOC.size());
                return;
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * 删除单身某明细
     *
     * @return IPage
     * @throws DataValidateException
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);

        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranNoticeOC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = this.getRequest().getParameter("it");

            DataValidateException.stopRun("缓存出错，单号为空", "".equals(tbNo));

            ServiceSign svr = TradeServices.SvrTranNoticeOC.deleteBody
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setResult(true);
                rm.setMessage("删除成功！");
            }
        }
        // The reply is written after the try block, so the buffer is closed first.
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * 修改物流
     *
     * @return IPage
     */
    public IPage logistics() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", "网单");
        header.addLeftMenu("FrmTranNoticeOC", "网单通知单");
        header.setPageTitle("修改物流");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请正确的填写零售单的物流信息");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranNoticeOC")) {
            String str = jspPage.getValue(buff, "strTBNos");
            if ("".equals(str)) {
                buff.setValue("msg", "缓存出错，找不到要修改的通知单");
                return new RedirectPage(this, "FrmTranNoticeOC");
            }

            UIFormVertical form = jspPage.createForm();
            form.setId("form3");
            form.setAction("FrmTranNoticeOC.logistics");
            new StringField(form, "物流公司", "logistics").setPlaceholder("物流公司不允许为空")
                    .setDialog("showLogisticsDialog").setAutofocus(true);
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','logistics','FrmTranNoticeOC.logistics')",
                    form.getId()));

            String submit = this.getRequest().getParameter("opera");
            if (submit == null) {
                return jspPage;
            }

            String logistics = this.getRequest().getParameter("logistics");
            if (logistics == null || "".equals(logistics)) {
                buff.setValue("msg", "物流公司不允许为空！");
                return new RedirectPage(this, "FrmTranNoticeOC");
            }

            // Each note gets its own service call, so one failure does not stop the rest. For
            // "A,B,C" with B failing, the message reports 2 successes and 1 failure naming B.
            String[] tbNos = str.split(",");
            List<String> listSuccess = new ArrayList<>();
            List<String> listFail = new ArrayList<>();
            for (String tbNo : tbNos) {
                ServiceSign svr = TradeServices.SvrTranNoticeOC.modifyLogistics.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "Logistics_", logistics));
                if (svr.isFail()) {
                    listFail.add(tbNo);
                } else {
                    // 当报错后又多次成功，只记录一次报错的单号
                    if (!listFail.contains(tbNo)) {
                        listSuccess.add(tbNo);
                    }
                }
            }

            String msg = String.format("修改物流公司：成功%s单，失败%s单，", listSuccess.size(), listFail.size());
            if (listFail.size() > 0) {
                msg = String.format("%s失败的为：%s", msg, String.join(",", listFail));
            }
            buff.setValue("msg", msg);
            return new RedirectPage(this, "FrmTranNoticeOC");
        }
    }

    /**
     * 获取快递单号
     *
     * @return IPage
     * @throws ServiceException
     */
    public IPage getWaybill() throws ServiceException {
        JsonPage jsonPage = new JsonPage(this);
        String str = this.getRequest().getParameter("str");
        // An empty str returns a failure result at once; otherwise it is split on commas.
        if ("".equals(str)) {
            return jsonPage.setResultMessage(false, "单据不允许为空！");
        }

        String[] tbNos = str.split(",");
        List<Object> tranBEs = new ArrayList<>();
        List<String> success = new ArrayList<>();
        Map<String, String> fail = new HashMap<>();
        for (String tbNo : tbNos) {
            // 获取要打印的模板数据
            LocalService svr = new LocalService(this, TradeServices.SvrTranNoticeOC.getTranTemplate.id());
            if (!svr.exec("TBNo_", tbNo)) {
                fail.put(tbNo, svr.message());
                continue;
            }
            DataSet dataSet = svr.dataOut();

            // eof on the returned set means the note has no body records.
            if (dataSet.eof()) {
                fail.put(tbNo, "单身没有商品数据");
                continue;
            }

            DataRow record = dataSet.head();
            // 管理编号不允许为空
            String manageNo = record.getString("ManageNo_");
            if (Utils.isEmpty(manageNo)) {
                fail.put(tbNo, "管理编号不允许为空");
                continue;
            }

            // Notes that already have a waybill number or a template are refused, so this path
            // never requests a second waybill for one note.
            String fastMail = record.getString("FastMail_");
            if (!"".equals(fastMail)) {
                fail.put(tbNo, "物流单号已存在");
                continue;
            }

            String template = record.getString("Template_");
            if (!"".equals(template)) {
                fail.put(tbNo, "电子面单已存在");
                continue;
            }

            // 根据物流公司获取相对应的接口
            String logistics = record.getString("Logistics_");
            String logisticsCode = record.getString("LogisticsCode_");
            String shopCode = record.getString("ShopCode_");

            // The factory chooses the implementation from logistics code and shop code, and send
            // receives the whole template data set.
            ILogisticsRequest express = Application.getBean(LogisticsFactoryImpl.class)
                    .get(this, logisticsCode, shopCode);

            if (!express.send(svr.dataOut())) {
                fail.put(tbNo, express.getMessage());
                continue;
            }
            fastMail = express.getFastMail();
            // send can succeed yet leave the number or template null. Each case is its own
            // failure, and nothing is written for that note.
            if (fastMail == null) {
                fail.put(tbNo, "获取物流单号失败");
                continue;
            }

            template = express.getTemplate();
            if (template == null) {
                fail.put(tbNo, "获取打印数据失败");
                continue;
            }
            String buildText = express.getBuildText();

            // 将物流单号及物流模板ID写入到通知单上
            LocalService svr1 = new LocalService(this, TradeServices.SvrTranNoticeOC.modifyFastMail.id());
            DataRow headIn = svr1.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("FastMail_", fastMail);
            headIn.setValue("Logistics_", logistics);
            headIn.setValue("Template_", template);
            headIn.setValue("BuildText_", buildText);
            if (!svr1.exec()) {
                fail.put(tbNo, svr1.message());
            } else {
                success.add(tbNo);
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append(String.format("成功获取快递单号 %d 单", success.size()));
        builder.append("<br/>");

        if (fail.size() > 0) {
            builder.append(String.format("快递单号获取失败 %d 单", fail.size()));
            builder.append("<br/>");
            // fail is a HashMap, so reasons are not listed in input order, and a number given
            // twice keeps only its last reason.
            for (String key : fail.keySet()) {
                builder.append(String.format("订单 %s，原因 %s", key, fail.get(key)));
                builder.append("<br/>");
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBEs);
        result.put("message", builder.toString());
        jsonPage.setData(result);
        return jsonPage;
    }

    // 云打印获取打印数据
    public IPage cloudPrint() throws ServiceExecuteException {
        JsonPage jsonPage = new JsonPage(this);
        String str = this.getRequest().getParameter("str");
        if ("".equals(str)) {
            return jsonPage.setResultMessage(false, "单据不允许为空！");
        }

        String[] tbNos = str.split(",");
        Map<String, String> fail = new HashMap<>();
        List<LogisticsBrowserPrint> prints = new ArrayList<>();
        List<Object> tranBEs = new ArrayList<>();

        int success = 0;
        for (String tbNo : tbNos) {
            // 获取要打印的模板数据
            LocalService svr = new LocalService(this, TradeServices.SvrTranNoticeOC.getTranTemplate.id());
            if (!svr.exec("TBNo_", tbNo)) {
                fail.put(tbNo, svr.message());
                continue;
            }
            DataSet dataSet = svr.dataOut();
            DataRow record = dataSet.head();
            Map<String, Object> tranBE = new HashMap<>();

            // PrintName_ is the printer name passed into the print content.
            String cloudPrinter = record.getString("PrintName_");

            String fastMail = record.getString("FastMail_");
            if ("".equals(fastMail)) {
                fail.put(tbNo, "物流单号不允许为空");
                continue;
            }

            String standard = record.getString("Template_");
            if ("".equals(standard)) {
                fail.put(tbNo, "打印数据不允许为空");
                continue;
            }

            String logisticsCode = record.getString("LogisticsCode_");
            // 顺丰面单必须要单独打印
            if ("SF".equals(logisticsCode)) {
                fail.put(tbNo, "顺丰面单请单独打印");
                continue;
            }

            // 组装菜鸟打印内容
            String custom = "";
            String content = CainiaoLogisticsPrint.buildText(tbNo, cloudPrinter, fastMail, standard, custom);

            prints.add(new LogisticsBrowserPrint(tbNo, logisticsCode, content));
            tranBE.put("tbNo", record.getString("TBNo_"));
            tranBE.put("printTemplate", standard);
            tranBE.put("remark", record.getString("Remark_"));
            tranBEs.add(tranBE);

            // 将通知单推送到物流中心
            TranBELogistics logisticsOnline = new TranBELogistics(this);
            // A failed push records a reason for this note, while its print entry stays in the
            // reply and success is still incremented.
            if (!logisticsOnline.push(tbNo)) {
                fail.put(tbNo, logisticsOnline.getMessage());
            }
            success++;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(String.format("打印成功 %d 单", success));
        builder.append("<br/>");

        if (fail.size() > 0) {
            builder.append(String.format("打印失败 %d 单", fail.size()));
            builder.append("<br/>");
            for (String key : fail.keySet()) {
                builder.append(String.format("订单 %s，原因 %s", key, fail.get(key)));
                builder.append("<br/>");
            }
        }

        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBEs);
        result.put("prints", prints);
        result.put("message", builder.toString());
        jsonPage.setData(result);
        return jsonPage;
    }

    /**
     * Marks the notes listed in eSuccess as printed electronically. It sends one row per distinct
     * number to updatePrint, each with IsElectronic_ 1.
     */
    public IPage updatePrint() {
        JsonPage jsonPage = new JsonPage(this);
        String eSuccess = this.getRequest().getParameter("eSuccess");
        if ("".equals(eSuccess)) {
            return jsonPage.setResultMessage(false, "单据为空！");
        }

        // 将打印成功的单号标记为电子面单
        LocalService svr = new LocalService(this, TradeServices.SvrTranNoticeOC.updatePrint.id());
        DataSet dataIn = svr.dataIn();
        for (String tbNo : eSuccess.split(",")) {
            // Empty entries and repeats are skipped, so "A,,A,B" yields rows A and B.
            if (!"".equals(tbNo) && !dataIn.locate("TBNo_", tbNo)) {
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
                dataIn.setValue("IsElectronic_", 1);
            }
        }
        if (!svr.exec()) {
            return jsonPage.setResultMessage(false, svr.message());
        }
        return jsonPage.setResultMessage(true, "操作成功！");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes the five HTML-special characters, so <b> becomes &lt;b&gt;; null becomes an empty
     * string. It is the outer layer when text goes into attributes or element content.
     */
    private static String htmlEncode(String text) {
        if (text == null)
            return "";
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

    /**
     * Makes text fit inside a single- or double-quoted JavaScript string literal. Backslash is
     * doubled; quotes, &, <, > and % become \x escapes; and line breaks, including the two Unicode
     * line separators, become escape sequences. So it's becomes it\x27s. Each character is handled
     * once, so added backslashes are never escaped again, and null yields an empty string.
     */
    private static String jsEncode(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '\\' -> sb.append("\\\\");
            case '\'' -> sb.append("\\x27");
            case '"' -> sb.append("\\x22");
            case '<' -> sb.append("\\x3c");
            case '>' -> sb.append("\\x3e");
            case '&' -> sb.append("\\x26");
            case '%' -> sb.append("\\x25");
            case '\n' -> sb.append("\\n");
            case '\r' -> sb.append("\\r");
            case '\u2028' -> sb.append("\\u2028");
            case '\u2029' -> sb.append("\\u2029");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
