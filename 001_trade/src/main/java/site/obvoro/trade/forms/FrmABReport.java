/*
 * Web form that prints purchase-receipt documents as PDFs in several layouts. Each export method
 * reads the document number tbNo from the request and runs a local service with it as TBNo_. It
 * may overwrite the head's OurCorpName_ with the reportRptHead parameter, then passes the result
 * to one layout class built on the response. When the service call fails, the service message is
 * exported through ExportPdf in place of the report. execute() builds no page, and _call hands a
 * function id to the inherited callDefault.
 */
package site.obvoro.trade.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.trade.report.TranABReport_AB01_A4;
import site.obvoro.trade.report.TranABReport_AB04_L2;
import site.obvoro.trade.report.TranABReport_AB05_L2;
import site.obvoro.trade.report.TranABReport_AB06_L2;
import site.obvoro.trade.report.TranABReport_AB08;
import site.obvoro.trade.report.TranABReport_AB10_L2;
import site.obvoro.trade.report.TranReportAB03_L1;
import site.obvoro.trade.report.TranReportAB07_L3;
import site.obvoro.trade.report.TranReportAB12_L3;

@Webform(module = "TPur", name = "进货单打印报表", group = MenuGroupEnum.管理报表)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class FrmABReport extends CustomForm {

    @Override
    public IPage execute() {
        // No page is returned, because the export methods write their output straight to the
        // response.
        return null;
    }

    /**
     * Passes funcId unchanged to the inherited callDefault and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    // AB06
    public void exportPDF_AB06_L2() throws DocumentException, IOException {
        // tbNo goes to the service as TBNo_ without any check. A parameter missing from the
        // request comes back from getParameter as null.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            // The override applies only when reportRptHead is present and not empty; otherwise the
            // company name from the service stays. The equals call sits on the literal, so a null
            // value gets to the null test without throwing.
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                // Written into the returned head before the layout object is created and exported,
                // so this step must stay ahead of the export call.
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranABReport_AB06_L2 export = new TranABReport_AB06_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            // On failure the service message is exported in place of the report, using the same
            // response.
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // AB08
    public void exportPdf_AB08() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        // Same detail service and header override as exportPDF_AB06_L2. Only the layout class
        // differs.
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranABReport_AB08 export = new TranABReport_AB08(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // AB07
    public void exportPdf_AB07_L3() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        // Same loading and override steps as the other GetDetailData1 exports, ending in the
        // AB07_L3 layout.
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranReportAB07_L3 export = new TranReportAB07_L3(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // AB04
    public IPage exportPdf_AB04_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranABReport_AB04_L2 export = new TranABReport_AB04_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    // AB10
    public IPage exportPdf_AB10_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        // Same flow as exportPdf_AB04_L2, including the null return, with the AB10_L2 layout.
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranABReport_AB10_L2 export = new TranABReport_AB10_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    //AB03
    public void exportPdf_AB03_L1() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // The service is chosen by prefix. A number starting with AB, such as AB0001, uses
        // GetReportData1, and any other prefix uses GetReportData2.
        String service = tbNo.startsWith("AB") ? "TAppStockCW.GetReportData1" : "TAppStockCW.GetReportData2";
        LocalService svr = new LocalService(this, service);
        // This layout gets no company-name override, because reportRptHead is never read here.
        if (svr.exec("TBNo_", tbNo)) {
            TranReportAB03_L1 export = new TranReportAB03_L1(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // AB05
    public void exportPdf_AB05_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        // Identical steps to the other GetDetailData1 exports; only TranABReport_AB05_L2 is
        // specific.
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranABReport_AB05_L2 export = new TranABReport_AB05_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    //AB01
    public void exportPdf_AB01_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        // Same prefix-based choice of service as exportPdf_AB03_L1. Unlike that method, this one
        // also applies the reportRptHead override.
        String service = tbNo.startsWith("AB") ? "TAppStockCW.GetReportData1" : "TAppStockCW.GetReportData2";
        LocalService svr = new LocalService(this, service);
        if (svr.exec("TBNo_", tbNo)) {
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranABReport_AB01_A4 export = new TranABReport_AB01_A4(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    //AB12
    public void exportPdf_AB12_L3() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        // Last of the GetDetailData1 exports, with the same override rule and the AB12_L3 layout.
        LocalService svr = new LocalService(this, StockServices.TAppTranAB.GetDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            }
            TranReportAB12_L3 export = new TranReportAB12_L3(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }
}
