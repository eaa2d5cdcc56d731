/*
 * Builds the page for editing or viewing one purchase return document (进货退回单). The document number
 * comes from a per-user memory buffer. The document is loaded through the configured download
 * service. If a status button was submitted, the new status is applied, and then the document is
 * loaded again. From that state the page is rendered: head form, detail grid, toolbar sections and
 * footer buttons. Status 0 gives an editable page, any other status a read-only view. The page,
 * owner and service names must be set through the setters before execute runs, and the last step
 * writes supplier and warehouse values back to the buffer for later pages.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.UIForm;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CredentialTicket;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes Spring create a new instance for each lookup, so the page, owner and
 * service names set on one request are not seen by another.
 */
@LastModified(name = "李明", date = "2024-03-18")
@Component
@Scope("prototype")
public class TFrmTranBG_modify_document {

    /**
     * Page being assembled and returned by execute; it is also used to read values out of the
     * memory buffer.
     */
    private UICustomPage jspPage;
    /**
     * Form context handed to every service call, option check, permission check and entity query
     * below.
     */
    private AbstractForm owner;
    /**
     * Service name used for both document downloads in execute and passed on as the service
     * parameter of the export-detail link.
     */
    private String serviceDownload;
    private String serviceModify;
    /**
     * Service called with Status_ and TBNo_ when one of the status buttons was submitted.
     */
    private String serviceUpdateStatus;
    /**
     * Holds the export key of the second download so the export-detail link can refer to the same
     * result.
     */
    private String serviceDownloadExportKey;
    /**
     * Supplies the default currency, which fills DefCurrency_ and drives the Point2_ decimal
     * lookup in the head form.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Order matters: read number, download, apply a submitted status, download again, then render
     * by the reloaded status, so every button, column and link reflects the stored state. Each
     * early return shows only a message.
     */
    public IPage execute() throws WorkingException, DataValidateException {
        // The buffer key pairs the user code with the form name, so each user has one buffer for
        // this form; it is closed when the try block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{owner.getUserCode(),
                "TFrmTranBG.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a document number nothing can be loaded, so the page returns with only an
            // error message.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的进货退回单单号！");
                return jspPage;
            }

            // The search form carries both the head fields and the status buttons; its id is
            // registered as the element to wait on while the form submits.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // 检查当前UP权限灰色还是可写状态
            ReportOptions report = new ReportOptions(owner);
            // showInUP governs price visibility below: upHide hides price columns and totals,
            // upReadWrite makes prices editable, and any other value shows them read-only.
            TUserUPControl showInUP = report.getShowInUP();

            // 读取单据数据
            LocalService svr1 = new LocalService(owner, serviceDownload);
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataSet dataOut = svr1.dataOut();
            String supCode = dataOut.head().getString("SupCode_");

            {// 单头表单
                // Head fields are declared before the buttons; the record is bound later, after
                // the second download.
                initHeadFields(search, showInUP, dataOut);
            }

            // 设置提交按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmTranBG.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            // readAll returns the button that was submitted with this request, or null on a plain
            // page load, in which case no status change runs.
            ButtonField submit = search.readAll();

            if (submit != null) {
                // The button's data value becomes the new Status_; for example pressing 生效 sends 1
                // to the status service along with the document number.
                int updateStatus = Integer.parseInt(submit.getData());
                LocalService svr2 = new LocalService(owner, serviceUpdateStatus);
                svr2.dataIn().head().setValue("Status_", updateStatus);
                svr2.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr2.exec())
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // Downloading again after a possible status change means the head, grid and status
            // below come from the service rather than from the first copy.
            LocalService svr3 = new LocalService(owner, serviceDownload);
            svr3.dataIn().head().setValue("TBNo_", tbNo);

