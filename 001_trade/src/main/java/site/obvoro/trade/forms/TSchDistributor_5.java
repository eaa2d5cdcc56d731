/*
 * Builds a report page listing customers, filtered by date range, salesperson, order status, link
 * status and customer, and offers an Excel export of the same result. execute assembles a search
 * form from monthly defaults, a per-user memory buffer and the request, then passes that row to a
 * local trade service call. The returned dataset is shown as stacked chunks on phones and as a
 * scrolling grid elsewhere, with customer and salesperson names rendered as escaped links. The
 * export link carries the service id and export key, which export hands to the Excel queue, while
 * escapeHtml and escapeJs encode record values before they reach HTML or a JavaScript URL.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.ssr.block.BlockStringField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.ScrollMutiPage;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered as a web form under the management report menu and guarded by the wholesale order
 * permission; prototype scope gives each request its own instance.
 */
@Webform(module = "TOrd", name = "未下订单客户榜", group = MenuGroupEnum.管理报表)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-11-02")
public class TSchDistributor_5 extends CustomForm {

    /**
     * Returns early with only a message when the service fails, otherwise the full page with the
     * export link; either way the finally block closes the buffer.
     */
    @Override
    public IPage execute() {
        var jspPage = new UICustomPage(this);
        // 设置页标题
        var header = jspPage.getHeader();
        header.setPageTitle("未下订单客户榜");

        // 帮助说明
        var toolbar = jspPage.getToolBar(this);
        var helpSection = new UISheetHelp(toolbar);
        helpSection.addLine("统计未下订单的客户信息");

        jspPage.addScriptFile("js/base/customer/FrmCusCare-1.js");

        // The buffer is keyed by user code and this class name, so saved values and pending
        // messages are per user for this page; the finally block closes it even on the early
        // return after a failed service call.
        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TSchDistributor_5.class.getSimpleName());
        try {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // 默认起始日期
            var dataRow = new DataRow();
            // The default range runs from the first to the last day of the current month.
            dataRow.setValue("Date_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("Date_To", new Datetime().toMonthEof().getDate());

            // 查询栏位
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            // display sets how the secondary filters appear: the ordinal of 默认隐藏 on phones and of
            // 选择显示 otherwise, each paired with its own template id.
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.action(TSchDistributor_5.class.getSimpleName());

            // 查询栏位样式（默认数据样式）
            var style = search.defaultStyle();
            // The date range passes ordinal 0 directly instead of display, so it is not switched
            // with the device-dependent filters; the pattern accepts only four digits, dash, two
            // digits, dash, two digits.
            search.addBlock(style.getDateRange("起始日期", "Date_From", "Date_To").patten("\\d{4}-\\d{2}-\\d{2}")).display(0);
            
            search.addBlock(style.getCodeName("业务人员", "SalesCode_",
                    new String[]{DialogConfig.showsalesmanDialog()})).display(display);
            
            // The stored values are the strings "false" and "true", and these strings are what the
            // service receives.
            search.addBlock(style.getString("下单状态", "Order")
                    .toMap("false", "未下单")
                    .toMap("true", "已下单")).display(display);
            
            // "-1" is the option for all link states, alongside "1" and "2".
            search.addBlock(style.getString("链接状态", "ConnStatus")
                    .toMap("-1", "所有链接状态")
                    .toMap("1", "已链接")
                    .toMap("2", "普及版链接")).display(display);
            // 自定义查询按钮样式
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getCodeName("客户简称", "Code_", new String[]{DialogConfig.showCusDialog()})));
            
            // 加载页面配置，并读取前端传递的参数
            search.loadConfig(this);
            // readAll runs after the blocks and config are in place, so the row sent to the
            // service reflects the request and not only the defaults.
            search.readAll(getRequest(), "submit");

            // 调用服务
            var svr = TradeServices.TAppDistributor.GetDistributor_5List.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 显示dataset
            DataSet dataOut = svr.dataOut();
            // Phones get one chunk per record with name, phone and address blocks, and other
            // clients get a grid.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkCommonStyle = new SsrChunkStyleCommon();

