/*
 * Streams a return bill, named by the request's tbNo, as a PDF in one of four layouts, with one
 * public method per layout. Each method calls the same local detail service. On success that
 * layout's exporter writes the data to the response; otherwise ExportPdf writes the service's
 * message. FrmSendPrint lists these public no-argument methods as the layouts that can be chosen.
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

import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.trade.forms.export.TranBGReport_131001;
import site.obvoro.trade.forms.export.TranBGReport_234015;
import site.obvoro.trade.forms.export.TranBGReport_BG10_L2;
import site.obvoro.trade.forms.export.TranBGReport_BG13_L1;

@Webform(module = "TPur", name = "进货退回单打印报表", group = MenuGroupEnum.管理报表)
@Permission("purchase.stock.return")
@Component
@Scope("prototype")
public class FrmBGReport extends CustomForm {

    @Override
    public IPage execute() {
        // There is no screen of its own. The output is produced only by calling one of the
        // exportPdf methods.
        return null;
    }

    public void exportPdf_131001() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBG.getDetailData1.id());
        // Example: tbNo missing or unknown makes exec fail, and the PDF then holds only the
        // service's message.
        if (svr.exec("TBNo_", tbNo)) {
            TranBGReport_131001 export = new TranBGReport_131001(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_234015() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBG.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBGReport_234015 export = new TranBGReport_234015(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_BG10_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBG.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBGReport_BG10_L2 export = new TranBGReport_BG10_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_BG13_L1() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBG.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBGReport_BG13_L1 export = new TranBGReport_BG13_L1(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Routes function ids such as exportPdf_131001 to the default dispatch.
        return super.callDefault(funcId);
    }
}
