/*
 * Builds a monthly report of sales cost and gross profit grouped by product category. Phones get
 * one card per row and desktops get a summing grid. Query fields passed in the request are first
 * stored in the user's form buffer. A search form then merges defaults, buffer contents and
 * submitted values into one row, and that row is sent to the local category cost service. The
 * returned dataset feeds every view: category labels, amounts, profit rate, per-row links to the
 * detail page, phone totals and the Excel export link, which exportList serves through a queue.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIA;

import java.text.DecimalFormat;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * 类别销售毛利表
 */

@Webform(module = "McProduceCost", name = "类别销售毛利表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmClass1CostProduceTotal extends CustomForm {
    /**
     * The page is returned even when the service fails. In that case the failure message is set on
     * the page and the views are built from whatever dataset the service returned.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("按商品类别查看商品的销售成本汇总及毛利");
        // 记住查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmClass1CostProduceTotal.class.getSimpleName())) {
            // A caller can pass its own address in the url parameter. The back menu is added only
            // for a non-empty value that isLocalUrl accepts.
            String srcUrl = getRequest().getParameter("url");
            if (Utils.isNotEmpty(srcUrl) && isLocalUrl(srcUrl)) {
                jspPage.getHeader().addLeftMenu(srcUrl, "返回上级页面");
            }
            // The class and ym parameters are copied into the buffer only when present, so a
            // missing or empty parameter leaves the remembered Class_ or YM_ value untouched.
            String class1 = getRequest().getParameter("class");
            if (Utils.isNotEmpty(class1)) {
                buff.setValue("Class_", class1);
            }
            String ym = getRequest().getParameter("ym");
            if (Utils.isNotEmpty(ym)) {
                buff.setValue("YM_", ym);
            }
        }
        // This key string equals FrmClass1CostProduceTotal.class.getSimpleName(), so this block
        // works on the same buffer entry the block above wrote to. It opens only after that block
        // has closed.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmClass1CostProduceTotal")) {
            // These are the defaults for the query row: the current year-month and a record limit
            // of 500. The form reads below may replace them.
            DataRow current = new DataRow();
            current.setValue("YM_", new FastDate().getYearMonth());
            current.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(FrmClass1CostProduceTotal.class.getSimpleName());
            search.dataRow(current);
            // The category field starts hidden on phones and is user-selectable on PC, where the
            // search form also gets its own template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // The cost year-month field is required and limited to year-month kind. It is placed
            // in the search button block together with maxRecord.
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getDate("成本年月", "YM_").setKind(DatetimeKindEnum.YearMonth)
                            .required(true),
                            "maxRecord"));
            search.addBlock(
                    style.getString("商品类别", "Class_").dialog(DialogConfig.showProductClassDialog()).readonly(true))
                    .display(display);
            search.loadConfig(this);
            search.strict(false);
            // readAll loads request values into current, and it must run before the service call
            // below reads that row.
            search.readAll(getRequest(), "submit");

            // The whole query row is passed to the category cost total service, which runs
            // locally. That row includes YM_, Class_ and maxRecord.
            ServiceSign svr = TradeServices.SvrInitCost.searchClass1CostTotal.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
            }

            // This is read after readAll, so the detail links carry the year-month that was
            // actually queried rather than only the default.
            String ym = current.getString("YM_");

            DataSet dataOut = svr.dataOut();

            // On phones, one card is rendered per row of dataOut. Each card holds the row number,
            // the category label, a detail link, the four amounts and the profit rate.
            if (this.getClient().isPhone()) {
                // 手机
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                // The label joins only the filled category levels. Class1_ "A", Class2_ "B" and an
                // empty Class3_ give "A-B"; all three filled give "A-B-C"; with both lower levels
                // empty, only Class1_ is shown.
                block1.slot1(blockStyle2.getCustomString("", "class", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        return String.format("%s-%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"),
                                dataOut.getString("Class3_"));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                    } else {
                        // 防止空值的情况
                        return String.format("%s", dataOut.getString("Class1_"));
                    }
                }));
                // The detail link goes to FrmSaleCostProduceDetail. It carries the row's Class1_,
                // the queried month and this form's name as the return address; Class2_ and
                // Class3_ are not passed.
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostProduceDetail");
                    url.putParam("class1", dataOut.getString("Class1_"));
                    url.putParam("ym", ym);
                    url.putParam("url", FrmClass1CostProduceTotal.class.getSimpleName());
                    return url.getUrl();
                }).text("明细"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowNumber("销售数量", "num_"));
                block3.slot1(blockStyle.getRowNumber("销售金额", "BCAmount"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber("销售成本金额", "amount_"));
                block4.slot1(blockStyle.getRowNumber("毛利", "profit"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                // The raw double is followed by a percent sign, so 12.5 shows as "12.5%".
                block5.slot0(blockStyle2.getCustomRowString("毛利率", "profitRate", () -> {
                    return dataOut.getDouble("profitRate") + "%";
                }));
            } else {
                // PC端
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                // On PC, a grid is built in which every number column calls sum(), so the grid
                // produces totals for those columns.
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();
                grid.addBlock(FinanceTools.getIt().sum());
                // This uses the same labelling rule as the phone card: levels are joined with "-"
                // up to the deepest non-empty one.
                grid.addBlock(style3.getCustomString("类别", "class", () -> {
                    if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                        return String.format("%s-%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"),
                                dataOut.getString("Class3_"));
                    } else if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                        return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                    } else {
                        return dataOut.getString("Class1_");
                    }
                }, 6));
                grid.addBlock(FinanceTools.getNumber("销售数量", "num_", 3).sum());
                grid.addBlock(FinanceTools.getNumber("销售金额", "BCAmount", 3).sum());
                grid.addBlock(FinanceTools.getNumber("销售成本金额", "amount_", 3).sum());
                grid.addBlock(FinanceTools.getNumber("毛利", "profit", 3).sum());
                // The value is formatted with pattern 0.00 and right-aligned, so 12.5 shows as
                // "12.50%" and 7 as "7.00%".
                grid.addBlock(style3.getCustomString("毛利率", "profitRate", () -> {
                    return new DecimalFormat("0.00").format(dataOut.getDouble("profitRate")) + "%";
                }, 3, AlginEnum.right.name()));
                // This builds the same detail address as the phone view and renders it as an HTML
                // anchor with the text 明细.
                grid.addBlock(style3.getCustomString("查看", "detail", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostProduceDetail");
                    url.putParam("class1", dataOut.getString("Class1_"));
                    url.putParam("ym", ym);
                    url.putParam("url", this.getClass().getSimpleName());
                    return new UIA(null).setHref(url.getUrl()).setText("明细").toString();
                }, 2));
                // Each grid template receives the template-config icon under templateConfigImg
                // before the saved grid configuration is loaded.
                grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // The card view shows no totals of its own. SumRecord therefore adds up quantity,
            // sales amount, cost amount and profit over all rows of dataOut, and the toolbar shows
            // the four sums.
            if (this.isPhone()) {
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("num_", "BCAmount", "amount_", "profit");
                sum.run();
                UISheetLine section2 = new UISheetLine(toolbar);
                new StrongItem(section2).setName("销售数量合计").setValue(sum.getDouble("num_"));
                new StrongItem(section2).setName("销售金额合计").setValue(sum.getDouble("BCAmount"));
                new StrongItem(section2).setName("销售成本金额合计").setValue(sum.getDouble("amount_"));
                new StrongItem(section2).setName("毛利合计").setValue(sum.getDouble("profit"));
            }

            // 导出Excel
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link carries this query's service id and export key, tying the export to
            // the same service call that produced the page.
            section3.addUrl().setSite("FrmClass1CostProduceTotal.exportList").setName("导出到Excel")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

        }

        return jspPage;
    }

    /**
     * Queues the Excel export under this form's name and its exportList address.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(FrmClass1CostProduceTotal.class.getSimpleName(),
                FrmClass1CostProduceTotal.class.getSimpleName() + ".exportList");
    }

    /**
     * Every function code is handed to the base form's default dispatcher.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
