/*
 * Produces a PDF product outbound slip. The constructor sets the name, page size and margins,
 * initColumns defines ten detail columns, outputTableSum adds a totals row for quantity and piece
 * count, and outputReportFoot returns signature lines plus a legend of copy colours. onEndPage
 * paints a five-row header on every page at a fixed position above the body, built from the head
 * row of the template's data set, while the detail rows flow below it.
 */
package site.obvoro.trade.report;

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
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class TranBC133_L3_Report_204008 extends AbstractTranReport {

    public TranBC133_L3_Report_204008(HttpServletResponse response) {
        super(response);
        // Printed again as the second header line, because onEndPage reads it back with
        // getFileName.
        getTemplate().setFileName("产品出库单");
//        最大页宽
        getTemplate().setPageWidth(216);
//        页高
        getTemplate().setPageHeight(93);
//        表头高度
        getTemplate().setMarginTop(90f);
        // The unequal left and right margins also fix where the header starts and how wide it is.
        getTemplate().setMarginLeft(18f);
        getTemplate().setMarginRight(27f);
        getTemplate().setMarginBottom(5f);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Order matters: outputTableSum fills its totals row by position across these ten columns.
        template.addColumn(new NumberColumn("It_", "序", 3));
        template.addColumn(new StringColumn("Desc_", "产品规格", 17).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 4));
        template.addColumn(new NumberColumn("Num_", "数量", 5));
        template.addColumn(new StringColumn("Lossy_", "备损", 5));
        template.addColumn(new StringColumn("Lossy_", "托数", 5));
        template.addColumn(new NumberColumn("Num1_", "件数", 5));
        template.addColumn(new StringColumn("Rate1_", "每件数量", 6));
        template.addColumn(new StringColumn("Remainder_", "零头", 5));
        template.addColumn(new StringColumn("ManageNo_", "客户订单号", 8));

    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // Sums the listed fields over the detail rows before any total is read.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_", "Num1_");
        sum.run();
        PdfPCell sumCell = createDataCell();
        // A blank cell spanning two columns covers the sequence and product spec columns, so the
        // label lands in the unit column.
        sumCell.setPhrase(new Paragraph(" ", getFont10()));
        sumCell.setColspan(2);
        tableBody.addCell(sumCell);
        sumCell.setColspan(1);
        sumCell.setPhrase(new Paragraph("合计：", getFont10()));
        sumCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        tableBody.addCell(sumCell);
        sumCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Quantity total under the quantity column, formatted with at most two decimals.
        sumCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        tableBody.addCell(sumCell);
        // Two blank cells follow, for the two columns between quantity and piece count.
        sumCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(sumCell);

        sumCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(sumCell);
        sumCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Piece total under the piece-count column.
        sumCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num1_")), getFont10()));
        tableBody.addCell(sumCell);
        // Three blank cells close the row under per-piece quantity, remainder and customer order
        // number, bringing it to ten cells.
        sumCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(sumCell);
        sumCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(sumCell);
        sumCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(sumCell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        Font font = new Font(this.getChineseFont(), 11, Font.NORMAL);
        // Five columns: the carrier spans two, and warehouse, handler and signer take one each,
        // filling the first row. The colour legend then spans all five as a second row.
        PdfPTable table = new PdfPTable(5);
//        自定填充
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();
        PdfPCell footCell = new PdfPCell();
        footCell.setHorizontalAlignment(Element.ALIGN_TOP);
        footCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        footCell.setBorder(PdfPCell.UNDEFINED);
        footCell.setColspan(2);
        // The carrier comes from the head row's Logistics_, the same field the header prints as
        // the logistics company.
        footCell.setPhrase(new Paragraph(String.format("承运人：%s", head.getString("Logistics_")), font));
        table.addCell(footCell);
        footCell.setColspan(1);
        footCell.setPhrase(new Paragraph("仓库：", font));
        table.addCell(footCell);
        footCell.setPhrase(new Paragraph("经手人：", font));
        table.addCell(footCell);
        footCell.setPhrase(new Paragraph("签收人：", font));
        table.addCell(footCell);
        // Text and span are both set before addCell, so the legend occupies the whole second row.
        footCell.setPhrase(new Paragraph("白色：存根联　红色：记账联　绿色：对账联　 蓝色：签收单　黄色：门卫联", font));
        footCell.setColspan(5);
        table.addCell(footCell);
        return table;
    }


    /**
     * Called at each page end. It builds the header table anew and writes it to the page's direct
     * content, so every page repeats the same header.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font infoFont, titlefont;
            infoFont = new Font(this.getChineseFont(), 10, Font.NORMAL);
            titlefont = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            //        表头打印列：4
            PdfPTable table = new PdfPTable(4);
            //        表头单元格高度
            table.getDefaultCell().setMinimumHeight(5f);
            // Width is the page width minus both margins. The 12:15:8:10 ratios split it among the
            // field cells.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            //        表头单元格宽度比例
            table.setWidths(new int[]{12, 15, 8, 10});
//              公司名称
            PdfPCell cell = new PdfPCell();
            // One cell is reused for every header entry. Each addCell takes its current settings,
            // so any property that differs from the previous entry has to be reset before adding.
            cell.setColspan(4);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            // The company name is a fixed literal rather than a data-set field.
            cell.setPhrase(new Paragraph("示例制品厂", titlefont));
            table.addCell(cell);
            cell.setColspan(4);
            // Bottom padding of 3 applies to the title row only; setPadding(1f) below resets all
            // sides for the field rows.
            cell.setPaddingBottom(3f);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(getTemplate().getFileName(), titlefont));
            table.addCell(cell);


//            收货单位
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            // Alignment returns to left because the two title rows left the shared cell centred.
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1f);
            cell.setPhrase(new Paragraph(String.format("收货单位：%s", head.getString("ShortName_")), infoFont));
            table.addCell(cell);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1f);
            cell.setPhrase(new Paragraph(String.format("联系电话：%s", head.getString("Tel_")), infoFont));
            table.addCell(cell);
            cell.setBorder(PdfPCell.UNDEFINED);
            // Spanning two columns completes the four-column row.
            cell.setColspan(2);
            cell.setPadding(1f);
            cell.setPhrase(new Paragraph(String.format("联系人：%s", head.getString("Contact_")), infoFont));
            table.addCell(cell);

            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1f);
            cell.setPhrase(new Paragraph(String.format("物流公司：%s", head.getString("Logistics_")), infoFont));
            table.addCell(cell);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1f);
            cell.setPhrase(new Paragraph(String.format("快递单号：%s", head.getString("FastMail_")), infoFont));
            table.addCell(cell);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1f);
            cell.setPhrase(new Paragraph(String.format("出库日期：%s", head.getFastDate("TBDate_")), infoFont));
            table.addCell(cell);
            cell.setBorder(PdfPCell.UNDEFINED);
            // The delivery address takes a full row of its own.
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setPhrase(new Paragraph(String.format("收货地址：%s", head.getString("Address_")), infoFont));
            // This completes the fifth row. The write that follows copies rows 0 through 4, so any
            // added row would also need a larger end index.
            table.addCell(cell);


//            写入
            table.writeSelectedRows(0, 5, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception e) {
            // Any failure is rethrown as iText's unchecked ExceptionConverter, because onEndPage
            // cannot throw checked exceptions.
            throw new ExceptionConverter(e);
        }
    }

}
