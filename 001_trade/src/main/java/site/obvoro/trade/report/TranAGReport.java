/*
 * Builds the PDF for a sales-return document: the line items as an eight-column table, a totals
 * row, a five-label signature footer, and a header block repainted on every page. initColumns
 * fixes the column layout, and outputTableSum must emit cells that exactly fill those eight
 * positions. The three body methods read the template's dataset; outputReportFoot reads the head
 * row of the dataset passed to it. onEndPage builds a four-column header table from the dataset's
 * head row (page numbering, a barcode of TBNo_, customer and remark lines) and draws it at a fixed
 * spot near the page top.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

/**
 * Supplies the column list, totals row, footer row and per-page header; the file name set in the
 * constructor is reused as part of the page title in onEndPage.
 */
public class TranAGReport extends AbstractTranReport {

    public TranAGReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("销货退回单");
        // A top margin of 132 keeps room above the body for the header table that onEndPage writes
        // from 20 units below the page top.
        getTemplate().setMarginTop(132);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Eight columns with relative widths 2, 20, 3, 3, 3, 3, 3, 10; the cell sequence in
        // outputTableSum must add up to these eight positions, so any change here needs a matching
        // change there.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new NumberColumn("Num1_", "件数", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reconfigured and added again and again, so alignment and colspan
        // carry over unless reset before each addCell.
        PdfPCell cell = createDataCell();
        // Totals for Num_ and OriAmount_ are taken over the template's dataset and read back with
        // getDouble.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[] { "Num_", "OriAmount_" });
        sum.run();

        // The label spans the first two columns.
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);
        
        // Data
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The quantity total lands under 数量, the third column, after the two-column label.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        
        // This blank and the next fill the 单位 and 单价 columns.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The amount total sits under 金额; the two blanks after it fill 件数 and 备注, so the row spans
        // 2+1+1+1+1+1+1 = 8 columns.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
                
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // One column per signature label; keepTogether keeps the row from splitting across a page
        // break.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);
        DataRow head = dataSet.head();

        // Only the phrase changes from here on, so all five cells share the same borderless style
        // and 5-unit top padding.
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);
        
        cell.setPhrase(new Paragraph("仓管：", getFont10()));
        table.addCell(cell);

        // Three of the five labels carry head-row values: SalesName_, PrintUser_ and AppUser_.
        cell.setPhrase(new Paragraph(String.format("业务：%s",head.getString("SalesName_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document doc) {
        try {
            // Fonts are rebuilt on each call from getChineseFont(); the title font is 16 points.
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            //即此表格设定分成四列
            PdfPTable table = new PdfPTable(4);
            //设置表格行的高度
            table.getDefaultCell().setMinimumHeight(5);
            
            //设置表格全宽
            table.setTotalWidth(doc.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Relative widths 19:15:13:2; the narrow last column holds the total-pages image.
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            // The first row carries a fixed form code plus the name from pdfSysName(),
            // right-aligned across all four columns.
            cell1.setPhrase(new Paragraph(String.format("AG01-A4  %s 0000-00000000", MyConfig.product().pdfSysName()), f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);  
            
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            // The title fills columns 1–2 of rows 2 and 3, so cell31 and cell41 take the right
            // side of row 2, and cell51 takes the right side of row 3.
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell2);  
                        
            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(Rectangle.UNDEFINED);
            cell31.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell31.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell31.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", f8));
            table.addCell(cell31);

            // The image from getTotalPage() follows the page-number text and closes row 2.
            PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell41.setBorder(Rectangle.UNDEFINED);
            cell41.setRight(0);
            table.addCell(cell41);

            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(Rectangle.UNDEFINED);
            cell51.setColspan(2);
            cell51.setRowspan(2);

            PdfContentByte cb = writer.getDirectContentUnder();
            // The barcode encodes TBNo_ with a bar height of 12; it is built against the
            // under-content layer of the writer.
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell51.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", getPageNumFont()));
            cell51.setImage(image);
            // The barcode image is this cell's content; it spans columns 3–4 over rows 3 and 4.
            table.addCell(cell51);

            PdfPCell cell61 = new PdfPCell();
            cell61.setBorder(Rectangle.UNDEFINED);
            cell61.setColspan(2);
            // A blank filler for columns 1–2 of row 4; it completes that row beside the barcode
            // cell.
            cell61.setMinimumHeight(12);
            cell61.setPhrase(new Paragraph("", f8));
            table.addCell(cell61);
            

            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(Rectangle.UNDEFINED);
            cell71.setColspan(4);
            cell71.setPadding(1);
            // The settlement line combines customer name, TBDate_, warehouse code and management
            // number.
            String content71 = String.format("结算单位：%s  日期：%s  仓别：%s  管理编号：%s", 
                                                    head.getString("CusName_"), 
                                                    head.getFastDate("TBDate_"),
                                                    head.getString("WHCode_"),
                                                    head.getString("ManageNo_"));
            cell71.setPhrase(new Paragraph(content71, f10));
            table.addCell(cell71);
            
            
            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(Rectangle.UNDEFINED);
            cell9.setColspan(4);
            cell9.setPadding(1);
            // CusName_ is shown again here, followed by contact, phone and shipping number.
            String content9 = String.format("退货客户：%s  %s  %s　　物流单号：%s", 
                                                    head.getString("CusName_"),
                                                    head.getString("Contact_"),
                                                    head.getString("Tel1_"),
                                                    head.getString("FastMail_"));
            cell9.setPhrase(new Paragraph(content9, f10));
            table.addCell(cell9);
            
            PdfPCell cell101 = new PdfPCell();
            cell101.setBorder(Rectangle.UNDEFINED);
            cell101.setColspan(4);
            cell101.setPadding(1);
            String content101 = String.format("客户地址：%s", head.getString("Address_"));
            cell101.setPhrase(new Paragraph(content101, f10));
            table.addCell(cell101);
      
            // This is the last of eight rows (indices 0–7), so the following writeSelectedRows
            // call, with end index 9, takes in every row.
            PdfPCell cell111 = new PdfPCell();
            cell111.setColspan(4);
            cell111.setPadding(1);
            cell111.setBorder(Rectangle.UNDEFINED);
            String content111 = String.format("备注说明：%s", head.getString("Remark_"));
            cell111.setPhrase(new Paragraph(content111, f10));
            table.addCell(cell111);
                    
            // 在页面顶部下方 20 处输出表头表格
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), doc.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // Any failure, such as loading the total-pages image or setting widths, is rethrown
            // unchecked as ExceptionConverter, because onEndPage declares no checked exceptions.
            throw new ExceptionConverter(de);
        }
    }

}
