/*
 * Serves the pages of an online purchase order placed with an upstream supplier: the order list, a
 * line-progress search, a confirm view, desktop and phone editing, single-line editing, and adding
 * goods from the shop or from a promotion. Most handlers take the supplier code from the per-user
 * memory buffer "TFrmTranDE.SupCode", turn it into the supplier corp number through MySupCorpInfo,
 * and call TradeServices.TAppTranDE remotely with a RemoteToken for that corp. The order being
 * worked on is kept under "tbNo" in the "TFrmTranDE.modify" buffer, which the confirm, modify and
 * status pages all share. Handlers that change data put a "msg" into a buffer and redirect, and
 * the page they redirect to shows that message once and then clears it. The shop cart entry is
 * written with the line count while an order is a draft (status 0) and removed once it is not.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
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
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.phone.Block105;
import cn.cerc.ui.phone.Block108;
import cn.cerc.ui.phone.Block109;
import cn.cerc.ui.phone.Block112;
import cn.cerc.ui.phone.Block113;
import cn.cerc.ui.phone.Block304;
import cn.cerc.ui.phone.Block306;
import cn.cerc.ui.phone.Block402;
import cn.cerc.ui.phone.Block603;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIBottom;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.options.corp.BookInfo_Set;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CredentialTicket;
import site.obvoro.common.core.other.TBStatus;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.other.Block_Img_div;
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
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Page class for the purchase order. Prototype scope gives each request its own instance, so no
 * request state is shared through instance fields. Implementing ShoppingForm makes appendBody the
 * callback that adds shop items to the current order.
 */
@Webform(module = "TPur", name = "在线采购单", group = MenuGroupEnum.日常操作)
@Permission("purchase.order")
@Component
@Scope("prototype")
public class TFrmTranDE extends CustomForm implements ShoppingForm {
    /**
     * Status filter options in insertion order -2, 0, 1, -1. The phone list uses them for its
     * Status_ dropdown. "-2" is the default filter value that execute writes into the search row.
     */
    private static Map<String, String> statusItems = new LinkedHashMap<>(); // 单据状态
    /**
     * Shipment-progress codes and their labels. "-1" is the all-progress filter, and 0 to 3 are
     * the values that appear in Process_ on list rows.
     */
    private static Map<String, String> processItems; // 出货状态
    /**
     * Icon HTML for each progress code, used next to the label on the phone list. Codes 2 and 3
     * share the ALL_OUT image, and there is no entry for "-1".
     */
    private static Map<String, String> processImgs; // 出货状态

    static {
        // Insertion order is kept by LinkedHashMap, so a dropdown built from this map lists the
        // options in exactly this order.
        statusItems.put("-2", "有效单据");
        statusItems.put("0", "草稿状态");
        statusItems.put("1", "生效状态");
        statusItems.put("-1", "作废状态");

        processItems = new LinkedHashMap<>();
        processItems.put("-1", "所有进度");
        processItems.put("0", "等待接收");
        processItems.put("1", "已接收，等待出货");
        processItems.put("2", "部分出货");
        processItems.put("3", "全部出货");

        processImgs = new LinkedHashMap<>();
        // Each entry wraps an image path from ImageConfig in an img tag once at class load, so
        // rendering only concatenates strings.
        processImgs.put("0", String.format("<img src='%s' />", ImageConfig.WAIT_ACCEPT()));
        processImgs.put("1", String.format("<img src='%s' />", ImageConfig.SURE_RECEIVE()));
        processImgs.put("2", String.format("<img src='%s' />", ImageConfig.ALL_OUT()));
        processImgs.put("3", String.format("<img src='%s' />", ImageConfig.ALL_OUT()));
    }

    /**
     * Desktop order list. It loads the supplier map, defaults the supplier when none is buffered,
     * builds the search form, and then runs TAppTranDE.search. The search runs locally when the
     * chosen supplier corp is the user's own corp and remotely otherwise. Any failure before the
     * grid is built returns the page carrying only a message.
     */
    @Override
    public IPage execute() throws DataValidateException, SupNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("在线采购单");

        Map<String, String> items;
        try {
            // getSupMap throws DataValidateException when the service fails or returns no
            // suppliers. The catch shows that text and returns before any form is built, so a user
            // with no linked supplier sees only the message.
            items = getSupMap();
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            return jspPage;
        }

        // With no supplier buffered yet, the first key of the map (service order, kept by the
        // LinkedHashMap) is stored and the loop stops after one pass. setSupCode throws only for
        // an empty code.
        if ("".equals(getSupCode(jspPage))) {
            for (String supCode : items.keySet()) {
                try {
                    this.setSupCode(supCode);
                } catch (Exception e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
                break;
            }
        }

        // The buffer keyed by user and "TFrmTranDE" carries the search values between requests and
        // the "msg" that appendHead writes before redirecting here. try-with-resources closes it
        // when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranDE").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");

            // 查询按钮
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The search-text block also carries the MaxRecord_ field, and its default of 500 is
            // placed in the row next.
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            // The defaults from here on go into the row before loadConfig and readAll run, and
            // readAll then reads the request into that same row.
            search.dataRow().setValue("MaxRecord_", 500);

            // 订货单号
            search.addBlock(formStyle.getString("订货单号", "TBNo_"));
            // "DE*" is the default order-number pattern for a fresh search.
            search.dataRow().setValue("TBNo_", "DE*");

            // 采购日期
            search.addBlock(formStyle.getDate("单号起始", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));
            // The date range defaults to the first day of the current month through today. For
            // example, a visit on the 17th searches from the 1st to the 17th.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            search.addBlock(formStyle.getDate("单号截止", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));
            search.dataRow().setValue("TBDate_To", new FastDate());

            // 上游供应商
            search.addBlock(formStyle.getString("上游供应商", "SupCode_").toMap(items));
            // The supplier goes into both the row and the form buffer, so the form shows the
            // supplier currently held in the shared supplier buffer.
            search.dataRow().setValue("SupCode_", getSupCode(jspPage));
            search.buffer().setValue("SupCode_", getSupCode(jspPage));

            // 出货进度
            search.addBlock(formStyle.getString("出货进度", "Process_").toMap("-1", "所有进度").toMap("0", "等待接收").toMap("1", "已接收，等待出货").toMap("2", "部分出货").toMap("3", "全部出货"));
            search.dataRow().setValue("Process_", "-1");

            // 单据状态
            search.addBlock(StatusField.get("Status_"));
            search.dataRow().setValue("Status_", "-2");

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The supplier is read back after readAll so that a supplier chosen in the form wins
            // over the buffered one. An empty value stops the page with a message.
            String supCode = search.dataRow().getString("SupCode_");
            if (Utils.isEmpty(supCode)) {
                return jspPage.setMessage("供应商代码不允许为空！");
            }

            // The corp number is resolved first, because getSupCorpNo throws SupNotFindException
            // (out of execute) for an unknown code. Only after that is the choice saved for the
            // other pages.
            String supCorpNo = getSupCorpNo(supCode);
            setSupCode(supCode);

            UIFooter footer = jspPage.getFooter();
            // The footer shortcut opens the shop index for this supplier code.
            footer.addButton("在线订货", "TFrmProSearch.mallIndex?code=" + supCode);

            // CusCorpNo_ tells the search service which customer's orders to return.
            search.dataRow().setValue("CusCorpNo_", this.getCorpNo());

            ServiceSign svr;
            // When the supplier corp is the user's own corp, the same service runs in-process
            // through callLocal, with no remote token.
            if (!this.getCorpNo().equals(supCorpNo)) {
                RemoteToken config = new RemoteToken(this, supCorpNo);
                svr = TradeServices.TAppTranDE.search.callRemote(config, search.dataRow());
            } else {
                svr = TradeServices.TAppTranDE.search.callLocal(this, search.dataRow());
            }

            // isFail with a consumer hands the failure text to the page, and the handler then
            // returns the page without a grid.
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);

            // The order-number column. An empty short name hides its caption in the compact
            // layout.
            TBNoField col1 = new TBNoField(grid, "订货单号", "TBNo_", "Status_");
            col1.setShortName("");

