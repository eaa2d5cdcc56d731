/*
 * Builds a two-page purchase report. execute() lists purchase orders returned by the
 * searchPurFront service for the search inputs, and detail() lists the item lines of one order
 * returned by searchPurFrontDetail. Both pages call a local trade service with a buffer keyed by
 * the user code and the page name. On failure a page returns with the service message; otherwise
 * it renders the DataSet as stacked blocks for phone clients or as a DataGrid otherwise. Each list
 * row links to detail() through the tbNo URL parameter, and price and amount values appear only
 * when the report options do not hide unit prices.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;

/**
 * 每月急单统计报表
 */
@Webform(module = "TPur", name = "每月急单统计", group = MenuGroupEnum.选购菜单)
@Permission("purchase.report.total")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-20")
public class FrmPurFront extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("每月急单统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("统计每月采购订单中单据日期加上商品的采购前置天数，小于订单的交期的单据");

        // The buffer key "FrmPurFront" is separate from the "FrmPurFront.detail" key used by
        // detail(). The try-with-resources closes the buffer only after every render component has
        // been set up.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPurFront");) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });

            // 查询栏
            DataRow dataRow = new DataRow();
            // Default values for the date range, set on the row before the form reads the request.
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(dataRow).action("FrmPurFront").strict(false);
            search.templateId(FrmPurFront.class.getSimpleName() + "execute_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("采购单号", "TBNo_").autofocus(true)));
            // The date inputs must match a four-digit year, then a two-digit month and a two-digit
            // day, separated by hyphens.
            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            // The supplier field is read-only, so its code can only be set through the supplier
            // dialog.
            search.addBlock(style.getCodeName("供应商名称", "SupCode_",
                    new String[]{DialogConfig.showSupDialog()}).readonly(true));

            // The config is loaded before readAll, and the "submit" value is passed to readAll.
            // The row then holds TBNo_, TBDate_From, TBDate_To and SupCode_, which become the
            // service input.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            ServiceSign svr = TradeServices.TAppTranDA.searchPurFront.callLocal(this, search.dataRow());
            // On failure the page shows only the message, with no blocks or grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            ReportOptions report = new ReportOptions(this);
            // Prices are shown for every option value except upHide.
            boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;

            // Phone clients get one chunk per row of dataOut instead of grid columns.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock310101 block3 = new VuiBlock310101(chunk);
                block3.slot0(chunkStyle.getIt());
                // The order-number link is built from whichever row of dataOut is current when the
                // supplier lambda runs.
                block3.slot1(chunkStyle2.getCustomString("",
                        "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                // The detail link passes the order number as tbNo, the same name that detail()
                // reads back.
                block3.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmPurFront.detail");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }).text("明细"));

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getRowString2("供应商", "SupName_")
                        .url("_blank", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("SupInfo");
                            // getString reads SupCode_ from dataOut's current row, so the link
                            // depends on that cursor pointing at the row being drawn.
                            url.putParam("code", dataOut.getString("SupCode_"));
                            return url.getUrl();
                        }));
                block11.slot1(chunkStyle2.getUserField("主责业务", "SalesCode_", "SalesName_").row());

                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(chunkStyle.getRowString2("采购日期", "TBDate_"));
                block21.slot1(chunkStyle.getRowString2("订单交期", "ReceiveDate_"));

                // Without price permission the amount block is left out entirely rather than shown
                // empty.
                if (showInUP) {
                    VuiBlock1101 block31 = new VuiBlock1101(chunk);
                    block31.slot0(chunkStyle.getRowNumber("总金额", "TOriAmount_"));
                }
            } else {
                // Desktop layout, one grid column per field. The amount column is created only
                // when prices are allowed.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new SupField(grid, "供应商", "SupCode_", "SupName_");
                new TBLinkField(grid, "采购单号", "TBNo_");
                new DateField(grid, "采购日期", "TBDate_");
                new DateField(grid, "订单交期", "ReceiveDate_");
                new UserField(grid, "主责业务", "SalesCode_", "SalesName_");
                // 只有权限的用户才显示这些信息
                if (showInUP) {
                    new DoubleField(grid, "总金额", "TOriAmount_",4);
                }
                AbstractField opera = new OperaField(grid).setShortName("").setValue("明细");
                // The callback gets each grid record and builds the same detail URL as the phone
                // branch.
                opera.createUrl((record, url) -> {
                    url.setSite("FrmPurFront.detail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
            }
        }
        return jspPage;
    }

    /**
     * Builds the detail page for one order, reached from the list page's detail link.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");

        UIHeader header = jspPage.getHeader();
        // The left menu entry links back to the list page.
        header.addLeftMenu("FrmPurFront", "每月急单统计");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询单据中出现急单的商品");


        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPurFront.detail");) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            // The order number goes into the title, so an order number N gives the title 急单明细[N].
            header.setPageTitle(String.format("急单明细[%s]", tbNo));

            // Only the order number is sent to the service; the list page's date and supplier
            // filters are not passed on.
            ServiceSign svr = TradeServices.TAppTranDA.searchPurFrontDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            ReportOptions report = new ReportOptions(this);
            boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());

                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(chunkStyle2.getCustomRowString("采购单号", "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

                // Three cells per row: line number, unit and lead days.
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("单序", "It_"));
                block2.slot1(chunkStyle.getString2("单位", "Unit_"));
                block2.slot2(chunkStyle.getString2("前置天数", "PurFrontDay_"));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle.getNumber("数量", "Num_"));
                // Without price permission, slots 1 and 2 of this block are never filled, so only
                // the quantity shows.
                if (showInUP) {
                    block3.slot1(chunkStyle.getNumber("单价", "OriUP_"));
                    block3.slot2(chunkStyle.getNumber("金额", "OriAmount_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new TBLinkField(grid, "采购单号", "TBNo_");
                new StringField(grid, "单序", "It_", 3).setAlign("center");
                new DescSpecField(grid, "品名规格", "PartCode_");
                new StringField(grid, "单位", "Unit_", 4);
                new StringField(grid, "前置天数", "PurFrontDay_", 4);
                new DoubleField(grid, "数量", "Num_", 4);
                // Unlike the list page, these columns are always created. Without permission they
                // are hidden by setting their width to 0.
                DoubleField col7 = new DoubleField(grid, "单价", "OriUP_", 4);
                DoubleField col8 = new DoubleField(grid, "金额", "OriAmount_", 4);
                // 只有权限的用户才显示这些信息
                if (!showInUP) {
                    col7.setWidth(0);
                    col8.setWidth(0);
                }
            }

            // Totals are summed over every row of dataOut. For example, rows with quantities 2 and
            // 3 and amounts 10 and 15 give 5 and 25. Without price permission even the quantity
            // total is left out.
            if (showInUP) {
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                new StrongItem(section2).setName("数量合计").setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName("金额合计").setValue(sum.getDouble("OriAmount_"));
            }
        }
        return jspPage;
    }

    /**
     * Passes the function id to the base class's default dispatch and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
