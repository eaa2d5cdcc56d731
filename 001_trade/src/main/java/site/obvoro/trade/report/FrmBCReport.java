/*
 * Produces PDF printouts of sales and stock documents. Each public export method reads the
 * document number from the request parameter tbNo and runs a LocalService to load that document's
 * head and detail rows. The resulting DataSet goes to a report class, which writes the PDF to the
 * HTTP response. Most methods first let the caller replace the head field CorpName_ with the
 * reportRptHead parameter; a few also blank detail fields, add a ReportNum_ head value or split
 * the rows into groups of eleven. When the service call fails, the service's message goes through
 * ExportPdf to the same response instead. No fields are kept, and every method builds its own
 * service and report objects.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.custom.CustomServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;

/**
 * Registers the form under module TOrd in the management-report menu group and requires the
 * sell.stock.out.wholesale permission. Prototype scope makes Spring create a new instance per
 * lookup. This matters because every method reaches the request and response through the instance
 * it runs on.
 */
@Webform(module = "TOrd", name = "销售单打印报表", group = MenuGroupEnum.管理报表)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmBCReport extends CustomForm {

    /**
     * Returns no page. Output from this form comes from the export methods, which write straight
     * to the response rather than returning an IPage.
     */
    public IPage execute() throws Exception {
        return null;
    }

    // 打印送货单
    public void exportBC02_L1() throws IOException, DocumentException {
        // Renders TranBC02_L1_Report from GetReportData1 data. An absent tbNo parameter is passed
        // to the service as null, and the service's boolean result alone decides which branch
        // runs.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");

        // 获取销售单数据
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        // exec returns true on success, and only then is dataOut read. On false, the else branch
        // renders svr.message() and no report object is created.
        if (svr.exec("TBNo_", tbNo)) {
            TranBC02_L1_Report export = new TranBC02_L1_Report(this.getResponse());
            // The override applies only when reportRptHead is present and non-empty.
            // "".equals(null) is false, so a null value reaches the null check and is skipped.
            // Example: reportRptHead=Branch A sets CorpName_ to "Branch A"; an empty or absent
            // parameter keeps the name the service returned.
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                // Written to the head before export, so the report reads the replaced name; a
                // value set after export would not reach the PDF.
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }

            export.export(svr.dataOut());
        } else {
            // On failure, an ExportPdf built from this form and the response renders the service
            // message, so the client receives the error in place of the document.
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 打印送货单
    public void exportBC02_L1_132029() throws IOException, DocumentException {
        // Same data source and header override as exportBC02_L1, but the rows go to
        // TranBC02_L1_132029_Report. A change to the GetReportData1 contract therefore affects
        // both layouts.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");

        // 获取销售单数据
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC02_L1_132029_Report export = new TranBC02_L1_132029_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }

            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 月结单
    public void exportBC106_L2() throws IOException, DocumentException {
        // Month-statement layout: GetReportData1 rows rendered by TranBCReport1_181018. The head
        // name can be replaced through reportRptHead before the report reads it.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");

        // 获取销售单数据
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport1_181018 export = new TranBCReport1_181018(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }

            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 打印销售单
    public void exportBC107_L2() throws IOException, DocumentException {
        // Sales-document layout TranBCReport2_181018 over the same GetReportData1 result. Only the
        // report class differs from the neighbouring sales-document methods.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");

        // 获取销售单数据
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport2_181018 export = new TranBCReport2_181018(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }

            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 打印销售单
    public void exportBC108_L2() throws IOException, DocumentException {
        // Renders TranBCReport3_181018. The request flow, override rule and failure branch match
        // exportBC02_L1.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");

        // 获取销售单数据
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport3_181018 export = new TranBCReport3_181018(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }

            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 打印销售单
    public void exportBC122_L2() throws IOException, DocumentException {
        // Renders TranBCReport4_181018. Unlike the methods above, the service call also carries a
        // verifyVirtual flag.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");

        // 获取销售单数据
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        // verifyVirtual=true is sent as a second key-value pair, so the service receives both
        // TBNo_ and verifyVirtual. Methods without it call the same service with TBNo_ alone, and
        // any difference in outcome comes from the service.
        if (svr.exec("TBNo_", tbNo, "verifyVirtual", true)) {
            TranBCReport4_181018 export = new TranBCReport4_181018(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }

            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销售出库PDF
    public void exportSalesReport() throws IOException, DocumentException {
        // This method has no CorpName_ override. It takes a copy-count style parameter, reportNum,
        // instead.
        String tbNo = getRequest().getParameter("tbNo");
        String reportNum = getRequest().getParameter("reportNum");
        // A null or empty reportNum falls back to "1"; any other text, numeric or not, is passed
        // through unchanged. Example: absent gives ReportNum_="1", and reportNum=3 gives "3".
        if (reportNum == null || "".equals(reportNum)) {
            reportNum = "1";
        }
        // 获取销售单数据
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCSalesReport export = new TranBCSalesReport(this.getResponse());
            // ReportNum_ is set on every successful call, unlike CorpName_ elsewhere, so
            // TranBCSalesReport always finds the field in the head.
            svr.dataOut().head().setValue("ReportNum_", reportNum);

            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 未开单报表
    public void exportNotBillReport() throws IOException, DocumentException {
        // Same reportNum defaulting and head write as exportSalesReport, but the report is
        // TranBCNotBillReport.
        String tbNo = getRequest().getParameter("tbNo");
        String reportNum = getRequest().getParameter("reportNum");
        if (reportNum == null || "".equals(reportNum)) {
            reportNum = "1";
        }
        // 获取销售单数据
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCNotBillReport export = new TranBCNotBillReport(this.getResponse());
            svr.dataOut().head().setValue("ReportNum_", reportNum);

            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }

    }

    // 销售单已开单PDF
    public void exportBillReport() throws IOException, DocumentException {
        // The billed-document variant: reportNum is defaulted the same way, and the rows go to
        // TranBCBillReport.
        String tbNo = getRequest().getParameter("tbNo");
        String reportNum = getRequest().getParameter("reportNum");
        if (reportNum == null || "".equals(reportNum)) {
            reportNum = "1";
        }
        // 获取销售单数据
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCBillReport export = new TranBCBillReport(this.getResponse());
            // dataOut is held in a local so that the ReportNum_ write and the export use the same
            // DataSet.
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", reportNum);

            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 月结单，明细每11笔分为一组
    public void exportPDF_194005() throws IOException, DocumentException {
        // Splits the detail rows into groups of eleven for TranBCCustomReport. It reads no
        // reportRptHead, so CorpName_ stays as loaded.
        String tbNo = getRequest().getParameter("tbNo");

        // 获取销售单数据
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCCustomReport export = new TranBCCustomReport(this.getResponse());

            // Each list entry is its own DataSet, holding a copy of the document head and at most
            // eleven detail records.
            List<DataSet> list = new LinkedList<>();
            DataSet dataOut = svr.dataOut();
            DataSet data = new DataSet();
            // The loop walks every row of dataOut in fetch order. The source set is only read
            // here; all copies go into the group sets.
            while (dataOut.fetch()) {
                // (recNo - 1) % 11 == 0 holds at rows 1, 12, 23 and so on, and each of those rows
                // starts a new group. Example with 25 rows: at row 12 rows 1–11 are pushed, at row
                // 23 rows 12–22 are pushed, and rows 23–25 are left for the step after the loop,
                // giving groups of 11, 11 and 3.
                if ((dataOut.recNo() - 1) % 11 == 0) {
                    // At row 1 the group is still the empty DataSet created before the loop. The
                    // eof test keeps that empty set out of the list, so no blank leading group is
                    // produced.
                    if (!data.eof()) {
                        list.add(data);
                    }
                    data = new DataSet();
                }
                // The head is copied on each row, so every group carries the document head
                // whichever row started it.
                data.head().copyValues(dataOut.head());
                // append creates a new record in the current group, and copyRecord fills it from
                // the source row the loop is on.
                data.append().copyRecord(dataOut.current());
            }
            // Adds the last, possibly short, group, which the loop itself never pushes, or a
            // header-only group when the document has no detail rows.
            if (!data.eof() || list.isEmpty()) {
                // Copying the head here covers the case with no detail rows, where the loop body
                // never ran and the group has no head yet.
                data.head().copyValues(dataOut.head());
                list.add(data);
            }

            // The full list goes to the report through setList, and the first group is passed to
            // export. The tail step adds a group whenever the list would otherwise be empty, so
            // list.get(0) has an element in every case.
            export.setList(list);
            export.export(list.get(0));
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 打印销售单(用EDI)
    public void exportPDF_BC90_L2() throws IOException, DocumentException {
        // The EDI sales print reads the override from the parameter ReportHead, not reportRptHead.
        // A caller sending reportRptHead here has no effect on CorpName_.
        String tbNo = getRequest().getParameter("tbNo");
        String reportHead = getRequest().getParameter("ReportHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport_BC90_L2 export = new TranBCReport_BC90_L2(this.getResponse());
            // The null test comes first here, with the same outcome as the other methods: only a
            // present, non-empty value replaces CorpName_.
            if (reportHead != null && !"".equals(reportHead)) {
                svr.dataOut().head().setValue("CorpName_", reportHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 打印销售单
    public void exportPDF_BC62_L2() throws IOException, DocumentException {
        // TranBC62_L2_Report with verifyVirtual=true sent to GetReportData1. The header override
        // and failure branch follow the common pattern.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");

        // 获取销售单数据
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo, "verifyVirtual", true)) {
            TranBC62_L2_Report export = new TranBC62_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }

            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 打印出库单
    public void exportPDF_BC65_L2() throws IOException, DocumentException {
        // Stock-out layout TranBC65_L2_Report. This method also sends verifyVirtual=true with the
        // document number.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");

        // 获取销售单数据
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo, "verifyVirtual", true)) {
            TranBC65_L2_Report export = new TranBC65_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }

            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 打印出库单
    public void exportPDF_BC64_L3() throws IOException, DocumentException {
        // TranBC64_L3_Report over GetReportData1 data with only TBNo_ as input. CorpName_ is
        // replaced only for a non-empty reportRptHead.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");

        // 获取销售单数据
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC64_L3_Report export = new TranBC64_L3_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }

            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // A4打印出库单
    public void exportPDF_BC68_A4() throws IOException, DocumentException {
        // A4 stock-out layout TranBC68_A4_Report. The service call and override match the plain
        // pattern.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC68_A4_Report export = new TranBC68_A4_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 借货清单
    public void exportPDF_BC22_L2() throws IOException, DocumentException {
        // Loan list from GetReportData1. By contrast, exportPDF_BC22_L1 loads its data from a
        // TAppStockCW service chosen by the number prefix.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC22_L2_Report export = new TranBC22_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 出库单
    public void exportPDF_ISO_BC08_L1() throws IOException, DocumentException {
        // TranISO_BC08_L1_Report. The flow is identical to the plain pattern, so only the report
        // class decides the output.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranISO_BC08_L1_Report export = new TranISO_BC08_L1_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 借货单
    public void exportPDF_BC73_L2() throws IOException, DocumentException {
        // Loan document TranBC73_L2_Report over GetReportData1 rows, with the optional CorpName_
        // override.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC73_L2_Report export = new TranBC73_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 托销出库表
    public void exportPDF_BC116_L2() throws IOException, DocumentException {
        // Consignment stock-out layout TranBC116_L2_Report. The data source and branches are
        // shared with the neighbouring methods.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC116_L2_Report export = new TranBC116_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // PDF销售单
    public void exportPDF_BC78_L2() throws IOException, DocumentException {
        // TranBC78_L2_Report. On a failed exec the message PDF replaces the document, as in every
        // method here.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC78_L2_Report export = new TranBC78_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销售单
    public void exportPDF_BC79_L2() throws IOException, DocumentException {
        // TranBC79_L2_Report fed by GetReportData1. reportRptHead is applied before export so the
        // report prints the replaced name.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        // 获取销售单数据
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC79_L2_Report export = new TranBC79_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 物料出库单
    public void exportPDF_BC86_L2() throws IOException, DocumentException {
        // Besides the header override, this method reads a showUP flag that is handed to the
        // report before rendering.
        String tbNo = getRequest().getParameter("tbNo");
        String showUP = getRequest().getParameter("showUP");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC86_L2_Report export = new TranBC86_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }

            // The test is inverted: only an absent or empty showUP passes true to setShowUP. Any
            // supplied value, even showUP=1 or showUP=true, passes false.
            export.setShowUP("".equals(showUP) || showUP == null);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // A4 物料出库单
    public void exportPDF_BC40_L2() throws IOException, DocumentException {
        // A4 material stock-out layout TranBC40_L2_Report with the common override and failure
        // handling.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC40_L2_Report export = new TranBC40_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销售单PDF
    public void exportPDF_BC87_L2() throws IOException, DocumentException {
        // TranBC87_L2_Report is the one report here whose constructor also takes the current corp
        // number.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            // getCorpNo() is passed at construction, so the report has the corp number before
            // export reads the data.
            TranBC87_L2_Report export = new TranBC87_L2_Report(this.getResponse(), this.getCorpNo());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * TranBC30_L3_Report over GetReportData1, with CorpName_ replaced only by a non-empty
     * reportRptHead.
     */
    public void exportPDF_BC30_L3() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC30_L3_Report export = new TranBC30_L3_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 单据头带金额
    public void exportPDF_BC92_L2() throws IOException, DocumentException {
        // TranBC92_L2_Report over the standard GetReportData1 result, with the same override and
        // error paths.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC92_L2_Report export = new TranBC92_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销售单
    public void exportPDF_BC80_L2() throws IOException, DocumentException {
        // TranBC80_L2_Report. Apart from the report class, the flow matches exportBC02_L1.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC80_L2_Report export = new TranBC80_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 借货单
    public void exportPDF_BC22_L1() throws IOException, DocumentException {
        // tbNo must be present here. startsWith is called on it directly, so a missing parameter
        // ends the method with a NullPointerException before any service runs. Example: tbNo
        // beginning with "BC" selects TAppStockCW.GetReportData4; any other prefix, including
        // lowercase "bc", selects GetReportData3.
        String tbNo = getRequest().getParameter("tbNo");
        // 样品借货(BC)与商品借货(DC)使用不同的服务获取数据
        String service = tbNo.startsWith("BC") ? "TAppStockCW.GetReportData4" : "TAppStockCW.GetReportData3";
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        // The service is named by a string rather than a TradeServices id, because the name is
        // chosen at run time from the prefix.
        LocalService svr = new LocalService(this, service);
        // Table_=TranB1 is sent along with TBNo_, so both stock services receive the same two
        // arguments whichever one was chosen.
        if (svr.exec("TBNo_", tbNo, "Table_", "TranB1")) {
            TranBC22_L1_Report export = new TranBC22_L1_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 样品卡回收单
    public void exportPDF_ISO_BC03_A5() throws IOException, DocumentException {
        // TranISO_BC03_A5_Report over GetReportData1 data, with the optional CorpName_ override.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranISO_BC03_A5_Report export = new TranISO_BC03_A5_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销售单
    public void exportPDF_BC44_L1() throws IOException, DocumentException {
        // TranBC44_L1_Report. Request parameters, service and branches are the common ones.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC44_L1_Report export = new TranBC44_L1_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 样品卡回收单
    public void exportPdf_BC43_A4() throws IOException, DocumentException {
        // Reads no reportRptHead, so TranBC43_A4 always prints the CorpName_ the service returned.
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC43_A4 export = new TranBC43_A4(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 实际摊薄量
    public void exportPDF_BC75_A4() throws IOException, DocumentException {
        // TranBC75_A4_Report over GetReportData1 rows. The head name can be replaced before
        // export.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC75_A4_Report export = new TranBC75_A4_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销售出库单打印
    public void exportPDF_BC76_L2() throws IOException, DocumentException {
        // TranBC76_L2_Report with the plain TBNo_ service call and the common override.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC76_L2_Report export = new TranBC76_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 赠品单1(客户始样)
    public void exportPDF_SBC51_A4() throws IOException, DocumentException {
        // Picks the stock service by the "BC" prefix exactly as exportPDF_BC22_L1 does, with the
        // same requirement that tbNo be present, and renders TranSBC51_A4_Report.
        String tbNo = getRequest().getParameter("tbNo");
        String service = tbNo.startsWith("BC") ? "TAppStockCW.GetReportData4" : "TAppStockCW.GetReportData3";
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, service);
        if (svr.exec("TBNo_", tbNo, "Table_", "TranB1")) {
            TranSBC51_A4_Report export = new TranSBC51_A4_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 客户领用回收卡
    public void exportPDF_BC115_A4() throws IOException, DocumentException {
        // Loads GetReportData1 data, then blanks quantity, unit and price fields on some rows
        // before TranBC115_A4_Report renders them.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC115_A4_Report export = new TranBC115_A4_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            // The rows are edited in place on the service's DataSet, so export sees the blanked
            // values.
            DataSet dataOut = svr.dataOut();
            dataOut.first();
            // 虚拟商品不显示数量、单位与单价
            while (dataOut.fetch()) {
                // Only rows whose Class1_ equals 虚拟商品 exactly are changed; if getString returned
                // null the row would count as not matching. Example: a matching row gets empty
                // strings in BoxUnit_, OriUP_, ListUP_, Num_ and Unit_; other rows keep their
                // values.
                if ("虚拟商品".equals(dataOut.getString("Class1_"))) {
                    dataOut.setValue("BoxUnit_", "");
                    dataOut.setValue("OriUP_", "");
                    dataOut.setValue("ListUP_", "");
                    dataOut.setValue("BoxUnit_", "");
                    dataOut.setValue("Num_", "");
                    dataOut.setValue("Unit_", "");
                }
            }
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 电子销售单
    public void exportPDF_BC100_L2() throws IOException, DocumentException {
        // Electronic sales document TranBC100_L2_Report, loaded with verifyVirtual=true alongside
        // TBNo_.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo, "verifyVirtual", true)) {
            TranBC100_L2_Report export = new TranBC100_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 电子销售单
    public void exportPDF_BC102_L2() throws IOException, DocumentException {
        // TranBC102_L2_Report. Like BC100 it passes verifyVirtual=true, so both layouts read the
        // same service result.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo, "verifyVirtual", true)) {
            TranBC102_L2_Report export = new TranBC102_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 材料出库单
    public void exportPDF_BC103_L2() throws IOException, DocumentException {
        // Material stock-out TranBC103_L2_Report, also requesting data with verifyVirtual=true.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo, "verifyVirtual", true)) {
            TranBC103_L2_Report export = new TranBC103_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 模板（原生）
    public void exportPDF_BC105_L1() throws IOException, DocumentException {
        // TranBCReport_BC105_L1 over a plain TBNo_ call to GetReportData1, with the optional
        // header override.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport_BC105_L1 export = new TranBCReport_BC105_L1(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 实际摊薄量
    public void exportPDF_BC110_L1() throws IOException, DocumentException {
        // TranBCReport_BC110_L1. This method sends verifyVirtual=true, while exportPDF_BC75_A4
        // calls the service without the flag.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo, "verifyVirtual", true)) {
            TranBCReport_BC110_L1 export = new TranBCReport_BC110_L1(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 出库单
    public void exportPDF_BC66_L2() throws IOException, DocumentException {
        // Stock-out layout TranBC66_L2_Report, fed by a verifyVirtual=true call.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo, "verifyVirtual", true)) {
            TranBC66_L2_Report export = new TranBC66_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销售单
    public void exportPDF_BC114_L2() throws IOException, DocumentException {
        // TranBC114_L2_Report, loaded with verifyVirtual=true. The header override follows the
        // common rule.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo, "verifyVirtual", true)) {
            TranBC114_L2_Report export = new TranBC114_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销售单
    public void exportPDF_BC124_L2() throws IOException, DocumentException {
        // TranBC124_L2_Report over a plain TBNo_ call. A failure renders the service message
        // instead.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC124_L2_Report export = new TranBC124_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销售单
    public void exportPDF_BC81_L2() throws IOException, DocumentException {
        // TranBC81_L2_Report. Same request parameters and service as the other sales layouts.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC81_L2_Report export = new TranBC81_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 领料单
    public void exportPDF_BC83_L1() throws IOException, DocumentException {
        // Material requisition TranBC83_L1_Report over GetReportData1 rows, with the optional
        // CorpName_ override.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC83_L1_Report export = new TranBC83_L1_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销售出库单
    public void exportPDF_BC85_L2() throws IOException, DocumentException {
        // TranBC85_L2_Report. The flow is identical to the plain pattern.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC85_L2_Report export = new TranBC85_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销售单
    public void exportPDF_BC91_L2() throws IOException, DocumentException {
        // TranBC91_L2_Report fed by GetReportData1, with CorpName_ replaced only by a non-empty
        // reportRptHead.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC91_L2_Report export = new TranBC91_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 赠品单1
    public void exportPDF_BC94_L2() throws IOException, DocumentException {
        // Gift document TranBC94_L2_Report, loaded with verifyVirtual=true.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo, "verifyVirtual", true)) {
            TranBC94_L2_Report export = new TranBC94_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 报废品出库单
    public void exportPDF_BC95_L2() throws IOException, DocumentException {
        // Scrap stock-out TranBC95_L2_Report over a plain TBNo_ call.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC95_L2_Report export = new TranBC95_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 客户始样出库单
    public void exportPDF_BC96_L3() throws IOException, DocumentException {
        // TranBC96_L3_Report. reportRptHead is read although the usual header comment is absent
        // here, and it applies the same way.
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC96_L3_Report export = new TranBC96_L3_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 样品领用（单据头含金额）
    public void exportPDF_BC113_L3() throws IOException, DocumentException {
        // TranBC113_L3_Report over GetReportData1, with the common override and failure handling.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC113_L3_Report export = new TranBC113_L3_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 材料出库单
    public void exportPDF_BC112_L3() throws IOException, DocumentException {
        // Material stock-out TranBC112_L3_Report. Same flow as exportPDF_BC103_L2 but without the
        // verifyVirtual flag.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC112_L3_Report export = new TranBC112_L3_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 电子出库单
    public void exportPDF_BC42_A4() throws IOException, DocumentException {
        // Electronic stock-out TranBC42_A4_Report over the standard service result.
        String tbNo = getRequest().getParameter("tbNo");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC42_A4_Report export = new TranBC42_A4_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }

    }

    // 库存打印
    public void exportPDF_BC121_L3() throws IOException, DocumentException {
        // TranBC121_L3_Report. A non-empty reportRptHead replaces CorpName_ before rendering.
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC121_L3_Report export = new TranBC121_L3_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }

    }

    /**
     * TranBC17_L2_Report over GetReportData1, following the plain pattern.
     */
    public void exportPDF_BC17_L2() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC17_L2_Report export = new TranBC17_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 库存与货物不一致打印
    public void exportPDF_BC49_A4() throws IOException, DocumentException {
        // Uses the same prefix-based choice between the two TAppStockCW services as
        // exportPDF_BC22_L1, so tbNo must be present, and renders TranBC49_A4_Report.
        String tbNo = getRequest().getParameter("tbNo");
        String service = tbNo.startsWith("BC") ? "TAppStockCW.GetReportData4" : "TAppStockCW.GetReportData3";
        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, service);
        if (svr.exec("TBNo_", tbNo, "Table_", "TranB1")) {
            TranBC49_A4_Report export = new TranBC49_A4_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * TranISO_BC04_L2_Report over GetReportData1, initialised with the corp number before
     * rendering.
     */
    public void exportPDF_ISO_BC04_L2() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranISO_BC04_L2_Report export = new TranISO_BC04_L2_Report(this.getResponse());
            // init runs before the header override and export, so the report holds the corp number
            // when it starts writing the PDF.
            export.init(this.getCorpNo());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 折迭本(BC117)
    public void exportPDF_BC117_L2() throws IOException, DocumentException {
        // TranBCReport_BC117_L2 over a plain TBNo_ call, with the optional CorpName_ override.
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBCReport_BC117_L2 export = new TranBCReport_BC117_L2(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 报废单(BC23)
    public void exportPDF_BC23_A4() throws IOException, DocumentException {
        // Scrap document via the prefix-selected TAppStockCW service with Table_=TranB1. A missing
        // tbNo fails at startsWith before the service call.
        String tbNo = getRequest().getParameter("tbNo");
        String service = tbNo.startsWith("BC") ? "TAppStockCW.GetReportData4" : "TAppStockCW.GetReportData3";
        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, service);
        if (svr.exec("TBNo_", tbNo, "Table_", "TranB1")) {
            TranBCReport_BC23_A4 export = new TranBCReport_BC23_A4(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 赠品单2(BC48)
    public void exportPDF_BC48_A4() throws IOException, DocumentException {
        // TranBC48_A4_Report over GetReportData1. Only the report class differs from the
        // neighbouring A4 methods.
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC48_A4_Report export = new TranBC48_A4_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 偿还单(SBC21)
    public void exportPDF_SBC21_A4() throws IOException, DocumentException {
        // Repayment document using the prefix-chosen stock service and TranSBC21_A4_Report. The
        // call arguments match the other TranB1 methods.
        String tbNo = getRequest().getParameter("tbNo");
        String service = tbNo.startsWith("BC") ? "TAppStockCW.GetReportData4" : "TAppStockCW.GetReportData3";
        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, service);
        if (svr.exec("TBNo_", tbNo, "Table_", "TranB1")) {
            TranSBC21_A4_Report export = new TranSBC21_A4_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销售单-BC93-Level2
    public void exportPDF_BC93_L2() throws IOException, DocumentException {
        // TranBC93_L2_Report with the standard service call and override.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC93_L2_Report export = new TranBC93_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 成品出库单
    public void exportPDF_BC127_A4() throws IOException, DocumentException {
        // Reads showUP but not reportRptHead, so CorpName_ is never replaced for
        // TranBC127_A4_Report.
        String tbNo = getRequest().getParameter("tbNo");
        String showUP = getRequest().getParameter("showUP");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            // Rows whose Class1_ equals 成品类 get an empty Spec_ before the report is built; other
            // rows keep their specification.
            DataSet dataOut = svr.dataOut();
            // 成品类不显示规格
            while (dataOut.fetch()) {
                if ("成品类".equals(dataOut.getString("Class1_"))) {
                    dataOut.setValue("Spec_", "");
                }
            }
            TranBC127_A4_Report export = new TranBC127_A4_Report(this.getResponse());
            // As in exportPDF_BC86_L2, setShowUP gets true only when showUP is absent or empty;
            // any supplied value passes false.
            export.setShowUP("".equals(showUP) || showUP == null);
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 成品出库单
    public void exportPDF_BC128_A4() throws IOException, DocumentException {
        // Same Spec_ blanking and showUP rule as exportPDF_BC127_A4, plus the optional header
        // override.
        String tbNo = getRequest().getParameter("tbNo");
        String showUP = getRequest().getParameter("showUP");
        // 报头
        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            // The row edits and the later CorpName_ write both go to the service's output before
            // export, so the report sees both changes.
            DataSet dataOut = svr.dataOut();
            // 成品类不显示规格
            while (dataOut.fetch()) {
                if ("成品类".equals(dataOut.getString("Class1_"))) {
                    dataOut.setValue("Spec_", "");
                }
            }
            TranBC128_A4_Report export = new TranBC128_A4_Report(this.getResponse());
            export.setShowUP("".equals(showUP) || showUP == null);
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销售单
    public void exportPDF_BC118_L3() throws IOException, DocumentException {
        // TranBC118_L3_Report over GetReportData1, with CorpName_ replaced only for a non-empty
        // reportRptHead.
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC118_L3_Report export = new TranBC118_L3_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 调拨单
    public void exportPDF_BC130_L3() throws IOException, DocumentException {
        // Transfer document rendered by TranBC130_L3_Report, built with the two extra constructor
        // values 216 and 93.
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            // exportPDF_BC140_A4 reuses this report class with 210 and 297. The arguments are the
            // only difference between the two prints.
            TranBC130_L3_Report export = new TranBC130_L3_Report(this.getResponse(), 216, 93);
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销售单
    public void exportPDF_BC131_L2() throws IOException, DocumentException {
        // TranBC131_L2_Report. Shares its data source with the NoUP variant below, so both print
        // the same rows.
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC131_L2_Report export = new TranBC131_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销售单(No UP)
    public void exportPDF_BC131_L2_NoUP() throws IOException, DocumentException {
        // TranBC131_L2_Report_NoUP over the same GetReportData1 result as exportPDF_BC131_L2; only
        // the report class differs.
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC131_L2_Report_NoUP export = new TranBC131_L2_Report_NoUP(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 发票
    public void exportPDF_BC132_L2() throws IOException, DocumentException {
        // TranBC132_L2_Report with the common override and failure branch.
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC132_L2_Report export = new TranBC132_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 发票(No ListUP)
    public void exportPDF_BC132_L2_NoUP() throws IOException, DocumentException {
        // TranBC132_L2_Report_NoUP over the same data as exportPDF_BC132_L2. Only the report class
        // differs.
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC132_L2_Report_NoUP export = new TranBC132_L2_Report_NoUP(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Loads data from CustomServices.TApp164003Print.getReportData instead of the trade service,
     * then renders TranBC133_L3_Report_204008 with the usual override.
     */
    public void exportPDF_BC133_L3_204008() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, CustomServices.TApp164003Print.getReportData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBC133_L3_Report_204008 export = new TranBC133_L3_Report_204008(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * TranBC137_A4_Report over GetReportData1, with CorpName_ replaced only by a non-empty
     * reportRptHead.
     */
    public void exportPDF_BC137_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC137_A4_Report export = new TranBC137_A4_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 退料单
    public void exportPDF_BC138_A4() throws IOException, DocumentException {
        // Return-material document TranBC138_A4_Report. The override here is gated by
        // Utils.isEmpty rather than the explicit null and empty-string test.
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC138_A4_Report export = new TranBC138_A4_Report(this.getResponse());
            if (!Utils.isEmpty(reportRptHead)) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 客审出库单
    public void exportPDF_BC139_L2() throws IOException, DocumentException {
        // TranBC139_L2_Report. The header override is skipped whenever Utils.isEmpty reports
        // reportRptHead empty.
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC139_L2_Report export = new TranBC139_L2_Report(this.getResponse());
            if (!Utils.isEmpty(reportRptHead)) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 客审出库单(无列表价格及金额)
    public void exportPDF_BC139_L2_NoListUP() throws IOException, DocumentException {
        // TranBC139_L2_Report_NoListUP over the same service result as exportPDF_BC139_L2, with
        // the same Utils.isEmpty gate.
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC139_L2_Report_NoListUP export = new TranBC139_L2_Report_NoListUP(this.getResponse());
            if (!Utils.isEmpty(reportRptHead)) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 赠品单2
    public void exportPDF_BC140_A4() throws IOException, DocumentException {
        // Gift document rendered by the BC130 report class with 210 and 297 as its extra
        // constructor values. Changes to TranBC130_L3_Report therefore affect both this print and
        // exportPDF_BC130_L3.
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC130_L3_Report export = new TranBC130_L3_Report(this.getResponse(), 210, 297);
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 客审出库单(BC141)
    public void exportPDF_BC141_L2() throws IOException, DocumentException {
        // TranBC141_L2_Report over GetReportData1, with the explicit null and empty check on
        // reportRptHead.
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC141_L2_Report export = new TranBC141_L2_Report(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 发票(BC141)
    public void exportPDF_BC141_L2_NoUP() throws IOException, DocumentException {
        // TranBC141_L2_Report_NoUP over the same data as exportPDF_BC141_L2.
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC141_L2_Report_NoUP export = new TranBC141_L2_Report_NoUP(this.getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 发票
    public void exportPDF_BC142_L2() throws DocumentException, IOException {
        // TranBC142_L2_Report. The header override is gated by Utils.isEmpty.
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData1.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranBC142_L2_Report export = new TranBC142_L2_Report(this.getResponse());
            if (!Utils.isEmpty(reportRptHead)) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 库存卡打印
    public void printBCCard() throws IOException, DocumentException {
        // Stock-card print from GetReportData2 with no header override. TranBCCard_Report receives
        // the service output unchanged.
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData2.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBCCard_Report export = new TranBCCard_Report(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 销售单
    public void exportPDF_DE01_L2() throws DocumentException, IOException {
        // TranDE01_L2_Report over GetReportData3, the only use of that service id here. The
        // override is gated by Utils.isEmpty.
        String tbNo = getRequest().getParameter("tbNo");

        String reportRptHead = getRequest().getParameter("reportRptHead");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBC.GetReportData3.id());

        if (svr.exec("TBNo_", tbNo)) {
            TranDE01_L2_Report export = new TranDE01_L2_Report(this.getResponse());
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
     * Passes every function id to the base class's default handling. This form adds no routing of
     * its own on top of callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
