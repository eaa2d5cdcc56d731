/*
 * Builds the web page for viewing and editing one retail sales document, whose number is read from
 * the user's form buffer. `execute` loads the document through the download service and builds the
 * header form and the status buttons. If a status button was submitted, it calls the status
 * service, then reloads the document. From the reloaded status it builds a grid of detail rows
 * with a phone or a desktop layout, side panels for delivery, member, totals, related actions and
 * print links, and footer buttons. Draft documents (status 0) are editable; effective (1) and
 * voided (-1) documents are shown read-only. At the end it writes header values back to the buffer
 * and may redirect to the print page.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableStockCWReport;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.collector.CollectorUtils;
import site.obvoro.common.collector.entity.CollectorProjectEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CredentialTicket;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.OrderChannel;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.BarcodeScan;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Each instance serves one page request and needs its service identifiers set through the setters
 * before `execute` runs.
 */
public class TFrmTranBE_modify_document {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranBE_modify_document.class);

    private final UICustomPage jspPage;
    private final AbstractForm owner;

    /**
     * Service identifier used to load the document head and rows; `execute` calls it twice, once
     * before and once after any status change.
     */
    private String serviceDownload;
    /**
     * Only stored and returned through its accessor pair; `execute` does not call it.
     */
    private String serviceModify;
    // 更新单据状态
    private String serviceUpdateStatus;

    public TFrmTranBE_modify_document(AbstractForm owner, UICustomPage jspPage) {
        this.jspPage = jspPage;
        this.owner = owner;
    }

    /**
     * Returns the page itself, or a `RedirectPage` to the print action when auto print applies.
     * Any exception thrown on the way is logged and shown as the page message.
     */
    public IPage execute() {
        // The buffer is keyed by the user code and the modify form name, so it holds this user's
        // current document number, pending message and auto print flag. try-with-resources closes
        // it when `execute` returns, including on the redirect returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                owner.getUserCode(), "TFrmTranBE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number means there is nothing in the buffer to load, so the page stops with
            // only an error message.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的零售单单号！");
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            // Ties the page's waiting indicator to the search form, so submitting the form shows
            // progress on that form.
            jspPage.setSearchWaitingId(search.getId());

            // 读取权限
            ReportOptions report = new ReportOptions(owner);
            // The price permission here controls two things: whether the price, discount and
            // amount columns are editable (read-write) and whether they are hidden (hide).
            TUserUPControl showOutUP = report.getShowOutUP();

            // This first load gives the card number used by the footer, and later its service name
            // and export key build the print URLs. The grid uses the second load below.
            LocalService svrDownload = new LocalService(owner, serviceDownload);
            svrDownload.dataIn().head().setValue("TBNo_", tbNo);
            if (!svrDownload.exec()) {
                jspPage.setMessage(svrDownload.message());
                return jspPage;
            }
            DataSet dataOut = svrDownload.dataOut();
            String cardNo = dataOut.head().getString("CardNo_");
            // 表头
            initHeadFields(search);

            // Each button carries the target status as its data: "1" for effective, "0" for
            // revoke, "-1" for void. Save and void are plain script buttons of type "button" and
            // call client functions. Effect and revoke submit the form with `updateStatus()`.
            ButtonField btnSave = new ButtonField(search.getButtons(), "保存", "status", "save");
            btnSave.setType("button").setOnclick("saveTran('TFrmTranBE.saveData',this)");
            ButtonField btnEffect = new ButtonField(search.getButtons(), "生效", "status", "1");
            btnEffect.setOnclick("updateStatus()");
            ButtonField btnVoid = new ButtonField(search.getButtons(), "作废", "status", "-1");
            btnVoid.setType("button").setOnclick("cancelAlter(this)");
            ButtonField btnRevoke = new ButtonField(search.getButtons(), "撤销", "status", "0");
            btnRevoke.setOnclick("updateStatus()");
            btnRevoke.setCSSClass_phone("revoke");

            if ("152025".equals(owner.getCorpNo())) {
                dataOut.setSort("UID_ DESC");
            }
            // `readAll` returns the button that submitted the form, or null on a plain page load.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // For example, pressing the effective button gives data "1", so status 1 is sent
                // with the document number.
                int updateStatus = Integer.parseInt(submit.getData());
                LocalService svrStatus = new LocalService(owner, serviceUpdateStatus);
                svrStatus.dataIn().head().setValue("Status_", updateStatus);
                svrStatus.dataIn().head().setValue("TBNo_", tbNo);
                if (!svrStatus.exec()) {
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svrStatus.message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    // This marks only the first result set. The reload below replaces `dataOut`,
                    // so the page always shows the status as stored by the service.
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }
            // 重新取数
            LocalService svrReload = new LocalService(owner, serviceDownload);
            svrReload.dataIn().head().setValue("TBNo_", tbNo);
            if (!svrReload.exec()) {
                jspPage.setMessage(svrReload.message());
                return jspPage;
            }
            dataOut = svrReload.dataOut();
            // `initScript` reads `Status_` from the search form's current record, so this binding
            // must happen before it is called.
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            initScript(search);

            UIHeader header = jspPage.getHeader();
            // Drafts keep save, effect and void but lose revoke. Effective documents keep only
            // revoke, and voided ones (-1) keep no status button.
            if (status == 0) {
                header.setPageTitle("修改零售单");
                search.getButtons().remove(btnRevoke);
            } else {
                header.setPageTitle("查看零售单");
                search.getButtons().remove(btnSave);
                search.getButtons().remove(btnEffect);
                search.getButtons().remove(btnVoid);
                if (status == -1) {
                    search.getButtons().remove(btnRevoke);
                }
            }

            // 表體
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("TFrmTranBE.deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // The page size is large enough that all detail rows normally appear on one page.
            grid.getPages().setPageSize(10000);

            StringField itField = new StringField(grid, "序", "It_", 2);
            itField.setAlign("center");
            itField.setShortName("");
            AbstractField partCodeField = new StringField(grid, "商品编号", "PartCode_", 6);
            DescSpecField descField = new DescSpecField(grid, "品名规格", "PartCode_");
            descField.setShortName("");

            boolean cwctrl = EnableTranDetailCW.isOn(owner);
            StringField cwCodeField = null;
            // The warehouse column appears only when the corp option is on and the client is not a
            // phone, so `cwCodeField` stays null on phones.
            if (cwctrl && !owner.getClient().isPhone()) {
                cwCodeField = new StringField(grid, "仓别", "CWCode_", 5);
                cwCodeField.setOnclick("selectCWCode(this)");
                // Adds `PartCode_` to the editor's data fields, so `selectCWCode` gets the product
                // code along with the warehouse cell.
                cwCodeField.getEditor().getDataField().add("PartCode_");
                cwCodeField.setReadonly(status != 0);
            }

            //仓存量
            DoubleField stockField = new DoubleField(grid, "仓存量", "CurStock_", 4);
            DoubleField numField = new DoubleField(grid, "数量", "Num_", 4);
            numField.getEditor().setOnUpdate("onGridEdit()");
            numField.setReadonly(status != 0);

            DoubleField upField = new DoubleField(grid, "零售价", "GoodUP_", 4);
            DoubleField discountField = new DoubleField(grid, "折数", "Discount_", 3);
            discountField.getEditor().setOnUpdate("onGridEdit()");
            // Discount, unit price and amount are editable only on a draft whose user has
            // read-write price permission. Any other permission value makes them read-only.
            discountField.setReadonly(status != 0 || showOutUP != TUserUPControl.upReadWrite);
            discountField.setFormat("0.##");

            DoubleField oriUPField = new DoubleField(grid, "单价", "OriUP_", 4);
            oriUPField.getEditor().setOnUpdate("onGridEdit()");
            oriUPField.setReadonly(status != 0 || showOutUP != TUserUPControl.upReadWrite);

            DoubleField amountField = new DoubleField(grid, "金额", "OriAmount_", 4);
            amountField.getEditor().setOnUpdate("onGridEdit()");
            amountField.setReadonly(status != 0 || showOutUP != TUserUPControl.upReadWrite);

            BooleanField freeField = new BooleanField(grid, "赠品", "IsFree_", 2);
            freeField.getEditor().setOnUpdate("onGridEdit()");
            freeField.setReadonly(status != 0);

            // With the hide permission the four price columns are kept in the grid but given zero
            // width.
            if (showOutUP == TUserUPControl.upHide) {
                upField.setWidth(0);
                discountField.setWidth(0);
                oriUPField.setWidth(0);
                amountField.setWidth(0);
            }

            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3);
            opera2.setField("opera2");
            opera2.setValue("备注");
            opera2.setName("备注");
            opera2.setShortName("");
            // The link toggles the row's second line by id. For example, record number 3 gives
            // `displaySwitchID('tr3_1')`.
            opera2.createUrl((row, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", row.dataSet().recNo())));

            // 添加一行备注列，用javascript控制visible来隐藏
            AbstractGridLine line1 = grid.getLine(1);
            // An empty first cell takes position 0 in the second line, so the remark field lands
            // at cell 1.
            new StringField(line1, "", "").createText((row, html) -> {
            });

            StringField remarkField = new StringField(line1, "备注", "Remark_", 2);
            remarkField.setReadonly(status != 0);
            // The remark cell spans one more than the master line's field count at this point. For
            // example, with 12 master fields the remark spans 13 columns.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() + 1);

            // For these two corp numbers the page leaves out the per-row view link, the history
            // copy, ticket copy and barcode print entries, and the add and quick-entry footer
            // buttons. The footer offers barcode scanning instead.
            boolean isCustom = "171005".equals(owner.getCorpNo()) || "201006".equals(owner.getCorpNo());
            OperaField opera = null;
            if (!isCustom) {
                opera = new OperaField(grid);
                opera.setName("查看");
                opera.setWidth(3);
                opera.setField("opera");
                opera.setShortName("");
                opera.createUrl((row, url) -> {
                    url.setSite("TFrmTranBE.modifyBody");
                    url.putParam("tbNo", row.getString("TBNo_"));
                    url.putParam("it", row.getString("It_"));
                });
            }
            OperaField fdDelete = null;
            // Delete links exist only for drafts. `reloadPage` is defined here because each delete
            // link passes it to `deleteAlter` as its callback.
            if (status == 0) {
                jspPage.addScriptFunction(html -> html.println("function reloadPage() {location.reload();}"));
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue("删除");
                fdDelete.setShortName("");
                // The row's `It_` is inserted unquoted as a number, for example
                // `deleteAlter('TFrmTranBE.deleteBody',5,'',reloadPage)`.
                fdDelete.createUrl((row, url) -> url.setSite(String.format("javascript:deleteAlter(" +
                        "'TFrmTranBE.deleteBody',%s,'',reloadPage)", row.getInt("It_"))));
            }

            //手机版样式
            if (owner.getClient().isPhone()) {

                // On phones the quantity cell is a raw input. Its `data-num_` attribute holds a
                // JSON object of the row's pricing, warehouse, remark and free flag values, so
                // `onGridEdit_phone` can recalculate the row on the client side.
                numField.createText((row, html) -> {
                    String input = "<input type='text' role='Num_' value='%s' " +
                            "data-num_='%s' " +
                            " style='width: 5em' onclick='this.select()' " +
                            "oninput='onGridEdit_phone(this)')/>";

                    Map<String, String> map = new HashMap<>();

                    map.put("It_", row.getString("It_"));
                    map.put("Discount_", row.getString("Discount_"));
                    map.put("OriUP_", row.getString("OriUP_"));
                    map.put("GoodUP_", row.getString("GoodUP_"));
                    map.put("Num_", row.getString("Num_"));
                    map.put("OriAmount_", row.getString("OriAmount_"));
                    map.put("CWCode_", row.getString("CWCode_"));
                    map.put("Rate1_", row.getString("Rate1_"));
                    map.put("Remark_", row.getString("Remark_"));
                    map.put("IsFree_", row.getString("IsFree_"));

                    html.println(input, row.getString(numField.getField()), new Gson().toJson(map));
                });

                // The discount input carries only its role and value; the client script finds the
                // row data through the quantity input's JSON.
                discountField.createText((row, html) -> {
                    String input = "<input type='text' role='Discount_' value='%s' " +
                            " style='width: 5em' onclick='this.select()' " +
                            "oninput='onGridEdit_phone(this)')/>";

                    html.println(input, row.getString(discountField.getField()));
                });

                oriUPField.createText((row, html) -> {
                    String input = "<input type='text' role='OriUP_' value='%s' " +
                            " style='width: 5em' onclick='this.select()' " +
                            "oninput='onGridEdit_phone(this)')/>";

                    html.println(input, row.getString(oriUPField.getField()));
                });

                // The amount is shown as text in a span tagged with its field name, so client-side
                // recalculation can find the span and update it.
                amountField.createText((row, html) -> {
                    html.println("<span role='%s'>%s</span>", amountField.getField(), row.getString(amountField.getField()));
                });

                // The phone layout stacks each record into several lines. The first line adds the
                // delete link only for drafts, and the price lines are left out entirely when
                // prices are hidden.
                if (status == 0) {
                    //第一排
                    grid.addLine().addItem(itField, descField, opera, fdDelete);
                } else {
                    grid.addLine().addItem(itField, descField, opera);
                }
                //第二排
                grid.addLine().addItem(cwCodeField, numField).setTable(true);
                if (showOutUP != TUserUPControl.upHide) {
                    //第三排
                    grid.addLine().addItem(upField, discountField).setTable(true);
                    //第四排
                    grid.addLine().addItem(oriUPField, amountField).setTable(true);

                }
                //第五排
                grid.addLine().addItem(freeField).setTable(true);
            } else {
                //网页版样式

                List<AbstractField> items = new ArrayList<>();
                // On desktop these fields are handed to the column manager together with the grid.
                // The manager loads the user's saved column layout under the modify form's key,
                // and the last argument is true only for drafts.
                items.add(cwCodeField);
                items.add(stockField);
                items.add(partCodeField);

                // 备注为空时隐藏备注行
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                GridColumnsManager gcm = new GridColumnsManager(owner, grid);
                gcm.loadFromMongo("TFrmTranBE.modify", items, status == 0);
            }

            // 底部栏位
            UIFooter footer = jspPage.getFooter();

            // 右侧菜单
            UIToolbar toolbar = jspPage.getToolBar();
            //基本栏位-地址
            initAddress(toolbar, dataOut);

            // 表頭-會員資料
            initHeadInfo(toolbar, dataOut);

            // 数据合计
            if (dataOut.size() > 0) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");
                initDataTotal(section3, dataOut, showOutUP);

                jspPage.addCssFile("css/TFrmTranBE.css");
                if (!jspPage.isPhone()) {
                    jspPage.addCssFile("css/TFrmTranBE-pc.css");
                }
                UIDiv totalSum = new UIDiv(acform).setCssClass("totalSum");
                // `arAmount` excludes this document. The combined receivable adds the document's
                // total, so 120 outstanding plus a total of 80 shows 200. `arAmount == 0 ? 0 :
                // arAmount` turns a negated zero (-0.0) into 0 for display.
                double arAmount = getVipAmount(dataOut.head().getString("CardNo_"), dataOut.head().getString("TBNo_"));
                double cashAmount = arAmount + dataOut.head().getDouble("TOriAmount_");
                // Drafts show both the receivable before this document and the combined
                // receivable. Other statuses show only the account receivable.
                if (dataOut.head().getInt("Status_") == 0) {
                    new StrongItem(new UIDiv(totalSum)).setName("不含本单应收").setValue(arAmount == 0 ? 0 : arAmount).setId("arAmount");
                    new StrongItem(new UIDiv(totalSum)).setName("合计应收").setValue(cashAmount).setId("cashAmount");
                } else {
                    new StrongItem(new UIDiv(totalSum)).setName("应收帐款").setValue(arAmount == 0 ? 0 : arAmount);
                }
            }

            // 关联操作
            initLinkOpera(toolbar, dataOut, isCustom);

            // 打印报表
            if (dataOut.size() > 0) {
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption("打印报表");
                // The print links use the service and export key from the first download call.
                initPrintReport(section2, dataOut.head(), tbNo,
                        new ExportFile(svrDownload.service(), svrDownload.getExportKey()));
            }

            // 關聯功能
            initBottom(footer, status, isCustom, cardNo, tbNo);

            //档头的基本信息写入内存
            updateBuffer(buff, dataOut);

            // 提示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            //保存后自动打印
            if (buff.getBoolean("autoPrint") && isAutoPrint()) {
                buff.setValue("autoPrint", false);
                UrlRecord printUrl = new UrlRecord();
                printUrl.setSite("TFrmTranBE.sendPrint");
                printUrl.putParam("service", svrDownload.service());
                printUrl.putParam("key", svrDownload.getExportKey());
                printUrl.putParam("tbNo", tbNo);
                printUrl.putParam("status", "" + status);
                printUrl.putParam("class", "TExportTranBE");
                printUrl.putParam("printClassName", "TRptTranBE");
                printUrl.putParam("type", "TranBE");
                return new RedirectPage(owner, printUrl.getUrl());
            }

            //生效后自动打印
            if (submit != null && status == 1 && isAutoPrint()) {
                UrlRecord printUrl = new UrlRecord();
                printUrl.setSite("TFrmTranBE.sendPrint");
                printUrl.putParam("service", svrDownload.service());
                printUrl.putParam("key", svrDownload.getExportKey());
                printUrl.putParam("tbNo", tbNo);
                printUrl.putParam("status", "" + status);
                printUrl.putParam("class", "TExportTranBE");
                printUrl.putParam("printClassName", "TRptTranBE");
                printUrl.putParam("type", "TranBE");
                return new RedirectPage(owner, printUrl.getUrl());
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            jspPage.setMessage(e.getMessage());
        }
        return jspPage;
    }

    /**
     * Requires `search` to already hold the reloaded head record. The emitted script passes the
     * status, the user's auto-save option and the unit price point setting for this document type
     * to the client functions.
     */
    private void initScript(UIFormHorizontal search) {
        // 脚本函数
        jspPage.addScriptFile("js/retail/TFrmTranBE_modify-3.js");
        int status = search.current().getInt("Status_");
        jspPage.addScriptCode(html -> {
            html.println("page_main(%s);", status);
            html.println("trPosition();");
            html.println("ModifyShortcuts();");
            html.println("initTran('%s');", Application.getBean(TranAutoSave.class).getValue(owner));
            html.println("Application.oriUPPoint=%s;", AdminTools.getTBOriUPPoint(owner, TBType.BE));
        });
    }

    /**
     * Declares the header inputs bound to head fields such as `TBNo_` and `TBDate_`. Less used
     * fields go into the collapsible section. The date input must match `\d{4}-\d{2}-\d{2}`, for
     * example 2020-01-31.
     */
    private void initHeadFields(UIFormHorizontal search) {
        new StringField(search, "零售单号", "TBNo_").setReadonly(true);
        new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
        new StringField(search, "发货仓别", "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);

        new CodeNameField(search, "零售客户", "CusCode_").setNameField("CusName_").setReadonly(true);
        new StringField(search, "商家备注", "Remark_");
        new StringField(search, "<a href=\"TFrmTranBE.searchVipInfo\" id='searchVipInfo'>变更会员</a>", "VipName_").setReadonly(true);

        new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);
        new StringField(search, "<a href=\"TFrmTranBE.selectLogistics\">物流信息</a>", "Logistics_").setReadonly(true);
        new StringField(search, "管理编号", "ManageNo_");
        new StringField(search, "对账单号", "BillNo_").setReadonly(true);

        // 表头其他栏位
        new ExpendField(search, "其他内容", "other");
        new CodeNameField(search.getExpender(), "业务人员", "SalesCode_").setNameField("SalesName_").setDialog(DialogConfig.showsalesmanDialog()).setReadonly(true);
        new UserField(search.getExpender(), "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
        new UserField(search.getExpender(), "建档人员", "AppUser_", "AppName").setReadonly(true);

        OptionField option = new OptionField(search.getExpender(), "订单类别", "OrderChannel_");
        option.copyValues(OrderChannel.getItems());
    }

    /**
     * Drafts get add, quick entry and discount buttons, or barcode scanning in the special corp
     * case, plus a checkout button. Effective documents get only a new-document button; voided
     * ones get no footer buttons.
     */
    private void initBottom(UIFooter footer, int status, boolean isCustom, String cardNo, String tbNo) {
        if (status == 0) {
            AppClient client = owner.getClient();
            if (!isCustom) {
                footer.addButton("增加", "TFrmTranBE.selectProduct");
                if (!owner.getClient().isPhone()) {
                    // Quick entry passes the member card number to `showRapidInput` so entries can
                    // be tied to that member.
                    footer.addButton("<font color='#8C0044'>快录</font>", String.format("javascript:showRapidInput('%s', 'BE')", cardNo));
                }
            } else {
                footer.addButton("条码扫描", "TFrmTranBE.scanBarcode");
            }
            footer.addButton("结账", "TFrmTranBE.accounts");
            if (!client.isPhone() && !isCustom) {
                footer.addButton("优惠", "javascript:callForm('TFrmTranBE.tempPreferentialAppendBody');");
                // On desktop a barcode box posts scanned codes to the input action. The script
                // selects its text on load and on each click, so a new scan replaces the old code.
                BarcodeScan barcodeScan = new BarcodeScan();
                barcodeScan.setOwner(footer);
                barcodeScan.setAction("TFrmTranBE.inputFromBarcode");
                jspPage.addScriptCode(html -> {
                    html.print("$('#%s').select();", barcodeScan.getId());
                    //选中事件，避免重复录入时，内容需要全部删除
                    html.print("$('#%s').click(function(){$(this).select();});", barcodeScan.getId());
                });
            } else {
                if (!isCustom) {
                    footer.addButton("扫描", "TWebScanBarcode");
                }
            }
        } else if (status == 1) {
            footer.addButton("新单", "TFrmTranBE.appendStep1");
        }
    }

    /**
     * Shows member name, card, receivable, phone and discount type. Point details appear only when
     * both `IntegralRate_` and `Exchange_` are positive.
     */
    private void initHeadInfo(UIComponent toolbar, DataSet dataOut) throws WorkingException {
        DataRow head = dataOut.head();
        UISheetLine section = new UISheetLine(toolbar);
        section.setCaption("会员信息（F8变更会员）");
        // 未生效且非打折优惠的单据，显示积分抵扣按钮
        if (head.getInt("Status_") == 0) {
            // The points-deduction link appears only for drafts whose discount type is 0 (points);
            // type 1 is discount-rate pricing.
            if (head.getDouble("DisAcountType_") == 0) {
                section.getOperaUrl().setName("积分抵扣").setUrl("TFrmTranBE.selectVipCard");
            }
        }

        new UIText(section).setText(head.getString("VipName_") + "，" + head.getString("CardNo_"));
        String disAccountType;
        if (head.getDouble("DisAcountType_") == 1) {
            disAccountType = "打折优惠";
        } else {
            disAccountType = "积分优惠";
        }
        String cardNo = head.getString("CardNo_");
        // This calls `getVipAmount` separately from the totals panel and reads the cache or the
        // service again.
        new UIText(section).setText("应收账款：" + Utils.roundTo(getVipAmount(cardNo, head.getString("TBNo_")), -2));
        new UIText(section).setText("手机：" + head.getString("VipPhone_") + "，" + disAccountType);
        double exchange = head.getDouble("Exchange_");
        if (head.getDouble("IntegralRate_") > 0 && exchange > 0) {
            double values = head.getDouble("Values_");
            double useValues = head.getDouble("UseValues_");
            // Available points equal total minus used, for example 500 - 120 = 380.
            double doValues = values - useValues;
            new UIText(section).setText(String.format("总积分：%s，可用积分：%s", values, doValues));
            new UIText(section).setText("抵扣金额：" + head.getDouble("WorthCash_"));
        }
        if (head.getDouble("DisAcountType_") == 1) {
            new UIText(section).setText("打折率：" + head.getDouble("Discount_"));
        }
    }

    /**
     * Checks the Redis value under corp, card and document number joined by dashes first, for
     * example "C1-V9-BE1". A cached value is returned as stored. Otherwise the service result
     * `ARAmount_` is negated. A non-numeric cached value makes `parseDouble` throw; both that
     * exception and a service failure reach `execute`'s handler.
     */
    private double getVipAmount(String cardNo, String tbNo) throws WorkingException {
        String redisAmount = Redis.getValue(String.join("-", owner.getCorpNo(), cardNo, tbNo));
        if (!Utils.isEmpty(redisAmount))
            return Double.parseDouble(redisAmount);

        LocalService svr = new LocalService(owner);
        // The receivable query sends only the card number, so the document number affects the
        // cache key but not the service call.
        svr.setSign(CrmServices.TAppVipCard.getARAmount);
        DataRow headIn = svr.dataIn().head();
        headIn.setValue("CardNo_", cardNo);
        if (svr.exec()) {
            return -svr.dataOut().head().getDouble("ARAmount_");
        } else {
            throw new WorkingException(svr.message());
        }
    }

    /**
     * Sums `Num_` over all rows by fetching through the data set. For example, rows of 2, 1.5 and
     * 4 give 7.5. The head values give amounts, payments and change, and receivables follow the
     * same draft or final split as under the grid.
     */
    private void initDataTotal(UISheetLine section2, DataSet dataOut, TUserUPControl showOutUP) throws WorkingException {
        DataRow head = dataOut.head();
        double totalNum = 0;
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
        }
        if (head.getInt("Status_") == 0) {
            // The checkout link in the panel is given only for drafts, matching the footer button.
            section2.getOperaUrl().setName("结账").setUrl("TFrmTranBE.accounts").setId("accounts");
        }
        UIComponent line1 = new UIComponent(section2);
        new StrongItem(line1).setName("总数量").setValue(totalNum).setId("totalNum");
        // The total amount is left out when prices are hidden. Payment lines are shown regardless
        // of price permission.
        if (showOutUP != TUserUPControl.upHide) {
            new StrongItem(line1).setName("，总金额").setValue(head.getDouble("TOriAmount_")).setId("totalAmount");
        }
        UIComponent line2 = new UIComponent(section2);
        new StrongItem(line2).setName("现金").setValue(head.getDouble("PayAmount_"));
        new StrongItem(line2).setName("，找零").setValue(head.getDouble("GiveAmount_"));
        UIComponent line3 = new UIComponent(section2);
        new StrongItem(line3).setName("刷卡").setValue(head.getDouble("BankAmount_"));
        new UIText(line3).setText("，账户：" + head.getString("BankName_"));
        UIComponent line4 = new UIComponent(section2);
        new StrongItem(line4).setName("代收").setValue(head.getDouble("FastAmount_"));
        new UIText(line4).setText("，企业：" + head.getString("FastName_"));

        double arAmount = getVipAmount(head.getString("CardNo_"), head.getString("TBNo_"));
        double cashAmount = arAmount + dataOut.head().getDouble("TOriAmount_");
        UIComponent line5 = new UIComponent(section2);
        if (dataOut.head().getInt("Status_") == 0) {
            new StrongItem(line5).setName("不含本单应收").setValue(arAmount == 0 ? 0 : arAmount).setId("arAmount");
            UIComponent line6 = new UIComponent(section2);
            new StrongItem(line6).setName("合计应收").setValue(cashAmount).setId("cashAmount");
        } else {
            new StrongItem(line5).setName("应收帐款").setValue(arAmount == 0 ? 0 : arAmount);
        }
    }

    /**
     * Builds the related actions list. Editing tools appear only for drafts. Lot management is
     * shown for anything but voided documents, and accounting links only for effective ones with
     * the input permission.
     */
    private void initLinkOpera(UIToolbar toolbar, DataSet dataOut, boolean isCustom) {
        int status = dataOut.head().getInt("Status_");
        String tbNo = dataOut.head().getString("TBNo_");

        UISheetUrl section3 = new UISheetUrl(toolbar);
        if (status == 0) {
            if (!isCustom) {
                section3.addUrl().setName("复制历史单据").setSite("TFrmTranBE.selectHistoryBE");
            }
            section3.addUrl().setName("本单批次打折").setSite("TFrmTranBE.batchDiscount");
            section3.addUrl().setName("临时优惠").setSite("javascript:callForm('TFrmTranBE.tempPreferentialAppendBody');");
            section3.addUrl().setName("更新商品单价").setSite("TFrmTranBE.updateOriUP");
            if (!owner.getClient().isPhone()) {
                section3.addUrl().setName("表格自定义").setSite("TFrmTranBE.setCustomGrid");
            }
        }

        if (status != -1) {
            section3.addUrl().setName("批号管理").setSite("TFrmTranBE.selectLotNo").putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
        }

        PassportRecord ps = new PassportRecord(owner, "acc.data.input");
        // With no accounting number yet, it links to the source records for the document date,
        // used as both start and end. Otherwise it opens that voucher with "-1" appended, for
        // example "AC1" becomes "AC1-1".
        if ((status == 1) && ps.isExecute()) {
            String accNo = dataOut.head().getString("ToAccNo_");
            if (Utils.isEmpty(accNo)) {
                FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                UrlRecord sourceUrl = FinanceTools.FrmSourceRecordsUrl(TBType.BE.name(), tbNo, tbDate, tbDate);
                section3.addUrl(sourceUrl);
            } else {
                //查看凭证
                UrlRecord accBookUrl = section3.addUrl();
                accBookUrl.setName("查看会计凭证");
                accBookUrl.setSite("TFrmAccBook.modify");
                accBookUrl.putParam("tbNo", String.format("%s-1", accNo));
                accBookUrl.setTarget("TFrmAccBook.modify");
            }
        }

        if (status == 1 && CusMenus.isOrderMenu(owner, "FrmFurnitureBE")) {
            section3.addUrl().setName("出货扫描(家具)").setSite("FrmFurnitureBE.scan?tbNo=" + tbNo);
        }
        if (CusMenus.isOrderMenu(owner, "FrmStudentProgram")) {
            section3.addUrl().setName("有成助学计划").setSite("FrmStudentProgram?tbNo=" + tbNo);
        }

        // The current ticket is built from the document type and number and compared with the one
        // stored for the user. Copy is offered only when they differ, so the same document is not
        // copied over itself.
        CredentialTicket currentTicket = TicketFactory.create(dataOut.head().getString("TB_"));
        CredentialTicket memoryTicket = TicketFactory.load(owner);
        currentTicket.setTBNo(tbNo);

        if (!currentTicket.equals(memoryTicket) && !isCustom) {
            UrlRecord copyUrl = section3.addUrl();
            copyUrl.setName(String.format("<img src=\"%s\"/>复制此单到内存", ImageConfig.COPY()));
            copyUrl.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));

            // Paste needs an editable draft and a stored ticket. The paste URL returns to this
            // page for this document number.
            if (status == 0 && memoryTicket != null) {
                UrlRecord pasteUrl = section3.addUrl();
                pasteUrl.setName(String.format("<img src=\"%s\"/>粘贴", ImageConfig.PASTE()));
                pasteUrl.setSite(memoryTicket.getPasteUrl("TFrmTranBE.modify", tbNo));
            }
        }

        section3.addUrl().setName("增加新单").setSite("TFrmTranBE.appendStep1");

        if (!isCustom) {
            section3.addUrl().setName("功能条码").setSite("javascript:printBarcode();");
        }

        section3.addUrl().setName("零售退货单").setSite("TFrmTranAI");

        /*选单登记*/
        CollectorUtils.buildCollectorQRCode(owner, section3, dataOut,
                CollectorProjectEntity.CollectorTypeEnum.登记, CollectorProjectEntity.CollectorObjTypeEnum.零售单,
                "TFrmTranBE.modify");

        section3.addUrl().setName("从采集器导入")
                .setSite("FrmCollector.collectorProject")
                .putParam("tbNo", tbNo).putParam("tb", TBType.BE.name()).putParam("leftUrl", "TFrmTranBE.modify");

        /*促销包*/
        boolean custom = status == 0 && (
                "172019".equals(owner.getCorpNo()) ||
                        "172020".equals(owner.getCorpNo()) ||
                        "172021".equals(owner.getCorpNo()));

        if (custom) {
            section3.addUrl().setName("导入促销包").setSite("javascript:importTranSP()");

            jspPage.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='TFrmTranBE.importTranSP'>");
                html.println("<div>促销单号：");
                html.println(
                        "<input type='text' id='SPNo_' name='SPNo_' required='required' autocomplete='off' placeholder='请输入促销包单号'>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>导入</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });
        }
    }

    // 打印报表
    private void initPrintReport(UISheetUrl section4, DataRow head, String tbNo, ExportFile export) {
        // Print links are given only on non-phone clients. All of them share the same service, key
        // and status and differ only in report class and type.
        if (!owner.getClient().isPhone()) {
            UrlRecord smallTicketUrl = section4.addUrl();
            smallTicketUrl.setName("零售小票");
            smallTicketUrl.setSite("TFrmTranBE.sendPrint");
            smallTicketUrl.putParam("service", export.getService());
            smallTicketUrl.putParam("key", export.getKey());
            smallTicketUrl.putParam("tbNo", tbNo);
            smallTicketUrl.putParam("status", head.getString("Status_"));
            smallTicketUrl.putParam("class", "TExportTranBE");
            smallTicketUrl.putParam("printClassName", "TRptTranBE");
            smallTicketUrl.putParam("type", "TranBE");

            UrlRecord sheetUrl = section4.addUrl();
            sheetUrl.setName("零售单");
            sheetUrl.setSite("TFrmTranBE.sendPrint");
            sheetUrl.putParam("service", export.getService());
            sheetUrl.putParam("key", export.getKey());
            sheetUrl.putParam("tbNo", tbNo);
            sheetUrl.putParam("status", head.getString("Status_"));
            sheetUrl.putParam("class", "TExportTranBE");
            sheetUrl.putParam("printClassName", "TRptTranOutBE");
            sheetUrl.putParam("type", "OutBE");

            UrlRecord shopSheetUrl = section4.addUrl();
            shopSheetUrl.setSite("TFrmTranBE.sendPrint");
            shopSheetUrl.setName("网店零售单");
            shopSheetUrl.putParam("type", "OutShop");
            shopSheetUrl.putParam("service", export.getService());
            shopSheetUrl.putParam("key", export.getKey());
            shopSheetUrl.putParam("status", head.getString("Status_"));
            shopSheetUrl.putParam("tbNo", tbNo);
            shopSheetUrl.putParam("class", "TExportTranBE");
            shopSheetUrl.putParam("printClassName", "TRptTranOutShop");

            UrlRecord courierUrl = section4.addUrl();
            courierUrl.setSite("TFrmTranBE.sendPrint");
            courierUrl.setName("物流(快递)单");
            courierUrl.putParam("service", export.getService());
            courierUrl.putParam("key", export.getKey());
            courierUrl.putParam("tbNo", tbNo);
            courierUrl.putParam("cardNo", head.getString("CardNo_"));
            courierUrl.putParam("logistics", head.getString("Logistics_"));
            courierUrl.putParam("status", head.getString("Status_"));
            courierUrl.putParam("class", "TExportTranBE");
            courierUrl.putParam("printClassName", "TRptCourier");
            courierUrl.putParam("type", "Courier");
            /********************************************************
             * ********************仓别出仓通知单*****************************
             */
            boolean enableStockCWReport = EnableStockCWReport.isOn(owner);
            // The warehouse dispatch notice is added only when its corp option is on.
            if (enableStockCWReport) {
                UrlRecord stockCWUrl = section4.addUrl();
                stockCWUrl.setName("出仓通知单");
                stockCWUrl.setSite("TFrmTranBE.sendPrint");
                stockCWUrl.putParam("service", export.getService());
                stockCWUrl.putParam("key", export.getKey());
                stockCWUrl.putParam("tbNo", tbNo);
                stockCWUrl.putParam("status", head.getString("Status_"));
                stockCWUrl.putParam("class", "TExportTranBE");
                stockCWUrl.putParam("printClassName", "TRptStockCWOut");
                stockCWUrl.putParam("type", "CWOut");
            }
        }
    }

    /**
     * A draft records its row count in the shopping record; any other status removes the document
     * from it. The buffer keeps the customer, the warehouse (from `WHCode_`) and the card as the
     * last used values.
     */
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");

        ShoppingImpl shop = Application.getBean(owner, ShoppingImpl.class);
        if (status == 0) {
            shop.write(TBType.BE, tbNo, dataOut.size());
        } else {
            shop.delete(TBType.BE, tbNo);
        }

        // 增加记录最后操作资料到内存
        buff.setValue("cusCode", head.getString("CusCode_"));
        buff.setValue("cwCode", head.getString("WHCode_"));
        buff.setValue("cardNo", head.getString("CardNo_"));
    }

    // 获取零售单是否自动打印设置
    private boolean isAutoPrint() {
        LocalService svr = new LocalService(owner, AdminServices.TAppTBOptions.Download.id());
        svr.dataIn().head().setValue("TB_", TBType.BE.name());
        if (!svr.exec()) {
            jspPage.setMessage(String.format("%s自动打印失败：%s", jspPage.getMessage(), svr.message()));
            return false;
        }
        return svr.dataOut().head().getBoolean("AutoPrint_");
    }

    /**
     * Fills the delivery panel from head fields. Its copy link joins the text of each paragraph
     * with spaces and passes it to `copyText`, which relies on the clipboard script loaded here.
     */
    private void initAddress(UIToolbar toolbar, DataSet dataOut) throws Exception {
        DataRow record = dataOut.head();

        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption("收货信息");
        section2.setId("receiving");
        section2.addLine("收货人员：%s", record.getString("Contact_"));
        section2.addLine("联系电话：%s %s", record.getString("Tel_"), record.getString("Mobile_"));
        section2.addLine("收货地址：%s", record.getString("Address_"));
        section2.addLine("物流公司：%s", record.getString("Logistics_"));
        section2.addLine("快递单号：%s", record.getString("FastMail_"));

        jspPage.addScriptFile("js/clipboard.min.js");
        UrlMenu operaUrl = section2.getOperaUrl();
        operaUrl.setName("复制");
        operaUrl.setUrl(
                "javascript:copyText($('#receiving').find('.contents p').map(function(){return $(this).text()}).get().join(' '))");
    }

    public String getServiceDownload() {
        return serviceDownload;
    }

    /**
     * Must be set before `execute`, which passes it to both download calls.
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
     * Needed only when a status button is submitted during `execute`.
     */
    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }
}
