/*
 * Builds a monthly report of sales cost and gross profit per customer, with filters for month,
 * customer and salesman. execute first copies the incoming url, cusCode, salesCode and ym
 * parameters into a per-user memory buffer. It then opens a buffer with the same key and binds it
 * to a search form. The submitted criteria go to the local searchCusCostTotal service, and the
 * rows come back as a card list on phones or a grid on desktop. An export link carries the service
 * id and export key, and exportList uses them to queue an Excel export.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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

import site.obvoro.common.cache.UserList;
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
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered under module McTradeCost in the management-report menu group and guarded by the
 * acc.product.cost permission. Prototype scope gives each lookup a fresh form instance.
 */
@Webform(module = "McTradeCost", name = "客户销售毛利表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmCusCostTotal extends CustomForm {
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("按月查看客户的销售成本汇总及毛利");
        }
        // Both buffer blocks open the key (getUserForm, user code, "FrmCusCostTotal"), so this
        // block only records the incoming navigation parameters before the search form is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCostTotal")) {
            String srcUrl = getRequest().getParameter("url");
            if (Utils.isNotEmpty(srcUrl)) {
                if (isLocalUrl(srcUrl))
                    jspPage.getHeader().addLeftMenu(srcUrl, "返回上级页面");
                // A url parameter marks arrival from another page, and it clears the buffer
                // whether or not the back link was added. Old customer or salesman filters are
                // dropped before the new parameters below are stored.
                buff.clear();
            }
            String cusCode = getRequest().getParameter("cusCode");
            if (Utils.isNotEmpty(cusCode)) {
                buff.setValue("cusCode_", cusCode);
                // The short name is stored only if the customer entity is found. An unknown code
                // is kept without a display name.
                EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                        .ifPresent(t -> buff.setValue("cusCode__name", t.getShortName_()));
            }

            String salesCode = getRequest().getParameter("salesCode");
            if (Utils.isNotEmpty(salesCode)) {
                // The key casing SalesCode_ must match the salesman field name used in the search
                // form below.
                buff.setValue("SalesCode_", salesCode);
                buff.setValue("SalesCode__name", UserList.getName(salesCode));
            }

            String ym = getRequest().getParameter("ym");
            if (Utils.isNotEmpty(ym)) {
                buff.setValue("YM_", ym);
            }
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCostTotal")) {
            DataRow dataIn = new DataRow();
            // The row starts with the current year-month and a 500-record limit. Non-strict
            // reading then merges in values from the buffer and the request.
            dataIn.setValue("YM_", new FastDate().getYearMonth());
            dataIn.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action(FrmCusCostTotal.class.getSimpleName());
            search.buffer(buff).dataRow(dataIn).strict(false);

            // The phone template id is set first and replaced by the _pc variant on other clients.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 搜索按钮放在成本年月后面
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getDate("成本年月", "YM_").setKind(DatetimeKindEnum.YearMonth).required(true), "maxRecord"));
            // The customer filter is forced visible, while the salesman filter uses the selectable
            // display mode. Both are read-only and filled through their dialogs.
            search.addBlock(formStyle
                    .getCodeName("客户搜索", "cusCode_",
                            new String[]{DialogConfig.showCusDialog()})
                    .readonly(true)).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle
                    .getCodeName("业务人员", "SalesCode_",
                            new String[]{DialogConfig.showsalesmanDialog()})
                    .readonly(true)).display(ViewDisplay.选择显示.ordinal());

            // 加载配置数据
            search.loadConfig(this);
            // 读取数据
            search.readAll(getRequest(), "submit");

            // 调用客户销售成本汇总服务
            ServiceSign svr = TradeServices.SvrInitCost.searchCusCostTotal.callLocal(this, search.dataRow());
            // On service failure the page shows only the message, with no results and no export
            // link.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // Read after readAll, so this is the month actually submitted. The salesman links use
            // it.
            String ym = search.dataRow().getString("YM_");
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                // 手机版使用VuiChunk
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();

                {
                    // 客户信息
                    var block1 = new VuiBlock310101(chunk);
                    // 序号
                    block1.slot0(blockStyle.getIt());
                    // 客户信息
                    block1.slot1(blockStyle2.getCustomRowString("客户简称", "CusName", () -> {
                        // Runs while the list renders and reads obj_code_ from the dataset's
                        // current record, so each card links to its own customer.
                        UrlRecord url = new UrlRecord();
                        url.setSite("CusInfo");
                        url.putParam("code", dataOut.getString("obj_code_"));
                        // The customer name is HTML-escaped before it goes into the hand-built
                        // anchor, so "A&B" is written as "A&amp;B".
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                                escapeHtml(dataOut.getString("CusName")));
                    }));
                    // 查看明细
                    block1.slot2(blockStyle.getOpera(() -> {
                        // The detail link passes the customer code, the month from dataIn and this
                        // form's simple name as url, which is the parameter this form itself
                        // treats as a return target.
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmSaleCostDetail");
                        url.putParam("cusCode", dataOut.getString("obj_code_"));
                        url.putParam("ym", dataIn.getString("YM_"));
                        url.putParam("url", FrmCusCostTotal.class.getSimpleName());
                        return url.getUrl();
                    }).text("明细"));
                }
                {
                    // 业务人员
                    var block4 = new VuiBlock1101(chunk);
                    // Links to the salesman cost summary with the sales code, the submitted month
                    // and this form as the return page.
                    block4.slot0(blockStyle.getRowString2("业务人员", "sales_name_").url(() -> {
                        return UrlRecord.builder("FrmBusinessCostTotal").put("salesCode", dataOut.getString("sales_code_"))
                                .put("url", FrmCusCostTotal.class.getSimpleName()).put("ym", ym).build().getUrl();
                    }));
                }
                {
                    // 销售数量、金额 Row
                    var block11 = new VuiBlock2101(chunk);
                    block11.slot0(blockStyle.getRowString2("销售数量", "num_"));
                    block11.slot1(blockStyle.getRowString2("销售金额", "BCAmount"));
                }
                {
                    // 成本、毛利 Row
                    var block2 = new VuiBlock2101(chunk);
                    block2.slot0(blockStyle.getRowNumber("销售成本金额", "amount_"));
                    block2.slot1(blockStyle.getRowNumber("毛利", "profit"));
                }
                {
                    // 毛利率 Row
                    var block3 = new VuiBlock1101(chunk);
                    block3.slot0(blockStyle2.getCustomRowString("毛利率", "profitRate", () -> {
                            // On phones the raw double gets a percent sign, so 12.5 shows as
                            // "12.5%". The grid below uses two decimals instead.
                            return dataOut.getDouble("profitRate") + "%";
                        }
                    ));
                }
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();

                // 序号
                grid.addBlock(FinanceTools.getIt().sum());
                // 客户简称
                grid.addBlock(style2.getString("客户简称", "CusName", 4)
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("CusInfo");
                            url.putParam("code", dataOut.getString("obj_code_"));
                            url.setTarget("_blank");
                            return url.getUrl();
                        }));
                // 业务人员
                grid.addBlock(style2.getString("业务人员", "sales_name_", 4).url(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmBusinessCostTotal").putParam("salesCode", dataOut.getString("sales_code_"))
                            .putParam("url", this.getClass().getSimpleName()).putParam("ym", ym);
                    return url.getUrl();
                }));
                // Only the four amount columns are chained with sum(). The profit-rate and link
                // columns are not.
                grid.addBlock(FinanceTools.getNumber("销售数量", "num_", 3).sum());
                grid.addBlock(FinanceTools.getNumber("销售金额", "BCAmount", 3).sum());
                grid.addBlock(FinanceTools.getNumber("销售成本金额", "amount_", 3).sum());
                grid.addBlock(FinanceTools.getNumber("毛利", "profit", 3).sum());
                grid.addBlock(style3.getCustomString("毛利率", "profitRate", () -> {
                    // Always two decimals: 33.3333 becomes "33.33%" and 0 becomes "0.00%".
                    return new DecimalFormat("0.00").format(dataOut.getDouble("profitRate")) + "%";
                }, 3, AlginEnum.right.name()));
                // 查看列、跳转按钮
                grid.addBlock(style3.getCustomString("查看", "detail", () -> {
                    var url = new UrlRecord();
                    url.setSite("FrmSaleCostDetail");
                    url.putParam("cusCode", dataOut.getString("obj_code_"));
                    url.putParam("ym", dataIn.getString("YM_"));
                    url.putParam("url", this.getClass().getSimpleName());
                    // The anchor is built with no parent, and its string form becomes the cell
                    // content.
                    return new UIA(null).setHref(url.getUrl()).setText("明细").toString();
                }, 2));
                // 模板设置
                grid.template().forEach(item -> item.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));

                // Loaded after all blocks are added.
                grid.loadConfig(this);
            }

            if (isPhone()) {
                // Phone totals are computed here over the returned rows and shown in the toolbar.
                // For profits of 10 and -4, the profit total is 6.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("num_", "BCAmount", "amount_", "profit");
                sum.run();

                UISheetLine section2 = new UISheetLine(toolbar);
                new StrongItem(section2).setName("销售数量合计").setValue(sum.getDouble("num_"));
                new StrongItem(section2).setName("销售金额合计").setValue(sum.getDouble("BCAmount"));
                new StrongItem(section2).setName("销售成本金额合计").setValue(sum.getDouble("amount_"));
                new StrongItem(section2).setName("毛利合计").setValue(sum.getDouble("profit"));
            }
            // 导出 Excel
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link reuses the id and export key of this search call rather than running
            // the query again.
            section3.addUrl().setSite("FrmCusCostTotal.exportList").setName("导出到Excel")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    public IPage exportList() throws WorkingException {
        // Target of the toolbar export link. The form name and export URL passed here match that
        // link's site.
        return new ExportExcelQueue(this).export("FrmCusCostTotal", "FrmCusCostTotal.exportList");
    }

    /**
     * Returns null for null input. The ampersand is replaced first so the entities made by later
     * replacements are not escaped twice, turning "<b>" into "&lt;b&gt;".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Every function code goes to the default dispatcher of the base form.
        return super.callDefault(funcCode);
    }
}
