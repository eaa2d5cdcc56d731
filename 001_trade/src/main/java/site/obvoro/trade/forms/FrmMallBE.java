/*
 * Runs a handheld retail-order (BE) workflow: the desktop entry shows only a notice, and the phone
 * entry lists orders, creates an order for the default VIP card, opens the modify page, saves
 * logistics data, deletes lines and scans barcodes into the open order. Pages share state through
 * per-user MemoryBuffer entries keyed by "FrmMallBE" (list search values and a one-shot message)
 * and "FrmMallBE.modify" (tbNo, cusCode, msg and source), and through the ShoppingImpl record for
 * TBType.MLBE, which names the order that scans go into. A scan flows scan → appendByBarcode or
 * appendByPartCode → barcodeAppendBody, which calls TWebShopping.addDetail in-process, or scan →
 * importTranSP → copySPtoBE for a promotion package. The ShoppingForm callback appendBody receives
 * ShopRecord items, merges them into the order through addPart and saves them with
 * TFrmTranBERecord.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.FormQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUl;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableStockLessControl;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.services.GetVipProductPrice;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.PartStockEntityCache;
import site.obvoro.common.trade.ScanBarcode;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.trade.purchase.ShoppingRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Registers the form under module TRetail behind the sell.stock.out.retail permission; Spring's
 * prototype scope gives each lookup a fresh instance, so request-bound state is not shared between
 * users.
 */
