/*
 * Produces a variant of the return document on a 210 by 297 page with ten line-item columns, a
 * single amount-total row and a six-label signature footer. initColumns defines the columns, and
 * the totals cell must span all of them. onEndPage draws a five-row header from the dataset head
 * row: customer, return number, a derived ERP number and dates. outputReportFoot fills only the
 * last signature label with data.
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
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

/*销售退货单 */
public class TranAGReport_131001 extends AbstractTranReport {
    /**
     * Used only when setting the footer widths fails.
     */
    private static final Logger log = LoggerFactory.getLogger(TranAGReport_131001.class);
    
    public TranAGReport_131001(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("退货单");
        // A top margin of 104 leaves room for the five-row header written 20 units below the page
        // top.
        getTemplate().setMarginTop(104);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Ten columns with relative widths summing to 61; outputTableSum spans its single totals
        // cell over exactly these ten.
        template.addColumn(new StringColumn("It_", "序", 2)); //1
        template.addColumn(new StringColumn("OrdNo_", "订单号", 8)); //2
        template.addColumn(new StringColumn("PartCode_", "料品编号", 7).setAlign("center")); //3
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名", 16).setAlign("left")); //4
        template.addColumn(new StringColumn("CWCode_", "仓别", 4)); //5
        template.addColumn(new NumberColumn("Num_", "数量", 3)); //6
        template.addColumn(new NumberColumn("OriUP_", "单价", 3)); //7
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4)); //8
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left")); //9
        template.addColumn(new StringColumn("StContName_", "仓管员", 4)); //10
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        // Only OriAmount_ is totalled; quantity gets no total here.
        sum.addField("OriAmount_");
        sum.run();

        // The total spans all ten columns.
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setPhrase(new Paragraph(" 合计：" + Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        // The colspan must equal the column count from initColumns, or the row will not line up.
        cell.setColspan(10);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(6);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_UNDEFINED);
        table.setKeepTogether(true);
        try {
            // The widths sum to 60, so the 品管 column gets 12/60 = 20%; on DocumentException the
            // error is logged and the table is built without these widths.
            table.setWidths(new int[]{10, 10, 10, 10, 12, 8});
        } catch (DocumentException e) {
            log.error("{} -> error {}", dataSet, e.getMessage(), e);
        }
        
        DataRow head = dataSet.head();
        // The same borderless cell with 5-unit top padding is reused, and only its phrase changes.
        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setPaddingTop(5);

        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph("财务部：", getFont10()));
        table.addCell(cell2);
        
        cell2.setPhrase(new Paragraph("核准：", getFont10()));
        table.addCell(cell2);

        cell2.setPhrase(new Paragraph("区域副理：", getFont10()));
        table.addCell(cell2);

        cell2.setPhrase(new Paragraph("成品仓：", getFont10()));
        table.addCell(cell2);

        cell2.setPhrase(new Paragraph("品管：", getFont10()));
        table.addCell(cell2);

        // Only 制表 carries a value, AppUser_; the other five labels are left for signatures.
        cell2.setPhrase(new Paragraph(String.format("制表：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell2);
                
        return table;
    }
    
    @Override
    public void onEndPage(PdfWriter writer, Document doc) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 18, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            //即此表格设定分成四列
            PdfPTable table = new PdfPTable(4);
            //设置表格行的高度
            table.getDefaultCell().setMinimumHeight(5);
            
            //设置表格全宽
            table.setTotalWidth(doc.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Relative widths 22:15:15:2; the last column holds the total-pages image.
            table.setWidths(new int[]{22, 15, 15, 2});

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setPhrase(new Paragraph(String.format("AG23-A4  %s 0000-00000000", MyConfig.product().pdfSysName()), f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);  
            
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            // The 230-unit left padding pushes the title inward within its two-column span.
            cell2.setPaddingLeft(230);
            cell2.setPaddingBottom(7);
            cell2.setPhrase(new Paragraph(getTemplate().getFileName(), f18));
            table.addCell(cell2);  
                        
            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(Rectangle.UNDEFINED);
            cell31.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell31.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", f8));
            table.addCell(cell31);

            // The image from getTotalPage() follows the page-number text and closes row 2.
            PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell41.setBorder(Rectangle.UNDEFINED);
            cell41.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell41);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(Rectangle.UNDEFINED);
            cell6.setColspan(2);
            // ERPCode_ gets a "- " prefix only when it is non-empty; e.g. CusCode_ C01, ERPCode_
            // E9 and CusName_ X give "客户名称：C01 - E9 X".
            cell6.setPhrase(new Paragraph(String.format("客户名称：%s %s %s", head.getString("CusCode_"),
                    !Utils.isEmpty(head.getString("ERPCode_")) ? "- " + head.getString("ERPCode_") : head.getString("ERPCode_"),
                    head.getString("CusName_")
            ), f10));
            table.addCell(cell6);

            PdfPCell cell8 = new PdfPCell();
            cell8.setBorder(Rectangle.UNDEFINED);
            cell8.setColspan(2);
            cell8.setPhrase(new Paragraph(String.format("退货单号：%s", head.getString("TBNo_")), f10));
            table.addCell(cell8);
            
            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(Rectangle.UNDEFINED);
            cell9.setColspan(2);
            cell9.setPhrase(new Paragraph(String.format("送货地址：%s", head.getString("Address_")), f10));
            table.addCell(cell9);
            
            PdfPCell cell10 = new PdfPCell();
            cell10.setBorder(Rectangle.UNDEFINED);
            cell10.setColspan(2);
            // The first two characters of TBNo_ are replaced by AK25, so AG123 becomes AK25123; a
            // TBNo_ shorter than two characters throws, and the catch below wraps the error.
            cell10.setPhrase(new Paragraph(String.format("ERP单号：%s", String.format("AK25%s", head.getString("TBNo_").substring(2))), f10));
            table.addCell(cell10);
            
            PdfPCell cell11 = new PdfPCell();
            cell11.setColspan(1);
            cell11.setBorder(Rectangle.UNDEFINED);
            // Fixed labels with blank space for handwriting; the currency is always printed as
            // RMB.
            cell11.setPhrase(new Paragraph("材积：             保险：            币别：RMB    ", f10));
            table.addCell(cell11);

            PdfPCell cell14 = new PdfPCell();
            cell14.setColspan(1);
            cell14.setBorder(Rectangle.UNDEFINED);
            cell14.setPhrase(new Paragraph(String.format("退货时间：%s", head.getFastDate("TBDate_")), f10));
            table.addCell(cell14);
            
            PdfPCell cell15 = new PdfPCell();
            cell15.setColspan(2);
            cell15.setBorder(Rectangle.UNDEFINED);
            // AppDate_ is printed as a plain string, whereas TBDate_ goes through getFastDate.
            cell15.setPhrase(new Paragraph(String.format("制表时间：%s", head.getString("AppDate_")), f10));
            table.addCell(cell15);
                    
            // 在页面顶部下方 20 处输出表头表格
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), doc.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // Any failure is rethrown unchecked as ExceptionConverter, because onEndPage declares
            // no checked exceptions.
            throw new ExceptionConverter(de);
        }
    }
}
