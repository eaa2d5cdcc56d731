/*
 * Prints one stock card per detail record on a 70×110 page. outputBody walks the data set and
 * starts a new page for every record after the first. For each record it builds a two-column table
 * of column names and values, adds the document number, date and customer from the head, and
 * appends a Code 128 barcode of PartCode_. The PdfWriter is captured in output before the body
 * runs, because the barcode images need its direct content. onEndPage prints the company name,
 * card title and card number on every page.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.Column;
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
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

/**
 * 库存卡（70×110毫米）：销售单（BC）每笔明细一张卡，列出商品、数量与仓别，附料号条码与单号；
 * 数据取自 TAppTranBC.GetReportData2
 */
public class TranBCCard_Report extends AbstractTranReport {
    /**
     * Set in output and read by outputBody; it is null until output runs.
     */
    private PdfWriter writer;

    public TranBCCard_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("库存卡");
        getTemplate().setPageWidth(70);
        getTemplate().setPageHeight(110);
        // Leaves room above the table for the two title lines drawn in onEndPage.
        getTemplate().setMarginTop(24);
        getTemplate().setMarginBottom(12);
        getTemplate().setMarginLeft(12);
        getTemplate().setMarginRight(12);
    }

    /**
     * 卡片上逐行列出的栏位
     */
    @Override
    public void initColumns(PrintTemplate template) {
        // Every column gets width 0; outputBody ignores these widths and builds its own 2:5 table,
        // using each column only for its name and value.
        template.addColumn(new StringColumn("PartCode_", "料品编号", 0));
        template.addColumn(new StringColumn("Desc_", "品名", 0));
        template.addColumn(new StringColumn("Spec_", "规格", 0));
        template.addColumn(new StringColumn("Unit_", "单位", 0));
        template.addColumn(new NumberColumn("Num_", "数量", 0));
        template.addColumn(new StringColumn("CWCode_", "仓别", 0));
        template.addColumn(new StringColumn("Remark_", "备注", 0));
    }

    @Override
    protected void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        // 条码图片由页面内容生成
        this.writer = writer;
        super.output(document, writer);
    }

    /**
     * 每笔明细一页：栏位名称与内容两栏，其下为单号、日期与客户，最后是料号条码
     */
    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        Font font = getFont10();
        // Rewinds to the first record, and the loop then takes each record through fetch().
        dataSet.first();
        while (dataSet.fetch()) {
            DataRow record = dataSet.current();
            // Starting a new page for every record after the first keeps one card per page, so the
            // 第N张 number from onEndPage matches the record's position as long as each card fits on
            // one page.
            if (dataSet.recNo() > 1)
                document.newPage();
            PdfPTable table = new PdfPTable(2);
            table.setWidthPercentage(100);
            // The name column and the value column are in the ratio 2:5.
            table.setWidths(new int[]{2, 5});
            for (Column column : getTemplate().getColumns()) {
                // Binds the column to the current record so that getValue reads this row.
                column.setRecord(record);
                Object value = column.getValue();
                String text;
                if (column instanceof NumberColumn)
                    text = Utils.formatFloat("#.####", value instanceof Number ? ((Number) value).doubleValue() : 0);
                else
                    text = value == null ? "" : value.toString();
                PdfPCell cell = createDataCell();
                cell.setPhrase(new Paragraph(column.getName(), font));
                table.addCell(cell);
                cell = createDataCell();
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPhrase(new Paragraph(text, font));
                table.addCell(cell);
            }
            // Here the totals hook only appends the head's number, date and customer as a last
            // row; it sums nothing.
            outputTableSum(table);
            document.add(table);
            // No barcode is drawn when PartCode_ is empty, and the card then ends after the table.
            if (!"".equals(record.getString("PartCode_"))) {
                Barcode128 barcode = new Barcode128();
                barcode.setCode(record.getString("PartCode_"));
                barcode.setBarHeight(20f);
                // Uses the writer captured in output; if outputBody ran before output, writer
                // would still be null here.
                Image image = barcode.createImageWithBarcode(writer.getDirectContent(), null, null);
                image.setAlignment(Element.ALIGN_CENTER);
                image.setSpacingBefore(6f);
                document.add(image);
            }
        }
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // Reads from the head, so every card of the same document shows the same three lines.
        DataRow head = getTemplate().dataSet().head();
        Font font = new Font(getChineseFont(), 8, Font.NORMAL);
        PdfPCell cell = createDataCell();
        // One cell spans both columns, with line breaks separating the three values.
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(String.format("单号：%s\n日期：%s\n客户：%s", head.getString("TBNo_"),
                head.getFastDate("TBDate_"), head.getString("CusName_")), font));
        table.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Cards have no footer table.
        return null;
    }

    /**
     * 每张卡的上方：公司名称、卡名与页次
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font12 = new Font(getChineseFont(), 12, Font.BOLD);
            Font font6 = new Font(getChineseFont(), 6, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            // Positions are measured from the page's top edge and its horizontal centre.
            float top = document.getPageSize().getHeight();
            float center = document.getPageSize().getWidth() / 2;
            ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER,
                    new Phrase(head.getString("CorpName_") + getTemplate().getFileName(), font12), center, top - 16, 0);
            // The second line sits 6 units lower in a 6-point font and shows the system name, with
            // the page number as the card number.
            ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER,
                    new Phrase(String.format("BCCard  %s  第%d张", MyConfig.product().pdfSysName(), writer.getPageNumber()),
                            font6), center, top - 22, 0);
        } catch (Exception e) {
            // Wrapped in iText's unchecked ExceptionConverter because onEndPage cannot throw
            // checked exceptions.
            throw new ExceptionConverter(e);
        }
    }

}
