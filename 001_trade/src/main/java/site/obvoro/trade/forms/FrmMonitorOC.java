/*
 * Builds a monitoring console for online orders and the pages reached from its rows: a search
 * list, routing, log, attachment and PDF views, single-order shipping, receipt, repeal and return
 * actions, batch receipt, and a batch payment flow. Every page gathers its input, calls the
 * matching SvrMonitorOC service through callLocal, and renders the returned DataSet in a DataGrid.
 * Search values and messages live in per-user MemoryBuffer entries named after the page that reads
 * them. Action methods write a result into a buffer's "msg" key and redirect, and the target page
 * shows that message once and then clears it. Payment needs tradePay, then payStep1, then the
 * SelectBankInfo page, then confirmPay, because each step reads values the previous one left in
 * the buffers.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.pdm.ui.TradeZoneEnum;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.LinkBothField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.other.UIImageList;
import site.obvoro.common.ui.page.JspPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Registered as a web form under module TOrd and guarded by the sell.order.wholesale permission.
 * Prototype scope gives each Spring bean lookup a fresh instance, so request state held through
 * this form is not shared between lookups.
 */
@Webform(module = "TOrd", name = "网单管控查询", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class FrmMonitorOC extends CustomForm {
    /**
     * Used only by the receipt-search grid, which logs a delivery timestamp that fails to parse
     * instead of failing the whole page.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmMonitorOC.class);
    /**
     * Maps a TBType name to the modify entry point of that document type. receipt() looks up the
     * type the service returns in TB_, and confirmPay() always looks up AR. A type outside the
     * five keys makes items.get return null.
     */
    private static final Map<String, String> items = new HashMap<>();
    /**
     * Maps the single-letter log status codes to their display labels. getLogs() walks keySet()
     * twice, once for the help line and once for the radio options, so both follow the same
     * HashMap iteration order.
     */
    private static final Map<String, String> status = new HashMap<>();

    static {
        items.put(TBType.BE.name(), "TFrmTranBE.modify");
        items.put(TBType.BC.name(), "TFrmTranBC.modify");
        items.put(TBType.AB.name(), "TFrmTranAB.modify");
        items.put(TBType.RB.name(), "TFrmPaidRB.modify");
        items.put(TBType.AR.name(), "TFrmPaidAR.modify");
        status.put("A", "上游派单");
        status.put("B", "上游退单");
        status.put("C", "下游超时");
        status.put("D", "下游接单");
        status.put("E", "下游拒单");
        status.put("F", "下游撤单");
        status.put("G", "下游发货");
        status.put("H", "总部发货");
        status.put("I", "供应商发货");
        status.put("J", "完成收货");
        status.put("K", "上游退货");
        status.put("L", "上游撤单");
    }

    /**
     * Renders the main order list. The grid rows link to most of the other entry points in this
     * class, and the footer buttons post the ticked rows to exportToSup and changeToHQ.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        // The footer's check-all box targets the id "checkBoxName", the same id every row checkbox
        // below uses. On phones no check-all is offered.
        if (!this.getClient().isPhone()) {
            footer.setCheckAllTargetId("checkBoxName");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("供应商代发作业流程");
        section1.addLine("1、点击备货选择需要代发的商品");
        section1.addLine("2、选择发货类型是供应商的查询条件");
        section1.addLine("3、勾选或全选需要代发的网单单号");
        section1.addLine("4、点击底部操作栏的导出XLS按钮");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName("网单批次确认收货").setSite("FrmMonitorOC.receiptSearch");
        section2.addUrl().setName("网单付款").setSite("FrmMonitorOC.tradePay");

        // This buffer is shared by name with exportToSup, delivery and changeToHQ, which store
        // their outcome in its "msg" key before redirecting back here. The try-with-resources
        // closes the buffer when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMonitorOC")) {
            jspPage.addScriptFile("js/ord/oc/FrmMonitorOC.js");
            // Calls functions defined in the script file added just above, so the file has to stay
            // on the page for these names to resolve.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            UIFormHorizontal search = jspPage.createSearch(buff);

            StringField fdTBNo = new StringField(search, "订单单号", "TBNo_");
            // Defaults are written into the search row before search.readAll() runs further down.
            // A first visit therefore queries order numbers matching OC*.
            search.current().setValue(fdTBNo.getField(), "OC*");
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Both date bounds default to today, so the first query covers a single day. The
            // yyyy-MM-dd pattern and the required flag are enforced on the form fields.
            search.current().setValue(fdDateFrom.getField(), new FastDate());
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            StringField fdManageNo = new StringField(search, "管理编号", "ManageNo_");
            fdManageNo.setAutofocus(true);
            StringField fdMakeup = new StringField(search, "搜索条件", "SearchText_");
            StringField fdShopName = new StringField(search, "来源店铺", "ShopName_");
            OptionField fdDeliverType = new OptionField(search, "发货类型", "DeliverType_");
            // The "-2" key stands for no filter. Whichever key is chosen is sent as DeliverType_
            // in the search row, and the footer code below compares it with 1 to decide on the
            // export button.
            fdDeliverType.put("-2", "所有类型");
            fdDeliverType.put("0", "总部");
            fdDeliverType.put("1", "厂家");
            fdDeliverType.put("2", "店家");
            OptionField fdReceiving = new OptionField(search, "收货状态", "Receiving_");
            fdReceiving.put("-2", "所有状态");
            fdReceiving.put("0", "待备货");
            fdReceiving.put("1", "送货中");
            fdReceiving.put("2", "已收货");
            fdReceiving.put("3", "已退货");

            // Province options come from the BaseArea bean. When a stored Area1_ value in the
            // buffer matches one option, that option is written back as the current selection.
            BaseArea base = Application.getBean(BaseArea.class);
            OptionField fdArea1 = new OptionField(search, "省", "Area1_");
            List<String> area1 = base.getBaseArea("Area1_");
            // When the area list is empty the province select ends up with no options, and no
            // value is preselected.
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                    if (area.equals(buff.getString("Area1_")))
                        search.current().setValue(fdArea1.getField(), area);
                }
            }

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll must follow the creation of every field, because only fields that already
            // exist receive values.
            search.readAll();

            // The whole search row, including TBNo_, the dates, the option keys and Area1_, is the
            // service head. On failure only the message is shown and no grid is built.
            ServiceSign svr = TradeServices.SvrMonitorOC.search.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The id "form2" is what the footer's submitForm calls post. That is how the ticked
            // checkBoxName values reach exportToSup and changeToHQ.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            ItField it = new ItField(grid);
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            // Each checkbox value joins the order number and the supplier code with a dash. For
            // example, TBNo_ "OC001" with ProxySupCode_ "S01" gives "OC001-S01", and the receiving
            // methods split on "-" and keep "OC001".
            select.createText((DataRow record, HtmlWriter html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s-%s\"/>",
                        record.getString("TBNo_"), record.getString("ProxySupCode_"));
            });
            TBLinkField col1 = new TBLinkField(grid, "订单单号", "TBNo_");
            col1.setShortName("");
            AbstractField col2 = new StringField(grid, "订单日期", "AppDate_", 6);
            new StringField(grid, "来源店铺", "ShopName_", 4);
            new StringField(grid, "订单类型", "TBType_", 4).setAlign("center");
            new StringField(grid, "省", "Area1_", 4).setAlign("center");
            StringField col4 = new StringField(grid, "发货类型", "DeliverType_", 4);
            col4.setAlign("center");
            // Codes 0 and any unknown value show the headquarters label, 1 the factory label and 2
            // the shop label. The label turns red only when TimeOut_ is true, the type is factory
            // or shop, and Receiving_ is 0. For example, type 2 with TimeOut_ true and Receiving_
            // 0 is red, while the same row with Receiving_ 1 is plain.
            col4.createText((DataRow record, HtmlWriter html) -> {
                int deliverType = record.getInt("DeliverType_");
                String deliverName;
                switch (deliverType) {
                    case 0:
                        deliverName = "总部";
                        break;
                    case 1:
                        deliverName = "厂家";
                        break;
                    case 2:
                        deliverName = "店家";
                        break;
                    default:
                        deliverName = "总部";
                        break;
                }

                boolean isTimeOut = record.getBoolean("TimeOut_");
                int receiving = record.getInt("Receiving_");
                if (isTimeOut && deliverType > 0 && receiving < 1)
                    html.println("<font color='red'>%s</font>", deliverName);
                else
                    html.println(deliverName);
            });
            StringField col5 = new StringField(grid, "发货单位", "ProxyName_", 8);
            // Type 1 links to SupInfo with ProxySupCode_ and type 2 to CusInfo with ProxyCusCode_,
            // both in a new tab. For any other type the UrlRecord is left unset.
            col5.createUrl((DataRow record, UrlRecord url) -> {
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
            StringField col6 = new StringField(grid, "收货状态", "Receiving_", 5);
            col6.setAlign("center");
            col6.createText((DataRow record, HtmlWriter html) -> {
                // A positive ImageNum_ adds a clip icon linking to listing, which receives TBNo_
                // as a parameter and stores it in its own buffer.
                int imageNum = record.getInt("ImageNum_");
                if (imageNum > 0) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmMonitorOC.listing");
                    url.putParam("TBNo_", record.getString("TBNo_"));
                    html.println("<a href=\"%s\"><img src='%s' /></a>", url.getUrl(), ImageConfig.CLIP());
                }

                int receiving = record.getInt("Receiving_");
                UrlRecord url = new UrlRecord();
                // Only status 1 is clickable. Codes outside 0 to 3 print no status text.
                switch (receiving) {
                    case 0:
                        html.println("待备货");
                        break;
                    case 1:
                        url.setName("送货中");
                        String logistics = record.getString("Logistics_");
                        // A null or empty Logistics_ both count as not yet shipped. The link then
                        // opens the shipping dialog (delivery) first, and only once logistics
                        // exist does it offer receipt.
                        if (logistics == null || "".equals(logistics))
                            url.setSite("javascript:delivery('%s')", record.getString("TBNo_"));
                        else
                            url.setSite("javascript:receipt('%s')", record.getString("TBNo_"));
                        html.println("<a href=\"%s\">%s</a>", url.getUrl(), url.getName());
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
            new StringField(grid, "物流公司", "Logistics_", 5).setAlign("center");
            new StringField(grid, "快递单号", "FastMail_", 5);
            OperaField opera1 = new OperaField(grid);
            opera1.setField("opera");
            opera1.setShortName("");
            opera1.setWidth(8);
            // The print link is always present. The stock-up link appears only when Receiving_ is
            // 0 and IsBE_ is false, and the downstream routing link only when IsBE_ is true. The
            // log link is always present.
            opera1.createText((DataRow record, HtmlWriter html) -> {
                UrlRecord url = new UrlRecord();
                url.setSite("FrmMonitorOC.exportPdf");
                url.putParam("tbNo", record.getString("TBNo_"));
                html.println("<a href='%s' target='_blank'><img src='%s' /></a>", url.getUrl(), ImageConfig.PRINT());

                boolean isBE = record.getBoolean("IsBE_");
                int receiving = record.getInt("Receiving_");
                if (receiving == 0 && !isBE) {
                    html.print(" | ");
                    String link = String.format("<a href=\"javascript:replaceDeliverGoods('%s')\">备货</a>",
                            record.getString("TBNo_"));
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

                // Repeal is offered while Receiving_ is 0 or 1, and return while it is 0, 1 or 2.
                // For example, a received row (2) shows print, log and return, while a returned
                // row (3) shows neither action.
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
            // Second visual line of each record: an empty leading cell, the address, then a status
            // cell. The cells are addressed by index, with getCell(1) for the address and
            // getCell(2) for the status, so the order in which fields are added matters.
            AbstractGridLine gridLine0 = grid.getLine(1);
            StringField empty = new StringField(gridLine0, "", "");
            empty.createText((DataRow record, HtmlWriter html) -> {
            });
            StringField col7 = new StringField(gridLine0, "收货地址", "Address_");
            col7.createText((DataRow record, HtmlWriter html) -> {
                // The address is passed through escapeHtml4, so markup characters stored in it
                // render as text inside the generated HTML.
                html.println("%s", StringEscapeUtils.escapeHtml4(record.getString("Address_")));
            });
            gridLine0.getCell(1).setColSpan(8);
            StringField col8 = new StringField(gridLine0, "", "AppDate_");
            col8.createText((DataRow record, HtmlWriter html) -> {
                // Returned orders (Receiving_ 3) show the escaped Reason_ that returns() submits.
                // Every other status prints the warning label, followed by red flags for TimeOut_
                // and Refuse_. The label appears even when neither flag is set.
                int receiving = record.getInt("Receiving_");
                if (receiving == 3) {
                    html.println("退货原因：%s", StringEscapeUtils.escapeHtml4(record.getString("Reason_")));
                } else {
                    html.println("警告：");
                    boolean isTimeOut = record.getBoolean("TimeOut_");
                    if (isTimeOut)
                        html.println("<font color='red'>%s</font>", "超时未处理");

                    boolean isRefuse = record.getBoolean("Refuse_");
                    if (isRefuse)
                        html.println("<font color='red'>%s</font>", "下游拒接单");
                }

            });
            // The span is computed from the master line's field count at this point, so fields
            // added to the master line after this line are not counted. If the master line holds
            // 13 fields, the status cell spans 13 − 8 = 5.
            gridLine0.getCell(2).setColSpan(grid.getMasterLine().getFields().size() - 8);

            AbstractGridLine gridLine1 = grid.getLine(2);
            empty = new StringField(gridLine1, "", "");
            empty.createText((DataRow record, HtmlWriter html) -> {
            });
            new StringField(gridLine1, "管理编号", "ManageNo_", 4);
            // Third visual line: the management number across the full master-line width.
            gridLine1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // Phone clients get extra compact lines that regroup the sequence, order number, date,
            // delivery type and delivering unit.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }

            if (!this.getClient().isPhone()) {
                // fdDeliverType.getInt() reads the value loaded by readAll, so the XLS export
                // button appears only when the search was run with delivery type 1. The
                // headquarters switch button appears on every desktop request.
                if (fdDeliverType.getInt() == 1) {
                    String url = String.format("javascript:submitForm('%s','change','FrmMonitorOC.exportToSup')",
                            acform.getId());
                    footer.addButton("导出XLS", url);
                }
                String url2 = String.format("javascript:submitForm('%s','change','FrmMonitorOC.changeToHQ')",
                        acform.getId());
                footer.addButton("总部发货", url2);
            }

            // The message is cleared right after it is shown, so a message left by a redirecting
            // action appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Collects the ticked rows and hands them to the export queue, which calls getExportData on
     * this data. Only a null parameter array is rejected. Duplicate order numbers are kept as
     * separate rows, unlike changeToHQ.
     */
    public IPage exportToSup() throws WorkingException {
        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMonitorOC")) {
            String[] inbox = this.getRequest().getParameterValues("checkBoxName");
            if (inbox == null) {
                buff.setValue("msg", "请选择要导出的订单");
                return new RedirectPage(this, "FrmMonitorOC");
            }
            for (String str : inbox) {
                // Only the part before the first dash is kept, dropping the supplier code the list
                // page appended to the checkbox value.
                String[] arr = str.split("-");
                String tbNo = arr[0];
                dataIn.append().setValue("TBNo_", tbNo);
            }
        }

        // The buffer is already closed here. Any message this path produces comes from
        // ExportExcelQueue, not from the "msg" key.
        return new ExportExcelQueue(this, TradeServices.SvrMonitorOC.getExportData)
                .setDataIn(dataIn)
                .exportDirect("FrmMonitorOC", "FrmMonitorOC.exportToSup");
    }

    /**
     * Shows the candidate downstream accounts the service returns for one order, one per routing
     * level. tbNo comes from getValue on a buffer of its own, named "FrmMonitorOC.proxyArea".
     */
    public IPage proxyArea() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("下游代发路由");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("按照【相同镇、相同县、指定市、指定省】逐级按照镇、县、市、省向上路由");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMonitorOC.proxyArea")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = TradeServices.SvrMonitorOC.proxyArea.callLocal(this,
                    DataRow.of("tbNo", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            StringField col1 = new StringField(grid, "路由级别", "RouterName_", 4);
            col1.setAlign("center");
            RadioField colAreaLevel = new RadioField(grid, "代发等级", "AreaLevel_", 3);
            colAreaLevel.setAlign("center");
            // The radio options are the TradeZoneEnum names, so AreaLevel_ is displayed through
            // that enumeration.
            colAreaLevel.add(TradeZoneEnum.names());
            LinkBothField colCus = new LinkBothField(grid, "客户简称", "ShortName_", "VineCorp_");
            colCus.setShortName("");
            // Customer links use Code_ from the row, while the cell text combines ShortName_ and
            // VineCorp_.
            colCus.createUrl((DataRow record, UrlRecord url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("Code_"));
                url.setTarget("_blank");
            });
            new StringField(grid, "省", "Area1_", 4);
            new StringField(grid, "市", "Area2_", 4);
            new StringField(grid, "县", "Area3_", 4);
            new StringField(grid, "镇", "Area4_", 4);
            new StringField(grid, "地址", "Area5_", 6);
            new StringField(grid, "分成比例", "Margin_", 2).setAlign("center");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Reads tbNo straight from the request rather than from a buffer, and lists the order lines
     * the analyse service returns for splitting among suppliers.
     */
    public IPage analyse() {
        UICustomPage jspPage = new UICustomPage(this);
        String tbNo = this.getRequest().getParameter("tbNo");
        ServiceSign svr = TradeServices.SvrMonitorOC.analyse.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        UIForm acform = new UIForm(jspPage.getContent());
        acform.setId("form2");
        DataGrid grid = jspPage.createGrid(acform, dataOut);
        new StringField(grid, "序", "It_", 2);
        DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
        col1.setShortName("");
        col1.setAlign("left");
        DoubleField col2 = new DoubleField(grid, "数量", "Num_", 3);
        // The supplier code and order number columns are declared with width 0, while the visible
        // supplier name column is editable.
        StringField col6 = new StringField(grid, "建议供应商", "ProxySupCode_", 0);
        StringField col7 = new StringField(grid, "单号", "TBNo_", 0);
        StringField col3 = new StringField(grid, "建议供应商", "ProxySupName_", 6);
        col3.setReadonly(false);
        // The "sup_list" data field and the selectSupList(this) click handler tie the editable
        // supplier name to client-side selection code.
        col3.getEditor().getDataField().add("sup_list");
        col3.setOnclick("selectSupList(this)");
        // Split_ is editable here. split() keeps only the rows whose Split_ arrives as the string
        // "true".
        BooleanField col4 = new BooleanField(grid, "代发确认", "Split_", 4);
        col4.setReadonly(false);
        return jspPage;
    }

    /**
     * Answers an asynchronous post instead of returning a page: it writes a ResultMessage straight
     * to the response writer.
     */
    public void split() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // Rows whose Split_ is anything other than the exact string "true", including null or
        // "false", are deleted before the call. Only the rows confirmed for splitting reach the
        // service.
        while (dataSet.fetch()) {
            String split = dataSet.getString("Split_");
            if (!"true".equals(split)) {
                dataSet.delete();
            }
        }
        ServiceSign svr = TradeServices.SvrMonitorOC.split.callLocal(this, dataSet);
        if (svr.isFail()) {
            rm.setMessage(svr.message());
        } else {
            rm.setResult(true);
            rm.setMessage("网单拆分完成");
        }
        this.getResponse().getWriter().print(rm);
    }

    /**
     * Two-phase page. A request without the opera parameter only builds the form, and a save posts
     * back here to call the delivery service.
     */
    public IPage delivery() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC.modify", "修改网单");
        header.setPageTitle("确认发货");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请正确的填写网上订单的物流信息");

        // The order number is looked up in the same "FrmMonitorOC" buffer the list page uses. An
        // empty value means no order was handed over, so the user is sent back with a message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMonitorOC")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到要修改的网单单号");
                return new RedirectPage(this, "FrmMonitorOC");
            }
            UIFormVertical form = jspPage.createForm();
            form.setId("form3");
            form.setAction("FrmMonitorOC.delivery");
            StringField col1 = new StringField(form, "物流公司", "Logistics_");
            col1.setPlaceholder("物流公司不允许为空").setDialog("showLogisticsDialog").setAutofocus(true);
            StringField col2 = new StringField(form, "快递单号", "FastMail_");
            col2.setPlaceholder("快递单号不允许为空");
            // readAll loads the submitted logistics company and tracking number before they are
            // copied into the service head below.
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存",
                    String.format("javascript:submitForm('%s','delivery','FrmMonitorOC.delivery')", form.getId()));

            String submit = this.getRequest().getParameter("opera");
            if (submit == null)
                return jspPage;
            // The head carries TBNo_ plus every value of the form row, Logistics_ and FastMail_,
            // so the service receives exactly what the user entered.
            DataRow headIn = DataRow.of("TBNo_", tbNo);
            headIn.copyValues(form.current());
            ServiceSign svr = TradeServices.SvrMonitorOC.delivery.callLocal(this, headIn);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "确认发货成功");
            // Success or failure, control returns to the list, which shows the stored message
            // once.
            return new RedirectPage(this, "FrmMonitorOC");
        }
    }

    /**
     * Confirms receipt of one order. It reads tbNo and writes its message under the "TFrmTranOC"
     * buffer name, then redirects to TFrmTranOC.
     */
    public IPage receipt() {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到要修改的网单单号");
                return new RedirectPage(this, "TFrmTranOC");
            }

            ServiceSign svr = TradeServices.SvrMonitorOC.receipt.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else {
                // The service head reports the newly generated document number and its type code.
                // The type chooses the modify page through items.
                String newTbNo = svr.dataOut().head().getString("TBNo_");
                String newTb = svr.dataOut().head().getString("TB_");

                UrlRecord url = new UrlRecord();
                url.setName(newTbNo);
                url.setSite(items.get(newTb));
                url.putParam("tbNo", newTbNo);
                String message = String.format("确认收货成功，并生成单据 <a href='%s' target='_blank'>%s</a>",
                        url.getUrl(), url.getName());
                // The stored message contains an HTML link to the new document, so the page that
                // shows it renders the link.
                buff.setValue("msg", message);
            }
        }
        return new RedirectPage(this, "TFrmTranOC");
    }

    /**
     * Withdraws one order through the repeal service. An empty tbNo redirects to FrmMonitorOC,
     * while both service outcomes redirect to TFrmTranOC.
     */
    public IPage repeal() {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到要修改的网单单号");
                return new RedirectPage(this, "FrmMonitorOC");
            }

            ServiceSign svr = TradeServices.SvrMonitorOC.repeal.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                UrlRecord url = new UrlRecord();
                url.setName(tbNo);
                url.setSite("TFrmTranOC.modify");
                url.putParam("tbNo", tbNo);
                // On success the message links back to the repealed order's own modify page.
                String message = String.format("网单 <a href='%s' target='_blank'>%s</a>撤回成功！", url.getUrl(),
                        url.getName());
                buff.setValue("msg", message);
            }
        }
        return new RedirectPage(this, "TFrmTranOC");
    }

    /**
     * Same two-phase pattern as delivery(), but it posts a return reason. The list page later
     * shows Reason_ for rows whose Receiving_ is 3.
     */
    public IPage returns() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC.modify", "修改网单");
        header.setPageTitle("网单退货");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请填写退货原因");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到要修改的网单单号");
                return new RedirectPage(this, "TFrmTranOC");
            }
            UIFormVertical form = jspPage.createForm();
            form.setId("form3");
            form.setAction("FrmMonitorOC.returns");
            TextAreaField area = new TextAreaField(form, "退货原因", "Reason_");
            area.setRows(5).setPlaceholder("退货原因不允许为空");
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("确认退货",
                    String.format("javascript:submitForm('%s','delivery','FrmMonitorOC.returns')", form.getId()));

            // Without the opera parameter only the reason form is shown. The button posts back
            // here with the form's values.
            String submit = this.getRequest().getParameter("opera");
            if (submit == null)
                return jspPage;
            DataRow headIn = DataRow.of("TBNo_", tbNo);
            headIn.copyValues(form.current());
            ServiceSign svr = TradeServices.SvrMonitorOC.returns.callLocal(this, headIn);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "确认退货成功");
            return new RedirectPage(this, "TFrmTranOC");
        }
    }

    /**
     * Switches the delivery type of the ticked orders to headquarters in one service call.
     */
    public IPage changeToHQ() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMonitorOC")) {
            String[] inbox = this.getRequest().getParameterValues("checkBoxName");
            if (inbox == null || inbox.length == 0) {
                buff.setValue("msg", "请勾选需要修改的单据");
                return new RedirectPage(this, "FrmMonitorOC");
            }

            // The set removes duplicate order numbers. For example, "OC1-S1" and "OC1-S2" both
            // become one OC1 row. Rows are appended in the HashSet's iteration order, not the
            // order in which they were ticked.
            Set<String> iSet = new HashSet<>();
            for (String str : inbox) {
                String[] arr = str.split("-");
                String tbNo = arr[0];
                iSet.add(tbNo);
            }
            DataSet dataIn = new DataSet();
            for (String tbNo : iSet) {
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
            }
            ServiceSign svr = TradeServices.SvrMonitorOC.changeToHQ.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "发货类型成功更换为总部");
            }
        }
        return new RedirectPage(this, "FrmMonitorOC");
    }

    /**
     * Shows the image attachments of one order, each with a delete link. TBNo_ comes from getValue
     * on the "FrmMonitorOC.listing" buffer, which delete() later reads.
     */
    public IPage listing() {
        Vine012Upload jspPage = new Vine012Upload(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("图片附件");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("图片附件");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMonitorOC.listing");) {
            String tbNo = jspPage.getValue(buff, "TBNo_");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的网单单号");
                return jspPage;
            }

            // The general search service is called with only TBNo_. ImageUrl_ is then read from
            // the current record of its result.
            ServiceSign svr = TradeServices.SvrMonitorOC.search.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            } else {
                DataSet dataOut = svr.dataOut();
                // ImageUrl_ holds a JSON serialised DataSet whose rows carry the image address in
                // Url_.
                String json = dataOut.getString("ImageUrl_");
                UIGroupBox group = new UIGroupBox(jspPage.getContent());
                group.setCssClass("scrollArea");

                UIImageList imageList = new UIImageList(group, "发货凭证");
                DataSet dataImage = new DataSet();
                dataImage.setJson(json);
                dataImage.first();
                while (dataImage.fetch()) {
                    UrlRecord deleteUrl = new UrlRecord();
                    deleteUrl.setSite("FrmMonitorOC.delete");
                    // Each delete link identifies its image by the record number within the
                    // decoded image set. delete() passes that number on as It_.
                    deleteUrl.putParam("It_", String.valueOf(dataImage.recNo()));
                    imageList.add(dataImage.getString("Url_"), deleteUrl.getUrl());
                }

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }
        }
    }

    /**
     * Deletes one attachment. It takes It_ from the request and TBNo_ from the listing buffer, so
     * listing must have been opened for that order first.
     */
    public IPage delete() {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMonitorOC.listing")) {
            String it = this.getRequest().getParameter("It_");
            if (it == null || "".equals(it)) {
                buff.setValue("msg", "删除失败，图片编号不允许为空");
                return new RedirectPage(this, "FrmMonitorOC.listing");
            }

            String tbNo = jspPage.getValue(buff, "TBNo_");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到要修改的网单单号");
                return new RedirectPage(this, "FrmMonitorOC.listing");
            }

            ServiceSign svr = TradeServices.SvrMonitorOC.delete.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            // Either outcome is stored as the message and shown once by listing after the
            // redirect.
            buff.setValue("msg", svr.isOk() ? "图片删除成功" : svr.message());
        }
        return new RedirectPage(this, "FrmMonitorOC.listing");
    }

    /**
     * Streams a PDF of one order to the response. It returns null on success because ExportPdf
     * writes the response itself.
     */
    public IPage exportPdf() throws DocumentException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOC")) {
            String tbNo = this.getRequest().getParameter("tbNo");
            ServiceSign svr = TradeServices.SvrMonitorOC.exportPdf.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranOC");
            }
            DataSet dataSet = svr.dataOut();
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.setTemplateId("FrmMonitorOC.exportPdf");

            // The template registered under "FrmMonitorOC.exportPdf" must be an FrmTemplateOC for
            // this cast. The header and footer and the service data set must be attached before
            // export() runs.
            FrmTemplateOC template = (FrmTemplateOC) export.getTemplate();
            template.setHeaderFooter(new FrmHeaderOC(template));
            template.setDataSet(dataSet);
            export.export();
            return null;
        }
    }

    /**
     * Lists one order's log entries. tbNo comes from getValue on the "FrmMonitorOC.getLogs"
     * buffer.
     */
    public IPage getLogs() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("网单日志");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("时间倒序排序");
        StringBuilder type = new StringBuilder("日志类型：");
        // Every label is followed by the separator, so the help line ends with a trailing "、".
        for (String item : status.keySet()) {
            type.append(String.format("%s、", status.get(item)));
        }
        section1.addLine(type.toString());
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMonitorOC.getLogs")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = TradeServices.SvrMonitorOC.getLogs.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);

            new StringField(grid, "网单编号", "TBNo_", 4).setAlign("center");
            new CusField(grid, "客户简称", "CusCode_", "CusName_").setAlign("center");
            new StringField(grid, "联系方式", "Mobile_", 4).setAlign("center");
            new StringField(grid, "时间", "AppDate_", 4).setAlign("center");
            RadioField colStatus = new RadioField(grid, "类型", "Status_", 4);
            colStatus.setAlign("center");
            for (String key : status.keySet()) {
                String logType = status.get(key);
                if (logType.startsWith("上游")) {
                    logType = String.format(
                            "<img src=\"%s\" style=\"margin-top:-4px;\"> %s",
                            ImageConfig.UP(), logType);
                    colStatus.add(logType);
                } else if (logType.startsWith("下游")) {
                    logType = String.format(
                            "<img src=\"%s\" style=\"margin-top:-4px;\"> %s",
                            ImageConfig.DOWN(), logType);
                    colStatus.add(logType);
                } else {
                    colStatus.add(logType);
                }
            }
            new StringField(grid, "内容", "Log_", 12);
        }
        return jspPage;
    }

    /**
     * Lists orders waiting for batch receipt, with ticked rows posted to confirmReceipt. Messages
     * come back through the "FrmMonitorOC.receiptSearch" buffer.
     */
    public IPage receiptSearch() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("网单批次收货");
        UIFooter footer = jspPage.getFooter();
        if (!this.getClient().isPhone()) {
            footer.setCheckAllTargetId("checkBoxName");
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("发货天数为网单发货距今的天数");
        section1.addLine("超过12天时发货距今字体变红色");
        section1.addLine("多选后可以进行批次确认收货");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmMonitorOC.receiptSearch")) {
            jspPage.addScriptFile("js/ord/oc/FrmMonitorOC.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            UIFormHorizontal search = jspPage.createSearch(buff);
            StringField fdTBNo = new StringField(search, "订单单号", "TBNo_");
            search.current().setValue(fdTBNo.getField(), "OC*");
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The start date defaults to 14 days before today. For example, opening the page on
            // the 20th queries from the 6th up to the 20th.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Day, -14));
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            StringField fdManageNo = new StringField(search, "管理编号", "ManageNo_");
            fdManageNo.setAutofocus(true);
            StringField fdMakeup = new StringField(search, "搜索条件", "SearchText_");
            StringField fdShopName = new StringField(search, "来源店铺", "ShopName_");

            BaseArea base = Application.getBean(BaseArea.class);
            OptionField fdArea1 = new OptionField(search, "省", "Area1_");
            List<String> area1 = base.getBaseArea("Area1_");
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                    if (area.equals(buff.getString("Area1_")))
                        search.current().setValue(fdArea1.getField(), area);
                }
            }
            // The shipped-days filter is sent to the service as Day together with the other search
            // values.
            DoubleField day = new DoubleField(search, "发货天数", "Day");

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // The fixed DeliverType_ 2 and Receiving_ 1 are written first and then overlaid with
            // the search row. The search form here declares no field with either name.
            DataRow headIn = DataRow.of("DeliverType_", 2, "Receiving_", 1);
            headIn.copyValues(search.current());

            ServiceSign svr = TradeServices.SvrMonitorOC.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            new ItField(grid);
            if (!this.getClient().isPhone()) {
                AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                select.createText((DataRow record, HtmlWriter html) -> {
                    // Unlike the main list, the checkbox value is the bare order number.
                    // confirmReceipt uses it unchanged.
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                            record.getString("TBNo_"));
                });
            }
            TBLinkField col1 = new TBLinkField(grid, "订单单号", "TBNo_");
            col1.setShortName("");
            new StringField(grid, "管理编号", "ManageNo_", 4);
            new StringField(grid, "订单日期", "AppDate_", 5);
            StringField col2 = new StringField(grid, "发货距今", "UpdateDate_", 4);
            col2.setAlign("center");
            // Shows the time elapsed since UpdateDate_. When parsing fails the exception is logged
            // and the cell stays empty.
            col2.createText((DataRow record, HtmlWriter html) -> {
                try {
                    html.println(this.getDeliveryLong(record.getString("UpdateDate_")));
                } catch (ParseException e) {
                    log.error(e.getMessage(), e);
                }
            });
            new StringField(grid, "来源店铺", "ShopName_", 4);
            new StringField(grid, "省", "Area1_", 4).setAlign("center");
            StringField col5 = new StringField(grid, "发货单位", "ProxyName_", 6);
            col5.createUrl((DataRow record, UrlRecord url) -> {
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
            new StringField(grid, "物流公司", "Logistics_", 5).setAlign("center");
            new StringField(grid, "快递单号", "FastMail_", 5);

            AbstractGridLine gridLine0 = grid.getLine(1);
            StringField empty = new StringField(gridLine0, "", "");
            empty.createText((DataRow record, HtmlWriter html) -> {
            });
            StringField col7 = new StringField(gridLine0, "收货地址", "Address_");
            col7.createText((DataRow record, HtmlWriter html) -> {
                html.println("%s", StringEscapeUtils.escapeHtml4(record.getString("Address_")));
            });
            // The address line spans the full master-line width, which is measured at this point.
            gridLine0.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            if (!this.getClient().isPhone()) {
                String url2 = String.format("javascript:submitForm('%s','change','FrmMonitorOC.confirmReceipt')",
                        acform.getId());
                footer.addButton("批次确认收货", url2);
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
     * Confirms receipt of each ticked order by calling the receipt service once per order. A
     * failure does not stop the remaining orders.
     */
    public IPage confirmReceipt() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmMonitorOC.receiptSearch")) {
            String[] inbox = this.getRequest().getParameterValues("checkBoxName");
            if (inbox == null || inbox.length == 0) {
                buff.setValue("msg", "请勾选需要确认收货的单据");
                return new RedirectPage(this, "FrmMonitorOC.receiptSearch");
            }

            List<String> success = new ArrayList<>();
            Map<String, String> fail = new HashMap<>();
            // Each call reports its new document number on success. Failures are keyed by the
            // submitted order number, so a repeated order number keeps only its last reason.
            for (String tbNo : inbox) {
                ServiceSign svr = TradeServices.SvrMonitorOC.receipt.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    fail.put(tbNo, svr.message());
                } else {
                    String newTbNo = svr.dataOut().head().getString("TBNo_");
                    success.add(newTbNo);
                }
            }

            String message = "";
            // Success links always point to TFrmPaidRB.modify, whatever document type the service
            // generated.
            if (success.size() > 0) {
                message = "收货成功生成单据有：";
                for (String newTbNo : success) {
                    UrlRecord url = new UrlRecord();
                    url.setName(newTbNo);
                    url.setSite("TFrmPaidRB.modify");
                    url.putParam("tbNo", newTbNo);

                    message = String.format("%s<a href='%s' target='_blank'>%s</a>，", message, url.getUrl(),
                            url.getName());
                }
            }

            // Failures are appended after the successes in HashMap order. With two successes and
            // one failure the message holds two links, each followed by "，", then the failure
            // section listing the order number and its reason ended by "；".
            if (fail.size() > 0) {
                message = String.format("%s失败的单据有：", message);
                for (String tbNo : fail.keySet()) {
                    message = String.format("%s%s，原因：%s；", message, tbNo, fail.get(tbNo));
                }
            }

            buff.setValue("msg", message);
        }
        return new RedirectPage(this, "FrmMonitorOC.receiptSearch");
    }

    /**
     * Lists orders for payment, filtered by a chosen downstream customer. payStep1 later uses the
     * ticked orders and the stored customer.
     */
    public IPage tradePay() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("网单付款");
        UIFooter footer = jspPage.getFooter();
        if (!this.getClient().isPhone()) {
            footer.setCheckAllTargetId("checkBoxName");
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("一、请先选择要付款的网单代发客户");
        section1.addLine("二、再选择要付款的网单");
        section1.addLine("三、点击付款后生成付款单");
        section1.addLine("四、生效对应的付款单完成付款");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmMonitorOC.tradePay")) {
            jspPage.addScriptFile("js/ord/oc/FrmMonitorOC.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // cusCode is read early only so it exists. It is overwritten by fdCusCode.getString()
            // after readAll below.
            String cusCode = jspPage.getValue(buff, "cusCode");
            String cusName = jspPage.getValue(buff, "cusCode_name");
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmMonitorOC.tradePay");
            CodeNameField fdCusCode = new CodeNameField(search, "客户简称", "cusCode");
            fdCusCode.setPlaceholder("请点击获取客户");
            fdCusCode.setDialog(DialogConfig.showCusDialog(), "true");
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Day, -14));
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            StringField fdTBNo = new StringField(search, "订单单号", "TBNo_");
            search.current().setValue(fdTBNo.getField(), "OC*");
            StringField fdManageNo = new StringField(search, "管理编号", "ManageNo_");
            fdManageNo.setAutofocus(true);
            StringField fdShopName = new StringField(search, "来源店铺", "ShopName_");
            OptionField fdDeliverType = new OptionField(search, "是否付款", "IsPay_");
            fdDeliverType.put("-2", "全部");
            fdDeliverType.put("0", "未付款");
            fdDeliverType.put("1", "已付款");
            fdDeliverType.put("2", "待付款");
            // The payment filter defaults to key "0", so unpaid orders are listed first.
            search.current().setValue(fdDeliverType.getField(), "0");

            BaseArea base = Application.getBean(BaseArea.class);
            OptionField fdArea1 = new OptionField(search, "省", "Area1_");
            List<String> area1 = base.getBaseArea("Area1_");
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                    if (area.equals(buff.getString("Area1_")))
                        search.current().setValue(fdArea1.getField(), area);
                }
            }

            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            // MaxRecord_ defaults to 500 and is sent to searchAmount as part of the search row.
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            cusCode = fdCusCode.getString();
            // The customer name is copied into the buffer explicitly because confirmPay reads
            // cusCode_name from this buffer.
            buff.setValue("cusCode_name", search.current().getValue("cusCode_name"));

            DataRow headIn = new DataRow();
            // ProxyCusCode_ is set only when a customer is chosen. With an empty code the service
            // receives no customer filter.
            if (!"".equals(cusCode))
                headIn.setValue("ProxyCusCode_", cusCode);
            headIn.copyValues(search.current());
            ServiceSign svr = TradeServices.SvrMonitorOC.searchAmount.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            new ItField(grid);
            if (!this.getClient().isPhone()) {
                AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                select.createText((DataRow record, HtmlWriter html) -> {
                    // Paid rows get no checkbox, so payStep1 can only receive unpaid order
                    // numbers.
                    if (!record.getBoolean("IsPay_"))
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                                record.getString("TBNo_"));
                });
            }

            TBLinkField col1 = new TBLinkField(grid, "订单单号", "TBNo_");
            col1.setShortName("");
            new StringField(grid, "管理编号", "ManageNo_", 4);
            new StringField(grid, "订单日期", "AppDate_", 5);
            new StringField(grid, "来源店铺", "ShopName_", 4);
            new StringField(grid, "省", "Area1_", 2).setAlign("center");
            StringField col5 = new StringField(grid, "发货单位", "ProxyName_", 6);
            col5.createUrl((DataRow record, UrlRecord url) -> {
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
            new BooleanField(grid, "付款否", "IsPay_", 3);
            new DoubleField(grid, "订单金额", "TOriAmount_", 3);
            new DoubleField(grid, "分成金额", "MarAmount_", 3);

            if (!this.getClient().isPhone()) {
                String url2 = String.format("javascript:submitForm('%s','change','FrmMonitorOC.payStep1')",
                        acform.getId());
                footer.addButton("确认付款", url2);
            }

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption("客户");
            List<String> cusList = new ArrayList<>();
            // Builds one toolbar link per distinct ProxyCusCode_, labelled with the ProxyName_ of
            // its first row. Each link reopens this page with cusCode and cusCode_name set, which
            // applies that customer as the filter.
            while (dataOut.fetch()) {
                String proxyCusCode = dataOut.getString("ProxyCusCode_");
                if (!cusList.contains(proxyCusCode)) {
                    String proxyName = dataOut.getString("ProxyName_");
                    UrlRecord cusUrl = new UrlRecord();
                    cusUrl.setSite("FrmMonitorOC.tradePay");
                    cusUrl.putParam("cusCode", proxyCusCode);
                    cusUrl.putParam("cusCode_name", proxyName);
                    cusUrl.setTitle(proxyName);
                    section2.addUrl().setName(cusUrl.getTitle()).setSite(cusUrl.getUrl());
                    cusList.add(proxyCusCode);
                }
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
     * Stores the ticked orders and the customer for the payment, prepares the bank selection page,
     * and redirects to it.
     */
    public IPage payStep1() {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMonitorOC.payStep");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMonitorOC.tradePay")
        ) {
            // The "payStep" buffer is emptied before any check, so an earlier customer never
            // lingers in it.
            buff1.clear();

            String[] inbox = this.getRequest().getParameterValues("checkBoxName");
            if (inbox == null || inbox.length == 0) {
                buff2.setValue("msg", "请勾选需要确认付款的单据");
                return new RedirectPage(this, "FrmMonitorOC.tradePay");
            }
            // The ticked numbers are joined with commas, for example "OC1,OC2", under tbNos in the
            // tradePay buffer for confirmPay. They are stored before the customer check, so they
            // stay stored even when that check fails.
            String tbNos = StringUtils.join(inbox, ",");
            buff2.setValue("tbNos", tbNos);

            String cusCode = buff2.getString("cusCode");
            // A customer must already be stored under cusCode in the tradePay buffer. Without one
            // the user is sent back to pick a customer first.
            if (cusCode == null || "".equals(cusCode)) {
                buff2.setValue("msg", "客户代码不允许为空，请先指定客户！");
                return new RedirectPage(this, "FrmMonitorOC.tradePay");
            }
            buff1.setValue("cusCode", cusCode);
        }

        // 付款
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectBankInfo")) {
            // Configures the shared bank selection page: its title, where to go back to, and
            // confirmPay as the target that receives the chosen bank in the code parameter.
            buff.setValue("selectTitle", "选择银行");
            buff.setValue("proirPage", "FrmMonitorOC.tradePay");
            buff.setValue("selectTarget", "FrmMonitorOC.confirmPay");
            buff.setValue("srcPage", "");
        }
        return new RedirectPage(this, "SelectBankInfo");
    }

    /**
     * Second half of payment, reached from the bank selection page. It combines the chosen bank
     * with the orders and customer that tradePay and payStep1 stored in the
     * "FrmMonitorOC.tradePay" buffer.
     */
    public IPage confirmPay() throws DataValidateException {
        String bankCode = this.getRequest().getParameter("code");
        // A missing bank code is an exception rather than a redirect, since this entry point is
        // only meant to be reached with one.
        if (bankCode == null || "".equals(bankCode))
            throw new DataValidateException("错误的调用方式！");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMonitorOC.tradePay")) {
            ServiceSign svr = TradeServices.SvrMonitorOC.confirmPay.callLocal(this, DataRow.of(
                    "tbNos", buff.getString("tbNos"),
                    "bankCode", bankCode,
                    "cusCode", buff.getString("cusCode"),
                    "cusCode_name", buff.getString("cusCode_name")));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmMonitorOC.tradePay");
            }

            // The service head returns the generated document number, which is linked to the AR
            // modify page taken from items.
            String newTbNo = svr.dataOut().head().getString("TBNo_");

            UrlRecord url = new UrlRecord();
            url.setName(newTbNo);
            url.setSite(items.get(TBType.AR.name()));
            url.putParam("tbNo", newTbNo);
            String message = String.format("确认付款成功，并生成收款单 <a href='%s' target='_blank'>%s</a>",
                    url.getUrl(), url.getName());
            buff.setValue("msg", message);
            // The stored customer is cleared after a successful payment. The failure path above
            // keeps it so the user can retry.
            buff.setValue("cusCode_name", "");
            buff.setValue("cusCode", "");
        }

        return new RedirectPage(this, "FrmMonitorOC.tradePay");
    }

    /**
     * Formats the time since a "yyyy-MM-dd HH:mm:ss" timestamp as days, hours and minutes. The
     * timestamp is parsed in the JVM's default time zone.
     */
    private String getDeliveryLong(String dstr) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = sdf.parse(dstr);
        long s1 = date.getTime();
        long s2 = System.currentTimeMillis();
        // Integer division truncates each part. For a difference of 13 days, 5 hours and 30
        // minutes 59 seconds, day is 13, hour 5 and min 30.
        int day = (int) (((s2 - s1) / 1000 / 60 / 60) / 24);
        int hour = (int) (((s2 - s1) / 1000 / 60 / 60) % 24);
        int min = (int) (((s2 - s1) / 1000 / 60) % 60);
        String content = String.format("%s天%s小时%s分", day, hour, min);
        // Only more than 12 whole days turns the text red. For example, exactly 12 days 23 hours
        // stays black and 13 days is red.
        if (day > 12) {
            content = String.format("<span style='color:red;'>%s</span>", content);
        }
        return content;
    }

    /**
     * Passes the function id unchanged to CustomForm.callDefault and returns whatever it produces.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
