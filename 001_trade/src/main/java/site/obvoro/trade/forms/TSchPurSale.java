/*
 * Builds a purchase-receipt analysis report page with a search form, totals, an Excel export link
 * and a detail list. The search row starts from defaults for the current month and is saved per
 * user in a memory buffer; request values are then read into it, and the row is sent to the
 * purSaleDetail trade service. If the service fails, only its message is shown. Otherwise its rows
 * are summed into toolbar totals and shown as stacked blocks on phones or as a grid elsewhere. The
 * export link passes the service id and export key, and export hands them on to the Excel export
 * queue.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TPur", name = "采购进货分析", group = MenuGroupEnum.管理报表)
@Permission("purchase.report.total")
@Component
@Scope("prototype")
public class TSchPurSale extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("采购进货分析");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // Try-with-resources closes the buffer on every exit from execute, including the early
        // return after a failed service call. The buffer is keyed by user code and form name, so
        // each user keeps their own search values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchPurSale")) {
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
            });
            // 设置默认查询条件
            DataRow dataRow = new DataRow();
            // The default range runs from the first day of the current month through today. TB_ 0
            // matches the "全部记录" option in the detail-type block, so all records are listed by
            // default. Status_ has no input block on this form.
            dataRow.setValue("TBDate_From", new FastDate().toMonthBof());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("TB_", 0);
            dataRow.setValue("Status_", "-2");
            // 开始检索代码
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TSchPurSale");
            // 依据实际情况选择显示
            int display = ViewDisplay.选择显示.ordinal();
            // The template id is "TSchPurSale_execute_search" on desktop and
            // "TSchPurSale_execute_search_phone" on a phone.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 判断是否为移动端
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            // Both dates are required and must match a four-digit year, two-digit month and
            // two-digit day joined by hyphens.
            search.addBlock(style.getDate("起始日期", "TBDate_From").required(true).pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getDate("截止日期", "TBDate_To").required(true).pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getCodeName("供应商名称", "SupCode_", new String[]{DialogConfig.showSupDialog()})).display(display);
            search.addBlock(style.getString("管理编号", "ManageNo_"));
            search.addBlock(style.getString("明细类型", "TB_").toMap("0", "全部记录").toMap("1", "进货明细").toMap("2", "退货明细")).display(display);
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("商品查询", "SearchText_").autofocus(true)
            ));

            // Blocks are added first, then the config is loaded, then the request is read. The row
            // passed to the service therefore holds the defaults overridden by any submitted
            // values.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The service gets the same row the form just filled, so every search field reaches it
            // under its block's field code.
            ServiceSign svr = TradeServices.TAppTranBG.purSaleDetail.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The sum covers every row of the service result, and each StrongItem below reads one
            // of the three summed fields.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "SpareNum_", "OriAmount_").run();

            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            new StrongItem(section1).setName("数量合计").setValue(sum.getDouble("Num_"));
            new StrongItem(section1).setName("金额合计").setValue(sum.getDouble("OriAmount_"));
            new StrongItem(section1).setName("赠品数量合计").setValue(sum.getDouble("SpareNum_"));

            // The service id and export key let the TSchPurSale.export entry rebuild the same
            // result set without re-entering the search.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setSite("TSchPurSale.export")
                    .setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // Phone clients get a chunk of blocks repeated per row instead of a grid; both layouts
            // show the same fields.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getIt());
                block2.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                // The lambda reads the chunk's current row each time it runs, so each record shows
                // its own number, for example TBNo_ "A1" with It_ "3" renders "A1-3".
                block4.slot0(chunkStyle2.getCustomRowString("异动单号-序 ", "TBNo_", () -> {
                    return dataOut.getString("TBNo_") + "-" + dataOut.getString("It_");
                }));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                // The supplier name links to SupInfo in a new window, passing the current row's
                // SupCode_ as the code parameter.
                block11.slot1(chunkStyle.getString2("供应商名称", "SupName").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }));
                block11.slot2(chunkStyle.getString2("单位", "Unit_"));

                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getNumber("包装量", "Num1_"));
                block21.slot1(chunkStyle.getNumber("采购数量 ", "Num_"));
                block21.slot2(chunkStyle.getNumber("单价", "OriUP_"));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getNumber("金额 ", "OriAmount_"));
                block3.slot1(chunkStyle.getNumber("赠品", "SpareNum_"));
                block3.ratio(1, 2);

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // The desktop grid builds the same combined "number-sequence" text through
                // createText, using the record handed to the outputer.
                StringField col1 = new StringField(grid, "异动单号-序 ", "TBNo_", 8);
                col1.setAlign("center");
                col1.setShortName("异动单号");
                col1.createText((record, outputer) -> {
                    String TBNo = record.getString("TBNo_");
                    String it = record.getString("It_");
                    outputer.print(TBNo + "-" + it);
                });
                DateField col2 = new DateField(grid, "单据日期", "TBDate_");
                col2.setAlign("center").setWidth(7);
                new SupField(grid, "供应商名称", "SupCode_", "SupName");
                new DescSpecField(grid, "品名规格", "PartCode_");
                new DoubleField(grid, "包装量", "Num1_");
                new DoubleField(grid, "数量 ", "Num_");
                new DoubleField(grid, "赠品", "SpareNum_");
                new StringField(grid, "单位", "Unit_", 4);
                new DoubleField(grid, "单价", "OriUP_");
                new DoubleField(grid, "金额 ", "OriAmount_");
            }

            // A message stored in the buffer under "msg" is shown once and then blanked, so it
            // does not reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * This is the target of the export link built in execute; the queue uses the "TSchPurSale"
     * name and the "TSchPurSale.export" entry.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchPurSale", "TSchPurSale.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function ids are routed through the base class's default dispatch.
        return super.callDefault(funcId);
    }
}
