/*
 * Prints one document as a PDF in one of four layouts, each fed by the same
 * CsmServices.SvrTranOS.getReportData call keyed by the "tbNo" request parameter under "TBNo_". On
 * success the service's DataSet goes to a layout-specific report class that writes to the
 * response. On failure ExportPdf writes the service message to the response instead. Three layouts
 * first stamp a ReportNum_ head value, and one can replace the printed company name.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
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

import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.ui.CustomForm;

@Webform(module = "TOrd", name = "委托销售单打印报表", group = MenuGroupEnum.管理报表)
@Permission("depot.stork.out")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmOSReport extends CustomForm {

    /**
     * No page is built; each export method writes its PDF to the response directly.
     */
    @Override
    public IPage execute() throws Exception {

        return null;
    }

    /**
     * 已开发票 打印模板
     * 
     * @throws IOException
     * @throws DocumentException
     */
    public void exportBillReport() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportNum = getRequest().getParameter("reportNum");
        // reportNum defaults to "1" when absent or empty and is stored as text, so reportNum=3
        // stamps "3".
        if (reportNum == null || "".equals(reportNum)) {
            reportNum = "1";
        }
        LocalService svr = new LocalService(this, CsmServices.SvrTranOS.getReportData.id());
        // Only a successful exec makes dataOut() meaningful; the else branch prints message()
        // instead.
        if (svr.exec("TBNo_", tbNo)) {
            TranOSBillReport export = new TranOSBillReport(getResponse());
            // The head value is set on the same DataSet that is then exported, so ReportNum_
            // reaches the report.
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", reportNum);
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 未开发票 打印模板
     * 
     * @throws IOException
     * @throws DocumentException
     */
    public void exportNotBillReport() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportNum = getRequest().getParameter("reportNum");
        if (reportNum == null || "".equals(reportNum)) {
            reportNum = "1";
        }
        LocalService svr = new LocalService(this, CsmServices.SvrTranOS.getReportData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranOSNotBillReport export = new TranOSNotBillReport(getResponse());
            // Must happen before export so that the stamped ReportNum_ is part of the exported
            // data.
            svr.dataOut().head().setValue("ReportNum_", reportNum);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 销货单 打印模板
     * 
     * @throws IOException
     * @throws DocumentException
     */
    public void exportSalesReport() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportNum = getRequest().getParameter("reportNum");
        if (reportNum == null || "".equals(reportNum)) {
            reportNum = "1";
        }
        LocalService svr = new LocalService(this, CsmServices.SvrTranOS.getReportData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranOSSalesReport export = new TranOSSalesReport(getResponse());
            svr.dataOut().head().setValue("ReportNum_", reportNum);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * OS02-A4 打印模板
     * 
     * @throws IOException
     * @throws DocumentException
     */
    public void exportBC02_L1() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");

        // Same service as the other three layouts; only the report class and the head override
        // differ.
        LocalService svr = new LocalService(this, CsmServices.SvrTranOS.getReportData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranOS02_A4_Report export = new TranOS02_A4_Report(getResponse());
            // Calling equals on the literal cannot throw on null, so the null test can come
            // second. A non-empty value overrides CorpName_.
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Dispatches through the base class's default handling.
        return super.callDefault(funcCode);
    }

}
