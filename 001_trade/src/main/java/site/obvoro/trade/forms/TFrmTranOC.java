/*
 * Serves the online-order (OC) screens: a searchable list with per-row actions, a history view
 * with export, an edit page for one order's head and lines, and many follow-up actions. These
 * include approving, locking, converting to retail or other documents, adding products or bundles,
 * and importing, editing or decrypting the delivery address. Pages collect input, call local
 * trade, CRM and PDM services, and turn each result into a page, a redirect or a JSON or
 * ResultMessage reply. Per-user MemoryBuffer objects carry state between requests: "TFrmTranOC"
 * holds list search values and messages, "TFrmTranOC.modify" holds the order being edited, and
 * other keys hold multi-step wizard data. Most actions write a "msg" value into a buffer and
 * redirect, and the destination page shows that text once and then blanks it. saveData and
 * copyAddress read the order number straight from the modify buffer, so they depend on a page
 * having stored it there first.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.qimen.api.response.ReceiverinfoQueryResponse;
import com.taobao.api.ApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.TradeMallAssignCorpNo;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.LinkShopInfoEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.OrderChannel;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.mall.entity.ShopStatus;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.services.GetVipProductPrice;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.taobao.qimen.QimenOaidTool;
import site.obvoro.common.taobao.qimen.QimenOrderCreateImpl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.other.UIInputText;
import site.obvoro.common.ui.page.JspPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope gives each request its own form instance, so nothing set on an instance carries
 * over between requests; only the static maps below are shared. As a ShoppingForm, this form is
 * the target that the product picker opened from selectProduct hands its chosen items to, through
 * appendBody.
 */
@Description("(该功能仅对部分客户开放)")
@Webform(module = "TOrd", name = "电商订单管理", group = MenuGroupEnum.选购菜单)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2023-10-10")
public class TFrmTranOC extends CustomForm implements ShoppingForm {
    /**
     * Used for error logs from modify and decrypt and for info logs of each per-order failure in
     * the batch loops.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmTranOC.class);
    /**
     * Read only by changeBEStep3, which looks up the document type returned by the conversion
     * service and uses the matching page to build a link to the new document. A type with no entry
     * gives null, and the link is then built with a null site.
     */
    private static final Map<String, String> tran = new LinkedHashMap<>();
    private static final List<String> arrArea = new ArrayList<>();
    /**
     * Turns the LogStatus_ code of an order's latest dispatch log into the label shown in the
     * right-hand panel of modify. Keys are strings "0" to "9", so the lookup must use getString;
     * an unknown code yields null and prints as such.
     */
    private static final Map<String, String> logStatus = new HashMap<>();

    static {
        arrArea.add("北京");
        arrArea.add("上海");
        arrArea.add("天津");
        arrArea.add("重庆");

        // Codes 0 to 9 cover the dispatch life cycle of an order, from the upstream assignment
        // through downstream accept, reject, cancel and ship, to final receipt.
        logStatus.put("0", "上游派单");
        logStatus.put("1", "上游退单");
        logStatus.put("2", "下游超时");
        logStatus.put("3", "下游接单");
        logStatus.put("4", "下游拒单");
        logStatus.put("5", "下游撤单");
        logStatus.put("6", "下游发货");
        logStatus.put("7", "总部发货");
        logStatus.put("8", "供应商发货");
        logStatus.put("9", "完成收货");

        // Keys use TBType.name(), which must match the TB_ value that the changeTranOCToBE service
        // returns, or the lookup misses.
        tran.put(TBType.BE.name(), "TFrmTranBE.modify");
        tran.put(TBType.BC.name(), "TFrmTranBC.modify");
        tran.put(TBType.AB.name(), "TFrmTranAB.modify");
        tran.put(TBType.RB.name(), "TFrmPaidRB.modify");
    }

