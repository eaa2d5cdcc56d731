/*
 * Builds a monthly report of sales quantity, sales amount, cost, gross profit and profit rate per
 * customer, with an Excel export. Request parameters are first copied into a per-user buffer. A
 * search form then reads its fields back from that buffer and from the request, and passes them to
 * the cost-total service. The returned rows are shown as chunks on phones or as a summed grid
 * elsewhere. Each row links to the customer record, the salesperson's cost total and a detail
 * page, and the toolbar gets an export link served by exportList.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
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
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "McProduceCost", name = "客户销售毛利表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmCusCostProduceTotal extends CustomForm {

    /**
     * Returns the page early with only the service's message when the query fails, so neither the
     * report nor the export link is added in that case.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 说明段
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("按月查看客户的销售成本汇总及毛利");

        // This first buffer scope only records incoming parameters from pages that link here. It
        // is closed before the search form reopens a buffer under the same user and key, so the
        // form sees the values written here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCostProduceTotal")) {
            var srcUrl = getRequest().getParameter("url");
            // The back link is added only when the url parameter is non-empty and passes
            // isLocalUrl.
            if (Utils.isNotEmpty(srcUrl) && isLocalUrl(srcUrl)) {
                jspPage.getHeader().addLeftMenu(srcUrl, "返回上级页面");
            }

            String cusCode = getRequest().getParameter("cusCode");
            if (Utils.isNotEmpty(cusCode)) {
                buff.setValue("cusCode_", cusCode);
                // An unknown customer code is still stored as the filter, but no display name is
                // written for it.
                EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                        .ifPresent(t -> buff.setValue("cusCode__name", t.getShortName_()));
            }

            String ym = getRequest().getParameter("ym");
            if (Utils.isNotEmpty(ym)) {
                buff.setValue("YM_", ym);
            }
        }

        // Values typed into the search form are kept in this buffer, so the next visit starts from
        // the last filters used.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCostProduceTotal")) {
            // 查询条件值
            DataRow dataIn = new DataRow();
            // 默认设置为当前月份
            dataIn.setValue("YM_", new FastDate().getYearMonth());
            // 最多查询500条
            dataIn.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action(FrmCusCostProduceTotal.class.getSimpleName());
            // With strict(false), dataIn can hold keys such as maxRecord that have no visible
            // field and still reach the service.
            search.buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone())
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                            .getDate("成本年月", "YM_").setKind(DatetimeKindEnum.YearMonth).required(true),
                    "maxRecord"));
            search.addBlock(formStyle.getCodeName("客户搜索", "cusCode_", DialogConfig.showCusDialog())
                            .readonly(true))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getCodeName("业务人员", "SalesCode_", DialogConfig.showsalesmanDialog())
                            .readonly(true))
                    .display(ViewDisplay.选择显示.ordinal());
            search.loadConfig(this);
            // Called after every block and the stored layout are in place, so each declared field
            // can be filled from the request before the service call reads the row.
            search.readAll(this.getRequest(), "submit");

            // The service gets the whole search row: YM_, maxRecord, cusCode_ and SalesCode_.
            ServiceSign svr = TradeServices.SvrInitCost.searchCusCostTotal.callLocal(this,
                    search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // The month is read after readAll, so the salesperson links carry the month actually
            // searched, not the default.
            var ym = search.dataRow().getString("YM_");
            var dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                // 手机内容块
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                // 数据绑定
                chunk.dataSet(dataOut).strict(false);
                // 格式定义
                var blockStyle = chunk.defaultStyle();
                var blockStyle2 = new SsrChunkStyleCommon();

                var block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                // Both values pass through escapeHtml before going into raw HTML, so a customer
                // name containing a quote or an angle bracket cannot break the link markup.
                block1.slot1(blockStyle2.getCustomRowString("客户简称", "CusName", () -> {
                    var url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("obj_code_"));
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", escapeHtml(url.getUrl()),
                            escapeHtml(dataOut.getString("CusName")));
                }));
                block1.slot2(blockStyle.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmSaleCostProduceDetail");
                    url.putParam("cusCode", dataOut.getString("obj_code_"));
                    // The detail link takes the month from dataIn, the row bound to the search
                    // form, while the salesperson link uses the ym local.
                    url.putParam("ym", dataIn.getString("YM_"));
                    url.putParam("url", FrmCusCostProduceTotal.class.getSimpleName());
                    return url.getUrl();
                }).text("明细"));

                var block4 = new VuiBlock1101(chunk);
                block4.slot0(blockStyle.getRowString2("业务人员", "sales_name_").url(() -> {
                    return UrlRecord.builder("FrmBusinessCostTotal")
                            .put("salesCode", dataOut.getString("sales_code_"))
                            .put("url", FrmCusCostProduceTotal.class.getSimpleName())
                            .put("ym", ym)
                            .build().getUrl();
                }));

                var block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString2("销售数量", "num_"));
                block11.slot1(blockStyle.getRowString2("销售金额", "BCAmount"));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowNumber("销售成本金额", "amount_"));
                block2.slot1(blockStyle.getRowNumber("毛利", "profit"));

                var block3 = new VuiBlock1101(chunk);
                // On phones the rate is printed as the raw double plus a percent sign, so 12.5
                // shows as 12.5%, while the grid below formats the same value as 12.50%.
                block3.slot0(blockStyle2.getCustomRowString("毛利率", "profitRate", () -> dataOut.getDouble("profitRate") + "%"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();
                // Adds the grid's sum row. The sum() calls on the four numeric columns below
                // choose which columns get totals in it.
                grid.addBlock(FinanceTools.getIt().sum());
                grid.addBlock(style2.getString("客户简称", "CusName", 4).url(() -> {
                    var url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("obj_code_"));
                    url.setTarget("_blank");
                    return url.getUrl();
                }));
                grid.addBlock(style2.getString("业务人员", "sales_name_", 4).url(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmBusinessCostTotal").putParam("salesCode", dataOut.getString("sales_code_"))
                            .putParam("url", this.getClass().getSimpleName()).putParam("ym", ym);
                    return url.getUrl();
                }));
                grid.addBlock(FinanceTools.getNumber("销售数量", "num_", 3).sum());
                grid.addBlock(FinanceTools.getNumber("销售金额", "BCAmount", 3).sum());
                grid.addBlock(FinanceTools.getNumber("销售成本金额", "amount_", 3).sum());
                grid.addBlock(FinanceTools.getNumber("毛利", "profit", 3).sum());
                // 毛利率按两位小数的百分比显示
                grid.addBlock(style3.getCustomString("毛利率", "profitRate",
                        () -> new DecimalFormat("0.00").format(dataOut.getDouble("profitRate")) + "%", 3,
                        AlginEnum.right.name()));
                grid.addBlock(style3.getCustomString("查看", "detail", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmSaleCostProduceDetail");
                    url.putParam("cusCode", dataOut.getString("obj_code_"));
                    url.putParam("ym", dataIn.getString("YM_"));
                    url.putParam("url", this.getClass().getSimpleName());
                    // The link is built by UIA rather than by string formatting, so no separate
                    // escaping is done here.
                    return new UIA(null).setHref(url.getUrl()).setText("明细").toString();
                }, 2));
                // Gives every grid template the icon used for its layout-configuration control
                // before the saved layout is loaded.
                grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }
            // Phones have no grid sum row, so a totals record is appended to dataOut instead. For
            // two rows with num_ of 3 and 5, the new row gets CusName 合计 and num_ 8. profitRate is
            // not summed, so the totals row keeps whatever the new record holds for it.
            if (this.isPhone()) {
                var sum = new SumRecord(dataOut);
                sum.addField("num_", "BCAmount", "amount_", "profit");
                sum.run();
                dataOut.append().setValue("CusName", "合计");
                // The summed values are written into the record just appended, because append
                // moves dataOut to that new record.
                sum.getFieldsMap().forEach((k, v) -> dataOut.setValue(k, v));
            }

            // 导出报表
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export URL carries the service id and the export key from this query, so the
            // export can refer to the same search rather than to the form's current filters.
            section3.addUrl().setSite("FrmCusCostProduceTotal.exportList").setName("导出到Excel")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
        }

        return jspPage;
    }

    /**
     * Only the five characters with meaning in HTML text and attribute values are replaced. Null
     * becomes an empty string, so a missing name renders as blank. For example, A&B becomes
     * A&amp;B.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Hands the export to ExportExcelQueue under this form's key and the exportList route used by
     * the toolbar link.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmCusCostProduceTotal", "FrmCusCostProduceTotal.exportList");
    }

    /**
     * Function codes such as exportList are resolved by the base class's default dispatch rather
     * than by a switch here.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
