/*
 * Builds the member accounts-receivable statement pages: a per-card summary over a year-month
 * range (execute), a month-by-month view of one card (getDetailByYM), a document-level detail of
 * one card (getDetailByCard), and a side-by-side comparison of customer and member balances
 * (compareDiff). The four page methods share one sequence: they create the page, open a per-user
 * MemoryBuffer under a page-specific key, build a VuiForm search with default values, call
 * loadConfig and then readAll, and pass the resulting row to the matching
 * TradeServices.TAppCheckVipAR service with callLocal. The returned DataSet is then bound to a
 * grid, and toolbar totals and links are added. Pages hand the range and card to one another
 * through the URL parameters monthFrom, monthTo and cardNo.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registers the form with the menu and requires the acc.ar.manage permission. Prototype scope
 * makes Spring create a new instance each time the bean is requested, so per-request state such as
 * the client and request is not shared.
 */
@Webform(module = "TRetail", name = "会员对账单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
public class TFrmCheckVipAR extends CustomForm {

    /**
     * Summary statement: one row per member card with opening balance, movements for the period
     * and closing balance, plus toolbar totals and drill-down links.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("会员对账单");

        // The buffer key combines the user code and the class name, so each user's last search
        // values are kept between visits. Try-with-resources closes the buffer on every exit,
        // including the early return after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmCheckVipAR.class.getSimpleName())) {

            // Client-side functions run when the page loads. They are registered before any
            // content is built, so they apply even when the page returns early with only an error
            // message.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.println("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            // These are the search defaults: current year-month at both ends of the range, and
            // both check boxes ticked. With them, a first visit hides members with no activity and
            // excludes disabled members.
            DataRow dataIn = new DataRow();
            dataIn.setValue("YMFrom_", new FastDate().getYearMonth())
                    .setValue("YMTo_", new FastDate().getYearMonth())
                    .setValue("Display_", true)
                    .setValue("Status_", true);

            search.action("TFrmCheckVipAR").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the customer filter and the two check boxes start hidden and the mobile
            // template is used. Every other client gets the selectable display and the _pc
            // template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            // The pattern accepts exactly six digits, four for the year and two for the month.
            // This matches the yyyyMM placeholder and the year-month strings compared further
            // down.
            search.addBlock(formStyle.getDatetime("起始年月", "YMFrom_").setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM")
                    .pattern("\\d{4}\\d{2}").required(true));
            search.addBlock(formStyle.getDatetime("截止年月", "YMTo_").setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM")
                    .pattern("\\d{4}\\d{2}").required(true));
            search.addBlock(formStyle.getCodeName("搜索客户", "CusCode_", DialogConfig.showCusDialog())).display(display);
            search.addBlock(formStyle.getBoolean("本期无交易额不显示", "Display_")).display(display);
            search.addBlock(formStyle.getBoolean("不包括已停用会员", "Status_")).display(display);

            //设置默认值
            DataRow rebuff = buff.getRecord();
            // Fills a missing range in the user's buffer with the current year-month. A fresh
            // buffer therefore still yields a valid range before the request is read.
            if (!rebuff.hasValue("YMFrom_")) {
                rebuff.setValue("YMFrom_", new Datetime().getYearMonth());
            }
            if (!rebuff.hasValue("YMTo_")) {
                rebuff.setValue("YMTo_", new Datetime().getYearMonth());
            }
            // loadConfig must run before readAll. After readAll, search.dataRow() holds the merged
            // defaults, buffer and request values that are sent to the service below.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 读取数据
            var svr = TradeServices.TAppCheckVipAR.getVipAR.callLocal(this, search.dataRow());
            // On failure only the service message is shown and the page is returned without a grid
            // or toolbar.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 本期无交易额不显示
            if (search.dataRow().getBoolean("Display_")) {
                // Removes rows whose six amounts are all exactly zero. The loop relies on delete()
                // leaving the cursor on the following row, so continue skips next() and that row
                // is tested too. For example, with rows A (all zero) and B (EndAmount_ 5), A is
                // deleted and B is kept.
                dataOut.first();
                while (!dataOut.eof()) {
                    if (dataOut.getDouble("InitAmount_") == 0
                            && dataOut.getDouble("AddAmount_") == 0
                            && dataOut.getDouble("BackAmount_") == 0
                            && dataOut.getDouble("ActualAmount_") == 0
                            && dataOut.getDouble("AdjAmount_") == 0
                            && dataOut.getDouble("EndAmount_") == 0) {
                        dataOut.delete();
                        continue;
                    }
                    dataOut.next();
                }
            }

            // 定义字段
            dataOut.first();
            // The grid is built over the already filtered DataSet, so removed rows never appear.
            // The columns below are created in desktop order.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col0 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            VipField col1 = new VipField(grid, "会员名称", "CardNo_", "VipName_");
            col1.setShortName("");
            new DoubleField(grid, "可用积分", "EffectValues_", 4);
            DoubleField col2 = new DoubleField(grid, "期初余额", "InitAmount_", 4);
            DoubleField col3 = new DoubleField(grid, "本期发货", "AddAmount_", 4);
            DoubleField col7 = new DoubleField(grid, "本期退货", "BackAmount_", 4);
            DoubleField col4 = new DoubleField(grid, "本期入账", "ActualAmount_", 4);
            DoubleField col5 = new DoubleField(grid, "本期调整", "AdjAmount_", 4);
            DoubleField col6 = new DoubleField(grid, "期末余额", "EndAmount_", 4);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            var monthFrom = search.dataRow().getString("YMFrom_");
            var monthTo = search.dataRow().getString("YMTo_");
            // Chooses where the operation link goes. When both ends of the range are the same
            // month, each row links straight to the document detail for that card. Otherwise it
            // links to the per-month view so the user can pick a month first. In both cases the
            // current range and the row's CardNo_ travel as parameters.
            if (monthFrom.equals(monthTo)) {
                buff.setValue("ym", monthFrom);
                opera.setValue("内容");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmCheckVipAR.getDetailByCard");
                    url.putParam("monthFrom", monthFrom);
                    url.putParam("monthTo", monthTo);
                    url.putParam("cardNo", record.getString("CardNo_"));
                });
            } else {
                opera.setValue("月账单");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmCheckVipAR.getDetailByYM");
                    url.putParam("monthFrom", monthFrom);
                    url.putParam("monthTo", monthTo);
                    url.putParam("cardNo", record.getString("CardNo_"));
                });
            }

            // Phone layout. dataOut was rewound with first() above, so eof() is true here only
            // when no rows remain after filtering, and then a no-data placeholder is shown. The
            // rows then pair related figures two per line.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col0).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col7, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            // Rewinds before summing, because the filter loop left the cursor at the end. The
            // totals cover only rows that survived the filter; removed rows were all zero, so the
            // sums are the same either way. For example, closing balances of 100 and -30 give an
            // endTotal of 70.
            dataOut.first();
            // 定义小计
            double initTotal = 0;
            double addTotal = 0;
            double backTotal = 0;
            double adjTotal = 0;
            double actualTotal = 0;
            double endTotal = 0;
            while (dataOut.fetch()) {
                initTotal += dataOut.getDouble("InitAmount_");
                addTotal += dataOut.getDouble("AddAmount_");
                backTotal += dataOut.getDouble("BackAmount_");
                actualTotal += dataOut.getDouble("ActualAmount_");
                adjTotal += dataOut.getDouble("AdjAmount_");
                endTotal += dataOut.getDouble("EndAmount_");
            }
            // Toolbar: one block of the six totals, one block of links to the receipt and
            // receivable-adjustment forms, and one link to the comparison page.
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            new StrongItem(section1).setName("期初合计").setValue(initTotal);
            new StrongItem(section1).setName("发货合计").setValue(addTotal);
            new StrongItem(section1).setName("退货合计").setValue(backTotal);
            new StrongItem(section1).setName("入账合计").setValue(actualTotal);
            new StrongItem(section1).setName("调整合计").setValue(adjTotal);
            new StrongItem(section1).setName("期末合计").setValue(endTotal);

            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("TFrmPaidAR").setName("收款单");
            section.addUrl().setSite("TFrmPaidRA").setName("应收调整单");

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption("欠款比较");
            // The comparison link carries the current range, so compareDiff opens with the same
            // months.
            var url = section2.addUrl();
            url.setSite("TFrmCheckVipAR.compareDiff");
            url.setName("客户与会员欠款比较");
            url.putParam("monthFrom", monthFrom);
            url.putParam("monthTo", monthTo);
        }
        return jspPage;
    }

    /**
     * Month-by-month statement for one card. The range and card come from the summary page's link
     * or from the detail page's back menu.
     */
    public Object getDetailByYM() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckVipAR", "会员对账单");
        header.setPageTitle("会员按月对账");

        // Uses its own buffer key, so its values do not mix with those of the summary page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCheckVipAR,getDetailByYM")) {

            jspPage.addScriptCode(html -> html.println("trPosition();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();

            search.action("TFrmCheckVipAR.getDetailByYM").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_getDetailByYM_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("会员卡号", "cardNo").readonly(true)));
            search.addBlock(formStyle.getDatetime("起始年月", "YMFrom_").setKind(DatetimeKindEnum.YearMonth).required(true)).display(0);
            search.addBlock(formStyle.getDatetime("截止年月", "YMTo_").setKind(DatetimeKindEnum.YearMonth).required(true)).display(0);
            // monthFrom and monthTo are read through jspPage.getValue with this page's buffer.
            // When either is empty, the current year-month is used for that end of the range.
            var monthFrom = jspPage.getValue(buff, "monthFrom");
            var monthTo = jspPage.getValue(buff, "monthTo");
            dataIn.setValue("YMFrom_", !Utils.isEmpty(monthFrom) ? monthFrom : new Datetime().getYearMonth());
            dataIn.setValue("YMTo_", !Utils.isEmpty(monthTo) ? monthTo : new Datetime().getYearMonth());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 读取数据
            var svr = TradeServices.TAppCheckVipAR.getDetailByYM.callLocal(this, DataRow.of("CardNo_", search.dataRow().getString("cardNo"),
                    "YMFrom_", search.dataRow().getString("YMFrom_"),
                    "YMTo_", search.dataRow().getString("YMTo_")));

            // On failure the message replaces the grid and the toolbar is not built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "年月", "YM_", 4);
            DoubleField col2 = new DoubleField(grid, "期初余额", "InitAmount_", 4);
            DoubleField col3 = new DoubleField(grid, "本期发货", "AddAmount_", 4);
            DoubleField col7 = new DoubleField(grid, "本期退货", "BackAmount_", 4);
            DoubleField col4 = new DoubleField(grid, "本期实收", "ActualAmount_", 4);
            DoubleField col5 = new DoubleField(grid, "本期调整", "AdjAmount_", 4);
            DoubleField col6 = new DoubleField(grid, "期末余额", "EndAmount_", 4);
            // Each month row links to the card detail with monthFrom and monthTo both set to that
            // row's YM_. The detail page therefore opens on a single month with editable range
            // fields.
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmCheckVipAR.getDetailByCard");
                url.putParam("monthFrom", record.getString("YM_"));
                url.putParam("monthTo", record.getString("YM_"));
                url.putParam("cardNo", record.getString("CardNo_"));
            });

            // Phone layout with a no-data placeholder when the service returned no rows. The month
            // and operation link share the first line.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col7, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            // 定义小计
            dataOut.first();
            // Only the four movement amounts are totalled here. Opening and closing balances are
            // not summed on this page.
            double addTotal = 0;
            double backTotal = 0;
            double actualTotal = 0;
            double adjTotal = 0;
            while (dataOut.fetch()) {
                addTotal += dataOut.getDouble("AddAmount_");
                backTotal += dataOut.getDouble("BackAmount_");
                actualTotal += dataOut.getDouble("ActualAmount_");
                adjTotal += dataOut.getDouble("AdjAmount_");
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            new StrongItem(section1).setName("发货合计").setValue(addTotal);
            new StrongItem(section1).setName("退货合计").setValue(backTotal);
            new StrongItem(section1).setName("实收合计").setValue(actualTotal);
            new StrongItem(section1).setName("调整合计").setValue(adjTotal);

            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("TFrmPaidAR").setName("收款单");
            section.addUrl().setSite("TFrmPaidRA").setName("应收调整单");
        }

        return jspPage;
    }

    /**
     * Document-level statement for one card, listing each voucher with its amounts and running
     * balances.
     */
    public IPage getDetailByCard() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckVipAR", "会员对账单");
        header.setPageTitle("会员对账明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckVipAR.getDetailByCard")) {
            var monthFrom = jspPage.getValue(buff, "monthFrom");
            var monthTo = jspPage.getValue(buff, "monthTo");
            var cardNo = jspPage.getValue(buff, "cardNo");

            // Builds a back link to the per-month view for the same card. Missing months fall back
            // to the current year-month, so the link always carries a complete range.
            UrlRecord menu = new UrlRecord();
            menu.setSite("TFrmCheckVipAR.getDetailByYM");
            menu.putParam("monthFrom", monthFrom != null ? monthFrom : new Datetime().getYearMonth());
            menu.putParam("monthTo", monthTo != null ? monthTo : new Datetime().getYearMonth());
            menu.putParam("cardNo", cardNo);
            header.addLeftMenu(menu.getUrl(), "会员按月对账");

            // flag is true when either month parameter is absent (null). In that case the range
            // fields are read-only and the search is detached from the buffer. An empty but
            // non-null value leaves flag false, while the defaults below still substitute the
            // current year-month.
            boolean flag = monthFrom == null || monthTo == null;

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();

            search.action("TFrmCheckVipAR.getDetailByCard").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_getDetailByCard_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("会员卡号", "cardNo").readonly(true)));
            // The range is edited as plain strings here, not as year-month pickers. They are
            // read-only when flag is set.
            FormStringField YMFrom = formStyle.getString("起始年月", "YMFrom_").required(true).readonly(flag);
            FormStringField YMTo = formStyle.getString("截止年月", "YMTo_").required(true).readonly(flag);
            // Defaults must be placed in dataIn before the buffer is detached. Otherwise a missing
            // range would reach the service empty.
            dataIn.setValue("YMFrom_", !Utils.isEmpty(monthFrom) ? monthFrom : new Datetime().getYearMonth());
            dataIn.setValue("YMTo_", !Utils.isEmpty(monthTo) ? monthTo : new Datetime().getYearMonth());
            if (flag) {
                // With no buffer, the form keeps only the defaults set just above
                // together with whatever the request carries.
                search.buffer(null);
            } else {
                // With a known range, both fields get the year-month selection dialog so the user
                // can change the period.
                YMFrom.dialog(DialogConfig.showYMDialog());
                YMTo.dialog(DialogConfig.showYMDialog());
            }
            search.addBlock(YMTo).display(0);
            search.addBlock(YMFrom).display(0);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 读取数据
            var svr = TradeServices.TAppCheckVipAR.getDetailByCard.callLocal(this, DataRow.of("CardNo_", search.dataRow().getString("cardNo"),
                    "YMFrom_", search.dataRow().getString("YMFrom_"),
                    "YMTo_", search.dataRow().getString("YMTo_"),
                    "AdjAmountTag", true));
            // On failure only the message is shown.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 定义字段
            ItField it = new ItField(grid);
            // One grid row per document. TBLinkField renders the document number as a link to that
            // document.
            DateField col1 = new DateField(grid, "日期", "TBDate_");
            StringField col2 = new StringField(grid, "单据类型", "TBName_", 5);
            TBLinkField col3 = new TBLinkField(grid, "单据编号", "TBNo_");
            DoubleField col4 = new DoubleField(grid, "期初余额", "InitAmount_", 4);
            DoubleField col5 = new DoubleField(grid, "发货金额", "AddAmount_", 4);
            DoubleField col10 = new DoubleField(grid, "退货金额", "BackAmount_", 4);
            DoubleField col6 = new DoubleField(grid, "实收金额", "ActualAmount_", 4);
            DoubleField col7 = new DoubleField(grid, "调整金额", "AdjAmount_", 4);
            DoubleField col8 = new DoubleField(grid, "期末余额", "EndAmount_", 4);
            StringField col9 = new StringField(grid, "收款备注", "PayRemark_", 6);

            // Phone layout. Unlike the other pages, no no-data placeholder is added here.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col10, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            // Attaches the help text registered under this page's key to the toolbar.
            PageHelp.get(toolbar, "TFrmCheckVipAR.getDetailByCard");
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("TFrmPaidAR").setName("收款单");
            section.addUrl().setSite("TFrmPaidRA").setName("应收调整单");
        }
        return jspPage;
    }

    /**
     * Compares, per customer and member card, the customer's receivable figures with the member's
     * for the same range. Each balance links to its own detail page.
     */
    public IPage compareDiff() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader menus = jspPage.getHeader();
        menus.addLeftMenu("TFrmCheckVipAR", "会员对账单");
        menus.setPageTitle("客户会员欠款比较");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckVipAR.compareDiff")) {

            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Both ends of the range default to the current year-month until the buffer or request
            // supplies other values.
            dataIn.setValue("YMFrom_", new FastDate().getYearMonth()).setValue("YMTo_", new FastDate().getYearMonth());

            search.action("TFrmCheckVipAR.compareDiff").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_compareDiff_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The customer code-name field is wrapped with the search button, so it acts as the
            // main search input of this form.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getCodeName("搜索客户", "CusCode_", DialogConfig.showCusDialog())));
            search.addBlock(formStyle.getDatetime("起始年月", "YMFrom_").setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM")
                    .pattern("\\d{4}\\d{2}").required(true));
            search.addBlock(formStyle.getDatetime("截止年月", "YMTo_").setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM")
                    .pattern("\\d{4}\\d{2}").required(true));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 读取数据
            var svr = TradeServices.TAppCheckVipAR.compareDiff.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, "客户<br>简称", "CusCode_", "CusName_");
            col1.setShortName("客户简称");
            VipField col2 = new VipField(grid, "会员<br>简称", "CardNo_", "VipName_");
            col2.setShortName("");
            DoubleField col3 = new DoubleField(grid, "客户<br>期初", "CusInitAmount_", 4);
            col3.setShortName("客户期初");
            DoubleField col4 = new DoubleField(grid, "客户<br>发货", "CusAddAmount_", 4);
            col4.setShortName("客户发货");
            DoubleField col13 = new DoubleField(grid, "客户<br>退货", "CusBackAmount_", 4);
            col13.setShortName("客户退货");
            DoubleField col5 = new DoubleField(grid, "客户<br>入账", "CusActualAmount_", 4);
            col5.setShortName("客户入账");
            DoubleField col6 = new DoubleField(grid, "客户<br>调整", "CusAdjAmount_", 4);
            col6.setShortName("客户调整");
            DoubleField col7 = new DoubleField(grid, "客户<br>期末", "CusEndAmount_", 4);
            col7.setShortName("客户期末");
            // The customer closing balance links to the customer statement detail. That page takes
            // day dates, so the start month is turned into its first day and the end month into
            // its last day. For example, a range ending in a February month ends on that month's
            // last day.
            col7.createUrl((record, url) -> {
                url.setSite("TFrmCheckAR.showDetail");
                url.putParam("cusCode", record.getString("CusCode_"));
                url.putParam("dateFrom", new Datetime(search.dataRow().getString("YMFrom_")).toMonthBof().getDate());
                url.putParam("dateTo", new Datetime(search.dataRow().getString("YMTo_")).toMonthEof().getDate());
            });

            DoubleField col8 = new DoubleField(grid, "会员<br>期初", "VipInitAmount_", 4);
            col8.setShortName("会员期初");
            DoubleField col9 = new DoubleField(grid, "会员<br>发货", "VipAddAmount_", 4);
            col9.setShortName("会员发货");
            DoubleField col14 = new DoubleField(grid, "会员<br>退货", "VipBackAmount_", 4);
            col14.setShortName("会员退货");
            DoubleField col10 = new DoubleField(grid, "会员<br>入账", "VipActualAmount_", 4);
            col10.setShortName("会员入账");
            DoubleField col11 = new DoubleField(grid, "会员<br>调整", "VipAdjAmount_", 4);
            col11.setShortName("会员调整");
            DoubleField col12 = new DoubleField(grid, "会员<br>期末", "VipEndAmount_", 4);
            col12.setShortName("会员期末");
            // The member closing balance links to the card detail with both months set. The detail
            // page therefore opens with flag false and editable range fields.
            col12.createUrl((record, url) -> {
                url.setSite("TFrmCheckVipAR.getDetailByCard");
                url.putParam("cardNo", record.getString("CardNo_"));
                url.putParam("monthFrom", search.dataRow().getString("YMFrom_"));
                url.putParam("monthTo", search.dataRow().getString("YMTo_"));
            });

            // Phone layout. Each line pairs a customer figure with the matching member figure so
            // that differences can be read row by row.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3, col8).setTable(true);
                grid.addLine().addItem(col4, col9).setTable(true);
                grid.addLine().addItem(col13, col14).setTable(true);
                grid.addLine().addItem(col5, col10).setTable(true);
                grid.addLine().addItem(col6, col11).setTable(true);
                grid.addLine().addItem(col7, col12).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            // The help block states the page's purpose: comparing retail customers' debts with
            // member debts.
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine("用户零售客户欠款与会员欠款的比较");
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("TFrmPaidAR").setName("收款单");
            section.addUrl().setSite("TFrmPaidRA").setName("应收调整单");
        }
        return jspPage;
    }

    /**
     * Dispatches a function id to the parent form's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
