/*
 * Lays out a PDF listing, per order line, the quantity ordered, already shipped and still owed,
 * plus the owed amount, on top of AbstractTranReport. The constructor names the file and reserves
 * a 133-point top margin. initColumns fixes nine columns, outputTableSum appends a totals row that
 * must match them cell for cell, and outputReportFoot adds a signature row under the table.
 * onEndPage redraws a header block on every page, and all of its text comes from head fields of
 * the template's DataSet.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class LackODReport extends AbstractTranReport {

    /**
     * The file name set here also forms the page title in onEndPage, after CorpName_.
     */
    public LackODReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("欠货单");
        // Leaves room for the header block that onEndPage draws starting 20 points below the page
        // top.
        getTemplate().setMarginTop(133);
    }

    @Override
    public void initColumns(PrintTemplate tpl) {
        // Widths are relative: 2+20+4+4+4+3+3+5+10 = 55 units, so the name and spec column takes
        // 20/55 of the table width.
        tpl.addColumn(new StringColumn("It_", "序", 2));
        // Desc_ and Spec_ share one left-aligned column.
        tpl.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 20).setAlign("left"));
        tpl.addColumn(new NumberColumn("Num_", "订货量", 4));
        tpl.addColumn(new NumberColumn("OutNum_", "已出量", 4));
        tpl.addColumn(new NumberColumn("OweNum_", "欠货量", 4));
        tpl.addColumn(new StringColumn("Unit_", "单位", 3));
        tpl.addColumn(new NumberColumn("OriUP_", "单价", 3));
        tpl.addColumn(new NumberColumn("OweAmount_", "欠货金额", 5));
        tpl.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));

    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // One cell object is reused for the whole row. iText's addCell copies it, so alignment and
        // colspan set earlier carry into later cells until changed.
        PdfPCell cell = createDataCell();
        // Totals are taken over the template's DataSet; run() must follow addField before any
        // getDouble is read.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_","OutNum_","OweNum_","OweAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // The label spans the It_ and name columns, then one cell each covers the seven remaining
        // columns, giving 2+7 = 9 cells to fill the nine-column row.
        cell.setColspan(2);
        table.addCell(cell);
        /*---------汇总点开始---*/
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Totals use the pattern "#.##", which keeps at most two decimals.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OutNum_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OweNum_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        // Unit and price get blank cells, which keeps OweAmount_ under its own column.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OweAmount_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        // A blank cell under Remark_ closes the row.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Five equal columns, one labelled slot each.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100); // 宽度百分比
        table.setHorizontalAlignment(Element.ALIGN_LEFT); // 表格在页面中的对齐方式
        // Keeps the footer from being split across a page break.
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(5f);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);

        DataRow head = ds.head();
        // 插入信息
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("备货：", getFont10()));
        table.addCell(cell);
        // Salesperson, printing user and document maker come from head fields; the audit and
        // stock-prep slots carry only their labels.
        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The header spans the page width minus both template margins, split 19:15:13:2 across
            // four columns.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 13, 2 });

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(PdfPCell.UNDEFINED);
            // First row: a form code, the configured system name and a fixed string, right-aligned
            // across all four columns.
            cell1.setPhrase(new Paragraph("OD21-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            // The title covers the first two columns of rows 2 and 3; the page number and the
            // total-page image fill the last two columns of row 2.
            cell2.setRowspan(2);
            // 单据题头
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cell13 = new PdfPCell();
            cell13.setBorder(PdfPCell.UNDEFINED);
            cell13.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell13.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell13.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell13);

            // The total-page figure is placed as an image taken from getTotalPage().
            PdfPCell cell31 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell31.setBorder(PdfPCell.UNDEFINED);
            cell31.setRight(0);
            table.addCell(cell31);

            PdfPCell cell41 = new PdfPCell();
            cell41.setBorder(PdfPCell.UNDEFINED);
            cell41.setColspan(2);
            // The barcode covers the last two columns of rows 3 and 4, so row 3 is full and
            // HeadRemark takes the first two columns of row 4.
            cell41.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Encodes the document number TBNo_ as Code 128, with bars 12 units tall.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell41.setImage(image);
            table.addCell(cell41);

            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(PdfPCell.UNDEFINED);
            cell51.setColspan(2);
            cell51.setMinimumHeight(12);
            cell51.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell51);

            PdfPCell cell61 = new PdfPCell();
            cell61.setBorder(PdfPCell.UNDEFINED);
            cell61.setColspan(4);
            cell61.setPadding(1);

            String Less_ = String.format(
                "结算客户：%s  日期：%s  管理编号：%s",
                head.getString("CusName_"),
                head.getFastDate("TBDate_"),
                head.getString("ManageNo_"));
            cell61.setPhrase(new Paragraph(Less_, f10));
            table.addCell(cell61);

            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(PdfPCell.UNDEFINED);
            cell71.setColspan(4);
            cell71.setPadding(1);
            // 整合收货客户，联系人和电话
            cell71.setPhrase(new Paragraph(String.format("收货客户：%s %s %s",
                    head.getString("RecName"),
                    head.getString("Contact_"),
                    head.getString("Tel1_")),
                    f10));
            table.addCell(cell71);

            PdfPCell cell81 = new PdfPCell();
            cell81.setBorder(PdfPCell.UNDEFINED);
            cell81.setColspan(4);
            cell81.setPadding(1);
            cell81.setPhrase(new Paragraph(String.format("客户地址：%s", head.getString("Address_")), f10));
            table.addCell(cell81);

            PdfPCell cell91 = new PdfPCell();
            cell91.setColspan(4);
            cell91.setPadding(1);
            cell91.setBorder(PdfPCell.UNDEFINED);
            cell91.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cell91);

            // Rows 0 to 9 are requested, which takes in all eight rows built above. The table is
            // drawn at the left margin, with its top 20 points below the page top.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
