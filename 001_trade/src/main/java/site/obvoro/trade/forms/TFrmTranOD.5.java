package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableProductSubmitCheck;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CredentialTicket;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.custom.CustomServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.NumBadgeItem;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.UIPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.trade.report.LackODReport;
import site.obvoro.trade.report.NoticeODReport;
import site.obvoro.trade.report.TranODReport;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "李华", date = "2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {

    public interface TFrmTranOD_modifyImpl extends PluginsImpl {
        void modify_phone_attachColumn(DataGrid grid, List<StringField> grids);

        /**
         * 为网格添加其它栏位
         */
        void modify_addGridColumn(DataGrid grid, TUserUPControl form);

        /**
         * 单据 额外打印
         */
        void modify_attachPrintReport(UISheetUrl sheetUrl, DataRow head, ExportFile export);

        /**
         * 单据 扩展功能
         */
        default void modify_attachUrl(UISheetUrl sheet, DataSet dataOut) {
        }

    }

    /**
     * 添加 功能
     */
    private void initLinkOpera(UIPage page, DataSet dataOut, boolean orderMenu, UIFooter footer,
                               List<TFrmTranOD_modifyImpl> plugins) throws WorkingException {
        UIToolbar toolBar = page.getToolBar();
        int status = dataOut.head().getInt("Status_");
        String tbNo = dataOut.head().getString("TBNo_");
        String cusCode = dataOut.head().getString("CusCode_");
        String manageNo = dataOut.head().getString("ManageNo_");
        UISheetUrl sheet = new UISheetUrl(toolBar);
        if (status == 0) {
            UrlRecord url = sheet.addUrl();
            url.setName("从历史销售订单导入");
            url.setSite("TFrmTranOD.selectHistoryOD");
            url = sheet.addUrl();
            url.setName("从进货单导入");
            url.setSite("TFrmTranOD.abToOdStep1");
            url = sheet.addUrl();
            url.setName("从采购订单导入");
            url.setSite("TFrmTranOD.selectDAToOD");
            url.putParam("cusCode", cusCode);
            url = sheet.addUrl();
            url.setName("从在线订货单导入");
            url.setSite("TFrmTranOD.selectOEToOD");
            url.putParam("cusCode", cusCode);
            url = sheet.addUrl();
            url.setName("临时优惠");
            url.setSite("javascript:callForm('TFrmTranOD.tempPreferential');");
            url = sheet.addUrl();
            url.setName("更新单价");
            url.setSite("TFrmTranOD.updateOriUP");
            url = sheet.addUrl();
            url.setName("批次删除");
            url.setSite("TFrmTranOD.batchDeleteDetail").putParam("tbNo", tbNo);
            sheet.addUrl().setName("按品名规格排序").setSite("TFrmTranOD.setItByDesc");
            UrlRecord urlKind = sheet.addUrl();
            urlKind.setName("按类别及品名规格排序").setSite("TFrmTranOD.setSortByClassDesc");
            // Always true here, since the enclosing branch already requires status 0, so the Excel
            // import link is added for every draft order.
            if (status == 0) {
                UrlRecord importFromExcel = sheet.addUrl();
                importFromExcel.setName("从Excel导入");
                importFromExcel.setSite("TFrmTranOD.importExcel").putParam("tbNo", tbNo);
            }
            if (!getClient().isPhone()) {
                url = sheet.addUrl();
                url.setName("表格自定义");
                url.setSite("TFrmTranOD.setCustomGrid");
            }
            if (CusMenus.isOrderMenu(this, "FrmCoupon")) {
                url = sheet.addUrl();
                url.setName("优惠券");
                url.setSite("FrmCoupon.selectCoupon");
                url.putParam("cusCode", dataOut.head().getString("CusCode_"));
                url.putParam("tbNo", tbNo);
            }
            // This block runs only for one specific corporation number and calls a corp-specific
            // customer-part service.
            if ("224023".equals(this.getCorpNo())) {
                ServiceSign callLocal = CustomServices.TApp164003CusPart.download.callLocal(this,
                        DataRow.of("CusCode_", dataOut.head().getString("CusCode_"), "PartCode_",
                                dataOut.head().getString("PartCode_")));
                // An empty result from the customer-part download means no packaging spec exists
                // yet, so the link opens the append form; otherwise it opens the modify form for
                // the existing record.
                String formName = callLocal.dataOut().eof() ? "TFrm164003CusPart.append"
                        : "TFrm164003CusPart.modify";
                url = sheet.addUrl();
                url.setName("包装规格维护");
                url.setSite(formName).setTarget("_blank");
                url.putParam("cusCode", dataOut.head().getString("CusCode_"));
                url.putParam("cusName", dataOut.head().getString("CusName_"));
                url.putParam("spec", dataOut.head().getString("Spec_"));
                url.putParam("desc", dataOut.head().getString("Desc_"));
                url.putParam("partCode", dataOut.head().getString("PartCode_"));
            }
            if (EnableProductSubmitCheck.isOn()) {
                url = sheet.addUrl();
                url.setName("从客诉单导入");
                url.setSite("TFrmTranOD.importKS");
                url.putParam("cusCode", dataOut.head().getString("CusCode_"));
            }

            // Plugins run after all built-in draft links, so any links they add appear at the end
            // of the draft-only list.
            plugins.forEach((item) -> {
                item.modify_attachUrl(sheet, dataOut);
            });
        } else {
            // Assumes ManageNo_ is never null; a null manage number would throw here. Orders whose
            // manage number starts with "OW" get no "create sales slip" link and may only offer
            // the modify button.
            if (!manageNo.startsWith("OW")) {
                UrlRecord url = sheet.addUrl();
                url.setName("生成销售单");
                url.setSite("javascript:createBC(%s,'%s')", orderMenu, tbNo);
            } else if (ObvoroCommon.checkCwCodeRepair(this, dataOut.head().getString("WHCode_"))) {
                UrlRecord urlOW = new UrlRecord();
                urlOW.setSite("TFrmTranOD.modifyFromOW");
                urlOW.putParam("tbNo", tbNo);
                footer.addButton("修改单据", urlOW.getUrl());
            }
            sheet.addUrl().setName("更新出货进度").setSite("javascript:callForm('TFrmTranOD.updateODProcess');");
        }
        // The attachment link is hidden only for status -1. Its badge counts files for this order,
        // and the current status is passed so the upload page can decide what is allowed.
        if (status != -1) {
            sheet.addUrl(NumBadgeItem.get(page, "夹带附档", "TFrmTranOD.uploadFile", tbNo))
                    .putParam("status", String.valueOf(status));
        }
        if (status == 2) {
            UrlRecord url = sheet.addUrl();
            url.setName("查看签核记录");
            url.setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
        }
        sheet.addUrl().setName("统计赠品数量").setSite("javascript:collectSpare('TFrmTranOD.collectSpare')");
        sheet.addUrl().setName("重取库存").setSite("javascript:callForm('TFrmTranOD.updateStock');");
        sheet.addUrl().setName("更新商品资料品名规格").setSite("TFrmTranOD.updateDescSpec");
        sheet.addUrl().setName("开下一张单").setSite("TFrmTranOD.appendHead?code=%s", cusCode);
        // The ticket is built from the order's TB_ type and then tagged with this order number, so
        // the equals test compares both type and number against the ticket held in memory.
        CredentialTicket current = TicketFactory.create(dataOut.head().getString("TB_"));
        CredentialTicket memory = TicketFactory.load(this);
        current.setTBNo(tbNo);
        // The copy and paste links are offered only when the ticket in memory is not this same
        // order, which stops an order from being pasted onto itself.
        if (!current.equals(memory)) {
            UrlRecord url = sheet.addUrl();
            url.setName("复制此单到内存");
            url.setSite(String.format("javascript:saveTicket('%s','%s')", current.getTB(), tbNo));
            // Pasting changes detail lines, so it is offered only for a draft order and only when
            // something has been copied.
            if (status == 0 && memory != null) {
                url = sheet.addUrl();
                url.setName("粘贴");
                url.setSite(memory.getPasteUrl("TFrmTranOD.modify", tbNo));
            }
        }
    }

    /**
     * 打印 功能
     */
    private void initPrintReport(UISheetUrl sheet, DataRow head, String tbNo, ExportFile export) {
        // Status is read as a string so it can be passed straight through as a URL parameter and
        // compared with "1".
        String status = head.getString("Status_");
        UrlRecord url;
        // 出货通知单
        url = sheet.addUrl();
        url.setName("出货通知单");
        url.setSite("TFrmTranOD.sendPrint");
        url.putParam("service", export.getService());
        url.putParam("key", export.getKey());
        url.putParam("tbNo", tbNo);
        url.putParam("status", status);
        url.putParam("class", "TExportTranOD");
        url.putParam("printClassName", "TRptStockCWOD");
        url.putParam("type", "CWOD");
        // 欠货单
        url = sheet.addUrl();
        url.setName("欠货单");
        url.setSite("TFrmTranOD.sendPrint");
        url.putParam("service", export.getService());
        url.putParam("key", export.getKey());
        url.putParam("tbNo", tbNo);
        url.putParam("status", status);
        url.putParam("class", "TExportTranOD");
        url.putParam("printClassName", "TRptTranBackOD");
        url.putParam("type", "BackOD");

        // 订货单
        url = sheet.addUrl();
        url.setName("订货单");
        url.setSite("TFrmTranOD.sendPrint");
        url.putParam("service", export.getService());
        url.putParam("key", export.getKey());
        url.putParam("tbNo", tbNo);
        url.putParam("status", status);
        url.putParam("class", "TExportTranOD");
        url.putParam("printClassName", "TRptTranOD");
        url.putParam("type", "TranOD");
        // Extra plugin print options are attached only when the order status is "1".
        if ("1".equals(status)) {
            Plugins.attachPrint(this, sheet, tbNo, null, null, "modify");
        }

        // Plugins are looked up again here rather than passed in, so every registered modify
        // plugin can append print links after the built-in ones.
        PluginsFactory.getPluginsList(this, TFrmTranOD_modifyImpl.class)
                .forEach((item) -> {
                    item.modify_attachPrintReport(sheet, head, export);
                });
    }

    /**
     * 批次删除
     */
    public IPage batchDeleteDetail() throws CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改");
        header.setPageTitle("批次删除明细");

        UIToolbar right = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(right);
        section.addLine("批次删除订单明细");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("it");
        footer.addButton("删除", "javascript:submitForm('form2');");

        // This buffer shares the "TFrmTranOD.modify" key with the modify page, which is how tbNo
        // and messages pass between the modify, batch delete and redirect pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a tbNo in the buffer the order cannot be reloaded, so the page stops early
            // with only the message.
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("销售订单单号为空，请重新进入此页面！");
                return jspPage;
            }
            LocalService svr = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusCode = dataOut.head().getString("CusCode_");
            // A missing customer throws CusNotFindException instead of falling back to a default
            // price level, because the price-visibility rule depends on this level.
            CusInfoEntity.OutUPLevelEnum outUpLevel = cl.get(cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode))
                    .getOutUPLevel_();
            TUserUPControl upControl = report.getUpControl(outUpLevel);
            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("TFrmTranOD.batchDelete");
            form.addHidden("tbNo", tbNo);
            form.setId("form2");
            DataGrid grid = jspPage.createGrid(form, dataOut);
            {
                // Each checkbox posts the line's It_ value under the name "it"; batchDelete reads
                // these values, and the footer check-all targets the same id.
                CustomField select = new CustomField(grid, "选择", 2);
                select.setShortName("").setAlign("center");
                select.createText((dataSet, output) -> {
                    output.print(String.format("<input type=\"checkbox\" name=\"it\" value=\"%s\" />",
                            dataSet.getInt("It_")));
                });
                StringField it = new StringField(grid, "序", "It_", 3);
                it.setShortName("");

                // 显示商品的图片
                if (CorpConfig.showPartImage(this)) {
                    StringField col17 = new StringField(grid, "商品图片", "ImgUrl_", 5);
                    col17.createText((dataSet, output) -> {
                        String url = dataSet.getString("ImgUrl_");
                        if (!"".equals(url)) {
                            // 显示商品图片
                            UIImage image = new UIImage();
                            image.setSrc(url).setWidth("100").setHeight("100");
                            image.output(output);
                        } else {
                            output.print("");
                        }
                    });
                }
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                boolean isItem = EnableTranDetailCW.isOn(this);
                StringField col2 = new StringField(grid, "仓别", "CWCode_", 5);
                if (!isItem) {
                    // A width of 0 hides the column but keeps it defined, so the grid layout stays
                    // the same whether or not detail warehouses are enabled.
                    col2.setWidth(0);
                }
                AbstractField col10 = new DoubleField(grid, "仓存量", "CurStock_", 4);
                new DoubleField(grid, "包装量", "Rate1_", 3);
                /*
                 * 按照集团设置决定件数输入框，是否显示与编辑
                 */
                boolean isForm2 = EnablePackageNumInput.isOn(this);
                DoubleField col11 = new DoubleField(grid, "件数", "Num1_", 3);
                // The pieces field can be edited only when package-number input is enabled for the
                // corporation.
                col11.setReadonly(!isForm2);
                DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
                AbstractField col4 = new DoubleField(grid, "标准价", "GoodUP_", 3);
                DoubleField col5 = new DoubleField(grid, "折数", "Discount_", 3);
                DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
                AbstractField col7 = new DoubleField(grid, "金额", "OriAmount_", 3);
                BooleanField col9 = new BooleanField(grid, "赠品", "IsFree_", 2);

                // 判断是否显示价格相关栏位
                if (upControl == TUserUPControl.upHide) {
                    col4.setWidth(0);
                    col5.setWidth(0);
                    col6.setWidth(0);
                    col7.setWidth(0);
                }

                // On a phone the grid is rebuilt as stacked lines. Columns not added to a line,
                // such as pieces and pack rate, are not shown there.
                if (getClient().isPhone()) { // 手机版
                    grid.addLine().addItem(select, it, col1);
                    PhoneLine line2 = grid.addLine();
                    if (isItem) {
                        line2.addItem(col2);
                    }
                    line2.addItem(col10).setTable(true);
                    if (upControl != TUserUPControl.upHide) {
                        grid.addLine().addItem(col4, col5).setTable(true);
                        grid.addLine().addItem(col6, col7).setTable(true);
                    }
                    grid.addLine().addItem(col3, col9).setTable(true);
                }
            }
            // 显示错误讯息
            String msg = jspPage.getValue(buff, "msg");
            // The message is cleared after it is shown, so a refresh does not show the same delete
            // result again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage batchDelete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify");
             TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            String tbNo = getRequest().getParameter("tbNo");
            // Deletions are made on the loaded order dataset and saved together by modify(), so
            // either all selected lines are saved or the save fails as one.
            DataSet dsOD = obj.open(tbNo);
            String[] its = getRequest().getParameterValues("it");
            // If nothing was selected, no parameters are sent and its is null. The order is still
            // saved unchanged and reported as deleted.
            if (its != null) {
                for (String it : its) {
                    // Line numbers that are no longer in the order, for example after a stale
                    // page, are skipped instead of causing an error.
                    if (dsOD.locate("It_", it)) {
                        dsOD.delete();
                    }
                }
            }
            // On a failed save the error goes into the shared buffer and the user returns to the
            // selection page, which shows and then clears it.
            if (!obj.modify()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranOD.batchDeleteDetail");
            }
            buff.setValue("msg", "删除成功！");
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    /**
     * 列印订单
     */
    public void exportTranOD() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData.id());
        // On service failure a PDF with the error message is written instead of the report, so the
        // response is always a PDF.
        if (svr.exec("TBNo_", tbNo)) {
            TranODReport export = new TranODReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 列印欠货报表
     */
    public void exportLackOD() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData_BackOD.id());
        if (svr.exec("TBNo_", tbNo)) {
            LackODReport export = new LackODReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 列印通知单
     *
     * @throws DocumentException pdf异常
     * @throws IOException       此异常由文档输出造成，请了解 ServletOutputStream出错
     */
    public void exportNoticeOD() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        // The notice report takes its data from a stock service rather than the order service, but
        // it is still keyed by the order's TBNo_.
        LocalService svr = new LocalService(this, StockServices.TAppStockCW.GetReportData5.id());
        if (svr.exec("TBNo_", tbNo)) {
            NoticeODReport export = new NoticeODReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }
}
