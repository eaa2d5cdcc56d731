/*
 * Builds the PDF for an outbound warehouse notice ("出仓通知单") out of the template's dataset. Each
 * override supplies one part of the report: the five detail columns, a summary row totalling Num_,
 * a five-cell signature footer, and a page header drawn on every page. The header and footer read
 * their text from the dataset's head row, and the detail columns read from its body rows. The
 * template's file name, margins and dataset are the state that all of these methods share.
 */
package site.obvoro.trade.forms.export;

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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBGOutReport extends AbstractTranReport {

    /**
     * The file name set here is reused as the suffix of the page title in onEndPage. The top
     * margin of 119 points keeps body content below the header, which onEndPage draws near the top
     * of each page.
     */
    public TranBGOutReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("出仓通知单");
        this.getTemplate().setMarginTop(119.0f);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths 2, 20, 3, 3 and 10 are relative. The column order must match the sequence of
        // cells in outputTableSum, because the summary row lines up with these columns purely by
        // position.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // SumRecord totals Num_ over the template's rows, and run() must come before getDouble
        // reads the total. One cell object is reused for every summary cell, because addCell
        // copies it.
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // Spanning two columns covers It_ and the name/spec column, so the label ends just left of
        // the Num_ column.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // These two empty cells fill the Unit_ and Remark_ columns. With them the row holds
        // 2+1+1+1 = 5 columns, matching the five defined columns, so the row is complete.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // There are five columns and five single-span cells, so the footer is exactly one row.
        // keepTogether keeps that row from being split across pages.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100.0f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5f);
        cell.setColspan(1);

        DataRow head = dataSet.head();
        cell.setPhrase(new Paragraph("审核：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("仓管：", this.getFont10()));
        table.addCell(cell);
        // The salesperson name comes from the head row's SalesName, and the print label on the
        // next cell shows AppUser_.
        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("客户签字：", this.getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontPdfCopy = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontPdfTitle = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();

            // 表头
            PdfPTable headTable = new PdfPTable(4);
            headTable.getDefaultCell().setMinimumHeight(5);
            headTable.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            headTable.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setPhrase(
                    new Paragraph("BG03-A4 " + MyConfig.product().pdfSysName() + " 0755-00000000", fontPdfCopy));
            headCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            headCell.setColspan(4);
            headTable.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setHorizontalAlignment(Element.ALIGN_TOP);
            headCell.setColspan(2);
            headCell.setRowspan(2);
            // The title is the company name followed by the file name. It spans two columns and
            // two rows, so the page-number cells sit beside its first row and the barcode beside
            // its second.
            headCell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), fontPdfTitle));
            headTable.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            headCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The "page N ," text goes in the third column. The total-page image from the base
            // class goes in the narrow fourth column.
            headCell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            headTable.addCell(headCell);

            headCell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setRight(0);
            headTable.addCell(headCell);

            // 条形码
            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setColspan(2);
            headCell.setRowspan(2);

            // The Code 128 barcode encodes TBNo_ with a bar height of 12. Its cell spans columns
            // 3–4 over two rows, beside the second title row and the HeadRemark row.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 barcode = new Barcode128();
            barcode.setCode(head.getString("TBNo_"));
            barcode.setBarHeight(12);
            Image image = barcode.createImageWithBarcode(cb, null, null);
            headCell.setImage(image);
            headTable.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setColspan(2);
            headCell.setMinimumHeight(12);
            // HeadRemark fills columns 1–2 under the title and is kept at least 12 points high.
            headCell.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
            headTable.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setColspan(2);
            headCell.setPadding(1);
            String context = String.format("结算单位：%s  日期：%s 仓库：%s  管理编号：%s",
                    head.getString("CusName_"), head.getFastDate("TBDate_"),
                    head.getString("WHCode_"), head.getString("ManageNo_"));
            headCell.setPhrase(new Paragraph(context, font10));
            headTable.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setColspan(2);
            headCell.setPadding(1);
            // This empty cell fills the right half of the row, so the four-column row is complete.
            headCell.setPhrase(new Paragraph("", font10));
            headTable.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setColspan(4);
            headCell.setPadding(1);
            context = String.format("收货客户：%s %s %s",
                    head.getString("RecName_"), head.getString("ConTact_"), head.getString("Tel1_"));
            headCell.setPhrase(new Paragraph(context, font10));
            headTable.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setColspan(4);
            headCell.setPadding(1);
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), font10));
            headTable.addCell(headCell);
            // Rows from 0 up to index 9 are requested, which covers all seven rows built above.
            // The table is placed at the left margin, 20 points below the top of the page, on the
            // content layer drawn over the page body.
            headTable.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());

        } catch (Exception e) {
            // Any exception, including the checked ones from setWidths and Image.getInstance, is
            // rethrown wrapped in the unchecked ExceptionConverter, because this override declares
            // no checked exceptions.
            throw new ExceptionConverter(e);
        }
    }

}