@Webform(module = "TRetail", name = "零售单(电商专用)", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmMallBE extends CustomForm implements ShoppingForm {

    /**
     * Desktop entry point: it builds no data view and only shows that the form is meant for
     * handheld devices, both in the sheet help and as the page message; the working list is built
     * by execute_phone.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("零售单(电商专用)");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("零售单（电商专用）专门为手持设备定制，不支持在电脑上使用");
        jspPage.setMessage("零售单（电商专用）专门为手持设备定制，不支持在电脑上使用");
        return jspPage;
    }

    /**
     * Phone list page: it reads search criteria, calls the BE search service and renders matching
     * orders as links to the modify page, then shows any one-shot message that append left in the
     * buffer.
     */
    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("零售单(电商)");
        UIFooter footer = jspPage.getFooter();
        // The footer button posts to FrmMallBE.append, which creates a new order and redirects to
        // its modify page.
        footer.addButton("增加", "FrmMallBE.append");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp opera = new UISheetHelp(toolbar);
        opera.addLine("专用于手持设备扫码作业");
        // This buffer, keyed by user code and "FrmMallBE", backs the search form and carries the
        // "msg" entry that append writes when it fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmMallBE"})) {
            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Defaults both ends of the date range to today, so a first visit lists only today's
            // orders; Status_ starts at "-2", the value the StatusField below is bound to.
            dataIn.setValue("TBDate_From", new FastDate())
                    .setValue("TBDate_To", new FastDate())
                    .setValue("Status_", "-2");
            search.action("FrmMallBE").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the logistics-number field starts hidden and the plain template is used;
            // any other client gets optional display and the "_pc" template, e.g.
            // "FrmMallBE_execute_search_pc".
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getString("物流单号", "FastMail_")).display(display);
            search.addBlock(StatusField.get("Status_"));
            search.loadConfig(this);
            // Merges the request values into the search row, so the service call below sees the
            // defaults overridden by whatever the user submitted.
            search.readAll(this.getRequest(), "submit");

            // The whole search row goes to the service as the filter; on failure the page returns
            // with the service message and no grid at all.
            ServiceSign svr = TradeServices.TAppTranBE.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                // Phones get the newest order numbers first by sorting TBNo_ in descending order
                // on the returned data set.
                dataOut.setSort(new String[]{"TBNo_ DESC"});
            }

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);

            // The order-number column links each row to FrmMallBE.modify with its TBNo_ passed as
            // the tbNo parameter.
            var col1 = new TBNoField(grid, "", "TBNo_", "Status_");
            col1.createUrl((record, url) -> {
                url.setSite("FrmMallBE.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            var col2 = new DateField(grid, "单据日期", "TBDate_");
            var col3 = new StringField(grid, "物流公司", "Logistics_", 5);
            var col4 = new StringField(grid, "快递单号", "FastMail_", 5);
            // The stacked grid lines and the empty-data notice are added only for phone clients;
            // other clients get the columns as declared.
            if (this.getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }

            // Reads the message and then blanks it, so a failure reported by append is shown once
            // and does not reappear on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        // Marks the modify-page buffer with source "TranBE"; the same "FrmMallBE.modify" buffer is
        // later read by saveData, deleteBody and scan.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmMallBE.modify"})) {
            buff.setValue("source", "TranBE"); // 标注已从 TranBE 打开的指示
        }
        return jspPage;
    }

    /**
     * Creates an empty order header for the current default VIP card and redirects to its modify
     * page; when a service fails, the message is parked in the list buffer and the user is sent
     * back to the list, where execute_phone shows it.
     */
    @Override
    public IPage append() throws CusNotFindException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmMallBE"})) {
            ServiceSign svrCard = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
            if (svrCard.isFail()) {
                buff.setValue("msg", svrCard.message());
                return new RedirectPage(this, "FrmMallBE");
            }
            // The card service's head row provides both the card number stored on the order and
            // the customer the order is billed to.
            DataRow record = svrCard.dataOut().head();
            String cardNo = record.getString("CardNo_");
            String cusCode = record.getString("CusCode_");

            // 仓别取“前台参数”中的默认仓别，若没有则取“进销存参数”中的默认仓别
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            // A local value made only of spaces also counts as missing, because it is trimmed
            // before the emptiness test.
            String whCode = localWHCode.trim().isEmpty() ? DefaultCWCode.getString(this)
                    : localWHCode;

            DataRow headIn = new DataRow();
            headIn.setValue("ID_", Utils.newGuid());
            headIn.setValue("TB_", TBType.BE.name());
            headIn.setValue("CusCode_", cusCode);
            // The receiving customer is set to the same code as the billed customer.
            headIn.setValue("RecCode_", cusCode);
            // With the option on, the sales code comes from the customer's cached record, and an
            // unknown customer throws CusNotFindException out of append; with it off, the
            // logged-in user is recorded as the salesperson.
            if (SalesValueByCusInfo.isOn(this)) {
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                String salesCode = cusList.get(cusCode).orElseThrow(
                        () -> new CusNotFindException(cusCode)).getSalesCode_();
                headIn.setValue("SalesCode_", salesCode);
            } else {
                headIn.setValue("SalesCode_", this.getUserCode());
            }
            headIn.setValue("WHCode_", whCode);
            // The new order starts with zero amounts, tax and cash, exchange rate 1, status 0,
            // today's date and Final_ false; lines are added later by scanning.
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("PayType_", 1);
            headIn.setValue("OrdType_", 0);
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("Tax_", 0);
            headIn.setValue("ExRate_", 1);
            headIn.setValue("CashAmount_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("CorpNo_", this.getCorpNo());
            headIn.setValue("Final_", false);
            headIn.setValue("CardNo_", cardNo);

            // The append service assigns the order number, read from its output head and used to
            // build the redirect to the modify page.
            ServiceSign svrTran = TradeServices.TAppTranBE.append.callLocal(this, headIn);
            if (svrTran.isFail()) {
                buff.setValue("msg", svrTran.message());
                return new RedirectPage(this, "FrmMallBE");
            }
            String tbNo = svrTran.dataOut().head().getString("TBNo_");

            // Builds the modify-page URL with the new number as the tbNo parameter.
            UrlRecord url = new UrlRecord();
            url.setSite("FrmMallBE.modify");
            url.putParam("tbNo", tbNo);
            return new RedirectPage(this, url.getUrl());
        }
    }

    //保存物流信息
    public IPage saveData() throws IOException {
        // Answers an asynchronous post: the outcome is printed to the response writer as a
        // ResultMessage, and null is returned so no page is rendered.
        ResultMessage result = new ResultMessage();
        // The "data" parameter holds a JSON data set whose head row carries Logistics_ and
        // FastMail_.
        String dataJson = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(dataJson);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmMallBE.modify"})) {
            // The order number comes from the modify-page buffer, not from the request, so it must
            // already be stored there; a blank value is answered with an error message.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                result.setMessage("单号不能为空");
                this.getResponse().getWriter().print(result);
                return null;
            }
            DataRow record = dataSet.head();
            String logistics = record.getString("Logistics_");
            String fastMail = record.getString("FastMail_");
            // Only the tracking number is mandatory; a blank logistics company is passed through
            // to the service.
            if ("".equals(fastMail)) {
                result.setMessage("物流单号不允许为空");
                this.getResponse().getWriter().print(result);
                return null;
            }
            ServiceSign svr = TradeServices.SvrMallBE.setLogistics.callLocal(this,
                    DataRow.of("TBNo_", tbNo,
                            "Logistics_", logistics,
                            "FastMail_", fastMail));
            if (svr.isFail()) {
                result.setMessage(svr.message());
            } else {
                // On success the client is told to continue at the scan page.
                result.setUrl("FrmMallBE.scan");
                result.setResult(true);
                result.setMessage("物流信息保存成功");
            }
            this.getResponse().getWriter().print(result);
        }
        return null;
    }


    @Override
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMallBE", "零售单(电商专用)");
        header.setPageTitle("修改零售单");

        UIComponent document = jspPage.getContent();
        var build = new FrmMallBE_modify_document(this, jspPage, document);
        build.setServiceDownload("TAppTranBE.download");
        build.setServiceModify("TAppTranBE.modify");
        build.setServiceUpdateStatus("TAppTranBE.update_status");
        return build.execute();
    }

    /**
     * Deletes the order lines selected on the modify page and prints the result as a ResultMessage
     * instead of rendering a page.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmMallBE.modify"});
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            // The order to edit is the tbNo held in the modify-page buffer; the TFrmTranBERecord
            // opened with it also performs the save below.
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsBE = obj.open(tbNo);
            // 开始删除明细
            String[] its = this.getRequest().getParameterValues("it");
            // getParameterValues returns null when no line was ticked, in which case nothing is
            // deleted but the order is still saved.
            if (its != null) {
                for (String it : its) {
                    // Each value is matched against It_, the line sequence number; values that
                    // match no line are skipped.
                    if (dsBE.locate("It_", it)) {
                        dsBE.delete();
                    }
                }
            }
            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage("删除成功");
            }
            // The result flag is set on both branches, so the client tells success from failure
            // only by the message text.
            rm.setResult(true);
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }


    /**
     * Scan page: it processes the current request (barcode, part code or promotion package), then
     * renders the scan form, either the detail form of one resolved product or a grid of
     * candidates, and a warning signal when needed.
     */
    public IPage scan() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode((html) -> {
            html.println("hidePhoneToolBar();");
            html.println("asyncSacn('.search');");
        });
        jspPage.addCssFile("css/TWebScanBarcode.css");
        jspPage.addScriptFile("js/TWebScanBarcode.js");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMallBE", "零售单(电商专用)");
        header.addLeftMenu("FrmMallBE.modify", "修改零售单");
        header.setPageTitle("零售扫描");
        this.setName("零售扫描");

        ScanBarcode scanBarcode = new ScanBarcode();
        scanBarcode.setBarcode(this.getRequest().getParameter("barcode"));
        scanBarcode.setPartCode(this.getRequest().getParameter("partCode"));
        // Quantity defaults to 1 when the num parameter is missing or not numeric.
        scanBarcode.setNum(Utils.strToDoubleDef(this.getRequest().getParameter("num"), 1));
        // Boolean.parseBoolean yields false for a missing parameter, so the gift switch is off
        // unless the form sent "true".
        boolean spareStatu = Boolean.parseBoolean(this.getRequest().getParameter("spareStatus"));

        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        // An MLBE shopping record means an order is open for scanning; its type code (tb) is later
        // used by the change link and the add-to-order action.
        ShoppingRecord shopRecord = shop.read(TBType.MLBE);
        String tb = shopRecord != null ? shopRecord.getTb() : null;
        boolean existbe = shopRecord != null;
        if (existbe) {
            // With an order open, the buffered customer code is attached to stock lookups, and a
            // pending one-shot message is shown and then cleared.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "FrmMallBE.modify"})) {
                scanBarcode.setCusCode(jspPage.getValue(buff, "cusCode"));
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }

        String submit = this.getRequest().getParameter("submit");
        // A part code, sent when a candidate is chosen or the detail form is saved, takes
        // priority; otherwise a barcode is handled only when the form was submitted, and an empty
        // barcode raises the warning.
        if (scanBarcode.getPartCode() != null && !"".equals(scanBarcode.getPartCode())) {
            appendByPartCode(jspPage, scanBarcode);
        } else {
            if (submit != null) {
                if (scanBarcode.getBarcode() != null && !"".equals(scanBarcode.getBarcode())) {
                    // A barcode starting with the SP type name is taken as a promotion package
                    // number and imported into the buffered order instead of being looked up as a
                    // product barcode.
                    if (scanBarcode.getBarcode().startsWith(TBType.SP.name())) {
                        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                                new String[]{getUserCode(), "FrmMallBE.modify"})) {
                            String beNo = jspPage.getValue(buff, "tbNo");
                            this.importTranSP(jspPage, beNo, scanBarcode);
                        }
                    } else {
                        appendByBarcode(jspPage, scanBarcode);
                    }
                } else {
                    scanBarcode.setWarn(true);
                    jspPage.setMessage("条码不允许为空");
                }
            }
        }

        // The scan form lives in the document header and submits barcode and spareStatus back to
        // this page.
        UIForm search = new UIForm(jspPage.getDocument().getHeader());
        search.setCssClass("search");
        UIUl searchList = new UIUl(search);
        StringField barcode = new StringField(null, "条码", "barcode");
        searchList.addComponent(barcode);
        UIDiv free = new UIDiv(null);
        free.setCssClass("free2");
        new UILabel(free).setFor("spare").setText("赠品：");
        UISpan switch1 = new UISpan(free);
        switch1.setCssClass("switch");
        UIInput spare = new UIInput(switch1);
        // The gift checkbox is re-checked from the submitted value, so the switch keeps its state
        // across scans.
        spare.setName("spareStatus").setValue("true").setChecked(spareStatu);
        spare.setInputType("checkbox");
        spare.setId("spare");
        new UILabel(switch1).setFor("spare").setText("<span></span>");
        searchList.addComponent(free);

        searchList.addComponent(new UISpan(null).setText("若需要添加赠品，请先开启赠品开关，再执行扫描").setCssClass("notice"));
        new UIButton(search).setType("submit").setName("submit").setText("确定").setCssClass("submit");

        // Exactly one product was resolved (item set, no candidate list), so the quantity form and
        // product card are shown.
        if (scanBarcode.getItems() == null && scanBarcode.getItem() != null) {
            UIDiv footerForm = new UIDiv(jspPage.getContent());
            footerForm.setCssClass("footer-form");
            UIForm form = new UIForm(footerForm);
            form.setId("form2");
            // The form posts back to scan with the part code, so the next request takes the
            // appendByPartCode path rather than a new barcode lookup.
            form.setAction("FrmMallBE.scan");
            form.addHidden("partCode", scanBarcode.getPartCode());
            form.addHidden("barcode", scanBarcode.getBarcode());
            form.addHidden("spareStatus", Boolean.toString(spareStatu));
            //modifyNum表示数量框输入的是追加还是直接修改
            form.addHidden("modifyNum", "true");
            UIDiv remarkDiv = new UIDiv(form);
            new UISpan(remarkDiv).setText("备注：");
            new UIInput(remarkDiv).setName("remark");
            new UISpan(form).setText("数量：");
            new UISpan(form).setText("<a id='reduce' style='width: 3em'>-</a>").setCssClass("reducelabel");
            UIInput numInput = new UIInput(form);
            numInput.setValue(String.valueOf(scanBarcode.getNum())).setName("num").setId("num").setCssProperty("required", "required");
            new UISpan(form).setText("<a id='add' style='width: 3em'>+</a>").setCssClass("reducelabel");
            new UIButton(form).setText("保存");
            // The change link is offered only when the open shopping record is of type MLBE.
            if (TBType.MLBE.name().equals(tb)) {
                new UIUrl(form).setSite(String.format("TWebShopping.updateDetail?code=%s", tb)).setText("变更").setCssProperty("style", "float: left;");
            }

            UIGroupBox component = new UIGroupBox(jspPage.getContent());
            component.setId("component1");
            UIDiv cardInfo = new UIDiv(component);
            cardInfo.setCssClass("cardInfo");
            new UILabel(cardInfo).setText("商品信息");
            PartStockEntityCache.PartStockRecord partInfo = scanBarcode.getItem();
            new UIDiv(cardInfo).setText(String.format("品名规格：%s", partInfo.getDescSpec())).setCssProperty("role", "line");
            new UIDiv(cardInfo).setText(String.format("价格：%s", partInfo.getListUP())).setCssProperty("role", "line");
            new UIDiv(cardInfo).setText(String.format("单位：%s", partInfo.getUnit())).setCssProperty("role", "line");
            new UIDiv(cardInfo).setText(String.format("库存：%s", partInfo.getStock())).setCssProperty("role", "line");

            UIDiv cardInfo2 = new UIDiv(component);
            cardInfo2.setCssClass("cardInfo");
            // Lists stock per warehouse for the part; the row whose Default_ is "true" is labelled
            // as the main warehouse.
            for (DataRow record : scanBarcode.getCWCode_list().records()) {
                if ("true".equals(record.getString("Default_"))) {
                    new UIDiv(cardInfo2).setText(String.format("%s(主仓)：%s", record.getString("CWCode_"), record.getString("Stock_")));
                } else {
                    new UIDiv(cardInfo2).setText(String.format("%s：%s", record.getString("CWCode_"), record.getString("Stock_")));
                }
            }
        }

        // Several candidates (or none) came back for the barcode with an order open: a grid lets
        // the user pick, and its selection controls appear only when an order is open.
        if (scanBarcode.getItems() != null && scanBarcode.getItem() == null) {
            var grid = new DataGrid(jspPage.getContent());
            var gridDs = scanBarcode.dataSet();
            if (existbe) {
                StringField col1 = new StringField(grid, "选择", "chkPartCode", 2);
                col1.setShortName("");
                col1.setAlign("center");
                col1.createText(((record, html) -> {
                    html.println("<input type='checkbox' name='chkPartCode' value='%s'/>", record.getString("Code_"));
                }));
            }
            new ItField(grid);
            var col3 = new StringField(grid, "品名规格", "Code_", 4);
            col3.setAlign("center");
            col3.createText(((record, html) -> {
                String descSpec = "";
                String spec = record.getString("Spec_");
                String desc = record.getString("Desc_");
                if (spec.trim().isEmpty()) {
                    descSpec = desc;
                } else {
                    descSpec = desc + "，" + spec;
                }
                html.println("<a href='PartInfo?code=%s'>%s</a>", record.getString("Code_"), descSpec);
            }));
            var col4 = new StringField(grid, "价格", "Code_", 2);
            col4.setAlign("right");
            col4.createText((record, html) -> {
                html.println("<fmt:formatNumber pattern='#,##0.##'>%s</fmt:formatNumber>", record.getDouble("ListUP_"));
            });
            var col5 = new StringField(grid, "商品单位", "Unit_", 2);
            col5.setAlign("center");
            var col6 = new DoubleField(grid, "账面库存", "Stock_", 2);
            col6.createText((record, html) -> {
                html.println("<fmt:formatNumber pattern='#,##0.##'>%s</fmt:formatNumber>", record.getDouble("Stock_"));
            });
            if (existbe) {
                var col7 = new StringField(grid, "操作", "Code_", 2);
                col7.setAlign("center");
                col7.createText((record, html) -> {
                    html.println("<a href='javascript:selectPart(\"%s\")'>选择</a>", record.getString("Code_"));
                });
            }
            var col8 = new StringField(grid, "价格", "Code_", 2);
            col8.setShortName("");
            col8.createText((record, html) -> {
                html.println("价格：<span class='formatNum'>%s</span>/%s", record.getDouble("ListUP_"), record.getString("Unit_"));
            });
            // The following lines define the stacked phone layout, with checkbox and description
            // on the first line and price, stock and the select link on the second.
            col3.setShortName("");
            if (existbe) {
                StringField col1 = new StringField(grid, "选择", "chkPartCode", 2);
                col1.setShortName("");
                col1.setAlign("center");
                col1.createText(((record, html) -> {
                    html.println("<input type='checkbox' name='chkPartCode' value='%s'/>", record.getString("Code_"));
                }));
                var col7 = new StringField(grid, "操作", "Code_", 2);
                col7.setShortName("");
                col7.createText((record, html) -> {
                    html.println("<a href='javascript:selectMallBE(\"%s\")'>选择</a>", record.getString("Code_"));
                });
                col7.setAlign("right");
                grid.addLine().addItem(col1, col3);
                grid.addLine().addItem(col8, col6, col7).setTable(true);
            } else {
                grid.addLine().addItem(col3);
                grid.addLine().addItem(col8, col6);
            }
            // The grid rows come from the data set appendByBarcode stored on scanBarcode.
            grid.setDataSet(gridDs);
            if (existbe) {
                UIDiv operaBottom = new UIDiv(jspPage.getContent());
                operaBottom.setCssClass("opera-bottom");
                UIInput selectAll = new UIInput(operaBottom);
                selectAll.setValue("").setId("selectAll").setCssProperty("onclick", "selectItems(\"chkPartCode\")");
                selectAll.setInputType("checkbox");
                new UILabel(operaBottom).setFor("selectAll").setText("全选");

                // Adds the ticked parts to the open order; the order's type code is passed to the
                // script.
                new UIUrl(operaBottom).setSite(String.format("javascript:addShopping('%s')", tb)).setText("加入单据明细");
            }

        }

        // The warning signal depends on the device: android calls showWarning from script; phone,
        // iphone and weixin get a hidden autoplaying warning sound; other devices get no signal.
        String device = this.getClient().getDevice();
        if (scanBarcode.getWarn()) {
            //安卓手机直接播放
            if ("android".equals(device)) {
                jspPage.addScriptCode((html) -> {
                    html.println("showWarning(Application.message);");
                });
            }
            if ("phone".equals(device) || "iphone".equals(device) || "weixin".equals(device)) {
                new UIDiv(jspPage.getContent()).setText("<audio controls='controls' autoplay='autoplay' hidden='true'><source src='music/warn.mp3' type='audio/mpeg'></audio>");
            }
        }

        return jspPage;
    }

    /**
     * Looks up stock by barcode and decides what the page shows: with an order open, exactly one
     * match is added straight away, while any other count becomes a candidate list; with no order
     * open, the matches are only attached to the page.
     */
    private void appendByBarcode(UICustomPage jspPage, ScanBarcode scanBarcode) throws Exception {
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        ShoppingRecord record = shop.read(TBType.MLBE);
        // 检查: 条码是否存在
        DataRow headIn = DataRow.of("Barcode_", scanBarcode.getBarcode());
        if (scanBarcode.getCusCode() != null && !"".equals(scanBarcode.getCusCode())) {
            headIn.setValue("CusCode_", scanBarcode.getCusCode());
        }
        // The customer code, when known, is sent with the barcode so the service can return
        // customer-specific data; a service failure aborts the scan with WorkingException.
        ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        // Zero matches sets the warning and message but continues; with an order open, the empty
        // list then makes scan render an empty candidate grid.
        if (dataOut.eof()) {
            scanBarcode.setWarn(true);
            jspPage.setMessage("商品条码不存在");
        }
        List<PartStockEntityCache.PartStockRecord> items = new ArrayList<>();

        while (dataOut.fetch()) {
            PartStockEntityCache.PartStockRecord item = new PartStockEntityCache().partStockRecord();
            item.setPartCode(dataOut.getString("Code_"));
            item.setDesc(dataOut.getString("Desc_"));
            item.setSpec(dataOut.getString("Spec_"));
            item.setListUP(dataOut.getDouble("OriUP_"));
            item.setUnit(dataOut.getString("Unit_"));
            item.setStock(dataOut.getDouble("Stock_"));

            items.add(item);
        }
        if (record != null) {
            if (dataOut.size() != 1) {
                scanBarcode.setItems(items);
            } else {
                // Scanning a box barcode adds a full box: when the single row's BoxCode_ equals
                // the scanned code, the quantity becomes BoxNum_, e.g. 12 instead of the default
                // 1.
                if (dataOut.getString("BoxCode_").equals(scanBarcode.getBarcode())) {
                    scanBarcode.setNum(dataOut.getDouble("BoxNum_"));
                }
                barcodeAppendBody(jspPage, dataOut, scanBarcode);
            }
        } else {
            jspPage.add("items", items);
        }
        // The raw result is kept on scanBarcode so the candidate grid in scan can display it.
        scanBarcode.setDataSet(dataOut);
    }

    /**
     * Resolves a chosen part code through the same stock service and adds it directly, with no
     * check for an empty result.
     */
    private void appendByPartCode(UICustomPage jspPage, ScanBarcode scanBarcode) throws Exception {
        DataRow head = DataRow.of("Code_", scanBarcode.getPartCode());
        if (scanBarcode.getCusCode() != null && !"".equals(scanBarcode.getCusCode())) {
            head.setValue("CusCode_", scanBarcode.getCusCode());
        }
        ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, head);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        barcodeAppendBody(jspPage, dataOut, scanBarcode);
        // Replaces the barcode with the part's IDCode_ so the detail form's hidden barcode field
        // carries it on the next post.
        scanBarcode.setBarcode(dataOut.getString("IDCode_"));
    }

    /**
     * Fills scanBarcode with the current stock row and its per-warehouse stock, then calls
     * TWebShopping.addDetail in-process with request attributes partCode, num, tb=MLBE and
     * OutJson=false to add the part to the order.
     */
    private void barcodeAppendBody(UICustomPage jspPage, DataSet data, ScanBarcode scanBarcode) throws Exception {
        // 商品信息
        try {
            PartStockEntityCache.PartStockRecord item = new PartStockEntityCache().partStockRecord();
            item.setPartCode(data.getString("Code_"));
            item.setDesc(data.getString("Desc_"));
            item.setSpec(data.getString("Spec_"));
            item.setListUP(data.getDouble("OriUP_"));
            item.setUnit(data.getString("Unit_"));
            item.setStock(data.getDouble("Stock_"));
            this.getRequest().setAttribute("item", item);
            scanBarcode.setItem(item);
            scanBarcode.setPartCode(data.getString("Code_"));
            ServiceSign svr = StockServices.TAppStockCW.Display.callLocal(this, DataRow.of("PartCode_", data.getString("Code_")));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet cwList = svr.dataOut();

            scanBarcode.setCWCode_list(cwList);
            this.getRequest().setAttribute("partCode", scanBarcode.getPartCode());
            this.getRequest().setAttribute("num", scanBarcode.getNum());
            this.getRequest().setAttribute("tb", TBType.MLBE.name());
            this.getRequest().setAttribute("OutJson", false);
            FormQuery.call(this, "TWebShopping.addDetail");

            // If the called form left an integer "Num" attribute, the displayed quantity becomes
            // that merged line quantity; appendBody stores the line quantity under the same name
            // "Num".
            if (this.getRequest().getAttribute("Num") != null) {
                int num = (int) this.getRequest().getAttribute("Num");
                scanBarcode.setNum(num);
            }
            jspPage.setMessage(this.getParam("message", ""));
        } catch (IOException e) {
            jspPage.add("warn", true);
            jspPage.setMessage(e.getMessage());
        }
    }

    /**
     * ShoppingForm callback that merges the given items into the open MLBE order and saves it;
     * every outcome, including any exception's message, is reported through the ShoppingHandle
     * instead of being thrown.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // An empty item list returns at once, leaving the handle without a message or result.
        if (items.size() == 0) {
            return;
        }
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            ShoppingRecord shopRecord = shop.read(TBType.MLBE);
            String tbNo = shopRecord.getTbNo();
            DataSet dsBE = obj.open(tbNo);
            DataRow headBE = dsBE.head();

            ServiceSign svr = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr.isFail()) {
                sh.addMessage(svr.message());
                return;
            }
            // The order header's warehouse must appear in the default warehouse list; otherwise
            // nothing is added.
            if (!svr.dataOut().locate("CWCode_", headBE.getString("WHCode_"))) {
                sh.addMessage("仓别不存在");
                return;
            }
            // 开始添加明细
            this.addPart(dsBE, items);
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }
            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));

            sh.setResult(true);
            // For a single item, the merged line (same part and gift flag) is located so its
            // quantity can be reported back to the page.
            if (items.size() == 1 && dsBE.locate("PartCode_;IsFree_", items.get(0).getPartCode(), items.get(0).isSpare())) {
                jspPage.add("Num", dsBE.getInt("Num_"));
            }
            // The order's line count is written back to the shopping record, keeping the scan
            // pages' count in step.
            sh.setNum(dsBE.size());
            ShoppingImpl shop2 = Application.getBean(this, ShoppingImpl.class);
            shop2.write(TBType.MLBE, tbNo, dsBE.size());
        } catch (Exception ex) {
            sh.addMessage(ex.getMessage());
        }
    }

    /**
     * For each item, fetches product data for the order's customer and warehouse, then merges it
     * into an existing line with the same part and gift flag or appends a new line, recomputing
     * amount and secondary-unit quantity and optionally enforcing stock.
     */
    private void addPart(DataSet dsBE, List<ShopRecord> items) throws IOException, DataValidateException, CusNotFindException,
            PartNotFindException, WorkingException {
        DataRow headBE = dsBE.head();
        String tbNo = headBE.getString("TBNo_");
        String cusCode = headBE.getString("CusCode_");
        String cardNo = headBE.getString("CardNo_");
        // Fields are copied pairwise by position; only the last differs, mapping the product's
        // Stock_ into the line's CurStock_.
        String[] sourceFields = new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_", "UPControl_", "InNum_", "AllowDiscount_", "Stock_"};
        String[] targetFields = new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_", "UPControl_",
                "InNum_", "AllowDiscount_", "CurStock_"};
        // 计算会员等级价格
        GetVipProductPrice price = new GetVipProductPrice(this);
        for (ShopRecord item : items) {
            String partCode = item.getPartCode();
            double num = item.getNum();
            boolean isSpare = item.isSpare();
            String remark = item.getRemark();

            ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(
                    this,
                    DataRow.of(
                            "Code_", partCode,
                            "CusCode_", cusCode,
                            "CWCode_", headBE.getString("WHCode_"))
            );
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // 加入数量
            if (dsBE.locate("PartCode_;IsFree_", partCode, isSpare)) {
                if (Boolean.parseBoolean(this.getRequest().getParameter("modifyNum"))) {
                    dsBE.setValue("Num_", num);
                } else {
                    dsBE.setValue("Num_", dsBE.getDouble("Num_") + num);
                }
                dsBE.setValue("Remark_", remark);
                dsBE.setValue("SpareNum_", isSpare ? dsBE.getDouble("Num_") : 0);
            } else {
                dsBE.append();
                // 复制字段信息
                dsBE.copyRecord(dataOut.current(), sourceFields, targetFields);
                // The member price is rounded to at most four decimals before it is stored as
                // OriUP_.
                dsBE.setValue("OriUP_", Utils.formatFloat("0.####", price.get(cardNo, partCode, dsBE.getDouble("OriUP_"))));
                // Discount is the price ratio rounded to two decimals, e.g. 8 / 10 gives 0.8; when
                // either price is zero it is 1, which also avoids dividing by zero.
                if (dsBE.getDouble("OriUP_") == 0 || dsBE.getDouble("GoodUP_") == 0) {
                    dsBE.setValue("Discount_", 1);
                } else {
                    dsBE.setValue("Discount_", Utils.formatFloat("0.##", dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_")));
                }
                dsBE.setValue("Num_", num);
                dsBE.setValue("SpareNum_", isSpare ? dsBE.getDouble("Num_") : 0);
                dsBE.setValue("CostUP_", 0);
                dsBE.setValue("CorpNo_", headBE.getString("CorpNo_"));
                // It_ takes the row's position in the data set, which deleteBody later uses to
                // find lines.
                dsBE.setValue("It_", dsBE.recNo());
                dsBE.setValue("TBNo_", tbNo);
                dsBE.setValue("PartCode_", partCode);
                dsBE.setValue("CusPart_", partCode);
                dsBE.setValue("CWCode_", headBE.getString("WHCode_"));
                dsBE.setValue("Final_", false);
                // IsFree_ follows from SpareNum_, so a gift line marks itself free only when its
                // quantity is above zero.
                dsBE.setValue("IsFree_", dsBE.getDouble("SpareNum_") > 0);
            }

            // 重设金额
            if (dsBE.getBoolean("IsFree_")) {
                dsBE.setValue("OriAmount_", 0);
            } else {
                dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
            }
            // A zero conversion rate is replaced by 1 before dividing, so Num1_ is defined; e.g.
            // 12 units at rate 6 give 2.
            if (dsBE.getDouble("Rate1_") == 0) {
                dsBE.setValue("Rate1_", 1);
            }
            dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));

            // 超过当前库存是否还允许销售
            boolean enableStockLessControl = EnableStockLessControl.isOn(this);
            // With stock-shortage control on, a line quantity above the product's Stock_ stops the
            // whole batch with a message naming the product and both numbers.
            if (enableStockLessControl && dsBE.getDouble("Num_") > dataOut.getDouble("Stock_")) {
                String msg = String.format("商品【%s，%s】数量 %s 大于总库存数量%s，不允许执行",
                        dataOut.getString("Desc_"),
                        dataOut.getString("Spec_"),
                        dsBE.getDouble("Num_"),
                        dataOut.getDouble("Stock_"));
                DataValidateException.stopRun(msg, true);
            }
        }

    }

    /**
     * Imports a promotion package into the order buffered for the modify page: it downloads the
     * order and the package, refuses single-item-discount packages, copies each package line,
     * saves the whole order and updates the shopping record's line count.
     */
    private void importTranSP(UICustomPage jspPage, String beNo, ScanBarcode scanBarcode) throws WorkingException {
        ServiceSign svrBE = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", beNo));
        // Download failures set the warning and show the message without throwing, so the scan
        // page still renders.
        if (svrBE.isFail()) {
            scanBarcode.setWarn(true);
            jspPage.setMessage(svrBE.message());
            return;
        }
        DataSet dataBE = svrBE.dataOut();

        ServiceSign svrSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", scanBarcode.getBarcode()));
        if (svrSP.isFail()) {
            scanBarcode.setWarn(true);
            jspPage.setMessage(svrSP.message());
            return;
        }
        DataSet dataSP = svrSP.dataOut();

        // The package type is read from its head; type 0 is refused because single-item discounts
        // cannot be imported as a batch.
        int spType = dataSP.head().getInt("SPType_");
        if (spType == 0) {
            scanBarcode.setWarn(true);
            jspPage.setMessage("促销类型是单项打折，不允许批次导入");
            return;
        }
        // A WorkingException from copySPtoBE escapes importTranSP and scan, so one unavailable
        // product aborts the import before anything is saved.
        while (dataSP.fetch()) {
            copySPtoBE(dataSP.current(), dataBE, dataSP.getString("PartCode_"));
        }

        // The full order data set, with the merged package lines, goes to the modify service in
        // one call; its outcome becomes the page message.
        ServiceSign svrModify = TradeServices.TAppTranBE.modify.callLocal(this, dataBE);
        jspPage.setMessage(svrModify.isOk() ? "促销包导入完成" : svrModify.message());

        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        shop.write(TBType.MLBE, beNo, dataBE.size());
    }

    /**
     * Merges one package line into the order: lines match on part, gift flag and package number
     * (SPNo_), so the same part from different packages stays on separate lines; prices come from
     * the package line and stock and price control from the product lookup.
     */
    private void copySPtoBE(DataRow record, DataSet dsBE, String product)
            throws WorkingException {
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(
                this,
                DataRow.of(
                        "Code_", product,
                        "CusCode_", dsBE.head().getString("CusCode_"),
                        "CWCode_", dsBE.head().getString("WHCode_"))
        );
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        var ds = svr.dataOut();

        // An empty product result means the part cannot be sold with this customer and warehouse,
        // and the whole import is aborted.
        if (ds.eof()) {
            throw new WorkingException(String.format("未查询到商品%s，请检查其是否停用！", product));
        }

        // 加入数量
        boolean spareStatus = record.getBoolean("IsSpare_");
        String partCode = record.getString("PartCode_");
        double num = record.getDouble("Num_");
        if (dsBE.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, record.getString("TBNo_"))) {
            // On a match the package quantity is added, and SpareNum_ follows the new total only
            // for gift lines.
            dsBE.setValue("Num_", dsBE.getDouble("Num_") + num);
            dsBE.setValue("SpareNum_", spareStatus ? dsBE.getDouble("Num_") : 0);
        } else {
            dsBE.append();
            dsBE.copyRecord(record, new String[]{"Brand_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_",});
            // A new line's It_ is its row position, matching how addPart numbers lines.
            dsBE.setValue("It_", dsBE.recNo());
            dsBE.setValue("CWCode_", dsBE.head().getString("WHCode_"));
            dsBE.setValue("SPNo_", record.getString("TBNo_"));
            dsBE.setValue("PartCode_", record.getString("PartCode_"));
            dsBE.setValue("GoodUP_", record.getDouble("GoodUP_"));
            dsBE.setValue("Discount_", record.getDouble("Discount_"));
            dsBE.setValue("OriUP_", record.getDouble("OriUP_"));
            dsBE.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsBE.setValue("Num_", record.getString("Num_"));
            dsBE.setValue("SpareNum_", spareStatus ? dsBE.getDouble("Num_") : 0);
            dsBE.setValue("Remark_", record.getString("Remark_"));
            dsBE.setValue("Amount_", record.getDouble("Amount_"));
            dsBE.setValue("CostUP_", 0);
            dsBE.setValue("Final_", false);
            dsBE.setValue("CurStock_", ds.getDouble("Stock_"));
            dsBE.setValue("UPControl_", ds.getString("UPControl_"));
        }
        // 如果换算单位1为空，就取单位
        if (!"".equals(record.getString("Unit1_"))) {
            dsBE.setValue("Unit1_", record.getString("Unit1_"));
            dsBE.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsBE.setValue("Unit1_", record.getString("Unit_"));
            dsBE.setValue("Rate1_", 1);
        }
        // Num1_ and OriAmount_ are recomputed for merged and new lines alike, e.g. 6 units at 2.5
        // give an amount of 15, or 0 for a gift line.
        dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));
        if (dsBE.getBoolean("IsFree_")) {
            dsBE.setValue("OriAmount_", 0);
        } else {
            dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
        }
        // Posts the current row so the change is part of the data set sent to the modify service.
        dsBE.post();
    }

    /**
     * Function ids are resolved only by the inherited default dispatch of CustomForm, with no
     * form-specific routing.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
