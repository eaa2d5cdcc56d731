/*
 * Builds the PDF for a purchase return note ("进货退回单") out of the template's dataset, laid out like
 * the outbound notice but with pricing. It defines seven detail columns, a summary row totalling
 * quantity and amount, a five-cell signature footer, and a supplier-oriented page header. Every
 * page's header is rebuilt in onEndPage from the head row, so the page number stays current. The
 * methods share the template's file name, margins and dataset.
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

import site.obvoro.common.core.AbstractTranReport;

public class TranBGReport extends AbstractTranReport {

    /**
     * The top margin is 131 points, higher than the outbound notice's 119. That leaves room for
     * this header's extra address row, so body content starts below it.
     */
    public TranBGReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("进货退回单");
        this.getTemplate().setMarginTop(131.0f);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // There are seven columns with relative widths 2, 20, 3, 3, 3, 3 and 10. outputTableSum
        // must emit cells in this same order, since its totals align with these columns only by
        // position.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));

        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // SumRecord totals Num_ and OriAmount_ over all rows, and run() must happen before either
        // total is read. One cell object is reused throughout, since addCell copies it.
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // Spanning two columns covers It_ and the name/spec column, so the Num_ total lands under
        // the Num_ column.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // These two blanks sit under Unit_ and OriUP_. Unit prices are not summed.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The amount total falls under OriAmount_, the sixth column counted from the start of the
        // row (2+1+1+1, then this one).
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Together with the previous blank, this fills the last column (Remark_). The row then
        // spans 2+1+1+1+1+1 = 7 columns, matching the seven defined columns.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns and five single-span cells make exactly one footer row, and keepTogether
        // keeps it on one page.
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
        cell.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), this.getFont10()));
        table.addCell(cell);
        // The print label shows PrintUser_, while the next cell's "制单" label shows AppUser_. The
        // two come from different head fields.
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), this.getFont10()));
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
            // This is fixed text right-aligned across all four columns. Unlike the outbound
            // notice, it is not built from configuration.
            headCell.setPhrase(new Paragraph("BG03-A4  示例系统  0755-00000000", fontPdfCopy));
            headCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            headCell.setColspan(4);
            headTable.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setHorizontalAlignment(Element.ALIGN_TOP);
            headCell.setColspan(2);
            headCell.setRowspan(2);
            // The title is the supplier name followed by the file name. It spans two columns and
            // two rows, next to the page number and then the barcode.
            headCell.setPhrase(new Paragraph(head.getString("SupName_") + this.getTemplate().getFileName(), fontPdfTitle));
            headTable.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            headCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            headCell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            headTable.addCell(headCell);

            // The total-page image from the base class goes in the narrow fourth column, after the
            // "page N ," text.
            headCell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setRight(0);
            headTable.addCell(headCell);

            // 条形码
            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setColspan(2);
            headCell.setRowspan(2);

            // The Code 128 barcode encodes TBNo_ with a bar height of 12. Its cell covers columns
            // 3–4 across the second title row and the HeadRemark row.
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
            headCell.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
            headTable.addCell(headCell);

            // 供应商
            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setColspan(2);
            headCell.setPadding(1);
            // The settlement line here uses SupName_ rather than a customer name, along with the
            // date, warehouse and management number.
            String context = String.format("结算单位：%s  日期：%s 仓库：%s  管理编号：%s",
                    head.getString("SupName_"), head.getFastDate("TBDate_"),
                    head.getString("WHCode_"), head.getString("ManageNo_"));
            headCell.setPhrase(new Paragraph(context, font10));
            headTable.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setColspan(2);
            headCell.setPadding(1);
            // The logistics number takes the right half of the same row.
            context = String.format("物流单号：%s", head.getString("FastMail_"));
            headCell.setPhrase(new Paragraph(context, font10));
            headTable.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setColspan(4);
            headCell.setPadding(1);
            // The receiving name, contact and phone fields are shown under the "shipping supplier"
            // label across the full width.
            context = String.format("发货供应商：%s %s %s",
                    head.getString("RecName_"), head.getString("ConTact_"), head.getString("Tel1_"));
            headCell.setPhrase(new Paragraph(context, font10));
            headTable.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setColspan(4);
            headCell.setPadding(1);
            context = String.format("供应商地址：%s", head.getString("Address_"));
            headCell.setPhrase(new Paragraph(context, font10));
            headTable.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setColspan(4);
            headCell.setPadding(1);
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), font10));
            headTable.addCell(headCell);
            // Rows 0 up to index 9 are requested, which covers the eight rows built here. They are
            // drawn at the left margin, 20 points below the page top, over the page body.
            headTable.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception e) {
            // Checked exceptions from setWidths and Image.getInstance are wrapped in the unchecked
            // ExceptionConverter, because this override cannot declare them.
            throw new ExceptionConverter(e);
        }
    }

}
