/*
 * Builds the brand gross-profit report page. Link parameters (brand, month, return url) are first
 * written into a per-user form buffer; a second buffer with the same key then feeds a search form
 * that fills a default query row. That row goes to the brand cost-total service. Results render as
 * stacked blocks on phones or a summed grid elsewhere, with per-row links to the sale cost detail
 * form. A toolbar link exposes the service id and export key so exportList can queue an Excel
 * export.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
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

@Webform(module = "McTradeCost", name = "品牌销售毛利表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmBrandCostTotal extends CustomForm {

    // 搜索框，年月与跳转连接的参数联动
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("按品牌查看商品的销售成本汇总及毛利");
        }
        // 扫描缓存将相应参数放入
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), FrmBrandCostTotal.class.getSimpleName())) {
            {
                String srcUrl = this.getRequest().getParameter("url");
                // Only a non-empty url that isLocalUrl accepts becomes a back link; anything else
                // is ignored.
                if (Utils.isNotEmpty(srcUrl) && isLocalUrl(srcUrl)) {
                    jspPage.getHeader().addLeftMenu(srcUrl, "返回上级页面");
                }
            }
            {
                // Incoming brand and ym overwrite whatever the buffer held, so a link from another
                // report pre-selects its brand and month.
                String brand = this.getRequest().getParameter("brand");
                if (Utils.isNotEmpty(brand)) {
                    buff.setValue("Brand_", brand);
                }
            }
            {
                String ym = this.getRequest().getParameter("ym");
                if (Utils.isNotEmpty(ym)) {
                    buff.setValue("YM_", ym);
                }
            }
        }
        // 绘画筛选条件并刷新数据集
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), FrmBrandCostTotal.class.getSimpleName())) {
            // current holds the query defaults: the present year-month and a 500-record limit. It
            // is the same row later passed to the service, so whatever the search form writes into
            // it becomes the query.
            DataRow current = new DataRow();
            current.setValue("YM_", new Datetime().getYearMonth());
            current.setValue("maxRecord", 500);
            {
                // 条件部分
                VuiForm search = new VuiForm(jspPage.getContent());
                search.buffer(buff);
                search.action(FrmBrandCostTotal.class.getSimpleName());
                search.dataRow(current);
                // Phones start with the brand filter hidden and use the plain template; other
                // clients get 选择显示 and a separate _pc template id, so saved layouts stay apart per
                // device type.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!this.isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }

                SsrFormStyleDefault style = search.defaultStyle();
                // The month field is required and of year-month kind; the custom search button is
                // tied to the maxRecord field of current.
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        style.getDate("成本年月", "YM_").setKind(DatetimeKindEnum.YearMonth).required(true), "maxRecord"));
                search.addBlock(style.getString("商品品牌", "Brand_")
                        .dialog(DialogConfig.showBrandDialog()).readonly(true)).display(display);

                // Config and strict(false) are set before readAll, so the submitted request is
                // read with the final block setup into current.
                search.loadConfig(this);
                search.strict(false);
                search.readAll(this.getRequest(), "submit");
            }

            ServiceSign svr = TradeServices.SvrInitCost.searchBrandCostTotal.callLocal(this, current);
            // A failed call only shows its message; rendering still goes on with whatever dataOut
            // holds.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
            }
            // ym is read after readAll, so detail links carry the month that was actually queried,
            // not just the default.
            String ym = current.getString("YM_");
            DataSet dataOut = svr.dataOut();

            if (this.getClient().isPhone()) {
                // 商品品牌明细手机版
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();
                {
                    // 第一行
                    VuiBlock310101 block1 = new VuiBlock310101(chunk);
                    block1.slot0(blockStyle.getIt());
                    block1.slot1(blockStyle.getString2("", "Brand_"));
                    // The lambda reads Brand_ from dataOut's current record, so each rendered row
                    // links to its own brand's detail with the shared month and this form as the
                    // return url.
                    block1.slot2(blockStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmSaleCostDetail");
                        url.putParam("brand", dataOut.getString("Brand_"));
                        url.putParam("ym", ym);
                        url.putParam("url", FrmBrandCostTotal.class.getSimpleName());
                        return url.getUrl();
                    }).text("明细"));
                }
                {
                    // 第二行
                    VuiBlock2101 block3 = new VuiBlock2101(chunk);
                    block3.slot0(blockStyle.getRowNumber("销售数量", "num_"));
                    block3.slot1(blockStyle.getRowNumber("销售金额", "BCAmount"));
                }
                {
                    // 第三行
                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(blockStyle.getRowNumber("销售成本金额", "amount_"));
                    block4.slot1(blockStyle.getRowNumber("毛利", "profit"));
                }
                {
                    // 第四行
                    VuiBlock1101 block5 = new VuiBlock1101(chunk);
                    block5.slot0(blockStyle2.getCustomRowString("毛利率", "profitRate", () -> {
                        // The phone view appends the raw double, so 12.5 shows as "12.5%", unlike
                        // the two-decimal grid format.
                        return dataOut.getDouble("profitRate") + "%";
                    }));
                }
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);

                SsrGridStyleDefault style = grid.defaultStyle();
                SsrGridStyleCommon style2 = new SsrGridStyleCommon();

                // Each numeric column is marked with sum(), and so is the row-number column.
                grid.addBlock(FinanceTools.getIt().sum());
                // 商品品牌
                grid.addBlock(style.getString("品牌", "Brand_", 4));
                grid.addBlock(FinanceTools.getNumber("销售数量", "num_", 3).sum());
                grid.addBlock(FinanceTools.getNumber("销售金额", "BCAmount", 3).sum());
                grid.addBlock(FinanceTools.getNumber("销售成本金额", "amount_", 3).sum());
                grid.addBlock(FinanceTools.getNumber("毛利", "profit", 3).sum());
                grid.addBlock(style2.getCustomString("毛利率", "profitRate", () -> {
                    // DecimalFormat "0.00" fixes two decimals: 12.5 becomes "12.50%" and 33.333
                    // becomes "33.33%".
                    return new DecimalFormat("0.00").format(dataOut.getDouble("profitRate")) + "%";
                }, 3, AlginEnum.right.name()));
                grid.addBlock(style2.getCustomString("查看", "detail", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostDetail");
                    url.putParam("brand", dataOut.getString("Brand_"));
                    url.putParam("ym", ym);
                    url.putParam("url", this.getClass().getSimpleName());
                    // The detail cell returns ready-made anchor markup whose href points to
                    // FrmSaleCostDetail with brand, ym and this form's name as url.
                    return new UIA(null).setHref(url.getUrl()).setText("明细").toString();
                }, 2));
                // Every template of the grid gets the template-config icon under
                // templateConfigImg.
                grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));

                grid.loadConfig(this);
            }

            // Phone layouts get their totals here instead: SumRecord adds the four numeric fields
            // over all rows, e.g. profits 100 and 50 give 150, and each sum is shown on the
            // toolbar.
            if (this.isPhone()) {
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("num_", "BCAmount", "amount_", "profit");
                sum.run();

                // 手机版页脚合计记录
                UISheetLine section = new UISheetLine(toolbar);
                new StrongItem(section).setName("销售数量合计").setValue(sum.getDouble("num_"));
                new StrongItem(section).setName("销售金额合计").setValue(sum.getDouble("BCAmount"));
                new StrongItem(section).setName("销售成本金额合计").setValue(sum.getDouble("amount_"));
                new StrongItem(section).setName("毛利合计").setValue(sum.getDouble("profit"));
            }

            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            // The export link passes the service id and export key from this run, so the export
            // repeats the same query.
            section.addUrl()
                    .setSite("FrmBrandCostTotal.exportList").setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    public IPage exportList() throws WorkingException {
        // Queues an Excel export under this form's name, using exportList as the export route.
        return new ExportExcelQueue(this).export("FrmBrandCostTotal", "FrmBrandCostTotal.exportList");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches the requested function through the base class default handling.
        return super.callDefault(funcId);
    }

}
