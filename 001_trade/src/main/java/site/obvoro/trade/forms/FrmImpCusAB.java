/*
 * Lists a customer company's downstream purchase orders, shows the lines of one of them, and turns
 * that order into a sales order. execute builds a search on a date range and a required company
 * number, calls the local search service and draws a grid; each row's operation link opens
 * download with tbNo and cusCorpNo. download checks both values, calls the download service, and
 * shows the lines with their mapping status and totals, plus a footer button for appendToBC.
 * appendToBC uses the buffer shared with download, calls the append service, stores a result
 * message and redirects back to download.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope gives each request its own form instance, since Spring creates a new bean per
 * lookup; the permission gates access to all three entry points.
 */
@Webform(module = "TOrd", name = "下游进货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmImpCusAB extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可点击搜索框对下游进货单进行查询");

        // The buffer is keyed by user and form name, so each user keeps their own search values
        // and pending message; try-with-resources closes it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmImpCusAB")) {
            // These client scripts are queued on the page before any early return, so an error
            // page still carries them.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmImpCusAB");
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Both dates start as today's date, so a first visit searches only the current day.
            search.current().setValue(fdDateFrom.getField(), new FastDate());
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new FastDate());
            StringField fdCusCorpNo = new StringField(search, "企业编号", "CusCorpNo_");
            fdCusCorpNo.setPlaceholder("下游企业编号不允许为空");
            // A required company number means the search service always needs a customer company
            // to look up orders for.
            fdCusCorpNo.setRequired(true);
            fdCusCorpNo.setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // Reads the submitted or buffered values into search.current(), which is then passed
            // whole, with dates and CusCorpNo_, to the service.
            search.readAll();

            ServiceSign svr = TradeServices.SvrImpCusAB.search.callLocal(this, search.current());
            // On failure only the message is shown: no customer link and no grid are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.setCaption("客户信息");
            UrlRecord link = section1.addUrl();
            // The dataset head holds the customer's name and code; the link opens CusInfo for that
            // code in a new tab.
            link.setName(dataOut.head().getString("CusName_"));
            link.setSite("CusInfo");
            link.setTarget("_blank");
            link.putParam("code", dataOut.head().getString("CusCode_"));

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                ItField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, "单号", "TBNo_");
                col1.setShortName("");
                col1.setAlign("center");
                DateField col2 = new DateField(grid, "日期", "TBDate_");
                col2.setAlign("center");
                DoubleField col3 = new DoubleField(grid, "金额", "TOriAmount_", 4);
                StringField col4 = new StringField(grid, "备注", "Remark_", 12);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.createUrl((record, url) -> {
                    String tbNo = record.getString("TBNo_");
                    // The company number comes from the search row, not from the record, so every
                    // row's link carries the same cusCorpNo.
                    String cusCorpNo = search.current().getString("CusCorpNo_");
                    url.setSite("FrmImpCusAB.download");
                    url.putParam("tbNo", tbNo);
                    url.putParam("cusCorpNo", cusCorpNo);
                });

                // On phones the columns are regrouped: row number, order number and the link on
                // one line, and each other field as its own table line. Other clients keep the
                // default column layout.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(new AbstractField[] { it, col1, opera });
                    grid.addLine().addItem(new AbstractField[] { col2 }).setTable(true);
                    grid.addLine().addItem(new AbstractField[] { col3 }).setTable(true);
                    grid.addLine().addItem(new AbstractField[] { col4 }).setTable(true);
                }
            }

            // A non-empty message is shown once and then blanked, so a page refresh does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * The footer button posts to appendToBC, which depends on the tbNo and cusCorpNo that this
     * page keeps in the shared buffer.
     */
    public IPage download() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("明细");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("生成销售单", "FrmImpCusAB.appendToBC");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmImpCusAB.download")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Either value missing stops the page before the service call and leaves the grid and
            // totals unbuilt.
            if ("".equals(tbNo)) {
                jspPage.setMessage("下游进货单号不允许为空");
                return jspPage;
            }
            String cusCorpNo = jspPage.getValue(buff, "cusCorpNo");
            if ("".equals(cusCorpNo)) {
                jspPage.setMessage("下游企业编号不允许为空");
                return jspPage;
            }

            ServiceSign svr = TradeServices.SvrImpCusAB.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "CusCorpNo_", cusCorpNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                StringField it = new StringField(grid, "序", "It_", 2);
                it.setShortName("");
                it.setAlign("center");
                it.setReadonly(true);
                StringField col1 = new StringField(grid, "下游商品", "PartCode_", 12);
                col1.setShortName("");
                // Shows description and spec together. For example, Desc_ "Bolt" with Spec_ "M6"
                // renders "Bolt,M6", and an empty spec renders just "Bolt". The text is escaped
                // before it is printed.
                col1.createText((record, html) -> {
                    String descSpec = record.getString("Desc_");
                    String spec = record.getString("Spec_");
                    if (!"".equals(spec)) {
                        descSpec += "," + spec;
                    }
                    html.println(escapeHtml(descSpec));
                });
                StringField col2 = new StringField(grid, "对照否", "SupPart_", 4);
                col2.setAlign("center");
                col2.createText((record, html) -> {
                    String supPart = record.getString("SupPart_");
                    // An empty SupPart_ means the item is not mapped, shown as a red 否 (no). The
                    // help text below states that every item must be mapped before a sales order
                    // can be made.
                    html.println("".equals(supPart) ? "<font color=\"red\">否</font>" : "是");
                });
                new DoubleField(grid, "包装量", "Rate1_", 4);
                new DoubleField(grid, "件数", "Num1_", 4);
                DoubleField col5 = new DoubleField(grid, "数量", "Num_", 4);
                new DoubleField(grid, "标准价", "GoodUP_", 4);
                new DoubleField(grid, "折数", "Discount_", 4);
                DoubleField col8 = new DoubleField(grid, "单价", "OriUP_", 4);
                DoubleField col9 = new DoubleField(grid, "金额", "OriAmount_", 4);

                if (getClient().isPhone()) {
                    grid.addLine().addItem(new AbstractField[] { it, col1 });
                    grid.addLine().addItem(new AbstractField[] { col2 }).setTable(true);
                    grid.addLine().addItem(new AbstractField[] { col5 }).setTable(true);
                    grid.addLine().addItem(new AbstractField[] { col8, col9 }).setTable(true);
                }
            }

            // 合计及帮助信息
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("所有商品进行对照才能生成销售单");
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // Sums Num_ and OriAmount_ over all rows. For example, quantities 3 and 5 give a total
            // quantity of 8.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_")).setId("totalNum");
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("OriAmount_")).setId("totalAmount");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Has no view of its own: every outcome writes msg into the buffer and redirects to download,
     * which displays it.
     */
    public IPage appendToBC() {
        JspPage jspPage = new JspPage(this);

        // Uses the same buffer name as download, not its own, so it reads the tbNo and cusCorpNo
        // kept there for the order being viewed. The msg written here is the one download shows
        // after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmImpCusAB.download")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "下游进货单号不允许为空");
                return new RedirectPage(this, "FrmImpCusAB.download");
            }
            String cusCorpNo = jspPage.getValue(buff, "cusCorpNo");
            if ("".equals(cusCorpNo)) {
                buff.setValue("msg", "下游企业编号不允许为空");
                return new RedirectPage(this, "FrmImpCusAB.download");
            }

            ServiceSign callLocal = TradeServices.SvrImpCusAB.appendToBC.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "CusCorpNo_", cusCorpNo));
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.message());
            } else {
                // tbNo is reused for the new sales order number from the service's result head,
                // which the message links to the sales order edit page.
                tbNo = callLocal.dataOut().head().getString("TBNo_");
                UrlRecord url = new UrlRecord();
                url.setName(tbNo);
                url.setSite("TFrmTranBC.modify");
                url.putParam("tbNo", tbNo);
                String message = String.format("生成销售单成功，销售单号【<a href=\"%s\">%s</a>】", url.getUrl(), url.getName());
                buff.setValue("msg", message);
            }
        }
        // Success and failure both land here, so the user returns to the same order detail with
        // the message.
        return new RedirectPage(this, "FrmImpCusAB.download");
    }

    /**
     * & is replaced first so that the entities added by later replacements are not escaped again.
     * For example, "<" becomes "&lt;", where replacing & last would turn it into "&amp;lt;".
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Dispatches the requested function id through the base class's default handling, which covers
     * execute, download and appendToBC.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
