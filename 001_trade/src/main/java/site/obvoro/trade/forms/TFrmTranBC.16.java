package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CredentialTicket;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.NumBadgeItem;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.UIPage;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.stock.lotNo.LotNo_BC;
import site.obvoro.trade.forms.custom.TranBCHasDAReport;
import site.obvoro.trade.report.PrintBCReport;
import site.obvoro.trade.report.TranBCOutReport;
import site.obvoro.trade.report.TranBCReport;
import site.obvoro.trade.report.TranBCReport_132004;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵亮", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    /**
     * Extension point for plugins found through PluginsFactory; the default bodies do nothing, so
     * an implementation overrides only the hook it needs.
     */
    public interface TFrmTranBC_modifyImpl extends PluginsImpl {
        default void modify_attachPrint(UISheetUrl section, String tbNo, ExportFile export, String status) {
        }

        default void modify_attachSheetUrl(UISheetUrl section) {
        }
    }

    /**
     * Builds the "other functions" link group on the toolbar. Which links appear depends on the
     * bill's Status_ value (0, 1, 2 or -1), the current account number, menu customizations and
     * the client device.
     */
    private void initLinkOpera(UIPage page, DataSet dataOut, boolean enableNotODToBC) throws WorkingException {
        UIToolbar toolbar = page.getToolBar();
        int status = dataOut.head().getInt("Status_");

        // 其它功能
        UISheetUrl section3 = new UISheetUrl(toolbar);
        String tbNo = dataOut.head().getString("TBNo_");
        String cusCode = dataOut.head().getString("CusCode_");
        if (status == 0) {
            section3.addUrl().setName("临时优惠").setSite("javascript:callForm('TFrmTranBC.tempPreferential');");
            section3.addUrl().setName("库存检查").setSite("javascript:callForm('TFrmTranBC.stockCheck');");
            section3.addUrl().setName("从销售订单导入").setSite(String.format("TFrmTranBC.selectODToBC?cusCode=%s", cusCode));
            section3.addUrl().setName("从销售退货单导入").setSite(String.format("TFrmTranBC.selectAGToBC?cusCode=%s", cusCode));
            section3.addUrl().setName("本单批次打折").setSite("TFrmTranBC.batchDiscount");
            section3.addUrl().setName("更新商品单价").setSite("TFrmTranBC.updateOriUP");
            section3.addUrl().setName("按品名规格重排序号").setSite("TFrmTranBC.setItByDesc");
            section3.addUrl().setName("按类别及品名规格排序").setSite("TFrmTranBC.setSortByClassDesc");
            section3.addUrl().setSite("TFrmTranBC.submission").setName("送检").putParam("tbNo", tbNo);
            if (!getClient().isPhone()) {
                section3.addUrl().setName("表格自定义").setSite("TFrmTranBC.setCustomGrid");
            }

            if (CusMenus.isOrderMenu(this, "FrmSaleForecast")) {
                section3.addUrl()
                        .setName("销售预测调拨")
                        .setSite(String.format("FrmSaleTransfer.searchBC?tbNo=%s", tbNo))
                        .setTarget("FrmSaleTransfer");
            }
            // Plugins run after the built-in draft links, so their entries appear below them; this
            // runs for drafts only.
            PluginsFactory.getPluginsList(this, TFrmTranBC_modifyImpl.class)
                    .forEach(item -> {
                        item.modify_attachSheetUrl(section3);
                    });
            if (isPhone()) {
                // 手机端添加出货复检按钮
                section3.addUrl().setSite("TWebTranBCConfig.saveInspection").setName("出货复检");
            }
        }

        // Sign-off history is shown for status 2, and also for drafts when the current account is
        // in the langWang customer list.
        if (status == 2 || (CustomerList.langWangCsmCorpNos().contains(getCorpNo()) && status == 0)) {
            section3.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
        }

        // Attachments and lot number links are shown for every status except -1; the current
        // status is passed along so the target page can decide what may be edited.
        if (status != -1) {
            section3.addUrl(NumBadgeItem.get(page, "夹带附档", "TFrmTranBC.uploadFile", tbNo))
                    .putParam("status", String.valueOf(status));
            section3.addUrl().setName("批号管理").setSite("TFrmTranBC.selectLotNo")
                    .putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
            section3.addUrl().setName("查看批号明细").setSite("TFrmTranBC.searchLotNoDetail");

            //指定发货批号仅限该帐套使用
            if ("224023".equals(getCorpNo())) {
                section3.addUrl().setName("指定发货批号").setSite("TFrmTranBC.selectLotNo")
                        .putParam("tbNo", tbNo).putParam("status", String.valueOf(status)).putParam("appointLotNo", "true");
            }
        }

        // Stock preparation, commission exclusion and voucher links only apply once the bill has
        // status 1.
        if (status == 1) {

            section3.addUrl().setName("备货").setSite(String.format("TFrmTranSN.bcCreateTranSN?tbNo=%s", tbNo));

            boolean isCustom = CusMenus.isOrderMenu(this, "FrmExcludeCommission");
            if (isCustom) {
                section3.addUrl().setName("佣金排除设置").setSite(String.format("FrmExcludeCommission?tbNo=%s", tbNo));
            }
            PassportRecord ps = new PassportRecord(this, "acc.data.input");
            // Only users with the acc.data.input right see accounting links. With no ToAccNo_ yet,
            // the link lists the source records for this bill on its own date; otherwise it opens
            // the voucher whose number is the account number with "-1" appended, e.g. ToAccNo_
            // "AB001" opens "AB001-1".
            if (ps.isExecute()) {
                String accNo = dataOut.head().getString("ToAccNo_");
                if (Utils.isEmpty(accNo)) {
                    FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                    UrlRecord url = FinanceTools.FrmSourceRecordsUrl(TBType.BC.name(), tbNo, tbDate, tbDate);
                    section3.addUrl(url);
                } else {
                    UrlRecord url = section3.addUrl();
                    url.setName("查看会计凭证");
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", String.format("%s-1", accNo));
                    url.setTarget("TFrmAccBook.modify");
                }
            }
        }

        section3.addUrl().setName("单据价格检查").setSite("TFrmTranBC.checkOriUP");
        section3.addUrl().setName("统计赠品数量").setSite("javascript:collectSpare('TFrmTranBC.collectSpare')");
        section3.addUrl().setName("重取库存").setSite("javascript:callForm('TFrmTranBC.updateStock')");
        section3.addUrl().setName("更新品名规格").setSite("TFrmTranBC.updateDescSpec");

        // The ticket is built from the bill's TB_ type and then stamped with this bill number, so
        // it equals the memory ticket only when this exact bill is already the one copied; in that
        // case neither copy nor paste is offered.
        CredentialTicket currentTicket = TicketFactory.create(dataOut.head().getString("TB_"));
        CredentialTicket memoryTicket = TicketFactory.load(this);
        currentTicket.setTBNo(tbNo);
        if (!currentTicket.equals(memoryTicket)) {
            UrlRecord url1 = section3.addUrl();
            url1.setName("复制此单到内存");
            url1.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));
            // Paste is offered only on a draft (status 0), only when something was copied earlier,
            // and only when the caller allows bills not sourced from sales orders.
            if (status == 0 && memoryTicket != null && enableNotODToBC) {
                UrlRecord url2 = section3.addUrl();
                url2.setName("粘贴");
                url2.setSite(memoryTicket.getPasteUrl("TFrmTranBC.modify", tbNo));
            }
        }
        // The sorting-sheet link is offered only on status 1 bills with no sorting sheet sent yet
        // (CWSortingCount_ zero or below), which stops the same sheet being sent twice.
        if (CusMenus.isOrderMenu(this, "FrmPrintCWSorting") && status == 1) {
            int CWSortingCount = dataOut.head().getInt("CWSortingCount_");
            if (CWSortingCount <= 0) {
                UrlRecord col9 = section3.addUrl();
                col9.setName("发送仓别分拣单");
                col9.setSite("TFrmTranBC.printCWSorting").putParam("tbNo", tbNo);
            }
        }
    }



    /**
     * Adds the print links for the bill. Every print request goes to sendPrint with the same
     * export service and key; they differ only in printClassName and type.
     */
    private void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        String status = head.getString("Status_");
        // 商品及外箱条码
        UrlRecord url2 = section.addUrl();
        url2.setName("商品及外箱条码");
        url2.setSite("TFrmTranBC.printPartBarCode");
        url2.putParam("tbNo", tbNo);
        // 销售单
        UrlRecord url3 = section.addUrl();
        url3.setName("销售单");

        UrlRecord url = new UrlRecord();
        url.setSite("TFrmTranBC.sendPrint");
        url.putParam("service", export.getService()).putParam("key", export.getKey());
        url.putParam("tbNo", tbNo).putParam("status", status).putParam("class", "TExportTranBC");
        url.putParam("printClassName", "TRptTranBC").putParam("type", "TranBC");

        // The print count is passed to alertPrint so the page can warn before a bill is printed
        // again; the courier slip goes straight to sendPrint without that step.
        int times = head.getInt("PrintTimes_");
        url3.setSite(String.format("javascript:alertPrint(%d, '%s', '%s')", times, tbNo, url.getUrl()));
        // 物流快递单
        UrlRecord url4 = section.addUrl();
        url4.setName("物流(快递)单");
        url4.setSite("TFrmTranBC.sendPrint");
        url4.putParam("service", export.getService());
        url4.putParam("key", export.getKey());
        url4.putParam("tbNo", tbNo);
        url4.putParam("status", status);
        url4.putParam("class", "TExportTranBC");
        url4.putParam("printClassName", "TRptCourier");
        url4.putParam("type", "Courier");

        // 出仓通知单
        UrlRecord url5 = section.addUrl();
        url5.setName("出仓通知单");
        url = new UrlRecord();
        url.setSite("TFrmTranBC.sendPrint");
        url.putParam("service", export.getService()).putParam("key", export.getKey());
        url.putParam("tbNo", tbNo).putParam("status", status).putParam("class", "TExportTranBC");
        url.putParam("printClassName", "TRptStockCWOut").putParam("type", "CWOut");
        // Only this account gets the isExport flag on the outbound notice print.
        if ("204017".equals(getCorpNo())) {
            url.putParam("isExport", "true");
        }
        url5.setSite(String.format("javascript:alertPrint(%d, '%s', '%s')", times, tbNo, url.getUrl()));

        // 客户专用
        if ("C00897".equals(head.getString("CusCode_")) && "171005".equals(getCorpNo())) {
            UrlRecord url7 = section.addUrl();
            url7.setSite("TFrmTranBC.sendPrint");
            url7.setName("客户甲专用");
            url7.putParam("tbNo", tbNo);
            url7.putParam("status", status);
            url7.putParam("printClassName", "TRptTranBCMJD");
            url7.putParam("service", export.getService());
            url7.putParam("key", export.getKey());
        }

        // 定制
        if ("224023".equals(getCorpNo())) {
            // 打印批号明细
            UrlRecord url8 = section.addUrl();
            url8.setSite("TFrmTranBC.sendPrint");
            url8.setName("打印批号明细");
            url8.putParam("service", export.getService());
            url8.putParam("key", export.getKey());
            url8.putParam("tbNo", tbNo);
            url8.putParam("status", status);
            url8.putParam("class", "TExportTranBC");
            url8.putParam("printClassName", "TRptLotDetail");
            url8.putParam("type", "TranBC");

            // 打印批号汇总
            UrlRecord url9 = section.addUrl();
            url9.setSite("TFrmTranBC.sendPrint");
            url9.setName("打印批号汇总");
            url9.putParam("service", export.getService());
            url9.putParam("key", export.getKey());
            url9.putParam("tbNo", tbNo);
            url9.putParam("status", status);
            url9.putParam("class", "TExportTranBC");
            url9.putParam("printClassName", "TRptLotSummary");
            url9.putParam("type", "TranBC");

        }

        // Plugins run last, so any print links they add appear after the built-in ones.
        PluginsFactory.getPluginsList(this, TFrmTranBC_modifyImpl.class).forEach(item -> {
            item.modify_attachPrint(section, tbNo, export, status);
        });
    }

    /**
     * Status is required: a missing or non-numeric value makes parseInt throw. A missing
     * appointLotNo parses as false, giving the normal lot number view.
     */
    public IPage selectLotNo() {
        int status = Integer.parseInt(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        LotNo_BC lotNoBC = Application.getBean(this, LotNo_BC.class);
        lotNoBC.setAppointLotNo(Boolean.parseBoolean(getRequest().getParameter("appointLotNo")));
        return lotNoBC.selectLotNo(this, tbNo, status);
    }

    /**
     * Every export below follows one pattern: if the report service succeeds, its data is streamed
     * as that PDF; if it fails, the service message is written to the response as a PDF instead,
     * so the caller always receives a document.
     */
    public void exportDAPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCHasDAReport export = new TranBCHasDAReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf() throws DocumentException, IOException {
        // 获取文件编号
        String tbNo = getRequest().getParameter("tbNo");
        // 获取报表抬头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport export = new TranBCReport(getResponse());
            // A non-empty reportRptHead replaces the company name in the head before export, so
            // the printed title can differ from the account's name.
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_132004() throws DocumentException, IOException {
        // 获取文件编号
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport_132004 export = new TranBCReport_132004(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportOutPdf() throws IOException, DocumentException {
        // 获取文件编号
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, StockServices.TAppStockCW.GetReportData4.id());
        // Table_ selects the detail table the stock report reads; here it is TranB1.
        if (svr.exec("TBNo_", tbNo, "Table_", "TranB1")) {
            TranBCOutReport export = new TranBCOutReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportBCPdf() throws DocumentException, IOException {
        // 获取文件编号
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            PrintBCReport export = new PrintBCReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public IPage printCWSorting() {
        UICustomPage jspPage = new UICustomPage(this);
        // The buffer is keyed by user and the modify form, so the bill number and the result
        // message are shared with TFrmTranBC.modify. try-with-resources closes it before the
        // redirect is rendered.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "TFrmTranBC.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = TradeServices.TAppTranBC.appendToCWSorting.callLocal(this, DataRow.of("TBNo_", tbNo));
            // The message is stored for either outcome, so the modify page shows the result after
            // the redirect.
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "发送仓别分拣单执行完成！");
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }
}
