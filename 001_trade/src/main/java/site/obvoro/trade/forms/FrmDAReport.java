/*
 * Serves printable purchase-order PDFs. Most public export methods read the order number from the
 * tbNo request parameter, run the TAppTranDA detail service through LocalService, and hand the
 * resulting DataSet to one layout-specific exporter that writes to the HTTP response. Many layouts
 * first replace the head field OurCorpName_ with the optional reportRptHead parameter, so the
 * printed company title can be overridden per request. When the detail service fails, the method
 * writes the service message as a PDF through ExportPdf instead of the report. A few layouts
 * reshape the data first: CW and YM split rows into sets of three, DA34 derives a unit value and
 * pads blank rows, and DA35 merges up to five BOM lookups chosen by checkbox.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.trade.forms.custom.TranDAImageReport;
import site.obvoro.trade.forms.custom.TranDAReport_CW;
import site.obvoro.trade.forms.custom.TranDAReport_DA25;
import site.obvoro.trade.forms.custom.TranDAReport_YM;
import site.obvoro.trade.forms.custom.TranReportDA15_A4;
import site.obvoro.trade.forms.export.TranDA04_A4_Report;
import site.obvoro.trade.forms.export.TranDA26_A4_Report;
import site.obvoro.trade.forms.export.TranDA27_A4_Report;
import site.obvoro.trade.forms.export.TranDAReport_184013_Image;
import site.obvoro.trade.forms.export.TranDAReport_DA10_A4;
import site.obvoro.trade.forms.export.TranDAReport_DA13_L2;
import site.obvoro.trade.forms.export.TranDAReport_DA17_A4;
import site.obvoro.trade.forms.export.TranDAReport_DA18_A4;
import site.obvoro.trade.forms.export.TranDAReport_DA22_A4;
import site.obvoro.trade.forms.export.TranDAReport_DA28_A4;
import site.obvoro.trade.forms.export.TranReportDA11_L2;
import site.obvoro.trade.forms.export.TranReportDA19_A4;
import site.obvoro.trade.forms.export.TranReportDA20_A4;
import site.obvoro.trade.forms.export.TranReportDA21_A4;
import site.obvoro.trade.forms.export.TranReportDA31_A4;
import site.obvoro.trade.forms.export.TranReportDA32_A4;
import site.obvoro.trade.forms.export.TranReportDA33_A4;
import site.obvoro.trade.forms.export.TranReportDA34_A4;
import site.obvoro.trade.forms.export.TranReportDA35_A4;
import site.obvoro.trade.forms.export.Tran_DA16_L2_Report;

/**
 * Registered as a purchase-module web form that requires the purchase.order permission; prototype
 * scope makes Spring create a new instance for every bean lookup.
 */
@Webform(module = "TPur", name = "采购订单打印报表", group = MenuGroupEnum.日常操作)
@Permission("purchase.order")
@Component
@Scope("prototype")
public class FrmDAReport extends CustomForm {

    /**
     * There is no default page here; the export methods write their PDFs straight to the response,
     * so this returns null.
     */
    @Override
    public IPage execute() throws Exception {
        return null;
    }