            // A link rule per row. A row that is not a draft, shown on a phone, goes to the
            // confirm view. Every other row, including every draft, goes to modify, with the order
            // number passed as tbNo.
            col1.createUrl((record, url) -> {
                if (record.getInt("Status_") != 0 && getClient().isPhone()) {
                    url.setSite("TFrmTranDE.confirm");
                    url.putParam("tbNo", record.getString("TBNo_"));
                } else {
                    url.setSite("TFrmTranDE.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                }
            });

            DateField col2 = new DateField(grid, "订单日期", "TBDate_");
            StringField col3 = new StringField(grid, "供应商简称", "CorpName_", 6);
            DoubleField col4 = new DoubleField(grid, "总金额", "TOriAmount_", 3);
            RadioField col5 = new RadioField(grid, "出货进度", "Process_", 6);
            // The four options are added in the order of progress codes 0 to 3, each an icon
            // followed by a label. The last two use the same ALL_OUT icon.
            col5.add(new String[]{String.format("<img src=\"%s\"/> 等待接收", ImageConfig.WAIT_ACCEPT())});
            col5.add(new String[]{String.format("<img src=\"%s\"/> 已接收，等待出货", ImageConfig.SURE_RECEIVE())});
            col5.add(new String[]{String.format("<img src=\"%s\"/> 部分出货", ImageConfig.ALL_OUT())});
            col5.add(new String[]{String.format("<img src=\"%s\"/> 全部出货", ImageConfig.ALL_OUT())});
            DoubleField col6 = new DoubleField(grid, "印数", "PrintTimes_", 2);
            new StringField(grid, "备注", "Remark_", 6);

            // Phone layout only: four grid lines, with the number column and the order link on the
            // first line and the remaining columns paired as tables. The desktop keeps the default
            // single-row layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("在线采购单用于管理上游的在线采购");
            section1.addLine("为便于管理采购，需要下游客户与上游客户建立对接关系");

            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setName("进度查询").setSite("TFrmTranDE.searchProcess");

            // Totals TOriAmount_ over every row that the search returned. The result is shown in
            // the toolbar's data-total section.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("TOriAmount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("总金额").setValue(sum.getDouble("TOriAmount_"));

            // Shows a flash message left by another handler and then blanks it, so it appears only
            // once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * Phone order list. Unlike execute, it pulls each search value out of the buffer by hand,
     * applies the date defaults only on a first visit, and always searches remotely, even when the
     * supplier corp is the user's own. A search failure shows the service message and returns
     * early.
     */
    @Override
    public IPage execute_phone() throws DataValidateException, SupNotFindException, ServiceExecuteException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("在线采购单");

        // The phone header's return button calls ReturnBtnClick. This script sends it to the shop
        // index and returns 1.
        jspPage.addScriptFunction(html -> {
            html.println("function ReturnBtnClick() {");
            html.println("    window.location.href='%s';", "TFrmProSearch.mallIndex");
            html.println("    return 1;");
            html.println("}");
        });

        Map<String, String> items;
        try {
            items = getSupMap();
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            return jspPage;
        }

        // The same first-supplier default as the desktop list. It writes the shared supplier
        // buffer when nothing is stored there yet.
        if ("".equals(getSupCode(jspPage))) {
            for (String supCode : items.keySet()) {
                try {
                    this.setSupCode(supCode);
                } catch (Exception e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
                break;
            }
        }

        UIFooter footer = jspPage.getFooter();
        footer.addButton("在线订货", "TFrmProSearch.mallIndex");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE")) {
            // 订货单号
            String tbNo = jspPage.getValue(buff, "TBNo_");
            // An empty stored order number falls back to the "DE*" pattern.
            if ("".equals(tbNo)) {
                tbNo = "DE*";
            }

            // 采购日期
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String submit = this.getRequest().getParameter("submit");
            // A missing submit parameter marks a first visit. Only then do empty dates get the
            // month-start and today defaults, so dates that a user cleared and submitted stay
            // empty.
            if (submit == null && "".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
            }

            String dateTo = jspPage.getValue(buff, "TBDate_To");
            if (submit == null && "".equals(dateTo)) {
                dateTo = new FastDate().getDate();
            }

            // A supplier from the form buffer wins. Otherwise getSupMap is called again and its
            // first key is taken. That map is known to be non-empty, because the earlier call
            // would have thrown.
            String supCode = jspPage.getValue(buff, "SupCode_");
            if ("".equals(supCode)) {
                for (String key : this.getSupMap().keySet()) {
                    supCode = key;
                    break;
                }
            }
            // Saving here means the search row below and later pages all see the same supplier.
            this.setSupCode(supCode);

            // 出货进度
            String process = jspPage.getValue(buff, "Process_");

            // 单据状态
            String status = jspPage.getValue(buff, "Status_");

            // 查询文本
            String searchText = jspPage.getValue(buff, "SearchText_");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.setId("form");
            search.action("TFrmTranDE").buffer(buff).dataRow(new DataRow()).strict(false);
            // Progress and status blocks start hidden, using the default-hidden display value.
            int display = ViewDisplay.默认隐藏.ordinal();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            // 查询按钮
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.dataRow().setValue("SearchText_", searchText);

            // 订货单号
            search.addBlock(formStyle.getString("订货单号", "TBNo_"));
            search.dataRow().setValue("TBNo_", tbNo);

            // 采购日期
            search.addBlock(formStyle.getDate("起始日期", "TBDate_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.dataRow().setValue("TBDate_From", dateFrom);
            search.addBlock(formStyle.getDate("截止日期", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.dataRow().setValue("TBDate_To", dateTo);

            // 上游供应商
            search.addBlock(formStyle.getString("上游供应商", "SupCode_").toMap(items).placeholder("请点击选择上游供应商"));
            // getSupCode reads the shared supplier buffer that setSupCode has just written, so it
            // matches supCode.
            search.dataRow().setValue("SupCode_", getSupCode(jspPage));

            // 出货进度
            search.addBlock(formStyle.getString("出货进度", "Process_").toMap(processItems)).display(display);
            search.dataRow().setValue("Process_", process);

            // 单据状态
            search.addBlock(formStyle.getString("单据状态", "Status_").toMap(statusItems)).display(display);
            search.dataRow().setValue("Status_", status);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // This checks the supCode taken from the buffers above, not the value readAll put into
            // the row.
            if (Utils.isEmpty(supCode)) {
                return jspPage.setMessage("供应商代码不允许为空！");
            }

            String supCorpNo = getSupCorpNo(supCode);
            // The remote token targets the supplier corp's service regardless of whether that corp
            // is the user's own.
            RemoteToken config = new RemoteToken(this, supCorpNo);

            search.dataRow().setValue("CusCorpNo_", this.getCorpNo());
            ServiceSign svr = TradeServices.TAppTranDE.search.callRemote(config, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            VuiChunk chunk = new VuiChunk(jspPage.getContent());
            chunk.dataSet(dataOut).strict(false);
            SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
            VuiBlock2101 block3 = new VuiBlock2101(chunk);
            block3.slot0(blockStyle.getIt());
            // The order-number cell joins the status icon from TBStatus with a link. It reads
            // dataOut's current record, so it depends on the chunk moving dataOut's cursor to each
            // row as it renders. The link target follows the same rule as the desktop list.
            block3.slot1(new SsrChunkStyleCommon().getCustomString("", "TBNo_", () -> {
                TBStatus tbImg = new TBStatus(dataOut.getInt("Status_"));
                String statusImg = String.format("<img src=\"%s\" title=\"%s\">", tbImg.getImage(), tbImg.getName());

                UrlRecord url = new UrlRecord();
                url.setName(dataOut.getString("TBNo_"));
                if (dataOut.getInt("Status_") != 0 && getClient().isPhone()) {
                    url.setSite("TFrmTranDE.confirm");
                } else {
                    url.setSite("TFrmTranDE.modify");
                }
                url.putParam("tbNo", dataOut.getString("TBNo_"));

                return statusImg + String.format("<a href='%s'>%s</a>", url.getUrl(), url.getName());
            }));

            new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("订单日期", "TBDate_"));
            new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("供应商简称", "CorpName_"));
            new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("总金额", "TOriAmount_"));
            // The progress cell looks up both maps by the raw Process_ string. For example, "1"
            // renders the SURE_RECEIVE icon followed by its label.
            new VuiBlock1101(chunk).slot0(new SsrChunkStyleCommon().getCustomRowString("出货进度", "Process_", () -> {
                String schedule = dataOut.getString("Process_");
                return processImgs.get(schedule) + processItems.get(schedule);
            }));
            new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("备注", "Remark_"));

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("在线采购单用于管理上游的在线采购");
            section1.addLine("为便于管理采购，需要下游客户与上游客户建立对接关系");

            // The progress-search link is left out when the corp's industry code equals that one
            // literal.
            String industryCode = OurInfoList.getIndustryCode(getCorpNo());
            if (!"YJ003".equals(industryCode)) {
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setName("进度查询").setSite("TFrmTranDE.searchProcess");
            }

            // The same TOriAmount_ total as on the desktop list, placed in the toolbar.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("TOriAmount_");
            sum.run();
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("总金额").setValue(sum.getDouble("TOriAmount_"));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 查看上游商品进度
     */
    public IPage searchProcess() throws DataValidateException, SupNotFindException, DataValidateException {
        // Searches order lines with their received, shipped and stocked quantities. A getSupMap
        // failure here is not caught and leaves the method as an exception. The form uses its own
        // buffer, "TFrmTranDE.searchProcess", so its values do not mix with the list search.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranDE", "在线采购单");
        header.setPageTitle("进度查询");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询在线采购单商品进度");

        Map<String, String> items = this.getSupMap();
        // With no supplier buffered, the first supplier of the map is stored, as on the list
        // pages.
        if ("".equals(getSupCode(jspPage))) {
            for (String supCode : items.keySet()) {
                try {
                    this.setSupCode(supCode);
                } catch (Exception e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
                break;
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE.searchProcess")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranDE.searchProcess").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchProcess_search");

            // 查询按钮
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // One search button combines the free-text field with the MaxRecord_ limit, which
            // defaults to 500.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("条件查询", "SearchText_").autofocus(true).placeholder("DE订货单号/商品编号/品名/规格"), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);

            // 上游供应商
            search.addBlock(formStyle.getString("供应商", "SupCode_").toMap(items));
            search.dataRow().setValue("SupCode_", getSupCode(jspPage));

            // 日期范围
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd"));
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // As in execute, the supplier chosen in the form is validated, resolved to a corp and
            // then saved as the shared supplier.
            String supCode = search.dataRow().getString("SupCode_");
            if (Utils.isEmpty(supCode)) {
                return jspPage.setMessage("供应商代码不允许为空！");
            }

            String supCorpNo = getSupCorpNo(supCode);
            setSupCode(supCode);

            RemoteToken config = new RemoteToken(this, supCorpNo);

            // The progress service receives both sides of the relation: the supplier corp and the
            // customer corp.
            search.dataRow().setValue("SupCorpNo_", supCorpNo).setValue("CusCorpNo_", this.getCorpNo());
            ServiceSign svr = TradeServices.TAppTranDE.searchProcess.callRemote(config, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Five quantity fields are summed. The record that is current after run(true) then
            // gets the total label in TBNo_, and the link rule below recognises that label.
            SumRecord sum = new SumRecord(dataOut).addField("Num_", "ODNum", "BCNum", "NotInNum", "InNum");
            sum.run(true);

            String sumStr = "合计：";
            dataOut.setValue("TBNo_", sumStr);

            // 数据合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("已接收").setValue(sum.getDouble("ODNum"));
            new StrongItem(section2).setName("已发货").setValue(sum.getDouble("BCNum"));
            new StrongItem(section2).setName("未入库").setValue(sum.getDouble("NotInNum"));
            new StrongItem(section2).setName("已入库").setValue(sum.getDouble("InNum"));

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 序号
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "订货单号", "TBNo_", 6);
            col1.setAlign("center");
            // Rows whose TBNo_ equals the total label get no link. Other rows open confirm on a
            // phone and modify elsewhere, in a new tab, with the order number.
            col1.createUrl((dataSet, url) -> {
                if (sumStr.equals(dataSet.getString("TBNo_"))) {
                    return; // 合计那行不带下钻功能
                }

                if (this.getClient().isPhone()) {
                    url.setSite("TFrmTranDE.confirm");
                } else {
                    url.setSite("TFrmTranDE.modify");
                }
                url.putParam("tbNo", dataSet.getString("TBNo_"));
                url.setTarget("_blank");
            });


            StringField col2 = new StringField(grid, "订序", "It_", 2);
            col2.setAlign("center");

            StringField col3 = new StringField(grid, "品名规格", "descSpec", 14);
            col3.setShortName("");
            // Name and spec are joined with a comma when a spec exists. For example, "Bolt" with
            // "M6" gives "Bolt,M6", and an empty spec gives "Bolt".
            col3.createText((dataSet, html) -> {
                if (!"".equals(dataSet.getString("Spec_"))) {
                    html.println(dataSet.getString("Desc_") + "," + dataSet.getString("Spec_"));
                } else {
                    html.println(dataSet.getString("Desc_"));
                }
            });

            StringField col4 = new StringField(grid, "单位", "Unit_", 2);
            DoubleField col5 = new DoubleField(grid, "数量", "Num_");
            DoubleField col6 = new DoubleField(grid, "已接收", "ODNum");
            DoubleField col7 = new DoubleField(grid, "已发货", "BCNum");
            DoubleField col8 = new DoubleField(grid, "未入库", "NotInNum");
            DoubleField col9 = new DoubleField(grid, "已入库", "InNum");

            // Phone layout: number and name first, then order and line number, unit and quantity,
            // and the four progress quantities in pairs.
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col3});
                grid.addLine().addItem(new AbstractField[]{col1, col2}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6, col7}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col8, col9}).setTable(true);
            }
        }

        return jspPage;
    }

    /**
     * Confirm view for the order whose number is buffered in "TFrmTranDE.modify". It downloads the
     * order from the supplier, the delivery details through the local getBookInfo, the coupon list
     * remotely and the operation log from Mongo. The buttons offered depend on the order status. A
     * post that carries "opera" saves the date and remark and redirects back here.
     */
    @Override
    public IPage confirm() throws DataValidateException, SupNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranDE.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranDE", "在线采购单");
        header.addLeftMenu("TFrmTranDE.modify", "修改在线采购单");
        header.setPageTitle("确认采购单");

        UIFooter footer = jspPage.getFooter();
        // The modify script is loaded here too. isChange() is invoked on load.
        jspPage.addScriptFile("js/pur/de/TFrmTranDE_modify-2.js");
        jspPage.addScriptCode(html -> html.println("isChange();"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("为了更方便您接收货物，请务必填写相关的收货信息！");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE.modify")) {

            // 获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a buffered order number there is nothing to show. The handlers that redirect
            // here rely on that buffer being set by an earlier visit to modify or confirm.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到在线采购单号！");
                return jspPage;
            }

            // 获取供应商
            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                return jspPage.setMessage("供应商代码不允许为空！");
            }

