/*
 * Builds a purchasing report of how many times each product was ordered from the same supplier
 * within a date range, plus a drill-down page listing the order lines behind one supplier and
 * product pair. execute keeps its search conditions in a per-user memory buffer named
 * "FrmPurRepeat" and calls the local searchPurRepeat service. It then renders a phone card layout
 * or a desktop grid, and each row links to detail with supCode and partCode. detail reopens that
 * same buffer to reuse the date range, calls searchPurRepeatDetail, and hides prices and totals
 * when the user's report options hide unit prices.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;

/**
 * Prototype scope makes the container build a new form instance on every lookup, so
 * request-specific state on the form is not shared between requests.
 */
@Webform(module = "TPur", name = "重复下单统计", group = MenuGroupEnum.选购菜单)
@Permission("purchase.report.total")
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@LastModified(name = "王明", date = "2023-11-20")
public class FrmPurRepeat extends CustomForm {

    /**
     * Reads the search conditions, queries the summary service and renders one row per supplier
     * and product pair; when the service fails, only the error message is shown.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("每月重复下单统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("统计每月采购订单中同一商品向同一供应商采购2次及以上的单据");
        // The buffer key (user code plus "FrmPurRepeat") is the same one detail opens to read
        // TBDate_From and TBDate_To, so renaming either field here breaks the drill-down's date
        // range; try-with-resources closes it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPurRepeat")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });

            // 准备查询条件
            DataRow dataRow = new DataRow();
            // Defaults span the first to the last day of the current month; they only seed the row
            // before readAll applies submitted values.
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(dataRow).action("FrmPurRepeat").strict(false);
            // The simple class name is concatenated without a separator, giving the template id
            // "FrmPurRepeatexecute_search".
            search.templateId(FrmPurRepeat.class.getSimpleName() + "execute_search");
            SsrFormStyleDefault style = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getString("商品搜索", "SearchText_").autofocus(true)));

            // The pattern limits typed dates to four-digit year, two-digit month and two-digit day
            // separated by hyphens.
            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}"));

            search.addBlock(style.getCodeName("供应商名称", "SupCode_", DialogConfig.showSupDialog()));

            search.loadConfig(this);
            // After readAll, the form's dataRow holds SearchText_, TBDate_From, TBDate_To and
            // SupCode_, and the whole row is passed to the service unchanged.
            search.readAll(getRequest(), "submit");

            // 查询数据
            var svr = TradeServices.TAppTranDA.searchPurRepeat.callLocal(this, search.dataRow());
            // On failure the page returns with just the message; no list or grid is added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 渲染页面
            if (getClient().isPhone()) {
                // 手机端
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock310101 block3 = new VuiBlock310101(chunk);
                block3.slot0(chunkStyle.getIt());
                block3.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // The lambda reads dataOut's current row, so it relies on the chunk positioning
                // dataOut on the record being rendered; its parameter names must match the ones
                // detail reads.
                block3.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmPurRepeat.detail");
                    url.putParam("supCode", dataOut.getString("SupCode_"));
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    return url.getUrl();
                }).text("明细"));

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                // The supplier name opens the SupInfo page for that supplier code in a new window.
                block11.slot0(chunkStyle.getRowString2("供应商", "SupName_").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }));
                block11.slot1(chunkStyle.getRowString2("采购次数", "Num_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new SupField(grid, "供应商", "SupCode_", "SupName_");
                new DescSpecField(grid, "品名规格", "PartCode_");
                // Here Num_ is the repeat count returned by the service, not an order quantity.
                new DoubleField(grid, "采购次数", "Num_", 4);
                // An empty short name leaves the column header blank, and every cell shows the
                // same link text.
                AbstractField opera = new OperaField(grid).setShortName("").setValue("明细");

                // Unlike the phone branch, the grid passes each record directly, so this link does
                // not depend on dataOut's cursor.
                opera.createUrl((record, url) -> {
                    url.setSite("FrmPurRepeat.detail");
                    url.putParam("supCode", record.getString("SupCode_"));
                    url.putParam("partCode", record.getString("PartCode_"));
                });
            }
        }
        return jspPage;
    }

    /**
     * Shows every order line for one supplier and product within the date range chosen on the
     * summary page, with quantity and amount totals when prices are visible.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPurRepeat", "每月重复下单统计");
        header.setPageTitle("统计明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("商品重复下单明细");
        try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPurRepeat")) {
            // Two buffers are open at once: the outer one is execute's search buffer, and the
            // inner one belongs to this page and supplies supCode and partCode.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPurRepeat.detail")) {

                String tbDate_From = jspPage.getValue(buffSearch, "TBDate_From");
                String tbDate_to = jspPage.getValue(buffSearch, "TBDate_To");
                // The check uses only the start date. With no stored range, this page defaults to
                // the first of the month through today rather than month end as execute does, and
                // writes both values back so the summary page sees them later.
                if ("".equals(tbDate_From)) {
                    tbDate_From = new Datetime().toMonthBof().getDate();
                    tbDate_to = new Datetime().getDate();
                    buffSearch.setValue("TBDate_From", tbDate_From);
                    buffSearch.setValue("TBDate_To", tbDate_to);
                }

                section.addLine("日期范围：%s~%s", tbDate_From, tbDate_to);
                String supCode = jspPage.getValue(buff, "supCode");
                String partCode = jspPage.getValue(buff, "partCode");
                // The supplier's short name is resolved from the supplier code through a batch
                // cache of SupInfoEntity.
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                section.addLine("供应商：" + sl.getOrDefault(SupInfoEntity::getShortName_, supCode));
                section.addLine("商品编号：" + partCode);

                // The detail service is filtered by the same supplier, product and date range that
                // the page header displays.
                var svr = TradeServices.TAppTranDA.searchPurRepeatDetail.callLocal(this,
                        DataRow.of("SupCode_", supCode, "PartCode_", partCode, "TBDate_From", tbDate_From, "TBDate_To",
                                tbDate_to));

                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                // 渲染页面
                ReportOptions report = new ReportOptions(this);
                // showInUP is true for every option value except upHide. It controls the price
                // slots on phones, the price column widths on desktop, and whether totals are
                // computed at all.
                boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;

                if (getClient().isPhone()) {
                    // 手机端
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());

                    VuiBlock3201 block1 = new VuiBlock3201(chunk);
                    block1.slot0(chunkStyle2.getCustomString("采购单号", "TBNo_", () -> {
                        // The order number is rendered as a link built from dataOut's current
                        // record.
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
                    }));
                    block1.slot1(chunkStyle.getString2("单序", "It_"));
                    block1.slot2(chunkStyle.getString2("单位", "Unit_"));

                    VuiBlock3201 block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getNumber("数量", "Num_"));
                    // On phones the price and amount slots are simply not filled when prices are
                    // hidden.
                    if (showInUP) {
                        block2.slot1(chunkStyle.getNumber("单价", "OriUP_"));
                        block2.slot2(chunkStyle.getNumber("金额", "OriAmount_"));
                    }
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    new ItField(grid);
                    new TBLinkField(grid, "采购单号", "TBNo_");
                    StringField col2 = new StringField(grid, "单序", "It_", 3);
                    col2.setAlign("center");
                    new DescSpecField(grid, "品名规格", "PartCode_");
                    new StringField(grid, "单位", "Unit_", 4);
                    new DoubleField(grid, "数量", "Num_", 4);
                    DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
                    DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_", 4);
                    // On desktop the price columns still exist but get zero width, so their data
                    // stays in the grid.
                    if (!showInUP) {
                        col6.setWidth(0);
                        col7.setWidth(0);
                    }
                }
                // Totals appear only when prices are visible, so the quantity total is hidden
                // along with the amount total.
                if (showInUP) {
                    // SumRecord adds Num_ and OriAmount_ across all rows of dataOut, and the sums
                    // are read back with getDouble after run.
                    SumRecord sum = new SumRecord(dataOut);
                    sum.addField("Num_", "OriAmount_");
                    sum.run();

                    UISheetLine section2 = new UISheetLine(toolbar);
                    section2.setCaption("数据合计");
                    new StrongItem(section2).setName("数量合计").setValue(sum.getDouble("Num_"));
                    new StrongItem(section2).setName("金额合计").setValue(sum.getDouble("OriAmount_"));
                }

            }
        }

        return jspPage;
    }

    /**
     * Function dispatch is left entirely to the default handling of the base class.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