    /**
     * Variant that regroups rows into sets of three: the detail rows are split into separate
     * DataSets that each carry the order head. The whole list goes to TranDAReport_CW, and the
     * first set is passed to export().
     */
    public void exportPdf_CW() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        String reportRptHead = getRequest().getParameter("reportRptHead");
        // exec reports success as a boolean; on false, svr.message() holds the text that the else
        // branch renders instead of the report.
        if (svr.exec("TBNo_", tbNo)) {
            TranDAReport_CW export = new TranDAReport_CW(getResponse());
            List<DataSet> list = new LinkedList<>();
            DataSet dataOut = svr.dataOut();
            DataSet data = new DataSet();
            while (dataOut.fetch()) {
                // Rows with recNo 1, 4, 7, ... open a new set, so 7 detail rows give sets of 3, 3
                // and 1 rows. This check also runs on the first row, while data is still the empty
                // starter set, and the closed set is added only when its eof() is false.
                if ((dataOut.recNo() - 1) % 3 == 0) {
                    if (!data.eof())
                        list.add(data);
                    data = new DataSet();
                }
                // The override is written into the shared source head, so every set copies the
                // same replaced OurCorpName_ value.
                DataRow head = dataOut.head();
                if (!"".equals(reportRptHead) && reportRptHead != null)
                    head.setValue("OurCorpName_", reportRptHead);
                // Each set receives the head values and the current detail row through copyValues
                // and copyRecord.
                data.head().copyValues(head);
                data.append().copyRecord(dataOut.current());
            }
            // Adds the last group, which the loop leaves open; it may hold fewer than three rows.
            if (!data.eof())
                list.add(data);
            // The exporter gets the full list for the later sets, while export() is started with
            // the first set.
            export.setList(list);
            export.export(list.get(0));
        } else {
            // Failure path: the service message is rendered as a PDF on the same response, so the
            // caller still receives a document.
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Uses the same three-rows-per-set grouping and company-title override as exportPdf_CW; only
     * the exporter class TranDAReport_YM differs.
     */
    public void exportPdf_YM() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        String reportRptHead = getRequest().getParameter("reportRptHead");
        if (svr.exec("TBNo_", tbNo)) {
            TranDAReport_YM export = new TranDAReport_YM(getResponse());
            List<DataSet> list = new LinkedList<>();
            DataSet dataOut = svr.dataOut();
            DataSet data = new DataSet();
            while (dataOut.fetch()) {
                if ((dataOut.recNo() - 1) % 3 == 0) {
                    if (!data.eof())
                        list.add(data);
                    data = new DataSet();
                }
                DataRow head = dataOut.head();
                if (!"".equals(reportRptHead) && reportRptHead != null)
                    head.setValue("OurCorpName_", reportRptHead);
                data.head().copyValues(head);
                data.append().copyRecord(dataOut.current());
            }
            if (!data.eof())
                list.add(data);
            export.setList(list);
            export.export(list.get(0));
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Passes the service output through unchanged, with no company-title override.
     */
    public void exportPDF184013_DA_Image() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDAReport_184013_Image export = new TranDAReport_184013_Image(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Image layout with an optional company title; the override is applied to the head of
     * svr.dataOut(), and that same DataSet is then exported.
     */
    public void exportPdf_DA_Image() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDAImageReport export = new TranDAImageReport(getResponse());
            // The null test comes after equals, and that order still works because "".equals(null)
            // returns false; the override happens only for a non-empty value.
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Follows the same fetch, override and export sequence as exportPdf_DA_Image, using the DA17
     * A4 layout.
     */
    public void exportPDF_DA17_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDAReport_DA17_A4 export = new TranDAReport_DA17_A4(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * The DA25 layout exports the detail data as returned and never reads reportRptHead.
     */
    public void exportPdf_DA25() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDAReport_DA25 export = new TranDAReport_DA25(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA04 A4 layout with the optional OurCorpName_ override.
     */
    public void exportDA04_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDA04_A4_Report export = new TranDA04_A4_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA10 A4 layout with the optional OurCorpName_ override.
     */
    public void exportPdf_DA10_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDAReport_DA10_A4 export = new TranDAReport_DA10_A4(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_DA13_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            // Unlike most exporters here, this one also receives getCorpNo() alongside the
            // response.
            TranDAReport_DA13_L2 export = new TranDAReport_DA13_L2(getResponse(), getCorpNo());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA18 A4 layout with the optional OurCorpName_ override.
     */
    public void exportPdf_DA18_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDAReport_DA18_A4 export = new TranDAReport_DA18_A4(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA27 A4 layout with the optional OurCorpName_ override.
     */
    public void exportDA27_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDA27_A4_Report export = new TranDA27_A4_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA26 A4 layout with the optional OurCorpName_ override.
     */
    public void exportDA26_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDA26_A4_Report export = new TranDA26_A4_Report(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * The DA16 L2 layout takes the detail output untouched, with no title override.
     */
    public void exportPdf_DA16_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            Tran_DA16_L2_Report export = new Tran_DA16_L2_Report(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_DA22_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            // this.getResponse() is the same call that the other methods write as getResponse().
            TranDAReport_DA22_A4 export = new TranDAReport_DA22_A4(this.getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA11 L2 layout: it reads reportRptHead for the override and, like DA13, passes getCorpNo()
     * to the exporter.
     */
    public void exportPdf_DA11_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        String reportRptHead = getRequest().getParameter("reportRptHead");
        if (svr.exec("TBNo_", tbNo)) {
            TranReportDA11_L2 export = new TranReportDA11_L2(getResponse(), getCorpNo());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA15 A4 layout with the optional OurCorpName_ override.
     */
    public void exportPdf_DA15_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranReportDA15_A4 export = new TranReportDA15_A4(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA19, like the DA20, DA21, DA28 and DA33 methods below, exports the detail output exactly as
     * the service returned it.
     */
    public void exportDA19_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranReportDA19_A4 export = new TranReportDA19_A4(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_DA20_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranReportDA20_A4 export = new TranReportDA20_A4(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_DA21_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranReportDA21_A4 export = new TranReportDA21_A4(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_DA28_A4() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranDAReport_DA28_A4 export = new TranDAReport_DA28_A4(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA31 A4 layout with the optional OurCorpName_ override.
     */
    public void exportPdf_DA31_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranReportDA31_A4 export = new TranReportDA31_A4(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * DA32 A4 layout with the optional OurCorpName_ override.
     */
    public void exportPdf_DA32_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranReportDA32_A4 export = new TranReportDA32_A4(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null)
                svr.dataOut().head().setValue("OurCorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_DA33_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranReportDA33_A4 export = new TranReportDA33_A4(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Reshapes the detail rows in place before printing: it swaps in the English description for
     * one category, adds a per-volume unit price, and pads the table with two empty lines at the
     * end.
     */
    public void exportPdf_DA34_A4() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, TradeServices.TAppTranDA.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            DataSet dataOut = svr.dataOut();

            while (dataOut.fetch()) {
                // For rows whose Class1_ is the category "成品类", the printed Desc_ is replaced by
                // EnDesc_; other rows keep their own description.
                if ("成品类".equals(dataOut.getString("Class1_")))
                    dataOut.setValue("Desc_", dataOut.getString("EnDesc_"));
                // AreaOriUP is OriUP_ divided by Volume_, rounded by Utils.roundTo with scale -4.
                // A zero volume yields 0 instead of a division by zero. Example: OriUP_ 12 and
                // Volume_ 4 give 3.
                dataOut.setValue("AreaOriUP", dataOut.getDouble("Volume_") == 0.0D ? 0.0D : Utils.roundTo(dataOut.getDouble("OriUP_") / dataOut.getDouble("Volume_"), -4));
            }

            // Positions the cursor on the last detail row before the padding rows are appended.
            dataOut.last();

            // 末尾追加两行空白行
            for (int i = 0; i < 2; ++i) {
                dataOut.append();
                // It_ takes the new row's position, so after 5 detail rows the two blank rows are
                // numbered 6 and 7.
                dataOut.setValue("It_", dataOut.recNo());
                dataOut.setValue("Desc_", "").setValue("Spec_", "");
                dataOut.setValue("Num1_", 0).setValue("OriUP", 0).setValue("OriAmount_", 0);
                // ShowNull is set true only on these padding rows, which tells them apart from
                // real detail lines.
                dataOut.setValue("Remark_", "").setValue("ShowNull", true);
            }

            TranReportDA34_A4 export = new TranReportDA34_A4(getResponse());
            // The title is overridden only when reportRptHead is not empty according to
            // Utils.isEmpty.
            if (!Utils.isEmpty(reportRptHead))
                dataOut.head().setValue("OurCorpName_", reportRptHead);
            export.export(dataOut);
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }


    /**
     * Prints BOM details for the order lines ticked in the page's checkboxName inputs, one DataSet
     * per line, instead of reading tbNo.
     */
    public void exportPdf_DA35_A4() throws DocumentException, IOException, DataValidateException, WorkingException {
        String[] items = getRequest().getParameterValues("checkboxName");
        // When no boxes are ticked, the parameter array is null, and the print stops with a
        // validation message asking the user to select lines.
        if (items == null)
            throw new DataValidateException("请先勾选需要打印的明细！");
        List<DataSet> list = new ArrayList<>();
        ReportOptions app = new ReportOptions(this);
        // 最多打印前5项
        for (int i = 0; i < items.length; i++) {
            // Only the first five selections are printed; with 8 ticked lines, items 0 to 4 are
            // used and the rest are ignored.
            if (i == 5)
                break;
            // Each checkbox value must hold the order number and the line number separated by a
            // backtick; a value without a backtick makes arr[1] throw.
            String[] arr = items[i].split("`");
            String tbNo = arr[0], it = arr[1];
            // A new service object is built for each line, so the inputs of one lookup do not
            // carry over to the next.
            var svr2 = new LocalService(this, TradeServices.TAppTranDA.getBomDetail.id());
            svr2.dataIn().head().setValue("TBNo_", tbNo);
            svr2.dataIn().head().setValue("It_", it);
            // Any failed lookup aborts the whole print with the service message; nothing has been
            // written to the response yet at this point.
            if (!svr2.exec())
                throw new WorkingException(svr2.message());
            var dataOut = svr2.dataOut();
            var dataRow = dataOut.head();
            var dataSet = new DataSet();
            // Each set's head is assembled from the BOM result head plus printing context: the
            // company name from ReportOptions and the printing user's name from UserList.
            dataSet.head().setValue("TBDate_", dataRow.getFastDate("TBDate_"));
            dataSet.head().setValue("TBNo_", tbNo);
            dataSet.head().setValue("Num_", dataRow.getDouble("Num_"));
            dataSet.head().setValue("PartCode_", dataRow.getString("PartCode_"));
            dataSet.head().setValue("Desc_", dataRow.getString("Desc_"));
            dataSet.head().setValue("Spec_", dataRow.getString("Spec_"));
            dataSet.head().setValue("CorpName_", app.getCorpName());
            dataSet.head().setValue("PrintUser_", UserList.getName(this.getUserCode()));
            dataSet.head().setValue("ImageUrl_", dataRow.getString("ImageUrl_"));
            // The BOM rows follow the head, so the exporter reads the header fields and the detail
            // rows from one set.
            dataSet.appendDataSet(dataOut);
            list.add(dataSet);
        }
        TranReportDA35_A4 export = new TranReportDA35_A4(this.getResponse());
        export.setList(list);
        // The two sub-tables come from JSON stored in field Out1 of the first record and field
        // Out2 of the second record of the first set. The first selected line's BOM result
        // therefore needs at least two rows.
        export.dataOutL1().setJson(list.get(0).records().get(0).getString("Out1"));
        export.dataOutL2().setJson(list.get(0).records().get(1).getString("Out2"));
        // The full list goes to setList for the other selections, while export() starts from the
        // first set.
        export.export(list.get(0));
    }

    /**
     * Every function id is handed to the base class's callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
