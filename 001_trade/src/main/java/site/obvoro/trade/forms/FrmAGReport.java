/*
 * Web form that prints sales-return documents as PDFs in many layouts. Each export method reads
 * tbNo from the request, loads the document through a detail service, and passes the result to one
 * layout class writing to the response. If the call fails, the service message is exported as a
 * PDF instead. No method here overrides the company name. exportPdf_AG29_L2 negates OriAmount_ on
 * every row before export, and exportPdf_234015 loads through a different service but reuses the
 * 131001 layout.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataSet;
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
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.trade.report.TranAGReport_131001;
import site.obvoro.trade.report.TranAGReport_131043;
import site.obvoro.trade.report.TranAGReport_AG02_L1;
import site.obvoro.trade.report.TranAGReport_AG11_L2;
import site.obvoro.trade.report.TranAGReport_AG27;
import site.obvoro.trade.report.TranAGReport_AG28_L2;
import site.obvoro.trade.report.TranAGReport_AG29_L2;
import site.obvoro.trade.report.TranAGReport_AG30_L2;
import site.obvoro.trade.report.TranAGReport_AG31_L2;
import site.obvoro.trade.report.TranAGReport_AG33_L3;
import site.obvoro.trade.report.TranAGReport_AG34_L3;

@Webform(module = "TOrd", name = "销售退货单打印报表", group = MenuGroupEnum.管理报表)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
public class FrmAGReport extends CustomForm {

    @Override
    public IPage execute() {
        // Returns no page; output reaches the client only through the export methods' responses.
        return null;
    }

    /**
     * Forwards funcId to the inherited callDefault and returns what it gives.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    public void exportPdf_AG27() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // Every method here except exportPdf_234015 uses this same AG detail service.
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        // exec returns false on failure, and the service message is then exported instead of the
        // report.
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_AG27 export = new TranAGReport_AG27(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_AG29_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            // This layout also takes the company number from getCorpNo().
            TranAGReport_AG29_L2 export = new TranAGReport_AG29_L2(getResponse(), getCorpNo());
            DataSet dataSet = svr.dataOut();
            while (dataSet.fetch()) {
                // Flips the sign of each row's OriAmount_, so 120.50 becomes -120.50 and -8
                // becomes 8.
                dataSet.setValue("OriAmount_", dataSet.getBigDecimal("OriAmount_").negate());
            }
            // Rewinds the cursor after the loop so the export does not start past the last row.
            dataSet.first();
            export.export(dataSet);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_AG30_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // Same flow as exportPdf_AG27, with the AG30_L2 layout and no changes to the rows.
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_AG30_L2 export = new TranAGReport_AG30_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPDF_AG11_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // Same loading and failure handling; only TranAGReport_AG11_L2 is specific.
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_AG11_L2 export = new TranAGReport_AG11_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_AG31_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // Unmodified service output goes to the AG31_L2 layout.
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_AG31_L2 export = new TranAGReport_AG31_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_131001() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // Same AG detail service as the rest. exportPdf_234015 reuses this layout with other data.
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_131001 export = new TranAGReport_131001(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_131043() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // Prints the unmodified AG detail result with the 131043 layout.
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_131043 export = new TranAGReport_131043(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_AG28_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // Same steps as exportPdf_AG27 with the AG28_L2 layout.
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_AG28_L2 export = new TranAGReport_AG28_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_AG33_L3() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // Same loading and failure path, ending in the AG33_L3 layout.
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_AG33_L3 export = new TranAGReport_AG33_L3(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_AG02_L1() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // Unchanged service output goes to the AG02_L1 layout.
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_AG02_L1 export = new TranAGReport_AG02_L1(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }
    
    //AG34
    public void exportPdf_AG34_L3() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        // Same flow as the others, with the AG34_L3 layout.
        LocalService svr = new LocalService(this, TradeServices.TAppTranAG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_AG34_L3 export = new TranAGReport_AG34_L3(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }
    public void exportPdf_234015() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        // Loads through SvrTranLG.getDetailData instead of the AG service, yet prints with the
        // same TranAGReport_131001 layout as exportPdf_131001.
        LocalService svr = new LocalService(this, CsmServices.SvrTranLG.getDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranAGReport_131001 export = new TranAGReport_131001(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

}
