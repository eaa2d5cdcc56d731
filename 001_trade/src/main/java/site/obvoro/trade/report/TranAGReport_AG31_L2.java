/*
 * Prints a sales return document as a PDF on a taller page, driven by the report's dataset: the
 * head row supplies header and footer fields and the detail rows fill the item table. initColumns
 * sets the eight item columns, and outputTableSum appends one totals row under them.
 * outputReportFoot adds a five-part signature line after the table. onEndPage draws a multi-row
 * header at the top of each page, in the band reserved by the 110 top margin set in the
 * constructor.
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

public class TranAGReport_AG31_L2 extends AbstractTranReport {

    /**
     * Page size and top margin go to the shared template before output starts; the larger top
     * margin leaves room for the eight-row header drawn in onEndPage.
     */
    public TranAGReport_AG31_L2(HttpServletResponse resp) {
        super(resp);
        this.getTemplate().setFileName("销售退货单");
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(279);
        this.getTemplate().setMarginTop(110.0f);
    }

    /**
     * Column order must match the cell order in outputTableSum, which relies on Num_ and
     * OriAmount_ being third and sixth.
     */
    @Override
    public void initColumns(PrintTemplate pt) {
        pt.addColumn(new StringColumn("It_", "序", 2));
        // One column shows both Desc_ and Spec_ under a single heading, left-aligned.
        pt.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"},
                "品名规格", 20).setAlign("left"));
        pt.addColumn(new NumberColumn("Num_", "数量", 3));
        pt.addColumn(new StringColumn("Unit_", "单位", 3));
        pt.addColumn(new NumberColumn("OriUP_", "单价", 3));
        pt.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        pt.addColumn(new StringColumn("DefaultCW_", "储位", 4));
        pt.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font sysFont8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow headRecord = this.getTemplate().dataSet().head();

            //top table
            PdfPTable pageHead = new PdfPTable(4);
            pageHead.getDefaultCell().setMinimumHeight(5f);
            pageHead.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            pageHead.setWidths(new int[]{19, 15, 13, 2});

            //功能号
            PdfPCell pdfCell = new PdfPCell();
            pdfCell.setPaddingTop(0.0f);
            pdfCell.setBorder(PdfPCell.UNDEFINED);
            pdfCell.setPhrase(
                    new Paragraph(new StringBuilder()
                            .append("AG31-L2").append("  ")
                            .append(MyConfig.product().pdfSysName()).append(" 0000-00000000")
                            .toString(), sysFont8));
            pdfCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // First row: the function number spans all four columns.
            pdfCell.setColspan(4);
            pageHead.addCell(pdfCell);
            //公司名称
            pdfCell = new PdfPCell();
            pdfCell.setBorder(PdfPCell.UNDEFINED);
            pdfCell.setHorizontalAlignment(Element.ALIGN_TOP);
            pdfCell.setColspan(2);
            pdfCell.setRowspan(2);
            // The company name and the document name are joined into one title, which spans
            // columns 0–1 over rows two and three.
            pdfCell.setPhrase(new Paragraph(headRecord.getString("CorpName_") + this.getTemplate().getFileName(), font18));
            pageHead.addCell(pdfCell);

            //页次
            pdfCell = new PdfPCell();
            pdfCell.setBorder(PdfPCell.UNDEFINED);
            pdfCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pdfCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Page number in column 2 and the total-page image in column 3 fill the rest of row
            // two.
            pdfCell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            pageHead.addCell(pdfCell);

            //总页数
            pdfCell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            pdfCell.setBorder(PdfPCell.UNDEFINED);
            pdfCell.setRight(0);
            pageHead.addCell(pdfCell);

            //单据编号
            pdfCell = new PdfPCell();
            pdfCell.setBorder(PdfPCell.UNDEFINED);
            pdfCell.setColspan(2);
            // The barcode of TBNo_ fills columns 2–3 across rows three and four.
            pdfCell.setRowspan(2);

            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 headBarcode = new Barcode128();
            headBarcode.setCode(headRecord.getString("TBNo_"));
            headBarcode.setBarHeight(12f);
            Image imgHead = headBarcode.createImageWithBarcode(cb, null, null);
            pdfCell.setImage(imgHead);
            pageHead.addCell(pdfCell);

            //空行
            pdfCell = new PdfPCell();
            pdfCell.setBorder(PdfPCell.UNDEFINED);
            pdfCell.setColspan(2);
            // This blank spacer fills columns 0–1 of row four, beside the lower half of the
            // barcode cell, with a minimum height of 12.
            pdfCell.setMinimumHeight(12f);
            pdfCell.setPhrase(new Paragraph("", font8));
            pageHead.addCell(pdfCell);

            //结算单位
            pdfCell = new PdfPCell();
            pdfCell.setBorder(PdfPCell.UNDEFINED);
            pdfCell.setColspan(4);
            pdfCell.setPadding(1f);
            // The negative top padding pulls this line up toward the barcode rows above it.
            pdfCell.setPaddingTop(-10.0f);
            pdfCell.setPhrase(new Paragraph(String.format("结算单位："
                    + "%s 日期：%s 仓别：%s 管理编号：%s",
                    headRecord.getString("CusName_"), headRecord.getFastDate("TBDate_"),
                    headRecord.getString("WHCode_"),headRecord.getString("ManageNo_")), font10));
            pageHead.addCell(pdfCell);
            //收货单位
            pdfCell = new PdfPCell();
            pdfCell.setBorder(PdfPCell.UNDEFINED);
            pdfCell.setColspan(4);
            pdfCell.setPadding(1f);
            // For head rows whose CorpNo_ equals this literal, the receiver line leaves out Tel1_;
            // all other rows print the name, contact and phone.
            if ("171003".equals(headRecord.getString("CorpNo_"))) {
                pdfCell.setPhrase(new Paragraph(String.format("收货单位："
                        + "%s %s" , headRecord.getString("RecName_"), headRecord.getString("Contact_")),font10));
            } else {
                pdfCell.setPhrase(new Paragraph(String.format("收货单位："
                        + "%s %s %s ", headRecord.getString("RecName_"),
                        headRecord.getString("Contact_"), headRecord.getString("Tel1_")), font10));
            }
            pageHead.addCell(pdfCell);

            //备注说明
            pdfCell = new PdfPCell();
            pdfCell.setColspan(4);
            pdfCell.setPadding(1f);
            pdfCell.setBorder(PdfPCell.UNDEFINED);
            pdfCell.setPhrase(new Paragraph(String.format("备注说明："
                    + "%s", headRecord.getString("Remark_")), font10));
            pageHead.addCell(pdfCell);

            //物流单号
            pdfCell = new PdfPCell();
            pdfCell.setBorder(PdfPCell.UNDEFINED);
            pdfCell.setColspan(4);
            pdfCell.setPadding(1f);
            pdfCell.setPhrase(new Paragraph(String.format("物流单号："
                    + "%s", headRecord.getString("FastMail_")), font10));
            pageHead.addCell(pdfCell);

            // Rows 0 to 9 covers all eight header rows; the table's top edge is placed 10 units
            // below the page top.
            pageHead.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // iText's ExceptionConverter turns checked exceptions from table widths or image
            // creation into unchecked ones, since this override cannot declare them.
            throw new ExceptionConverter(de);
        }
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // One cell is reused for every totals cell; PdfPTable.addCell keeps a copy, so changing
        // col afterwards leaves cells already added unchanged.
        PdfPCell col = createDataCell();
        SumRecord sumRecord = new SumRecord(this.getTemplate().dataSet());
        sumRecord.addField(new String[]{"Num_", "OriAmount_"});
        // Totals Num_ and OriAmount_ over the dataset, and run() must come before the getDouble
        // calls.
        sumRecord.run();

        col.setHorizontalAlignment(Element.ALIGN_LEFT);
        col.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // The label spans the It_ and product columns, so the quantity total falls under Num_.
        col.setColspan(2);
        table.addCell(col);

        col.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The quantity total uses the "#.##" pattern, which keeps at most two decimals.
        col.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), this.getFont10()));
        col.setColspan(1);
        table.addCell(col);
        
        col.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(col);
        
        col.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(col);

        // After two blank cells under Unit_ and OriUP_, the amount total lands under OriAmount_.
        col.setHorizontalAlignment(Element.ALIGN_CENTER);
        col.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_")), this.getFont10()));
        table.addCell(col);
        
        col.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(col);
        
        col.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(col);
        
        col.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(col);
        
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five equal columns in one row, for audit, stock, salesperson, printer and preparer.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow headRecord = dataSet.head();

        PdfPCell col = new PdfPCell();
        col.setHorizontalAlignment(Element.ALIGN_TOP);
        col.setVerticalAlignment(Element.ALIGN_MIDDLE);
        col.setBorder(PdfPCell.UNDEFINED);
        // The audit and stock labels carry no value; the other three fill in names from the head
        // row.
        col.setPhrase(new Paragraph("审核：", this.getFont10()));
        table.addCell(col);
        col.setPhrase(new Paragraph("备货：", this.getFont10()));
        table.addCell(col);
        col.setPhrase(new Paragraph(String.format("业务：%s", headRecord.getString("SalesName_")), this.getFont10()));
        table.addCell(col);
        col.setPhrase(new Paragraph(String.format("打印：%s", headRecord.getString("PrintUser_")), this.getFont10()));
        table.addCell(col);
        col.setPhrase(new Paragraph(String.format("制单：%s", headRecord.getString("AppUser_")), this.getFont10()));
        table.addCell(col);
        return table;
    }
}