    /**
     * Builds the main list page: search form, result grid, per-row sub lines and footer batch
     * buttons, then shows any pending message left by a redirecting action. A failed search
     * service returns the page early with only the message and no grid.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("网单");
        jspPage.addScriptFile("js/clipboard.min.js");

        UIFooter footer = jspPage.getFooter();
        // 多选状态栏赋值
        footer.setCheckAllTargetId("checkBoxName");

        // The checkboxes drawn in the grid are named checkBoxName, which matches the footer's
        // check-all target; this form posts them to modifySelect, and the batch handlers read the
        // same name with getParameterValues.
        UIForm acForm = new UIForm(jspPage.getContent());
        acForm.setId("form2");
        acForm.setAction("TFrmTranOC.modifySelect");
        // These footer buttons run page scripts, which are expected to post the checked order
        // numbers to batchUpdateStatus, batchChangeBEStep1, batchLockOC and batchUnLockOC. Plugins
        // may insert their own buttons between them.
        footer.addButton("核准派发", "javascript:batchUpdateStatus();");
        footer.addButton("核准并转零售单", "javascript:beachChangeBE();");
        Plugins.attachFooter(this, footer, "execute");
        footer.addButton("添加网单", "TFrmTranOC.appendStep1_vip");
        footer.addButton("批量锁定", "javascript:batchLockOC();");
        footer.addButton("批量解锁", "javascript:batchUnLockOC();");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("网单被锁定则不允许转为零售单以及派发给下游店家");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName("历史网单").setSite("TFrmTranOC.history").setTarget(UrlRecord.Target._blank.name());

        // An empty corporation option hides the two receipt and payment links and also greys out
        // #button1 through the startup script below, so both depend on this single value.
        String assignCorpNo = Application.getBean(TradeMallAssignCorpNo.class).getValue(this);
        if (!Utils.isEmpty(assignCorpNo)) {
            section2.addUrl().setName("网单批次确认收货").setSite("FrmMonitorOC.receiptSearch");
            section2.addUrl().setName("网单付款").setSite("FrmMonitorOC.tradePay");
        }
        Plugins.attachMenu(this, section2, "execute");

        // The same buffer key is where other actions leave their result message, so the list page
        // shows it below and then clears it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC")) {
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptFile("js/ord/oc/TFrmTranOC.js");
            jspPage.addScriptFile("js/ord/oc/FrmMonitorOC.js");
            jspPage.addScriptFile("js/ord/oc/QimenDecrypt.js");
            // The statements are printed back to back without separators other than their own
            // semicolons; each must end with one, or the combined script breaks.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
                html.print("page_main();");
                html.print("$('head').append('<style>.dbgrid td {word-break: break-word;}</style>');");
                if (Utils.isEmpty(assignCorpNo)) {
                    html.println("$('#button1').attr('href','javascript:void(0);').css('background','grey');");
                }
            });
            VuiForm search = new VuiForm(jspPage.getDocument().getHeader());
            // Tying the form to the buffer lets the last search conditions return when the user
            // comes back to the list.
            search.buffer(buff).action("TFrmTranOC").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            // 搜索框
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // The template id keys the saved layout of this search form, so the execute and
            // history pages keep separate layouts.
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));

            // 最大笔数
            search.dataRow().setValue("MaxRecord_", 500);

            search.addBlock(style.getString("网单单号", "TBNo_"));
            // Defaults such as "OC*", today's dates, a 500-row cap and status "-2" are set first;
            // loadConfig and readAll run afterwards, so their values come last.
            search.dataRow().setValue("TBNo_", "OC*");
            // Both dates are required and must match the four-digit-year pattern, for example
            // 2024-01-31, before the form accepts the range.
            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To").required(true)
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.addBlock(style.getString("管理编号", "ManageNo_").autofocus(true));
            Map<String, String> items = new LinkedHashMap<>();
            items.put("", "所有店铺");
            // The "" key comes first, and LinkedHashMap keeps insertion order, so "all shops"
            // heads the list. Shops whose status equals the ordinal of ShopStatus.已停用 are skipped
            // here, unlike in history, where all shops are listed.
            EntityQuery.findMany(this, LinkShopInfoEntity.class).forEach(item -> {
                if(item.getStatus_() != ShopStatus.已停用.ordinal()){
                    items.put(item.getShop_code_(), item.getShop_name_());
                }
            });
            search.addBlock(style.getString("来源店铺", "ShopCode_").toMap(items));
            search.addBlock(style.getString("物流公司", "Logistics_").dialog(DialogConfig.showLogisticsDialog()).placeholder("请点击选择物流公司"));
            search.addBlock(style.getString("物流单号", "FastMail_").placeholder("请输入物流单号"));

            // 建单人员
            search.addBlock(style.getCodeName("建单人员", "AppUser_", DialogConfig.showUserDialog()).placeholder("请点击获取建单人员"));

            // 单据状态
            search.addBlock(style.getString("单据状态", "Status_").toMap("", "所有单据").toMap("-2", "有效单据")
                    .toMap("0", "草稿状态").toMap("1", "生效状态").toMap("-1", "作废状态"));
            // "-2" picks the "valid documents" entry of the status list; "" means all, 0 draft, 1
            // effective and -1 void.
            search.dataRow().setValue("Status_", "-2");

            // 收货区域
            search.addBlock(style.getString("收货区域", "baseArea").dialog(DialogConfig.baseAreaDialogDialog()).placeholder("请点击省市县").readonly(true));
            // This filter block, and the matching grid column further down, appear only for the
            // one corporation number tested here.
            if ("171005".equals(this.getCorpNo())) {
                // 转通知单
                search.addBlock(style.getString("转通知单", "ToNotice_").toMap("", "所有").toMap("0", "未转").toMap("1", "已转"));
            }

            // Saved configuration loads before the request is read, so values submitted with
            // "submit" are applied after it.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The whole search row, cap and filters included, goes to the search service, which
            // returns one record per order with the fields the columns below read.
            ServiceSign svr = TradeServices.TAppTranOC.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(acForm, dataOut);

            // Only drafts (Status_ 0) get a checkbox, so the batch actions only receive draft
            // order numbers from this grid.
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                int status = record.getInt("Status_");
                if (status == 0) {
                    html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", new Object[]{record.getString("TBNo_")});
                }
            });
            new ItField(grid);
            // Orders without a pay time show their creation time instead, so the column is never
            // blank for a row that has AppDate_.
            new StringField(grid, "付款时间", "PayTime_", 6).createText((record, html) -> {
                String payTime = record.getString("PayTime_");
                if (Utils.isEmpty(payTime)) {
                    payTime = record.getString("AppDate_");
                }
                html.print(payTime);
            }).setAlign("center");

            // The link carries the order number as tbNo, which modify reads to choose the order to
            // load.
            new TBNoField(grid, "网单单号", "TBNo_", "Status_", 5).createUrl((record, url) -> {
                url.setSite("TFrmTranOC.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            new StringField(grid, "管理编号", "ManageNo_", 7).createText((record, html) -> {
                // ManageNo_ may hold several platform numbers joined by "|". Each becomes its own
                // copy link, and acc adds a separator between them but not after the last: "A|B"
                // gives link A, "|", link B. The regex must escape "|", since a bare pipe would
                // split between every character.
                String[] temp = record.getString("ManageNo_").split("\\|");
                int acc = 0;
                for (String manageNo : temp) {
                    acc++;
                    html.print("<a href='javascript:copyText(\"%s\")'>%s</a>", escapeJs(manageNo), escapeHtml(manageNo));
                    if (acc != temp.length) {
                        html.print("|");
                    }
                }
            });
            // DeliverType_ 1 is shown as the factory and 2 as the store; every other value, 0
            // included, is shown as headquarters.
            new StringField(grid, "发货<br/>类型", "DeliverType_", 2).createText((record, html) -> {
                String deliverName;
                int deliverType = record.getInt("DeliverType_");
                switch (deliverType) {
                    case 1:
                        deliverName = "厂家";
                        break;
                    case 2:
                        deliverName = "店家";
                        break;
                    default:
                        deliverName = "总部";
                }
                boolean isTimeOut = record.getBoolean("TimeOut_");
                int receiving = record.getInt("Receiving_");
                // Red marks a time-out that still waits for the downstream party: TimeOut_ set, a
                // non-headquarters delivery type, Receiving_ below 1 and a proxy customer code
                // present. Any one of these missing gives plain text.
                if (isTimeOut && deliverType > 0 && receiving < 1 && !Utils.isEmpty(record.getString("ProxyCusCode_"))) {
                    html.println("<font color='red'>%s</font>", deliverName);
                } else {
                    html.println(deliverName);
                }
            }).setAlign("center");

            new DoubleField(grid, "金额", "TOriAmount_", 3);
            // A buyer nickname, when present, is shown above the shop name, and its form depends
            // on OrderChannel_. TB and TM get a chat link with the nickname as uid; PIN_DUO_DUO
            // gets a merchant chat link keyed by ManageNo_; any other channel gets a span that
            // copies the nickname on click.
            new StringField(grid, "店铺", "ShopName_", 5).createText((record, html) -> {
                String shopName = record.getString("ShopName_");
                String buyerNick = record.getString("BuyerNick_");
                if (!Utils.isEmpty(buyerNick)) {
                    String orderChannel = record.getString("OrderChannel_");
                    // The whole URL is HTML-escaped once it is built, so the nickname placed
                    // inside it is escaped as part of the attribute value rather than on its own.
                    if (OrderChannel.TB.name().equals(orderChannel) || OrderChannel.TM.name().equals(orderChannel)) {
                        StringBuilder url = new StringBuilder();
                        url.append("https://amos.alicdn.com/getcid.aw?");
                        url.append("v=3&site=cntaobao&groupid=0&s=1&fromid=&");
                        url.append(String.format("uid=%s&status=1&charset=utf-8", buyerNick));
                        html.println(String.format("<a href='%s'><img src='%s' style='width: 1rem;'/>%s</a><br/>",
                                escapeHtml(url.toString()), ImageConfig.oc_wangwang(), escapeHtml(buyerNick)));
                    } else if (OrderChannel.PIN_DUO_DUO.name().equals(orderChannel)) {
                        String orderSn = record.getString("ManageNo_");
                        UrlRecord url = new UrlRecord();
                        url.setSite("https://mms.pinduoduo.com/chat-merchant/");
                        url.putParam("orderSn", orderSn);
                        html.println("<a href='%s'>%s</a><br/>", escapeHtml(url.getUrl()), escapeHtml(buyerNick));
                    } else {
                        // escapeJs is used inside copyText('...') because the value sits in a
                        // JavaScript string within an HTML attribute; escapeHtml is used for the
                        // visible text.
                        html.print("<span onclick=\"copyText('%s')\" style='color:#2884cc'>%s</span><br/>", escapeJs(buyerNick), escapeHtml(buyerNick));
                    }
                }
                // The shop name is printed for every row, whether or not a buyer nickname exists.
                html.println(escapeHtml(shopName));
            });

            new StringField(grid, "物流公司", "Logistics_", 5);

            // The tracking number becomes the wd query parameter of an external web-search page
            // that opens in a new tab.
            new StringField(grid, "快递单号", "FastMail_", 6).createUrl((record, url) -> {
                String fastMal = record.getString("FastMail_");
                url.setSite("https://www.baidu.com/s");
                url.putParam("wd", fastMal);
                url.setTarget("_blank");
            });

            // Empty contact, phone or address parts are replaced by "(无)" before joining, so the
            // copied text always has three comma-separated parts. The span id is the order number,
            // which gives page scripts a handle to the cell.
            new StringField(grid, "收货信息", "Contact_", 10).createText((record, html) -> {
                String receiver_name = record.getString("Contact_");
                String receiver_phone = record.getString("Mobile_");
                String address = record.getString("Address_");
                String tbNo = record.getString("TBNo_");
                if (Utils.isEmpty(receiver_name)) {
                    receiver_name = "(无)";
                }
                if (Utils.isEmpty(receiver_phone)) {
                    receiver_phone = "(无)";
                }
                if (Utils.isEmpty(address)) {
                    address = "(无)";
                }
                String value = String.format("%s，%s，%s", receiver_name, receiver_phone, address);
                html.print("<span id='%s' onclick=\"copyText('%s')\">%s</span>", escapeHtml(tbNo), escapeJs(value), escapeHtml(value));
                // A "*" in the phone shows it is masked; the lock icon then passes the order
                // number to the page's decrypt script, whose server side is decrypt below, looking
                // the order up by TBNo_.
                if (receiver_phone.contains("*")) {
                    html.println("<img src='%s' onclick='decrypt(this, \"%s\", \"%s\")'/>", ImageConfig.image_lock(), tbNo, tbNo);
                }
            });

            if ("171005".equals(this.getCorpNo())) {
                new BooleanField(grid, "转通知单", "ToNotice_", 4).setBooleanText("已转", "未转");
            }

            // Only drafts get a lock toggle. The lock parameter is 1 when the order is unlocked
            // and 0 when it is locked, and lockOC uses it both as the new Locked_ value and to
            // pick its message.
            OperaField opera1 = new OperaField(grid);
            opera1.setName("锁单");
            opera1.createText((record, html) -> {
                int status = record.getInt("Status_");
                if (status != 0) {
                    html.print("");
                } else {
                    boolean locked = record.getBoolean("Locked_");
                    String text = locked ? "解锁" : "锁定";
                    String url = String.format("<a href=\"TFrmTranOC.lockOC?tbNo=%s&lock=%s\">%s</a>", record.getString("TBNo_"), (locked ? 0 : 1), text);
                    html.println(url);
                }
            });
            // The link toggles the row with id tr<recNo>_1, which is the remark sub line built
            // next; recNo is the record's position in the data set.
            OperaField opera2 = new OperaField(grid);
            opera2.setName("商家备注");
            opera2.setWidth(4);
            opera2.setField("opera2");
            opera2.createText((record, html) -> {
                String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">备注</a>", record.dataSet().recNo());
                html.print(url);
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField colRemark = new StringField(line1, "备注", "Remark_");
            colRemark.setReadonly(false).createText((record, html) -> {
                // setName runs as each row is rendered, so the column label becomes a link to
                // historyRemark for that row's order.
                colRemark.setName(String.format("<a href=\"TFrmTranOC.historyRemark?tbNo=%s\" target=\"_blank\">商家备注</a>", record.getString("TBNo_")));
                html.println(escapeHtml(record.getString("Remark_")));
            });
            ButtonField col11 = new ButtonField(line1, "", "submit", "search");
            col11.createText((record, html) -> {
                html.print("<button type=\"button\" onclick=\"updateRemark(this,'%s')\">保存</button>", new Object[]{record.getString("TBNo_")});
            });

            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line2, "", "blank");
            StringField colBuyer = new StringField(line2, "<font color='red'>客户备注</font>", "BuyerMessage_");
            colBuyer.createText((record, html) -> {
                html.print("<font color='red'>%s</font>", escapeHtml(record.getString("BuyerMessage_")));
            });
            colBuyer.setReadonly(true);

            AbstractGridLine line3 = grid.getLine(3);
            new StringField(line3, "", "blank");
            // For type 1 the link opens the supplier record from ProxySupCode_, for type 2 the
            // customer record from ProxyCusCode_; other types set no site.
            new StringField(line3, "发货单位", "ProxyName_", 5).createUrl((record, url) -> {
                int deliverType = record.getInt("DeliverType_");
                switch (deliverType) {
                    case 1:
                        String proxySupCode = record.getString("ProxySupCode_");
                        url.setSite("SupInfo");
                        url.putParam("code", proxySupCode);
                        url.setTarget("_blank");
                        break;
                    case 2:
                        String proxyCusCode = record.getString("ProxyCusCode_");
                        url.setSite("CusInfo");
                        url.putParam("code", proxyCusCode);
                        url.setTarget("_blank");
                        break;
                    default:
                        break;
                }
            });
            new StringField(line3, "收货状态", "Receiving_", 5).createText((record, html) -> {
                // A clip icon that links to the listing page appears only when the order has at
                // least one image.
                int imageNum = record.getInt("ImageNum_");
                if (imageNum > 0) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmMonitorOC.listing");
                    url.putParam("TBNo_", record.getString("TBNo_"));
                    url.setTarget("_blank");
                    html.println("<a href=\"%s\"><img src='%s' /></a>", url.getUrl(), ImageConfig.CLIP());
                }
                int receiving = record.getInt("Receiving_");
                switch (receiving) {
                    case 0:
                        html.println("待备货");
                        break;
                    case 1:
                        String Logistics = record.getString("Logistics_");
                        String site;
                        // While goods are on their way, a missing logistics company leads to the
                        // delivery script, which records shipping, while a filled one leads to the
                        // receipt script.
                        if (Logistics == null || "".equals(Logistics)) {
                            site = String.format("javascript:delivery('%s')", record.getString("TBNo_"));
                        } else {
                            site = String.format("javascript:receipt('%s')", record.getString("TBNo_"));
                        }
                        html.println("<a href=\"%s\">送货中</a>", site);
                        break;
                    case 2:
                        html.println("已收货");
                        break;
                    case 3:
                        html.println("已退货");
                        break;
                    default:
                        break;
                }
            });
            // The print icon appears on every row; the other links depend on IsBE_ and Receiving_,
            // so one row can show several of them.
            new StringField(line3, "相关操作", "Opera", 5).createText((record, html) -> {
                UrlRecord url1 = new UrlRecord();
                url1.setSite("FrmMonitorOC.exportPdf");
                url1.putParam("tbNo", record.getString("TBNo_"));
                html.println("<a href='%s' target='_blank'><img src='%s' /></a>", url1.getUrl(), ImageConfig.PRINT());
                boolean isBE = record.getBoolean("IsBE_");
                int receiving = record.getInt("Receiving_");
                // Stock-up is offered only before stock is prepared and only for wholesale orders;
                // retail (IsBE_) orders get the downstream link instead.
                if (receiving == 0 && !isBE) {
                    html.print(" | ");
                    String link = String.format("<a href=\"javascript:replaceDeliverGoods('%s')\">备货</a>", record.getString("TBNo_"));
                    html.print(link);
                }
                if (isBE) {
                    UrlRecord url2 = new UrlRecord();
                    url2.setSite("FrmMonitorOC.proxyArea");
                    url2.putParam("tbNo", record.getString("TBNo_"));
                    html.println(" | <a href='%s' target='_blank'>下游</a>", url2.getUrl());
                }

                UrlRecord url3 = new UrlRecord();
                url3.setSite("FrmMonitorOC.getLogs");
                url3.putParam("tbNo", record.getString("TBNo_"));
                html.println(" | <a href='%s' target='_blank'>日志</a>", url3.getUrl());

                // Receiving_ 0 or 1 shows both cancel and return; 2 shows only return; 3 or higher
                // shows neither.
                if (receiving < 2) {
                    UrlRecord url4 = new UrlRecord();
                    url4.setName("撤单");
                    url4.setSite("javascript:repeal('%s')", record.getString("TBNo_"));
                    html.println(" | <a href=\"%s\">%s</a>", url4.getUrl(), url4.getName());
                }
                if (receiving < 3) {
                    UrlRecord url4 = new UrlRecord();
                    url4.setName("退货");
                    url4.setSite("javascript:returns('%s')", record.getString("TBNo_"));
                    html.println(" | <a href=\"%s\">%s</a>", url4.getUrl(), url4.getName());
                }
            });

            if (!this.getClient().isPhone()) {
                grid.setBeforeOutput(line -> {
                    String buyerMessage = line.dataSet().getString("BuyerMessage_");
                    String remark = line.dataSet().getString("Remark_");
                    line1.setVisible(!"".equals(remark));
                    line2.setVisible(!"".equals(buyerMessage));

                    line3.setVisible(line.dataSet().getInt("DeliverType_") == 2);
                });
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 2);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                line3.getCell(1).setColSpan(3);
                line3.getCell(2).setColSpan(1);
                line3.getCell(3).setColSpan(grid.getMasterLine().getFields().size() - 5);
            }

            // The message is blanked once shown, so a refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Approves every checked draft one by one through updateStatus1 with Status_ 1, and a failed
     * order does not stop the rest. Failures are kept in input order with their service messages,
     * and the summary goes to the list buffer before redirecting to the list. Three checked with
     * one failed gives "done" plus "1 failed:" and a line "1、<order>，<reason>".
     */
    public IPage batchUpdateStatus() {
        String[] chk = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC")) {
            // getParameterValues returns null when no box was checked, which is the only empty
            // case handled here.
            if (chk == null) {
                buff.setValue("msg", "您未选中需派发的网单，请选中后再派发！");
                return new RedirectPage(this, "TFrmTranOC");
            }

            Map<String, String> fail = new LinkedHashMap<>();
            for (String tbNo : chk) {
                // A fresh service is built for each order so that no data from the previous order
                // carries over.
                LocalService svr = new LocalService(this, TradeServices.TAppTranOC.updateStatus1.id());
                svr.dataIn().head().setValue("TBNo_", tbNo);
                svr.dataIn().head().setValue("Status_", 1);
                if (!svr.exec()) {
                    fail.put(tbNo, svr.message());
                }
            }
            StringBuilder message = new StringBuilder();
            message.append("核准派发完成！");
            int err = 0;
            if (fail.size() > 0) {
                message.append(String.format("其中派发失败%s笔：<br/>", fail.size()));
                for (String tbNo : fail.keySet()) {
                    err++;
                    message.append(String.format("%s、%s，%s<br/>", err, tbNo, fail.get(tbNo)));
                }
            }
            buff.setValue("msg", message.toString());
            return new RedirectPage(this, "TFrmTranOC");
        }
    }

    /**
     * Read-only counterpart of the list page: the same search service over a window that defaults
     * to the last 90 days, with no checkboxes, row operations or batch buttons, and an export link
     * for the result. It keeps its own buffer key, so its search values stay apart from the main
     * list's.
     */
    public IPage history() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", "网单");
        header.setPageTitle("历史网单");
        jspPage.addScriptFile("js/clipboard.min.js");
        jspPage.addScriptFile("js/layer/layer.js");

        setName("历史网单");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查看网单历史，默认查询时间90天");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.history")) {
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptFile("js/ord/oc/TFrmTranOC.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
                html.print("page_main();");
                html.print("$('head').append('<style>.dbgrid td {word-break: break-word;}</style>');");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TFrmTranOC.history").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            int display = ViewDisplay.默认隐藏.ordinal();

            // 搜索框
            search.templateId(this.getClass().getSimpleName() + "_history_search");
            // Phones get the hidden display mode and the base template; other clients get the
            // selectable mode and a "_pc" template, so the two layouts are saved apart.
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_history_search_pc");
            }
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));

            // 最大笔数
            search.dataRow().setValue("MaxRecord_", 500);

            search.addBlock(style.getString("网单单号", "TBNo_"));
            search.dataRow().setValue("TBNo_", "OC*");
            search.addBlock(
                    style.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true));
            // The start defaults to 90 days before today, for example 90 days back from the
            // current date through today.
            search.dataRow().setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -90));
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.addBlock(style.getString("管理编号", "ManageNo_").autofocus(true));
            Map<String, String> items = new LinkedHashMap<>();
            items.put("", "所有店铺");
            // Unlike the main list, disabled shops are kept here so that old orders from them can
            // still be filtered.
            EntityQuery.findMany(this, LinkShopInfoEntity.class)
                    .forEach(item -> items.put(item.getShop_code_(), item.getShop_name_()));
            search.addBlock(style.getString("来源店铺", "ShopCode_").toMap(items));
            search.addBlock(style.getString("物流公司", "Logistics_").dialog(DialogConfig.showLogisticsDialog()).placeholder("请点击选择物流公司")).display(display);
            search.addBlock(style.getString("物流单号", "FastMail_").placeholder("请输入物流单号"));

            // 单据状态
            search.addBlock(style.getString("单据状态", "Status_").toMap("", "所有单据").toMap("-2", "有效单据")
                    .toMap("0", "草稿状态").toMap("1", "生效状态").toMap("-1", "作废状态"));
            search.dataRow().setValue("Status_", "-2");

            // 收货区域
            search.addBlock(style.getString("收货区域", "baseArea").dialog(DialogConfig.baseAreaDialogDialog()).placeholder("请点击省市县").readonly(true)).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = TradeServices.TAppTranOC.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            new StringField(grid, "下单时间", "AppDate_", 6).setAlign("center");

            new TBNoField(grid, "网单单号", "TBNo_", "Status_", 5)
                    .createUrl((record, url) -> {
                        // The order number opens a script view instead of the modify page, so
                        // history rows cannot be edited from here.
                        url.setSite("javascript:showTbNo('%s')", record.getString("TBNo_"));
                    });

            new StringField(grid, "管理编号", "ManageNo_", 7).createText((record, html) -> {
                String[] temp = record.getString("ManageNo_").split("\\|");
                int acc = 0;
                for (String manageNo : temp) {
                    acc++;
                    html.print("<a href='javascript:copyText(\"%s\")'>%s</a>", escapeJs(manageNo), escapeHtml(manageNo));
                    if (acc != temp.length) {
                        html.print("|");
                    }
                }
            });

            new DoubleField(grid, "金额", "TOriAmount_", 3);
            new StringField(grid, "店铺", "ShopName_", 5);
            new StringField(grid, "物流公司", "Logistics_", 5);

            new StringField(grid, "快递单号", "FastMail_", 6).createUrl((record, url) -> {
                String fastMal = record.getString("FastMail_");
                url.setSite("https://www.baidu.com/s");
                url.putParam("wd", fastMal);
                url.setTarget("_blank");
            });

            // Unlike the main list, empty parts are not replaced and no unmask icon is offered.
            new StringField(grid, "收货信息", "Contact_", 10).createText((record, html) -> {
                String contact = record.getString("Contact_");
                String mobile = record.getString("Mobile_");
                String address = record.getString("Address_");
                String value = String.format("%s，%s，%s", contact, mobile, address);
                html.print("<span onclick=\"copyText('%s')\">%s</span>", escapeJs(value), escapeHtml(value));
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField colRemark = new StringField(line1, "备注", "Remark_");
            colRemark.createText((record, html) -> {
                colRemark.setName(String.format("<a href=\"TFrmTranOC.historyRemark?tbNo=%s\" target=\"_blank\">商家备注</a>", record.getString("TBNo_")));
                html.println(escapeHtml(record.getString("Remark_")));
            });

            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line2, "", "blank");
            StringField colBuyer = new StringField(line2, "<font color='red'>客户备注</font>", "BuyerMessage_");
            colBuyer.createText((record, html) -> {
                html.print("<font color='red'>%s</font>", escapeHtml(record.getString("BuyerMessage_")));
            });
            colBuyer.setReadonly(true);

            // History has no save button, so both sub lines span N-1 after the blank cell.
            if (!this.getClient().isPhone()) {
                grid.setBeforeOutput(line -> {
                    String buyerMessage = line.dataSet().getString("BuyerMessage_");
                    String remark = line.dataSet().getString("Remark_");
                    line1.setVisible(!"".equals(remark));
                    line2.setVisible(!"".equals(buyerMessage));
                });
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // The link carries the search service id and its export key, which export hands to the
            // export queue so it can rerun this same search.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url2 = section2.addUrl();
            url2.setName("导出XLS");
            url2.setSite("TFrmTranOC.export");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

        }

        return jspPage;
    }

    /**
     * Queues an Excel export; the first argument names the page that produced the search and the
     * second the entry point that serves the file.
     */
    @Override
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranOC.history", "TFrmTranOC.export");
    }

    /**
     * Phone users of the main entry get only a notice; the other actions are not routed through
     * here.
     */
    @Override
    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.setMessage("该菜单暂不支持在手机上使用，请在电脑上使用此菜单！");
        return jspPage;
    }

    /**
     * 商家备注
     */
    public IPage historyRemark() {
        // Lists every merchant-remark change of one order, with who made it and when. The tbNo
        // request value is escaped before it is printed in the help panel. On phones the four
        // columns are regrouped into two lines, the second drawn as a table.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", "网单");
        header.setPageTitle("商家备注历史查询");

        String tbNo = getRequest().getParameter("tbNo");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("网单商家备注历史查询");
        section.addLine("网单单号：%s", escapeHtml(tbNo));

        ServiceSign svr = TradeServices.TAppTranOC.getHistoryRemark.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataSet = svr.dataOut();

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
        ItField it = new ItField(grid);
        StringField col1 = new StringField(grid, "商家备注", "Remark_", 8);
        col1.setShortName("");

        UserField col2 = new UserField(grid, "建档人员", "AppUser_", "AppName_");
        DateTimeField col3 = new DateTimeField(grid, "建档时间", "AppDate_");

        if (this.getClient().isPhone()) {
            grid.addLine().addItem(new AbstractField[]{it, col1});
            grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
        }
        return jspPage;
    }

    /**
     * 新增商家备注
     */
    public void updateRemark() throws IOException {
        // AJAX endpoint: writes a ResultMessage to the response instead of returning a page, so
        // the calling script gets the result flag and text. The remark text from the request is
        // saved as it is, and an empty text is passed on to the service too.
        ResultMessage rm = new ResultMessage();
        String tbNo = getRequest().getParameter("tbNo");
        String payRemark = getRequest().getParameter("remark");
        ServiceSign svr = TradeServices.TAppTranOC.saveRemark.callLocal(this, DataRow.of("Remark_", payRemark, "TBNo_", tbNo));
        if (svr.isFail()) {
            rm.setResult(false);
            rm.setMessage(svr.message());
        } else {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        }
        this.getResponse().getWriter().print(rm);
    }

    /**
     * 选择批发客户
     */
    public IPage appendStep1_cus() {
        // First step of adding a wholesale order: it clears the append buffer so no earlier wizard
        // data leaks in, then tells the shared customer picker where to send the choice
        // (appendHead_cus), where to go back, and what title to show.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.append")) {
            buff.clear();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            buff.setValue("selectTarget", "TFrmTranOC.appendHead_cus");
            buff.setValue("proirPage", "TFrmTranOC");
            buff.setValue("selectTitle", "第1步：选择批发客户");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * 录入客户信息
     */
    public IPage appendHead_cus() throws WorkingException {
        // Second step: shows a head form prefilled from the chosen customer and, once posted with
        // "opera", creates the order. The first visit has no "opera" parameter and only renders
        // the form. On success the new order number from the append service leads to modify; on
        // failure the form is shown again with the message.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", "网单");
        header.setPageTitle("登记网单");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.append")) {

            String cusCode = jspPage.getValue(buff, "code");
            // An empty code means no customer was chosen, so the flow goes back to step 1 with a
            // message instead of creating an order.
            if ("".equals(cusCode)) {
                buff.setValue("msg", "客户代码不允许为空");
                return new RedirectPage(this, "TFrmTranOC.appendStep1_cus");
            }

            DataRow record = getCusInfo(cusCode);

            UIFormVertical form = initAppend(jspPage, record);

            String submit = getRequest().getParameter("opera");
            if (submit == null) {
                return jspPage;
            }

            // Fixed values mark the order as wholesale (IsBE_ false) and headquarters-delivered
            // (DeliverType_ 0); the form's values are copied on top of them.
            DataRow headIn = DataRow.of("CusCode_", cusCode, "IsBE_", false, "DeliverType_", 0);
            headIn.copyValues(form.current());

            ServiceSign svr = TradeServices.TAppTranOC.append.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranOC.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * 生效
     */
    public IPage updateStatus1() {
        // Single-order approval from the modify page. The outcome goes into the modify buffer, and
        // the redirect passes tbNo along so the same order reloads.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            LocalService svr = new LocalService(this, TradeServices.TAppTranOC.updateStatus1.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("Status_", 1);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "网单派发完成，已向当前送货区域的零售店发送订单消息！");
            }
            return new RedirectPage(this, "TFrmTranOC.modify").put("tbNo", tbNo);
        }
    }

    /**
     * 变更发货类型（转总部发货）
     */
    public IPage changeDeliverType() {
        // Switches one order to headquarters delivery. Unlike the other calls, the order number is
        // put into a body record (append) instead of the head, as the changeToHQ service reads it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            LocalService svr = new LocalService(this, TradeServices.SvrMonitorOC.changeToHQ.id());
            svr.dataIn().append().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "网单已改为总部发货！");
            }
            return new RedirectPage(this, "TFrmTranOC.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Copies only the five address levels, contact and mobile from the customer record into a
     * fresh row that seeds the new-order form. A failed lookup throws WorkingException instead of
     * returning an empty row.
     */
    private DataRow getCusInfo(String cusCode) throws WorkingException {
        DataRow record = new DataRow();

        ServiceSign svr = CrmServices.TAppCusInfo.DownloadSingle.callLocal(this, DataRow.of("Code_", cusCode));

        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }

        DataRow headOut = svr.dataOut().head();
        record.setValue("Area1_", headOut.getString("Area1_"));
        record.setValue("Area2_", headOut.getString("Area2_"));
        record.setValue("Area3_", headOut.getString("Area3_"));
        record.setValue("Area4_", headOut.getString("Area4_"));
        record.setValue("Area5_", headOut.getString("Area5_"));
        record.setValue("Contact_", headOut.getString("Contact_"));
        record.setValue("Mobile_", headOut.getString("Mobile_"));

        return record;
    }

    /**
     * 添加零售订单
     */
    public IPage appendStep1_vip() {
        // Creates a retail order straight away for the corporation's default member card, with no
        // picker step. The order is marked IsBE_ true, headquarters delivery and the OBVORO
        // channel. Any failure puts the message in the list buffer and returns to the list;
        // success opens the new order in modify.
        try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC")) {

            ServiceSign svr1 = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
            if (svr1.isFail()) {
                buffSearch.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOC");
            }

            DataSet dataOut = svr1.dataOut();
            String cardNo = dataOut.head().getString("CardNo_");
            String cusCode = dataOut.head().getString("CusCode_");

            DataRow headIn = new DataRow();
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("IsBE_", true);
            headIn.setValue("CardNo_", cardNo);
            headIn.setValue("DeliverType_", 0);
            headIn.setValue("OrderChannel_", OrderChannel.OBVORO.name());

            ServiceSign svr = TradeServices.TAppTranOC.append.callLocal(this, headIn);
            if (svr.isFail()) {
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranOC");
            }

            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranOC.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Starts assigning a proxy customer: it checks that an order number was supplied, then points
     * the trade-zone picker at modifyStep2_cus. The buffer is cleared first so no customer code
     * from an earlier run is picked up in step 2.
     */
    public IPage modifyStep1_cus() throws DataValidateException {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.modifyCus")) {
            buff.clear();

            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                throw new DataValidateException("单号不能为空");
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectTradeZone")) {
            buff.setValue("selectTarget", "TFrmTranOC.modifyStep2_cus");
            buff.setValue("proirPage", "TFrmTranOC");
            buff.setValue("selectTitle", "选择代发客户");
        }
        return new RedirectPage(this, "SelectTradeZone");
    }

    /**
     * Finishes the proxy assignment: both the order number and the chosen customer code must be
     * present, otherwise DataValidateException is thrown. A service failure is raised as
     * WorkingException rather than shown as a message.
     */
    public IPage modifyStep2_cus() throws DataValidateException, WorkingException {
        JspPage jspPage = new JspPage(this);
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.modifyCus")) {
            tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                throw new DataValidateException("单号不能为空");
            }

            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                throw new DataValidateException("客户编号不能为空");
            }

            ServiceSign svr = TradeServices.TAppTranOC.updateToCus.callLocal(this, DataRow.of("TBNo_", tbNo, "Code_", code));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
        }
        return new RedirectPage(this, String.format("TFrmTranOC.modify?tbNo=%s", tbNo));
    }

    /**
     * Builds the new-order head form. The address selects cascade: the province list always loads,
     * and each lower level loads only after readAll has set the level above. Lookup keys join the
     * levels with backticks, for example province P and city C give "P`C", and adding county D
     * gives "P`C`D".
     */
    private UIFormVertical initAppend(UICustomPage jspPage, DataRow record) {
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("1、订单来源是系统可不用填写管理编号");
        section1.addLine("2、收件信息可在订单创建完成以后导入");

        UIFormVertical form = jspPage.createForm();
        form.setAction("TFrmTranOC.appendHead_cus");
        form.setRecord(record);
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

        OptionField col99 = new OptionField(form, "订单来源", "OrderChannel_");
        // The channel list comes from OrderChannel.getItems, so every channel defined there can be
        // chosen.
        col99.copyValues(OrderChannel.getItems());

        Map<String, String> items = new LinkedHashMap<>();
        EntityQuery.findMany(this, LinkShopInfoEntity.class)
                .forEach(item -> items.put(item.getShop_code_(), item.getShop_name_()));
        OptionField col98 = new OptionField(form, "来源店铺", "ShopCode_");
        col98.put("", "选择店铺").copyValues(items);

        StringField col7 = new StringField(form, "管理编号", "ManageNo_");
        col7.setPlaceholder("管理编号不允许为空").setAutofocus(true);

        jspPage.addScriptFile("js/area/BaseArea.js");
        jspPage.addScriptCode(html -> {
            html.println("page_main();");
        });

        BaseArea base = Application.getBean(BaseArea.class);

        List<String> area1List = base.getBaseArea("Area1_");
        OptionField fdArea1 = new OptionField(form, "省份", "Area1_");
        for (String area : area1List) {
            fdArea1.put(area, area);
        }

        OptionField fdArea2 = new OptionField(form, "城市", "Area2_");
        OptionField fdArea3 = new OptionField(form, "县区", "Area3_");
        OptionField fdArea4 = new OptionField(form, "街道", "Area4_");

        StringField col2 = new StringField(form, "详细地址", "Area5_");
        col2.setPlaceholder("请输入收货人地址");
        StringField col3 = new StringField(form, "收货人员", "Contact_");
        col3.setPlaceholder("请输入收货人姓名");
        StringField col4 = new StringField(form, "手机号码", "Mobile_");
        col4.setPlaceholder("请输入收货人手机号码");
        TextAreaField col5 = new TextAreaField(form, "订单备注", "Remark_");
        col5.setPlaceholder("限200字以内").setRows(3).setMaxlength(200);

        // readAll must come before the lower levels are filled, since their lists depend on the
        // values just read; on a first visit those values come from the customer record given to
        // setRecord.
        form.readAll();

        if (!"".equals(fdArea1.getString())) {
            List<String> area2 = base.getBaseArea(fdArea1.getString());
            for (String area : area2) {
                fdArea2.put(area, area);
            }
        }

        if (!"".equals(fdArea2.getString())) {
            List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
            for (String area : area3) {
                fdArea3.put(area, area);
            }
        }

        if (!"".equals(fdArea3.getString())) {
            List<String> area4 = base.getBaseArea(String.format("%s`%s`%s", fdArea1.getString(), fdArea2.getString(), fdArea3.getString()));
            for (String area : area4) {
                fdArea4.put(area, area);
            }
        }
        return form;
    }

    /**
     * 修改网单
     */
    @Override
    public IPage modify() {
        // Edit page of one order. It loads the order, applies any status button that was pressed,
        // loads the order again so the page shows the new state, and then builds the head form,
        // line grid, side panels and pending message. A draft is recorded in the browse log and
        // other states are removed from it. Any exception is logged and the partly built page is
        // returned.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", "网单");
        header.setPageTitle("修改网单");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.modify")) {

            // The order number comes from the request or the modify buffer; an empty value stops
            // the page with a message.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的网单单号");
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");

            // 设置等待用户输入的栏位ID
            jspPage.setSearchWaitingId(search.getId());
            initHeadFields(search);

            // Save is a plain button whose script sends the edits to saveData as AJAX. 生效 posts
            // status 1, 作废 asks for confirmation before posting -1, and 撤销 posts 0.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmTranOC.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setCSSClass_phone("revoke");

            ServiceSign svr1 = TradeServices.TAppTranOC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            // For headquarters-delivered orders, revoke runs a script that also gets the platform
            // number instead of posting at once.
            if (dataOut.head().getInt("DeliverType_") == 0) {
                bt3.setType("button").setOnclick(String.format("revocation(this,'%s')", dataOut.head().getString("ManageNo_")));
            }
            ButtonField submit = search.readAll();

            if (submit != null) {

                // The button value is the target status: 1 runs updateStatus1, 0 runs
                // updateStatus0, and any other value, such as -1, runs updateStatus3 (see
                // getUpdateStatusService).
                int updateStatus = Integer.parseInt(submit.getData());

                LocalService svr3 = new LocalService(this, getUpdateStatusService(updateStatus));
                DataRow headIn3 = svr3.dataIn().head();
                headIn3.setValue("Status_", updateStatus);
                headIn3.setValue("TBNo_", tbNo);
                headIn3.setValue("ManageNo_", dataOut.head().getString("ManageNo_"));
                if (!svr3.exec()) {
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr3.message()));
                } else {
                    // A non-empty Message_ from the service replaces the default success text.
                    String message = svr3.dataOut().head().getString("Message_");
                    if ("".equals(message)) {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    } else {
                        jspPage.setMessage(message);
                    }
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // Loaded again after a possible status change, so the head form, buttons and grid all
            // reflect what the service stored.
            LocalService svr3 = new LocalService(this, TradeServices.TAppTranOC.download.id());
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
            jspPage.addScriptFile("js/layer/layer.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("clearNearHidden();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Drafts keep save, approve and void but lose revoke; other states keep only revoke,
            // and voided orders (-1) lose that too and have no buttons.
            if (status == 0) {
                header.setPageTitle("修改网单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看网单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            String formId = "TFrmTranOC";
            // The grid sits inside the deleteBody form, which the line delete links post through.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction(formId + ".deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            initBodyFields(grid, status);

            UIFooter footer = jspPage.getFooter();
            if (status == 0) {
                // Lines can be added only to drafts; the button opens the product picker, which
                // returns through appendBody.
                footer.addButton("增加", "TFrmTranOC.selectProduct");
            }

            initRightSide(jspPage, dataOut);

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 写入浏览日志
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The browse record holds the line count of drafts, so only orders still open for
            // editing stay listed there.
            if (status == 0) {
                shop.write(TBType.OC, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.OC, tbNo);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }

    /**
     * 修改收货信息
     */
    public IPage setAddress() {
        // Edits the logistics company, contact and address of the order held in the modify buffer.
        // A plain visit shows the form with cascading area selects; a post with "opera" saves
        // through the modify service. Failure returns here with the message and success goes back
        // to modify, both through the buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", "网单");
        header.addLeftMenu("TFrmTranOC.modify", "修改网单");
        header.setPageTitle("收货信息");

        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请依照实际的物流信息填写，若没有物流，此项可不填写，不影响单据的使用！");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.modify")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的零售单单号！");
                return jspPage;
            }

            ServiceSign svr1 = TradeServices.TAppTranOC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            DataRow record = dataOut.head();

            // The downloaded head seeds the form, so the area selects start at the order's stored
            // values.
            UIFormVertical search = jspPage.createForm();
            search.setAction("TFrmTranOC.setAddress");
            search.setRecord(record);
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));

            StringField col1 = new StringField(search, "物流公司", "Logistics_");
            col1.setDialog("showLogisticsDialog");
            col1.setPlaceholder("请选择合适的物流公司");
            StringField col3 = new StringField(search, "收货人员", "Contact_");
            col3.setPlaceholder("请输入收货人姓名");
            StringField col4 = new StringField(search, "手机号码", "Mobile_");
            col4.setPlaceholder("请输入收货人手机");

            BaseArea base = Application.getBean(BaseArea.class);

            List<String> area1List = base.getBaseArea("Area1_");
            OptionField fdArea1 = new OptionField(search, "省份", "Area1_");
            for (String area : area1List) {
                fdArea1.put(area, area);
            }

            OptionField fdArea2 = new OptionField(search, "城市", "Area2_");
            OptionField fdArea3 = new OptionField(search, "县区", "Area3_");
            OptionField fdArea4 = new OptionField(search, "街道", "Area4_");

            TextAreaField col10 = new TextAreaField(search, "详细地址", "Area5_");
            col10.setRows(5).setCols(15).setPlaceholder("请输入详细地址");
            search.readAll();

            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
            });

            // Lower levels fill only after readAll, from the parent values then known, with the
            // same backtick-joined keys as initAppend.
            if (!"".equals(fdArea1.getString())) {
                List<String> area2 = base.getBaseArea(fdArea1.getString());
                for (String area : area2) {
                    fdArea2.put(area, area);
                }
            }

            if (!"".equals(fdArea2.getString())) {
                List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
                for (String area : area3) {
                    fdArea3.put(area, area);
                }
            }

            if (!"".equals(fdArea3.getString())) {
                List<String> area4 = base.getBaseArea(String.format("%s`%s`%s", fdArea1.getString(), fdArea2.getString(), fdArea3.getString()));
                for (String area : area4) {
                    fdArea4.put(area, area);
                }
            }

            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                DataRow headIn = DataRow.of("TBNo_", tbNo);
                headIn.copyValues(search.current());
                ServiceSign svr = TradeServices.TAppTranOC.modify.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranOC.setAddress");
                }
                buff.setValue("msg", "收货信息修改成功");
                return new RedirectPage(this, "TFrmTranOC.modify");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Most head fields are shown read-only; only the date, salesperson, source shop and merchant
     * remark can be changed, and saveData copies the posted head values onto the order.
     */
    private void initHeadFields(UIFormHorizontal search) {
        new StringField(search, "网单单号", "TBNo_").setReadonly(true);
        new StringField(search, "管理编号", "ManageNo_").setReadonly(true);
        new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
        new DoubleField(search, "网单金额", "TOriAmount_").setReadonly(true);
        new CusField(search, "客户简称", "CusCode_", "CusName_").setReadonly(true);
        // The salesperson field stores the code in SalesCode_ and shows SalesName_ beside it.
        new CodeNameField(search, "业务人员", "SalesCode_").setNameField("SalesName_").setDialog(DialogConfig.showsalesmanDialog()).setPlaceholder("请点击选择业务人员");

        Map<String, String> items = new LinkedHashMap<>();
        EntityQuery.findMany(this, LinkShopInfoEntity.class)
                .forEach(item -> items.put(item.getShop_code_(), item.getShop_name_()));
        OptionField shop = new OptionField(search, "来源店铺", "ShopCode_");
        shop.put("", "选择店铺").copyValues(items);

        new DoubleField(search, "积分抵扣", "IntegralAmount_").setReadonly(true);
        new StringField(search, "商家备注", "Remark_");

        new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
        new StringField(search, "更新时间", "UpdateDate_").setReadonly(true);
        new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
        new StringField(search, "建档时间", "AppDate_").setReadonly(true);
    }

    /**
     * Builds the line grid. Quantity and the free flag are editable only in drafts, while the unit
     * price stays editable in every state; each of those three editors calls onGridEdit on change.
     * The delete column exists only for drafts, and its link passes the line's It_ to deleteBody.
     */
    private void initBodyFields(DataGrid grid, int status) {
        StringField it = new StringField(grid, "序", "It_", 2);
        it.setAlign("center");
        it.setShortName("");
        new StringField(grid, "商品编号", "PartCode_", 6);

        DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
        col1.setShortName("");
        DoubleField col2 = new DoubleField(grid, "数量", "Num_", 3);
        col2.getEditor().setOnUpdate("onGridEdit()");
        col2.setReadonly(status != 0);
        DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 3);
        col5.getEditor().setOnUpdate("onGridEdit()");
        col5.setReadonly(false);

        DoubleField col8 = new DoubleField(grid, "零售价", "GoodUP_", 3);
        col8.setReadonly(true);

        BooleanField col6 = new BooleanField(grid, "赠品", "IsFree_", 3);
        col6.setAlign("center");
        col6.getEditor().setOnUpdate("onGridEdit()");
        col6.setReadonly(status != 0);

        DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_", 3);

        new DoubleField(grid, "库存", "Stock_", 3);

        OperaField opera1 = new OperaField(grid);
        opera1.setName("查看");
        opera1.setWidth(3);
        opera1.setField("opera1");
        opera1.setShortName("");
        opera1.createUrl((record, url) -> {
            url.setSite("TFrmTranOC.modifyBody");
            url.putParam("tbNo", record.getString("TBNo_"));
            url.putParam("it", record.getString("It_"));
        });
        // fdDelete stays null for non-drafts; the phone layout below uses it only in the draft
        // branch.
        OperaField fdDelete = null;
        if (status == 0) {
            fdDelete = new OperaField(grid);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue("删除");
            fdDelete.setShortName("");
            fdDelete.createUrl((record, url) -> {
                url.setSite(String.format("javascript:deleteAlter('TFrmTranOC.deleteBody',%s)", record.getInt("It_")));
            });
        }

        OperaField opera2 = new OperaField(grid);
        opera2.setWidth(3);
        opera2.setField("opera2");
        opera2.setValue("备注");
        opera2.setName("备注");
        opera2.setShortName("");
        opera2.createUrl((record, url) -> {
            url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
        });

        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "blank");
        StringField col12 = new StringField(line1, "备注", "Remark_", 2);
        col12.setReadonly(status != 0);
        // The remark sub line spans N-1 cells after its blank cell, so it covers the whole master
        // line.
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

        // Phones get a card layout: a title line of number, description and actions, then one
        // table line each for quantity, price, free flag and amount. Other clients instead hide
        // the remark sub line when it is empty.
        if (this.getClient().isPhone()) {
            if (status == 0) {
                grid.addLine().addItem(new AbstractField[]{it, col1, opera1, fdDelete});
            } else {
                grid.addLine().addItem(new AbstractField[]{it, col1, opera1});
            }
            grid.addLine().addItem(new AbstractField[]{col2}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col5}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col7}).setTable(true);

        } else {
            grid.setBeforeOutput(line -> {
                line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
            });

        }
    }

    /**
     * Fills the right-hand panels of modify: order facts, delivery info with a copy action, line
     * totals, action links that depend on state, and the latest dispatch log. Most action links
     * are offered only to drafts (Status_ 0).
     */
    private void initRightSide(UICustomPage jspPage, DataSet dataOut) throws Exception {
        DataRow record = dataOut.head();
        String tbNo = record.getString("TBNo_");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        // OrderChannel.get gives the platform label shown for the channel stored in OrderChannel_.
        section1.addLine("渠道来源：%s", OrderChannel.get(record.getString("OrderChannel_")).getPlatform());
        section1.addLine("店铺名称：%s", record.getString("ShopName_"));

        boolean isBE = record.getBoolean("IsBE_");
        if (isBE) {
            section1.addLine("网单类型：零售会员");
            section1.addLine("会员简称：%s", record.getString("VipName_"));
        } else {
            section1.addLine("网单类型：批发客户");
        }

        int deliverType = record.getInt("DeliverType_");
        // Only 0 is labelled headquarters; every other delivery type, 1 included, is labelled
        // store.
        section1.addLine("发货类型：%s", deliverType == 0 ? "总部" : "店家");

        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption("收货信息");
        section2.setId("receiving");
        String orderChannel = record.getString("OrderChannel_");
        section2.addLine("收货人员：%s", escapeHtml(record.getString("Contact_")));
        section2.addLine("手机号码：%s %s", escapeHtml(record.getString("Tel_")), escapeHtml(record.getString("Mobile_")));
        section2.addLine("收货地址：%s", escapeHtml(record.getString("Address_")));

        section2.addLine("物流公司：%s", record.getString("Logistics_"));
        section2.addLine("快递单号：%s", record.getString("FastMail_"));
        if (OrderChannel.OBVORO_C_MALL.name().equals(orderChannel)) {
            section2.addLine("运费：%s", record.getDouble("FreightAmount_"));
        }

        jspPage.addScriptFile("js/clipboard.min.js");
        UrlMenu operaUrl = section2.getOperaUrl();
        operaUrl.setName("复制");
        // The copy action gathers the text of each line in the #receiving panel and joins them
        // with spaces, which is why that panel is given this id.
        operaUrl.setUrl("javascript:copyText($('#receiving').find('.contents p').map(function(){return $(this).text()}).get().join(' '))");

        UISheetLine section3 = new UISheetLine(toolbar);
        section3.setCaption("数据合计");
        // Totals are summed over all lines of the order: lines with quantities 2 and 3 and amounts
        // 20 and 45 give 5 and 65.
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("Num_", "OriAmount_");
        sum.run();

        new StrongItem(section3).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");
        new StrongItem(section3).setName("金额汇总").setValue(sum.getDouble("OriAmount_")).setId("totalAmount");

        UISheetUrl section4 = new UISheetUrl(toolbar);
        int status = record.getInt("Status_");
        // Among retail drafts, headquarters-delivered ones (type 0) can be converted to a retail
        // document, while store-delivered ones (type 2) can be approved for dispatch and, when the
        // FrmTradeMall menu is on, given a proxy customer.
        if (status == 0) {
            if (isBE) {
                if (deliverType == 0) {
                    String siteBE = String.format("TFrmTranOC.changeBEStep1?tbNo=%s", tbNo);
                    section4.addUrl().setName("核准并转零售单").setSite(siteBE);
                } else if (deliverType == 2) {
                    section4.addUrl().setName("核准派发").setSite("TFrmTranOC.updateStatus1").putParam("tbNo", tbNo);
                    if (CusMenus.isOrderMenu(this, "FrmTradeMall")) {
                        String site1 = String.format("TFrmTranOC.modifyStep1_cus?tbNo=%s", tbNo);
                        section4.addUrl().setName("指定代发客户").setSite(site1);
                    }
                }
            }
            Plugins.attachMenu(this, section4, "modify");

            ReportOptions report = new ReportOptions(this);
            // The gross-profit link appears unless the user's report option hides wholesale
            // prices.
            boolean isShowWholesaleUP = report.getShowWholesaleUP() != TUserUPControl.upHide;

            // 计算毛利
            if (isShowWholesaleUP) {
                section4.addUrl().setName("计算毛利").setSite("TFrmTranOC.getProfit");
            }
            section4.addUrl().setName("导入收货地址").setSite("javascript:loadingAddress()");
            section4.addUrl().setName("导入组合商品").setSite("TFrmTranOC.appendFromBind");
            section4.addUrl().setName("修改收货信息").setSite("TFrmTranOC.setAddress");
        }

        String manageNo = record.getString("ManageNo_");
        // The order-history link is added in every state and carries the platform number, not the
        // order number.
        section4.addUrl().setName("电商订单日志").setSite("FrmOrderHistory").setTarget("_blank").putParam("manageNo", manageNo);

        UISheetHelp section5 = new UISheetHelp(toolbar);

        if (record.getBoolean("HasLog_")) {
            UrlRecord url = new UrlRecord();
            url.setSite("FrmMonitorOC.getLogs");
            url.putParam("tbNo", tbNo);
            section5.setCaption(String.format("网单派发日志 | <a href='%s'>更多</a>", url.getUrl()));
            // HasLog_ shows the head carries the latest dispatch log; its code goes through
            // logStatus, and an unmapped code shows null.
            section5.addLine("类型：%s", logStatus.get(record.getString("LogStatus_")));
            section5.addLine("时间：%s", record.getString("AppDate_"));
            section5.addLine("内容：%s", record.getString("Log_"));
        } else {
            section5.setCaption("网单操作日志");
            section5.addLine("网单暂无操作日志");
        }
        int receiving = record.getInt("Receiving_");
        section1.addLine("收货状态：%s", getReceivingName(receiving));
        // Switching to headquarters delivery is offered for store-delivered orders that are not
        // void and whose goods have not been received (Receiving_ 0 or 1).
        if (status != -1 && receiving < 2 && deliverType == 2) {
            section4.addUrl().setSite("TFrmTranOC.changeDeliverType").setName("转总部发货").putParam("tbNo", tbNo);
        }
    }

    /**
     * Makes a value safe for HTML text and for single-quoted attributes: escapeHtml4 leaves
     * apostrophes unchanged, so they become &#39;. Example: a'b<c gives a&#39;b&lt;c; null gives
     * "".
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        return StringEscapeUtils.escapeHtml4(value).replace("'", "&#39;");
    }

    /**
     * For text placed in a JavaScript string inside an HTML attribute: ECMAScript escaping runs
     * first so quotes cannot end the string, then HTML escaping so the attribute stays intact.
     * Example: O'Ne"il becomes O\'Ne\"il, then O\'Ne\&quot;il.
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return "";
        }
        return StringEscapeUtils.escapeHtml4(StringEscapeUtils.escapeEcmaScript(value));
    }

    /**
     * Label for the receiving status in the side panel: 0 to 3 map to the four stages, and any
     * other value gives an empty string.
     */
    private String getReceivingName(int receiving) {
        switch (receiving) {
            case 0:
                return "待备货";
            case 1:
                return "发货中";
            case 2:
                return "已收货";
            case 3:
                return "已退货";
            default:
                return "";
        }
    }

    /**
     * Maps a target status to its service: 0 to updateStatus0 and 1 to updateStatus1, with
     * everything else, -1 included, going to updateStatus3.
     */
    private String getUpdateStatusService(int updateStatus) {
        if (updateStatus == 0) {
            return "TAppTranOC.updateStatus0";
        }
        if (updateStatus == 1) {
            return "TAppTranOC.updateStatus1";
        }
        return "TAppTranOC.updateStatus3";
    }

    /**
     * AJAX line delete. An empty order number makes stopRun throw before any service call. The
     * reply always has result true, and the message tells whether the delete worked, so the script
     * must read the message. Returns null because the reply is already written to the response.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            DataValidateException.stopRun("缓存出错，找不到网单网单", "".equals(tbNo));
            ServiceSign svr = TradeServices.TAppTranOC.deleteBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setMessage("删除成功！");
            }
        }
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();// ajax 存取数据
        dataSet.setJson(val);

        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.modify")) {
            // The order number is read only from the buffer, not from the request, so this works
            // only after modify or another page has stored it.
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        LocalService svr1 = new LocalService(this, TradeServices.TAppTranOC.download.id());
        DataRow headIn1 = svr1.dataIn().head();
        headIn1.setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }

        DataSet dataOut = svr1.dataOut();
        dataOut.head().copyValues(dataSet.head());

        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "Num_", "OriUP_", "Remark_", "IsFree_")) {
            defs.add(code);
        }

        // first() rewinds the set so that fetch starts at the first posted line.
        dataSet.first();
        while (dataSet.fetch()) {
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }

        ServiceSign svr2 = TradeServices.TAppTranOC.modify.callLocal(this, dataOut);
        if (svr2.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr2.message());
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Line edit page built by BuildModifyRecord, which loads through TAppTranOC.download and saves
     * through TAppTranOC.modify; the overrides add the script, the fields and the help line.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", "网单");
        header.addLeftMenu("TFrmTranOC.modify", "修改网单");
        header.setPageTitle("修改网单单身");

        return new BuildModifyRecord() {
            // The order status is passed to the page script so that it can lock the inputs for
            // non-draft orders.
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/ord/oc/TFrmTranOC_modifyBody.js");
                jspPage.addScriptCode(html -> {
                    html.print("page_main(%s);", headIn.getInt("Status_"));
                });
            }

            // Description and spec are joined with a full-width comma only when a spec exists, so
            // "Cup" with spec "500ml" shows as "Cup，500ml". Quantity, price and the free flag call
            // page functions as they change, and the amount is read-only.
            @Override
            public void initFields(UIFormVertical search, DataRow headIn) {
                new StringField(search, "品名规格", "descSpec").createText((record, html) -> {
                    String descSpec = record.getString("Desc_");
                    String sepc = record.getString("Spec_");
                    if (!"".equals(sepc)) {
                        descSpec += "，" + sepc;
                    }
                    html.println(descSpec);
                }).setReadonly(true);
                new StringField(search, "单位", "Unit_").setReadonly(true);
                new DoubleField(search, "数量", "Num_").setOninput("Num_oninput()").setOnclick("this.select()");
                new DoubleField(search, "单价", "OriUP_").setOninput("OriUP_oninput()").setOnclick("this.select()");
                new BooleanField(search, "赠品", "IsFree_").setOnclick("IsFree_onclick()");
                new DoubleField(search, "金额", "OriAmount_").setReadonly(true);
                new StringField(search, "备注", "Remark_");
            }

            @Override
            public void beforePost(DataSet dataIn) {

            }

            // Adds a single help line to the right-hand panel of the line edit page.
            @Override
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("维护网单单身");
            }
        }.build(jspPage, this, "TFrmTranOC", "TAppTranOC.download", "TAppTranOC.modify");
    }

    /**
     * 删除网单明细
     */
    public IPage contentDeleteBody() {
        // Non-AJAX variant of deleteBody: it puts the outcome into the modify buffer and redirects
        // to modify, where the message appears. It does not check for an empty order number first.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.modify")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            ServiceSign svr = TradeServices.TAppTranOC.deleteBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranOC.modify");
    }

    /**
     * 选择商品
     */
    public IPage selectProduct() throws TBNotSupportException {
        // The factory returns the picker set up for this form; items chosen there come back
        // through appendBody, as this class is a ShoppingForm.
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranOC.selectProduct");
        return gather.exec();
    }

    /**
     * Adds picked products to the order in the modify buffer, then saves the whole order once.
     * Bundle codes are expanded, and a product already present with the same free flag has its
     * quantity raised instead of getting a new line. New lines are priced from the member card for
     * retail orders, or from the customer price chain for wholesale ones. Problems are reported
     * through sh; exceptions become messages.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                sh.addMessage("网单单号为空，请返回订单列表重新操作");
                return;
            }

            List<ShopRecord> binds = new ArrayList<>();
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                // Codes holding "BGS`" stand for bundles from appendFromBind; when any are found,
                // the list to add becomes the expanded components.
                if (partCode.contains("BGS`")) {
                    binds.addAll(getBindGoods(item));
                }
            }
            if (!binds.isEmpty()) {
                items = binds;
            }

            ServiceSign svr1 = TradeServices.TAppTranOC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                sh.addMessage(svr1.message());
                return;
            }

            DataSet dataOC = svr1.dataOut();
            boolean isBE = dataOC.head().getBoolean("IsBE_");

            String cusCode = dataOC.head().getString("CusCode_");
            String cardNo = dataOC.head().getString("CardNo_");
            GetVipProductPrice priceVip = new GetVipProductPrice(this);
            GetCusProductPrice priceCus = new GetCusProductPrice(this, cusCode);

            // 緩存客戶批發價
            if (!isBE) {
                // Customer prices are prepared only for products not already on the order under
                // the same free flag, since only new lines need a price.
                items.forEach(item -> {
                    if (!dataOC.locate("PartCode_;IsFree_", item.getPartCode(), item.isSpare())) {
                        priceCus.prepare(item.getPartCode());
                    }
                });
            }

            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                // Each product is looked up for its standard description, spec and unit; one
                // failed lookup stops the whole call before anything is saved.
                ServiceSign svr2 = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of("Code_", partCode, "CusCode_", cusCode));
                if (svr2.isFail()) {
                    sh.addMessage(svr2.message());
                    return;
                }

                //  获得商品标准品名规格信息
                DataSet data = svr2.dataOut();

                double num = item.getNum();

                // Matching uses both PartCode_ and IsFree_, so a product can appear once as paid
                // and once as free. Example: a line with 2 at 10 plus 3 more gives 5 and an amount
                // of 50.
                if (dataOC.locate("PartCode_;IsFree_", partCode, item.isSpare())) {
                    dataOC.setValue("Num_", dataOC.getDouble("Num_") + num);
                } else {
                    dataOC.append();
                    dataOC.setValue("CorpNo_", getCorpNo());
                    dataOC.setValue("TBNo_", tbNo);
                    // It_ is the new record's position after append: with four lines, the new one
                    // gets It_ 5.
                    dataOC.setValue("It_", dataOC.recNo());

                    dataOC.setValue("PartCode_", partCode);
                    dataOC.setValue("Desc_", data.getString("Desc_"));
                    dataOC.setValue("Spec_", data.getString("Spec_"));
                    dataOC.setValue("Unit_", data.getString("Unit_"));
                    if (isBE) {
                        dataOC.setValue("OriUP_", priceVip.get(cardNo, partCode, dataOC.getDouble("OriUP_")));
                    } else {
                        // Wholesale price order: the customer's contract price, then the last
                        // price paid, then the base price, and finally the value already on the
                        // row.
                        dataOC.setValue("OriUP_", priceCus.of(partCode)
                                .orGetCCPrice(0D)
                                .orGetLastPrice()
                                .orGetBasePrice()
                                .orElse(dataOC.getDouble("OriUP_")));
                    }
                    dataOC.setValue("Num_", num);
                }
                // Final_ is set false on every line touched, new or merged.
                dataOC.setValue("Final_", false);

                // Spare items count as free lines with an amount of 0; the rest get price times
                // the line's total quantity.
                if (item.isSpare()) {
                    dataOC.setValue("IsFree_", true);
                    dataOC.setValue("OriAmount_", 0);
                } else {
                    dataOC.setValue("IsFree_", false);
                    dataOC.setValue("OriAmount_", dataOC.getDouble("OriUP_") * dataOC.getDouble("Num_"));
                }
            }
            ServiceSign svr4 = TradeServices.TAppTranOC.modify.callLocal(this, dataOC);
            if (svr4.isFail()) {
                sh.addMessage(svr4.message());
                return;
            }
            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            sh.setNum(dataOC.size());
            // The browse record is updated with the new line count so it matches the order.
            Application.getBean(this, ShoppingImpl.class).write(TBType.OC, tbNo, dataOC.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Expands one bundle code "BGS`<sn>" into its component products for the current corporation.
     * The part after the backtick is the bundle number, and each component quantity is the picked
     * count a times the quantity b stored in the bundle, with the gift flag carried over. Example:
     * a = 2 and b = 3 give 6.
     */
    private List<ShopRecord> getBindGoods(ShopRecord item) {
        String bindSn = item.getPartCode().split("`")[1];
        double num = item.getNum();
        List<ShopRecord> binds = new ArrayList<>();

        BuildQuery f = new BuildQuery(this);
        f.add("select pi.Code_,b.item_quantity_,b.is_gift_ from %s h", "s_link_goods_bind_head");
        f.add("inner join %s b on h.corp_no_=b.corp_no_ and h.bind_sn_=b.bind_sn_", "s_link_goods_bind_body");
        f.add("inner join %s pi on pi.CorpNo_=b.corp_no_ and pi.Code_=b.item_code_", "PartInfo");
        f.byField("h.corp_no_", getCorpNo());
        f.byField("h.bind_sn_", bindSn);
        DataSet partCodes = f.open();

        while (partCodes.fetch()) {
            double actualNum = num * partCodes.getDouble("item_quantity_");
            boolean isGift = partCodes.getBoolean("is_gift_");
            binds.add(new ShopRecord(partCodes.getString("Code_"), actualNum, isGift));
        }
        return binds;
    }

    /**
     * 计算订单毛利
     */
    public IPage getProfit() {
        // Asks the service for the order's gross profit and shows it on modify through the buffer.
        // "0.##" keeps at most two decimals: 12.5 shows as 12.5 and 3.456 as 3.46.
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到要修改的网单单号");
                return new RedirectPage(this, "TFrmTranOC.modify");
            }
            ServiceSign svr = TradeServices.TAppTranOC.getProfit.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                DataRow record = svr.dataOut().head();
                String message = String.format("本单毛利：%s", Utils.formatFloat("0.##", record.getDouble("Profit_")));
                buff.setValue("msg", message);
            }
        }
        return new RedirectPage(this, "TFrmTranOC.modify");
    }

    /**
     * 核准生效
     */
    public IPage modifySelect() {
        // Posts each checked order to updateStatus1, reusing one service and its head row; only
        // TBNo_ changes each round. Failures are counted but their reasons are not kept. Five
        // checked with one failure gives "成功生效4条，失败1条".
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC")) {

            String[] tbNos = getRequest().getParameterValues("checkBoxName");
            if (tbNos == null || tbNos.length <= 0) {
                buff.setValue("msg", "没有选中要生效的网单");
                return new RedirectPage(this, "TFrmTranOC");
            }
            int failCount = 0, successCount = 0;
            LocalService svr = new LocalService(this, TradeServices.TAppTranOC.updateStatus1.id());
            DataRow headIn = svr.dataIn().head();
            for (String tbNo : tbNos) {
                headIn.setValue("TBNo_", tbNo);
                if (!svr.exec()) {
                    failCount++;
                } else {
                    successCount++;
                }
            }
            String msg = String.format("成功生效%s条，失败%s条", successCount, failCount);
            buff.setValue("msg", msg);
        }
        return new RedirectPage(this, "TFrmTranOC");
    }

    /**
     * 修改网单表头
     */
    public IPage modifyTranOC() throws WorkingException {
        // Edits an order's head fields (county, street, detailed address, merchant remark) and
        // shows its lines as read-only. A plain visit only renders; a post with "opera" saves
        // through modifyTranOC and then opens the order in modify, while a failure stays here with
        // the message.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", "网单");
        header.setPageTitle("修改网单");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.modifyTranOC")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "订单单号不允许为空");
                return new RedirectPage(this, "TFrmTranOC");
            }

            // getTranOC throws WorkingException when the order cannot be loaded, so this page has
            // no error path of its own for that case.
            DataSet dataOut = getTranOC(tbNo);
            DataRow record = dataOut.head();
            UIFormVertical form = initModify(jspPage, record);

            UIForm acform = new UIForm(jspPage.getContent());
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");

            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            new DoubleField(grid, "数量", "Num_", 3);
            new DoubleField(grid, "单价", "OriUP_", 3);
            new DoubleField(grid, "零售价", "GoodUP_", 3);
            BooleanField col6 = new BooleanField(grid, "赠品", "IsFree_", 3);
            col6.setAlign("center");
            new DoubleField(grid, "金额", "OriAmount_", 3);
            new DoubleField(grid, "库存", "Stock_", 3);

            String submit = getRequest().getParameter("opera");
            if (submit == null) {
                return jspPage;
            }

            DataRow headIn = DataRow.of("TBNo_", tbNo);
            headIn.copyValues(form.current());

            ServiceSign svr = TradeServices.TAppTranOC.modifyTranOC.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            return new RedirectPage(this, String.format("TFrmTranOC.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * 第1步，网单转为零售单
     */
    public IPage changeBEStep1() throws DataValidateException {
        // Starts converting one order to a retail document. It clears the changeBE buffer, checks
        // that an order number was supplied, and goes straight to step 3, which converts without
        // asking for a member.
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.changeBE")) {
            buff1.clear();
            String tbNo = jspPage.getValue(buff1, "tbNo");
            if ("".equals(tbNo)) {
                throw new DataValidateException("缓存出错，找不到要修改的网单单号");
            }
            return new RedirectPage(this, "TFrmTranOC.changeBEStep3");
        }
    }

    /**
     * 第2步，选择客戶
     */
    public IPage changeBEStep2() throws DataValidateException {
        // Saves the chosen customer in both buffers and sends the user to the member-card picker,
        // which returns to step 3; the back link goes to step 1 with the order number.
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.changeBE")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectVipCard")) {
                String tbNo = jspPage.getValue(buff1, "tbNo");
                if ("".equals(tbNo)) {
                    throw new DataValidateException("缓存出错，找不到要修改的网单单号");
                }
                String cusCode = jspPage.getValue(buff1, "code");
                if ("".equals(cusCode)) {
                    throw new DataValidateException("客户代码不允许为空");
                }

                buff1.setValue("cusCode", cusCode);
                buff2.setValue("cusCode", cusCode);
                buff2.setValue("selectTarget", "TFrmTranOC.changeBEStep3");
                buff2.setValue("proirPage", String.format("TFrmTranOC.changeBEStep1?tbNo=%s", tbNo));
                buff2.setValue("selectTitle", "第2步：选择零售会员");
                return new RedirectPage(this, "SelectVipCard");
            }
        }
    }

    /**
     * 第3步，创建零售订单
     */
    public IPage changeBEStep3() throws DataValidateException {
        // Runs the conversion for the order in the changeBE buffer. On success, the new document's
        // type (TB_) picks its edit page from tran, and a link to it is put in the modify buffer.
        // Either way the user lands on the original order's modify page.
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.changeBE")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    throw new DataValidateException("缓存出错，找不到要修改的网单单号");
                }

                LocalService svr = new LocalService(this, TradeServices.TAppTranOC.changeTranOCToBE.id());
                DataRow headIn = svr.dataIn().head();
                headIn.setValue("TBNo_", tbNo);
                if (!svr.exec()) {
                    buff1.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranOC.modify");
                }

                String newTbNo = svr.dataOut().head().getString("TBNo_");
                String newTb = svr.dataOut().head().getString("TB_");
                UrlRecord url = new UrlRecord();
                url.setName(newTbNo);
                url.setSite(tran.get(newTb));
                url.putParam("tbNo", newTbNo);
                String message = String.format("网单成功转为零售单 <a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), url.getName());

                buff1.setValue("msg", message);
                return new RedirectPage(this, String.format("TFrmTranOC.modify?tbNo=%s", tbNo));
            }
        }
    }

    /**
     * 批量第1步，网单转为零售单
     */
    public IPage batchChangeBEStep1() {

        // Starts the batch conversion: the checked numbers are joined with commas, for example
        // "OC1,OC2", and stored in the batch buffer, and step 3 runs next.
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.batchChangeBE")) {
            buff1.clear();

            String[] tbNos = getRequest().getParameterValues("checkBoxName");
            if (tbNos == null || tbNos.length <= 0) {
                buff1.setValue("msg", "没有选中要转为零售单的网单");
                return new RedirectPage(this, "TFrmTranOC");
            }
            String strTBNos = StringUtils.join(tbNos, ",");

            buff1.setValue("strTBNos", strTBNos);
            return new RedirectPage(this, "TFrmTranOC.batchChangeBEStep3");
        }
    }

    /**
     * 批量第2步，选择客户
     */
    public IPage batchChangeBEStep2() throws DataValidateException {
        // Same role as changeBEStep2 for the batch flow; the back link returns to batch step 1
        // with the joined numbers.
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.batchChangeBE")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectVipCard")) {

                String strTBNos = jspPage.getValue(buff1, "strTBNos");
                if ("".equals(strTBNos)) {
                    throw new DataValidateException("缓存出错，找不到要转为零售单的网单单号");
                }
                String cusCode = jspPage.getValue(buff1, "code");
                if ("".equals(cusCode)) {
                    throw new DataValidateException("客户代码不允许为空");
                }

                buff1.setValue("cusCode", cusCode);
                buff2.setValue("cusCode", cusCode);
                buff2.setValue("selectTarget", "TFrmTranOC.batchChangeBEStep3");
                buff2.setValue("proirPage", String.format("TFrmTranOC.batchChangeBEStep1?strTBNos=%s", strTBNos));
                buff2.setValue("selectTitle", "第2步：选择零售会员");
                return new RedirectPage(this, "SelectVipCard");
            }
        }
    }

    /**
     * 批量第3步，创建零售订单
     */
    public IPage batchChangeBEStep3() throws DataValidateException {
        // Converts each stored order in turn and keeps going after failures. New document numbers
        // are gathered for the success line and reasons are kept per order for the failure list.
        // Two successes give "成功数量2笔：BE1、BE2<br/>"; the summary goes to the list buffer.
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.batchChangeBE")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC")) {

                String strTBNos = jspPage.getValue(buff, "strTBNos");
                if ("".equals(strTBNos)) {
                    throw new DataValidateException("缓存出错，找不到要转为零售单的网单单号");
                }

                // The split relies on order numbers never holding a comma, since commas separate
                // them in the buffer.
                String[] tbNos = strTBNos.split(",");
                List<String> success = new ArrayList<>();
                Map<String, String> fail = new LinkedHashMap<>();
                for (String tbNo : tbNos) {
                    LocalService svr = new LocalService(this, TradeServices.TAppTranOC.changeTranOCToBE.id());
                    DataRow headIn = svr.dataIn().head();
                    headIn.setValue("TBNo_", tbNo);
                    if (!svr.exec()) {
                        fail.put(tbNo, svr.message());
                        log.info("{} 转为零售单失败：{}", tbNo, svr.message());
                    } else {
                        String newTbNo = svr.dataOut().head().getString("TBNo_");
                        success.add(newTbNo);
                    }
                }

                int ok = 0;
                StringBuilder message = new StringBuilder();
                if (success.size() > 0) {
                    message.append(String.format("成功数量%s笔：", success.size()));
                    for (String newTbNo : success) {
                        ok++;
                        if (ok == success.size()) {
                            message.append(String.format("%s<br/>", newTbNo));
                        } else {
                            message.append(String.format("%s、", newTbNo));
                        }
                    }
                }

                int err = 0;
                if (fail.size() > 0) {
                    message.append(String.format("失败数量%s笔：<br/>", fail.size()));
                    for (String tbNo : fail.keySet()) {
                        err++;
                        message.append(String.format("%s、%s，%s<br/>", err, tbNo, fail.get(tbNo)));
                    }
                }

                buff1.setValue("msg", message.toString());
                return new RedirectPage(this, "TFrmTranOC");
            }
        }
    }

    /**
     * Builds the head form for modifyTranOC. Province, contact, mobile, channel and buyer message
     * are read-only. When the stored city or county is not in the standard list for its parent,
     * that select turns yellow and a hidden text field is shown with the stored value, so the user
     * sees what needs to be picked again.
     */
    private UIFormVertical initModify(UICustomPage jspPage, DataRow record) {
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("网单只能修改县区、街道、详细地址");

        UIFormVertical form = jspPage.createForm();
        form.setAction("TFrmTranOC.modifyTranOC");
        form.setRecord(record);
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

        StringField col1 = new StringField(form, "管理编号", "ManageNo_");
        col1.setReadonly(true);

        jspPage.addScriptFile("js/area/BaseArea.js");
        jspPage.addScriptCode(html -> {
            html.println("page_main();");
        });

        StringField fdArea1 = new StringField(form, "省份", "Area1_");
        fdArea1.setReadonly(true);

        OptionField fdArea2 = new OptionField(form, "城市", "Area2_");
        StringField colArea2 = new StringField(form, "收货城市", "city");
        colArea2.setReadonly(true);
        colArea2.setHidden(true);

        OptionField fdArea3 = new OptionField(form, "县区", "Area3_");
        StringField colArea3 = new StringField(form, "收货县区", "district");
        colArea3.setReadonly(true);
        colArea3.setHidden(true);

        OptionField fdArea4 = new OptionField(form, "街道", "Area4_");
        new TextAreaField(form, "详细地址", "Area5_").setRows(3);

        StringField col4 = new StringField(form, "收货人员", "Contact_");
        col4.setReadonly(true);
        StringField col5 = new StringField(form, "手机号码", "Mobile_");
        col5.setReadonly(true);

        OptionField fdOption = new OptionField(form, "订单来源", "OrderChannel_").copyValues(OrderChannel.getItems());
        fdOption.setReadonly(true);
        TextAreaField fdBuyerMessage = new TextAreaField(form, "客户备注", "BuyerMessage_").setRows(3).setMaxlength(200);
        fdBuyerMessage.setReadonly(true);
        new TextAreaField(form, "商家备注", "Remark_").setRows(3).setMaxlength(200);

        form.readAll();

        BaseArea base = Application.getBean(BaseArea.class);

        // Example: a stored city X absent from the province's city list sets flag false, so the
        // city select is highlighted and the "city" field shows X; an empty stored city never
        // triggers this.
        if (!"".equals(fdArea1.getString())) {
            String city = record.getString("Area2_");
            boolean flag = false;
            List<String> area2 = base.getBaseArea(String.format("%s", fdArea1.getString()));
            for (String area : area2) {
                if (city.equals(area)) {
                    flag = true;
                }
                fdArea2.put(area, area);
            }
            if (!"".equals(city) && !flag) {
                fdArea2.setCssStyle("background:yellow;");
                colArea2.setHidden(false);
                form.current().setValue(colArea2.getField(), record.getString("Area2_"));
            }
        }

        if (!"".equals(fdArea2.getString())) {
            String district = record.getString("Area3_");
            boolean flag = false;
            List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
            for (String area : area3) {
                if (district.equals(area)) {
                    flag = true;
                }
                fdArea3.put(area, area);
            }
            if (!"".equals(district) && !flag) {
                fdArea3.setCssStyle("background:yellow;");
                colArea3.setHidden(false);
                form.current().setValue(colArea3.getField(), record.getString("Area3_"));
            }
        }
        // The street level has no such check and only gets the standard options for the chosen
        // county.
        if (!"".equals(fdArea3.getString())) {
            List<String> area4 = base.getBaseArea(String.format("%s`%s`%s", fdArea1.getString(), fdArea2.getString(), fdArea3.getString()));
            for (String area : area4) {
                fdArea4.put(area, area);
            }
        }
        return form;
    }


    /**
     * Loads an order's head and lines, throwing WorkingException with the service message when the
     * download fails.
     */
    private DataSet getTranOC(String tbNo) throws WorkingException {
        ServiceSign svr = TradeServices.TAppTranOC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        return svr.dataOut();
    }

    /**
     * 批量锁定/解锁
     */
    public IPage batchUnLockOC() {
        // Unlocks each checked order (Locked_ false) and keeps going after failures. The summary
        // shows the number of successes without listing them, followed by each failure with its
        // reason, and goes into the list buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC")) {
            String[] tbNos = getRequest().getParameterValues("checkBoxName");
            if (tbNos == null || tbNos.length <= 0) {
                buff.setValue("msg", "没有选中要批次解锁的网单");
                return new RedirectPage(this, "TFrmTranOC");
            }
            List<String> success = new ArrayList<>();
            Map<String, String> fail = new LinkedHashMap<>();

            for (String tbNo : tbNos) {
                ServiceSign svr = TradeServices.TAppTranOC.updateLock.callLocal(this, DataRow.of("TBNo_", tbNo, "Locked_", false));
                if (svr.isFail()) {
                    fail.put(tbNo, svr.message());
                    log.info("{} 锁定失败：{}", tbNo, svr.message());
                } else {
                    success.add(tbNo);
                }
            }
            StringBuilder message = new StringBuilder();
            if (success.size() > 0) {
                message.append(String.format("成功数量%s笔：", success.size()));
            }
            int err = 0;
            if (fail.size() > 0) {
                message.append(String.format("失败数量%s笔：<br/>", fail.size()));
                for (String tbNo : fail.keySet()) {
                    err++;
                    message.append(String.format("%s、%s，%s<br/>", err, tbNo, fail.get(tbNo)));
                }
            }
            buff.setValue("msg", message.toString());
        }
        return new RedirectPage(this, "TFrmTranOC");
    }

    /**
     * Locks each checked order (Locked_ true); the message is built the same way as in
     * batchUnLockOC.
     */
    public IPage batchLockOC() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC")) {
            String[] tbNos = getRequest().getParameterValues("checkBoxName");
            if (tbNos == null || tbNos.length <= 0) {
                buff.setValue("msg", "没有选中要批次锁定的网单");
                return new RedirectPage(this, "TFrmTranOC");
            }
            List<String> success = new ArrayList<>();
            Map<String, String> fail = new LinkedHashMap<>();

            for (String tbNo : tbNos) {
                ServiceSign svr = TradeServices.TAppTranOC.updateLock.callLocal(this, DataRow.of("TBNo_", tbNo, "Locked_", true));
                if (svr.isFail()) {
                    fail.put(tbNo, svr.message());
                    log.info("{} 锁定失败：{}", tbNo, svr.message());
                } else {
                    success.add(tbNo);
                }
            }
            StringBuilder message = new StringBuilder();
            if (success.size() > 0) {
                message.append(String.format("成功数量%s笔：", success.size()));
            }
            int err = 0;
            if (fail.size() > 0) {
                message.append(String.format("失败数量%s笔：<br/>", fail.size()));
                for (String tbNo : fail.keySet()) {
                    err++;
                    message.append(String.format("%s、%s，%s<br/>", err, tbNo, fail.get(tbNo)));
                }
            }
            buff.setValue("msg", message.toString());
        }
        return new RedirectPage(this, "TFrmTranOC");
    }

    /**
     * Creates a notice document for each checked order through createNoticeOC. The summary lists
     * the order numbers that succeeded and each failure with its reason.
     */
    public IPage batchToNotice() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC")) {
            String[] tbNos = getRequest().getParameterValues("checkBoxName");
            if (tbNos == null || tbNos.length <= 0) {
                buff.setValue("msg", "没有选中要批次锁定的网单");
                return new RedirectPage(this, "TFrmTranOC");
            }
            List<String> success = new ArrayList<>();
            Map<String, String> fail = new LinkedHashMap<>();

            for (String tbNo : tbNos) {
                ServiceSign svr = TradeServices.TAppTranOC.createNoticeOC.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    fail.put(tbNo, svr.message());
                } else {
                    success.add(tbNo);
                }
            }

            int ok = 0;
            StringBuilder message = new StringBuilder();
            if (success.size() > 0) {
                message.append(String.format("成功数量%s笔：", success.size()));
                for (String newTbNo : success) {
                    ok++;
                    if (ok == success.size()) {
                        message.append(String.format("%s<br/>", newTbNo));
                    } else {
                        message.append(String.format("%s、", newTbNo));
                    }
                }
            }
            int err = 0;
            if (fail.size() > 0) {
                message.append(String.format("失败数量%s笔：<br/>", fail.size()));
                for (String tbNo : fail.keySet()) {
                    err++;
                    message.append(String.format("%s、%s，%s<br/>", err, tbNo, fail.get(tbNo)));
                }
            }
            buff.setValue("msg", message.toString());
        }
        return new RedirectPage(this, "TFrmTranOC");
    }

    /**
     * Single lock toggle from a list row: the lock parameter, 1 or 0, is passed on as Locked_, and
     * the success text says lock for 1 and unlock otherwise.
     */
    public IPage lockOC() {
        String tbNo = getRequest().getParameter("tbNo");
        String lock = getRequest().getParameter("lock");

        ServiceSign svr = TradeServices.TAppTranOC.updateLock.callLocal(this, DataRow.of("TBNo_", tbNo, "Locked_", lock));

        String msg;
        if (svr.isFail()) {
            msg = svr.message();
        } else {
            // The parameter is parsed only on success, to choose between the lock and unlock
            // wording.
            msg = String.format("%s %s成功", tbNo, (Integer.parseInt(lock) == 1) ? "锁定" : "解锁");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC")) {
            buff.setValue("msg", msg);
        }
        return new RedirectPage(this, "TFrmTranOC");
    }

    /**
     * 从组合导入网单
     */
    public IPage appendFromBind() {
        // Lists bundles so they can be added to the order in the modify buffer. Each checkbox
        // value is "BGS`" plus the bundle number, which is the form appendBody detects and
        // getBindGoods splits. The footer quantity, 1 by default, is the a in the help lines.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", "网单");
        header.addLeftMenu("TFrmTranOC.modify", "修改网单");
        header.setPageTitle("从组合商品导入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp opera = new UISheetHelp(toolbar);
        opera.addLine("1. 底部输入数量是 a");
        opera.addLine("2. 组合商品中设置的商品数量是 b");
        opera.addLine("3. 实际添加到网单中的商品数量为 a * b ");
        jspPage.addScriptCode(html -> {
            html.print("clearNearHidden();");
            html.print("trCheck();");
            html.print("trPosition();");
        });

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.appendFromBind")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.modify")) {

                String tbNo = jspPage.getValue(buff2, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage("缓存出错，找不到要修改的网单单号！");
                    return jspPage;
                }

                UIFormHorizontal search = jspPage.createSearch(buff1);
                search.setAction("TFrmTranOC.appendFromBind");

                new StringField(search, "查询条件", "SearchText_").setAutofocus(true);
                StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
                // The load cap starts at 500 before readAll, which can replace it with a submitted
                // or saved value.
                search.current().setValue(fdMaxRecord.getField(), 500);
                new ButtonField(search.getButtons(), "查询", "submit", "search");
                search.readAll();

                ServiceSign svr = PdmServices.SvrGoodsBind.search.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                select.setField("select");
                select.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", "BGS`" + record.getString("bind_sn_"));
                });
                new ItField(grid);
                new StringField(grid, "组合商品货号", "bind_sn_", 6);
                new StringField(grid, "组合商品名称", "bind_name_", 12);

                UIFooter footer = jspPage.getFooter();
                footer.addButton("添加", String.format("javascript:postPartCode(false, false, '%s')", TBType.OC.name()));
                new UIText(footer.getOperation()).setText("&nbsp;数量：");
                new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
            }
            return jspPage;
        }
    }

    /**
     * 导入收货地址
     */
    public IPage importAddress() {
        // Searches earlier orders for a delivery address to reuse on the order in the modify
        // buffer. The search runs only after a submit carrying a non-empty "submit" parameter; a
        // plain visit shows just the form. Each result's select link passes that order's TBNo_ to
        // the page's selectAddress script.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", "网单");
        header.addLeftMenu("TFrmTranOC.modify", "修改网单");
        header.setPageTitle("导入收货地址");

        jspPage.addScriptFile("js/ord/oc/TFrmTranOC_modify.js");
        jspPage.addScriptCode(html -> {
            html.println("initSelectAddress()");
        });
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.importAddress")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.modify")) {
                String tbNo = jspPage.getValue(buff2, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage("缓存出错，找不到要修改的网单单号！");
                    return jspPage;
                }

                UIFormHorizontal search = jspPage.createSearch(buff1);
                search.setAction("TFrmTranOC.importAddress");

                StringField fdSearchText = new StringField(search, "搜索条件", "SearchText_");
                fdSearchText.setAutofocus(true);
                new ButtonField(search.getButtons(), "查询", "submit", "search");
                search.readAll();

                String submit = getRequest().getParameter("submit");
                if (submit == null || "".equals(submit)) {
                    return jspPage;
                }

                ServiceSign svr = TradeServices.TAppTranOC.searchAddress.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                UIForm acform = new UIForm(jspPage.getContent());
                acform.setId("form2");
                DataGrid grid = jspPage.createGrid(acform, dataOut);
                new ItField(grid);
                new StringField(grid, "收货人", "Contact_", 4);
                new StringField(grid, "手机号码", "Mobile_", 4);
                new StringField(grid, "电话号码", "Tel_", 4);
                new StringField(grid, "物流公司", "Logistics_", 6);
                new StringField(grid, "省份", "Area1_", 4);
                new StringField(grid, "城市", "Area2_", 4);
                new StringField(grid, "县区", "Area3_", 5);
                new StringField(grid, "街道", "Area4_", 5);
                new StringField(grid, "详细地址", "Area5_", 6);
                OperaField col8 = new OperaField(grid, "操作", 6);
                col8.setAlign("center");
                col8.setValue("选择");
                col8.createUrl((record, url) -> {
                    String abNo = record.getString("TBNo_");
                    url.setSite("javascript:selectAddress('%s')", abNo);
                });
                String msg = jspPage.getValue(buff1, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff1.setValue("msg", "");
                }
                return jspPage;
            }
        }
    }

    /**
     * 复制收货地址
     */
    public IPage copyAddress() {
        // Copies the delivery information from originTBNo (request) to the order held in the
        // modify buffer, and replies as JSON with a result flag and message.
        JsonPage jsonPage = new JsonPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.modify")) {
            String targetTBNo = buff.getString("tbNo");
            String originTBNo = getRequest().getParameter("originTBNo");

            LocalService svr = new LocalService(this, TradeServices.TAppTranOC.copyAddress.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("targetTBNo", targetTBNo);
            headIn.setValue("originTBNo", originTBNo);
            if (!svr.exec()) {
                return jsonPage.setResultMessage(false, svr.message());
            }
            return jsonPage.setResultMessage(true, "收货信息拷贝成功");
        }
    }

    /**
     * 解密收货地址
     */
    public IPage decrypt() {
        // Returns an order's delivery text as JSON, unmasked when possible. The order is read from
        // TranOCH by the order_sn value matched against TBNo_ within the current corporation. When
        // the mobile is masked and an oaid exists, QimenOaidTool.decrypt supplies the contact,
        // mobile, province and detail address; otherwise the stored values are used.
        JsonPage jsonPage = new JsonPage(this);

        String order_sn = getRequest().getParameter("order_sn");

        if (Utils.isEmpty(order_sn)) {
            return jsonPage.setResultMessage(false, "订单编号不允许为空");
        }

        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "TranOCH");
        // safeString is applied to the request value before it is put into the SQL text; the
        // corporation number comes from the session.
        query.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), Utils.safeString(order_sn));
        query.open();

        if (query.eof()) {
            return jsonPage.setResultMessage(false, "订单数据不存在");
        }

        String contact = query.getString("Contact_");
        String mobile = query.getString("Mobile_");
        String ownerCode = query.getString("OwnerCode_");
        String deliveryOrderCode = query.getString("OutOrderCode_");
        String oaid = query.getString("QimenOaid_");
        String area1 = query.getString("Area1_");
        String area2 = query.getString("Area2_");
        String area3 = query.getString("Area3_");
        String area4 = query.getString("Area4_");
        String area5 = query.getString("Area5_");

        // 手机号被脱敏且有 oaid 时才解密
        if (mobile.contains("*") && !Utils.isEmpty(oaid)) {
            try {
                ReceiverinfoQueryResponse.ReceiverInfo receiver = QimenOaidTool.decrypt(ownerCode, deliveryOrderCode, oaid);
                // A null result is logged with the delivery order code and reported as a failure
                // without returning partial data.
                if (receiver == null) {
                    log.error("发货单 {} 解密失败 {}", deliveryOrderCode, oaid);
                    return jsonPage.setResultMessage(false, "解密失败");
                }
                contact = receiver.getName();
                mobile = receiver.getMobile();
                area1 = receiver.getProvince();
                area5 = receiver.getDetailAddress();
                // Only the province and detail address come from the decrypted data; city, county
                // and street stay as stored, and purifyDetailAddress gets all five parts to clean
                // the detail text.
                area5 = Application.getBean(QimenOrderCreateImpl.class).purifyDetailAddress(area1, area2, area3, area4, area5);
            } catch (ApiException | WorkingException e) {
                return jsonPage.setResultMessage(false, e.getMessage());
            }
        }

        // The five parts are joined without separators, for example a province, city and street
        // followed by the door number as one string.
        String address = area1 + area2 + area3 + area4 + area5;

        if (Utils.isEmpty(contact)) {
            contact = "(无)";
        }

        if (Utils.isEmpty(mobile)) {
            mobile = "(无)";
        }

        if (Utils.isEmpty(address)) {
            address = "(无)";
        }

        String receiver = String.format("%s，%s，%s", contact, mobile, address);
        jsonPage.put("receiver", receiver);
        return jsonPage.setResultMessage(true, "解密成功");
    }

    /**
     * 转门市、代发客户
     */
    public IPage changeODStep1() {
        // Starts converting an order into another document for a chosen customer: it points the
        // customer picker at changeODStep2 and returns to the list on cancel.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            buff.setValue("selectTarget", "TFrmTranOC.changeODStep2");
            buff.setValue("proirPage", "TFrmTranOC");
            buff.setValue("selectTitle", "选择客户");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * Converts the order in the modify buffer through changeTranOCToOD, with the chosen customer
     * and IsBE_ false. Errors go back to modify with a message, and success opens the new document
     * on its own edit page (TFrmTranOD.modify).
     */
    public IPage changeODStep2() {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC.modify")) {
            String tbNo = jspPage.getValue(buff1, "tbNo");
            if ("".equals(tbNo)) {
                buff1.setValue("msg", "缓存出错，找不到要修改的网单单号");
                return new RedirectPage(this, "TFrmTranOC.modify");
            }

            String cusCode = getRequest().getParameter("code");
            if ("".equals(cusCode)) {
                buff1.setValue("msg", "客户代码不允许为空");
                return new RedirectPage(this, "TFrmTranOC.modify");
            }

            LocalService svr = new LocalService(this, TradeServices.TAppTranOC.changeTranOCToOD.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("Code_", cusCode);
            headIn.setValue("IsBE_", false);
            if (!svr.exec()) {
                buff1.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranOC.modify");
            }

            String newTbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranOD.modify?tbNo=%s", newTbNo));

        }
    }

    /**
     * Dispatches named function calls to the default handler of the base class.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
