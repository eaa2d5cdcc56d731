/*
 * Provides PDF print endpoints for return documents, and execute builds no page. Each export
 * method reads tbNo from the request and runs a local service. On success it passes the service's
 * dataset to a report class that writes the PDF to the response. On failure ExportPdf writes the
 * service's message to the response instead.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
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

import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.trade.forms.export.TranIGReport_231229;
import site.obvoro.trade.report.TranSBC21_A4_Report;

/**
 * 单据打印
 */
@Webform(module = "TPur", name = "委托进货退回单打印报表", group = MenuGroupEnum.管理报表)
@Permission("purchase.stock.return")
@Component
@Scope("prototype")
public class FrmIGReport extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        return null;
    }

    /**
     * 231229 委托进货退回单打印PDF
     *
     * @throws DocumentException
     * @throws IOException
     */
    public void exportPdf_231229() throws DocumentException, IOException {
        // tbNo is passed unchanged to the detail service as TBNo_.
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, CsmServices.SvrTranIG.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            DataSet dataOut = svr.dataOut();

            // Looks up part records as a batch, so each row in the loop below can be resolved
            // through one cache.
            BatchCache<PartinfoEntity> findBatch = EntityQuery.findBatch(this, PartinfoEntity.class);
            while (dataOut.fetch()) {
                // Replaces each row's PartCode_ with that part's OldCode_. getOrDefault keeps the
                // original code when no part record is found, so a row with an unknown code prints
                // its own code.
                dataOut.setValue("PartCode_",
                        findBatch.getOrDefault(PartinfoEntity::getOldCode_, dataOut.getString("PartCode_")));
            }

            TranIGReport_231229 export = new TranIGReport_231229(getResponse());
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    @SuppressWarnings("deprecation")
    public void exportPDF_SBC21_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        // The prefix picks the data service. "BC…" uses TAppStockCW.GetReportData4, and any other
        // number uses GetReportData3.
        String service = tbNo.startsWith("BC") ? "TAppStockCW.GetReportData4" : "TAppStockCW.GetReportData3";

        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, service);
        // The same Table_ value, TranB1, is sent whichever service was chosen.
        if (svr.exec("TBNo_", tbNo, "Table_", "TranB1")) {
            TranSBC21_A4_Report export = new TranSBC21_A4_Report(getResponse());
            // The optional reportRptHead parameter replaces CorpName_ in the head row only when it
            // is present and non-empty. Otherwise the service's own value is printed.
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
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
