/*
 * Builds a yearly finance report page and a drill-down page for it. execute reads a year, and a
 * currency when the currency menu is present, from a search form bound to a per-user buffer. It
 * calls a local service and shows the rows as blocks on phones or as a grid elsewhere; payment,
 * receipt and expense amounts link to detail. detail reads ym, tb and currency through the same
 * buffer key, lists the matching documents and sums their amounts. export and exportDetail queue
 * Excel exports from the service id and export key carried on each page's toolbar link.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "财务年报统计", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-10-20")
public class FrmFinanceTotal extends CustomForm {

    /**
     * Injected rate service that supplies the currency choices and the default currency for the
     * search form.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Opens the user's buffer, builds the search form and calls the yearly service. It renders the
     * result and adds the export link, or returns early with the service message when the call
     * fails.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 用户常用数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmFinanceTotal");) {
            // 搜索栏目
            VuiForm search = new VuiForm(jspPage.getContent());
            // Binds the search form to the buffer opened above, keyed by user code and this form's
            // name; detail opens the same key.
            search.buffer(buff);
            search.action("FrmFinanceTotal");
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("统计年份", "Year_")));
            // The display mode starts hidden for phones and becomes selectable elsewhere; it is
            // applied only to the currency field.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // The current year is written as the default before the request values are read below.
            search.dataRow().setValue("Year_", new Datetime().format("yyyy"));

            // The currency field and its default appear only when the user's menus include
            // FrmCurrencyRate; otherwise no currency value is set here.
            if(CusMenus.isOrderMenu(this, "FrmCurrencyRate")){
                search.addBlock(style.getString("币别", "Currency_").toMap(currencyRate.getCurrencyMap(this))).display(display);
                search.dataRow().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "search");
            // Captured once and reused by every detail link built below, so all links carry the
            // currency that was searched.
            String currency = search.dataRow().getString("Currency_");
                        
            ServiceSign svr = TradeServices.SvrFinanceTotal.download_ByYear.callLocal(this,
                    DataRow.of("Year_", search.dataRow().getString("Year_"),"Currency_",currency));
            // On failure only the message is shown; the toolbar, export link and buffered message
            // handling are skipped.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // The phone layout stacks paired blocks over the same dataset instead of building a
            // grid.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style1.getRowString2("月份", "Year_"));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // The lambda reads dataOut's current record when it runs, so each link follows the
                // row being rendered. For the totals row no site or parameters are set, and the
                // URL of the empty record is returned.
                block2.slot0(style1.getRowString2("付款金额", "APAmount_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    if (!"合计：".equals(dataOut.getString("Year_"))) {
                        url.setSite("FrmFinanceTotal.detail");
                        url.putParam("ym", dataOut.getString("Year_"));
                        url.putParam("tb", TBType.AP.name());
                        url.putParam("currency", currency);
                    }
                    return url.getUrl();
                }));
                block2.slot1(style1.getRowString2("收款金额", "ARAmount_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    if (!"合计：".equals(dataOut.getString("Year_"))) {
                        url.setSite("FrmFinanceTotal.detail");
                        url.putParam("ym", dataOut.getString("Year_"));
                        url.putParam("tb", TBType.AR.name());
                        url.putParam("currency", currency);
                    }
                    return url.getUrl();
                }));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // Balances are blanked on the totals row. Other rows use the #.#### pattern, which
                // keeps at most four decimal places.
                block3.slot0(style2.getCustomRowString("本月期初", "BeginAmount_", () -> {
                    if ("合计：".equals(dataOut.getString("Year_")))
                        return "";
                    else
                        return Utils.formatFloat("#.####", dataOut.getDouble("BeginAmount_"));
                }));
                block3.slot1(style2.getCustomRowString("历史余额", "EndAmount_", () -> {
                    if ("合计：".equals(dataOut.getString("Year_")))
                        return "";
                    else
                        return Utils.formatFloat("#.####", dataOut.getDouble("EndAmount_"));
                }));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(style1.getRowString2("费用", "FYAmount_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    if (!"合计：".equals(dataOut.getString("Year_"))) {
                        url.setSite("FrmFinanceTotal.detail");
                        url.putParam("ym", dataOut.getString("Year_"));
                        url.putParam("tb", TBType.FY.name());
                        url.putParam("currency", currency);
                    }
                    return url.getUrl();
                }));
                // The month balance is a plain number on every row, including the totals row, with
                // no link.
                block4.slot1(style1.getRowNumber("本月结余", "RemainAmount"));
            } else {
                // The non-phone grid shows the same fields as the phone blocks, plus the same
                // totals-row rules for links and blanked balances.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "月份", "Year_", 4);
                DoubleField col2 = new DoubleField(grid, "本月期初", "BeginAmount_", 4);
                // The totals row prints an empty cell instead of an opening balance.
                col2.createText((record, html) -> {
                    if ("合计：".equals(record.getString("Year_")))
                        html.print("");
                    else
                        html.print(Utils.formatFloat("#.####", record.getDouble("BeginAmount_")));
                });
                DoubleField col3 = new DoubleField(grid, "付款金额", "APAmount_", 4);
                // The link is built only for non-totals rows; tb selects the payment list, and ym
                // and currency scope it.
                col3.createUrl((record, url) -> {
                    if (!"合计：".equals(record.getString("Year_"))) {
                        url.setSite("FrmFinanceTotal.detail");
                        url.putParam("ym", record.getString("Year_"));
                        url.putParam("tb", TBType.AP.name());
                        url.putParam("currency", currency);
                    }
                });

                DoubleField col4 = new DoubleField(grid, "收款金额", "ARAmount_", 4);
                // Same rule as the payment column, with tb set to the receipt type.
                col4.createUrl((record, url) -> {
                    if (!"合计：".equals(record.getString("Year_"))) {
                        url.setSite("FrmFinanceTotal.detail");
                        url.putParam("ym", record.getString("Year_"));
                        url.putParam("tb", TBType.AR.name());
                        url.putParam("currency", currency);
                    }
                });

                DoubleField col5 = new DoubleField(grid, "费用", "FYAmount_", 4);
                // Same rule, with tb set to the expense type, which detail titles through its
                // default branch.
                col5.createUrl((record, url) -> {
                    if (!"合计：".equals(record.getString("Year_"))) {
                        url.setSite("FrmFinanceTotal.detail");
                        url.putParam("ym", record.getString("Year_"));
                        url.putParam("tb", TBType.FY.name());
                        url.putParam("currency", currency);
                    }
                });

                new DoubleField(grid, "本月结余", "RemainAmount", 4);
                DoubleField col6 = new DoubleField(grid, "历史余额", "EndAmount_", 4);
                // Historical balance follows the same blanking and four-decimal rule as the
                // opening balance.
                col6.createText((record, html) -> {
                    if ("合计：".equals(record.getString("Year_")))
                        html.print("");
                    else
                        html.print(Utils.formatFloat("#.####", record.getDouble("EndAmount_")));
                });

            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 标题
            new UISheetHelp(toolbar).addLine("财务年报统计");
            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            // The link passes this call's service id and export key to export, so the spreadsheet
            // comes from the same service call.
            section1.addUrl().setName("导出到Excel").setSite("FrmFinanceTotal.export").putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // A message stored in the buffer is shown once and then cleared, so it does not appear
            // again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }

        return jspPage;
    }

    /**
     * Queues the Excel export for this form through the export action named here.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmFinanceTotal", "FrmFinanceTotal.export");
    }

    /**
     * Drill-down page for one row and one document type. It expects ym, tb and currency, as put on
     * the links built in execute.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // 用户常用数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmFinanceTotal");) {
            // Values are read through jspPage.getValue with the shared buffer, the same buffer key
            // execute uses.
            String ym = jspPage.getValue(buff, "ym");
            String tb = jspPage.getValue(buff, "tb");
            String currency = jspPage.getValue(buff, "currency");
            // AP gives the payment title and AR the receipt title. Any other type, FY included,
            // gets the expense title; for tb AR the title reads 【ym】收款明细 with ym filled in.
            String title = switch (TBType.of(tb)) {
                case AP -> String.format("【%s】付款明细", ym);
                case AR -> String.format("【%s】收款明细", ym);
                default -> String.format("【%s】费用明细", ym);
            };
            header.setPageTitle(title);

            // The detail service receives the month, the document type and the currency as YM_,
            // TB_ and Currency_.
            ServiceSign svr = TradeServices.SvrFinanceTotal.detail.callLocal(this,
                    DataRow.of("YM_", ym, "TB_", tb, "Currency_", currency));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "单据编号", "TBNo_");
            DateField col2 = new DateField(grid, "单据日期", "TBDate_", 4);
            StringField col3 = new StringField(grid, "对象简称", "ObjName_", 7);
            StringField col4 = new StringField(grid, "账户名称", "BankName_", 8);
            StringField col5 = new StringField(grid, "备注", "Remark_", 10);
            StringField col6 = new StringField(grid, "摘要", "Subject_", 10);

            DoubleField col7 = new DoubleField(grid, "金额", "Amount_", 4);

            // On phones the columns are regrouped into stacked lines, with number and document
            // code first and remarks last. Other clients keep the column order set above.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col5);
                grid.addLine().addItem(col6);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 标题
            new UISheetHelp(toolbar).addLine(title);

            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            UrlRecord url = section1.addUrl();
            url.setName("导出到Excel").setSite("FrmFinanceTotal.exportDetail");
            // The export link carries this detail call's id and export key to exportDetail.
            url.putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            UISheetLine section = new UISheetLine(toolbar);
            section.setCaption("金额汇总");

            // Adds Amount_ over every returned row; the sum feeds the total shown in the toolbar
            // section.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Amount_");
            sum.run();

            new StrongItem(section).setName("总金额").setValue(sum.getDouble("Amount_"));

            // Same one-time buffered message handling as in execute.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Queues the detail export. It passes the detail page name, this form's name and the export
     * action, unlike export, which passes only two names.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmFinanceTotal.detail", "FrmFinanceTotal", "FrmFinanceTotal.exportDetail");
    }

    /**
     * Every function id is handed to the base class dispatcher unchanged.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