                //客户简称
                var nameBlock = new VuiBlock2101(chunk);
                nameBlock.slot0(chunkStyle.getIt());
                // The supplier reads Code_ and ShortName_ from whichever record dataOut is on when
                // the cell renders, and escapes both the URL and the name before building the
                // anchor.
                nameBlock.slot1(chunkCommonStyle.getCustomString("客户简称：", "ShortName_", () -> {
                    var url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("Code_"));
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", escapeHtml(url.getUrl()),
                            escapeHtml(dataOut.getString("ShortName_")));
                }));

                //负责人手机
                var phoneBlock = new VuiBlock2201(chunk);
                BlockStringField mobile = chunkStyle.getString2("负责人手机", "Mobile_");
                mobile.url(() -> String.format("javascript:callPhoneNumber('%s')", escapeJs(dataOut.getString("Mobile_"))));
                phoneBlock.slot0(mobile);
                phoneBlock.slot1(chunkCommonStyle.getCustomString("责任业务", "SalesName_", () -> {
                    String userCode = dataOut.getString("SalesCode_");
                    // A blank salesperson code, or one ending in 0000, shows the name as escaped
                    // plain text with no link to user info.
                    if (Utils.isEmpty(userCode) || userCode.endsWith("0000"))
                        return escapeHtml(dataOut.getString("SalesName_"));
                    var url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", userCode);
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", escapeHtml(url.getUrl()),
                            escapeHtml(dataOut.getString("SalesName_")));
                }));

                //企业地址
                var addressBlock = new VuiBlock1101(chunk);
                addressBlock.slot0(chunkStyle.getRowString2("企业地址", "Address_"));
            } else {
                var grid = new VuiGrid(jspPage.getContent());
                grid.setPage(new ScrollMutiPage());
                grid.dataSet(dataOut);
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid");
                grid.strict(false);

                //设置样式
                var gridStyle = grid.defaultStyle();
                var gridCommonStyle = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt());
                // 自定义客户简称样式（添加超链接）
                grid.addBlock(gridCommonStyle.getCustomString("客户简称", "ShortName_", () -> {
                    var url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("Code_"));
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", escapeHtml(url.getUrl()),
                            escapeHtml(dataOut.getString("ShortName_")));

                }, 4));
                grid.addBlock(gridStyle.getString("客户类别", "CusType_", 4));
                grid.addBlock(gridStyle.getString("客户联系电话", "Tel1_", 6));
                grid.addBlock(gridStyle.getString("客户负责人", "Contact_", 4));
                grid.addBlock(gridStyle.getString("负责人手机", "Mobile_", 6));
                grid.addBlock(gridStyle.getString("客户负责人", "Contact_", 4));
                // 自定义客户责任业务员（添加超链接）
                grid.addBlock(gridCommonStyle.getCustomString("责任业务", "SalesName_", () -> {
                    String userCode = dataOut.getString("SalesCode_");
                    if (Utils.isEmpty(userCode) || userCode.endsWith("0000"))
                        return escapeHtml(dataOut.getString("SalesName_"));
                    var url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", userCode);
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", escapeHtml(url.getUrl()),
                            escapeHtml(dataOut.getString("SalesName_")));
                }, 4));

                grid.addBlock(gridStyle.getString("企业地址", "Address_", 12));

                // 加载页面配置
                grid.loadConfig(this);
            }

            // 导出按钮
            var exportSection = new UISheetExportUrl(toolbar);
            // The link targets TSchDistributor_5.export, the export method below, and passes
            // svr.id() and svr.getExportKey() for the export queue to use.
            var exportUrl = exportSection.addUrl();
            exportUrl.setName("导出XLS");
            exportUrl.setSite("TSchDistributor_5.export");
            exportUrl.putParam("service", svr.id());
            exportUrl.putParam("exportKey", svr.getExportKey());
            // 完成
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Hands the class name and the export route name to ExportExcelQueue, which builds the
     * response from the parameters placed on the link in execute.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export(TSchDistributor_5.class.getSimpleName(),
                TSchDistributor_5.class.getSimpleName() + ".export");
    }

    /**
     * Replaces the five HTML-special characters with entities and copies everything else, and null
     * yields an empty string; so "a<b" becomes "a&lt;b" and a missing name renders as nothing.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static String escapeJs(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    /**
     * Passes the function id through to the parent's callDefault and returns its result unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