            String supCorpNo = getSupCorpNo(supCode);
            RemoteToken config = new RemoteToken(this, supCorpNo);
            // Only TBNo_ is sent. Head fields such as CusCode_ and Status_ are read from the
            // result.
            ServiceSign svrDownload = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));

            if (svrDownload.isFail()) {
                jspPage.setMessage(svrDownload.message());
                return jspPage;
            }

            DataSet dataOut = svrDownload.dataOut();
            DataRow head = dataOut.head();

            String cusCode = head.getString("CusCode_");
            int status = head.getInt("Status_");

            // 提交保存
            if (status == 0) {
                footer.addButton("保存", "javascript:submitForm('form1', 'save', 'TFrmTranDE.confirm')");
                footer.addButton("生效", "TFrmTranDE.updateStatus1");
                footer.addButton("作废", "TFrmTranDE.updateStatus3");
            } else if (status == 1) {
                footer.addButton("撤销", "TFrmTranDE.updateStatus0");
                footer.addButton("商品明细", "TFrmTranDE.modify");
            }

            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form1");
            aform.setAction("TFrmTranDE.confirm");

            // Contact, phone and address come from getBookInfo, run locally, not from the
            // downloaded order head.
            ServiceSign svrBook = TradeServices.TAppTranDE.getBookInfo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrBook.isFail()) {
                jspPage.setMessage(svrBook.message());
                return jspPage;
            }
            DataRow bookHead = svrBook.dataOut().head();

            // 收货地址
            UIGroupBox box2 = new UIGroupBox(aform);
            box2.setCssClass("addressItem");
            // Only a draft gets editable inputs and the edit link to changeAddress. Other statuses
            // show the same three values as read-only text lines.
            if (status == 0) {
                box2.setCssClass("addressItem addressEditItem");
                UIUrl uiEdit = new UIUrl(box2);
                uiEdit.setHref("TFrmTranDE.changeAddress");
                uiEdit.setCssClass("uiEdit");
                uiEdit.setText("");

                Block108 contactLine = new Block108(box2);
                contactLine.getLabel().setText("收件人员：");
                contactLine.getInput().setId("Contact_");
                contactLine.getInput().setName("Contact_");
                contactLine.getInput().setPlaceholder("收件人员不允许为空！");
                contactLine.getInput().setValue(bookHead.getString("Contact_"));

                Block108 mobileLine = new Block108(box2);
                mobileLine.getLabel().setText("联系电话：");
                mobileLine.getInput().setId("Mobile_");
                mobileLine.getInput().setName("Mobile_");
                mobileLine.getInput().setPlaceholder("联系电话不允许为空！");
                mobileLine.getInput().setValue(bookHead.getString("Mobile_"));

                Block113 addressLine = new Block113(box2);
                addressLine.getLabel().setText("收货地址：");
                addressLine.getInput().setId("Address_");
                addressLine.getInput().setName("Address_");
                addressLine.getInput().setText(bookHead.getString("Address_"));
                addressLine.getInput().setPlaceholder("收货地址不允许为空！");
                addressLine.getInput().setRows(3);
            } else {
                new Block112(box2).setLeftText("收件人员：").setRightText(bookHead.getString("Contact_"));
                new Block112(box2).setLeftText("联系电话：").setRightText(bookHead.getString("Mobile_"));
                new Block112(box2).setLeftText("收货地址：").setRightText(bookHead.getString("Address_"));
            }

            // 优惠券
            boolean hasCoupon = false;
            double couponAmount = 0;
            String code = "";
            dataOut.first();
            // Scans every line for the literal part code. When several lines match, the last one's
            // amount and coupon code are kept.
            while (dataOut.fetch()) {
                if ("{09}".equals(dataOut.getString("PartCode_"))) {
                    hasCoupon = true;
                    couponAmount = dataOut.getDouble("OriAmount_");
                    code = dataOut.getString("CouponCode_");
                }
            }

            // Coupon data is requested remotely with the customer code from the order head. A
            // failure ends the page with the service message.
            ServiceSign svrCoupon = TradeServices.SvrCoupon.getCouponData.callRemote(config, DataRow.of("CusCode_", cusCode, "TBNo_", tbNo));
            if (svrCoupon.isFail()) {
                jspPage.setMessage(svrCoupon.message());
                return jspPage;
            }
            DataSet dataCoupon = svrCoupon.dataOut();
            UIGroupBox couponBox = new UIGroupBox(aform);
            couponBox.setCssClass("expectedDelivery");
            UIUrl url = new UIUrl(couponBox);
            url.setSite("FrmMyCoupon.selectCoupon");
            url.putParam("tbNo", tbNo);
            url.putParam("cusCode", cusCode);
            // The selected coupon code is passed to the coupon page only when the order already
            // carries such a line, so that page can mark it.
            if (hasCoupon) {
                url.putParam("code", code);
            }

            UIGroupBox coupon = new UIGroupBox(url);
            coupon.setCssClass("coupon");
            new UISpan(coupon).setText("优惠券");

            UISpan couponNumber = new UISpan(coupon);
            couponNumber.setCssClass("couponNumber");
            // Three cases. No coupons returned shows the empty text. An applied coupon shows its
            // amount formatted "#.##", so 5.0 shows as "5". Otherwise the number of usable coupons
            // is shown.
            if (dataCoupon.eof()) {
                couponNumber.setText(String.format("无可用优惠券<img src='%s' />", ImageConfig.block301_rightIcon()));
            } else if (hasCoupon) {
                couponNumber.setText("%s<img src='%s' />", Utils.formatFloat("#.##", couponAmount), ImageConfig.block301_rightIcon());
            } else {
                couponNumber.setText("%s<img src='%s' />", String.format("%s张可用", dataCoupon.size()), ImageConfig.block301_rightIcon());
            }

            // 采购单汇总
            UIGroupBox box1 = new UIGroupBox(aform);
            box1.setCssClass("procureSummary");

            new Block112(box1).setLeftText("采购单号：").setRightText(head.getString("TBNo_"));
            new Block112(box1).setLeftText("供应商简称：").setRightText(head.getString("CorpName_"));

            // Quantity and amount are summed over every body line, including any line matched by
            // the coupon scan above.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();
            new Block112(box1).setLeftText("总计数量：").setRightText(String.format("<i style='color:red;'>%s</i>", sum.getDouble("Num_")));
            new Block112(box1).setLeftText("合计金额：").setRightText(String.format("<i style='color:red;'>%s</i>", sum.getDouble("OriAmount_")));

            // 期望交期
            UIGroupBox expectBox = new UIGroupBox(aform);
            expectBox.setCssClass("expectedDelivery");
            // The expected delivery date and the remark are inputs for a draft. For other statuses
            // they are text, with an empty remark shown as a placeholder.
            if (status == 0) {
                Block109 receiveLine = new Block109(expectBox);
                receiveLine.getLabel().setText("期望交期：");
                receiveLine.getInput().setId("ReceiveDate_");
                receiveLine.getInput().setName("ReceiveDate_");
                receiveLine.getInput().setValue(head.getFastDate("ReceiveDate_").getDate());
                receiveLine.getSelect().setOnclick(DialogConfig.getDialog(
                        DialogConfig.showDateDialog(), receiveLine.getInput().getId()));

                Block113 remarkLine = new Block113(expectBox);
                remarkLine.getLabel().setText("订单备注：");
                remarkLine.getInput().setId("Remark_");
                remarkLine.getInput().setName("Remark_");
                remarkLine.getInput().setPlaceholder("填写需要备注的内容（选填）");
                remarkLine.getInput().setText(head.getString("Remark_"));
                remarkLine.getInput().setRows(3);
            } else {
                new Block112(expectBox).setLeftText("期望交期：").setRightText(head.getFastDate("ReceiveDate_").getDate());
                String remark = head.getString("Remark_");
                new Block112(expectBox).setLeftText("订单备注：").setRightText("".equals(remark) ? "（空）" : remark);
            }

            // 操作记录
            UIGroupBox logBox = new UIGroupBox(jspPage.getContent());
            logBox.setCssClass("operationRecord");
            // The log document is looked up in Mongo by supplier corp and order number, with both
            // values passed through Utils.safeString before they go into the query text.
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getTranDEH());
            mongo.add("where corpNo_='%s' and tbNo_='%s' ", Utils.safeString(supCorpNo), Utils.safeString(tbNo));
            mongo.open();
            // No document means no log and no logistics box. Otherwise each entry of the message_
            // child list becomes one time/content block.
            if (mongo.eof()) {
                Block901 emptyBlock = new Block901(logBox);
                emptyBlock.addLine("当前订单没有操作记录");
            } else {
                DataSet dataLog = mongo.getChildDataSet("message_");
                while (dataLog.fetch()) {
                    Block304 logBlock = new Block304(logBox);
                    logBlock.setTitle(dataLog.getString("time_"));
                    logBlock.setDescribe(dataLog.getString("content_"));
                }

                // 物流信息
                UIGroupBox logisticsBox = new UIGroupBox(jspPage.getContent());
                logisticsBox.setCssClass("logistics");

                Block306 block306 = new Block306(logisticsBox);
                // Empty logistics company or tracking number is shown as the empty placeholder.
                block306.getTitle().setText("物流公司：%s", "".equals(mongo.getString("logistics_")) ? "（空）" : mongo.getString("logistics_"));
                block306.addItem("物流单号：%s", "".equals(mongo.getString("fastMail_")) ? "（空）" : mongo.getString("fastMail_"));
            }

            // 提交保存
            String submit = this.getRequest().getParameter("opera");
            if (submit != null) {
                DataSet dataIn = new DataSet();
                DataRow headIn = dataIn.head();
                // The head is copied from the downloaded order, and only ReceiveDate_ and Remark_
                // are replaced from the request. All body lines go back unchanged.
                headIn.copyValues(head);
                headIn.setValue("ReceiveDate_", this.getRequest().getParameter("ReceiveDate_"));
                headIn.setValue("Remark_", this.getRequest().getParameter("Remark_"));
                dataIn.appendDataSet(dataOut);

                dataIn.head().setValue("operator_", this.getUserCode());
                ServiceSign svrModify = TradeServices.TAppTranDE.modify.callRemote(config, dataIn);
                if (svrModify.isFail()) {
                    jspPage.setMessage(svrModify.message());
                    return jspPage;
                }

                // The success message is buffered before the redirect so that the reloaded confirm
                // page can show it once.
                buff.setValue("msg", "保存成功！");
                return new RedirectPage(this, "TFrmTranDE.confirm");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // A draft stays in the shop cart with its current line count. Any other status removes
            // the cart entry.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.DE, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.DE, tbNo);
            }
        }

        return jspPage;
    }

    // 更换地址
    public IPage changeAddress() {
        // Edits the user's own corp contact and address at the central service. The form is filled
        // from TAppOurInfo.DownloadSingle and the area dropdowns cascade from province down to
        // street. A post with "opera" writes the changes through TAppOurInfo.Modify and redirects
        // to confirm.
        UICustomPage jspPage = new UICustomPage(this);
        UIFormVertical form1 = jspPage.createForm();
        jspPage.getHeader().setPageTitle("修改地址");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form1.getId()));

        // DownloadSingle is called with an empty row and returns this corp's record. A failure
        // shows that result's message.
        ServiceSign svrDownload = AdminServices.TAppOurInfo.DownloadSingle.callRemote(new CenterToken(this), new DataRow());
        if (svrDownload.isFail()) {
            jspPage.setMessage(svrDownload.dataOut().message());
            return jspPage;
        }
        DataRow record = svrDownload.dataOut().head();
        // Stored values are copied into the form record before the fields exist, so each field
        // starts with the saved value. readAll below then takes any posted values.
        form1.current().copyValues(record);
        form1.setAction("TFrmTranDE.changeAddress");
        StringField col1 = new StringField(form1, "联系人", "Contact_");
        StringField col2 = new StringField(form1, "联系电话", "Tel_");

        OptionField fdArea1 = new OptionField(form1, "省份", "Area1_");
        BaseArea base = Application.getBean(BaseArea.class);
        // Province options come from BaseArea using the key "Area1_". Each option's value and
        // label are the same name.
        List<String> area1 = base.getBaseArea("Area1_");
        for (String area : area1) {
            fdArea1.put(area, area);
        }

        OptionField fdArea2 = new OptionField(form1, "城市", "Area2_");
        OptionField fdArea3 = new OptionField(form1, "县区", "Area3_");
        OptionField fdArea4 = new OptionField(form1, "街道", "Area4_");

        StringField col3 = new StringField(form1, "联系地址", "Address_");

        // 初始化地址
        form1.readAll();

        // The current selections are handed to the area script as JSON, so it can restore the
        // cascade on load.
        Map<String, String> params = new HashMap<>();
        params.put("url", "BaseArea");
        params.put("area1", fdArea1.getString());
        params.put("area2", fdArea2.getString());
        params.put("area3", fdArea3.getString());
        params.put("area4", fdArea4.getString());
        jspPage.addScriptFile("js/area/BaseArea.js");
        jspPage.addScriptCode(html -> {
            html.println("page_main();");
            html.println("areaInit('%s');", new Gson().toJson(params));
        });

        // Each lower level is listed only when the level above is chosen, and the lookup key joins
        // the chosen names with a backquote. For example, province P and city C give the key "P`C"
        // for districts.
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

        String submit = this.getRequest().getParameter("opera");
        if (submit != null) {
            CenterToken config = new CenterToken(this);

            // The full corp record is fetched again, by CorpNo_, so that fields this form does not
            // show are sent back unchanged.
            DataSet ds = AdminServices.TAppOurInfo.download.callRemote(config, DataRow.of("CorpNo_", this.getCorpNo())).dataOut();
            // 检查地址
            if ("".equals(fdArea1.getString()) || "(无)".equals(fdArea1.getString()) || "请选择".equals(fdArea1.getString())) {
                jspPage.setMessage("省份不允许为空！");
                return jspPage;
            }
            if (!"海外其它地区".equals(fdArea1.getString()) && ("".equals(fdArea2.getString()) || "(无)".equals(fdArea2.getString()) || "请选择".equals(fdArea2.getString()))) {
                jspPage.setMessage("城市不允许为空！");
                return jspPage;
            }

            DataRow headIn = new DataRow();
            headIn.copyValues(ds.current());
            // Names and mailbox come from the record loaded at the top. The phone field fills both
            // Tel_ and ManagerPhone_.
            headIn.setValue("CorpNo_", this.getCorpNo());
            headIn.setValue("ShortName_", record.getString("ShortName_"));
            headIn.setValue("Name_", record.getString("Name_"));
            headIn.setValue("CorpMailbox_", record.getString("CorpMailbox_"));
            headIn.setValue("Tel_", col2.getString());
            headIn.setValue("ManagerPhone_", col2.getString());
            headIn.setValue("Contact_", col1.getString());

            headIn.setValue("Area1_", fdArea1.getString());
            headIn.setValue("Area2_", fdArea2.getString());
            headIn.setValue("Area3_", fdArea3.getString());
            headIn.setValue("Area4_", fdArea4.getString());
            headIn.setValue("Address_", col3.getString());

            ServiceSign svrModify = AdminServices.TAppOurInfo.Modify.callRemote(new CenterToken(this), headIn);
            if (!svrModify.isFail()) {
                // On success the user goes back to confirm. On failure the page stays open with
                // the reason.
                return new RedirectPage(this, "TFrmTranDE.confirm");
            } else {
                jspPage.setMessage(String.format("修改失败，失败原因：%s", svrModify.dataOut().message()));
            }
        }

        return jspPage;
    }

    // 撤销
    public IPage updateStatus0() throws DataValidateException, SupNotFindException {
        // Revokes an effective order through updateStatus0. The outcome is placed in the modify
        // buffer as "msg" and the user is redirected to confirm, which shows it. Only a missing
        // order number or supplier returns a page directly.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE.modify")) {
            // 获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到在线采购单号！");
                return jspPage;
            }

            // 获取供应商
            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                return jspPage.setMessage("供应商代码不允许为空！");
            }

            String supCorpNo = getSupCorpNo(supCode);
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = TradeServices.TAppTranDE.updateStatus0.callRemote(config, DataRow.of(
                    "TBNo_", tbNo, "operator_", this.getUserCode()));
            // isFail runs the consumer with the reason on failure. The success text is written
            // only when the call did not fail.
            if (!svr.isFail((msg) -> buff.setValue("msg", String.format("单据撤销失败，原因：%s", msg)))) {
                buff.setValue("msg", "单据撤销成功！");
            }
        }

        return new RedirectPage(this, "TFrmTranDE.confirm");
    }

    // 生效
    public IPage updateStatus1() throws DataValidateException, SupNotFindException {
        // Makes an order effective, after checks run in this order: supplier, order number, the
        // stock check for one specific supplier corp, and then the delivery details. Failures are
        // buffered as "msg" and redirect to confirm, and success redirects to the success page.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE.modify")) {
            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", "供应商代码不允许为空！");
                return new RedirectPage(this, "TFrmTranDE.confirm");
            }
            String supCorpNo = getSupCorpNo(supCode);

            // 获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到在线采购单号！");
                return jspPage;
            }

            // 指定上游生效前检查库存
            if ("141004".equals(supCorpNo)) {
                String msg = checkStock(supCorpNo, tbNo);
                if (!Utils.isEmpty(msg)) {
                    buff.setValue("msg", String.format("单据生效失败，原因：%s", msg));
                    return new RedirectPage(this, "TFrmTranDE.confirm");
                }
            }

            // 检查必填项
            ServiceSign svrBook = TradeServices.TAppTranDE.getBookInfo.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrBook.isFail()) {
                buff.setValue("msg", svrBook.message());
                return new RedirectPage(this, "TFrmTranDE.confirm");
            }
            DataRow bookHead = svrBook.dataOut().head();

            String address = bookHead.getString("Address_");
            if ("".equals(address)) {
                buff.setValue("msg", "收获地址不允许为空！");
                return new RedirectPage(this, "TFrmTranDE.confirm");
            }

            String contact = bookHead.getString("Contact_");
            if ("".equals(contact)) {
                buff.setValue("msg", "收件人员不允许为空");
                return new RedirectPage(this, "TFrmTranDE.confirm");
            }

            String mobile = bookHead.getString("Mobile_");
            if ("".equals(mobile)) {
                buff.setValue("msg", "联系电话不允许为空");
                return new RedirectPage(this, "TFrmTranDE.confirm");
            }

            // 生效
            RemoteToken config = new RemoteToken(this, supCorpNo);
            // The service receives the order number and the user code as operator.
            ServiceSign svrUpdate = TradeServices.TAppTranDE.updateStatus1.callRemote(config, DataRow.of(
                    "TBNo_", tbNo, "operator_", this.getUserCode()));

            if (svrUpdate.isFail()) {
                buff.setValue("msg", String.format("单据生效失败，原因：%s", svrUpdate.message()));
                return new RedirectPage(this, "TFrmTranDE.confirm");
            }

            return new RedirectPage(this, "TFrmTranDE.success");
        }
    }

    // 采购成功页面
    public IPage success() {
        // Shown after a successful order. It removes the order's cart entry and shows the success
        // images and text. The header return button goes to the order list.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranDE.css");

        jspPage.addScriptFunction(html -> {
            html.println("function ReturnBtnClick() {");
            html.println("    window.location.href='TFrmTranDE';");
            html.println("    return 1;");
            html.println("}");
        });

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranDE", "在线采购单");
        header.setPageTitle("采购成功");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("查看历史订单", "TFrmProSearch.order");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE.modify")) {
            // 获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到在线采购单号！");
                return jspPage;
            }

            // Once the order is effective it no longer counts as a cart, so its entry is deleted.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.delete(TBType.DE, tbNo);

            UIGroupBox uiSuccess = new UIGroupBox(jspPage.getContent());
            uiSuccess.setCssClass("tranDESuccess");
            new UIImage(uiSuccess).setSrc(ImageConfig.PurSuccessBg());

            Block603 b601 = new Block603(uiSuccess);
            b601.getImage().setSrc(ImageConfig.PurSuccess());

            Block901 block = new Block901(uiSuccess);
            block.addLine("采购成功，你真棒！");
        }
        return jspPage;
    }

    // 作废
    public IPage updateStatus3() throws DataValidateException, SupNotFindException {
        // Voids an order through updateStatus3. Like revoke, it reports through the buffered "msg"
        // and redirects to confirm.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE.modify")) {
            // 获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到在线采购单号！");
                return jspPage;
            }

            // 获取供应商
            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                return jspPage.setMessage("供应商代码不允许为空！");
            }

            String supCorpNo = getSupCorpNo(supCode);
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = TradeServices.TAppTranDE.updateStatus3.callRemote(config,
                    DataRow.of("TBNo_", tbNo, "operator_", this.getUserCode()));
            // The failure consumer writes the reason first. The success text is written only when
            // the call did not fail.
            if (!svr.isFail((msg) -> buff.setValue("msg", String.format("单据作废失败，原因：%s", msg)))) {
                buff.setValue("msg", "单据作废成功！");

            }
        }

        return new RedirectPage(this, "TFrmTranDE.confirm");
    }

    /**
     * 在线订货修改采购单
     */
    @Override
    public IPage modify() throws DataValidateException, SupNotFindException {
        // Desktop edit page. It resolves the supplier, optionally pastes a copied order, downloads
        // the order, applies a status button if one was pressed, downloads the order again, and
        // renders the head form, the line grid and the toolbar links. Which buttons and links
        // appear depends on the reloaded status.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranDE", "在线采购单");
        header.setPageTitle("修改在线采购单");
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/pur/de/TFrmTranDE_modify-2.js");

        // 获取供应商信息
        String supCorpNo = this.getRequest().getParameter("corpNo");
        // A corpNo parameter names the supplier corp directly. Its supplier code is looked up and
        // saved as the shared supplier. Otherwise the buffered supplier is resolved to its corp.
        if (supCorpNo != null && !"".equals(supCorpNo)) {
            String supCode = getSupCodeByVineCorp(supCorpNo);
            try {
                this.setSupCode(supCode);
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }
        } else {
            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                return jspPage.setMessage("供应商代码不允许为空！");
            }
            supCorpNo = getSupCorpNo(supCode);
        }

        // 复制内存中的单据
        if ("1".equals(this.getRequest().getParameter("ticket"))) {
            try {
                TicketFactory.copyTicket(this, supCorpNo, "TAppTranDE.copyTicket", TBType.DE.name(), this.getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE.modify")) {

            // 参数 tbNo 不允许为空
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的在线采购单单号！"));
                return jspPage;
            }

            // 在线采购单表头信息
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            this.initHeadFields(search);
            // Save posts the grid through script to saveData. Effective submits status "1". Void
            // asks through cancelAlter before submitting "-1". Revoke submits "0".
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmTranDE.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setCSSClass_phone("revoke");

            // 获取远程采购单数据
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svrDownload = TradeServices.TAppTranDE.download
                    .callRemote(config, DataRow.of("TBNo_", tbNo, "CusCorpNo_", this.getCorpNo(), "SupCorpNo_", supCorpNo));
            if (svrDownload.isFail()) {
                jspPage.setMessage(svrDownload.message());
                return jspPage;
            }
            DataSet dataOut = svrDownload.dataOut();

            // 提交修改
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());

                // 指定上游生效前检查库存
                if (updateStatus == 1 && "141004".equals(supCorpNo)) {
                    String msg = checkStock(supCorpNo, tbNo);
                    if (!Utils.isEmpty(msg)) {
                        buff.setValue("msg", String.format("单据生效失败，原因：%s", msg));
                        return new RedirectPage(this, "TFrmTranDE.modify");
                    }
                }

                // getUpdateStatusService picks the service by status: 0 is revoke, 1 is effective,
                // and any other value is void. The call carries the status and the order number.
                ServiceSign svrSubmit = new ServiceSign(getUpdateStatusService(updateStatus)).callRemote(config,
                        DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                if (!svrSubmit.isFail((reason) -> jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), reason)))) {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // 重新获取最新数据
            ServiceSign svrReload = TradeServices.TAppTranDE.download.callRemote(config,
                    DataRow.of("TBNo_", tbNo, "CusCorpNo_", this.getCorpNo(), "SupCorpNo_", supCorpNo));
            if (svrReload.isFail()) {
                jspPage.setMessage(svrReload.message());
                return jspPage;
            }

            dataOut = svrReload.dataOut();
            search.setRecord(dataOut.head());
            // Lines are sorted by It_ so the grid follows line order.
            dataOut.setSort("It_");

            // 优惠券
            boolean hasCoupon = false;
            String couponCode = "";
            dataOut.first();
            while (dataOut.fetch()) {
                if ("{09}".equals(dataOut.getString("PartCode_"))) {
                    hasCoupon = true;
                    couponCode = dataOut.getString("CouponCode_");
                }
            }
            String cusCode = dataOut.head().getString("CusCode_");

            // 修改页面程序处理
            int status = dataOut.head().getInt("Status_");
            // The page script gets the status, restores the row position, and starts auto-save
            // with the user's interval from TranAutoSave.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // A draft keeps save, effective and void and loses revoke. Any other status keeps only
            // revoke, and a voided order (-1) loses that as well.
            if (status == 0) {
                header.setPageTitle("修改在线采购单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看在线采购单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // 创建表格
            final String formId = "TFrmTranDE";
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction(formId + ".deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps every line of an ordinary order on one grid page.
            grid.getPages().setPageSize(10000);
            this.initBodyFields(grid, status);

            UIFooter footer = jspPage.getFooter();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("维护在线采购单的内容。上游接单发货后，您可根据物流公司和物流单号进行跟踪。");

            UISheetUrl section2 = new UISheetUrl(toolbar);
            // currentTicket identifies this order and memoryTicket is the order copied into
            // memory, if any. Comparing them decides whether the copy link is offered.
            CredentialTicket currentTicket = TicketFactory.create(TBType.DE.name());
            CredentialTicket memoryTicket = TicketFactory.load(this);
            currentTicket.setTBNo(tbNo);

            // Draft-only links: the contact address options, grid customisation (not on phones),
            // paste when something is in memory, and the coupon selector. A coupon service failure
            // ends the page.
            if (status == 0) {
                UrlRecord url = section2.addUrl();
                url.setName("修改联系地址");
                url.setSite("TFrmVineOptions.modify");
                url.putParam("code", Application.getBean(BookInfo_Set.class).getKey());

                if (!this.getClient().isPhone()) {
                    UrlRecord url2 = section2.addUrl();
                    url2.setName("表格自定义").setSite("TFrmTranDE.setCustomGrid");
                }

                if (memoryTicket != null) {
                    UrlRecord url2 = section2.addUrl();
                    url2.setName("粘贴");
                    url2.setSite(memoryTicket.getPasteUrl("TFrmTranDE.modify", tbNo));
                }

                // 查找可用优惠券
                ServiceSign svrCoupon = TradeServices.SvrCoupon.getCouponData.callRemote(config, DataRow.of("CusCode_", cusCode, "TBNo_", tbNo));
                if (svrCoupon.isFail()) {
                    jspPage.setMessage(svrCoupon.message());
                    return jspPage;
                }
                DataSet dataCoupon = svrCoupon.dataOut();
                if (!dataCoupon.eof()) {
                    UrlRecord url3 = section2.addUrl();
                    url3.setSite("FrmMyCoupon.selectCoupon").setName(String.format("优惠券（%s）", dataCoupon.size()));
                    url3.putParam("tbNo", tbNo).putParam("cusCode", cusCode);
                    if (hasCoupon) {
                        url3.putParam("code", couponCode);
                    }
                }
            }

            // Copying to memory is offered only for a non-draft order that has lines and is not
            // already the copied order.
            if (!dataOut.eof() && !currentTicket.equals(memoryTicket) && status != 0) {
                UrlRecord url1 = section2.addUrl();
                url1.setName("复制此单到内存");
                url1.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));
            }

            // Totals are shown only when the order has lines. The ids let the page script update
            // them after edits.
            if (dataOut.size() > 0) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                new StrongItem(section3).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(section3).setName("金额汇总").setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }

            // For an effective order, logistics details are read from the same Mongo log as
            // confirm. Missing values show the empty placeholder.
            if (status == 1) {
                UISheetHelp section3 = new UISheetHelp(toolbar);
                section3.setCaption("物流信息");
                MongoQuery mongo = new MongoQuery(this);
                mongo.add("select * from %s", MongoTable.getTranDEH());
                mongo.add("where corpNo_='%s' and tbNo_='%s' ", Utils.safeString(supCorpNo), Utils.safeString(tbNo));
                mongo.open();

                if (mongo.eof()) {
                    section3.addLine("物流公司：%s", "（空）");
                    section3.addLine("物流单号：%s", "（空）");
                } else {
                    String logistics = mongo.getString("logistics_");
                    section3.addLine("物流公司：%s", "".equals(logistics) ? "（空）" : logistics);
                    String fastMail = mongo.getString("fastMail_");
                    section3.addLine("物流单号：%s", "".equals(fastMail) ? "（空）" : fastMail);
                }
            }

            if (status == 0) {
                footer.addButton("增加", "TFrmProSearch.mallIndex");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // Keeps the cart entry in step with the status, as in confirm.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.DE, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.DE, tbNo);
            }

        }
        return jspPage;
    }

    // 手机端的修改
    public IPage modify_phone() throws DataValidateException, SupNotFindException {
        // Phone view of an order as product cards. It reads the order number before the supplier,
        // attaches each line's image from Mongo part data, groups lines by Marque_, and shows a
        // fixed bottom bar with the total and order or copy actions.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranDE", "在线采购单");
        header.addLeftMenu("javascript:history.go(-1)", "");
        header.setPageTitle("采购明细");

        jspPage.addScriptFile("js/pur/de/TFrmTranDE_modify-2.js");
        jspPage.addCssFile("css/product-li-phone.css");
        jspPage.addCssFile("css/GetSupPartList_phone-1.css");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE.modify")) {
            // 参数 tbNo 不允许为空
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的在线采购单单号！"));
                return jspPage;
            }

            // 获取供应商信息
            String supCode;
            // Supplier lookup works as in modify: a corpNo parameter first, else the buffered
            // supplier.
            String supCorpNo = this.getRequest().getParameter("corpNo");
            if (supCorpNo != null && !"".equals(supCorpNo)) {
                supCode = getSupCodeByVineCorp(supCorpNo);
                try {
                    this.setSupCode(supCode);
                } catch (Exception e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            } else {
                supCode = getSupCode(jspPage);
                if (Utils.isEmpty(supCode)) {
                    return jspPage.setMessage("供应商代码不允许为空！");
                }
                supCorpNo = getSupCorpNo(supCode);
            }

            // 复制内存中的单据
            if ("1".equals(this.getRequest().getParameter("ticket"))) {
                try {
                    TicketFactory.copyTicket(this, supCorpNo, "TAppTranDE.copyTicket", TBType.DE.name(), this.getRequest().getParameter("tbNo"));
                } catch (Exception e) {
                    jspPage.setMessage(e.getMessage());
                }
            }

            RemoteToken config = new RemoteToken(this, supCorpNo);
            // 获取数据
            ServiceSign svrDownload = TradeServices.TAppTranDE.download
                    .callRemote(config, DataRow.of("TBNo_", tbNo, "CusCorpNo_", this.getCorpNo(), "SupCorpNo_", supCorpNo));
            if (svrDownload.isFail()) {
                jspPage.setMessage(svrDownload.message());
                return jspPage;
            }
            DataSet dataOut = svrDownload.dataOut();
            dataOut.setSort("It_");
            int status = dataOut.head().getInt("Status_");

            // The phone script gets the status. A draft gets extra bottom padding for the order
            // bar, and other statuses pin the bar to the bottom.
            jspPage.addScriptCode(html -> {
                html.println("phone_main(%s);", status);
                html.println("$('section[role=message]').addClass('showMsgBottom');");
                if (status == 0) {
                    html.println("$('article[role=document]').addClass('paddingBottom100Class');");
                } else {
                    html.println("$('.block105').css('bottom','0');");
                }
            });

            // 采购数量小计
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();

            // All part records of the supplier corp are loaded once, and each line then locates
            // its own record in that result.
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getPartInfo());
            mongo.add("where corpNo_='%s'", Utils.safeString(supCorpNo));
            mongo.open();

            // 店标图片
            String bookImg = AdminTools.getBookImage(this, supCorpNo, ImageConfig.BLOCK301_LEFT());

            jspPage.add("dataset", dataOut);
            jspPage.add("tbNo", tbNo);

            UIGroupBox uiBox = new UIGroupBox(jspPage.getContent());
            uiBox.setCssClass("tran-operation");

            UIGroupBox paddingBox = new UIGroupBox(jspPage.getContent());
            paddingBox.setCssClass("paddingBox");

            CredentialTicket currentTicket = TicketFactory.create(TBType.DE.name());
            CredentialTicket memoryTicket = TicketFactory.load(this);
            currentTicket.setTBNo(tbNo);

            UIUrl bottom1 = new UIUrl(uiBox);
            bottom1.setText("在线采购单").setHref("TFrmTranDE");
            if (status == 0) {
                if (memoryTicket != null) {
                    UIBottom bottom3 = new UIBottom(uiBox);
                    bottom3.setCaption("粘贴").setUrl(memoryTicket.getPasteUrl("TFrmTranDE.modify", tbNo));
                }

                UIBottom bottom5 = new UIBottom(uiBox);
                bottom5.setId("edit");
                bottom5.setCaption("编辑").setUrl("javascript:edit('#edit')");
            }

            // 底部按钮
            String totalText = "";
            // A draft shows the total with an order button. Other statuses show the total, a copy
            // button when this order is not already in memory, and a return button to confirm.
            if (status == 0) {
                totalText = String.format(
                        "<i id='totalNum'>合计：<font>￥%s</font></i>" +
                                "<i id='tranBtn' class='tranBtn' onclick='confirmDE(true)'>下单</i>",
                        sum.getDouble("OriAmount_", -2));
            } else {
                totalText = String.format("<i id='totalNum'>合计：<font>￥%s</font></i>", sum.getDouble("OriAmount_", -2));
                if (!currentTicket.equals(memoryTicket)) {
                    totalText += String.format("<i class='tranBtn' onclick='saveTicket(\"%s\",\"%s\")'>复制</i>",
                            currentTicket.getTB(), tbNo);
                }
                totalText += "<i class='tranBtn border' onclick='window.location.href=\"TFrmTranDE.confirm\"'>返回</i>";
            }

            // A hidden input holding the order number for the page scripts.
            UIInputText input = new UIInputText();
            input.setStyle("display: none;").setValue(tbNo).setId("tbNo");
            jspPage.getContent().addComponent(input);

            // 内容
            UIGroupBox box = new UIGroupBox(jspPage.getContent());
            box.setId("Board1");
            // An empty order shows the empty-cart block with a link to the shop and hides the
            // operation bar by script.
            if (dataOut.eof()) {
                jspPage.addScriptCode(html -> {
                    html.print("$('.tran-operation').hide();");
                    html.print("$('#Board1').css('margin-top','0px');");
                });

                UIGroupBox uiNoData = new UIGroupBox(box);
                uiNoData.setCssClass("noData-block");

                Block_Img_div div = new Block_Img_div(uiNoData);
                div.getImage().setSrc(ImageConfig.shopping_Empty());
                div.addBlock("当前购物车为空");
                div.addBlock("点击在线订货前往采购吧");
                div.addBlock("在线订货", "window.location.href=\"TFrmProSearch.mallIndex\"");
            } else {
                Block105 bk106 = new Block105(jspPage.getContent());
                bk106.getTitle().setText(totalText);
            }


            // 商品
            UIGroupBox uiMarque = null;
            String oldMarque = "";
            dataOut.first();
            // For each line: the default image, a Marque_ that replaces the part code for image
            // lookup, links and sales data, the first main image from Mongo, and then the card.
            for (DataRow record : dataOut) {

                // 商品图片
                record.setValue("ImgUrl_", bookImg);
                String partCode = record.getString("PartCode_");
                String marque = record.getString("Marque_");
                if (!Utils.isEmpty(marque)) {
                    partCode = marque;
                }
                if (mongo.locate("partCode_", partCode)) {
                    List<Object> mainImages = mongo.assignList("mainImages_");
                    if (mainImages != null && mainImages.size() > 0) {
                        for (Object fileUrl : mainImages) {
                            String imgUrl = (String) fileUrl;
                            if (imgUrl.startsWith("http://")) {
                                imgUrl = "https://" + imgUrl.substring(7);
                            }
                            // 取第一张主图
                            record.setValue("ImgUrl_", imgUrl);
                            break;
                        }
                    }
                }

                // Consecutive lines with the same non-empty Marque_ share one box, and a line
                // without a marque ends the group. For example, marques A, A, empty, A give one
                // box for the first two lines, none for the third, and a new box for the fourth.
                if (!"".equals(marque)) {
                    if (!oldMarque.equals(marque)) {
                        uiMarque = new UIGroupBox(box);
                        uiMarque.setCssClass("marqueBox");
                    }
                } else {
                    uiMarque = null;
                }

                oldMarque = marque;
                Block402 block402 = new Block402(uiMarque != null ? uiMarque : box);

                String flag = "";
                // A line tied to a promotion number carries that promotion's JSON and a sales tag.
                // Otherwise a box-sales line carries its Rate1_ in JSON.
                if (!"".equals(record.getString("SPNo_"))) {
                    String spNo = record.getString("SPNo_");
                    block402.setRole(spNo);
                    block402.setDataName("sales");
                    block402.setDataJson(getSalesJson(buff, spNo, supCode, partCode));
                    UISpan spImg = new UISpan();
                    spImg.setRole("sales");
                    spImg.setText("促销");
                    flag = spImg.toString();
                } else if (record.getBoolean("BoxSales_")) { // 纸箱促销
                    block402.setRole("boxSales");
                    block402.setDataName("boxsales");
                    block402.setDataJson(String.format("{\"rate1\":\"%s\"}", record.getDouble("Rate1_")));
                }

                // A positive spare quantity adds a gift tag after any sales tag.
                if (record.getDouble("SpareNum_") > 0) {
                    UISpan img = new UISpan();
                    img.setRole("spare");
                    img.setText("赠");
                    flag += img.toString();
                }

                block402.setTitle(String.format("<span class='title'>%s %s,%s</span>" +
                        "<span class='price'>售价：%s&nbsp;　进价：<span id='goodUP'>%s</span></span>", flag,
                        record.getString("Desc_"), record.getString("Spec_"), record.getDouble("ListUP_", -2),
                        record.getDouble("OriUP_", -2)));

                if (record.hasValue("ImgUrl_")) {
                    block402.getProduct().setSrc(record.getString("ImgUrl_"));
                }

                UrlRecord url1 = new UrlRecord();
                url1.setSite("TFrmProSearch.productDetail");
                url1.putParam("partCode", partCode);
                block402.getProduct().setOnclick("location.href=\"" + url1.getUrl() + "\"");

                // The quantity input is named "num" and its id is the line number, which is how
                // the count script tells lines apart.
                block402.getInput().setName("num");
                block402.getInput().setValue(record.getString("Num_"));
                block402.getInput().setOninput("count(this)");
                block402.getInput().setId(record.getString("It_"));
                block402.getAdd().setOnclick("count(this,1)");
                block402.getDiff().setOnclick("count(this,-1)");

                block402.getDescribe().setText(String.format("￥<span id='oriAmount'>%s</span>", record.getDouble("OriAmount_", -2)));
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.DE, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.DE, tbNo);
            }
            return jspPage;
        }
    }

    // 清空购物车
    public IPage clearTranDE() throws DataValidateException, SupNotFindException {
        // Empties the cart by removing every line of the order and saving the now-empty order
        // through modify. The outcome is buffered as "msg" and the user is redirected to modify.
        UICustomPage jspPage = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的在线采购单单号！"));
                return jspPage;
            }

            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                return jspPage.setMessage("供应商代码不允许为空！");
            }

            String supCorpNo = getSupCorpNo(supCode);
            RemoteToken config = new RemoteToken(this, supCorpNo);

            ServiceSign svrDownload = TradeServices.TAppTranDE.download
                    .callRemote(config, DataRow.of("TBNo_", tbNo, "CusCorpNo_", this.getCorpNo(), "SupCorpNo_", supCorpNo));
            if (svrDownload.isFail()) {
                buff.setValue("msg", svrDownload.message());
                return new RedirectPage(this, "TFrmTranDE.modify");
            }
            DataSet dataOut = svrDownload.dataOut();

            // 删除全部单身
            while (dataOut.fetch()) {
                dataOut.delete();
            }

            dataOut.head().setValue("operator_", this.getUserCode());
            ServiceSign svrModify = TradeServices.TAppTranDE.modify.callRemote(config, dataOut);
            if (!svrModify.isFail((msg) -> buff.setValue("msg", msg))) {
                buff.setValue("msg", "购物车已清空");
            }
        }

        return new RedirectPage(this, "TFrmTranDE.modify");
    }

    // 获取促销信息
    private String getSalesJson(MemoryBuffer buff, String tbNo, String supCode, String partCode) throws DataValidateException, SupNotFindException {
        DataSet ds;
        if ("".equals(buff.getString(tbNo))) {
            String supCorpNo = getSupCorpNo(supCode);
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = PdmServices.TAppTranSP.GetSupSPDetail.callRemote(config, DataRow.of("CusCorpNo_", this.getCorpNo(), "TBNo_", tbNo));
            if (svr.isFail()) {
                throw new DataValidateException(svr.message());
            }
            ds = svr.dataOut();
        } else {
            ds = new DataSet();
            ds.setJson(buff.getString(tbNo));
        }

        Map<String, Object> json = new HashMap<>();
        json.put("num", 1);
        json.put("spType", ds.head().getInt("SPType_"));
        // num is replaced only for a positive promotion type whose lines include this part. For
        // example, type 2 with a line Num_ of 6 gives num 6.0.
        if (ds.head().getInt("SPType_") > 0 && ds.locate("PartCode_", partCode)) {
            json.put("num", ds.getDouble("Num_"));
        }

        return new Gson().toJson(json);
    }

    //表头信息
    private void initHeadFields(UIFormHorizontal search) {
        // Read-only head fields show values from the order. The order date is required and must
        // match yyyy-MM-dd.
        new StringField(search, "供应商简称", "CorpName_").setReadonly(true);
        new StringField(search, "订单单号", "TBNo_").setReadonly(true);
        new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
        new DoubleField(search, "订单总额", "TOriAmount_").setReadonly(true);
        new DateField(search, "期望交期", "ReceiveDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
        new StringField(search, "管理编号", "ManageNo_");
        new StringField(search, "备注", "Remark_");
        new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
        new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
    }

    // 通过状态获取调用的接口
    private String getUpdateStatusService(int updateStatus) {
        // Status to service id: 0 is revoke and 1 is effective. Every other value, such as -1,
        // maps to void.
        if (updateStatus == 0) {
            return "TAppTranDE.updateStatus0";
        } else if (updateStatus == 1) {
            return "TAppTranDE.updateStatus1";
        } else {
            return "TAppTranDE.updateStatus3";
        }
    }

    // 表格
    private void initBodyFields(DataGrid grid, int status) {
        // Sets up the line grid for modify. Quantity and remark are editable only for a draft, and
        // the delete column exists only for a draft. The remark sits on a second line under each
        // row.
        StringField it = new StringField(grid, "序", "It_", 2);
        it.setAlign("center");
        it.setShortName("");

        AbstractField partCodeField = new StringField(grid, "商品编号", "PartCode_", 6);

        StringField col1 = new StringField(grid, "品名规格", "Desc_", 12);
        col1.setShortName("");
        col1.createText((dataSet, html) -> {
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            if (!"".equals(spec)) {
                desc = desc + "，" + spec;
            }
            html.println(desc);
        });

        // Editing a quantity calls onGridEdit(), which the page script handles.
        DoubleField col2 = new DoubleField(grid, "数量", "Num_", 3);
        col2.getEditor().setOnUpdate("onGridEdit()");
        col2.setReadonly(status != 0);

        DoubleField col3 = new DoubleField(grid, "标准价", "GoodUP_", 3);
        DoubleField col4 = new DoubleField(grid, "折数", "Discount_", 3);
        DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 3);
        DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_", 3);
        BooleanField col7 = new BooleanField(grid, "赠品", "IsFree_", 2);

        OperaField opera = new OperaField(grid);
        opera.setName("查看");
        opera.setWidth(3);
        opera.setField("opera");
        opera.setShortName("");
        // The view link opens modifyBody with the order number and line number of that row.
        opera.createUrl((record, url) -> {
            url.setSite("TFrmTranDE.modifyBody");
            url.putParam("tbNo", record.getString("TBNo_"));
            url.putParam("it", record.getString("It_"));
        });

        OperaField fdDelete = null;
        if (status == 0) {
            fdDelete = new OperaField(grid);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue("删除");
            fdDelete.setShortName("");
            // Delete asks through deleteAlter and posts to deleteBody with the line number.
            fdDelete.createUrl((record, url) -> url.setSite(String.format("javascript:deleteAlter('TFrmTranDE.deleteBody',%s)", record.getInt("It_"))));
        }

        OperaField opera2 = new OperaField(grid);
        opera2.setWidth(3);
        opera2.setField("opera2");
        opera2.setValue("备注");
        opera2.setName("备注");
        opera2.setShortName("");
        // The remark link toggles the second line of the row, whose id is built from the record
        // number. For example, row 3 toggles "tr3_1".
        opera2.createUrl((dataSet, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", dataSet.dataSet().recNo())));

        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "blank");
        StringField col12 = new StringField(line1, "备注", "Remark_", 2);
        col12.setReadonly(status != 0);
        // The remark cell spans every master column but the first, which holds the blank field.
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

        // On phones a draft puts the delete link on the first line. For other statuses fdDelete is
        // null and is left out of that line.
        if (this.getClient().isPhone()) {
            if (status == 0) {
                grid.addLine().addItem(new AbstractField[]{it, col1, opera, fdDelete});
            } else {
                grid.addLine().addItem(new AbstractField[]{it, col1, opera});
            }
            grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
            grid.addLine().addItem(new AbstractField[]{col6, col7}).setTable(true);
        } else {
            List<AbstractField> items = new ArrayList<>();
            items.add(partCodeField);

            // On the desktop, saved column settings for "TFrmTranDE.modify" are loaded through
            // GridColumnsManager, with the part-code column passed in as an item. The flag passed
            // is true only for a draft.
            GridColumnsManager gcm = new GridColumnsManager(this, grid);
            gcm.loadFromMongo("TFrmTranDE.modify", items, status == 0);

            // The remark line is shown only for rows whose Remark_ is non-empty.
            grid.setBeforeOutput(line -> {
                if (!"".equals(line.dataSet().getString("Remark_"))) {
                    line.setVisible(true);
                } else {
                    line.setVisible(false);
                }
            });
        }
    }

    // 保存采购单
    public String saveData() throws IOException {
        // Save called by script. It writes a ResultMessage to the response and returns null. The
        // posted "data" is the order as JSON, and confirm="true" asks the server to recalculate
        // coupons through UpdateCoupon.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        String confirm = getRequest().getParameter("confirm");        // 是否重新更新优惠券

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE.modify")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        UICustomPage jspPage = new UICustomPage(this);
        String supCode = getSupCode(jspPage);
        if (Utils.isEmpty(supCode)) {
            rm.setMessage("供应商代码不允许为空！");
            rm.setResult(false);
            getResponse().getWriter().print(rm);
            return null;
        }

        String supCorpNo = "";
        try {
            supCorpNo = getSupCorpNo(supCode);
        } catch (Exception e) {
            rm.setMessage(e.getMessage());
            getResponse().getWriter().print(rm);
            return null;
        }

        RemoteToken config = new RemoteToken(this, supCorpNo);

        ServiceSign svrDownload = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
        if (svrDownload.isFail()) {
            rm.setMessage(svrDownload.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svrDownload.dataOut();

        // Posted head values are laid over the downloaded head, so head fields that were not
        // posted keep their server values.
        dataOut.head().copyValues(dataSet.head());

        // Only line number, quantity and (on the desktop) remark are copied from posted lines.
        // Phones leave remarks unchanged.
        FieldDefs defs = new FieldDefs();
        defs.add("It_");
        defs.add("Num_");
        if (!this.getClient().isPhone()) { // 手机端不更新备注
            defs.add("Remark_");
        }

        dataSet.first();
        while (dataSet.fetch()) {
            // Each posted line must exist on the server. An unknown line number ends the save with
            // an error and nothing is sent.
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            if (dataSet.getDouble("Num_") == 0) {
                dataOut.delete();
                continue;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }
        dataOut.head().setValue("UpdateCoupon", "true".equals(confirm));

        dataOut.head().setValue("operator_", this.getUserCode());
        ServiceSign svr = TradeServices.TAppTranDE.modify.callRemote(config, dataOut);
        // The result becomes true with the success text only when modify did not fail. On failure
        // the service message is kept.
        if (!svr.isFail(rm::setMessage)) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    // 删除表体
    public IPage deleteBody() throws IOException, DataValidateException, DataValidateException, SupNotFindException {

        // Deletes one line on request and answers with a ResultMessage. The line number comes from
        // the "it" parameter.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE.modify")) {
            // 获取单号和序号
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = this.getRequest().getParameter("it");
            // stopRun throws the given message when the condition is true, here when no order
            // number is buffered.
            DataValidateException.stopRun("缓存出错，找不到在线采购单号！", "".equals(tbNo));

            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                rm.setMessage("供应商代码不允许为空！");
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }

            String supCorpNo = getSupCorpNo(supCode);
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = TradeServices.TAppTranDE.deleteBody.callRemote(config, DataRow.of("TBNo_", tbNo, "It_", it));

            if (!svr.isFail(rm::setMessage)) {
                rm.setMessage("删除成功！");
            }
        }

        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    // 修改表身
    public IPage modifyBody() throws DataValidateException, SupNotFindException {
        // Single-line edit page. It reads the order number and line from its own buffer (form id
        // plus "modifyBody"), downloads the order, shows the line in a vertical form, and on
        // submit saves the whole order and reloads the line.
        UICustomPage jspPage = new UICustomPage(this);
        final String formId = "TFrmTranDE";

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranDE", "在线采购单");
        header.addLeftMenu("TFrmTranDE.modify", "修改在线采购单");
        header.setPageTitle("修改在线采购单单身");

        // 获取单号和序号
        String tbNo, it;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), formId, "modifyBody")) {
            tbNo = jspPage.getValue(buff, "tbNo");
            it = jspPage.getValue(buff, "it");
        }

        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setId("search");
        search.setAction(formId + ".modifyBody");

        // 获取供应商代码
        String supCode = getSupCode(jspPage);
        if (Utils.isEmpty(supCode)) {
            return jspPage.setMessage("供应商代码不允许为空！");
        }

        // 获取远程采购单数据
        String supCorpNo = getSupCorpNo(supCode);
        RemoteToken config = new RemoteToken(this, supCorpNo);
        ServiceSign svrDownload = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
        if (svrDownload.isFail()) {
            jspPage.setMessage(svrDownload.message());
            return jspPage;
        }
        DataSet dataOut = svrDownload.dataOut();


        UIFooter footer = jspPage.getFooter();
        // Save and delete appear only for a draft. Delete goes to contentDeleteBody with the line
        // number.
        if (dataOut.head().getInt("Status_") == 0) {
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));
            footer.addButton("删除", formId + ".contentDeleteBody?it=" + it);
        }

        if (dataOut.locate("It_", it)) {
            // The head status is copied onto the line record so that page_main receives it from
            // the record.
            dataOut.setValue("Status_", dataOut.head().getString("Status_"));

            DataRow record = dataOut.current();
            search.setRecord(record);
            jspPage.addScriptFile("js/pur/de/TFrmTranDE_modifyBody.js");
            jspPage.addScriptCode(html -> {
                html.print("page_main(%s);", record.getInt("Status_"));
            });

            new StringField(search, "商品编号", "PartCode_").setReadonly(true);
            StringField col2 = new StringField(search, "品名规格", "Desc_", 12);
            col2.setShortName("");
            col2.createText((dataSet, html) -> {
                String desc = dataSet.getString("Desc_");
                String spec = dataSet.getString("Spec_");
                if (!"".equals(spec)) {
                    desc = desc + "，" + spec;
                }
                html.println(desc);
            });
            new StringField(search, "单位", "Unit_").setReadonly(true);
            new DoubleField(search, "数量", "Num_").setOninput("Num_oninput()").setOnclick("this.select()");
            new DoubleField(search, "标准价", "GoodUP_").setReadonly(true);
            new DoubleField(search, "折数", "Discount_").setReadonly(true);
            new DoubleField(search, "单价", "OriUP_").setReadonly(true);
            new DoubleField(search, "金额", "OriAmount_").setReadonly(true);
            new DoubleField(search, "赠品数量", "SpareNum_").setReadonly(true);
            new BooleanField(search, "赠品", "IsFree_").setReadonly(true);

            new StringField(search, "备注", "Remark_");

            // readAll returns non-null when the form was posted. The posted record is then copied
            // into the located line and the whole order is sent to modify.
            if (search.readAll() != null) {
                dataOut.copyRecord(search.current());
                dataOut.head().setValue("operator_", this.getUserCode());

                ServiceSign svrModify = TradeServices.TAppTranDE.modify.callRemote(config, dataOut);
                if (svrModify.isFail()) {
                    jspPage.setMessage(svrModify.message());
                } else {
                    jspPage.setMessage("保存成功!");

                    // 重新获取单身数据
                    ServiceSign svrReload = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
                    if (svrReload.isFail()) {
                        jspPage.setMessage(svrReload.message());
                        return jspPage;
                    }
                    DataSet reloaded = svrReload.dataOut();
                    if (reloaded.locate("It_", it)) {
                        DataRow reloadedRecord = reloaded.current();
                        search.setRecord(reloadedRecord);
                    }
                }
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("维护在线采购单单身");
        } else {
            // A line number that the order does not contain leaves only this message.
            jspPage.setMessage(String.format("没能找到it=%s的单身数据", it));
        }
        return jspPage;
    }

    // 删除表身
    public IPage contentDeleteBody() throws DataValidateException, SupNotFindException {
        // Line delete from the single-line page. It reports through the buffered "msg" and
        // redirects to modify.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE.modify")) {
            // 获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");

            // 获取序号
            String it = this.getRequest().getParameter("it");

            // 获取供应商信息
            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", "供应商代码不允许为空！");
                return new RedirectPage(this, "TFrmTranDE.modify");
            }
            String supCorpNo = getSupCorpNo(supCode);
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = TradeServices.TAppTranDE.deleteBody.callRemote(config, DataRow.of("TBNo_", tbNo, "It_", it));

            if (!svr.isFail(msg -> buff.setValue("msg", msg))) {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranDE.modify");
    }

    // 新建一张采购单
    public IPage appendHead() throws DataValidateException, SupNotFindException {
        // Creates a new order through TAppTranDE.append for the buffered supplier and opens it in
        // modify. Errors go to the list buffer's "msg".
        UICustomPage jspPage = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE")) {
            // 获取供应商代码
            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", "供应商代码不允许为空！");
                return new RedirectPage(this, "TFrmTranDE");
            }
            String supCorpNo = getSupCorpNo(supCode);
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = TradeServices.TAppTranDE.append.callRemote(config, DataRow.of(
                    "CusCorpNo_", this.getCorpNo(), "operator_", this.getUserCode()));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranDE");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // The new order number is passed in the redirect, because the modify buffer still
            // holds the previous order.
            return new RedirectPage(this, String.format("TFrmTranDE.modify?tbNo=%s", tbNo));
        }
    }

    public IPage selectProduct() throws DataValidateException, SupNotFindException, DataValidateException {
        // Product picker for adding to the order. The footer quantity and "添加" button post the
        // checked codes through postPartCode. The search runs only on a submit or when paging.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.addLeftMenu("TFrmTranDE.modify", "修改");
        header.setPageTitle("选择商品料号");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        new UIText(footer).setText("&nbsp;数量：");
        new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer);
        footer.addButton("添加", String.format("javascript:postPartCode(false, false, '%s')", TBType.DE.name()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE.selectProduct")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("addShortcuts();");
                html.println("$('#num').click(function(){this.select();});");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranDE.selectProduct").buffer(buff).dataRow(new DataRow()).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectProduct_search");

            // Phones use the default-hidden layout and template. Other clients use the
            // select-to-show display and the _pc template.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectProduct_search_pc");
            }

            // 查询按钮
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("商品查询", "SearchText_").autofocus(true), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);

            // 商品品牌
            search.addBlock(formStyle.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()).placeholder("请点击选择商品品牌")).display(display);

            // 商品类别
            search.addBlock(formStyle.getString("商品类别", "PartClass_")
                    .placeholder("请点击选择大类")
                    .dialog(DialogConfig.showProductClassDialog())
                    .readonly(true));

            // 售价范围
            search.addBlock(formStyle.getString("售价范围", "ListUP_").placeholder("起始售价 - 截止售价")).display(display);

            search.loadConfig(this);
            boolean button = search.readAll(getRequest(), "submit");
            // A pageno parameter re-runs the query when paging, even without the submit button.
            if (button || this.getRequest().getParameter("pageno") != null) {
                // 获取供应商信息
                String supCode = getSupCode(jspPage);
                if (Utils.isEmpty(supCode)) {
                    return jspPage.setMessage("供应商代码不允许为空！");
                }
                String supCorpNo = getSupCorpNo(supCode);
                RemoteToken config = new RemoteToken(this, supCorpNo);

                // headIn is the search row itself, so the values set below travel with the
                // SelectProduct call.
                DataRow headIn = search.dataRow();
                headIn.setValue("SkipSecurity_", true);
                // getCusCode downloads the current order to get its customer code and throws when
                // no order number is buffered.
                headIn.setValue("CusCode_", getCusCode(jspPage));

                // A price range such as "10 - 20" sets PriceFm "10" and PriceTo "20". Text without
                // a dash sets neither.
                String[] list = search.dataRow().getString("ListUP_").trim().split("-");
                if (list != null && list.length > 1) {
                    headIn.setValue("PriceFm", list[0].trim());
                    headIn.setValue("PriceTo", list[1].trim());
                }

                // A class path such as "A->B->C" fills Class1_ to Class3_ with one level each, and
                // levels past the third are ignored.
                String[] partClass = search.dataRow().getString("PartClass_").split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }

                // 查询商品
                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callRemote(config, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.setDataSet(dataOut);

                AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                // Each checkbox carries the product Code_ that postPartCode sends.
                select.createText((dataSet, html) -> html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", dataSet.getString("Code_")));

                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "品牌", "Brand_", 6);
                StringField col2 = new StringField(grid, "品名规格", "Desc_", 12);
                col2.setShortName("");
                col2.createText((dataSet, html) -> {
                    String desc = dataSet.getString("Desc_");
                    String spec = dataSet.getString("Spec_");
                    if (!"".equals(spec)) {
                        desc = desc + "，" + spec;
                    }
                    html.println(desc);
                });

                DoubleField col3 = new DoubleField(grid, "总库存", "Stock_", 3);

                DoubleField col4 = new DoubleField(grid, "标准价", "GoodUP_", 3);
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(new AbstractField[]{select, it, col2});
                    grid.addLine().addItem(new AbstractField[]{col1}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col3, col4}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col5}).setTable(true);
                }
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TWebGatherProducts");
        }

        return jspPage;
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // Shop callback. It adds the items to the buffered order, or to the order named by the
        // shop record, which is then buffered. Results go to the handle as messages, and every
        // item passes through a single modify call at the end.
        if (items.size() == 0) {
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE.modify")) {
            // 获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // When no order number is buffered, the shop record's number is used and stored, so
            // later pages open the same order.
            if ("".equals(tbNo)) {
                tbNo = sh.getSr().getTbNo();
                if ("".equals(tbNo)) {
                    sh.addMessage("缓存失效，找不到在线采购单号，请回到首页后重新添加！");
                    return;
                } else {
                    buff.setValue("tbNo", tbNo);
                }
            }

            // 获取供应商信息
            String supCode = getSupCode(jspPage);
            if (Utils.isEmpty(supCode)) {
                sh.addMessage("缓存失效，供应商代码不允许为空，请回到首页后重新添加！");
                return;
            }
            String supCorpNo = getSupCorpNo(supCode);
            RemoteToken config = new RemoteToken(this, supCorpNo);

            // 获取采购单数据
            ServiceSign svrDownload = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail(sh::addMessage)) {
                return;
            }
            DataSet dataDE = svrDownload.dataOut();

            String cusCode = dataDE.head().getString("CusCode_");

            for (ShopRecord item : items) {
                String partCode = item.getPartCode();

                // 获取资料
                DataRow selectIn = new DataRow();
                selectIn.setValue("SkipSecurity_", true);
                selectIn.setValue("Code_", partCode);
                selectIn.setValue("CusCode_", cusCode);

                // Price, stock, box rate and box-sales flag for each item come from SelectProduct
                // for the order's customer code.
                ServiceSign svrSelect = TradeServices.TAppTranOD.SelectProduct.callRemote(config, selectIn);
                if (svrSelect.isFail(sh::addMessage)) {
                    return;

                }
                DataSet dataSet = svrSelect.dataOut();

                // 指定上游库存为0不能下单
                if ("141004".equals(supCorpNo) && dataSet.getDouble("Stock_") <= 0) {
                    sh.addMessage(String.format("商品%s %s的库存为0，不允许添加到购物车", dataSet.getString("Desc_"), dataSet.getString("Spec_")));
                    return;
                }

                boolean spareStatus = item.isSpare();
                double num = item.getNum();
                if (num == 0) {
                    sh.addMessage("数量不允许为0");
                    return;
                }

                double rate1 = dataSet.getDouble("Rate1_");
                // An existing line matches on part code, gift flag and an empty promotion number,
                // so promotion lines are never merged with shop items.
                if (dataDE.locate("PartCode_;IsFree_;SPNo_", new Object[]{partCode, spareStatus, ""})) {
                    // modifyNum=true replaces the quantity. Box sales round the current quantity
                    // up to whole boxes and add the new boxes: 10 pieces at 12 per box plus 2
                    // boxes gives ceil(10/12)=1, then (1+2)*12=36. Otherwise quantities add.
                    if (Boolean.parseBoolean(this.getRequest().getParameter("modifyNum"))) { // 直接修改数量
                        dataDE.setValue("Num_", num);
                        dataDE.setValue("Remark_", item.getRemark());
                    } else if (dataSet.getBoolean("BoxSales_")) {     // 纸箱促销
                        int num1 = Utils.ceil(dataDE.getDouble("Num_") / rate1);
                        dataDE.setValue("Num_", (num1 + num) * rate1);
                        dataDE.setValue("BoxSales_", true);
                    } else {                                    // 非纸箱促销
                        dataDE.setValue("Num_", dataDE.getDouble("Num_") + num);
                    }
                    // A gift line keeps SpareNum_ equal to its quantity, and a normal line has 0.
                    dataDE.setValue("SpareNum_", spareStatus ? dataDE.getDouble("Num_") : 0);
                } else {
                    dataDE.append();
                    // A new line's number is its record number in the set.
                    dataDE.setValue("It_", dataDE.recNo());
                    dataDE.setValue("GoodUP_", dataSet.getDouble("GoodUP_"));
                    dataDE.setValue("OriUP_", dataSet.getDouble("OriUP_"));

                    // A zero price stops the batch before anything is saved.
                    if (dataDE.getDouble("OriUP_") == 0) {
                        sh.addMessage(String.format("商品【%s,%s】的价格为0不允许加入购物车！", dataSet.getString("Desc_"), dataSet.getString("Spec_")));
                        return;
                    }

                    // The discount is price over standard price, so 8 over 10 gives 0.8. A zero
                    // standard price gives 1.
                    if (dataDE.getDouble("OriUP_") != 0 && dataDE.getDouble("GoodUP_") != 0) {
                        dataDE.setValue("Discount_", dataDE.getDouble("OriUP_") / dataDE.getDouble("GoodUP_"));
                    } else {
                        dataDE.setValue("Discount_", 1);
                    }
                    // 纸箱促销
                    if (dataSet.getBoolean("BoxSales_")) {
                        dataDE.setValue("Num_", num * rate1);
                        dataDE.setValue("BoxSales_", true);
                    } else {
                        dataDE.setValue("Num_", num);
                        dataDE.setValue("BoxSales_", false);
                    }
                    dataDE.setValue("IsFree_", spareStatus);
                    dataDE.setValue("SpareNum_", spareStatus ? dataDE.getDouble("Num_") : 0);
                    dataDE.setValue("PartCode_", partCode);
                    dataDE.setValue("SPNo_", "");
                }
                dataDE.setValue("Remark_", item.getRemark());
                dataDE.post();
            }
            dataDE.head().setValue("operator_", this.getUserCode());
            ServiceSign svrModify = TradeServices.TAppTranDE.modify.callRemote(config, dataDE);
            if (svrModify.isFail(sh::addMessage)) {
                return;
            }

            // On success the handle gets the result, the new line count, and a matching cart
            // entry.
            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            sh.setNum(dataDE.size());
            Application.getBean(this, ShoppingImpl.class).write(TBType.DE, tbNo, dataDE.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Adds promotion lines to the buffered order and writes JSON with msg, the line count and a
     * rebuilt menu bar. The promotion number comes from the tbNo parameter.
     */
    public void spAppendBody() throws IOException, DataValidateException, SupNotFindException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();

        // 拿出采购单号
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE.modify")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                map.put("msg", "缓存出错，找不到在线采购单号！");
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
        }

        // 获取供应商信息
        String supCode = getSupCode(jspPage);
        if (Utils.isEmpty(supCode)) {
            map.put("msg", "供应商代码不允许为空！");
            getResponse().getWriter().print(new Gson().toJson(map));
            return;
        }
        String supCorpNo = getSupCorpNo(supCode);
        RemoteToken config = new RemoteToken(this, supCorpNo);

        // 获取采购单数据
        ServiceSign svrDownload = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
        if (svrDownload.isFail()) {
            map.put("msg", svrDownload.message());
            getResponse().getWriter().print(new Gson().toJson(map));
            return;
        }
        DataSet dataDE = svrDownload.dataOut();

        // 获取促销单数据
        String spNo = this.getRequest().getParameter("tbNo");
        ServiceSign svrSupDetail = PdmServices.TAppTranSP.GetSupSPDetail
                .callRemote(config, DataRow.of("CusCorpNo_", this.getCorpNo(), "TBNo_", spNo));

        if (svrSupDetail.isFail()) {
            map.put("msg", svrSupDetail.message());
            getResponse().getWriter().print(new Gson().toJson(map));
            return;
        }
        DataSet dataSP = svrSupDetail.dataOut();

        String partCode = this.getRequest().getParameter("partCode");
        // Without a partCode parameter every promotion line is added. Otherwise only the matching
        // line is added, and an unknown code adds nothing.
        if (partCode == null || "".equals(partCode)) { // 整单添加
            for (DataRow recordSP : dataSP) {
                addPart(dataDE, recordSP);
            }
        } else {
            if (dataSP.locate("PartCode_", partCode)) { // 单个添加
                addPart(dataDE, dataSP.current());
            }
        }

        dataDE.head().setValue("operator_", this.getUserCode());
        ServiceSign svrModify = TradeServices.TAppTranDE.modify.callRemote(config, dataDE);
        if (!svrModify.isFail((msg) -> map.put("msg", msg))) {
            map.put("msg", "添加成功!");
        }

        // The cart entry is written with the local line count, and the count goes into the JSON.
        Application.getBean(this, ShoppingImpl.class).write(TBType.DE, tbNo, dataDE.size());

        map.put("num", dataDE.size());
        map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));

        getResponse().getWriter().print(new Gson().toJson(map));
    }

    /**
     * 设置表格自定义样式
     */
    public IPage setCustomGrid() {
        // Column customisation page for the line grid of modify, using the menu path and owner
        // page given here.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("TFrmTranDE", "在线采购单");
        page.addMenuPath("TFrmTranDE.modify", "修改在线采购单");
        page.setOwnerPage("TFrmTranDE.modify");
        page.setAction("TFrmTranDE.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Merges one promotion line into the order. A line matches on part code, promotion number and
     * gift flag. A match adds the quantity, so 4 plus 6 gives 10, and SpareNum_ follows the new
     * quantity when the promotion line has a positive spare.
     */
    private void addPart(DataSet dataDE, DataRow recordSP) {
        String partCode = recordSP.getString("PartCode_");
        String tbNo = recordSP.getString("TBNo_");
        if (dataDE.locate("PartCode_;SPNo_;IsFree_", new Object[]{partCode, tbNo, recordSP.getBoolean("IsSpare_")})) {
            dataDE.setValue("Num_", dataDE.getDouble("Num_") + recordSP.getDouble("Num_"));
            if (recordSP.getDouble("SpareNum_") > 0) {
                dataDE.setValue("SpareNum_", dataDE.getDouble("Num_"));
            }
        } else {
            dataDE.append();
            dataDE.setValue("GoodUP_", recordSP.getDouble("GoodUP_"));
            dataDE.setValue("OriUP_", recordSP.getDouble("OriUP_"));
            dataDE.setValue("It_", dataDE.recNo());

            // A new promotion line gets its discount as in appendBody, with 1 when either price is
            // zero, and its remark from the promotion.
            if (dataDE.getDouble("OriUP_") != 0 && dataDE.getDouble("GoodUP_") != 0) {
                dataDE.setValue("Discount_", dataDE.getDouble("OriUP_") / dataDE.getDouble("GoodUP_"));
            } else {
                dataDE.setValue("Discount_", 1);
            }
            dataDE.setValue("Num_", recordSP.getDouble("Num_"));

            dataDE.setValue("IsFree_", recordSP.getBoolean("IsSpare_"));
            dataDE.setValue("SpareNum_", recordSP.getBoolean("IsSpare_") ? dataDE.getDouble("Num_") : 0);

            dataDE.setValue("PartCode_", recordSP.getString("PartCode_"));
            dataDE.setValue("SPNo_", recordSP.getString("TBNo_"));
            dataDE.setValue("Remark_", recordSP.getString("Remark_"));
        }
    }

    /**
     * Supplier code to short name, in service order. The first key becomes the default supplier. A
     * service failure or an empty list throws, with the failure message or the text asking the
     * user to link a supplier.
     */
    private Map<String, String> getSupMap() throws DataValidateException {
        ServiceSign svr = ScmServices.TAppSupInfo.getSupList.callLocal(this);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }

        // 获取供应商列表
        DataSet dataSet = svr.dataOut();
        if (dataSet.eof()) {
            throw new DataValidateException("您尚未关注或与任何上游进行对接，无法直接使用在线采购单功能，若需要开通此功能，请联系客服协助您对接上游！");
        }

        Map<String, String> items = new LinkedHashMap<>();
        while (dataSet.fetch()) {
            String supCode = dataSet.getString("Code_");
            String supName = dataSet.getString("ShortName_");
            // A repeated Code_ keeps its first position but takes the later short name.
            items.put(supCode, supName);
        }

        return items;
    }

    private String getSupCode(AbstractPage jspPage) {
        // The supplier choice lives in its own buffer, "TFrmTranDE.SupCode", which every page of
        // this class shares.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE.SupCode")) {
            return jspPage.getValue(buff, "supCode");
        }
    }

    private void setSupCode(String supCode) throws DataValidateException {
        if (supCode != null && !"".equals(supCode)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE.SupCode")) {
                // The choice expires after 28800 seconds, which is 8 hours, and the expiry is set
                // before each write.
                buff.setExpires(28800L); // 8 小时
                buff.setValue("supCode", supCode);
            }
        } else {
            // null and empty codes are refused, so the buffer never holds an empty supplier.
            throw new DataValidateException("上游供应商代码不允许为空！");
        }
    }

    private String getSupCorpNo(String supCode) throws DataValidateException, SupNotFindException {
        // Maps a supplier code of this corp to the supplier's corp number through MySupCorpInfo.
        return MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
    }

    private String getCusCode(AbstractPage jspPage) throws DataValidateException, SupNotFindException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranDE.modify")) {
            // 获取单号
            String val = buff.getString("tbNo");
            // Any "{}" in the buffered number is removed before the check, so a value of only "{}"
            // counts as empty and throws.
            String tbNo = val.replace("{}", "");
            if ("".equals(tbNo)) {
                throw new DataValidateException("缓存出错，找不到要修改的在线采购单单号！");
            }

            // 获取供应商信息
            String supCode = getSupCode(jspPage);
            String supCorpNo = getSupCorpNo(supCode);

            RemoteToken config = new RemoteToken(this, supCorpNo);
            // The customer code is read from the downloaded order head.
            ServiceSign svr = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                throw new DataValidateException(svr.message());
            }
            DataSet dataDE = svr.dataOut();
            return dataDE.head().getString("CusCode_");
        }
    }

    private String getSupCodeByVineCorp(String vineCorp) throws DataValidateException {
        // A local service maps the given corp number to this corp's supplier code. A failure
        // throws its message.
        ServiceSign svr = TradeServices.TAppTranDE.getSupCode.callLocal(this, DataRow.of("VineCorp_", vineCorp));
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        return svr.dataOut().head().getString("SupCode_");
    }

    // 指定上游生效前的库存校验
    private String checkStock(String supCorpNo, String tbNo) {
        // Returns the service message when the stock check fails and null when it passes, and
        // callers test the result with Utils.isEmpty.
        RemoteToken config = new RemoteToken(this, supCorpNo);
        ServiceSign svr = TradeServices.TAppTranDE.checkStock.callRemote(config, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            return svr.message();
        } else {
            return null;
        }
    }

    /**
     * Dispatches the requested function id through callDefault of the base class.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
