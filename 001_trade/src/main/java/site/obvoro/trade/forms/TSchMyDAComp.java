package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.mall.MallServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;

/**
 * Registered as a purchase-module report form behind the purchase.report.total permission;
 * prototype scope gives each Spring lookup a fresh instance.
 */
@Webform(module = "TPur", name = "进货达成分析", group = MenuGroupEnum.管理报表)
@Permission("purchase.report.total")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-11-20")
public class TSchMyDAComp extends CustomForm {
    /**
     * Renders the summary page; every exit returns the same page, carrying either data or just a
     * service message.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("进货达成分析");
        // 创建工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 创建使用说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("进货达成分析。");

        // 添加查询窗体
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchMyDAComp")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TSchMyDAComp.MyDACompleteDetail")) {
                UIFormHorizontal search = jspPage.createSearch(buff1);
                search.setAction("TSchMyDAComp");

                // 创建单据日期区间
                DateField fdDateFrom = new DateField(search, "起始日期", "Date_From");
                fdDateFrom.setRequired(true);
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                // The pattern only checks the shape of four digits, two digits and two digits
                // separated by hyphens, not whether the date exists.
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                // Defaults to the first day of the current month through today, set before readAll
                // so values read there can replace them.
                search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

                DateField fdDateTo = new DateField(search, "截止日期", "Date_To");
                fdDateTo.setRequired(true);
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                search.current().setValue(fdDateTo.getField(), new FastDate());
                new ButtonField(search.getButtons(), "查询", "submit", "search");
                search.readAll();
                // Dates are stored only after readAll, so the detail page receives the same range
                // the totals were computed for.
                buff2.setValue("dateFrom", fdDateFrom.getString());
                buff2.setValue("dateTo", fdDateTo.getString());

                // 取出数据
                var svr = MallServices.TAppVineLink.Search_MyDAComplete.callLocal(this, search.current());
                // On failure the page keeps only the header, toolbar, search form and the service
                // message, with no results.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                var dataOut = svr.dataOut();

                // Phones get stacked blocks and other clients get a grid, built over the same
                // dataOut fields.
                if (getClient().isPhone()) {
                    // 网页多端渲染
                    var chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                    // 第一区块样式，供应商简称
                    VuiBlock310101 block = new VuiBlock310101(chunk);
                    block.slot0(chunkStyle.getIt());
                    // The link lambda reads SupCode_ from dataOut's current record when it runs,
                    // not from a value captured here.
                    block.slot1(chunkStyle.getString2("供应商简称", "SupName_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("SupInfo");
                        url.putParam("code", dataOut.getString("SupCode_"));
                        return url.getUrl();
                    }).hideTitle(true));
                    // The detail link carries only the supplier code as "code"; the date range
                    // reaches the detail page through buff2.
                    block.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TSchMyDAComp.MyDACompleteDetail");
                        url.putParam("code", dataOut.getString("SupCode_"));
                        return url.getUrl();
                    }).text("明细"));

                    VuiBlock3201 block1 = new VuiBlock3201(chunk);
                    // Field names must match the columns returned by Search_MyDAComplete,
                    // including the spelling of Aiveriage_.
                    block1.slot0(chunkStyle.getNumber("总采购额 ", "Amount_"));
                    block1.slot1(chunkStyle.getNumber("总单数 ", "Num_"));
                    block1.slot2(chunkStyle.getNumber("总项数 ", "AllNum_"));

                    // 平均完成天数与订单完成率，按 1:2 比例分栏
                    VuiBlock2201 block2 = new VuiBlock2201(chunk);
                    block2.slot0(chunkStyle.getNumber("平均完成天数 ", "Aiveriage_"));
                    block2.slot1(chunkStyle.getNumber("订单完成率 ", "Achieve_"));
                    block2.ratio(1, 2);
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    new ItField(grid);
                    StringField col1 = new StringField(grid, "供应商简称", "SupName_", 4);
                    // Empty short name, so no abbreviated label is used for this column.
                    col1.setShortName("");
                    col1.createUrl((field, url) -> {
                        // The URL callback also sets the cell text from SupName_, so the link
                        // label and the SupCode_ target come from the same row.
                        col1.setValue(field.getString("SupName_"));
                        url.setSite("SupInfo");
                        url.putParam("code", field.getString("SupCode_"));
                    });

                    new DoubleField(grid, "总采购额 ", "Amount_");
                    new DoubleField(grid, "订单完成率 ", "Achieve_");
                    new DoubleField(grid, "平均完成天数 ", "Aiveriage_");
                    new DoubleField(grid, "总单数 ", "Num_");
                    new DoubleField(grid, "总项数 ", "AllNum_");

                    OperaField col7 = new OperaField(grid);
                    col7.setValue("明细");
                    // Same target as the mobile "明细" link: the detail page for this row's
                    // SupCode_.
                    col7.createUrl((field, url) -> {
                        url.setSite("TSchMyDAComp.MyDACompleteDetail");
                        url.putParam("code", field.getString("SupCode_"));
                    });
                }
            }
            return jspPage;
        }
    }

    /**
     * Detail page for one supplier; reached from the summary links, it checks its inputs before
     * calling the service.
     */
    public IPage MyDACompleteDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchMyDAComp", "进货达成分析");
        header.setPageTitle("订单完成明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 创建使用说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("订单完成明细。");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchMyDAComp.MyDACompleteDetail")) {
            // code comes from the link parameter, while dateFrom and dateTo can only come from the
            // values execute stored under this buffer key.
            String code = jspPage.getValue(buff, "code");
            String dateFrom = jspPage.getValue(buff, "dateFrom");
            String dateTo = jspPage.getValue(buff, "dateTo");
            // An empty supplier code stops here, before any service call.
            if ("".equals(code)) {
                jspPage.setMessage("供应商代码不存在，请确认！");
                return jspPage;
            }
            // Either date being empty means execute has not stored a range for this user, so the
            // user is asked to search again.
            if ("".equals(dateFrom) || "".equals(dateTo)) {
                jspPage.setMessage("缓存出错，请重新查询！");
                return jspPage;
            }

            // 取出数据
            var svr = MallServices.TAppVineLink.Search_MyDACompleteDetail
                    .callLocal(this, DataRow.of("SupCode_", code, "Date_From", dateFrom, "Date_To", dateTo));
            // As on the summary page, a failed call leaves only the message on the page.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();

                // A separate common style provides a custom row whose content is the order-number
                // link built from the current record's TBNo_.
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                // 第一区块，展示订单单号
                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2
                        .getCustomRowString("订单单号", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                // Amount, order date and receive date share one three-slot row; completion rate
                // and item count follow in a 1:2 row.
                block1.slot0(chunkStyle.getNumber("采购金额", "Amount_"));
                block1.slot1(chunkStyle.getString2("下单日期", "TBDate_"));
                block1.slot2(chunkStyle.getString2("收货日期", "ReceiveDate_"));

                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(chunkStyle.getNumber("订单完成率", "Achieve_"));
                block2.slot1(chunkStyle.getNumber("总项数", "AllNum_"));
                block2.ratio(1, 2);
            } else {
                // PC端
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // Order numbers render as document links through TBLinkField, centred like the two
                // date columns.
                TBLinkField col1 = new TBLinkField(grid, "订单单号", "TBNo_");
                col1.setAlign("center");
                DateField col2 = new DateField(grid, "下单日期", "TBDate_");
                col2.setAlign("center");
                DateField col3 = new DateField(grid, "收货日期", "ReceiveDate_");
                col3.setAlign("center");
                new DoubleField(grid, "订单完成率", "Achieve_");
                new DoubleField(grid, "采购金额", "Amount_");
                new DoubleField(grid, "总项数", "AllNum_");
            }
        }
        return jspPage;
    }

    /**
     * Adds no handling of its own and passes every funcCode to the parent's callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