            if (!svr3.exec()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }
            setServiceDownloadExportKey(svr3.getExportKey());
            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());
            // Status read from the reloaded head decides titles, buttons, editable columns, links
            // and footer buttons for the rest of the page.
            int status = dataOut.head().getInt("Status_");

            // 载入js
            jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");// 防伪码
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/pur/TFrmTranBG_modify-3.js");
            // The inline script passes the supplier-quotation flag, the unit-price decimal places
            // and the status to the page scripts, then starts the page with page_main and
            // initTran.
            jspPage.addScriptCode(html -> {
                // 是否启用供应商报价等级
                boolean supply = SupplyQuotationGrade.isOn(owner);
                html.println("Application.SupplyQuotationGrade=%s;", supply);
                // 原币单价小数位
                html.println("Application.oriUPPoint=%s;", AdminTools.getTBOriUPPoint(owner, TBType.BG));
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", Application.getBean(TranAutoSave.class).getValue(owner));
            });

            // 是否显示那些按钮
            UIHeader header = jspPage.getHeader();
            // Trace: status 0 keeps 保存, 生效 and 作废 and drops 撤销. Status 1 keeps only 撤销. Status -1
            // keeps no buttons. Any other nonzero value keeps only 撤销.
            if (status == 0) {
                header.setPageTitle("修改进货退回单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看进货退回单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1)
                    search.getButtons().remove(bt3);
            }

            // 是否启用包装单位报价系统
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(owner);

            // The grid is placed inside this form, whose id is deleteBody and whose action is
            // TFrmTranBG.deleteBody.
            UIForm acform = new UIForm(jspPage.getContent());

            // 删除表体功能表单
            acform.setId("deleteBody");
            acform.setAction("TFrmTranBG.deleteBody");

            {// 供应商进货退回单明细
                DataGrid grid = new DataGrid(acform);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 lets every detail line of a normal document render on a
                // single page.
                grid.getPages().setPageSize(10000);
                AbstractField it = new StringField(grid, "序", "It_", 2).setReadonly(true);
                AbstractField col14 = new StringField(grid, "商品编号", "PartCode_", 6);
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, "仓别", "CWCode_", 5);
                col2.setOnclick("selectCWCode(this)");
                // The warehouse editor also carries PartCode_ alongside the warehouse code; the
                // column is editable only in draft and is shrunk to zero width when detail
                // warehouses are off.
                col2.getEditor().getDataField().add("PartCode_");
                col2.setReadonly(status != 0);
                boolean cwctrl = EnableTranDetailCW.isOn(owner);
                if (!cwctrl)
                    col2.setWidth(0);
                // Stock and package rate are display-only columns with no editor hook.
                DoubleField col15 = new DoubleField(grid, "仓存量", "CurStock_", 4);
                new DoubleField(grid, "包装量", "Rate1_", 4);
                // 是否开启包装数量录入
                boolean showNum1 = EnablePackageNumInput.isOn(owner);
                // Package count is editable only when the document is a draft and package-number
                // input is enabled; edits to it and to the other hooked columns call onGridEdit().
                DoubleField col3 = new DoubleField(grid, "件数", "Num1_", 3);
                col3.getEditor().setOnUpdate("onGridEdit()");
                col3.setReadonly(status != 0 || !showNum1);
                DoubleField col4 = new DoubleField(grid, "数量", "Num_", 3);
                col4.getEditor().setOnUpdate("onGridEdit()");
                col4.setReadonly(status != 0);
                DoubleField col5 = new DoubleField(grid, "标准价", "GoodUP_", 4);
                DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
                col6.getEditor().setOnUpdate("onGridEdit()");
                // Unit price, discount and package price share one rule: editable only in draft
                // and only when showInUP is upReadWrite.
                col6.setReadonly(status != 0 || showInUP != TUserUPControl.upReadWrite);
                DoubleField col7 = new DoubleField(grid, "折数", "Discount_", 3);
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(status != 0 || showInUP != TUserUPControl.upReadWrite);
                col7.setFormat("0.##");
                DoubleField col8 = new DoubleField(grid, "金额", "OriAmount_", 3);
                // The amount column gets an edit hook only for one specific corporation number;
                // for every other corporation it keeps its default settings.
                if ("224023".equals(owner.getCorpNo())) {
                    col8.getEditor().setOnUpdate("onGridEdit()");
                    col8.setReadonly(status != 0);
                }
                StringField col20 = new StringField(grid, "包装单位", "Unit1_", 3);
                col20.setAlign("center");
                DoubleField col21 = new DoubleField(grid, "包装单价", "BoxOriUP_", 5);
                col21.getEditor().setOnUpdate("onGridEdit()");
                col21.setReadonly(status != 0 || showInUP != TUserUPControl.upReadWrite);
                DoubleField col22 = new DoubleField(grid, "包装金额", "BoxOriAmount_", 5);
                // 没有启用包装单位报价，隐藏包装单位、包装单价、包装金额栏位
                if (!multiQuote) {
                    col20.setWidth(0);
                    col21.setWidth(0);
                    col22.setWidth(0);
                }
                // The raw LotNo_ value is kept as a column, while the 批号 column shows only the
                // part before the first backtick; for example L01`A displays as L01. An empty
                // value prints nothing.
                new StringField(grid, "LotNo_", "LotNo_");
                StringField col23 = new StringField(grid, "批号", "LotNo", 5);
                col23.createText(((record, html) -> {
                    if (!Utils.isEmpty(record.getString("LotNo_"))) {
                        String[] text = record.getString("LotNo_").split("`");
                        html.print(text[0]);
                    }
                }));
                // With prices hidden, the standard price, unit price, discount and amount columns
                // are shrunk to zero width.
                if (showInUP == TUserUPControl.upHide) {// 不显示UP
                    col5.setWidth(0);
                    col6.setWidth(0);
                    col7.setWidth(0);
                    col8.setWidth(0);
                }
                BooleanField col9 = new BooleanField(grid, "赠品", "IsFree_", 3);
                col9.getEditor().setOnUpdate("onGridEdit()");
                col9.setReadonly(status != 0);
                new StringField(grid, "采购单号", "PurNo_");
                // 备注行的展开开关
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue("备注");
                opera2.setName("备注");
                opera2.setShortName("");
                opera2.createUrl(((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                }));

                // 第2行 备注
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "bank_");
                StringField col12 = new StringField(line1, "备注", "Remark_", 2);
                col12.setReadonly(status != 0);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() + 1);

                // 查看--进入修改明细界面
                OperaField opera = new OperaField(grid);
                opera.setName("查看");
                opera.setWidth(3);
                opera.setField("opera");
                opera.setShortName("");
                opera.createUrl(((record, url) -> {
                    url.setSite("TFrmTranBG.modifyBody");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("it", record.getString("It_"));
                }));

                // 删除
                OperaField fdDelete = null;
                if (status == 0) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setWidth(3);
                    fdDelete.setField("fdDelete");
                    fdDelete.setValue("删除");
                    fdDelete.setShortName("");
                    fdDelete.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('TFrmTranBG.deleteBody',%s)",
                                record.getInt("It_")));
                    });
                }
                // 判断是否有权限使用防伪码
                boolean isPartSecurityMenu = CusMenus.isOrderMenu(owner, "FrmPartSecurity");
                OperaField fdScan = null;
                if (isPartSecurityMenu) {
                    fdScan = new OperaField(grid);
                    fdScan.setValue("扫描");
                    fdScan.setShortName("");
                    fdScan.createUrl(((record, url) -> {
                        url.setSite(String.format(
                                "javascript:scanSecurityCode('TFrmTranBG.securityCode','%s','%s','%s','','%s','%s')",
                                record.getString("TBNo_"), record.getString("It_"), status, record.getString("PartCode_"), record.getString("CWCode_")));
                    }));
                }
                // 手机版
                if (owner.getClient().isPhone()) {
                    if (status == 0)
                        grid.addLine().addItem(it, col1, opera, fdDelete, fdScan);
                    else
                        grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    if(showInUP != TUserUPControl.upHide) {
                        grid.addLine().addItem(col8, col5).setTable(true);
                        grid.addLine().addItem(col7, col6).setTable(true);
                    }
                    if (multiQuote) {
                        grid.addLine().addItem(col20, col21).setTable(true);
                        grid.addLine().addItem(col22).setTable(true);
                    }
                    grid.addLine().addItem(col23).setTable(true);
                    grid.addLine().addItem(col9, col2).setTable(true);
                } else { // PC版
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col2);
                    items.add(col14);
                    items.add(col15);
                    items.add(col23);
                    // On PC the callback makes a line visible only when the record's Remark_ is
                    // non-empty, so records without remarks show no remark row.
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                    // 加载字段管理
                    GridColumnsManager gcm = new GridColumnsManager(owner, grid);
                    gcm.loadFromMongo("TFrmTranBG.modify", items, status == 0);
                }
            }
            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar();

            // 帮助连接
            PageHelp.get(toolbar, "TFrmTranBG.modify");

            {// 数据合计
                // Totals appear only when the document has detail rows.
                if (dataOut.size() > 0) {
                    UISheetLine section3 = new UISheetLine(toolbar);
                    section3.setCaption("数据合计");
                    initDataTotal(section3, dataOut, showInUP);
                }
            }

            {// 相关作业
                initLinkOpera(toolbar, dataOut, buff);
            }

            {// 明细导出、打印
                // Export and print links appear only on PC and only for documents with rows;
                // export uses the second download's key, while the print links use the first
                // download's service and key.
                if (dataOut.size() > 0 && !owner.getClient().isPhone()) {
                    UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                    section2.addUrl().setName("导出明细").setSite("TFrmTranBG.exportDetail")
                            .putParam("tbNo", tbNo).putParam("service", getServiceDownload())
                            .putParam("exportKey", getServiceDownloadExportKey());
                    UISheetUrl section3 = new UISheetUrl(toolbar);
                    section3.setCaption("打印报表");
                    initPrintReport(section3, dataOut.head(), tbNo, new ExportFile(svr1.service(), svr1.getExportKey()));
                }
            }
            // 底部按钮
            if (status == 0) {
                footer.addButton("增加", "TFrmTranBG.selectProduct");
                // 在PC表格中显示模式下才显示快录按钮
                if (!owner.getClient().isPhone())
                    footer.addButton("<font color='#8C0044'>快录</font>",
                            String.format("javascript:showRapidInput('%s', 'BG')", supCode));
            }

            // 记录缓存，以便后续返回
            updateBuffer(buff, dataOut);

            // 显示缓存中的提示信息
            String msg = jspPage.getValue(buff, "msg");
            // A message left in the buffer by another action is shown once and then cleared so it
            // does not appear on the next load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 初始化head
    private void initHeadFields(UIFormHorizontal search, TUserUPControl showInUP, DataSet dataOut)
            throws WorkingException, DataValidateException {
        // Document number, both suppliers, warehouse, totals and the statement number are
        // read-only here; date, bank account, remark, tax values and manage number stay editable.
        new StringField(search, "退货单号", "TBNo_").setReadonly(true);
        new CodeNameField(search, "收款供应商", "SupCode_").setNameField("SupName_").setReadonly(true);
        new CodeNameField(search, "发货供应商", "RecCode_").setNameField("RecName_").setReadonly(true).setDialog(DialogConfig.showSupDialog());
        new StringField(search, "存储仓别", "WHCode_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
        // The date field only accepts text shaped like four digits, dash, two digits, dash, two
        // digits, for example 2020-01-31.
        new DateField(search, "单据日期", "TBDate_").setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}")
                .setDialog(DialogConfig.showDateDialog());
        new StringField(search, "银行账户", "BankName_").setDialog("showsaBankNameDialog");
        // Price-related head fields render only when prices are not hidden. When they are hidden,
        // currency, default currency and tax rate remain as hidden fields, and DefCurrency_ is
        // still filled.
        if (showInUP != TUserUPControl.upHide) {
            new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);
            // 是否启用包装单位报价系统
            if (EnableMultiUnitQuotePrice.isOn(owner)) {
                new DoubleField(search, "包装金额", "BoxAmount_").setReadonly(true);
            }
            // The currency block needs the FrmCurrencyRate menu. Point1_ and Point2_ hold the
            // decimal places of the document currency and the default currency, and fall back to 0
            // when no currency row is found.
            if (CusMenus.isOrderMenu(owner, "FrmCurrencyRate")) {
                new StringField(search, "币别", "Currency_").setReadonly(true);
                new DoubleField(search, "汇率", "ExRate_").setReadonly(true);
                new DoubleField(search, "原币金额", "Amount_").setReadonly(true);
                new StringField(search, "母币", "DefCurrency_").setHidden(true);
                search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(owner));
                new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
                int point1 = EntityQuery.findOne(owner, CurrencyHeadEntity.class, dataOut.head().getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);
                search.current().setValue("Point1_", point1);
                new DoubleField(search, "母币小数位", "Point2_").setHidden(true);
                int point2 = EntityQuery.findOne(owner, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(owner)).map(CurrencyHeadEntity::getPoint_).orElse(0);
                search.current().setValue("Point2_", point2);
            }
            new DoubleField(search, "税金", "Tax_");
            DoubleField taxRate = new DoubleField(search, "税率", "TaxRate_");
            // Typing in the tax rate calls onThEdit on each input.
            taxRate.setOninput("onThEdit(this)");
        } else {
            new StringField(search, "币别", "Currency_").setHidden(true);
            new StringField(search, "母币", "DefCurrency_").setHidden(true);
            new DoubleField(search, "税率", "TaxRate_").setHidden(true);
            search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(owner));
        }
        new DoubleField(search, "现收", "CashAmount_").setReadonly(true);
        new StringField(search, "备注", "Remark_");
        new StringField(search, "对账单号", "BillNo_").setReadonly(true);
        // The receive/dispatch category field exists only for one specific corporation number, and
        // its dialog is opened with the argument "0".
        if ("224023".equals(owner.getCorpNo())) {
            CodeNameField rdCodeField = new CodeNameField(search, "入库类别", "RDCode_");
            rdCodeField.setNameField("RDName_");
            rdCodeField.setDialog("showReceiveDispatchDialog", new String[]{"0"});
        }

        // Expander
        new ExpendField(search, "其他内容", "other");
        new StringField(search.getExpender(), "管理编号", "ManageNo_");
        new UserField(search.getExpender(), "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
        new UserField(search.getExpender(), "建档人员", "AppUser_", "AppName").setReadonly(true);
    }

    private void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
        // Adds the related-operation links; which links appear depends on status, stored buffer
        // values, accounting permission and the ticket held in memory.
        DataRow head = dataOut.head();

        // 是否已经生效
        int status = head.getInt("Status_");

        // 相关作业
        String tbNo = dataOut.head().getString("TBNo_");
        UISheetUrl section1 = new UISheetUrl(toolbar);
        // Draft documents get links that change the body: pull from purchase orders, temporary
        // discount, price refresh, paste, grid customisation on PC, and lot-number import.
        if (status == 0) {
            // 从进货单
            section1.addUrl().setName("从进货单").setSite("TFrmTranBG.selectABToBG");
            // 临时优惠功能
            section1.addUrl().setName("临时优惠").setSite("javascript:callForm('TFrmTranBG.tempPreferential')");
            // 更新商品单价
            section1.addUrl().setName("更新商品单价").setSite("TFrmTranBG.updateOriUP");
            // 销售退货单-明细粘贴功能
            String val = jspPage.getValue(buff, "CopyAGToBG_Record");
            if (val != null && !"".equals(val)) {
                CredentialTicket cr = new Gson().fromJson(val, CredentialTicket.class);
                if (cr != null && !"".equals(cr.getTBNo())) {
                    String url = String.format("TFrmTranBG.pasteAGDetailToBody?copyTBNo=%s", cr.getTBNo());
                    section1.addUrl().setName("粘贴销售退货单").setSite(url);
                }
            }
            if (!owner.getClient().isPhone())
                section1.addUrl().setName("表格自定义").setSite("TFrmTranBG.setCustomGrid");
            // 增加批号商品功能
            section1.addUrl().setName("增加批号商品").setSite("TFrmTranBG.importLotNo").putParam("tbNo", tbNo);
        }
        // Effective documents (status 1) get lot-number management, with the status passed along.
        if (status == 1) {
            section1.addUrl().setName("批号管理").setSite("TFrmTranBG.selectLotNo").putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
        }

        // 会计凭证：有凭证录入权限时才显示
        PassportRecord ps = new PassportRecord(owner, "acc.data.input");
        // Voucher links need status 1 and permission to run acc.data.input. Without ToAccNo_ the
        // link lists source records for the document date only. Otherwise it opens the voucher,
        // for example AC01 becomes AC01-1.
        if (status == 1 && ps.isExecute()) {
            String accNo = dataOut.head().getString("ToAccNo_");
            // 若无对应的会计凭证则显示来源单据链接
            if (Utils.isEmpty(accNo)) {
                FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                UrlRecord url = FinanceTools.FrmSourceRecordsUrl(TBType.BG.name(), tbNo, tbDate, tbDate);
                section1.addUrl(url);
            } else {
                UrlRecord url = section1.addUrl();
                url.setName("查看会计凭证");
                url.setSite("TFrmAccBook.modify");
                url.putParam("tbNo", String.format("%s-1", accNo));
                url.setTarget("TFrmAccBook.modify");
            }
        }

        // 复制此单到内存，以便用于粘贴
        CredentialTicket currentTicket = TicketFactory.create(dataOut.head().getString("TB_"));
        CredentialTicket memoryTicket = TicketFactory.load(owner);
        currentTicket.setTBNo(tbNo);
        if (!currentTicket.equals(memoryTicket)) {
            UrlRecord url = section1.addUrl();
            url.setName("复制此单到内存");
            url.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));
            if (status == 0 && memoryTicket != null) {
                UrlRecord url1 = section1.addUrl();
                url1.setName("粘贴");
                url1.setSite(memoryTicket.getPasteUrl("TFrmTranBG.modify", tbNo));
            }
        }

    }

    private void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        // Both print links go to TFrmTranBG.sendPrint with the same service, key, number and
        // status; they differ only in printClassName and type (print1 or print2).
        int status = head.getInt("Status_");

        // 打印出仓通知单
        UrlRecord url2 = section.addUrl();
        url2.setName("打印出仓通知单");
        url2.setSite("TFrmTranBG.sendPrint");
        url2.putParam("service", export.getService());
        url2.putParam("key", export.getKey());
        url2.putParam("tbNo", tbNo);
        url2.putParam("status", String.valueOf(status));
        url2.putParam("class", "TExportTranBG");
        url2.putParam("printClassName", "TRptStockCWOut");
        url2.putParam("type", "print1");

        // 进货退回单
        UrlRecord url3 = section.addUrl();
        url3.setName("打印进货退回单");
        url3.setSite("TFrmTranBG.sendPrint");
        url3.putParam("service", export.getService());
        url3.putParam("key", export.getKey());
        url3.putParam("tbNo", tbNo);
        url3.putParam("status", String.valueOf(status));
        url3.putParam("class", "TExportTranBG");
        url3.putParam("printClassName", "TRptTranBG");
        url3.putParam("type", "print2");
    }

    private void initDataTotal(UISheetLine section, DataSet dataOut, TUserUPControl showInUP) {
        // The quantity total is summed over the rows, for example rows of 2 and 3.5 give 5.5. The
        // amount total is read from the head's TOriAmount_ instead of being summed, and is omitted
        // when prices are hidden.
        double totalNum = 0;
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
        }
        new StrongItem(section).setName("数量汇总").setValue(totalNum).setId("totalNum");

        if (showInUP != TUserUPControl.upHide) {
            new StrongItem(section).setName("金额汇总").setValue(dataOut.head().getDouble("TOriAmount_"))
                    .setId("totalAmount");
        }
    }

    // 记录纪录，便于返回
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        // A draft writes its row count to the shopping cart under this document, while any other
        // status deletes that cart entry.
        DataRow head = dataOut.head();

        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");

        // 判断是否需要清除购物车缓存
        ShoppingImpl shop = Application.getBean(owner, ShoppingImpl.class);
        if (status == 0)
            shop.write(TBType.BG, tbNo, dataOut.size());
        else
            shop.delete(TBType.BG, tbNo);

        // 记录厂商以自动带出
        buff.setValue("supCode", head.getString("SupCode_"));
        // Supplier code and name, and the head warehouse stored as cwCode, are written to the
        // buffer so later pages of this form can fill them in.
        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("supName", head.getString("SupName_"));

    }


    public UICustomPage getJspPage() {
        return jspPage;
    }

    /**
     * Must be set before execute, which writes messages, forms and scripts onto this page.
     */
    public void setJspPage(UICustomPage jspPage) {
        this.jspPage = jspPage;
    }

    public AbstractForm getOwner() {
        return owner;
    }

    /**
     * Must be set before execute, whose first step reads the user code from it to open the buffer.
     */
    public void setOwner(AbstractForm owner) {
        this.owner = owner;
    }

    public String getServiceDownload() {
        return serviceDownload;
    }

    /**
     * The same service name serves both downloads and the export link.
     */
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

    /**
     * Called only when a status button was submitted.
     */
    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }

    public String getServiceDownloadExportKey() {
        return serviceDownloadExportKey;
    }

    /**
     * Also set by execute from the second download, replacing any earlier value.
     */
    public void setServiceDownloadExportKey(String serviceDownloadExportKey) {
        this.serviceDownloadExportKey = serviceDownloadExportKey;
    }

}
