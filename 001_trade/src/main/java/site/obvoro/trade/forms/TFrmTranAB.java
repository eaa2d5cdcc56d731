package site.obvoro.trade.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.qcManage.form.FrmTranQC;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-10")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("进货单");

        PassportRecord ps = new PassportRecord(this, "purchase.stock.in");
        ReportOptions report = new ReportOptions(this);

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加单据", "TFrmTranAB.appendStep1");

        // The buffer is keyed by user and form name, so search conditions and the one-shot "msg"
        // persist per user between requests. The try-with-resources releases it when the page is
        // built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAB.class.getSimpleName())) {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
                html.println("setFocusSelect('TBNo_');");
            });

            // 检索表单
            DataRow dataRow = new DataRow();
            // These are only starting values. The buffer and request read below override them, so
            // the default is today's orders with status -2 and at most 500 rows.
            dataRow.setValue("SearchText_", "AB*");
            dataRow.setValue("TBNo_", "AB*");
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            // Non-strict mode lets the form hold fields, such as PurNo_ and SupBCNo_, that may not
            // match the default data row exactly.
            search.strict(false);
            search.dataRow(dataRow);
            // 设置提交至可指定的页面
            search.action("TFrmTranAB");
            // On phones the optional conditions start hidden. On PC they can be shown on demand,
            // and a separate template is used so each device keeps its own layout.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            search.addBlock(style.getString("进货单号", "TBNo_")).display(display);
            // The date range is always displayed regardless of device, and input must match
            // yyyy-MM-dd.
            search.addBlock(style.getDateRange("日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}"))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getCodeName("供应商名称", "SupCode_",
                    new String[]{DialogConfig.showSupDialog()})).display(display);
            // 是否允许查看制单人员与更新人员条件
            boolean showAllCus = ShowAllCus.isOn(this);
            // Creator and updater filters appear only when the user may see all customers'
            // documents.
            if (showAllCus) {
                search.addBlock(style.getCodeName("制单人员", "AppUser_",
                        new String[]{DialogConfig.showUserDialog()})).display(display);
                search.addBlock(style.getCodeName("更新人员", "UpdateUser_",
                        new String[]{DialogConfig.showUserDialog()})).display(display);
            }
            SsrBlock statusMap = search.addBlock(StatusField.get("Status_"));
            // getHeadOutElseThrow fails the whole page if the workflow-option lookup fails, unlike
            // the search call below, which is handled.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.AB.name())).getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                // Status 2 is selectable only when approval workflow is on for AB documents.
                statusMap.toMap("2", "签核状态");
            }
            search.addBlock(style.getString("采购单号", "PurNo_")).display(display);
            search.addBlock(style.getString("销售单号", "SupBCNo_")).display(display);
            search.loadConfig(this);
            // Must run after every block is added, so that each field picks up its submitted
            // value.
            search.readAll(this.getRequest(), "submit");

            // 读取数据
            ServiceSign svr = StockServices.TAppTranAB.search.callLocal(this, search.dataRow());
            // On search failure the error is shown on an otherwise empty page, and the export
            // links and totals are not built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Amount and cash-paid columns, and the amount total, appear only when the user's
            // price option is not upHide. Tax is always shown.
            boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAB.modify");
                    // The lambda reads the DataSet's current row, so it depends on the chunk
                    // positioning dataOut on each record as it renders.
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("供应商", "SupName_").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }));
                block11.slot1(chunkStyle.getString2("入库日期", "TBDate_"));
                block11.slot2(chunkStyle.getString2("印数", "PrintTimes_"));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getNumber("税金", "Tax_"));
                if (showInUP) {
                    block2.slot1(chunkStyle.getNumber("金额", "TOriAmount_"));
                    block2.slot2(chunkStyle.getNumber("现金付款", "CashAmount_"));

                    VuiBlock2201 block3 = new VuiBlock2201(chunk);
                    block3.slot0(chunkStyle2.getUserField("建档人员", "AppUser_", "AppName"));
                    block3.slot1(chunkStyle2.getUserField("更新人员", "UpdateUser_", "UpdateName"));
                    block3.ratio(1, 2);
                } else {
                    // With prices hidden, the two user fields move into the freed slots, so the
                    // phone layout keeps three slots per row without an extra block.
                    block2.slot1(chunkStyle2.getUserField("建档人员", "AppUser_", "AppName"));
                    block2.slot2(chunkStyle2.getUserField("更新人员", "UpdateUser_", "UpdateName"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                AbstractField col1 = new TBNoField(grid, "进货单号", "TBNo_", "Status_").setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmTranAB.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, "入库日期", "TBDate_");
                new SupField(grid, "供应商", "SupCode_", "SupName_");
                if (showInUP) {
                    new DoubleField(grid, "金额", "TOriAmount_", 4);
                    new DoubleField(grid, "现金付款", "CashAmount_", 4);
                }
                new DoubleField(grid, "税金", "Tax_", 4);
                new StringField(grid, "送货单号", "SupBCNo_", 6);
                new StringField(grid, "印数", "PrintTimes_", 3).setAlign("center");
                DateTimeField col7 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
                AbstractField col9 = new StringField(grid, "管理编号", "ManageNo_", 4);
                DoubleField col10 = new DoubleField(grid, "合计数量", "SumNum_", 4);
                AbstractField col12 = new StringField(grid, "仓别", "WHCode_", 4).setAlign("center");
                UserField col13 = new UserField(grid, "建档人员", "AppUser_", "AppName");
                UserField col14 = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName");
                // 备注
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_");
                // 签核进度
                AbstractGridLine line3 = grid.getLine(2);
                new StringField(line3, "", "blank");
                new StringField(line3, "签核进度", "CheckRecord");
                // 自定表格
                List<AbstractField> items = new ArrayList<>();
                items.add(col7);
                items.add(col9);
                items.add(col10);
                items.add(col12);
                items.add(col13);
                items.add(col14);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Only the columns listed here can be rearranged by the saved layout. The last
                // argument is true only when the search returned rows, so an empty result is
                // passed as false.
                gcm.loadFromMongo(TFrmTranAB.class.getSimpleName(), items, grid.dataSet().size() > 0);
                // Each detail line is hidden when its text field is empty. Any line whose fields
                // do not include Remark_ is treated as the approval-progress line, so a further
                // detail line would be shown or hidden by CheckRecord.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });
                // Spans all master-line columns except the first, which the blank cell added just
                // before the remark occupies, so the remark lines up under the data columns.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // Unlike the remark line, this spans the full master-line width, so the progress
                // row is one cell wider than the remark row.
                line3.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // Totals come from every returned row, not just the rows shown, so they cover up to
            // MaxRecord_ rows (500 by default). The amount is summed even when prices are hidden;
            // it is only left out of the display below.
            double totalToriAmount = 0, totalNum = 0, totalTax = 0;
            // Rewinds the cursor, because the grid and chunk above were bound to the same DataSet
            // and may have moved it.
            dataOut.first();
            while (dataOut.fetch()) {
                totalToriAmount += dataOut.getDouble("TOriAmount_");
                totalNum += dataOut.getDouble("SumNum_");
                totalTax += dataOut.getDouble("Tax_");
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("进货单可用于库存不足时补充库存。");
            help.addLine("点击单号可进行单据维护。");

            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl()
                    .setName("采购订单")
                    .setSite("TFrmTranDA");
            if (!getClient().isPhone()) {
                section1.addUrl()
                        .setName("表格自定义")
                        .setSite("TFrmTranAB.setExecuteCustomGrid");
            }
            section1.addUrl()
                    .setName("从云仓进货导入")
                    .setSite("TFrmTranAB.importFromCsm");
            // Export links and the totals section appear only when the search found rows. Export
            // additionally needs output permission.
            if (dataOut.size() > 0) {
                if (ps.isOutput()) {
                    UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                    UrlRecord url1 = section2.addUrl();
                    url1.setName("导出所有的进货单明细")
                            .setSite("TFrmTranAB.exportDetail");
                    // The export reuses the search service id and export key, so the export runs
                    // with the same conditions as this listing.
                    url1.putParam("service", svr.id());
                    url1.putParam("exportKey", svr.getExportKey());
                    UrlRecord url2 = section2.addUrl();
                    url2.setName("导出所有的进货单清单")
                            .setSite("TFrmTranAB.exportList");
                    url2.putParam("service", svr.id());
                    url2.putParam("exportKey", svr.getExportKey());
                }
                // 数据合计
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");
                if (showInUP) {
                    new StrongItem(section3).setName("合计金额").setValue(totalToriAmount);
                }
                new StrongItem(section3).setName("合计数量").setValue(totalNum);
                new StrongItem(section3).setName("合计税金").setValue(totalTax);
            }

            // Shows a message left by another action, such as copy, once, then clears it so a
            // refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportDetail() throws WorkingException {
        // The detail export downloads through GetDetailData1. The list export uses the default
        // download, presumably the search service passed in the URL.
        return new ExportExcelQueue(this).setDownloadService(StockServices.TAppTranAB.GetDetailData1).export(TFrmTranAB.class.getSimpleName(), "TFrmTranAB.exportDetail");
    }

    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmTranAB.class.getSimpleName(), "TFrmTranAB.exportList");
    }

    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranAB.class.getSimpleName(), "进货单");
        TFrmTranAB_modify_document build = (TFrmTranAB_modify_document) Application.getBean(this,
                TFrmTranAB_modify_document.class);
        build.setOwner(this);
        build.setJspPage(jspPage);
        build.setServiceDownload("TAppTranAB.download");
        build.setServiceModify("TAppTranAB.modify");
        build.setServiceUpdateStatus("TAppTranAB.update_status");
        return build.execute();
    }

    public IPage copy() {
        // Uses the modify page's buffer, so tbNo is the document most recently opened in modify.
        // Without one, tbNo is whatever the buffer holds.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String it = getRequest().getParameter("it");
            String tbNo = buff.getString("tbNo");
            ServiceSign svr = StockServices.TAppTranAB.copyBody.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it));
            // The result is stored for the modify page to show after the redirect, because the
            // redirect drops this request's state.
            buff.setValue("msg", svr.isFail() ? svr.message() : "复制成功");
            return new RedirectPage(this, "TFrmTranAB.modify");
        }
    }

    public IPage submission() throws DataException {
        String tbNo = getRequest().getParameter("tbNo");
        return FrmTranQC.submission(this, TFrmTranAB.class.getSimpleName(), tbNo);
    }

    public IPage setExecuteProdayDetail() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmTranAB.prodayDetail", "分箱数据维护");
        page.setOwnerPage("TFrmTranAB.prodayDetail");
        page.setAction(TFrmTranAB.class.getSimpleName() + ".setExecuteProdayDetail");
        page.call();
        return page;
    }
}
