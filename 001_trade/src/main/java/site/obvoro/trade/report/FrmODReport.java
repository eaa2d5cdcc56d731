/*
 * Serves printable PDFs of one document per request. Each public export or print method reads the
 * document number from the "tbNo" request parameter and runs a LocalService with it under the key
 * "TBNo_". On success it passes the service's output DataSet to a report class that writes the PDF
 * to the response. On failure the same method writes the service's message through ExportPdf
 * instead. The methods differ only in the service called (trade detail data, stock report data or
 * PT list data), in extra service parameters, and in the head values they stamp before export.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.AbstractTranReport;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;

@LastModified(name = "赵一", date = "2023-11-29")
@Webform(module = "TOrd", name = "销售订单打印报表", group = MenuGroupEnum.管理报表)
@Permission("sell.order.wholesale")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmODReport extends CustomForm {

    /**
     * Returns no page; output comes from the export methods below, which write straight to the
     * response.
     */
    @Override
    public IPage execute() throws Exception {

        return null;
    }

    /**
     * OD26-L2 打印模板
     * 
     * @throws DocumentException
     * @throws IOException
     */
    public void exportPDF_OD26_L2() throws DocumentException, IOException {
        // The parameter is passed on unchecked, so a missing tbNo reaches the service as null, and
        // the service decides whether that fails.
        String tbNo = getRequest().getParameter("tbNo");
        // getDetailData is the trade detail query shared by the OD26, OD31, OD35, OD37, quotation
        // and single-list prints.
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData.id());
        // exec returns the success flag; dataOut() is used only on true, and otherwise message()
        // holds the reason that the else branch prints.
        if (svr.exec("TBNo_", tbNo)) {
            // The report object is built on the response, so it writes directly into the HTTP
            // output.
            TranOD26_L2_Report export = new TranOD26_L2_Report(getResponse());
            export.export(svr.dataOut());
        } else {
            // A failed lookup still answers on the same response, with the service's error text
            // rendered through ExportPdf.
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * OD31-A4 打印模板
     * 
     * @throws IOException
     * @throws DocumentException
     */
    public void export_OD31_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            Export_OD31_A4 export = new Export_OD31_A4(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * ISO_OD13-A4 打印模板
     * 
     * @throws DocumentException
     * @throws IOException
     */
    public void export_ISO_OD13_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // Uses the stock report service rather than trade detail data; the ISO_OD12, OD25 and
        // ISO_OD35 exports read the same source.
        LocalService svr = new LocalService(this, StockServices.TAppStockCW.GetReportData5.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranODReport_ISO_OD13_A4 export = new TranODReport_ISO_OD13_A4(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * ISO_OD12-L1 打印模板
     *
     * @throws DocumentException
     * @throws IOException
     */
    public void export_ISO_OD12_L1() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, StockServices.TAppStockCW.GetReportData5.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranISO_OD12_L1_Report export = new TranISO_OD12_L1_Report(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * OD25-A4 打印模板
     * 
     * @throws DocumentException
     * @throws IOException
     */
    public void exportOD25_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, StockServices.TAppStockCW.GetReportData5.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranOD25_A4_Report export = new TranOD25_A4_Report(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * OD35-A4 打印模板
     * 
     * @throws DocumentException
     * @throws IOException
     */
    public void exportPDF_OD35_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranOD35_A4_Report export = new TranOD35_A4_Report(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * OD37-A4 打印模板
     *
     * @throws DocumentException
     * @throws IOException
     */
    public void exportPDF_OD37_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranOD37_A4_Report export = new TranOD37_A4_Report(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * PT清单
     *
     * @throws DocumentException
     * @throws IOException
     */
    public void printPTList() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // PT list data comes from its own trade service, not from the detail query.
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getPTListData.id());
        if (svr.exec("TBNo_", tbNo)) {
            PTListODReport export = new PTListODReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 报价单
     *
     * @throws IOException
     * @throws DocumentException
     */
    public void printQuotationPdf() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData.id());
        // Passes "Quotation" = true as a second service parameter beside TBNo_; printSingleList
        // sends the same pair.
        if (svr.exec("TBNo_", tbNo, "Quotation", true)) {
            TranODOfferReport export = new TranODOfferReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 单据打印
     * 
     * @throws IOException
     * @throws DocumentException
     */
    public void printSingleList() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportNum = getRequest().getParameter("reportNum");
        String template = getRequest().getParameter("template");
        // template and reportNum both fall back to "1" when absent or empty. For example, a
        // request with only tbNo gives template "1" and ReportNum_ "1".
        if (template == null || "".equals(template)) {
            template = "1";
        }
        if (reportNum == null || "".equals(reportNum)) {
            reportNum = "1";
        }
        // Any non-empty "new" value selects TranODSingleList2Report. An absent or empty one keeps
        // TranODSingleListReport, which never reads template.
        String newPrint = getRequest().getParameter("new");
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.getDetailData.id());
        if (svr.exec("TBNo_", tbNo, "Quotation", true)) {
            // Declared as the shared base type so both report classes go through the one export
            // call below.
            AbstractTranReport export = null;
            // With "new" set, template must be numeric: Integer.parseInt("A") throws
            // NumberFormatException before anything is exported.
            if (Utils.isEmpty(newPrint)) {
                export = new TranODSingleListReport(this.getResponse());
            } else {
                // 新版模板，按 template 参数选择样式
                export = new TranODSingleList2Report(this.getResponse(), Integer.parseInt(template));
            }
            // ReportNum_ is written into the service result's head before export so it travels
            // with the exported data; it stays a string, e.g. "1".
            svr.dataOut().head().setValue("ReportNum_", reportNum);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * ISO_OD35-A4 打印模板
     *
     * @throws DocumentException
     * @throws IOException
     */
    public void export_ISO_OD35_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // Optional override for the printed company title.
        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, StockServices.TAppStockCW.GetReportData5.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranISO_OD35_A4_Report export = new TranISO_OD35_A4_Report(getResponse());
            // A non-empty reportRptHead replaces CorpName_ in the head before export; an empty or
            // absent one leaves the service's value.
            if (!Utils.isEmpty(reportRptHead)) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Dispatches the function code through the base class's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
