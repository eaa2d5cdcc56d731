/*
 * Builds the order-reconciliation pages for online orders: a desktop list, a phone list and a
 * detail view for one order. Both list views fill a date-range search form backed by a per-user
 * memory buffer and pass its row to the trade-bill search service. They then show the returned
 * rows with totals of order amount and share amount. Each order number links to download with tbNo
 * and supCorpNo parameters. The download view reads them through its own buffer, calls the
 * download service, and renders the order header and one block per item, taking logos from Mongo.
 * Every view shows, then blanks, a pending "msg" held in its buffer.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.phone.Block102;
import cn.cerc.ui.phone.Block112;
import cn.cerc.ui.phone.Block604;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.trade.services.TranOCUserProfit;

/**
 * Prototype scope gives each lookup from the Spring container a fresh form instance, and the
 * permission annotation gates every view of this class, including download and the phone view.
 */
@Webform(module = "TOrd", name = "电商订单对账", group = MenuGroupEnum.选购菜单)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class FrmTradeBill extends CustomForm {

    /**
     * Desktop list: help text, a 30-day date search, a grid of orders, and totals in the toolbar.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("网单对账");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("上游确认客户收货自动计算分成");
        // Worked example of the formula: retail 100, purchase 60, ratio 0.5 and quantity 2 give
        // ((100 - 60) * 0.5 + 60) * 2 = 160.
        section1.addLine("计算公式：分成金额 = （（零售价 - 进货价）* 分成比例 + 进货价）* 数量");

        // The buffer is keyed by user and "FrmTradeBill", so the desktop and phone views share
        // saved search values and the pending message. try-with-resources closes it on every
        // return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeBill")) {
            // 搜索窗口
            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) and a blank DataRow let the form accept fields beyond the declared
            // date range.
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(//
                    style.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")
                            .required(true)));
            // Defaults are written before loadConfig and readAll, giving a window from 30 days ago
            // to today. A visit on the 31st of a month starts on the 1st.
            search.dataRow().setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -30));
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 服务查询
            ServiceSign svr = TradeServices.SvrTradeBill.search.callLocal(this, search.dataRow());
            // On failure the page returns at once with the service message; no grid or totals are
            // built, and any buffered "msg" stays in place for a later visit.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 数据窗口
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            StringField col1 = new StringField(grid, "订单单号", "TBNo_", 4);
            col1.setShortName("");
            // The lambda runs per row, so each order link carries that row's TBNo_ and SupCorpNo_,
            // which download later reads back.
            col1.createUrl((record, url) -> {
                url.setSite("FrmTradeBill.download");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("supCorpNo", record.getString("SupCorpNo_"));
            });
            new DateField(grid, "订单日期", "TBDate_").setAlign("center");
            new DoubleField(grid, "订单金额", "TOriAmount_", 3);
            new DoubleField(grid, "分成金额", "MarAmount_", 4);
            new BooleanField(grid, "是否付款", "IsPay_", 4);

            // 数据汇总
            SumRecord sum = new SumRecord(dataOut);
            // SumRecord adds up these two columns over every row of dataOut, and the toolbar then
            // shows the results by field name.
            sum.addField("MarAmount_");
            sum.addField("TOriAmount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据汇总");
            new StrongItem(section2).setName("订单金额").setValue(sum.getDouble("TOriAmount_"));
            new StrongItem(section2).setName("分成金额").setValue(sum.getDouble("MarAmount_"));

            // 输出异常讯息
            String msg = jspPage.getValue(buff, "msg");
            // The buffered message is shown once and then blanked, so a reload does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Phone variant of the list: more search filters, cards instead of a grid, and an extra
     * paid/unpaid summary from the result head.
     */
    public IPage execute_phone() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 设置网页标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("网单对账");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeBill")) {
            // 搜索窗口
            VuiForm search = new VuiForm(jspPage.getContent());
            // Unlike the desktop form, this one posts back to "FrmTradeBill" explicitly and uses
            // the buffer shared with the desktop view.
            search.buffer(buff).action("FrmTradeBill").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // Keys "2" and "1" match the Receiving_ values tested on the cards, where only 2
            // counts as received.
            Map<String, String> status = new HashMap<>();
            status.put("", "全部");
            status.put("2", "已确认收货");
            status.put("1", "未确认收货");
            search.addBlock(style.getString("是否收货", "Receiving_").toMap(status)
                    .placeholder("请点击选择收货状态"));
            // Keys "true" and "false" are sent as text in IsPay_, while the cards read IsPay_ back
            // as a boolean.
            Map<String, String> items = new HashMap<>();
            items.put("", "全部");
            items.put("true", "已结账");
            items.put("false", "未结账");
            search.addBlock(style.getString("是否结账", "IsPay_").toMap(items)
                    .placeholder("请点击选择结账状态"));

            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            // The phone default runs from the first day of the current month to today, not the
            // desktop's 30-day window.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new FastDate().getDate());
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 服务查询
            ServiceSign svr = TradeServices.SvrTradeBill.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 数据列表
            DataSet dataOut = svr.dataOut();
            UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
            // Each fetched row becomes one card whose title links to the download view, built the
            // same way as the desktop grid link.
            while (dataOut.fetch()) {
                UrlRecord url = new UrlRecord();
                url.setName(dataOut.getString("TBNo_"));
                url.setSite("FrmTradeBill.download");
                url.putParam("tbNo", dataOut.getString("TBNo_"));
                url.putParam("supCorpNo", dataOut.getString("SupCorpNo_"));
                Block604 card = new Block604(box2);
                // The title is raw HTML: the URL and order number are formatted straight into an
                // anchor tag.
                card.getTitle().setText(String.format("<a href='%s'>%s</a>", url.getUrl(), url.getName()));
                card.addItem("订单日期", dataOut.getFastDate("TBDate_").getDate());
                card.addItem("订单金额", dataOut.getDouble("TOriAmount_"));
                card.addItem("分成金额", dataOut.getDouble("MarAmount_"));
                card.addItem("是否结账",
                        dataOut.getBoolean("IsPay_") ? "已结账" : "未结账");
                card.addItem("是否收货",
                        dataOut.getInt("Receiving_") == 2 ? "已收货" : "未收货");

            }

            UIToolbar toolbar = jspPage.getToolBar(this);

            // 帮助说明
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("上游确认客户收货自动计算分成");
            section1.addLine("计算公式：分成金额 = （（零售价 - 进货价）* 分成比例 + 进货价）* 数量");

            // 数据汇总
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("MarAmount_");
            sum.addField("TOriAmount_");
            sum.run();
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据汇总");
            new StrongItem(section2).setName("订单金额").setValue(sum.getDouble("TOriAmount_"));
            new StrongItem(section2).setName("分成金额").setValue(sum.getDouble("MarAmount_"));

            // 结账汇总
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("结账汇总");
            // These paid figures come from the service's result head, not from SumRecord, so they
            // can differ from the row totals above.
            new StrongItem(section3).setName("总金额").setValue(dataOut.head().getDouble("SumPaid"));
            new StrongItem(section3).setName("已结账金额").setValue(dataOut.head().getDouble("Paid"));
            new StrongItem(section3).setName("未结账金额").setValue(dataOut.head().getDouble("Unpaid"));

            // 输出异常讯息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Detail view for one order. Its parameters arrive from the list links and are read through a
     * buffer keyed "FrmTradeBill.download".
     */
    public IPage download() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTradeBill", "网单对账");
        header.setPageTitle("网单详情");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeBill.download")) {
            // 执行页面脚本方法
            jspPage.addScriptCode(html -> {
                // The page script calls block301_showDescSpec once the page loads.
                html.print("block301_showDescSpec();");
            });

            // 取出缓存内容
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Only a missing order number stops the view; an empty supCorpNo is still sent to the
            // service.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的网单单号");
                return jspPage;
            }
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");

            // 查询资料
            LocalService svr = new LocalService(this, TradeServices.SvrTradeBill.download.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("SupCorpNo_", supCorpNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 订单内容
            DataSet dataOut = svr.dataOut();
            DataRow record = dataOut.head();

            // 网单详情
            setTradeInfo(jspPage, record);

            // 商品信息
            setPartInfo(jspPage, dataOut, supCorpNo);

            // 设置底部菜单
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("计算公式：分成金额 = （（零售价 - 进货价）* 分成比例 + 进货价）* 数量");

            // 输出异常讯息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Renders the order header fields from the result head. The share ratio shown is fetched
     * separately per supplier, not read from the row.
     */
    private void setTradeInfo(UICustomPage jspPage, DataRow record) {
        Block102 title = new Block102(jspPage.getContent());
        title.getTitle().setText("订单信息");

        // 网单信息
        UIGroupBox box = new UIGroupBox(jspPage.getContent());
        new Block112(box).setLeftText("网上单号：").setRightText(record.getString("ManageNo_"));
        new Block112(box).setLeftText("单据日期：").setRightText(record.getFastDate("TBDate_").getDate());
        new Block112(box).setLeftText("订单金额：").setRightText(record.getString("TOriAmount_"));
        new Block112(box).setLeftText("分成金额：").setRightText(record.getString("MarAmount_"));
        String supCorpNo = record.getString("SupCorpNo_");
        // The ratio comes from TranOCUserProfit for this supplier and is formatted with
        // Utils.floatToStr for display.
        double margin = TranOCUserProfit.getProfitMargin(this, supCorpNo);
        new Block112(box).setLeftText("分成比例：").setRightText(Utils.floatToStr(margin));
    }

    /**
     * Renders one block per item row. Each block's icon prefers the part's own logo, then the
     * supplier logo from book info, then a fixed default image.
     */
    private void setPartInfo(UICustomPage jspPage, DataSet dataOut, String supCorpNo) {
        Block102 caption = new Block102(jspPage.getContent());
        caption.getTitle().setText("商品信息");
        UIGroupBox box = new UIGroupBox(jspPage.getContent());
        String supInfoLogo = ImageConfig.BLOCK301_LEFT();
        MongoQuery mongo = new MongoQuery(this);
        // The supplier code is formatted straight into the query text.
        mongo.add("select * from %s", MongoTable.getBookInfo());
        mongo.add("where corpNo_='%s'", supCorpNo);
        mongo.open();
        // The default image is replaced only when a book-info record exists and its iconImage_ is
        // non-empty.
        if (!mongo.eof() && !"".equals(mongo.getString("iconImage_"))) {
            supInfoLogo = mongo.getString("iconImage_");
        }
        // Rewinds the result set before the fetch loop walks its item rows.
        dataOut.first();
        while (dataOut.fetch()) {
            MallBlock block = new MallBlock(box);
            String partCode = dataOut.getString("PartCode_");
            // One Mongo lookup per item row; an empty result falls back to the supplier logo
            // chosen above.
            String partInfoLogo = getSupPartLogo(supCorpNo, partCode);
            if ("".equals(partInfoLogo)) {
                block.getLeftIcon().setSrc(supInfoLogo);
            } else {
                block.getLeftIcon().setSrc(partInfoLogo);
            }
            UIImage img0 = new UIImage();
            UrlRecord url = block.getOperator();

            // 说明链接
            String readmeUrl = dataOut.getString("ReadmeUrl_");
            // Only rows with a ReadmeUrl_ get the link icon and have the block's operator URL
            // point to that address.
            if (!"".equals(readmeUrl)) {
                img0.setSrc(ImageConfig.TAOBAO());
                block.addIcon(img0);
                url.setSite(readmeUrl);
            }
            // 赠品提醒
            boolean isFree = dataOut.getBoolean("IsFree_");
            if (isFree) {
                UIImage img1 = new UIImage();
                img1.setSrc(ImageConfig.ZENG());
                block.addIcon(img1);
            }

            String title = dataOut.getString("Desc_");
            // A non-empty spec is appended after a full-width comma; for example, desc "Tea" and
            // spec "500g" give "Tea，500g".
            if (!"".equals(dataOut.getString("Spec_"))) {
                title += "，" + dataOut.getString("Spec_");
            }
            block.setTitle(title);
            block.setRightText("进货");
            block.add("订单价", dataOut.getString("OriUP_"));
            block.add("数量", dataOut.getString("Num_"));
            block.add("进货价", dataOut.getString("GoodUP_"));
            // Free items always show a share amount of "0", whatever MarginAmount_ holds.
            block.add("分成金额", isFree ? "0" : dataOut.getString("MarginAmount_"));
        }
    }

    /**
     * Looks up the part's logo by supplier and part code, returning an empty string when no record
     * is found so the caller can fall back.
     */
    private String getSupPartLogo(String supCorpNo, String partCode) {
        MongoQuery mongo = new MongoQuery(this);
        mongo.add("select * from %s", MongoTable.getPartInfo());
        mongo.add("where corpNo_='%s' and partCode_='%s'", supCorpNo, partCode);
        mongo.open();
        return mongo.eof() ? "" : mongo.getString("iconImage_");
    }

}
