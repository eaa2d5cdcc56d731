/*
 * Builds a monthly sales gross-profit report grouped by salesperson, with a search form for the
 * cost month and a salesperson. The execute method first copies the incoming salesCode and ym
 * request parameters into a per-user memory buffer keyed by this form's class name. It then
 * reopens that buffer for the search form, calls the local searchSalesCostTotal service with the
 * form's data row, and renders the result as cards on phones or as a grid elsewhere. Both layouts
 * link to the customer and detail pages for the same month. The export link passes the service id
 * and export key on to exportList, which queues an Excel export.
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

import site.obvoro.common.cache.UserList;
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
 * Spring prototype scope gives each lookup of this form a new instance, so request-specific state
 * is not shared between requests.
 */
@Webform(module = "McTradeCost", name = "业务销售毛利表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmBusinessCostTotal extends CustomForm {

    /**
     * Each branch below adds components to jspPage, and the finished page is returned.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("按业务人员查看商品的销售成本汇总及毛利");

        // 保存本地缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmBusinessCostTotal.class.getSimpleName())) {
            // The caller's URL becomes a back link only when it is non-empty and isLocalUrl
            // accepts it.
            String srcUrl = getRequest().getParameter("url");
            if (Utils.isNotEmpty(srcUrl) && isLocalUrl(srcUrl)) {
                jspPage.getHeader().addLeftMenu(srcUrl, "返回上级页面");
            }

            // The display name is stored next to the code because the salesperson field is
            // read-only and chosen through a dialog, so it shows the name from the buffer.
            String salesCode = getRequest().getParameter("salesCode");
            if (Utils.isNotEmpty(salesCode)) {
                buff.setValue("SalesCode_", salesCode);
                buff.setValue("SalesCode__name", UserList.getName(salesCode));
            }
            String ym = getRequest().getParameter("ym");
            if (Utils.isNotEmpty(ym)) {
                buff.setValue("YM_", ym);
            }
        }

        // This opens a buffer with the same type, user and form name as the block above, so the
        // search form can read the salesCode and ym values written there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmBusinessCostTotal.class.getSimpleName())) {
            // The current year-month and a 500-row limit are the starting values that the form may
            // replace. The same row is later passed to the service as its filter.
            DataRow current = new DataRow();
            current.setValue("YM_", new Datetime().getYearMonth());
            current.setValue("maxRecord", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(FrmBusinessCostTotal.class.getSimpleName());
            search.dataRow(current);

            // On phones the salesperson field stays hidden by default and uses the mobile
            // template. Elsewhere it can be shown on demand and uses the _pc template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            // The month field uses year-month kind and is required. It is combined with the search
            // button and the maxRecord limit.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getDate("成本年月", "YM_").setKind(DatetimeKindEnum.YearMonth).required(true),
                    "maxRecord"));
            search.addBlock(style.getCodeName("业务人员", "SalesCode_",
                    new String[]{DialogConfig.showsalesmanDialog()}).readonly(true)).display(display);
            search.loadConfig(this);
            // Non-strict mode, followed by reading the request once the submit parameter is
            // present, fills current from the request and buffer.
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // The service receives the filled-in row, so whatever the form read decides which
            // month and salesperson are summed.
            ServiceSign svr = TradeServices.SvrInitCost.searchSalesCostTotal.callLocal(this, current);

            // A failed call only sets the page message. Rendering continues with whatever dataOut
            // holds.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
            }

            // ym is captured once for all link lambdas. The lambdas read sales_code_ from dataOut
            // while each record is rendered, so every link points at its own salesperson.
            String ym = current.getString("YM_");
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(chunkStyle.getUserField("", "sales_code_", "sales_name_"));
                // The detail link carries the salesperson, the month and this form's name, so the
                // detail page can link back here.
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostDetail");
                    url.putParam("salesCode", dataOut.getString("sales_code_"));
                    url.putParam("ym", ym);
                    url.putParam("url", FrmBusinessCostTotal.class.getSimpleName());
                    return url.getUrl();
                }).text("明细"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // The customer count opens the per-customer cost summary for the same salesperson
                // and month.
                block3.slot0(blockStyle.getRowNumber("客户数量", "cus_num_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(FrmCusCostTotal.class.getSimpleName())
                            .putParam("salesCode", dataOut.getString("sales_code_"))
                            .putParam("url", this.getClass().getSimpleName())
                            .putParam("ym", ym);
                    return url.getUrl();
                }));
                block3.slot1(blockStyle.getRowNumber("销售数量", "num_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber("销售金额", "BCAmount"));
                block4.slot1(blockStyle.getRowNumber("销售成本金额", "amount_"));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(blockStyle.getRowNumber("毛利", "profit"));
                // On phones profitRate is shown unformatted with a percent sign. The grid below
                // rounds it to two decimals.
                block5.slot1(chunkStyle.getCustomRowString("毛利率", "profitRate", () -> dataOut.getDouble("profitRate") + "%"));
            } else {
                // 非手机模式下以表格显示
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon commonGridStyle = new SsrGridStyleCommon();

                // The number columns are marked with sum(). In the phone layout, totals are
                // computed separately further down.
                grid.addBlock(FinanceTools.getIt().sum());
                // A record without a salesperson code gets an empty URL, so its name is not linked
                // to a user page.
                grid.addBlock(gridStyle.getString("业务人员", "sales_name_", 4).url(() -> {
                    String userCode = dataOut.getString("sales_code_");
                    if (Utils.isEmpty(userCode)) {
                        return "";
                    }
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", userCode);
                    url.setTarget("_blank");
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getNumber("客户数量", "cus_num_", 4).align(AlginEnum.right).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(FrmCusCostTotal.class.getSimpleName())
                            .putParam("salesCode", dataOut.getString("sales_code_"))
                            .putParam("url", this.getClass().getSimpleName())
                            .putParam("ym", ym);
                    return url.getUrl();
                }));
                grid.addBlock(FinanceTools.getNumber("销售数量", "num_", 3).sum());
                grid.addBlock(FinanceTools.getNumber("销售金额", "BCAmount", 3).sum());
                grid.addBlock(FinanceTools.getNumber("销售成本金额", "amount_", 3).sum());
                grid.addBlock(FinanceTools.getNumber("毛利", "profit", 3).sum());
                // For example, a profitRate of 12.5 is shown as "12.50%".
                grid.addBlock(commonGridStyle.getCustomString("毛利率", "profitRate", () -> {
                    return new DecimalFormat("0.00").format(dataOut.getDouble("profitRate")) + "%";
                }, 3, AlginEnum.right.name()));
                // The detail cell is built as an HTML anchor string by rendering a parentless UIA
                // to text.
                grid.addBlock(commonGridStyle.getCustomString("查看", "detail", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostDetail");
                    url.putParam("salesCode", dataOut.getString("sales_code_"));
                    url.putParam("ym", ym);
                    url.putParam("url", FrmBusinessCostTotal.class.getSimpleName());
                    return new UIA(null).setHref(url.getUrl()).setText("明细").toString();
                }, 2));

                // Each grid template gets the configuration icon before the saved column settings
                // are loaded.
                grid.template().forEach(t -> {
                    t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig());
                });
                grid.loadConfig(this);
            }

            // 手机模式下计算一下总和进行显示
            if (isPhone()) {
                // SumRecord adds the four numeric fields over every record of dataOut. The totals
                // are shown in the toolbar because the phone cards have no totals row.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("num_", "BCAmount", "amount_", "profit");
                sum.run();

                UISheetLine section2 = new UISheetLine(toolbar);
                new StrongItem(section2).setName("销售数量合计").setValue(sum.getDouble("num_"));
                new StrongItem(section2).setName("销售金额合计").setValue(sum.getDouble("BCAmount"));
                new StrongItem(section2).setName("销售成本金额合计").setValue(sum.getDouble("amount_"));
                new StrongItem(section2).setName("毛利合计").setValue(sum.getDouble("profit"));
            }

            //@section3 导出Excel
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export URL carries the service id and export key, so exportList can refer to
            // this query rather than repeat the search form.
            section3.addUrl()
                    .setSite("FrmBusinessCostTotal.exportList")
                    .setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    //导出列表
    public IPage exportList() throws WorkingException {
        // The form name and this action name are handed to ExportExcelQueue, which builds the
        // Excel export.
        return new ExportExcelQueue(this).export("FrmBusinessCostTotal", "FrmBusinessCostTotal.exportList");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function dispatch is left entirely to the default handler of CustomForm.
        return super.callDefault(funcId);
    }
}
