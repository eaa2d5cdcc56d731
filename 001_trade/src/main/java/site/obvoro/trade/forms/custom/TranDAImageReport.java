/*
 * Builds a PDF purchase order (file name "订购单") with a product-image column by overriding the
 * report hooks of AbstractTranReport. initColumns fixes nine detail columns. outputTableSum adds a
 * totals row whose cell spans depend on that exact column order. outputReportFoot appends a terms
 * block and a sign-off row. onEndPage draws a fixed header at the top of every page. The header,
 * the title and the sign-off row all read the head row of the template's data set, while the
 * totals come from its detail rows.
 */
package site.obvoro.trade.forms.custom;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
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

public class TranDAImageReport extends AbstractTranReport {

    /**
     * The file name set here is also appended to the corporate name to form the header title in
     * onEndPage. The 125-point top margin keeps body content clear of the header that onEndPage
     * writes at absolute coordinates.
     */
    public TranDAImageReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("订购单");
        getTemplate().setMarginTop(125.0F);
    }

    @Override
    public void initColumns(PrintTemplate pt) {
        // outputTableSum assumes exactly these nine columns in this order, so adding, removing or
        // reordering a column shifts every cell of the totals row.
        pt.addColumn(new StringColumn("It_", "序", 2));
        pt.addColumn(new StringColumn("PDFImageUrl_", "图片", 8));
        pt.addColumn(new StringColumn("Desc_", "品名", 6));
        pt.addColumn(new StringColumn("Spec_", "规格", 10));
        pt.addColumn(new StringColumn("Unit_", "单位", 3));
        pt.addColumn(new NumberColumn("Num_", "数量", 3));
        pt.addColumn(new NumberColumn("OriUP_", "单价", 3));
        pt.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        pt.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }
    
    @Override
    public void outputTableSum(PdfPTable table) {
        // One cell object is reused for every totals cell, so alignment, colspan and phrase are
        // set again before each addCell instead of relying on earlier values.
        PdfPCell cell = createDataCell();
        // SumRecord runs over the template's whole data set and totals only Num_ and OriAmount_;
        // the unit price is not summed because a sum of prices has no meaning.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph("汇总（不含税）：", this.getFont10()));
        // A colspan of 5 covers It_ through Unit_, which puts the quantity total under Num_. The
        // spans 5+1+1+1+1 add up to the nine columns.
        cell.setColspan(5);
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The "#.##" pattern prints at most two decimal places, so a quantity total of 12.5 prints
        // as 12.5 rather than 12.50.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        //单价列留空
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        //备注列留空
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // The foot has three columns: a full-width terms row, then one row of three sign-off
        // cells. setKeepTogether asks the layout to keep the foot unsplit across a page break.
        PdfPTable tableFoot = new PdfPTable(3);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableFoot.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(2);
        cell.setColspan(3);
        // The terms use \r\n for line breaks inside the single paragraph. A colspan of 3 makes the
        // text fill the whole first row.
        String word = "一.供应商接单后，结合工厂实际情况进行确认交期，并在6小时内将本单签回，否则视为生效。\r\n"
                + "二.交期：供应商须依本单之交期或本公司采购部以电话或书面调整之交期准时交货，若有延误请提前知会我司采购人员。\r\n"
                + "三.按照图面尺寸公差，材质，处理方式进行交货。\r\n"
                + "四.包装：必须注明我司产品名称，编号，数量进行交货。\r\n"
                + "五.不良品处理：\r\n"
                + "　　1.经检验后的不良品，供应商应于5日内取回，逾期本公司对该产品概不负责；\r\n"
                + "　　2.若我司因生产急用而作全检或重新加工者，所产生的费用从供应商货款中扣除。";
        cell.setPhrase(new Paragraph(word, getFont10()));
        tableFoot.addCell(cell);

        // A fresh cell is used here so that the smaller padding of the terms cell does not carry
        // over. With colspan 1, each of the next three adds fills one column of the second row.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);
        cell.setColspan(1);
        // The preparer name comes from the head row of the data set passed in, not from the detail
        // rows.
        DataRow record = dataSet.head();
        cell.setPhrase(new Paragraph(String.format("制单：%s", record.getString("AppUser_")), getFont10()));
        tableFoot.addCell(cell);

        // The same cell is added again with only its phrase changed, so 确认 and 审核 keep the
        // preparer cell's padding and borders and print a label with no value.
        cell.setPhrase(new Paragraph("确认：", getFont10()));
        tableFoot.addCell(cell);

        cell.setPhrase(new Paragraph("审核：", getFont10()));
        tableFoot.addCell(cell);

        return tableFoot;
    }


    /*
     * 每页页眉：标题、页码、条形码及单据信息
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            com.itextpdf.text.Font font_song10 = new com.itextpdf.text.Font(this.getChineseFont(), 10, com.itextpdf.text.Font.NORMAL);
            com.itextpdf.text.Font font_song8 = new com.itextpdf.text.Font(this.getChineseFont(), 8, com.itextpdf.text.Font.NORMAL);
            com.itextpdf.text.Font font_song8_1 = new com.itextpdf.text.Font(this.getChineseFont(), 8, com.itextpdf.text.Font.NORMAL);
            com.itextpdf.text.Font font_song18 = new com.itextpdf.text.Font(this.getChineseFont(), 16, com.itextpdf.text.Font.NORMAL);
            // Every per-page value (title, barcode, supplier, dates) comes from this one head row,
            // so all pages show the same header apart from the page number.
            DataRow record = this.getTemplate().dataSet().head();
            PdfPTable tableHead = new PdfPTable(4);
            tableHead.getDefaultCell().setMinimumHeight(5);
            // Because the table is written at absolute coordinates, it needs an explicit total
            // width. For example, a 595-point page with 36-point side margins gives 523 points.
            tableHead.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // The relative widths 19:18:10:2 sum to 49. With 523 points, the columns get about
            // 203, 192, 107 and 21 points.
            tableHead.setWidths(new int[]{19, 18, 10, 2});

            PdfPCell cell_r1 = new PdfPCell();
            cell_r1.setBorder(Rectangle.UNDEFINED);
            // Row 0 spans all four columns and is right-aligned, combining the pdfSysName of the
            // configured product with fixed text.
            cell_r1.setPhrase(new Paragraph("DA20-A4  " + MyConfig.product().pdfSysName() + " 010-55501234", font_song8_1));
            cell_r1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell_r1.setColspan(4);
            tableHead.addCell(cell_r1);

            PdfPCell cell_r2 = new PdfPCell();
            cell_r2.setBorder(Rectangle.UNDEFINED);
            cell_r2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell_r2.setColspan(2);
            cell_r2.setRowspan(2);
            // The title spans columns 0–1 and two rows, so rows 1 and 2 each have only two free
            // columns on the left side.
            cell_r2.setPhrase(new Paragraph(record.getString("OurCorpName_") + this.getTemplate().getFileName(), font_song18));
            tableHead.addCell(cell_r2);

            PdfPCell cell_r3 = new PdfPCell();
            cell_r3.setBorder(Rectangle.UNDEFINED);
            cell_r3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell_r3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Columns 2 and 3 of row 1 show the current page number, then the object from
            // getTotalPage() wrapped as an image in the narrow last column.
            cell_r3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font_song8));
            tableHead.addCell(cell_r3);

            PdfPCell cell_r4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell_r4.setBorder(Rectangle.UNDEFINED);
            cell_r4.setRight(0);
            tableHead.addCell(cell_r4);

            PdfPCell cell_r5 = new PdfPCell();
            cell_r5.setBorder(Rectangle.UNDEFINED);
            cell_r5.setColspan(2);
            cell_r5.setRowspan(2);
            // The Code 128 barcode encodes the document number TBNo_. Its image is built from the
            // under-content byte layer and then placed in a cell spanning columns 2–3 of rows 2
            // and 3.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();//条形码
            code128.setCode(record.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell_r5.setImage(image);
            tableHead.addCell(cell_r5);

            PdfPCell cell_r6 = new PdfPCell();
            cell_r6.setBorder(Rectangle.UNDEFINED);
            cell_r6.setColspan(2);
            cell_r6.setHorizontalAlignment(Element.ALIGN_CENTER);
            // From here on, cells fill columns 0–1 of rows 3 to 5, beside and below the barcode.
            cell_r6.setPhrase(new Paragraph("ACME SUPPLY COMPANY", font_song10));
            tableHead.addCell(cell_r6);

            PdfPCell cell_r7 = new PdfPCell();
            cell_r7.setBorder(Rectangle.UNDEFINED);
            cell_r7.setColspan(2);
            cell_r7.setPadding(1);
            cell_r7.setPhrase(new Paragraph("示例省示例市示例工业园区示例路1号", font_song10));
            cell_r7.setHorizontalAlignment(Element.ALIGN_CENTER);
            tableHead.addCell(cell_r7);

            PdfPCell cell_r8 = new PdfPCell();
            cell_r8.setBorder(Rectangle.UNDEFINED);
            cell_r8.setColspan(2);
            cell_r8.setMinimumHeight(12);
            // Blank right-half cells with a 12-point minimum height fill columns 2–3 of rows 4 and
            // 5 once the barcode's row span ends, so the grid stays rectangular.
            cell_r8.setPhrase(new Paragraph(" ", font_song8));
            tableHead.addCell(cell_r8);

            PdfPCell cell_r9 = new PdfPCell();
            cell_r9.setBorder(Rectangle.UNDEFINED);
            cell_r9.setColspan(2);
            cell_r9.setPadding(1);
            cell_r9.setPhrase(new Paragraph("TEL：13800000000.   5550100       FAX：5550101      E-MAIL：contact@mail.example", font_song10));
            cell_r9.setHorizontalAlignment(Element.ALIGN_CENTER);
            tableHead.addCell(cell_r9);

            PdfPCell cell_r10 = new PdfPCell();
            cell_r10.setBorder(Rectangle.UNDEFINED);
            cell_r10.setColspan(2);
            cell_r10.setMinimumHeight(12);
            cell_r10.setPhrase(new Paragraph(" ", font_song8));
            tableHead.addCell(cell_r10);

            PdfPCell cell_r11 = new PdfPCell();
            cell_r11.setBorder(Rectangle.UNDEFINED);
            cell_r11.setColspan(4);
            cell_r11.setMinimumHeight(12);
            // Row 6 is a full-width blank spacer between the contact block and the supplier line.
            cell_r11.setPhrase(new Paragraph(" ", font_song8));
            tableHead.addCell(cell_r11);

            PdfPCell cell_r12 = new PdfPCell();
            cell_r12.setBorder(Rectangle.UNDEFINED);
            cell_r12.setColspan(1);
            cell_r12.setPadding(1);
            // Row 7 holds the supplier, the document date, and the delivery date in the two right
            // columns.
            cell_r12.setPhrase(new Paragraph(String.format("供应商：%s", record.getString("SupName_")), font_song10));
            tableHead.addCell(cell_r12);

            PdfPCell cell_r13 = new PdfPCell();
            cell_r13.setBorder(Rectangle.UNDEFINED);
            cell_r13.setColspan(1);
            cell_r13.setPadding(1);
            cell_r13.setPhrase(new Paragraph(String.format("单据日期：%s", record.getFastDate("TBDate_")), font_song10));
            tableHead.addCell(cell_r13);

            PdfPCell cell_r14 = new PdfPCell();
            cell_r14.setColspan(2);
            cell_r14.setPadding(1);
            cell_r14.setBorder(Rectangle.UNDEFINED);
            cell_r14.setPhrase(new Paragraph(String.format("交期：%s", record.getFastDate("ReceiveDate_")), font_song10));
            tableHead.addCell(cell_r14);
            // The header has eight rows, 0 to 7, and the range 0 to 9 covers all of them. Its top
            // edge sits 20 points below the page top, so content taller than about 105 points
            // would run into the 125-point body margin.
            tableHead.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage declares no checked exceptions, so failures from setWidths or image
            // creation are rethrown unchecked through ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
