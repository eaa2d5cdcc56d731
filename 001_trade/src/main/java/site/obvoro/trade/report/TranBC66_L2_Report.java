/*
 * Builds a sales-document PDF on a 216 by 139 page. The constructor sets page size and top margin
 * on the shared print template. initColumns declares nine body columns, outputTableSum adds one
 * totals row whose cells line up with them, and outputReportFoot builds the remark and signature
 * block. The page-end hook draws a header at absolute coordinates, reading document fields from
 * the head row of the template's data set, so that head row must be filled before pages are
 * produced. Column order in initColumns and cell order in outputTableSum have to change together.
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

/**
 * ISO-BC66-L2  销售单据
 */
public class TranBC66_L2_Report extends AbstractTranReport {

    public TranBC66_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("销售单");
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        // Together with the absolute header position in onEndPage, this top margin decides whether
        // body rows clear the header drawn there.
        getTemplate().setMarginTop(110);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Nine columns with relative widths 2,20,3,3,3,3,4,4,10 (sum 52), so the name-and-spec
        // column, which draws from both Desc_ and Spec_, takes 20/52 of the row width.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[] {"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new NumberColumn("ListUP_", "统一价", 4));
        template.addColumn(new NumberColumn("PackageNum_", "件数", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reconfigured and added again and again, so an alignment set once
        // stays in effect for every later cell until changed.
        PdfPCell cellToBody = createDataCell();
        // 合计
        SumRecord footDoc = new SumRecord(getTemplate().dataSet());
        // Only Num_ and OriAmount_ are totalled over the data set; every other column gets a blank
        // cell in the totals row.
        footDoc.addField("Num_", "OriAmount_");
        footDoc.run();

        cellToBody.setHorizontalAlignment(Element.ALIGN_LEFT);
        cellToBody.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // The label spans two columns so it sits under 序 and 品名规格; the spans in this method add up
        // to 2+1+1+1+1+1+1+1 = 9, matching the nine columns, so adding or removing a column in
        // initColumns needs a matching cell here.
        cellToBody.setColspan(2);
        tableBody.addCell(cellToBody);
        cellToBody.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellToBody.setPhrase(new Paragraph(Utils.formatFloat("#.##", footDoc.getDouble("Num_")), getFont10()));
        cellToBody.setColspan(1);
        tableBody.addCell(cellToBody);
        // Blanks under 单位 and 单价 keep the amount total aligned under the 金额 column.
        cellToBody.setPhrase(new Paragraph("", getFont10()));
        cellToBody.setColspan(1);
        tableBody.addCell(cellToBody);
        cellToBody.setPhrase(new Paragraph("", getFont10()));
        cellToBody.setColspan(1);
        tableBody.addCell(cellToBody);

        cellToBody.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellToBody.setPhrase(new Paragraph(Utils.formatFloat("#.##", footDoc.getDouble("OriAmount_")), getFont10()));
        cellToBody.setColspan(1);
        tableBody.addCell(cellToBody);
        // Three trailing blanks fill 统一价, 件数 and 备注 so the row is complete.
        cellToBody.setPhrase(new Paragraph("", getFont10()));
        cellToBody.setColspan(1);
        tableBody.addCell(cellToBody);
        cellToBody.setPhrase(new Paragraph("", getFont10()));
        cellToBody.setColspan(1);
        tableBody.addCell(cellToBody);
        cellToBody.setPhrase(new Paragraph("", getFont10()));
        cellToBody.setColspan(1);
        tableBody.addCell(cellToBody);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five equal-width columns: the first row carries the head's FootRemark across all five,
        // and the second places one label per column; keepTogether asks iText not to split this
        // block across pages.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow local = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(2);
        cell.setColspan(5);
        cell.setPhrase(new Paragraph(local.getString("FootRemark"), getFont10()));
        table.addCell(cell);

        // A fresh cell is created so the colspan of 5 from the remark row does not carry over; the
        // same cell is then reused for all five labels, giving each a top padding of 20.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(20);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("备货：", getFont10()));
        table.addCell(cell);
        // SalesName, PrintUser_ and AppUser_ come from the head row and follow fixed labels.
        cell.setPhrase(new Paragraph(String.format("业务：%s", local.getString("SalesName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", local.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", local.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setPaddingTop(6);
        cell.setColspan(4);
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Checked exceptions from fonts, table widths and images are rethrown as iText's unchecked
        // ExceptionConverter, because the page-event hook cannot declare them.
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font16 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow local = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The header spans the page width minus the template's left and right margins.
            // setWidths divides that width 19:15:11:2, so the last column, which holds the
            // getTotalPage image, gets 2/47 of it. setWidths throws if the array length differs
            // from the four columns.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 11, 2});

            PdfPCell pdfcell1 = new PdfPCell();
            pdfcell1.setBorder(PdfPCell.UNDEFINED);
            // The top row holds a right-aligned form code with the configured product name from
            // MyConfig, spread across all four columns.
            pdfcell1.setPhrase(new Paragraph(String.format("ISO-BC66-L2  %s 000-0000-0000", MyConfig.product().pdfSysName()), font8_1));
            pdfcell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pdfcell1.setColspan(4);
            table.addCell(pdfcell1);

            PdfPCell pdfcell11 = new PdfPCell();
            pdfcell11.setBorder(PdfPCell.UNDEFINED);
            pdfcell11.setHorizontalAlignment(Element.ALIGN_TOP);
            pdfcell11.setColspan(2);
            // The title (company name plus the template file name) spans two columns and two rows.
            // The page-number text and the getTotalPage image added next therefore fill the
            // remaining two columns of its first row.
            pdfcell11.setRowspan(2);
            pdfcell11.setPhrase(new Paragraph(local.getString("CorpName_") + getTemplate().getFileName(), font16));
            table.addCell(pdfcell11);

            PdfPCell pdfcell2 = new PdfPCell();
            pdfcell2.setBorder(PdfPCell.UNDEFINED);
            pdfcell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pdfcell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // writer.getPageNumber() gives the current page, so the third page shows "第3页  ,"; the
            // next cell places the getTotalPage image beside it.
            pdfcell2.setPhrase(new Paragraph(String.format("第%d页  ,", writer.getPageNumber()), font8));
            table.addCell(pdfcell2);

            PdfPCell pdfcell3 = new PdfPCell(Image.getInstance(getTotalPage()));
            pdfcell3.setBorder(PdfPCell.UNDEFINED);
            pdfcell3.setRight(0f);
            table.addCell(pdfcell3);

            // 生成条形码
            PdfPCell pdfcell4 = new PdfPCell();
            pdfcell4.setBorder(PdfPCell.UNDEFINED);
            pdfcell4.setColspan(2);
            pdfcell4.setRowspan(4);
            // The head's TBNo_ is encoded as a Code 128 barcode with bar height 14 and rendered
            // through the under-content layer; the null arguments leave the default bar and text
            // colors.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(local.getString("TBNo_"));
            code128.setBarHeight(14);
            Image image = code128.createImageWithBarcode(cb, null, null);
            pdfcell4.setImage(image);
            table.addCell(pdfcell4);

            PdfPCell pdfcell42 = new PdfPCell();
            pdfcell42.setBorder(PdfPCell.UNDEFINED);
            pdfcell42.setColspan(2);
            pdfcell42.setMinimumHeight(12);
            pdfcell42.setPhrase(new Paragraph(local.getString("HeadRemark"), font8));
            table.addCell(pdfcell42);

            PdfPCell pdfcell5 = new PdfPCell();
            pdfcell5.setBorder(PdfPCell.UNDEFINED);
            pdfcell5.setColspan(4);
            pdfcell5.setPadding(1);
            // Settlement customer, date, warehouse and management number share one line that spans
            // all four columns.
            String str = String.format("结算客户：%s　日期：%s　仓别：%s　管理编号：%s　", local.getString("CusName_"), local.getFastDate("TBDate_"), local.getString("WHCode_"), local.getString("ManageNo_"));
            pdfcell5.setPhrase(new Paragraph(str, font10));
            table.addCell(pdfcell5);

            PdfPCell pdfcell52 = new PdfPCell();
            pdfcell52.setBorder(PdfPCell.UNDEFINED);
            pdfcell52.setColspan(2);
            pdfcell52.setPadding(1);
            // Receiver name, contact and phone go into one cell and the logistics number into
            // another, each spanning two columns.
            pdfcell52.setPhrase(new Paragraph(String.format("收货客户：%s　%s　%s", local.getString("RecName_"), local.getString("Contact_"), local.getString("Tel1_")), font10));
            table.addCell(pdfcell52);

            PdfPCell pdfcell53 = new PdfPCell();
            pdfcell53.setBorder(PdfPCell.UNDEFINED);
            pdfcell53.setColspan(2);
            pdfcell53.setPadding(1);
            pdfcell53.setPhrase(new Paragraph(String.format("物流单号：%s", local.getString("FastMail_")), font10));
            table.addCell(pdfcell53);

            PdfPCell pdfcell6 = new PdfPCell();
            pdfcell6.setBorder(PdfPCell.UNDEFINED);
            pdfcell6.setColspan(4);
            pdfcell6.setPadding(1);
            pdfcell6.setPhrase(new Paragraph(String.format("收货地址：%s", local.getString("Address_")), font10));
            table.addCell(pdfcell6);

            PdfPCell pdfcell7 = new PdfPCell();
            pdfcell7.setColspan(4);
            pdfcell7.setPadding(1);
            pdfcell7.setBorder(PdfPCell.UNDEFINED);
            pdfcell7.setPhrase(new Paragraph(String.format("备注说明：%s", local.getString("Remark_")), font10));
            table.addCell(pdfcell7);

            PdfPCell pdfcell8 = new PdfPCell();
            pdfcell8.setColspan(4);
            pdfcell8.setPadding(1);
            pdfcell8.setBorder(PdfPCell.UNDEFINED);
            pdfcell8.setPhrase(new Paragraph(String.format("付款条件：%s", local.getString("PayType")), font10));
            table.addCell(pdfcell8);

            // Rows 0 to 9 (end index exclusive) are written straight to the page content at x =
            // template left margin and y = page height minus 3, outside the body flow. Any row
            // added beyond the tenth would not be drawn.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 3, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
