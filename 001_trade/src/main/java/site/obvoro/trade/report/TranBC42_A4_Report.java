/*
 * Lays out an A4 sales slip as a PDF on top of AbstractTranReport. The constructor fixes the page
 * size, top margin and title, and initColumns declares the detail grid. Three overrides then fill
 * in a page header, a totals row and a closing sign-off block. All text comes from the template's
 * DataSet: header fields from head(), totals summed over its rows. onEndPage builds a new
 * four-column header table on each call and draws it at absolute coordinates through the
 * PdfWriter, outside the document flow.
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

public class TranBC42_A4_Report extends AbstractTranReport {

    /**
     * Settings go on the shared template before any callback reads them; onEndPage reuses the file
     * name set here as the title suffix and reads this template's margins to size its header.
     */
    public TranBC42_A4_Report(HttpServletResponse resp) {
        super(resp);

        getTemplate().setFileName("销售单");
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(297);
        getTemplate().setMarginTop(125);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("PackageNum_", "件数", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Ratio 19:15:11:2 over the width left after both side margins; the last column gets
            // 2/47, about 4 percent, and holds the total-pages image.
            table.setWidths(new int[]{19, 15, 11, 2});
            // 1、右上角标
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setPhrase(new Paragraph("BC42-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", font8_1));
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setColspan(4);
            table.addCell(cell2);
            // 2、单头
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(PdfPCell.UNDEFINED);
            cell1.setHorizontalAlignment(Element.ALIGN_TOP);
            cell1.setColspan(2);
            cell1.setRowspan(2);
            // Company name plus the constructor's file name, spanning two columns and two rows
            // beside the page counter.
            cell1.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
            table.addCell(cell1);

            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(PdfPCell.UNDEFINED);
            cell31.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell31.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Only the current page number is text; the total follows in the next cell as an image
            // built from getTotalPage().
            cell31.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            table.addCell(cell31);

            PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell41.setBorder(PdfPCell.UNDEFINED);
            cell41.setRight(0);
            table.addCell(cell41);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(PdfPCell.UNDEFINED);
            cell6.setColspan(2);
            cell6.setRowspan(4);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Encodes the document number TBNo_ as Code 128; the image is created from this page's
            // under-content, with null colors leaving iText's defaults.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(14); //条码高度
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell6.setImage(image);
            cell6.setPaddingRight(20);
            table.addCell(cell6);

            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(PdfPCell.UNDEFINED);
            cell51.setColspan(4);
            // Empty row with a minimum height of 12 separating the title block from the order
            // details.
            cell51.setMinimumHeight(12);
            cell51.setPhrase(new Paragraph("", font8));
            table.addCell(cell51);
            // 3、公式信息
            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(PdfPCell.UNDEFINED);
            cell71.setColspan(4);
            cell71.setPaddingTop(15);
            // Customer, date from getFastDate, warehouse and management number share one
            // full-width line padded 15 from above.
            String text1 = String.format("结算单位：%s      日期：%s      仓别：%s      管理编号：%s", head.getString("CusName_"),
                    head.getFastDate("TBDate_"), head.getString("WHCode_"),
                    head.getString("ManageNo_"));
            cell71.setPhrase(new Paragraph(text1, font10));
            table.addCell(cell71);
            // 4、其它信息
            PdfPCell cell81 = new PdfPCell();
            cell81.setBorder(PdfPCell.UNDEFINED);
            cell81.setColspan(4);
            cell81.setPadding(1);
            // The separators between receiver, contact and phone are full-width spaces.
            cell81.setPhrase(new Paragraph(String.format("收货单位：%s　%s　%s      物流单号：%s", head.getString("RecName_"), head.getString("Contact_"),
                    head.getString("Tel1_"), head.getString("FastMail_")), font10));
            table.addCell(cell81);

            PdfPCell cell101 = new PdfPCell();
            cell101.setBorder(PdfPCell.UNDEFINED);
            cell101.setColspan(4);
            cell101.setPadding(1);
            cell101.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), font10));
            table.addCell(cell101);

            PdfPCell cell111 = new PdfPCell();
            cell111.setColspan(4);
            cell111.setPadding(1);
            cell111.setBorder(PdfPCell.UNDEFINED);
            cell111.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), font10));
            table.addCell(cell111);

            PdfPCell cell121 = new PdfPCell();
            cell121.setColspan(4);
            cell121.setPadding(1);
            cell121.setBorder(PdfPCell.UNDEFINED);
            // PayType is read without the trailing underscore the other head fields carry.
            cell121.setPhrase(new Paragraph(String.format("付款条件：%s", head.getString("PayType")), font10));
            table.addCell(cell121);

            // Writes rows 0 up to 9 at the left margin, 3 units below the page top; a row added
            // past that range would not be drawn.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 3, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // The label spans the sequence and name-and-spec columns, so the quantity total lands
        // under quantity.
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        // Colspan goes back to 1 here, or each later blank cell would also take two columns.
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(""));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // 设置不拆行 true或另存跨行
        table.setKeepTogether(true);
        DataRow head = dataSet.head();
        // 1、第一行
        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(PdfPCell.UNDEFINED);
        cell2.setPhrase(new Paragraph(String.format("%s", head.getString("FootRemark")), this.getFont10()));
        cell2.setColspan(5);
        table.addCell(cell2);
        // 2、第二行
        PdfPCell cell3 = new PdfPCell();
        cell3.setHorizontalAlignment(Element.ALIGN_TOP);
        cell3.setVerticalAlignment(Element.ALIGN_LEFT);
        cell3.setBorder(PdfPCell.UNDEFINED);
        // This cell is reused for all five labels, so the 15 top padding applies to each.
        cell3.setPaddingTop(15);
        cell3.setPhrase(new Paragraph("审核：", this.getFont10()));
        table.addCell(cell3);
        cell3.setPhrase(new Paragraph("备货：", this.getFont10()));
        table.addCell(cell3);
        cell3.setPhrase(new Paragraph(String.format("业务：%s", head.getString("SalesName")), this.getFont10()));
        table.addCell(cell3);
        cell3.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell3);
        cell3.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell3);
        return table;
    }
}
