/*
 * Shows and edits the opening cost data for products still in production. `execute` reads the
 * search fields into a row, calls the `searchPartInit` service, and shows the result as blocks on
 * phones or as a grid elsewhere. It also adds totals, an Excel export link and any message left in
 * the per-user buffer. `importInit` starts a re-import, stores its outcome text in that same
 * buffer and redirects to `execute`, which shows the text once. `saveData` takes the edited rows
 * as JSON and passes their key fields and amounts to `savePartInit`.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope makes Spring build a new instance on each lookup, so fields set while handling
 * one request are not shared with another.
 */
@Webform(module = "McProduceCost", name = "在制产品成本期初表", group = MenuGroupEnum.基本设置)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2023-11-10")
public class FrmStockPartInit extends CustomForm {

    // 在制产品成本期初录入
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 底部栏
        UIFooter footer = jspPage.getFooter();
        // The re-import button goes straight to `importInit`, while save runs the script
        // `updateData` from the file added below; `saveData` expects the edited rows as a JSON
        // `data` parameter.
        footer.addButton("重新导入", "FrmStockPartInit.importInit");
        footer.addButton("保存", "javascript:updateData('FrmStockPartInit.saveData')");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 提示栏
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查看和维护在制产品期初数据");
        section1.addLine("将所有未完成的订单做为期初数据");
        // The buffer key is the user code plus the form name, the same key `importInit` uses, so
        // the `msg` value written there is read back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStockPartInit")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");

            // 查询条件
            DataRow current = new DataRow();
            // Starting value for the row limit; the custom search button block is bound to this
            // `maxRecord` field.
            current.setValue("maxRecord", 500);
            {//查询条件
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("FrmStockPartInit");
                search.dataRow(current);
                search.buffer(buff);
                search.templateId(FrmStockPartInit.class.getSimpleName() + "_execute");
                search.strict(false);

                SsrFormStyleDefault style = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("订单单号", "tb_no_"), "maxRecord"));
                search.addBlock(style.getString("生产商品", "part_code_"));
                search.addBlock(style.getString("领料商品", "ba_code_"));
                search.loadConfig(this);
                search.strict(false);
                // Copies submitted search values into `current`, which then becomes the query sent
                // to the service.
                search.readAll(this.getRequest(), "submit");
            }

            // 数据查询
            ServiceSign svr = TradeServices.SvrStockInitCost.searchPartInit.callLocal(this, current);
            // On failure the page returns early with only the service message, so no list, totals,
            // export link or buffered message is shown.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 列表展示
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getIt());
                block3.slot1(chunkStyle.getDescSpecField(dataOut, "part_code_"));

                new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("订单单号", "tb_no_"));
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString2("期初年月", "ym_"));
                block11.slot1(blockStyle.getRowString2("单序", "it_"));

                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(blockStyle.getRowString2("单位", "Unit_"));
                block21.slot1(blockStyle.getRowNumber("预计生产数量", "make_num_"));

                VuiBlock2101 block31 = new VuiBlock2101(chunk);
                block31.slot0(chunkStyle
                        .getDescSpecField(dataOut, "材料", "descSpec", "ba_code_")
                        .descField("BADesc_")
                        .specField("BASpec_"));
                block31.slot1(blockStyle.getRowString2("材料单位", "BAUnit_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber("期初材料数量", "init_num_"));
                block4.slot1(blockStyle.getRowNumber("期初材料金额", "init_amount_"));
                new VuiBlock1101(chunk).slot0(blockStyle.getRowNumber("期初入库数量", "total_num_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "材料商品编号", "ba_code_", 4);
                new StringField(grid, "期初年月", "ym_", 3).setAlign("center");
                new TBLinkField(grid, "订单单号", "tb_no_");
                new StringField(grid, "单序", "it_", 3);
                new DescSpecField(grid, "品名规格", "part_code_");
                new StringField(grid, "单位", "Unit_", 3).setAlign("center");
                new DoubleField(grid, "预计生产数量", "make_num_", 4);
                DescSpecField col7 = new DescSpecField(grid, "材料", "ba_code_");
                col7.setDescField("BADesc_");
                col7.setSpecField("BASpec_");
                new StringField(grid, "材料单位", "BAUnit_", 4).setAlign("center");
                new DoubleField(grid, "期初材料数量", "init_num_", 5);
                // This is the only column made editable. It matches `saveData`, which sends back
                // `init_amount_` together with `tb_no_`, `it_` and `ba_code_`.
                new DoubleField(grid, "期初材料金额", "init_amount_", 5).setReadonly(false);
                new DoubleField(grid, "期初入库数量", "total_num_");
            }

            // 合计数据
            SumRecord sr = new SumRecord(dataOut);
            // Totals cover only the rows the service returned, which the `maxRecord` search field
            // bounds. Example: rows with amounts 10.5 and 4.5 give a total amount of 15.0.
            sr.addField("init_num_", "init_amount_").run();

            // 数据合计
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("数据合计");
            new StrongItem(section3).setName("期初总数量").setValue(sr.getDouble("init_num_"));
            new StrongItem(section3).setName("期初总金额").setValue(sr.getDouble("init_amount_"));

            // 导出数据
            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            // The service id and its export key go into the link as parameters for the
            // `exportList` request.
            section4.addUrl()
                    .setSite("FrmStockPartInit.exportList")
                    .setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
            // 查询消息
            String msg = jspPage.getValue(buff, "msg");
            // A message left by `importInit` is shown once and then cleared in the buffer, so
            // reloading the page does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportList() throws WorkingException {
        // Hands the export to the Excel queue, naming this form and the address of this method.
        return new ExportExcelQueue(this).export("FrmStockPartInit", "FrmStockPartInit.exportList");
    }

    // 保存数据
    public void saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        DataSet dataSet = new DataSet();
        dataSet.setJson(getRequest().getParameter("data"));
        // When the posted JSON holds no rows, the user gets a message and no service is called.
        if (dataSet.eof()) {
            rm.setMessage("没有需要保存的数据");
            getResponse().getWriter().print(rm);
            return;
        }
        // Only the three identifying fields and the edited amount are copied, so other grid
        // columns posted by the page are not sent to the service.
        DataSet ds = new DataSet();
        while (dataSet.fetch()) {
            ds.append();
            ds.setValue("tb_no_", dataSet.getString("tb_no_"));
            ds.setValue("it_", dataSet.getString("it_"));
            ds.setValue("ba_code_", dataSet.getString("ba_code_"));
            ds.setValue("init_amount_", dataSet.getDouble("init_amount_"));
        }
        ServiceSign svr = TradeServices.SvrStockInitCost.savePartInit.callLocal(this, ds);
        // The result is set to true only on success; on failure just the service's message is
        // returned.
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(rm);
    }

    // 重新导入
    public IPage importInit() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmStockPartInit")) {
            // Sends a fixed `type` value of 2 to the import service.
            DataRow dataIn = DataRow.of("type", 2);
            ServiceSign svr = TradeServices.SvrStockInitCost.importInit.callLocal(this, dataIn);
            if (svr.isFail()) {
                // The outcome text is kept in the shared buffer instead of being shown here,
                // because the browser is redirected to `execute` and sees it there.
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "后台正在导入数据，完成后将会发送消息提醒您导入完成！");
            }
            // Returning inside try-with-resources closes the buffer before the redirect page goes
            // back, so the stored message is written before `execute` reads it.
            return new RedirectPage(this, "FrmStockPartInit");
        }
    }


    @Override
    public String _call(String funcId) throws Exception {
        // Hands every function id to the parent's default dispatch.
        return super.callDefault(funcId);
    }
}
