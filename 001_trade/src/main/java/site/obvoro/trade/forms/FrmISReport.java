/*
 * Provides one PDF print endpoint for purchase receipts, and execute builds no page.
 * exportPdf_IS03_L1 fetches report data for the tbNo request parameter and renders it with
 * TranReportIS03_L1. If the service fails, the service's message is written as a PDF instead.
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

import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.trade.report.TranReportIS03_L1;

/**
 * 单据打印
 */
@Webform(module = "TPur", name = "进货单打印报表", group = MenuGroupEnum.管理报表)
@Permission("depot.stork.in")
@Component
@Scope("prototype")
public class FrmISReport extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        return null;
    }

    /**
     * The response carries either the rendered report or an error PDF holding the service message,
     * never both.
     */
    public void exportPdf_IS03_L1() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, CsmServices.SvrTranIS.GetReportData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranReportIS03_L1 export = new TranReportIS03_L1(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Routes the requested function id through the default dispatch of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
