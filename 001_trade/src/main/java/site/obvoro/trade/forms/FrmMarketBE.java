/*
 * Runs the handheld workflow for store retail sale documents: a list page, creating a draft,
 * editing lines by barcode, settling payment and switching the member card. On a new draft, append
 * redirects to modify with the new number. The scan, save, delete, bill and card handlers all read
 * that number from the per-user "FrmMarketBE.modify" memory buffer, so they only work once it has
 * been stored there. The line handlers download the whole document through TAppTranBE.download,
 * change the data set in memory and write it all back through TAppTranBE.modify. Messages for the
 * list page go through the "msg" key of the "FrmMarketBE" buffer, which execute_phone shows once
 * and then clears.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UILi;
import cn.cerc.ui.vcl.UIP;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UICheckBox;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.services.GetVipProductPrice;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.page.JspPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Spring builds a new instance of this prototype-scoped bean on each lookup, so fields set while
 * one request runs are not seen by another; the permission code limits who may open any entry of
 * the form.
 */
@Webform(module = "TRetail", name = "零售单(超市专用)", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-10-10")
public class FrmMarketBE extends CustomForm {

    /**
     * Non-phone clients land here, and the page carries only the notice and help text; no document
     * data is queried.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // 设置页头
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("零售单(超市专用)");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("零售单（超市专用）专门为手持设备定制，不支持在电脑上使用");
        jspPage.setMessage("零售单（超市专用）专门为手持设备定制，不支持在电脑上使用");
        return jspPage;
    }

    /**
     * The list page queries documents through TAppTranBE.search and shows them in a grid whose
     * layout is only built for phone clients.
     */
    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);

        // 设置页头
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("零售单(超市)");

        // 设置页尾
        UIFooter footer = jspPage.getFooter();
        // The add button posts to append, which creates a draft and jumps straight into editing
        // it.
        footer.addButton("增加", "FrmMarketBE.append");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("专用于手持设备扫码作业");

        // This is the same per-user buffer that append fills with "msg" before redirecting here,
        // so failures there reach the user through this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBE")) {
            // 定义查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            // Status_ starts as "0", so the first open without a search lists only draft
            // documents; the drop-down below also offers all, active and voided.
            DataRow dataIn = new DataRow().setValue("Status_", "0");
            search.action("FrmMarketBE").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 使用自定义风格
            var customButton = new SsrFormStyleExtends()
                    .getCustomSearchButton(
                            formStyle.getString("单据状态", "Status_")
                                    .toMap("", "所有单据")
                                    .toMap("0", "草稿状态")
                                    .toMap("1", "生效状态")
                                    .toMap("-1", "作废状态")
                    );
            search.addBlock(customButton);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Both date bounds default to today, and copyValues then lays the search row over
            // them, so any same-named field sent by the search form replaces the default.
            DataRow headIn = DataRow.of(
                    "TBDate_From", new FastDate(),
                    "TBDate_To", new FastDate());
            headIn.copyValues(search.dataRow());

            ServiceSign svr = TradeServices.TAppTranBE.search.callLocal(this, headIn);
            // On a failed search the page keeps its header and search form but gets no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Rows are sorted by document number, highest first.
            dataOut.setSort(new String[]{"TBNo_ DESC"});
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // Each document number links to modify with the number passed as the tbNo parameter.
            TBNoField tbNoField = new TBNoField(grid, "", "TBNo_", "Status_");
            tbNoField.createUrl((record, url) -> {
                url.setSite("FrmMarketBE.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            VipField vipField = new VipField(grid, "会员", "CardNo_", "CardName_");
            DoubleField amountField = new DoubleField(grid, "金额", "TOriAmount_");
            StringField remarkField = new StringField(grid, "备注", "Remark_");

            // On phone clients an empty result also gets a no-data block, and the four grid lines
            // stack the number, member, amount and remark for each row.
            if (getClient().isPhone()) {
                if (dataOut.eof())
                    new UINoData(jspPage.getContent());

                grid.addLine().addItem(it, tbNoField);
                grid.addLine().addItem(vipField).setTable(true);
                grid.addLine().addItem(amountField).setTable(true);
                grid.addLine().addItem(remarkField).setTable(true);
            }
            // The message is shown once and then blanked in the buffer, so a reload of the list
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 新增
     *
     * @throws CusNotFindException 客户找不到
     */
    public IPage append() throws CusNotFindException {
        // Every new draft is tied to the default member card, and its customer becomes the
        // customer, receiver and, optionally, the source of the sales code.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBE")) {
            // 获取默认会员卡
            ServiceSign svrCard = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
            // A failure is not shown here; it is parked in the list buffer and the redirect makes
            // the list page display it.
            if (svrCard.isFail()) {
                buff.setValue("msg", svrCard.message());
                return new RedirectPage(this, "FrmMarketBE");
            }
            DataRow cardRecord = svrCard.dataOut().head();
            String cardNo = cardRecord.getString("CardNo_");
            String cusCode = cardRecord.getString("CusCode_");

            // A blank or whitespace-only user default, for example "  ", falls back to the company
            // default warehouse; any other value is used as stored, untrimmed.
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            String whCode = localWHCode.trim().isEmpty() ? DefaultCWCode.getString(this) : localWHCode;

            DataRow headIn = new DataRow();
            // A fresh GUID and the BE document type identify the new header before the service
            // assigns its document number.
            headIn.setValue("ID_", Utils.newGuid());
            headIn.setValue("TB_", TBType.BE.name());
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("RecCode_", cusCode);
            if (SalesValueByCusInfo.isOn(this)) {
                // When the option is on, the customer record is looked up and its sales code used;
                // a customer missing from the batch throws CusNotFindException out of append.
                var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                var salesCode = cusList.get(cusCode)
                        .orElseThrow(() -> new CusNotFindException(cusCode))
                        .getSalesCode_();
                headIn.setValue("SalesCode_", salesCode);
            } else {
                headIn.setValue("SalesCode_", getUserCode());
            }
            // The header starts as a draft (Status_ 0) dated today, in CNY at exchange rate 1,
            // with zero amount, tax and cash.
            headIn.setValue("WHCode_", whCode);
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("PayType_", 1);
            headIn.setValue("OrdType_", 0);
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("Tax_", 0);
            headIn.setValue("ExRate_", 1);
            headIn.setValue("CashAmount_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("CorpNo_", getCorpNo());
            headIn.setValue("Final_", false);
            headIn.setValue("CardNo_", cardNo);
            // On success the service returns the head with the assigned TBNo_, which is passed to
            // modify as the tbNo parameter.
            ServiceSign svrAppend = TradeServices.TAppTranBE.append.callLocal(this, headIn);
            if (svrAppend.isFail()) {
                buff.setValue("msg", svrAppend.message());
                return new RedirectPage(this, "FrmMarketBE");
            }

            String tbNo = svrAppend.dataOut().head().getString("TBNo_");
            UrlRecord url = new UrlRecord();
            url.setSite("FrmMarketBE.modify");
            url.putParam("tbNo", tbNo);
            return new RedirectPage(this, url.getUrl());
        }
    }

    /**
     * Editing is delegated to FrmMarketBE_modify_document, given the service names it uses to
     * load, save and change the status of the document.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        // 页头部份
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMarketBE", "零售单(超市专用)");
        header.setPageTitle("修改零售单");

        UIComponent document = jspPage.getContent();

        FrmMarketBE_modify_document build = new FrmMarketBE_modify_document(this, jspPage, document);
        build.setServiceDownload("TAppTranBE.download");
        build.setServiceModify("TAppTranBE.modify");
        build.setServiceUpdateStatus("TAppTranBE.update_status");
        return build.execute();
    }

    /**
     * 保存整单数据
     *
     * @return 获取页面对象
     * @throws IOException 抛异常
     */
    public IPage saveData() throws IOException {
        // Writes the result object straight to the response and returns null, so no page is
        // rendered; the caller gets the text of the ResultMessage.
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBE.modify")) {
            // The number comes from the edit buffer, not from the request, so the save applies to
            // whichever document was last opened for editing.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                result.setMessage("单号不能为空");
                getResponse().getWriter().print(result);
                return null;
            }
            // The stored document is downloaded and only Remark_ from the posted JSON head is
            // copied into it; any other posted field is ignored.
            ServiceSign svrDownload = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail()) {
                result.setMessage(svrDownload.message());
                getResponse().getWriter().print(result);
                return null;
            }
            DataSet dataOut = svrDownload.dataOut();
            DataRow record = dataSet.head();
            String remark = record.getString("Remark_");
            dataOut.head().setValue("Remark_", remark);
            ServiceSign svrModify = TradeServices.TAppTranBE.modify.callLocal(this, dataOut);
            if (svrModify.isFail()) {
                result.setMessage(svrModify.message());
            } else {
                result.setResult(true);
                result.setMessage("保存成功");
            }
            getResponse().getWriter().print(result);
        }
        return null;
    }

    /**
     * 删除单身对象
     *
     * @return 返回消息视图
     */
    public IPage deleteBody() throws IOException {
        // Deletes the lines whose It_ values arrive as repeated "it" request parameters, then
        // saves the document through TFrmTranBERecord.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBE.modify");
             TFrmTranBERecord tbRecord = new TFrmTranBERecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dataSet = tbRecord.open(tbNo);
            String[] its = getRequest().getParameterValues("it");
            // No "it" parameter means nothing is deleted, yet the save below still runs; an It_
            // value not found in the lines is skipped.
            if (its != null) {
                for (String it : its) {
                    if (dataSet.locate("It_", it)) {
                        dataSet.delete();
                    }
                }
            }
            // The result flag is set to true on both branches; only the message tells a successful
            // save from the record's error text.
            if (!tbRecord.modify()) {
                rm.setMessage(tbRecord.getMessage());
            } else {
                rm.setMessage("删除成功");
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }

        return null;
    }

    /**
     * 扫码操作说明
     */
    public IPage scanHome() {
        // A static help card for scanning, with no data access.
        UICustomPage jspPage = new UICustomPage(this);

        jspPage.addCssFile("css/TWebScanBarcode.css");

        UIDiv card = new UIDiv(jspPage.getContent());
        card.setCssClass("card");
        new UIP(card).setText("操作说明");
        // 列表
        var cardList = new UILi(card);
        new UILi(cardList).setText("1、按住设备扫描开关，将红外线指向条码");
        new UILi(cardList).setText("2、如果需要添加赠品，请先勾选赠品开关");
        new UILi(cardList).setText("3、如果需要手动输入，请点击右上角键盘");

        return jspPage;
    }

    /**
     * 扫码查看商品
     */
    public IPage scanView() {
        // Shows the stored line that matches the scanned barcode and the free flag, or blank
        // values with a message when none matches.
        UICustomPage jspPage = new UICustomPage(this);

        jspPage.addCssFile("css/TWebScanBarcode.css");
        String barcode = getRequest().getParameter("barcode");
        // A blank barcode only sets the message; the method does not return here and goes on to
        // look the code up.
        if (barcode == null || "".equals(barcode)) {
            jspPage.setMessage("商品条码不允许为空");
        }
        String descSpec = "";
        String num = "";
        String oriUp = "";
        String oriAmount = "";
        String isFree = "";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBE.modify")) {
            // Without a document number in the edit buffer nothing can be looked up, so the page
            // returns with a message asking to reopen the document.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错请重新打开零售单(超市专用)进行扫描");
                return jspPage;
            }

            ServiceSign svrDownload = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail()) {
                jspPage.setMessage(svrDownload.message());
                return jspPage;
            }
            DataSet dataOut = svrDownload.dataOut();

            ScanResult result = new ScanResult();
            // The lookup key is the pair part code and IsFree_, so one product can have a paid
            // line and a free line side by side in the same document.
            String partCode = getPartCodeByBar(result, barcode);
            boolean isSpare = "true".equals(getRequest().getParameter("isSpare"));
            if (dataOut.locate("PartCode_;IsFree_", partCode, isSpare)) {
                var record = dataOut.current();
                descSpec = record.getString("Desc_");
                var spec = record.getString("Spec_");
                if (!"".equals(spec)) {
                    // Desc "Milk" with Spec "250ml" gives "Milk，250ml"; an empty spec leaves the
                    // name alone.
                    descSpec += "，" + spec;
                }
                num = record.getString("Num_");
                oriUp = record.getString("OriUP_");
                oriAmount = record.getString("OriAmount_");
                // Yes or No in the page text, taken from the line's IsFree_ flag.
                isFree = record.getBoolean("IsFree_") ? "是" : "否";
            } else {
                jspPage.setMessage("单据中找不到当前商品");
            }
        }

        UIDiv card = new UIDiv(jspPage.getContent());
        card.setCssClass("card");
        new UIP(card).setText("商品信息");
        // 列表
        var cardList = new UILi(card);
        new UILi(cardList).setText(String.format("品名规格：%s", descSpec));
        new UILi(cardList).setText(String.format("数量：%s", num));
        new UILi(cardList).setText(String.format("单价：%s", oriUp));
        new UILi(cardList).setText(String.format("金额：%s", oriAmount));
        new UILi(cardList).setText(String.format("赠品：%s", isFree));

        return jspPage;
    }

    /**
     * 扫码增加商品
     */
    public IPage scanAppend() throws IOException, CusNotFindException, PartNotFindException, WorkingException,
            DataValidateException {
        // Answers with JSON built from a ScanResult: the barcode is echoed back, and on success
        // the stored quantity, free flag and name of the saved line are added.
        JsonPage jsonPage = new JsonPage(this);

        ScanResult result = new ScanResult();

        String barcode = getRequest().getParameter("barcode");
        // A missing or empty barcode is rejected before any buffer or service is touched.
        if (barcode == null || "".equals(barcode)) {
            result.setMessage("条码不允许为空");
            result.setResult(false);
            return jsonPage.setData(result);
        }
        result.add("barcode", barcode);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBE.modify")) {
            JspPage owner = new JspPage(this);
            String tbNo = owner.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                result.setMessage("缓存出错请重新打开零售单(超市专用)进行扫描");
                result.setResult(false);
                return jsonPage.setData(result);
            }
            // 获取单据
            ServiceSign svrDownload = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail()) {
                result.setMessage(svrDownload.message());
                result.setResult(false);
                return jsonPage.setData(result);
            }
            DataSet dataOut = svrDownload.dataOut();
            // If the lookup fails, partCode is null and the failure is answered as it is.
            String partCode = getPartCodeByBar(result, barcode);
            // The lookup has already written its failure message and flag into result.
            if (partCode == null) {
                return jsonPage.setData(result);
            }
            // Only the exact text "true" marks the scan as a free item; a missing parameter or any
            // other value counts as a paid line.
            boolean isSpare = "true".equals(getRequest().getParameter("isSpare"));
            // 增加商品
            appendBody(dataOut, partCode, isSpare, result);
            // appendBody reports its outcome only through the "result" entry; Boolean.FALSE.equals
            // stays false if that entry is absent.
            if (Boolean.FALSE.equals(result.get("result"))) {
                return jsonPage.setData(result);
            }
            // 重新下载单据
            ServiceSign svrReload = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // Reading the document back after the save shows the values the service actually
            // stored, rather than the values computed in memory.
            if (svrReload.isFail()) {
                result.setMessage(svrReload.message());
                result.setResult(false);
                return jsonPage.setData(result);
            }
            DataSet dataOutReload = svrReload.dataOut();
            // The saved line is read back after reload for its quantity and name.
            if (dataOutReload.locate("PartCode_;IsFree_", partCode, isSpare)) {
                // The quantity is formatted with "0.##", so 2.0 becomes "2" and 1.25 stays "1.25".
                var record = dataOutReload.current();
                result.add("Num_", Utils.formatFloat("0.##", record.getDouble("Num_")));
                result.add("IsFree_", record.getBoolean("IsFree_"));
                var descSpec = record.getString("Desc_");
                var spec = record.getString("Spec_");
                if (!"".equals(spec)) {
                    descSpec += "，" + spec;
                }
                result.add("descSpec", descSpec);
                result.setMessage("商品添加成功");
                result.setResult(true);
            } else {
                result.setMessage("商品添加失败");
                result.setResult(false);
            }
        }

        return jsonPage.setData(result);
    }

    /**
     * 扫码修改商品数量
     */
    public IPage scanModify() {
        // Sets a scanned line's quantity to the posted value, unlike scanAppend, which adds to it.
        JsonPage jsonPage = new JsonPage(this);

        ScanResult result = new ScanResult();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBE.modify")) {
            JspPage owner = new JspPage(this);
            String tbNo = owner.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                result.setMessage("缓存出错请重新打开零售单(超市专用)进行扫描");
                result.setResult(false);
                return jsonPage.setData(result);
            }
            ServiceSign svrDownload = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail()) {
                result.setMessage(svrDownload.message());
                result.setResult(false);
                return jsonPage.setData(result);
            }
            DataSet dataOut = svrDownload.dataOut();
            String barcode = getRequest().getParameter("barcode");
            // Echoing the barcode lets the client match this answer to the scan it sent.
            result.add("barcode", barcode);
            String partCode = getPartCodeByBar(result, barcode);
            // A missing or non-numeric "num" parses as 0, which sets the line's quantity to zero.
            double num = Utils.strToDoubleDef(getRequest().getParameter("num"), 0);
            boolean isSpare = "true".equals(getRequest().getParameter("isSpare"));
            if (!dataOut.locate("PartCode_;IsFree_", partCode, isSpare)) {
                result.setMessage("商品修改失败");
                result.setResult(false);
                return jsonPage.setData(result);
            }

            dataOut.setValue("Num_", num);
            // For a free line SpareNum_ mirrors the new quantity; for a paid line it is zeroed.
            dataOut.setValue("SpareNum_", isSpare ? dataOut.getDouble("Num_") : 0);
            // A zero unit rate is forced to 1 so the auxiliary quantity below never divides by
            // zero; for example Num_ 12 with Rate1_ 6 gives Num1_ 2.
            if (dataOut.getDouble("Rate1_") == 0) {
                dataOut.setValue("Rate1_", 1);
            }
            // 计算辅助数量
            dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
            // 品名规格
            String descSpec = dataOut.getString("Desc_");
            String spec = dataOut.getString("Spec_");
            if (!"".equals(spec)) {
                descSpec += "，" + spec;
            }
            result.add("descSpec", descSpec);
            result.add("IsFree_", isSpare);

            // The whole data set goes back to the service; only on success is the new quantity
            // echoed to the client.
            ServiceSign svrModify = TradeServices.TAppTranBE.modify.callLocal(this, dataOut);
            if (svrModify.isOk()) {
                result.setMessage("商品修改成功");
                result.add("Num_", num);
                result.setResult(true);
            } else {
                result.setMessage(svrModify.message());
                result.setResult(false);
            }
        }

        return jsonPage.setData(result);
    }

    /**
     * 扫码删除商品
     */
    public IPage scanDelete() {
        // Removes the scanned line, matched by part code and free flag, and saves the whole
        // document.
        JsonPage jsonPage = new JsonPage(this);
        ScanResult result = new ScanResult();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBE.modify")) {
            JspPage owner = new JspPage(this);
            String tbNo = owner.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                result.setMessage("缓存出错请重新打开零售单(超市专用)进行扫描");
                result.setResult(false);
                return jsonPage.setData(result);
            }

            ServiceSign svrDownload = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail()) {
                result.setMessage(svrDownload.message());
                result.setResult(false);
                return jsonPage.setData(result);
            }

            DataSet dataOut = svrDownload.dataOut();
            String barcode = getRequest().getParameter("barcode");
            String partCode = getPartCodeByBar(result, barcode);
            boolean isSpare = "true".equals(getRequest().getParameter("isSpare"));
            if (!dataOut.locate("PartCode_;IsFree_", partCode, isSpare)) {
                result.setMessage("商品删除失败");
                result.setResult(false);
                return jsonPage.setData(result);
            }

            // delete removes the current row, which is the one locate has just found.
            dataOut.delete();
            ServiceSign svrModify = TradeServices.TAppTranBE.modify.callLocal(this, dataOut);
            if (svrModify.isOk()) {
                result.setMessage("商品删除成功");
                result.setResult(true);
            } else {
                result.setMessage(svrModify.message());
                result.setResult(false);
            }
        }

        return jsonPage.setData(result);
    }

    /**
     * 结账
     */
    public IPage bill() {

        // Shows the payment form with the document's amounts; when posted with "opera" it saves
        // the payment fields, and with "finish" it also makes the document active.
        UICustomPage jspPage = new UICustomPage(this);

        // 页头部份
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMarketBE", "零售单");
        header.addLeftMenu("FrmMarketBE.modify", "修改零售单");
        header.setPageTitle("零售单结账");

        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmMarketBE.bill");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:submitForm('search','modify')");
        footer.addButton("保存&生效", "javascript:submitForm('search','finish')");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        // The help text tells users that a cash amount of 0 puts the whole amount into
        // receivables.
        section.addLine("现金收款金额必须输入，若为0，则全部记入应收账款");

        // A hidden field, only read back by the form; this method does not use its value.
        StringField localWHStock = new StringField(form, "localWHStock", "localWHStock");
        localWHStock.setHidden(true);

        // Labelled payment method but bound to Code_; on display it is filled with the text for
        // monthly settlement, and on submit its value is parsed as the pay type.
        AbstractField payTypeField = new StringField(form, "付款方式", "Code_");
        payTypeField.setReadonly(true);

        AbstractField orderAmountField = new DoubleField(form, "本单金额", "TOriAmount_");
        orderAmountField.setReadonly(true);

        AbstractField histAmountField = new DoubleField(form, "历史欠款", "HistAmount_");
        histAmountField.setReadonly(true);

        AbstractField cashTotalField = new DoubleField(form, "应收累计", "CashAmount_");
        cashTotalField.setReadonly(true);

        // Payment, change, card and collection amounts share an HTML pattern that accepts digits
        // with up to two decimals.
        AbstractField payAmountField = new DoubleField(form, "现金收款", "PayAmount_");
        payAmountField.setHtmType("number");
        payAmountField.setPattern("^[0-9]+(.[0-9]{0,2})?$").setPlaceholder("请输入正确的数字");
        payAmountField.setOnclick("this.select()");
        payAmountField.setAutofocus(true);

        AbstractField giveAmountField = new DoubleField(form, "找零金额", "GiveAmount_");
        giveAmountField.setPattern("^[0-9]+(.[0-9]{0,2})?$").setOnclick("this.select()");
        giveAmountField.setHtmType("number");

        AbstractField bankNameField = new StringField(form, "刷卡账户", "BankName_");
        bankNameField.setReadonly(true).setDialog("showsaBankNameDialog", "false");
        AbstractField bankAmountField = new DoubleField(form, "刷卡金额", "BankAmount_");
        bankAmountField.setPattern("^[0-9]+(.[0-9]{0,2})?$").setOnclick("this.select()");
        bankAmountField.setHtmType("number");

        CodeNameField fastCorpField = new CodeNameField(form, "代收企业", "FastCorpNo_");
        fastCorpField.setReadonly(true).setDialog("showFastCorpDialog", "1");
        fastCorpField.setNameField("FastName_");

        AbstractField fastAmountField = new DoubleField(form, "代收金额", "FastAmount_");
        fastAmountField.setPattern("^[0-9]+(.[0-9]{0,2})?$").setPlaceholder("请输入正确的数字");
        fastAmountField.setOnclick("this.select()");
        fastAmountField.setHtmType("number");

        // The form reads its field values from the request here, before the submit branch below
        // reads them through getDouble and getString.
        form.readAll();


        jspPage.addScriptFile("js/retail/FrmMarketBE_bill.js");

        // page_main is given the form's element id so the page script can work with this form.
        jspPage.addScriptCode(html -> html.println("page_main('%s');", form.getId()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a document number in the edit buffer there is nothing to settle, so only the
            // message is shown.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的零售单单号！");
                return jspPage;
            } else {
                //下载单据
                ServiceSign svrDownload = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                // The download also feeds the display branch below, so a failure here stops both
                // saving and showing the form.
                if (svrDownload.isFail()) {
                    jspPage.setMessage(svrDownload.message());
                    return jspPage;
                }
                DataSet dsBE = svrDownload.dataOut();
                DataRow headBE = dsBE.head();
                String submit = getRequest().getParameter("opera");
                if (!(submit == null || "".equals(submit))) {// 如果有提交才保存资料
                    // 保存基础资料
                    int payType = Utils.strToIntDef(payTypeField.getString(), 1);
                    // Cash actually kept is payment minus change; for example paying 100 with 12.5
                    // change stores CashAmount_ 87.5.
                    Double cashAmount = payAmountField.getDouble() - giveAmountField.getDouble();
                    headBE.setValue("PayType_", payType);
                    headBE.setValue("CashAmount_", cashAmount);
                    headBE.setValue("PayAmount_", payAmountField.getDouble());
                    headBE.setValue("HistAmount_", histAmountField.getDouble());
                    headBE.setValue("GiveAmount_", giveAmountField.getDouble());
                    // 若付款方式不为0，则保存其它资料
                    if (payType != 0) {
                        // With pay type 0 these card and collection fields are not written and
                        // keep their downloaded values; a non-numeric pay type such as the
                        // displayed text parses as 1.
                        headBE.setValue("BankAmount_", bankAmountField.getDouble());
                        headBE.setValue("FastAmount_", fastAmountField.getDouble());
                        headBE.setValue("BankName_", bankNameField.getString());
                        // 若代收金额大于0，且未选择代收企业，不允许提交
                        if (headBE.getDouble("FastAmount_") > 0) {
                            // The collection company name is read from the request under the name
                            // field's key, and it must be present whenever FastAmount_ is above
                            // zero.
                            String fastName = getRequest().getParameter(fastCorpField.getNameField());
                            if (fastName == null || "".equals(fastName)) {
                                jspPage.setMessage("代收企业不能为空，请选择代收企业！");
                                return jspPage;
                            }
                            headBE.setValue("FastName_", fastName);
                            headBE.setValue("FastCorpNo_", fastCorpField.getString());
                        } else {
                            headBE.setValue("FastName_", "");
                            headBE.setValue("FastCorpNo_", "");
                        }
                    }
                    // The status check comes after the header fields are filled but before
                    // anything is saved, so a non-draft document is never modified.
                    if (!"0".equals(headBE.getString("Status_"))) {
                        jspPage.setMessage(String.format("当前零售单【%s】已经生效，不允许做任何修改！", tbNo));
                        return jspPage;
                    }
                    ServiceSign svrModify = TradeServices.TAppTranBE.modify.callLocal(this, dsBE);
                    if (svrModify.isFail()) {
                        jspPage.setMessage(svrModify.message());
                        return jspPage;
                    } else {
                        if ("finish".equals(submit)) {
                            // Activation runs only after a successful save, so a failure here
                            // leaves a saved but still draft document, which the message reports.
                            ServiceSign svrUpdateStatus = TradeServices.TAppTranBE.update_status_1.callLocal(this, DataRow.of("TBNo_", buff.getString("tbNo")));
                            if (svrUpdateStatus.isFail()) {
                                buff.setValue("msg", String.format("您已结账成功，但单据生效失败，失败原因：%s", svrUpdateStatus.message()));
                            } else {
                                buff.setValue("msg", "您已结账成功，且单据已生效！");
                                // autoPrint is left in the edit buffer next to the message for the
                                // edit page that the redirect opens.
                                buff.setValue("autoPrint", true);
                            }
                        } else {
                            buff.setValue("msg", "您已结账成功，请注意核对！");
                        }
                        return new RedirectPage(this, "FrmMarketBE.modify");
                    }
                }
                // Display path: the member's receivable comes from the card service and is shown
                // together with the document total.
                ServiceSign arAmountSvr = CrmServices.TAppVipCard.getARAmount.callLocal(this, DataRow.of("CardNo_", headBE.getString("CardNo_")));
                if (arAmountSvr.isFail()) {
                    jspPage.setMessage(arAmountSvr.message());
                    return jspPage;
                }
                // The service value is negated; for example ARAmount_ -30 gives a history of 30,
                // and with TOriAmount_ 70 the running total becomes 100.
                double arAmount = -arAmountSvr.dataOut().head().getDouble("ARAmount_");
                double cashAmount = 0;
                cashAmount = arAmount + headBE.getDouble("TOriAmount_");
                headBE.setValue(histAmountField.getField(), arAmount);
                headBE.setValue(cashTotalField.getField(), Utils.roundTo(cashAmount, -2));
                headBE.setValue(payTypeField.getField(), "月结");
                form.setRecord(headBE);
            }
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
        }
        return jspPage;
    }

    /**
     * 选择分组
     *
     * @return 公共选择列表页面
     */
    public IPage selectCusInfo() {
        // Starts the customer-then-member selection chain; the stale selection buffer is cleared
        // first so setCardNo cannot pick up an earlier choice.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBE.selectVipCard")) {
            buff.clear();
        }

        // SelectCusInfo reads these keys: back goes to modify, and the chosen customer goes to
        // selectVipCard.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            // 查询模块
            buff.setValue("salesMode", "1");

            // 公共查询功能相关
            buff.setValue("selectTitle", "选择分组");
            buff.setValue("proirPage", "FrmMarketBE.modify");
            buff.setValue("selectTarget", "FrmMarketBE.selectVipCard");
        }

        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * 根据客户查询对应的会员,点击二级页面的客户进入当前页面触发改变
     */
    public IPage selectVipCard() throws DataValidateException {
        // Second step of the chain: the chosen customer code is kept for setCardNo and handed to
        // SelectVipCard, which returns to setCardNo.
        String cusCode = getRequest().getParameter("code");
        if (cusCode == null || "".equals(cusCode)) {
            // A call without a customer code is treated as a wrong entry and throws, not
            // redirects.
            throw new DataValidateException("错误的调用方式，客户代码不允许为空！");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBE.selectVipCard")) {
            buff.setValue("cusCode", cusCode);
        }

        try (MemoryBuffer buffVip = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectVipCard")) {
            // 客户代码
            buffVip.setValue("cusCode", cusCode);

            // 公共查询功能相关
            buffVip.setValue("selectTitle", "选择会员");
            buffVip.setValue("proirPage", "FrmMarketBE.selectCusInfo");
            buffVip.setValue("selectTarget", "FrmMarketBE.setCardNo");

            return new RedirectPage(this, "SelectVipCard");
        }
    }


    /**
     * 设置会员
     *
     * @return 公共选择列表页面
     */
    public IPage setCardNo() throws CusNotFindException, PartNotFindException, WorkingException, DataValidateException {
        // Last step of the chain: writes the chosen card and customer into the open draft and
        // reprices every line for that card.
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buffVip = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBE.selectVipCard");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarketBE.modify");
             TFrmTranBERecord tbRecord = new TFrmTranBERecord(this)) {
            // 单号
            String tbNo = jspPage.getValue(buffModify, "tbNo");
            // Without an open document there is nothing to change, so the user just goes back to
            // the edit page.
            if ("".equals(tbNo)) {
                return new RedirectPage(this, "FrmMarketBE.modify");
            }
            DataSet dataSet = tbRecord.open(tbNo);
            var record = dataSet.head();
            // 判断状态
            int status = record.getInt("Status_");
            // Only drafts (Status_ 0) may change member; any other status leaves a message and
            // returns without saving.
            if (status != 0) {
                buffModify.setValue("msg", "非草稿状态，不允许修改");
                return new RedirectPage(this, "FrmMarketBE.modify");
            }
            // 卡号
            String cardNo = jspPage.getValue(buffVip, "cardNo");
            // cardNo and cusCode both come from the selection buffer, and the customer code also
            // becomes the receiver.
            record.setValue("CardNo_", cardNo);
            // 客户代码
            String cusCode = jspPage.getValue(buffVip, "cusCode");
            record.setValue("CusCode_", cusCode);
            record.setValue("RecCode_", cusCode);
            GetVipProductPrice price = new GetVipProductPrice(this);
            while (dataSet.fetch()) {
                String partCode = dataSet.getString("PartCode_");
                // 按新会员卡重新取价，折扣与金额按新单价计算
                double oriUP = price.get(cardNo, partCode, dataSet.getDouble("OriUP_"));
                // The repriced unit price replaces the stored one before the discount and amount
                // are worked out from it.
                dataSet.setValue("OriUP_", oriUP);
                double goodUP = dataSet.getDouble("GoodUP_");
                // As in appendBody, a zero GoodUP_ falls back to a discount of 1.
                dataSet.setValue("Discount_", goodUP == 0 ? 1 : Utils.roundTo(oriUP / goodUP, -2));
                // For example OriUP_ 8 and GoodUP_ 10 give Discount_ 0.8, and with Num_ 3 the
                // amount is 24; a free line's amount is then forced to 0.
                double num = dataSet.getDouble("Num_");
                dataSet.setValue("OriAmount_", Utils.roundTo(oriUP * num, -2));
                if (dataSet.getBoolean("IsFree_")) {
                    dataSet.setValue("OriAmount_", 0);
                }
            }
            // The save result becomes the edit page's message, either the success text or the
            // record's error.
            buffModify.setValue("msg", tbRecord.modify() ? "会员变更成功" : tbRecord.getMessage());

            return new RedirectPage(this, "FrmMarketBE.modify");
        }
    }

    /**
     * 超市-生鲜扫码，商品加入购物车
     */
    public IPage scanProduct() {
        // Builds only the scan page shell: a free check box, a code input, a confirm button, a
        // help panel and an empty product list, all driven by the page script.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/market/market.css");
        jspPage.addScriptFile("js/ord/mkbc/FrmMarketBE_scanProduct.js");
        jspPage.getHeader().setPageTitle("零售扫描");

        UIGroupBox box = new UIGroupBox(jspPage.getContent());
        box.setCssClass("search");

        UICheckBox checkBox = new UICheckBox(box);
        checkBox.setId("isFree");
        checkBox.setValue("true");
        UILabel uiLabel = new UILabel(box);
        uiLabel.setText("赠品");
        uiLabel.setFor(checkBox.getId());
        UITextBox uiTextBox = new UITextBox(box);
        uiTextBox.setName("productCode").setId("productCode");

        UIButton button = new UIButton(box);
        button.setText("确认").setId("confirm");

        UIGroupBox opera = new UIGroupBox(jspPage.getContent());
        opera.setCssClass("product-opera");
        new UISpan(opera).setText("操作提示");
        new UISpan(opera).setText("1、按住设备扫描开关，将红外线指向条码");
        new UISpan(opera).setText("2、如果需要添加赠品，请先勾选赠品开关");
        new UISpan(opera).setText("3、如果需要手动输入，请点击扫码框");

        UIGroupBox groupBox = new UIGroupBox(jspPage.getContent());
        groupBox.setCssClass("product-list");
        return jspPage;
    }

    /**
     * 增加商品单身
     *
     * @param dataSet  零售单数据集
     * @param partCode 商品编码
     * @param isSpare  是否赠品
     * @param result   结果信息封装
     */
    private void appendBody(DataSet dataSet, String partCode, boolean isSpare, ScanResult result) throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        // 零售单头信息
        var record = dataSet.head();
        // 单号
        String tbNo = record.getString("TBNo_");
        // 客户代码
        String cusCode = record.getString("CusCode_");
        // 卡号
        String cardNo = record.getString("CardNo_");

        //数据填充字段
        final String[] sourceFields = new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_", "UPControl_", "InNum_", "AllowDiscount_", "Stock_"};
        // appendBody adds a scanned product to the document's lines or adds to an existing
        // matching line, then saves through TAppTranBE.modify and reports through result. The two
        // arrays map by index, so product field i is copied into line field i; all names match
        // except Stock_, which becomes CurStock_.
        final String[] targetFields = new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_", "UPControl_", "InNum_", "AllowDiscount_", "CurStock_"};
        // The product is looked up for the document's customer, with the header warehouse passed
        // as CWCode_ so the lookup uses that warehouse.
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of(
                "Code_", partCode,
                "CusCode_", cusCode,
                "CWCode_", record.getString("WHCode_")));
        // A failed product lookup returns before the document is touched. The caller then answers
        // with this failure.
        if (svr.isFail()) {
            result.setMessage(svr.message());
            result.setResult(false);
            return;
        }
        var dataOut = svr.dataOut();
        //与现有合并
        double num = Utils.strToDoubleDef(getRequest().getParameter("num"), 1);
        // The quantity defaults to 1 when "num" is absent or not a number, so a plain scan adds
        // one unit.
        if (dataSet.locate("PartCode_;IsFree_", partCode, isSpare)) {
            //累加
            double oldValue = dataSet.getDouble("Num_");
            // For example an existing paid line with Num_ 2 plus one scan becomes 3.
            dataSet.setValue("Num_", oldValue + num);
            dataSet.setValue("SpareNum_", isSpare ? dataSet.getDouble("Num_") : 0);
        } else {
            // A new line copies the product fields from the lookup's current row into the appended
            // row.
            dataSet.append();
            //数据赋值
            dataSet.copyRecord(dataOut.current(), sourceFields, targetFields);
            //会员商品价
            GetVipProductPrice price = new GetVipProductPrice(this);
            // The unit price is replaced by the member price for the card and stored with up to
            // four decimals.
            double oriUP = price.get(cardNo, partCode, dataSet.getDouble("OriUP_"));
            dataSet.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
            // Either price being zero gives a discount of 1; otherwise for example OriUP_ 9 over
            // GoodUP_ 12 gives "0.75".
            if (dataSet.getDouble("OriUP_") == 0 || dataSet.getDouble("GoodUP_") == 0) {
                dataSet.setValue("Discount_", 1);
            } else {
                dataSet.setValue("Discount_", Utils.formatFloat("0.##", dataSet.getDouble("OriUP_") / dataSet.getDouble("GoodUP_")));
            }
            // It_ is set from the new row's position, so the third line gets It_ 3; this is the
            // key deleteBody uses to find lines.
            dataSet.setValue("Num_", num);
            dataSet.setValue("SpareNum_", isSpare ? dataSet.getDouble("Num_") : 0);
            dataSet.setValue("CostUP_", 0);
            //赋值数据
            dataSet.setValue("It_", dataSet.recNo());
            dataSet.setValue("TBNo_", tbNo);
            dataSet.setValue("PartCode_", partCode);
            dataSet.setValue("CusPart_", partCode);
            dataSet.setValue("CWCode_", record.getString("WHCode_"));
            dataSet.setValue("Final_", false);
            // The free flag is derived from SpareNum_, which the scan set from the quantity a
            // moment earlier.
            dataSet.setValue("IsFree_", dataSet.getDouble("SpareNum_") > 0);

        }
        // Free lines always carry a zero amount; a paid line's amount is price times quantity, for
        // example 2.5 × 4 = 10.
        if (dataSet.getBoolean("IsFree_")) {
            dataSet.setValue("OriAmount_", 0);
        } else {
            dataSet.setValue("OriAmount_", dataSet.getDouble("OriUP_") * dataSet.getDouble("Num_"));
        }
        // A zero unit rate becomes 1 before the auxiliary quantity is computed, so the division
        // below never divides by zero.
        if (dataSet.getDouble("Rate1_") == 0) {
            dataSet.setValue("Rate1_", 1);
        }
        // 计算辅助数量
        dataSet.setValue("Num1_", dataSet.getDouble("Num_") / dataSet.getDouble("Rate1_"));

        //TAppTranBE.modify
        var svrModify = TradeServices.TAppTranBE.modify.callLocal(this, dataSet);
        // The message and flag set here are what scanAppend checks before it reloads the document.
        if (svrModify.isOk()) {
            result.setMessage("商品保存成功");
            result.setResult(true);
        } else {
            result.setMessage(svrModify.message());
            result.setResult(false);
        }
    }

    /**
     * 根据扫码条码获取商品代码
     *
     * @param result  返回错误信息
     * @param barcode 条码
     */
    private String getPartCodeByBar(ScanResult result, String barcode) {
        // Resolves a barcode through SvrMarketBE.getPartInfo and returns the Code_ of the row it
        // returns; on failure it writes the message and a false flag into result and returns null.
        String partCode;
        var svr = TradeServices.SvrMarketBE.getPartInfo.callLocal(this, DataRow.of("Barcode_", barcode));
        if (svr.isFail()) {
            result.setMessage(svr.message());
            result.setResult(false);
            return null;
        }
        var dataOut = svr.dataOut();
        partCode = dataOut.getString("Code_");
        return partCode;
    }

    /**
     * Request dispatch is left to the base class's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
