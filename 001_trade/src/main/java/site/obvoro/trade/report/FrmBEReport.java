/*
 * Retail sale print page. Each export method reads the tbNo request parameter and runs one
 * TAppTranBE service. On success it builds a report from the service output and exports it to the
 * response; on failure it writes the service message through ExportPdf instead. execute returns no
 * page, and _call passes the function id on to callDefault.
 */
package site.obvoro.trade.report;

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

import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;

@Webform(module = "TRetail", name = "零售单打印报表", group = MenuGroupEnum.管理报表)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmBEReport extends CustomForm {

    @Override
    public IPage execute() {
        return null;
    }

    // 打印零售小票
    public void exportBE05() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.GetPrintReport1.id());
        // The account code is sent along with the document number, and the receipt report is also
        // given the account code.
        if (svr.exec("CorpNo_", getCorpNo(), "TBNo_", tbNo)) {
            TranBE05_Report export = new TranBE05_Report(getResponse(), getCorpNo());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportBE10_L2() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getDetailData1.id());
        // Only TBNo_ is sent. BE10_L2 and BE17_A4 call the same detail service and differ only in
        // the report class.
        if (svr.exec("TBNo_", tbNo)) {
            TranBE10_L2_Report export = new TranBE10_L2_Report(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportBE17_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBE17_A4_Report export = new TranBE17_A4_Report(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 发货汇总表：tbNo 可为以逗号分隔的多张零售单
    public void exportMerge() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getMergePrintData.id());
        // Each comma-separated number becomes one trimmed dataIn row, so "A, B" gives rows A and
        // B. Without a tbNo parameter, no rows are sent.
        if (tbNo != null) {
            for (String item : tbNo.split(","))
                svr.dataIn().append().setValue("TBNo_", item.trim());
        }
        // exec takes no arguments here because the numbers are passed as dataIn rows.
        if (svr.exec()) {
            TranBEMergeReport export = new TranBEMergeReport(getResponse());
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
