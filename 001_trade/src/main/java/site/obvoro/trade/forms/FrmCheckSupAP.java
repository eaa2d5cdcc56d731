/*
 * Builds a supplier accounts-payable reconciliation statement for one supplier and two detail
 * pages that drill into it. The execute method works out the supplier, checks a year-month range
 * of at most six months, and calls the supplier corp's finance service once per month. It collects
 * one summary row per month that has data and adds a totals row. Links in that grid pass cusCode,
 * supCorpNo, supName and the month's first and last day to showBillDetail and showTBDetail, which
 * read them back through their own MemoryBuffers and query the same supplier corp remotely. Phone
 * clients get the same data in rearranged grid lines or card blocks.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.mis.tools.DurationSection;
import cn.cerc.mis.tools.DurationSplit;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.VuiForm;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.constant.FinanceConstant;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.mall.config.MallConfig;
import site.obvoro.mall.forms.TFrmSupFirst;

/**
 * Registered as a web form in module TPur under daily operations and guarded by the purchase.order
 * permission; prototype scope gives each bean lookup a fresh instance, so per-request state is not
 * shared.
 */
@Webform(module = "TPur", name = "应付对账单", group = MenuGroupEnum.日常操作)
@Description("应付供应商对账单（普及版专用）")
@Permission("purchase.order")
@Component
@Scope("prototype")
public class FrmCheckSupAP extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(FrmCheckSupAP.class);

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看应付对账单");
        // The buffer is keyed by user code and "FrmCheckSupAP", so search values persist across
        // requests for this user; showTBDetail opens the same key to read Currency_.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckSupAP")) {
            String supCode = jspPage.getValue(buff, "SupCode_");
            // The supplier is resolved in order: the buffered or submitted SupCode_, then the mall
            // configuration's supplier, then a default supplier from the TFrmSupFirst bean.
            if (supCode == null || supCode.isEmpty()) {
                supCode = MallConfig.getSupCode(this);
            }
            if (supCode == null || supCode.isEmpty()) {
                //添加默认供应商
                TFrmSupFirst tFrmSupFirst = Application.getBean(TFrmSupFirst.class);
                supCode = tFrmSupFirst.getAndSetDefaultBook();
            }
            // All three sources came back empty, so the page stops here with a message and builds
            // no grid.
            if (Utils.isEmpty(supCode)) {
                return jspPage.setMessage("供应商为空，请选择供应商");
            }
            VuiForm search = new VuiForm(jspPage.getContent());
            // A fresh DataRow backs the search form, so the defaults set below are seeded before
            // readAll fills in submitted values.
            search.action("FrmCheckSupAP").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getCodeName("供应商名称", "SupCode_", DialogConfig.showSupDialog())
                    .readonly(true)));
            // Looks up the supplier's short name for supCode; it is stored as SupCode__name so the
            // read-only code field can display the name beside the code, and it is also passed on
            // in the detail links.
            String supName = EntityQuery.findBatch(this, SupInfoEntity.class)
                    .getOrDefault(e -> e.getShortName_(), supCode);
            search.dataRow().setValue("SupCode__name", supName);

            // The pattern requires exactly six digits, four for the year followed by two for the
            // month.
            search.addBlock(formStyle.getDate("起始年月", "YMFrom")
                    .setKind(DatetimeKindEnum.YearMonth)
                    .pattern("\\d{4}\\d{2}")
                    .placeholder("yyyyMM")
                    .required(true)
            );
            // Both range ends default to the current year-month, so a first visit queries a single
            // month.
            search.dataRow().setValue("YMFrom", new FastDate().getYearMonth());

            search.addBlock(formStyle.getDate("截止年月", "YMTo")
                    .setKind(DatetimeKindEnum.YearMonth)
                    .pattern("\\d{4}\\d{2}")
                    .placeholder("yyyyMM")
                    .required(true)
            );
            search.dataRow().setValue("YMTo", new FastDate().getYearMonth());

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataSet dataOut = new DataSet();
            String supCorpNo = this.getSupCorpNo(supCode);
            // For these two supplier corp numbers the page only shows a "not yet available"
            // message and makes no remote call.
            if ("181029".equals(supCorpNo) || "222012".equals(supCorpNo)) {
                jspPage.setMessage("该功能暂未开放");
                return jspPage;
            }

            // The customer code recorded for this supplier link is sent to the supplier's corp as
            // CusCode_.
            MySupCorpInfo my = new MySupCorpInfo(this);
            my.open(supCode);
            String cusCode = my.getCusCode();

            DataRow headIn = new DataRow();
            headIn.setValue("CorpNo_", supCorpNo);
            headIn.setValue("YMFrom_", search.dataRow().getString("YMFrom"));
            headIn.setValue("YMTo_", search.dataRow().getString("YMTo"));
            headIn.setValue("CusCode_", cusCode);

            // The month difference counts the gap, not the months covered, so a value above 5
            // means more than six months; for example, from January to June gives 5 and passes,
            // while January to July gives 6 and is rejected.
            if (headIn.getDatetime("YMTo_").subtract(Datetime.DateType.Month, headIn.getDatetime("YMFrom_")) > 5) {
                return jspPage.setMessage("查询时间不能超过6个月");
            }

            // The end is moved to the last moment of YMTo's month so that the whole final month
            // falls inside the split; each section's starting month is then sent as YM_.
            DurationSplit duration = new DurationSplit(headIn.getDatetime("YMFrom_"), headIn.getDatetime("YMTo_").toMonthEof());
            for (DurationSection item : duration) {
                Datetime dateFrom = item.getDateFrom();
                headIn.setValue("YM_", dateFrom.getYearMonth());
                // The RemoteToken targets the supplier's corp number, so the query runs against
                // that corp's books. Any failing month aborts the whole statement with the service
                // message, and rows already gathered are discarded.
                ServiceSign svr = FinanceServices.TAppTranAR.getARInfo2.callRemote(new RemoteToken(this, supCorpNo), headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet ds = svr.dataOut();
                // Months with no returned rows are skipped, so the statement can have gaps; for
                // the others only the service's current, first row is copied after YM_ is set.
                if (ds.eof())
                    continue;
                dataOut.append();
                dataOut.setValue("YM_", dateFrom.getYearMonth());
                dataOut.copyRecord(ds.current());
            }
            // Only the four movement columns are summed, because opening and ending balances do
            // not add across months. The next line labels the current record, which is the totals
            // row.
            new SumRecord(dataOut).addField("AddAmount_", "BackAmount_", "ActualAmount_", "AdjAmount_").run(true);

            // The rows whose YM_ does not read as a month, such as this totals label, are skipped
            // by the isEmpty checks in the link and text callbacks, so the totals row gets no
            // links.
            dataOut.setValue("YM_", "合计：");
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            StringField col0 = new StringField(grid, "年月", "YM_", 4);
            col0.setAlign("center");
            // Opening and ending balances are plain right-aligned strings, so they are displayed
            // as the service returns them rather than through numeric formatting.
            StringField col1 = new StringField(grid, "期初余额", "InitAmount_", 4);
            col1.setAlign("right");
            DoubleField col2 = new DoubleField(grid, "本期进货", "AddAmount_", 4);
            DoubleField col3 = new DoubleField(grid, "本期退回", "BackAmount_", 4);
            DoubleField col4 = new DoubleField(grid, "本期支付", "ActualAmount_", 4);
            DoubleField col5 = new DoubleField(grid, "本期调整", "AdjAmount_", 4);
            StringField col6 = new StringField(grid, "期末余额", "EndAmount_", 4);
            col6.setAlign("right");
            // The ending balance links to showBillDetail for that row's month, from its first day
            // to its last. It opens in a new window except on phones.
            col6.createUrl((record, url) -> {
                Datetime ym = record.getDatetime("YM_");
                if (ym.isEmpty())
                    return;
                url.setSite("FrmCheckSupAP.showBillDetail");
                url.putParam("cusCode", cusCode);
                url.putParam("supCorpNo", supCorpNo);
                url.putParam("supName", supName);
                url.putParam("ymFrom", ym.toMonthBof().toString());
                url.putParam("ymTo", ym.toMonthEof().toString());
                if (!getClient().isPhone()) {
                    url.setTarget("_blank");
                }
            });
            // The operation column has no short name and shows the "detail" text, which links to
            // showTBDetail for the row's month and always opens in a new window.
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.createText((record, html) -> {
                if (record.getDatetime("YM_").isEmpty())
                    return;
                html.println("明细");
            });
            opera.createUrl((record, url) -> {
                Datetime ym = record.getDatetime("YM_");
                if (ym.isEmpty())
                    return;
                url.setSite("FrmCheckSupAP.showTBDetail");
                url.putParam("cusCode", cusCode);
                url.putParam("supCorpNo", supCorpNo);
                url.putParam("supName", supName);
                url.putParam("ymFrom", ym.toMonthBof().toString());
                url.putParam("ymTo", ym.toMonthEof().toString());
                url.setTarget("_blank");
            });
            // Phone layouts pair columns into four lines; other clients keep the grid's default
            // one-column-per-field layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(col0, opera);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
            return jspPage;
        } catch (DataValidateException | SupNotFindException e) {
            log.debug(e.getMessage(), e);
            return jspPage.setMessage(e.getMessage());
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return jspPage.setMessage(e.getMessage());
        }
    }

    /**
     * Builds the document-level reconciliation detail for one month range. It reads the link
     * parameters through a buffer keyed to this method, shows them read-only, and calls
     * get_custrade_history on the supplier's corp.
     */
    public IPage showBillDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("对账明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看与供应商的对账明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckSupAP.showBillDetail");) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            String supName = jspPage.getValue(buff, "supName");
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");

            DataRow dataRow = new DataRow();
            dataRow.setValue("supName", supName);
            dataRow.setValue("TBDate_From", ymFrom);
            dataRow.setValue("TBDate_To", ymTo);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckSupAP.showBillDetail");
            search.templateId(this.getClass().getSimpleName() + ".showBillDetail");
            search.dataRow(dataRow);
            search.buffer(buff);
            var formStyleDefault = search.defaultStyle();
            search.addBlock(formStyleDefault.getString("供应商", "supName")
                    .readonly(true)).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyleDefault.getString("起始时间", "TBDate_From")
                    .readonly(true)).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyleDefault.getString("截止时间", "TBDate_To")
                    .readonly(true)).display(ViewDisplay.强制显示.ordinal());
            search.strict(false);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // CusCode_ and AdjAmountTag are added after the form has read the request, so they
            // travel to the service without appearing as form fields.
            dataRow.setValue("CusCode_", cusCode);
            dataRow.setValue("AdjAmountTag", true);
            ServiceSign svr = FinanceServices.TAppCusBook.get_custrade_history.callRemote(new RemoteToken(this, supCorpNo), dataRow);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // The service result's last record is removed before the totals are added, and the
            // cursor is reset to the first row so the sum and the grid start from the top.
            DataSet dataOut = svr.dataOut();
            dataOut.last();
            dataOut.delete();
            dataOut.first();
            // Amount3, the payable balance, is left out of the sum because it is a running figure;
            // the four summed columns also feed the toolbar totals below.
            var sumRecord = new SumRecord(dataOut)
                    .addField("Amount1", "Amount2", "Amount4", "Amount5");
            sumRecord.run(true);

            dataOut.setValue("TBDate_", "合计：");

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("本期进货").setValue(sumRecord.getDouble("Amount1"));
            new StrongItem(section2).setName("本期退货").setValue(sumRecord.getDouble("Amount5"));
            new StrongItem(section2).setName("本期调整").setValue(sumRecord.getDouble("Amount4"));
            new StrongItem(section2).setName("本期汇款").setValue(sumRecord.getDouble("Amount2"));

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // With a page size of 1000, a range of up to that many documents shows on one page.
            grid.getPages().setPageSize(1000);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "日期", "TBDate_", 6);
            col1.setAlign("center");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "单号", "TBNo_", 6);
            col2.setAlign("center");
            StringField col3 = new StringField(grid, "单据类型", "TBName", 6);
            col3.setShortName("");
            col3.setAlign("center");
            DoubleField col4 = new DoubleField(grid, "本期进货", "Amount1", 4);
            DoubleField col5 = new DoubleField(grid, "本期退货", "Amount5", 4);
            DoubleField col6 = new DoubleField(grid, "本期调整", "Amount4", 4);
            DoubleField col7 = new DoubleField(grid, "本期汇款", "Amount2", 4);
            DoubleField col8 = new DoubleField(grid, "应付账款", "Amount3", 4);
            // On phones the eight columns are regrouped into four lines, with the date and
            // document type beside the row number.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col3);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            }
            return jspPage;
        }
    }


    /**
     * Lists the line-level detail for one month range, filtered by reconciliation status through
     * tabs. The page loads a script call and a dedicated stylesheet, queries GetARDetailedHistory
     * on the supplier's corp, and renders either phone cards or a desktop grid.
     */
    public IPage showTBDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.println("trCheck();");
        });
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("对账明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询供应商对账明细");
        jspPage.addCssFile("css/finance/TFrmCheckARAP_showTBDetail.css");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckSupAP.showTBDetail");) {
            // This second buffer uses execute's key and is read only for Currency_, which is
            // forwarded to the detail service.
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckSupAP");) {
                jspPage.addCssFile("css/finance/TFrmCheckARAP_showTBDetail.css");

                String currency = jspPage.getValue(buffSearch, "Currency_");
                String supCorpNo = jspPage.getValue(buff, "supCorpNo");
                String cusCode = jspPage.getValue(buff, "cusCode");
                String ymFrom = jspPage.getValue(buff, "ymFrom");
                String ymTo = jspPage.getValue(buff, "ymTo");

                DataRow dataRow = new DataRow();
                dataRow.setValue("TBDate_From", ymFrom);
                dataRow.setValue("TBDate_To", ymTo);
                // BillStatus_ comes from the buffer or request and drives both the selected tab
                // and which range fields are shown.
                dataRow.setValue("BillStatus_", jspPage.getValue(buff, "BillStatus_"));

                VuiForm search = new VuiForm(jspPage.getContent());
                search.templateId(this.getClass().getSimpleName() + ".showTBDetail");
                search.dataRow(dataRow);
                search.buffer(buff);

                var formStyleDefault = search.defaultStyle();
                // The tab keys are the ordinals of the unreconciled and reconciled statuses, plus
                // one keyed by an empty string for all statuses. The search button is hidden on
                // the tabs block and also on the form.end block when that block exists.
                search.addBlock(new SsrFormStyleExtends().getTabs("BillStatus_")).option("_isShowSearchButton", "false")
                        .toMap("", "全部")
                        .toMap(FinanceConstant.BillStatusEnum.未对账.ordinal() + "", FinanceConstant.BillStatusEnum.未对账.name())
                        .toMap(FinanceConstant.BillStatusEnum.已对账.ordinal() + "", FinanceConstant.BillStatusEnum.已对账.name());
                var block = search.getBlock("form.end");
                if (block.isPresent()) {
                    block.ifPresent(block2 -> block2.option("_isShowSearchButton", "false"));
                }

                search.addBlock(formStyleDefault.getString("供应商", "supName")
                        .readonly(true)).display(ViewDisplay.强制显示.ordinal());

                //判断前端是否选择对账状态
                FinanceConstant.BillStatusEnum billStatus = dataRow.getEnum("BillStatus_", FinanceConstant.BillStatusEnum.class);
                // The read-only date range fields appear only when a status is selected and it is
                // not the unreconciled one. The TBDate_From and TBDate_To bounds are still sent to
                // the service in every case.
                if (dataRow.hasValue("BillStatus_") && billStatus != FinanceConstant.BillStatusEnum.未对账) {
                    search.addBlock(formStyleDefault.getString("起始时间", "TBDate_From")
                            .readonly(true)).display(ViewDisplay.强制显示.ordinal());
                    search.addBlock(formStyleDefault.getString("截止时间", "TBDate_To")
                            .readonly(true)).display(ViewDisplay.强制显示.ordinal());
                }

                search.strict(false);
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // Added after readAll, so these come from the link and the execute buffer rather
                // than from the form.
                dataRow.setValue("CusCode_", cusCode);
                dataRow.setValue("Currency_", currency);

                ServiceSign svr = FinanceServices.TAppCusBook.GetARDetailedHistory.callRemote(new RemoteToken(this, supCorpNo), dataRow);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                //合计
                var sum = new SumRecord(dataOut)
                        .addField("OriAmount_", "DaiAmount_", "IVAmount_", "Num_");
                sum.run(true);

                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                new StrongItem(section2).setName("总数量").setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName("借方金额").setValue(sum.getDouble("OriAmount_"));
                new StrongItem(section2).setName("贷方金额").setValue(sum.getDouble("DaiAmount_"));
                new StrongItem(section2).setName("开票金额").setValue(sum.getDouble("IVAmount_"));

                dataOut.setValue("TBDate_", "合计：");
                // The format uses thousands separators and two decimals, so 1234.5 renders as
                // 1,234.50; zero amounts render as blank.
                DecimalFormat dl = new DecimalFormat("#,##0.00");

                // Phone clients get card blocks bound to the same dataset instead of a grid.
                if (getClient().isPhone()) {
                    var chunk = new VuiChunk(jspPage.getContent());
                    chunk.strict(false);
                    chunk.dataSet(dataOut);

                    var style1 = chunk.defaultStyle();
                    var style2 = new SsrChunkStyleCommon();

                    //品名规格
                    var block1 = new VuiBlock3101(chunk);
                    block1.slot0(style1.getIt());
                    // The text is built from dataOut's current record rather than from a passed
                    // record. The comma appears only when both Desc_ and Spec_ are non-null, so
                    // Desc_ "Bolt" with Spec_ "M8" gives "Bolt,M8".
                    block1.slot1(style2.getCustomRowString("品名规格", "PartCode_", () -> {
                        String joinStr = dataOut.isNull("Desc_") || dataOut.isNull("Spec_") ? "" : ",";
                        return dataOut.getString("Desc_") + joinStr + dataOut.getString("Spec_");

                    }));

                    //日期单号
                    var block3 = new VuiBlock3101(chunk);
                    block3.slot1(style1.getRowString2("日期", "TBDate_"));
                    // Shows the document number joined to the line number, so TBNo_ X with It_ 3
                    // displays as X-3; a null TBNo_ shows nothing.
                    block3.slot2(style2.getCustomRowString("单号", "TBNo_", () -> {
                        return dataOut.isNull("TBNo_") ? "" : dataOut.getString("TBNo_") + "-" + dataOut.getString("It_");
                    }));

                    //数量单位
                    var block5 = new VuiBlock2101(chunk);
                    block5.slot0(style1.getRowString2("数量", "Num_"));
                    block5.slot1(style1.getRowString2("单位", "Unit_"));

                    //借款贷款
                    var block6 = new VuiBlock3201(chunk);
                    block6.slot0(style1.getRowString2("本期应付", "OriAmount_"));
                    block6.slot1(style1.getRowString2("本期实付", "DaiAmount_"));

                    //备注
                    var block7 = new VuiBlock1101(chunk);
                    block7.slot0(style1.getRowString2("备注", "Remark_"));
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    new ItField(grid);
                    new StringField(grid, "日期", "TBDate_", 8).setAlign("center");
                    new StringField(grid, "单号", "TBNo_", 8).setAlign("center");
                    new StringField(grid, "单序", "It_", 2).setAlign("center");
                    // The comma is added only when both parts have values; otherwise the two are
                    // concatenated, so a lone description or spec shows by itself.
                    new StringField(grid, "品名规格", "PartCode_", 12).createText((record, html) -> {
                        if (record.hasValue("Desc_") && record.hasValue("Spec_")) {
                            html.println("%s,%s", record.getString("Desc_"), record.getString("Spec_"));
                        } else {
                            html.println("%s%s", record.getString("Desc_"), record.getString("Spec_"));
                        }
                    });
                    new StringField(grid, "单位", "Unit_", 3).setAlign("center");
                    new StringField(grid, "数量", "Num_").setAlign("center");
                    // Unit prices of zero print as blank instead of 0.00, matching the two amount
                    // columns below.
                    var col6 = new DoubleField(grid, "单价", "OriUP_");
                    col6.createText((record, html) -> {
                        double amount = record.getDouble("OriUP_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });

                    //借方金额
                    var col7 = new DoubleField(grid, "本期应付", "OriAmount_", 4);
                    col7.createText((record, html) -> {
                        double amount = record.getDouble("OriAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });

                    var col8 = new DoubleField(grid, "本期实付", "DaiAmount_", 4);
                    col8.createText((record, html) -> {
                        double amount = record.getDouble("DaiAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });

                    new StringField(grid, "管理编号", "ManageNo_", 6);
                    new StringField(grid, "备注", "Remark_", 7);
                }

                // A message left in the buffer is shown once and then cleared, so it does not
                // reappear on the next load.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }

            return jspPage;
        }
    }

    /**
     * Maps the supplier code to the supplier's corp number for the current corp; its validation
     * and not-found exceptions reach execute's catch blocks.
     */
    private String getSupCorpNo(String supCode) throws DataValidateException, SupNotFindException {
        return MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
    }

    /**
     * Function ids such as the showBillDetail and showTBDetail link targets are routed through the
     * parent's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
