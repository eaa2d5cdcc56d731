/*
 * Builds the monthly inventory cost summary report page and its follow-up actions. execute reads
 * the search form into a DataRow and passes that row to the searchCostTotal service. It renders
 * the returned rows as stacked cards on phones and as a grid with column totals elsewhere, then
 * adds toolbar links for vouchers and Excel export and a footer recalculation button.
 * costCalculate and createAC call their services, write a result message into a per-user
 * MemoryBuffer and redirect back to FrmCostTotal. execute then shows that message once and clears
 * it. The handoff works only if both sides open the buffer under the same key: user code plus the
 * form name.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceItField;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Access requires the acc.product.cost permission, and the page is registered under the
 * management-report menu group. Prototype scope makes Spring create a new instance on each lookup,
 * so per-request state is not shared between requests.
 */
@Permission("acc.product.cost")
@Webform(module = "McTradeCost", name = "存货成本汇总表", group = MenuGroupEnum.管理报表)
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmCostTotal extends CustomForm {

    /**
     * Runs in a fixed order: build the search form, read the request into it, query the service,
     * render the results for the device type, add the footer and toolbar links, then show any
     * pending message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看当前成本汇总，了解每个产品进出库产生的成本金额");
        // The formula is only help text for the user; the page never computes the rate and only
        // reads cost_variance_rate_ from the service output.
        section.addLine("成本差异率=（期末单价-期初单价）/期初单价");

        // Opened per user and per form class, this buffer keeps the search values between visits
        // and carries the msg value set by the action methods; try-with-resources closes it on
        // every path, including the early return on service failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), this.getClass().getSimpleName())) {

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/TFrmInitCost.js");
            // 查询表单
            DataRow current = new DataRow();
            // These values are only defaults; form.readAll below may replace them with values from
            // the request before the row is sent to the service.
            current.setValue("ym_", new Datetime().getYearMonth());
            // The custom search button below is given the name maxRecord, so this default of 500
            // travels with each search submitted from that button.
            current.setValue("maxRecord", 500);
            VuiForm form = new VuiForm(jspPage.getContent())
                    .buffer(buff)
                    .dataRow(current)
                    .action(this.getClass().getSimpleName());
            // Optional filters are hidden by default on phones and optional on other clients, and
            // each device kind uses its own template id so their saved layouts stay separate.
            int ignoreDisplay = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                ignoreDisplay = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault lines = form.defaultStyle();
            // The product search box and the maxRecord limit share one custom search button block.
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(lines.getString("商品搜索", "part_code_"), "maxRecord"));
            // The cost year-month is the only required field and is always shown; the pattern
            // accepts exactly six digits, a four-digit year followed by a two-digit month,
            // matching the yyyyMM placeholder.
            form.addBlock(lines.getString("成本年月", "ym_").patten("\\d{4}\\d{2}").placeholder("yyyyMM").dialog(DialogConfig.showYMDialog()).required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            // Read-only, so the brand can only be picked through its dialog and not typed in.
            form.addBlock(lines.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()).readonly(true))
                    .display(ignoreDisplay);
            form.addBlock(lines.getString("商品类别", "partClass").dialog(DialogConfig.showProductClassDialog()).readonly(true))
                    .display(ignoreDisplay);
            // A LinkedHashMap keeps insertion order, so the choices appear in the order they are
            // put below, and the selected key is posted as variance_rate_.
            Map<String, String> differenceMap = new LinkedHashMap<>();
            differenceMap.put("", "全部");
            differenceMap.put("0", "0~10%");
            differenceMap.put("1", "11~30%");
            differenceMap.put("2", "31~100%");
            form.addBlock(lines.getString("差异范围", "variance_rate_").toMap(differenceMap))
                    .display(ignoreDisplay);
            // loadConfig runs first and readAll last, so the DataRow holds the user's submitted
            // criteria by the time it is passed to the service; strict(false) is set before the
            // read.
            form.loadConfig(this);
            form.strict(false);
            form.readAll(getRequest(), "submit");

            // 查询数据
            ServiceSign callLocal = TradeServices.SvrInitCost.searchCostTotal.callLocal(this, current);
            // On failure only the service message is shown; returning here skips the results, the
            // footer button and all toolbar links.
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.dataOut().message());
                return jspPage;
            }
            // Besides one record per product, the head of this set carries acc_no_ and
            // wait_to_acc_, which choose the voucher link further down.
            DataSet dataOut = callLocal.dataOut();

            // Phone clients get one card per record, built from one- and two-slot blocks; every
            // other client gets the grid branch.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault line = chunk.defaultStyle();
                SsrChunkStyleCommon common = new SsrChunkStyleCommon();
                // 第一行：序号与品名规格
                new VuiBlock2101(chunk)
                        .slot0(line.getIt())
                        .slot1(common.getDescSpecField(dataOut, "part_code_").hideTitle());
                // 第二行：成本年月与品牌
                new VuiBlock2101(chunk)
                        .slot0(line.getRowString2("成本年月", "ym_"))
                        .slot1(line.getRowString2("品牌", "Brand_"));
                // 第三行：类别
                new VuiBlock1101(chunk)
                        .slot0(common.getCustomRowString("类别", "class", () -> {
                            // The lambda reads whatever record dataOut is positioned on when the
                            // cell is rendered, so it relies on the renderer moving the cursor row
                            // by row.
                            String class1 = dataOut.getString("Class1_");
                            String class2 = dataOut.getString("Class2_");
                            String class3 = dataOut.getString("Class3_");
                            // Joins up to three class levels with dashes. For example, A, B and an
                            // empty third level give "A-B"; A, an empty second level and C give
                            // "A--C", because only the third level is tested first.
                            if (Utils.isNotEmpty(class3)) {
                                return String.format("%s-%s-%s", class1, class2, class3);
                            } else if (Utils.isNotEmpty(class2)) {
                                return String.format("%s-%s", class1, class2);
                            }
                            return class1;
                        }));
                // 第四行：单位与期初库存
                new VuiBlock2201(chunk)
                        .slot0(line.getRowString2("单位", "Unit_"))
                        .slot1(line.getNumber("期初库存", "init_stock_"));
                // 第五行：期初单价与期初金额
                new VuiBlock2201(chunk)
                        .slot0(line.getNumber("期初单价", "init_inup_"))
                        .slot1(line.getNumber("期初金额", "init_amount_"));
                // 第六行：进货数量与进货金额
                new VuiBlock2201(chunk)
                        .slot0(line.getNumber("进货数量", "num_AB_"))
                        .slot1(line.getNumber("进货金额", "amount_AB_"));
                // 第七行：销售数量与销售成本金额
                new VuiBlock2201(chunk)
                        .slot0(line.getNumber("销售数量", "num_BC_"))
                        .slot1(line.getNumber("销售成本金额", "amount_BC_"));
                // 第八行：零售数量与零售成本金额
                new VuiBlock2201(chunk)
                        .slot0(line.getNumber("零售数量", "num_BE_"))
                        .slot1(line.getNumber("零售成本金额", "amount_BE_"));
                // 第九行：进货退回数量与进货退回金额
                new VuiBlock2201(chunk)
                        .slot0(line.getNumber("进货退回数量", "num_BG_"))
                        .slot1(line.getNumber("进货退回成本金额", "cost_amount_BG_"));
                // 第十行：销售退回数量与销售退回金额
                new VuiBlock2201(chunk)
                        .slot0(line.getNumber("销售退回数量", "num_AG_"))
                        .slot1(line.getNumber("销售退回成本金额", "cost_amount_AG_"));
                // 第十一行：零售退回数量与零售退回金额
                new VuiBlock2201(chunk)
                        .slot0(line.getNumber("零售退回数量", "num_AI_"))
                        .slot1(line.getNumber("零售退回成本金额", "cost_amount_AI_"));
                // 第十二行：其他入库数量与其他入库金额
                new VuiBlock2201(chunk)
                        .slot0(line.getNumber("其他入库数量", "num_AO_"))
                        .slot1(line.getNumber("其他入库金额", "amount_AO_"));
                // 第十三行：其他出库数量与其他出库金额
                new VuiBlock2201(chunk)
                        .slot0(line.getNumber("其他出库数量", "num_BO_"))
                        .slot1(line.getNumber("其他出库金额", "amount_BO_"));
                // 第十四行：盘盈亏数与盘盈亏额
                new VuiBlock2201(chunk)
                        .slot0(line.getNumber("盘盈亏数", "num_AE_"))
                        .slot1(line.getNumber("盘盈亏额", "amount_AE_"));
                // 第十五行：报损数量与报损金额
                new VuiBlock2201(chunk)
                        .slot0(line.getNumber("报损数量", "num_BR_"))
                        .slot1(line.getNumber("报损金额", "amount_BR_"));
                // 第十六行：拆装数量与拆装金额
                new VuiBlock2201(chunk)
                        .slot0(line.getNumber("拆装数量", "num_AL_"))
                        .slot1(line.getNumber("拆装金额", "amount_AL_"));
                // 第十七行：调拨数量与调拨金额
                new VuiBlock2201(chunk)
                        .slot0(line.getNumber("调拨数量", "num_AH_"))
                        .slot1(line.getNumber("调拨金额", "amount_AH_"));
                // 第十八行：调整金额与期末库存
                new VuiBlock2201(chunk)
                        .slot0(line.getNumber("调整金额", "adjust_amount_"))
                        .slot1(line.getNumber("期末库存", "stock_"));
                // 第十九行：期末单价与期末金额
                new VuiBlock2201(chunk)
                        .slot0(line.getNumber("期末单价", "inup_"))
                        .slot1(line.getNumber("期末金额", "amount_"));
                // 第二十行：人工成本与费用成本
                new VuiBlock2201(chunk)
                        .slot0(line.getNumber("人工成本", "work_amount_"))
                        .slot1(line.getNumber("费用成本", "charge_amount_"));
                // 第二十一行：其他成本与成本差异率
                new VuiBlock2201(chunk)
                        .slot0(line.getNumber("其他成本", "other_amount_"))
                        .slot1(common.getCustomString("成本差异率", "cost_variance_rate_", () -> Utils.formatFloat("0.00", dataOut.getDouble("cost_variance_rate_")) + "%"));

            } else {
                // Desktop grid: quantity and amount columns are built with FinanceTools and sum(),
                // so they total at the bottom.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault line1 = grid.defaultStyle();
                SsrGridStyleCommon line2 = new SsrGridStyleCommon();
                // The leading item-number column also carries a sum marker; display(0) sets its
                // initial visibility.
                grid.addBlock(new FinanceItField().sum().width(3)).display(0);
                grid.addBlock(line1.getString("成本年月", "ym_", 5, AlginEnum.center.name()));
                grid.addBlock(line1.getString("品牌", "Brand_", 5));
                // Builds the same class path text as the phone card, in a 12-wide column.
                grid.addBlock(line2.getCustomString("类别", "class", () -> {
                    String class1 = dataOut.getString("Class1_");
                    String class2 = dataOut.getString("Class2_");
                    String class3 = dataOut.getString("Class3_");
                    if (Utils.isNotEmpty(class3)) {
                        return String.format("%s-%s-%s", class1, class2, class3);
                    } else if (Utils.isNotEmpty(class2)) {
                        return String.format("%s-%s", class1, class2);
                    }
                    return class1;
                }, 12));
                grid.addBlock(line2.getDescSpecField(dataOut, "品名规格", "part_code_"));
                grid.addBlock(line1.getString("单位", "Unit_", 4, AlginEnum.center.name()));
                grid.addBlock(FinanceTools.getNumber("期初库存", "init_stock_", 6).sum());
                // Unit price columns use the plain number style without sum(), because a total of
                // unit prices would mean nothing.
                grid.addBlock(line1.getNumber("期初单价", "init_inup_", 6).align(AlginEnum.right));
                grid.addBlock(FinanceTools.getNumber("期初金额", "init_amount_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("进货数量", "num_AB_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("进货金额", "amount_AB_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("销售数量", "num_BC_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("销售成本金额", "amount_BC_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("零售数量", "num_BE_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("零售成本金额", "amount_BE_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("进货退回数量", "num_BG_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("进货退回成本金额", "cost_amount_BG_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("销售退回数量", "num_AG_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("销售退回成本金额", "cost_amount_AG_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("零售退回数量", "num_AI_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("零售退回成本金额", "cost_amount_AI_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("其他入库数量", "num_AO_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("其他入库金额", "amount_AO_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("其他出库数量", "num_BO_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("其他出库金额", "amount_BO_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("盘盈亏数", "num_AE_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("盘盈亏额", "amount_AE_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("报损数量", "num_BR_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("报损金额", "amount_BR_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("拆装数量", "num_AL_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("拆装金额", "amount_AL_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("调拨数量", "num_AH_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("调拨金额", "amount_AH_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("人工成本", "work_amount_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("费用成本", "charge_amount_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("其他成本", "other_amount_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("调整金额", "adjust_amount_", 6).sum());
                grid.addBlock(FinanceTools.getNumber("期末库存", "stock_", 6).sum());
                // Closing unit price is likewise left out of the totals and right-aligned to line
                // up with the summed columns.
                grid.addBlock(line1.getNumber("期末单价", "inup_", 6).align(AlginEnum.right));
                grid.addBlock(FinanceTools.getNumber("期末金额", "amount_", 6).sum());
                // The highlight bands follow the comparisons, not the filter labels. Below 11 the
                // rate is plain, so 10.5 shows as "10.50%". From above 10 to below 31 it is on a
                // yellow background, so 25 and 30.5 are yellow. Above 30 it is red, so 31 is red.
                // A NaN rate fails every test and renders as an empty string.
                grid.addBlock(line2.getCustomString("成本差异率", "cost_variance_rate_", () -> {
                    double varianceRate = dataOut.getDouble("cost_variance_rate_");
                    String text = "";
                    if (varianceRate < 11) {
                        text = Utils.formatFloat("0.00", varianceRate) + "%";
                    } else if (varianceRate > 10 && varianceRate < 31) {
                        text = String.format("<em style='background-color:yellow;font-weight: bold'>%s%%</em>", Utils.formatFloat("0.00", varianceRate));
                    } else if (varianceRate > 30) {
                        text = String.format("<em style='color:red;font-weight: bold'>%s%%</em>", Utils.formatFloat("0.00", varianceRate));
                    }
                    return text;
                }, 6)).option("align", AlginEnum.right.name());

                // Each row links to FrmShiftCost in a new tab, passing that row's ym_ and
                // part_code_ so the detail page opens on the same period and product.
                grid.addBlock(line2.getCustomString("操作", "opera", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmShiftCost");
                    url.putParam("ym_", dataOut.getString("ym_"));
                    url.putParam("part_code_", dataOut.getString("part_code_"));
                    url.setTarget("_blank");
                    return String.format("<a href='%s'>明细</a>", url.getUrl());
                }, 3)).display(0);

                // Every grid template receives the icon used to open template configuration; the
                // loadConfig call that follows loads the saved grid settings for this form.
                grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }
            UIFooter footer = jspPage.getFooter();
            // The recalculation link carries the period as ym, the parameter name costCalculate
            // reads, taken from the row after readAll.
            String cosUrl = UrlRecord.builder("FrmCostTotal.costCalculate")
                    .put("ym", current.getString("ym_"))
                    .build().getUrl();
            footer.addButton("重新计算", cosUrl);

            UISheetUrl uiSheet = new UISheetUrl(toolbar);
            // Three toolbar cases. If no voucher number exists and one is pending, link to its
            // source records. If no voucher number exists and none is pending, offer createAC. If
            // a voucher number exists, open it in the account book.
            if (Utils.isEmpty(dataOut.head().getString("acc_no_"))) {
                if (dataOut.head().getBoolean("wait_to_acc_")) {
                    // The pending document number is the enum name FT followed by the six-digit
                    // period, and the source-record search spans from the first to the last day of
                    // that month.
                    String tb = TBType.FT.name();
                    String tbNo = tb + current.getString("ym_");
                    Datetime time = new Datetime(current.getString("ym_"));
                    String url = FinanceTools.FrmSourceRecordsUrl(tb, tbNo, time.toMonthBof().toFastDate(),
                            time.toMonthEof().toFastDate()).getUrl();
                    uiSheet.addUrl().setName("查看待抛转凭证").setSite(url).setTarget("_blank");
                } else {
                    uiSheet.addUrl().setName("生成待抛转凭证").setSite("FrmCostTotal.createAC")
                            .putParam("ym", current.getString("ym_"));
                }
            } else {
                // The voucher is opened by appending "-1" to acc_no_, so a number X opens X-1.
                uiSheet.addUrl().setName("查看会计凭证").setSite("TFrmAccBook.modify")
                        .putParam("tbNo", String.format("%s-1", dataOut.getString("acc_no_")))
                        .setTarget("TFrmAccBook.modify");
            }
            UISheetExportUrl uiSheetExportUrl = new UISheetExportUrl(toolbar);
            // The export link carries the id and export key of this search call, which lets
            // exportList produce the same result set without rebuilding the form.
            uiSheetExportUrl.addUrl().setSite("FrmCostTotal.exportList").setName("导出到Excel")
                    .putParam("service", callLocal.id()).putParam("exportKey", callLocal.getExportKey());

            // Shows the message left by costCalculate or createAC, then blanks it so it appears on
            // only one page load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue under this form's name and export entry, using the
     * service id and export key posted by the toolbar link.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("FrmCostTotal", "FrmCostTotal.exportList");
    }


    // 成本重新计算
    public IPage costCalculate() {
        // The period arrives as ym from the footer button link; an empty value is answered with a
        // message and a redirect, without calling the service.
        String ym = getRequest().getParameter("ym");
        // 返回消息提示
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCostTotal")) {
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", "成本计算年月不允许为空");
                return new RedirectPage(this, "FrmCostTotal");
            }
            // A successful call only produces the notice that recalculation is under way and the
            // user will be told by message when it finishes; the report shown after the redirect
            // is not awaited here.
            ServiceSign costCalculate = TradeServices.SvrInitCost.costCalculate
                    .callLocal(this, DataRow.of("ym_", ym));
            if (costCalculate.isFail()) {
                buff.setValue("msg", costCalculate.dataOut().message());
            } else {
                buff.setValue("msg", "系统正在进行重新计算成本，处理完成后发送消息告诉您");
            }
            return new RedirectPage(this, "FrmCostTotal");
        }
    }

    /**
     * Follows the same message-and-redirect pattern as costCalculate, but calls the voucher
     * creation service for the posted period.
     */
    public IPage createAC() {
        String ym = getRequest().getParameter("ym");
        // 返回消息提示
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCostTotal")) {
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", "年月不允许为空");
                return new RedirectPage(this, "FrmCostTotal");
            }
            // The service message is shown on failure and a fixed success notice otherwise; both
            // paths return to the report, where the toolbar link then reflects the updated head
            // flags.
            ServiceSign callLocal = TradeServices.SvrInitCost.createAC.callLocal(this, DataRow.of("ym_", ym));
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.dataOut().message());
                return new RedirectPage(this, "FrmCostTotal");
            } else {
                buff.setValue("msg", "生成待抛转凭证成功！");
                return new RedirectPage(this, "FrmCostTotal");
            }
        }
    }

    /**
     * Dispatches sub-actions such as costCalculate, createAC and exportList through the base class
     * default handler.
     */
    @Override
    public String _call(String item) throws Exception {
        return super.callDefault(item);
    }
}
